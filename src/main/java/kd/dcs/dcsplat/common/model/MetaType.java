/*
 * Plain holder for one metadata item to be pushed. It is placed by cloud, app and file number and
 * by app id, and carries its id, name, version, modify time, modifier and light-extension flag.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 待推送的元数据：所属云、应用、文件编码及应用id，以及元数据id、名称、版本、修改时间、修改人和轻扩展标识
 */
public class MetaType {

    private String cloudNumber;

    private String appNumber;

    private String number;

    /**
     * The app is held both as a number and as an id; the class does not keep the two in step.
     */
    private String appId;

    private String id;

    private String name;

    /**
     * Version and modify date are held as text and never parsed, so whatever format the source
     * gives passes through unchanged.
     */
    private String version;

    private String modifyDate;

    private String modifier;

    /**
     * The light-extension flag is text, not a boolean, so its accepted values are not fixed by
     * this class.
     */
    private String bizObjExt;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getBizObjExt() {
        return bizObjExt;
    }

    public void setBizObjExt(String bizObjExt) {
        this.bizObjExt = bizObjExt;
    }
}
