package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void initCommandLoadsDataAndOpensTheTitle() {
        Sound game = HarnessMIDlet.newGame();
        assertEquals(-1, game.engine.activeController);
        HarnessMIDlet.frames(game, 1);
        assertEquals(0, game.engine.activeController);
        assertTrue(Sound.started);
    }
}
