/*
 * Lists the metadata kinds a repository file can have.
 */
package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库文件的元数据类型
 */
public enum MetaTypeEnum {
    METADATA, CLOUD, APP, KSC, SQL, BUR, CR;

    /**
     * Returns the constant's own name, so KSC yields "KSC".
     */
    public String getMetaType() {
        return name();
    }
}
