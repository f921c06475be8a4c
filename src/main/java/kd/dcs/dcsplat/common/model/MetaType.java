package kd.dcs.dcsplat.common.model;

/**
 * 待推送的元数据：所属云、应用、文件编码及应用id
 */
public class MetaType {

    private String cloudNumber;

    private String appNumber;

    private String number;

    private String appId;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
