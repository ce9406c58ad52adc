/*
 * Dispatches each request by path to a handler that works on in-memory maps of one-time codes,
 * access tokens with their expiry times, and refresh tokens, all pointing at the same user map
 * made at authorize; every error is answered with HTTP 200 and an errcode/errmsg body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for WeChat's web sign-in (OAuth2) service; a plain stand-in, not WeChat.
 * It serves, for the one app id and secret it is started with:
 * <ul>
 * <li>{@code /connect/oauth2/authorize}: stands for the user agreeing on WeChat's page; makes a user and a
 * one-time code and redirects to {@code redirect_uri} with {@code code} and {@code state};</li>
 * <li>{@code /sns/oauth2/access_token}, {@code /sns/oauth2/refresh_token}, {@code /sns/userinfo},
 * {@code /sns/auth}: the calls the program makes, with WeChat-style {@code errcode}/{@code errmsg} errors.</li>
 * </ul>
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.WechatOAuthStub -Dexec.args="<port> <appId> <appSecret>"}
 */
public class WechatOAuthStub extends StubServer {

    private static final long EXPIRES_IN = 7200;

    private final String appId;
    private final String appSecret;
    private final AtomicInteger userSeq = new AtomicInteger();
    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new ConcurrentHashMap<>();

    public WechatOAuthStub(int port, String appId, String appSecret) throws IOException {
        super(port);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public static void main(String[] args) throws IOException {
        WechatOAuthStub stub = new WechatOAuthStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WeChat OAuth stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/connect/oauth2/authorize":
                authorize(exchange);
                break;
            case "/sns/oauth2/access_token":
                accessToken(exchange);
                break;
            case "/sns/oauth2/refresh_token":
                refreshToken(exchange);
                break;
            case "/sns/userinfo":
                userInfo(exchange);
                break;
            case "/sns/auth":
                auth(exchange);
                break;
            default:
                error(exchange, 40066, "invalid url");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubHttp.query(exchange);
        if (!appId.equals(query.get("appid"))) {
            error(exchange, 40013, "invalid appid");
            return;
        }
        if (isBlank(query.get("redirect_uri"))) {
            error(exchange, 41000, "missing redirect_uri");
            return;
        }
        // Every authorize call makes a new user with a new openid, unlike WeChat, where the same
        // person signing in again keeps the same openid for an app.
        int n = userSeq.incrementAndGet();
        String code = "code" + UUID.randomUUID().toString().replace("-", "");
        codes.put(code, StubHttp.map("openid", "openid-" + n, "unionid", "unionid-" + n,
                "nickname", "user-" + n, "sex", n % 2 + 1, "province", "Guangdong", "city", "Shenzhen",
                "country", "CN", "headimgurl", "http://127.0.0.1/head/" + n + ".png",
                "privilege", Collections.emptyList(), "scope", query.getOrDefault("scope", "snsapi_base")));
        String redirect = query.get("redirect_uri");
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        StubHttp.send(exchange, 302, "text/plain", new byte[0]);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubHttp.query(exchange);
        if (!checkApp(exchange, query, true)) {
            return;
        }
        String code = query.get("code");
        if (isBlank(code)) {
            error(exchange, 41008, "missing code");
            return;
        }
        Map<String, Object> user = codes.remove(code);
        if (user == null) {
            error(exchange, 40029, "invalid code");
            return;
        }
        String refreshToken = "refresh" + UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(refreshToken, user);
        StubHttp.json(exchange, 200, issue(user, refreshToken));
    }

    private void refreshToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubHttp.query(exchange);
        if (!checkApp(exchange, query, false)) {
            return;
        }
        String refreshToken = query.get("refresh_token");
        if (isBlank(refreshToken)) {
            error(exchange, 41003, "missing refresh_token");
            return;
        }
        // Refresh tokens here never expire, unlike WeChat, where a refresh token lasts 30 days.
        Map<String, Object> user = refreshTokens.get(refreshToken);
        if (user == null) {
            error(exchange, 40030, "invalid refresh_token");
            return;
        }
        StubHttp.json(exchange, 200, issue(user, refreshToken));
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        // Scope is never checked, so a snsapi_base token also gets user info here, unlike WeChat,
        // which refuses userinfo for that scope.
        Map<String, Object> user = liveUser(exchange, StubHttp.query(exchange));
        if (user != null) {
            Map<String, Object> info = StubHttp.map();
            info.putAll(user);
            info.remove("scope");
            StubHttp.json(exchange, 200, info);
        }
    }

    private void auth(HttpExchange exchange) throws IOException {
        if (liveUser(exchange, StubHttp.query(exchange)) != null) {
            error(exchange, 0, "ok");
        }
    }

    private Map<String, Object> issue(Map<String, Object> user, String refreshToken) {
        String accessToken = "token" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, user);
        accessTokenExpiry.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000);
        return StubHttp.map("access_token", accessToken, "expires_in", EXPIRES_IN, "refresh_token", refreshToken,
                "openid", user.get("openid"), "scope", user.get("scope"), "unionid", user.get("unionid"));
    }

    /**
     * The user of a live access token that belongs to the given openid; answers the error otherwise.
     */
    private Map<String, Object> liveUser(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("access_token");
        if (isBlank(token)) {
            error(exchange, 41001, "missing access_token");
            return null;
        }
        if (isBlank(query.get("openid"))) {
            error(exchange, 41009, "missing openid");
            return null;
        }
        Map<String, Object> user = accessTokens.get(token);
        if (user == null) {
            error(exchange, 40001, "invalid credential, access_token is invalid or not latest");
            return null;
        }
        if (accessTokenExpiry.get(token) < System.currentTimeMillis()) {
            error(exchange, 42001, "access_token expired");
            return null;
        }
        if (!user.get("openid").equals(query.get("openid"))) {
            error(exchange, 40003, "invalid openid");
            return null;
        }
        return user;
    }

    private boolean checkApp(HttpExchange exchange, Map<String, String> query, boolean needSecret) throws IOException {
        if (isBlank(query.get("appid"))) {
            error(exchange, 41002, "appid missing");
            return false;
        }
        if (!appId.equals(query.get("appid"))) {
            error(exchange, 40013, "invalid appid");
            return false;
        }
        if (needSecret && isBlank(query.get("secret"))) {
            error(exchange, 41004, "appsecret missing");
            return false;
        }
        if (needSecret && !appSecret.equals(query.get("secret"))) {
            error(exchange, 40125, "invalid appsecret");
            return false;
        }
        return true;
    }

    private static void error(HttpExchange exchange, int errcode, String errmsg) throws IOException {
        StubHttp.json(exchange, 200, StubHttp.map("errcode", errcode, "errmsg", errmsg));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
