/*
 * Static state for full-screen effects drawn each frame: a colour flash, shake and letterbox bars,
 * a spotlight around scene sprite 0, a text box, an animated picture popup, and column wipes.
 * setCanvas must run before painting, since several effects read the canvas. The popup and both
 * wipes each decrement the canvas's busyCount and lockCount once when they finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {
    public static int flashRed;
    public static int flashTimer;
    public static int flashGreen;
    public static int flashBlue;
    public static boolean shakeUp;
    private static int shakeOffset;
    public static boolean letterboxOn;
    public static boolean highlightOn = false;
    public static int highlightRadius = 6;

    public static int popupImageId = -1;
    public static int popupOffsetX;
    public static int popupOffsetY;
    public static int popupTargetX;
    public static int popupTargetY;
    public static int popupSpeed = 2;
    public static int popupSpeedX;
    public static int popupSpeedY;
    public static int popupTimer;
    public static String[] popupLines;
    public static int wipeProgress;
    public static String[] textLines;
    public static int textWidth;
    private static StoryEngine canvas;

    private ScreenEffects() {
    }

    public static void setCanvas(StoryEngine sd) {
        canvas = sd;
    }

    public static void paintEffects(Graphics g) {
        g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

        if (flashTimer > 0) {
            flashTimer--;
            g.setColor(flashRed, flashGreen, flashBlue);
            g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
        }

        // shakeOffset rises or falls by one per frame and is clamped with a limit of 7. Each step
        // shows 3 pixels of black bar at top and bottom, and only while controller 4 is active.
        if (shakeUp) {
            shakeOffset++;
        } else {
            shakeOffset--;
        }

        shakeOffset = RandomUtil.clamp(shakeOffset, 7);
        if (shakeOffset > 0 && canvas.activeController == 4) {
            int offset = shakeOffset * 3;
            g.setColor(0);
            g.fillRect(0, 0, Metrics.SCREEN_W, offset);
            g.fillRect(0, Metrics.SCREEN_H - offset, Metrics.SCREEN_W, offset);
        }

        if (letterboxOn && canvas.activeController == 4) {
            // Leaves a 96-pixel band in the middle of the screen.
            int offset = (Metrics.SCREEN_H - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, Metrics.SCREEN_W, offset);
            g.fillRect(0, Metrics.SCREEN_H - offset, Metrics.SCREEN_W, offset);
        }

        if (highlightOn && canvas.activeController == 4) {
            g.setColor(0);
            Anchor anchor = canvas.sceneMap.getSprite(0);
            // Adding 8 moves to the centre of a 16-pixel tile. The lit square's half-size is
            // highlightRadius * 16, which is 96 pixels at the default of 6.
            int centerOffset = 8;
            int right = anchor.x + canvas.sceneMap.mapOffsetX + centerOffset;
            int top = anchor.y + canvas.sceneMap.mapOffsetY + centerOffset;
            int radius = highlightRadius << 4;
            top -= radius;
            // The clip values stretch the dark strips past the screen edges when the square sticks
            // out.
            int topClip = Math.min(0, top);
            int left = right - radius;
            int leftClip = Math.min(0, left);
            right += radius;
            int rightClip = Math.max(Metrics.SCREEN_W, right);
            int bottom = top + (radius << 1);
            int bottomClip = Math.max(Metrics.SCREEN_H, bottom);

            g.fillRect(leftClip, topClip, left - leftClip, Metrics.SCREEN_H);
            g.fillRect(right, topClip, rightClip - right, Metrics.SCREEN_H);
            g.fillRect(0, topClip, Metrics.SCREEN_W, top);
            g.fillRect(0, bottom, Metrics.SCREEN_W, bottomClip);

            // Corner frames 0 to 3, each 16 pixels, round off the lit square's corners.
            Sprite hud = GameData.sprite(GameData.SPR_MASK_CORNERS);
            hud.draw(g, 0, left, top);
            hud.draw(g, 1, right - 16, top);
            hud.draw(g, 2, left, bottom - 16);
            hud.draw(g, 3, right - 16, bottom - 16);
        }
    }

    public static void paintPopup(Graphics g) {
        g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

        int textSpacing;
        // Entry 0 of textLines is not drawn. The box grows by one line height per extra line and
        // sits two lines plus 16 pixels above the bottom.
        if (textLines != null) {
            g.setColor(Draw.textColor);
            int boxWidth = Metrics.SCREEN_W;
            int boxX = boxWidth - 40;
            int boxHeight = 40 + Metrics.LINE_HEIGHT * (textLines.length - 1);
            int boxY = Metrics.SCREEN_H - boxHeight - ((Metrics.LINE_HEIGHT << 1) + 16);
            int textY = boxY + 20;
            Painter.fillPanel(g, 0, boxY, boxWidth, boxHeight, 0);

            // Text of width textWidth is centred between 20-pixel side margins.
            for (textSpacing = 1; textSpacing < textLines.length; textSpacing++) {
                Draw.drawString(g, textLines[textSpacing], 20 + (boxX - textWidth) / 2, textY + (textSpacing - 1) * Metrics.LINE_HEIGHT, Metrics.FONT);
            }

            Painter.drawBorder(g, 0, boxY, boxWidth, boxHeight, 0);
        }

        int imageX;
        Sprite sprite;
        if (ScreenEffects.popupTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
            if (popupImageId > 0) {
                sprite = GameData.sprite(popupImageId);
                // The image moves by popupSpeedX and popupSpeedY each frame until the offsets
                // equal their targets.
                if (popupTargetX != popupOffsetX) {
                    popupOffsetX += popupSpeedX;
                }
                if (popupTargetY != popupOffsetY) {
                    popupOffsetY += popupSpeedY;
                }
                imageX = (Metrics.SCREEN_W - sprite.width()) / 2;
                int imageY = (Metrics.SCREEN_H - sprite.height()) / 2;
                sprite.draw(g, imageX + popupOffsetX, imageY + popupOffsetY);
            }

            g.setColor(Draw.textColor);

            // Entries from index 2 are each centred horizontally, and the block is centred
            // vertically.
            textSpacing = Metrics.LINE_HEIGHT * (popupLines.length - 2);
            for (int txtLine = 2; txtLine < popupLines.length; txtLine++) {
                Draw.drawText(popupLines[txtLine], 999, 0, 0, g,
                        (Metrics.SCREEN_W - Draw.textWidth(popupLines[txtLine])) / 2,
                        (Metrics.SCREEN_H - textSpacing) / 2 + (txtLine - 2) * (Metrics.ROW_HEIGHT + 5) - 3,
                        Metrics.FONT);
            }

            // When the timer runs out, the popup releases the busy and lock counts and drops its
            // lines.
            if (--ScreenEffects.popupTimer <= 0) {
                canvas.busyCount--;
                canvas.lockCount--;
                popupLines = null;
            }
        }

        if (wipeProgress > 0) {
            g.setColor(0);
            g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

            // Columns are 16 pixels wide, with a partial last column counted.
            int columns = Metrics.SCREEN_W / 16;
            if (Metrics.SCREEN_W % 16 != 0) {
                columns++;
            }

            for (int col = 0; col < columns; col++) {
                int barX;
                // A column's bar is (wipeProgress - col) * 4 wide, capped at 16, so columns fill
                // four pixels a frame one after another; with 11 columns the counts are released
                // at 16.
                if ((barX = wipeProgress - col << 2) > 16) {
                    barX = 16;
                }

                if (barX > 0) {
                    g.fillRect(col << 4, 0, barX, Metrics.SCREEN_H);
                }
            }

            // wipeProgress is not reset here, so later frames keep the screen covered.
            if (++wipeProgress == columns + 5) {
                canvas.busyCount--;
                canvas.lockCount--;
            }
        }

        // A negative value runs the reverse, uncovering each column from its left side as
        // -wipeProgress grows. It ends at -(columns + 5), resetting to 0 and releasing the counts.
        if (wipeProgress < 0) {
            g.setColor(0);
            g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

            int columns = Metrics.SCREEN_W / 16;
            if (Metrics.SCREEN_W % 16 != 0) {
                columns++;
            }

            for (int col = 0; col < columns; col++) {
                int barX = col + 1 << 4;
                int barWidth;
                if ((barWidth = -wipeProgress - col << 2) > 16) {
                    barWidth = 16;
                }

                if (barWidth < 0) {
                    barWidth = 0;
                }

                int rem;
                if ((rem = 16 - barWidth) > 0) {
                    g.fillRect(barX - rem, 0, rem, Metrics.SCREEN_H);
                }
            }

            if (--wipeProgress == -columns - 5) {
                wipeProgress = 0;
                canvas.busyCount--;
                canvas.lockCount--;
            }
        }
    }
}
