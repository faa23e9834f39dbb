import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 16: on the 101x80 device the checks pass, the title runs and a key brings the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  @Test
  public void titleRunsThenAKeyShowsTheMenu() throws Exception {
    Object game = Phone.game();
    assertSame(game, Phone.current());
    // the ribbon scrolls over the first title image
    Phone.waitFor(() -> (Integer) Phone.get(game, "titleFrame") > 5);
    assertEquals(0, Phone.get(game, "titleIndex"));
    assertNotNull(Phone.get(game, "titleImage"));

    Phone.key(53);
    Phone.waitFor(() -> Phone.get(game, "menuThread") != null && Phone.get(game, "menuManager") != null);
    assertNull(Phone.get(game, "titleThread"));
    assertEquals(1, Phone.get(Phone.midlet, "currentState"));
    assertEquals("New game", Phone.get(game, "menuLabel"));
  }

  @Test
  public void titleShowsAgainWhenThePhoneResumesTheMenuItCameFrom() throws Throwable {
    Object game = Phone.game();
    Graphics screen = Image.createImage(101, 80).getGraphics();
    // as the phone paints it; a method handle, since the MIDlet's loader refuses reflection's own classes
    MethodHandle paint = MethodHandles.publicLookup().unreflect(game.getClass().getMethod("renderFrame", Graphics.class));
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    // from the title's start until it brings the menu
    for (long end = System.currentTimeMillis() + 60000; Phone.get(game, "titleThread") != null; Thread.sleep(20)) {
      paint.invoke(game, screen);
      assertTrue(System.currentTimeMillis() < end);
    }
    Phone.waitFor(() -> Phone.get(game, "menuThread") != null);
    assertEquals(1, Phone.get(Phone.midlet, "currentState"));
  }
}
