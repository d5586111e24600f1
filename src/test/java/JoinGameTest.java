/*
 * Plays the owner's side: ann creates a game for three, and bob asks to join it twice with request
 * (3, 1). ask checks the invitation form each time, and the first ask is declined (10) and the
 * second accepted (20).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 15, the owner's side: an ask to join shows the invitation form (4); no gives 10, yes 20. */
public class JoinGameTest {
  @Test
  public void theOwnerDeclinesThenAcceptsAnAsk() throws Exception {
    StandIn.online("joinowner");
    StandIn.login("ann", "pw", true);
    int game = StandIn.createGame(3);
    Driver.command(SceneManager.canvas.dismissCommand);

    StandIn.Device bob = new StandIn.Device("bob");
    ask(bob, game);
    Driver.command(SceneManager.canvas.declineCommand);
    bob.await(10);

    ask(bob, game);
    Driver.command(SceneManager.canvas.acceptCommand);
    SaveData accepted = bob.await(20);
    assertEquals(game, accepted.readInt());
    // After the acceptance two players have joined, and the second side entry holds 2.
    assertEquals(2, GameCanvas.joinedCount);
    assertEquals(2, GameCanvas.playerSides[1]);
  }

  /**
   * bob's ask carries the game id, the byte 3 and the string "2", and it must be answered 9 before
   * the form shows. The form's title is T45, and its text is T44 with %U replaced by the asker's
   * name.
   */
  static void ask(StandIn.Device asker, int game) throws Exception {
    SaveData ask = asker.request(3, 1);
    ask.writeInt(game);
    ask.writeByte(3);
    ask.writeString("2");
    asker.send(ask);
    asker.await(9);
    Driver.waitFor("the invitation", () -> Driver.current() == GameCanvas.invitationForm);
    assertEquals(Entity.getText(45), GameCanvas.invitationForm.getTitle());
    assertEquals(Entity.replaceFirst(Entity.getText(44), "%U", asker.name), ((StringItem) GameCanvas.invitationForm.get(0)).getText());
  }
}
