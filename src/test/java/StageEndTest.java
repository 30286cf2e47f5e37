/*
 * Replaces script row 1 with one 8-value entry of command 65, plays up to it and follows the
 * walk-off (state 28), the outro and results (24), and stage 1 play. Settings[4] then records
 * stage 1 as reached. The old row is restored in finally, so a failure leaves the shared scripts
 * unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A stage ended by its script walks the player off to the same outro and results. */
public class StageEndTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
        Fight.onFoot();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void aScriptedExitWalksThePlayerOffToTheOutroAndTheResults() throws Exception {
        short[] row = GameCanvas.scriptRows[1];
        Fight.now(() -> GameCanvas.scriptRows[1] = new short[] {65, 0, 0, 0, 0, 0, 0, 0});
        BossTest.toRow(1);
        try {
            Fight.until("walking off", () -> st[3] == 28, 3000);
            BossTest.through("the outro (16) and the results", () -> st[3] == 24, 15000);
            BossTest.through("stage 1 plays", () -> st[3] == 13 && st[43] == 1, 30000);
            assertEquals(1, GameCanvas.settings[4]);
        } finally {
            GameCanvas.scriptRows[1] = row;
        }
    }
}
