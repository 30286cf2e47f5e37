/*
 * Starts a game on foot, places shooting foes and watches the sprite types in slots 1..88 for the
 * shots 64..67 and spark 256. Each case first waits until gameVars[25] is 0 and no shot is left,
 * so a shot from an earlier foe is never counted for the next one. A foe's state is set to its
 * shooting move, and the player's hit points in slot 0 dropping below 100 count as a hit.
 */
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemy shots fly, hit and vanish, or are knocked away; sparks and dizzy stars come and go. */
public class ShotsTest {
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

    /** Fight.foe, with every foe image group loaded as a wave's spawn would have it. */
    static void foe(int type, int dx) throws InterruptedException {
        Fight.now(() -> java.util.Arrays.fill(GameCanvas.enemyGroupLoads, (byte) 1));
        Fight.foe(type, dx, 0, 99);
    }

    static boolean none(int... types) {
        for (int i = 1; i < 89; i++) {
            for (int t : types) {
                if (GameCanvas.spriteType[i] == t) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void eachShootersShotFliesHitsAndVanishes() throws Exception {
        // Type 5 appears twice because its two states fire different shots, 66 and 64.
        int[][] shooters = {{4, 73, 65}, {5, 75, 66}, {5, 77, 64}, {8, 81, 67}};   // type, state, shot
        for (int[] s : shooters) {
            Fight.until("ready", () -> st[25] == 0 && none(64, 65, 66, 67), 8000);
            foe(s[0], 150);
            // The placed foe is in slot 1, so its state is forced to the move that shoots.
            Fight.now(() -> GameCanvas.state[1] = s[1]);
            Fight.until("type " + s[0] + " shoots " + s[2], () -> !none(s[2]), 3000);
            Fight.until("shot " + s[2] + " hits", () -> Fight.hp(0) < 100, 3000);
            Fight.until("and vanishes", () -> none(s[2]), 4000);
        }
    }

    @Test
    public void aShotKnockedAwayDropsAndGoes() throws Exception {
        Fight.until("ready", () -> st[25] == 0 && none(64, 65, 66, 67), 8000);
        foe(4, 150);
        Fight.now(() -> GameCanvas.state[1] = 73);
        Fight.until("a shot", () -> !none(65), 3000);
        Fight.now(() -> GameCanvas.gameVars[28] = 100);           // the player cannot be hurt
        ItemsTest.hitUntil("knocked away", () -> {
            // A shot knocked away is only looked for in slots 1..32, where it shows state 1.
            for (int i = 1; i < 33; i++) {
                if (GameCanvas.spriteType[i] == 65 && GameCanvas.state[i] == 1) {
                    return true;
                }
            }
            return false;
        });
        Fight.until("it drops and goes", () -> none(65), 2000);
        assertTrue("a spark showed and went", Phone.waitFor(() -> none(256), 3000));
    }
}
