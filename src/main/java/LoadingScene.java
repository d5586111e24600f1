/*
 * A transitional scene that shows a loading message, an optional help image and an animated
 * hourglass, then builds the next scene on a worker thread. update drives it from the canvas: its
 * first call loads the help image, its second starts run, and each call advances the hourglass and
 * forces a repaint. run picks the next screen from kind, invalid and the battle settings given to
 * the constructors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScene extends SceneManager implements Runnable {
  public long seed;
  public int players;
  public int tankCount;
  public int level;
  public int startIndex;
  public int mainIndex;
  public int kind = 0;
  public int frameIndex = 0;
  public int repaintCount = 0;
  public boolean invalid;
  public boolean firstPaint = true;
  public boolean needsDraw = true;
  public boolean loaded = false;
  public boolean ready = true;
  public boolean startGame = true;
  public Image helpImage;

  /**
   * Only codes 10 and 11 are accepted; any other code marks the scene invalid, which sends run to
   * SplashScreen(1).
   */
  public LoadingScene(int i) {
    canvas.clearForms();
    if (i == 10 || i == 11) {
      this.kind = i;
    } else {
      this.invalid = true;
    }
  }

  /**
   * Carries the settings that run passes on to the BattleScreen constructor.
   */
  public LoadingScene(int players, int tankCount, long seed, int level, int startIndex, int mainIndex) {
    canvas.clearForms();
    this.players = players;
    this.tankCount = tankCount;
    this.seed = seed;
    this.level = level;
    this.startIndex = startIndex;
    this.mainIndex = mainIndex;
  }

  @Override
  public void update() {
    BattleScreen.loading = false;
    this.repaintCount++;
    // The loading work starts on the second call, after the first frame has been shown.
    if (this.repaintCount == 2) {
      new Thread(this).start();
    }
    // The help image is only loaded when loading a battle; if loading it fails, loaded stays false
    // until the next call reaches the else branch.
    if (this.repaintCount == 1 && this.kind != 10 && this.kind != 11) {
      try {
        MainMidlet.openResource("/resource1.pak");
        byte[] readResource = MainMidlet.readResource("help.png");
        this.helpImage = Image.createImage(readResource, 0, readResource.length);
        this.loaded = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      this.loaded = true;
    }
    // Cycles through the hourglass frames, wrapping at the array length.
    this.frameIndex = (this.frameIndex + 1) % GameCanvas.hourglassFrames.length;
    canvas.repaint();
    canvas.serviceRepaints();
  }

  @Override // java.lang.Runnable
  public void run() {
    MusicPlayer.stopPlayback();
    if (this.invalid) {
      try {
        canvas.scene = new SplashScreen(1);
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
    // Kind 10 waits for the HTTP worker, ignoring any failure, before showing the splash screen.
    if (this.kind == 10) {
      try {
        HttpWorker.instance.waitForWorker();
      } catch (Exception e2) {
      }
      canvas.scene = new SplashScreen("", 10);
      return;
    }
    if (this.kind != 11) {
      // startGame lets only one BattleScreen be built, even if run is entered again.
      if (this.startGame) {
        try {
          HttpWorker.instance.waitForWorker();
          System.gc();
        } catch (Exception e3) {
          e3.printStackTrace();
        }
        this.startGame = false;
        canvas.scene = new BattleScreen(this.players, this.tankCount, this.seed, this.level, this.startIndex, this.mainIndex);
        return;
      }
      return;
    }
    try {
      canvas.scene = new SplashScreen(0);
    } catch (Exception e4) {
      e4.printStackTrace();
    }
  }

  @Override
  public void paint(Graphics graphics) {
    if (this.loaded && this.needsDraw) {
      this.needsDraw = true;
      // The message is drawn on the first paint and on every paint of an invalid scene; later
      // paints redraw only the hourglass over it.
      if (this.firstPaint || this.invalid) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(BattleScreen.font);
        graphics.setColor(16777215);
        graphics.drawString(Entity.getText(19), GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - BattleScreen.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      }
      if (!this.invalid && this.firstPaint && this.kind != 10 && this.kind != 11) {
        this.firstPaint = false;
        try {
          if (this.helpImage != null) {
            graphics.drawImage(this.helpImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          }
          // Dropped after one draw so the image can be reclaimed.
          this.helpImage = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Clipped to a 16-pixel square in the top-right corner so only the hourglass area changes.
      graphics.setClip(GameCanvas.screenWidth - GameCanvas.hourglassFrames[this.frameIndex].width, 0, 16, 16);
      GameCanvas.hourglassFrames[this.frameIndex].draw(graphics, GameCanvas.screenWidth - GameCanvas.hourglassFrames[this.frameIndex].width, 0);
    }
  }
}
