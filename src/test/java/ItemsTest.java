import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stage's crates, traps and items: they block, break, drop, hurt, heal and arm the player. */
public class ItemsTest {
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

    /** The first slot of type t among the stage's objects (33..64), or 0. */
    static int find(int t) {
        for (int i = 33; i < 65; i++) {
            if (GameCanvas.spriteType[i] == t) {
                return i;
            }
        }
        return 0;
    }

    /** Object slot o (kept, shown as it comes in view) placed dx ahead of the player at x 100, y 116; foes gone. */
    static void place(int o, int dx) throws InterruptedException {
        Fight.now(() -> {
            Fight.clear(33);
            GameCanvas.posX[0] = 100;
            GameCanvas.posY[0] = 116;
            GameCanvas.facesRight[0] = true;
            GameCanvas.posX[o] = 100 + dx;
            GameCanvas.posY[o] = 116;
            st[46] = 99;
        });
    }

    static void hitUntil(String what, java.util.function.BooleanSupplier c) throws InterruptedException {
        pressUntil(Game.FIRE, what, c, 5000);
    }

    /**
     * Taps key whenever the player stands or walks (st[25] 0 or 1) until c holds. The game takes
     * a press only in the next frame, and only if the player is free then; one read of st[25] from
     * this thread may fall in the middle of a frame, so a single tap can land in a busy frame.
     */
    static void pressUntil(int key, String what, java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        Fight.until(what, () -> {
            if (st[25] <= 1) {
                Phone.press(key);
                Phone.release(key);
            }
            return c.getAsBoolean();
        }, ms);
    }

    @Test
    public void aCrateBlocksBreaksAndItsFoodHeals() throws Exception {
        int crate = find(24);
        assertTrue("stage 0 has a crate", crate > 0);
        assertEquals(37, GameCanvas.reward[crate]);   // its drop
        place(crate, 30);
        Phone.tap(Game.RIGHT, 300);                         // walking into it: blocked
        assertEquals(100, GameCanvas.posX[0]);
        Fight.until("ready", () -> st[25] == 0, 2000);
        hitUntil("it breaks", () -> GameCanvas.state[crate] == 8);
        Fight.until("its food lies there", () -> find(37) > 0, 2000);
        int food = find(37);
        Fight.now(() -> {
            GameCanvas.hitPoints[0] = 50;
            GameCanvas.posX[food] = 110;
            GameCanvas.posY[food] = 116;
        });
        hitUntil("picked up", () -> find(37) == 0);
        assertEquals(65, Fight.hp(0));                      // roast: 15
    }

    @Test
    public void theBarrelTakesThreeBlowsAndTheTrapHurts() throws Exception {
        int barrel = find(30);
        assertEquals(3, GameCanvas.hitPoints[barrel]);
        place(barrel, 30);
        int[] least = {3};
        hitUntil("it breaks", () -> {
            least[0] = Math.min(least[0], Math.max(GameCanvas.hitPoints[barrel], 0));
            return GameCanvas.state[barrel] == 8 || GameCanvas.spriteType[barrel] != 30;
        });
        assertEquals(0, least[0]);
        int trap = find(29);
        Fight.until("ready", () -> st[25] == 0, 3000);
        Fight.now(() -> GameCanvas.hitPoints[0] = 100);
        place(trap, 40);
        Phone.press(Game.RIGHT);
        Fight.until("the trap bites", () -> Fight.hp(0) < 100, 3000);
        Phone.release(Game.RIGHT);
    }

    /** Fight.foe, keeping the stage's objects (slots 33..64). */
    static void foe(int type, int dx, int hp) throws InterruptedException {
        short[] types = new short[32];
        int[] ids = new int[32];
        boolean[] on = new boolean[32];
        Fight.now(() -> {
            for (int i = 0; i < 32; i++) {
                types[i] = (short) GameCanvas.spriteType[33 + i];
                ids[i] = GameCanvas.spriteIds[33 + i];
                on[i] = GameCanvas.spriteActive[33 + i];
            }
        });
        Fight.foe(type, dx, -7, hp);
        Fight.now(() -> {
            for (int i = 0; i < 32; i++) {
                GameCanvas.spriteType[33 + i] = types[i];
                GameCanvas.spriteIds[33 + i] = ids[i];
                GameCanvas.spriteActive[33 + i] = on[i];
            }
        });
    }

    @Test
    public void aWeaponIsTakenSwungDroppedTakenAgainAndWornOut() throws Exception {
        int sword = find(43);
        Fight.until("ready", () -> st[25] == 0, 3000);
        place(sword, 10);
        hitUntil("in hand", () -> st[64] == 43);
        assertEquals(5, st[63]);
        Fight.until("shown in hand", () -> GameCanvas.spriteActive[93], 2000);
        Fight.until("ready", () -> st[25] == 0, 3000);
        foe(3, 30, 99);
        hitUntil("a blade's blow", () -> Fight.hp(1) < 99);
        assertEquals(99 - GameCanvas.weaponDamage[5], Fight.hp(1));
        Fight.until("ready", () -> st[25] == 0, 3000);
        pressUntil(Fight.SPECIAL, "the sword pops out", () -> st[63] == 0 && find(43) > 0, 3000);   // the special lets go of it
        int dropped = find(43);
        Fight.until("it lands", () -> GameCanvas.state[dropped] == 0, 4000);
        Fight.until("ready", () -> st[25] == 0, 4000);
        place(dropped, 10);
        hitUntil("in hand again", () -> st[64] == 43 && st[63] == 5);
        Fight.until("ready", () -> st[25] == 0, 3000);
        foe(3, 30, 99);
        Fight.now(() -> {
            st[105] = GameCanvas.weaponDurability[5] - 1;          // nearly worn out
            GameCanvas.state[1] = 4;
        });
        Fight.until("it breaks and flies", () -> st[63] == 0 && findShot(254) > 0, 3000);
        Fight.until("gone", () -> findShot(254) == 0, 3000);
    }

    @Test
    public void eachWeaponKindMarksItsBlowAndTheKnifeIsThrown() throws Exception {
        int[][] kinds = {{43, 74}, {47, 73}};                 // weapon, what its blow leaves
        for (int[] k : kinds) {
            foe(3, 200, 99);
            pick(k[0]);
            Fight.until("ready", () -> st[25] == 0, 3000);
            foe(3, 30, 99);
            hitUntil(k[0] + " leaves " + k[1], () -> findShot(k[1]) > 0);
            Fight.until(k[1] + " goes", () -> findShot(k[1]) == 0, 4000);
        }
        foe(3, 200, 99);
        pick(45);
        assertEquals(2, st[63]);
        Fight.until("ready", () -> st[25] == 0, 3000);
        foe(3, 90, 99);
        hitUntil("thrown", () -> findShot(68) > 0 && st[63] == 0);   // nothing in front: it is thrown
        Fight.until("it hits", () -> Fight.hp(1) < 99, 2000);
        Fight.until("and goes", () -> findShot(68) == 0, 2000);
    }

    /** Item t at the player's feet (slot 40), picked up with an attack. */
    static void pick(int t) throws InterruptedException {
        Fight.until("ready", () -> st[25] == 0, 3000);
        Fight.now(() -> {
            GameCanvas.spriteType[40] = t;
            GameCanvas.state[40] = 0;
            GameCanvas.spriteIds[40] = -1;
            GameCanvas.posX[40] = GameCanvas.posX[0] + 10;
            GameCanvas.posY[40] = GameCanvas.posY[0];
        });
        hitUntil("item " + t + " picked up", () -> GameCanvas.spriteType[40] != t);
    }

    @Test
    public void foodAtFullHealthScoresTreasureScoresAndPowerAndShieldLastTheirTime() throws Exception {
        foe(3, 200, 99);                                      // the foes gone, the player at 100
        int score = st[67];
        pick(38);                                             // bread at full health: its bonus
        assertEquals(score + 500, st[67]);
        assertEquals(100, Fight.hp(0));
        pick(35);                                             // a coin
        assertEquals(score + 500 + 5000, st[67]);
        pick(41);                                             // stage 0's charm shows and goes
        Fight.until("its show", () -> findShot(70) > 0, 1000);
        Fight.until("gone", () -> findShot(70) == 0, 4000);
        pick(51);                                             // power: blows hit half again as hard
        assertEquals(450, st[27], 10);
        pick(52);                                             // the shield: no harm for a while
        assertTrue(st[28] > 400);
        Fight.until("ready", () -> st[25] == 0, 3000);
        foe(3, 30, 99);
        Fight.now(() -> st[28] = 450);
        hitUntil("a strong blow", () -> Fight.hp(1) < 99);
        assertEquals(99 - 9, Fight.hp(1));                    // the first punch's 6, half again
        Fight.now(() -> GameCanvas.state[1] = 4);
        Thread.sleep(1500);
        assertEquals(100, Fight.hp(0));
        Fight.now(() -> st[27] = st[28] = 0);                 // both worn off for the other tests
    }

    @Test
    public void aFoesDropFollowsItsIdAndTheUpgradeCardsBits() throws Exception {
        int[][] cases = {{53, 0, 0}, {53, 1, 1}, {52, 1, 0}, {52, 2, 1}, {51, 4, 1}};   // id, settings[7], drops
        int cards = GameCanvas.settings[7];
        for (int[] c : cases) {
            Fight.until("ready", () -> st[25] == 0, 3000);
            foe(3, 30, 1);
            Fight.now(() -> {
                GameCanvas.dropId[1] = c[0];
                GameCanvas.settings[7] = c[1];
                for (int i = 39; i < 65; i++) {               // no older drop lying about
                    if (GameCanvas.spriteType[i] >= 51) {
                        GameCanvas.spriteType[i] = 0;
                    }
                }
            });
            hitUntil("felled", () -> GameCanvas.state[1] == 5);
            assertEquals("id " + c[0] + " with cards " + c[1], c[2] == 1, find(c[0]) > 0);
        }
        GameCanvas.settings[7] = cards;
    }

    static int findShot(int t) {
        for (int i = 1; i < 89; i++) {
            if (GameCanvas.spriteType[i] == t) {
                return i;
            }
        }
        return 0;
    }
}
