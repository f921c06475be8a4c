/*
 * Holds a build file's cloud, its app and its path within the repository, as three plain text
 * properties.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 构建文件信息：云编码、应用编码及仓库内相对路径
 */
public class MetaDataFileInfo {

    /**
     * The cloud and app are kept as text, and nothing here validates them.
     */
    private String cloudName;

    private String appName;

    private String fileName;

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
