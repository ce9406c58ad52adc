/*
 * Drives the WeChat controller end to end through MockMvc against a WechatOAuthStub HTTP server on
 * a free loopback port. The stub starts in a static initializer and its address is published as
 * the wechat.apiHost system property, which has to happen before the Spring context builds
 * WechatMpProperties, because WechatMpConfiguration fixes the host once. signIn follows the
 * authorisation redirect as a browser would to obtain a code. The tests exchange that code at
 * /wechat/auth/user/info, then use the returned token and refresh token at
 * /wechat/token/user/info, and check the code/message shape of errors.
 */
package cn.draleto.controller;

import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

import stubs.StubHttp;
import stubs.WechatOAuthStub;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"wechat.mpAppId=wxapp", "wechat.mpAppSecret=wxsecret"})
@AutoConfigureMockMvc
public class WechatControllerTest {

    // Initialised when the class loads, so the port and the system property exist before the test
    // context is created.
    private static final WechatOAuthStub STUB = startStub();

    @Autowired
    private MockMvc mvc;

    private static WechatOAuthStub startStub() {
        try {
            // Port 0 asks for any free port, read back with getPort; the app id and secret match
            // the wechat.mpAppId and mpAppSecret properties given to the context.
            WechatOAuthStub stub = new WechatOAuthStub(0, "wxapp", "wxsecret");
            System.setProperty("wechat.apiHost", "http://127.0.0.1:" + stub.getPort());
            return stub;
        } catch (Exception e) {
            // Wrapped as unchecked because a static field initializer cannot throw a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void stopStub() {
        STUB.stop();
        // Clears the property so later test classes in the same JVM do not point at the stopped
        // server.
        System.clearProperty("wechat.apiHost");
    }

    /** Follows the authorisation URL at the stand-in, as the user's browser would, and returns the code. */
    private String signIn() throws Exception {
        String body = mvc.perform(get("/wechat/auth").param("authCallbackUrl", "http://app.example/cb")
                .param("returnUrl", "http://app.example/home")).andReturn().getResponse().getContentAsString();
        String url = JsonPath.read(body, "$.data");
        // Keeps only the query string between '?' and the '#wechat_redirect' fragment of the built
        // URL and replays it against the stub's own authorize path.
        String query = url.substring(url.indexOf('?') + 1, url.indexOf('#'));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + STUB.getPort()
                + "/connect/oauth2/authorize?" + query).openConnection();
        // Redirects are not followed, so the Location header of the stub's redirect, which carries
        // code and state, can be read directly.
        conn.setInstanceFollowRedirects(false);
        // Reading a header makes HttpURLConnection send the request.
        String location = conn.getHeaderField("Location");
        Map<String, String> params = StubHttp.form(location.substring(location.indexOf('?') + 1));
        // returnUrl travels as state through the redirect and is expected back unchanged.
        assertEquals("http://app.example/home", params.get("state"));
        return params.get("code");
    }

    @Test
    public void authorizeBuildsUrlWithCallbackScopeAndState() throws Exception {
        // Both URLs are percent-encoded inside the query; for example '?x=1' in returnUrl becomes
        // %3Fx%3D1 in state, and the scope is snsapi_userinfo.
        mvc.perform(get("/wechat/auth").param("authCallbackUrl", "http://app.example/cb")
                .param("returnUrl", "http://app.example/home?x=1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.data").value("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxapp"
                        + "&redirect_uri=http%3A%2F%2Fapp.example%2Fcb&response_type=code&scope=snsapi_userinfo"
                        + "&state=http%3A%2F%2Fapp.example%2Fhome%3Fx%3D1&connect_redirect=1#wechat_redirect"));
    }

    @Test
    public void codeGivesUserAndTokenThatServesUserInfo() throws Exception {
        // The state value is arbitrary here; the code from signIn is single use, as
        // errorsAnswerWithCodeAndMessage shows.
        String body = mvc.perform(get("/wechat/auth/user/info").param("code", signIn()).param("state", "s"))
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.data.openId", startsWith("openid-")))
                .andExpect(jsonPath("$.data.unionId", startsWith("unionid-")))
                .andExpect(jsonPath("$.data.nickname", startsWith("user-")))
                .andExpect(jsonPath("$.data.city").value("Shenzhen"))
                .andReturn().getResponse().getContentAsString();
        String openId = JsonPath.read(body, "$.data.openId");
        String token = JsonPath.read(body, "$.data.accessToken");

        // A still-valid token is checked against the openId and comes back unchanged.
        mvc.perform(get("/wechat/token/user/info").param("openId", openId).param("token", token))
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.data.openId").value(openId))
                .andExpect(jsonPath("$.data.accessToken").value(token));

        // a dead token is renewed with the refresh token that came with it
        String refreshToken = JsonPath.read(body, "$.data.refreshToken");
        // The answer carries a new accessToken while the refresh token is passed back exactly as
        // sent.
        mvc.perform(get("/wechat/token/user/info").param("openId", openId).param("token", "dead").param("refreshToken", refreshToken))
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.data.openId").value(openId))
                .andExpect(jsonPath("$.data.accessToken", not(token)))
                .andExpect(jsonPath("$.data.refreshToken").value(refreshToken));
    }

    @Test
    public void errorsAnswerWithCodeAndMessage() throws Exception {
        // One code serves two requests: the first succeeds, and the identical repeat is expected
        // to fail with code 100 and the authorisation error message; the token errors below also
        // answer with code 100 and differing messages.
        String code = signIn();
        mvc.perform(get("/wechat/auth/user/info").param("code", code).param("state", "s"))
                .andExpect(jsonPath("$.code").value(0));
        // a used or unknown code
        mvc.perform(get("/wechat/auth/user/info").param("code", code).param("state", "s"))
                .andExpect(jsonPath("$.code").value(100))
                .andExpect(jsonPath("$.message").value("微信网页授权异常"));
        // a dead token: validation fails, and the refresh with no refresh token is refused
        mvc.perform(get("/wechat/token/user/info").param("openId", "openid-1").param("token", "dead"))
                .andExpect(jsonPath("$.code").value(100))
                .andExpect(jsonPath("$.message").value("不合法的 refresh_token"));
        // a missing parameter is a checked exception to the handler
        mvc.perform(get("/wechat/token/user/info").param("openId", "openid-1"))
                .andExpect(jsonPath("$.code").value(100))
                .andExpect(jsonPath("$.message").value("系统错误，请稍后再试(00003)"));
    }
}
