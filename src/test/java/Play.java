import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/** Helpers for the play tests: a game started from the menu, and the ship put where a test needs it. */
public class Play {
  public static Object midlet, game;

  /** Starts the phone and skips the title. */
  public static void startPhone(String midletClass) throws Exception {
    midlet = Phone.start(midletClass, "--device", Phone.DEVICE);
    game = Phone.game();
    Phone.skipTitle();
  }

  public static Object get(String field) {
    return Phone.get(game, field);
  }

  public static int number(String field) {
    return (Integer) get(field);
  }

  /** From the menu: starts a game and waits for its first message. */
  public static void newGame() throws Exception {
    Phone.choose("startCommand");
    Phone.waitFor(() -> get("gameLoopThread") != null && (Boolean) get("paused") && number("messageTime") > 0);
  }

  /** Dismisses messages with the 0 key (no thrust) until the ship flies. */
  public static void fly() throws Exception {
    Phone.waitFor(() -> {
      if (!(Boolean) get("paused")) return true;
      Phone.key(48);
      Thread.sleep(200);
      return false;
    });
  }

  /** Has the game loop start the level again (the ship whole, at its start), and flies. */
  public static void restartLevel() throws Exception {
    Phone.set(game, "reloadLevel", true);
    Phone.waitFor(() -> (Boolean) get("paused") && !(Boolean) get("reloadLevel"));
    fly();
  }

  /** Puts the ship, at rest, at the given pixel position, and waits for the loop to see it. */
  public static void place(int x, int y) throws Exception {
    Phone.set(game, "paused", true);
    Thread.sleep(200);
    Phone.set(game, "velocityX", 0);
    Phone.set(game, "velocityY", 0);
    Phone.set(game, "playerX", x << 5);
    Phone.set(game, "playerY", y << 5);
    Phone.set(game, "paused", false);
  }

  /** Flies the level's last job: pickup on pad 2, delivery on pad 3. */
  public static void deliverLastJob() throws Exception {
    Phone.set(game, "paused", true);
    Phone.set(game, "hintIndex", 1);
    Phone.set(game, "state", 0);
    place(120, 44);
    Phone.waitFor(() -> number("state") == 3);
    place(70, 100);
  }

  /** Waits for a message of the game, such as CRASH. */
  public static void message(String text) throws Exception {
    Phone.waitFor(() -> text.equals(get("message")) && number("messageTime") > 0);
  }

  /** Ends the game with the given money as the game loop does: the name entry follows. */
  public static void endGame(int money) throws Exception {
    Phone.set(game, "money", money);
    new Thread(() -> Phone.call(midlet, "showMainMenu")).start();
    Phone.waitFor(() -> Phone.current() instanceof TextBox);
  }

  /** Types a name into the name entry and chooses the MIDlet's named command. */
  public static void enterName(String name, String command) throws Exception {
    Phone.waitFor(() -> Phone.current() instanceof TextBox);
    ((TextBox) Phone.current()).setString(name);
    Phone.command(command);
  }

  /** Waits for the high-score screen to scroll, its commands added; gives its lines. */
  public static String[] scoreLines() throws Exception {
    Phone.waitFor(() -> get("scoreThread") != null && get("scoresImage") != null);
    Thread.sleep(200);
    Phone.waitFor(() -> get("scoreThread") != null && number("scrollPos") > 0);
    return (String[]) get("scoreLines");
  }

  /** The high-score screen's Back command; waits for the menu. */
  public static void back() throws Exception {
    Phone.command((Command) get("backCommand"));
    Phone.waitFor(() -> get("menuThread") != null);
  }
}
