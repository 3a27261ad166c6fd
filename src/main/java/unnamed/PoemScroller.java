package unnamed;

/**
 * The opening poem, written one character at a time in columns from right to left.
 */
public final class PoemScroller {
    public static int columnSpacing = Metrics.FONT_W + 12;
    public static int rowSpacing = Metrics.FONT_H + 4;
    public StoryEngine engine;
    public boolean active;
    public boolean finished;
    public boolean dirty;
    public StringBuffer text;
    public int[] lineLengths;
    public int lineCount;
    public int line;
    public int charIndex;
    public int charInLine;
    public int delay;
    public int ticks;
    public int drawX;
    public int drawY;
    public int startX;
    public int startY;

    public PoemScroller(StoryEngine engine) {
        this.engine = engine;
    }

    /** Takes one busy and one lock count, then starts the intro from the rightmost column. */
    public final void start() {
        int longest = 0;
        for (int i = 0; i < lineCount; i++) {
            longest = Math.max(longest, lineLengths[i]);
        }
        int width = (lineCount - 1) * columnSpacing + Metrics.FONT_W;
        startX = (Metrics.SCREEN_W + width) / 2 - Metrics.FONT_W;
        startY = (Metrics.SCREEN_H - longest * rowSpacing) / 2;
        engine.busyCount++;
        engine.lockCount++;
        engine.hasIntro = true;
        engine.startIntro();
    }
}
