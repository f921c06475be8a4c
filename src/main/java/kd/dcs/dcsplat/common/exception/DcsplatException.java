/*
 * Checked exception for an error answer from the DCS server, carrying the server's error code next
 * to its message.
 */
package kd.dcs.dcsplat.common.exception;

/**
 * 协同开发平台返回的错误：错误码及提示信息
 */
public class DcsplatException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * With only a message given, the code is null.
     */
    public DcsplatException(String message) {
        this(null, message);
    }

    public DcsplatException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
