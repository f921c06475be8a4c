/*
 * Records one operation on a review report, giving who did it, when, what, from where and why, all
 * as nullable Strings.
 */
package kd.dcs.dcsplat.common.model.testreport;

/**
 * 评审报告操作记录：操作人、时间、操作、来源及说明
 */
public class ModifyRecord {

    private String modifyperson;

    /**
     * The date is kept as a String; no format is enforced here.
     */
    private String modifydate;

    private String operationname;

    private String source;

    /**
     * Free text explaining the operation.
     */
    private String desc;

    public String getModifyperson() {
        return modifyperson;
    }

    public void setModifyperson(String modifyperson) {
        this.modifyperson = modifyperson;
    }

    public String getModifydate() {
        return modifydate;
    }

    public void setModifydate(String modifydate) {
        this.modifydate = modifydate;
    }

    public String getOperationname() {
        return operationname;
    }

    public void setOperationname(String operationname) {
        this.operationname = operationname;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
