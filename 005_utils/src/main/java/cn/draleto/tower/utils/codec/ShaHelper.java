/*
 * Hashes text with SHA-1, SHA-256 or SHA-512, or signs it with HMAC-SHA1 or HMAC-SHA256 under a
 * string key, then renders the bytes through CodecImpl in the chosen encoding. Checked exceptions
 * from algorithm lookup and key setup are wrapped in RuntimeException.
 */
package cn.draleto.tower.utils.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShaHelper {
    private static final String MAC_SHA1 = "HmacSHA1";
    private static final String MAC_SHA256 = "HmacSHA256";

    public static String sha1(String content, CodecEnum type) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 gives 20 bytes, so 40 hex characters or 28 Base64.
            byte[] data = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return CodecImpl.encode(data, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha256(String content, CodecEnum type) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 32 bytes, so 64 hex characters or 44 Base64.
            byte[] data =  digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return CodecImpl.encode(data, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha512(String content, CodecEnum type) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // 64 bytes, so 128 hex characters or 88 Base64.
            byte[] data =  digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return CodecImpl.encode(data, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String hmacSha1(String secretKey, String content, CodecEnum codecType) {
        try {
            Mac hmacSha1 = Mac.getInstance(MAC_SHA1);
            // The key string's bytes are used directly as the MAC key; each call creates its own
            // Mac instance, so calls share no state.
            hmacSha1.init( new SecretKeySpec(secretKey.getBytes(), MAC_SHA1));
            byte[] data = hmacSha1.doFinal(content.getBytes());
            return CodecImpl.encode(data, codecType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String hmacSha256(String secretKey, String content, CodecEnum codecType) {
        try {
            Mac hmacSha256 = Mac.getInstance(MAC_SHA256);
            // HMAC-SHA256 output is 32 bytes, the same length as sha256.
            hmacSha256.init( new SecretKeySpec(secretKey.getBytes(), MAC_SHA256));
            byte[] data = hmacSha256.doFinal(content.getBytes());
            return CodecImpl.encode(data, codecType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
