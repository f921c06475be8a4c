/*
 * Carries the version text that a push answer reports; it is null until set.
 */
package kd.dcs.dcsplat.common.response;

/**
 * 推送结果：推送的版本号
 */
public class PushLadderResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
