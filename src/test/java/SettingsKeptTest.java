/*
 * Runs the game on a file record store and checks, in name order, that what is chosen and saved
 * comes back after a restart. Test a goes through the first-start language menu and checks the
 * stored language and the drawn texts. Test b uses the exit prompt, first answering no and then
 * yes, which ends the MIDlet. Test c writes records straight into the store, clears the static
 * started flag, starts again and compares every setting with its record, the results screen and
 * the key masks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First start, exit and a second start on a file record store: what was chosen and saved is read back. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsKeptTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;
    static final int[] st = GameCanvas.gameVars, set = GameCanvas.settings;

    @BeforeClass
    public static void start() throws Exception {
        // A new home directory for each run, so the file store begins empty and the first start
        // shows the language menu that test a expects.
        System.setProperty("user.home", Files.createTempDirectory("wof").toString());
        Phone.start("WOF", "--rms", "file");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void a_firstStartLanguageMenuWrapsAndItsChoiceSpeaksEveryText() throws Exception {
        assertTrue(Phone.waitFor(() -> GameCanvas.systemScreen == 3, 10000));
        // UP from language 0 wraps to 4 and DOWN wraps back to 0, so five languages cycle; the
        // next DOWN and FIRE choose language 1.
        TitleMenuTest.key(UP);
        assertEquals(4, set[16]);
        TitleMenuTest.key(DOWN);
        assertEquals(0, set[16]);
        TitleMenuTest.key(DOWN);
        TitleMenuTest.key(FIRE);
        Game.waitScreen(97, 20000);
        // Setting i is saved as record i + 1, so language setting 16 is record 17.
        assertEquals(1, TitleMenuTest.record(17));
        assertTrue(Arrays.asList(GameCanvas.messages[1]).containsAll(TitleMenuTest.texts()));
    }

    @Test
    public void b_exitPromptNoGoesBackYesEndsTheMidlet() throws Exception {
        TitleMenuTest.key(Phone.SOFT_LEFT);
        assertEquals(4, GameCanvas.systemScreen);
        assertEquals(1, st[61]); // "no"
        TitleMenuTest.key(FIRE);
        assertEquals(0, GameCanvas.systemScreen);
        assertEquals(97, st[3]);
        TitleMenuTest.key(Phone.SOFT_LEFT);
        TitleMenuTest.key(UP);
        assertEquals(0, st[61]);
        Phone.press(FIRE); // no release: the MIDlet may be gone by then
        assertTrue(Phone.waitFor(Phone::destroyed, 2000));
    }

    @Test
    public void c_secondStartReadsTheSavedSettingsBack() throws Exception {
        Phone.stop();
        // As options and finished games would have saved them: easy, key layout 2, best results of characters 0, 2, 3.
        RecordStore store = RecordStore.openRecordStore("tenchi", false);
        // Pairs of record id and text: record 6 is difficulty setting 5, record 9 is key layout
        // setting 8, and records 11, 13 and 14 hold the three best results.
        String[][] saved = {{"6", "0"}, {"9", "2"}, {"11", "1200"}, {"13", "340"}, {"14", "56"}};
        for (String[] r : saved) store.setRecord(Integer.parseInt(r[0]), r[1].getBytes(), 0, r[1].length());
        store.closeRecordStore();
        // The flag is static and outlives the stop, so it is reset before the second start.
        Field started = WOF.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        Phone.start("WOF", "--rms", "file");
        Game.waitScreen(97, 20000); // no language menu this time
        for (int i = 0; i < 17; i++) assertEquals("setting " + i, TitleMenuTest.record(i + 1), set[i]);
        // The language chosen in test a.
        assertEquals(1, set[16]);
        TitleMenuTest.toItem(1);
        TitleMenuTest.key(FIRE);
        // Spaces are stripped and texts joined by '|', so each result must be drawn as its own
        // whole text.
        String drawn = String.join("|", TitleMenuTest.texts()).replace(" ", "");
        assertTrue(drawn, drawn.contains("|1200|") && drawn.contains("|340|") && drawn.contains("|56|"));
        TitleMenuTest.key(Phone.SOFT_LEFT);
        TitleMenuTest.toItem(0);
        TitleMenuTest.key(FIRE); // a new game takes the masks of the saved layout: '1' jumps
        assertTrue(TitleMenuTest.held('1', 1));
    }
}
