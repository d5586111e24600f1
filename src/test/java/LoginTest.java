import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the login form alerts on empty fields, a wrong password gives reply 14, an account in use
 * elsewhere gives the T109 notice whose T21 command logs in anyway, and after a restart the stored
 * profile logs in by itself at online entry.
 */
public class LoginTest {
  @Test
  public void loginAlertsNoticeAndAutomaticLogin() throws Exception {
    StandIn.online("login");
    new StandIn.Device("bob");
    Driver.key('5');
    Driver.select(GameCanvas.accountMenu, Entity.getText(21));
    Driver.waitFor("the login form", () -> Driver.current() == GameCanvas.loginForm);
    Driver.command(SceneManager.canvas.createCommand);
    NewAccountTest.alert(Entity.getText(32));
    Driver.command(SceneManager.canvas.dismissCommand);

    Driver.waitFor("the login form", () -> Driver.current() == GameCanvas.loginForm);
    GameCanvas.newNameField.setString("bob");
    GameCanvas.nameField.setString("wrong");
    Driver.command(SceneManager.canvas.createCommand);
    NewAccountTest.alert("Wrong name or password.");
    Driver.command(SceneManager.canvas.dismissCommand);

    Driver.waitFor("the login form", () -> Driver.current() == GameCanvas.loginForm);
    GameCanvas.newNameField.setString("bob");
    GameCanvas.nameField.setString("secret");
    Driver.command(SceneManager.canvas.createCommand);
    Driver.waitFor("the notice", () -> Driver.current() == GameCanvas.noticeForm);
    assertEquals(Entity.getText(109), GameCanvas.noticeForm.getTitle());
    Driver.command(SceneManager.canvas.startCommand);
    StandIn.lobby();

    Driver.command(SceneManager.canvas.gamesCommand);
    Driver.select(GameCanvas.mainMenu, Entity.getText(36));
    Driver.waitFor("the title", () -> SceneManager.canvas.scene instanceof SplashScreen && ((SplashScreen) SceneManager.canvas.scene).standalone);
    Driver.restart();
    Driver.titleToGameMenu();
    HttpWorker.instance.baseUrl = StandIn.url;
    Driver.select(GameCanvas.gameMenu, Entity.getText(136));
    StandIn.lobby();
    assertTrue(SplashScreen.logLines.contains(Entity.formatText(69, new String[] {"bob"})));
  }
}
