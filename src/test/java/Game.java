/*
 * Starts MainMIDlet headless in MicroEmulator on a 240x320 device with an in-memory record store,
 * keeps its GameCanvas in a static field and drives it by calling key handlers, writing fields and
 * polling. Private canvas fields are read and written by name through reflection, so a renamed
 * field fails at run time with a RuntimeException. Every wait polls each 20 ms and fails the test
 * after 30 seconds.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MainMIDlet once in MicroEmulator (no window, in-memory RMS) and drives its canvas. */
final class Game {
    static GameCanvas canvas;

    /**
     * Synchronized so that two callers cannot both start an emulator.
     */
    static synchronized GameCanvas start() {
        // A quit (MainMIDlet.exitApp) destroys the MIDlet and its canvas stops painting: start a fresh one.
        if (canvas == null || MIDletBridge.getMIDletContext(canvas.midlet) == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "MainMIDlet"});
            // Headless.main returns before the MIDlet runs, so the screen is read only once it
            // exists.
            waitFor("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
            canvas = ((MainMIDlet) MIDletBridge.getCurrentMIDlet()).screen;
        }
        return canvas;
    }

    /**
     * Press and release arrive back to back; the 100 ms sleep gives the game thread time to act
     * before the next check.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pause(100);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            return (T) field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = field(name);
            // Field.set cannot unbox an Integer into a byte field, so bytes take byteValue: 300
            // becomes 44.
            if (f.getType() == byte.class) {
                f.setByte(canvas, ((Number) value).byteValue());
            } else {
                f.set(canvas, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int state() {
        return canvas.screenState;
    }

    /** Loads a scene through the loading screen, as the game does after a map exit. */
    static void load(int level, int stage, int scene) {
        // An unpaused canvas is needed for loading to advance.
        canvas.paused = false;
        canvas.level = level;
        canvas.stage = stage;
        canvas.nextScene = (byte) scene;
        set("loadingProgress", 0);
        canvas.screenState = 2;
        waitFor("loading started", () -> (Integer) get("loadingProgress") >= 8);
        set("loadingProgress", 236);
        waitFor("scene " + scene, () -> state() == scene);
    }
}
