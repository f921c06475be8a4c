/*
 * Response view of one build artefact, gathering its build task number, patch name, version,
 * content and branch, the run result, scan and report status and result, creator, creation time
 * and source, plus the id and status of its release review report. All fields are nullable, with
 * plain accessors.
 */
package kd.dcs.dcsplat.common.response;

import java.util.Date;

/**
 * 制品信息：构建任务、补丁、版本、构建内容及结果、扫描与报告状态、评审报告
 */
public class BuildPatchVO {

    /**
     * Wrapper Long id, so a view that was never filled returns null rather than 0.
     */
    private Long id;

    private String buildTaskNumber;

    private String patchName;

    private String version;

    private String buildContent;

    private String buildBranch;

    private String runResult;

    private String scanStatus;

    /**
     * reportStatus and reportResult are separate from testReportStatus below; this class never
     * sets one from another, so each must be filled on its own.
     */
    private String reportStatus;

    private String reportResult;

    private String creator;

    /**
     * The Date reference is stored and returned without copying, so changing it through the getter
     * alters this view.
     */
    private Date createTime;

    /**
     * source is a free String; this class fixes no set of values.
     */
    private String source;

    /**
     * testReportId and testReportStatus hold the same pair that ReportHistory keeps as
     * testReportId and testreportStatus; mind the different capitalisation when mapping between
     * them.
     */
    private Long testReportId;

    private String testReportStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBuildTaskNumber() {
        return buildTaskNumber;
    }

    public void setBuildTaskNumber(String buildTaskNumber) {
        this.buildTaskNumber = buildTaskNumber;
    }

    public String getPatchName() {
        return patchName;
    }

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildContent() {
        return buildContent;
    }

    public void setBuildContent(String buildContent) {
        this.buildContent = buildContent;
    }

    public String getBuildBranch() {
        return buildBranch;
    }

    public void setBuildBranch(String buildBranch) {
        this.buildBranch = buildBranch;
    }

    public String getRunResult() {
        return runResult;
    }

    public void setRunResult(String runResult) {
        this.runResult = runResult;
    }

    public String getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(String scanStatus) {
        this.scanStatus = scanStatus;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getReportResult() {
        return reportResult;
    }

    public void setReportResult(String reportResult) {
        this.reportResult = reportResult;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getTestReportId() {
        return testReportId;
    }

    public void setTestReportId(Long testReportId) {
        this.testReportId = testReportId;
    }

    public String getTestReportStatus() {
        return testReportStatus;
    }

    public void setTestReportStatus(String testReportStatus) {
        this.testReportStatus = testReportStatus;
    }
}
