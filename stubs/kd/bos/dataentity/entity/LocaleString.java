// Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-language text; the stand-in has one language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
