package kd.bos.form.events;

/** Stand-in for the host platform's listener of hyperlink cells. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
