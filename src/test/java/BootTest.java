/*
 * Boots the WOF MIDlet once for the class and runs the tests in name order. The boot test
 * therefore runs first, and the resource test compares against tables that a full boot has loaded.
 * The resource test builds a second GameCanvas class in its own class loader, whose streams return
 * at most 100 bytes a read. It runs that copy's loaders and compares each result with the booted
 * class's statics, using call to reach their methods.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet starts on the phone, shows its logo, and its frame loop runs through the boot screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void bootsThroughLanguageMenuToTitle() throws Exception {
        assertTrue(GameCanvas.midlet == Phone.midlet);
        // First start: no language saved, so the boot ends on the language menu.
        assertTrue(Phone.waitFor(() -> GameCanvas.systemScreen == 3, 10000));
        // DOWN moves one entry off the first, so FIRE picks language 1, which settings[16] must
        // then hold.
        Phone.tap(Phone.key(Canvas.DOWN), 0);
        Phone.tap(Phone.key(Canvas.FIRE), 0);
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[3] == 97, 20000));
        assertEquals(0, GameCanvas.systemScreen);
        // The texts of all five languages are loaded; the title speaks the chosen one.
        assertEquals(1, GameCanvas.settings[16]);
        for (String[] language : GameCanvas.messages) {
            for (String text : language) {
                assertNotNull(text);
            }
        }
        // Entry 185 must differ from language 0's, so a chosen language filled with the first
        // language's texts fails here.
        assertNotEquals(GameCanvas.messages[0][185], GameCanvas.messages[GameCanvas.settings[16]][185]);
    }

    /** A second GameCanvas whose resource streams hand out at most 100 bytes a read, as a deflated
     *  JAR entry's may: it reads the same tables, texts, images and image bytes as the booted one. */
    @Test
    public void resourcesReadInShortPiecesLoadTheSame() throws Exception {
        ClassLoader parent = GameCanvas.class.getClassLoader();
        // This loader defines its own GameCanvas from the same class bytes, so its statics start
        // apart from the booted class's. Every other class, WOF included, comes from the parent
        // and stays shared.
        Class<?> copy = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Without this split the parent's loaded GameCanvas would come back, and the test
                // would compare a class with itself.
                if (!name.equals("GameCanvas")) return super.loadClass(name, resolve);
                try {
                    byte[] b = parent.getResourceAsStream("GameCanvas.class").readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps every bulk read at 100 bytes: a 300-byte request yields at most
                        // 100, so a loader expecting one read to fill its buffer gets short data.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        }.loadClass("GameCanvas");
        Object shortReads = copy.getConstructor(WOF.class).newInstance((Object) null);
        // The copy's own resourcePrefix holds its initial value, not what the boot set, so it
        // takes the booted one to read the same paths.
        copy.getField("resourcePrefix").set(null, GameCanvas.resourcePrefix);
        for (String load : new String[] {"loadOffsets", "loadSpriteBlobs", "loadAnimData"}) call(shortReads, load);
        for (int language = 0; language < 5; language++) call(shortReads, "loadStrings", language);
        assertTrue(Arrays.equals(GameCanvas.imageOffsets, (int[]) copy.getField("imageOffsets").get(null)));
        assertTrue(Arrays.deepEquals(GameCanvas.messages, (Object[]) copy.getField("messages").get(null)));
        assertTrue(Arrays.deepEquals(GameCanvas.imageBytes, (Object[]) copy.getField("imageBytes").get(null)));
        assertTrue(Arrays.deepEquals(GameCanvas.levelMaps, (Object[]) copy.getField("levelMaps").get(null)));
        short[] ids = GameCanvas.animImageIds[6];
        assertTrue((Boolean) call(shortReads, "loadImages", (Object) ids));
        byte[][] bytes = new byte[ids.length][], expected = new byte[ids.length][];
        call(shortReads, "loadResourceChunks", ids, bytes);
        call(GameCanvas.midlet.canvas, "loadResourceChunks", ids, expected);
        assertArrayEquals(expected, bytes);
        assertArrayEquals((byte[]) call(GameCanvas.midlet.canvas, "readChunk", 300), (byte[]) call(shortReads, "readChunk", 300));
    }

    /**
     * Invokes the first declared method whose name matches, whatever its parameter types.
     * setAccessible reaches private ones, and an unknown name throws NoSuchMethodException.
     */
    static Object call(Object canvas, String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
