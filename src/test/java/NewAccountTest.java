import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Job 11: the new-account form alerts on an empty e-mail (T131) or other field (T32), a taken name
 * gives reply 23, and a new name logs in, to a lobby with no games that offers a new one.
 */
public class NewAccountTest {
  @Test
  public void emptyFieldsAndATakenNameAreRefusedAndANewNameLogsIn() throws Exception {
    StandIn.online("newaccount");
    new StandIn.Device("taken");
    Driver.key('5');
    Driver.select(GameCanvas.accountMenu, Entity.getText(29));
    Driver.waitFor("the account form", () -> Driver.current() == GameCanvas.newAccountForm);
    assertEquals(Entity.getText(29), GameCanvas.newAccountForm.getTitle());

    StandIn.submitAccount("ann", "pw", "");
    alert(Entity.getText(131));
    Driver.command(SceneManager.canvas.dismissCommand);
    StandIn.submitAccount("ann", "", "ann@example.com");
    alert(Entity.getText(32));
    Driver.command(SceneManager.canvas.dismissCommand);
    StandIn.submitAccount("taken", "pw", "ann@example.com");
    alert("The name taken is taken.");
    Driver.command(SceneManager.canvas.dismissCommand);
    StandIn.submitAccount("ann", "pw", "ann@example.com");
    StandIn.lobby();
    assertEquals(Entity.getText(33), Driver.current().getTitle());
    assertEquals("ann", HttpWorker.instance.loginName);
  }

  static void alert(String text) throws Exception {
    Driver.waitFor("the alert " + text, () -> Driver.current() == SceneManager.canvas.alertForm);
    assertEquals(Entity.getText(28), SceneManager.canvas.alertForm.getTitle());
    assertEquals(text, ((StringItem) SceneManager.canvas.alertForm.get(0)).getText());
  }
}
