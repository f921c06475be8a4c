/*
 * Request to change a review report's status, naming the report id and the operation together with
 * its person, time and description.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 修改评审报告状态请求：报告id、操作、操作人、时间及说明
 */
public class TestReportStatusRequest extends RequestBody {

    private Long reportId;

    /**
     * Apart from reportId these fields match those of ModifyRecord minus source, so the request
     * carries one operation record in flat form.
     */
    private String operationname;

    private String modifyperson;

    /**
     * The date is a String, and no format is checked.
     */
    private String modifydate;

    private String desc;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getOperationname() {
        return operationname;
    }

    public void setOperationname(String operationname) {
        this.operationname = operationname;
    }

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
