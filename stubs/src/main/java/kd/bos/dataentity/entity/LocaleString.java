package kd.bos.dataentity.entity;

/** Stand-in for the host platform's multi-language text; here it holds the one text it is given. */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
