package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Tencent Cloud SMS (the v5 {@code sendsms} and {@code sendmultisms2} calls); a plain stand-in, not
 * Tencent. It checks {@code sdkappid} and the request's {@code sig}: SHA-256 hex of
 * {@code appkey=<key>&random=<random>&time=<time>&mobile=<numbers joined by ,>}, with random from the query and
 * time and numbers from the body. A wrong one gets {@code result} 1001, and a time (Unix seconds) more than ten
 * minutes from the stand-in's clock gets 1009. Requests are kept in {@link #received}.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.TencentSmsStub -Dexec.args="<port> <sdkAppId> <appKey>"}
 */
public class TencentSmsStub extends StubServer {

    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    private final String appId;
    private final String appKey;
    private final AtomicLong sids = new AtomicLong(1);

    public TencentSmsStub(int port, String appId, String appKey) throws IOException {
        super(port);
        this.appId = appId;
        this.appKey = appKey;
    }

    public static void main(String[] args) throws IOException {
        TencentSmsStub stub = new TencentSmsStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Tencent SMS stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    private static String field(String body, String regex) {
        Matcher m = Pattern.compile(regex).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = StubHttp.record(exchange, StubHttp.body(exchange));
        @SuppressWarnings("unchecked")
        Map<String, String> query = (Map<String, String>) request.get("query");
        String body = (String) request.get("body");
        if (!appId.equals(query.get("sdkappid"))) {
            StubHttp.json(exchange, 200, StubHttp.map("result", 1016, "errmsg", "invalid sdkappid"));
            return;
        }
        List<String> mobiles = new ArrayList<>();
        Matcher mobile = Pattern.compile("\"mobile\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (mobile.find()) {
            mobiles.add(mobile.group(1));
        }
        String time = field(body, "\"time\"\\s*:\\s*(\\d+)");
        String sig = StubHttp.digestHex("SHA-256", "appkey=" + appKey + "&random=" + query.get("random")
                + "&time=" + time + "&mobile=" + String.join(",", mobiles));
        if (!sig.equals(field(body, "\"sig\"\\s*:\\s*\"([0-9a-f]*)\""))) {
            StubHttp.json(exchange, 200, StubHttp.map("result", 1001, "errmsg", "sig verification failed"));
            return;
        }
        if (Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000) > 600) {
            StubHttp.json(exchange, 200, StubHttp.map("result", 1009, "errmsg", "request time out of range"));
            return;
        }
        received.add(request);
        if (body.contains("\"tel\":[")) {
            List<Object> detail = new ArrayList<>();
            for (String number : mobiles) {
                // Every detail entry here has nationcode "86" and fee 1, whatever nation code the
                // body gives for that number and however long the message is. Tencent reports the
                // request's nation code and bills by the number of segments the message takes.
                detail.add(StubHttp.map("result", 0, "errmsg", "OK", "mobile", number, "nationcode", "86",
                        "sid", "sid-" + sids.getAndIncrement(), "fee", 1));
            }
            StubHttp.json(exchange, 200, StubHttp.map("result", 0, "errmsg", "OK", "ext", "", "detail", detail));
        } else {
            // A single send likewise always answers fee 1, however long the message is, unlike
            // Tencent, which reports the segments actually billed.
            StubHttp.json(exchange, 200, StubHttp.map("result", 0, "errmsg", "OK", "ext", "", "sid", "sid-" + sids.getAndIncrement(), "fee", 1));
        }
    }
}
