/*
 * Runs the paid paths on PaidMidlet, whose buyCredit always returns true, against a
 * HighScoreServer started one port above its usual one. A relay thread listens on the usual port,
 * reads each HTTP request head from the phone, fetches the same path from the server and writes
 * the reply back in two halves with a pause between them, so the phone has to read a body that
 * arrives in pieces. The tests run in name order and share the one MIDlet and the server's stored
 * scores; submitFrom plays another phone by changing the IMEI system property around a single
 * submission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.HighScoreServer;

/**
 * Jobs 9 and 13 on the paid side, with the test-only PaidMidlet and the server stand-in. The
 * server's replies reach the phone in two pieces, as over a slow network.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest {
  /**
   * IMEI is the system property key for this phone's identity; PHONE keeps its value at class load
   * so submitFrom can restore it.
   */
  static final String IMEI = "com.siemens.IMEI", PHONE = System.getProperty(IMEI);

  @BeforeClass
  public static void startPhone() throws Exception {
    // The server takes PORT + 1 so that the relay's socket can own PORT itself.
    HighScoreServer.start(HighScoreServer.PORT + 1);
    ServerSocket link = new ServerSocket(HighScoreServer.PORT);
    // Handles one connection at a time and closes each socket after its reply; a failing request
    // is printed, and the loop goes back to accept.
    Thread relay = new Thread(() -> {
      while (true)
        try (Socket phone = link.accept()) {
          relay(phone);
        } catch (Exception e) {
          e.printStackTrace();
        }
    });
    // As a daemon, the endless relay thread does not keep the JVM alive once the tests finish.
    relay.setDaemon(true);
    relay.start();
    Play.startPhone("PaidMidlet");
  }

  /** Passes one request to the server and its reply back, with a pause in the middle of the body. */
  static void relay(Socket phone) throws Exception {
    InputStream in = phone.getInputStream();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
    String path = head.toString("ISO-8859-1").split(" ")[1];
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    // The path is fetched from the server with URL.openStream, which sends a GET, and the whole
    // reply body is buffered first so its length is known.
    try (InputStream server = new URL("http://127.0.0.1:" + (HighScoreServer.PORT + 1) + path).openStream()) {
      for (int b; (b = server.read()) != -1; ) reply.write(b);
    }
    byte[] body = reply.toByteArray();
    OutputStream out = phone.getOutputStream();
    // The reply to the phone always carries status 200 and a Content-Length equal to the full
    // body.
    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
    // For an 11-byte body, 5 bytes are sent and flushed, then after 300 ms the remaining 6.
    out.write(body, 0, body.length / 2);
    out.flush();
    Thread.sleep(300);
    out.write(body, body.length / 2, body.length - body.length / 2);
    out.flush();
  }

  /** Ends a game on another phone and sends its score online under the given name. */
  static void submitFrom(String imei, String name, int score) throws Exception {
    // The IMEI is changed before the game ends and the score is sent online, then set back before
    // Back returns to the menu.
    System.setProperty(IMEI, imei);
    Play.endGame(score);
    Play.enterName(name, "altConfirmCommand");
    Play.scoreLines();
    System.setProperty(IMEI, PHONE);
    Play.back();
  }

  @Test
  public void job09PaidLevelTwoFollowsLevelOneAndTheFlagIsKept() throws Exception {
    Play.newGame();
    Play.fly();
    Play.deliverLastJob();
    Play.message("LEVEL 2");
    assertEquals(2, Play.number("currentLevel"));
    ((byte[]) Phone.get(Play.midlet, "flags"))[1] = 0;
    Phone.call(Play.midlet, "loadRecords");
    assertTrue((Boolean) Phone.call(Play.midlet, "isFlagSet", 1));
    // The right soft key pauses to the menu, leaving the next test there.
    Phone.key(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Play.get("menuThread") != null);
  }

  @Test
  public void job13PaidSubmissionFillsTheTableFromTheServer() throws Exception {
    // Rival's 900 comes from another phone, then Mine's 250 from this one; the table then reads
    // best 900, "Rank 2", "TOP 3", the two entries, and a third row with an empty name and 0.
    submitFrom("350000000000777", "Rival", 900);
    Play.endGame(250);
    Play.enterName("Mine", "altConfirmCommand");
    String[] lines = Play.scoreLines();
    assertEquals(Arrays.asList("900", "Rank 2", "TOP 3", "1", "Rival", "900", "2", "Mine", "250", "3", "", "0"),
        Arrays.asList(lines).subList(0, 12));
    assertEquals(8, Phone.get(Play.midlet, "creditCount"));
    Play.back();
  }

  @Test
  public void job13TakenNickGetsTheServersAlternativeAndAsksAgain() throws Exception {
    // Taken is first registered from another IMEI, so reusing it here brings an Alert and nickBox
    // holding the server's suggestion, Taken2, which is then sent.
    submitFrom("350000000000888", "Taken", 100);
    Play.endGame(150);
    Play.enterName("Taken", "altConfirmCommand");
    Phone.waitFor(() -> Phone.current() instanceof Alert);
    assertEquals("That name is taken. Try this one:", ((Alert) Phone.current()).getString());
    Phone.display().setCurrent((TextBox) Phone.get(Play.midlet, "nickBox"));
    Phone.waitFor(() -> Phone.current() instanceof TextBox);
    assertEquals("Taken2", ((TextBox) Phone.current()).getString());
    Phone.command("altConfirmCommand");
    assertTrue(Arrays.asList(Play.scoreLines()).contains("Taken2"));
    Play.back();
  }

  @Test
  public void job13TakenNickThenCancelSendsNothingAndKeepsTheCredit() throws Exception {
    submitFrom("350000000000999", "Owner", 100);
    Play.endGame(120);
    // The credit count is read before sending; cancelling the suggested nick must leave it
    // unchanged and set the alert to the could-not-be-sent text.
    int credits = (Integer) Phone.get(Play.midlet, "creditCount");
    Play.enterName("Owner", "altConfirmCommand");
    Phone.waitFor(() -> Phone.current() instanceof Alert);
    Phone.display().setCurrent((TextBox) Phone.get(Play.midlet, "nickBox"));
    Phone.waitFor(() -> Phone.current() instanceof TextBox);
    Phone.command("cancelCommand");
    Play.scoreLines();
    assertEquals("The score could not be sent.", ((Alert) Phone.get(Play.midlet, "alert")).getString());
    assertEquals(credits, Phone.get(Play.midlet, "creditCount"));
    Play.back();
  }
}
