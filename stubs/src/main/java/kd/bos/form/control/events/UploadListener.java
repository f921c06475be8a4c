package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of uploads. */
public interface UploadListener {

    default void beforeUpload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
