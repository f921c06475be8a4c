/*
 * Request to start a build, naming the branch, product version, project id and build content
 * beside the common RequestBody fields.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 发起构建请求：分支、产品版本、项目id及构建内容
 */
public class BuildVersionRequest extends RequestBody {

    private String branch;

    private String buildVersion;

    private Long projectId;

    private String buildContent;

    /**
     * The no-arg constructor leaves every field unset, the common ones included.
     */
    public BuildVersionRequest() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    public BuildVersionRequest(RequestBody src) {
        // Only the inherited fields are copied; branch, buildVersion, projectId and buildContent
        // stay null and must be set afterwards.
        super(src);
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getBuildContent() {
        return buildContent;
    }

    public void setBuildContent(String buildContent) {
        this.buildContent = buildContent;
    }
}
