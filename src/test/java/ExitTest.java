import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 8: Exit in the game menu ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitFromTheGameMenu() throws Exception {
    Driver.toGameMenu("exit");
    Driver.select(GameCanvas.gameMenu, Entity.getText(3));
    assertNull(MainMidlet.instance);
  }
}
