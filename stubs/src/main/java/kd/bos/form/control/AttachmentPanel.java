package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/** Stand-in for the host platform's attachment panel: the files uploaded, each with its name and url. */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    /** The listeners here react to nothing of an upload; the files are read when asked for. */
    public void addUploadListener(UploadListener listener) {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Stand-in only: the user uploads a file. */
    public void upload(Map<String, Object> attachment) {
        attachments.add(attachment);
        record("uploaded " + attachment.get("name"));
    }
}
