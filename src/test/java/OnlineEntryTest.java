import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 10: online entry shows the log screen (T66 with the version, T67); a key gives the account menu. */
public class OnlineEntryTest {
  @Test
  public void logScreenThenAccountMenu() throws Exception {
    StandIn.online("entry");
    assertEquals(Entity.formatText(66, new String[] {"1.0.0"}), SplashScreen.logLines.elementAt(0));
    assertEquals(Entity.getText(67), SplashScreen.logLines.elementAt(1));
    Driver.key('5');
    Driver.waitFor("the account menu", () -> Driver.current() == GameCanvas.accountMenu);
    assertEquals(Entity.getText(21), GameCanvas.accountMenu.getString(0));
    assertEquals(Entity.getText(29), GameCanvas.accountMenu.getString(1));
    Driver.select(GameCanvas.accountMenu, Entity.getText(3));
    assertNull(MainMidlet.instance);
  }
}
