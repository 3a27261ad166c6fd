package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: a MIDlet that MicroEmulator's Headless runs, so tests get a working MIDP (images,
 * fonts, record stores in memory) and can build the game's canvas and engine themselves.
 */
public class HarnessMIDlet extends MIDlet {
    static volatile HarnessMIDlet instance;

    public HarnessMIDlet() {
        instance = this;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Starts the emulator once and returns the running MIDlet. */
    static synchronized HarnessMIDlet start() {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", HarnessMIDlet.class.getName()});
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 200 && instance == null; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
        return instance;
    }

    /** A game canvas built the way GameMIDlet builds it, its loop not started. */
    static Sound newGame() {
        Sound.started = false;
        return new Sound(start());
    }

    /** A new game past its init frame with the script run (one command a line, fields split by spaces). */
    static Sound newGame(String script) {
        Sound game = newGame();
        frames(game, 1);
        game.engine.queueCommands(SaveManager.split(script, '\n', ' '), false);
        frames(game, 2);
        return game;
    }

    /** Moves menu's open column to row, then confirms it. */
    static void choose(Sound game, CommandMenu menu, int row) {
        while (menu.get(menu.cursor, (byte) 1) > row) {
            tap(game, 2);
        }
        while (menu.get(menu.cursor, (byte) 1) < row) {
            tap(game, 3);
        }
        tap(game, 6);
        frames(game, 1);
    }

    private static javax.microedition.lcdui.Image screen;

    /** Runs n frames of the game loop: update, then paint, as the canvas does. */
    static void frames(Sound game, int n) {
        if (screen == null) {
            screen = javax.microedition.lcdui.Image.createImage(Metrics.SCREEN_W, Metrics.SCREEN_H);
        }
        for (int i = 0; i < n; i++) {
            game.engine.update();
            Keys.endFrame();
            javax.microedition.lcdui.Graphics g = screen.getGraphics();
            game.engine.paint(g);
        }
    }

    /** Presses game key i for one frame. */
    static void tap(Sound game, int key) {
        Keys.press(key);
        Keys.release(key);
        frames(game, 1);
    }

    /** A private field of a game object (or a static one of a class), for tests that check state. */
    static Object field(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
