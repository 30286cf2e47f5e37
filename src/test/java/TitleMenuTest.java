import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen's jobs (menu, help, options, key layout, about, language), played with keys. */
public class TitleMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int[] st = GameCanvas.gameVars, set = GameCanvas.settings;

    @BeforeClass
    public static void start() throws Exception {
        // Started by class name there is no JAD, and getAppProperty gives null: this one names the MIDlet.
        File jad = File.createTempFile("wof", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "MIDlet-Name: WOF\nMIDlet-Version: 1.2.3\n".getBytes());
        Phone.start("WOF", "--propertiesjad", jad.getPath());
        Game.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Before
    public void atTitle() throws Exception {
        for (int i = 0; i < 3 && (st[3] != 97 || st[4] != 0); i++) key(Phone.SOFT_LEFT);
        assertEquals(97, st[3]);
    }

    /** Taps the key and returns once a whole game frame has run after it. */
    static void key(int code) throws InterruptedException {
        Phone.tap(code, 0);
        frame();
    }

    static void frame() throws InterruptedException {
        int frame = GameCanvas.frameCounter;
        Phone.waitFor(() -> GameCanvas.frameCounter != frame && GameCanvas.frameCounter != (frame + 1) % 1001, 2000);
    }

    static void toItem(int item) throws InterruptedException {
        while (st[48] != item) key(RIGHT);
    }

    /** Opens the options, whose cursor stays where it was left, and moves it to the row. */
    static void toOption(int row) throws InterruptedException {
        toItem(2);
        key(FIRE);
        while (st[5] != row) key(DOWN);
    }

    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("tenchi", false);
        try {
            return Integer.parseInt(new String(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** The texts that one paint of the canvas draws, in order. */
    static List<String> texts() throws Exception {
        return paint(null).texts;
    }

    /** One paint of the canvas: the texts drawn, and the sizes drawn of the watched image. */
    static Drawn paint(Image watched) throws Exception {
        Drawn g = new Drawn(watched);
        Fight.now(() -> GameCanvas.midlet.canvas.paint(g));
        return g;
    }

    static final class Drawn extends Graphics {
        final List<String> texts = new ArrayList<>(), sizes = new ArrayList<>();
        final Image watched;

        Drawn(Image watched) { this.watched = watched; }
        public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
        public void setColor(int rgb) {}
        public void setColor(int r, int gr, int b) {}
        public void setFont(Font font) {}
        public void setClip(int x, int y, int w, int h) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void drawImage(Image image, int x, int y, int anchor) {
            if (image == watched) sizes.add(image.getWidth() + "x" + image.getHeight());
        }
        public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
            if (image == watched) sizes.add(w + "x" + h);
        }
    }

    @Test
    public void titleItemsOpenTheirScreensAndTheRightSoftKeyOpensHelp() throws Exception {
        int[] screens = {26, 31, 29, 523};
        for (int item = 0; item < 4; item++) {
            toItem(item);
            key(FIRE);
            assertEquals(screens[item], st[3]);
            key(Phone.SOFT_LEFT);
            assertEquals(97, st[3]);
        }
        key(Phone.SOFT_RIGHT);
        assertEquals(96, st[3]);
    }

    @Test
    public void helpPagesTurnScrollLongTextAndFireGoesBack() throws Exception {
        key(Phone.SOFT_RIGHT);
        assertEquals(0, st[45]);
        // Page 2 shows text 219; made long, it takes more rows than the page has.
        String[] lang = GameCanvas.messages[set[16]];
        String text = lang[219];
        lang[219] = String.join(" ", Collections.nCopies(80, "word"));
        try {
            key(RIGHT);
            assertEquals(1, st[45]);
            key(DOWN);
            assertEquals(1, cursorRow());
            key(UP);
            assertEquals(0, cursorRow());
            key(LEFT);
            assertEquals(0, st[45]);
        } finally {
            lang[219] = text;
        }
        key(FIRE);
        assertEquals(97, st[3]);
    }

    static int cursorRow() throws Exception {
        java.lang.reflect.Field row = GameCanvas.class.getDeclaredField("cursorRow");
        row.setAccessible(true);
        return row.getInt(GameCanvas.midlet.canvas);
    }

    @Test
    public void optionsRowsChangeTheirSettingAndSaveIt() throws Exception {
        toOption(0);
        int[] settingOfRow = {5, 2, 1, 3}; // difficulty, on/off option, volume; page 2: vibration
        for (int row = 0; row < 4; row++) {
            if (row > 0) key(row == 3 ? RIGHT : DOWN); // RIGHT turns to page 2, on its first row
            assertEquals(row, st[5]);
            int index = settingOfRow[row], old = set[index];
            key(FIRE);
            assertNotEquals(old, set[index]);
            assertEquals(set[index], record(index + 1));
        }
    }

    @Test
    public void keyLayoutScreenCyclesLayoutsThatMapTheKeysAsListed() throws Exception {
        toOption(4);
        key(FIRE);
        assertEquals(4, st[4]);
        // As the screen lists them (layouts 0..2 shown as 1..3): '9' attacks in 0 and 1, '4' is left only in 1,
        // '1' jumps only in 2.
        boolean[][] expected = {{true, false, false}, {true, true, false}, {false, false, true}};
        Image sheet = GameCanvas.spriteSheet;
        for (int i = 0; i < 3; i++) {
            int layout = set[8];
            assertEquals(layout, record(9));
            assertArrayEquals(expected[layout], new boolean[] {held('9', 0), held('4', 5), held('1', 1)});
            // Layouts 0 and 2 show the button: its 48x12 cell of a larger sheet, not the whole sheet.
            GameCanvas.spriteSheet = Image.createImage(96, 24);
            assertEquals(layout == 1 ? Arrays.asList() : Arrays.asList("48x12"), paint(GameCanvas.spriteSheet).sizes);
            GameCanvas.spriteSheet = sheet;
            key(i == 0 ? FIRE : RIGHT);
        }
        key(LEFT); // back past layout 0 wraps to layout 2
        key(LEFT);
        assertEquals(1, set[8]);
        key(Phone.SOFT_LEFT);
        assertEquals(0, st[4]);
        assertEquals(29, st[3]);
    }

    /** Holds the key for a frame and tells whether it is in the game's key mask. */
    static boolean held(int code, int mask) throws InterruptedException {
        Phone.press(code);
        frame();
        boolean in = (GameCanvas.keyStates[0] & GameCanvas.keyMasks[mask]) != 0;
        Phone.release(code);
        frame();
        return in;
    }

    @Test
    public void aTickThatThrowsLeavesTheNextTicksRunning() throws Exception {
        int[] keys = GameCanvas.keyActions;
        Fight.now(() -> GameCanvas.keyActions = null); // the title's tick throws
        frame();
        Fight.now(() -> GameCanvas.keyActions = keys);
        int item = st[48];
        key(RIGHT);
        assertEquals((item + 1) % 4, st[48]);
    }

    @Test
    public void aboutShowsTheMidletNameAndVersion() throws Exception {
        toItem(3);
        key(FIRE);
        assertEquals(523, st[3]);
        String drawn = String.join("|", texts());
        assertTrue(drawn, drawn.contains("|WOF|") && drawn.contains("1.2.3"));
    }

    @Test
    public void languageRowSwitchesEveryTextAndIsSaved() throws Exception {
        toItem(2);
        List<String> before = texts();
        toOption(5);
        int old = set[16];
        key(FIRE);
        assertEquals((old + 1) % 5, set[16]);
        assertEquals(set[16], record(17));
        key(Phone.SOFT_LEFT);
        List<String> after = texts();
        assertNotEquals(before, after);
        assertTrue(after + "", Arrays.asList(GameCanvas.messages[set[16]]).containsAll(after));
    }

    @Test
    public void cyclingRowsWrapAtBothEnds() throws Exception {
        toItem(0);
        key(LEFT);
        assertEquals(3, st[48]);
        key(RIGHT);
        assertEquals(0, st[48]);
        key(Phone.SOFT_RIGHT); // help pages 0..9
        key(LEFT);
        assertEquals(9, st[45]);
        key(RIGHT);
        assertEquals(0, st[45]);
        key(Phone.SOFT_LEFT);
        toOption(0); // options rows 0..5, volume 0..5 with 0 = off
        key(UP);
        assertEquals(5, st[5]);
        key(DOWN);
        assertEquals(0, st[5]);
        key(DOWN);
        key(DOWN);
        while (set[1] != 5) key(FIRE);
        key(FIRE);
        assertEquals(0, set[1]);
        assertEquals(0, record(2));
    }
}
