// Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
