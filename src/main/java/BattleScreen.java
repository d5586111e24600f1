/*
 * Runs one artillery battle as a scene: it loads themed images, places the tanks, hands turns from
 * tank to tank, and draws the playfield, the HUD and a score table. Work is driven by the integer
 * field state, which update and paint both switch on. The constructor sets state 1, so the first
 * update builds tanks and scenery. In mode 1 the next update starts the round; in other modes the
 * scene waits in state 5 until a key or quit request moves it on. The round then runs in states 2
 * and 7, shows scores in 3, and closes in 6 through HttpWorker before the next LoadingScene.
 * Tanks, falling powerup shells and the camera share the seeded static random, so the order of its
 * draws decides positions, powerup kinds and wind.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * States used by update and paint are 1 (setup), 5 (waiting to start), 2 (playing), 7 (round over,
 * short delay), 3 (score table), 6 (closing) and 4 (stopped). Static fields carry settings and
 * results between battles, so a new BattleScreen inherits whatever earlier code left in them.
 */
public class BattleScreen
extends SceneManager {
    public Vector tanks = new Vector();
    public Vector shells = new Vector();
    /**
     * spawnShell refuses to add a shell once this list holds maxShells entries, and it also avoids
     * spawning over any shell in it; this class only replaces the list, in state 1.
     */
    public Vector pendingShells = new Vector();
    public Enemy mainTank;
    public Enemy activeTank;
    /**
     * Entity the camera eases toward each frame; it is set to the active tank on each turn and to
     * each newly spawned shell, so the view follows the last of these.
     */
    public Entity target = null;
    public SpriteImage groundImage;
    public SpriteImage topImage;
    public SpriteImage[] tankImages;
    public SpriteImage[] shotImages;
    public SpriteImage[] explosionImages;
    public SpriteImage treeImage;
    public SpriteImage[] shrapnelImages;
    public SpriteImage[] powerupImages;
    public SpriteImage[] cloudImages;
    public static long seed = 0L;
    public Landscape landscape = null;
    public static int mainTankIndex = 0;
    public int scrollX;
    public int scrollY;
    public int cameraX;
    public int cameraY;
    public int frameCounter;
    public static int[] goldRates;
    public static int initialShellCount = 4;
    /**
     * Percentage threshold for skipping a random spawn: with 70, a draw of 0..70 out of 0..99
     * skips, so an unforced spawn happens about 29 times in 100.
     */
    public static int spawnChance = 70;
    /**
     * Three whole units in Entity fixed point, given to each new shell as its starting velocity.
     */
    public static final int unitSize = 3 << Entity.fixedShift;
    public static int tankHealth = 100;
    public static int maxShells = 8;
    public long stateStart;
    public int state;
    public String statusText = "";
    public static int localPlayers = 1;
    public static int gameMode = 0;
    public static long turnTimeLimit = 60000L;
    public long turnStartTime;
    /**
     * Starts at the clock in milliseconds mod 4 and is incremented by every loadResources, so
     * successive battles cycle through the four themes from a varying start.
     */
    public static int seedCounter = (int)(System.currentTimeMillis() % 4L);
    public int themeIndex;
    public static int[] tankXs;
    public static int[] pastScores;
    /**
     * Set by the constructor and cleared by reset, giving other code one reference to the running
     * battle.
     */
    public static BattleScreen current = null;
    public int wind;
    public static Random random;
    public int currentIndex;
    public int playerCount;
    public int tankCount;
    public int levelIndex;
    public boolean pausing;
    public boolean tankFired;
    public int panX;
    /**
     * While true, update only repaints and waits for key bit 4096, and paint shows only the
     * loading text.
     */
    public static boolean loading = false;
    public int aliveCount;
    public int stateFrames;
    public boolean finished;
    public boolean quitRequested;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Refreshed every playing frame from key bit 16384, so it is true only while that key is held.
     */
    public static boolean fireHeld = false;
    public static boolean drawn = false;

    /**
     * Linear search by channel; when no tank matches it returns 0, the same value as a match on
     * the first tank.
     */
    public int indexOfTank(int channel) {
        for (int i = 0; i < this.tanks.size(); ++i) {
            if (((Enemy)this.tanks.elementAt(i)).channel != channel) continue;
            return i;
        }
        return 0;
    }

    public void createTanks() {
        int i;
        this.tanks = new Vector(this.tankCount);
        this.aliveCount = this.tankCount;
        tankXs = new int[this.tankCount];
        // Needs tankCount of at least 2, since the step divides by tankCount - 1. For a 240-wide
        // landscape and 3 tanks the step is 200 / 2 = 100, giving x = 20, 120, 220, each then
        // clamped into 0..screenWidth-1.
        int spacing = (Landscape.screenWidth - 40) / (this.tankCount - 1);
        // Random starting slot: tank i takes position (slot + i) % tankCount, so positions rotate
        // but stay distinct. With 3 tanks and slot 2, tanks 0, 1, 2 land at slots 2, 0, 1.
        int slot = Math.abs(random.nextInt()) % this.tankCount;
        for (i = 0; i < this.tankCount; ++i) {
            BattleScreen.tankXs[i] = Math.min(Landscape.screenWidth - 1, Math.max(0, 20 + spacing * i));
        }
        for (i = 0; i < this.tankCount; ++i) {
            Enemy enemy = new Enemy(this, tankImages, 10, BattleScreen.tankXs[slot % this.tankCount]);
            // playerSides[i] is later used as an index into tankImages (four images), so it has
            // to stay in 0..3.
            enemy.currentFrame = GameCanvas.playerSides[i];
            enemy.side = GameCanvas.playerSides[i];
            enemy.channel = GameCanvas.playerCodes[i];
            enemy.name = GameCanvas.playerNames[i];
            // Names over five characters are cut to five plus ".." only on canvases narrower than
            // 128 pixels; otherwise the full name is used.
            if (enemy.name.length() > 5 && GameCanvas.canvasWidth < 128) {
                enemy.shortName = enemy.name.substring(0, 5) + "..";
            } else {
                enemy.shortName = enemy.name;
            }
            // Only the tank in slot 0 (the leftmost) keeps its default facing. Every other tank is
            // flipped: aimed at 135, with up raising its barrel by lowering the angle.
            if (slot % this.tankCount != 0) {
                enemy.turnDir = -1;
                enemy.angle = 135;
            }
            enemy.baseAngle = enemy.angle;
            enemy.health = tankHealth;
            // Static, so every tank shares one maximum, rewritten with the same value for each
            // tank.
            Enemy.maxHealth = BattleScreen.tankHealth;
            enemy.pastScore = pastScores[i];
            this.tanks.addElement(enemy);
            ++slot;
        }
        // Both indices must be below tankCount, or elementAt throws; mainTankIndex and
        // currentIndex come from the constructor.
        this.mainTank = (Enemy)this.tanks.elementAt(mainTankIndex);
        this.activeTank = (Enemy)this.tanks.elementAt(this.currentIndex);
        this.activeTank.ammo = 1;
        this.target = this.activeTank;
    }

    public void nextTurn() {
        // Remainder binds tighter than the shift, so a value in -4..4 is shifted into fixed point;
        // halving then gives -2..2 units, and its sign alone chooses the arrow paint shows.
        this.wind = random.nextInt() % 5 << Entity.fixedShift;
        this.wind /= 2;
        this.aliveCount = 0;
        for (int i = 0; i < this.tanks.size(); ++i) {
            Enemy enemy = (Enemy)this.tanks.elementAt(i);
            enemy.allowAI = false;
            // Tanks that are inactive or at zero health do not count as alive; allowAI is cleared
            // for every tank, living or not.
            if (!enemy.active || enemy.health <= 0) continue;
            ++this.aliveCount;
        }
        // With fewer than two tanks left, the round ends. State 7 keeps the scene running and
        // switches to the score state 3 after 2000 ms (see update).
        if (this.aliveCount < 2) {
            this.stateStart = System.currentTimeMillis();
            this.state = 7;
            SceneManager.canvas.keyState = 0;
            return;
        }
        this.tankFired = false;
        this.turnStartTime = System.currentTimeMillis();
        // Advances to the next index, wrapping to 0, even if that tank is dead; update then skips
        // dead tanks one per frame.
        ++this.currentIndex;
        if (this.currentIndex >= this.tanks.size()) {
            this.currentIndex = 0;
        }
        this.activeTank = (Enemy)this.tanks.elementAt(this.currentIndex);
        this.activeTank.ammo = 1;
        this.target = this.activeTank;
        // Unforced, so a new shell appears only when the random draw passes spawnChance and fewer
        // than maxShells are pending.
        this.spawnShell(false);
        // In mode 1 with two local players, the view owner follows whichever tank has the turn.
        if (gameMode == 1 && localPlayers > 1) {
            this.mainTank = this.activeTank;
        }
    }

    /**
     * Resets the frame counter that paint uses to show the theme caption for the first 40 frames,
     * then drops initialShellCount shells unconditionally (still limited by maxShells).
     */
    public void startRound() {
        this.frameCounter = 0;
        this.turnStartTime = System.currentTimeMillis();
        this.state = 2;
        for (int i = 0; i < initialShellCount; ++i) {
            this.spawnShell(true);
        }
    }

    public void spawnShell(boolean force) {
        // The cap applies to forced spawns too, so startRound can add fewer than initialShellCount
        // shells.
        if (this.pendingShells.size() >= maxShells) {
            return;
        }
        // A draw at or below spawnChance means no shell this time; force bypasses the draw.
        if (!force && Math.abs(random.nextInt()) % 100 <= spawnChance) {
            return;
        }
        int spawnX = 0;
        int attempts = 0;
        // try up to 50 positions that do not overlap a tank or another shell
        while (++attempts <= 50) {
            spawnX = Math.abs(random.nextInt()) % (Landscape.screenWidth - 1);
            boolean blocked = false;
            for (int i = 0; i < this.tanks.size(); ++i) {
                Entity other = (Enemy)this.tanks.elementAt(i);
                if (Math.abs(spawnX - other.x) >= other.width) continue;
                blocked = true;
            }
            for (int i = 0; i < this.pendingShells.size(); ++i) {
                Entity other = (Projectile)this.pendingShells.elementAt(i);
                if (Math.abs(spawnX - other.x) >= other.width) continue;
                blocked = true;
            }
            for (int i = 0; i < this.shells.size(); ++i) {
                Entity other = (Projectile)this.shells.elementAt(i);
                if (Math.abs(spawnX - other.x) >= other.width) continue;
                blocked = true;
            }
            if (blocked) continue;
            break;
        }
        // If all 50 tries are blocked, the last random spawnX is used anyway. A position counts as
        // blocked when it lies within an entity's width of that entity's x. Shells start at y
        // -100, above the landscape, and fall in.
        int spawnY = -100;
        int kind;
        // Kind 4 is rerolled while healAmount is -1, and kind 5 while goldBonus is -1. Kinds 0..3
        // are always accepted, so the loop ends.
        while (true) {
            // The remainder picks one of the six powerup images, so kind stays in 0..5.
            switch (kind = Math.abs(random.nextInt()) % this.powerupImages.length) {
                case 4: {
                    if (Projectile.healAmount != -1) break;
                    continue;
                }
                case 5: {
                    if (Projectile.goldBonus != -1) break;
                    continue;
                }
            }
            break;
        }
        // The new shell is stored in shells and becomes the camera target, so the view swings to
        // where it falls.
        Projectile projectile = new Projectile(this, this.powerupImages, 25, spawnX, spawnY, 1);
        projectile.power = kind;
        projectile.velocity = unitSize;
        this.shells.addElement(projectile);
        this.target = projectile;
    }

    public void loadResources() throws Exception {
        // The theme picks the caption text, background color, ground, top texture and tree images
        // below.
        this.themeIndex = BattleScreen.seedCounter % 4;
        switch (this.themeIndex) {
            case 0: {
                this.statusText = Entity.getText(149);
                break;
            }
            case 1: {
                this.statusText = Entity.getText(150);
                break;
            }
            case 2: {
                this.statusText = Entity.getText(151);
                break;
            }
            case 3: {
                this.statusText = Entity.getText(152);
            }
        }
        ++BattleScreen.seedCounter;
        Landscape.defaultColor = Landscape.palette[this.themeIndex];
        this.cloudImages = new SpriteImage[1];
        // Image names carry a two-digit prefix and, for themed images, the theme number, e.g.
        // theme 2 loads "03ground2.png" and "08top.texture2.png".
        this.cloudImages[0] = new SpriteImage(new StringBuffer().append("01cloud").append(1).append(".png").toString());
        this.explosionImages = new SpriteImage[2];
        this.explosionImages[0] = new SpriteImage(new StringBuffer().append("02explosion").append(".").append(0).append(".png").toString());
        this.explosionImages[1] = new SpriteImage(new StringBuffer().append("02explosion").append(".").append(1).append(".png").toString());
        this.groundImage = new SpriteImage(new StringBuffer().append("03ground").append(this.themeIndex).append(".png").toString());
        this.powerupImages = new SpriteImage[6];
        for (int i = 0; i < this.powerupImages.length; ++i) {
            this.powerupImages[i] = new SpriteImage(new StringBuffer().append("04powerup").append(i).append(".png").toString());
        }
        this.shotImages = new SpriteImage[1];
        this.shotImages[0] = new SpriteImage(new StringBuffer().append("05shot").append(".png").toString());
        this.shrapnelImages = new SpriteImage[1];
        this.shrapnelImages[0] = new SpriteImage(new StringBuffer().append("06shrapnel").append(".png").toString());
        this.tankImages = new SpriteImage[4];
        for (int i = 0; i < this.tankImages.length; ++i) {
            this.tankImages[i] = new SpriteImage(new StringBuffer().append("07tank").append(i).append(".png").toString());
        }
        this.topImage = new SpriteImage(new StringBuffer().append("08top.texture").append(this.themeIndex).append(".png").toString());
        int treeIndex = this.themeIndex;
        // Theme 3 has no tree image of its own and uses the tree of theme 0.
        if (this.themeIndex == 3) {
            treeIndex = 0;
        }
        this.treeImage = new SpriteImage(new StringBuffer().append("09tree").append(treeIndex).append(".png").toString());
        // The constructor opens the resource pack right before calling this method; it is closed
        // here once every image is read.
        MainMidlet.closeResource();
    }

    /**
     * Needs target to be set, which createTanks does; state 1 calls the two in that order. The
     * landscape is rebuilt here, and the camera jumps straight to the target instead of easing in.
     */
    public void resetCamera() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.landscape = new Landscape();
        this.cameraX = this.target.x - this.target.offsetX;
        this.cameraY = this.target.y - this.target.offsetY;
    }

    public void update() {
        // Key bit 4096 ends the loading pause; the key state is cleared so the same press does not
        // also act as a pause in the next frame.
        if (loading) {
            if ((SceneManager.canvas.keyState & 4096) != 0) {
                loading = false;
                SceneManager.canvas.keyState = 0;
            }
            SceneManager.canvas.repaint();
            SceneManager.canvas.serviceRepaints();
            return;
        }
        // Nothing advances while the canvas is hidden, e.g. while a menu form is on screen.
        if (!SceneManager.canvas.isShown()) {
            return;
        }
        this.applyPending();
        switch (this.state) {
            case 2: 
            case 7: {
                // State 7 keeps simulating so shots and explosions can settle, and turns into the
                // score state 3 once 2000 ms have passed since nextTurn entered it.
                if (this.state == 7 && System.currentTimeMillis() - this.stateStart > 2000L) {
                    this.state = 3;
                }
                ++this.frameCounter;
                // In mode 1, whenever the active tank is not the local mainTank and AI control is
                // off, fireRequested is raised every frame while at least two tanks live.
                if (this.aliveCount > 1 && gameMode == 1 && this.activeTank != this.mainTank && !this.activeTank.allowAI) {
                    this.activeTank.fireRequested = true;
                }
                // Turns advance only when every tank's projectiles list is empty. Dead tanks are skipped
                // one per frame, because nextTurn moves through every index, dead or alive.
                if ((!this.activeTank.active || this.activeTank.health <= 0) && this.state != 7 && this.state != 3) {
                    boolean allSettled = true;
                    for (int i = 0; i < this.tanks.size(); ++i) {
                        if (((Enemy)this.tanks.elementAt(i)).projectiles.size() == 0) continue;
                        allSettled = false;
                    }
                    if (allSettled) {
                        this.nextTurn();
                    }
                }
                // Auto-fire after turnTimeLimit ms, once per turn through tankFired, and only for
                // the local tank when its aiState is neither 2 nor 3. The shot uses the current
                // power and angle with a fixed 10-unit strength.
                if (this.activeTank == this.mainTank && System.currentTimeMillis() - this.turnStartTime >= turnTimeLimit && !this.tankFired) {
                    if (this.activeTank.aiState != 2 && this.activeTank.aiState != 3) {
                        this.tankFired = true;
                        this.activeTank.fire(this.activeTank.power, 10 << Entity.fixedShift, this.activeTank.angle);
                    }
                }
                // Keys 0x200 and 0x100 pan the view 6 pixels per frame up to one landscape width
                // either way; with neither held, panX drifts back toward 0 by 6 per frame.
                if ((SceneManager.canvas.keyState & 0x200) != 0) {
                    this.panX -= 6;
                    this.panX = Math.max(this.panX, -Landscape.screenWidth);
                } else if ((SceneManager.canvas.keyState & 0x100) != 0) {
                    this.panX += 6;
                    this.panX = Math.min(this.panX, Landscape.screenWidth);
                } else if (this.panX < 0) {
                    this.panX += 6;
                } else if (this.panX > 0) {
                    this.panX -= 6;
                }
                // Key 0x40 leaves the battle view for the mode's menu; hiding the canvas stops
                // update at the isShown check until it is shown again.
                if ((SceneManager.canvas.keyState & 0x40) != 0) {
                    SceneManager.canvas.keyState = 0;
                    if (gameMode == 1) {
                        SceneManager.canvas.display.setCurrent(GameCanvas.gameMenu);
                    } else {
                        SceneManager.canvas.display.setCurrent(GameCanvas.sideList);
                    }
                }
                // pausing is true only while key 4096 is held; paint then shows the score table
                // over the battlefield.
                this.pausing = false;
                if ((SceneManager.canvas.keyState & 4096) != 0) {
                    this.pausing = true;
                }
                BattleScreen.fireHeld = false;
                if ((SceneManager.canvas.keyState & 16384) != 0) {
                    BattleScreen.fireHeld = true;
                }
                // Iterates by index over the live list, so entities added during an update are
                // reached in the same frame when they are appended.
                for (int i = 0; i < SceneManager.activeEntities.size(); ++i) {
                    Entity entity = (Entity)SceneManager.activeEntities.elementAt(i);
                    entity.update(entity.getKind());
                }
                this.updateCamera();
                break;
            }
            case 3: {
                // The score table stays until any key is pressed; the key state is cleared so that
                // press does nothing else.
                if (SceneManager.canvas.keyState == 0) break;
                SceneManager.canvas.keyState = 0;
                // a player whose name starts with "bot" skips the menu
                boolean hasBot = false;
                for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
                    // Checks the first three characters, lower-cased, so "Bot1" and "BOT" match;
                    // names shorter than three characters are compared whole.
                    if (!GameCanvas.playerNames[i].substring(0, Math.min(3, GameCanvas.playerNames[i].length())).toLowerCase().equals("bot")) continue;
                    hasBot = true;
                    break;
                }
                // With no bot player, a normal end goes to the menu (mode 1) or the rules form;
                // with a bot, or a quit outside mode 1, the results and closing sequence run.
                if (!hasBot && (!this.quitRequested || gameMode == 1)) {
                    if (gameMode == 1) {
                        SceneManager.canvas.display.setCurrent(GameCanvas.gameMenu);
                        break;
                    }
                    SceneManager.canvas.display.setCurrent(GameCanvas.rulesForm);
                    break;
                }
                this.showResults();
                break;
            }
            case 5: {
                if (gameMode == 1) {
                    // Same clamp as updateCamera but centered on the active tank, so the first
                    // playing frame already shows it.
                    this.scrollX = Math.max(GameCanvas.canvasWidth - Landscape.screenWidth, Math.min(0, (GameCanvas.canvasWidth >> 1) - this.activeTank.x + this.panX));
                    this.scrollY = Math.max(GameCanvas.canvasHeight - Landscape.screenHeight + 1, (GameCanvas.canvasHeight >> 1) - this.activeTank.y);
                    SceneManager.canvas.keyState = 0;
                    this.startRound();
                }
                if ((SceneManager.canvas.keyState & 0x40) != 0) {
                    SceneManager.canvas.keyState = 0;
                    if (gameMode == 1) {
                        SceneManager.canvas.display.setCurrent(GameCanvas.gameMenu);
                    } else {
                        SceneManager.canvas.display.setCurrent(GameCanvas.sideList);
                    }
                }
                if (!this.quitRequested) break;
                this.showResults();
                break;
            }
            case 6: {
                ++this.stateFrames;
                // Only the second frame in state 6 does the work: the first frame falls through to
                // the repaint below, so the closing text is painted before the network calls run.
                if (this.stateFrames != 2) break;
                try {
                    // Queues a closing message of one byte (56) for the session, then stops the
                    // worker and waits on it before the scene is torn down.
                    SaveData saveData = new SaveData(2, HttpWorker.instance.sessionId, 1);
                    saveData.writeByte(56);
                    HttpWorker.instance.enqueue(saveData);
                    HttpWorker.instance.requestStop();
                    HttpWorker.instance.waitForWorker();
                    this.reset();
                    if (gameMode == 1) {
                        SceneManager.canvas.scene = new LoadingScene(10);
                    } else {
                        SceneManager.canvas.scene = new LoadingScene(1);
                    }
                    // Returns without repainting, since reset has cleared this scene from the
                    // canvas.
                    return;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case 1: {
                // Clears all entity and sprite lists before tanks, clouds and shells are built, so
                // nothing from an earlier battle remains.
                BattleScreen.activeEntities = new Vector();
                GameCanvas.sprites = new Vector();
                this.pendingShells = new Vector();
                this.shells = new Vector();
                this.createTanks();
                this.resetCamera();
                if (this.themeIndex == 1) {
                    // Theme 1 adds eight extra clouds using Entity.random, not the battle's seeded
                    // random, so these draws do not move the seeded sequence; their y can be
                    // negative, as the remainder keeps the sign of nextInt.
                    for (int i = 0; i < 8; ++i) {
                        new Projectile(this, this.cloudImages, 30, Math.abs(Entity.random.nextInt()) % Landscape.screenWidth, Entity.random.nextInt() % Landscape.screenHeight, 6);
                    }
                }
                for (int i = 0; i < 6; ++i) {
                    // Six clouds within the top 50 pixels, drawn from the seeded random; in mode 1
                    // each is committed with applyPending straight away.
                    new Projectile(this, this.cloudImages, 30, Math.abs(random.nextInt()) % Landscape.screenWidth, Math.abs(random.nextInt()) % 50, 4);
                    if (gameMode != 1) continue;
                    this.applyPending();
                }
                // Hourglass animation at (15, 8) with a 100 that differs from the 30 the clouds
                // pass.
                new Projectile(this, GameCanvas.hourglassFrames, 100, 15, 8, 2);
                try {
                    SaveData saveData = new SaveData(2, HttpWorker.instance.sessionId, 1);
                    saveData.writeByte(58);
                    HttpWorker.instance.enqueue(saveData);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                // The worker is started only when the battle is not marked finished; paint's state
                // 5 text also depends on finished.
                if (!this.finished) {
                    HttpWorker.instance.start();
                }
                // Waiting state: mode 1 starts the round on the next update, other modes stay here
                // until the menu key or a quit request.
                this.state = 5;
            }
        }
        SceneManager.canvas.repaint();
        SceneManager.canvas.serviceRepaints();
    }

    public void reset() {
        // State 4 matches no case in update or paint, so the scene stops updating and drawing.
        this.state = 4;
        current = null;
        SceneManager.canvas.scene = null;
        Entity.scene = null;
        BattleScreen.activeEntities = new Vector();
        this.groundImage = null;
        this.topImage = null;
        this.tankImages = null;
        this.shotImages = null;
        this.explosionImages = null;
        this.treeImage = null;
        this.shrapnelImages = null;
        this.powerupImages = null;
        // Stops the network worker and empties the sprite list, so nothing from this battle is
        // still drawn or sent.
        HttpWorker.instance.requestStop();
        GameCanvas.sprites = new Vector();
    }

    /**
     * Puts the canvas back on screen, fills the log with a heading and the bytes sent and received
     * (each inserted for %U), then enters the closing state.
     */
    public void showResults() {
        try {
            SceneManager.canvas.display.setCurrent(SceneManager.canvas);
            SplashScreen.logLines = new Vector();
            SplashScreen.addLogLine(Entity.getText(70));
            SplashScreen.addLogLine(Entity.replaceFirst(Entity.getText(102), "%U", new StringBuffer().append("").append(SceneManager.canvas.formatAmount(HttpWorker.bytesSent)).toString()));
            SplashScreen.addLogLine(Entity.replaceFirst(Entity.getText(101), "%U", new StringBuffer().append("").append(SceneManager.canvas.formatAmount(HttpWorker.bytesReceived)).toString()));
            // State 6 makes update send the closing message and load the next scene.
            this.state = 6;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void updateCamera() {
        int targetX = this.target.x;
        int targetY = this.target.y;
        // Camera speed per axis is twice the target's speed in whole units, at least 4 pixels: a
        // target moving 5 units per frame is followed 10 pixels per frame, a still one at 4.
        int stepX = Math.max(4, Math.abs((this.target.speed >> Entity.fixedShift) * 2));
        int stepY = Math.max(4, Math.abs((this.target.velocity >> Entity.fixedShift) * 2));
        // Each axis moves toward the target by at most its step, and never past it.
        if (this.cameraX < targetX) {
            this.cameraX = Math.min(targetX, this.cameraX + stepX);
        } else if (this.cameraX > targetX) {
            this.cameraX = Math.max(targetX, this.cameraX - stepX);
        } else {
            this.cameraX = targetX;
        }
        if (this.cameraY < targetY) {
            this.cameraY = Math.min(targetY, this.cameraY + stepY);
        } else if (this.cameraY > targetY) {
            this.cameraY = Math.max(targetY, this.cameraY - stepY);
        } else {
            this.cameraY = targetY;
        }
        // Centers the camera plus pan, clamped so the view stays inside the landscape: canvas 176,
        // landscape 480, cameraX 300 gives 88 - 300 = -212, within -304..0.
        this.scrollX = Math.max(GameCanvas.canvasWidth - Landscape.screenWidth, Math.min(0, (GameCanvas.canvasWidth >> 1) - this.cameraX + this.panX));
        // Only the lower edge is clamped, so the view may rise above y 0 to follow shells that
        // start at -100.
        this.scrollY = Math.max(GameCanvas.canvasHeight - Landscape.screenHeight + 1, (GameCanvas.canvasHeight >> 1) - this.cameraY);
    }

    public void paint(Graphics graphics) {
        // No state equals both 7 and 2, so drawn is cleared on every paint and set again only
        // after a full state 2 or 7 frame.
        if (this.state != 7 || this.state != 2) {
            drawn = false;
        }
        graphics.setFont(font);
        graphics.setColor(Landscape.defaultColor);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (loading) {
            graphics.setColor(0xFFFFFF);
            // Subtraction binds tighter than the shift, so y is (screenHeight - fontHeight) / 2,
            // centering the text line vertically.
            graphics.drawString(Entity.getText(153), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - BattleScreen.font.getHeight() >> 1, 17);
            return;
        }
        switch (this.state) {
            case 1: {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("Generating map", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                break;
            }
            case 2: 
            case 7: {
                // Playfield drawing is shifted by the landscape's paint offset and clipped to the
                // canvas; both are undone at the end of this case.
                graphics.translate(Landscape.paintOffsetX, Landscape.paintOffsetY);
                this.landscape.paintAt(graphics, this.scrollX, this.scrollY);
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                SceneManager.canvas.paintSprites(graphics, this.scrollX, this.scrollY);
                // During aiState 2 a charge bar is shown: an 8-pixel black strip inset 4 pixels
                // from the sides, with a 6-pixel red fill inset one more pixel.
                if (this.activeTank.aiState == 2) {
                    int margin = 4;
                    int offset = 0;
                    graphics.setColor(0);
                    graphics.fillRect(margin, margin + offset, GameCanvas.canvasWidth - margin * 2, 8);
                    graphics.setColor(0xFF0000);
                    // The bar width is charge / MAX_CHARGE of the inner width, worked out in fixed
                    // point.
                    graphics.fillRect(margin + 1, margin + 1 + offset, (GameCanvas.scaleProduct((GameCanvas.canvasWidth - (margin + 1) * 2) << Entity.fixedShift, GameCanvas.scaleQuotient(this.activeTank.charge, Enemy.MAX_CHARGE))) >> Entity.fixedShift, 6);
                }
                // Bottom-left shows the angle with a label, or the bare number on canvases
                // narrower than 128 pixels.
                String string = new StringBuffer().append(Entity.getText(20)).append(this.activeTank.angle).toString();
                if (GameCanvas.canvasWidth < 128) {
                    string = new StringBuffer().append("").append(this.activeTank.angle).toString();
                }
                graphics.setColor(0xFFFFFF);
                // Top-right shows the active tank's short name, bottom-right its gold (anchor 40
                // is BOTTOM | RIGHT).
                graphics.drawString(this.activeTank.shortName, GameCanvas.canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(string, 0, GameCanvas.canvasHeight, 36);
                graphics.drawString(new StringBuffer().append("").append(this.activeTank.gold).toString(), GameCanvas.canvasWidth, GameCanvas.canvasHeight, 40);
                // power 0 shows no icon; power n from 1 up shows powerup image n - 1, centered
                // along the bottom.
                int powerup = this.activeTank.power - 1;
                if (powerup > -1) {
                    this.powerupImages[powerup].draw(graphics, GameCanvas.canvasWidth / 2 - this.powerupImages[powerup].width / 2, GameCanvas.canvasHeight - this.powerupImages[powerup].height);
                }
                String string2 = "";
                if (this.wind < 0) {
                    string2 = "<";
                } else if (this.wind > 0) {
                    string2 = ">";
                }
                graphics.drawString(string2, GameCanvas.canvasWidth / 2, 0, 17);
                if (gameMode != 1 && !this.tankFired) {
                    // In the last 10 seconds of the local player's own turn, outside mode 1 and
                    // before firing, a red countdown appears at (1, 16).
                    if (this.activeTank.aiState != 2 && this.activeTank.aiState != 3 && this.activeTank == this.mainTank && System.currentTimeMillis() - this.turnStartTime > turnTimeLimit - 10000L) {
                        graphics.setColor(0xFF0000);
                        // Whole seconds left plus one: with a 60000 ms limit and 52500 ms elapsed,
                        // 7500 / 1000 + 1 shows 8.
                        graphics.drawString(new StringBuffer().append("").append((turnTimeLimit - (System.currentTimeMillis() - this.turnStartTime)) / 1000L + 1L).toString(), 1, 16, 20);
                    }
                }
                // The theme caption shows for the first 40 frames after startRound, in white over
                // a black copy offset one pixel down and right.
                if (this.frameCounter < 40) {
                    graphics.setFont(font);
                    graphics.setColor(0);
                    graphics.drawString(this.statusText, (GameCanvas.canvasWidth >> 1) + 1, (GameCanvas.canvasHeight - BattleScreen.font.getHeight() >> 1) + 1, 17);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(this.statusText, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - BattleScreen.font.getHeight() >> 1, 17);
                }
                // Restores the translation and full-screen clip, so drawing after this case uses
                // screen coordinates.
                graphics.translate(-Landscape.paintOffsetX, -Landscape.paintOffsetY);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawn = true;
                break;
            }
            case 5: {
                graphics.setColor(0xFFFFFF);
                String string = Entity.getText(88);
                if (this.finished) {
                    string = Entity.getText(130);
                }
                graphics.drawString(string, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                break;
            }
            case 6: {
                graphics.setColor(0xFFFFFF);
                String string = Entity.getText(89);
                graphics.drawString(string, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
            }
        }
        // The score table covers the screen both in state 3 and while the pause key is held,
        // titled with text 90 or 91.
        if (this.state == 3 || this.pausing) {
            graphics.setColor(Landscape.defaultColor);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            String string = this.state == 3 ? Entity.getText(90) : Entity.getText(91);
            graphics.setFont(font);
            int left = 1;
            int gap = 6;
            // On 65-pixel-high screens the row gap shrinks to 1 pixel, so all rows fit.
            if (GameCanvas.screenHeight == 65) {
                gap = 1;
            }
            int rowHeight = font.getHeight() + gap;
            // Rows are centered vertically: the first row starts half the table's height above the
            // screen middle.
            int halfHeight = this.tanks.size() * rowHeight / 2;
            int rowY = GameCanvas.screenHeight / 2 - halfHeight;
            // tanks sorted by score, highest first
            Vector vector = new Vector();
            for (int i = 0; i < this.tanks.size(); ++i) {
                Enemy enemy = (Enemy)this.tanks.elementAt(i);
                boolean inserted = false;
                // Insertion sort by gold, highest first: a tank goes before the first entry with
                // less gold, so ties keep tank order. Golds 5, 9, 5 sort to 9, 5 (first), 5
                // (third).
                for (int k = 0; k < vector.size(); ++k) {
                    Enemy other = (Enemy)vector.elementAt(k);
                    if (enemy.gold <= other.gold) continue;
                    vector.insertElementAt(enemy, k);
                    inserted = true;
                    break;
                }
                if (!inserted) {
                    vector.addElement(enemy);
                }
                graphics.setColor(0);
                // The footer text 67 is drawn at bottom center with a one-pixel black shadow,
                // redrawn at the same spot for each tank.
                graphics.drawString(Entity.getText(67), (GameCanvas.screenWidth >> 1) + 1, GameCanvas.screenHeight, 33);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(Entity.getText(67), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 1, 33);
            }
            boolean showIcons = true;
            int textX = this.tankImages[0].width + left + 4;
            // Canvases narrower than 100 pixels drop the tank icons and start the text at x = 1.
            if (GameCanvas.canvasWidth < 100) {
                textX -= this.tankImages[0].width + 4;
                showIcons = false;
            }
            for (int k = 0; k < vector.size(); ++k) {
                int shadow = 1;
                Enemy enemy = (Enemy)vector.elementAt(k);
                if (showIcons) {
                    this.tankImages[enemy.side].draw(graphics, left, rowY);
                }
                graphics.setColor(0);
                String string2 = new StringBuffer().append("(").append(enemy.pastScore + enemy.gold).append(")").toString();
                // The bracketed total of pastScore and gold is hidden in mode 1 and on
                // 65-pixel-high screens.
                if (gameMode != 1 && GameCanvas.screenHeight == 65) {
                    string2 = "";
                } else if (gameMode == 1) {
                    string2 = "";
                }
                graphics.drawString(new StringBuffer().append(k + 1).append(".").append(enemy.name).append(": ").append(enemy.gold).append(string2).toString(), textX + shadow, rowY + shadow, 20);
                // The leader's row is drawn in yellow-gold, the others in white, each over a black
                // copy offset by one pixel.
                if (k == 0) {
                    graphics.setColor(0xFFD803);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(new StringBuffer().append(k + 1).append(".").append(enemy.name).append(": ").append(enemy.gold).append(string2).toString(), textX, rowY, 20);
                rowY += rowHeight;
            }
            graphics.setColor(0);
            graphics.drawString(string, GameCanvas.screenWidth / 2 + 1, 1, 17);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(string, GameCanvas.screenWidth / 2, 0, 17);
        }
    }

    /**
     * Runs before any update: it opens the resource pack that loadResources reads and closes,
     * seeds the shared static random with randomSeed, and registers this instance as current.
     */
    public BattleScreen(int players, int tankTotal, long randomSeed, int level, int startIndex, int mainIndex) {
        SplashScreen.logLines = new Vector();
        System.out.println(Runtime.getRuntime().freeMemory());
        this.returnMenu = 2;
        try {
            MainMidlet.openResource("/resource2.pak");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.currentIndex = startIndex;
        this.levelIndex = level;
        this.playerCount = players;
        this.tankCount = tankTotal;
        seed = randomSeed;
        mainTankIndex = mainIndex;
        // Each new battle replaces the shared static random, so every draw in this battle comes
        // from randomSeed.
        random = new Random(randomSeed);
        BattleScreen.current = this;
        // State 1 builds tanks and scenery on the first update.
        this.state = 1;
        try {
            // A failure while loading is only printed, so any images not yet loaded stay null for
            // the rest of the battle.
            this.loadResources();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
