package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The column menu of the four screens: a stack of open columns over a fixed set of row lists.
 * A layout row per column: width, visible rows, number digits, panel (1) or none (0), centred
 * labels (1), x and y (-1 centres), and the width kept for the right-hand part of a row.
 */
public final class CommandMenu {
    private Vector[] columns;
    private int[][] layout;
    /** Column index open at each depth. */
    private int[] stack;
    /** Selected row of each column. */
    private int[] rows;
    public int cursor;
    public int nextStep;
    public boolean wrap;
    public boolean[] allTargets;
    public int originX;
    public int originY;
    public int width;
    public int cellWidth;
    public int cellHeight;
    public int visibleRows;
    public int rowHeight = Metrics.LINE_HEIGHT;
    public int rowGap;
    public int hPad = 8;
    public int vPad = 6;
    public int separatorY;
    public int columnCount;
    public boolean changed;
    public int dragIndex;

    public CommandMenu(Vector[] columns, int[][] layout) {
        this.columns = columns;
        this.layout = layout;
        stack = new int[columns.length + 1];
        rows = new int[columns.length];
        allTargets = new boolean[columns.length + 1];
        visibleRows = layout[0][1];
        width = layout[0][0];
    }

    /** Closes every column but the first, which opens at row 0. */
    public final void reset() {
        cursor = 0;
        nextStep = 0;
        stack[0] = 0;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = 0;
        }
        for (int i = 0; i < allTargets.length; i++) {
            allTargets[i] = false;
        }
    }

    /** which 0: the column open at depth; 1: its selected row. */
    public final int get(int depth, byte which) {
        if (depth < 0 || depth > cursor) {
            return -1;
        }
        return which == 0 ? stack[depth] : rows[stack[depth]];
    }

    public final void set(int column, int row) {
        rows[column] = row;
    }

    public final MenuEntry itemAt(int depth) {
        if (depth < 0 || depth > cursor) {
            return null;
        }
        Vector items = columns[stack[depth]];
        int row = rows[stack[depth]];
        return row >= 0 && row < items.size() ? (MenuEntry) items.elementAt(row) : null;
    }

    public final Vector getItems(int depth) {
        return columns[stack[depth]];
    }

    public final void setHeight(int h) {
    }

    /** Reads the keys once: 0 nothing, 1 moved, 2 confirmed, 3 backed out. */
    public final int status() {
        return 0;
    }

    public final void paint(Scene scene, Graphics g) {
    }
}
