import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: a battle against the computer. The player moves, aims and fires; the computer takes its
 * own turns; two shots of the player's at its own tank, the second fired by the turn timer, end
 * the round, whose scores give way to the game menu on a key.
 */
public class ComputerBattleTest {
  @Test
  public void playerAndComputerTakeTurnsUntilOneTankIsLeft() throws Exception {
    BattleScreen battle = Driver.battle("computer", 139);
    Enemy me = battle.mainTank;
    Enemy computer = (Enemy) battle.tanks.elementAt(1);
    assertEquals(me, battle.activeTank);
    assertEquals(4, battle.shells.size() + battle.pendingShells.size());
    Driver.waitFor("the shells to land", () -> battle.shells.size() == 0);

    int x = me.x;
    Driver.hold('4', 6);
    if (me.x == x) {
      Driver.hold('6', 6);
    }
    assertNotEquals(x, me.x);

    aimStraightUp(me);
    battle.wind = 0;
    Driver.key('5');
    Driver.waitFor("the shot to fall back", () -> me.health < 50);
    assertEquals(25, me.health);
    assertEquals(-25, me.gold);

    Driver.waitFor("the computer's turn", () -> battle.activeTank == computer);
    Driver.waitFor("the computer's shot", () -> computer.aiState == 3);
    Driver.waitFor("the player's turn", () -> battle.activeTank == me || battle.state != 2);
    if (me.health > 0 && computer.health > 0) {
      // The turn's time runs out, and the player's tank fires by itself at power 10.
      aimStraightUp(me);
      battle.wind = 0;
      battle.turnStartTime -= BattleScreen.turnTimeLimit;
      Driver.waitFor("the timed-out shot", () -> battle.tankFired && me.aiState == 3);
      assertEquals(10 << Entity.fixedShift, me.charge);
    }
    Driver.waitFor("the scores", () -> battle.state == 3);
    assertTrue(me.health <= 0 ^ computer.health <= 0);
    Driver.key('5');
    Driver.waitFor("the game menu", () -> Driver.current() == GameCanvas.gameMenu);
  }

  /** Holds up or down until the barrel points straight up. */
  static void aimStraightUp(Enemy tank) throws Exception {
    while (tank.angle != 90) {
      int side = tank.angle > 90 ? 1 : -1;
      // Up adds turnDir to the angle and down takes it away.
      int key = side == tank.turnDir ? '8' : '2';
      Driver.holdUntil("the angle", key, () -> (tank.angle - 90) * side <= 0);
    }
  }
}
