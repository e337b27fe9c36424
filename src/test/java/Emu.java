import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the game inside MicroEmulator in this JVM, as a player would: keys in, frames out. The
 * game's classes live in MicroEmulator's own loader (it rewrites their resource reads), so tests
 * reach them by reflection and never cast to them.
 */
public final class Emu {
    /** Key codes of the large device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    /** The running MIDlet; dotted paths without an object start here. */
    public static MIDlet midlet;
    /** Lines of errors since start: the game's System.err and stack traces, and MicroEmulator's errors. */
    public static final Vector<String> errors = new Vector<String>();
    /** Set while stopping: the stack trace of the interrupted game loop is expected, not news. */
    private static volatile boolean stopping;

    /** A condition for waitUntil. */
    public interface Cond {
        boolean ok() throws Exception;
    }

    static {
        // MicroEmulator logs every class it loads; keep only what the game prints and what fails.
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                String m = e.getMessage();
                if (stopping || e.getLevel() == LoggingEvent.DEBUG || m.startsWith("Loading MIDlet class")) {
                    return;
                }
                System.out.println(m);
                if (e.getLevel() == LoggingEvent.ERROR) {
                    errors.addElement(m + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
                }
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace(System.out);
                }
            }
        });
        // the game's e.printStackTrace() writes straight to System.err: count those lines as errors
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                println(String.valueOf(x));
            }

            public void println(String x) {
                if (!stopping) {
                    super.println(x);
                    errors.addElement(x);
                }
            }
        });
        // threads the game leaves running are interrupted this soon after stop (default 5 s)
        MIDletThread.graceTerminationPeriod = 200;
    }

    private Emu() {
    }

    /**
     * Starts a fresh emulator (large device, record stores in memory, so no saves carry over)
     * running the MIDlet class, and waits until it shows a screen. A new MIDlet loader means the
     * game's statics start fresh too.
     */
    public static MIDlet start(final String midletClass) throws Exception {
        if (midlet != null) {
            stop();
        }
        errors.removeAllElements();
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", midletClass});
        if (!waitUntil(new Cond() {
            public boolean ok() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals(midletClass) && current() != null;
            }
        }, 20000)) {
            throw new IllegalStateException(midletClass + " did not start: " + errors);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the game and goes, as a player does, through the splash and the sound prompt to the main menu. */
    public static MIDlet startToMenu() throws Exception {
        start("GTS");
        if (!waitFor("view.screenState", 0, 15000)) {
            throw new IllegalStateException("no sound prompt: " + errors);
        }
        press(SOFT_LEFT);
        if (!waitFor("view.screenState", 2, 5000)) {
            throw new IllegalStateException("no main menu: " + errors);
        }
        return midlet;
    }

    /** Ends the MIDlet (destroyApp) and its threads, and waits until they are gone. */
    public static void stop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        midlet = null;
        if (access != null) {
            stopping = true;
            try {
                access.destroyApp(true);
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
                waitUntil(new Cond() {
                    public boolean ok() {
                        return !MIDletThread.hasRunningThreads(null);
                    }
                }, 5000);
            } finally {
                stopping = false;
            }
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable on screen, or null. */
    public static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Key events go to the emulator's event thread; keyDown and keyUp return once it has handled them. */
    public static void keyDown(int code) throws Exception {
        display().keyPressed(code);
        sync();
    }

    public static void keyUp(int code) throws Exception {
        display().keyReleased(code);
        sync();
    }

    /** A short press: handled at once by keyPressed, too short for the game loop to see it held. */
    public static void press(int code) throws Exception {
        keyDown(code);
        keyUp(code);
    }

    /** Holds the key down for n game frames (walking, held fire). */
    public static void hold(int code, int n) throws Exception {
        keyDown(code);
        frames(n);
        keyUp(code);
    }

    /** Waits until the emulator's event thread has handled every key and paint queued so far. */
    public static void sync() throws Exception {
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    /** Runs r on the emulator's event thread (where keys and paints run) and waits for it. */
    private static void serially(final Runnable r) throws Exception {
        final Object[] done = new Object[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                    done[0] = Boolean.TRUE;
                } catch (RuntimeException e) {
                    done[0] = e;
                }
            }
        });
        if (!waitUntil(new Cond() {
            public boolean ok() {
                return done[0] != null;
            }
        }, 5000)) {
            throw new IllegalStateException("event thread stalled");
        }
        if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
    }

    /** Polls every 10 ms until the condition holds or the time is up; returns whether it held. */
    public static boolean waitUntil(Cond cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits until the value at the path (from the MIDlet) equals expected; numbers compare by value. */
    public static boolean waitFor(final String path, final Object expected, long timeoutMs) throws Exception {
        return waitUntil(new Cond() {
            public boolean ok() throws Exception {
                Object v = get(path);
                if (v instanceof Number && expected instanceof Number) {
                    return ((Number) v).longValue() == ((Number) expected).longValue();
                }
                return v == null ? expected == null : v.equals(expected);
            }
        }, timeoutMs);
    }

    /** Waits for n more frames of the game loop, counted on GameView.frameCount (which the game resets). */
    public static void frames(int n) throws Exception {
        Class<?> view = cls("GameView");
        int last = ((Integer) get(view, "frameCount")).intValue();
        long end = System.currentTimeMillis() + 2000L + n * 200L;
        while (n > 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("game loop stalled");
            }
            Thread.sleep(5);
            int v = ((Integer) get(view, "frameCount")).intValue();
            if (v != last) {
                n -= v > last ? v - last : 1;
                last = v;
            }
        }
    }

    /** Paints the current screen into a new 240x320 image, on the event thread as the display does. */
    public static Image screen() throws Exception {
        final Image img = Image.createImage(240, 320);
        final Displayable d = current();
        serially(new Runnable() {
            public void run() {
                try {
                    call(d, "paint", img.getGraphics());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return img;
    }

    /** The pixel as 0xRRGGBB. */
    public static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public static void savePng(Image img, String path) throws Exception {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        ImageIO.write(out, "png", f);
    }

    /** A class of the game, from MicroEmulator's loader; get, set and call on it reach its statics. */
    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** The value at a dotted path from the MIDlet, e.g. "view.world.player.stats.14". */
    public static Object get(String path) throws Exception {
        return get(midlet, path);
    }

    /** Follows a dotted path of fields (any access) and array indexes; a Class as obj starts at its statics. */
    public static Object get(Object obj, String path) throws Exception {
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            obj = step(obj, path.substring(0, dot));
            path = path.substring(dot + 1);
        }
        return step(obj, path);
    }

    /** The int at the path (any number type). */
    public static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        set(midlet, path, value);
    }

    /** Writes the last field or array cell of the path; numbers are converted to its type. */
    public static void set(Object obj, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            obj = get(obj, path.substring(0, dot));
            path = path.substring(dot + 1);
        }
        if (obj.getClass().isArray()) {
            Array.set(obj, Integer.parseInt(path), convert(value, obj.getClass().getComponentType()));
        } else {
            Field f = field(obj, path);
            f.set(obj instanceof Class ? null : obj, convert(value, f.getType()));
        }
    }

    /** Calls the method of that name and argument count (any access); numbers are converted to its parameter types. */
    public static Object call(Object obj, String name, Object... args) throws Exception {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals(name) && types.length == args.length) {
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = convert(args[i], types[i]);
                    }
                    m.setAccessible(true);
                    return m.invoke(obj instanceof Class ? null : obj, a);
                }
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length + " in " + (obj instanceof Class ? obj : obj.getClass()));
    }

    private static Object step(Object obj, String name) throws Exception {
        if (obj == null) {
            throw new NullPointerException("null before ." + name);
        }
        if (obj.getClass().isArray()) {
            return Array.get(obj, Integer.parseInt(name));
        }
        return field(obj, name).get(obj instanceof Class ? null : obj);
    }

    private static Field field(Object obj, String name) throws Exception {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name + " in " + (obj instanceof Class ? obj : obj.getClass()));
    }

    private static Object convert(Object v, Class<?> type) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (type == short.class || type == Short.class) {
            return Short.valueOf(n.shortValue());
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(n.byteValue());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(n.longValue());
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(n.intValue());
        }
        return v;
    }
}
