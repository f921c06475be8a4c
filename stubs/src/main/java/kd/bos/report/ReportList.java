package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the host platform's report list: the grid that shows the rows of a report query,
 * and the hyperlink cells the user clicks.
 */
public class ReportList extends Control {

    private final ReportListModel reportModel = new ReportListModel();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Stand-in only: shows the data set's rows (none for no data set), each row its values by field name. */
    public void setData(DataSet dataSet) {
        List<DynamicObject> rows = reportModel.getRows();
        rows.clear();
        if (dataSet != null) {
            try (dataSet) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Field field : dataSet.getRowMeta().getFields()) {
                        values.put(field.getName(), row.get(field.getName()));
                    }
                    rows.add(new DynamicObject(getKey(), values));
                }
            }
        }
        record(rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            record("[" + i + "] " + rows.get(i));
        }
    }

    /** Stand-in only: the user clicks a hyperlink cell of a row. */
    public void hyperLinkClick(int row, String fieldName) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
