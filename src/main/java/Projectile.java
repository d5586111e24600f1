/*
 * Moves, draws and removes fired shots, falling power-ups, wind-driven sprites, particles,
 * explosions and text or score popups on the battle screen, choosing behaviour by kind and by
 * isDetached. Fired shots are detached: update hands them to updateFalling, which adds wind and
 * gravity, and then stepLine traces the path since the last tick and calls landAt on ground, and
 * checkHit tests resting power-ups and tanks. Each ending spawns a kind 7 explosion in the owner's
 * projectiles list, may pass BattleScreen.current.target on to it, and calls destroy, which sends
 * detached shots through detach.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A shot, effect or text popup whose behaviour is picked by kind. The position is held in fixed
 * point in fixedX and fixedY, and x and y are derived from them by shifting right by
 * Entity.fixedShift.
 */
public class Projectile extends Entity
{
  public int kind;
  /**
   * The constructor picks row 1 (four frames) for kind 2 and row 2 for kind 7, but update steps
   * through a row only for kind 2.
   */
  public static int[][] frameSequences = { { 0 }, { 0, 1, 2, 3 }, { 0, 1 } };
  public int launchSpeed;
  public int hitRadius;
  public static int healAmount = 50;
  public static int goldBonus = 100;
  /**
   * Receives gold, power-ups and spawned explosions from a fired shot, and for kind 5 holds the
   * popups list the popup leaves when it expires.
   */
  public Enemy owner;
  /**
   * The list an explosion removes itself from in destroy. It stays null unless a caller sets it
   * after construction.
   */
  public Vector ownerList;
  /**
   * Position at the end of the previous falling tick, where stepLine starts the next traced
   * segment.
   */
  public int lastX;
  public int lastY;
  /**
   * For kind 1, 0 while falling and 1 once the power-up rests on the ground.
   */
  public int state;
  /**
   * Set by the first landing or contact, so a shot lands, collects or damages at most once.
   */
  public boolean hasHit;
  /**
   * For kind 1, both the drawn frame index and the value passed to collectPowerup.
   */
  public int power;
  public boolean isDetached;
  public int launchAngle;
  public String label;
  public int damage;
  /**
   * Indexed by kind in both shot constructors, so it needs an entry for every kind that is fired.
   */
  public static int[] damageTable;
  public int amount;
  /**
   * For kind 6, baseX is the spawn column and swayVelocity is the change added to the horizontal
   * speed each tick.
   */
  public int baseX;
  public int swayVelocity;

  /**
   * Builds a non-detached object centred on its sprite, with a 200 ms frame step unless its kind
   * changes it.
   */
  public Projectile(SceneManager scene, SpriteImage[] images, int layer, int posX, int posY, int kind)
  {
    super(scene, images, layer);
    hasHit = false;
    owner = null;
    offsetX = -(width / 2);
    offsetY = -(height / 2);
    x = posX;
    y = posY;
    fixedX = (posX << Entity.fixedShift);
    fixedY = (posY << Entity.fixedShift);
    this.kind = kind;
    frameInterval = 200L;
    startTime = System.currentTimeMillis();
    // Kind 3 starts rising 3 pixels per tick. Kind 6 gets a sway of -99 to 99 and a fall speed of
    // 500 to 1499 fixed units, since the absolute remainder of 1000 runs from 0 to 999 before 500
    // is added.
    if (kind == 2)
      sequence = 1;
    else if (kind == 3)
      velocity = -(3 << Entity.fixedShift);
    else if (kind == 1)
      inset = 2;
    else if (kind == 6) {
      baseX = posX;
      swayVelocity = (Entity.random.nextInt() % 100);
      velocity = (Math.abs(Entity.random.nextInt() % 1000) + 500);
    } else if (kind == 7) {
      offsetX = -(width / 2);
      offsetY = -(height / 2);
      frameInterval = 300L;
      sequence = 2;
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Builds a detached shot at a given point with explicit horizontal and vertical speeds in fixed
   * units. Fragments from a split or landing use it.
   */
  public Projectile(SceneManager scene, SpriteImage[] images, int layer, int kind, Enemy shooter, int posX, int posY, int speedX, int speedYStart) {
    super(scene, images, layer);
    hasHit = false;
    isDetached = true;
    owner = shooter;
    offsetX = -(width / 2);
    offsetY = -(height / 2);
    this.kind = kind;
    x = posX;
    y = posY;
    lastX = posX;
    lastY = posY;
    fixedX = (posX << Entity.fixedShift);
    fixedY = (posY << Entity.fixedShift);
    speed = speedX;
    velocity = speedYStart;
    // hitRadius is the crater size in landAt, 24 for kind 3 and 12 for the rest. Clearing keyState
    // drops any key state held when the shot is made.
    damage = damageTable[kind];

    if (kind == 3)
      hitRadius = 24;
    else {
      hitRadius = 12;
    }
    SceneManager.canvas.keyState = 0;
  }

  /**
   * Builds a detached shot at the owner's firing point, aimed along the owner's current angle.
   */
  public Projectile(SceneManager scene, SpriteImage[] images, int layer, int kind, Enemy shooter, int launchSpeed, boolean primaryFlag, boolean secondaryFlag)
  {
    super(scene, images, layer);
    hasHit = false;
    isDetached = true;
    owner = shooter;
    offsetX = -(width / 2);
    offsetY = -(height / 2);
    this.kind = kind;
    x = owner.x + owner.offsetX + owner.originX + owner.dx;
    y = owner.y + owner.offsetY + owner.originY + owner.dy;
    lastX = x;
    lastY = y;
    fixedX = (x << Entity.fixedShift);
    fixedY = (y << Entity.fixedShift);
    this.launchSpeed = launchSpeed;
    launchAngle = owner.angle;
    speed = GameCanvas.scaleProduct(launchSpeed, GameCanvas.cosDegrees(launchAngle));
    // The sine is negated because screen y grows downward, so a shot aimed upward gets a negative
    // vertical speed.
    velocity = GameCanvas.scaleProduct(launchSpeed, -GameCanvas.sinDegrees(launchAngle));
    damage = damageTable[kind];

    if (kind == 3)
      hitRadius = 24;
    else {
      hitRadius = 12;
    }
    SceneManager.canvas.keyState = 0;
  }

  /**
   * Moves a non-detached object by its kind, refreshes x and y from fixed point, removes some
   * kinds that leave the screen, and steps the kind 2 animation.
   */
  public void update(int tick)
  {
    if (isDetached) {
      updateFalling(tick);
      return;
    }
    switch (kind) {
    case 0:
      fixedX += speed;
      fixedY += velocity;
      velocity += Entity.fixedHalf;
      break;
    case 2:
      // Kind 2 is shown only while a tank other than the main one is active with aiState 0 and no
      // shell is in flight.
      if ((BattleScreen.current.activeTank != BattleScreen.current.mainTank) && (BattleScreen.current.activeTank.aiState == 0) && (BattleScreen.current.shells.size() == 0))
      {
        active = true;
      } else {
        active = false;
      }
      break;
    case 3:
      fixedY += velocity;
      break;
    case 1:
      // A falling power-up moves from shells to pendingShells at the first solid pixel below the
      // top edge, where checkHit can find it. Then it stops, and the view target returns to the
      // active tank.
      currentFrame = power;

      if (state == 0) {
        if ((y > 0) && (BattleScreen.current.landscape.getPixel(x, y)))
        {
          BattleScreen.current.pendingShells.addElement(this);
          BattleScreen.current.shells.removeElement(this);
          velocity = 0;
          BattleScreen.current.target = BattleScreen.current.activeTank;
          state = 1;
        }
        fixedX += speed;
        fixedY += velocity;
      }

      break;
    case 4:
      // Kind 4 takes the current wind as its speed. For example, with a 240 pixel screen and a 20
      // pixel sprite, x above 260 jumps to -17 and x below -20 jumps to 243.
      speed = BattleScreen.current.wind;
      fixedX += speed;
      x = (fixedX >> Entity.fixedShift);
      y = (fixedY >> Entity.fixedShift);

      // wrap around the screen edges
      if (x - width > Landscape.screenWidth)
        x = (-width + 3);
      else if (x < -width)
        x = (Landscape.screenWidth + width - 3);
      fixedX = (x << Entity.fixedShift);
      fixedY = (y << Entity.fixedShift);

      break;
    case 5:
      if (System.currentTimeMillis() - startTime >= 1500L)
      {
        destroy();
        owner.popups.removeElement(this);
      }
      break;
    case 6:

      // A particle that touches ground has its fixedY reset to a large negative value, well above
      // the top, so it falls again. The clamping keeps getPixel inside the screen.
      if (BattleScreen.current.landscape.getPixel(Math.min(Landscape.screenWidth - 1, Math.max(0, x)), Math.min(Landscape.screenHeight - 1, Math.max(0, y))))
      {
        fixedY = (GameCanvas.canvasHeight * -1024);
      }

      speed += swayVelocity;
      fixedX += speed;
      fixedY += velocity;

      x = (fixedX >> Entity.fixedShift);
      y = (fixedY >> Entity.fixedShift);

      // Both tests compare against baseX + 10, so the sway changes direction around that column.
      if ((x > baseX + 10) && (swayVelocity > 0)) {
        swayVelocity = (-swayVelocity);
      }
      if ((x < baseX + 10) && (swayVelocity < 0)) {
        swayVelocity = (-swayVelocity);
      }
      break;
    case 7:
      // The explosion advances one frame every 300 ms and is destroyed once the frame index passes
      // the last frame.
      frameInterval = 300L;
      if (System.currentTimeMillis() - startTime >= frameInterval) {
        startTime = System.currentTimeMillis();
        currentFrame += 1;
      }
      if (currentFrame == frames.length)
        destroy();
      break;
    }
    // Only rising score popups end at the top edge, so shots may leave upward and come back down.
    x = (fixedX >> Entity.fixedShift);
    y = (fixedY >> Entity.fixedShift);

    if ((x < 0) || (y >= Landscape.screenHeight) || (x > Landscape.screenWidth) || (kind == 3 && y < 0)) {
      // Kinds 0 and 3 vanish off-screen. An off-screen power-up also leaves shells, and the view
      // returns to the active tank.
      switch (kind) {
      case 0:
      case 3:
        destroy();
        break;
      case 1:
        BattleScreen.current.shells.removeElement(this);
        BattleScreen.current.target = BattleScreen.current.activeTank;
        destroy();
      }
    }

    if ((kind == 2) && (System.currentTimeMillis() - startTime >= frameInterval))
    {
      // The mask keeps the counter non-negative, so the modulo always gives a valid index into the
      // chosen sequence.
      sequenceStep = (sequenceStep + 1 & 0xFFFF);
      currentFrame = frameSequences[sequence][sequenceStep % frameSequences[sequence].length];

      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Detached shots draw as a dot. Other kinds draw a sprite frame, text or a pixel block, offset
   * by the view, except kinds 2 and 5, which ignore the view.
   */
  public void draw(Graphics graphics, int viewX, int viewY) {
    if (isDetached) {
      drawDot(graphics, viewX, viewY);
      return;
    }

    if ((kind == 2) && (active)) {
      frames[currentFrame].draw(graphics, x + offsetX, y + offsetY);
    } else if (kind == 5) {
      graphics.setColor(0);
      // The black copy one pixel down and right acts as a shadow under the white text.
      graphics.drawString(label, GameCanvas.canvasWidth / 2 + 1, GameCanvas.canvasHeight / 2 + 1 + y, Graphics.BOTTOM | Graphics.HCENTER);

      graphics.setColor(16777215);
      graphics.drawString(label, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2 + y, Graphics.BOTTOM | Graphics.HCENTER);
    } else if (kind == 3) {
      graphics.setColor(16777215);
      graphics.drawString("" + amount, x + viewX, y + viewY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else if (kind == 6) {
      graphics.setColor(16777215);
      graphics.fillRect(x + viewX, y + viewY, 2, 2);
    }
    else if ((currentFrame >= 0) && (currentFrame < frames.length))
      frames[currentFrame].draw(graphics, x + offsetX + viewX, y + offsetY + viewY);
  }

  /**
   * Wind is added to the movement each tick but never stored in speed, and vertical speed gains a
   * half pixel each tick as gravity.
   */
  public void updateFalling(int tick)
  {
    fixedX += speed + BattleScreen.current.wind;
    fixedY += velocity;
    velocity += Entity.fixedHalf;

    x = (fixedX >> Entity.fixedShift);
    y = (fixedY >> Entity.fixedShift);

    switch (kind) {
    case 1:
      // Once the vertical speed turns downward, the shot splits at its apex. Three kind 0
      // fragments move -1, 0 and +1 pixels per tick sideways, plus half the parent's speed, and
      // start 5 pixels per tick upward. The middle fragment becomes the landscape target.
      if (velocity > 0) {
        Projectile explosion = new Projectile(Entity.scene, BattleScreen.current.explosionImages, 20, x, y, 7);
        explosion.ownerList = owner.projectiles;
        MusicPlayer.playTrack(3, 1);
        MusicPlayer.release();

        for (int i = -1; i < 2; i++) {
          Projectile fragment = new Projectile(Entity.scene, BattleScreen.current.shotImages, 12, 0, owner, x, y, (1 << Entity.fixedShift) * i, -(5 << Entity.fixedShift));

          fragment.speed += speed / 2;

          owner.projectiles.addElement(fragment);

          if (i == 0) {
            BattleScreen.current.target = fragment;
          }
        }
        destroy();
      } else {
        stepLine();

        checkHit(); } break;
    default:
      // landAt sets hasHit, so once a shot has landed, the checkHit that follows matches nothing.
      stepLine();

      checkHit();
    }

    // Half a sprite width of overshoot is allowed before the shot counts as gone, and the landscape
    // moves to the nearest active entity.
    if ((x < 0 - width / 2) || (y >= Landscape.screenHeight) || (x > Landscape.screenWidth + width / 2))
    {
      BattleScreen.current.target = findNearestActive();

      destroy();
    }
    // Stored after every other step, so the next tick's trace starts where this one ended.
    lastX = x;
    lastY = y;
  }

  /**
   * Draws a black circle of 6 pixels, placed with the same centring offsets as the sprite.
   */
  public void drawDot(Graphics graphics, int viewX, int viewY)
  {
    graphics.setColor(0);

    graphics.fillArc(x + viewX + offsetX, y + viewY + offsetY, 6, 6, 0, 360);
  }

  public void detach()
  {
    // The scene removes the shot through its queue, while the owner's list drops it at once.
    Entity.scene.queueRemove(this);
    owner.projectiles.removeElement(this);
  }

  /**
   * Detached shots only leave the scene and the owner's list. Other kinds leave the active entity
   * and sprite lists, and kind 1 also leaves pendingShells.
   */
  public void destroy() {
    if (isDetached) {
      detach();
      return;
    }
    // An explosion hands the landscape on if it was following it, and leaves its owner's list.
    if (kind == 7) {
      if (BattleScreen.current.target == this) {
        BattleScreen.current.target = findNearestActive();
      }
      SceneManager.activeEntities.removeElement(this);
      GameCanvas.sprites.removeElement(this);
      if (ownerList != null)
        ownerList.removeElement(this);
    }
    if (kind == 1) {
      BattleScreen.current.pendingShells.removeElement(this);
    }
    SceneManager.activeEntities.removeElement(this);
    GameCanvas.sprites.removeElement(this);
  }

  // Walks the line from the previous position to the current one and lands on the first solid pixel.
  public void stepLine()
  {
    // Tracing only runs while the current x is on screen. Each tested point is clamped into the
    // screen, so a shot above the top tests row 0.
    if ((x >= Landscape.screenWidth) || (x < 0)) {
      return;
    }
    int curX = lastX;
    int startY = lastY;
    int endX = x;
    int endY = y;

    int dy = endY - startY;
    int dx = endX - curX;
    int stepY = 1;
    int stepX = 1;

    if (dy < 0) { dy = -dy; stepY = -1; }
    if (dx < 0) { dx = -dx; stepX = -1; }

    int twoDy = dy << 1;
    int twoDx = dx << 1;

    int curY = startY;
    // This local shadows the field and holds the end row.
    int lastY = endY;

    // Shallow paths step one column at a time. For example, from (0,0) to (4,2) the error starts
    // at 0, and the tested points are (1,1), (2,1), (3,2) and (4,2). The start point is never
    // tested, and the end point is tested before the loop returns.
    if (twoDx > twoDy)
    {
      int err = twoDy - (twoDx >> 1);

      do
      {
        if (curX == endX) {
          return;
        }
        if (err >= 0) {
          curY += stepY;
          err -= twoDx;
        }
        curX += stepX;
        err += twoDy;
      } while (!BattleScreen.current.landscape.getPixel(Math.min(Landscape.screenWidth - 1, Math.max(0, curX))
        , Math.min(Landscape.screenHeight - 1, Math.max(0, curY))));

      landAt(curX, curY);
      return;
    }

    // Steep paths step one row at a time. A path of zero length passes neither loop and tests
    // nothing.
    int err = twoDx - (twoDy >> 1);

    while (curY != lastY)
    {
      if (err >= 0) {
        curX += stepX;
        err -= twoDy;
      }
      curY += stepY;
      err += twoDx;

      if (BattleScreen.current.landscape.getPixel(Math.min(Landscape.screenWidth - 1, Math.max(0, curX))
        , Math.min(Landscape.screenHeight - 1, Math.max(0, curY))))
      {
        landAt(curX, curY);

        return;
      }
    }
  }

  /**
   * Returns true after the first contact, first with a resting power-up and then with a living,
   * active tank, handling only that one.
   */
  public boolean checkHit()
  {
    if (BattleScreen.current.pendingShells.size() > 0) {
      for (int i = 0; i < BattleScreen.current.pendingShells.size(); i++) {
        Projectile projectile = (Projectile)BattleScreen.current.pendingShells.elementAt(i);
        if ((!hasHit) && (overlaps(projectile)))
        {
          hasHit = true;

          // The shot collects the power-up, the power-up is destroyed, and the shot turns into an
          // explosion.
          owner.collectPowerup(projectile.power);

          projectile.destroy();

          projectile = new Projectile(Entity.scene, BattleScreen.current.explosionImages, 20, x, y, 7);

          projectile.ownerList = owner.projectiles;

          if (BattleScreen.current.target == this) {
            BattleScreen.current.target = projectile;
          }
          owner.projectiles.addElement(projectile);

          destroy();

          MusicPlayer.playTrack(6, 1);
          MusicPlayer.release();

          return true;
        }
      }
    }

    for (int j = 0; j < BattleScreen.current.tanks.size(); j++) {
      Enemy enemy = (Enemy)BattleScreen.current.tanks.elementAt(j);
      if ((!hasHit) && (overlaps(enemy)) && (enemy.active) && (enemy.health > 0))
      {
        hasHit = true;

        MusicPlayer.playTrack(3, 1);
        MusicPlayer.release();
        if (enemy != owner) {
          // Hitting the owner's own tank gives no reward but still deals damage. A kill pays
          // goldRates[2], and a self-kill pays goldRates[3].
          int reward = damage * BattleScreen.goldRates[0];
          owner.gold += reward;
          Projectile popup = new Projectile(Entity.scene, BattleScreen.current.powerupImages, 40, enemy.x, enemy.y, 3);

          popup.amount = reward;
        }

        // Damage is applied after the reward, and the kill check reads the health it leaves.
        enemy.takeDamage(damage);

        if (enemy.health <= 0) {
          int bonus;
          if (enemy != owner) {
            MusicPlayer.playTrack(4, 1);
            MusicPlayer.release();

            bonus = BattleScreen.goldRates[2];
            owner.gold += bonus;
            Projectile popup = new Projectile(Entity.scene, BattleScreen.current.powerupImages, 40, enemy.x, enemy.y, 3);

            popup.amount = bonus;
          } else {
            MusicPlayer.playTrack(8, 1);
            MusicPlayer.release();

            bonus = BattleScreen.goldRates[3];
            owner.gold += bonus;
            Projectile popup = new Projectile(Entity.scene, BattleScreen.current.powerupImages, 40, enemy.x, enemy.y, 3);

            popup.amount = bonus;
          }

        }

        // The explosion takes over the view only if the view was following this shot.
        Projectile explosion = new Projectile(Entity.scene, BattleScreen.current.explosionImages, 20, x, y, 7);

        explosion.ownerList = owner.projectiles;

        if (BattleScreen.current.target == this) {
          BattleScreen.current.target = explosion;
        }
        owner.projectiles.addElement(explosion);

        destroy();

        return true;
      }
    }
    return false;
  }

  /**
   * Moves the shot to the hit pixel, cuts a crater of hitRadius, and leaves an explosion.
   */
  public void landAt(int hitX, int hitY)
  {
    hasHit = true;

    MusicPlayer.playTrack(2, 1);
    MusicPlayer.release();

    x = hitX;
    y = hitY;
    BattleScreen.current.landscape.drawCrater(x, y, hitRadius);

    Projectile explosion = new Projectile(Entity.scene, BattleScreen.current.explosionImages, 20, x, y, 7);

    explosion.ownerList = owner.projectiles;

    owner.projectiles.addElement(explosion);
    if (BattleScreen.current.target == this) {
      BattleScreen.current.target = explosion;
    }
    if (kind == 4) {
      // A kind 4 shot throws three fragments from the landing point, like the mid-air split but
      // without the parent's speed. The middle fragment takes the view from the explosion.
      for (int i = -1; i < 2; i++) {
        Projectile fragment = new Projectile(Entity.scene, BattleScreen.current.shotImages, 12, 0, owner, x, y, (1 << Entity.fixedShift) * i, -(5 << Entity.fixedShift));

        owner.projectiles.addElement(fragment);

        if (i == 0) {
          BattleScreen.current.target = fragment;
        }
      }
    }
    destroy();
  }
}
