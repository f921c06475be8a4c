/*
 * Carries one requirement row of a review report as plain Strings with getters and setters and no
 * checks, so any field may be null.
 */
package kd.dcs.dcsplat.common.model.testreport;

/**
 * 评审报告需求清单行：需求编码、标题、类型、添加人、添加时间、备注及来源
 */
public class CheckInfo {

    private String requirecode;

    private String requirename;

    private String requiretype;

    private String addperson;

    /**
     * The add time is kept as a String, so its format is whatever the producer writes; nothing
     * here parses or validates it.
     */
    private String addtime;

    private String requireremark;

    /**
     * Data source of the row; this class fixes no set of allowed values.
     */
    private String datasource;

    public String getRequirecode() {
        return requirecode;
    }

    public void setRequirecode(String requirecode) {
        this.requirecode = requirecode;
    }

    public String getRequirename() {
        return requirename;
    }

    public void setRequirename(String requirename) {
        this.requirename = requirename;
    }

    public String getRequiretype() {
        return requiretype;
    }

    public void setRequiretype(String requiretype) {
        this.requiretype = requiretype;
    }

    public String getAddperson() {
        return addperson;
    }

    public void setAddperson(String addperson) {
        this.addperson = addperson;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getRequireremark() {
        return requireremark;
    }

    public void setRequireremark(String requireremark) {
        this.requireremark = requireremark;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }
}
