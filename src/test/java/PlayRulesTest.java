/*
 * Calls the game's terrain-scoring and landing methods directly on a paused ship at chosen
 * positions, and checks refuelling, a delivery and the level-17 wrap by placing the ship and
 * waiting for the game loop to act. All tests share one game started on level 1, so each test
 * first sets the fields it depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, on level 1 (pads 1 at row 100 x 8-40, 2 at row 56, 3 on the floor,
 * row 112 x 64-100): terrain damage, landing, refuelling, the reward and the level wrap. */
public class PlayRulesTest {
  @BeforeClass
  public static void startGame() throws Exception {
    Play.startPhone("HighScoreMidlet");
    Play.newGame();
    Play.fly();
  }

  /**
   * Pauses the loop, sets facing 0, velocityX and the pixel position in shipX and shipY (place
   * instead sets playerX and playerY shifted left by 5, so 60 becomes 1920), then returns the
   * named method's int result.
   */
  static int at(String method, int x, int y, int velocityX) {
    Phone.set(Play.game, "paused", true);
    Phone.set(Play.game, "facing", 0);
    Phone.set(Play.game, "velocityX", velocityX);
    Phone.set(Play.game, "shipX", x);
    Phone.set(Play.game, "shipY", y);
    return (Integer) Phone.call(Play.game, method);
  }

  @Test
  public void terrainDamageCountsRockUnderTheMaskTopRowFiveTimesAndOffTheMapIs50() {
    assertEquals(0, at("scoreTerrain", 60, 50, 0));
    assertEquals(9, at("scoreTerrain", 60, 105, 0));
    // The expected 108 at row 112 is 9 × 5 for the mask's top row plus 7 × 9 for the rows below
    // it; row 105 gives 9, clear air at row 50 gives 0, and positions off the map (y -1 or 113, x
    // 161) give 50.
    assertEquals(9 * 5 + 7 * 9, at("scoreTerrain", 60, 112, 0));
    assertEquals(50, at("scoreTerrain", 60, -1, 0));
    assertEquals(50, at("scoreTerrain", 60, 113, 0));
    assertEquals(50, at("scoreTerrain", 161, 50, 0));
  }

  @Test
  public void landingNeedsTheRowTheSpanAndSlowSideways() {
    // On pad 1, shipY must be exactly 92 (91 and 93 fail), shipX 6 to 32 (5 and 33 fail), and
    // sideways speed at most 64 (65 fails); a hit returns the pad index, 0 here and 2 for the
    // floor pad at 80,104, and a miss returns -1.
    assertEquals(0, at("checkLanding", 16, 92, 64));
    assertEquals(2, at("checkLanding", 80, 104, -10));
    assertEquals(-1, at("checkLanding", 16, 92, 65));
    assertEquals(-1, at("checkLanding", 16, 93, 0));
    assertEquals(-1, at("checkLanding", 16, 91, 0));
    assertEquals(0, at("checkLanding", 6, 92, 0));
    assertEquals(-1, at("checkLanding", 5, 92, 0));
    assertEquals(0, at("checkLanding", 32, 92, 0));
    assertEquals(-1, at("checkLanding", 33, 92, 0));
  }

  @Test
  public void refuellingWithTooLittleMoneyTakesTheShortfallOffTheFuel() throws Exception {
    // Landing on pad 1 with money 5 and fuel 10 ends with money 0 and fuel 15.
    Phone.set(Play.game, "paused", true);
    Phone.set(Play.game, "money", 5);
    Phone.set(Play.game, "fuel", 10);
    Play.place(16, 90);
    Phone.waitFor(() -> Play.number("fuel") != 10);
    assertEquals(0, Play.number("money"));
    assertEquals(15, Play.number("fuel"));
  }

  @Test
  public void aLateDeliveryStillPaysTheFloorOfTen() throws Exception {
    // State 3 with target pad index 1 and a reward of 40 makes placing the ship on pad 2 a
    // delivery; money then goes from 0 to 10.
    Phone.set(Play.game, "paused", true);
    Phone.set(Play.game, "hintIndex", 0);
    Phone.set(Play.game, "targetIndex", 1);
    Phone.set(Play.game, "state", 3);
    Phone.set(Play.game, "reward", 40);
    Phone.set(Play.game, "money", 0);
    Play.place(120, 44);
    Phone.waitFor(() -> Play.number("state") == 4);
    assertEquals(10, Play.number("money"));
  }

  @Test
  public void finishingLevel17Pays5000AndWrapsToLevel1() throws Exception {
    // Level 17's last delivery must show LEVEL 1; money is checked with >= because the delivery's
    // own reward may be added on top of the 5000.
    Phone.set(Play.game, "paused", true);
    Phone.set(Play.game, "level", 17);
    int money = Play.number("money");
    Play.deliverLastJob();
    Play.message("LEVEL 1");
    assertEquals(1, Play.number("level"));
    assertTrue(Play.number("money") >= money + 5000);
  }
}
