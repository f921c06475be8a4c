package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Stand-in for the host platform's attachment panel: the files uploaded, each with its name and url. */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Stand-in only: the user uploads a file; the listeners hear of it before and after. */
    public void upload(Map<String, Object> attachment) {
        UploadEvent event = new UploadEvent(this, new Object[] {attachment});
        uploadListeners.forEach(listener -> listener.beforeUpload(event));
        attachments.add(attachment);
        uploadListeners.forEach(listener -> listener.afterUpload(event));
        record("uploaded " + attachment.get("name"));
    }
}
