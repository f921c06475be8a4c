/*
 * Request for a partial build, giving the project and branch, the metadata files to build, and
 * whether code is built too.
 */
package kd.dcs.dcsplat.common.request;

import java.util.List;

import kd.dcs.dcsplat.common.model.MetaDataFileInfo;

/**
 * 部分构建请求：是否构建代码、项目id、分支及构建文件
 */
public class PartBuildParam extends RequestBody {

    /**
     * Boolean wrapper, so besides true and false the flag is null when never set; unboxing it to a
     * boolean would then throw NullPointerException.
     */
    private Boolean buildCode;

    private Long projectId;

    private String branch;

    /**
     * The list reference is stored and returned as is.
     */
    private List<MetaDataFileInfo> metadataFileInfoList;

    public Boolean getBuildCode() {
        return buildCode;
    }

    public void setBuildCode(Boolean buildCode) {
        this.buildCode = buildCode;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public List<MetaDataFileInfo> getMetadataFileInfoList() {
        return metadataFileInfoList;
    }

    public void setMetadataFileInfoList(List<MetaDataFileInfo> metadataFileInfoList) {
        this.metadataFileInfoList = metadataFileInfoList;
    }
}
