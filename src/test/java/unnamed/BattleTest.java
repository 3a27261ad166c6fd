/*
 * Plays real battles through the harness. Each test builds a new game, adds hero 1 with a queued
 * command, starts a fight the same way, then steps frames and presses keys, reading the engine's
 * private battle state by field name. In these checks, controller 3 is the battle, 4 the map and 0
 * the title. Key 6 confirms, 8 turns on auto battle and 9 auto retreat. Two tests call Combatant
 * directly to check damage and status rolls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    private Sound game;
    private BattleScreen battle;
    private Combatant hero;

    /** A new game after its init frame with hero 1 in the party, set by stat and value pairs. */
    private void newParty(int[] stats) {
        game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        // The command is queued only after the first frame, and one more frame runs it, so the
        // party is filled before players is read.
        game.engine.queueCommands(new String[] {"aplayer", "1"}, false);
        HarnessMIDlet.frames(game, 1);
        hero = (Combatant) game.engine.players.elementAt(0);
        for (int i = 0; i < stats.length; i += 2) {
            hero.setStat(stats[i], 0, stats[i + 1], true);
            hero.setStat(stats[i], 3, stats[i + 1], true);
        }
        battle = (BattleScreen) HarnessMIDlet.field(game.engine, "fightSystem");
    }

    /** Queues "fight 1 1 1 n ids" (background sprite 2001) and runs the frame that opens the battle. */
    private void fight(String[] enemies) {
        String[] cmd = new String[5 + enemies.length];
        cmd[0] = "fight";
        cmd[1] = "1";
        cmd[2] = "1";
        cmd[3] = "1";
        cmd[4] = String.valueOf(enemies.length);
        System.arraycopy(enemies, 0, cmd, 5, enemies.length);
        game.engine.queueCommands(cmd, false);
        HarnessMIDlet.frames(game, 1);
        // One frame is enough for the queued fight to switch the engine to the battle controller.
        assertEquals(3, game.engine.activeController);
    }

    private Combatant unit(int i) {
        return (Combatant) ((RingBuffer) HarnessMIDlet.field(battle, "units")).peekAt(i);
    }

    private int autoMode() {
        return ((Integer) HarnessMIDlet.field(battle, "autoMode")).intValue();
    }

    /**
     * Presses OK (and the right soft key, which quits the revive offer's SMS dialog) every frame,
     * and the mode key until that auto mode is on, for at most n frames.
     */
    private void run(int modeKey, int n) {
        // The loop stops as soon as the battle hands control away, so n is only an upper bound.
        for (int i = 0; i < n && game.engine.activeController == 3; i++) {
            if (autoMode() == 0) {
                Keys.press(modeKey);
            }
            Keys.press(6);
            Keys.press(1);
            HarnessMIDlet.frames(game, 1);
            // Presses are cleared after each frame, so each frame sees only the keys pressed for
            // it.
            Keys.reset();
        }
    }

    @Test
    public void victoryGivesExperienceMoneyAndALevelUpThatTeachesASkill() {
        newParty(new int[] {6, 300, 10, 40});
        int money = game.engine.money;
        fight(new String[] {"11", "12"});
        run(8, 3000);
        assertEquals(1, game.engine.result);
        assertEquals(4, game.engine.activeController);
        assertEquals(money + 15 + 40, game.engine.money);
        assertEquals(2, hero.getStat(0, 0));
        // The 20 subtracted is levelTable[0]'s experience for leaving level 1, which the level up
        // is expected to use up.
        assertEquals(37 - 20, hero.getStat(1, 4));
        // skillLearn lists skill 202 at level 2 for template 1, so reaching level 2 must teach it.
        assertTrue(hero.findSkillIndex(202) >= 0);
    }

    @Test
    public void defeatEndsOnTheTitle() {
        newParty(new int[] {3, 1, 8, 0, 10, 1});
        fight(new String[] {"12"});
        run(8, 3000);
        assertEquals(0, game.engine.result);
        assertEquals(0, game.engine.activeController);
        assertTrue(hero.dead);
    }

    @Test
    public void autoRetreatFleesBackToTheMap() {
        newParty(new int[] {13, 100});
        fight(new String[] {"12"});
        run(9, 200);
        assertEquals(0, game.engine.result);
        assertEquals(4, game.engine.activeController);
        // The stat-12 test expects this same 120 to fall once the hero is hit, so here fleeing
        // left it unchanged.
        assertEquals(120, hero.getStat(3, 0));
    }

    @Test
    public void aTargetWithStat12At100IsNeverHit() {
        newParty(new int[] {6, 300, 8, 0, 10, 40});
        fight(new String[] {"11"});
        // Unit 0 is the hero, so the single enemy is unit 1.
        Combatant wolf = unit(1);
        wolf.setStat(12, 3, 100, true);
        run(8, 150);
        assertEquals(60, wolf.getStat(3, 0));
        assertTrue(hero.getStat(3, 0) < 120);
    }

    @Test
    public void theHighestStat10ActsFirstInEveryRound() {
        // speeds: wolf 12, hero 10, bandit 9; the hero is the first unit in the list
        newParty(new int[] {10, 10});
        fight(new String[] {"12", "11"});
        // Enemies follow the hero in the order given: template 12 at index 1, template 11 at index
        // 2.
        Combatant bandit = unit(1), wolf = unit(2);
        Combatant[] order = new Combatant[4];
        int seen = 0;
        for (int i = 0; i < 600 && seen < 4; i++) {
            run(8, 1);
            Combatant actor = (Combatant) HarnessMIDlet.field(battle, "currentActor");
            // An actor is recorded only when it differs from the last one seen, so an actor
            // spanning many frames counts once and the fourth entry begins the next round.
            if (actor != null && (seen == 0 || order[seen - 1] != actor)) {
                order[seen++] = actor;
            }
        }
        assertTrue(order[0] == wolf && order[1] == hero && order[2] == bandit);
        // the second round is picked again over the refilled values
        assertTrue(order[3] == wolf);
    }

    @Test
    public void theBackdropComesBackOnceATextBoxIsGone() {
        newParty(new int[0]);
        fight(new String[] {"11"});
        for (int i = 0; i < 100 && !game.engine.isTextFinished(); i++) {
            HarnessMIDlet.tap(game, 6);
        }
        HarnessMIDlet.frames(game, 1);
        int[] before = new int[1], after = new int[1];
        // Samples one backdrop pixel before the box opens, to compare once it has closed.
        Draw.buffer.getRGB(before, 0, 1, 200, 230, 1, 1);
        // Only frames run after this, with no key presses, so the box must finish by itself.
        game.engine.showMessage(-1, 0, "\u91ce\u72fc", null, true);
        for (int i = 0; i < 100 && !game.engine.isTextFinished(); i++) {
            HarnessMIDlet.frames(game, 1);
        }
        HarnessMIDlet.frames(game, 1);
        Draw.buffer.getRGB(after, 0, 1, 200, 230, 1, 1);
        assertEquals(before[0], after[0]);
    }

    @Test
    public void criticalsHitHarderAndDefenceNeverHeals() {
        newParty(new int[] {6, 30});
        Combatant wolf = new Combatant(11, true);
        wolf.setStat(8, 3, 10, true);
        wolf.applyHit(hero, 1);
        // (30 - 10) * 1.2 = 24, plus 10 to 14
        assertTrue(wolf.hpDelta <= -34 && wolf.hpDelta >= -38);
        wolf.setStat(2, 3, 200, true);
        wolf.setStat(3, 0, 200, true);
        wolf.applyHit(hero, 2);
        // (30 * 2 - 10) * 1.2 = 60, plus 10 to 14
        assertTrue(wolf.hpDelta <= -70 && wolf.hpDelta >= -74);
        hero.setStat(8, 3, 100, true);
        hero.applyHit(wolf, 1);
        // the wolf's 14 against 100 gives no base damage, only 5 to 9
        assertTrue(hero.hpDelta <= -5 && hero.hpDelta >= -9);
    }

    @Test
    public void aRolledStatusIsSetWhollyOrNotAtAll() {
        newParty(new int[0]);
        ItemData skill = new ItemData();
        skill.kind = 24;
        skill.params = new short[8];
        // status 15: mode 1 adds 10, for 3 turns, at a 50 percent chance
        skill.effects = new short[] {15, 1, 10, 3, 50};
        int hits = 0;
        for (int i = 0; i < 40; i++) {
            Combatant wolf = new Combatant(11, true);
            // Each round uses a new wolf with stat 15 at 40, so a landed status shows as exactly
            // 50.
            wolf.setStat(15, 3, 40, true);
            wolf.applySkill(hero, skill);
            int total = wolf.getStatTotal(15);
            assertTrue(total == 40 || total == 50);
            hits += total == 50 ? 1 : 0;
        }
        // At a 50 percent chance, all 40 rolls missing has odds of 1 in 2 to the 40th, so this
        // only checks that the roll can land.
        assertTrue(hits > 0);
    }
}
