/*
 * Plain data holder for one check-out and check-in record of a metadata item, as parsed from the
 * server's list by DcsApiHelper.getCheckHistoryByProjectId. The check-out side and the check-in
 * side each keep a user email, a user name, a date and a branch, in matching fields. The class has
 * getters and setters only and no logic, so any rule about which fields are filled for which
 * status comes from the server's data.
 */
package kd.dcs.dcsplat.common.model;

import java.util.Date;

/**
 * 元数据签出记录：签出、签入的人员、时间及分支
 */
public class CheckOutHistory {

    private String number;

    /**
     * Status as text from the server; this class neither checks nor interprets its values.
     */
    private String checkStatus;

    /**
     * The cloud and app numbers are kept as separate texts, naming where the metadata item sits.
     */
    private String cloudNumber;

    private String appNumber;

    private String metaType;

    /**
     * The user is kept by email and by name; the two fields are filled independently and are not
     * kept in step by this class.
     */
    private String checkOutUserEmail;

    private String checkOutUserName;

    private Date checkOutDate;

    private String checkInUserEmail;

    private String checkInUserName;

    /**
     * Stays null until a value is set, just like the other object fields.
     */
    private Date checkInDate;

    /**
     * The check-out and check-in branches are held apart, so a record can name two different
     * branches.
     */
    private String checkOutBranch;

    private String checkInBranch;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getCheckOutUserEmail() {
        return checkOutUserEmail;
    }

    public void setCheckOutUserEmail(String checkOutUserEmail) {
        this.checkOutUserEmail = checkOutUserEmail;
    }

    public String getCheckOutUserName() {
        return checkOutUserName;
    }

    public void setCheckOutUserName(String checkOutUserName) {
        this.checkOutUserName = checkOutUserName;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public String getCheckInUserEmail() {
        return checkInUserEmail;
    }

    public void setCheckInUserEmail(String checkInUserEmail) {
        this.checkInUserEmail = checkInUserEmail;
    }

    public String getCheckInUserName() {
        return checkInUserName;
    }

    public void setCheckInUserName(String checkInUserName) {
        this.checkInUserName = checkInUserName;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public String getCheckOutBranch() {
        return checkOutBranch;
    }

    public void setCheckOutBranch(String checkOutBranch) {
        this.checkOutBranch = checkOutBranch;
    }

    public String getCheckInBranch() {
        return checkInBranch;
    }

    public void setCheckInBranch(String checkInBranch) {
        this.checkInBranch = checkInBranch;
    }
}
