/*
 * Exercises the menu carousel, the sound, vibration and light options, the help and about forms,
 * the high-score screen and the name entry, all on one MIDlet started once for the class. Each
 * test must end back in the menu, which the @After method waits for, so every test starts from the
 * same screen. The name-entry and table tests share the MIDlet's stored entries: the name-entry
 * test expects an empty table at its start, and the table test clears it before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4, 5, 6 and 12: the menu, its options, the forms, the high scores and the name entry. */
public class MenuTest {
  /**
   * Set once by startPhone and shared by every test: the MIDlet and its game screen.
   */
  static Object midlet, game;

  @BeforeClass
  public static void startPhone() throws Exception {
    Play.startPhone("HighScoreMidlet");
    midlet = Play.midlet;
    game = Play.game;
  }

  @After
  public void backInTheMenu() throws Exception {
    // currentState 1, the game screen shown and a running menuThread together mark the menu, so a
    // test's last command has finished before the next test begins.
    Phone.waitFor(() -> (Integer) Phone.get(midlet, "currentState") == 1 && Phone.current() == game
        && Phone.get(game, "menuThread") != null);
  }

  /** Waits for a form to be shown. */
  static Form form() throws Exception {
    Phone.waitFor(() -> Phone.current() instanceof Form);
    return (Form) Phone.current();
  }

  /** Waits for the label of the selected command. */
  static void assertLabel(String label) throws Exception {
    Phone.waitFor(() -> label.equals(Phone.get(game, "menuLabel")));
  }

  /**
   * Reads the frame field of the menu item at the given index; the carousel test expects it to
   * equal the priority of the command at the same index.
   */
  static int frame(int index) {
    return (Integer) Phone.get(((Object[]) Phone.get(game, "menuItems"))[index], "frame");
  }

  @Test
  public void carouselSelectsWithTheKeysAndShowsTheLabel() throws Exception {
    Command[] commands = (Command[]) Phone.get(game, "commands");
    for (int i = 0; i < commands.length; i++)
      assertEquals(commands[i].getPriority(), frame(i));
    Phone.select("startCommand");
    assertLabel("New game");
    // Trace: from New game, RIGHT and then the 8 key (code 56) each step forward, to High scores
    // and then Help; the 4 key (52) and UP step back twice to New game; LEFT wraps from there to
    // Exit, and the 6 key (54) wraps forward to New game again.
    Phone.key(Phone.RIGHT);
    assertLabel("High scores");
    Phone.key(56);
    assertLabel("Help");
    Phone.key(52);
    Phone.key(Phone.UP);
    assertLabel("New game");
    Phone.key(Phone.LEFT);
    assertLabel("Exit");
    Phone.key(54);
    assertLabel("New game");

    // The test ends through About's OK command so that @After finds the menu again.
    Phone.choose("aboutCommand");
    assertEquals("About", form().getTitle());
    Phone.command("okCommand");
  }

  @Test
  public void optionsSwapTheirCommandsAndReachTheDevices() throws Exception {
    Class<?> melody = Phone.type("com.siemens.mp.game.Melody"), vibrator = Phone.type("com.siemens.mp.game.Vibrator");
    Class<?> light = Phone.type("com.siemens.mp.game.Light");
    // soundMenuIndex is the slot in the commands array where the MIDlet swaps the sound off and
    // sound on commands.
    int sound = (Integer) Phone.get(midlet, "soundMenuIndex");

    Phone.choose("soundOffCommand");
    Phone.waitFor(() -> !(Boolean) Phone.get(midlet, "soundEnabled"));
    // After sound off, that slot holds soundOnCommand, its item shows frame 3 and the label reads
    // Sound on.
    assertSame(Phone.get(midlet, "soundOnCommand"), ((Object[]) Phone.get(game, "commands"))[sound]);
    assertEquals(3, frame(sound));
    assertLabel("Sound on");
    // With sound off, playMelodyAt(4) must leave the static playing field of the Melody class
    // null; with sound on it must hold melodies[4].
    Phone.call(game, "playMelodyAt", 4);
    assertNull(Phone.get(melody, "playing"));

    Phone.choose("vibrationOffCommand");
    Phone.waitFor(() -> !(Boolean) Phone.get(midlet, "vibrationEnabled"));
    // The Vibrator class counts calls in triggered; vibrate(20) must leave the count unchanged
    // while vibration is off and add exactly one once it is on.
    int vibrations = (Integer) Phone.get(vibrator, "triggered");
    Phone.call(game, "vibrate", 20);
    assertEquals(vibrations, Phone.get(vibrator, "triggered"));

    Phone.choose("lightOffCommand");
    Phone.waitFor(() -> !(Boolean) Phone.get(light, "on"));
    assertLabel("Light on");

    // Turns all three options back on so the later tests in this class run with them on.
    Phone.choose("soundOnCommand");
    Phone.choose("vibrationOnCommand");
    Phone.choose("lightOnCommand");
    Phone.waitFor(() -> (Boolean) Phone.get(light, "on"));
    Phone.call(game, "playMelodyAt", 4);
    Phone.call(game, "vibrate", 20);
    assertSame(((Object[]) Phone.get(game, "melodies"))[4], Phone.get(melody, "playing"));
    assertEquals(vibrations + 1, Phone.get(vibrator, "triggered"));
  }

  @Test
  public void helpAndAboutShowTheirTextsAndOkReturns() throws Exception {
    Phone.choose("helpCommand");
    Form help = form();
    assertEquals("Help", help.getTitle());
    assertTrue(((StringItem) help.get(0)).getText().startsWith("Fly the ship"));
    assertTrue(((StringItem) help.get(1)).getText().startsWith("\nKeys:"));
    Phone.command("okCommand");
    Phone.waitFor(() -> Phone.current() == game);

    Phone.choose("aboutCommand");
    Form about = form();
    assertTrue(((StringItem) about.get(0)).getText().endsWith("Version: "));
    assertEquals("1.0.0", ((StringItem) about.get(1)).getText());
    Phone.command("okCommand");
  }

  @Test
  public void nameEntryRefusesShortNamesCancelsAndSavesInScoreOrder() throws Exception {
    Phone.choose("highScoresCommand");
    // The first line is the best score, 0 while the table is empty, followed by the two lines of
    // the empty-table text.
    assertEquals(Arrays.asList("0", "No high scores", "yet"), Arrays.asList(Play.scoreLines()).subList(0, 3));
    Play.back();

    Play.endGame(250);
    TextBox entry = (TextBox) Phone.current();
    // "a-b!" holds only two letters or digits, below the three required, so an Alert refuses it
    // and the test shows the entry box again itself.
    Play.enterName("a-b!", "confirmCommand");
    Phone.waitFor(() -> Phone.current() instanceof Alert);
    assertEquals("The name needs at least 3 letters or digits.", ((Alert) Phone.current()).getString());
    Phone.display().setCurrent(entry);
    // Cancel stores nothing: entryCount stays 0 even though the score screen is still shown.
    Play.enterName("Somebody", "cancelCommand");
    Play.scoreLines();
    assertEquals(0, Phone.get(midlet, "entryCount"));
    Play.back();

    Play.endGame(250);
    // "Ace-1!" is stored as "Ace1", with its other characters dropped; Pilot's 400 then ranks
    // first, and the lines read best score, "TOP 2", then rank, name and score for each entry.
    Play.enterName("Ace-1!", "confirmCommand");
    Play.scoreLines();
    Play.back();
    Play.endGame(400);
    Play.enterName("Pilot", "confirmCommand");
    String[] lines = Play.scoreLines();
    assertEquals(Arrays.asList("400", "TOP 2", "1", "Pilot", "400", "2", "Ace1", "250"),
        Arrays.asList(lines).subList(0, 8));
    Play.back();
  }

  @Test
  public void tableKeepsTheBestFiveInOrderAndShortensLongNames() throws Exception {
    // Starts from an empty table so the five-entry limit is counted from zero.
    Phone.call(midlet, "resetEntries");
    String[] names = {"first300", "second300", "low100", "top400", "mid200", "last250"};
    int[] scores = {300, 300, 100, 400, 200, 250};
    // The first five inserts give 400, 300, 300, 200, 100; last250 pushes out low100, so 150 falls
    // below the lowest kept score (200) and is refused. The two equal scores of 300 keep their
    // insertion order.
    for (int i = 0; i < names.length; i++)
      assertEquals(true, Phone.call(midlet, "insertEntry", scores[i], names[i]));
    assertEquals(false, Phone.call(midlet, "insertEntry", 150, "tooLow"));
    assertEquals(Arrays.asList("top400", "first300", "second300", "last250", "mid200"),
        Arrays.asList((String[]) Phone.get(midlet, "entryNames")));

    // A score of 500 tops the table and pushes out mid200; its 18-character name is shown as its
    // first 10 characters followed by "..".
    Phone.call(midlet, "insertEntry", 500, "AVeryLongPilotName");
    Phone.choose("highScoresCommand");
    assertEquals("AVeryLongP..", Play.scoreLines()[3]);
    Play.back();
    Phone.call(midlet, "resetEntries");
  }
}
