/*
 * Plays one game across all the tests, which run in name order and share its state, so lives and
 * money carry from each test to the next: job10 counts lives from the value it finds, and job15
 * expects them unchanged. restartLevel puts the ship back whole at the level start before the
 * tests that need it. job16 calls the emulator's pauseApp and startApp directly to act as the
 * phone pausing and resuming the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 7, 8, 10, 15 and 16, in one game: flight, transport, crash and time up, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @BeforeClass
  public static void startGame() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.newGame();
  }

  @Test
  public void job07FlightAnswersTheKeysUnderGravity() throws Exception {
    // Once newGame has returned, loadProgress must stand at 99.
    assertEquals(99, Play.number("loadProgress"));
    Play.message("LEVEL 1");
    Play.fly();
    // Waits until the display shows the level's starting money and a timer beginning with 1:5, so
    // the readings below start from settled play.
    Phone.waitFor(() -> "$100".equals(Play.get("moneyText")) && ((String) Play.get("timeText")).startsWith("1:5"));
    int y = Play.number("shipY");
    // Holding key 2 (code 50) for 600 ms lifts the ship (shipY falls) and burns fuel below 30;
    // once the key is released, gravity turns velocityY positive.
    Phone.hold(50, 600);
    assertTrue(Play.number("shipY") < y);
    assertTrue(Play.number("fuel") < 30);
    Phone.waitFor(() -> Play.number("velocityY") > 0);
    int x = Play.number("playerX");
    Phone.hold(Phone.RIGHT, 450);
    assertTrue(Play.number("velocityX") > 0);
    assertTrue(Play.number("playerX") > x);
  }

  @Test
  public void job08CargoIsPickedUpAndDeliveredForTheReward() throws Exception {
    Play.restartLevel();
    // hintIndex 0 with state 0 starts the first job: on pad 1 at 16,80 the cargo is picked up
    // (state 3), the target x becomes 116 and the arrow shows with facing 1. On pad 2 at 120,44
    // the delivery raises money and sets onTarget; the state may already be back at 0, and
    // hintIndex moves to 1.
    Phone.set(Play.game, "hintIndex", 0);
    Phone.set(Play.game, "state", 0);
    Play.place(16, 80);
    Phone.waitFor(() -> Play.number("state") == 3);
    assertEquals(116, Play.number("targetX"));
    Phone.waitFor(() -> (Boolean) Phone.get(Play.get("arrow"), "visible"));
    assertEquals(1, Play.number("arrowFacing"));
    int money = Play.number("money");
    Play.place(120, 44);
    Phone.waitFor(() -> Play.number("state") == 4 || Play.number("state") == 0);
    assertTrue((Boolean) Play.get("onTarget"));
    assertTrue(Play.number("money") > money);
    Phone.waitFor(() -> Play.number("hintIndex") == 1);
  }

  @Test
  public void job10RockCrashesTheShipAndTimeRunsOut() throws Exception {
    Play.restartLevel();
    int lives = Play.number("lives");
    // In rock at 60,106 the hull drops to 0 and the explosion shows before crashed is set; the new
    // life starts with the hull at 60.
    Play.place(60, 106);
    Phone.waitFor(() -> Play.number("hull") == 0 && (Boolean) Phone.get(Play.get("explosion"), "visible"));
    Phone.waitFor(() -> (Boolean) Play.get("crashed"));
    lifeLost("CRASH", lives - 1);
    assertEquals(60, Play.number("hull"));

    // With 300 ms left, the timer runs out within a few ticks and costs a second life.
    Phone.set(Play.game, "timeRemainingMs", 300L);
    lifeLost("TIME IS UP", lives - 2);
  }

  /** The message of a lost life, then the lives left, then the level again. */
  static void lifeLost(String message, int livesLeft) throws Exception {
    // Each 0 key press dismisses one message: the cause, then "N LIVES LEFT", then LEVEL 1, after
    // which fly waits for play to resume.
    Play.message(message);
    assertEquals(livesLeft, Play.number("lives"));
    Phone.key(48);
    Play.message(livesLeft + " LIVES LEFT");
    Phone.key(48);
    Play.message("LEVEL 1");
    Play.fly();
  }

  @Test
  public void job15RightSoftKeyPausesToTheMenuWhoseFirstCommandResumes() throws Exception {
    int lives = Play.number("lives");
    // The right soft key stops the game loop and starts the menu with resumeCommand first;
    // resuming keeps the lives and sets currentState to 2.
    Phone.key(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Play.get("menuThread") != null && Play.get("gameLoopThread") == null);
    assertSame(Phone.get(Play.midlet, "resumeCommand"), ((Object[]) Play.get("commands"))[0]);
    Phone.choose("resumeCommand");
    Phone.waitFor(() -> Play.get("gameLoopThread") != null);
    assertEquals(lives, Play.number("lives"));
    assertEquals(2, Phone.get(Play.midlet, "currentState"));
  }

  @Test
  public void job16PhonePauseSavesTheOptionsAndStartAppReturnsToThePauseMenu() throws Exception {
    // Because the settings table is replaced with an empty one first, the "111" read afterwards
    // can only have been written during pauseApp.
    Phone.set(Play.midlet, "settings", new java.util.Hashtable());
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.waitFor(() -> Play.get("gameLoopThread") == null);
    assertEquals("111", Phone.call(Play.midlet, "getSetting", "cfg"));
    // startApp returns to the pause menu, not the title, with resume as the first command;
    // choosing it restarts the game loop.
    MIDletBridge.getMIDletAccess().startApp();
    Phone.waitFor(() -> Play.get("menuThread") != null && Phone.current() == Play.game);
    assertSame(Phone.get(Play.midlet, "resumeCommand"), ((Object[]) Play.get("commands"))[0]);
    Phone.choose("resumeCommand");
    Phone.waitFor(() -> Play.get("gameLoopThread") != null);
  }
}
