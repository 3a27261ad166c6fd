package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, characters, the offscreen buffer and map tiles. In text, '|' breaks a line and '(' and
 * ')' switch to and from the highlight colour.
 */
public final class Draw {
    public static int textColor = 0x3a2a10;
    public static int highlightColor = 0xc03010;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int bufferWidth = Metrics.SCREEN_W;
    public static int bufferHeight = Metrics.SCREEN_H;
    private static Image tiles;

    private Draw() {
    }

    public static void init() {
        if (buffer == null) {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    private static Font font(boolean game) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, game ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static void clearRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf4ecd0);
        g.fillRect(x, y, w, h);
    }

    /** Copies the buffer's (sx, sy, w, h) to (x, y) on g. */
    public static void copyBuffer(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        g.drawRegion(buffer, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws tile n (16 x 16) of the tile sheet /img/tiles.png, 16 tiles a row. */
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

    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '|' && c != '(' && c != ')') {
                width += charWidth(c, Metrics.FONT);
            }
        }
        return width;
    }

    public static void drawChar(Graphics g, char c, int x, int y, boolean game) {
        g.setFont(font(game));
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the symbols the font lacks; false when c is no such symbol. */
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
     * Lays text out in lines of at most width pixels (0: no wrapping) and draws the lines from
     * firstLine on, at most maxLines of them (0: all). Returns the number of lines of the text.
     */
    public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y, boolean game) {
        int line = 0;
        int lineX = 0;
        int color = textColor;
        int base = g != null ? g.getColor() : textColor;
        boolean highlight = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|') {
                line++;
                lineX = 0;
                continue;
            }
            if (c == '(' || c == ')') {
                highlight = c == '(';
                continue;
            }
            int w = charWidth(c, game);
            if (width > 0 && lineX + w > width && lineX > 0) {
                line++;
                lineX = 0;
            }
            int shown = line - firstLine;
            if (g != null && shown >= 0 && (maxLines <= 0 || shown < maxLines)) {
                color = highlight ? highlightColor : base;
                g.setColor(color);
                drawChar(g, c, x + lineX, y + shown * Metrics.LINE_HEIGHT, game);
            }
            lineX += w;
        }
        if (g != null) {
            g.setColor(base);
        }
        return text.length() == 0 ? 0 : line + 1;
    }

    /** Draws text on one line, clipped to width, starting from character index. */
    public static void drawScrollingText(String text, int width, int index, int firstLine, int maxLines, Graphics g, int x, int y, boolean game) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, Metrics.LINE_HEIGHT);
        drawText(text.substring(Math.min(index, text.length())), 0, firstLine, maxLines, g, x, y, game);
        g.setClip(cx, cy, cw, ch);
    }
}
