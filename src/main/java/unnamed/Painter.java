package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Panels, borders, bars, numbers and the framed backdrop of the menu screens.
 */
public final class Painter {
    /** Name colours by rarity. */
    public static final int[] RARITY_COLORS = {0x3a2a10, 0x1e7a1e, 0x2050c0, 0x8030a0, 0xc07000};
    /** Panel fills by style: 0 the light inside, 1 the darker ground behind it. */
    private static final int[] PANEL_COLORS = {0xf4ecd0, 0xe0d0a0};
    /** Border colours by style, outer line then inner line: 0 menus, 1 text boxes, 2 battle. */
    private static final int[] BORDER_COLORS = {0x5f4931, 0xb89858, 0x856d18, 0xf4ecd0, 0x3a2a10, 0x856d18};
    private static final int BAR_BACK = 0x3a2a10;
    private static final int HP_COLOR = 0xd83020;
    private static final int MP_COLOR = 0x3060e0;
    /** The clip that beginFrame found, put back by endFrame. */
    private static int clipX, clipY, clipW, clipH;
    private static boolean framed;

    private Painter() {
    }

    /** Starts the frame pairing afresh (a screen that opens). */
    public static void restore() {
        framed = false;
    }

    /** Frees the sprites the painter loads (a screen that closes). */
    public static void release() {
        framed = false;
        GameData.releaseSprite(GameData.SPR_RING);
    }

    /**
     * Opens a menu paint: keeps g's clip for endFrame and, with backdrop, covers the screen with
     * the menus' backdrop, diagonal stripes that tick (0 to 51) moves along.
     */
    public static void beginFrame(Graphics g, int tick, boolean backdrop) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        framed = true;
        if (backdrop) {
            g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
            g.setColor(0x5f4931);
            g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
            g.setColor(0x6c5539);
            for (int x = -Metrics.SCREEN_H - 52 + tick; x < Metrics.SCREEN_W; x += 26) {
                g.fillTriangle(x, Metrics.SCREEN_H, x + 13, Metrics.SCREEN_H, x + Metrics.SCREEN_H + 13, 0);
                g.fillTriangle(x, Metrics.SCREEN_H, x + Metrics.SCREEN_H, 0, x + Metrics.SCREEN_H + 13, 0);
            }
        }
    }

    /** Closes the paint beginFrame opened: g's clip is as beginFrame found it. */
    public static void endFrame(Graphics g) {
        if (framed) {
            g.setClip(clipX, clipY, clipW, clipH);
            framed = false;
        }
    }

    /**
     * The soft keys' labels against the bottom edge, in the small font: confirm (key 0) and back
     * (key 1). As in the SMS dialog, confirm goes on the left when SWAP_SOFT_KEYS is set.
     */
    public static void drawFooter(Graphics g, int bottom) {
        g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
        String left = Strings.getText(Strings.okText);
        String right = Strings.getText(Strings.backText);
        if (!Metrics.SWAP_SOFT_KEYS) {
            String s = left;
            left = right;
            right = s;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawLabel(g, font, left, 0, bottom - font.getHeight());
        drawLabel(g, font, right, Metrics.SCREEN_W - font.stringWidth(right) - 4, bottom - font.getHeight());
    }

    private static void drawLabel(Graphics g, Font font, String text, int x, int y) {
        g.setColor(0x3a2a10);
        g.fillRect(x, y, font.stringWidth(text) + 4, font.getHeight());
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(text, x + 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(PANEL_COLORS[style & 1]);
        g.fillRect(x, y, w, h);
        // like drawTitleBar it leaves g in the colour of the text on it: the text command's panel
        // and the SMS dialog draw their text in the colour they find
        g.setColor(Draw.textColor);
    }

    /** A two-line frame just inside (x, y, w, h). */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(BORDER_COLORS[style << 1]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(BORDER_COLORS[(style << 1) + 1]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** A bar 20 pixels high for a line of text; it leaves g in the colour of the text on it. */
    public static void drawTitleBar(Graphics g, int x, int y, int w) {
        g.setColor(0x5f4931);
        g.fillRect(x, y, w, 20);
        g.setColor(0x856d18);
        g.drawLine(x, y + 18, x + w - 1, y + 18);
        g.setColor(0x3a2a10);
        g.drawLine(x, y + 19, x + w - 1, y + 19);
        g.setColor(0xfff0c0);
    }

    /** hero's HP (or MP) as a bar of w x h: the filled part is current over maximum. */
    public static void drawStatBar(Combatant hero, boolean hp, Graphics g, int x, int y, int w, int h) {
        drawBar(g, x, y, w, h, hp ? hero.getStat(3, 0) : hero.getStat(5, 0),
                hp ? hero.getStat(2, 3) : hero.getStat(4, 3), hp ? HP_COLOR : MP_COLOR);
    }

    /** The HP bar's other phase while it blinks for low HP. */
    public static void drawHpBarBlink(Combatant hero, Graphics g, int x, int y, int w, int h) {
        drawBar(g, x, y, w, h, hero.getStat(3, 0), hero.getStat(2, 3), 0xffe060);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(BAR_BACK);
        g.fillRect(x, y, w, h);
        int fill = max > 0 ? RandomUtil.clamp(value, max) * w / max : 0;
        g.setColor(color);
        g.fillRect(x, y, fill, h);
    }

    /**
     * hero's HP (or MP) in sprite digits from (x, y): small is the current value alone, otherwise
     * current / maximum.
     */
    public static void drawStatNumber(Combatant hero, boolean hp, boolean small, Graphics g, Sprite digits, int x, int y) {
        int value = hp ? hero.getStat(3, 0) : hero.getStat(5, 0);
        x = drawNumber(value, 0, digits, g, x, y);
        if (!small) {
            int w = digits.width();
            g.setColor(0x3a2a10);
            g.drawLine(x + 1, y + digits.height() - 2, x + w - 2, y + 1);
            drawNumber(hp ? hero.getStat(2, 3) : hero.getStat(4, 3), 0, digits, g, x + w, y);
        }
    }

    /**
     * value in the font's digits, top at y; align 0 starts it at x, 1 centres it on x, 2 ends it
     * at x. highlight draws it in the highlight colour.
     */
    public static void drawNumber(int value, boolean highlight, int align, Graphics g, int x, int y) {
        String text = Integer.toString(value);
        g.setColor(highlight ? Draw.highlightColor : Draw.textColor);
        Draw.drawString(g, text, x - Draw.textWidth(text) * align / 2, y, Metrics.FONT);
    }

    /**
     * value in a digit sprite (frames 0 to 9), top at y; align as in the font's drawNumber.
     * Returns the x just after the last digit.
     */
    public static int drawNumber(int value, int align, Sprite digits, Graphics g, int x, int y) {
        String text = Integer.toString(value < 0 ? -value : value);
        int w = digits.width();
        x -= text.length() * w * align / 2;
        for (int i = 0; i < text.length(); i++, x += w) {
            digits.draw(g, text.charAt(i) - '0', x, y);
        }
        return x;
    }

    /**
     * BattleScreen's four commands (attack, skills, items, flee) on a ring in the 104 x 111 box at
     * (x, y): at the top, right, bottom and left of its centre, selected highlighted. The ring
     * opens out over the first steps of a turn (step 0, 1, 2, then wide open).
     */
    public static void drawCommandRing(Graphics g, int step, int selected, int x, int y) {
        Sprite icons = GameData.sprite(GameData.SPR_RING);
        int radius = 36 * (step < 2 ? step + 1 : 3) / 3;
        int cx = x + 52 - icons.width() / 2;
        int cy = y + 55 - icons.height() / 2;
        int[] dx = {0, radius, 0, -radius};
        int[] dy = {-radius, 0, radius, 0};
        for (int i = 0; i < 4; i++) {
            icons.draw(g, i == selected ? i + 4 : i, cx + dx[i], cy + dy[i]);
        }
    }

    /** A box of w holding lines wrapped lines of text, at (x, y). */
    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int lines) {
        int h = lines * Metrics.LINE_HEIGHT + 6;
        fillPanel(g, x, y, w, h, 0);
        drawBorder(g, x, y, w, h, 1);
        if (text != null) {
            g.setColor(Draw.textColor);
            Draw.drawText(text, w - 10, 0, lines, g, x + 5, y + 3, Metrics.FONT);
        }
    }

    /**
     * A full panel at (x, y, w, h) showing text wrapped to the panel, from line firstLine on, with
     * a scroll bar. It shows (h - 16) / ROW_HEIGHT lines, the count the help screen clamps its
     * scroll to. Returns the number of lines of the text.
     */
    public static int scrollArea(Graphics g, int x, int y, int w, int h, String text, int firstLine) {
        g.setClip(x, y, w, h);
        fillPanel(g, x, y, w, h, 0);
        int textW = w - 28;
        int rows = (h - 16) / Metrics.ROW_HEIGHT;
        g.setColor(Draw.textColor);
        int lines = Draw.drawText(text, textW, firstLine, rows, g, x + 10, y + 8, Metrics.FONT);
        int track = h - 16;
        int barX = x + w - 12;
        g.setColor(0x666666);
        g.fillRect(barX, y + 8, 3, track);
        if (lines > rows) {
            g.setColor(0xaaaaaa);
            g.fillRect(barX, y + 8 + firstLine * track / lines, 3, rows * track / lines);
        }
        drawBorder(g, x, y, w, h, 0);
        return lines;
    }
}
