package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Qiyu's ticket open API; a plain stand-in, not Qiyu. Every call carries
 * {@code ?appKey=&time=&checksum=} with checksum = SHA-1 hex of {@code appSecret + md5hex(body) + time}; a wrong one
 * gets {@code code} 14005. Answers {@code {"code":200,"message":...}}: {@code .../create} keeps the ticket body and
 * answers its new id, {@code .../detail} answers the kept ticket as JSON text, the other calls answer a text naming
 * the call. Requests are kept in {@link #received}.
 * Run: {@code java -cp stubs/target/classes stubs.QiyuStub <port> <appKey> <appSecret>}
 */
public class QiyuStub extends StubServer {

    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    private final String appKey;
    private final String appSecret;
    private final AtomicInteger ticketIds = new AtomicInteger(100);
    private final Map<Integer, String> tickets = new ConcurrentHashMap<>();

    public QiyuStub(int port, String appKey, String appSecret) throws IOException {
        super(port);
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static void main(String[] args) throws IOException {
        QiyuStub stub = new QiyuStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Qiyu stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = StubHttp.record(exchange, StubHttp.body(exchange));
        @SuppressWarnings("unchecked")
        Map<String, String> query = (Map<String, String>) request.get("query");
        String body = (String) request.get("body");
        String checksum = StubHttp.digestHex("SHA-1", appSecret + StubHttp.digestHex("MD5", body) + query.get("time"));
        if (!appKey.equals(query.get("appKey")) || !checksum.equals(query.get("checksum"))) {
            StubHttp.json(exchange, 200, StubHttp.map("code", 14005, "message", "checksum mismatch"));
            return;
        }
        received.add(request);
        String path = (String) request.get("path");
        String call = path.substring(path.lastIndexOf('/') + 1);
        Object message;
        if (call.equals("create")) {
            int id = ticketIds.incrementAndGet();
            tickets.put(id, body.replaceFirst("\"id\"\\s*:\\s*null", "\"id\":" + id));
            message = String.valueOf(id);
        } else if (call.equals("detail")) {
            Matcher id = Pattern.compile("\"ticketId\"\\s*:\\s*(\\d+)").matcher(body);
            message = id.find() ? tickets.get(Integer.valueOf(id.group(1))) : null;
            if (message == null) {
                StubHttp.json(exchange, 200, StubHttp.map("code", 14404, "message", "ticket not found"));
                return;
            }
        } else {
            message = call + " ok";
        }
        StubHttp.json(exchange, 200, StubHttp.map("code", 200, "message", message));
    }
}
