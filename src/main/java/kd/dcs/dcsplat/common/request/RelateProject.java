/*
 * Request naming a single project id beside the common fields; the copying constructor leaves
 * projectId null.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 项目请求：项目id
 */
public class RelateProject extends RequestBody {

    private Long projectId;

    public RelateProject() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    public RelateProject(RequestBody src) {
        super(src);
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
