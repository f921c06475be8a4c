/*
 * Request to push metadata files to a branch of a project's GitLab repository, carrying the
 * branch, the project id and the file list beside the common fields.
 */
package kd.dcs.dcsplat.common.request;

import java.util.List;

import kd.dcs.dcsplat.common.model.MetaDataFileInfo;

/**
 * 推送文件到GitLab请求：分支、项目id及构建文件
 */
public class PushMetaDataRequest extends RequestBody {

    private String branch;

    private Long projectId;

    /**
     * The caller's list is stored and returned by reference; a list that was never set stays null.
     */
    private List<MetaDataFileInfo> metadataFileInfoList;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public List<MetaDataFileInfo> getMetadataFileInfoList() {
        return metadataFileInfoList;
    }

    public void setMetadataFileInfoList(List<MetaDataFileInfo> metadataFileInfoList) {
        this.metadataFileInfoList = metadataFileInfoList;
    }
}
