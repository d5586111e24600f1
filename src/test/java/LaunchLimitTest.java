import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Job 2: with Macrospace-Max-Launches in the JAD the launches are counted in RMS, the title counts
 * those left, the online item shows the T145 form, and once they are used up the T143 form exits.
 */
public class LaunchLimitTest {
  @Test
  public void launchesAreCountedUntilTheLimitFormExits() throws Exception {
    Driver.toGameMenu("launches", "Macrospace-Max-Launches: 2");
    assertFalse(MainMidlet.trialMode);
    assertEquals(1, MainMidlet.maxLaunches - MainMidlet.launchCount - 1);
    Driver.select(GameCanvas.gameMenu, Entity.getText(136));
    Driver.waitFor("the no-connection form", () -> Driver.current() == GameCanvas.noConnectionForm);
    assertEquals(Entity.getText(145), GameCanvas.noConnectionForm.getTitle());

    Driver.restart();
    Driver.waitFor("the title", () -> SceneManager.canvas.scene instanceof SplashScreen);
    assertEquals(0, MainMidlet.maxLaunches - MainMidlet.launchCount - 1);

    GameCanvas canvas = SceneManager.canvas;
    Driver.restart();
    assertEquals(canvas, SceneManager.canvas);
    Form limit = (Form) Driver.current();
    assertEquals(Entity.getText(143), limit.getTitle());
    assertEquals(Entity.getText(144), ((StringItem) limit.get(0)).getText());
    Driver.command(MainMidlet.instance.exitCommand);
    assertNull(MainMidlet.instance);

    Driver.restart();
    assertEquals(Entity.getText(143), Driver.current().getTitle());
  }
}
