// Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null, "" and whitespace only. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** Not null and not only white space (any value, by its text). */
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static String getEmpty() {
        return "";
    }

    /** Both null, or equal ignoring case. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Null, or a value whose text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** Both null, or equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
