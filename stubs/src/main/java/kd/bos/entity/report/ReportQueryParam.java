package kd.bos.entity.report;

/** Stand-in for the host platform's parameters of a report query: the filter the user set. */
public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
