/*
 * Result of InitializationData.InitAppCacheData: a status and a message. There are no setters, so
 * both stay as they were built; the message is null on Success.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 初始化校验结果：状态及提示信息
 */
public class InitCheckInfo {

    /**
     * 初始化状态
     */
    public enum InitStatusEnum {
        /**
         * Success is the only status that means every check passed; OtherError covers runtime
         * errors.
         */
        ProductEnvError, NoLoginError, NoImportIsv, DBInitError, OtherError, Success
    }

    private InitStatusEnum initStatus;

    private String message;

    public InitCheckInfo(InitStatusEnum initStatus, String message) {
        this.initStatus = initStatus;
        this.message = message;
    }

    public InitStatusEnum getInitStatus() {
        return initStatus;
    }

    public String getMessage() {
        return message;
    }
}
