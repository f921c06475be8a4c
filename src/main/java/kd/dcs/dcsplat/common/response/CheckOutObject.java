/*
 * Describes one checked-out metadata item by project id, number, metadata type, cloud number and
 * application number.
 */
package kd.dcs.dcsplat.common.response;

/**
 * 已签出的元数据：项目id、编码、类型、所属云及应用
 */
public class CheckOutObject {

    private Long projectId;

    /**
     * The class defines no equals or hashCode, so two objects with the same values still compare
     * unequal and duplicate in hash sets.
     */
    private String number;

    /**
     * metaType is a String, so nothing here restricts it to MetaTypeEnum names.
     */
    private String metaType;

    private String cloudNumber;

    private String appNumber;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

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
}
