package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The column menu of the four screens: a stack of open columns over a fixed set of row lists.
 * A layout row per column: width, visible rows, number digits (more than 0: the rows' numbers
 * are shown), panel with border (1) or a plain box (0), centred labels (1), x and y (-1
 * centres), and the width of the right-hand part of a row (a row's number or, when its mode
 * params[3] is set, its detail goes there); 0 there means the screen draws the whole column in
 * drawOverlay and the menu draws none of it.
 * <p>
 * status() reports a key on the open column and the screen's update reads the menu as it was:
 * the column a confirm opens, and the close of a back, take effect at the next status() or
 * paint(), whichever comes first; so do the nextStep closes the screen asks for.
 */
public final class CommandMenu {
    private Vector[] columns;
    private int[][] layout;
    /** Column index open at each depth. */
    private int[] stack;
    /** Selected row of each column, kept while the column is closed. */
    private int[] rows;
    /** First visible row of each column. */
    private int[] tops;
    /** The column the last confirm opens, or -1. */
    private int opening = -1;
    /** The last key was back out of a column above the first. */
    private boolean closing;
    /** The column whose layout the fields width and visibleRows hold. */
    private int shown;
    /** setHeight was called for the column being painted. */
    private boolean heightSet;
    public int cursor;
    /** Columns to close at the next status(), which then reads no key and returns 0. */
    public int nextStep;
    public boolean wrap;
    /** Per depth: the column there acts on all its rows. */
    public boolean[] allTargets;
    /**
     * The painted column's place and size (panel width, and height in cellHeight). A screen may
     * change width and visibleRows between paints: they stay with the column last painted (the
     * first column before any paint).
     */
    public int originX;
    public int originY;
    public int width;
    /** While a row is painted: the width of its left part, icon and label. */
    public int cellWidth;
    public int cellHeight;
    public int visibleRows;
    public int rowHeight = Metrics.LINE_HEIGHT;
    /** Pixels of a row left out of its highlight bar. */
    public int rowGap;
    public int hPad = 3;
    public int vPad = 4;
    /** The y under the painted column's rows: its rows' details go below it. */
    public int separatorY;
    /** Kept for the screens that set it; the layout does not read it. */
    public int columnCount;
    /** A key did something since the screen last cleared it. */
    public boolean changed;
    /** The row being painted. */
    public int dragIndex;

    public CommandMenu(Vector[] columns, int[][] layout) {
        this.columns = columns;
        this.layout = layout;
        stack = new int[columns.length + 1];
        rows = new int[columns.length];
        tops = new int[columns.length];
        allTargets = new boolean[columns.length + 1];
        visibleRows = layout[0][1];
        width = layout[0][0];
    }

    /** Closes every column but the first; the rows each column had stay selected. */
    public final void reset() {
        cursor = 0;
        nextStep = 0;
        opening = -1;
        closing = false;
        stack[0] = 0;
        for (int i = 0; i < allTargets.length; i++) {
            allTargets[i] = false;
        }
    }

    /** which 0: the column open at depth; 1: its selected row. -1 past the open columns. */
    public final int get(int depth, byte which) {
        if (depth < 0 || depth > cursor) {
            return -1;
        }
        return which == 0 ? stack[depth] : rows[stack[depth]];
    }

    /** Selects row in column, open or not: a column opens at the row it had. */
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

    /**
     * For the column being painted (called from drawOverlay): its rows start at y h instead of
     * its layout's y, and the screen has drawn its background.
     */
    public final void setHeight(int h) {
        heightSet = true;
        originY = h;
        cellHeight = visibleRows * rowHeight + (vPad << 1);
        separatorY = h + vPad + visibleRows * rowHeight;
    }

    /** Opens the confirmed column and makes the closes that are due. */
    private void settle() {
        if (opening >= 0 && cursor + 1 < stack.length) {
            stack[++cursor] = opening;
            rows[opening] = RandomUtil.clamp(rows[opening], columns[opening].size() - 1);
        }
        opening = -1;
        int n = nextStep + (closing ? 1 : 0);
        closing = false;
        nextStep = 0;
        for (; n > 0 && cursor > 0; n--) {
            allTargets[cursor--] = false;
        }
    }

    /**
     * Reads the keys once: 0 nothing, 1 moved (up 2 and down 3), 2 confirmed (OK 6 or the left
     * soft key 0; a row whose kind is 0 or more opens that column), 3 backed out (the right soft
     * key 1; the first column stays open). A key that acted is used up; up and down that cannot
     * move are left to the screen.
     */
    public final int status() {
        boolean pending = nextStep > 0;
        settle();
        if (pending) {
            return 0;
        }
        int column = stack[cursor];
        int size = columns[column].size();
        int row = RandomUtil.clamp(rows[column], size - 1);
        rows[column] = row;
        int result = 0;
        if (Keys.isPressed(6) || Keys.isPressed(0)) {
            if (size > 0) {
                int kind = ((MenuEntry) columns[column].elementAt(row)).kind;
                opening = kind >= 0 && kind < columns.length ? kind : -1;
                result = 2;
            }
        } else if (Keys.isPressed(1)) {
            closing = cursor > 0;
            result = 3;
        } else if ((Keys.isPressed(2) || Keys.isPressed(3)) && size > 1) {
            int next = row + (Keys.isPressed(2) ? -1 : 1);
            if (wrap) {
                next = (next + size) % size;
            } else {
                next = RandomUtil.clamp(next, size - 1);
            }
            if (next != row) {
                rows[column] = next;
                result = 1;
            }
        }
        if (result != 0) {
            changed = true;
            Keys.reset();
        }
        return result;
    }

    /**
     * Draws each open column that scene.handleKey(depth) accepts, the first one first. For each:
     * scene.drawOverlay (true: the scene drew the column), the panel, then each visible row:
     * the highlight of the selected row, scene.handleDrop (true: the scene drew the row) or the
     * row's icon, label and number or detail, then scene.onDragDone with x after the row's
     * label; last scene.drawHover for the selected row when it has a detail (false: the detail
     * goes under separatorY when the scene set the column's height).
     */
    public final void paint(Scene scene, Graphics g) {
        settle();
        layout[shown][0] = width;
        layout[shown][1] = visibleRows;
        for (int depth = 0; depth <= cursor; depth++) {
            if (!scene.handleKey(depth)) {
                continue;
            }
            int column = stack[depth];
            int[] columnLayout = layout[column];
            width = columnLayout[0];
            visibleRows = columnLayout[1];
            heightSet = false;
            place(columnLayout);
            shown = column;
            if (scene.drawOverlay(g, depth) || columnLayout[7] == 0) {
                continue;
            }
            if (!heightSet) {
                place(columnLayout);
            }
            Vector items = columns[column];
            int size = items.size();
            int row = RandomUtil.clamp(rows[column], size - 1);
            int top = tops[column];
            if (row < top) {
                top = row;
            } else if (row >= top + visibleRows) {
                top = row - visibleRows + 1;
            }
            top = RandomUtil.clamp(top, size > visibleRows ? size - visibleRows : 0);
            tops[column] = top;
            if (!heightSet && width > 0) {
                Painter.fillPanel(g, originX, originY, width, cellHeight, columnLayout[3] == 1 ? 0 : 1);
                if (columnLayout[3] == 1) {
                    Painter.drawBorder(g, originX, originY, width, cellHeight, 0);
                }
            }
            int x = originX + hPad;
            int rowWidth = width - (hPad << 1);
            int y = originY + vPad;
            for (int i = top; i < size && i < top + visibleRows; i++, y += rowHeight) {
                MenuEntry entry = (MenuEntry) items.elementAt(i);
                dragIndex = i;
                if (i == row) {
                    g.setColor(depth == cursor ? 0xe8c070 : 0xe0d0a0);
                    g.fillRect(originX + 2, y + (rowGap >> 1), width - 4, rowHeight - rowGap);
                }
                cellWidth = Draw.textWidth(entry.label);
                if (entry.params[0] >= 0) {
                    cellWidth += GameData.sprite(entry.params[0]).width() + 2;
                }
                g.setColor(Draw.textColor);
                if (!scene.handleDrop(g, depth, entry, i, x, y)) {
                    drawRow(g, entry, columnLayout, x, y, rowWidth);
                }
                scene.onDragDone(g, depth, entry, x + cellWidth, y);
            }
            if (top > 0) {
                g.setColor(0x856d18);
                g.fillTriangle(originX + width - 10, originY + 6, originX + width - 6, originY + 2, originX + width - 2, originY + 6);
            }
            if (top + visibleRows < size) {
                int bottom = originY + cellHeight;
                g.setColor(0x856d18);
                g.fillTriangle(originX + width - 10, bottom - 6, originX + width - 6, bottom - 2, originX + width - 2, bottom - 6);
            }
            if (row >= 0 && row < size) {
                MenuEntry entry = (MenuEntry) items.elementAt(row);
                if (entry.detail != null && entry.detail.length() > 0 && !scene.drawHover(g, entry) && heightSet) {
                    g.setColor(Draw.textColor);
                    Draw.drawText(entry.detail, width, 0, (Metrics.SCREEN_H - separatorY - 12) / Metrics.LINE_HEIGHT,
                            g, originX, separatorY + 6, Metrics.FONT);
                }
            }
        }
    }

    /** The column's height from its rows, and x and y from the layout row (-1 centres). */
    private void place(int[] columnLayout) {
        cellHeight = visibleRows * rowHeight + (vPad << 1);
        originX = columnLayout[5] < 0 ? (Metrics.SCREEN_W - width) / 2 : columnLayout[5];
        originY = columnLayout[6] < 0 ? (Metrics.SCREEN_H - cellHeight) / 2 : columnLayout[6];
        separatorY = originY + vPad + visibleRows * rowHeight;
    }

    /** A row: icon, label (greyed for a kind below -1), and its number or detail on the right. */
    private void drawRow(Graphics g, MenuEntry entry, int[] columnLayout, int x, int y, int rowWidth) {
        int textY = y + ((rowHeight - Metrics.LINE_HEIGHT) >> 1);
        int labelX = x;
        if (columnLayout[4] == 1) {
            labelX = x + (rowWidth - Draw.textWidth(entry.label)) / 2;
        } else if (entry.params[0] >= 0) {
            Sprite icon = GameData.sprite(entry.params[0]);
            icon.draw(g, entry.params[1], x, y + ((rowHeight - icon.height()) >> 1));
            labelX = x + icon.width() + 2;
        }
        g.setColor(entry.kind < -1 ? 0x9a8a70 : entry.params[4] != 0 ? entry.params[4] : Draw.textColor);
        Draw.drawString(g, entry.label, labelX, textY, Metrics.FONT);
        int right = x + rowWidth;
        if (entry.params[3] != 0 && columnLayout[7] > 0 && entry.detail != null) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(right - columnLayout[7], y, columnLayout[7], rowHeight);
            g.setColor(Draw.textColor);
            Draw.drawText(entry.detail, 0, 0, 1, g, right - columnLayout[7], textY, Metrics.FONT);
            g.setClip(cx, cy, cw, ch);
        } else if (entry.params[2] != 0 && (columnLayout[2] > 0 || columnLayout[7] > 0)) {
            Painter.drawNumber(entry.params[2], false, 2, g, right, textY);
        }
    }
}
