// Stand-in for the Kingdee Cosmic platform (kd.bos): multi-language texts; the stand-in has one language and returns the text as given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
