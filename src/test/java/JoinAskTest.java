/*
 * Plays the asker's side of joining a game owned by another device. carl and dan each create a
 * game with request (3, 2), and ann then logs in and sees both in the opponent list. dan cancels
 * his game while it is still listed, so ann's ask about it gets the busy alert. carl then reads
 * each of ann's asks (4) and answers it with request (3, 1), first with op 7, which shows alert
 * T49, and then with op 6, which is seen when ann's loginSessionId becomes carl's game id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15, the asker's side: T34 lists the games; asking one is answered 9, then 10 or 20 by its
 * owner; a game gone meanwhile answers 25.
 */
public class JoinAskTest {
  @Test
  public void askToJoinGamesGoneDeclinedAndAccepted() throws Exception {
    StandIn.online("joinasker");
    StandIn.Device carl = owner("carl");
    StandIn.Device dan = owner("dan");
    // The first int of each owner's message 7 is its game's id, which is needed later to cancel or
    // answer.
    int danGame = dan.await(7).readInt();
    int carlGame = carl.await(7).readInt();
    StandIn.login("ann", "pw", true);
    Driver.waitFor("the games", () -> Driver.current() == GameCanvas.opponentList && GameCanvas.opponentList.size() == 2);

    // dan cancels only after ann's list shows his game, so selecting it asks about a game that is
    // gone.
    SaveData cancel = dan.request(3, 8);
    cancel.writeInt(danGame);
    dan.send(cancel);
    Driver.select(GameCanvas.opponentList, "dan");
    NewAccountTest.alert("Game owner busy, try again soon.");
    Driver.command(SceneManager.canvas.dismissCommand);

    askCarl();
    answer(carl, carlGame, 7);
    NewAccountTest.alert(Entity.getText(49));
    Driver.command(SceneManager.canvas.dismissCommand);

    askCarl();
    answer(carl, carlGame, 6);
    Driver.waitFor("the acceptance", () -> HttpWorker.instance.loginSessionId == carlGame);
  }

  static StandIn.Device owner(String name) throws Exception {
    StandIn.Device owner = new StandIn.Device(name);
    SaveData create = owner.request(3, 2);
    create.writeString(name);
    create.writeShort(102);
    create.writeByte(2);
    owner.send(create);
    return owner;
  }

  /**
   * Once dan's game is gone, T34 lists only carl's. The wait ends when log line T61 is last, and
   * T62 must have been logged before it.
   */
  static void askCarl() throws Exception {
    Driver.select(GameCanvas.mainMenu, Entity.getText(34));
    Driver.waitFor("the games", () -> Driver.current() == GameCanvas.opponentList);
    assertEquals(1, GameCanvas.opponentList.size());
    Driver.select(GameCanvas.opponentList, "carl");
    Driver.waitFor("the answer 9", () -> SplashScreen.logLines.lastElement().equals(Entity.getText(61)));
    assertTrue(SplashScreen.logLines.contains(Entity.getText(62)));
  }

  /**
   * The asker's session id is read from the owner's message 4 and sent back with the game and op,
   * which addresses the answer to ann.
   */
  static void answer(StandIn.Device owner, int game, int op) throws Exception {
    SaveData ask = owner.await(4);
    int asker = ask.readInt();
    assertEquals("ann", ask.readString());
    SaveData answer = owner.request(3, 1);
    answer.writeInt(game);
    answer.writeByte(op);
    answer.writeInt(asker);
    owner.send(answer);
  }
}
