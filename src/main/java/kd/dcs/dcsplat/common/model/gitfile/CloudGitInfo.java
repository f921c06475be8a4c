/*
 * Top of the repository tree: one cloud with its apps as AppGitInfo, each of which holds its
 * files. The class is plain properties with no logic.
 */
package kd.dcs.dcsplat.common.model.gitfile;

import java.util.List;

/**
 * 仓库中的云：编码、名称及应用列表
 */
public class CloudGitInfo {

    /**
     * cloudNumber and number are separate fields, and this class does not keep them in step.
     */
    private String cloudNumber;

    private String number;

    private String name;

    /**
     * Null until it is set; the nested apps carry the file lists.
     */
    private List<AppGitInfo> appInfoList;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AppGitInfo> getAppInfoList() {
        return appInfoList;
    }

    public void setAppInfoList(List<AppGitInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }
}
