/*
 * Tests GameCanvas.wrapText with the splash screen's font once the game has started. It covers
 * short text, breaking at spaces, newlines, a word wider than the line and ideographs. The
 * multi-line cases rejoin the lines to show that no text is lost or added.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas.wrapText: lines break at spaces and newlines and fit the width; long words are cut. */
public class WrapTextTest {
  static Font font;

  @BeforeClass
  public static void start() throws Exception {
    Driver.start("wrap");
    font = SplashScreen.font;
  }

  @Test
  public void shortTextStaysOneLine() {
    assertArrayEquals(new String[] {"Press any key"}, GameCanvas.wrapText("Press any key", 176, font));
  }

  @Test
  public void longTextBreaksAtSpacesIntoLinesThatFit() {
    String text = "The last tank standing wins the round and takes the gold of all the others";
    // A width two pixels over the first four words forces the text onto more than two lines.
    int width = font.stringWidth("The last tank standing") + 2;
    String[] lines = GameCanvas.wrapText(text, width, font);
    assertTrue(lines.length > 2);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
      // Lines are rejoined with single spaces, so each break must drop exactly one space.
      joined.append(i == 0 ? "" : " ").append(lines[i]);
      if (i < lines.length - 1) {
        // No line could have taken the next word too.
        String next = lines[i + 1].split(" ")[0];
        // The fill must be greedy: adding the next line's first word has to overflow the width, or
        // the break came too early.
        assertTrue(font.stringWidth(lines[i] + " " + next) > width);
      }
    }
    assertEquals(text, joined.toString());
  }

  @Test
  public void aNewlineBreaksTheLine() {
    assertArrayEquals(new String[] {"one", "two words"}, GameCanvas.wrapText("one\ntwo words", 176, font));
  }

  @Test
  public void aWordWiderThanTheLineIsCut() {
    String word = "Aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    int width = font.stringWidth("Aaaaaaaaaa");
    String[] lines = GameCanvas.wrapText(word, width, font);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      assertTrue(font.stringWidth(lines[i]) <= width);
      joined.append(lines[i]);
    }
    // The pieces are joined with no separator, so cutting the word must keep every character.
    assertEquals(word, joined.toString());
  }

  @Test
  public void wideCharactersBreakAnywhere() {
    String text = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07\u4e08\u4e09";
    // With a width of four ideographs, ten of them with no spaces must still split into three or
    // more lines, breaking between characters.
    int width = font.stringWidth(text.substring(0, 4));
    String[] lines = GameCanvas.wrapText(text, width, font);
    assertEquals(text, String.join("", lines));
    assertTrue(lines.length >= 3);
  }
}
