/*
 * Holds the position and size of one layout cell, built either around an item size with padding or
 * around a text label with width, height and margin. Both forms carry column, row and span, and
 * kind records which constructor was used; only the label can change afterwards.
 */
package app.ui.layout;

import com.codename1.ui.geom.Dimension;

class CellSpec {

    private Dimension item;
    // 0 for a cell built from an item, 1 for a cell built from a label
    private int kind = 0;
    private float padding;
    private String label;
    private float width;
    private float height;
    private float margin;
    private int column;
    private int row;
    private int span;

    public int getColumn() {
        return column;
    }

    public float getMargin() {
        return margin;
    }

    public int getSpan() {
        return span;
    }

    public Dimension getItem() {
        return item;
    }

    public float getPadding() {
        return padding;
    }

    public String getLabel() {
        return label;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getKind() {
        return kind;
    }

    public int getRow() {
        return row;
    }

    /**
     * Item form: label stays null, width, height and margin stay 0, and kind is left at 0.
     */
    protected CellSpec(Dimension item, float padding, int column, int row, int span) {
        this.item = item;
        this.padding = padding;
        this.column = column;
        this.row = row;
        this.span = span;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Label form: item stays null and padding stays 0.
     */
    protected CellSpec(String label, float width, float height, float margin, int column, int row, int span) {
        this.kind = 1;
        this.label = label;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.column = column;
        this.row = row;
        this.span = span;
    }
}
