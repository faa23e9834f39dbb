import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 13, unpaid: the online command needs credits, whose purchase is refused; the entry stays local. */
public class OnlineTest {
  @Test
  public void onlineWithoutCreditsIsRefusedAndTheEntryStaysLocal() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.endGame(300);
    Play.enterName("Local", "altConfirmCommand");
    String[] lines = Play.scoreLines();
    assertEquals(Arrays.asList("300", "TOP 1", "1", "Local", "300"), Arrays.asList(lines).subList(0, 5));
    assertFalse((Boolean) Phone.call(Play.midlet, "isFlagSet", 0));
    assertEquals(0, Phone.get(Play.midlet, "creditCount"));
    assertEquals(0, Phone.get(Play.midlet, "syncLevel"));
  }
}
