/*
 * Drives the story engine through scripted commands and checks the game state they leave behind.
 * The helper run splits each tab-separated line into fields, queues them all on the engine, and
 * gives it three frames to run them. Each test starts its own engine. One plays a new game from
 * the title menu up to the first map's start event. One checks how if conditions are evaluated,
 * one checks state-changing commands, and one drains the queue started by a map sprite's action.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryScriptTest {
    private static Combatant hero(StoryEngine engine, int index) {
        return (Combatant) engine.players.elementAt(index);
    }

    /** Runs the commands (tab-separated fields) through the engine's queue. */
    private static void run(Sound game, String[] lines) {
        Object[] cmds = new Object[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // split returns an array of rows, with '\n' ending a row and '\t' ending a field; only
            // the first row's field array becomes the command.
            cmds[i] = ((Object[]) SaveManager.split(lines[i], '\n', '\t'))[0];
        }
        game.engine.queueCommands(cmds, false);
        HarnessMIDlet.frames(game, 3);
    }

    @Test
    public void newGameShowsPoemDialogueAndChoiceThenTheFirstMap() {
        Sound game = HarnessMIDlet.newGame();
        StoryEngine engine = game.engine;
        TextBox box = (TextBox) HarnessMIDlet.field(engine, "textBox");
        // 开始游戏, the title's first row
        HarnessMIDlet.choose(game, TitleTest.titleMenu(game), 0);
        boolean poem = false;
        int boxes = 0;
        // The loop is capped at 3000 passes so that a story that never sets event 1 fails the
        // assertions instead of hanging. Only boxes that are fully typed and wait for input are
        // counted and answered; a box with options gets tap 5 before tap 6.
        for (int i = 0; i < 3000 && !Strings.isEventSet(1); i++) {
            // hasIntro may be true only for some frames, so it is ORed into poem on every pass.
            poem |= engine.hasIntro;
            if (box.visible && !box.typing && !box.autoClose) {
                boxes++;
                if (box.options != null) {
                    HarnessMIDlet.tap(game, 5);
                }
                HarnessMIDlet.tap(game, 6);
            } else {
                HarnessMIDlet.frames(game, 1);
            }
        }
        assertTrue(poem);
        assertEquals(4, boxes);
        assertEquals(1, engine.choice);
        assertEquals(4, engine.activeController);
        assertEquals(1, engine.sceneMap.sceneId);
        assertEquals(2, engine.players.size());
        assertEquals("苏雨", hero(engine, 1).name);
        assertEquals(200, engine.money);
        assertEquals(3, GameData.getItem(1).count);
        assertEquals(4, hero(engine, 0).equipSlots[0]);
        assertEquals(1, engine.missions.size());
        // the mission the story gives shows its text in the log
        assertEquals(1, ((LogEntry) engine.missions.elementAt(0)).state);
        Anchor player = engine.sceneMap.getSprite(0);
        assertEquals(5, player.tileX);
        assertEquals(8, player.tileY);
        // the map's start script greets the party once
        assertTrue(Strings.isEventSet(1));
    }

    @Test
    public void ifConditionsReadEveryOperatorBracketAndOperand() {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        StoryEngine engine = game.engine;
        engine.loadScene(1, 5, 8, 0);
        engine.clearQueue();
        // Two of item 1 are added here, so item[1,2] below holds and item[1,3] fails.
        run(game, new String[] {"aplayer\t1", "item\t1\t2"});
        Strings.getEventScript(40);
        engine.choice = 1;
        engine.money = 60;
        engine.randomRoll = 30;
        // Each condition's result is read from whether the guarded item line raised item 2's
        // count. With choice 1, money 60 and roll 30, "money>50|choice=0&random<10" is true
        // because & binds before |. The bracketed form is false because its random<10 test fails.
        String[] conditions = {"choice=1", "choice", "!choice", "choice<2", "choice>1", "12<9", "3<12",
            "money>50&item[1,2]", "money>50&item[1,3]", "choice=0|random=30", "choice=0|random=31",
            "money>50|choice=0&random<10", "(money>50|choice=0)&random<10", "!(choice=0|money<10)", "((choice))",
            "event[40]", "!event[41]", "x[0]=5&y[0]=8", "ml=1&minl=1", "al", "part=1", "choice)"};
        boolean[] expected = {true, true, false, true, false, false, true, true, false, true, false, true, false,
            true, true, true, true, true, true, false, true, false};
        ItemData mark = GameData.getItem(2);
        for (int i = 0; i < conditions.length; i++) {
            int before = mark.count;
            run(game, new String[] {"if\t" + conditions[i], "item\t2\t1", "end"});
            assertEquals(conditions[i], expected[i], mark.count > before);
        }
        // a failed if skips its nested ifs up to its own end
        int before = mark.count;
        // choice=0 fails, so the engine skips the inner if, both item 2 5 lines and the inner end,
        // resuming after the outer end; only the last line adds one.
        run(game, new String[] {"if\tchoice=0", "if\tchoice=1", "item\t2\t5", "end", "item\t2\t5", "end", "item\t2\t1"});
        assertEquals(before + 1, mark.count);
    }

    @Test
    public void scriptCommandsChangeTheGameState() {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        StoryEngine engine = game.engine;
        // The second aplayer 1 adds nobody. fplayer 2 benches hero 2, and the later aplayer 2
        // leaves him there, so the asserts below expect one player and one benched.
        run(game, new String[] {"aplayer\t1", "aplayer\t1", "aplayer\t2", "fplayer\t2", "aplayer\t2", "item\t1\t97",
            "item\t1\t5", "money\t-500"});
        assertEquals(1, engine.players.size());
        assertEquals(1, engine.benchedPlayers.size());
        // Adding 97 and then 5 leaves the count at 99, and money -500 leaves 0, so neither goes
        // past its bound.
        assertEquals(99, GameData.getItem(1).count);
        assertFalse(engine.isTextFinished());
        assertEquals(0, engine.money);
        // The first batch leaves text unfinished, so these frames run before the next batch is
        // queued.
        HarnessMIDlet.frames(game, 40);
        Combatant lin = hero(engine, 0);
        int attack = lin.getStat(6, 3);
        run(game, new String[] {"jplayer\t2", "spro\t0\t6\t5\t1", "spro\t1\t3\t-999\t0", "magic\t1\t1\t205",
            "equip\t1\t4", "amission\t1\tA", "amission\t3\tC", "amission\t2\tB", "smission\t2\t1", "mark\t1\t2\t3\t4"});
        assertEquals(2, engine.players.size());
        // The expected total is the 5 from spro plus 8 more. That 8 is gone after the next batch,
        // which empties equip slot 0 and yields attack + 5 + 2.
        assertEquals(attack + 5 + 8, lin.getStat(6, 3));
        assertEquals(1, lin.getStat(3, 0));
        assertTrue(lin.findSkillIndex(205) >= 0);
        assertEquals(1, GameData.getItem(4).reserved);
        // Missions were added with ids 1, 3, 2, yet the first entry holds id 3.
        assertEquals(3, ((LogEntry) engine.missions.elementAt(0)).id);
        assertEquals(1, ((LogEntry) engine.missions.elementAt(1)).state);
        assertEquals(4, engine.markers.size());
        run(game, new String[] {"state\t-1\t-1", "magic\t0\t1\t205", "equip\t1\t4\t0", "mark\t1", "dplayer\t2",
            "levelup\t0\t1\t1\t0"});
        assertEquals(lin.getStat(2, 3), lin.getStat(3, 0));
        assertEquals(-1, lin.findSkillIndex(205));
        assertEquals(0, lin.equipSlots[0]);
        // the level gained adds 2 attack
        assertEquals(attack + 5 + 2, lin.getStat(6, 3));
        assertEquals(0, engine.markers.size());
        assertEquals(1, engine.players.size());
        assertEquals(2, lin.getStat(0, 0));
        assertTrue(lin.findSkillIndex(202) >= 0);
    }

    @Test
    public void theMagiciansMapCommandsLeaveHimTheLineHisCactionGave() {
        Sound game = MapStageTest.onMap(14, 9, 0);
        StoryEngine engine = game.engine;
        engine.sceneMap.encounterSteps = 9999;
        HarnessMIDlet.frames(game, 1);
        // Keeps tapping while the script stack has entries or text is still showing, up to 3000
        // taps, so the action's whole script runs before slot 3 of the sprite's first action is
        // compared.
        engine.runSpriteAction(7, 0);
        RingBuffer queue = (RingBuffer) HarnessMIDlet.field(engine, "scriptStack");
        for (int i = 0; i < 3000 && (queue.size > 0 || !engine.isTextFinished()); i++) {
            HarnessMIDlet.tap(game, 6);
        }
        assertEquals(0, queue.size);
        Anchor magician = engine.sceneMap.getSprite(7);
        assertEquals("\u620f\u6cd5\u53ef\u4e0d\u80fd\u770b\u7b2c\u4e8c\u904d\u54e6\u3002", ((String[]) magician.actions[0])[3]);
    }
}
