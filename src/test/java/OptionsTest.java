import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: music looping and e-mail turned off in the options stay off after a restart. */
public class OptionsTest {
  @Test
  public void optionsSurviveARestart() throws Exception {
    Driver.toGameMenu("options");
    assertTrue(MusicPlayer.loopEnabled && GameCanvas.emailEnabled);
    Driver.select(GameCanvas.gameMenu, Entity.getText(6));
    Driver.select(GameCanvas.optionList, Entity.getText(7));
    Driver.select(GameCanvas.toggleList, Entity.getText(11));
    Driver.select(GameCanvas.optionList, Entity.getText(53));
    Driver.select(GameCanvas.toggleList, Entity.getText(11));
    Driver.waitFor("the options", () -> Driver.current() == GameCanvas.optionList);
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the game menu", () -> Driver.current() == GameCanvas.gameMenu);

    // The same JVM runs the game again, so the flags are set back to see them read from RMS.
    GameCanvas.emailEnabled = MusicPlayer.loopEnabled = true;
    Driver.restart();
    assertFalse(MusicPlayer.loopEnabled);
    assertFalse(GameCanvas.emailEnabled);
    Driver.titleToGameMenu();
    Driver.select(GameCanvas.gameMenu, Entity.getText(6));
    Driver.select(GameCanvas.optionList, Entity.getText(53));
    Driver.waitFor("the e-mail setting", () -> Driver.current() == GameCanvas.toggleList);
    assertEquals(Entity.getText(11), GameCanvas.toggleList.getString(GameCanvas.toggleList.getSelectedIndex()));
  }
}
