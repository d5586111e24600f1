import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: once reply 28 has said the trial is over, the expiry form shows at every start and exits. */
public class ExpiryTest {
  @Test
  public void expiryFormShowsAtEveryStartAfterReply28() throws Exception {
    Driver.toGameMenu("expiry");
    SceneManager.canvas.handleMessage(new SaveData(new SaveData(5, 0, 28).toByteArray()));
    Driver.waitFor("the expiry form", () -> Driver.current() == GameCanvas.expiryForm);
    for (int start = 0; start < 2; start++) {
      Driver.restart();
      assertEquals(GameCanvas.expiryForm, Driver.current());
      assertEquals(Entity.getText(113), GameCanvas.expiryForm.getTitle());
      Driver.command(SceneManager.canvas.continueCommand);
      assertNull(MainMidlet.instance);
    }
  }
}
