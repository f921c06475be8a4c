/*
 * Request to push one artefact, given by build id and project id, to the environment whose domain
 * is given in pushDomain.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 推送天梯或私有云请求：制品id、项目id及推送的环境域名
 */
public class PushLadder extends RequestBody {

    private Long buildId;

    private Long projectId;

    /**
     * A field separate from the inherited domain; the copy constructor fills only the inherited
     * one, leaving pushDomain null.
     */
    private String pushDomain;

    public PushLadder() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    public PushLadder(RequestBody src) {
        super(src);
    }

    public Long getBuildId() {
        return buildId;
    }

    public void setBuildId(Long buildId) {
        this.buildId = buildId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getPushDomain() {
        return pushDomain;
    }

    public void setPushDomain(String pushDomain) {
        this.pushDomain = pushDomain;
    }
}
