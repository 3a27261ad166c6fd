/*
 * Tests the title menu's help, sound and network columns on one engine shared by every test. The
 * engine is created once, before any test runs. Before each test, the menu is put back on its
 * first column, then open steps down to the wanted row and confirms it. Settings changes are read
 * back from static fields and through HarnessMIDlet.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's entries, driven frame by frame. */
public class TitleTest {
    /**
     * These are shared by every test and set once in passTheIntro, so state left by one test
     * carries into the next.
     */
    private static Sound game;
    private static Object title;
    private static CommandMenu menu;

    @BeforeClass
    public static void passTheIntro() {
        game = HarnessMIDlet.newGame();
        menu = titleMenu(game);
        title = HarnessMIDlet.field(game.engine, "worldController");
    }

    /**
     * Runs a new engine's title up to its main menu: the sound prompt, answered with OK where it
     * still shows (it shows once a run), then the logo. Returns the title's menu.
     */
    static CommandMenu titleMenu(Sound game) {
        HarnessMIDlet.frames(game, 1);
        if (!((Boolean) HarnessMIDlet.field(SettingsScreen.class, "introFinished")).booleanValue()) {
            HarnessMIDlet.tap(game, 6);
        }
        HarnessMIDlet.frames(game, 25);
        return (CommandMenu) HarnessMIDlet.field(HarnessMIDlet.field(game.engine, "worldController"), "menu");
    }

    @Before
    public void backToTheMainColumn() {
        // Tapping key 1 moves the cursor back one column each time, so a test that leaves a column
        // open still starts the next one from column 0.
        while (menu.cursor > 0) {
            HarnessMIDlet.tap(game, 1);
        }
        HarnessMIDlet.frames(game, 1);
    }

    /** Opens the column of main-menu row: down until the row is selected, then OK. */
    private static void open(int row) {
        // Row numbers are compared against the value stored at field 1 of column 0, not against
        // any on-screen position.
        while (menu.get(0, (byte) 1) != row) {
            HarnessMIDlet.tap(game, 3);
        }
        HarnessMIDlet.tap(game, 6);
    }

    @Test
    public void helpScrollsWithUpAndDownAndBackCloses() {
        open(4);
        assertEquals(2, menu.get(menu.cursor, (byte) 0));
        Keys.press(3);
        HarnessMIDlet.frames(game, 12);
        Keys.release(3);
        int scrolled = ((Integer) HarnessMIDlet.field(title, "scrollOffset")).intValue();
        assertTrue(scrolled < 0);
        Keys.press(2);
        HarnessMIDlet.frames(game, 30);
        Keys.release(2);
        assertEquals(0, ((Integer) HarnessMIDlet.field(title, "scrollOffset")).intValue());
        HarnessMIDlet.tap(game, 1);
        assertEquals(0, menu.cursor);
    }

    @Test
    public void soundOffStopsTheMusicAndHighRestartsIt() {
        open(2);
        assertEquals(3, menu.get(menu.cursor, (byte) 0));
        assertEquals(Settings.volumeLevel, menu.get(menu.cursor, (byte) 1));
        // Taps key 2 until the sound column's selected value is 0, whatever level an earlier run
        // left.
        while (menu.get(menu.cursor, (byte) 1) != 0) {
            HarnessMIDlet.tap(game, 2);
        }
        HarnessMIDlet.tap(game, 6);
        assertEquals(0, Settings.volumeLevel);
        // With level 0 the music volume is 0, but the same track, 0.mid, stays current.
        assertEquals(0, volume());
        assertEquals("0.mid", Music.current());
        HarnessMIDlet.frames(game, 1);
        assertEquals(0, menu.cursor);

        open(2);
        // From level 0, two down taps select level 2, which sets a music volume of 66.
        HarnessMIDlet.tap(game, 3);
        HarnessMIDlet.tap(game, 3);
        HarnessMIDlet.tap(game, 6);
        assertEquals(2, Settings.volumeLevel);
        assertEquals(66, volume());
        assertEquals("0.mid", Music.current());
    }

    /** The volume the music plays at, set by the sound choice. */
    private static int volume() {
        return ((Integer) HarnessMIDlet.field(Music.class, "volume")).intValue();
    }

    @Test
    public void networkChoiceSetsTheProxy() {
        open(3);
        assertEquals(4, menu.get(menu.cursor, (byte) 0));
        // From the network column, one down tap and OK turns the proxy on; key 2 and OK turn it
        // off again.
        HarnessMIDlet.tap(game, 3);
        HarnessMIDlet.tap(game, 6);
        assertTrue(Settings.useProxy);
        HarnessMIDlet.frames(game, 1);
        open(3);
        HarnessMIDlet.tap(game, 2);
        HarnessMIDlet.tap(game, 6);
        assertFalse(Settings.useProxy);
    }
}
