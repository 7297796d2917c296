/*
 * Trims only half-width spaces and full-width ideographic spaces from either end of a string.
 * Tabs, newlines and other whitespace are kept.
 */
package jp.norvemex.sysalor.util;

public class StringUtil {

    private static final char SPACE_CHAR_HALF = ' ';
    private static final char SPACE_CHAR_WID = '　';

    /**
     * Trims the right end first, then the left. null and "" pass through unchanged, and an
     * all-space string becomes "".
     */
    public static String trim(String str) {
        str = rtrim(str);
        str = ltrim(str);
        return str;
    }

    public static String ltrim(String str) {

        if ((str == null) || str.equals("")) {
            return str;
        }

        int pos = 0;

        for (int ii = 0; ii < str.length(); ii++) {
            char wkCurrChar = str.charAt(ii);

            if ((wkCurrChar == SPACE_CHAR_HALF)
                    || (wkCurrChar == SPACE_CHAR_WID)){
                pos = ii + 1;
            } else {
                break;
            }
        }

        if (pos > 0) {
            str = str.substring(pos);
        }

        return str;
    }

    public static String rtrim(String str) {

        if ((str == null) || str.equals("")) {
            return str;
        }

        int pos = str.length();

        for (int ii = str.length() - 1; ii >= 0; ii--) {
            char wkCurrChar = str.charAt(ii);
            if ((wkCurrChar == SPACE_CHAR_HALF)
                    || (wkCurrChar == SPACE_CHAR_WID)) {
                // pos ends just past the last non-space character; for example, "ab  " gives pos 2
                // and returns "ab".
                pos = ii;
            } else {
                break;
            }
        }

        if (pos < str.length()) {
            str = str.substring(0, pos);
        }

        return str;
    }
}
