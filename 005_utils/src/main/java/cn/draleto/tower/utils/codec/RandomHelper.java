/*
 * Builds random codes by drawing each character on its own from a fixed alphabet, using one
 * SecureRandom shared by all calls.
 */
package cn.draleto.tower.utils.codec;

import java.security.SecureRandom;

public class RandomHelper {
    private static final String DIGITS = "0123456789";
    /**
     * 62 characters in all: 26 lowercase letters, 26 uppercase letters and the 10 digits.
     */
    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + DIGITS;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * n 位随机数字
     */
    public static String digitCode(int length) {
        return random(DIGITS, length);
    }

    /**
     * n 位随机字母和数字
     */
    public static String randomCode(int length) {
        return random(LETTERS_AND_DIGITS, length);
    }

    private static String random(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(n) is uniform over 0..n-1, so every character is equally likely. A length of
            // 0 skips the loop and returns an empty string.
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
