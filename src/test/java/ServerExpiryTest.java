import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 23: the operator's trial-over message (28) shows the expiry form, and so does every start after. */
public class ServerExpiryTest {
  @Test
  public void trialOverShowsTheExpiryFormNowAndAtTheNextStart() throws Exception {
    StandIn.mainMenu("serverexpiry");
    ServerMessagesTest.logScreen();
    StandIn.operator("expire ann");
    Driver.waitFor("the expiry form", () -> Driver.current() == GameCanvas.expiryForm);
    Driver.restart();
    assertEquals(GameCanvas.expiryForm, Driver.current());
  }
}
