package kd.bos.form.events;

/** Stand-in for the host platform's listener of a grid row packaged for the client. */
@FunctionalInterface
public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
