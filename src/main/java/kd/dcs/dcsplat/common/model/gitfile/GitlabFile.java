/*
 * Describes one file in the repository: id, number and name, the cloud and app it belongs to, its
 * relative and full paths, its metadata type, and its language files. Language files are
 * GitlabFile objects too, so one file can nest others through langFileList. The class is plain
 * properties with no logic, so nothing here derives one path from the other or checks that the
 * cloud and app match the path.
 */
package kd.dcs.dcsplat.common.model.gitfile;

import java.util.List;

/**
 * 仓库文件：编码、名称、所属云和应用、路径、元数据类型及语言文件
 */
public class GitlabFile {

    private String id;

    private String number;

    private String name;

    private String cloudNumber;

    private String appNumber;

    /**
     * The relative and full paths are stored independently; neither is computed from the other.
     */
    private String relativeFileName;

    private String fullFileName;

    /**
     * The type is held as a MetaTypeEnum value, not as text.
     */
    private MetaTypeEnum metaType;

    /**
     * Each language file is itself a GitlabFile, so it can carry its own langFileList; the list is
     * null until set.
     */
    private List<GitlabFile> langFileList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getRelativeFileName() {
        return relativeFileName;
    }

    public void setRelativeFileName(String relativeFileName) {
        this.relativeFileName = relativeFileName;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    public MetaTypeEnum getMetaType() {
        return metaType;
    }

    public void setMetaType(MetaTypeEnum metaType) {
        this.metaType = metaType;
    }

    public List<GitlabFile> getLangFileList() {
        return langFileList;
    }

    public void setLangFileList(List<GitlabFile> langFileList) {
        this.langFileList = langFileList;
    }
}
