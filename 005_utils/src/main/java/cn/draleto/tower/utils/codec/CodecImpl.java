/*
 * Converts between byte arrays and hex or Base64 text, chosen by CodecEnum; any other value,
 * including null, throws.
 */
package cn.draleto.tower.utils.codec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class CodecImpl {
    public static String encode(byte[] data, CodecEnum type) {
        if (type == CodecEnum.HEX) {
            return Hex.encodeHexString(data);
        }
        if (type == CodecEnum.BASE64) {
            return Base64.encodeBase64String(data);
        }
        throw new RuntimeException("Unsupported codec type:" + type);
    }

    public static byte[] decode(String data, CodecEnum type) {
        try {
            if (type == CodecEnum.HEX) {
                return Hex.decodeHex(data);
            }
            if (type == CodecEnum.BASE64) {
                return Base64.decodeBase64(data);
            }
            // This exception is caught below and wrapped again, so callers see it as the cause of
            // an outer RuntimeException, as with hex decoding errors such as odd length.
            throw new RuntimeException("Unsupported codec type:" + type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
