// Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null, "" and whitespace only. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** Both null, or equal ignoring case. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
