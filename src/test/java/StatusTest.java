/*
 * Opens the status form from the main menu and checks its second item, which holds the bytes sent
 * as formatted by the canvas into text 102 with two decimals, and its fourth item, which starts
 * with text 103. It then backs out to the log screen, where key 3 must append a log line that
 * starts with text 103 and ends in ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 20: the status form shows the bytes sent and received and the last poll; 1 and 3 log the poll. */
public class StatusTest {
  @Test
  public void statusAndPollTime() throws Exception {
    StandIn.mainMenu("status");
    Driver.select(GameCanvas.mainMenu, Entity.getText(100));
    Driver.waitFor("the status", () -> Driver.current() == GameCanvas.statusForm);
    // Both byte counters must already exceed overheadBytes before the form's texts are compared.
    assertTrue(HttpWorker.bytesSent > HttpWorker.overheadBytes && HttpWorker.bytesReceived > HttpWorker.overheadBytes);
    String sent = ((StringItem) GameCanvas.statusForm.get(1)).getText();
    assertEquals(Entity.replaceFirst(Entity.getText(102), "%U", SceneManager.canvas.formatAmount(HttpWorker.bytesSent)) + "\n", sent);
    assertTrue(sent.matches(".*[0-9]\\.[0-9][0-9].*\n"));
    assertTrue(((StringItem) GameCanvas.statusForm.get(3)).getText().startsWith(Entity.getText(103)));
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the main menu", () -> Driver.current() == GameCanvas.mainMenu);
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the log screen", () -> Driver.current() == SceneManager.canvas);
    Driver.key('3');
    // The log's last line is polled until it starts with text 103, since the line is not checked
    // right after the key press.
    Driver.waitFor("the poll time", () -> ((String) SplashScreen.logLines.lastElement()).startsWith(Entity.getText(103)));
    assertTrue(((String) SplashScreen.logLines.lastElement()).endsWith("ms"));
  }
}
