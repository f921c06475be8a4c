/*
 * Plain holder for one project member: email, check status, role, name and review-report
 * permission, all held as text with no logic. RelatedProjectInfo keeps a list of these.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 项目成员信息：邮箱、审核状态、角色、姓名及评审报告权限
 */
public class MemberInfo {

    /**
     * The member is identified by email; nothing here enforces that it is unique within a list.
     */
    private String memberEMail;

    /**
     * Check status as text from the server; its values are not interpreted here.
     */
    private String userCheckStatus;

    private String userRole;

    private String memberName;

    /**
     * The review-report permission is also plain text, so any rule about which values allow what
     * lives outside this class.
     */
    private String testRptPermission;

    public String getMemberEMail() {
        return memberEMail;
    }

    public void setMemberEMail(String memberEMail) {
        this.memberEMail = memberEMail;
    }

    public String getUserCheckStatus() {
        return userCheckStatus;
    }

    public void setUserCheckStatus(String userCheckStatus) {
        this.userCheckStatus = userCheckStatus;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getTestRptPermission() {
        return testRptPermission;
    }

    public void setTestRptPermission(String testRptPermission) {
        this.testRptPermission = testRptPermission;
    }
}
