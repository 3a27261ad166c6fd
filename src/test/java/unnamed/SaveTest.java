package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3 and issue 11: save slots through SaveManager. */
public class SaveTest {
    private static StoryEngine start() {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        return game.engine;
    }

    @Test
    public void saveAndLoadRestoreTheGame() {
        StoryEngine engine = start();
        engine.loadScene(1, 12, 9, 2);
        engine.loadController(4, 0);
        Combatant hero = new Combatant(1, false);
        hero.setStat(0, 0, 3, true);
        hero.setStat(3, 0, 7, true);
        engine.players.addElement(hero);
        engine.benchedPlayers.addElement(new Combatant(2, false));
        engine.money = 345;
        ItemData item = (ItemData) GameData.allItems().elementAt(0);
        item.count = 5;
        item.reserved = 1;
        Strings.getEventScript(1);
        engine.missions.addElement(new LogEntry(4, "\u6728\u7bb1"));
        int[] marker = {7, 2, 19, 7};
        for (int i = 0; i < 4; i++) {
            engine.markers.addElement(new Integer(marker[i]));
        }
        engine.soundName = "1.mid";
        engine.soundLoop = -1;
        engine.bgmId = 1002;
        engine.speed = 3;
        assertNull(SaveManager.save(2, null));
        assertEquals(2, SaveManager.currentSlot());
        assertTrue(SaveManager.slotLabel(2).endsWith("Lv3"));

        engine.loadScene(1, 2, 2, 0);
        engine.players.removeAllElements();
        engine.benchedPlayers.removeAllElements();
        engine.money = 0;
        item.count = 0;
        item.reserved = 0;
        Strings.eventFlags()[1] = false;
        engine.missions.removeAllElements();
        engine.soundName = null;
        engine.bgmId = 1001;
        engine.speed = 1;
        SaveManager.selectSlot(0);

        assertNull(SaveManager.loadFrom(2, null));
        assertEquals(4, engine.activeController);
        assertEquals(1, engine.sceneMap.sceneId);
        Anchor player = engine.sceneMap.getSprite(0);
        assertEquals(12, player.tileX);
        assertEquals(9, player.tileY);
        assertEquals(2, player.direction);
        assertEquals(1002, player.imageId);
        assertEquals(Speeds.moveSpeeds[3], player.moveSpeed);
        assertEquals(1, engine.players.size());
        Combatant back = (Combatant) engine.players.elementAt(0);
        assertEquals(1, back.templateId);
        assertEquals(3, back.getStat(0, 0));
        assertEquals(7, back.getStat(3, 0));
        assertEquals(2, ((Combatant) engine.benchedPlayers.elementAt(0)).templateId);
        assertEquals(345, engine.money);
        assertEquals(5, item.count);
        assertEquals(1, item.reserved);
        assertTrue(Strings.isEventSet(1));
        assertEquals("\u6728\u7bb1", ((LogEntry) engine.missions.elementAt(0)).text);
        assertEquals(4, engine.markers.size());
        assertEquals(19, ((Integer) engine.markers.elementAt(2)).intValue());
        assertEquals("1.mid", engine.soundName);
        assertEquals(2, SaveManager.currentSlot());
    }

    @Test
    public void emptyOrBrokenSlotAnswersAndLeavesTheGame() {
        StoryEngine engine = start();
        assertEquals(0L, SaveManager.slotBytes(3));
        assertNotNull(SaveManager.loadFrom(3, null));
        SaveManager.writeInt(1, "record3", true);
        assertNotNull(SaveManager.loadFrom(3, null));
        assertEquals(0, engine.activeController);
        assertFalse(SaveManager.currentSlot() == 3);
    }
}
