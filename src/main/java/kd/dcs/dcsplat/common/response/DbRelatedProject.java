/*
 * Describes one project linked to a data center, with its id, name and deployment model.
 */
package kd.dcs.dcsplat.common.response;

/**
 * 数据中心关联的项目：项目id、名称及部署模式
 */
public class DbRelatedProject {

    private Long projectId;

    private String projectName;

    /**
     * deployModel is a free String; this class does not fix its values and allows null.
     */
    private String deployModel;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getDeployModel() {
        return deployModel;
    }

    public void setDeployModel(String deployModel) {
        this.deployModel = deployModel;
    }
}
