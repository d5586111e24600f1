/*
 * Builds a random terrain strip as an off-screen image plus a one-bit-per-pixel solidity mask, and
 * lets explosions cut craters into both. generateTerrain picks random heights and refines them
 * with midpointDisplace. It then paints ground columns from the current battle's images while
 * marking them solid, drops every tank onto the surface and scatters trees. groundHeightAt and
 * getPixel read the mask, so the image and mask must be changed together; paintAt blits the
 * finished buffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Landscape {
  public Image buffer;
  public Graphics bufferGraphics;
  public int groundColor;
  // One bit per pixel, set where the ground is solid.
  public int[] pixelMask;
  public static int screenWidth = 180;
  public static int screenHeight = 104;
  public static int pointCount = 6;
  public static int maxTerrainY;
  public static int minTerrainY;
  public static int lineWidth;
  public static int maxGap;
  public static int minGap;
  public static int minSeparation;
  public static int defaultColor;
  public static int[] palette;
  public static byte[][] stamp;
  public static int paintOffsetX;
  public static int paintOffsetY;

  public Landscape() {
    this.groundColor = defaultColor;
    this.buffer = Image.createImage(screenWidth, screenHeight);
    this.bufferGraphics = this.buffer.getGraphics();
    // 180 by 104 pixels is 18720 bits, stored in 585 ints.
    this.pixelMask = new int[screenWidth * screenHeight / 32];
    generateTerrain();
  }

  public void generateTerrain() {
    Vector vector = new Vector(pointCount);
    for (int i = 0; i < pointCount; i++) {
      // Start heights fall in [minTerrainY, maxTerrainY), that is 10 to 79.
      vector.addElement(new Integer(Math.abs(BattleScreen.random.nextInt()) % (maxTerrainY - minTerrainY) + minTerrainY));
    }
    // Two passes turn 6 points into 10 and then 18.
    Vector midpointDisplace = midpointDisplace(midpointDisplace(vector, 5), 5);
    this.bufferGraphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
    this.bufferGraphics.setColor(this.groundColor);
    this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    this.bufferGraphics.setColor(0);
    // With 18 points there are 17 segments: 180 / 17 gives 10, and half of the 10 leftover pixels
    // makes each segment 15 wide, with columns stopping at the screen edge.
    int i3 = screenWidth / (midpointDisplace.size() - 1);
    int size = i3 + ((screenWidth - (midpointDisplace.size() - 1) * i3) / 2);
    int segmentStart = 0;
    int segmentEnd = size;
    // Each segment is filled column by column, interpolating the height in fixed point.
    for (int i24 = 0; i24 < midpointDisplace.size() - 1; i24++) {
      int intValue = ((Integer) midpointDisplace.elementAt(i24)).intValue() << Entity.fixedShift;
      int intValue2 = ((Integer) midpointDisplace.elementAt(i24 + 1)).intValue() << Entity.fixedShift;
      int heightFixed = intValue;
      int column = segmentStart;
      int step = 0;
      // Step is the per-column height change in fixed point, taken from GameCanvas.scaleQuotient
      // of the height gap and the segment width. It is negated when the next point is lower, and
      // stays 0 when both ends are equal.
      if (intValue2 != intValue) {
        step = GameCanvas.scaleQuotient(Math.abs(intValue - intValue2), size << Entity.fixedShift);
        if (intValue2 < intValue) {
          step = -step;
        }
      }
      while (column < segmentEnd && column != screenWidth) {
        int i34 = heightFixed >> Entity.fixedShift;
        // Marks the column solid from its surface down to the bottom row.
        for (int i35 = screenHeight - i34; i35 < screenHeight; i35++) {
          setPixel(Math.min(screenWidth - 1, Math.max(0, column)), Math.min(screenHeight - 1, Math.max(0, i35)), true);
        }
        // Clipping to one column lets the tiled ground and top images cover only the filled part.
        this.bufferGraphics.setClip(column, screenHeight - i34, 1, i34);
        for (int i36 = 0; i36 < (i34 / BattleScreen.current.groundImage.height) + 1; i36++) {
          BattleScreen.current.groundImage.draw(this.bufferGraphics, column - (column % BattleScreen.current.groundImage.width), (screenHeight - i34) + (i36 * BattleScreen.current.groundImage.height));
        }
        BattleScreen.current.topImage.draw(this.bufferGraphics, column - (column % BattleScreen.current.topImage.width), screenHeight - i34);
        column++;
        heightFixed += step;
      }
      segmentStart += size;
      segmentEnd += size;
    }
    this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Tanks are set on the surface before trees are added, so they rest on the ground and not on
    // trees.
    for (int i37 = 0; i37 < BattleScreen.current.tanks.size(); i37++) {
      Enemy enemy = (Enemy) BattleScreen.current.tanks.elementAt(i37);
      enemy.y = groundHeightAt(enemy.x);
    }
    // Trees are placed at random gaps, kept clear of the tanks.
    int i38 = 0;
    placeTree:
    while (true) {
      i38 += Math.abs(BattleScreen.random.nextInt() % (maxGap - minGap)) + minGap;
      for (int i39 = 0; i39 < BattleScreen.current.tanks.size(); i39++) {
        Enemy enemy = (Enemy) BattleScreen.current.tanks.elementAt(i39);
        // A spot too close to any tank is skipped by adding another gap, so trees move right until
        // they are clear.
        if (Math.abs((i38 - (BattleScreen.current.treeImage.width / 2)) - enemy.x) <= minSeparation) {
          continue placeTree;
        }
      }
      if (i38 >= screenWidth) {
        return;
      }
      // The tree sinks 5 pixels into the ground, and the stamp then marks its shape solid in the
      // mask.
      int groundHeightAt = (groundHeightAt(i38) - BattleScreen.current.treeImage.height) + 5;
      BattleScreen.current.treeImage.draw(this.bufferGraphics, i38 - (BattleScreen.current.treeImage.width / 2), groundHeightAt);
      for (int i40 = 0; i40 < stamp[0].length; i40++) {
        for (int i41 = 0; i41 < stamp.length; i41++) {
          if (stamp[i41][i40] == 1) {
            setPixel(Math.min(screenWidth - 1, Math.max(0, i40 + i38 - (BattleScreen.current.treeImage.width / 2))), Math.min(screenHeight - 1, Math.max(0, i41 + groundHeightAt)), true);
          }
        }
      }
    }
  }

  /**
   * Pixel (x, y) is bit x + y*180, so (5, 1) is bit 185: word 5, bit 25. The bit is cleared first
   * and set again only when z is true.
   */
  public void setPixel(int i, int i2, boolean z) {
    int i3 = (i + (i2 * screenWidth)) / 32;
    int i4 = (i + (i2 * screenWidth)) % 32;
    int[] iArr = this.pixelMask;
    iArr[i3] = iArr[i3] & (~(1 << i4));
    if (z) {
      int[] iArr2 = this.pixelMask;
      iArr2[i3] = iArr2[i3] | (1 << i4);
    }
  }

  public boolean getPixel(int i, int i2) {
    int i3 = (i + (i2 * screenWidth)) / 32;
    int i4 = (i + (i2 * screenWidth)) % 32;
    return (this.pixelMask[i3] & (1 << i4)) != 0;
  }

  /**
   * Scans down the clamped column and returns the first solid row, or screenHeight when the column
   * is empty.
   */
  public int groundHeightAt(int i) {
    for (int i2 = 0; i2 < screenHeight; i2++) {
      if (getPixel(Math.min(screenWidth - 1, Math.max(0, i)), i2)) {
        return i2;
      }
    }
    return screenHeight;
  }

  /**
   * Paints a disc of diameter i3 in groundColor, the color that fills the empty buffer, and clears
   * a smaller square from the mask: i3 of 20 gives side 15, offsets -7 to 6.
   */
  public void drawCrater(int i, int i2, int i3) {
    this.bufferGraphics.setColor(this.groundColor);
    this.bufferGraphics.fillArc(i - (i3 / 2), i2 - (i3 / 2), i3, i3, 0, 360);
    int i4 = i3 - (i3 / 4);
    for (int i5 = -(i4 / 2); i5 < i4 / 2; i5++) {
      for (int i6 = -(i4 / 2); i6 < i4 / 2; i6++) {
        setPixel(Math.min(screenWidth - 1, Math.max(0, i + i5)), Math.min(screenHeight - 1, Math.max(0, i2 + i6)), false);
      }
    }
  }

  /**
   * Emits each point followed by the mean of it and the next, plus or minus i at random and kept
   * at least minTerrainY; n points give 2(n-1).
   */
  public Vector midpointDisplace(Vector vector, int i) {
    Vector vector2 = new Vector(vector.size() * 2);
    for (int i2 = 0; i2 < vector.size() - 1; i2++) {
      int intValue = ((Integer) vector.elementAt(i2)).intValue();
      int intValue2 = ((Integer) vector.elementAt(i2 + 1)).intValue();
      boolean z = Math.abs(BattleScreen.random.nextInt()) % 2 == 0;
      int max = Math.max(minTerrainY, ((intValue + intValue2) / 2) + (z ? i : -i));
      vector2.addElement(new Integer(intValue));
      vector2.addElement(new Integer(max));
    }
    return vector2;
  }

  public void paintAt(Graphics graphics, int i, int i2) {
    graphics.drawImage(this.buffer, i, i2, Graphics.TOP | Graphics.LEFT);
  }

  static {
    maxTerrainY = screenHeight - 24;
    minTerrainY = 10;
    lineWidth = 2;
    maxGap = 35;
    minGap = 10;
    minSeparation = 15;
    defaultColor = 44783;
    palette = new int[]{44783, 8107514, 44783, 44783, 6096899};
  }
}
