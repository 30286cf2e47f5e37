import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage boss: its wave row brings it with its scene, it fights, dies, and the stage ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // stage 0 first
public class BossTest {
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

    /** Presses FIRE through scene lines until c holds. */
    static void through(String what, java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        Fight.until(what, () -> {
            if (st[3] == 38 && st[123] != 4) {
                Phone.press(Game.FIRE);
                Phone.release(Game.FIRE);
            }
            return c.getAsBoolean();
        }, ms);
    }

    /** Stage n loads as the results leave it, its script at row `row`, and plays. */
    static void stage(int n, int row) throws InterruptedException {
        Fight.now(() -> {
            st[43] = n;
            st[44] = row;
            st[3] = 9;
        });
        through("stage " + n + " plays", () -> st[3] == 13 && st[43] == n && st[25] == 0, 30000);
    }

    /** The foes gone and the view past the limit: the next pass runs wave row `row`. */
    static void toRow(int row) throws InterruptedException {
        Fight.now(() -> {
            Fight.clear(65);
            st[44] = row;
            st[16] = -10000;
        });
    }

    @Test
    public void theFirstBossArrivesFightsDiesAndTheStageEndsWithItsResults() throws Exception {
        toRow(4);                                         // stage 0's last row: foes and type 9
        through("the boss's scene played", () -> st[3] == 13 && st[76] > 0 && GameCanvas.spriteType[st[76]] == 9, 8000);
        int boss = st[76];
        assertEquals(31, GameCanvas.spriteSubtype[boss]);    // its HUD name and hit points row
        Phone.press(Game.RIGHT);                          // walking on brings it into view
        Fight.until("it moves", () -> GameCanvas.state[boss] != 6, 8000);
        Phone.release(Game.RIGHT);
        assertTrue("the boss timer", st[46] > 90 && st[46] <= 99);
        int[] seen = new int[90];
        Fight.until("it attacks", () -> {
            seen[GameCanvas.state[boss] % 90]++;
            return seen[65] + seen[69] + seen[2] > 0;
        }, 15000);
        fell(boss);
        through("the outro, then the results", () -> st[3] == 24, 15000);
        int score = st[67];
        through("the next stage", () -> st[3] == 13 && st[43] == 1, 30000);
        assertTrue("bonuses counted", st[67] > score);
        assertEquals(1, GameCanvas.settings[4]);         // the stage reached is kept
    }

    /** Boss slot b, one blow left in it, next to the player: it falls to the player's blows. */
    static void fell(int b) throws InterruptedException {
        for (int k = 0; k < 5 && GameCanvas.hitPoints[b] > 0; k++) {   // placed again if it moved off
            Fight.until("ready", () -> st[25] == 0, 4000);
            Fight.now(() -> {
                GameCanvas.hitPoints[b] = 1;
                GameCanvas.state[b] = 0;
                GameCanvas.posX[b] = GameCanvas.posX[0] + (GameCanvas.facesRight[0] ? 30 : -30);
                GameCanvas.posY[b] = GameCanvas.posY[0];
                GameCanvas.posZ[b] = 0;
                GameCanvas.cooldown[b] = 0;
                GameCanvas.hitPoints[0] = 100;
                st[28] = 60;                                 // its blows cannot turn the player
            });
            Phone.waitFor(() -> {
                if (GameCanvas.hitPoints[b] > 0 && st[25] <= 1) {
                    Phone.press(Game.FIRE);
                    Phone.release(Game.FIRE);
                }
                return GameCanvas.hitPoints[b] <= 0;
            }, 1500);
        }
        assertTrue("it falls", GameCanvas.hitPoints[b] <= 0);
    }

    @Test
    public void theSecondBossLeadsToTheThirdStageWhichPlaysOn() throws Exception {
        Fight.until("stage 1 plays", () -> st[3] == 13 && st[43] == 1 && st[25] == 0, 6000);
        toRow(10);                                           // its last row: foes and type 10
        through("the boss's scene played", () -> st[3] == 13 && GameCanvas.spriteType[st[76]] == 10, 8000);
        int boss = st[76];
        Phone.press(Game.RIGHT);
        Fight.until("it moves", () -> GameCanvas.state[boss] != 6, 8000);
        Phone.release(Game.RIGHT);
        fell(boss);
        through("stage 2 plays", () -> st[3] == 13 && st[43] == 2, 40000);
        Thread.sleep(1000);
        assertEquals("still playing stage 2", 13, st[3]);
    }

    @Test
    public void theOtherBossesMovesPlayOutAndTheirShotsFly() throws Exception {
        int[][] moves = {{10, 48}, {11, 52}, {12, 84}, {13, 4}, {14, 71}};
        // Stage 1 opens with a trigger (slots 89..92) whose scene brings the view back and moves every sprite.
        through("its opening scene played", () -> st[3] == 13
                && java.util.stream.IntStream.range(89, 93).noneMatch(i -> GameCanvas.spriteType[i] == 192), 10000);
        for (int[] m : moves) {
            Fight.until("ready", () -> st[25] == 0 && st[3] == 13, 6000);
            Fight.foe(m[0], 40, -7, 200);
            Fight.now(() -> GameCanvas.state[1] = m[1]);
            boolean[] shot = {false};
            Fight.until("type " + m[0] + " move " + m[1] + " ends", () -> {
                for (int i = 1; i < 89; i++) {
                    shot[0] |= GameCanvas.spriteType[i] == 64 || GameCanvas.spriteType[i] == 67;
                }
                return GameCanvas.state[1] == 0 || Fight.hp(0) < 100;
            }, 4000);
            assertEquals(m[1] == 84 || m[1] == 71, shot[0]);
        }
    }

    @Test
    public void theStageThreeBossIsLandedByItsSceneThenFights() throws Exception {
        stage(3, 16);
        toRow(19);                                           // its last row: foes and type 13
        Phone.press(Game.RIGHT);
        through("its scene", () -> st[3] == 38 && st[124] == 13, 10000);
        Phone.release(Game.RIGHT);
        int boss = st[76];
        assertEquals(13, GameCanvas.spriteType[boss]);
        through("landed, back to play", () -> st[3] == 13, 15000);
        assertEquals(0, GameCanvas.posZ[boss]);
        Fight.until("it moves", () -> GameCanvas.state[boss] != 6, 4000);
    }

    @Test
    public void theThrowingBossThrowsOnceOrFellsThePlayer() throws Exception {
        for (int hp : new int[] {100, 20}) {
            Fight.until("ready", () -> st[25] == 0 && st[3] == 13, 20000);
            Fight.foe(13, 30, 0, 200);
            Fight.now(() -> {                                // its punch made the player flinch
                int punch = 96 + 24 * 11;
                GameCanvas.actionIds[1] = GameCanvas.attackAction[1] = punch;
                GameCanvas.frameTimer[1] = -1;
                GameCanvas.spriteFlags[1] |= 0x100;
                GameCanvas.state[1] = 2;
                GameCanvas.hitPoints[0] = hp;
            });
            if (hp > 32) {
                Fight.until("thrown", () -> st[25] == 32, 1000);
                Fight.until("up again", () -> st[25] != 32, 4000);
                assertEquals(hp - 32, Fight.hp(0));
            } else {
                Fight.until("falls", () -> st[25] == 5, 1000);
                through("a life is lost", () -> st[3] == 13 && Fight.hp(0) == 100, 15000);
            }
        }
    }
}
