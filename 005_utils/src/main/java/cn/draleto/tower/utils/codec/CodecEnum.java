/*
 * Selects the text encoding that CodecImpl applies to byte arrays.
 */
package cn.draleto.tower.utils.codec;

public enum CodecEnum {

    HEX,
    BASE64

}
