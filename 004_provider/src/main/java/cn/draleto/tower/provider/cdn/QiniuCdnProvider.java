/*
 * Wraps the Qiniu Java SDK to issue upload tokens, upload and manage bucket objects, build public,
 * time-signed and private download URLs, and queue audio and video processing jobs. Spring injects
 * a QiniuConfiguration, and init() then derives the shared Auth signer and the SDK Configuration.
 * Token methods need auth, and upload, bucket and processing calls need both auth and cfg. Each
 * token method turns a put policy, either a StringMap or a PutPolicyDto converted to a map, into a
 * signed token, often paired with an object key computed locally. Bucket methods create a fresh
 * BucketManager per call, and the batch variants map each input key to its per-item status code.
 */
package cn.draleto.tower.provider.cdn;

import cn.draleto.tower.provider.dto.TrackDto;
import cn.draleto.tower.utils.codec.AesHelper;
import cn.draleto.tower.utils.codec.Md5Helper;
import cn.draleto.tower.utils.codec.RandomHelper;
import cn.draleto.tower.utils.common.DateHelper;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.processing.OperationManager;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.BatchStatus;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.storage.model.FetchRet;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;
import com.qiniu.util.UrlSafeBase64;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QiniuCdnProvider implements CdnProvider {

    /**
     * Seconds; used as the lifetime of most upload tokens, as the deadline offset of track tokens
     * and as the expiry of private download URLs.
     */
    private static final int EXPIRE_HOUR1 = 3600;
    /**
     * Seconds; lifetime of the generic resource and voice tokens, and the fallback validity of
     * time-signed track URLs.
     */
    private static final long EXPIRE_DAY1 = 86400L;

    /**
     * Stays null when either key is blank at init(), so every token, bucket and processing method
     * requires both keys to be configured.
     */
    private Auth auth;
    /**
     * Uses the SDK's region0 hosts unless init() replaces it with a single custom host;
     * constructors that bypass Spring keep this default.
     */
    private Configuration cfg = new Configuration(Region.region0());

    @Autowired
    private QiniuConfiguration config;

    public QiniuCdnProvider() {
    }

    /**
     * Runs after field injection, so config is already set here; the two explicit constructors
     * never trigger it.
     */
    @PostConstruct
    public void init() {
        if (!StringHelper.isBlank(this.config.getAccessKey()) && !StringHelper.isBlank(this.config.getSecretKey())) {
            this.auth = Auth.create(this.config.getAccessKey(), this.config.getSecretKey());
        }
        // 指定了 host 时，上传、空间管理和数据处理都走这个 host（http）
        if (!StringHelper.isBlank(this.config.getHost())) {
            String host = this.config.getHost();
            this.cfg = new Configuration(new Region.Builder().srcUpHost(host).accUpHost(host).iovipHost(host)
                    .rsHost(host).rsfHost(host).apiHost(host).build());
            this.cfg.useHttpsDomains = false;
        }
    }

    /**
     * For manual construction; keys are used without the blank check in init(), and cfg keeps the
     * region0 default.
     */
    public QiniuCdnProvider(final QiniuConfiguration config) {
        this.config = config;
        this.auth = Auth.create(this.config.getAccessKey(), this.config.getSecretKey());
    }

    /**
     * The signing keys come from the arguments, so any keys held in config are ignored for
     * signing.
     */
    public QiniuCdnProvider(final String accessKey, final String secretKey, final QiniuConfiguration config) {
        this.auth = Auth.create(accessKey, secretKey);
        this.config = config;
    }

    @Override
    public String getVoiceUpToken() {
        // Along with key and etag from the RequestParams defaults, the return body asks the
        // service for the fetch code and the avinfo probe result of the uploaded audio.
        RequestParams params = new RequestParams();
        params.setFgetCode("$(fgetCode)");
        params.setInfo("$(avinfo)");
        return this.getResourceUpToken(ResourceTypeEnum.TRACKS, params);
    }

    @Override
    public String getResourceUpToken(final ResourceTypeEnum type) {
        RequestParams params = new RequestParams();
        params.setFgetCode("$(fgetCode)");
        return this.getResourceUpToken(type, params);
    }

    /**
     * Passing a null key scopes the token to the whole bucket named by the type code, so the
     * client chooses any object key; the params are serialized to a JSON string to form the
     * returnBody template.
     */
    public String getResourceUpToken(final ResourceTypeEnum type, final RequestParams params) {
        StringMap putPolicy = new StringMap();
        putPolicy.put("returnBody", JsonHelper.writeValueAsString(params));
        String upToken = this.auth.uploadToken(type.getCode(), null, EXPIRE_DAY1, putPolicy);
        return upToken;
    }

    /**
     * With forceSaveKey true, the service stores the object under saveKey even when the client
     * sends a different key.
     */
    public String getResourceUpToken(final ResourceTypeEnum type, final RequestParams params, final String saveKey) {
        StringMap putPolicy = new StringMap();
        putPolicy.put("returnBody", JsonHelper.writeValueAsString(params));
        putPolicy.put("saveKey", saveKey);
        putPolicy.put("forceSaveKey", true);
        String upToken = this.auth.uploadToken(type.getCode(), null, EXPIRE_DAY1, putPolicy);
        return upToken;
    }

    /**
     * Bit rate defaults to 128. The stored key is the AES encryption of prefix plus trackId under
     * the tracks bucket code; for prefix "p/" and trackId 42 the content is "p/42". isCallBack
     * must not be null because it is unboxed.
     */
    public TokenDto getTrackUpToken(final Long trackId, final Integer bitRate, final Boolean isCallBack) throws Exception {
        final Integer voiceRate = Optional.ofNullable(bitRate).orElse(128);
        String content = String.format("%s%s", this.config.getPrefix(), trackId);
        String key = AesHelper.encrypt(ResourceTypeEnum.TRACKS.getCode(), content);
        String qiniuEncode = String.format("%s:%s", ResourceTypeEnum.TRACKS.getCode(), key);
        // The saveas target is URL-safe Base64 of "bucket:key", which is the form the persistent
        // operation expects.
        String saveas = UrlSafeBase64.encodeToString(qiniuEncode);
        Random random = new Random();
        // Picks one of the two pipelines at random to spread transcoding jobs across them.
        int index = random.nextInt(2);
        String[] pipelines = new String[]{"tracks", "tracks_1"};

        StringMap putPolicy = new StringMap();
        putPolicy.put("scope", ResourceTypeEnum.TRACKS.getCode());
        String callbackBody = String.format("key=$(key)&hash=$(etag)&bucket=$(bucket)&fsize=$(fsize)&trackId=%d&bitRate=%d", trackId, voiceRate);
        putPolicy.put("callbackBody", callbackBody);
        // This policy is passed raw rather than through auth.uploadToken, so scope and deadline
        // must be set explicitly; the deadline is the current Unix second plus 3600.
        putPolicy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRE_HOUR1);
        // After upload, the audio is transcoded to mp3 at the chosen rate, e.g.
        // "avthumb/mp3/ab/128k", and saved under the encrypted key.
        putPolicy.put("persistentOps", String.format("avthumb/mp3/ab/%sk|saveas/%s", voiceRate, saveas));
        putPolicy.put("persistentPipeline", pipelines[index]);
        // Only callback mode adds the upload callback and the transcoding notify URL.
        if (isCallBack) {
            putPolicy.put("callbackUrl", this.config.getTrackUploadUrl());
            putPolicy.put("persistentNotifyUrl", this.config.getTrackPersistentUrl());
        }
        String upToken = this.auth.uploadTokenWithPolicy(putPolicy.map());

        // In callback mode the client is told to upload to "p/42.tmp", the plain content plus
        // .tmp; otherwise it receives the encrypted key.
        key = isCallBack ? String.format("%s.tmp", content) : key;
        return new TokenDto(upToken, key);
    }

    /**
     * Same scheme as getTrackUpToken, but with content "<prefix>group/task/record/<recordId>" and
     * an mp3 saveas target of "<encrypted key>.mp3".
     */
    public TokenDto getTaskVoiceUpToken(final Long recordId, final Integer bitRate, final Boolean isCallBack) throws Exception {
        final Integer voiceRate = Optional.ofNullable(bitRate).orElse(128);
        String content = String.format("%sgroup/task/record/%s", this.config.getPrefix(), recordId);
        String key = AesHelper.encrypt(ResourceTypeEnum.TRACKS.getCode(), content);
        String qiniuEncode = String.format("%s:%s.mp3", ResourceTypeEnum.TRACKS.getCode(), key);
        String saveas = UrlSafeBase64.encodeToString(qiniuEncode);
        Random random = new Random();
        int index = random.nextInt(2);
        String[] pipelines = new String[]{"tracks", "tracks_1"};

        // The builder sets expires rather than a deadline; the deadline is computed from it when
        // the DTO is converted for signing.
        final PutPolicyDto putPolicyDto = PutPolicyDto
                .builder()
                .scope(ResourceTypeEnum.TRACKS.getCode())
                .callbackBody("&key=$(key)&uid=" + recordId)
                .expires(EXPIRE_HOUR1)
                .persistentOps(String.format("avthumb/mp3/ab/%sk|saveas/%s", voiceRate, saveas))
                .persistentPipeline(pipelines[index])
                .build();
        if (isCallBack) {
            putPolicyDto.setPersistentNotifyUrl(this.config.getGroupTaskVoiceConverted());
        }
        String upToken = this.uploadTokenWithPolicy(putPolicyDto);
        // Callback mode returns the encrypted key, and non-callback mode returns the content plus
        // ".tmp".
        key = isCallBack ? key : String.format("%s.tmp", content);
        final TokenDto token = TokenDto.builder().upToken(upToken).key(key).build();
        return token;
    }

    /**
     * The token covers the whole voice bucket for one hour. Its callback reports key, hash, avinfo
     * and the chatId, and no key is handed back because the client chooses it.
     */
    public String getDeviceVoiceUpToken(final Long chatId) {
        final PutPolicyDto putPolicyDto = PutPolicyDto.builder()
                .scope(ResourceTypeEnum.VOICE.getCode())
                .callbackBody("&key=$(key)&hash=$(hash)&info=$(avinfo)&chatId=" + chatId)
                .callbackUrl(this.config.getVoiceUploadUrl())
                .expires(EXPIRE_HOUR1)
                .build();
        String upToken = this.uploadTokenWithPolicy(putPolicyDto);
        return upToken;
    }

    /**
     * 以对象（Map）交给 SDK 编码，传字符串会被再编码成 JSON 字符串
     */
    private String uploadTokenWithPolicy(final PutPolicyDto putPolicyDto) {
        // The DTO is converted into a map of its properties, so the derived getDeadline value
        // travels with the other policy fields.
        return this.auth.uploadTokenWithPolicy(JsonHelper.convert(putPolicyDto, JsonHelper.MAP_OBJ_REF));
    }

    /**
     * Produces a key and token only when iskey is true; otherwise every field of the returned
     * TokenDto is null. iskey must not be null because it is unboxed.
     */
    public TokenDto getTrackUpTokenNoTransCoding(final Boolean iskey, final String mode, final Long uid) {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        String key;
        String upToken;
        if (iskey) {
            // Uses the SDK's default lifetime and a bucket-wide scope, so the key below is a
            // suggestion the token does not enforce.
            upToken = this.auth.uploadToken(ResourceTypeEnum.TRACKS.getCode());
            String content = String.format("%s%s%s", mode, uid, System.currentTimeMillis());
            // SHA-1 hex of mode, uid and current millis; mode "a", uid 7 and millis 1000 hash the
            // string "a71000".
            key = DigestUtils.sha1Hex(content);
            token.key(key).upToken(upToken);
            final PutPolicyDto putPolicyDto = new PutPolicyDto(EXPIRE_HOUR1);
        }
        return token.build();
    }

    @Deprecated
    public TokenDto getImgUpToken(final String mode, final Long uid, final String field) {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        String content = String.format("%s%s%s", mode, uid, System.currentTimeMillis());
        String key = DigestUtils.sha1Hex(content);
        String body = String.format("&key=$(key)&model=%s&uid=%s&field=%s", mode, uid, field);
        // This constructor takes no scope, so the images bucket is set on the next line before
        // signing.
        final PutPolicyDto putPolicyDto = new PutPolicyDto(body, this.config.getImgUploadUrl(), EXPIRE_HOUR1);
        putPolicyDto.setScope(ResourceTypeEnum.IMGS.getCode());
        String upToken = this.uploadTokenWithPolicy(putPolicyDto);
        // Appends ".jpg" to the hashed key; the token does not bind this key.
        token.key(key + ".jpg").upToken(upToken);

        return token.build();
    }

    /**
     * Callback body reports storage facts plus model, uid and field. auth.uploadToken fills scope
     * and deadline itself for the one-hour lifetime.
     */
    public TokenDto getImgUpTokenWithCallback(final String model, final Long uid, final String field) {
        StringMap putPolicy = new StringMap();
        putPolicy.put("callbackUrl", this.config.getImgUploadUrl());
        String callbackBody = String.format("key=$(key)&hash=$(etag)&bucket=$(bucket)&fsize=$(fsize)&model=%s&uid=%d&field=%s", model, uid, field);
        putPolicy.put("callbackBody", callbackBody);
        String upToken = this.auth.uploadToken(ResourceTypeEnum.IMGS.getCode(), null, EXPIRE_HOUR1, putPolicy);

        // The key is computed after signing and is not part of the token, so the client must use
        // it voluntarily.
        String content = String.format("%s%d%s", model, uid, System.currentTimeMillis());
        String key = DigestUtils.sha1Hex(content);

        return new TokenDto(upToken, key + ".jpg");
    }

    /**
     * Bucket-wide image token with the SDK default lifetime and no callback; key is SHA-1 of
     * userId and current millis plus ".jpg".
     */
    public TokenDto getImgUpTokenNoCallback(final Long userId) {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        String upToken = this.auth.uploadToken(ResourceTypeEnum.IMGS.getCode());
        String content = String.format("%s%s", userId, System.currentTimeMillis());
        String key = DigestUtils.sha1Hex(content);
        token.key(key + ".jpg").upToken(upToken);
        return token.build();
    }

    /**
     * Unlike the image tokens, no extension is appended to the hashed key.
     */
    public TokenDto getVersionUpToken(final Long uid) {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        String content = String.format("%s%s", uid, System.currentTimeMillis());
        String key = DigestUtils.sha1Hex(content);
        String body = String.format("&key=$(key)&hash=$(hash)&uid=%s", uid);
        final PutPolicyDto putPolicyDto = new PutPolicyDto(body, this.config.getVersionUploadUrl(), EXPIRE_HOUR1);
        putPolicyDto.setScope(ResourceTypeEnum.VERSION.getCode());
        String upToken = this.uploadTokenWithPolicy(putPolicyDto);
        token.key(key).upToken(upToken);
        return token.build();
    }

    @Deprecated
    public TokenDto getLyricUpToken(final Long userId, final Long trackId, final Boolean needReturn) {
        StringMap putPolicy = new StringMap();
        if (needReturn) {
            putPolicy.put("callbackUrl", this.config.getLyricsUploadUrl());
            String callbackBody = String.format("key=$(key)&hash=$(etag)&bucket=$(bucket)&fsize=$(fsize)&userId=%s&trackId=%s", userId, trackId);
            putPolicy.put("callbackBody", callbackBody);
        }
        String upToken = this.auth.uploadToken(ResourceTypeEnum.LYRICS.getCode(), null, EXPIRE_HOUR1, putPolicy);
        return new TokenDto(upToken, null);
    }

    /**
     * Same as the older variant with familyId added to the callback body.
     */
    public TokenDto getLyricUpToken(final Long userId, final Long familyId, final Long trackId, final Boolean needReturn) {
        StringMap putPolicy = new StringMap();
        if (needReturn) {
            putPolicy.put("callbackUrl", this.config.getLyricsUploadUrl());
            String callbackBody = String.format("key=$(key)&hash=$(etag)&bucket=$(bucket)&fsize=$(fsize)&userId=%s&familyId=%s&trackId=%s", userId, familyId, trackId);
            putPolicy.put("callbackBody", callbackBody);
        }
        String upToken = this.auth.uploadToken(ResourceTypeEnum.LYRICS.getCode(), null, EXPIRE_HOUR1, putPolicy);
        return new TokenDto(upToken, null);
    }

    public TokenDto getDebugLogUpToken(final Long deviceId, final Long uid) {
        // Key has the form "ntt/<minute stamp>/<deviceId>.gz", so two uploads from one device
        // within the same minute produce the same key.
        String key = String.format("ntt/%s/%s.gz", DateHelper.formatDateTime(new Date(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), deviceId);
        StringMap putPolicy = new StringMap();
        putPolicy.put("callbackUrl", this.config.getLogUploadUrl());
        String callbackBody = String.format("&key=$(key)&uid=%s", uid);
        putPolicy.put("callbackBody", callbackBody);
        // Passing the key scopes the token to that single object, so the client can write only
        // there.
        String upToken = this.auth.uploadToken(ResourceTypeEnum.LOGS.getCode(), key, EXPIRE_HOUR1, putPolicy);
        return TokenDto.builder().key(key).upToken(upToken).build();
    }

    /**
     * The caller supplies the key, which is not bound into the token; the upload response carries
     * key, hash and file size.
     */
    public TokenDto getBookUpToken(final String key) {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        RequestParams params = new RequestParams();
        params.setFsize("$(fsize)");
        final PutPolicyDto putPolicy = new PutPolicyDto(EXPIRE_HOUR1);
        putPolicy.setReturnBody(JsonHelper.writeValueAsString(params));
        putPolicy.setScope(ResourceTypeEnum.BOOKS.getCode());
        String upToken = this.uploadTokenWithPolicy(putPolicy);
        token.key(key).upToken(upToken);
        return token.build();
    }

    public TokenDto getVoiceUpTokenWithKey() {
        final TokenDto.TokenDtoBuilder token = TokenDto.builder();
        // A random 32-character code plus the current millis is hashed, giving keys that do not
        // depend on any caller input.
        String uid = RandomHelper.randomCode(32);
        String content = String.format("%s%s", uid, System.currentTimeMillis());
        String key = DigestUtils.sha1Hex(content);
        StringMap putPolicy = new StringMap();
        // Token bound to this key in the voice bucket for one day, with an empty extra policy.
        String upToken = this.auth.uploadToken(ResourceTypeEnum.VOICE.getCode(), key, EXPIRE_DAY1, putPolicy);

        token.key(key).upToken(upToken);
        return token.build();
    }

    public String uploadBufferData(final String upToken, final String key, final byte[] dataBytes) {
        try {
            UploadManager uploadManager = new UploadManager(this.cfg);
            Response response = uploadManager.put(dataBytes, key, upToken);
            // The service's JSON response is parsed for the stored key, which can differ from the
            // requested one when the token forces a save key.
            DefaultPutRet putRet = JsonHelper.readValue(response.bodyString(), DefaultPutRet.class);
            return putRet.key;
        } catch (Exception e) {
            // Any failure, network or parse, is printed and the method returns null, so callers
            // must check for null.
            e.printStackTrace();
        }

        return null;
    }

    public String uploadLocalFile(final String upToken, final String key, final String localFilePath) {
        try {
            UploadManager uploadManager = new UploadManager(this.cfg);
            Response response = uploadManager.put(localFilePath, key, upToken);
            DefaultPutRet putRet = JsonHelper.readValue(response.bodyString(), DefaultPutRet.class);
            return putRet.key;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The service fetches the remote URL itself and stores it under key; a QiniuException is
     * printed and yields null.
     */
    public String uploadWebFile(final String remoteSrcUrl, final ResourceTypeEnum type, final String key) {
        try {
            BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
            FetchRet fetchRet = bucketManager.fetch(remoteSrcUrl, type.getCode(), key);
            return fetchRet.key;
        } catch (QiniuException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String uploadResource(final ResourceTypeEnum type, final String key, final File file) {
        try {
            // Signs a fresh one-day bucket-wide token on each call.
            String upToken = this.getResourceUpToken(type);
            UploadManager uploadManager = new UploadManager(this.cfg);
            Response response = uploadManager.put(file, key, upToken);
            DefaultPutRet putRet = JsonHelper.readValue(response.bodyString(), DefaultPutRet.class);
            return putRet.key;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String uploadResource(final ResourceTypeEnum type, final String key, final InputStream inputStream) {
        try {
            String upToken = this.getResourceUpToken(type);
            UploadManager uploadManager = new UploadManager(this.cfg);
            // Null params and mime let the SDK use its defaults for the stream upload.
            Response response = uploadManager.put(inputStream, key, upToken, null, null);
            DefaultPutRet putRet = JsonHelper.readValue(response.bodyString(), DefaultPutRet.class);
            return putRet.key;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getResourceUrl(final ResourceTypeEnum type, final String key) {
        String baseUrl = this.getResourceDomain(type);
        try {
            // Builds an unsigned URL; a domain ending in "/" is not trimmed here, unlike
            // getPrivateDownloadUrl.
            return this.makeBaseUrl(baseUrl, key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each resource type to its configured domain; any type without a case, such as LOGS,
     * throws.
     */
    private String getResourceDomain(final ResourceTypeEnum type) {
        String baseUrl;
        switch (type) {
            case TRACKS:
                baseUrl = this.config.getTrackDomain();
                break;
            case BOOKS:
                baseUrl = this.config.getBookDomain();
                break;
            case VOICE:
                baseUrl = this.config.getVoiceDomain();
                break;
            case LYRICS:
                baseUrl = this.config.getLyricDomain();
                break;
            case VIDEO:
                baseUrl = this.config.getVideoDomain();
                break;
            case VERSION:
                baseUrl = this.config.getVersionDomain();
                break;
            case DEBUGLOG:
                baseUrl = this.config.getDebugLogDomain();
                break;
            case IMGS:
                baseUrl = this.config.getImgDomain();
                break;
            case ASSETS:
                baseUrl = this.config.getAssetsDomain();
                break;
            case ASSETS_BACKEND:
                baseUrl = this.config.getAssetsBackendDomain();
                break;
            default:
                throw new RuntimeException("不支持七牛资源类型：" + type);
        }
        return baseUrl;
    }

    public String getTrackTimePrivateUrl(final String buket, final String key) throws Exception {
        return this.getTrackTimePrivateUrl(buket, key, null);
    }

    public String getTrackTimePrivateUrl(final String buket, final String key, final String query) throws Exception {
        // URLEncoder encodes "/" as %2F and space as "+", so key "a/b c" gives path "/a%2Fb+c",
        // and the signature covers that encoded path.
        String pathName = String.format("/%s", URLEncoder.encode(key, StandardCharsets.UTF_8.name()));
        // The day-long fallback applies only when the configured value is null; the property
        // default is 0, which makes the expiry the current second.
        int duration = Optional.ofNullable(this.config.getValiadityDuration()).orElse(new Long(EXPIRE_DAY1).intValue());
        // Expiry is the Unix second in lowercase hex; with now 1000 and duration 86400 the value
        // is 87400, i.e. "15568".
        String time = Integer.toHexString((int) (System.currentTimeMillis() / 1000 + duration));
        // timestamp signature: md5(signKey + path + hex expiry time)
        String sign = String.format("%s%s%s", this.config.getSignKey(), pathName, time);
        String signMd5 = Md5Helper.encode(sign);
        String tempQuery = query;
        if (StringHelper.isBlank(tempQuery)) {
            tempQuery = String.format("?sign=%s&t=%s", signMd5, time);
        } else {
            tempQuery = String.format("%s&sign=%s&t=%s", tempQuery, signMd5, time);
        }

        String baseUrl = buket.startsWith("https:") ? buket : String.format("http://%s", buket);
        String url = String.format("%s%s%s", baseUrl, pathName, tempQuery);
        return url;
    }

    public String getPrivateDownloadUrl(final String domain, final String key) throws Exception {
        String url = makeBaseUrl(domain, key);
        // The SDK appends the expiry and a download token signed with the account keys, valid for
        // one hour.
        return this.auth.privateDownloadUrl(url, EXPIRE_HOUR1);
    }

    public String getPrivateDownloadUrl(final ResourceTypeEnum type, final String key) throws Exception {
        String domain = this.getResourceDomain(type);
        String tempDomain = domain;
        // Removes one trailing slash so makeBaseUrl does not produce "//" before the key.
        if (tempDomain.endsWith("/")) {
            tempDomain = tempDomain.substring(0, tempDomain.length() - 1);
        }

        return this.getPrivateDownloadUrl(tempDomain, key);
    }

    /**
     * Returns "<scheme>://<domain>/<encoded key>", with http used unless the domain already starts
     * with "https:".
     */
    private String makeBaseUrl(final String domain, final String key) {
        String urlPrefix = domain.startsWith("https:") ? domain : String.format("http://%s", domain);

        String tempKey = key;
        if (StringHelper.isBlank(tempKey)) {
            // A blank key falls back to "default.png", so the URL always names an object.
            tempKey = "default.png";
        }
        try {
            String urlEncodee = URLEncoder.encode(tempKey, StandardCharsets.UTF_8.name());
            return String.format("%s/%s", urlPrefix, urlEncodee);
        } catch (Exception e) {
            // If encoding fails, the raw key is used unencoded.
            return String.format("%s/%s", urlPrefix, tempKey);
        }
    }

    public FileInfo getObjectInfo(final ResourceTypeEnum type, final String key) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        // The SDK throws QiniuException when the object is missing or the call fails; uploadTrack
        // relies on this to test existence.
        return bucketManager.stat(type.getCode(), key);
    }

    public Map<String, Integer> getBatchObjectInfos(final ResourceTypeEnum type, final List<String> keys) throws Exception {
        // Rejects more than 1000 keys before any request is made; 1000 itself is allowed.
        if (keys.size() > 1000) {
            throw new UnsupportedOperationException("file too much, please check keys less than 1000.");
        }

        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        BucketManager.BatchOperations batchOperations = new BucketManager.BatchOperations();
        batchOperations.addStatOps(type.getCode(), keys.toArray(new String[0]));
        Response response = bucketManager.batch(batchOperations);
        // The service returns one status per operation in request order, which lets index i match
        // keys.get(i).
        BatchStatus[] batchStatusList = response.jsonToObject(BatchStatus[].class);
        Map<String, Integer> fileStatusMap = new HashMap<>();
        BatchStatus status;
        String key;
        for (int i = 0; i < keys.size(); i++) {
            status = batchStatusList[i];
            key = keys.get(i);
            // Duplicate keys collapse to a single entry holding the status of their last
            // occurrence.
            fileStatusMap.put(key, status.code);
        }

        return fileStatusMap;
    }

    public Response deleteObject(final ResourceTypeEnum type, final String key) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        return bucketManager.delete(type.getCode(), key);
    }

    /**
     * Same batch scheme as getBatchObjectInfos, with delete operations; per-key failures appear
     * only as status codes, not exceptions.
     */
    public Map<String, Integer> batchDeleteObjects(final ResourceTypeEnum type, final List<String> keys) throws Exception {
        if (keys.size() > 1000) {
            throw new UnsupportedOperationException("file too much, please check keys less than 1000.");
        }

        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        BucketManager.BatchOperations batchOperations = new BucketManager.BatchOperations();
        batchOperations.addDeleteOp(type.getCode(), keys.toArray(new String[0]));
        Response response = bucketManager.batch(batchOperations);
        BatchStatus[] batchStatusList = response.jsonToObject(BatchStatus[].class);
        Map<String, Integer> fileStatusMap = new HashMap<>();
        BatchStatus status;
        String key;
        for (int i = 0; i < keys.size(); i++) {
            status = batchStatusList[i];
            key = keys.get(i);
            fileStatusMap.put(key, status.code);
        }

        return fileStatusMap;
    }

    public Response copyObject(final String srcBucket, final String srcKey, final String targetBucket, final String targetKey) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        return bucketManager.copy(srcBucket, srcKey, targetBucket, targetKey);
    }

    /**
     * targetKeys must have at least as many entries as srcKeys; the result is keyed by source key,
     * so duplicate sources keep only the last status.
     */
    public Map<String, Integer> batchCopyObjects(final String srcBucket, final List<String> srcKeys, final String targetBucket, final List<String> targetKeys) throws Exception {
        if (srcKeys.size() > 1000) {
            throw new UnsupportedOperationException("file too much, please check keys less than 1000.");
        }

        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        BucketManager.BatchOperations batchOperations = new BucketManager.BatchOperations();

        for (int i = 0; i < srcKeys.size(); i++) {
            batchOperations.addCopyOp(srcBucket, srcKeys.get(i), targetBucket, targetKeys.get(i));
        }

        Response response = bucketManager.batch(batchOperations);
        BatchStatus[] batchStatusList = response.jsonToObject(BatchStatus[].class);
        Map<String, Integer> fileStatusMap = new HashMap<>();
        BatchStatus status;
        String key;
        for (int i = 0; i < srcKeys.size(); i++) {
            status = batchStatusList[i];
            key = srcKeys.get(i);
            fileStatusMap.put(key, status.code);
        }

        return fileStatusMap;
    }

    public Response renameObject(final ResourceTypeEnum type, final String srcKey, final String targetKey) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        return bucketManager.rename(type.getCode(), srcKey, targetKey);
    }

    public Response moveObject(final String srcBucket, final String srcKey, final String targetBucket, final String targetKey) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        return bucketManager.move(srcBucket, srcKey, targetBucket, targetKey);
    }

    /**
     * Same pairing rule as batchCopyObjects, with move operations.
     */
    public Map<String, Integer> batchMoveObjects(final String srcBucket, final List<String> srcKeys, final String targetBucket, final List<String> targetKeys) throws Exception {
        if (srcKeys.size() > 1000) {
            throw new UnsupportedOperationException("file too much, please check keys less than 1000.");
        }

        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        BucketManager.BatchOperations batchOperations = new BucketManager.BatchOperations();

        for (int i = 0; i < srcKeys.size(); i++) {
            batchOperations.addMoveOp(srcBucket, srcKeys.get(i), targetBucket, targetKeys.get(i));
        }

        Response response = bucketManager.batch(batchOperations);
        BatchStatus[] batchStatusList = response.jsonToObject(BatchStatus[].class);
        Map<String, Integer> fileStatusMap = new HashMap<>();
        BatchStatus status;
        String key;
        for (int i = 0; i < srcKeys.size(); i++) {
            status = batchStatusList[i];
            key = srcKeys.get(i);
            fileStatusMap.put(key, status.code);
        }

        return fileStatusMap;
    }

    public Response listPrefix(final ResourceTypeEnum type, final String prefix, final String marker, final Integer limit) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        // Empty delimiter means a flat listing; the raw Response is returned for the caller to
        // parse.
        return bucketManager.listV2(type.getCode(), prefix, marker, limit, "");
    }

    public FetchRet fetchObject(final String url, final ResourceTypeEnum type, final String key) throws Exception {
        BucketManager bucketManager = new BucketManager(this.auth, this.cfg);
        // A null key lets the service choose the stored key.
        return bucketManager.fetch(url, type.getCode(), key);
    }

    public String getImageInfo(final String domain, final String key) throws Exception {
        // Strips "-ws" from the domain before querying, so "img-ws.example.com" becomes
        // "img.example.com"; "?imageInfo" returns the image metadata JSON.
        String url = this.makeBaseUrl(domain.replace("-ws", ""), key) + "?imageInfo";
        return HttpHelper.getJson(url, null, null);
    }

    public String getImageExif(final String domain, final String key) throws Exception {
        String url = this.makeBaseUrl(domain, key) + "?exif";
        return HttpHelper.getJson(url, null, null);
    }

    /**
     * params is JSON with mode and optional width, height, quality and format; when auth is true,
     * a one-day images upload token is appended as "&token=...".
     */
    public String getImageView(final String domain, final String key, final String params, final Boolean auth) {
        Map<String, Object> reqParams = JsonHelper.readMapValue(params);
        String baseUrl = this.makeBaseUrl(domain, key);
        String url = this.makeRequest(baseUrl, reqParams);
        if (auth) {
            String token = this.getResourceUpToken(ResourceTypeEnum.IMGS);
            url += "&token=" + token;
        }
        return url;
    }

    private String makeRequest(final String url, final Map<String, Object> reqParams) {
        // mode is always written, so a missing mode produces "imageView2/null";
        // {"mode":2,"width":100} yields "<url>?imageView2/2/w/100".
        String newUrl = url + "?imageView2/" + reqParams.get("mode");
        if (reqParams.get("width") != null) {
            newUrl += String.format("/w/%s", reqParams.get("width"));
        }
        if (reqParams.get("height") != null) {
            newUrl += String.format("/h/%s", reqParams.get("height"));
        }
        if (reqParams.get("quality") != null) {
            newUrl += String.format("/q/%s", reqParams.get("quality"));
        }
        if (reqParams.get("format") != null) {
            newUrl += String.format("/format/%s", reqParams.get("format"));
        }
        return newUrl;
    }

    public ImageCategory getImgs(final String key, final String type) {
        final ImageCategory.ImageCategoryBuilder builder = ImageCategory.builder();
        String tempKey = key;
        // Any key containing "http", case-insensitively, is taken as a full URL and returned
        // unchanged for every size.
        if (!StringHelper.isBlank(tempKey) && tempKey.toLowerCase().contains("http")) {
            builder.sm(tempKey).md(tempKey).lg(tempKey).longEx(tempKey).book(tempKey).ne(tempKey);
            return builder.build();
        }

        if (StringHelper.isBlank(tempKey)) {
            // A blank key with a null type throws, because switching on a null String raises
            // NullPointerException.
            switch (type) {
                case "sheet":
                    tempKey = "sheet:default6.png";
                    break;
                case "edify":
                    tempKey = "sheet:default5.png";
                    break;
                case "book":
                    tempKey = "book_default.png";
                    break;
                case "album":
                    tempKey = "ntt/default/album.png";
                    break;
                case "track":
                    tempKey = "ntt/default/track.png";
                    break;
                default:
                    tempKey = "default/ntt/avatar.png";
                    break;
            }
        }

        // Five thumbnails at widths 100, 200, 400, 450 and 960 in mode 2, plus the unresized
        // original from getResourceUrl.
        builder.sm(this.getImageView(this.config.getImgDomain(), tempKey, "{\"mode\": 2, \"width\": 100}", false))
                .md(this.getImageView(this.config.getImgDomain(), tempKey, "{\"mode\": 2, \"width\": 200}", false))
                .lg(this.getImageView(this.config.getImgDomain(), tempKey, "{\"mode\": 2, \"width\": 400}", false))
                .longEx(this.getImageView(this.config.getImgDomain(), tempKey, "{\"mode\": 2, \"width\": 450}", false))
                .book(this.getImageView(this.config.getImgDomain(), tempKey, "{\"mode\": 2, \"width\": 960}", false))
                .ne(this.getResourceUrl(ResourceTypeEnum.IMGS, tempKey));

        return builder.build();
    }

    public AvInfoFormat getAvInfo(final String domain, final String key) throws Exception {
        String url = this.makeBaseUrl(domain.replace("-ws", ""), key);
        String reqUrl = url + "?avinfo";

        String response = HttpHelper.getJson(reqUrl, null, null);
        Map<String, Object> respMap = JsonHelper.readMapValue(response);
        // Only the "format" section of the avinfo response is kept; it is re-serialized and bound
        // so that JsonAlias maps its snake_case names.
        Object foramt = respMap.get("format");
        if (foramt == null) {
            throw new RuntimeException("response body has no format info.");
        }
        return JsonHelper.readValue(JsonHelper.writeValueAsString(foramt), AvInfoFormat.class);
    }

    public String uploadTrack(final TrackDto track) throws Exception {
        // Content is "<tracks code>/<uidVen>", encrypted the same way as the track upload keys.
        String content = String.format("%s/%s", ResourceTypeEnum.TRACKS.getCode(), track.getUidVen());
        String key = AesHelper.encrypt(ResourceTypeEnum.TRACKS.getCode(), content);

        try {
            // Confirms the converted object exists and then deletes the "<key>.tmp" upload; if
            // either call throws, including when the tmp object is already gone, the method
            // returns null.
            this.getObjectInfo(ResourceTypeEnum.TRACKS, key);
            this.deleteObject(ResourceTypeEnum.TRACKS, key + ".tmp");
            return key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bit rate defaults to 192. The job runs on one of two randomly chosen "voices" pipelines, and
     * the service notifies trackConvertUrl when it finishes.
     */
    public String convertTrack(final String srcBucket, final String srcKey, final String targetBucket, final String targetKey, final Integer bitRate) throws Exception {
        Integer trackRate = Optional.ofNullable(bitRate).orElse(192);
        Random random = new Random();
        int index = random.nextInt(2);
        String[] pipelines = new String[]{"voices", "voices_1"};
        String fops = String.format("avthumb/mp3/ab/%sk", trackRate);

        // The saveas step is added only when both target bucket and key are non-blank; otherwise
        // the service keeps its default output location.
        if (!StringHelper.isBlank(targetBucket) && !StringHelper.isBlank(targetKey)) {
            String qiniuEncode = String.format("%s:%s", targetBucket, targetKey);
            String saveas = UrlSafeBase64.encodeToString(qiniuEncode);
            fops = String.format("%s|saveas/%s", fops, saveas);
        }
        OperationManager operationManager = new OperationManager(this.auth, this.cfg);
        // The force flag is true, so an existing output is overwritten; the return value is the
        // persistent job id.
        String persistentId = operationManager.pfop(srcBucket, srcKey, fops, pipelines[index], this.config.getTrackConvertUrl(), true);
        return persistentId;
    }

    /**
     * Same as the other convertTrack, but the caller supplies the notify URL.
     */
    public String convertTrack(final String srcBucket, final String srcKey, final String targetBucket, final String targetKey, final Integer bitRate, final String callbackUrl) throws Exception {
        Integer trackRate = Optional.ofNullable(bitRate).orElse(192);
        Random random = new Random();
        int index = random.nextInt(2);
        String[] pipelines = new String[]{"voices", "voices_1"};
        String fops = String.format("avthumb/mp3/ab/%sk", trackRate);

        if (!StringHelper.isBlank(targetBucket) && !StringHelper.isBlank(targetKey)) {
            String qiniuEncode = String.format("%s:%s", targetBucket, targetKey);
            String saveas = UrlSafeBase64.encodeToString(qiniuEncode);
            fops = String.format("%s|saveas/%s", fops, saveas);
        }
        OperationManager operationManager = new OperationManager(this.auth, this.cfg);
        String persistentId = operationManager.pfop(srcBucket, srcKey, fops, pipelines[index], callbackUrl, true);
        return persistentId;
    }

    public String frameVideo(final String bucket, final String key, final Map<String, String> targetObj) {
        // Defaults to a frame at offset 3 with no resizing, since 0 disables width and height.
        return this.frameVideo(bucket, key, targetObj, 3, 0, 0);
    }

    /**
     * width and height must be non-null; a null raises NullPointerException inside the try, which
     * is printed and yields null.
     */
    public String frameVideo(final String bucket, final String key, final Map<String, String> targetObj, final Integer offset, final Integer width, final Integer height) {
        try {
            String fops = String.format("vframe/jpg/offset/%s", offset);
            fops = width > 0 ? String.format("%s/w/%s", fops, width) : fops;
            fops = height > 0 ? String.format("%s/h/%s", fops, height) : fops;
            // The frame is saved in the same bucket as "<key>.jpg".
            String qiniuEncode = String.format("%s:%s.jpg", bucket, key);
            String saveas = UrlSafeBase64.encodeToString(qiniuEncode);
            fops = String.format("%s|saveas/%s", fops, saveas);
            Random random = new Random();
            int index = random.nextInt(2);
            String[] pipelines = new String[]{"voices", "voices_1"};
            // Notify URL is videoUploadUrl plus "?" and each entry as "k=v&" without encoding, so
            // {id:5} gives "<url>?id=5&"; HashMap iteration order is unspecified.
            StringBuffer notifyUrl = new StringBuffer().append(this.config.getVideoUploadUrl()).append("?");
            for (Map.Entry<String, String> param : targetObj.entrySet()) {
                notifyUrl.append(param.getKey()).append("=").append(param.getValue()).append("&");
            }

            OperationManager operationManager = new OperationManager(this.auth, this.cfg);
            String persistentId = operationManager.pfop(bucket, key, fops, pipelines[index], notifyUrl.toString(), true);
            return persistentId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result defaults to the before URL and key, so a fetch mismatch returns the original
     * pair, while a blank beforeKey returns null.
     */
    public Map<String, String> getImgUrlAndKey(final String beforeUrl, final String afterUrl, final String beforeKey) throws Exception {
        Map<String, String> result = new HashMap<>();
        result.put("url", beforeUrl);
        result.put("key", beforeKey);
        if (StringHelper.isBlank(beforeKey)) {
            return null;
        }

        // Re-fetches beforeUrl with a service-chosen key and requires that key to equal beforeKey
        // before switching to afterUrl.
        FetchRet ret = this.fetchObject(beforeUrl, ResourceTypeEnum.IMGS, null);
        if (ret == null || StringHelper.isBlank(ret.key) || !beforeKey.equals(ret.key)) {
            return result;
        }

        ret = this.fetchObject(afterUrl, ResourceTypeEnum.IMGS, null);
        if (ret == null || StringHelper.isBlank(ret.key)) {
            return result;
        }

        // Both fetches succeeded, so the after URL and the key assigned to it replace the
        // defaults; fetch exceptions propagate to the caller.
        result.put("url", afterUrl);
        result.put("key", ret.key);

        return result;
    }

    /**
     * Pairs a signed token with the key the client should upload under; key is null when the token
     * leaves it to the client.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TokenDto {
        private String upToken;
        private String key;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class RequestParams {
        private String key = "$(key)";
        private String hash = "$(etag)";
        private String fgetCode;
        private String info;
        private String fsize;
    }

    /**
     * Field names match put policy keys and are signed through uploadTokenWithPolicy; returnBody
     * is an Object so it can hold either a JSON string or a structure.
     */
    @Data
    @NoArgsConstructor
    public static class PutPolicyDto {
        private String scope;
        private String callbackBody;
        private Integer expires;
        private String persistentOps;
        private String persistentPipeline;
        private String callbackUrl;
        private String persistentNotifyUrl;
        private Object returnBody;

        @Builder
        public PutPolicyDto(final String scope, final String callbackBody, final Integer expires, final String persistentOps, final String persistentPipeline, final String callbackUrl, final String persistentNotifyUrl, final Object returnBody) {
            this.scope = scope;
            this.callbackBody = callbackBody;
            this.expires = expires;
            this.persistentOps = persistentOps;
            this.persistentPipeline = persistentPipeline;
            this.callbackUrl = callbackUrl;
            this.persistentNotifyUrl = persistentNotifyUrl;
            this.returnBody = returnBody;
        }

        /**
         * 上传策略的截止时间（Unix 秒），由 expires 计算
         */
        public Long getDeadline() {
            return expires == null ? null : System.currentTimeMillis() / 1000 + expires;
        }

        /**
         * Sets only the lifetime; scope and other fields must be assigned before signing.
         */
        public PutPolicyDto(final Integer expires) {
            this.expires = expires;
        }

        /**
         * Callback-style policy without scope; callers set scope afterwards.
         */
        public PutPolicyDto(final String callbackBody, final String callbackUrl, final Integer expires) {
            this.callbackBody = callbackBody;
            this.expires = expires;
            this.callbackUrl = callbackUrl;
        }
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ImageCategory {
        private String sm;
        private String md;
        private String lg;
        private String longEx;
        private String book;
        private String ne;
    }

    @Data
    public static class AvInfoFormat {
        @JsonAlias("nb_streams")
        private Integer nbStreams;
        @JsonAlias("nb_programs")
        private Integer nbPrograms;
        @JsonAlias("format_name")
        private String formatName;
        @JsonAlias("format_long_name")
        private String formatLongName;
        @JsonAlias("start_time")
        private String startTime;
        private String duration;
        private String size;
        @JsonAlias("bit_rate")
        private String bitRate;
        @JsonAlias("probe_score")
        private Integer probeScore;
        private TagsBean tags;

        @Data
        public static class TagsBean {

            private String encoder;
        }
    }

    @Data
    @org.springframework.context.annotation.Configuration
    public static class QiniuConfiguration {
        @Value("${qiniu.accessKey:}")
        private String accessKey;
        @Value("${qiniu.secretKey:}")
        private String secretKey;
        @Value("${qiniu.host:}")
        private String host;
        @Value("${qiniu.signKey:}")
        private String signKey;
        @Value("${qiniu.prefix:}")
        private String prefix;
        @Value("${qiniu.voiceDomain:}")
        private String voiceDomain;
        @Value("${qiniu.imageDomain:}")
        private String imgDomain;
        @Value("${qiniu.bookDomain:}")
        private String bookDomain;
        @Value("${qiniu.trackDomain:}")
        private String trackDomain;
        @Value("${qiniu.trackTimeDomain:}")
        private String trackTimeDomain;
        @Value("${qiniu.lyricDomain:}")
        private String lyricDomain;
        @Value("${qiniu.versionDomain:}")
        private String versionDomain;
        @Value("${qiniu.videoDomain:}")
        private String videoDomain;
        @Value("${qiniu.debugLogDomain:}")
        private String debugLogDomain;
        @Value("${qiniu.assetsDomain:}")
        private String assetsDomain;
        @Value("${qiniu.assetsBackend:}")
        private String assetsBackendDomain;
        @Value("${qiniu.imgUploadUrl:}")
        private String imgUploadUrl;
        @Value("${qiniu.voiceUploadUrl:}")
        private String voiceUploadUrl;
        @Value("${qiniu.voiceConvertUrl:}")
        private String voiceConvertUrl;
        @Value("${qiniu.versionUploadUrl:}")
        private String versionUploadUrl;
        @Value("${qiniu.lyricsUploadUrl:}")
        private String lyricsUploadUrl;
        @Value("${qiniu.logUploadUrl:}")
        private String logUploadUrl;
        @Value("${qiniu.bookUploadUrl:}")
        private String bookUploadUrl;
        @Value("${qiniu.videoUploadUrl:}")
        private String videoUploadUrl;
        @Value("${qiniu.trackUploadUrl:}")
        private String trackUploadUrl;
        @Value("${qiniu.trackConvertUrl:}")
        private String trackConvertUrl;
        @Value("${qiniu.trackPersistentUrl:}")
        private String trackPersistentUrl;
        @Value("${qiniu.valiadityDuration:0}")
        private Integer valiadityDuration;
        @Value("${qiniu.groupTaskVoiceConverted:}")
        private String groupTaskVoiceConverted;
    }
}
