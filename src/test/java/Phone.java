/*
 * Gives the tests their handle on the emulated phone. start must run first: it boots the headless
 * emulator once and keeps the MIDlet's class loader, and type depends on that loader. So do get,
 * set and call whenever they are given a class name. Field and method lookups climb the superclass
 * chain and open private members. Keys go to the current display, and frames and waitFor pace the
 * tests against the game loop by polling.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as MicroEmulator's headless phone runs it: started once per test JVM from
 * target/classes by the emulator's MIDlet class loader, keys sent through the emulator's
 * display, state read from the game's own classes by reflection.
 */
public final class Phone {
    /**
     * Stays null until start runs. It is also the marker that makes a second start do nothing.
     */
    private static ClassLoader loader;

    private Phone() {}

    public static synchronized void start() throws Exception {
        if (loader != null) return;
        // Set before Headless.main so AWT runs without a real screen.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclasspath", "target/classes", "GameMIDlet" });
        // Polls for up to 200 × 50 ms, that is 10 s. If no MIDlet appears by then, the next line
        // fails with a NullPointerException.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        // Classes loaded through this loader are the ones the running MIDlet uses, so the static
        // fields read and written here are the game's own.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Waits until the display shows something, so the first keys have a target.
        waitFor(() -> display().getCurrent() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** A press and release with a frame between them. */
    public static void tap(int key) throws Exception {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    /** Waits until the game loop has run n more frames and the last one asked for is painted. */
    public static void frames(int n) throws Exception {
        // The target is fixed once. For example, if frameCount is 100 and n is 2, the wait ends at
        // 102 or more, however many frames have passed by then.
        int end = (Integer) get("GameMIDlet", "frameCount") + n;
        waitFor(() -> (Integer) get("GameMIDlet", "frameCount") >= end);
        // Flushes pending paints so the screen and draw commands read afterwards belong to the
        // latest frame.
        display().serviceRepaints();
    }

    public interface Check { boolean ok() throws Exception; }

    public static void waitFor(Check check) throws Exception {
        // Checks every 5 ms for up to 20 s, then throws an AssertionError, so JUnit reports a
        // timeout as a failed test.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // Walks from the class to its supers, so a field declared in a parent class is found too.
        // setAccessible opens private fields.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public static Object get(String cls, String name) throws Exception {
        // The null receiver reads a static field. If the name is an instance field, Field.get
        // throws instead.
        return field(type(cls), name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        // Field.set unboxes and widens but never narrows, which is why the tests box values as
        // byte or short to match the field.
        field(type(cls), name).set(null, value);
    }

    /** A field of a game object. */
    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // A Class argument means a static call. Methods are matched by name and argument count
        // only, and the first match getDeclaredMethods lists is used, in no fixed order among
        // same-count overloads.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Arguments are unboxed and widened to the parameter types. An exception
                    // thrown by the game arrives wrapped in an InvocationTargetException.
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object canvas() throws Exception {
        return get("MainCanvas", "instance");
    }

    public static Object game() throws Exception {
        return get(canvas(), "game");
    }

    public static int state() throws Exception {
        // Read through Number, so this works whatever integral type the state field has.
        return ((Number) get("MainCanvas", "state")).intValue();
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /** The phone's screen as the emulator last painted it. */
    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        java.awt.Image awt = image.getImage();
        // Copying into a new RGB image keeps the result fixed while the emulator goes on painting
        // its own image.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }
}
