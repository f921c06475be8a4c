/*
 * Carries one check item of a review report; every field is a nullable wrapper or String with
 * plain accessors.
 */
package kd.dcs.dcsplat.common.model.testreport;

/**
 * 评审报告检查项：检查项id、是否通过、说明、来源、检查内容及事件描述
 */
public class CheckPackageInfo {

    /**
     * Integer rather than int, so a missing check id stays null instead of becoming 0.
     */
    private Integer checkId;

    /**
     * The pass flag is a String, not a boolean, and this class does not fix which values count as
     * passed.
     */
    private String ispass;

    private String packagemark;

    private String source;

    private String checkcontent;

    private String eventdesc;

    public Integer getCheckId() {
        return checkId;
    }

    public void setCheckId(Integer checkId) {
        this.checkId = checkId;
    }

    public String getIspass() {
        return ispass;
    }

    public void setIspass(String ispass) {
        this.ispass = ispass;
    }

    public String getPackagemark() {
        return packagemark;
    }

    public void setPackagemark(String packagemark) {
        this.packagemark = packagemark;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCheckcontent() {
        return checkcontent;
    }

    public void setCheckcontent(String checkcontent) {
        this.checkcontent = checkcontent;
    }

    public String getEventdesc() {
        return eventdesc;
    }

    public void setEventdesc(String eventdesc) {
        this.eventdesc = eventdesc;
    }
}
