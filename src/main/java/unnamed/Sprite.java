/*
 * Draws either the whole image or one frame of a horizontal strip, wrapping any frame number into
 * range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of equal width laid side by side.
 */
public final class Sprite {
    private final Image image;
    private final int frameWidth;

    public Sprite(Image image, int frames) {
        this.image = image;
        // Integer division leaves any extra columns undrawn: 100 px in 3 frames gives 33 px
        // frames. A frame count below 1 counts as 1.
        this.frameWidth = image.getWidth() / (frames < 1 ? 1 : frames);
    }

    public final int width() {
        return frameWidth;
    }

    public final int height() {
        return image.getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        int frames = image.getWidth() / frameWidth;
        if (frames <= 1) {
            draw(g, x, y);
            return;
        }
        // Java's remainder keeps the sign, so with 4 frames, -1 becomes 3 after the fix-up and 5
        // becomes 1.
        frame %= frames;
        if (frame < 0) {
            frame += frames;
        }
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
