/*
 * Computes MD5 digests of UTF-8 text or of a file's bytes and renders the 16-byte result as text.
 */
package cn.draleto.tower.utils.codec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Md5Helper {

    public static String encode(String contnet)  {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(contnet.getBytes(StandardCharsets.UTF_8));
            // Base64 of 16 bytes is 24 characters, including two padding signs.
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeHex(String contnet)  {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(contnet.getBytes(StandardCharsets.UTF_8));
            // Same digest as encode, rendered as 32 lowercase hex characters.
            return Hex.encodeHexString(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeFile(String filepath) throws IOException {
        // Streams the file instead of loading it whole; try-with-resources closes it even when
        // hashing throws, and IOException reaches the caller unwrapped.
        try (InputStream is = Files.newInputStream(Paths.get(filepath))) {
            return DigestUtils.md5Hex(is);
        }
    }
}
