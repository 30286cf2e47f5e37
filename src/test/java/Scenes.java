import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/** Test steps shared by the new-game tests: keys, scene lines, records. */
final class Scenes {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int[] st = GameCanvas.gameVars;

    /** First start (memory store): the language menu, English, then the title. */
    static void bootToTitle() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
    }

    /** Taps the key and waits until the game shows it took it. */
    static void key(int code, BooleanSupplier done) throws Exception {
        Phone.tap(code, 0);
        assertTrue("key " + code + " in state " + st[3], Phone.waitFor(done, 10000));
    }

    /** Waits until the scene shows dialogue text id (written in every language) and waits for FIRE. */
    static void waitLine(int id) throws Exception {
        assertTrue("line " + id + ", shown: " + st[121],
            Phone.waitFor(() -> st[3] == 38 && st[123] == 2 && st[121] == id, 5000));
        for (String[] language : GameCanvas.messages) {
            assertTrue(language[id].length() > 1);
        }
    }

    /** FIRE on a waiting scene: its script moves on (or ends). */
    static void next() throws Exception {
        int row = st[124], pc = st[122];
        key(FIRE, () -> st[124] != row || st[122] != pc);
    }

    /** Starts script row on the display thread, as the game code does. */
    static void startScene(int row) throws Exception {
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            try {
                Method m = GameCanvas.class.getDeclaredMethod("startScene", int.class, int.class);
                m.setAccessible(true);
                m.invoke(null, row, 38);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Phone.sync();
    }

    /** Record id of the game's store as text. */
    static String record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("tenchi", false);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    /** First line of the character description shown (it scrolls by lines). */
    static int pageStart() {
        try {
            Field f = GameCanvas.class.getDeclaredField("pageStart");
            f.setAccessible(true);
            return f.getInt(((WOF) Phone.midlet).canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
