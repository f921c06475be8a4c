package kd.bos.form.field;

/** Stand-in for the host platform's date range: two date fields, whose keys the form registry gives. */
public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    /** Stand-in only: from the form registry. */
    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    /** Stand-in only: from the form registry. */
    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
