import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 9, unpaid: after level 1's last delivery level 2 needs a purchase, which is refused, so the
 * game ends through the name entry in the high scores. */
public class LevelTest {
  /** Flies the level's last job: pickup on pad 2, delivery on pad 3. */
  static void deliverLastJob() throws Exception {
    Phone.set(Play.game, "paused", true);
    Phone.set(Play.game, "hintIndex", 1);
    Phone.set(Play.game, "state", 0);
    Play.place(120, 44);
    Phone.waitFor(() -> Play.number("state") == 3);
    Play.place(70, 100);
  }

  @Test
  public void levelTwoUnpaidEndsTheGameInTheNameEntry() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.newGame();
    Play.fly();
    deliverLastJob();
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
