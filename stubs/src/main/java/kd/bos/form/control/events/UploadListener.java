package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of uploads; the plugins here read the files when they need them. */
public interface UploadListener {
}
