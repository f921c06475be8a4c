/*
 * Pairs a past build artefact, with its build task, patch name, version, creation time and
 * creator, with the status and id of its release review report.
 */
package kd.dcs.dcsplat.common.model.testreport;

import java.util.Date;

/**
 * 历史制品及其发布评审报告
 */
public class ReportHistory {

    private String buildtask;

    private String patchname;

    private String version;

    /**
     * Unlike the String times in the other report models, createtime is a java.util.Date; the
     * reference is stored and returned as is, so changing it through the getter changes this
     * object.
     */
    private Date createtime;

    private String testreportStatus;

    /**
     * Wrapper Long, so an artefact without a review report can carry a null id.
     */
    private Long testReportId;

    /**
     * Also a wrapper Long, null until set.
     */
    private Long buildResultId;

    private String creator;

    public String getBuildtask() {
        return buildtask;
    }

    public void setBuildtask(String buildtask) {
        this.buildtask = buildtask;
    }

    public String getPatchname() {
        return patchname;
    }

    public void setPatchname(String patchname) {
        this.patchname = patchname;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getTestreportStatus() {
        return testreportStatus;
    }

    public void setTestreportStatus(String testreportStatus) {
        this.testreportStatus = testreportStatus;
    }

    public Long getTestReportId() {
        return testReportId;
    }

    public void setTestReportId(Long testReportId) {
        this.testReportId = testReportId;
    }

    public Long getBuildResultId() {
        return buildResultId;
    }

    public void setBuildResultId(Long buildResultId) {
        this.buildResultId = buildResultId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
