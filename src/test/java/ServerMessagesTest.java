/*
 * Checks the messages the server's operator sends to ann. The game is logged in once for the
 * class, and each test first goes back to the log screen, where server messages are taken. It then
 * types one console line with StandIn.operator and checks the form, alert or value that follows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 23: the messages the stand-in's operator sends to a player: error (6), poll time (26), notice (27). */
public class ServerMessagesTest {
  /**
   * One login serves every test in the class, so each test must begin with logScreen rather than
   * with a fresh game.
   */
  @BeforeClass
  public static void loggedIn() throws Exception {
    StandIn.mainMenu("servermessages");
  }

  /** Goes back from the main menu to the log screen, where the game takes the server's messages. */
  static void logScreen() throws Exception {
    Driver.waitFor("the main menu", () -> Driver.current() == GameCanvas.mainMenu);
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the log screen", () -> Driver.current() == SceneManager.canvas);
  }

  @Test
  public void anErrorShowsItsAlert() throws Exception {
    logScreen();
    // The console's answer line "queued for ann" shows that the message waits for ann's next poll.
    assertEquals("queued for ann", StandIn.operator("error ann The server is full."));
    NewAccountTest.alert("The server is full.");
    Driver.command(SceneManager.canvas.dismissCommand);
  }

  @Test
  public void aNewPollTimeIsTakenAndLogged() throws Exception {
    logScreen();
    StandIn.operator("poll ann 1500");
    Driver.waitFor("the poll time", () -> SplashScreen.logLines.contains("New polltime: 1500"));
    // The logged value is also the one the worker now uses between polls.
    assertEquals(1500, HttpWorker.instance.pollIntervalMs);
    Driver.key('5');
  }

  @Test
  public void aNoticeShowsItsTitleAndText() throws Exception {
    logScreen();
    // The text before " | " becomes the notice's title, and the text after it becomes the notice's
    // text.
    StandIn.operator("notice ann News | The lobby closes at noon.");
    Driver.waitFor("the notice", () -> Driver.current() == GameCanvas.chatForm);
    assertEquals("News", GameCanvas.chatForm.getTitle());
    assertEquals("The lobby closes at noon.", ((StringItem) GameCanvas.chatForm.get(0)).getText());
    Driver.command(GameCanvas.backCommand);
    Driver.key('5');
  }
}
