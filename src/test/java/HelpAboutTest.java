/*
 * Opens help from the game menu's T94: its two StringItems hold T95 and T97. About, at T14, shows
 * T15 formatted with 1.0.0 from Driver.start's MIDlet-Version line. Its second item is the extra
 * JAD line's value after a newline. Back returns to the game menu each time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 7: help shows T95 and T97; about shows T15 with the JAD's MIDlet-Version and the extra line. */
public class HelpAboutTest {
  @Test
  public void helpAndAbout() throws Exception {
    // The extra JAD line is written after the MIDlet-Version line that Driver.start always writes.
    Driver.toGameMenu("helpabout", "Macrospace-About-Extra: Extra line");
    Driver.select(GameCanvas.gameMenu, Entity.getText(94));
    Driver.waitFor("the help", () -> Driver.current() == GameCanvas.helpForm);
    assertEquals(Entity.getText(95), ((StringItem) GameCanvas.helpForm.get(0)).getText());
    assertEquals(Entity.getText(97), ((StringItem) GameCanvas.helpForm.get(1)).getText());
    Driver.command(GameCanvas.backCommand);
    Driver.select(GameCanvas.gameMenu, Entity.getText(14));
    Driver.waitFor("the about form", () -> Driver.current() == GameCanvas.aboutForm);
    assertEquals(Entity.formatText(15, new String[] {"1.0.0"}), ((StringItem) GameCanvas.aboutForm.get(0)).getText());
    assertEquals("\nExtra line", ((StringItem) GameCanvas.aboutForm.get(1)).getText());
    Driver.command(GameCanvas.backCommand);
    Driver.waitFor("the game menu", () -> Driver.current() == GameCanvas.gameMenu);
  }
}
