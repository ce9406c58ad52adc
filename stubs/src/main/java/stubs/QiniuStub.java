/*
 * Keeps all state in memory: buckets holds objects by bucket and key, and blocks holds each mkblk
 * body by its ctx until mkfile joins and removes them. jobs only records pfop requests, which
 * never run, unlike Qiniu, which processes them and writes the outputs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Qiniu Kodo storage and processing; a plain stand-in, not Qiniu. One port serves, for the access and
 * secret key it is started with:
 * <ul>
 * <li>upload (the SDK's up host): the multipart form upload and the {@code mkblk}/{@code mkfile} stream upload;
 * the upload token's signature, deadline and scope are checked; bytes are stored per bucket and key; the answer is
 * the policy's {@code returnBody} with {@code $(key)}, {@code $(etag)}, {@code $(fsize)}, {@code $(bucket)} filled,
 * or key and hash;</li>
 * <li>management (rs, rsf, io and api hosts, QBox-signed): {@code stat}, {@code delete}, {@code copy},
 * {@code move}, {@code batch}, {@code /v2/list}, {@code fetch} (downloads the URL, from this machine, and stores it)
 * and {@code /pfop/} (records the job in {@link #jobs} and answers a persistent id);</li>
 * <li>a download domain {@code /dl/<bucket>/<key>}: serves stored objects (checking the token of private URLs)
 * and {@code ?avinfo} and {@code ?imageInfo} (size and a format read from the first bytes, and a PNG's width and
 * height; a plain stand-in for media probing); {@code ?exif} reads no EXIF data and answers 400.</li>
 * </ul>
 * Requests signed with another key are refused with 401. Point the provider at it with {@code qiniu.host=127.0.0.1:<port>}
 * and domains {@code 127.0.0.1:<port>/dl/<bucket>}.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.QiniuStub -Dexec.args="<port> <accessKey> <secretKey>"}
 */
public class QiniuStub extends StubServer {

    public final List<Map<String, String>> jobs = Collections.synchronizedList(new ArrayList<>());

    private final String accessKey;
    private final String secretKey;
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    static class StoredObject {
        final byte[] data;
        final String mimeType;
        final long putTime = System.currentTimeMillis() * 10000;

        StoredObject(byte[] data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        }
    }

    public QiniuStub(int port, String accessKey, String secretKey) throws IOException {
        super(port);
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public static void main(String[] args) throws IOException {
        QiniuStub stub = new QiniuStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Qiniu stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    /** The stored bytes, or null. */
    public byte[] object(String bucket, String key) {
        StoredObject object = buckets.getOrDefault(bucket, Collections.emptyMap()).get(key);
        return object == null ? null : object.data;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("X-Reqid", "stub-" + ids.incrementAndGet());
        String path = exchange.getRequestURI().getPath();
        byte[] body = StubHttp.body(exchange);
        try {
            if (path.startsWith("/dl/")) {
                download(exchange, path.substring(4));
            } else if (path.equals("/") || path.startsWith("/mkblk/") || path.startsWith("/mkfile/")) {
                upload(exchange, path, body);
            } else {
                manage(exchange, path, body);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, e.getMessage());
        }
    }

    // ---- upload

    private void upload(HttpExchange exchange, String path, byte[] body) throws IOException {
        String token;
        Map<String, Object> fields = new TreeMap<>();
        if (path.equals("/")) {
            fields = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            token = (String) fields.get("token");
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null;
        }
        Map<String, Object> policy = checkUpToken(token);
        if (policy == null) {
            error(exchange, 401, "bad token");
            return;
        }
        if (path.startsWith("/mkblk/")) {
            String ctx = "ctx" + ids.incrementAndGet();
            blocks.put(ctx, body);
            CRC32 crc = new CRC32();
            crc.update(body);
            // checksum is empty and expired_at is 0 as fixed values, unlike Qiniu, which answers a
            // block checksum and an expiry time for the ctx.
            StubHttp.json(exchange, 200, StubHttp.map("ctx", ctx, "checksum", "", "crc32", crc.getValue(),
                    "offset", body.length, "host", "http://" + exchange.getRequestHeaders().getFirst("Host"), "expired_at", 0));
            return;
        }
        byte[] data;
        String key;
        if (path.equals("/")) {
            data = (byte[]) fields.get("file");
            key = (String) fields.get("key");
        } else {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                joined.write(blocks.remove(ctx));
            }
            data = joined.toByteArray();
            String[] parts = path.split("/");
            key = null;
            for (int i = 3; i + 1 < parts.length; i += 2) {
                if (parts[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
                }
            }
        }
        String scope = (String) policy.get("scope");
        String bucket = scope.split(":", 2)[0];
        String etag = etag(data);
        if (policy.get("saveKey") != null && (key == null || Boolean.TRUE.equals(policy.get("forceSaveKey")))) {
            // Only $(etag) is replaced in saveKey, unlike Qiniu, which also fills variables such
            // as $(fname) and date parts.
            key = ((String) policy.get("saveKey")).replace("$(etag)", etag);
        }
        if (key == null) {
            key = etag;
        }
        if (scope.contains(":") && !scope.split(":", 2)[1].equals(key)) {
            error(exchange, 403, "key doesn't match with scope");
            return;
        }
        // The object is stored with no mime type, so stat and list report
        // application/octet-stream. An existing key is overwritten even when scope names only the
        // bucket. Qiniu records the file's type and, in that case, refuses to replace a different
        // file with 614.
        buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>()).put(key, new StoredObject(data, null));
        String returnBody = (String) policy.get("returnBody");
        if (returnBody == null) {
            StubHttp.json(exchange, 200, StubHttp.map("hash", etag, "key", key));
        } else {
            // Only these five variables are filled, so $(x:...) custom variables and others such
            // as $(mimeType) stay as literal text. The policy's callbackUrl is never called,
            // unlike Qiniu, which fills them all and answers with the callback server's response.
            String filled = returnBody.replace("$(key)", key).replace("$(etag)", etag).replace("$(hash)", etag)
                    .replace("$(fsize)", String.valueOf(data.length)).replace("$(bucket)", bucket);
            StubHttp.send(exchange, 200, "application/json", filled.getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> checkUpToken(String token) throws IOException {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[0].equals(accessKey) || !parts[1].equals(sign(parts[2].getBytes(StandardCharsets.UTF_8)))) {
            return null;
        }
        Map<String, Object> policy = StubHttp.JSON.readValue(Base64.getUrlDecoder().decode(parts[2]), Map.class);
        Object deadline = policy.get("deadline");
        if (!(deadline instanceof Number) || ((Number) deadline).longValue() < System.currentTimeMillis() / 1000 || policy.get("scope") == null) {
            return null;
        }
        return policy;
    }

    /** The fields of a multipart/form-data body; the file part as bytes, the others as text. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Object> fields = new TreeMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            fields.put(name, name.equals("file") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return fields;
    }

    // ---- management

    private void manage(HttpExchange exchange, String path, byte[] body) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String signed = exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery) + "\n";
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
        byte[] data = form ? concat(signed.getBytes(StandardCharsets.UTF_8), body) : signed.getBytes(StandardCharsets.UTF_8);
        if (!("QBox " + accessKey + ":" + sign(data)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "bad token");
            return;
        }
        if (path.equals("/batch")) {
            List<Object> results = new ArrayList<>();
            boolean allOk = true;
            for (String op : new String(body, StandardCharsets.UTF_8).split("&")) {
                Map<String, Object> result = operate(StubHttp.decode(op.substring(op.indexOf('=') + 1)));
                allOk &= Integer.valueOf(200).equals(result.get("code"));
                results.add(result);
            }
            StubHttp.json(exchange, allOk ? 200 : 298, results);
        } else if (path.equals("/v2/list")) {
            list(exchange, StubHttp.query(exchange));
        } else if (path.startsWith("/fetch/")) {
            String[] parts = path.split("/");
            String url = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            String[] entry = entry(parts[4]);
            byte[] fetched;
            java.net.URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                fetched = out.toByteArray();
            } catch (IOException e) {
                error(exchange, 404, "fetch failed: " + e.getMessage());
                return;
            }
            String key = entry[1] == null ? etag(fetched) : entry[1];
            buckets.computeIfAbsent(entry[0], b -> new ConcurrentHashMap<>()).put(key, new StoredObject(fetched, null));
            StubHttp.json(exchange, 200, StubHttp.map("fsize", fetched.length, "hash", etag(fetched), "key", key,
                    "mimeType", "application/octet-stream"));
        } else if (path.equals("/pfop/")) {
            Map<String, String> job = StubHttp.form(new String(body, StandardCharsets.UTF_8));
            if (object(job.get("bucket"), job.get("key")) == null) {
                error(exchange, 612, "no such file or directory");
                return;
            }
            String id = "z0.stub" + ids.incrementAndGet();
            job.put("persistentId", id);
            jobs.add(job);
            StubHttp.json(exchange, 200, StubHttp.map("persistentId", id));
        } else {
            Map<String, Object> result = operate(path);
            int code = (Integer) result.get("code");
            if (code == 200) {
                StubHttp.json(exchange, 200, result.get("data") == null ? Collections.emptyMap() : result.get("data"));
            } else {
                error(exchange, code, (String) ((Map<?, ?>) result.get("data")).get("error"));
            }
        }
    }

    /** One of stat, delete, copy and move: {@code {"code":...,"data":...}} as in a batch answer. */
    private Map<String, Object> operate(String op) {
        String[] parts = ("/" + op.replaceFirst("^/", "")).split("/");
        String[] source = entry(parts[2]);
        StoredObject object = buckets.getOrDefault(source[0], Collections.emptyMap()).get(source[1]);
        if (object == null) {
            return StubHttp.map("code", 612, "data", StubHttp.map("error", "no such file or directory"));
        }
        switch (parts[1]) {
            case "stat":
                return StubHttp.map("code", 200, "data", StubHttp.map("fsize", object.data.length, "hash", etag(object.data),
                        "mimeType", object.mimeType, "putTime", object.putTime, "type", 0));
            case "delete":
                buckets.get(source[0]).remove(source[1]);
                return StubHttp.map("code", 200);
            case "copy":
            case "move":
                String[] target = entry(parts[3]);
                boolean force = parts.length > 5 && parts[4].equals("force") && parts[5].equals("true");
                Map<String, StoredObject> targetBucket = buckets.computeIfAbsent(target[0], b -> new ConcurrentHashMap<>());
                if (!force && targetBucket.containsKey(target[1])) {
                    return StubHttp.map("code", 614, "data", StubHttp.map("error", "file exists"));
                }
                targetBucket.put(target[1], object);
                if (parts[1].equals("move")) {
                    buckets.get(source[0]).remove(source[1]);
                }
                return StubHttp.map("code", 200);
            default:
                return StubHttp.map("code", 400, "data", StubHttp.map("error", "unknown op " + parts[1]));
        }
    }

    /**
     * delimiter is ignored and dir is always empty, unlike Qiniu, which groups keys under a
     * delimiter into common prefixes.
     */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000").isEmpty() ? "1000" : query.get("limit"));
        List<String> keys = new ArrayList<>(new TreeMap<>(buckets.getOrDefault(query.get("bucket"), Collections.emptyMap())).keySet());
        StringBuilder lines = new StringBuilder();
        int count = 0;
        for (String key : keys) {
            if (!key.startsWith(prefix) || (!marker.isEmpty() && key.compareTo(marker) <= 0) || count >= limit) {
                continue;
            }
            count++;
            StoredObject object = buckets.get(query.get("bucket")).get(key);
            Map<String, Object> item = StubHttp.map("key", key, "hash", etag(object.data), "fsize", object.data.length,
                    "mimeType", object.mimeType, "putTime", object.putTime, "type", 0);
            lines.append(StubHttp.toJson(StubHttp.map("item", item, "marker", key, "dir", ""))).append('\n');
        }
        StubHttp.send(exchange, 200, "application/json", lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- download domain

    private void download(HttpExchange exchange, String bucketAndKey) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // A URL without token= is served for any bucket, because buckets here have no private
        // setting, unlike a private Qiniu bucket, which refuses it with 401.
        if (rawQuery != null && rawQuery.contains("token=")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                    + "?" + rawQuery.substring(0, rawQuery.indexOf("&token="));
            String token = rawQuery.substring(rawQuery.indexOf("&token=") + 7);
            String e = StubHttp.form(rawQuery).get("e");
            if (!token.equals(accessKey + ":" + sign(base.getBytes(StandardCharsets.UTF_8)))
                    || Long.parseLong(e) < System.currentTimeMillis() / 1000) {
                error(exchange, 401, "bad token");
                return;
            }
        }
        String[] parts = bucketAndKey.split("/", 2);
        byte[] data = object(parts[0], parts.length > 1 ? parts[1] : "");
        if (data == null) {
            error(exchange, 404, "Document not found");
        } else if ("avinfo".equals(rawQuery)) {
            String[] format = format(data);
            // streams is always empty and only a format guessed from the leading bytes is given,
            // unlike Qiniu's avinfo, which lists each stream with its codec and duration.
            StubHttp.json(exchange, 200, StubHttp.map("streams", Collections.emptyList(), "format", StubHttp.map(
                    "nb_streams", 1, "format_name", format[0], "format_long_name", format[1], "size", String.valueOf(data.length))));
        } else if ("imageInfo".equals(rawQuery)) {
            Map<String, Object> info = StubHttp.map("format", format(data)[0], "size", data.length);
            if ("png".equals(info.get("format")) && data.length >= 24) {
                ByteBuffer ihdr = ByteBuffer.wrap(data, 16, 8);
                info.put("width", ihdr.getInt());
                info.put("height", ihdr.getInt());
            }
            StubHttp.json(exchange, 200, info);
        } else if ("exif".equals(rawQuery)) {
            error(exchange, 400, "no exif data");
        } else {
            StubHttp.send(exchange, 200, "application/octet-stream", data);
        }
    }

    /** Format name and long name from the first bytes. */
    private static String[] format(byte[] data) {
        String head = new String(data, 0, Math.min(12, data.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("ID3") || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)) {
            return new String[]{"mp3", "MP2/3 (MPEG audio layer 2/3)"};
        } else if (head.startsWith("RIFF") && head.endsWith("WAVE")) {
            return new String[]{"wav", "WAV / WAVE (Waveform Audio)"};
        } else if (head.startsWith("\u0089PNG")) {
            return new String[]{"png", "PNG"};
        } else if (head.startsWith("OggS")) {
            return new String[]{"ogg", "Ogg"};
        } else if (head.length() >= 8 && head.substring(4, 8).equals("ftyp")) {
            return new String[]{"mov,mp4,m4a,3gp,3g2,mj2", "QuickTime / MOV"};
        }
        return new String[]{"unknown", "unknown"};
    }

    // ---- helpers

    private static String[] entry(String encoded) {
        String entry = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        int colon = entry.indexOf(':');
        return colon < 0 ? new String[]{entry, null} : new String[]{entry.substring(0, colon), entry.substring(colon + 1)};
    }

    private String sign(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Qiniu's etag: SHA-1 of the data (of the 4 MiB blocks' SHA-1s beyond one block), prefixed, URL-safe Base64. */
    static String etag(byte[] data) {
        try {
            int block = 4 * 1024 * 1024;
            ByteArrayOutputStream hashes = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length || offset == 0; offset += block) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(data, offset, Math.min(block, data.length - offset));
                hashes.write(sha1.digest());
                if (data.length == 0) {
                    break;
                }
            }
            byte[] digest = data.length <= block ? hashes.toByteArray() : MessageDigest.getInstance("SHA-1").digest(hashes.toByteArray());
            return Base64.getUrlEncoder().encodeToString(concat(new byte[]{(byte) (data.length <= block ? 0x16 : 0x96)}, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StubHttp.json(exchange, status, StubHttp.map("error", message));
    }
}
