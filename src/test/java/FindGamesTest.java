/*
 * Registers game owners carl and dan, logs ann in and goes back to the main menu. A search for dan
 * lists a single entry named dan, and a search for nobody leads to a screen titled T33.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19: T76 with a player's name lists that player's games (8), or offers a new game. */
public class FindGamesTest {
  @Test
  public void findAPlayersGames() throws Exception {
    StandIn.online("find");
    JoinAskTest.owner("carl");
    JoinAskTest.owner("dan");
    StandIn.login("ann", "pw", true);
    Driver.command(GameCanvas.backCommand);
    find("dan");
    Driver.waitFor("dan's games", () -> Driver.current() == GameCanvas.opponentList && GameCanvas.opponentList.size() == 1);
    assertEquals("dan", GameCanvas.opponentList.getString(0));
    Driver.command(GameCanvas.backCommand);
    find("nobody");
    Driver.waitFor("no games", () -> Entity.getText(33).equals(Driver.current().getTitle()));
  }

  /**
   * Opens the name form from the main menu's T76, types the name into nameInput and sends it. The
   * caller must be on the main menu.
   */
  static void find(String name) throws Exception {
    Driver.select(GameCanvas.mainMenu, Entity.getText(76));
    Driver.waitFor("the name form", () -> Driver.current() == GameCanvas.nameForm);
    GameCanvas.nameInput.setString(name);
    Driver.command(SceneManager.canvas.sendNameCommand);
  }
}
