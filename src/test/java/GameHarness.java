import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Boots the App MIDlet in MicroEmulator's headless host, in this JVM, so that the game's classes
 * and resources load through the MIDlet class loader as they do for a player. The game's objects
 * live in that loader, so they are read and driven by reflection, by name.
 */
public class GameHarness {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final ClassLoader loader;
    final Object canvas;

    private GameHarness() throws Exception {
        Logger.setLocationEnabled(false);
        Headless.main(new String[] { "App" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = stat("GameCanvas", "instance");
    }

    /** A new phone with empty RMS, running the splash. */
    static GameHarness boot() throws Exception {
        return new GameHarness();
    }

    /** Boots and waits for the title screen, cutting the splash short. */
    static GameHarness title() throws Exception {
        GameHarness g = boot();
        g.until("splash", () -> g.get(g.canvas, "currentScene") != g.get(g.canvas, "splashScreen") ? true : g.skipSplash());
        g.until("title", () -> g.scene("MainMenu") && g.intOf(g.gameScene(), "state") == 0);
        return g;
    }

    /** From the title, fire opens the main menu; waits until its slide-out lets keys through. */
    static GameHarness mainMenu() throws Exception {
        GameHarness g = title();
        g.press(FIRE);
        g.until("main menu", () -> g.intOf(g.gameScene(), "state") == 1);
        g.waitFrames(8);
        return g;
    }

    /** New game from the main menu: the intro, then the right soft key starts stage 1. */
    static GameHarness stageOne() throws Exception {
        GameHarness g = mainMenu();
        g.press(FIRE);
        g.until("intro", () -> g.scene("StoryScreen"));
        g.press(SOFT_RIGHT);
        g.until("stage 1 dialog", () -> g.scene("ScreenManager") && g.get(g.stage(), "dialogOpen").equals(true));
        return g;
    }

    /** Pages the script's dialog with fire until the script has ended. */
    void finishScript() {
        until("script end", () -> {
            if (get(stage(), "dialogOpen").equals(true)) {
                press(FIRE);
            }
            return get(stage(), "controller.running").equals(false);
        });
        waitFrames(2);
    }

    /** Stage 1 with its opening script over, so keys reach the hero. */
    static GameHarness playing() throws Exception {
        GameHarness g = stageOne();
        g.finishScript();
        return g;
    }

    private boolean skipSplash() {
        set(get(canvas, "splashScreen"), "frameTick", 179);
        return false;
    }

    /**
     * Ends the game loop, and with it the MIDlet. The host keeps its memory RMS for the whole JVM,
     * so the stores are deleted once the loop's thread has ended (a store it still has open can't
     * be deleted), and the next phone starts without a save.
     */
    void stop() {
        set(canvas, "looping", false);
        try {
            ((Thread) get(canvas, "app.gameThread")).join(10000);
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader;
    }

    Object gameScene() {
        return get(canvas, "mainMenu");
    }

    /**
     * The stage as the screen manager holds it. Read through objects rather than the static
     * StageScene.instance, so this thread never starts a class's initialisation while the game
     * thread is loading.
     */
    Object stage() {
        return get(canvas, "stageScreens.currentScreen");
    }

    boolean scene(String className) {
        Object s = get(canvas, "currentScene");
        return s != null && s.getClass().getName().equals(className);
    }

    // ---- keys, held for whole frames as a player holds them

    void press(int code) {
        hold(code, 2);
    }

    /**
     * Presses just after a frame has been painted, as the soft keys are cleared at the end of the
     * frame that reads them: a press landing inside a frame, after its scene has read the key,
     * would be lost.
     */
    void hold(int code, int frames) {
        waitFrames(1);
        call(canvas, "keyPressed", code);
        waitFrames(frames);
        call(canvas, "keyReleased", code);
        waitFrames(1);
    }

    int frames() {
        return (Integer) stat("GameCanvas", "frameCounter");
    }

    /** Waits for n painted frames, or a second a frame at most (loading frames are not counted). */
    void waitFrames(int n) {
        int start = frames();
        long end = System.currentTimeMillis() + 1000L * n;
        while (frames() - start < n && System.currentTimeMillis() < end) {
            sleep(1);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void until(String what, Check c) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (Exception e) {
                // the game thread may be between states
            }
            sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what + " in " + get(canvas, "currentScene") + " loading "
                + get(canvas, "loading") + " paused " + get(canvas, "paused") + " key " + get(canvas, "keyCode"));
    }

    // ---- RMS of the running phone

    byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ---- reflection on the game's objects

    Class<?> cls(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Object stat(String className, String field) {
        return get(cls(className), null, field);
    }

    void setStat(String className, String field, Object value) {
        set(cls(className), null, field, value);
    }

    /** Reads a dotted path of fields, such as "hero.hp". */
    Object get(Object obj, String path) {
        for (String f : path.split("\\.")) {
            obj = get(obj.getClass(), obj, f);
        }
        return obj;
    }

    int intOf(Object obj, String path) {
        return ((Number) get(obj, path)).intValue();
    }

    void set(Object obj, String field, Object value) {
        set(obj.getClass(), obj, field, value);
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object get(Class<?> c, Object obj, String name) {
        try {
            return field(c, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> c, Object obj, String name, Object value) {
        try {
            Field f = field(c, name);
            if (f.getType() == byte.class) {
                value = ((Number) value).byteValue();
            }
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method by name and argument count; int arguments are passed boxed. */
    Object call(Object obj, String name, Object... args) {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj instanceof Class ? null : obj, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
