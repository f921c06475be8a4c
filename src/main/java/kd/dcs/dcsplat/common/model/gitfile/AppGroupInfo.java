/*
 * Holds one app group name as a plain property.
 */
package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 元数据所属的应用分组
 */
public class AppGroupInfo {

    private String appGroupName;

    public String getAppGroupName() {
        return appGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        this.appGroupName = appGroupName;
    }
}
