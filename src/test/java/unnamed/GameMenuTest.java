/*
 * Plays scripted games through the in-game menu with real key taps and checks the party, item
 * counts and engine flags that each choice changes. Each test builds a game from a script with
 * HarnessMIDlet.newGame, opens controller 1 and takes its private CommandMenu by reflection. It
 * then walks the columns with choose, which moves to a row and confirms. column() reads the kind
 * of the column now open, so each step checks where a confirm led before its effect is asserted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game menu (controller 1), driven by keys: missions log, status, equipment, items, skill
 * books, magic, volume and exit (系统 is SaveTest's).
 */
public class GameMenuTest {
    private Sound game;
    private CommandMenu menu;

    private void start(String script) {
        game = HarnessMIDlet.newGame(script);
    }

    private void openMenu() {
        game.engine.loadController(1, 0);
        // The menu is a private field of the engine's itemController, so it is fetched by
        // reflection.
        menu = (CommandMenu) HarnessMIDlet.field(HarnessMIDlet.field(game.engine, "itemController"), "menu");
        // One frame lets the freshly loaded controller update and paint before any key is tapped.
        HarnessMIDlet.frames(game, 1);
    }

    private Combatant hero(int index) {
        return (Combatant) game.engine.players.elementAt(index);
    }

    private void choose(int row) {
        HarnessMIDlet.choose(game, menu, row);
    }

    /** Lets a message box close (an info box by itself, a dialogue with OK). */
    private void closeText() {
        // At most 200 OK taps, so a box that never closes ends the loop instead of hanging the
        // test.
        for (int i = 0; i < 200 && !game.engine.isTextFinished(); i++) {
            HarnessMIDlet.tap(game, 6);
        }
        HarnessMIDlet.frames(game, 1);
    }

    private int column() {
        return menu.get(menu.cursor, (byte) 0);
    }

    @Test
    public void equippingAndUnequippingChangesStatsAndReservedBothWays() {
        start("aplayer 1\nitem 1 1\nitem 9 1");
        ItemData armour = GameData.getItem(9);
        // Baseline stats are taken before equipping, so the later checks compare by difference:
        // item 9 adds 6 to stat 8 and 20 to stat 2.
        int defence = hero(0).getStat(8, 3);
        int maxHp = hero(0).getStat(2, 3);
        openMenu();
        choose(2);
        assertEquals(1, column());
        choose(1);
        assertEquals(4, column());
        assertEquals(2, menu.getItems(menu.cursor).size());
        choose(1);
        assertEquals(1, column());
        assertEquals(9, hero(0).equipSlots[1]);
        assertEquals(1, armour.reserved);
        assertEquals(defence + 6, hero(0).getStat(8, 3));
        assertEquals(maxHp + 20, hero(0).getStat(2, 3));
        // The one copy is worn, so the slot's list holds only the unequip row.
        choose(1);
        assertEquals(1, menu.getItems(menu.cursor).size());
        // Row 0, the unequip row, puts the slot, the reserved count and both stats back to their
        // starting values.
        choose(0);
        assertEquals(0, hero(0).equipSlots[1]);
        assertEquals(0, armour.reserved);
        assertEquals(defence, hero(0).getStat(8, 3));
        assertEquals(maxHp, hero(0).getStat(2, 3));
    }

    @Test
    public void gearAboveTheHerosLevelIsRefused() {
        start("aplayer 1\nitem 8 1");
        openMenu();
        choose(2);
        choose(2);
        choose(1);
        // An unfinished text right after the confirm is the refusal message, and nothing is
        // equipped or reserved.
        assertFalse(game.engine.isTextFinished());
        closeText();
        assertEquals(0, hero(0).equipSlots[2]);
        assertEquals(0, GameData.getItem(8).reserved);
    }

    @Test
    public void anItemForAllHealsEveryHeroAndItem101StopsEncounters() {
        start("aplayer 1\naplayer 2\nitem 7 1\nitem 101 1");
        // Stat 3 starts at 10 and 20; one use of item 7 on everyone leaves 50 and 60, a rise of 40
        // each.
        hero(0).setStat(3, 0, 10, true);
        hero(1).setStat(3, 0, 20, true);
        openMenu();
        choose(4);
        assertEquals(2, column());
        choose(0);
        assertEquals(5, column());
        assertEquals(2, menu.getItems(menu.cursor).size());
        choose(0);
        assertEquals(6, column());
        choose(0);
        assertEquals(2, column());
        assertEquals(50, hero(0).getStat(3, 0));
        assertEquals(60, hero(1).getStat(3, 0));
        assertEquals(0, GameData.getItem(7).count);
        assertFalse(game.engine.noFight);
        // Three more confirms from the same column use item 101, which sets noFight.
        choose(0);
        choose(0);
        choose(0);
        assertTrue(game.engine.noFight);
    }

    @Test
    public void aSkillBookTeachesOnceAndIsRefusedTheSecondTime() {
        start("aplayer 1\nitem 6 2");
        openMenu();
        choose(4);
        choose(0);
        assertEquals(5, column());
        choose(0);
        choose(0);
        closeText();
        assertTrue(hero(0).findSkillIndex(205) >= 0);
        assertEquals(1, GameData.getItem(6).count);
        assertEquals(2, column());
        // Confirming once more brings up a message within two frames, and the count stays at 1, so
        // the second book is not spent.
        HarnessMIDlet.tap(game, 6);
        HarnessMIDlet.frames(game, 2);
        assertFalse(game.engine.isTextFinished());
        closeText();
        assertEquals(2, column());
        assertEquals(1, GameData.getItem(6).count);
    }

    @Test
    public void aSpellCostsItsMpOnceAndRevivesTheDeadTarget() {
        start("aplayer 1\naplayer 2");
        hero(0).dead = true;
        // The dead hero also has stat 3 at 0; the revive leaves it at 48.
        hero(0).setStat(3, 0, 0, true);
        openMenu();
        choose(3);
        HarnessMIDlet.tap(game, 5);
        assertEquals(3, column());
        // 苏雨's spells: 火球 (only in battle), then 复苏 (revive one, 20 MP).
        choose(1);
        assertEquals(5, column());
        assertEquals(1, menu.getItems(menu.cursor).size());
        choose(0);
        assertEquals(3, column());
        assertEquals(40, hero(1).getStat(5, 0));
        assertFalse(hero(0).dead);
        assertEquals(48, hero(0).getStat(3, 0));
    }

    @Test
    public void theMissionsLogStatusVolumeAndExitRows() {
        start("aplayer 1\naplayer 2\namission 1 A\namission 2 B\nsmission 2 1");
        openMenu();
        // 任务: a mission given state 1 shows its text, one without it shows only the unknown mark
        choose(0);
        assertEquals(8, column());
        // The log text is the controller's private infoText, read by reflection.
        String log = (String) HarnessMIDlet.field(HarnessMIDlet.field(game.engine, "itemController"), "infoText");
        assertTrue(log.indexOf("(B)") >= 0);
        assertFalse(log.indexOf("A") >= 0);
        assertTrue(log.indexOf(Strings.getText(Strings.unknownText)) >= 0);
        HarnessMIDlet.tap(game, 1);
        // 属性: right steps through the heroes and wraps
        choose(1);
        assertEquals(7, column());
        HarnessMIDlet.tap(game, 5);
        assertEquals(1, statusPlayer());
        HarnessMIDlet.tap(game, 5);
        assertEquals(0, statusPlayer());
        HarnessMIDlet.tap(game, 1);
        // 音量: off, then high
        choose(6);
        assertEquals(10, column());
        choose(0);
        assertEquals(0, Settings.volumeLevel);
        assertEquals(0, column());
        choose(6);
        choose(2);
        assertEquals(2, Settings.volumeLevel);
        // 退出 → 确定: back to the title with a new engine
        StoryEngine engine = game.engine;
        choose(7);
        assertEquals(6, column());
        choose(0);
        assertNotSame(engine, game.engine);
        assertEquals(0, game.engine.activeController);
    }

    private int statusPlayer() {
        // statusPlayer is read through reflection, which returns the int boxed as an Integer.
        return ((Integer) HarnessMIDlet.field(HarnessMIDlet.field(game.engine, "itemController"), "statusPlayer")).intValue();
    }
}
