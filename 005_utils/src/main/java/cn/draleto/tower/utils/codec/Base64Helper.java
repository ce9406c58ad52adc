/*
 * Sends bytes to CodecImpl in BASE64 mode.
 */
package cn.draleto.tower.utils.codec;

public class Base64Helper {

    /**
     * 标准 Base64（带填充）
     */
    public static String encode(byte[] data) {
        return CodecImpl.encode(data, CodecEnum.BASE64);
    }
}
