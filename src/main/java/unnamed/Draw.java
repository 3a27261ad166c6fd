package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, characters, the offscreen buffer and map tiles. In text, '|' breaks a line, '(' and ')'
 * switch to and from the highlight colour, and '[' switches to the dimmed colour until the next
 * ')' (the missions log marks finished missions with it). The switches take no room.
 */
public final class Draw {
    public static int textColor = 0x3a2a10;
    public static int highlightColor = 0xc03010;
    /** Colour of text after '['. */
    public static int dimColor = 0x8a7a60;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int bufferWidth = Metrics.SCREEN_W;
    public static int bufferHeight = Metrics.SCREEN_H;
    private static Image tiles;
    private static Font font;

    private Draw() {
    }

    public static void init() {
        if (buffer == null) {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * The game draws all its text in one font, whichever the flag says: the texts are measured
     * with one value and drawn with the other (StoryEngine's popup lines), so both must agree.
     */
    private static Font font(boolean game) {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        return font;
    }

    /** Fills with the colour of a text box's inside, which the text box types on. */
    public static void clearRect(Graphics g, int x, int y, int w, int h) {
        // the colour set before is kept: StoryEngine sets the text colour, clears the info box,
        // then draws the text in the colour it finds
        int color = g.getColor();
        g.setColor(0xf4ecd0);
        g.fillRect(x, y, w, h);
        g.setColor(color);
    }

    /** Copies the buffer's (sx, sy, w, h) to (x, y) on g. */
    public static void copyBuffer(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        g.drawRegion(buffer, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws tile n (16 x 16) of the tile sheet /img/tiles.png, its tiles laid out in rows. */
    public static void drawTile(Graphics g, int x, int y, int tile) {
        if (tiles == null) {
            try {
                tiles = Image.createImage("/img/tiles.png");
            } catch (Exception e) {
                return;
            }
        }
        int columns = tiles.getWidth() >> 4;
        g.drawRegion(tiles, (tile % columns) << 4, (tile / columns) << 4, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int charWidth(char c, boolean game) {
        return font(game).charWidth(c);
    }

    private static boolean isSwitch(char c) {
        return c == '|' || c == '(' || c == ')' || c == '[';
    }

    /** The width of text on one line, the switches left out. */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isSwitch(c)) {
                width += charWidth(c, Metrics.FONT);
            }
        }
        return width;
    }

    public static void drawChar(Graphics g, char c, int x, int y, boolean game) {
        g.setFont(font(game));
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a symbol the font lacks; false when c is no such symbol. The phone's font here holds
     * every character the texts use, so none is drawn by hand.
     */
    public static boolean drawSymbol(char c, Graphics g, int x, int y, boolean game) {
        return false;
    }

    public static void drawString(Graphics g, String text, int x, int y, boolean game) {
        g.setFont(font(game));
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** How many lines text takes when wrapped at width. */
    public static int measureText(String text, int width) {
        return drawText(text, width, 0, 0, null, 0, 0, Metrics.FONT);
    }

    /**
     * Lays text out in lines of at most width pixels (0: no wrapping; a character wider than the
     * whole width still gets a line of its own) and draws the lines from firstLine on (below 0
     * counts as 0), at most maxLines of them (0: all), LINE_HEIGHT apart from y. The text starts
     * in g's colour: the title's white prompt, the light text on a title bar, and textColor after
     * a panel (fillPanel and clearRect leave g in it). Returns the number of lines of the whole
     * text; an empty text has none.
     */
    public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y, boolean game) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        int line = 0;
        int lineX = 0;
        int base = g != null ? g.getColor() : textColor;
        int color = base;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '|':
                    line++;
                    lineX = 0;
                    continue;
                case '(':
                    color = highlightColor;
                    continue;
                case '[':
                    color = dimColor;
                    continue;
                case ')':
                    color = base;
                    continue;
                default:
                    break;
            }
            int w = charWidth(c, game);
            if (width > 0 && lineX + w > width && lineX > 0) {
                line++;
                lineX = 0;
            }
            int shown = line - firstLine;
            if (g != null && shown >= 0 && (maxLines <= 0 || shown < maxLines)) {
                g.setColor(color);
                if (!drawSymbol(c, g, x + lineX, y + shown * Metrics.LINE_HEIGHT, game)) {
                    drawChar(g, c, x + lineX, y + shown * Metrics.LINE_HEIGHT, game);
                }
            }
            lineX += w;
        }
        if (g != null) {
            g.setColor(base);
        }
        return line + 1;
    }

    /**
     * Draws text from character index on, on one line clipped to width: the description that
     * BattleScreen slides through its title bar.
     */
    public static void drawScrollingText(String text, int width, int index, int firstLine, int maxLines, Graphics g, int x, int y, boolean game) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, Metrics.LINE_HEIGHT * (maxLines > 0 ? maxLines : 1));
        drawText(text.substring(Math.min(index, text.length())), 0, firstLine, maxLines, g, x, y, game);
        g.setClip(cx, cy, cw, ch);
    }
}
