import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite (target/cave-cargo.jad) in MicroEmulator's Headless host in this JVM, and
 * works it as a user does: keys and commands. The MIDlet's classes come from the emulator's class
 * loader, so their fields are read by reflection.
 */
public class Phone {
  public static final String DEVICE = "stubs/device.xml";
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -12;
  public static Object midlet;

  /** Starts the suite's MIDlet on the 101x80 device; waits for it. */
  public static Object start() throws Exception {
    return start("HighScoreMidlet", "--device", DEVICE);
  }

  /** Starts the named MIDlet class, from the suite's jar or the tests, with the suite's jad. */
  public static Object start(final String midletClass, String... hostArgs) throws Exception {
    final List<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
    args.addAll(Arrays.asList("--appclasspath", "target/cave-cargo.jar" + File.pathSeparator + "target/test-classes",
        midletClass, "--propertiesjad", "target/cave-cargo.jad"));
    Thread host = new Thread(() -> Headless.main(args.toArray(new String[0])));
    host.setDaemon(true);
    host.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass)
        && display().getCurrent() != null);
    return midlet = MIDletBridge.getCurrentMIDlet();
  }

  /** Skips the title with a key once it runs; waits for the menu. */
  public static void skipTitle() throws Exception {
    waitFor(() -> get(game(), "titleImage") != null);
    key(53);
    waitFor(() -> get(game(), "menuThread") != null && get(game(), "menuManager") != null);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current() {
    return display().getCurrent();
  }

  public static Object game() {
    return get(midlet, "gameScreen");
  }

  public static void key(int code) throws Exception {
    display().keyPressed(code);
    Thread.sleep(80);
    display().keyReleased(code);
    Thread.sleep(80);
  }

  /** Holds a key for the given time, as a player keeps a thrust key down. */
  public static void hold(int code, long millis) throws Exception {
    display().keyPressed(code);
    Thread.sleep(millis);
    display().keyReleased(code);
  }

  /** In the menu, selects with FIRE the command the MIDlet keeps in the named field. */
  public static void choose(String field) throws Exception {
    select(field);
    key(FIRE);
  }

  /** In the menu, moves the carousel to the command the MIDlet keeps in the named field. */
  public static void select(String field) throws Exception {
    waitFor(() -> get(game(), "menuThread") != null && get(game(), "menuLabel") != null);
    Thread.sleep(300); // the menu selects its first command as it starts
    Object[] commands = (Object[]) get(game(), "commands");
    int index = Arrays.asList(commands).indexOf(get(midlet, field));
    if (index < 0) throw new IllegalArgumentException(field + " is not in the menu");
    for (int presses = 0; (Integer) get(game(), "menuSelected") != index; presses++) {
      if (presses > 3 * commands.length) throw new AssertionError("the menu does not reach " + field);
      key(RIGHT);
      Thread.sleep(100);
    }
  }

  /** Chooses the command that the MIDlet keeps in the named field, on the current screen. */
  public static void command(String field) {
    command((Command) get(midlet, field));
  }

  public static void command(Command c) {
    display().commandAction(c, current());
  }

  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!holds(condition)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      Thread.sleep(50);
    }
  }

  private static boolean holds(Callable<Boolean> condition) {
    try {
      return Boolean.TRUE.equals(condition.call());
    } catch (Exception e) {
      return false;
    }
  }

  public static Object get(Object o, String name) {
    try {
      return field(owner(o), name).get(o instanceof Class ? null : o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void set(Object o, String name, Object value) {
    try {
      field(owner(o), name).set(o instanceof Class ? null : o, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls the named method of the object (or static method, given a class) on these arguments. */
  public static Object call(Object o, String name, Object... args) {
    for (Class<?> c = owner(o); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(o instanceof Class ? null : o, args);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
    throw new IllegalArgumentException(name);
  }

  /** A class as the MIDlet sees it, such as a stand-in of the phone's API. */
  public static Class<?> type(String name) throws Exception {
    return midlet.getClass().getClassLoader().loadClass(name);
  }

  private static Class<?> owner(Object o) {
    return o instanceof Class ? (Class<?>) o : o.getClass();
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    for (; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }
}
