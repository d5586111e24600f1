import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 22: log out with the log screen's soft key while a game waits for players: the session ends
 * and the title shows.
 */
public class LogoutTest {
  @Test
  public void logOutBackToTheTitle() throws Exception {
    StandIn.online("logout");
    StandIn.login("ann", "pw", true);
    StandIn.Device bob = new StandIn.Device("bob");
    StandIn.createGame(2);
    Driver.command(SceneManager.canvas.dismissCommand);
    Driver.waitFor("the log screen", () -> Driver.current() == SceneManager.canvas);
    Driver.key(21);
    Driver.select(GameCanvas.loginList, Entity.getText(36));
    Driver.waitFor("the title", () -> SceneManager.canvas.scene instanceof SplashScreen
        && ((SplashScreen) SceneManager.canvas.scene).standalone && ((SplashScreen) SceneManager.canvas.scene).state == 1);
    assertTrue(HttpWorker.instance.needsLogin());
    bob.send(bob.request(1, 4));
    SaveData online = bob.await(2);
    assertEquals(1, online.readInt());
    assertEquals("bob", online.readString());
  }
}
