/*
 * Partial build request that, unlike PartBuildParam, names the build content and product version
 * instead of a buildCode flag, plus the project id, branch and the metadata files to build.
 */
package kd.dcs.dcsplat.common.request;

import java.util.List;

import kd.dcs.dcsplat.common.model.MetaDataFileInfo;

/**
 * 部分构建请求：构建内容、产品版本、项目id、分支及构建文件
 */
public class PartBuildVersionParam extends RequestBody {

    /**
     * buildContent and buildVersion are free Strings with no checks here, matching the fields of
     * the same name in BuildVersionRequest.
     */
    private String buildContent;

    private String buildVersion;

    private Long projectId;

    private String branch;

    /**
     * Stored by reference and null until set; an empty list stays empty rather than being
     * replaced.
     */
    private List<MetaDataFileInfo> metadataFileInfoList;

    public String getBuildContent() {
        return buildContent;
    }

    public void setBuildContent(String buildContent) {
        this.buildContent = buildContent;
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
