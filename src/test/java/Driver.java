import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its host does: MicroEmulator's Headless starts MainMidlet with RecordStores in
 * files of their own, and keys and commands reach the game through the emulator's display.
 */
public class Driver {
  static String id;
  static File jad;

  /** Starts the game with fresh RecordStores, the JAD's MIDlet-Version and the given JAD lines. */
  public static void start(String name, String... jadLines) throws Exception {
    id = name;
    deleteAll(new File(System.getProperty("user.home"), ".microemulator/" + id));
    jad = File.createTempFile(id, ".jad");
    FileWriter writer = new FileWriter(jad);
    writer.write("MIDlet-Version: 1.0.0\n");
    for (String line : jadLines) {
      writer.write(line + "\n");
    }
    writer.close();
    launch();
  }

  /**
   * Exits the game as its Exit command does and starts it again with the same RecordStores. A phone
   * ends the VM with the MIDlet; here the old canvas's loop runs on in the same statics, so it is
   * first hidden and left with no scene, to keep it from taking the new game's replies and keys.
   */
  public static void restart() throws Exception {
    if (MainMidlet.instance != null) {
      Form blank = new Form("");
      Display.getDisplay(MainMidlet.instance).setCurrent(blank);
      waitFor("the canvas to hide", () -> current() == blank);
      MainMidlet.exitApp();
    }
    if (SceneManager.canvas != null) {
      SceneManager.canvas.scene = null;
    }
    launch();
  }

  static void launch() throws Exception {
    Headless.main(new String[] {"--rms", "file", "--id", id, "--appclassloader", "system", "MainMidlet", "--propertiesjad", jad.getPath()});
    waitFor("the game", () -> MainMidlet.instance != null && current() != null);
  }

  static void deleteAll(File file) {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      deleteAll(files[i]);
    }
    file.delete();
  }

  /** Starts the game and goes on from its title to the game menu. */
  public static void toGameMenu(String name, String... jadLines) throws Exception {
    start(name, jadLines);
    titleToGameMenu();
  }

  /** Waits for the title and presses a key, which shows the game menu. */
  public static void titleToGameMenu() throws Exception {
    waitFor("the title", () -> SceneManager.canvas.scene instanceof SplashScreen && ((SplashScreen) SceneManager.canvas.scene).state == 1);
    key('5');
    waitFor("the game menu", () -> current() == GameCanvas.gameMenu);
  }

  /** Starts a battle from the game menu: T5, then the given mode item. */
  public static BattleScreen battle(String name, int modeText) throws Exception {
    toGameMenu(name);
    select(GameCanvas.gameMenu, Entity.getText(5));
    select(GameCanvas.modeList, Entity.getText(modeText));
    return round();
  }

  /** Waits for a round: its state 2, and the end of that frame, in which its first shells come. */
  public static BattleScreen round() throws Exception {
    waitFor("the round", () -> BattleScreen.current != null && BattleScreen.current.state == 2);
    frames(1);
    return BattleScreen.current;
  }

  /** Opens the game menu with the left soft key, which stops the battle while it shows. */
  public static void pause() throws Exception {
    key(21);
    waitFor("the game menu", () -> current() == GameCanvas.gameMenu);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
  }

  public static Displayable current() {
    return Display.getDisplay(MainMidlet.instance).getCurrent();
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!Boolean.TRUE.equals(condition.call())) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " on " + current() + " " + SceneManager.canvas.scene
            + " " + SplashScreen.logLines);
      }
      Thread.sleep(20);
    }
  }

  /**
   * Holds a key until the game's loop has run the given number of frames, then lets it go and waits
   * until a frame has seen it go: a tap reaches the game however busy the machine is.
   */
  public static void hold(int keyCode, int frames) throws Exception {
    display().keyPressed(keyCode);
    frames(frames);
    display().keyReleased(keyCode);
    frames(2);
  }

  /** Holds a key until the condition holds, then lets it go as hold does. */
  public static void holdUntil(String what, int keyCode, Callable<Boolean> condition) throws Exception {
    display().keyPressed(keyCode);
    waitFor(what, condition);
    display().keyReleased(keyCode);
    frames(2);
  }

  public static void key(int keyCode) throws Exception {
    hold(keyCode, 2);
  }

  /**
   * Waits until the emulator has handed on the keys given so far, which it queues, and then for the
   * game's loop to end the given number of frames: the first may have begun before, the others ran
   * whole after.
   */
  public static void frames(int count) throws Exception {
    AtomicBoolean handedOn = new AtomicBoolean();
    Display.getDisplay(MainMidlet.instance).callSerially(() -> handedOn.set(true));
    waitFor("the emulator's events", handedOn::get);
    GameCanvas canvas = SceneManager.canvas;
    for (int i = 0; i < count; i++) {
      int idle = canvas.idleFrames;
      waitFor("a frame", () -> canvas.idleFrames != idle);
    }
  }

  /** Picks the item with the given text in a list, as the select key does. */
  public static void select(List list, String item) throws Exception {
    waitFor("the list " + list.getTitle(), () -> current() == list);
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(item)) {
        list.setSelectedIndex(i, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    throw new AssertionError("no item " + item + " in " + list.getTitle());
  }

  /** Gives a command on the screen that shows now. */
  public static void command(Command command) {
    display().commandAction(command, current());
  }
}
