/*
 * Starts three local HTTP servers (JPushStub, TencentSmsStub, QiyuStub), points every provider URL
 * at them through one property source, and boots a single Spring context with the JPush, Tencent
 * SMS and Qiyu providers switched on. Each test then calls a provider and inspects the requests
 * that the matching server recorded. start() must run first, because the servers' ports go into
 * the settings and a fresh RSA public key is written for the signed-broadcast checks. The received
 * lists are shared by all tests and cleared before each one, so indexes count from the start of
 * the current test, and totals also show that refused or empty calls sent nothing.
 */
package cn.draleto.tower.provider.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.provider.annotation.EnableJPushCdnConfig;
import cn.draleto.tower.provider.annotation.EnableJPushSmsConfig;
import cn.draleto.tower.provider.annotation.EnableQiyuConfig;
import cn.draleto.tower.provider.annotation.EnableTencentConfig;
import cn.draleto.tower.provider.common.JpushRemoteTag;
import cn.draleto.tower.provider.common.JpushRemoteTagParam;
import cn.draleto.tower.provider.dto.QiyuTicketDto;
import cn.draleto.tower.provider.qiyu.QiyuProvider;
import cn.draleto.tower.utils.common.JsonHelper;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.annotation.EnableAsync;

import stubs.JPushStub;
import stubs.QiyuStub;
import stubs.TencentSmsStub;

/**
 * Push, SMS and customer-service providers, each turned on by its @Enable...Config, against the stand-ins.
 */
public class MessagingProvidersTest {

    /**
     * Static because the servers, the context and the key pair are built once in start() and
     * shared by every test.
     */
    static JPushStub jpush;
    static TencentSmsStub tencent;
    static QiyuStub qiyu;
    static AnnotationConfigApplicationContext context;
    /**
     * Its public half is written to secure-keys.pem in start(), and its private half signs
     * broadcasts in sign().
     */
    static KeyPair keys;

    @Configuration
    @EnableJPushCdnConfig
    @EnableJPushSmsConfig
    @EnableTencentConfig
    @EnableQiyuConfig
    @EnableAsync
    static class Service {
    }

    /**
     * Parameter object for the ALBUM remote tag; jpushNotifications expects its public uid field,
     * 3, to appear in the iOS extras beside tag album.
     */
    public static class AlbumParam implements JpushRemoteTagParam {
        public Long uid = 3L;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed in and the real port is read back with getPort(), so the URLs below can
        // only be built after the servers are running.
        jpush = new JPushStub(0, "jkey", "jsecret");
        tencent = new TencentSmsStub(0, "1400", "tkey");
        qiyu = new QiyuStub(0, "qkey", "qsecret");
        String j = "http://127.0.0.1:" + jpush.getPort();
        // Shared prefix for every Qiyu call; the loop below appends the call name and a trailing
        // question mark.
        String q = "http://127.0.0.1:" + qiyu.getPort() + "/openapi/v2/ticket/";
        Map<String, Object> settings = new HashMap<>();
        settings.put("jpush.appKey", "jkey");
        settings.put("jpush.appSecret", "jsecret");
        settings.put("jpush.pushUrl", j + "/v3/push");
        settings.put("jpush.deviceUrl", j);
        settings.put("jpush.templateUrl", j + "/v1/messages/batch");
        settings.put("jpush.signId", "9");
        settings.put("tencent.appId", "1400");
        settings.put("tencent.appKey", "tkey");
        settings.put("tencent.signUrl", "http://127.0.0.1:" + tencent.getPort() + "/v5/tlssmssvr/sendsms?");
        settings.put("tencent.templateUrl", "http://127.0.0.1:" + tencent.getPort() + "/v5/tlssmssvr/sendmultisms2?");
        settings.put("qiyu.appKey", "qkey");
        settings.put("qiyu.appSecret", "qsecret");
        settings.put("qiyu.targetGroupId", "12");
        settings.put("qiyu.staffId", "34");
        // Produces one property per listed call, for example qiyu.createUrl set to the prefix plus
        // create?, ten properties in all.
        for (String call : new String[]{"create", "detail", "search", "transfer", "apply", "modify", "reply", "finish", "templateList", "templateFields"}) {
            settings.put("qiyu." + call + "Url", q + call + "?");
        }
        context = new AnnotationConfigApplicationContext();
        // addFirst gives these settings precedence over any other property source, and they must
        // be in place before refresh() builds the providers.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(Service.class);
        // refresh() is what creates the providers, so register() has to come before it.
        context.refresh();

        // the service supplies secure-keys.pem on its classpath; the test writes a new public key there
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key gives 256-byte cipher blocks and, under PKCS#1 v1.5 padding, at most 245
        // bytes of plaintext per block, the step used in sign().
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        // Overwrites secure-keys.pem at the root of the test classpath with the public half of
        // keys, after the context has already been refreshed.
        Files.write(Paths.get(MessagingProvidersTest.class.getResource("/").toURI()).resolve("secure-keys.pem"), pem.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() {
        context.close();
        jpush.stop();
        tencent.stop();
        qiyu.stop();
    }

    @Before
    public void clear() {
        // Recorded requests would otherwise pile up across tests, breaking both the fixed indexes
        // and the exact totals.
        jpush.received.clear();
        tencent.received.clear();
        qiyu.received.clear();
    }

    private static Map<String, Object> body(Map<String, Object> request) {
        // Each recorded request is a map whose body entry holds the raw JSON text that was sent;
        // this parses it for field checks.
        return JsonHelper.readMapValue((String) request.get("body"));
    }

    /** The body followed by the timestamp, encrypted block by block with the private key. */
    private static String sign(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Cuts the UTF-8 bytes into 245-byte pieces and concatenates the 256-byte blocks: the
        // 411-byte broadcast plus a 13-digit millisecond timestamp is 424 bytes, giving pieces of
        // 245 and 179 and 512 bytes before Base64.
        for (int offset = 0; offset < data.length; offset += 245) {
            out.write(cipher.doFinal(data, offset, Math.min(245, data.length - offset)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jpushNotifications() throws Exception {
        JPushProvider push = context.getBean(JPushProvider.class);
        // The last argument, 60, comes back as options.time_to_live, and the extras string is sent
        // parsed as a nested object rather than as text.
        String answer = push.notifyByAlias("标题", "{\"k\":\"v\"}", Arrays.asList("u1", "u2"), 60);
        assertTrue(JsonHelper.readMapValue(answer).containsKey("msg_id"));
        Map<String, Object> sent = body(jpush.received.get(0));
        // The push targets all platforms and lists the aliases under audience.alias in the order
        // given.
        assertEquals("all", sent.get("platform"));
        assertEquals(Collections.singletonMap("alias", Arrays.asList("u1", "u2")), sent.get("audience"));
        Map<String, Object> android = (Map<String, Object>) ((Map<String, Object>) sent.get("notification")).get("android");
        assertEquals("标题", android.get("alert"));
        assertEquals(Collections.singletonMap("k", "v"), android.get("extras"));
        assertEquals(60, ((Map<String, Object>) sent.get("options")).get("time_to_live"));
        // Both an empty and a null alias list yield null; the total of 2 requests checked below
        // shows neither one sent anything.
        assertNull(push.notifyByAlias("t", "{}", Collections.emptyList()));
        assertNull(push.notifyByAlias("t", "{}", null));

        // The tag overload builds the extras from the parameter object's public fields plus the
        // tag name, and the test reads them back from the iOS branch.
        push.notifyByAlias(JpushRemoteTag.ALBUM, "专辑", new AlbumParam(), Arrays.asList("u3"), null);
        Map<String, Object> extras = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) body(jpush.received.get(1))
                .get("notification")).get("ios")).get("extras");
        assertEquals(3, extras.get("uid"));
        assertEquals("album", extras.get("tag"));
        assertEquals(2, jpush.received.size());

        // Builds a 411-character body: a 9-character prefix, 40 times 10 digits, and a 2-character
        // suffix, long enough that sign() needs two RSA blocks.
        StringBuilder longBody = new StringBuilder("{\"text\":\"");
        for (int i = 0; i < 40; i++) {
            longBody.append("0123456789");
        }
        String broadcast = longBody.append("\"}").toString();
        long now = System.currentTimeMillis();
        // A valid broadcast signs the body followed by the same timestamp that is passed
        // separately, and goes to audience all.
        assertTrue(JsonHelper.readMapValue(push.notifyByBoardcast("全体", broadcast, now, sign(broadcast + now), null)).containsKey("msg_id"));
        assertEquals("all", body(jpush.received.get(2)).get("audience"));
        // A signature over now + 1 does not match the timestamp passed, so the provider returns
        // null.
        assertNull(push.notifyByBoardcast("全体", broadcast, now, sign(broadcast + (now + 1)), null));
        // A timestamp three minutes old is refused even with a matching signature; the total of 3
        // afterwards shows that neither refusal sent a request.
        long old = now - 3 * 60 * 1000;
        assertNull(push.notifyByBoardcast("全体", broadcast, old, sign(broadcast + old), null));
        assertEquals(3, jpush.received.size());

        // deleteAlias goes out as DELETE /v3/aliases/{alias}.
        assertTrue(push.deleteAlias("u1"));
        assertEquals("DELETE", jpush.received.get(3).get("method"));
        assertEquals("/v3/aliases/u1", jpush.received.get(3).get("path"));
    }

    @Test
    public void jpushSmsInBatches() throws Exception {
        JPushSmsProvider sms = context.getBean(JPushSmsProvider.class);
        // Template id 5 becomes temp_id, sign_id 9 comes from jpush.signId, and the code lands in
        // temp_para.code for the single recipient.
        assertTrue(JsonHelper.readMapValue(sms.sendVerificationCode(5, "13800000000", "1234")).containsKey("success_count"));
        Map<String, Object> sent = body(jpush.received.get(0));
        assertEquals(9, sent.get("sign_id"));
        assertEquals(5, sent.get("temp_id"));
        assertEquals(Collections.singletonList(JsonHelper.readMapValue("{\"mobile\":\"13800000000\",\"temp_para\":{\"code\":\"1234\"}}")),
                sent.get("recipients"));
        List<String> phones = new ArrayList<>();
        // 2500 numbers, 13910000000 through 13910002499.
        for (int i = 0; i < 2500; i++) {
            phones.add("139" + (10000000 + i));
        }
        // Three answers for 2500 numbers, with request 3 carrying the last 500, fit batches of
        // 1000; request 0 was the verification code.
        assertEquals(3, sms.sendTemplateMsg(6, phones, Collections.singletonMap("n", "1")).size());
        assertEquals(500, ((List<?>) body(jpush.received.get(3)).get("recipients")).size());
        // An empty phone list returns an empty list without a request, which the total of 4
        // confirms.
        assertTrue(sms.sendTemplateMsg(6, Collections.emptyList(), Collections.emptyMap()).isEmpty());
        assertEquals(4, jpush.received.size());
    }

    @Test
    public void tencentSms() throws Exception {
        TencentSmsProvider sms = context.getBean(TencentSmsProvider.class);
        // Tencent reports result 0 on success; the code is sent as the only entry of params and
        // the template id as tpl_id.
        assertEquals(0, JsonHelper.readMapValue(sms.sendVerificationCode(7, "13800000000", "4321")).get("result"));
        Map<String, Object> sent = body(tencent.received.get(0));
        assertEquals(Arrays.asList("4321"), sent.get("params"));
        assertEquals(7, sent.get("tpl_id"));
        // A blank phone number throws before any request is made, since the later total of 4 is
        // one code request plus three batches.
        try {
            sms.sendVerificationCode(7, " ", "1");
            fail("blank phone");
        } catch (RuntimeException expected) {
            // expected
        }
        List<String> phones = new ArrayList<>();
        for (int i = 0; i < 450; i++) {
            phones.add("137" + (10000000 + i));
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "张三");
        params.put("count", "2");
        // LinkedHashMap keeps insertion order, and the params list checked below follows that
        // order.
        List<String> answers = sms.sendTemplateMsg(8, phones, params);
        // 450 numbers give three answers whose last reports 50 details, which fits batches of 200,
        // 200 and 50.
        assertEquals(3, answers.size());
        assertEquals(50, ((List<?>) JsonHelper.readMapValue(answers.get(2)).get("detail")).size());
        assertEquals(Arrays.asList("张三", "2"), body(tencent.received.get(1)).get("params"));
        assertEquals(4, tencent.received.size());
    }

    @Test
    public void qiyuTickets() throws Exception {
        QiyuProvider provider = context.getBean(QiyuProvider.class);
        long ts = 1700000000L;
        // The accepted access token is the MD5 hex of the app key followed by the timestamp.
        assertTrue(provider.checkAccessToken(cn.draleto.tower.utils.codec.Md5Helper.encodeHex("qkey" + ts), ts));
        assertTrue(provider.getCheckResult(Collections.singletonMap("a", 1)).startsWith("appKey=qkey&time="));

        QiyuTicketDto ticket = new QiyuTicketDto();
        ticket.setTitle("无法登录");
        ticket.setContent("详情");
        ticket.setUserMobile("13800000000");
        // createTicket returns the new id as text; the group 12 and staff 34 checked below come
        // from the qiyu settings, not from the DTO.
        int id = Integer.parseInt(provider.createTicket(ticket));
        QiyuTicketDto stored = provider.getTicketInfo(id);
        assertEquals(Integer.valueOf(id), stored.getId());
        assertEquals("无法登录", stored.getTitle());
        assertEquals(Integer.valueOf(12), stored.getTargetGroupId());
        assertEquals(Integer.valueOf(34), stored.getStaffId());

        // A search by mobile returns a JSON array whose first entry is the ticket just created.
        assertEquals(id, JsonHelper.readListMapValue(provider.getMobileInfo("13800000000")).get(0).get("id"));
        // Arguments are ticket id, new staff 35, new group "56" as a string, and a remark; the
        // refetch shows group 56 and staff 35.
        provider.transmitGroup(id, 35, "56", "转组");
        QiyuTicketDto moved = provider.getTicketInfo(id);
        assertEquals(Integer.valueOf(56), moved.getTargetGroupId());
        assertEquals(Integer.valueOf(35), moved.getStaffId());
        // applyTicket returns the staff id; its request is received index 5, whose staffId is
        // checked at the end.
        assertEquals(Integer.valueOf(34), provider.applyTicket(id, 1, 34));
        // Field id 7 comes back as a string key inside customFields.
        assertEquals(Collections.singletonMap("7", "v"), JsonHelper.readMapValue(provider.modifyTicket(id, 34, 7, "v")).get("customFields"));
        assertTrue(provider.replayTicket(id, 34, "回复", null).contains("\"comment\":\"回复\""));
        assertEquals("finished", JsonHelper.readMapValue(provider.finishTicket(id, 34, "完成")).get("status"));
        // An unknown id yields the plain text ticket not found rather than JSON.
        assertEquals("ticket not found", provider.finishTicket(987654, 34, "完成"));

        // The list is empty until the next line adds an entry to qiyu.templates.
        assertTrue(provider.getTemplateList().isEmpty());
        qiyu.templates.add(ImmutableMap.of("id", 1, "title", "售后"));
        assertEquals("售后", provider.getTemplateList().get(0).getTitle());
        assertEquals("售后", JsonHelper.readMapValue(provider.getTemplateFields(1)).get("title"));
        qiyu.templates.clear();
        // Once the templates are cleared, the same id yields the plain text template not found.
        assertEquals("template not found", provider.getTemplateFields(1));
        // The 14 requests are: create, search, transfer, apply, modify, reply, two detail fetches,
        // two finishes, two template lists and two field calls; the token checks above sent none.
        assertEquals(14, qiyu.received.size());
        assertEquals(Integer.valueOf(34), JsonHelper.readMapValue((String) qiyu.received.get(5).get("body")).get("staffId"));
    }
}
