/*
 * One application inside the repository tree held by CloudGitInfo. It has number, name and path
 * fields, a loaded flag, and one list for each kind of file: metadata, scripts, SQL, business
 * rules and conversion rules. Each kind has its own list, so a file's kind is known from the list
 * it sits in. The class is plain properties with no logic.
 */
package kd.dcs.dcsplat.common.model.gitfile;

import java.util.List;

/**
 * 仓库中的应用：编码、名称、目录、是否已加载及其元数据、脚本、SQL、业务规则和转换规则
 */
public class AppGitInfo {

    /**
     * appNumber and number are two separate fields, and this class does not keep them in step.
     */
    private String appNumber;

    private String number;

    private String name;

    /**
     * load is a primitive boolean, so it reads false until it is set.
     */
    private boolean load;

    /**
     * The path of the app's own descriptor file, kept apart from the file lists.
     */
    private String appXmlPath;

    private List<MetaDataGitInfo> metaDataInfoList;

    private List<KscGitInfo> kscInfoList;

    private List<SqlGitInfo> sqlInfoList;

    /**
     * BurGitInfo and CrGitInfo extend MetaDataGitInfo without adding fields, so only the separate
     * lists tell business rules and conversion rules apart from plain metadata.
     */
    private List<BurGitInfo> burInfoList;

    private List<CrGitInfo> crInfoList;

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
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

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public String getAppXmlPath() {
        return appXmlPath;
    }

    public void setAppXmlPath(String appXmlPath) {
        this.appXmlPath = appXmlPath;
    }

    public List<MetaDataGitInfo> getMetaDataInfoList() {
        return metaDataInfoList;
    }

    public void setMetaDataInfoList(List<MetaDataGitInfo> metaDataInfoList) {
        this.metaDataInfoList = metaDataInfoList;
    }

    public List<KscGitInfo> getKscInfoList() {
        return kscInfoList;
    }

    public void setKscInfoList(List<KscGitInfo> kscInfoList) {
        this.kscInfoList = kscInfoList;
    }

    public List<SqlGitInfo> getSqlInfoList() {
        return sqlInfoList;
    }

    public void setSqlInfoList(List<SqlGitInfo> sqlInfoList) {
        this.sqlInfoList = sqlInfoList;
    }

    public List<BurGitInfo> getBurInfoList() {
        return burInfoList;
    }

    public void setBurInfoList(List<BurGitInfo> burInfoList) {
        this.burInfoList = burInfoList;
    }

    public List<CrGitInfo> getCrInfoList() {
        return crInfoList;
    }

    public void setCrInfoList(List<CrGitInfo> crInfoList) {
        this.crInfoList = crInfoList;
    }
}
