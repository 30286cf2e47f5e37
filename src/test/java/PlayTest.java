import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A stage played with the keys: ride in, the view scrolls, a wave comes and falls, GO, the next wave. */
public class PlayTest {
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

    static int standing() {
        int n = 0;
        for (int i = 1; i < 33; i++) {
            n += GameCanvas.spriteType[i] >= 2 && GameCanvas.spriteType[i] <= 8 && GameCanvas.state[i] != 5 ? 1 : 0;
        }
        return n;
    }

    /** One frame of a player's keys: line up with the nearest foe, face it and strike. */
    static void fightNearest() throws InterruptedException {
        int best = 0;
        for (int i = 1; i < 33; i++) {
            int t = GameCanvas.spriteType[i];
            if (t >= 2 && t <= 8 && GameCanvas.state[i] != 5 && (best == 0
                    || Math.abs(GameCanvas.posX[i] - GameCanvas.posX[0]) < Math.abs(GameCanvas.posX[best] - GameCanvas.posX[0]))) {
                best = i;
            }
        }
        int dx = GameCanvas.posX[best] - GameCanvas.posX[0], dy = GameCanvas.posY[best] - GameCanvas.posY[0];
        if (best == 0) {
            Thread.sleep(50);
        } else if (Math.abs(dy) > 3 || Math.abs(dx) > 40) {
            int key = Math.abs(dy) > 3 ? (dy > 0 ? Game.DOWN : Game.UP) : (dx > 0 ? Game.RIGHT : Game.LEFT);
            Phone.tap(key, 50);
        } else {
            if (dx > 0 != GameCanvas.facesRight[0]) {
                Phone.tap(dx > 0 ? Game.RIGHT : Game.LEFT, 20);
            }
            Phone.tap(Game.FIRE, 30);
        }
    }

    @Test
    public void rideScrollBeatTheWaveThenGoOn() throws Exception {
        assertEquals(0, st[43]);
        assertTrue((st[65] & 1) != 0);           // stage 1 opens on the mount
        assertTrue(GameCanvas.showGoArrow);         // and GO: nothing to fight yet
        Fight.until("the HUD's health", () -> st[29] == 100, 2000);
        Phone.press(Game.RIGHT);
        Fight.until("first wave", () -> st[44] == 1 && Fight.enemies() == 3, 8000);
        Phone.release(Game.RIGHT);
        assertTrue(st[14] < 0);                  // the view scrolled with the player
        assertEquals(120, st[16]);               // and stops at the wave's limit
        Fight.until("GO goes", () -> !GameCanvas.showGoArrow, 1000);
        int score = st[67];
        Fight.now(() -> {
            st[28] = 450;                        // a charm's shield, so the fight is short
            for (int i = 1; i < 33; i++) {
                GameCanvas.hitPoints[i] = Math.min(GameCanvas.hitPoints[i], 5);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (standing() > 0 && System.currentTimeMillis() < end) {
            fightNearest();
        }
        assertEquals(0, standing());
        Fight.now(() -> GameCanvas.posX[0] = Math.min(GameCanvas.posX[0], 100));   // off the right side, where the view pushes on
        Fight.until("the fallen blink away", () -> Fight.enemies() == 0, 4000);
        assertTrue("kill scores", st[67] >= score + 3 * 300);
        Fight.until("the HUD's score", () -> st[66] == st[67], 2000);
        assertTrue(st[32] >= 0 && st[32] <= 6 && st[31] > 0);   // the last foe's bar: type and max
        Fight.until("GO", () -> GameCanvas.showGoArrow, 5000);
        Phone.press(Game.RIGHT);
        Fight.until("second wave", () -> st[44] == 2 && Fight.enemies() > 0, 10000);
        Phone.release(Game.RIGHT);
        assertEquals(380, st[16]);
        Fight.until("GO goes", () -> !GameCanvas.showGoArrow, 1000);
    }
}
