/*
 * Game objects drawn from sprite frames, sharing one scene manager, canvas and random source, plus
 * a static text table. loadTexts fills the table that getText and formatText index into. Each
 * entity built with frames is queued into its scene manager, which adds it to the live list later;
 * subclasses override update, draw and getKind, while overlaps and findNearestActive compare
 * screen positions.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Entity {
  public static Entity instance;
  public static String[] texts;
  // Number of fractional bits in fixed-point values.
  public static int fixedShift = 10;
  /**
   * Half of one fixed-point unit, 512 with 10 fractional bits.
   */
  public static int fixedHalf;
  public static final Random random;
  public static SceneManager scene;
  public static GameCanvas canvas;
  public int speed;
  public int velocity;
  public SpriteImage[] frames;
  public int frameCount;
  public int currentFrame;
  public int x;
  public int y;
  public int targetY;
  public int targetX;
  public int offsetX;
  public int offsetY;
  public int layer;
  public int width;
  public int height;
  public int sequenceStep;
  public int sequence;
  public int inset = 0;
  public boolean active = true;
  public long startTime;
  public long frameInterval;
  public int fixedX;
  public int fixedY;

  /**
   * Reads an int count, then that many UTF strings, and returns the count; the throwaway Entity
   * sets instance so its class can open the resource.
   */
  public static int loadTexts(String str) throws Exception {
    new Entity();
    texts = null;
    InputStream resourceAsStream = instance.getClass().getResourceAsStream(str);
    DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
    texts = new String[dataInputStream.readInt()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = dataInputStream.readUTF();
    }
    dataInputStream.close();
    return texts.length;
  }

  /**
   * Indices at or past the end give a placeholder string rather than throwing.
   */
  public static String getText(int i) {
    return i < texts.length ? texts[i] : new StringBuffer().append("No text: ").append(i).toString();
  }

  /**
   * Each argument fills the next "%U", so "%U of %U" with {"3", "5"} becomes "3 of 5"; spare
   * arguments are ignored.
   */
  public static String formatText(int i, String[] strArr) {
    String str = new String(getText(i));
    if (strArr.length == 1) {
      str = replaceFirst(str, "%U", strArr[0]);
    } else {
      for (int i2 = 0; i2 < strArr.length; i2++) {
        str = replaceFirst(str, "%U", strArr[i2]);
      }
    }
    return str;
  }

  public static String replaceFirst(String str, String str2, String str3) {
    String str4;
    int indexOf = str.indexOf(str2);
    if (indexOf != -1) {
      str4 = new StringBuffer().append(str.substring(0, indexOf)).append(str3).append(str.substring(indexOf + str2.length())).toString();
    } else {
      str4 = str;
    }
    return str4;
  }

  public Entity() {
    instance = this;
  }

  /**
   * The entity is only queued here and becomes active when the scene applies pending changes. Its
   * size comes from the first frame.
   */
  public Entity(SceneManager sceneManager, SpriteImage[] spriteImageArr, int layer) {
    this.frames = spriteImageArr;
    this.layer = layer;
    this.currentFrame = 0;
    scene = sceneManager;
    sceneManager.queueAdd(this);
    if (spriteImageArr == null || spriteImageArr[0] == null) {
      return;
    }
    this.frameCount = spriteImageArr.length;
    this.width = spriteImageArr[0].width;
    this.height = spriteImageArr[0].height;
  }

  public int getKind() {
    return 0;
  }

  public void update(int i) {
  }

  public void draw(Graphics graphics, int i, int i2) {
    this.frames[this.currentFrame].draw(graphics, this.x + this.offsetX + i, this.y + this.offsetY + i2);
  }

  /**
   * Keeps the running smallest horizontal distance, so it returns the nearest active tank, with
   * ties going to the later one, or null when none is within 1000 pixels.
   */
  public Entity findNearestActive() {
    Entity entity = null;
    int i = 1000;
    for (int i2 = 0; i2 < BattleScreen.current.tanks.size(); i2++) {
      Enemy enemy = (Enemy) BattleScreen.current.tanks.elementAt(i2);
      if (enemy.active) {
        i = Math.min(i, Math.abs(enemy.x - this.x));
        if (Math.abs(enemy.x - this.x) <= i) {
          entity = enemy;
        }
      }
    }
    return entity;
  }

  /**
   * Each box shrinks by its own inset on all sides, and edges must cross strictly: boxes at x 0
   * and x 10, both of width 10, only touch.
   */
  public boolean overlaps(Entity entity) {
    int top = (this.y + this.offsetY) + this.inset;
    int bottom = ((this.y + this.height) + this.offsetY) - this.inset;
    int left = (this.x + this.offsetX) + this.inset;
    int right = ((this.x + this.width) + this.offsetX) - this.inset;
    return left < ((entity.x + entity.width) + entity.offsetX) - entity.inset && right > (entity.x + entity.offsetX) + entity.inset && top < ((entity.y + entity.height) + entity.offsetY) - entity.inset && bottom > (entity.y + entity.offsetY) + entity.inset;
  }

  static {
    fixedHalf = (1 << fixedShift) / 2;
    random = new Random(System.currentTimeMillis());
  }
}
