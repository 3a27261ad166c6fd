/*
 * Drives a two-column CommandMenu one frame at a time through the static Keys state and checks the
 * codes status() returns: 0 when nothing happened, 1 for a move, 2 for a confirm and 3 for a back.
 * Confirm and back report on the call they happen, and the column change itself comes on the
 * following status() call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The column menu's keys: move, confirm into the kind's column, back out, nextStep. */
public class CommandMenuTest {
    private Vector first;
    private Vector second;
    private CommandMenu menu;

    @Before
    public void build() {
        // Keys is static, so clearing it keeps a key held by an earlier test out of this one.
        Keys.reset();
        first = new Vector();
        second = new Vector();
        // The row values are 1, -1 and -2; confirming row 0 opens column 1, which the confirm test
        // relies on.
        RandomUtil.fillMenu(first, new String[] {"a", "b", "c"}, null, new int[] {1, -1, -2});
        RandomUtil.fillMenu(second, new String[] {"d", "e"}, null, null);
        menu = new CommandMenu(new Vector[] {first, second},
                new int[][] {{48, 3, 0, 1, 1, -1, -1, 21}, {48, 2, 0, 1, 1, -1, -1, 21}});
    }

    /** One frame with key held: the menu's answer. */
    private int press(int key) {
        Keys.press(key);
        int result = menu.status();
        Keys.release(key);
        // Ending the frame after the release makes the next press a new key-down.
        Keys.endFrame();
        return result;
    }

    @Test
    public void upAndDownStopAtTheEndsUnlessWrapIsSet() {
        Keys.press(2);
        assertEquals(0, menu.status());
        // A key that moved nothing is left to the screen (the help text scrolls with it).
        assertTrue(Keys.isPressed(2));
        Keys.reset();
        assertEquals(1, press(3));
        assertEquals(1, press(3));
        // The rows go 0, 1, 2; at row 2 a further down moves nothing and answers 0.
        assertEquals(0, press(3));
        assertEquals(2, menu.get(0, (byte) 1));
        menu.wrap = true;
        assertEquals(1, press(3));
        assertEquals(0, menu.get(0, (byte) 1));
        assertEquals(1, press(2));
        assertEquals(2, menu.get(0, (byte) 1));
    }

    @Test
    public void confirmOpensTheKindColumnAtItsRememberedRowOnTheNextCall() {
        // Column 1's row is set before that column opens, so it opens on row 1, "e".
        menu.set(1, 1);
        assertEquals(2, press(6));
        // The screen's update still reads the column it confirmed.
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.status());
        assertEquals(1, menu.cursor);
        assertEquals(1, menu.get(1, (byte) 0));
        assertEquals("e", menu.itemAt(1).label);
        assertEquals(first, menu.getItems(0));
        // A row that opens nothing (-1) or is greyed (-2) still confirms.
        menu.reset();
        menu.set(0, 2);
        assertEquals(2, press(0));
        assertEquals(0, menu.status());
        assertEquals(0, menu.cursor);
    }

    @Test
    public void backClosesOnTheNextCallButNeverTheFirstColumn() {
        press(6);
        menu.status();
        assertEquals(3, press(1));
        assertEquals(1, menu.cursor);
        menu.status();
        assertEquals(0, menu.cursor);
        assertNull(menu.itemAt(1));
        assertEquals(3, press(1));
        menu.status();
        assertEquals(0, menu.cursor);
    }

    @Test
    public void nextStepClosesColumnsAndReadsNoKey() {
        press(6);
        menu.status();
        menu.allTargets[1] = true;
        menu.nextStep = 1;
        Keys.press(3);
        // With nextStep set, this call closes the open column and clears nextStep and the flag,
        // ignoring the held down key; the next call then reads that key as a move.
        assertEquals(0, menu.status());
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.nextStep);
        assertEquals(false, menu.allTargets[1]);
        assertEquals(1, menu.status());
    }
}
