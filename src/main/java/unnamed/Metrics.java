package unnamed;

/**
 * Screen and font figures. The game is laid out for a 320 x 240 screen.
 */
public final class Metrics {
    public static final int SCREEN_W = 320;
    public static final int SCREEN_H = 240;
    public static final int CANVAS_WIDTH = SCREEN_W;
    public static final int CANVAS_HEIGHT = SCREEN_H;
    /** true: text is drawn with the game's font (Font.SIZE_LARGE). */
    public static final boolean FONT = true;
    public static final int FONT_W = 16;
    public static final int FONT_H = 16;
    public static final int CHAR_W = 16;
    public static final int LINE_HEIGHT = 18;
    public static final int ROW_HEIGHT = 20;
    public static final int COLUMN_WIDTH = 16;
    /** Game menu gaps: an item 2 * SPACING + 6 after a slot name, gauges 3 * SPACING - 2 after a hero. */
    public static final int SPACING = 12;
    /**
     * The bottom edge of the game menu's soft-key labels: above the money the main column draws
     * at SCREEN_H - 14 in its bottom-right box, so the money stays in sight.
     */
    public static final int FOOTER_H = SCREEN_H - 16;
    public static final int FPS = 20;
    /** true: the left soft key (0) retries in the SMS dialog, so its label goes on the left. */
    public static final boolean SWAP_SOFT_KEYS = true;

    private Metrics() {
    }
}
