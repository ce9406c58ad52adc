/*
 * Boots a small Spring Boot service that registers tower-core's exception handler, validator
 * config, authentication interceptors and argument resolvers, then drives it through MockMvc. Each
 * controller method stores the argument it received in the shared static received reference, and
 * each test reads that reference right after perform returns. The error endpoint throws one
 * exception per path segment, so each answer's JSON shape and status can be checked with and
 * without a forwarded host header. The other tests send gateway headers to build SessionContext
 * and UserContext, and post JSON bodies to check ParamValidator rules and the QueryParams and
 * PageAdapter binding.
 */
package cn.draleto.tower.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.exception.AuthenticationException;
import cn.draleto.tower.beans.exception.BizException;
import cn.draleto.tower.beans.exception.ForceUpgradeException;
import cn.draleto.tower.beans.exception.OldBizException;
import cn.draleto.tower.beans.exception.UnbindException;
import cn.draleto.tower.core.annotation.Authenticate;
import cn.draleto.tower.core.annotation.EnableValidatorConfig;
import cn.draleto.tower.core.annotation.LoginInfo;
import cn.draleto.tower.core.annotation.ParamValidator;
import cn.draleto.tower.core.annotation.support.AdminAuthenticateRequestInterceptor;
import cn.draleto.tower.core.annotation.support.AuthenticateRequestInterceptor;
import cn.draleto.tower.core.annotation.support.LoginInfoHandlerMethodArgumentResolver;
import cn.draleto.tower.core.annotation.support.UserContextHandlerMethodArgumentResolver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The web parts of tower-core in a small service that registers them the way a calling service does.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = WebSupportTest.TestService.class, properties = {
        "spring.mvc.throw-exception-if-no-handler-found=true", "spring.resources.add-mappings=false"})
@AutoConfigureMockMvc
public class WebSupportTest {

    // Every handler overwrites this reference, so a test must read it before its next request.
    // Tests set it to null first when they need to prove that no handler was reached.
    static final AtomicReference<Object> received = new AtomicReference<>();

    // The test properties make unmatched paths throw instead of falling through to static
    // resources. That is why the 404 answers checked in errorAnswers come back as JSON from the
    // exception handler.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableValidatorConfig
    @Import({GlobalExceptionHandler.class, TestController.class})
    static class TestService implements WebMvcConfigurer {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(new AuthenticateRequestInterceptor());
            registry.addInterceptor(new AdminAuthenticateRequestInterceptor()).addPathPatterns("/admin/**");
        }

        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
            // These resolvers fill @LoginInfo SessionContext and plain UserContext parameters from
            // the gateway request headers.
            resolvers.add(new LoginInfoHandlerMethodArgumentResolver());
            resolvers.add(new UserContextHandlerMethodArgumentResolver());
        }
    }

    // Each field exercises one rule kind: string length, numeric bounds, list size, and an
    // optional string. bodyValidation shows which values pass and which message each failure
    // carries.
    public static class Form implements FormInput {
        @ParamValidator(name = "名称", minLen = 2, maxLen = 5)
        public String name;
        @ParamValidator(name = "数量", gt = 1, lt = 10)
        public Integer count;
        @ParamValidator(name = "标签", minLen = 1, maxLen = 2)
        public List<String> tags;
        /**
         * Because notNull and notEmpty are off, a missing or blank note passes, while "ab" still
         * fails minLen 3.
         */
        @ParamValidator(name = "备注", notNull = false, notEmpty = false, minLen = 3)
        public String note;
    }

    public static class BadForm implements FormInput {
        /**
         * A name made only of whitespace counts as no name, so posting this form fails with the
         * annotation error rather than a field error.
         */
        @ParamValidator(name = " ")
        public String name;
    }

    // Because Query extends QueryParams, an empty body still binds an instance, as checked after
    // the /query post with no content.
    public static class Query extends QueryParams {
        public String name;
    }

    @RestController
    static class TestController {
        @GetMapping("/error/{kind}")
        public Object error(@org.springframework.web.bind.annotation.PathVariable String kind) throws Exception {
            // Each kind maps to one exception type; the default branch throws a checked Exception,
            // covering the non-runtime path.
            switch (kind) {
                case "biz": throw new BizException("业务错误");
                case "force": throw new ForceUpgradeException();
                case "old": throw new OldBizException(7, "old");
                case "old-status": throw new OldBizException(7, "old", 418);
                case "unbind": throw new UnbindException("unbound");
                // A message containing WriteConflict gets the busy answer with suffix 00001, not
                // the generic runtime answer.
                case "conflict": throw new IllegalStateException("WriteConflict error");
                case "runtime": throw new IllegalStateException("boom");
                default: throw new Exception("checked");
            }
        }

        @PostMapping("/post-only")
        public String postOnly() {
            // Only POST is mapped, so a GET here is expected to answer 404 with code 404, the same
            // as an unknown path.
            return "ok";
        }

        @Authenticate
        @GetMapping("/session")
        public String session(@LoginInfo SessionContext ctx) {
            received.set(ctx);
            return "ok";
        }

        /**
         * With forceBind false, a device request that has no baby header still reaches the
         * handler.
         */
        @Authenticate(forceBind = false)
        @GetMapping("/session/unbound")
        public String sessionUnbound(@LoginInfo SessionContext ctx) {
            received.set(ctx);
            return "ok";
        }

        /**
         * Both paths share one handler, so the admin interceptor's effect on /admin/user can be
         * compared with the unguarded /user.
         */
        @GetMapping({"/admin/user", "/user"})
        public String user(UserContext ctx) {
            received.set(ctx);
            return "ok";
        }

        @PostMapping("/form")
        public String form(@RequestBody(required = false) Form form) {
            received.set(form);
            return "ok";
        }

        @PostMapping("/form/bad")
        public String badForm(@RequestBody BadForm form) {
            return "ok";
        }

        @PostMapping("/query")
        public String query(@RequestBody(required = false) Query query) {
            received.set(query);
            return "ok";
        }

        @PostMapping("/page")
        public String page(@RequestBody(required = false) PageAdapter page) {
            received.set(page);
            return "ok";
        }
    }

    @Autowired
    private MockMvc mvc;

    // JSON-bearing gw-* headers are sent URL-encoded in UTF-8; gw-familyId and gw-platform are
    // sent as plain text in these tests.
    private static String encode(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void errorAnswers() throws Exception {
        mvc.perform(get("/error/biz")).andExpect(status().isOk())
                .andExpect(content().json("{\"code\":100,\"message\":\"业务错误\"}", true));
        // With this forwarded host the same BizException answers 404 in the error/detail shape
        // with error 1000.
        mvc.perform(get("/error/biz").header("X-Forwarded-Host", "gateway.example")).andExpect(status().isNotFound())
                .andExpect(content().json("{\"error\":1000,\"detail\":\"业务错误\"}", true));
        // A different forwarded host value keeps the default 200 answer.
        mvc.perform(get("/error/biz").header("X-Forwarded-Host", "gw.example")).andExpect(status().isOk());
        mvc.perform(get("/error/force")).andExpect(status().is(555)).andExpect(jsonPath("$.error").value(101));
        // An OldBizException without an explicit status answers 405 in the error/detail shape even
        // without a forwarded host.
        mvc.perform(get("/error/old")).andExpect(status().is(405))
                .andExpect(content().json("{\"error\":7,\"detail\":\"old\"}", true));
        // With an explicit status, that status (418) is kept instead of the 405 default.
        mvc.perform(get("/error/old-status").header("X-Forwarded-Host", "gateway.x")).andExpect(status().is(418));
        mvc.perform(get("/error/unbind")).andExpect(content().json("{\"code\":10000,\"message\":\"unbound\"}", true));
        mvc.perform(get("/error/conflict")).andExpect(content().json("{\"code\":100,\"message\":\"系统繁忙，请稍后再试(00001)\"}", true));
        // Runtime and checked exceptions both get the generic system message but with different
        // suffixes, 00002 and 00003.
        mvc.perform(get("/error/runtime")).andExpect(jsonPath("$.message").value("系统错误，请稍后再试(00002)"));
        mvc.perform(get("/error/checked")).andExpect(jsonPath("$.message").value("系统错误，请稍后再试(00003)"));
        mvc.perform(get("/error/runtime").header("X-Forwarded-Host", "gateway.x")).andExpect(status().isNotFound())
                .andExpect(content().json("{\"error\":1000,\"detail\":\"系统错误，请稍后再试(00002)\"}", true));
        mvc.perform(get("/no/such/path")).andExpect(status().isNotFound()).andExpect(content().json("{\"code\":404}", true));
        mvc.perform(get("/post-only")).andExpect(status().isNotFound()).andExpect(content().json("{\"code\":404}", true));
    }

    // Builds a request carrying every gateway header: family, user, baby, device, platform and
    // user agent.
    private MockHttpServletRequestBuilder gateway(String path) throws Exception {
        return get(path)
                .header("gw-familyId", "11")
                .header("gw-family", encode("{\"uid\":12,\"vip\":false,\"superVip\":true,\"upgradeType\":\"internal\"}"))
                .header("gw-user", encode("{\"uid\":21,\"roleIds\":[1,2],\"activateDate\":1500000000000}"))
                .header("gw-baby", encode("{\"uid\":31,\"uniformBabyId\":32}"))
                .header("gw-device", encode("{\"uid\":41,\"codeName\":\"nttm1\",\"swVer\":\"1.2.3\",\"isGray\":true,"
                        + "\"channelVendor\":\"ch\",\"firstBound\":1600000000000,\"parameters\":[{\"code\":\"k\",\"value\":\"v\"}]}"))
                .header("gw-platform", "{\"type\":\"ANDROID\",\"version\":\"5.0.1\"}")
                .header("user-agent", "ua");
    }

    @Test
    public void loginInfoFromGatewayHeaders() throws Exception {
        mvc.perform(gateway("/session")).andExpect(status().isOk());
        SessionContext ctx = (SessionContext) received.get();
        // familyId comes from the uid inside gw-family (12), not from the gw-familyId header (11).
        assertEquals(Long.valueOf(12), ctx.familyId);
        // isVip() is true through superVip even though the isVip field is false. isInnerUser
        // follows from upgradeType "internal".
        assertTrue(ctx.isVip() && !ctx.isVip && ctx.isInnerUser());
        assertEquals(Long.valueOf(21), ctx.userId);
        assertEquals(Arrays.asList(1, 2), ctx.userRoleIds);
        assertEquals(1500000000000L, ctx.appActivateDate.getTime());
        assertEquals(Long.valueOf(31), ctx.babyId);
        assertEquals(Long.valueOf(32), ctx.uniformBabyId);
        assertEquals(Long.valueOf(41), ctx.deviceId);
        assertEquals("nttm1", ctx.deviceType);
        assertEquals("1.2.3", ctx.deviceSwVer);
        assertEquals("ch", ctx.deviceChannel);
        assertTrue(ctx.isGray);
        assertEquals(1600000000000L, ctx.deviceActivateDate.getTime());
        assertEquals("v", ctx.deviceParams.get("k"));
        // Platform type ANDROID sets isAndroid and isApp but not isDevice.
        assertTrue(ctx.isAndroid && ctx.isApp && !ctx.isDevice);
        assertEquals("5.0.1", ctx.version);
        assertEquals("ua", ctx.headers.get("user-agent"));
        // The headers map keeps the raw request header values.
        assertEquals("11", ctx.headers.get("gw-familyId"));

        LoginInfoRequestHeaderHandler handler = new LoginInfoRequestHeaderHandler();
        // babyToHeader writes back only uid; uniformBabyId is not carried.
        assertEquals("{\"uid\":31}", handler.babyToHeader(ctx));
        // userToHeader and deviceToHeader return URL-encoded JSON, so it is decoded before the
        // fields are compared.
        Map<String, Object> user = cn.draleto.tower.utils.common.JsonHelper.readMapValue(URLDecoder.decode(handler.userToHeader(ctx), "UTF-8"));
        assertEquals(21, user.get("uid"));
        assertEquals(Arrays.asList(1, 2), user.get("roleIds"));
        Map<String, Object> device = cn.draleto.tower.utils.common.JsonHelper.readMapValue(URLDecoder.decode(handler.deviceToHeader(ctx), "UTF-8"));
        assertEquals("nttm1", device.get("codeName"));
        assertEquals("1.2.3", device.get("swVer"));
        assertEquals(true, device.get("isGray"));

        // malformed headers leave their fields at the defaults; the others still parse
        mvc.perform(get("/session").header("gw-familyId", "x").header("gw-family", "%7Bbad")
                .header("gw-user", encode("{\"uid\":5}")).header("gw-platform", "{\"type\":\"tv\"}")).andExpect(status().isOk());
        ctx = (SessionContext) received.get();
        // A non-numeric gw-familyId and an undecodable gw-family leave familyId, the VIP flags and
        // upgradeType at their defaults.
        assertNull(ctx.familyId);
        assertFalse(ctx.isVip() || ctx.isInnerUser());
        assertNull(ctx.upgradeType);
        assertEquals(Long.valueOf(5), ctx.userId);
        // Platform type "tv" is treated as a device, not an app.
        assertTrue(ctx.isDevice && !ctx.isApp);
        // Without baby or device data, both writers return null rather than an empty JSON object.
        assertNull(handler.babyToHeader(ctx));
        assertNull(handler.deviceToHeader(ctx));
    }

    @Test
    public void authenticationAndUnboundDevices() throws Exception {
        // With no gateway headers at all, the request is refused with 401 and code 1.
        mvc.perform(get("/session")).andExpect(status().isUnauthorized())
                .andExpect(content().json("{\"code\":1,\"message\":\"未登录\"}", true));
        String device = encode("{\"uid\":41,\"codeName\":\"nttm1wifi\"}");
        String platform = "{\"type\":\"device\"}";
        // A device platform with a device header but no baby header is answered with the unbound
        // code 10000.
        mvc.perform(get("/session").header("gw-device", device).header("gw-platform", platform))
                .andExpect(content().json("{\"code\":10000,\"message\":\"设备未绑定！\"}", true));
        mvc.perform(get("/session/unbound").header("gw-device", device).header("gw-platform", platform))
                .andExpect(status().isOk());
        // Adding a baby header makes the same device request pass.
        mvc.perform(get("/session").header("gw-device", device).header("gw-platform", platform)
                .header("gw-baby", encode("{\"uid\":3}"))).andExpect(status().isOk());
    }

    @Test
    public void adminRoutesAndUserContext() throws Exception {
        // The extra key is ignored; uid, name and adminRoleIds are read.
        String admin = encode("{\"uid\":7,\"name\":\"管理员\",\"adminRoleIds\":[1],\"extra\":1}");
        mvc.perform(get("/admin/user").header("gw-user", admin)).andExpect(status().isOk());
        UserContext ctx = (UserContext) received.get();
        assertEquals(Long.valueOf(7), ctx.getUserId());
        assertEquals("管理员", ctx.getUsername());
        assertEquals(1, ctx.getRoleIds().size());
        // The user header is stored URL-decoded under USER_HEADER.
        assertEquals(URLDecoder.decode(admin, "UTF-8"), ctx.headers.get(UserContext.USER_HEADER));

        received.set(null);
        // Three refusals: no header, a user without adminRoleIds, and uid 0 even with admin roles.
        for (String refused : new String[]{null, encode("{\"uid\":7}"), encode("{\"uid\":0,\"adminRoleIds\":[1]}")}) {
            MockHttpServletRequestBuilder request = get("/admin/user");
            if (refused != null) {
                request.header("gw-user", refused);
            }
            // Admin refusals use their own body with ok and msg fields, not the code and message
            // shape of the exception handler.
            mvc.perform(request).andExpect(jsonPath("$.ok").value(1)).andExpect(jsonPath("$.msg").value("未登录或者没权限访问"));
        }
        // on any host, without the header there is no admin access and no user
        String os = System.getProperty("os.name");
        // System properties are shared across the whole JVM, so the original os.name is restored
        // in finally for the tests that follow.
        System.setProperty("os.name", "Mac OS X");
        try {
            mvc.perform(get("/admin/user")).andExpect(jsonPath("$.msg").value("未登录或者没权限访问"));
            // For /user with no header, the resolver raises an AuthenticationException before the
            // handler runs.
            assertTrue(mvc.perform(get("/user")).andReturn().getResolvedException() instanceof AuthenticationException);
        } finally {
            System.setProperty("os.name", os);
        }
        // Still null, so none of the refused or failed requests reached the handler.
        assertNull(received.get());
        // outside /admin the header is only read
        mvc.perform(get("/user").header("gw-user", encode("{\"uid\":8}"))).andExpect(status().isOk());
        assertEquals(Long.valueOf(8), ((UserContext) received.get()).getUserId());
    }

    /** A failed rule reaches the error handler as a runtime error carrying the rule's message. */
    private void postForm(String json, String message) throws Exception {
        // On success the body is the plain string "ok", which "$" matches. On failure the body has
        // code 100, and the resolved exception's message must equal the rule's message.
        Exception error = mvc.perform(post("/form").contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(jsonPath(message == null ? "$" : "$.code").value(message == null ? "ok" : 100))
                .andReturn().getResolvedException();
        assertEquals(message, error == null ? null : error.getMessage());
    }

    @Test
    public void bodyValidation() throws Exception {
        postForm("{\"name\":\"abc\",\"count\":5,\"tags\":[\"a\"]}", null);
        postForm("{\"name\":\"abc\",\"count\":5,\"tags\":[\"a\"],\"note\":\" \"}", null);
        // A missing name and a blank name give the same empty-field message.
        postForm("{\"count\":5,\"tags\":[\"a\"]}", "名称不能为空");
        postForm("{\"name\":\" \",\"count\":5,\"tags\":[\"a\"]}", "名称不能为空");
        postForm("{\"name\":\"a\",\"count\":5,\"tags\":[\"a\"]}", "名称不能少于2个字符");
        postForm("{\"name\":\"abcdef\",\"count\":5,\"tags\":[\"a\"]}", "名称不能超过5个字符");
        // For count, 0 and 11 fail while 5 passes; the messages name 1 and 10 as inclusive limits.
        postForm("{\"name\":\"abc\",\"count\":0,\"tags\":[\"a\"]}", "数量必须大于等于1");
        postForm("{\"name\":\"abc\",\"count\":11,\"tags\":[\"a\"]}", "数量必须小于等于10");
        postForm("{\"name\":\"abc\",\"count\":5,\"tags\":[]}", "标签不能为空");
        // A list that is too long gets its own wording instead of the generic length message.
        postForm("{\"name\":\"abc\",\"count\":5,\"tags\":[\"a\",\"b\",\"c\"]}", "最多选择/添加2个标签");
        postForm("{\"name\":\"abc\",\"count\":5,\"tags\":[\"a\"],\"note\":\"ab\"}", "备注不能少于3个字符");
        assertEquals("表单参数验证注释不正确，请提供参数名称", mvc.perform(post("/form/bad")
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}")).andReturn().getResolvedException().getMessage());

        received.set(null);
        // With no body and required false, a QueryParams subclass is still created.
        mvc.perform(post("/query").contentType(MediaType.APPLICATION_JSON)).andExpect(status().isOk());
        assertTrue(received.get() instanceof Query);
        mvc.perform(post("/query").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"q\"}")).andExpect(status().isOk());
        assertEquals("q", ((Query) received.get()).name);

        mvc.perform(post("/page").contentType(MediaType.APPLICATION_JSON).content("{\"offset\":10,\"limit\":5,\"sort\":\"-uid\"}"))
                .andExpect(status().isOk());
        PageAdapter page = (PageAdapter) received.get();
        // A body with offset 10 and limit 5 yields offset 10 and page size 5 from page.get().
        assertEquals(10, page.get().getOffset());
        assertEquals(5, page.get().getPageSize());
        // an empty body is no QueryParams: it stays null
        mvc.perform(post("/page").contentType(MediaType.APPLICATION_JSON)).andExpect(status().isOk());
        assertNull(received.get());
        // A literal null body, unlike an empty one, yields the defaults: offset 0, size 30 and no
        // sort.
        mvc.perform(post("/page").contentType(MediaType.APPLICATION_JSON).content("null")).andExpect(status().isOk());
        assertEquals(PageAdapter.of(0, 30, null), received.get());
    }
}
