/*
 * Filter made of one cloud number and the app numbers under it, as plain properties.
 */
package kd.dcs.dcsplat.common.model;

import java.util.List;

/**
 * 过滤条件：云编码及应用编码
 */
public class FilterCloudApp {

    private String cloudNumber;

    /**
     * One cloud can carry several app numbers; the list is null until it is set.
     */
    private List<String> appNumber;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public List<String> getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(List<String> appNumber) {
        this.appNumber = appNumber;
    }
}
