/*
 * Wraps an OkHttp client to send blocking GET, POST, PUT and DELETE requests. Each response body
 * is read as UTF-8 text, returned as is or parsed into a map by JsonHelper, and that map is handed
 * with the status code to a caller-supplied ResponseHandler. Callers describe queries with
 * QueryParams, bodies with PostParams (form-encoded or JSON) and headers with HeaderParams. Each
 * request method copies these into OkHttp builders and calls handleRequestHeader before executing.
 * The static formatUrl and buildParams only join parameters into text and send nothing.
 */
package cn.draleto.tower.utils.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.net.UrlEscapers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

public class HttpClient {
    /**
     * Used as the body type when post, put or delete get null params, so the request carries a
     * form content type with an empty body.
     */
    private static final MediaType DEFAULT_MEDIAYPE = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Shared zero-length body used when no PostParams are given, so post, put and delete always
     * have a body object to pass.
     */
    private static final byte[] EMPTY_BODY = new byte[0];
    /**
     * One client per instance, so every request method shares its timeouts and redirect setting.
     */
    private OkHttpClient client;

    /**
     * readTimeout is in milliseconds. Connection setup is fixed at 200 ms, and redirects are
     * followed, so handlers see the status of the final response.
     */
    public HttpClient(int readTimeout) {
        client = new OkHttpClient().newBuilder()
                .connectTimeout(200, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .build();
    }

    /**
     * Convenience overloads pass null for the missing query or header parameters, and the
     * four-argument get does the work.
     */
    public <T> T get(String url, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, null, null, resultHandler);
    }

    public <T> T get(String url, QueryParams params, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, params, null, resultHandler);
    }

    public <T> T get(String url, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
        return get(url, null, headerParams, resultHandler);
    }

    public <T> T get(String url, QueryParams params, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
        // url must be an absolute http or https URL, because HttpUrl.parse returns null for
        // anything it cannot parse.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                // Null values are skipped rather than sent as the text "null".
                if(param.getValue() == null){
                    continue;
                }
                httpBuilder.addQueryParameter(param.getKey(), param.getValue().toString());
            }
        }

        Request.Builder builder = new Request.Builder().url(httpBuilder.build());
        handleRequestHeader(builder, headerParams);

        Call call = client.newCall(builder.build());
        // execute blocks the calling thread until a response arrives or a timeout fires, and
        // IOExceptions propagate to the caller.
        Response resp = call.execute();
        // The whole body is read into memory and decoded as UTF-8, whatever charset the server
        // declares.
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);
        // The body goes to JsonHelper.readMapValue whatever the status code, and the handler
        // decides how non-2xx codes are treated.
        return resultHandler.apply(resp.code(), JsonHelper.readMapValue(content));
    }

    /**
     * Follows the same request path as get, but returns the raw body text with no JSON parsing, so
     * non-JSON responses can be read.
     */
    public String getJson(String url, QueryParams params, HeaderParams headerParams) throws Exception {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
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
     * Sends params.build() as the body, or an empty form body when params is null, and returns the
     * raw response text.
     */
    public String post(String url, PostParams params, HeaderParams headerParams) throws Exception {
        byte[] bodyContents = EMPTY_BODY;
        if (params != null) {
            bodyContents = params.build().getBytes(StandardCharsets.UTF_8);
        }
        // The media type follows the factory that made params: of gives form-encoded, while ofJson
        // and ofJsonArray give JSON.
        MediaType mediaType = params == null ? DEFAULT_MEDIAYPE : params.getMediaType();
        RequestBody body = RequestBody.create(mediaType, bodyContents);
        Request.Builder builder = new Request.Builder().url(url).post(body);
        handleRequestHeader(builder, headerParams);
        Call call = client.newCall(builder.build());

        Response resp = call.execute();
        String content = new String(resp.body().bytes(), StandardCharsets.UTF_8);
        return content;
    }

    public <T> T post(String url, PostParams params, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
        return post(url, params, headerParams, null, resultHandler);
    }

    /**
     * When headerHandler is non-null, it sees every response header as a name-to-values map before
     * the body is read. The four-argument post passes null here.
     */
    public <T> T post(String url, PostParams params, HeaderParams headerParams, ResponseHeaderHandler headerHandler, ResponseHandler<T> resultHandler) throws Exception {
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
     * Builds the body the same way as post and sends it with PUT.
     */
    public <T> T put(String url, PostParams params, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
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
     * Sends a DELETE that carries a body, built the same way as for post.
     */
    public <T> T delete(String url, PostParams params, HeaderParams headerParams, ResponseHandler<T> resultHandler) throws Exception {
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

    /**
     * Joins encoded query text onto url: "a?x=1" gives "a?x=1&q", "a?" gives "a?q" and "a" gives
     * "a?q". An empty QueryParams still adds the separator, so "a" becomes "a?".
     */
    public static String formatUrl(String url, QueryParams params) {
        if (url.contains("?") && !url.endsWith("?")) {
            return String.format("%s&%s", url, params.buildParams());
        } else if (url.endsWith("?")) {
            return String.format("%s%s", url, params.buildParams());
        } else {
            return String.format("%s?%s", url, params.buildParams());
        }
    }

    /**
     * Joins ready-made query text in the same way, but blank params leave url unchanged.
     */
    public static String formatUrl(String url, String params) {
        if (StringHelper.isBlank(params)) {
            return url;
        }

        if (url.contains("?") && !url.endsWith("?")) {
            return String.format("%s&%s", url, params);
        } else if (url.endsWith("?")) {
            return String.format("%s%s", url, params);
        } else {
            return String.format("%s?%s", url, params);
        }
    }


    /**
     * Headers are added rather than set, so each entry becomes its own header line on the request.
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
     * Only values are encoded, not the separators. Example: {a=1, b="x y"} gives "a=1&b=x+y".
     */
    public static String buildParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null || params.isEmpty()) {
            return sb.toString();
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns a null value into the text "null" instead of skipping it.
            sb.append(param.getKey()).append("=").append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(param.getValue())));
            sb.append("&");
        }

        // Drops the trailing "&" left by the loop. The empty case returned earlier, so at least
        // one character is present.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static class QueryParams {
        /**
         * The linked map keeps insertion order, so query parameters appear in the order added.
         * Adding a name again replaces its value but keeps its first position.
         */
        private Map<String, Object> values = Maps.newLinkedHashMap();

        public static QueryParams of() {
            return new QueryParams();
        }

        public QueryParams add(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public String buildParams() {
            StringBuilder sb = new StringBuilder();
            if (values.isEmpty()) {
                return sb.toString();
            }
            try {
                // Only values are percent-encoded. Keys are appended as given. Null values are left off, as in get.
                for (Map.Entry<String, Object> param : values.entrySet()) {
                    if (param.getValue() == null) {
                        continue;
                    }
                    sb.append(param.getKey()).append("=")
                            .append(URLEncoder.encode(param.getValue().toString(), StandardCharsets.UTF_8.name()));
                    sb.append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
            } catch (Exception e) {

            }
            return sb.toString();
        }
    }

    public static class PostParams {
        private MediaType mediaType;
        private boolean isJson = false;
        /**
         * Being a HashMap, this gives form fields and JSON object keys no fixed order.
         */
        private Map<String, Object> values = Maps.newHashMap();
        /**
         * Items for a top-level JSON array, used only in JSON mode and only once at least one item
         * is added.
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
         * Sets up the same state as ofJson. build produces the array form once addToArray has been
         * called.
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
         * Parses jsonObj with JsonHelper and merges its top-level keys, replacing existing keys of
         * the same name.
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

        /**
         * Form mode ignores arrayValues. Example: {a="x y"} gives "a=x+y".
         */
        public String build() {
            if (!isJson) {
                StringBuilder sb = new StringBuilder();
                if (values.isEmpty()) {
                    return sb.toString();
                }

                // Keys and values are form-encoded, values through String.valueOf.
                for (String param : values.keySet()) {
                    sb.append(UrlEscapers.urlFormParameterEscaper().escape(param)).append("=")
                            .append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(values.get(param))));
                    sb.append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            }
            // In JSON mode a non-empty array takes priority over values, so values {"a":1} with
            // items [1,2] give "[1,2]".
            if (!arrayValues.isEmpty()) {
                return JsonHelper.writeValueAsString(arrayValues);
            }
            return JsonHelper.writeValueAsString(values);
        }
    }

    public static class Pd {
        public String name;
        public int age;
    }

    public static class HeaderParams {
        private static final String AGENT = "User-Agent";
        private static final String TOKEN = "Token";
        private static final String COOKIE = "Cookie";
        private static final String REFERER = "referer";
        private static final String XREQUESTWITH = "x-requested-with";

        /**
         * Holds one value per header name, so calling a setter twice keeps the last value. Being a
         * HashMap, it sends headers in no fixed order.
         */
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
         * Sets any header name. It replaces an earlier value under exactly the same key, including
         * one set by the named helpers.
         */
        public HeaderParams info(String key, String value) {
            values.put(key, value);
            return this;
        }
    }

    @FunctionalInterface
    public interface ResponseHeaderHandler {
        /**
         * Receives OkHttp's response headers as a map from each name to its list of values.
         */
        void consume(Map<String, List<String>> headers);
    }

    @FunctionalInterface
    public interface ResponseHandler<T> {
        /**
         * statusCode is the raw HTTP code and body is the parsed JSON map. Anything thrown here
         * propagates out of the request method.
         */
        T apply(int statusCode, Map<String, Object> body) throws Exception;
    }
}
