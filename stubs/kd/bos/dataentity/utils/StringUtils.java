// Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Not null and not only white space (any value, by its text). */
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static String getEmpty() {
        return "";
    }
}
