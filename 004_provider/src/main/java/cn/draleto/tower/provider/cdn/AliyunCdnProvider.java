/*
 * Uploads a file, a stream or a byte array to Aliyun OSS, using the resource type's code as the
 * bucket name and returning the key on success or null on any exception. AliConfiguration supplies
 * the endpoint and credentials from properties, and init builds one shared OSS client from them
 * after injection.
 */
package cn.draleto.tower.provider.cdn;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
public class AliyunCdnProvider implements CdnProvider {

    @Autowired
    private AliConfiguration config;
    private OSS ossClient;

    public AliyunCdnProvider() {
    }

    public AliyunCdnProvider(AliConfiguration config) {
        this.config = config;
    }

    @PostConstruct
    public void init() {
        // Built via the config constructor outside Spring, init must be called by hand; otherwise
        // ossClient stays null and every upload returns null.
        ossClient = new OSSClientBuilder().build(config.getEndPoint(), config.getAccessKey(), config.getSecretKey());
    }

    @Override
    public String uploadResource(ResourceTypeEnum type, String key, File file) {
        try {
            // The enum code is the bucket, so IMGS with key "a.png" puts object "a.png" into
            // bucket "imgs".
            ossClient.putObject(type.getCode(), key, file);
            return key;
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public String uploadResource(ResourceTypeEnum type, String key, InputStream inputStream) {
        try {
            ossClient.putObject(type.getCode(), key, new BufferedInputStream(inputStream));
            return key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This byte-array overload is not on CdnProvider, so callers need the concrete type to reach
     * it.
     */
    public String uploadResource(ResourceTypeEnum type, String key, byte[] resBytes) {
        try {
            ossClient.putObject(type.getCode(), key, new ByteArrayInputStream(resBytes));
            return key;
        } catch (Exception e) {
            return null;
        }
    }

    @Configuration
    @Data
    public static class AliConfiguration {

        /**
         * The empty defaults mean a missing property yields an empty string instead of a startup
         * failure.
         */
        @Value("${ali.accessKey:}")
        private String accessKey;

        @Value("${ali.secretKey:}")
        private String secretKey;

        @Value("${ali.endPoint:}")
        private String endPoint;
    }

}
