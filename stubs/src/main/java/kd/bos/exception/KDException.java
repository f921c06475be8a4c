package kd.bos.exception;

/** Stand-in for the host platform's exception of a failed platform service (metadata not found, say). */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
