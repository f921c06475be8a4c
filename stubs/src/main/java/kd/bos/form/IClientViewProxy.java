package kd.bos.form;

/** Stand-in for the host platform's channel of control methods to the client. */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String method, Object... args);
}
