import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point sine, cosine and scaling, in units of 1024. */
public class FixedPointTest {
  @BeforeClass
  public static void start() throws Exception {
    // GameCanvas's class loads with the game, from the texts and the host's lcdui classes.
    Driver.start("fixedpoint");
  }

  @Test
  public void sineAndCosineFollowTheCircle() {
    for (int a = 0; a < 720; a++) {
      assertEquals("sin " + a, Math.sin(Math.toRadians(a)) * 1024, GameCanvas.sinDegrees(a), 1.5);
      assertEquals("cos " + a, Math.cos(Math.toRadians(a)) * 1024, GameCanvas.cosDegrees(a), 1.5);
    }
  }

  @Test
  public void productsAndQuotientsKeepTheScale() {
    assertEquals(256, GameCanvas.scaleProduct(512, 512));
    assertEquals(3072, GameCanvas.scaleProduct(3 << 10, 1024));
    assertEquals(1000, GameCanvas.scaleQuotient(2000, 2048));
    assertEquals(2000, GameCanvas.scaleQuotient(2000, 1000));
    assertEquals(-2000, GameCanvas.scaleQuotient(2000, -1024));
    assertTrue(GameCanvas.scaleProduct(31, 1 << 20) == 0);
  }
}
