import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each key owns one bit of the key state, set on its press and cleared on its release alone. */
public class KeysTest {
  @Test
  public void eachKeySetsAndClearsItsOwnBit() throws Exception {
    Driver.battle("keybits", 139);
    GameCanvas canvas = SceneManager.canvas;
    int[][] keys = {{'2', 2}, {'8', 4}, {'4', 8}, {'6', 16}, {'5', 32}, {22, 128}, {'1', 256}, {'3', 512},
        {'7', 1024}, {'9', 2048}, {'*', 4096}, {'0', 8192}, {'#', 16384}};
    canvas.keyPressed('#');
    for (int i = 0; i < keys.length - 1; i++) {
      canvas.keyPressed(keys[i][0]);
      assertEquals(keys[i][1] | 16384, canvas.keyState);
      canvas.keyReleased(keys[i][0]);
      assertEquals(16384, canvas.keyState);
    }
    canvas.keyReleased('#');
    assertEquals(0, canvas.keyState);
  }
}
