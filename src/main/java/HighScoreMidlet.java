/*
 * Runs a phone game and keeps its high-score table, paid credits and settings between sessions.
 * Persistent state lives in a single XOR-scrambled record, which loadRecords and saveRecords must
 * read and write in the same field order. UI text comes from a locale section of /sr.ini, and game
 * data comes from a packed resource with a directory, read as a stream or as bytes. finishLevel
 * ties scores together: it asks for a nickname, inserts the score locally, and may spend a credit
 * on submitHighScore, whose HTTP replies replace the local table. startApp must load texts and
 * records before it builds commands and forms from them.
 */
import com.siemens.mp.billing.Payment;
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets a worker thread start a game away from the command thread. CommandListener routes
 * every form, nick box and canvas command into commandAction.
 */
public class HighScoreMidlet extends MIDlet implements Runnable, CommandListener {
  /**
   * Stays null if the Payment constructor throws. isOperatorOk and buyCredit catch the resulting
   * exception and report false.
   */
  private Payment payment;
  /**
   * XORed into the score before the score is hex-encoded for the hs request.
   */
  private int scoreKey = -1577856450;
  private int xs = 1231423523;
  /**
   * Set by the constructor and sent with both server requests. loadRecords rejects a saved record
   * whose non-empty app id differs from this value.
   */
  public String appId = null;

  /**
   * Saved as an empty string when null. loadRecords discards a record whose non-empty saved name
   * differs from this value.
   */
  public String accountName;
  private String pendingText = null;

  public void createPayment() {
    try {
      payment = new Payment(this);
    } catch (Exception e) {
    }
  }

  /**
   * checkOperator signals refusal by throwing. Any exception, including one caused by a null
   * payment, yields false.
   */
  public final boolean isOperatorOk() {
    try {
      payment.checkOperator();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * True only when the billing call itself reports success. A false reply or an exception both
   * give false.
   */
  public boolean buyCredit(int id) {
    try {
      if (payment.buyCredit(id)) return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Because this returns true, createNickBox adds the second confirm command, and finishLevel can
   * take the online-submission branch.
   */
  public boolean canEditNick() {
    return true;
  }

  /**
   * Writes each UTF-16 char as two big-endian bytes, so the output is twice the char count. For
   * example, "Ab" becomes 00 41 00 62.
   */
  public byte[] stringToBytes(String nick) {
    char[] c = nick.toCharArray();
    byte[] b = new byte[c.length * 2];
    for (int i = 0; i < c.length; i++) {
      b[i * 2 + 0] = (byte) ((c[i] >> 8) & 0xff);
      b[i * 2 + 1] = (byte) (c[i] & 0xff);
    }
    return b;
  }

  /**
   * Writes two lowercase hex digits per byte, high nibble first; for example, byte 0xA3 becomes
   * "a3". Masking before the shift keeps sign-extended negative bytes in range.
   */
  public String bytesToHex(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      sb.append(Integer.toHexString((b[i] & 0xf0) >> 4));
      sb.append(Integer.toHexString(b[i] & 0x0f));
    }
    return sb.toString();
  }

  /**
   * Returns the whole response body as a String decoded with the platform default encoding. The
   * finally block closes the stream and the connection on both success and failure.
   */
  private final String httpGet(String url) throws IOException {
    System.out.println(url);
    HttpConnection hc = (HttpConnection) Connector.open(url);
    InputStream is = null;
    try {
      is = hc.openInputStream();
      hc.getType();

      // getLength gives -1 when the server sends no length, which leads to the read-until-end
      // branch.
      int size = (int) hc.getLength();
      int b;
      String rc;
      if (size <= 0) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((b = is.read()) != -1) baos.write(b);
        rc = new String(baos.toByteArray());
      } else {
        byte[] data = new byte[size];
        // the reply may come in several pieces
        int n = 0;
        while (n < size && (b = is.read(data, n, size - n)) > 0) n += b;
        // n is smaller than size if the stream ends early, so only the bytes actually received are
        // decoded.
        rc = new String(data, 0, n);
      }
      return rc;
    } finally {
      if (is != null) is.close();
      hc.close();
    }
  }

  /**
   * Reads a big-endian int; for example, 00 00 01 2C gives 300. If pos+3 is past the end, it
   * throws, and submitHighScore's catch turns that into false.
   */
  private int readIntAt(byte[] b, int pos) {
    return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
  }

  /**
   * Reads len chars stored as big-endian byte pairs. Pairs whose low byte is zero are skipped,
   * which drops zero padding. For example, 00 41 00 00 with len 2 gives "A".
   */
  private String readStringAt(byte[] b, int pos, int len) {
    String nick = "";
    for (int i = 0; i < len; i++)
      if (b[pos + 1 + i * 2] != 0)
        nick += (char) (((b[pos + i * 2] & 0xff) << 8) + (b[pos + 1 + i * 2] & 0xff));
    return nick;
  }

  /**
   * Maps only digits and uppercase A–F to their values; for example, "0A" gives 10. A trailing odd
   * character is ignored because of the integer halving.
   */
  private byte[] hexToBytes(String hex) {
    byte[] b = hex.getBytes();
    byte[] res = new byte[b.length / 2];
    for (int i = 0; i < res.length; i++) {
      int v = b[i * 2] - '0';
      if (v > 9) v = b[i * 2] - 'A' + 10;
      int v2 = b[i * 2 + 1] - '0';
      if (v2 > 9) v2 = b[i * 2 + 1] - 'A' + 10;
      res[i] = (byte) ((v << 4) | v2);
    }
    return res;
  }

  private static final String SERVER_URL = "http://203.0.113.10/hs/";

  // the jad's HS-Server-URL, where one is given, points the online table elsewhere
  private String serverUrl() {
    String url = getAppProperty("HS-Server-URL");
    return url != null ? url : SERVER_URL;
  }

  /**
   * Loops on registration. user.asp replies "exists" or "registration successful" to go on to
   * hs.asp. It replies "alternative nick" to suggest a name, after which the nick box reopens. Any
   * other reply text is shown in the alert, and the user may retry. The loop ends on success, on a
   * failed score reply, or when the user cancels. Any exception returns false.
   */
  public final boolean submitHighScore(int hs) {
    boolean success = false;
    try {
      String imei = System.getProperty("com.siemens.IMEI");
      // Without a device IMEI, nothing is sent.
      if (imei == null) return false;

      Form f = new Form("Info");
      f.append(getText(127));

      String rc;
      do {
        // The form is set again each pass because waitForNickInput replaced it on the previous
        // pass. The short sleep lets the screen change before the blocking network call.
        Display.getDisplay(this).setCurrent(f);
        try {
          Thread.sleep(50);
        } catch (Exception e) {
        }

        StringBuffer sb = new StringBuffer(serverUrl());
        sb.append("user.asp?imei=");
        // Drops the first character of the IMEI.
        sb.append(imei.substring(1));
        sb.append("&nick=");
        // The nickname goes uppercase-hex here, but lowercase-hex in the score request below.
        sb.append(bytesToHex(stringToBytes(getNickname())).toUpperCase());
        sb.append("&appid=");
        sb.append(appId);
        sb.append("&mnc=");
        sb.append(System.getProperty("com.siemens.MNC"));
        sb.append("&mcc=");
        sb.append(System.getProperty("com.siemens.MCC"));
        rc = httpGet(sb.toString());

        if (rc.startsWith("exists") || rc.startsWith("registration successful")) {
          // This branch always either sets success or returns, so the score is XORed at most once.
          hs ^= scoreKey;
          sb = new StringBuffer(serverUrl());
          sb.append("hs.asp?imei=");
          sb.append(imei.substring(1));
          sb.append("&nick=");
          sb.append(bytesToHex(stringToBytes(getNickname())));
          sb.append("&appid=");
          sb.append(appId);
          sb.append("&hs=");
          // Four big-endian bytes give eight hex chars; for example, 0x0000012C becomes
          // "0000012c".
          sb.append(bytesToHex(
                  new byte[]{
                          (byte) ((hs >> 24) & 0xff),
                          (byte) ((hs >> 16) & 0xff),
                          (byte) ((hs >> 8) & 0xff),
                          (byte) (hs & 0xff)
                  }
          ));
          rc = httpGet(sb.toString());
          // Expected reply layout: byte 0 is the status, bytes 1–4 are the sync level, then come
          // three 28-byte entries from offset 5. Each entry is 24 bytes holding a 12-char name,
          // then a 4-byte score at entry offset 24, which is 29+i*28. That is 89 bytes in all. A
          // shorter reply throws inside readIntAt.
          byte[] b = hexToBytes(rc);
          // The length test comes first because an empty reply decodes to a zero-length array.
          if (rc.length() > 0 && b[0] == 0) {
            // Clearing first leaves the local table holding only the server's three entries, and
            // it also restamps lastSyncTime.
            resetEntries();
            setSyncLevel(readIntAt(b, 1));

            // three entries of 28 bytes each: a 12-char name followed by the score
            for (int i = 0; i < 3; i++)
              insertEntry(
                      readIntAt(b, 29 + i * 28),
                      readStringAt(b, 5 + i * 28, 12)
              );
            success = true;
          } else
            return false;
        } else if (rc.startsWith("alternative nick")) {
          // substring(17) skips the 16-character prefix plus one more character. The remaining hex
          // is decoded as two-byte chars.
          byte[] b = hexToBytes(rc.substring(17));
          // rc now carries the localized message that the loop condition shows in its alert before
          // reopening the nick box.
          rc = getText(128);
          setNickname(readStringAt(b, 0, b.length / 2));
        }
      } while (!success && waitForNickInput(new Alert("Nickname", rc, null, null)));
    } catch (Exception e) {
      return false;
    }
    return success;
  }

  /**
   * Returns the stored message and clears it, so each message is consumed once.
   */
  public String takePendingText() {
    String s = pendingText;
    pendingText = null;
    return s;
  }

  private int lastCommandKind = 0;
  public final String aboutText = "\n(c) 2002\nExample Games\n\nwww.games.example\n\nVersion: ";

  /**
   * Called for commands that handleNickCommand does not recognise. OK stores 1, BACK stores 2, and
   * other types leave the value unchanged.
   */
  public void handleCommandType(Command c, Displayable d) {
    if (c.getCommandType() == Command.OK)
      lastCommandKind = 1;
    else if (c.getCommandType() == Command.BACK)
      lastCommandKind = 2;
  }

  /**
   * saveRecords deletes and recreates this store, so it holds a single record.
   */
  private final String storeName = "DataHS2002";

  /**
   * Skips lines until one is a prefix of the locale, such as "de" for "de-DE". Later lines are
   * parsed as a 4-digit id, a separator, then text. If no header matches, a second pass parses
   * from the file's first line. A null locale starts parsing immediately.
   */
  public void loadTexts() {
    String line, locale = System.getProperty("microedition.locale");
    boolean write = false;
    if (locale == null) write = true;
    do {
      try {
        InputStreamReader isr = new InputStreamReader(new Object().getClass().getResourceAsStream("/sr.ini"));
        // readLine returns "" both for a blank line and at end of stream, and either one ends the
        // pass.
        while ((line = readLine(isr)).length() > 0) {
          if (!write && locale.startsWith(line)) {
            write = true;
            continue;
          }

          if (!write) continue;
          try {
            // For example, "0025 Hi\there" stores key 25 with "Hi", a newline, and "there".
            texts.put(new Integer(line.substring(0, 4)), line.substring(5).replace('\\', '\n'));
          } catch (Exception e) {
            // The first line that is too short or lacks a numeric id ends the section.
            break;
          }
        }
        isr.close();
        // no section for the locale: read the file again from its start
        if (!write) write = true;
        else return;
      } catch (Exception e) {
        // Any exception ends loading and keeps whatever texts were already stored.
        return;
      }
    } while (true);
  }

  /**
   * Returns null for an unknown id. Callers that concatenate the result then show the text "null".
   */
  public String getText(int id) {
    return (String) texts.get(new Integer(id));
  }

  /**
   * Texts must come first because loadRecords calls createNickBox, which builds commands from
   * getText. Records load only while entryNames is still null, so a restart after a pause keeps
   * the in-memory state.
   */
  public void loadAllResources() {
    loadTexts();
    if (entryNames == null) loadRecords();
    setResource(this, "/res.raw");
  }

  /**
   * One byte per purchasable item, where 1 means bought. The array is saved raw inside the record.
   */
  public byte[] flags = new byte[10];
  public Display display;
  public boolean soundEnabled = true, vibrationEnabled = true, lightEnabled = true;
  /**
   * Set by a failed saveRecords; verifyStartup then shows text 26.
   */
  boolean saveFailed = false;
  /**
   * Its bytes are XORed over the saved record by xorCipher.
   */
  private String cipherKey = "YOUR_CIPHER_KEY";
  public Command exitCommand;
  Hashtable settings = new Hashtable(), texts = new Hashtable();
  Alert alert;

  /**
   * An id at or past the array length gives false.
   */
  public boolean isFlagSet(int id) {
    if (id >= flags.length) return false;
    return flags[id] == 1;
  }

  /**
   * A flag is set only after billing succeeds. For id 0, saving is left to the caller, and
   * ensureCredits saves after setting creditCount.
   */
  public boolean buyFlag(int id) {
    if (id >= flags.length) return false;

    if (buyCredit(id)) {
      flags[id] = 1;
      if (id > 0) saveRecords();
      return true;
    }
    return false;
  }

  /**
   * With save true, the whole record store is rewritten, not just this key.
   */
  public void putSetting(String key, String value, boolean save) {
    settings.put(key, value);
    if (save) saveRecords();
  }

  public String getSetting(String key) {
    return (String) settings.get(key);
  }

  /**
   * Any exception leads to the reset branch: a missing store, a length mismatch, a foreign app id
   * or account, or an entryCount above maxEntries. An IMEI differing from the saved one also
   * resets entries and flags, but the nickname, credits, levels and settings already read stay in
   * memory.
   */
  private final void loadRecords() {
    boolean empty = true;
    RecordStore rs = null;
    createNickBox();
    try {
      // Passing false means an absent store throws instead of being created, which ends in the
      // reset branch.
      rs = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      if (re.numRecords() > 0) {
        byte[] data = re.nextRecord();
        xorCipher(data);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        // The first short must equal the decrypted record length that saveRecords wrote. A
        // truncated record, or one scrambled with other key bytes, fails here.
        if (dis.readShort() != data.length) throw new IOException();
        String savedAppId = dis.readUTF();
        String savedAccountName = dis.readUTF();
        if ((savedAppId.length() > 0 && !savedAppId.equals(appId)) || (savedAccountName.length() > 0 && !savedAccountName.equals(accountName)))
          throw new IOException();
        String savedIMEI = dis.readUTF();
        String currentIMEI = System.getProperty("com.siemens.IMEI");
        // When the device reports no IMEI, the saved IMEI is not checked.
        if (currentIMEI == null)
          empty = false;
        else if (savedIMEI.equals(currentIMEI))
          empty = false;

        dis.readFully(flags);
        // Stored in whole seconds, so milliseconds are lost; for example, 1,000,123 ms reloads as
        // 1,000,000 ms.
        lastSyncTime = ((long) dis.readInt()) * 1000;

        int ec;
        entryCount = ec = dis.readInt();
        highestLevel = dis.readInt();
        syncLevel = dis.readInt();
        for (int i = 0; i < ec; i++) {
          entryNames[i] = dis.readUTF();
          entryScores[i] = dis.readInt();
        }
        updatePending = dis.readBoolean();
        nickname = dis.readUTF();
        creditCount = dis.readInt();
        ec = dis.readInt();
        for (int i = 0; i < ec; i++)
          settings.put(dis.readUTF(), dis.readUTF());
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      try {
        if (rs != null) rs.closeRecordStore();
      } catch (RecordStoreException e1) {
      }
      empty = true;
    }
    // The fresh record written here contains the reset state, so the next load accepts it.
    if (empty) {
      resetEntries();
      for (int i = 0; i < flags.length; i++) flags[i] = 0;
      saveRecords();
      return;
    }
  }

  /**
   * The store is deleted first, so an exception while writing leaves no record, and the next
   * loadRecords starts fresh. The field order must stay the same as in loadRecords.
   */
  public void saveRecords() {
    RecordStore rs = null;
    try {
      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      // This placeholder is overwritten with the total length once the size is known.
      out.writeShort(0);
      out.writeUTF(appId != null ? appId : "");

      out.writeUTF(accountName != null ? accountName : "");

      String IMEI = System.getProperty("com.siemens.IMEI");
      out.writeUTF(IMEI != null ? IMEI : "");

      out.write(flags);
      out.writeInt((int) (lastSyncTime / 1000));

      out.writeInt(entryCount);
      out.writeInt(highestLevel);
      out.writeInt(syncLevel);
      for (int i = 0; i < entryCount; i++) {
        out.writeUTF(entryNames[i]);
        out.writeInt(entryScores[i]);
      }
      out.writeBoolean(updatePending);
      out.writeUTF(nickname != null ? nickname : "");
      out.writeInt(creditCount);
      out.writeInt(settings.size());

      if (!settings.isEmpty()) {
        Enumeration ke = settings.keys(), ve = settings.elements();
        while (ke.hasMoreElements()) {
          out.writeUTF((String) ke.nextElement());
          out.writeUTF((String) ve.nextElement());
        }
      }

      // the leading short holds the total record length
      byte[] data = baos.toByteArray();
      // loadRecords reads this back with the signed readShort, so the length check only matches
      // for records up to 32767 bytes.
      data[0] = (byte) (data.length >> 8);
      data[1] = (byte) (data.length & 0xff);
      // Scrambling happens after the length is written, so loadRecords must unscramble before
      // reading it.
      xorCipher(data);

      rs = RecordStore.openRecordStore(storeName, true);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      try {
        if (rs != null) rs.closeRecordStore();
      } catch (RecordStoreException e1) {
      }
      saveFailed = true;
    }
  }

  // XORs every byte with the key and its own position
  private final void xorCipher(byte[] bb) {
    byte[] key = cipherKey.getBytes();
    for (int i = 0; i < bb.length; i++) {
      bb[i] ^= key[i % key.length] ^ i;
    }
  }

  /**
   * With no credits left, buys item 0. On success, it grants 10 credits and saves. It returns
   * false when the purchase fails.
   */
  boolean ensureCredits() {
    if (creditCount == 0) {
      if (!buyFlag(0)) return false;
      creditCount = 10;
      saveRecords();
    }
    return true;
  }

  /**
   * Called after each successful online submission, and saved immediately.
   */
  void consumeCredit() {
    creditCount--;
    saveRecords();
  }

  public final void setAppId(String s) {
    appId = s;
  }

  public final boolean needsNickInput() {
    return true;
  }

  /**
   * alert is created in verifyStartup, which must have run before this.
   */
  public void showAlert(String msg) {
    alert.setString(msg);
    Display.getDisplay(this).setCurrent(alert);
  }

  /**
   * Checks run in order: title image size, then operator, then save failure, and the first problem
   * wins. On a problem, it shows an error form with only the exit command and returns false, so
   * startApp stops building the UI.
   */
  public boolean verifyStartup(Canvas c) {
    display = Display.getDisplay(this);
    alert = new Alert(getText(25), "", null, null);
    alert.setTimeout(60000);
    String msg = null;

    if (!isTitleValid(c))
      msg = getText(15) + " " + getText(17);
    else if (!isOperatorOk() && msg == null) {
      // A pending message, if any, replaces the standard operator text.
      if ((msg = takePendingText()) == null)
        msg = getText(16) + " " + getText(17);
    } else if (saveFailed)
      msg = getText(26);

    // Created even when every check passes, because buildMenu adds it to the menu.
    exitCommand = new Command(getText(9), Command.CANCEL, 10);
    if (msg != null) {
      Form f = new Form(getText(14));
      f.append(msg);
      f.setCommandListener(this);
      f.addCommand(exitCommand);
      display.setCurrent(f);
      return false;
    }
    return true;
  }

  /**
   * The resource starts with a big-endian byte count, followed by that many bytes. Collecting
   * garbage before allocating frees memory on small heaps. Any Throwable, including a missing
   * resource or running out of memory, returns null.
   */
  public static byte[] loadResourceBytes(Object referer, String name) {
    try {
      DataInputStream dis = new DataInputStream(referer.getClass().getResourceAsStream(name));
      int size = dis.readInt();
      System.gc();
      byte[] b = new byte[size];
      dis.readFully(b);
      dis.close();
      return b;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Copies at most b.length bytes with a single read and ignores errors.
   */
  public static void readResourceInto(Object referer, String name, byte[] b) {
    DataInputStream dis = new DataInputStream(referer.getClass().getResourceAsStream(name));
    try {
      int size = dis.readInt();
      dis.read(b, 0, Math.min(size, b.length));
      dis.close();
    } catch (Exception e) {
    }
  }

  /**
   * Drops any earlier preload and index, then records where openRecordStream should look. With
   * preloadEnabled, the whole resource is also loaded into memory.
   */
  public static void setResource(Object referer, String name) {
    releaseResources();
    resourceOwner = referer;
    resourcePath = name;
    if (preloadEnabled)
      preloadedData = loadResourceBytes(name, name);
  }

  public static void releaseResources() {
    preloadedData = null;
    indexTable = null;
    if (recordStore != null) try {
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
    System.gc();
  }

  // resource layout: entry count byte, then per entry id byte, data offset int and size int
  public static InputStream openRecordStream(int id) {
    try {
      DataInputStream dis;
      int count, total, rid, size;
      if (preloadedData != null)
        dis = new DataInputStream(new ByteArrayInputStream(preloadedData));
      else if (recordStore != null) {
        // indexTable holds pairs: an id at each even position, followed by its record id.
        for (count = 0; (indexTable[count] & 0xff) != id && count < indexTable.length; count += 2) ;
        if (count >= indexTable.length) return null;
        return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(indexTable[count + 1] & 0xff)));
      } else {
        dis = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
        dis.skip(4);
      }
      // read() yields the entry count as 0–255.
      total = dis.read();
      rid = 0;
      count = 0;
      int vid = 0;
      do {
        rid = dis.readByte() & 0xff;
        vid = dis.readInt();
        size = dis.readInt();
        count++;
      } while (count < total && id != rid);
      if (id != rid) return null;

      dis.skip((total - count) * 9 + vid);
      // Static and shared: loadRecordBytes reads it right after calling openRecordStream, so these
      // calls must not interleave across threads.
      dataSize = size;
      return dis;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same directory as openRecordStream, but the record store is tried first, then the preloaded
   * bytes parsed by hand, then a stream. Returns null when the id is absent or on any error.
   */
  public static byte[] loadRecordBytes(int id) {
    try {
      if (recordStore != null) {
        int index;
        for (index = 0; (indexTable[index] & 0xff) != id && index < indexTable.length; index += 2) ;
        if (index >= indexTable.length) return null;
        return recordStore.getRecord(indexTable[index + 1] & 0xff);
      } else if (preloadedData != null) {
        // Index 1 starts just after the entry-count byte at pd[0].
        int index = 1;
        int count = 0, rid = 0, vid = 0, size = 0;
        byte[] pd = preloadedData;
        do {
          rid = pd[index++] & 0xff;
          vid = (pd[index++] & 0xff) << 24;
          vid |= (pd[index++] & 0xff) << 16;
          vid |= (pd[index++] & 0xff) << 8;
          vid |= (pd[index++] & 0xff);
          size = (pd[index++] & 0xff) << 24;
          size |= (pd[index++] & 0xff) << 16;
          size |= (pd[index++] & 0xff) << 8;
          size |= (pd[index++] & 0xff);
          count++;
        } while (count < pd[0] && id != rid);
        if (id != rid) return null;
        // For example, with pd[0]=2 and a match at the first entry, index is 10, so the data
        // starts at 10+9+offset.
        int startPos = index + ((pd[0] - count) * 9 + vid);
        byte[] res = new byte[size];
        System.arraycopy(pd, startPos, res, 0, size);
        return res;
      } else {
        DataInputStream dis = (DataInputStream) openRecordStream(id);
        byte[] b = new byte[dataSize];
        dis.readFully(b);
        dis.close();
        return b;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Stops at CR or end of stream. LF is dropped rather than ending a line, so lines must end in
   * CR, as with CRLF. Returns "" at end of stream.
   */
  public static String readLine(InputStreamReader r) throws IOException {
    StringBuffer s = new StringBuffer();
    for (int c = r.read(); c != -1 && c != '\r'; c = r.read())
      if (c != '\n')
        s.append((char) c);
    return s.toString();
  }

  public String nickname;
  /**
   * maxEntries sizes the local table, and entryCount is the number of slots in use.
   */
  public int maxEntries = 5, entryCount;
  public long lastSyncTime;
  public String[] entryNames;
  public int[] entryScores;
  public int syncLevel, highestLevel;
  int creditCount;
  /**
   * Cleared by updateHighest on a new best level; set again after a successful online submission.
   */
  public boolean updatePending = true;
  static Object resourceOwner;
  static String resourcePath;
  static int dataSize;
  static byte[] preloadedData;
  static byte[] indexTable;
  static RecordStore recordStore;
  /**
   * When true, setResource keeps the whole data resource in memory.
   */
  static boolean preloadEnabled = true;
  static long startTimeMillis = System.currentTimeMillis();

  /**
   * Resets the nickname and the table, which loadRecords then refills from the record. The box
   * takes at most 12 chars, matching the 12-char names in the server reply. The alternate OK
   * command leads to online submission, while the plain one records the score locally only.
   */
  void createNickBox() {
    nickname = "";
    nickBox = new TextBox(getText(18), nickname, 12, TextField.EMAILADDR);
    if (canEditNick()) {
      altConfirmCommand = new Command(getText(20), Command.OK, 0);
      nickBox.addCommand(altConfirmCommand);
    }
    confirmCommand = new Command(getText(21), Command.OK, 0);
    cancelCommand = new Command(getText(22), Command.BACK, 0);
    nickBox.addCommand(confirmCommand);
    nickBox.addCommand(cancelCommand);
    nickBox.setCommandListener(this);
    resetEntries();
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nick) {
    nickname = nick;
  }

  public void setSyncLevel(int value) {
    syncLevel = value;
  }

  /**
   * Allocates fresh arrays of maxEntries slots and stamps lastSyncTime with the current time.
   */
  public void resetEntries() {
    entryNames = new String[maxEntries];
    entryScores = new int[maxEntries];
    entryCount = 0;
    lastSyncTime = System.currentTimeMillis();
  }

  /**
   * Returns true only for a strictly higher level. A new best also clears updatePending.
   */
  public final boolean updateHighest(int level) {
    if (level > highestLevel) {
      highestLevel = level;
      updatePending = false;
      return true;
    }
    return false;
  }

  private TextBox nickBox;
  public Command altConfirmCommand, confirmCommand, cancelCommand;
  /**
   * 0 means still waiting, 1 alternate confirm, 2 confirm, 3 cancel. It is set by
   * handleNickCommand and polled by waitForNickInput.
   */
  private int dialogResult;

  /**
   * Polls every 250 ms until handleNickCommand sets dialogResult, so it must run on a thread other
   * than the one delivering commands. An alert, if given, is shown before the nick box.
   */
  public boolean waitForNickInput(Alert a) {
    dialogResult = 0;
    nickBox.setString(nickname != null ? nickname : "");
    if (a != null)
      display.setCurrent(a, nickBox);
    else
      display.setCurrent(nickBox);
    try {
      while (dialogResult == 0)
        Thread.sleep(250);
    } catch (Exception e) {
      return false;
    }
    // True for either confirm command; false for cancel or an interrupted sleep.
    return dialogResult < 3;
  }

  /**
   * Every command reaches this method from commandAction. A name shorter than 3 chars after
   * filtering leaves dialogResult at 0, so the wait continues; for example, "ab!" becomes "ab",
   * which is rejected.
   */
  public void handleNickCommand(Command c, Displayable d) {
    if (c == altConfirmCommand || c == confirmCommand) {
      nickname = filterAlphanumeric(nickBox.getString());
      if (nickname.length() < 3)
        display.setCurrent(new Alert("Info", getText(23), null, null));
      else if (c == confirmCommand)
        dialogResult = 2;
      else
        dialogResult = 1;
    } else if (c == cancelCommand)
      dialogResult = 3;
    else
      handleCommandType(c, d);
  }

  /**
   * Keeps ASCII digits and letters plus three further characters given by code. For example,
   * "Max-99" becomes "Max99".
   */
  private String filterAlphanumeric(String s) {
    String fs = "";
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if ((ch >= '0' && ch <= '9') ||
              (ch >= 'A' && ch <= 'Z') ||
              (ch >= 'a' && ch <= 'z') ||
              ch == 228 || ch == 246 || ch == 252
              )
        fs += ch;
    }
    return fs;
  }

  /**
   * Runs inside a blocking nickname wait. Cancel returns false before anything is recorded. The
   * local insert happens first; a successful submitHighScore then replaces the table with the
   * server's entries. A credit is spent only on success with no pending message. The local save
   * runs on every path past the wait except a failed credit purchase.
   */
  public final boolean finishLevel(int level) {
    updateHighest(level);
    boolean ok;
    if (!needsNickInput() || waitForNickInput(null)) {
      takePendingText();
      insertEntry(level, nickname);
      if (!canEditNick() || dialogResult != 1)
        ok = true;
      else {
        if (!ensureCredits()) return false;
        ok = submitHighScore(level);
        String msg = takePendingText();

        if (msg == null) {
          if (ok) {
            updatePending = true;
            consumeCredit();
          } else
            msg = getText(24);
        }
        if (msg != null) showAlert(msg);
      }
      saveRecords();
    } else
      return false;
    return ok;
  }

  /**
   * Keeps scores in descending order, and a tied score goes after existing equal ones. When the
   * table is full, the last entry is dropped. For example, inserting 30 into [50,30,10] gives
   * [50,30,30,10]. It returns false only when a full table has no lower score.
   */
  public boolean insertEntry(int score, String name) {
    int i = 0;
    for (; i < entryCount && score <= entryScores[i]; i++) ;
    if (i == maxEntries) return false;
    if (entryCount < maxEntries) entryCount++;

    for (int p = entryCount - 1; p > i; p--) {
      entryNames[p] = entryNames[p - 1];
      entryScores[p] = entryScores[p - 1];
    }
    entryScores[i] = score;
    entryNames[i] = name;
    return true;
  }

  Image backBuffer, canvasImage;
  ExtendedImage canvasExtImage;

  public void initPayment() {
    createPayment();
  }

  /**
   * The width is rounded up past the next multiple of 8, for example 101 to 104 and 96 to 104. The
   * buffer is created once, so later size changes are ignored.
   */
  public Image getBackBuffer(Canvas c) {
    if (backBuffer == null) backBuffer = Image.createImage((c.getWidth() & (~7)) + 8, c.getHeight());
    return backBuffer;
  }

  /**
   * canvasImage is shared with loadCanvasImageById, so each load overwrites the previous pixels.
   */
  public Image loadCanvasImage(Canvas c, String res) {
    int w = (c.getWidth() & (~7)) + 8, h = c.getHeight();
    if (canvasImage == null) {
      canvasImage = Image.createImage(w, h);
      canvasExtImage = new ExtendedImage(canvasImage);
    }
    if (!HighScoreMidlet.loadImageFromResource(this, canvasExtImage, res, w, h)) return null;
    return canvasImage;
  }

  public Image loadCanvasImageById(Canvas c, int id) {
    int w = (c.getWidth() & (~7)) + 8, h = c.getHeight();
    if (canvasImage == null) {
      canvasImage = Image.createImage(w, h);
      canvasExtImage = new ExtendedImage(canvasImage);
    }
    if (!HighScoreMidlet.loadImageById(canvasExtImage, id, w, h)) return null;
    return canvasImage;
  }

  public void markLoadRequested() {
    loadRequested = true;
  }

  /**
   * Expects one bit per pixel with each row padded to whole bytes. For example, a 101×80 screen
   * needs 13×80 = 1040 bytes.
   */
  public boolean isTitleValid(Canvas c) {
    byte[] b = loadResourceBytes(this, "/_title.raw");
    if (b.length != ((c.getWidth() - 1) / 8 + 1) * c.getHeight()) return false;
    return true;
  }

  public GameCanvas getGameScreen() {
    return gameScreen;
  }

  /**
   * STATE_SETTINGS has no case in changeState, so entering it only stops the game thread and
   * records the state.
   */
  public final static int STATE_TITLE = 0, STATE_MENU = 1, STATE_PLAY = 2, STATE_HELP = 3, STATE_SCORES = 4, STATE_ABOUT = 5, STATE_SETTINGS = 6;
  public Command startCommand, resumeCommand, continueCommand, highScoresCommand, soundOnCommand, soundOffCommand, vibrationOnCommand, vibrationOffCommand, lightOnCommand, lightOffCommand, helpCommand, okCommand, newGameCommand;
  public Command aboutCommand, backCommand;
  public Command[] menuCommands;
  int currentState, previousState = STATE_MENU;
  int soundMenuIndex, vibrationMenuIndex, lightMenuIndex;
  GameCanvas gameScreen;
  Form helpForm, aboutForm;
  boolean loadRequested = false, continuePossible = false, compactMenu = false;

  /**
   * The compact menu drops the high-score entry, leaving 7 commands. The stored indexes let the
   * sound, vibration and light setters swap their entries in place. Each starts with its "off"
   * command, matching the enabled defaults.
   */
  public void buildMenu() {
    int c = 0;
    menuCommands = new Command[compactMenu ? 7 : 8];
    soundOnCommand = new Command(getText(3), Command.SCREEN, 3);
    soundOffCommand = new Command(getText(4), Command.SCREEN, 2);
    vibrationOnCommand = new Command(getText(5), Command.SCREEN, 5);
    vibrationOffCommand = new Command(getText(6), Command.SCREEN, 4);
    lightOnCommand = new Command(getText(7), Command.SCREEN, 7);
    lightOffCommand = new Command(getText(8), Command.SCREEN, 6);
    menuCommands[c++] = continuePossible ? continueCommand : startCommand;
    if (!compactMenu) menuCommands[c++] = highScoresCommand;
    menuCommands[c++] = helpCommand;
    soundMenuIndex = c;
    menuCommands[c++] = soundOffCommand;
    vibrationMenuIndex = c;
    menuCommands[c++] = vibrationOffCommand;
    lightMenuIndex = c;
    menuCommands[c++] = lightOffCommand;
    menuCommands[c++] = aboutCommand;
    menuCommands[c++] = exitCommand;
    gameScreen.setCommands(menuCommands);
  }

  /**
   * finishLevel blocks for nickname input, using the canvas money value as the score. The method
   * ends on the score screen with previousState set to the menu.
   */
  public void showMainMenu() {
    gameScreen.setCommand(0, startCommand);
    finishLevel(gameScreen.getMoney());
    setState(STATE_SCORES);
    previousState = STATE_MENU;
  }

  public void onShow(Displayable d) {
  }

  public void resumeState() {
    setState(previousState);
  }

  /**
   * previousState is taken before switching, and the game thread is stopped first. Only STATE_PLAY
   * starts the thread again.
   */
  public void changeState(int s) {
    previousState = currentState;
    gameScreen.stopGameThread();

    GameCanvas gc = getGameScreen();
    gc.stopGameThread();
    currentState = s;
    switch (s) {
      case STATE_TITLE:
        display.setCurrent(gameScreen);
        gameScreen.startTitle();
        break;
      case STATE_MENU:
        display.setCurrent(gameScreen);
        gameScreen.startMenu();
        break;
      case STATE_PLAY:
        gameScreen.setCommand(0, resumeCommand);
        display.setCurrent(gc);
        onShow(gc);
        gc.startGameThread();
        break;
      case STATE_HELP:
        display.setCurrent(helpForm);
        break;
      case STATE_SCORES:
        display.setCurrent(gameScreen);
        gameScreen.startScores();
        break;
      case STATE_ABOUT:
        display.setCurrent(aboutForm);
        break;
    }
  }

  /**
   * Entering the menu also plays melody 4 through cachedGameScreen.
   */
  public void setState(int state) {
    changeState(state);
    if (state == STATE_MENU) {
      cachedGameScreen.playMelodyOnce(4, true);
    }
  }

  /**
   * Runs on the worker thread. Clearing worker at the end lets commandAction accept the next start
   * or continue command.
   */
  public void run() {
    gameScreen.stopGameThread();
    gameScreen.startGame();
    setState(STATE_PLAY);
    worker = null;
  }

  /**
   * The worker == null guard stops a second start while a game is still starting. Every command
   * then also goes to handleNickCommand.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    } else if ((c == this.startCommand || c == continueCommand) && worker == null) {
      worker = new Thread(this);
      worker.start();
    } else if (c == resumeCommand)
      setState(STATE_PLAY);
    else if (c == okCommand || c == backCommand)
      setState(STATE_MENU);
    else if (c == newGameCommand)
      setState(STATE_SETTINGS);
    else if (c == highScoresCommand)
      setState(STATE_SCORES);
    else if (c == aboutCommand)
      setState(STATE_ABOUT);
    else if (c == helpCommand)
      setState(STATE_HELP);
    else if (c == soundOnCommand)
      setSoundEnabled(true);
    else if (c == soundOffCommand)
      setSoundEnabled(false);
    else if (c == vibrationOnCommand)
      setVibrationEnabled(true);
    else if (c == vibrationOffCommand)
      setVibrationEnabled(false);
    else if (c == lightOnCommand)
      setLightEnabled(true);
    else if (c == lightOffCommand)
      setLightEnabled(false);
    handleNickCommand(c, d);
  }

  /**
   * Uses soundMenuIndex, so buildMenu must have run.
   */
  public void setSoundEnabled(boolean set) {
    soundEnabled = set;
    if (!set && gameScreen != null)
      gameScreen.stopMelody();
    gameScreen.setCommand(soundMenuIndex, set ? soundOffCommand : soundOnCommand);
  }

  public void setVibrationEnabled(boolean set) {
    vibrationEnabled = set;
    gameScreen.setCommand(vibrationMenuIndex, set ? vibrationOffCommand : vibrationOnCommand);
  }

  public void setLightEnabled(boolean set) {
    lightEnabled = set;
    if (set) {
      gameScreen.setCommand(lightMenuIndex, lightOffCommand);
      gameScreen.setLight(true);
    } else {
      gameScreen.setCommand(lightMenuIndex, lightOnCommand);
      gameScreen.setLight(false);
    }
  }

  /**
   * A later call, for example after a pause, finds gameScreen set and only returns to
   * previousState. The saved "cfg" setting holds three '1'/'0' chars for sound, vibration and
   * light.
   */
  public void startApp() {
    loadAllResources();
    if (gameScreen != null) {
      setState(previousState);
      return;
    }

    gameScreen = getOrCreateGameScreen();
    if (!verifyStartup(gameScreen)) return;

    startCommand = new Command(getText(31), Command.SCREEN, 0);
    continueCommand = new Command(getText(13), Command.SCREEN, 0);
    resumeCommand = new Command(getText(0), Command.SCREEN, 0);
    highScoresCommand = new Command(getText(1), Command.SCREEN, 1);
    helpCommand = new Command(getText(2), Command.SCREEN, 8);
    aboutCommand = new Command(getText(10), Command.OK, 9);
    okCommand = new Command("OK", Command.OK, 0);
    helpForm = new Form(getText(2));
    helpForm.append(getText(200));
    helpForm.append(getText(33));
    helpForm.setCommandListener(this);
    helpForm.addCommand(okCommand);
    aboutForm = new Form(getText(10));

    aboutForm.append(aboutText);
    String s = getAppProperty("MIDlet-Version");
    if (s != null) aboutForm.append(s);
    aboutForm.setCommandListener(this);
    aboutForm.addCommand(okCommand);
    buildMenu();
    if (loadRequested) gameScreen.exitMenu();
    onShow(gameScreen);
    s = getSetting("cfg");
    if (s != null) {
      setSoundEnabled(s.charAt(0) == '1');
      setVibrationEnabled(s.charAt(1) == '1');
      setLightEnabled(s.charAt(2) == '1');
    }
    setState(STATE_TITLE);
  }

  /**
   * Stores the toggles as a three-char string, for example "101", and rewrites the record.
   */
  public void destroyApp(boolean flag) {
    if (gameScreen != null) gameScreen.stopGameThread();
    if (getGameScreen() != null) getGameScreen().stopGameThread();
    display.setCurrent(null);
    putSetting("cfg", (soundEnabled ? "1" : "0") + (vibrationEnabled ? "1" : "0") + (lightEnabled ? "1" : "0"), true);
  }

  /**
   * Pausing stops the game and saves exactly as exit does; startApp later resumes previousState.
   */
  public void pauseApp() {
    destroyApp(false);
  }

  public static boolean loadImageById(ExtendedImage extI, int id, int w, int h) {
    return drawImageRows(openRecordStream(id), extI, w, h);
  }

  public static boolean loadImageFromResource(Object referer, ExtendedImage extI, String name, int w, int h) {
    DataInputStream dis = new DataInputStream(referer.getClass().getResourceAsStream(name));
    try {
      dis.skip(4);
      return drawImageRows(dis, extI, w, h);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads h rows of (w-1)/8+1 bytes each. It returns false only for a null stream; read errors
   * stop drawing but still return true.
   */
  public static boolean drawImageRows(InputStream is, ExtendedImage extI, int w, int h) {
    if (is == null) return false;
    int bw = (w - 1) / 8 + 1, y = 0;
    byte[] b = new byte[bw];
    try {
      for (int i = 0; i < h; i++) {
        is.read(b);
        extI.setPixels(b, 0, y++, w, 1);
      }
      is.close();
    } catch (Exception e) {
    }
    return true;
  }

  public static ExtendedImage createImageFromResource(Object referer, String name, int w, int h) {
    ExtendedImage extImg = new ExtendedImage(Image.createImage(w, h));
    if (loadImageFromResource(referer, extImg, name, w, h))
      return extImg;
    return null;
  }

  public static Image loadResourceImage(Object referer, String name, int w, int h) {
    ExtendedImage extImg = createImageFromResource(referer, name, w, h);
    if (extImg != null) return extImg.getImage();
    return null;
  }

  /**
   * Each row is a note and its length, passed to appendNote. A composer exception gives null.
   */
  public static Melody buildMelody(int[][] tone, int bpm) {
    MelodyComposer mc = new MelodyComposer();
    mc.setBPM(bpm);
    try {
      for (int n = 0; n < tone.length; n++)
        mc.appendNote(tone[n][0], tone[n][1]);
      return mc.getMelody();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The first two bytes are the big-endian BPM, for example 00 78 for 120, followed by note/length
   * byte pairs. An odd trailing byte throws, and null is returned.
   */
  public static Melody buildMelodyFromBytes(byte[] b) {
    MelodyComposer mc = new MelodyComposer();
    int i = 0;
    mc.setBPM(((b[i++] << 8) | (b[i++] & 0xff)));
    try {
      while (i < b.length)
        mc.appendNote(b[i++] & 0xff, b[i++] & 0xff);
      return mc.getMelody();
    } catch (Exception e) {
      System.out.println(e);
      return null;
    }
  }

  public void startPayment() {
    initPayment();
  }

  /**
   * Payment is created first, and appId is set before startApp so that loadRecords can compare it.
   */
  public HighScoreMidlet() {
    startPayment();
    setAppId("YOUR_APP_ID");
  }

  Thread worker;
  GameCanvas cachedGameScreen;

  /**
   * Creates a single canvas lazily; startApp stores the same instance in gameScreen.
   */
  public GameCanvas getOrCreateGameScreen() {
    if (cachedGameScreen == null) cachedGameScreen = new GameCanvas(this);
    return cachedGameScreen;
  }
}
