package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import stub.runner.Runner;

/**
 * Stand-in for the host platform's report view: a form whose registry entry names its query
 * plugin ("query") and the fields of its filter container ("filters", e.g. "bizappfilter.id" for
 * column "bizappfilter"). When it opens, the plugins preset the filter columns; a query builds the
 * filter from the columns that hold values (one value as itself, several as a list), runs the query
 * plugin and shows the rows in the report list.
 */
public class ReportView extends FormView implements IReportView {

    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(Runner runner, FormView parent, FormShowParameter parameter, JSONObject form) {
        super(runner, parent, parameter, form);
        JSONArray filters = getDefinition().getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            FilterColumn column = new FilterColumn(filters.getString(i));
            columns.put(column.getKey(), column);
        }
    }

    /** Stand-in only: the events of opening the form, then the filter container's init. */
    @Override
    public void open() {
        super.open();
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, columns);
        reportPlugins().forEach(plugin -> plugin.initFilterContainer(event, queryParam));
        columns.values().stream().filter(column -> !column.getValues().isEmpty())
            .forEach(column -> record("filter " + column.getKey() + " = " + column.getValues()));
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> found = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                found.add((AbstractReportFormPlugin) plugin);
            }
        }
        return found;
    }

    /** Stand-in only: the user sets the values of a filter column (none: clears it). */
    public void setFilter(String key, List<Object> values) {
        FilterColumn column = columns.get(key);
        if (column == null) {
            throw new IllegalArgumentException("the report has no filter " + key);
        }
        column.setValues(values);
        record("filter " + key + " = " + values);
    }

    /** Stand-in only: the user runs the query; a failure shows as an error. */
    public void query() {
        FilterInfo filter = new FilterInfo();
        for (FilterColumn column : columns.values()) {
            List<Object> values = column.getValues();
            if (!values.isEmpty()) {
                filter.addFilterItem(column.getFieldName(), values.size() == 1 ? values.get(0) : new ArrayList<>(values));
            }
        }
        queryParam.setFilter(filter);
        reportPlugins().forEach(plugin -> plugin.beforeQuery(queryParam));
        AbstractReportListDataPlugin queryPlugin = (AbstractReportListDataPlugin) newInstance(getDefinition().getString("query"));
        try {
            getReportList().setData(queryPlugin.query(queryParam, null));
        } catch (Throwable t) {
            showErrorNotification(String.valueOf(t));
        }
    }

    public ReportList getReportList() {
        for (Control control : getControls().values()) {
            if (control instanceof ReportList) {
                return (ReportList) control;
            }
        }
        throw new IllegalStateException("the report form has no report list");
    }
}
