/*
 * Starts a mode-138 battle whose second tank is named text 141. Key 2 must turn only the active
 * tank's gun. After key 5, the test waits until the second tank is both active and mainTank, and
 * key 2 must then move that tank's gun instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 4: two players on one device; each steers the tank whose turn it is. */
public class TwoPlayerTest {
  @Test
  public void eachPlayerSteersTheTankWhoseTurnItIs() throws Exception {
    BattleScreen battle = Driver.battle("twoplayers", 138);
    Enemy first = (Enemy) battle.tanks.elementAt(0);
    Enemy second = (Enemy) battle.tanks.elementAt(1);
    assertEquals(Entity.getText(141), second.name);
    Driver.waitFor("the shells to land", () -> battle.shells.size() == 0);
    assertEquals(first, battle.activeTank);

    int firstAngle = first.angle;
    int angle = second.angle;
    Driver.key('2');
    assertNotEquals(firstAngle, first.angle);
    Driver.key('5');
    Driver.waitFor("the second player's turn", () -> battle.activeTank == second && battle.mainTank == second);
    assertEquals(angle, second.angle);
    Driver.waitFor("the shells to land", () -> battle.shells.size() == 0);
    Driver.key('2');
    assertNotEquals(angle, second.angle);
  }
}
