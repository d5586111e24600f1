/*
 * Starts one battle against the computer, waits for its opening shells to land, then opens the
 * game menu so the loop stops advancing the round. Each test resets health, gold, power, pending
 * shells and wind. It then calls checkHit, collectPowerup, applyPending, queueRemove or update
 * directly and checks the numbers from the class comment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hits, damage, gold and kill bonuses, powerup pickup and craters, on a stopped battle against the
 * computer (damage 25 for a plain shot, gold 2 per damage point dealt, -1 per point taken, 500 for
 * a kill, -400 for a self-kill).
 */
public class CombatTest {
  /**
   * These statics are shared by all tests. Anything that fresh does not reset, such as
   * Projectile's static amounts, carries over from one test to the next.
   */
  static BattleScreen battle;
  static Enemy me;
  static Enemy other;

  @BeforeClass
  public static void stoppedBattle() throws Exception {
    battle = Driver.battle("combat", 139);
    Driver.waitFor("the shells to land", () -> battle.shells.size() == 0);
    Driver.pause();
    me = battle.mainTank;
    // Element 1 of tanks is the opponent. The same index gives the computer's tank in the other
    // battle tests.
    other = (Enemy) battle.tanks.elementAt(1);
  }

  @Before
  public void fresh() {
    // 50 lets a plain 25-point shot leave 25, and a second shot reach 0.
    me.health = other.health = 50;
    me.gold = other.gold = 0;
    me.power = 0;
    // A shell left in pendingShells by another test would otherwise be collected by a shot at its
    // spot.
    battle.pendingShells.removeAllElements();
    battle.wind = 0;
  }

  /**
   * Building a shot queues it. It joins activeEntities and sprites only when applyPending runs, as
   * the queue test shows.
   */
  static Projectile shotAt(int x, int y) {
    return new Projectile(battle, battle.shotImages, 12, 0, me, x, y, 0, 0);
  }

  @Test
  public void aHitPaysTheShooterAndCostsTheTarget() {
    // Two pixels above the target counts as a hit. The target drops 50-25=25, the shooter gains
    // 25*2=50 gold and the target loses 25*1.
    assertTrue(shotAt(other.x, other.y - 2).checkHit());
    assertEquals(25, other.health);
    assertEquals(50, me.gold);
    assertEquals(-25, other.gold);
  }

  @Test
  public void aKillPaysTheBonus() {
    // The full 25 counts even though only 20 health was left. Health goes to -5 and gold is
    // 25*2+500=550.
    other.health = 20;
    assertTrue(shotAt(other.x, other.y - 2).checkHit());
    assertEquals(-5, other.health);
    assertEquals(50 + 500, me.gold);
  }

  @Test
  public void aSelfHitPaysNothingAndASelfKillCosts() {
    // The first self-hit pays nothing for damage dealt and costs -25 for damage taken. The second
    // takes health from 25 to 0, so gold ends at -25-25-400=-450.
    assertTrue(shotAt(me.x, me.y - 2).checkHit());
    assertEquals(-25, me.gold);
    assertTrue(shotAt(me.x, me.y - 2).checkHit());
    assertEquals(-50 - 400, me.gold);
  }

  @Test
  public void deadAndGoneTanksAreNotHit() {
    // Health 0, active false and a point 30 above the tank each miss, and health stays 50.
    other.health = 0;
    assertFalse(shotAt(other.x, other.y - 2).checkHit());
    other.health = 50;
    other.active = false;
    assertFalse(shotAt(other.x, other.y - 2).checkHit());
    other.active = true;
    assertFalse(shotAt(other.x, other.y - 30).checkHit());
    assertEquals(50, other.health);
  }

  @Test
  public void aShotCollectsALandedShell() {
    int[] powers = {1, 2, 3, 4};
    for (int kind = 0; kind < 4; kind++) {
      // Each pass queues a landed shell at (90, 20) with power kind 0 to 3. A shot there collects
      // it, sets me.power to kind+1, empties pendingShells and changes no gold or health.
      Projectile shell = new Projectile(battle, battle.powerupImages, 25, 90, 20, 1);
      shell.power = kind;
      battle.pendingShells.addElement(shell);
      assertTrue(shotAt(90, 20).checkHit());
      assertEquals(powers[kind], me.power);
      assertEquals(0, battle.pendingShells.size());
    }
    assertEquals(0, me.gold);
    assertEquals(50, other.health);
  }

  @Test
  public void everyQueuedEntityJoinsAndLeavesTheSceneAtOnce() {
    Projectile a = shotAt(90, 20);
    Projectile b = shotAt(90, 20);
    battle.applyPending();
    assertTrue(SceneManager.activeEntities.contains(a) && SceneManager.activeEntities.contains(b));
    assertTrue(GameCanvas.sprites.contains(a) && GameCanvas.sprites.contains(b));
    battle.queueRemove(a);
    battle.queueRemove(b);
    battle.applyPending();
    assertFalse(SceneManager.activeEntities.contains(a) || SceneManager.activeEntities.contains(b));
    assertFalse(GameCanvas.sprites.contains(a) || GameCanvas.sprites.contains(b));
  }

  @Test
  public void healAndGoldShellsAddTheirAmounts() {
    // Health goes from 40 to 50 rather than 70, and gold from 0 to 100.
    Projectile.healAmount = 30;
    Projectile.goldBonus = 100;
    me.health = 40;
    me.collectPowerup(4);
    assertEquals(50, me.health);
    me.collectPowerup(5);
    assertEquals(100, me.gold);
  }

  @Test
  public void aShotIntoTheGroundMakesACrater() {
    // Starting 10 above the ground with velocity 20 in fixed point, one update stops the shot at
    // the ground at x 90. The pixel there is cleared, and the ground height at 90 grows, while
    // neither tank is hurt.
    int ground = battle.landscape.groundHeightAt(90);
    Projectile shot = shotAt(90, ground - 10);
    shot.velocity = 20 << Entity.fixedShift;
    shot.update(0);
    assertEquals(90, shot.x);
    assertEquals(ground, shot.y);
    assertFalse(battle.landscape.getPixel(90, ground));
    assertTrue(battle.landscape.groundHeightAt(90) > ground);
    assertEquals(50, me.health);
    assertEquals(50, other.health);
  }
}
