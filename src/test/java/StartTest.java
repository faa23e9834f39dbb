import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: on the 101x80 device the checks pass, the title runs and a key brings the menu. */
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
    assertNull(Phone.get(game, "gameThread"));
    assertEquals(1, Phone.get(Phone.midlet, "currentState"));
    assertEquals("New game", Phone.get(game, "menuLabel"));
  }
}
