/*
 * Checks the terrain on its own Landscape objects: one bit per pixel in pixelMask, ground in every
 * column down to the bottom row, heights clamped at the edges, and the square a crater clears. One
 * battle is started and paused for the whole class, so its tanks stay still while their positions
 * are checked against a new landscape.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The terrain's solidity mask, its ground height and craters. */
public class TerrainTest {
  static BattleScreen battle;

  @BeforeClass
  public static void stoppedBattle() throws Exception {
    battle = Driver.battle("terrain", 139);
    Driver.pause();
  }

  @Test
  public void theMaskHoldsOneBitAPixel() {
    Landscape land = new Landscape();
    land.pixelMask[5] = 0;
    land.setPixel(5, 1, true);
    // Setting (5, 1) in a cleared word gives exactly 1 << 25, and clearing it gives 0 again, so
    // only that one bit is touched.
    assertEquals(1 << 25, land.pixelMask[5]);
    assertTrue(land.getPixel(5, 1));
    assertFalse(land.getPixel(4, 1));
    assertFalse(land.getPixel(5, 0));
    land.setPixel(5, 1, false);
    assertEquals(0, land.pixelMask[5]);
  }

  @Test
  public void everyColumnHasGroundAndTanksStandOnIt() {
    // A new landscape puts the tanks on its ground.
    Landscape land = new Landscape();
    for (int x = 0; x < Landscape.screenWidth; x++) {
      assertTrue(land.groundHeightAt(x) <= Landscape.screenHeight - Landscape.minTerrainY);
      assertTrue(land.getPixel(x, Landscape.screenHeight - 1));
    }
    for (int i = 0; i < battle.tanks.size(); i++) {
      Enemy tank = (Enemy) battle.tanks.elementAt(i);
      assertTrue(land.getPixel(tank.x, tank.y));
    }
    // Columns left of 0 take column 0's height, and columns past 179 take column 179's height.
    assertEquals(land.groundHeightAt(0), land.groundHeightAt(-20));
    assertEquals(land.groundHeightAt(179), land.groundHeightAt(500));
  }

  @Test
  public void aCraterClearsASquareThreeQuartersOfItsSize() {
    Landscape ground = new Landscape();
    for (int x = 40; x < 80; x++) {
      for (int y = 60; y < 100; y++) {
        ground.setPixel(x, y, true);
      }
    }
    ground.drawCrater(60, 80, 20);
    for (int x = 40; x < 80; x++) {
      for (int y = 60; y < 100; y++) {
        // A crater of size 20 at (60, 80) clears x and y from 53 to 66, a 14-pixel square. The
        // rest of the filled 40 by 40 block stays set.
        boolean inside = x >= 53 && x <= 66 && y >= 73 && y <= 86;
        assertEquals(x + "," + y, !inside, ground.getPixel(x, y));
      }
    }
  }
}
