/*
 * Null-tolerant string helpers: blank tests, whitespace trimming, ASCII letter and digit
 * classification, Han script detection, camel-case conversion and quote escaping.
 */
package cn.draleto.tower.utils.common;

import org.apache.commons.text.CaseUtils;

public class StringHelper {

    /**
     * Blank means null, empty, or made only of chars up to U+0020, which String.trim removes.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        return str.isEmpty() || str.trim().isEmpty();
    }

    /**
     * Strips leading chars for which Character.isWhitespace is true, so unlike String.trim it
     * removes U+2028 but keeps U+0000.
     */
    public static String ltrim(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        int i = 0;
        while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
            i++;
        }
        return str.substring(i);
    }

    public static String rtrim(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        int i = str.length() - 1;
        while (i >= 0 && Character.isWhitespace(str.charAt(i))) {
            i--;
        }
        // Returns the same instance when no trailing whitespace was found.
        if (i == str.length() - 1) {
            return str;
        }
        return str.substring(0, i + 1);
    }

    public static String trim(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        str = ltrim(str);
        str = rtrim(str);
        return str;
    }

    public static boolean isDigit(String str){
        if (str == null || isBlank(str)) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII digits such as Arabic-Indic ones.
        return str.chars().allMatch(Character::isDigit) ;
    }

    public static boolean isAlpha(String str) {
        if (str == null) {
            return false;
        }
        // An empty string passes, since allMatch over no chars is true.
        return str.chars().allMatch(ch -> isAlpha(ch)) ;
    }

    public static boolean isAlpha(String str, boolean ignoreWhitespace){
        if (str == null) {
            return false;
        }
        return str.chars().allMatch(ch -> {
            if(Character.isWhitespace(ch) && ignoreWhitespace) {
                return true;
            }
            return isAlpha(ch);
        }) ;
    }

    public static boolean isAlphaAndDigit(String str) {
        if (str == null || isBlank(str)) {
            return false;
        }
        return str.chars().allMatch(ch -> isAlpha(ch) || Character.isDigit(ch)) ;
    }

    public static boolean startOfAlpha(String str) {
        if (str == null || isBlank(str)) {
            return false;
        }
        return isAlpha(str.charAt(0));
    }

    /**
     * Only ASCII A-Z (65-90) and a-z (97-122) count as letters.
     */
    private static boolean isAlpha(int ch) {
        return (ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122);
    }

    public static boolean isChinese(String str) {
        if (str == null || isBlank(str)) {
            return false;
        }
        // True if any code point is in the Han script, e.g. "abc中".
        return str.codePoints()
                .anyMatch(codepoint ->
                        Character.UnicodeScript.of(codepoint) == Character.UnicodeScript.HAN);
    }

    public static String toLowerCamelCase(String text) {
        // A string of ASCII letters only has its first letter lowered, e.g. "UserName" gives
        // "userName". Anything else goes to CaseUtils with whitespace delimiters, e.g. "user name"
        // gives "userName".
        if(isAlpha(text) && !text.isEmpty()){
            return text.substring(0, 1).toLowerCase() + text.substring(1);
        }else{
            return CaseUtils.toCamelCase(text, false, null);
        }
    }

    public static String toUpperCamelCase(String text) {
        if(isAlpha(text) && !text.isEmpty()){
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }else{
            return CaseUtils.toCamelCase(text, true, null);
        }
    }

    public static String escapeDoubleQuot(String title) {
        if (isBlank(title)) {
            return title;
        }
        // Puts a backslash before each double quote, so a"b becomes a\"b; both the Java literal
        // and the regex replacement treat a backslash as an escape, which is why four are written.
        return title.replaceAll("\"", "\\\\\"");
    }
}
