package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS dialog on the billing stand-in, and a paid purchase with the stand-in set paid. */
public class PaymentTest {
    /** A game on the first map, running event n. */
    private static Sound onMapRun(String event) {
        Sound game = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(game, 1);
        game.engine.loadScene(1, 12, 9, 2);
        game.engine.loadController(4, 0);
        game.engine.queueCommands(new String[] {"trigger", event}, true);
        return game;
    }

    /** Taps OK each frame until the SMS dialog opens. */
    private static void answerUntilSms(Sound game) {
        for (int i = 0; i < 400 && !game.engine.smsMode; i++) {
            HarnessMIDlet.tap(game, 6);
        }
        assertTrue(game.engine.smsMode);
    }

    /** Taps OK while a text or a cost prompt is up, until a few frames pass without any. */
    private static void answerUntilIdle(Sound game) {
        for (int i = 0, quiet = 0; i < 400 && quiet < 3; i++) {
            if (game.engine.busyCount > 0 || !game.engine.isIdle()) {
                HarnessMIDlet.tap(game, 6);
                quiet = 0;
            } else {
                HarnessMIDlet.frames(game, 1);
                quiet++;
            }
        }
        assertTrue(game.engine.isIdle());
    }

    @Test
    public void costPromptFailsOnTheStandInAndUnlocksNothing() {
        assertFalse(SmsGateway.paid);
        Sound game = onMapRun("32");
        StoryEngine engine = game.engine;
        answerUntilSms(game);
        SmsDialog dialog = engine.smsDialog;
        HarnessMIDlet.frames(game, 1);
        assertTrue(dialog.failed);
        assertEquals(0, dialog.sent);
        assertTrue(dialog.message.indexOf("\u53d1\u9001\u5931\u8d25") >= 0);
        HarnessMIDlet.tap(game, 0); // retry: the stand-in refuses again
        HarnessMIDlet.frames(game, 1);
        assertTrue(dialog.failed);
        HarnessMIDlet.tap(game, 1); // quit
        assertFalse(engine.smsMode);
        assertFalse(dialog.pending);
        answerUntilIdle(game);
        assertFalse(SkillRules.isActive((byte) 0, 0));
        assertTrue(SkillRules.canAfford((byte) 0, 0));
        // a rule needs a payment that went through, even from a script
        engine.queueCommands(new String[] {"cost", "0", "0"}, false);
        answerUntilIdle(game);
        assertFalse(SkillRules.isActive((byte) 0, 0));
    }

    @Test
    public void paidPurchaseAppliesItsRuleAndSurvivesARestart() {
        SmsGateway.paid = true;
        try {
            Sound game = onMapRun("31");
            answerUntilSms(game);
            SmsDialog dialog = game.engine.smsDialog;
            HarnessMIDlet.frames(game, 3);
            assertTrue(dialog.finished);
            assertEquals(2, dialog.sent);
            HarnessMIDlet.tap(game, 6);
            assertTrue(dialog.pending);
            answerUntilIdle(game);
            assertTrue(SkillRules.isActive((byte) 2, 0));
        } finally {
            SmsGateway.paid = false;
        }
        Sound restarted = HarnessMIDlet.newGame();
        HarnessMIDlet.frames(restarted, 1);
        assertTrue(SkillRules.isActive((byte) 2, 0));
        assertFalse(SkillRules.canAfford((byte) 2, 0));
    }
}
