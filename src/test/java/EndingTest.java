/*
 * Starts a game, then sets stage 6 and screen 9 between two frames to reach what follows the last
 * stage. It follows that through the final tally (screen 41) and the bonus stage (screen 43, its
 * step in st[114]), back to the title screen 97.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** After the last stage: the ending's scene, the final tally, the bonus stage, the title. */
public class EndingTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
        Game.toPlay();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void theLastStagesEndLeadsThroughTheTallyAndTheBonusStageToTheTitle() throws Exception {
        Fight.now(() -> {                                    // as nextStageSetup leaves it after stage 5
            st[43] = 6;
            st[3] = 9;
        });
        BossTest.through("the final tally", () -> st[3] == 41, 20000);
        Fight.until("the bonus stage", () -> st[3] == 43 && st[114] == 0, 20000);
        assertEquals(13, st[77]);
        assertEquals(10, st[116]);
        int score = st[67];
        Game.tap(Game.FIRE);                                 // the round starts
        Fight.until("the round", () -> st[114] == 1, 2000);
        // At most ten presses, stopping as soon as the round leaves step 1.
        for (int k = 0; k < 10 && st[114] == 1; k++) {
            Game.tap(Game.FIRE);                             // each press knocks one down
            Phone.sync();
        }
        Fight.until("counted", () -> st[114] == 2, 6000);
        // Expects 5 × 1000 + 5 × 2000 = 15000 in st[70] once the count ends.
        assertEquals(5 * 1000 + 5 * 2000, st[70]);
        Fight.until("the totals", () -> {
            Phone.press(Game.FIRE);
            Phone.release(Game.FIRE);
            return st[114] == 3;
        }, 6000);
        // st[118] reaching -1 marks the totals added into the score st[67].
        Fight.until("added up", () -> st[118] == -1, 10000);
        assertTrue("scored", st[67] > score);
        Game.tap(Game.FIRE);
        Game.waitScreen(97, 10000);
    }
}
