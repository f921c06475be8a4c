/*
 * Request to change a project's default branch, naming the branch and the project id beside the
 * common fields.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 切换项目默认分支请求：分支名称及项目id
 */
public class ModifyProjectBranchRequst extends RequestBody {

    private String branchName;

    private Long projectId;

    public ModifyProjectBranchRequst() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    public ModifyProjectBranchRequst(RequestBody src) {
        // Copies only the inherited fields; branchName and projectId stay null until set.
        super(src);
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
