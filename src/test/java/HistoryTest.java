/*
 * From the main menu, T92 opens a list titled T93 with one row per SplashScreen.logLines entry.
 * Row 0 is the last line logged, and the bottom row is T66 with the version, so the newest entries
 * come first. Exit at T3 then clears MainMidlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 21: T92 lists the log's messages, newest first; then Exit in the main menu. */
public class HistoryTest {
  @Test
  public void messageHistoryThenExit() throws Exception {
    StandIn.mainMenu("history");
    Driver.select(GameCanvas.mainMenu, Entity.getText(92));
    Driver.waitFor("the history", () -> Entity.getText(93).equals(Driver.current().getTitle()));
    javax.microedition.lcdui.List history = (javax.microedition.lcdui.List) Driver.current();
    assertEquals(SplashScreen.logLines.size(), history.size());
    assertEquals(SplashScreen.logLines.lastElement(), history.getString(0));
    assertEquals(Entity.formatText(66, new String[] {"1.0.0"}), history.getString(history.size() - 1));
    Driver.command(GameCanvas.backCommand);
    Driver.select(GameCanvas.mainMenu, Entity.getText(3));
    assertNull(MainMidlet.instance);
  }
}
