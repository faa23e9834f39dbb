import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 9, unpaid: after level 1's last delivery level 2 needs a purchase, which is refused, so the
 * game ends through the name entry in the high scores. */
public class LevelTest {
  @Test
  public void levelTwoUnpaidEndsTheGameInTheNameEntry() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.newGame();
    Play.fly();
    Play.deliverLastJob();
    Phone.waitFor(() -> Phone.current() instanceof TextBox);
    assertEquals(2, Play.number("level"));
    assertEquals("LEVEL COMPLETE", Play.get("message"));
    assertFalse((Boolean) Phone.call(Play.midlet, "isFlagSet", 1));
    ((TextBox) Phone.current()).setString("Unpaid");
    Phone.command("confirmCommand");
    Phone.waitFor(() -> Play.get("scoreThread") != null && Play.get("gameLoopThread") == null);
    assertEquals(4, Phone.get(Play.midlet, "currentState"));
  }
}
