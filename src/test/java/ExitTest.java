/*
 * Checks that leaving the game from the menu stores both the options and the high-score table,
 * then has the emulator create the MIDlet again and reads them back from the new instance. Sound
 * is turned off and one score of 320 is entered first, so each kind of saved data has a
 * distinctive value to find after the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Jobs 16, 4 and 12: Exit keeps the options and the table in the record store for the next start. */
public class ExitTest {
  @Test
  public void exitSavesOptionsAndScoresForTheNextStart() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Object first = Play.midlet, game = Play.game;
    Phone.choose("soundOffCommand");
    Phone.waitFor(() -> !(Boolean) Phone.get(first, "soundEnabled"));
    Play.endGame(320);
    Play.enterName("Keeper", "confirmCommand");
    Play.scoreLines();
    Play.back();

    // The right soft key in the menu exits; once the game screen's menuThread is null the stored
    // options must read "011" under the key cfg.
    Phone.key(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Phone.get(game, "menuThread") == null);
    assertEquals("011", Phone.call(first, "getSetting", "cfg"));

    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // Waiting for a different instance that already has menuCommands means the assertions below
    // read what the new MIDlet loaded, not the old one's fields.
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first && Phone.get(MIDletBridge.getCurrentMIDlet(), "menuCommands") != null);
    Object next = Phone.midlet = MIDletBridge.getCurrentMIDlet();
    assertNotSame(first, next);
    assertFalse((Boolean) Phone.get(next, "soundEnabled"));
    assertSame(Phone.get(next, "soundOnCommand"), ((Object[]) Phone.get(next, "menuCommands"))[(Integer) Phone.get(next, "soundMenuIndex")]);
    assertEquals(1, Phone.get(next, "entryCount"));
    assertEquals("Keeper", ((String[]) Phone.get(next, "entryNames"))[0]);
    assertEquals(320, ((int[]) Phone.get(next, "entryScores"))[0]);
  }
}
