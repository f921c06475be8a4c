/*
 * Holds a repository metadata file together with its numeric version and its application group,
 * adding these two fields to what GitlabFile carries.
 */
package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库中的元数据文件：版本及应用分组
 */
public class MetaDataGitInfo extends GitlabFile {

    /**
     * Primitive long, so an instance whose version was never set reports 0 rather than null.
     */
    private long version;

    private AppGroupInfo appGroupInfo;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public AppGroupInfo getAppGroupInfo() {
        return appGroupInfo;
    }

    public void setAppGroupInfo(AppGroupInfo appGroupInfo) {
        this.appGroupInfo = appGroupInfo;
    }
}
