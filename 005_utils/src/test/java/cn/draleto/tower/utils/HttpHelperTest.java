/*
 * Tests the static HttpHelper and the instance-based HttpClient end to end against an HttpServer
 * on the loopback address. The server starts once before all tests and stops after them, and every
 * test builds its URLs from the shared base field. The echo context sends the request back as
 * JSON, so each assertion checks what actually went over the wire. The file context serves a fixed
 * 12-byte text body for the download checks.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.draleto.tower.utils.common.HttpClient;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.HttpHelper.DefaultHttpDownloadHandler;
import cn.draleto.tower.utils.common.HttpHelper.HeaderParams;
import cn.draleto.tower.utils.common.HttpHelper.PostParams;
import cn.draleto.tower.utils.common.HttpHelper.QueryParams;
import cn.draleto.tower.utils.common.JsonHelper;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpHelper and HttpClient against a loopback server that echoes what it received as JSON:
 * method, path, query, the Token and Content-Type headers and the body.
 */
public class HttpHelperTest {

    private static HttpServer server;
    /**
     * Scheme, host and bound port, with no trailing slash, so tests append paths that start with
     * /.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs do not clash on a fixed number. A
        // backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches every path with this prefix, so /echo/missing is handled here too.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                // Copies the whole request body in 4 KB chunks and stops at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, Object> echo = new java.util.LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            // getRawQuery keeps the percent escapes. Decoding here lets assertions compare plain
            // text such as q=a b, since URLDecoder also turns + into a space.
            echo.put("query", query == null ? "" : URLDecoder.decode(query, "UTF-8"));
            // String.valueOf turns a missing header into the text null, so the echoed field is
            // always a string.
            echo.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("Token")));
            echo.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            echo.put("body", new String(body.toByteArray(), StandardCharsets.UTF_8));
            byte[] out = JsonHelper.writeValueAsString(echo).getBytes(StandardCharsets.UTF_8);
            // This marker header lets the 404 test show that response headers reach the caller
            // even on an error status.
            exchange.getResponseHeaders().add("X-Echo", "1");
            // Any path ending in /missing gets 404 with the same echo body. The length argument
            // must equal the number of bytes written below.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/file", exchange -> {
            byte[] out = "file-content".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The real port is known only after binding, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void helperCallsSendWhatTheyAreGiven() throws Exception {
        // The null-valued skip parameter must be left out entirely, so the echoed query is only
        // q=a b.
        Map<String, Object> got = HttpHelper.get(base + "/echo", QueryParams.of().add("q", "a b").add("skip", null),
                HeaderParams.of().token("t1"), (status, body) -> {
                    assertEquals(200, status);
                    return body;
                });
        assertEquals("GET", got.get("method"));
        assertEquals("q=a b", got.get("query"));
        assertEquals("t1", got.get("token"));

        // getJson returns the raw response text, and it accepts null in place of header
        // parameters.
        Map<String, Object> echo = JsonHelper.readMapValue(HttpHelper.getJson(base + "/echo", QueryParams.of().add("x", 1), null));
        assertEquals("x=1", echo.get("query"));

        // A plain PostParams.of body is sent as a form with the form content type.
        echo = JsonHelper.readMapValue(HttpHelper.post(base + "/echo", PostParams.of().add("a", 1), HeaderParams.of()));
        assertEquals("a=1", echo.get("body"));
        assertEquals("application/x-www-form-urlencoded", echo.get("contentType"));
        // Form encoding applies to keys and values: a space becomes +, while &, = and + become
        // %26, %3D and %2B.
        echo = JsonHelper.readMapValue(HttpHelper.post(base + "/echo", PostParams.of().add("a b", "x&y=1+2 3"), null));
        assertEquals("a+b=x%26y%3D1%2B2+3", echo.get("body"));

        // ofJson merges a raw JSON object string with added pairs into one object. The content
        // type may carry a charset suffix, hence startsWith.
        echo = JsonHelper.readMapValue(HttpHelper.post(base + "/echo", PostParams.ofJson().add("{\"a\":1}").add("b", "c"), null));
        assertEquals(ImmutableMap.of("a", 1, "b", "c"), JsonHelper.readMapValue((String) echo.get("body")));
        assertTrue(echo.get("contentType").toString().startsWith("application/json"));

        // ofJsonArray sends a top-level JSON array whose elements keep the order they were added
        // in.
        echo = JsonHelper.readMapValue(HttpHelper.post(base + "/echo", PostParams.ofJsonArray().addToArray(1).addToArray("x"), null));
        assertEquals("[1,\"x\"]", echo.get("body"));

        // Query and body go to separate places: q lands in the URL and b in the form body.
        echo = JsonHelper.readMapValue(HttpHelper.postWithQueryParam(base + "/echo", PostParams.of().add("b", 2), QueryParams.of().add("q", 1)));
        assertEquals("q=1", echo.get("query"));
        assertEquals("b=2", echo.get("body"));

        // An AtomicReference gives the header consumer somewhere to store the response header map
        // so the test can read it afterwards.
        AtomicReference<Map<String, List<String>>> headers = new AtomicReference<>();
        // A 404 still reaches the handler instead of throwing, and null params and headers are
        // accepted.
        Integer status = HttpHelper.post(base + "/echo/missing", null, null, headers::set, (code, body) -> code);
        assertEquals(Integer.valueOf(404), status);
        assertEquals("1", headers.get().get("X-Echo").get(0));

        assertEquals("PUT", HttpHelper.put(base + "/echo", PostParams.of().add("p", 1), null, (code, body) -> body.get("method")));
        assertEquals("DELETE", HttpHelper.delete(base + "/echo", null, null, (code, body) -> body.get("method")));
    }

    @Test
    public void downloadWritesTheFileOnlyForTheExpectedStatus() throws Exception {
        Path dir = Files.createTempDirectory("download");
        Path target = dir.resolve("out.txt");
        assertTrue(HttpHelper.download(base + "/file", new DefaultHttpDownloadHandler(target.toString())));
        assertEquals("file-content", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
        // the file exists now
        assertFalse(HttpHelper.download(base + "/file", new DefaultHttpDownloadHandler(target.toString())));
        // The second constructor argument is the expected status. The server answers 200 rather
        // than 201, so nothing is written and the result is false.
        assertFalse(HttpHelper.download(base + "/file", new DefaultHttpDownloadHandler(dir.resolve("other").toString(), 201)));
        // A lambda handler receives status, content type, length and stream, and download returns
        // its result: the 12 bytes of file-content.
        Long length = HttpHelper.download(base + "/file", (code, type, len, in) -> len);
        assertEquals(Long.valueOf(12), length);
    }

    @Test
    public void urlAndParamFormatting() {
        // formatUrl joins with & when a query is already present and adds no second ? after a bare
        // trailing ?; otherwise it adds ?. A blank query string leaves the URL unchanged.
        assertEquals("a?x=1&y=2", HttpHelper.formatUrl("a?x=1", QueryParams.of().add("y", 2)));
        assertEquals("a?y=2", HttpHelper.formatUrl("a?", QueryParams.of().add("y", 2)));
        assertEquals("a?y=a+b", HttpHelper.formatUrl("a", QueryParams.of().add("y", "a b")));
        assertEquals("a", HttpHelper.formatUrl("a", " "));
        assertEquals("a?x=1&y=2", HttpHelper.formatUrl("a?x=1", "y=2"));
        // Both classes must encode the same way. ImmutableMap keeps insertion order, so a always
        // comes before b, and a null map gives an empty string.
        assertEquals("a=1&b=x+y%26z", HttpHelper.buildParams(ImmutableMap.of("a", 1, "b", "x y&z")));
        assertEquals("a=1&b=x+y%26z", HttpClient.buildParams(ImmutableMap.of("a", 1, "b", "x y&z")));
        assertEquals("", HttpHelper.buildParams(null));
        // a null value is left off, as get leaves it off
        assertEquals("a?y=2&z=3", HttpHelper.formatUrl("a", QueryParams.of().add("x", null).add("y", 2).add("z", 3)));
        // HttpClient has its own QueryParams type but follows the same rule of leaving out null
        // values.
        assertEquals("a?y=2&z=3", HttpClient.formatUrl("a", HttpClient.QueryParams.of().add("x", null).add("y", 2).add("z", 3)));
    }

    @Test
    public void clientCallsUseTheirOwnClient() throws Exception {
        // Every call below goes through this one instance and is expected to follow the same rules
        // as the static helper.
        HttpClient client = new HttpClient(2000);
        assertEquals("q=1", client.get(base + "/echo", HttpClient.QueryParams.of().add("q", 1),
                HttpClient.HeaderParams.of().token("t"), (code, body) -> body.get("query")));
        Map<String, Object> echo = JsonHelper.readMapValue(client.post(base + "/echo",
                HttpClient.PostParams.ofJson().add("a", 1), HttpClient.HeaderParams.of().token("t2")));
        // A JSON body built only from pairs serialises to exactly {"a":1}, and the token header is
        // passed through.
        assertEquals("{\"a\":1}", echo.get("body"));
        assertEquals("t2", echo.get("token"));
        assertEquals("x=1", JsonHelper.readMapValue(client.getJson(base + "/echo", HttpClient.QueryParams.of().add("x", 1), null)).get("query"));
        assertEquals("PUT", client.put(base + "/echo", HttpClient.PostParams.of().add("a", 1), null, (code, body) -> body.get("method")));
        assertEquals("a=x%26y%3D1%2B2+3", JsonHelper.readMapValue(client.post(base + "/echo",
                HttpClient.PostParams.of().add("a", "x&y=1+2 3"), null)).get("body"));
        assertEquals("DELETE", client.delete(base + "/echo", null, null, (code, body) -> body.get("method")));
        // This post takes the handler last with no header consumer, and a 404 still arrives as a
        // status code.
        assertEquals(Integer.valueOf(404), client.post(base + "/echo/missing", null, null, (code, body) -> code));
        assertEquals("a?x=1&y=2", HttpClient.formatUrl("a?x=1", HttpClient.QueryParams.of().add("y", 2)));
    }
}
