package kd.dcs.dcsplat.common.model;

/**
 * 转换规则信息：规则id、编码、版本及所属应用
 */
public class CrDataInfo {

    private String id;

    private String number;

    private long version;

    private String bizAppId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }
}
