import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer's turn: it picks an angle within 14 degrees of its start angle and a power of 7 to
 * 9 units, steers its barrel there with the key that its turn direction calls for, charges to the
 * power and fires with both.
 */
public class ComputerAimTest {
  @Test
  public void theComputerFiresAtTheAngleAndPowerItPicked() throws Exception {
    BattleScreen battle = Driver.battle("aim", 139);
    Enemy computer = (Enemy) battle.tanks.elementAt(1);
    // No shot hurts, so however the shells fall, no tank dies before the computer's second shot.
    Projectile.damageTable = new int[Projectile.damageTable.length];
    for (int turn = 0; turn < 2; turn++) {
      Driver.waitFor("the player's turn", () -> battle.activeTank == battle.mainTank && battle.shells.size() == 0);
      // A new shell may fall at the start of the turn, and the tank takes the key once it has landed.
      Driver.holdUntil("the charge", '5', () -> battle.mainTank.aiState == 2);
      Driver.waitFor("the computer's aim", () -> battle.activeTank == computer && computer.allowAI);
      // The computer picks its aim in the frame in which its turn starts.
      Driver.frames(1);
      int x = computer.x;
      assertTrue(Math.abs(computer.targetAngle - computer.baseAngle) <= 14);
      assertTrue(computer.targetPower >= 7 << 10 && computer.targetPower <= 9 << 10 && computer.targetPower % 1024 == 0);
      Driver.waitFor("the computer's shot", () -> computer.aiState == 3);
      assertEquals(computer.targetAngle, computer.angle);
      assertEquals(computer.targetPower, computer.charge);
      assertEquals(x, computer.x);
      // The next turn steers with the other turn direction.
      computer.turnDir = -computer.turnDir;
    }
  }
}
