/*
 * Stand-in for the online high-score table's server (user.asp and hs.asp), on the JDK's own HTTP
 * server, for runs on this machine. It does what HighScoreMidlet.submitHighScore asks of it:
 * user.asp registers a phone's IMEI under a nick, and offers a free nick when another phone holds
 * the one asked for; hs.asp decodes the score, keeps each phone's best, and answers in hex with a
 * status byte, the phone's rank and the top three names and scores. main() starts it and then
 * MicroEmulator's window with the given arguments.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {
  /** The port that the jad's HS-Server-URL names. */
  public static final int PORT = 18080;
  // the key the client XORs its score with
  static final int SCORE_KEY = -1577856450;
  static final int NAME_LENGTH = 12;

  final Map<String, String> nicks = new HashMap<>();
  final Map<String, Integer> best = new HashMap<>();

  public static void main(String[] args) throws Exception {
    start(PORT);
    org.microemu.app.Main.main(args);
  }

  public static HttpServer start(int port) throws IOException {
    HighScoreServer table = new HighScoreServer();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/hs/", exchange -> {
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String path = exchange.getRequestURI().getPath();
      String answer;
      synchronized (table) {
        answer = path.endsWith("/user.asp") ? table.register(query.get("imei"), decodeNick(query.get("nick")))
            : path.endsWith("/hs.asp") ? table.score(query.get("imei"), (int) Long.parseLong(query.get("hs"), 16) ^ SCORE_KEY)
            : null;
      }
      reply(exchange, answer);
    });
    http.start();
    System.out.println("High-score server stand-in on 127.0.0.1:" + port);
    return http;
  }

  String register(String imei, String nick) {
    String owner = ownerOf(nick);
    if (owner != null && !owner.equals(imei)) {
      String base = nick.length() < NAME_LENGTH ? nick : nick.substring(0, NAME_LENGTH - 1);
      String free = base;
      for (int n = 2; ownerOf(free) != null; n++)
        free = base.substring(0, Math.min(base.length(), NAME_LENGTH - String.valueOf(n).length())) + n;
      return "alternative nick " + hex(chars(free, free.length()));
    }
    return nick.equals(nicks.put(imei, nick)) ? "exists" : "registration successful";
  }

  String score(String imei, int score) throws IOException {
    if (!nicks.containsKey(imei)) return "01";
    best.merge(imei, score, Math::max);
    List<String> ranked = new ArrayList<>(best.keySet());
    ranked.sort((a, b) -> best.get(b) - best.get(a));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    out.writeInt(ranked.indexOf(imei) + 1);
    for (int i = 0; i < 3; i++) {
      boolean player = i < ranked.size();
      out.write(chars(player ? nicks.get(ranked.get(i)) : "", NAME_LENGTH));
      out.writeInt(player ? best.get(ranked.get(i)) : 0);
    }
    return hex(bytes.toByteArray());
  }

  String ownerOf(String nick) {
    for (Map.Entry<String, String> e : nicks.entrySet())
      if (e.getValue().equalsIgnoreCase(nick)) return e.getKey();
    return null;
  }

  // a name as the client sends and reads it: two bytes a character, padded with zeros
  static byte[] chars(String s, int length) {
    byte[] b = new byte[length * 2];
    for (int i = 0; i < Math.min(s.length(), length); i++) {
      b[i * 2] = (byte) (s.charAt(i) >> 8);
      b[i * 2 + 1] = (byte) s.charAt(i);
    }
    return b;
  }

  static String decodeNick(String hex) {
    StringBuilder nick = new StringBuilder();
    for (int i = 0; i + 4 <= hex.length(); i += 4)
      nick.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
    return nick.toString();
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02X", x & 0xff));
    return s.toString();
  }

  static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw != null)
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    return map;
  }

  static void reply(HttpExchange exchange, String answer) throws IOException {
    byte[] body = (answer != null ? answer : "").getBytes("ISO-8859-1");
    exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
