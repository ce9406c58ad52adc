/*
 * Starts the Aliyun OSS and Presto providers, each in its own Spring context, through their
 * enabling annotations. The settings point them at local OssStub and PrestoStub servers. The tests
 * then check what lands in the stub's buckets and what queries return. Each stub is built with
 * port 0, its real port is read back into the settings, and it is stopped when the test ends.
 */
package cn.draleto.tower.provider.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.draleto.tower.provider.annotation.EnableAliConfig;
import cn.draleto.tower.provider.annotation.EnablePrestoConfig;
import cn.draleto.tower.provider.cdn.AliyunCdnProvider;
import cn.draleto.tower.provider.cdn.ResourceTypeEnum;
import cn.draleto.tower.provider.dto.TrackDto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import stubs.OssStub;
import stubs.PrestoStub;

/**
 * Aliyun OSS and Presto providers, turned on by their @Enable...Config and pointed at the stand-ins by their
 * existing settings.
 */
public class OssAndPrestoProvidersTest {

    @Configuration
    @EnableAliConfig
    static class OssService {
    }

    @Configuration
    @EnablePrestoConfig
    static class PrestoService {
    }

    /**
     * The test settings go first among the property sources, so they override any others. The
     * caller owns the returned context and closes it with try-with-resources.
     */
    private static AnnotationConfigApplicationContext start(Class<?> service, Map<String, Object> settings) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(service);
        context.refresh();
        return context;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void ossUploadsAreStoredUnderTheTypesBucket() throws Exception {
        // The stub accepts the ak/sk pair, which matches the first context's keys.
        OssStub oss = new OssStub(0, "ak", "sk");
        String endpoint = "http://127.0.0.1:" + oss.getPort();
        Map<String, Object> settings = new HashMap<>();
        settings.put("ali.accessKey", "ak");
        settings.put("ali.secretKey", "sk");
        settings.put("ali.endPoint", endpoint);
        try (AnnotationConfigApplicationContext context = start(OssService.class, settings)) {
            AliyunCdnProvider provider = context.getBean(AliyunCdnProvider.class);
            Path file = Files.createTempFile("upload", ".txt");
            Files.write(file, "from file".getBytes(StandardCharsets.UTF_8));
            // Covers three uploadResource overloads, for a file, a stream and a byte array, each
            // returning the key on success. The bucket follows the type, so ALIIMG objects are
            // read under its code and TRACKS objects under its own.
            assertEquals("a/file.txt", provider.uploadResource(ResourceTypeEnum.ALIIMG, "a/file.txt", file.toFile()));
            assertEquals("b/stream 1.txt", provider.uploadResource(ResourceTypeEnum.ALIIMG, "b/stream 1.txt",
                    new ByteArrayInputStream("from stream".getBytes(StandardCharsets.UTF_8))));
            assertEquals("c.bin", provider.uploadResource(ResourceTypeEnum.TRACKS, "c.bin", "from bytes".getBytes(StandardCharsets.UTF_8)));
            String images = endpoint + "/" + ResourceTypeEnum.ALIIMG.getCode();
            assertEquals("from file", read(images + "/a/file.txt"));
            // The space in the key is written as %20 in the read path.
            assertEquals("from stream", read(images + "/b/stream%201.txt"));
            assertEquals("from bytes", read(endpoint + "/" + ResourceTypeEnum.TRACKS.getCode() + "/c.bin"));
        }
        // The same map is reused with a wrong secret, so the signed upload fails and the provider
        // returns null.
        settings.put("ali.secretKey", "wrong");
        try (AnnotationConfigApplicationContext context = start(OssService.class, settings)) {
            assertNull(context.getBean(AliyunCdnProvider.class).uploadResource(ResourceTypeEnum.ALIIMG, "d.txt", new byte[]{1}));
        } finally {
            oss.stop();
        }
    }

    @Test
    public void prestoQueriesRunOnTheStandIn() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // so the stub can later query the same tables through this URL.
        String h2 = "jdbc:h2:mem:presto;DB_CLOSE_DELAY=-1";
        try (Connection db = DriverManager.getConnection(h2); Statement st = db.createStatement()) {
            st.execute("create table tracks (vendor varchar(20), uidVen varchar(40), uid varchar(20), link int, qiniuKey varchar(40))");
            // Two rows for v1 and one null link give known counts and a null field to check.
            st.execute("insert into tracks values ('v1', 'v1_1', '1', 10, 'k1'), ('v1', 'v1_2', '2', null, 'k2'), ('v2', 'v2_3', '3', 30, 'k3')");
        }
        PrestoStub presto = new PrestoStub(0, h2);
        Map<String, Object> settings = new HashMap<>();
        settings.put("presto.host", "127.0.0.1");
        settings.put("presto.port", String.valueOf(presto.getPort()));
        try (AnnotationConfigApplicationContext context = start(PrestoService.class, settings)) {
            PrestoProvider provider = context.getBean(PrestoProvider.class);
            // getResultCnt counts the rows a query returns, 2 for v1. getTotalCount reads the
            // single count value, 3.
            assertEquals(2, provider.getResultCnt("select uid from tracks where vendor = 'v1'"));
            assertEquals(3, provider.getTotalCount("select count(*) from tracks"));
            // Rows become TrackDto objects. Ordering by uid makes row 0 the v1_1 track and row 1
            // the one whose link is null, which stays null in the Integer field.
            List<TrackDto> tracks = provider.getResult("select vendor, uidVen, uid, link, qiniuKey from tracks order by uid", TrackDto.class);
            assertEquals(3, tracks.size());
            assertEquals(new TrackDto("v1", "v1_1", "1", 10, "k1"), tracks.get(0));
            assertNull(tracks.get(1).getLink());
            // A failing query yields -1 from both counters and an empty list instead of an
            // exception.
            assertEquals(-1, provider.getResultCnt("select nothing from missing"));
            assertEquals(-1, provider.getTotalCount("select nothing from missing"));
            assertTrue(provider.getResult("select nothing from missing", TrackDto.class).isEmpty());
        } finally {
            presto.stop();
        }
    }
}
