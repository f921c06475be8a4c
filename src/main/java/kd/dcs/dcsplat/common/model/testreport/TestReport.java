/*
 * Aggregates a release review report: its own id, the project and build result it belongs to, a
 * status and remark, and three lists for requirement rows, check items and the operation history.
 */
package kd.dcs.dcsplat.common.model.testreport;

import java.util.List;

/**
 * 制品发布评审报告：状态、备注、需求清单、检查项及操作记录
 */
public class TestReport {

    private Long id;

    private Long projectId;

    private Long buildResultId;

    private String status;

    private String remark;

    /**
     * The list setters store the caller's list reference and the getters return it directly, so
     * edits through either side change this report; a list that was never set stays null, not
     * empty.
     */
    private List<CheckInfo> checkList;

    private List<CheckPackageInfo> checkPackageList;

    /**
     * Holds ModifyRecord entries; TestReportRequest carries one more ModifyRecord separately
     * alongside the report.
     */
    private List<ModifyRecord> modifyHistoryList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getBuildResultId() {
        return buildResultId;
    }

    public void setBuildResultId(Long buildResultId) {
        this.buildResultId = buildResultId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<CheckInfo> getCheckList() {
        return checkList;
    }

    public void setCheckList(List<CheckInfo> checkList) {
        this.checkList = checkList;
    }

    public List<CheckPackageInfo> getCheckPackageList() {
        return checkPackageList;
    }

    public void setCheckPackageList(List<CheckPackageInfo> checkPackageList) {
        this.checkPackageList = checkPackageList;
    }

    public List<ModifyRecord> getModifyHistoryList() {
        return modifyHistoryList;
    }

    public void setModifyHistoryList(List<ModifyRecord> modifyHistoryList) {
        this.modifyHistoryList = modifyHistoryList;
    }
}
