/*
 * Stores objects in memory keyed by the whole path, so a PUT to any bucket name succeeds, unlike
 * OSS, which answers NoSuchBucket for a bucket that does not exist.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Aliyun OSS object upload and download; a plain stand-in, not OSS. With an endpoint that is an
 * address on this machine the SDK puts the bucket in the path: {@code PUT /<bucket>/<key>} checks the OSS V1
 * request signature ({@code Authorization: OSS <accessKeyId>:<signature>}) with the keys it is started with,
 * stores the bytes per bucket and key and answers their MD5 as ETag; a wrong key gets 403 with OSS's XML error.
 * {@code GET /<bucket>/<key>} serves a stored object back.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.OssStub -Dexec.args="<port> <accessKeyId> <accessKeySecret>"}
 */
public class OssStub extends StubServer {

    private final String accessKeyId;
    private final String accessKeySecret;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssStub(int port, String accessKeyId, String accessKeySecret) throws IOException {
        super(port);
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public static void main(String[] args) throws IOException {
        OssStub stub = new OssStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OSS stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath();
        byte[] body = StubHttp.body(exchange);
        // GET checks no signature at all, unlike OSS for a private object, which refuses an
        // unsigned request.
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] object = objects.get(resource);
            if (object == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                StubHttp.send(exchange, 200, "application/octet-stream", object);
            }
            return;
        }
        if (!"PUT".equals(exchange.getRequestMethod()) || resource.indexOf('/', 1) < 0) {
            error(exchange, 405, "MethodNotAllowed", "Only object PUT and GET are served here.");
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        // The Date header only enters the signature, and its age is never checked, unlike OSS,
        // which refuses a request whose time is too far from its own.
        if (!("OSS " + accessKeyId + ":" + signature(exchange.getRequestMethod(), headers, resource)).equals(headers.getFirst("Authorization"))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        objects.put(resource, body);
        exchange.getResponseHeaders().set("ETag", "\"" + StubHttp.hex(md5(body)).toUpperCase() + "\"");
        StubHttp.send(exchange, 200, "application/xml", new byte[0]);
    }

    /** VERB, Content-MD5, Content-Type, Date, the sorted x-oss- headers and the resource, signed with HMAC-SHA1. */
    private String signature(String verb, Headers headers, String resource) {
        StringBuilder text = new StringBuilder(verb).append('\n')
                .append(value(headers, "Content-MD5")).append('\n')
                .append(value(headers, "Content-Type")).append('\n')
                .append(value(headers, "Date")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0).trim());
            }
        }
        ossHeaders.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        text.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>";
        StubHttp.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
