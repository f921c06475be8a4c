package kd.bos.form;

/** Stand-in for the host platform's link in a message box text, taking the place of "#{n}". */
public class MessageBoxLink {

    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
