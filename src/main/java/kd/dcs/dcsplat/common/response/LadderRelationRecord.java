/*
 * Describes one tenant environment related to a project, giving its domain, creation time, project
 * name and number, and environment type.
 */
package kd.dcs.dcsplat.common.response;

/**
 * 项目关联的租户环境：域名、创建时间、项目及环境类型
 */
public class LadderRelationRecord {

    private String domain;

    /**
     * The creation time is a String here, unlike the Date fields of BuildPatchVO and
     * ReportHistory, so no parsing happens in this class.
     */
    private String createTime;

    private String projectName;

    private String projectNo;

    /**
     * envType is an unconstrained String, null until set.
     */
    private String envType;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectNo() {
        return projectNo;
    }

    public void setProjectNo(String projectNo) {
        this.projectNo = projectNo;
    }

    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }
}
