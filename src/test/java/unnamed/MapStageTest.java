package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapStageTest {
    /** A game on the first map with the party, the start script dropped, the player at (x, y). */
    static Sound onMap(int x, int y, int direction) {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        StoryEngine engine = game.engine;
        engine.queueCommands(new Object[] {new String[] {"aplayer", "1"}, new String[] {"aplayer", "2"}}, false);
        HarnessMIDlet.frames(game, 1);
        engine.loadScene(1, x, y, direction);
        engine.clearQueue();
        engine.loadController(4, 0);
        return game;
    }

    /** Holds arrow key until the player has taken the given number of steps (or 40 frames pass). */
    private static void walk(Sound game, int key, int steps) {
        Anchor player = game.engine.sceneMap.getSprite(0);
        int moved = 0;
        Keys.press(key);
        for (int i = 0; i < 40 && moved < steps; i++) {
            int x = player.tileX;
            int y = player.tileY;
            HarnessMIDlet.frames(game, 1);
            if (player.tileX != x || player.tileY != y) {
                moved++;
            }
        }
        Keys.release(key);
        HarnessMIDlet.frames(game, 8);
    }

    @Test
    public void playerWalksTileByTileIsBlockedTalksAndOpensTheMenu() {
        Sound game = onMap(5, 8, 0);
        MapStage map = game.engine.sceneMap;
        Anchor player = map.getSprite(0);
        walk(game, 5, 5);
        assertEquals(10, player.tileX);
        assertEquals(10 << 4, player.x);
        // the view follows the player once the map no longer fits
        assertEquals(Metrics.SCREEN_W / 2 - (player.x + 8), map.mapOffsetX);
        // the border wall at column 0 stops the player at column 1
        player.moveTo(2, 8, (byte) 0);
        walk(game, 4, 3);
        assertEquals(1, player.tileX);
        // the elder at (5, 11) blocks the way down; facing him, OK runs his event
        player.moveTo(5, 10, (byte) 1);
        walk(game, 3, 1);
        assertEquals(10, player.tileY);
        assertEquals(0, player.direction);
        HarnessMIDlet.tap(game, 6);
        HarnessMIDlet.frames(game, 1);
        assertTrue(Strings.isEventSet(40));
        assertFalse(game.engine.isTextFinished());
        // while the text is shown the map is paused
        walk(game, 2, 1);
        assertEquals(10, player.tileY);
        game.engine.clearQueue();
        for (int i = 0; i < 200 && !game.engine.isTextFinished(); i++) {
            HarnessMIDlet.tap(game, 6);
        }
        HarnessMIDlet.tap(game, 0);
        assertEquals(1, game.engine.activeController);
    }

    @Test
    public void steppingOnTheTriggerTileRunsItsScriptOnce() {
        Sound game = onMap(22, 8, 2);
        walk(game, 4, 1);
        assertEquals(21, game.engine.sceneMap.getSprite(0).tileX);
        assertTrue(Strings.isEventSet(20));
        assertTrue(game.engine.busyCount > 0 || game.engine.activeController == 3);
        // the zone's script guards itself with if !event[20]: a second visit runs nothing
        game.engine.clearQueue();
        assertFalse(game.engine.checkTrigger(21, 8));
    }

    @Test
    public void anEncounterStartsAFightAfterItsSteps() {
        Sound game = onMap(5, 8, 3);
        MapStage map = game.engine.sceneMap;
        map.encounterSteps = 0;
        walk(game, 5, 1);
        assertEquals(4, game.engine.activeController);
        walk(game, 5, 1);
        assertEquals(3, game.engine.activeController);
        assertTrue(map.encounterSteps >= 10);
    }
}
