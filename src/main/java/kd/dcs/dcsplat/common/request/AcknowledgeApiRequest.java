/*
 * Request that identifies one recheck record to acknowledge by project id and review id, on top of
 * the common RequestBody fields; both ids may be null.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 已知晓复检记录请求：项目id及复检记录id
 */
public class AcknowledgeApiRequest extends RequestBody {

    private Long projectId;

    private Long reviewId;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getReviewId() {
        return reviewId;
    }

    public void setReviewId(Long reviewId) {
        this.reviewId = reviewId;
    }
}
