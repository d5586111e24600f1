import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the brand, the title, and on any key the game menu, whose single-player item starts a battle. */
public class StartTest {
  @Test
  public void brandThenTitleThenGameMenuThenBattle() throws Exception {
    Driver.start("start");
    SplashScreen title = (SplashScreen) SceneManager.canvas.scene;
    assertTrue(title.standalone);
    assertEquals(1, title.brandTotal);
    Driver.waitFor("the title", () -> title.state == 1);
    Driver.key('1');
    Driver.waitFor("the game menu", () -> Driver.current() == GameCanvas.gameMenu);
    Driver.select(GameCanvas.gameMenu, Entity.getText(5));
    Driver.select(GameCanvas.modeList, Entity.getText(139));
    assertEquals(2, Driver.round().tanks.size());
  }
}
