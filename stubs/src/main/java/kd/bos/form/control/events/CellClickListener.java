package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of grid cell clicks. */
public interface CellClickListener {

    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
