/*
 * Plain holder for the id and name of a PCS project linked to a project.
 */
package kd.dcs.dcsplat.common.model;

/**
 * 项目关联的PCS项目
 */
public class LinkPcsInfo {

    /**
     * The PCS project id is held as text here, whereas getProjectRequireList takes PCS project ids
     * as Longs, so callers must convert.
     */
    private String pcsProjectId;

    private String pcsProjectName;

    public String getPcsProjectId() {
        return pcsProjectId;
    }

    public void setPcsProjectId(String pcsProjectId) {
        this.pcsProjectId = pcsProjectId;
    }

    public String getPcsProjectName() {
        return pcsProjectName;
    }

    public void setPcsProjectName(String pcsProjectName) {
        this.pcsProjectName = pcsProjectName;
    }
}
