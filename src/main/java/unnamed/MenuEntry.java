package unnamed;

/**
 * One row of a CommandMenu column. kind names the column that confirming the row opens; a
 * negative kind greys the row out. params: icon sprite, icon frame, number, mode, text colour.
 */
public final class MenuEntry {
    public String label;
    public String detail;
    public int kind;
    public int[] params = new int[5];
    /** Index into the screen's own list; -1 (a row standing for no item, such as unequip) until set. */
    public int refIndex = -1;

    public MenuEntry(String label, String detail, int kind) {
        this.label = label;
        this.detail = detail;
        this.kind = kind;
        params[0] = -1;
    }
}
