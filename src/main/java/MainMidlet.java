/*
 * Entry point of the MIDlet and owner of a shared pack-file reader. startApp runs once per
 * instance and loads the text table. It may then enforce a launch limit kept in a record store
 * before creating the game canvas or showing a blocking form. openResource reads a pack's index
 * into three parallel arrays, and readResource serves named entries through one sequential stream
 * that it reopens only when it must seek backwards.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet implements CommandListener {
  public static boolean trialMode = true;
  public static MainMidlet instance = null;
  public static DataInputStream resourceStream = null;
  public static String currentResource = "";
  public static String[] resourceNames;
  public static int[] resourceOffsets;
  public static int[] resourceSizes;
  public static int streamPosition = 0;
  public static int launchCount = 0;
  public static int maxLaunches = 10;
  public Command exitCommand;

  @Override // javax.microedition.midlet.MIDlet
  public void startApp() {
    if (instance == null) {
      try {
        instance = this;
        Entity.loadTexts("/lang.dat");
        // When the launch-limit property is present and numeric, it replaces maxLaunches and
        // clears trialMode; a non-numeric value keeps the default of 10.
        String property = getAppProperty("Macrospace-Max-Launches");
        if (property != null) {
          try {
            maxLaunches = Integer.parseInt(property.trim());
            trialMode = false;
          } catch (Exception e) {
          }
        }
        // Without the property the game starts at once; with it, the count left must be above 0,
        // or else the form with the exit command is shown.
        if (property == null || checkLaunches(maxLaunches) > 0) {
          new GameCanvas(this);
          return;
        }
        this.exitCommand = new Command(Entity.getText(3), 2, 0);
        Form form = new Form(Entity.getText(143));
        form.append(Entity.getText(144));
        form.addCommand(this.exitCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  @Override // javax.microedition.lcdui.CommandListener
  public void commandAction(Command command, Displayable displayable) {
    exitApp();
  }

  /**
   * The first call stores a zero count and returns i unchanged. Later calls store count + 1 and
   * return what is left: with i of 10 and 3 stored, 4 is written and 6 returned, and with 9 stored
   * the result is 0. Any error returns i.
   */
  public int checkLaunches(int i) {
    try {
      RecordStore openRecordStore = RecordStore.openRecordStore("launches", true);
      if (openRecordStore.getNumRecords() == 0) {
        byte[] bArr = new byte[1];
        openRecordStore.addRecord(bArr, 0, bArr.length);
        openRecordStore.closeRecordStore();
        return i;
      }
      launchCount = openRecordStore.getRecord(1)[0];
      if (launchCount >= i) {
        return -1;
      }
      openRecordStore.closeRecordStore();
      // The store is deleted and recreated so the new count is again its only record.
      RecordStore.deleteRecordStore("launches");
      RecordStore openRecordStore2 = RecordStore.openRecordStore("launches", true);
      launchCount++;
      byte[] bArr2 = {(byte) launchCount};
      openRecordStore2.addRecord(bArr2, 0, bArr2.length);
      openRecordStore2.closeRecordStore();
      System.out.println(new StringBuffer().append("launches: ").append(launchCount).toString());
      return i - launchCount;
    } catch (Exception e) {
      e.printStackTrace();
      return i;
    }
  }

  @Override // javax.microedition.midlet.MIDlet
  public void pauseApp() {
  }

  @Override // javax.microedition.midlet.MIDlet
  public void destroyApp(boolean z) {
  }

  /**
   * Clearing instance lets a later startApp run its setup again.
   */
  public static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public static void openResource(String str) throws Exception {
    closeResource();
    // A pack that is already open keeps its index, but closing the stream first still makes the
    // next read reopen it.
    if (str.equals(currentResource)) {
      return;
    }
    currentResource = new String(str);
    try {
      InputStream resourceAsStream = instance.getClass().getResourceAsStream(currentResource);
      DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
      dataInputStream.readInt();
      // The first int is skipped; the second is the index size in bytes, so 96 gives 3 entries.
      int readInt = dataInputStream.readInt();
      resourceNames = new String[readInt / 32];
      resourceOffsets = new int[readInt / 32];
      resourceSizes = new int[readInt / 32];
      byte[] bArr = new byte[24];
      int i = 0;
      // Each index entry is 32 bytes: a 24-byte name, an offset and a size.
      for (int i2 = 0; i2 < readInt; i2 += 32) {
        dataInputStream.readFully(bArr);
        resourceNames[i] = new String(bArr).trim();
        resourceOffsets[i] = dataInputStream.readInt();
        resourceSizes[i] = dataInputStream.readInt();
        i++;
      }
      resourceAsStream.close();
    } catch (Exception e) {
      // Any read failure is replaced by this generic exception. The name is forgotten, so opening
      // the same pack again reads it again.
      currentResource = null;
      throw new Exception("failed to initialise resource handler");
    }
  }

  public static byte[] readResource(String str) throws Exception {
    for (int i = 0; i < resourceNames.length; i++) {
      if (str.equals(resourceNames[i])) {
        // Entries are read in place from one forward-only stream: a target at or after the current
        // position is reached by skipping, and an earlier one reopens the pack at 0. After reading
        // offset 100 with size 50 the position is 150, so offset 200 skips 50 bytes, but offset
        // 120 reopens the pack and skips 120.
        if (resourceOffsets[i] < streamPosition || resourceStream == null) {
          if (resourceStream != null) {
            resourceStream.close();
          }
          resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(currentResource));
          streamPosition = 0;
        }
        resourceStream.readFully(new byte[resourceOffsets[i] - streamPosition]);
        byte[] bArr = new byte[resourceSizes[i]];
        streamPosition = resourceOffsets[i] + resourceSizes[i];
        resourceStream.readFully(bArr);
        return bArr;
      }
    }
    System.out.println(new StringBuffer().append("couldnt find: ").append(str).append(", ").append(currentResource).toString());
    return null;
  }

  public static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
        streamPosition = 0;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
