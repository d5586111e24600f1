/*
 * Runs on one paused two-tank battle and calls nextTurn and spawnShell directly. Before each test,
 * both tanks get health 50 and are made active, state is set back to 2, and both shell lists are
 * emptied, so no test sees another's leftovers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Turn passing, dead tanks ending the round, and new shells, on a stopped battle. */
public class TurnTest {
  static BattleScreen battle;

  @BeforeClass
  public static void stoppedBattle() throws Exception {
    battle = Driver.battle("turns", 139);
    Driver.pause();
  }

  @Before
  public void fresh() {
    for (int i = 0; i < 2; i++) {
      Enemy tank = (Enemy) battle.tanks.elementAt(i);
      tank.health = 50;
      tank.active = true;
    }
    battle.state = 2;
    battle.pendingShells.removeAllElements();
    battle.shells.removeAllElements();
  }

  @Test
  public void theTurnPassesRoundTheTanksWithNewWind() {
    for (int turn = 1; turn <= 4; turn++) {
      Enemy before = battle.activeTank;
      before.allowAI = true;
      battle.nextTurn();
      // Turn n must land on index n % 2: turn 1 goes to index 1, turn 2 goes back to 0, and so on.
      assertEquals(battle.tanks.elementAt(turn % 2), battle.activeTank);
      assertTrue(battle.activeTank != before);
      assertEquals(1, battle.activeTank.ammo);
      assertFalse(before.allowAI);
      // Wind must be a multiple of 512 from -2048 to 2048, which allows nine values.
      assertTrue(battle.wind % 512 == 0 && Math.abs(battle.wind) <= 2048);
      assertEquals(2, battle.state);
    }
  }

  @Test
  public void aDeadOrGoneTankEndsTheRound() {
    ((Enemy) battle.tanks.elementAt(1)).health = 0;
    battle.nextTurn();
    // State 7 with aliveCount 1 ends the round. An inactive tank with full health ends it the same
    // way.
    assertEquals(7, battle.state);
    assertEquals(1, battle.aliveCount);
    battle.state = 2;
    ((Enemy) battle.tanks.elementAt(1)).health = 50;
    ((Enemy) battle.tanks.elementAt(0)).active = false;
    battle.nextTurn();
    assertEquals(7, battle.state);
  }

  @Test
  public void shellsStopAtTheCapAndLeaveOutUnsetPowerups() {
    for (int i = 0; i < 40; i++) {
      battle.spawnShell(true);
      Projectile shell = (Projectile) battle.shells.lastElement();
      // Each spawned shell starts above the screen with power below 4.
      assertTrue(shell.power < 4);
      assertTrue(shell.y < 0);
    }
    // Counting the first maxShells shells as pending fills the cap, so the next spawn must add
    // nothing.
    for (int i = 0; i < BattleScreen.maxShells; i++) {
      battle.pendingShells.addElement(battle.shells.elementAt(i));
    }
    int shells = battle.shells.size();
    battle.spawnShell(true);
    assertEquals(shells, battle.shells.size());
  }
}
