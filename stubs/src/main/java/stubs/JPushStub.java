/*
 * Records each request that passes the Basic check, then picks the answer by method and path only.
 * The push and alias bodies are never checked, unlike JPush, which rejects a malformed payload.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for JPush (push, device aliases and template SMS); a plain stand-in, not JPush.
 * Every call needs HTTP Basic {@code appKey:appSecret}; a wrong one gets 401 with JPush's error shape.
 * <ul>
 * <li>{@code POST /v3/push}: answers {@code sendno} and a new {@code msg_id};</li>
 * <li>{@code DELETE /v3/aliases/{alias}}: answers 200 with no body;</li>
 * <li>{@code POST /v1/messages/batch}: answers a {@code msg_id} per recipient.</li>
 * </ul>
 * Requests are kept in {@link #received} in arrival order.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.JPushStub -Dexec.args="<port> <appKey> <appSecret>"}
 */
public class JPushStub extends StubServer {

    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    private final String authorization;
    private final AtomicLong msgIds = new AtomicLong(1000);

    public JPushStub(int port, String appKey, String appSecret) throws IOException {
        super(port);
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + appSecret).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        JPushStub stub = new JPushStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("JPush stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = StubHttp.record(exchange, StubHttp.body(exchange));
        if (!authorization.equals(request.get("authorization"))) {
            StubHttp.json(exchange, 401, StubHttp.map("error", StubHttp.map("code", 1004, "message", "Authen failed")));
            return;
        }
        received.add(request);
        String path = (String) request.get("path");
        String body = (String) request.get("body");
        if ("POST".equals(request.get("method")) && path.equals("/v3/push")) {
            // sendno is always "0" whatever the request's options carry, unlike JPush, which
            // echoes the sendno it was sent.
            StubHttp.json(exchange, 200, StubHttp.map("sendno", "0", "msg_id", String.valueOf(msgIds.incrementAndGet())));
        } else if ("DELETE".equals(request.get("method")) && path.startsWith("/v3/aliases/")) {
            StubHttp.send(exchange, 200, "application/json", new byte[0]);
        } else if ("POST".equals(request.get("method")) && path.equals("/v1/messages/batch")) {
            List<Object> recipients = new ArrayList<>();
            Matcher mobile = Pattern.compile("\"mobile\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            while (mobile.find()) {
                recipients.add(StubHttp.map("msg_id", msgIds.incrementAndGet(), "mobile", mobile.group(1)));
            }
            StubHttp.json(exchange, 200, StubHttp.map("success_count", recipients.size(), "failure_count", 0, "recipients", recipients));
        } else {
            StubHttp.json(exchange, 404, StubHttp.map("error", StubHttp.map("code", 1011, "message", "no such api: " + path)));
        }
    }
}
