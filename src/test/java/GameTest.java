import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the MIDlet inside MicroEmulator (headless, 176x208, memory record stores) for each test. */
public abstract class GameTest {

    /**
     * Raw key codes as handed to keyPressed; digit keys are sent as their characters instead, as
     * in key('3').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected MIDlet midlet;
    protected DisplayAccess display;

    @Before
    public void startMidlet() throws Exception {
        // Memory record stores give each start empty stores, so no test sees another's saves; the
        // last argument names the MIDlet class to run.
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory", "--resizableDevice", "176", "208", "XConnection"});
        await("the MIDlet shows its canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Nothing to attach to until the emulator has made an XConnection current that differs
            // from the one already held.
            if (m == null || !m.getClass().getName().equals("XConnection") || m == midlet) {
                return false;
            }
            DisplayAccess d = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
            // The display can exist before anything is shown on it, and keys sent then would reach
            // no canvas.
            if (d == null || d.getCurrent() == null) {
                return false;
            }
            midlet = m;
            display = d;
            return true;
        }, 20000);
    }

    /** Ends the game loop and the MIDlet; each start has record stores of its own. */
    @After
    public void stopMidlet() throws Exception {
        // Asking the loop to quit and waiting for XConnection.screen to become null lets the loop
        // end before the context is destroyed.
        Object screen = stat("XConnection", "screen");
        if (screen != null) {
            set(screen, "quitRequested", true);
            await("the game loop ends", () -> stat("XConnection", "screen") == null, 5000);
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    // ---- the game's state, read from the classes the emulator loaded

    Class<?> cls(String name) {
        try {
            // The emulator loads the game in its own class loader; a class found through the
            // test's loader would be another copy with statics of its own.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks up the superclasses and opens private fields; a name found nowhere throws
     * IllegalArgumentException carrying that name.
     */
    static Field find(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    Object stat(String cls, String name) {
        try {
            // A null receiver reads a static field.
            return find(cls(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            return find(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            find(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Record 1 of a store the game keeps; the store is left open, as closing it would close it for the game. */
    static byte[] record(String store) throws Exception {
        // Record ids start at 1, so this is the first record added; with false, a store that does
        // not exist throws rather than being created.
        return RecordStore.openRecordStore(store, false).getRecord(1);
    }

    /** Writes a high-score table into HJDATop as the game saves it: the scores, then the names. */
    static void seedHighScores(int[] scores, String[] names) throws Exception {
        // No counts are written, so each array must hold as many entries as the game reads; the
        // tests always pass five.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int score : scores) {
            out.writeInt(score);
        }
        for (String name : names) {
            out.writeUTF(name);
        }
        // In a new store this becomes record 1; in a store that already has records it is appended
        // and record 1 stays as it was.
        RecordStore.openRecordStore("HJDATop", true).addRecord(bytes.toByteArray(), 0, bytes.size());
    }

    Object canvas() {
        return stat("XConnection", "screen");
    }

    int num(String cls, String name) {
        // Going through Number accepts byte, short and int fields alike.
        return ((Number) stat(cls, name)).intValue();
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    int state() {
        return num(canvas(), "state");
    }

    Object hero() {
        return stat("Actor", "hero");
    }

    // ---- input and waiting

    void key(int code) throws InterruptedException {
        // Each key is held for 70 ms and followed by 70 ms of rest; checks made straight after
        // key() rely on the game having handled it by then.
        display.keyPressed(code);
        Thread.sleep(70);
        display.keyReleased(code);
        Thread.sleep(70);
    }

    void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that turns true during the last
        // sleep still passes.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void awaitState(int wanted) throws InterruptedException {
        // canvas() is tested first because the screen is null before the loop starts and after it
        // ends; a state that is still in its transition is not reached yet.
        await("state " + wanted, () -> canvas() != null && state() == wanted && !(Boolean) get(canvas(), "inTransition"), 20000);
    }

    Object actor(int slot) {
        // The slot must lie inside GameCanvas.actors, or Array.get throws.
        return java.lang.reflect.Array.get(stat("GameCanvas", "actors"), slot);
    }

    /** The class of the screen on top of the game, or null. */
    String topWidget() {
        // Only the first widgetCount entries of widgets are in use, and the top one is the last of
        // them.
        int n = num(canvas(), "widgetCount");
        return n == 0 ? null : java.lang.reflect.Array.get(get(canvas(), "widgets"), n - 1).getClass().getName();
    }

    /** From the main menu with no save: "start" and the loading bar, into stage 0. */
    void newGame() throws InterruptedException {
        toMenu();
        // The menu opens on item 0, and with no save that item starts a game.
        key(FIRE);
        awaitState(10);
    }

    /** The right soft key on stages 0 and 1: the next map loads. */
    void skip() throws InterruptedException {
        // The map is read before the key, so the wait is for exactly one more map.
        int map = num("GameCanvas", "mapIndex");
        key(SOFT_RIGHT);
        await("map " + (map + 1), () -> num("GameCanvas", "mapIndex") == map + 1, 10000);
        awaitState(10);
    }

    /** Splash, then the sound prompt answered with the left soft key: the main menu with music on. */
    void toMenu() throws InterruptedException {
        awaitState(2);
        // The left soft key turns the music on; StartTest shows that the right one leaves it off.
        key(SOFT_LEFT);
        awaitState(4);
    }
}
