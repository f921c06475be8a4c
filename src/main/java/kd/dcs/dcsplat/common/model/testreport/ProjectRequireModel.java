/*
 * Models one project requirement row, with project number and name, requirement number and name,
 * status, creator, creation time, type, iteration and progress, all stored as Strings with plain
 * accessors.
 */
package kd.dcs.dcsplat.common.model.testreport;

/**
 * PCS项目需求
 */
public class ProjectRequireModel {

    private String projectNumber;

    private String projectName;

    /**
     * number and name describe the requirement itself, while projectNumber and projectName
     * identify the project it belongs to.
     */
    private String number;

    private String name;

    private String kdedStatusName;

    private String creator;

    /**
     * The creation time is a String, so sorting or comparing values depends on the text format the
     * producer uses.
     */
    private String createtime;

    private String typeName;

    private String iteration;

    /**
     * Progress is also a String, so any numeric meaning must be parsed by whoever reads it.
     */
    private String actualProgress;

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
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

    public String getKdedStatusName() {
        return kdedStatusName;
    }

    public void setKdedStatusName(String kdedStatusName) {
        this.kdedStatusName = kdedStatusName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getIteration() {
        return iteration;
    }

    public void setIteration(String iteration) {
        this.iteration = iteration;
    }

    public String getActualProgress() {
        return actualProgress;
    }

    public void setActualProgress(String actualProgress) {
        this.actualProgress = actualProgress;
    }
}
