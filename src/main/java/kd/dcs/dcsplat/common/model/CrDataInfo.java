/*
 * Plain holder for a conversion rule's id, number, version, owning app id and modifier id, with
 * getters and setters and no logic.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 转换规则信息：规则id、编码、版本、所属应用及修改人
 */
public class CrDataInfo {

    private String id;

    private String number;

    /**
     * version is a primitive long, so it reads 0 when never set, while the String fields stay
     * null.
     */
    private long version;

    private String bizAppId;

    /**
     * The modifier is kept as an id text, not as a name.
     */
    private String modifierId;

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

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }
}
