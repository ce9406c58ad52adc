/*
 * Encrypts text with AES and returns the ciphertext as lowercase hex through CodecImpl, so equal
 * key and content always give equal output. Any checked crypto failure is rethrown as a
 * RuntimeException.
 */
package cn.draleto.tower.utils.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    /**
     * AES-128（密钥为 key 文本的 MD5，ECB，无随机 IV），同样的输入得到同样的结果，
     * 输出为小写十六进制，可直接用作对象 key 的一部分.
     */
    public static String encrypt(String key, String content) {
        try {
            // MD5 always gives 16 bytes, so the cipher is AES-128 however long the key text is.
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            // PKCS5 padding fills the last 16-byte block, so 5 bytes of content become 16 bytes,
            // or 32 hex characters.
            return CodecImpl.encode(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), CodecEnum.HEX);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
