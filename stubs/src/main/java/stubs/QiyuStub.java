package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Stand-in for Qiyu's ticket open API; a plain stand-in, not Qiyu. Every call carries
 * {@code ?appKey=&time=&checksum=} with checksum = SHA-1 hex of {@code appSecret + md5hex(body) + time}; a wrong one
 * gets {@code code} 14005. Answers {@code {"code":200,"message":...}}, the call named by the path's last part:
 * {@code create} keeps the ticket body and answers its new id; {@code detail} answers the kept ticket as JSON text;
 * {@code transfer} sets its group and staff, {@code modify} records the custom field value, {@code reply} adds the
 * reply and {@code finish} closes it, each answering the ticket as JSON text; {@code apply} sets its staff and
 * answers an empty message. A ticket it does not keep gets {@code code} 14404. {@code search} answers the tickets of
 * that mobile and {@code templateList} the {@link #templates} given to it, each as a JSON list text;
 * {@code templateFields} answers the template named by {@code templateId}, or 14404. Requests are kept in
 * {@link #received}.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.QiyuStub -Dexec.args="<port> <appKey> <appSecret>"}
 */
public class QiyuStub extends StubServer {

    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> templates = Collections.synchronizedList(new ArrayList<>());

    private final String appKey;
    private final String appSecret;
    private final AtomicInteger ticketIds = new AtomicInteger(100);
    private final Map<String, Map<String, Object>> tickets = new ConcurrentHashMap<>();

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
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = StubHttp.record(exchange, StubHttp.body(exchange));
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
        Map<String, Object> params = StubHttp.JSON.readValue(body, Map.class);
        Object message;
        if (call.equals("create")) {
            int id = ticketIds.incrementAndGet();
            params.put("id", id);
            tickets.put(String.valueOf(id), params);
            message = String.valueOf(id);
        } else if (call.equals("search")) {
            message = StubHttp.toJson(tickets.values().stream()
                    .filter(t -> Objects.equals(t.get("userMobile"), params.get("mobile"))).collect(Collectors.toList()));
        } else if (call.equals("templateList")) {
            message = StubHttp.toJson(templates);
        } else if (call.equals("templateFields")) {
            message = templates.stream().filter(t -> Objects.equals(t.get("id"), params.get("templateId"))).findFirst()
                    .map(StubHttp::toJson).orElse(null);
        } else {
            Map<String, Object> ticket = tickets.get(String.valueOf(params.get("ticketId")));
            message = ticket == null ? null : act(call, ticket, params);
        }
        if (message == null) {
            StubHttp.json(exchange, 200, StubHttp.map("code", 14404, "message", call.startsWith("template") ? "template not found" : "ticket not found"));
            return;
        }
        StubHttp.json(exchange, 200, StubHttp.map("code", 200, "message", message));
    }

    @SuppressWarnings("unchecked")
    private String act(String call, Map<String, Object> ticket, Map<String, Object> params) {
        synchronized (ticket) {
            if (call.equals("transfer")) {
                ticket.put("targetGroupId", params.get("targetGroupId"));
                ticket.put("staffId", params.get("staffId"));
            } else if (call.equals("apply")) {
                ticket.put("staffId", params.get("staffId"));
                return "";
            } else if (call.equals("modify")) {
                ((Map<String, Object>) ticket.computeIfAbsent("customFields", k -> new ConcurrentHashMap<>()))
                        .put(String.valueOf(params.get("customId")), params.get("value"));
            } else if (call.equals("reply")) {
                ((List<Object>) ticket.computeIfAbsent("replies", k -> new ArrayList<>())).add(params);
            } else if (call.equals("finish")) {
                ticket.put("status", "finished");
                ticket.put("finishComment", params.get("comment"));
            }
            return StubHttp.toJson(ticket);
        }
    }
}
