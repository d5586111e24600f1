/*
 * Logs ann in, with a second device made for bob, and opens the top players list through the games
 * command and the main menu. It checks the list's title, that it has two entries, that the first
 * starts with a rank of "1. ", and that the last ends with a score of 0 in brackets.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: T134 lists the top players with their scores (31). */
public class TopPlayersTest {
  @Test
  public void topPlayersAreListed() throws Exception {
    StandIn.online("top");
    new StandIn.Device("bob");
    StandIn.login("ann", "pw", true);
    Driver.command(SceneManager.canvas.gamesCommand);
    Driver.select(GameCanvas.mainMenu, Entity.getText(134));
    Driver.waitFor("the top players", () -> Driver.current() == GameCanvas.playerList);
    assertEquals(Entity.getText(134), GameCanvas.playerList.getTitle());
    assertEquals(2, GameCanvas.playerList.size());
    assertEquals(" (0)", GameCanvas.playerList.getString(1).substring(GameCanvas.playerList.getString(1).length() - 4));
    assertEquals("1. ", GameCanvas.playerList.getString(0).substring(0, 3));
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the main menu", () -> Driver.current() == GameCanvas.mainMenu);
  }
}
