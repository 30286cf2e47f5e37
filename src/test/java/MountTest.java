import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mount: called by its item, ridden, fought and shot from, left, and gone once hurt enough. */
public class MountTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
        Fight.onFoot();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameCanvas.settings[7] = 0;
        Phone.stop();
    }

    /** Item t next to the player, picked up; the mount it calls runs in and waits; the player walks in. */
    static int callAndMount(int t) throws InterruptedException {
        Fight.until("ready", () -> st[25] == 0 && (st[65] & 1) == 0, 4000);
        Fight.foe(3, 200, -7, 99);                           // a foe far off; the slots are clear
        Fight.now(() -> {                                    // item t lying at the player's feet
            GameCanvas.spriteType[40] = t;
            GameCanvas.state[40] = 0;
            GameCanvas.spriteIds[40] = -1;
            GameCanvas.posX[40] = 110;
            GameCanvas.posY[40] = 116;
        });
        ItemsTest.hitUntil("picked up", () -> ItemsTest.find(t) == 0);
        int mount = st[91];
        assertEquals(16, GameCanvas.spriteType[mount]);
        Fight.until("it runs in and waits", () -> GameCanvas.state[mount] == 1, 3000);
        Fight.now(() -> {
            GameCanvas.posX[0] = GameCanvas.posX[mount] - 30;
            GameCanvas.posY[0] = GameCanvas.posY[mount];
        });
        Phone.press(Game.RIGHT);
        Fight.until("riding", () -> (st[65] & 1) != 0, 3000);
        Phone.release(Game.RIGHT);
        return mount;
    }

    @Test
    public void theMountIsCalledRiddenFoughtFromLeftAndRunsOffWhenHurt() throws Exception {
        int mount = callAndMount(32);
        Fight.foe(3, 40, -7, 99);
        ItemsTest.hitUntil("a blow from the saddle", () -> Fight.hp(1) < 99);
        Fight.until("ready", () -> st[25] <= 1, 3000);
        Phone.press(Game.DOWN);
        Phone.tap(Fight.JUMP, 60);
        Phone.release(Game.DOWN);
        Fight.until("off the mount", () -> (st[65] & 1) == 0 && GameCanvas.state[mount] == 1, 3000);
        Fight.until("landed", () -> st[25] <= 1, 3000);
        Fight.now(() -> GameCanvas.posX[0] += 40);           // a step away from it
        Fight.now(() -> st[98] = 40);                        // it took enough blows
        Fight.until("it runs away", () -> GameCanvas.state[mount] == 2, 3000);
        Fight.until("gone", () -> GameCanvas.spriteType[mount] == 0, 4000);
    }

    @Test
    public void theUpgradedMountsShotFliesOffHitsHarderAndGoes() throws Exception {
        int mount = callAndMount(53);
        assertTrue("upgraded", (GameCanvas.spriteFlags[mount] & 0x1000) != 0);
        Fight.foe(3, 110, -7, 99);
        Phone.press(Game.UP);
        Phone.tap(Game.FIRE, 40);
        Phone.release(Game.UP);
        Fight.until("a shot", () -> ItemsTest.findShot(75) > 0, 2000);
        int shot = ItemsTest.findShot(75);
        int x = GameCanvas.posX[shot];
        Fight.until("it flies off", () -> GameCanvas.posX[shot] > x + 15, 1000);
        Fight.until("it hits", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 10 - 10 / 5, Fight.hp(1));          // the rider's 10, a fifth more
        Fight.until("and goes", () -> ItemsTest.findShot(75) == 0, 3000);
    }
}
