package unnamed;

/**
 * Screen and font figures. The game is laid out for a 320 x 240 screen.
 */
public final class Metrics {
    public static final int SCREEN_W = 320;
    public static final int SCREEN_H = 240;
    public static final int CANVAS_WIDTH = SCREEN_W;
    public static final int CANVAS_HEIGHT = SCREEN_H;
    /** true: text is drawn with the game's font (Font.SIZE_MEDIUM). */
    public static final boolean FONT = true;
    public static final int FONT_W = 16;
    public static final int FONT_H = 16;
    public static final int CHAR_W = 16;
    public static final int LINE_HEIGHT = 18;
    public static final int ROW_HEIGHT = 20;
    public static final int COLUMN_WIDTH = 16;
    public static final int SPACING = 4;
    /** The bottom edge that the soft-key labels are drawn against. */
    public static final int FOOTER_H = SCREEN_H;
    public static final int FPS = 20;
    public static final boolean SWAP_SOFT_KEYS = false;

    private Metrics() {
    }
}
