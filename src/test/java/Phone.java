// Test helper: runs the MIDlet in headless MicroEmulator on a 240x320 phone, in the test class loader.
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs a MIDlet in headless MicroEmulator 2.0.4 on a 240x320 device, loaded by the caller's class loader. */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static MIDlet midlet;
    static volatile Thread eventThread;

    /** Constructs the MIDlet and runs startApp (both on this thread) before returning. extra: e.g. "--rms", "file". */
    public static MIDlet start(String midletClass, String... extra) throws InterruptedException {
        if (midlet != null) stop();
        System.setProperty("java.awt.headless", "true");
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start (see log): " + midlet);
        Display.getDisplay(midlet).callSerially(() -> eventThread = Thread.currentThread());
        sync();
        return midlet;
    }

    /** Destroys the MIDlet as its own notifyDestroyed would (destroyApp(true) runs, its display and
     *  callSerially loop die). Needed before a second start in one JVM, else the old loop goes on. */
    public static void stop() throws InterruptedException {
        if (!destroyed()) midlet.notifyDestroyed();
        eventThread.join(5000); // the old display thread must be gone, or its loop moves to the next MIDlet
        if (!destroyed() || eventThread.isAlive()) throw new IllegalStateException("MIDlet not stopped");
    }

    /** Key code of a Canvas game action (Canvas.UP, FIRE, ...) on this device. */
    public static int key(int gameAction) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    /** True once the MIDlet has called notifyDestroyed (its display and event thread are gone). */
    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Queued on the display's event thread, as the phone's keypad does; '0'..'9' are 48..57.
     *  Keys sent after notifyDestroyed are dropped. */
    public static void press(int keyCode) { if (!destroyed()) display().keyPressed(keyCode); }
    public static void release(int keyCode) { if (!destroyed()) display().keyReleased(keyCode); }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Press, hold for holdMs, release; returns once the display thread has handled both. */
    public static void tap(int keyCode, long holdMs) throws InterruptedException {
        press(keyCode);
        sync();
        Thread.sleep(holdMs);
        release(keyCode);
        sync();
    }

    /** Waits until every event queued so far (keys, callSerially) has run on the display thread.
     *  True at once if the MIDlet is destroyed; false if the display thread stays busy for 5 s. */
    public static boolean sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        try {
            Display.getDisplay(midlet).callSerially(done::countDown);
        } catch (NullPointerException destroyedMeanwhile) {
            return true;
        }
        for (int i = 0; i < 500; i++) if (done.await(10, TimeUnit.MILLISECONDS) || destroyed()) return true;
        return false;
    }

    /** Polls the condition every 10 ms; false if it did not hold within timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }
}
