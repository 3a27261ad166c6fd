package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text layout rules: '|' breaks, wrapping at the width, the line count returned. */
public class DrawTest {
    private static int w;

    @BeforeClass
    public static void startThePhone() {
        HarnessMIDlet.start();
        w = Draw.charWidth('\u4e00', Metrics.FONT);
    }

    @Test
    public void linesBreakAtBarsAndWrapAtTheWidth() {
        assertEquals(0, Draw.measureText("", 100));
        assertEquals(1, Draw.measureText("\u4e00\u4e8c\u4e09", 0));
        // Three characters in a width of two wrap once; a bar breaks, even at the end.
        assertEquals(2, Draw.measureText("\u4e00\u4e8c\u4e09", w * 2));
        assertEquals(3, Draw.measureText("\u4e00|\u4e8c\u4e09|", 0));
        assertEquals(3, Draw.measureText("\u4e00||\u4e8c", w * 2));
        // The colour switches take no room.
        assertEquals(1, Draw.measureText("(\u4e00)[\u4e8c)", w * 2));
        assertEquals(w * 2, Draw.textWidth("(\u4e00)|\u4e8c"));
        // A character wider than the whole width still gets its line.
        assertEquals(2, Draw.measureText("\u4e00\u4e8c", 1));
    }

    @Test
    public void onlyTheLinesFromFirstLineUpToMaxLinesAreDrawn() {
        Image image = Image.createImage(w * 3, Metrics.LINE_HEIGHT * 3);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0);
        assertEquals(4, Draw.drawText("\u4e00|\u4e8c|\u4e09|\u56db", w * 3, 1, 2, g, 0, 0, Metrics.FONT));
        assertEquals(true, inked(image, 0));
        assertEquals(true, inked(image, 1));
        assertEquals(false, inked(image, 2));
    }

    private static boolean inked(Image image, int line) {
        int[] px = new int[image.getWidth() * Metrics.LINE_HEIGHT];
        image.getRGB(px, 0, image.getWidth(), 0, line * Metrics.LINE_HEIGHT, image.getWidth(), Metrics.LINE_HEIGHT);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }
}
