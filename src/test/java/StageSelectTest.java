import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A later new game (stages reached) picks its stage, which starts with its scene. */
public class StageSelectTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Scenes.bootToTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void picksAReachedStageAndStartsItWithItsScene() throws Exception {
        // Stages 1..4 reached before (record 5 of a saved store).
        Display.getDisplay(Phone.midlet).callSerially(() -> GameCanvas.settings[4] = 3);
        Scenes.key(Scenes.FIRE, () -> st[3] == 26);
        Scenes.key(Scenes.FIRE, () -> st[3] == 35);
        assertTrue(Phone.waitFor(() -> st[3] == 27, 10000));
        assertEquals(0, st[43]);
        for (int n : new int[] {1, 2, 3, 0}) { // only the stages reached, both ways round
            Scenes.key(Scenes.RIGHT, () -> st[43] == n);
        }
        Scenes.key(Scenes.LEFT, () -> st[43] == 3);
        Scenes.key(Scenes.FIRE, () -> st[3] == 38);
        assertEquals(3, st[124]);
        int blocks = 0; // the wave rows of stages 1..3 are skipped, up to their end rows (64)
        for (int row = 0; row < st[44]; row++) {
            blocks += GameCanvas.scriptRows[row][0] == 64 ? 1 : 0;
        }
        assertEquals(3, blocks);
        assertEquals(64, GameCanvas.scriptRows[st[44] - 1][0]);
        assertFalse(GameCanvas.canUpgrade); // no card unless started from stage 1
        Scenes.waitLine(13);
        Scenes.next();
        Scenes.waitLine(14);
        Scenes.next();
        assertTrue(Phone.waitFor(() -> st[3] == 25, 5000));
        assertEquals(3, st[59]);
        assertTrue(Phone.waitFor(() -> st[3] == 13, 10000));
        assertEquals(3, st[43]);
        assertEquals(0, GameCanvas.settings[7]);
    }
}
