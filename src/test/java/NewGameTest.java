import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the title: character select, character load, the first story scene, stage 1 loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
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
    public void a_characterSelectCyclesTheThreeFightersAndGoesBack() throws Exception {
        Scenes.key(Scenes.FIRE, () -> st[3] == 26);
        assertEquals(0, st[61]);
        for (int c : new int[] {2, 3, 0}) { // 1 and 4 are skipped both ways
            Scenes.key(Scenes.RIGHT, () -> st[61] == c);
        }
        for (int c : new int[] {3, 2, 0}) {
            Scenes.key(Scenes.LEFT, () -> st[61] == c);
        }
        // The description is longer than its 8-line window: DOWN scrolls it, LEFT/RIGHT/FIRE rewind it.
        Scenes.key(Scenes.DOWN, () -> Scenes.pageStart() == 1);
        Scenes.key(Scenes.LEFT, () -> st[61] == 3 && Scenes.pageStart() == 0);
        Scenes.key(Scenes.RIGHT, () -> st[61] == 0);
        // So is one of many more lines, whose first word is wider than a line: that word keeps a line.
        String[] lang = GameCanvas.messages[GameCanvas.settings[16]];
        String text = lang[87], word = String.join("", Collections.nCopies(40, "W"));
        lang[87] = word + String.join("", Collections.nCopies(80, " word"));
        try {
            assertTrue(TitleMenuTest.texts().contains(word));
            Scenes.key(Scenes.DOWN, () -> Scenes.pageStart() == 1);
        } finally {
            lang[87] = text;
        }
        Scenes.key(Phone.SOFT_LEFT, () -> st[3] == 97);
        assertEquals(0, GameCanvas.systemScreen);
    }

    @Test
    public void b_characterLoadFillsTheBarAndLoadsTheFighter() throws Exception {
        Scenes.key(Scenes.FIRE, () -> st[3] == 26);
        Scenes.key(Scenes.RIGHT, () -> st[61] == 2);
        Scenes.key(Scenes.FIRE, () -> st[3] == 35 && st[56] > 1);
        assertEquals(11, st[57]);
        assertTrue(Phone.waitFor(() -> st[3] != 35, 10000));
        assertEquals(2, GameCanvas.settings[6]);
        assertEquals("2", Scenes.record(7));
        // Its 46 sprite slots from image 77 (the last three are loaded later); the HUD and scene images.
        assertEquals(77, GameCanvas.imageSlots[0]);
        assertEquals(122, GameCanvas.imageSlots[45]);
        assertEquals(43, GameCanvas.cachedBytes.length);
        assertEquals(274, GameCanvas.imageSlots[128]);
        assertEquals(264, GameCanvas.imageSlots[118]);
        // Block 2 of p_skle/p_hit/p_motion: a hit-box row for each frame, all 93 actions.
        assertEquals(GameCanvas.levelMaps[0].length, GameCanvas.hitMap.length);
        assertNotNull(GameCanvas.animScripts[92]);
    }

    @Test
    public void c_storySceneTalksAsksGivesTheCardAndLoadsStageOne() throws Exception {
        // The fighter speaks first, named and with its own face (69 + 2), then the elder (face 64).
        Scenes.waitLine(6);
        assertEquals(8, st[125]);
        assertEquals(2, st[140]);
        assertTrue(GameCanvas.messageBoxShown);
        Scenes.next();
        Scenes.waitLine(7);
        assertEquals(1, st[125]);
        assertEquals(-1, st[140]);
        Scenes.next();
        assertTrue(Phone.waitFor(() -> st[123] == 6 && st[121] == 8, 3000));
        assertEquals(0, st[128]);
        // "Yes": the card of the first free upgrade on normal difficulty (bit 4), saved at once.
        Scenes.key(Scenes.FIRE, () -> st[123] == 9);
        assertEquals(2, st[125]);
        assertEquals(4, GameCanvas.settings[7]);
        assertEquals("4", Scenes.record(8));
        Scenes.key(Scenes.FIRE, () -> st[124] == -1);
        assertEquals(0, st[43]);
    }

    @Test
    public void d_stageLoadingLoadsTheStageImagesThenPlays() throws Exception {
        assertTrue(Phone.waitFor(() -> st[3] == 25 && st[56] > 0, 5000));
        assertEquals(0, st[59]);
        assertEquals(10, st[2]);
        assertEquals(7 + (GameCanvas.levelImageLoads[0].length + 9) / 10, st[57]); // 7 steps, one per ten entries
        assertTrue(Phone.waitFor(() -> st[3] == 13, 10000));
        assertEquals(0, st[43]);
        for (short slot : GameCanvas.levelImageLoads[0]) {
            if (slot < 449) {
                assertEquals(slot + 188, GameCanvas.imageSlots[slot]);
            }
        }
        for (short id : GameCanvas.stageImageIds[0]) {
            assertNotNull("image " + id, GameCanvas.images[id]);
        }
    }
}
