/*
 * Logs ann in and creates a three-player game, which shows alert T31. A second device asks for the
 * game list and gets one entry: ann with the created game's id. Dismissing the alert and pressing
 * 0 cancels the game. That shows alert T86 and resets the session id to -2, and the same list
 * request then returns no games.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the main menu's T33 and a player count create a game (reply 7); key 0 cancels it (17). */
public class CreateGameTest {
  @Test
  public void createThenCancelAGame() throws Exception {
    StandIn.online("create");
    StandIn.login("ann", "pw", true);
    int game = StandIn.createGame(3);
    assertEquals(Entity.getText(31), SceneManager.canvas.alertForm.getTitle());

    StandIn.Device other = new StandIn.Device("other");
    // The same request is sent again after the cancel, so both answers differ only by the game's
    // state.
    SaveData list = other.request(3, 5);
    list.writeByte(8);
    list.writeShort(102);
    other.send(list);
    SaveData games = other.await(8);
    assertEquals(1, games.readShort());
    assertEquals("ann", games.readString());
    assertEquals(game, games.readInt());

    Driver.command(SceneManager.canvas.dismissCommand);
    Driver.waitFor("the log screen", () -> Driver.current() == SceneManager.canvas);
    Driver.key('0');
    Driver.waitFor("the cancel", () -> Driver.current() == SceneManager.canvas.alertForm
        && Entity.getText(86).equals(SceneManager.canvas.alertForm.getTitle()));
    assertEquals(-2, HttpWorker.instance.loginSessionId);
    other.send(list);
    assertEquals(0, other.await(8).readShort());
  }
}
