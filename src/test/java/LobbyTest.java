/*
 * Checks the lobby after login. An owner device creates a game with request (3, 2), and ann then
 * logs in and finds one entry, "owner", in the opponent list. The list of sizes holds 7 entries,
 * beginning at 2 players.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: after login the lobby lists the open games, and offers the player counts up to its size. */
public class LobbyTest {
  @Test
  public void theLobbyListsTheOpenGames() throws Exception {
    StandIn.online("lobby");
    StandIn.Device owner = new StandIn.Device("owner");
    SaveData create = owner.request(3, 2);
    create.writeString("owner");
    create.writeShort(102);
    create.writeByte(3);
    owner.send(create);
    StandIn.login("ann", "pw", true);
    Driver.waitFor("the games", () -> Driver.current() == GameCanvas.opponentList);
    assertEquals(1, GameCanvas.opponentList.size());
    assertEquals("owner", GameCanvas.opponentList.getString(0));
    assertEquals(7, GameCanvas.sizeList.size());
    assertEquals("2 " + Entity.getText(50), GameCanvas.sizeList.getString(0));
    // Two players are counted: the owner device and ann.
    assertEquals("2 players online.", SplashScreen.logLines.lastElement());
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the main menu", () -> Driver.current() == GameCanvas.mainMenu);
  }
}
