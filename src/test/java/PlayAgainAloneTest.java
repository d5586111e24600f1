import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a network battle where one player plays again and the other leaves. */
public class PlayAgainAloneTest {
  /**
   * bob answers No to "play again?" and leaves while ann's device shows the question. Her device
   * drops bob's 56 if it takes it while it rebuilds the battle, or else shows that he has left,
   * which ann dismisses. The stand-in starts no round of one tank: ann gets the results, and the
   * battle ends in the lobby.
   */
  @Test
  public void aPlayerLeftAloneGetsTheResults() throws Exception {
    StandIn.Device bob = NetworkBattleTest.startBattle("alone");
    BattleScreen battle = BattleScreen.current;
    battle.mainTank.health = 25;
    NetworkBattleTest.endRound(battle);
    SaveData leave = bob.request(2, 1);
    leave.writeByte(56);
    bob.send(leave);
    Driver.waitFor("bob's leaving at ann's device", () -> {
      for (Object reply : HttpWorker.instance.incoming.toArray()) {
        if (((SaveData) reply).getShort() == 12) {
          return true;
        }
      }
      return false;
    });
    Driver.command(SceneManager.canvas.yesCommand);
    Driver.waitFor("a round, the results or bob's leaving", () -> battle.state != 1 && battle.state != 5
        || Driver.current() == SceneManager.canvas.alertForm);
    if (Driver.current() == SceneManager.canvas.alertForm) {
      // The device took bob's 56 only once the round was built, and says that he has left.
      NetworkBattleTest.dismissBobHasLeft();
      Driver.waitFor("a round or the results", () -> battle.state != 1 && battle.state != 5);
    }
    assertTrue("no round of one tank", battle.state == 6 || battle.state == 4);
    NetworkBattleTest.toLobby();
  }
}
