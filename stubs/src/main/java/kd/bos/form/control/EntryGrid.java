package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

/**
 * Stand-in for the host platform's grid of an entry (its key is the entry's key): the selected
 * rows, cell and hyperlink clicks, and the per-row packaging of operation columns.
 */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows; the focused one becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        record("selected rows " + Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /**
     * The body is empty in this stub, so the grid stays on the page it shows, unlike the
     * platform's grid, which moves to the given page.
     */
    public void setPageIndex(int pageIndex) {
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Stand-in only: the user clicks (or double-clicks) a cell; its row becomes current. */
    public void cellClick(int row, String fieldKey, boolean twice) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (CellClickListener listener : cellClickListeners) {
            if (twice) {
                listener.cellDoubleClick(new CellClickEvent(this, row, fieldKey));
            } else {
                listener.cellClick(new CellClickEvent(this, row, fieldKey));
            }
        }
    }

    /** Stand-in only: the user clicks a hyperlink cell; its row becomes current. */
    public void hyperLinkClick(int row, String fieldName) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** Stand-in only: the operation items a row shows, after the package listeners have seen them. */
    public List<OperationColItem> packageOperations(OperationColumn column, DynamicObject row) {
        List<OperationColItem> items = new ArrayList<>();
        column.getItems().forEach(key -> items.add(new OperationColItem(key)));
        for (PackageDataListener listener : packageDataListeners) {
            listener.packageData(new PackageDataEvent(column, row, items));
        }
        return items;
    }
}
