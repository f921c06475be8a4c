/*
 * A plain data holder for one record of pushing a patch to a private cloud, filled and read only
 * through its getters and setters. No field is checked or defaulted, so every getter returns null
 * until it is set. PublicPushRecord extends it with the public-cloud fields.
 */
package kd.dcs.dcsplat.common.response;

import java.util.Date;

/**
 * 私有云推送记录
 */
public class PrivatePushRecord {

    private Long id;

    private String patchName;

    private String version;

    private String customerName;

    /**
     * Free text; no set of values is enforced here.
     */
    private String pushStatus;

    private String pushUser;

    /**
     * Stored and returned as the same Date object, so changing that Date later also changes the
     * record.
     */
    private Date pushTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPatchName() {
        return patchName;
    }

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }

    public String getPushUser() {
        return pushUser;
    }

    public void setPushUser(String pushUser) {
        this.pushUser = pushUser;
    }

    public Date getPushTime() {
        return pushTime;
    }

    public void setPushTime(Date pushTime) {
        this.pushTime = pushTime;
    }
}
