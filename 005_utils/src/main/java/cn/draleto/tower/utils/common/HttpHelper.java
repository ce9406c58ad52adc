/*
 * Sends blocking HTTP GET, POST, PUT and DELETE requests through one shared OkHttp client and
 * returns either the raw UTF-8 body or the result of a caller's callback. Callers describe a
 * request with three fluent builders: QueryParams for URL parameters, HeaderParams for request
 * headers and PostParams for a form or JSON body. For the callback variants, the response text
 * goes to JsonHelper.readMapValue and the callback gets the status code and that map. download
 * streams the body to an HttpDownloadHandler instead, and DefaultHttpDownloadHandler writes it to
 * a file. The formatUrl and buildParams helpers build query strings without sending anything.
 */
package cn.draleto.tower.utils.common;

import cn.draleto.tower.utils.type.TypeConverterFactory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {

    /**
     * Every method here sends through this one client: 3 seconds to connect, 15 seconds between
     * reads, and redirects are followed, so the status and body seen are those of the final hop.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    /**
     * Content type used when a body method gets null PostParams; the body is then the zero-length
     * EMPTY_BODY.
     */
    private static final MediaType DEFAULT_MEDIAYPE = MediaType.parse("application/x-www-form-urlencoded");

    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * The shorter get overloads pass null for the parts they omit; the full overload treats null
     * as "none".
     */
    public static <T> T get(String url, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, null, null, resultHandler);
    }

    public static <T> T get(String url, QueryParams params, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, params, null, resultHandler);
    }

    public static <T> T get(String url, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, null, headerParams, resultHandler);
    }

    /**
     * Adds query values to the URL, adds headers, then runs the call on the calling thread. If
     * OkHttp cannot parse the URL, HttpUrl.parse returns null and newBuilder throws
     * NullPointerException.
     */
    public static <T> T get(String url, QueryParams params, HeaderParams headerParams,
                            ResponseHandler<T> resultHandler) throws Exception {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if (params != null) {
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                // A null value drops the whole parameter, so add("a", null) sends no "a" at all.
                if (param.getValue() == null) {
                    continue;
                }
                // addQueryParameter encodes each name and value and appends it, so the URL's own
                // query survives and parameters keep QueryParams insertion order.
                httpBuilder.addQueryParameter(param.getKey(), param.getValue().toString());
            }
        }

        Request.Builder builder = new Request.Builder().url(httpBuilder.build());
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        // OkHttp does not throw on a 4xx or 5xx status; that code reaches the handler with
        // whatever body came back.
        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return resultHandler.apply(resp.code(), JsonHelper.readMapValue(content));
    }

    /**
     * Same request as get, but the body text is returned as is, with no JSON parsing and no
     * handler.
     */
    public static String getJson(String url, QueryParams params, HeaderParams headerParams) throws Exception {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if (params != null) {
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                httpBuilder.addQueryParameter(param.getKey(), param.getValue().toString());
            }
        }

        Request.Builder builder = new Request.Builder().url(httpBuilder.build());
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return content;
    }

    /**
     * The body is the UTF-8 bytes of params.build() sent with the params' own media type. With
     * null params an empty form-encoded body is sent.
     */
    public static String post(String url, PostParams params, HeaderParams headerParams) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();

        RequestBody body = RequestBody.create(mediaType, bodyContents);

        Request.Builder builder = new Request.Builder().url(url).post(body);
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return content;
    }

    /**
     * Builds the body as post does and adds non-null query values to the URL, but takes no
     * headers.
     */
    public static String postWithQueryParam(String url, PostParams params, QueryParams queryParams) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();

        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if (queryParams != null) {
            for (Map.Entry<String, Object> param : queryParams.values.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                httpBuilder.addQueryParameter(param.getKey(), param.getValue().toString());
            }
        }

        RequestBody body = RequestBody.create(mediaType, bodyContents);

        Request.Builder builder = new Request.Builder().url(httpBuilder.build()).post(body);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return content;
    }

    /**
     * Delegates with no response-header callback.
     */
    public static <T> T post(String url,
                             PostParams params,
                             HeaderParams headerParams,
                             ResponseHandler<T> resultHandler) throws Exception {
        return post(url, params, headerParams, null, resultHandler);
    }

    /**
     * Response headers reach headerHandler, as a name-to-values map, before the body is read. The
     * body is then parsed and given to resultHandler.
     */
    public static <T> T post(String url,
                             PostParams params,
                             HeaderParams headerParams,
                             ResponseHeaderHandler headerHandler,
                             ResponseHandler<T> resultHandler) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();

        RequestBody body = RequestBody.create(mediaType, bodyContents);

        Request.Builder builder = new Request.Builder().url(url).post(body);
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();

        if (headerHandler != null) {
            headerHandler.consume(resp.headers().toMultimap());
        }

        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return resultHandler.apply(resp.code(), JsonHelper.readMapValue(content));
    }

    /**
     * Same body building and JSON handling as post, sent as PUT.
     */
    public static <T> T put(String url,
                             PostParams params,
                             HeaderParams headerParams,
                             ResponseHandler<T> resultHandler) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();

        RequestBody body = RequestBody.create(mediaType, bodyContents);

        Request.Builder builder = new Request.Builder().url(url).put(body);
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return resultHandler.apply(resp.code(), JsonHelper.readMapValue(content));
    }

    /**
     * Sends a DELETE that carries a body. With null params the body is empty and form-typed.
     */
    public static <T> T delete(String url,
                            PostParams params,
                            HeaderParams headerParams,
                            ResponseHandler<T> resultHandler) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();

        RequestBody body = RequestBody.create(mediaType, bodyContents);

        Request.Builder builder = new Request.Builder().url(url).delete(body);
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);

        return resultHandler.apply(resp.code(), JsonHelper.readMapValue(content));
    }

    public static <T> T download(String url, HttpDownloadHandler<T> resultHandler) throws Exception {
        return download(url, null, null, resultHandler);
    }

    public static <T> T download(String url, QueryParams params, HttpDownloadHandler<T> resultHandler) throws Exception {
        return download(url, params, null, resultHandler);
    }

    public static <T> T download(String url, HeaderParams headerParams, HttpDownloadHandler<T> resultHandler) throws Exception {
        return download(url, null, headerParams, resultHandler);
    }

    /**
     * Unlike get, the body is not read into memory. The handler gets the open stream together with
     * the Content-Type header and the Content-Length header converted to Long.
     */
    public static <T> T download(String url, QueryParams params, HeaderParams headerParams,
                                 HttpDownloadHandler<T> resultHandler) throws Exception {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if (params != null) {
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                httpBuilder.addQueryParameter(param.getKey(), param.getValue().toString());
            }
        }

        Request.Builder builder = new Request.Builder().url(httpBuilder.build());
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());
        Response resp = call.execute();

        // The stream is closed as soon as apply returns, so the handler must finish reading inside
        // apply.
        try(InputStream inputStream = resp.body().byteStream()) {
            Long contentLength = TypeConverterFactory.convert(resp.header("Content-Length"), Long.class);

            return resultHandler.apply(resp.code(),
                    resp.header("Content-Type"),
                    contentLength,
                    inputStream);
        }
    }

    public static String formatUrl(String url, QueryParams params) {
        if (url.contains("?") && !url.endsWith("?")) {
            return String.format("%s&%s", url, params.buildParams());
        } else if (url.endsWith("?")) {
            return String.format("%s%s", url, params.buildParams());
        }
        return String.format("%s?%s", url, params.buildParams());
    }

    /**
     * Same three cases as the QueryParams overload, except that a blank params string returns the
     * URL unchanged.
     */
    public static String formatUrl(String url, String params) {
        if(StringHelper.isBlank(params)){
            return url;
        }
        if (url.contains("?") && !url.endsWith("?")) {
            return String.format("%s&%s", url, params);
        } else if (url.endsWith("?")) {
            return String.format("%s%s", url, params);
        }
        return String.format("%s?%s", url, params);
    }

    /**
     * addHeader appends rather than replaces, so a name set here sits alongside any header OkHttp
     * adds for the same name. Each value goes through toString.
     */
    private static void handleRequestHeader(Request.Builder builder, HeaderParams headerParams) {
        if (headerParams == null) {
            return;
        }

        for (Map.Entry<String, Object> header : headerParams.values.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue().toString());
        }
    }

    /**
     * Receives the HTTP status and the response body parsed by JsonHelper.readMapValue, and turns
     * them into the caller's result type.
     */
    @FunctionalInterface
    public interface ResponseHandler<T> {

        T apply(int status, Map<String, Object> body) throws Exception;
    }

    /**
     * Receives every response header as name to list of values, so repeated headers keep all their
     * values.
     */
    @FunctionalInterface
    public interface ResponseHeaderHandler {

        void consume(Map<String, List<String>> heders);
    }

    /**
     * Headers live in a HashMap, so each name holds one value, a later call for the same name
     * overwrites it, and send order is not kept.
     */
    public static class HeaderParams {
        private static final String AGENT = "User-Agent";
        private static final String TOKEN = "Token";
        private static final String COOKIE = "Cookie";
        /**
         * The referer and x-requested-with names are lower case, while the other fixed names are
         * capitalised as written. HTTP header names match without regard to case.
         */
        private static final String REFERER = "referer";
        private static final String XREQUESTWITH = "x-requested-with";

        private Map<String, Object> values = Maps.newHashMap();

        public static HeaderParams of() {
            return new HeaderParams();
        }

        public HeaderParams token(String value) {
            values.put(TOKEN, value);
            return this;
        }

        public HeaderParams cookie(String value) {
            values.put(COOKIE, value);
            return this;
        }

        public HeaderParams agent(String value) {
            values.put(AGENT, value);
            return this;
        }

        public HeaderParams referer(String value) {
            values.put(REFERER, value);
            return this;
        }

        public HeaderParams requestWith(String value) {
            values.put(XREQUESTWITH, value);
            return this;
        }

        /**
         * Sets any header name; a name that matches a fixed constant replaces that value.
         */
        public HeaderParams info(String key, String value) {
            values.put(key, value);
            return this;
        }

    }

    public static class QueryParams {
        /**
         * LinkedHashMap keeps insertion order for both get and buildParams. Re-adding a key
         * replaces its value but keeps its first position.
         */
        private Map<String, Object> values = Maps.newLinkedHashMap();

        public static QueryParams of() {
            return new QueryParams();
        }

        public QueryParams add(String name, Object value) {
            values.put(name, value);
            return this;
        }

        /**
         * Produces "k1=v1&k2=v2". Only values are URL-encoded, as UTF-8 with a space turning into
         * "+", so add("q","a b") gives "q=a+b". Keys are written as given. Null values are left off,
         * as in get.
         */
        public String buildParams() {
            StringBuilder sb = new StringBuilder();
            if (values.isEmpty()) {
                return sb.toString();
            }
            try {
                for (Map.Entry<String, Object> param : values.entrySet()) {
                    if (param.getValue() == null) {
                        continue;
                    }
                    sb.append(param.getKey()).append("=");
                    sb.append(URLEncoder.encode(param.getValue().toString(), StandardCharsets.UTF_8.name()));
                    sb.append("&");
                }
                // Removes the trailing "&". If every value was null, the builder is empty and this
                // throws StringIndexOutOfBoundsException, which the catch turns into "".
                sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            } catch (Exception e) {
                return sb.toString();
            }
        }
    }

    /**
     * Unlike QueryParams.buildParams, null values are written as the text "null" and keys are not
     * escaped. Values go through Guava's form escaper, so {"q": "a b"} gives "q=a+b". Pairs follow
     * the map's iteration order.
     */
    public static String buildParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null || params.isEmpty()) {
            return sb.toString();
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            sb.append(param.getKey()).append("=");
            sb.append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(param.getValue())));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Holds either form fields or a JSON object or array, and build serialises whichever its
     * factory chose. getMediaType returns the matching content type.
     */
    public static class PostParams {

        private MediaType mediaType;

        /**
         * Set only by the JSON factories. It chooses between form encoding and JSON output in
         * build.
         */
        private boolean isJson = false;

        private Map<String, Object> values = Maps.newHashMap();

        /**
         * Items for a top-level JSON array. Only JSON mode reads them, and form output ignores
         * them.
         */
        private List<Object> arrayValues = Lists.newArrayList();

        public static PostParams of() {
            PostParams params = new PostParams();
            params.mediaType = MediaType.parse("application/x-www-form-urlencoded");
            return params;
        }

        public static PostParams ofJson() {
            PostParams params = new PostParams();
            params.isJson = true;
            params.mediaType = MediaType.parse("application/json");
            return params;
        }

        /**
         * Sets the same flag and type as ofJson; output becomes an array only once addToArray has
         * been called.
         */
        public static PostParams ofJsonArray() {
            PostParams params = new PostParams();
            params.isJson = true;
            params.mediaType = MediaType.parse("application/json");
            return params;
        }

        public PostParams add(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public PostParams addToArray(Object value) {
            arrayValues.add(value);
            return this;
        }

        /**
         * The text is parsed with JsonHelper.readMapValue and its top-level entries are merged in,
         * overwriting fields already added under the same key.
         */
        public PostParams add(String jsonObj) {
            Map<String, Object> jsonMap = JsonHelper.readMapValue(jsonObj);
            values.putAll(jsonMap);
            return this;
        }

        public PostParams add(Map<String, Object> objMap) {
            values.putAll(objMap);
            return this;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public String build() {
            // Form output joins key=value pairs with "&" in HashMap order. Keys and values, the
            // latter via String.valueOf, are form-encoded.
            if (!isJson) {
                StringBuilder sb = new StringBuilder();
                if (values.isEmpty()) {
                    return sb.toString();
                }
                for (String param : values.keySet()) {
                    sb.append(UrlEscapers.urlFormParameterEscaper().escape(param)).append("=");
                    sb.append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(values.get(param))));
                    sb.append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            } else {
                // As soon as one array item exists, only the array is written and named fields are
                // left out.
                if (!arrayValues.isEmpty()) {
                    return JsonHelper.writeValueAsString(arrayValues);
                }
                return JsonHelper.writeValueAsString(values);
            }
        }
    }

    /**
     * Receives the response status, the Content-Type header, the Content-Length header as Long,
     * and the open body stream.
     */
    @FunctionalInterface
    public interface HttpDownloadHandler<T> {
        T apply(int statusCode, String contentType, Long contentLength, InputStream inputStream);
    }

    /**
     * Writes the download to targetPath only when the status equals the expected one, which is 200
     * unless given.
     */
    public static class DefaultHttpDownloadHandler implements HttpDownloadHandler<Boolean> {

        private String targetPath;

        private int status = 200;

        public DefaultHttpDownloadHandler(String targetPath) {
            this.targetPath = targetPath;
        }

        public DefaultHttpDownloadHandler(String targetPath, int status) {
            this.targetPath = targetPath;
            this.status = status;
        }

        @Override
        public Boolean apply(int status, String contentType, Long contentLength, InputStream inputStream) {
            try {
                if (status != this.status)
                    return Boolean.FALSE;

                Path path = Paths.get(targetPath);
                Files.copy(inputStream, path);
                return Boolean.TRUE;
            } catch (IOException e) {
                return Boolean.FALSE;
            }
        }
    }

    public static class Pd {
        public String name;
        public int age;
    }

}
