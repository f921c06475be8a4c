package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's model of a report list: the rows the last query showed. */
public class ReportListModel {

    private final List<DynamicObject> rows = new ArrayList<>();

    /** The row at this index, or null when the list has none there. */
    public DynamicObject getRowData(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** Stand-in only: the rows shown. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
