/*
 * Drives the battle's keys through Driver and the emulator's display, waiting on the game's own
 * fields after each step. Key 21 opens the game menu and Back returns to the battle. While * is
 * held, battle.pausing is set until the release. While # is held, BattleScreen.fireHeld is set.
 * Key 1 pans panX to 30 or more, and it returns to 0 on release; key 3 pans to -30 or less. The
 * battle must still be running with no overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the keys in battle: left soft key, *, # and the pan keys 1 and 3. */
public class BattleKeysTest {
  @Test
  public void softKeyStarHashAndPanKeys() throws Exception {
    BattleScreen battle = Driver.battle("keys", 139);
    Driver.key(21);
    Driver.waitFor("the game menu", () -> Driver.current() == GameCanvas.gameMenu);
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the battle", () -> Driver.current() == SceneManager.canvas);

    // Presses and releases go straight to the display rather than through Driver.hold, because
    // each effect has to be seen while the key is still down.
    Driver.display().keyPressed('*');
    Driver.waitFor("the score overlay", () -> battle.pausing);
    Driver.display().keyReleased('*');
    Driver.waitFor("the overlay to go", () -> !battle.pausing);

    Driver.display().keyPressed('#');
    Driver.waitFor("the names", () -> BattleScreen.fireHeld);
    Driver.display().keyReleased('#');
    Driver.waitFor("the names to go", () -> !BattleScreen.fireHeld);

    Driver.display().keyPressed('1');
    Driver.waitFor("the view to pan", () -> battle.panX >= 30);
    Driver.display().keyReleased('1');
    Driver.waitFor("the view to come back", () -> battle.panX == 0);
    Driver.display().keyPressed('3');
    Driver.waitFor("the view to pan the other way", () -> battle.panX <= -30);
    Driver.display().keyReleased('3');
    // The battle may pass from state 2 to 7 while the keys are tested, and either state passes.
    assertTrue(battle.state == 2 || battle.state == 7);
    assertFalse(battle.pausing);
    assertEquals(SceneManager.canvas, Driver.current());
  }
}
