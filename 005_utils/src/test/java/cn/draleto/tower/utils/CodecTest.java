/*
 * Checks the codec helpers against fixed digests of the text hello: MD5 in Base64, in hex and over
 * a file, SHA-1, SHA-256 and SHA-512, and HMAC with the key text key. It also checks hex and
 * Base64 round trips through CodecImpl and rejection of malformed hex.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.draleto.tower.utils.codec.CodecEnum;
import cn.draleto.tower.utils.codec.CodecImpl;
import cn.draleto.tower.utils.codec.Md5Helper;
import cn.draleto.tower.utils.codec.ShaHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class CodecTest {

    @Test
    public void md5OfKnownInputs() throws Exception {
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", Md5Helper.encode("hello"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Helper.encodeHex("hello"));
        // The file must produce the same digest as the string because it holds exactly the same
        // UTF-8 bytes.
        Path file = Files.createTempFile("md5", ".txt");
        Files.write(file, "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Helper.encodeFile(file.toString()));
    }

    @Test
    public void shaAndHmacOfKnownInputs() {
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", ShaHelper.sha1("hello", CodecEnum.HEX));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", ShaHelper.sha256("hello", CodecEnum.HEX));
        // The same digest as the line above, rendered in Base64. This shows the CodecEnum argument
        // changes only the output form.
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=", ShaHelper.sha256("hello", CodecEnum.BASE64));
        assertEquals("9b71d224bd62f3785d96d46ad3ea3d73319bfbc2890caadae2dff72519673ca72323c3d99ba5c11d7c7acc6e14b8c5da0c4663475c2e5c3adef46f73bcdec043",
                ShaHelper.sha512("hello", CodecEnum.HEX));
        assertEquals("b34ceac4516ff23a143e61d79d0fa7a4fbe5f266", ShaHelper.hmacSha1("key", "hello", CodecEnum.HEX));
        assertEquals("s0zqxFFv8joUPmHXnQ+npPvl8mY=", ShaHelper.hmacSha1("key", "hello", CodecEnum.BASE64));
        assertEquals("9307b3b915efb5171ff14d8cb55fbcc798c6c0ef1456d66ded1a6aa723a58b7b", ShaHelper.hmacSha256("key", "hello", CodecEnum.HEX));
        // Changing only the key must change the MAC, which proves the key is part of the
        // computation.
        assertNotEquals(ShaHelper.hmacSha256("key", "hello", CodecEnum.HEX), ShaHelper.hmacSha256("other", "hello", CodecEnum.HEX));
    }

    @Test
    public void codecRoundTripsAndRejectsMalformedHex() {
        // Includes 0 and bytes above 0x7f, so the test checks that leading zeros are kept and that
        // negative Java bytes still print as two hex digits.
        byte[] data = {0, 1, (byte) 0xab, (byte) 0xff};
        assertEquals("0001abff", CodecImpl.encode(data, CodecEnum.HEX));
        assertArrayEquals(data, CodecImpl.decode("0001abff", CodecEnum.HEX));
        assertArrayEquals(data, CodecImpl.decode(CodecImpl.encode(data, CodecEnum.BASE64), CodecEnum.BASE64));
        // An odd length and non-hex characters must each throw a RuntimeException. The
        // AssertionError after the call is an Error, not a RuntimeException, so it escapes the
        // catch and fails the test.
        for (String bad : new String[]{"abc", "zz"}) {
            try {
                CodecImpl.decode(bad, CodecEnum.HEX);
                throw new AssertionError("malformed hex accepted: " + bad);
            } catch (RuntimeException expected) {
                // expected
            }
        }
    }
}
