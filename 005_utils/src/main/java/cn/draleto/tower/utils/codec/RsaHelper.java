/*
 * Reads a PEM public key from a URL and strips it down to Base64 DER bytes. It then uses that key
 * to reverse RSA encryption made with the matching private key, decrypting one block at a time,
 * and returns the joined plain bytes as UTF-8 text.
 */
package cn.draleto.tower.utils.codec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.compress.utils.IOUtils;

public class RsaHelper {

    /**
     * 用 PEM 文件（publicKeyPath 为其 URL，如 file: 或 jar 内资源的 jar:）中的公钥解密私钥加密后的 Base64 文本，
     * 超过一个 RSA 块时逐块解密，结果按 UTF-8 返回.
     */
    public static String decrypt(String publicKeyPath, String signature) throws Exception {
        String pem;
        try (InputStream in = new URL(publicKeyPath).openStream()) {
            pem = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
        // The first regex removes the BEGIN and END marker lines. The second removes line breaks
        // and spaces, so the decoder gets one unbroken Base64 string.
        String base64Key = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(CodecImpl.decode(base64Key, CodecEnum.BASE64)));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] data = CodecImpl.decode(signature, CodecEnum.BASE64);
        // Block size in bytes, rounded up from bits. A 2048-bit modulus gives (2048 + 7) / 8 =
        // 256, so a 512-byte input is decrypted in two passes.
        int blockSize = (publicKey.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            // Each block gets its own doFinal, which also resets the cipher for the next block.
            // The outputs are appended in input order.
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
