package kd.bos.form.builder;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

/** Stand-in for the host platform's builder of row colours in a grid. */
public class ListRowStyleBuilder {

    private int[] rows = new int[0];
    private String foreColor;
    private String backColor;

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /**
     * This is empty in this stub, unlike the platform's builder. The colours reach the grid only
     * through invokeControlMethod.
     */
    public void buildStyle() {
    }

    public void build() {
    }

    /** Sends the colours of the rows to the grid. */
    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowStyle", Arrays.toString(rows), foreColor, backColor);
    }
}
