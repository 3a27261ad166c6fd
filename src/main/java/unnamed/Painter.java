package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Panels, borders, bars, numbers and the framed backdrop of the menu screens.
 */
public final class Painter {
    /** Name colours by rarity. */
    public static final int[] RARITY_COLORS = {0x3a2a10, 0x1e7a1e, 0x2050c0, 0x8030a0, 0xc07000};

    private Painter() {
    }

    public static void restore() {
    }

    public static void release() {
    }

    public static void beginFrame(Graphics g, int tick, boolean backdrop) {
    }

    public static void endFrame(Graphics g) {
    }

    public static void drawFooter(Graphics g, int bottom) {
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(style == 0 ? 0xf4ecd0 : 0xe8dcb0);
        g.fillRect(x, y, w, h);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0x5f4931);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawTitleBar(Graphics g, int x, int y, int w) {
    }

    public static void drawStatBar(Combatant hero, boolean hp, Graphics g, int x, int y, int w, int h) {
    }

    public static void drawHpBarBlink(Combatant hero, Graphics g, int x, int y, int w, int h) {
    }

    public static void drawStatNumber(Combatant hero, boolean hp, boolean small, Graphics g, Sprite digits, int x, int y) {
    }

    public static void drawNumber(int value, boolean b, int align, Graphics g, int x, int y) {
    }

    public static void drawNumber(int value, int align, Sprite digits, Graphics g, int x, int y) {
    }

    public static void drawCommandRing(Graphics g, int step, int selected, int x, int y) {
    }

    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int lines) {
    }

    public static int scrollArea(Graphics g, int x, int y, int w, int h, String text, int firstLine) {
        return 0;
    }
}
