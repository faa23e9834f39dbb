/*
 * Ends a game by crashing with one life left, goes through the game-over image and the name entry,
 * then starts a new game that spends a credit and gives three lives again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 14: the last life ends in the game-over image and the name entry; the next game
 * resumes with a credit. */
public class GameOverTest {
  @Test
  public void lastCrashEndsTheGameThenCreditsResumeIt() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.newGame();
    Play.fly();
    // With lives at 1, the ship placed at rest at 60,106 hits rock, so the CRASH message leaves 0
    // lives.
    Phone.set(Play.game, "lives", 1);
    Play.place(60, 106);
    Play.message("CRASH");
    assertEquals(0, Play.number("lives"));
    Phone.key(48);
    Phone.waitFor(() -> (Boolean) Play.get("gameOver"));
    assertNotNull(Play.get("gameOverImage"));
    Thread.sleep(300);
    Phone.key(48);
    Play.enterName("Crasher", "confirmCommand");
    assertEquals("Crasher", Play.scoreLines()[3]);
    Play.back();

    // The stored credit setting cr reads "3" before the new game and "2" after its credits
    // message, so starting the game spends exactly one.
    assertEquals("3", Phone.call(Play.midlet, "getSetting", "cr"));
    Play.newGame();
    Play.message("3 CREDITS LEFT");
    assertEquals("2", Phone.call(Play.midlet, "getSetting", "cr"));
    assertEquals(3, Play.number("lives"));
    Phone.key(48);
    Play.message("LEVEL 1");
    Play.fly();
    assertFalse((Boolean) Play.get("gameOver"));
    assertTrue((Boolean) Phone.get(Play.get("player"), "visible"));
  }
}
