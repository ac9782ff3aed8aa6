/*
 * Small string helpers for joining collections, hex and URL encoding and decoding, and email
 * checks. The join variants share one rule: the separator goes before every element except the
 * first.
 */
package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {

    public static String joinWithComma(Collection<String> list) {
        return join(list, ',');
    }

    /**
     * Any failure yields null rather than an exception.
     */
    public static String urlEncode(String text) {
        String result = null;
        try {
            result = URLEncoder.encode(text, "UTF-8");
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * A null separator joins values with nothing between them; null elements are appended as
     * "null"; an empty list gives an empty string.
     */
    public static String join(Collection<String> list, Character separator) {
        boolean shouldAppendSeparator = false;
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : list) {
            if (shouldAppendSeparator) {
                if (separator != null) {
                    stringBuilder.append(separator);
                }
            } else {
                shouldAppendSeparator = true;
            }
            stringBuilder.append(value);
        }
        return stringBuilder.toString();
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. For byte -85 (0xAB), the
     * sign-extended int shifted right by 4 and masked gives 0xA, then the low nibble gives 0xB, so
     * the output is "ab".
     */
    public static String toHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // two_halfs goes 0 then 1, so the body runs twice per byte, the second pass with the
            // low nibble.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char)
                        ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String joinArrayWithComma(String[] stringArray) {
        return joinWithComma(Arrays.asList(stringArray));
    }

    public static String joinArray(String[] stringArray, Character separator) {
        List<String> stringList = Arrays.asList(stringArray);
        return join(stringList, separator);
    }

    /**
     * Turns backslash-x escapes into percent escapes before URL decoding, so "a\x20b" becomes
     * "a%20b" and then "a b"; "+" also becomes a space. On any failure the original text is
     * returned unchanged.
     */
    public static String urlDecode(String text) {

        try {

            // hex to %
            String hexPattern = "\\\\x([0-9a-fA-F][0-9a-fA-F])";
            String percentCh = "%$1";
            String replaced = text.replaceAll(hexPattern, percentCh);

            // try to decode
            text = URLDecoder.decode(replaced, "UTF-8");

        } catch (Exception e) {

        }

        return text;

    }

    public static String toHexWithColons(byte[] data) {

        String hexWithoutColons = toHex(data);

        // Each byte takes two hex chars plus a colon; for {0x0A, 0xFF}, "0aff" fills "0a:ff:" and
        // cutting the last char gives "0a:ff".
        char[] chars = new char[hexWithoutColons.length() + hexWithoutColons.length() / 2];
        int j = 0;
        for (int i = 0; i < hexWithoutColons.length(); i += 2) {
            chars[j] = hexWithoutColons.charAt(i);
            chars[j + 1] = hexWithoutColons.charAt(i + 1);
            chars[j + 2] = ':';
            j += 3;
        }

        // drop the trailing colon
        return new String(chars, 0, chars.length - 1);

    }

    public static String joinObjects(List list) {
        boolean shouldAppendSeparator = false;
        char separator = ',';
        StringBuilder stringBuilder = new StringBuilder();
        for (Object value : list) {
            if (shouldAppendSeparator) {
                stringBuilder.append(separator);
            } else {
                shouldAppendSeparator = true;
            }
            stringBuilder.append(value);
        }
        return stringBuilder.toString();
    }

    /**
     * Null or empty input is false; otherwise the whole text must match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
