package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Sound;

/**
 * The game's MIDlet: shows the game canvas and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private Sound canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new Sound(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.stop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /** Asks the phone to open address; true when the MIDlet must exit first. */
    public static boolean launch(String address) {
        try {
            return instance.platformRequest(address);
        } catch (Exception e) {
            return false;
        }
    }
}
