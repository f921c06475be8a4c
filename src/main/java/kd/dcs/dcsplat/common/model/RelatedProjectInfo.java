/*
 * Plain holder for a collaborative project linked to this data center. It carries the project's
 * own fields along with nested lists of members (MemberInfo) and linked PCS projects
 * (LinkPcsInfo). Every field is a simple property with no logic or checks, so empty or null lists
 * and unknown status texts pass through as they are. The limitClouds field is an untyped list of
 * string maps, so code reading it must know its keys from the server's data.
 */
package kd.dcs.dcsplat.common.model;

import java.util.List;
import java.util.Map;

/**
 * 已关联的协同项目：项目信息、仓库、管控范围、分支、成员及PCS项目
 */
public class RelatedProjectInfo {

    /**
     * id and projectId are separate Longs, and this class does not relate one to the other.
     */
    private Long id;

    private Long projectId;

    private String projectNumber;

    private String projectName;

    private String projectType;

    /**
     * Deployment model, held as text.
     */
    private String deployModel;

    private String isvCode;

    /**
     * Link status and last build result are held as text from the server; neither is interpreted
     * here.
     */
    private String linkStatus;

    private String lastBuildResult;

    private String warehouseUrl;

    /**
     * The control scope is held as text next to limitClouds; the class does not tie the two
     * together.
     */
    private String controlScope;

    /**
     * Each entry is a map from string keys to string values; the keys are not fixed by this class,
     * and the list is null until set.
     */
    private List<Map<String, String>> limitClouds;

    private String branchName;

    /**
     * Both nested lists are null until set, so readers should check before iterating.
     */
    private List<MemberInfo> memberInfoList;

    private List<LinkPcsInfo> linkPcsInfoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getDeployModel() {
        return deployModel;
    }

    public void setDeployModel(String deployModel) {
        this.deployModel = deployModel;
    }

    public String getIsvCode() {
        return isvCode;
    }

    public void setIsvCode(String isvCode) {
        this.isvCode = isvCode;
    }

    public String getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(String linkStatus) {
        this.linkStatus = linkStatus;
    }

    public String getLastBuildResult() {
        return lastBuildResult;
    }

    public void setLastBuildResult(String lastBuildResult) {
        this.lastBuildResult = lastBuildResult;
    }

    public String getWarehouseUrl() {
        return warehouseUrl;
    }

    public void setWarehouseUrl(String warehouseUrl) {
        this.warehouseUrl = warehouseUrl;
    }

    public String getControlScope() {
        return controlScope;
    }

    public void setControlScope(String controlScope) {
        this.controlScope = controlScope;
    }

    public List<Map<String, String>> getLimitClouds() {
        return limitClouds;
    }

    public void setLimitClouds(List<Map<String, String>> limitClouds) {
        this.limitClouds = limitClouds;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public List<MemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public List<LinkPcsInfo> getLinkPcsInfoList() {
        return linkPcsInfoList;
    }

    public void setLinkPcsInfoList(List<LinkPcsInfo> linkPcsInfoList) {
        this.linkPcsInfoList = linkPcsInfoList;
    }
}
