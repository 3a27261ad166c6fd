/*
 * Runs the game on its own thread. Each frame calls engine.update, then Keys.endFrame, then
 * repaints and waits for the paint to finish before sleeping out the rest of the frame. Key events
 * arrive on the UI thread and reach the engine only through Keys, as small game-key numbers. paint
 * draws whichever engine the field holds at that moment, since reset can swap it, with an optional
 * busy square on top.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: runs the StoryEngine loop and feeds it the keys.
 */
public final class Sound extends Canvas implements Runnable {
    public static boolean started;
    private final MIDlet midlet;
    public StoryEngine engine;
    /**
     * start, stop and exit write this flag while the loop thread reads it, so it is volatile.
     * Clearing it ends the loop after the current frame.
     */
    private volatile boolean running;
    private byte busyIcon;

    public Sound(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        engine = new StoryEngine(this);
    }

    public final void setBusyIcon(byte on) {
        busyIcon = on;
    }

    /** Ends the MIDlet. */
    public final void exit() {
        running = false;
        midlet.notifyDestroyed();
    }

    /** Starts over from the title with a new engine. */
    public final void reset() {
        engine = new StoryEngine(this);
    }

    /** Returns to the title screen, leaving the game played so far behind. */
    public final void back() {
        reset();
    }

    public final void start() {
        // Without this check, a second start would spawn a second loop thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            engine.update();
            Keys.endFrame();
            repaint();
            serviceRepaints();
            // The sleep is the frame budget minus the time spent. With a 50 ms budget, a 30 ms
            // frame sleeps 20 ms. A frame that overruns still sleeps 1 ms.
            long wait = 1000 / Metrics.FPS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        engine.paint(g);
        if (busyIcon != 0) {
            // The clip is reset because engine.paint may leave it narrowed. The 10 by 10 square
            // sits 4 px in from the bottom and right edges.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.fillRect(getWidth() - 14, getHeight() - 14, 10, 10);
        }
    }

    private int gameKey(int keyCode) {
        // Raw codes -6, -7, star and pound map to game keys 0, 1, 8 and 9 before getGameAction is
        // tried. MIDP lets getGameAction throw on invalid codes; those return -1, as does any key
        // without a mapped action, and both key handlers drop -1.
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case KEY_STAR:
                return 8;
            case KEY_POUND:
                return 9;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 2;
            case DOWN:
                return 3;
            case LEFT:
                return 4;
            case RIGHT:
                return 5;
            case FIRE:
                return 6;
            default:
                return -1;
        }
    }

    protected final void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            Keys.press(key);
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            Keys.release(key);
        }
    }
}
