/*
 * Round-trips a save through the real menus. One test saves a map game to slot 2 from the game
 * menu, builds a new game as a restart would, and continues that slot from the title, checking
 * position, money, party, items and an event. The other checks that loading an empty or broken
 * slot 3 returns a non-null answer and leaves the title controller active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving through the game menu, continuing through the title's slot list. */
public class SaveTest {
    private static StoryEngine start() {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        return game.engine;
    }

    @Test
    public void aSlotSavedFromTheGameMenuContinuesFromTheTitle() {
        Sound game = MapStageTest.onMap(12, 9, 2);
        StoryEngine engine = game.engine;
        // Distinct values are set before saving, and each is checked after the continue.
        engine.money = 345;
        GameData.addItemCount(1, 4);
        engine.sceneMap.encounterSteps = 9999;
        Strings.getEventScript(40);
        HarnessMIDlet.frames(game, 1);
        // the left soft key opens the game menu; 系统 → 存档 → 存档二 → 确定
        HarnessMIDlet.tap(game, 0);
        CommandMenu menu = (CommandMenu) HarnessMIDlet.field(HarnessMIDlet.field(engine, "itemController"), "menu");
        // Rows 5, 0, 1 and 0 in turn; the third picks slot 2, which slotBytes then finds written.
        HarnessMIDlet.choose(game, menu, 5);
        HarnessMIDlet.choose(game, menu, 0);
        HarnessMIDlet.choose(game, menu, 1);
        HarnessMIDlet.choose(game, menu, 0);
        assertTrue(SaveManager.slotBytes(2) > 0);

        // the phone starts the game again
        game = HarnessMIDlet.newGame();
        engine = game.engine;
        CommandMenu title = TitleTest.titleMenu(game);
        // 继续游戏 opens the slot list, where the saved slot shows its label
        HarnessMIDlet.choose(game, title, 1);
        assertEquals(1, title.get(title.cursor, (byte) 0));
        // Row 1 of the slot list belongs to slot 2 and shows its label.
        assertEquals(SaveManager.slotLabel(2), ((MenuEntry) title.getItems(title.cursor).elementAt(1)).detail);
        HarnessMIDlet.choose(game, title, 1);
        assertEquals(4, engine.activeController);
        assertEquals(1, engine.sceneMap.sceneId);
        Anchor player = engine.sceneMap.getSprite(0);
        assertEquals(12, player.tileX);
        assertEquals(9, player.tileY);
        assertEquals(2, player.direction);
        assertEquals(345, engine.money);
        assertEquals(2, engine.players.size());
        assertEquals(4, GameData.getItem(1).count);
        assertTrue(Strings.isEventSet(40));
        assertEquals(2, SaveManager.currentSlot());
    }

    @Test
    public void emptyOrBrokenSlotAnswersAndLeavesTheGame() {
        StoryEngine engine = start();
        assertEquals(0L, SaveManager.slotBytes(3));
        assertNotNull(SaveManager.loadFrom(3, null));
        // A lone int written to record3 makes slot 3 non-empty without being a full save.
        SaveManager.writeInt(1, "record3", true);
        assertNotNull(SaveManager.loadFrom(3, null));
        assertEquals(0, engine.activeController);
        assertFalse(SaveManager.currentSlot() == 3);
    }
}
