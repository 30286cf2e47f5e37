import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Through a stage's waves its foes build the images they draw in each colour variant; its road leads on. */
public class StagesTest {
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

    /** The images in view that foe i's frame draws and that are not built: its variant's copies. */
    static int unbuilt(int i) {
        short[] map = GameCanvas.levelMaps[1][GameCanvas.spriteIds[i] & 511];
        int n = 0;
        for (int e = 0; e < map.length; e += 3) {
            int id = map[e] < 449 ? GameCanvas.imageSlots[map[e]] : GameCanvas.variantSlots[GameCanvas.paletteVariant[i]][map[e] - 449];
            int x = GameCanvas.posX[i] + map[e + 1];
            n += x < 240 && x > -32 && GameCanvas.images[id] == null ? 1 : 0;
        }
        return n;
    }

    /** Wave row `row` comes and plays; its foes (slots 1..n) and their colour variants counted. */
    static int wave(int row, int[] variants) throws InterruptedException {
        BossTest.toRow(row);
        int n = GameCanvas.scriptRows[row].length / 8 - 1;
        BossTest.through("wave " + row, () -> st[3] == 13 && GameCanvas.spriteType[n] != 0, 10000);
        for (int i = 1; i <= n; i++) {
            variants[GameCanvas.paletteVariant[i]]++;
        }
        return n;
    }

    /** For ms, foes 1..n in view: a frame that stays shown three checks running has its images built. */
    static void built(int n, long ms) throws InterruptedException {
        int[] last = new int[n + 1], steady = new int[n + 1];
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Fight.now(() -> {
                for (int i = 1; i <= n; i++) {
                    GameCanvas.posX[i] = 40 + 35 * i;
                    steady[i] = GameCanvas.spriteIds[i] == last[i] && unbuilt(i) > 0 ? steady[i] + 1 : 0;
                    last[i] = GameCanvas.spriteIds[i];
                }
                GameCanvas.hitPoints[0] = 100;
            });
            for (int i = 1; i <= n; i++) {
                assertTrue("type " + GameCanvas.spriteType[i] + " frame " + last[i], steady[i] < 3);
            }
        }
    }

    @Test
    public void stageOnesLastWaveOfEveryVariantBuildsTheImagesOfEachMove() throws Exception {
        BossTest.stage(1, 6);
        int[] variants = new int[3];
        int n = wave(10, variants);                          // types 6, 5, 7, 8 and the boss
        for (int k = 0; k < 5; k++) {                        // each foe's moves in turn
            int move = k;
            Fight.now(() -> {
                for (int i = 1; i <= n; i++) {
                    short[] moves = GameCanvas.attackStates[GameCanvas.spriteType[i] - 2];
                    GameCanvas.state[i] = moves[move % moves.length];
                    GameCanvas.hitPoints[i] = 99;
                }
            });
            built(n, 1500);
        }
        assertTrue("variants 0, 1 and 2", variants[0] > 0 && variants[1] > 0 && variants[2] > 0);
    }

    @Test
    public void aTypesLeapsInItsLaterWavesOfAStageBuildTheirImages() throws Exception {
        BossTest.stage(0, 0);
        for (int row : new int[] {0, 1, 3}) {                // of row 0's two type-2 foes, the last leaps
            int n = wave(row, new int[3]);
            built(n, 1000);
            int foe = n;
            while (GameCanvas.spriteType[foe] != 2) {
                foe--;
            }
            int leaper = foe;
            Fight.now(() -> GameCanvas.state[leaper] = 20);
            built(n, 1500);
        }
    }

    @Test
    public void stageTwoIsWalkedLeftPastItsObjectsToItsNextWave() throws Exception {
        BossTest.stage(2, 12);
        int lives = st[94];
        Phone.press(Game.LEFT);
        Fight.until("its first wave", () -> Fight.enemies() > 0, 20000);
        int row = st[44];
        Fight.now(() -> Fight.clear(33));                    // beaten
        Fight.until("the next wave", () -> st[44] > row && Fight.enemies() > 0, 60000);
        Phone.release(Game.LEFT);
        assertEquals("no life lost", lives, st[94]);
    }
}
