/*
 * Request to force check-in of a checked-out metadata item, identified by project id plus the
 * item's application, number, cloud and metadata type.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 强制签入请求：项目id及签出元数据的应用、编码、云和类型
 */
public class CheckOutRequest extends RequestBody {

    private Long projectId;

    /**
     * The three checkOut Strings and metadataType together name the item; none of them is checked
     * or defaulted here.
     */
    private String checkOutAppNumber;

    private String checkOutNumber;

    private String checkOutCloudNumber;

    /**
     * metadataType is a plain String, so nothing in this class limits it to the names of
     * MetaTypeEnum.
     */
    private String metadataType;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getCheckOutAppNumber() {
        return checkOutAppNumber;
    }

    public void setCheckOutAppNumber(String checkOutAppNumber) {
        this.checkOutAppNumber = checkOutAppNumber;
    }

    public String getCheckOutNumber() {
        return checkOutNumber;
    }

    public void setCheckOutNumber(String checkOutNumber) {
        this.checkOutNumber = checkOutNumber;
    }

    public String getCheckOutCloudNumber() {
        return checkOutCloudNumber;
    }

    public void setCheckOutCloudNumber(String checkOutCloudNumber) {
        this.checkOutCloudNumber = checkOutCloudNumber;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }
}
