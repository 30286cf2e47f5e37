/*
 * Switches to the second or third fighter through the continue screen, then checks their blows by
 * the foe's hit points and the score st[67]. become zeroes st[94], sets the timer st[46] to 1 and
 * waits for screen 32. It then taps RIGHT until st[61] matches and confirms with FIRE. Play
 * resumes at screen 13, where settings[6] must hold the chosen fighter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The other two fighters, taken at the continue screen: the brawler (2) and the archer (3). */
public class FightersTest {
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

    /** Out of lives and time, the continue screen; right picks the next fighter, FIRE goes on. */
    static void become(int fighter) throws InterruptedException {
        Fight.now(() -> {
            st[94] = 0;
            st[46] = 1;
        });
        Game.waitScreen(32, 10000);
        while (st[61] != fighter) {
            Game.tap(Game.RIGHT);
        }
        Game.tap(Game.FIRE);
        Game.waitScreen(13, 10000);
        assertEquals(fighter, GameCanvas.settings[6]);
        Fight.until("back in", () -> st[25] == 0, 5000);
    }

    @Test
    public void theBrawlerHitsHarderAndLeapsOnItsOwnFrame() throws Exception {
        become(2);
        Fight.foe(3, 30, -7, 99);
        Phone.tap(Game.FIRE, 40);
        Fight.until("punch", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 8, Fight.hp(1));
        Fight.until("ready", () -> st[25] == 0, 2000);
        Fight.foe(3, 40, -7, 99);
        Phone.tap(Game.UP, 40);
        Phone.tap(Game.UP, 40);
        // The brawler's leap shows sprite frame 34 and takes 12 by the time it lands.
        Fight.until("leaps on frame 34", () -> st[25] == 20 && GameCanvas.spriteIds[0] == 34, 1000);
        Fight.until("lands", () -> st[25] == 0, 3000);
        assertEquals(99 - 12, Fight.hp(1));
    }

    @Test
    public void theArchersAttackLoosesAnArrowThatHitsAFoe() throws Exception {
        become(3);
        // The foe stands 90 ahead, so the hit comes from the arrow, a type-69 sprite looked for in
        // slots 65..88.
        Fight.foe(3, 90, -7, 99);
        int score = st[67];
        Phone.tap(Game.FIRE, 40);
        Fight.until("draws", () -> st[25] == 14, 1000);
        Fight.until("arrow", () -> {
            for (int i = 65; i < 89; i++) {
                if (GameCanvas.spriteType[i] == 69) {
                    return true;
                }
            }
            return false;
        }, 2000);
        Fight.until("hit", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 8, Fight.hp(1));
        // The arrow takes 8 and scores 100.
        assertEquals(score + 100, st[67]);
    }
}
