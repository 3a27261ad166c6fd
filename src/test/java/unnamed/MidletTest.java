/*
 * Boots the real engine.GameMIDlet inside MicroEmulator's Headless runner and drives it only with
 * timed key presses, as a phone would. startMidlet polls until the display shows the game's Sound
 * canvas, then keeps that canvas and the MIDlet in static fields that every test shares. The tests
 * run in name order because each starts where the previous one left the game: a_ reaches the main
 * menu, b_ uses a menu row and must leave the game on the title, and c_ exits and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** The game started the way the phone starts it: engine.GameMIDlet in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    private static MIDlet midlet;
    private static Sound game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Headless runs on its own daemon thread, so the test thread can poll and the JVM can exit
        // when the tests end.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "engine.GameMIDlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        // Up to 600 polls of 50 ms, about 30 seconds; game stays null if the canvas never appears.
        for (int i = 0; i < 600 && game == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Sound) {
                game = (Sound) Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    /**
     * The game runs its own loop here rather than stepping frames by hand, so a key is held for
     * 150 ms and then left up for 150 ms.
     */
    private static void press(int key) throws InterruptedException {
        Keys.press(key);
        Thread.sleep(150);
        Keys.release(key);
        Thread.sleep(150);
    }

    /** Moves the title menu to row by pressing down, wrapping from the last row. */
    private static void moveTo(int row) throws InterruptedException {
        CommandMenu menu = (CommandMenu) HarnessMIDlet.field(titleScreen(), "menu");
        // At most 20 presses; after that the assert fails if the row was never reached.
        for (int i = 0; i < 20 && menu.get(0, (byte) 1) != row; i++) {
            press(3);
        }
        assertEquals(row, menu.get(0, (byte) 1));
    }

    private static Object titleScreen() {
        return HarnessMIDlet.field(game.engine, "worldController");
    }

    @Test
    public void a_soundPromptThenTheMainMenu() throws Exception {
        for (int i = 0; i < 100 && game.engine.activeController != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, game.engine.activeController);
        // OK on the sound prompt turns sound on and starts the title music.
        press(6);
        assertTrue(Settings.volumeLevel > 0);
        assertEquals("0.mid", Music.current());
        for (int i = 0; i < 40 && ((Boolean) HarnessMIDlet.field(titleScreen(), "showingLogo")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        CommandMenu menu = (CommandMenu) HarnessMIDlet.field(titleScreen(), "menu");
        assertEquals(Tables.MAIN_ITEMS.length, menu.getItems(0).size());
        press(3);
        assertEquals(1, menu.get(0, (byte) 1));
    }

    @Test
    public void b_moreGamesMakesThePlatformRequest() throws Exception {
        // The emulator is wrapped to see the request; it still answers as it does.
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String[] asked = new String[1];
        // Every call is forwarded to the real emulator; only platformRequest's argument is
        // recorded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            asked[0] = (String) args[0];
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        moveTo(5);
        press(6);
        // Restored before the asserts, so a failure cannot leave the proxy in place for the next
        // test.
        MIDletBridge.setMicroEmulator(emulator);
        assertEquals(Tables.FEATURE_ID, asked[0]);
        // MicroEmulator opens the address itself and answers false, so the game goes on.
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, game.engine.activeController);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        moveTo(6);
        press(6);
        Thread.sleep(300);
        // A null context from MIDletBridge is taken as the MIDlet having ended.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
