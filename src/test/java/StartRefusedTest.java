/*
 * Starts the high-score MIDlet where its title image does not fit, checks that an error form
 * replaces the title, then presses exit and waits for the MIDlet to leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: on MicroEmulator's default 176x176 device the title image does not fit. */
public class StartRefusedTest {
  @Test
  public void titleThatDoesNotFitGivesTheErrorFormWithExit() throws Exception {
    Object midlet = Phone.start("HighScoreMidlet");
    Form form = (Form) Phone.current();
    assertEquals("Error", form.getTitle());
    assertEquals("This screen is not supported. The game cannot start.", ((StringItem) form.get(0)).getText());
    // The refused start must not leave a title thread running.
    assertNull(Phone.get(Phone.game(), "titleThread"));

    Phone.command("exitCommand");
    // Exit counts as done only once the bridge no longer reports this MIDlet as current.
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertTrue(Phone.get(midlet, "settings").toString().contains("cfg"));
  }
}
