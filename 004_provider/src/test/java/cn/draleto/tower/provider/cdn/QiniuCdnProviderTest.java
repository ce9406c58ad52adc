/*
 * Exercises QiniuCdnProvider end to end against a local QiniuStub HTTP server. start builds a
 * Spring context that enables the provider, with settings that point its host and download domains
 * at the stub. The tests then decode the put policies inside upload tokens, upload through the
 * provider, and read back what the stub stored. The stub, context and provider are static and
 * shared by all tests, so objects written by one test stay in the stub's buckets, and each test
 * uses its own keys. startStandIn must run first; stopStandIn closes the context and then stops
 * the stub.
 */
package cn.draleto.tower.provider.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.provider.annotation.EnableQiniuConfig;
import cn.draleto.tower.provider.cdn.QiniuCdnProvider.TokenDto;
import cn.draleto.tower.provider.dto.TrackDto;
import cn.draleto.tower.utils.codec.AesHelper;
import cn.draleto.tower.utils.codec.Md5Helper;
import cn.draleto.tower.utils.common.JsonHelper;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import stubs.QiniuStub;

/**
 * QiniuCdnProvider, turned on by @EnableQiniuConfig, with its host setting pointing at the Qiniu stand-in.
 */
public class QiniuCdnProviderTest {

    /**
     * Created once per class. Assertions inspect its buckets and recorded jobs directly.
     */
    static QiniuStub qiniu;
    static String dl;
    static AnnotationConfigApplicationContext context;
    static QiniuCdnProvider provider;

    @Configuration
    @EnableQiniuConfig
    static class Service {
    }

    /**
     * Builds and refreshes a context where only the secret key varies. This lets a second context
     * with a wrong key sign URLs that the stub rejects.
     */
    static AnnotationConfigApplicationContext start(String secretKey) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("qiniu.accessKey", "ak");
        settings.put("qiniu.secretKey", secretKey);
        // The host and both domains embed the stub's port, so the stub must be running before any
        // context starts.
        settings.put("qiniu.host", "127.0.0.1:" + qiniu.getPort());
        settings.put("qiniu.signKey", "sign");
        settings.put("qiniu.prefix", "p/");
        settings.put("qiniu.trackDomain", dl + "tracks");
        settings.put("qiniu.imageDomain", dl + "imgs");
        settings.put("qiniu.videoUploadUrl", "http://127.0.0.1/video");
        settings.put("qiniu.trackConvertUrl", "http://127.0.0.1/converted");
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // addFirst puts these settings ahead of every other property source, so they override any
        // defaults.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        ctx.register(Service.class);
        ctx.refresh();
        return ctx;
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Built with port 0 and the same ak/sk pair that the settings give the provider, so the
        // stub can verify the provider's signatures. The real port is read back with getPort.
        qiniu = new QiniuStub(0, "ak", "sk");
        dl = "127.0.0.1:" + qiniu.getPort() + "/dl/";
        context = start("sk");
        provider = context.getBean(QiniuCdnProvider.class);
    }

    @AfterClass
    public static void stopStandIn() {
        context.close();
        qiniu.stop();
    }

    /**
     * An upload token has the form accessKey:signature:encodedPolicy. The third part is URL-safe
     * Base64, decoded and parsed as the JSON put policy so tests can read fields such as scope or
     * callbackBody.
     */
    private static Map<String, Object> policy(String token) {
        return JsonHelper.readMapValue(new String(Base64.getUrlDecoder().decode(token.split(":")[2]), StandardCharsets.UTF_8));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * openStream throws IOException when the server answers with an error status, and the
     * wrong-key check relies on that.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Uploads with the token and returns what the stand-in stored under the answered key. */
    private static String upload(String token, String key, String bucket) {
        // The body is "data-" plus the requested key, so the stored bytes show which upload
        // landed. The provider returns the key the stub answered, or null when the upload fails.
        String stored = provider.uploadBufferData(token, key, bytes("data-" + key));
        // A null answer means the stub refused the token, so the decoded policy goes into the
        // message to show why.
        assertNotNull("token refused: " + policy(token), stored);
        // Reads under the answered key rather than the requested one, because a policy's saveKey
        // can replace it.
        return new String(qiniu.object(bucket, stored), StandardCharsets.UTF_8);
    }

    @Test
    public void upTokensAndPolicies() throws Exception {
        // Voice tokens upload into the tracks bucket. Their returnBody is itself JSON, and its
        // info field asks the stub for "$(avinfo)".
        assertEquals("data-v1", upload(provider.getVoiceUpToken(), "v1", "tracks"));
        assertEquals("$(avinfo)", JsonHelper.readMapValue((String) policy(provider.getVoiceUpToken()).get("returnBody")).get("info"));
        assertEquals("data-i1", upload(provider.getResourceUpToken(ResourceTypeEnum.IMGS), "i1", "imgs"));
        QiniuCdnProvider.RequestParams params = new QiniuCdnProvider.RequestParams();
        params.setFsize("$(fsize)");
        // Sets a fixed saveKey containing a magic variable. The upload passes a null key, so the
        // stub names the object from the policy: the answer starts with "fixed/" and the books
        // bucket holds the bytes.
        String token = provider.getResourceUpToken(ResourceTypeEnum.BOOKS, params, "fixed/$(etag)");
        assertEquals("fixed/$(etag)", policy(token).get("saveKey"));
        String answer = provider.uploadBufferData(token, null, bytes("book"));
        assertTrue(answer.startsWith("fixed/"));
        assertEquals("book", new String(qiniu.object("books", answer), StandardCharsets.UTF_8));

        // Runs track and task tokens with and without callback. With callback, the track key is
        // "p/42.tmp" and the policy has a callbackUrl; without it, the key is "p/42" AES-encrypted
        // under "tracks". Task keys pair the other way: AES form with callback, ".tmp" form
        // without. Bitrates 128k and 64k show in persistentOps.
        for (boolean callback : new boolean[]{true, false}) {
            TokenDto track = provider.getTrackUpToken(42L, null, callback);
            Map<String, Object> p = policy(track.getUpToken());
            String key = AesHelper.encrypt("tracks", "p/42");
            assertTrue(p.get("persistentOps").toString().startsWith("avthumb/mp3/ab/128k|saveas/"));
            assertEquals(callback ? "p/42.tmp" : key, track.getKey());
            assertEquals(callback, p.containsKey("callbackUrl"));
            assertEquals("data-" + track.getKey(), upload(track.getUpToken(), track.getKey(), "tracks"));

            TokenDto task = provider.getTaskVoiceUpToken(7L, 64, callback);
            assertTrue(policy(task.getUpToken()).get("persistentOps").toString().startsWith("avthumb/mp3/ab/64k|saveas/"));
            assertEquals(callback ? AesHelper.encrypt("tracks", "p/group/task/record/7") : "p/group/task/record/7.tmp", task.getKey());
            assertEquals("data-" + task.getKey(), upload(task.getUpToken(), task.getKey(), "tracks"));
        }
        // Device voice policies end their callbackBody with the chat id, here chatId=5, and store
        // into the voices bucket.
        assertTrue(policy(provider.getDeviceVoiceUpToken(5L)).get("callbackBody").toString().endsWith("chatId=5"));
        assertEquals("data-d", upload(provider.getDeviceVoiceUpToken(5L), "d", "voices"));
        TokenDto noTrans = provider.getTrackUpTokenNoTransCoding(true, "m", 1L);
        assertEquals(40, noTrans.getKey().length());
        assertEquals("data-" + noTrans.getKey(), upload(noTrans.getUpToken(), noTrans.getKey(), "tracks"));
        // With false as the first argument, no upload token is issued.
        assertNull(provider.getTrackUpTokenNoTransCoding(false, "m", 1L).getUpToken());

        // Three kinds of image token, all with ".jpg" keys in the imgs bucket. Only the callback
        // variant is checked for model, uid and field at the end of its callbackBody.
        List<TokenDto> images = Arrays.asList(provider.getImgUpToken("m", 1L, "f"), provider.getImgUpTokenWithCallback("m", 1L, "f"),
                provider.getImgUpTokenNoCallback(1L));
        for (TokenDto image : images) {
            assertTrue(image.getKey().endsWith(".jpg"));
            assertEquals("data-" + image.getKey(), upload(image.getUpToken(), image.getKey(), "imgs"));
        }
        assertTrue(policy(images.get(1).getUpToken()).get("callbackBody").toString().endsWith("&model=m&uid=1&field=f"));
        // Version tokens append &uid=3 to the callback body and store into the version bucket.
        TokenDto version = provider.getVersionUpToken(3L);
        assertTrue(policy(version.getUpToken()).get("callbackBody").toString().endsWith("&uid=3"));
        assertEquals("data-" + version.getKey(), upload(version.getUpToken(), version.getKey(), "version"));
        // Lyric tokens store into the lyrics bucket. The four-argument form puts familyId=2 in the
        // callbackBody, and false leaves out the callbackUrl.
        assertEquals("data-l1", upload(provider.getLyricUpToken(1L, 2L, true).getUpToken(), "l1", "lyrics"));
        assertTrue(policy(provider.getLyricUpToken(1L, 2L, 3L, true).getUpToken()).get("callbackBody").toString().contains("familyId=2"));
        assertNull(policy(provider.getLyricUpToken(1L, 2L, false).getUpToken()).get("callbackUrl"));
        // Debug log keys are "ntt/", then a minute-precision timestamp, then the id with ".gz".
        // The scope "logs:<key>" pins the token to that one key, so an upload under another key
        // returns null.
        TokenDto log = provider.getDebugLogUpToken(9L, 1L);
        assertTrue(log.getKey().matches("ntt/\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d/9\\.gz"));
        assertEquals("logs:" + log.getKey(), policy(log.getUpToken()).get("scope"));
        assertEquals("data-" + log.getKey(), upload(log.getUpToken(), log.getKey(), "logs"));
        assertNull(provider.uploadBufferData(log.getUpToken(), "other-key", bytes("x")));
        assertEquals("data-b/1", upload(provider.getBookUpToken("b/1").getUpToken(), "b/1", "books"));
        TokenDto voice = provider.getVoiceUpTokenWithKey();
        assertEquals("data-" + voice.getKey(), upload(voice.getUpToken(), voice.getKey(), "voices"));
    }

    @Test
    public void urls() throws Exception {
        String key = "a b/c.png";
        assertEquals("http://" + dl + "imgs/a+b%2Fc.png", provider.getResourceUrl(ResourceTypeEnum.IMGS, key));
        // LOGS has no domain setting, so building a URL for it throws.
        try {
            provider.getResourceUrl(ResourceTypeEnum.LOGS, key);
            fail("a type without a domain");
        } catch (RuntimeException expected) {
            // expected
        }
        // The provider signs private URLs, addressed either by resource type or by an explicit
        // domain. Fetching either one from the stub returns the stored "secret".
        provider.uploadBufferData(provider.getResourceUpToken(ResourceTypeEnum.IMGS), "private.png", bytes("secret"));
        assertEquals("secret", get(provider.getPrivateDownloadUrl(ResourceTypeEnum.IMGS, "private.png")));
        assertEquals("secret", get(provider.getPrivateDownloadUrl(dl + "imgs", "private.png")));
        // A second context signs with the secret "wrong". The stub answers 401, openStream raises
        // IOException, and try-with-resources closes that context.
        try (AnnotationConfigApplicationContext wrong = start("wrong")) {
            get(wrong.getBean(QiniuCdnProvider.class).getPrivateDownloadUrl(dl + "imgs", "private.png"));
            fail("a URL signed with a wrong key was served");
        } catch (java.io.IOException expected) {
            // expected: 401
        }

        String timed = provider.getTrackTimePrivateUrl("cdn.example", "t/1.mp3");
        String t = timed.substring(timed.indexOf("&t=") + 3);
        assertEquals("http://cdn.example/t%2F1.mp3?sign=" + Md5Helper.encode("sign/t%2F1.mp3" + t) + "&t=" + t, timed);
        assertTrue(provider.getTrackTimePrivateUrl("https://cdn.example", "k", "?a=1").startsWith("https://cdn.example/k?a=1&sign="));

        // JSON parameters map onto imageView2 path segments: mode 1, width 10, height 20, quality
        // 75, format png.
        assertEquals("http://d.example/k?imageView2/1/w/10/h/20/q/75/format/png",
                provider.getImageView("d.example", "k", "{\"mode\":1,\"width\":10,\"height\":20,\"quality\":75,\"format\":\"png\"}", false));
        // With the token flag set, an "&token=" is appended, and its policy scope is the imgs
        // bucket.
        String withToken = provider.getImageView("d.example", "k", "{\"mode\":2}", true);
        assertEquals("imgs", policy(withToken.substring(withToken.indexOf("&token=") + 7)).get("scope"));
        // A null url with type "book" falls back to book_default.png on the image domain. sm adds
        // imageView2/2/w/100, while ne is the plain URL.
        QiniuCdnProvider.ImageCategory imgs = provider.getImgs(null, "book");
        assertEquals("http://" + dl + "imgs/book_default.png?imageView2/2/w/100", imgs.getSm());
        assertEquals("http://" + dl + "imgs/book_default.png", imgs.getNe());
        // A url that is given is returned unchanged, here as lg.
        assertEquals("http://x/y.png", provider.getImgs("http://x/y.png", "book").getLg());
    }

    @Test
    public void uploadsAndStoredObjects() throws Exception {
        // One VIDEO token serves both the buffer and the local-file uploads; uploadResource makes
        // its own token.
        String token = provider.getResourceUpToken(ResourceTypeEnum.VIDEO);
        assertEquals("u/buffer", provider.uploadBufferData(token, "u/buffer", bytes("buffer")));
        Path file = Files.createTempFile("qiniu", ".txt");
        Files.write(file, bytes("file"));
        assertEquals("u/local", provider.uploadLocalFile(token, "u/local", file.toString()));
        assertEquals("u/file", provider.uploadResource(ResourceTypeEnum.VIDEO, "u/file", file.toFile()));
        assertEquals("u/stream", provider.uploadResource(ResourceTypeEnum.VIDEO, "u/stream", new ByteArrayInputStream(bytes("stream"))));
        assertArrayEquals(bytes("stream"), qiniu.object("video", "u/stream"));
        assertArrayEquals(bytes("file"), qiniu.object("video", "u/local"));
        // A token whose signature is invalid makes the upload return null rather than throw.
        assertNull(provider.uploadBufferData("ak:bad:token", "u/bad", bytes("x")));

        // fsize is 6, the byte length of "buffer".
        assertEquals(6, provider.getObjectInfo(ResourceTypeEnum.VIDEO, "u/buffer").fsize);
        // Batch results map each key to a status: 200 for a stored object, and 612 for a key the
        // stub does not hold. A stat of a deleted key below throws the same code.
        assertEquals(ImmutableMap.of("u/file", 200, "missing", 612),
                provider.getBatchObjectInfos(ResourceTypeEnum.VIDEO, Arrays.asList("u/file", "missing")));
        // Copy, rename and move carry one object through video c/1, video c/3 and imgs c/4. After
        // the move the source key is gone, and the batch move brings the object back to video as
        // c/5.
        assertEquals(200, provider.copyObject("video", "u/buffer", "video", "c/1").statusCode);
        assertEquals(ImmutableMap.of("u/buffer", 200), provider.batchCopyObjects("video", Arrays.asList("u/buffer"), "imgs", Arrays.asList("c/2")));
        assertArrayEquals(bytes("buffer"), qiniu.object("imgs", "c/2"));
        provider.renameObject(ResourceTypeEnum.VIDEO, "c/1", "c/3");
        provider.moveObject("video", "c/3", "imgs", "c/4");
        assertNull(qiniu.object("video", "c/3"));
        assertArrayEquals(bytes("buffer"), qiniu.object("imgs", "c/4"));
        assertEquals(ImmutableMap.of("c/4", 200), provider.batchMoveObjects("imgs", Arrays.asList("c/4"), "video", Arrays.asList("c/5")));
        // A listing with prefix "c/" and limit 10 includes c/5 and leaves out u/file.
        String listing = provider.listPrefix(ResourceTypeEnum.VIDEO, "c/", "", 10).bodyString();
        assertTrue(listing.contains("\"key\":\"c/5\"") && !listing.contains("u/file"));
        // c/5 is deleted on its own first, so the batch delete then reports 200 for u/local but
        // 612 for c/5.
        provider.deleteObject(ResourceTypeEnum.VIDEO, "c/5");
        assertEquals(ImmutableMap.of("u/local", 200, "c/5", 612), provider.batchDeleteObjects(ResourceTypeEnum.VIDEO, Arrays.asList("u/local", "c/5")));
        assertNull(qiniu.object("video", "u/local"));
        try {
            provider.getObjectInfo(ResourceTypeEnum.VIDEO, "c/5");
            fail("stat of a deleted object");
        } catch (com.qiniu.common.QiniuException expected) {
            assertEquals(612, expected.code());
        }
        // 1001 keys go past the 1000-key batch limit, so each batch call must throw
        // UnsupportedOperationException, which call passes through unchanged.
        List<String> tooMany = new ArrayList<>(Collections.nCopies(1001, "k"));
        for (Runnable call : new Runnable[]{
            () -> call(() -> provider.getBatchObjectInfos(ResourceTypeEnum.VIDEO, tooMany)),
            () -> call(() -> provider.batchDeleteObjects(ResourceTypeEnum.VIDEO, tooMany)),
            () -> call(() -> provider.batchCopyObjects("video", tooMany, "imgs", tooMany)),
            () -> call(() -> provider.batchMoveObjects("video", tooMany, "imgs", tooMany))}) {
            try {
                call.run();
                fail("more than 1000 keys");
            } catch (UnsupportedOperationException expected) {
                // expected
            }
        }

        // uploadTrack works with the key "tracks/" plus uidVen, AES-encrypted under "tracks". With
        // nothing stored yet, it returns null.
        TrackDto track = TrackDto.builder().uidVen("v_9").build();
        String trackKey = AesHelper.encrypt("tracks", "tracks/v_9");
        assertNull(provider.uploadTrack(track));
        String tracks = provider.getResourceUpToken(ResourceTypeEnum.TRACKS);
        // Once both the key and its ".tmp" copy exist, uploadTrack returns the key, and the ".tmp"
        // object is gone afterwards.
        provider.uploadBufferData(tracks, trackKey, bytes("mp3"));
        provider.uploadBufferData(tracks, trackKey + ".tmp", bytes("raw"));
        assertEquals(trackKey, provider.uploadTrack(track));
        assertNull(qiniu.object("tracks", trackKey + ".tmp"));
    }

    /**
     * Lets the batch lambdas throw checked exceptions.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * RuntimeExceptions, including the expected UnsupportedOperationException, are rethrown as
     * they are. Checked ones are wrapped in IllegalStateException, which the expected catch does
     * not match, so the test fails.
     */
    private static void call(Call call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void fetchProcessAndRead() throws Exception {
        // Seeds a source object in tracks; its public URL is then fetched into other buckets.
        provider.uploadBufferData(provider.getResourceUpToken(ResourceTypeEnum.TRACKS), "src.mp3", bytes("ID3 fake mp3 bytes"));
        String source = "http://" + dl + "tracks/src.mp3";
        // uploadWebFile copies the bytes behind the URL into the voices bucket under the given
        // key. A source the stub lacks gives null.
        assertEquals("copied.mp3", provider.uploadWebFile(source, ResourceTypeEnum.VOICE, "copied.mp3"));
        assertEquals("ID3 fake mp3 bytes", new String(qiniu.object("voices", "copied.mp3"), StandardCharsets.UTF_8));
        assertEquals("f/2", provider.fetchObject(source, ResourceTypeEnum.IMGS, "f/2").key);
        assertNull(provider.uploadWebFile("http://" + dl + "tracks/none", ResourceTypeEnum.VOICE, "none"));

        // With a null key, fetchObject returns the key the stub chose, and that value becomes the
        // third argument to getImgUrlAndKey.
        String etag = provider.fetchObject(source, ResourceTypeEnum.IMGS, null).key;
        provider.uploadBufferData(provider.getResourceUpToken(ResourceTypeEnum.TRACKS), "after.png", bytes("after"));
        String after = "http://" + dl + "tracks/after.png";
        // When the third argument matches, the result holds the new url and a key whose imgs
        // object now holds the "after" bytes. Any other value comes back paired with the old url,
        // and null gives null.
        Map<String, String> moved = provider.getImgUrlAndKey(source, after, etag);
        assertEquals(after, moved.get("url"));
        assertArrayEquals(bytes("after"), qiniu.object("imgs", moved.get("key")));
        assertEquals(ImmutableMap.of("url", source, "key", "other"), provider.getImgUrlAndKey(source, after, "other"));
        assertNull(provider.getImgUrlAndKey(source, after, null));

        // Each processing call appends a job to qiniu.jobs, so the last entry is the one just
        // sent. With no bitrate the ops use 192k with a saveas target, and the notify URL is the
        // trackConvertUrl setting.
        String id = provider.convertTrack("tracks", "src.mp3", "voices", "out.mp3", null);
        Map<String, String> job = qiniu.jobs.get(qiniu.jobs.size() - 1);
        assertEquals(id, job.get("persistentId"));
        assertTrue(job.get("fops").startsWith("avthumb/mp3/ab/192k|saveas/"));
        assertEquals("http://127.0.0.1/converted", job.get("notifyURL"));
        // With no target bucket or key, the ops carry no saveas. The explicit callback replaces
        // the default notify URL.
        provider.convertTrack("tracks", "src.mp3", null, null, 64, "http://127.0.0.1/cb");
        job = qiniu.jobs.get(qiniu.jobs.size() - 1);
        assertEquals("avthumb/mp3/ab/64k", job.get("fops"));
        assertEquals("http://127.0.0.1/cb", job.get("notifyURL"));
        // Frame jobs take the frame at offset 3 and notify videoUploadUrl with the map as its
        // query, "?id=5&". A missing source gives null.
        assertNotNull(provider.frameVideo("tracks", "src.mp3", ImmutableMap.of("id", "5")));
        job = qiniu.jobs.get(qiniu.jobs.size() - 1);
        assertTrue(job.get("fops").startsWith("vframe/jpg/offset/3|saveas/"));
        assertEquals("http://127.0.0.1/video?id=5&", job.get("notifyURL"));
        assertNull(provider.frameVideo("tracks", "none.mp4", Collections.emptyMap()));

        // 18 is the byte length of "ID3 fake mp3 bytes". avinfo reports it as a string and
        // imageInfo as a number, and exif on this non-image returns an error field.
        QiniuCdnProvider.AvInfoFormat info = provider.getAvInfo(dl + "tracks", "src.mp3");
        assertEquals("mp3", info.getFormatName());
        assertEquals("18", info.getSize());
        assertEquals(18, JsonHelper.readMapValue(provider.getImageInfo(dl + "tracks", "src.mp3")).get("size"));
        assertEquals("no exif data", JsonHelper.readMapValue(provider.getImageExif(dl + "tracks", "src.mp3")).get("error"));
    }
}
