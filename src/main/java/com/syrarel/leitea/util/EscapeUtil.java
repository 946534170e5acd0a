/*
 * Scans the string for '%' and decodes each escape in place, copying all other text through
 * unchanged.
 */
package com.syrarel.leitea.util;

/**
 * 与 JavaScript escape() 对应的解码：%XX 和 %uXXXX
 */
public class EscapeUtil {

    public static String unescape(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length());
        int pos = 0;
        while (pos < src.length()) {
            int index = src.indexOf('%', pos);
            if (index == -1) {
                sb.append(src.substring(pos));
                break;
            }
            sb.append(src, pos, index);
            // A 'u' followed by four hex digits decodes to one UTF-16 char and skips six
            // positions. Otherwise two hex digits are decoded, for example "%41" becomes 'A' and
            // three positions are skipped.
            if (index + 1 < src.length() && src.charAt(index + 1) == 'u' && isHex(src, index + 2, 4)) {
                sb.append((char) Integer.parseInt(src.substring(index + 2, index + 6), 16));
                pos = index + 6;
            } else if (isHex(src, index + 1, 2)) {
                sb.append((char) Integer.parseInt(src.substring(index + 1, index + 3), 16));
                pos = index + 3;
            } else {
                sb.append('%');
                pos = index + 1;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String src, int start, int count) {
        // The bounds check runs first, so a short tail like "%4" returns false instead of
        // throwing.
        if (start + count > src.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(src.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }
}
