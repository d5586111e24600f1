/*
 * Models one tank in a turn-based artillery battle. getKind produces a key-state bitmask each
 * tick, taken from the keypad for the main tank, from a random aiming plan in AI mode, or from a
 * recorded shot read out of path. update consumes that mask to move, aim, charge and fire. The
 * aiState field runs the turn: 4 moves, 5 turns the barrel, 2 charges and 3 waits for live
 * projectiles before the turn passes on.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Entity {
	
	public String name = "";
	public String shortName = "";
	
	public int channel;
	public int side = 0;
	public int moveTick;
	
	public int direction = 1;
	public int rightFrame = 0;
	public int health;
	public int gold;
	public int lastGold;
	/**
	 * Weapon type handed to fire; collectPowerup sets it to 1 through 4, and a replayed shot reads
	 * it from path.
	 */
	public int power;
	/**
	 * Barrel angle in degrees, 90 pointing straight up; update keeps it within 20 to 160, and
	 * baseAngle is the centre of the AI's random aim.
	 */
	public int angle = 90 - 45;
	public int baseAngle = angle;
	/**
	 * Sign applied to angle by the up key, so with -1 the up and down keys swap roles.
	 */
	public int turnDir = 1;
	public int aiState;
	public int targetAngle;
	public int moveTargetX;
	public int targetPower;
	
	public int pastScore;
	
	/**
	 * Charge grows by a quarter unit per charging update, so a full MAX_CHARGE of 12 units takes
	 * 48 updates.
	 */
	public final static int BARREL_LENGTH = 8 << Entity.fixedShift;
	public final static int MAX_CHARGE = 12 << Entity.fixedShift;
	public final static int CHARGE_STEP = (1 << Entity.fixedShift) / 4;
	
	public static int maxHealth = 100;
	
	public int ammo;
	public int originY;
	public int originX;
	public int dx;
	public int dy;
	public int charge;
	
	public boolean allowAI = false;
	public boolean active = true;
	public boolean fireRequested = false;
	public boolean moved = false;
	
	public Vector projectiles = new Vector();
	public Vector popups = new Vector();
	/**
	 * Recorded shot for a human opponent; getKind reads one shot from it and clears it once the
	 * charge target is met.
	 */
	public SaveData path = null;
	
	public Enemy(SceneManager scene, SpriteImage[] spriteImage, int spriteId, int xPosition) {
		super(scene, spriteImage, spriteId);
		
		x = xPosition;
		// Centres the sprite on x and lifts it half its height plus 2 above y; originX with the
		// default originY of 0 puts the barrel base at the sprite's top centre.
		offsetX = -(width / 2);
		offsetY = -(height / 2 + 2);
		health = maxHealth;
		power = 0;
		originX = width / 2;
		gold = 0;
		
		// Barrel tip offset, BARREL_LENGTH long. The sine is negated because screen y grows
		// downward.
		dx = GameCanvas.scaleProduct(BARREL_LENGTH, GameCanvas.cosDegrees(angle)) >> Entity.fixedShift;
		dy = GameCanvas.scaleProduct(BARREL_LENGTH, -(GameCanvas.sinDegrees(angle))) >> Entity.fixedShift;
	}
	
	/**
	 * Returns the key bits update acts on this tick; an empty mask is also what lets a held charge
	 * release and fire.
	 */
	public int getKind()
	{
		// No input while dead, inactive or while any BattleScreen shell is still in flight.
		if(health <= 0 || !active || BattleScreen.current.shells.size() > 0) {
			return 0;
		}
		if(this == BattleScreen.current.mainTank) {
			return Entity.canvas.keyState;
		}
		if(BattleScreen.gameMode == 1) { // AI enemy
			// A fire request plans a shot from the current x at baseAngle plus -14 to 14 degrees
			// (the second factor is -1, 0 or 1), charged to 7, 8 or 9 shifted left by 10; a
			// remainder of 1 gives 8 << 10 = 8192.
			if(fireRequested && Entity.canvas.isShown()) {
				allowAI = true;
				fireRequested = false;
				try {
					aiState = 4;
					moveTargetX = x;
					targetAngle = baseAngle + ((Math.abs(Entity.random.nextInt()) % 15) * (Entity.random.nextInt() % 2));
					System.out.println("target: " + targetAngle);
					targetPower = ((Math.abs(Entity.random.nextInt() % 3) + 7) << 10);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				// Transitions are checked before the switch, at most one per call, so a stage
				// finished this tick acts in its next state at once.
				if(aiState == 4 && x == moveTargetX) {
					aiState = 5;
				} else if(aiState == 5 && angle == targetAngle) {
					charge = 0;
					aiState = 2;
				} else if(aiState == 2 && targetPower == charge) {
					path = null;
				}
				switch(aiState) {
				case 4:
					if(moveTargetX < x) {
						return Entity.canvas.leftArrow;
					}
					if(moveTargetX > x) {
						return Entity.canvas.rightArrow;
					}
					break;
				// Up adds turnDir to angle, so which key moves toward targetAngle depends on its
				// sign.
				case 5:
					if(angle < targetAngle) {
						if(turnDir == 1) {
							return Entity.canvas.upArrow;
						}
						if(turnDir == -1) {
							return Entity.canvas.downArrow;
						}
					}
					if(angle > targetAngle) {
						if(turnDir == 1) {
							return Entity.canvas.downArrow;
						}
						if(turnDir == -1) {
							return Entity.canvas.upArrow;
						}
					}
					break;
				case 2:
					if(charge < targetPower) {
						return Entity.canvas.fireButton;
					}
					break;
				}
				return 0;
			}
		} else if(path != null && this == BattleScreen.current.activeTank) { // human enemy
			if(fireRequested && Entity.canvas.isShown()) {
				fireRequested = false;
				try {
					aiState = 4;
					// Read in the order fire writes them after its opcode: x, y (skipped), weapon
					// type, angle and charge.
					moveTargetX = path.readShort();
					path.readShort();
					power = path.readByte();
					targetAngle = path.readShort();
					targetPower = path.readInt();
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				if(aiState == 4 && x == moveTargetX) {
					aiState = 5;
				} else if(aiState == 5 && angle == targetAngle) {
					charge = 0;
					aiState = 2;
				} else if(aiState == 2 && targetPower == charge) {
					path = null;
				}
				switch(aiState) {
				case 2:
					if(charge < targetPower) {
						return Entity.canvas.fireButton;
					}
					break;
				case 4:
					if(moveTargetX < x) {
						return Entity.canvas.leftArrow;
					}
					if(moveTargetX > x) {
						return Entity.canvas.rightArrow;
					}
					break;
				case 5:
					if(angle < targetAngle) {
						if(turnDir == 1) {
							return Entity.canvas.upArrow;
						}
						if(turnDir == -1) {
							return Entity.canvas.downArrow;
						}
					}
					if(angle > targetAngle) {
						if(turnDir == 1) {
							return Entity.canvas.downArrow;
						}
						if(turnDir == -1) {
							return Entity.canvas.upArrow;
						}
					}
					break;
				}
			}
			return 0;
		}
		return 0;
	}
	
	/**
	 * Applies a pickup and queues a popup stacked 15 pixels below those already queued. Codes 0 to
	 * 3 select weapons 1 to 4, 4 heals up to maxHealth, 5 adds gold; other codes queue a popup
	 * without setting a label here.
	 */
	public void collectPowerup(int powerup)
	{
		 Projectile popup = new Projectile(Entity.scene, BattleScreen.current.tankImages, 80, x, popups.size() * 15, 5);
		 popup.owner = this;
		 switch(powerup) {
		 case 0:
			 popup.label = Entity.getText(107);
			 power = 1;
			 break;
		 case 1:
			 popup.label = Entity.getText(106);
			 power = 2;
			 break;
		 case 2:
			 popup.label = Entity.getText(108);
			 power = 3;
			 break;
		 case 3:
			 popup.label = Entity.getText(105);
			 power = 4;
			 break;
		 case 4:
			 popup.label = Entity.replaceFirst(Entity.getText(104), "%U", "" + Projectile.healAmount);
			 health = Math.min(maxHealth, health + Projectile.healAmount);
			 break;
		 case 5:
			 popup.label = Entity.replaceFirst(Entity.getText(112), "%U", "" + Projectile.goldBonus);
			 gold += Projectile.goldBonus;
			 break;
		 }
		 popups.addElement(popup);
	}
	
	/**
	 * Only the active tank moves, aims or starts a charge, but every tank advances its own charge
	 * and projectile wait.
	 */
	public void update(int keyState)
	{
		moved = false;
		if(this == BattleScreen.current.activeTank) {
			// Moving needs ammo. A step is refused if half the sprite would leave the screen or
			// the ground would rise 2 or more pixels, since height is a screen y; descents of any
			// size pass.
			if(ammo > 0 && (keyState & Entity.canvas.rightArrow) != 0) {
				int nextX = x + 1;
				int curHeight = BattleScreen.current.landscape.groundHeightAt(x);
				int nextHeight = BattleScreen.current.landscape.groundHeightAt(nextX);
				if(nextX < Landscape.screenWidth + offsetX && nextHeight - curHeight > -2) {
					x = nextX;
					y = BattleScreen.current.landscape.groundHeightAt(x);
					moved = true;
				}
			}
			if(ammo > 0 && (keyState & Entity.canvas.leftArrow) != 0) {
				int nextX = x - 1;
				int curHeight = BattleScreen.current.landscape.groundHeightAt(x);
				int nextHeight = BattleScreen.current.landscape.groundHeightAt(nextX);
				if(nextX >= 0 - offsetX && nextHeight - curHeight > -2) {
					x = nextX;
					y = BattleScreen.current.landscape.groundHeightAt(x);
					moved = true;
				}
			}
			if((keyState & Entity.canvas.upArrow) != 0) {
				angle += turnDir;
			}
			if((keyState & Entity.canvas.downArrow) != 0) {
				angle -= turnDir;
			}
			if(angle < 20) {
				angle = 20;
			} else if(angle > 180 - 20) {
				angle = 180 - 20;
			}
			// Pressing fire spends one ammo and starts charging; aiState 2 stops a held key
			// starting again.
			if((keyState & Entity.canvas.fireButton) != 0 && !BattleScreen.current.tankFired && aiState != 2 && ammo > 0) {
				ammo--;
				charge = 0;
				aiState = 2;
			}
			// Releasing every key while charging fires with the current weapon, charge and angle.
			if(aiState == 2 && keyState == 0) {
				fire(power, charge, angle);
			}
		}
		switch(aiState) {
		case 2:
			charge = Math.min(MAX_CHARGE, charge + CHARGE_STEP);
			break;
		case 3:
			// State 3 ends only once this tank has no projectiles left; only the active tank then
			// passes the turn.
			if(projectiles.size() < 1) {
				if(BattleScreen.current.activeTank == this) {
					BattleScreen.current.nextTurn();
				}
				aiState = 0;
			}
			break;
		}
		dx = GameCanvas.scaleProduct(BARREL_LENGTH, GameCanvas.cosDegrees(angle)) >> Entity.fixedShift;
		dy = GameCanvas.scaleProduct(BARREL_LENGTH, -(GameCanvas.sinDegrees(angle))) >> Entity.fixedShift;
		// Only the main tank reports gold, as the change since the last update under opcode 57;
		// lastGold is synced afterwards whether or not the send succeeded.
		if(gold != lastGold && this == BattleScreen.current.mainTank) {
			try {
				SaveData req = new SaveData(2, channel, 1);
				req.writeByte(57);
				req.writeInt(gold - lastGold);
				HttpWorker.instance.enqueue(req);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		lastGold = gold;
	}
	
	public void takeDamage(int damage)
	{
		// The damaged tank itself is credited with damage times goldRates[1].
		int worth = damage * BattleScreen.goldRates[1];
		gold += worth;
		health -= damage;
		if(health <= 0) {
			spawnBurst();
		}
	}
	
	/**
	 * Spawns five smoke particles with speeds from -4 to 4 units and random velocity of -6 to 6
	 * units, then an explosion core and three shards in projectiles, so a pending state 3 waits
	 * for them. Shards sit up to 9 pixels left or right and 4 up, starting at frames 0, -1 and -2
	 * to stagger them.
	 */
	public void spawnBurst()
	{
		int s = -2;
		while(s < 3) {
			Entity smoke = new Projectile(scene, BattleScreen.current.shrapnelImages, 20, x, y, 0);
			smoke.velocity = (BattleScreen.random.nextInt() % 7) << fixedShift;
			smoke.speed = (s * 2) << fixedShift;
			++s;
		}
		Random rng = new Random();
		Projectile core = new Projectile(scene, BattleScreen.current.explosionImages, 20, x, y, 7);
		core.ownerList = projectiles;
		projectiles.addElement(core);
		int i = 0;
		while(i < 3) {
			Projectile shard = new Projectile(scene, BattleScreen.current.explosionImages, 20, x + (rng.nextInt() % 10), y - (Math.abs(rng.nextInt() % 5)), 7);
			shard.currentFrame = -i;
			shard.ownerList = projectiles;
			projectiles.addElement(shard);
			++i;
		}
	}
	
	/**
	 * Enters state 3 and builds a shot message: opcode 51, x, y, weapon type, then angle and
	 * charge for types 0 to 4. Each type spawns projectiles with a different kind and points
	 * BattleScreen's target at the shot. Only the main tank sends the message.
	 */
	public void fire(int weaponType, int chargeAmount, int fireAngle)
	{
		MusicPlayer.playTrack(1, 1);
		charge = chargeAmount;
		angle = fireAngle;
		aiState = 3;
		try {
			SaveData req = new SaveData(2, channel, 1);
			req.writeByte(51);
			req.writeShort(x);
			req.writeShort(y);
			req.writeByte(weaponType);
			switch(weaponType) {
			case 0:
				req.writeShort(angle);
				req.writeInt(charge);
				Projectile shot = new Projectile(scene, BattleScreen.current.shotImages, 12, 0, this, charge, true, true);
				projectiles.addElement(shot);
				BattleScreen.current.target = shot;
				break;
			case 1:
				req.writeShort(angle);
				req.writeInt(charge);
				Projectile shot1 = new Projectile(scene, BattleScreen.current.shotImages, 12, 2, this, charge, true, true);
				projectiles.addElement(shot1);
				BattleScreen.current.target = shot1;
				// Three shots spread by ±3 charge steps. The landscape follows only the middle one.
				Projectile shot2 = new Projectile(scene, BattleScreen.current.shotImages, 12, 2, this, charge - CHARGE_STEP * 3, true, true);
				projectiles.addElement(shot2);
				Projectile shot3 = new Projectile(scene, BattleScreen.current.shotImages, 12, 2, this, charge + CHARGE_STEP * 3, true, true);
				projectiles.addElement(shot3);
				break;
			case 2:
				req.writeShort(angle);
				req.writeInt(charge);
				Projectile typeTwoShot = new Projectile(scene, BattleScreen.current.shotImages, 12, 1, this, charge, true, true);
				projectiles.addElement(typeTwoShot);
				BattleScreen.current.target = typeTwoShot;
				break;
			case 3:
				req.writeShort(angle);
				req.writeInt(charge);
				Projectile typeThreeShot = new Projectile(scene, BattleScreen.current.shotImages, 12, 3, this, charge, true, true);
				projectiles.addElement(typeThreeShot);
				BattleScreen.current.target = typeThreeShot;
				break;
			case 4:
				req.writeShort(angle);
				req.writeInt(charge);
				Projectile typeFourShot = new Projectile(scene, BattleScreen.current.shotImages, 12, 4, this, charge, true, true);
				projectiles.addElement(typeFourShot);
				BattleScreen.current.target = typeFourShot;
				break;
			}
			if(this == BattleScreen.current.mainTank) {
				HttpWorker.instance.enqueue(req);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void draw(Graphics gc, int viewportX, int viewportY)
	{
		if(active && health > 0) {
			int frameOffset = 0;
			// While moving, sprites with more than five frames alternate between currentFrame and
			// currentFrame + 4.
			if(moved && frames.length > 5) {
				++moveTick;
				frameOffset = (moveTick % 2) * 4;
			}
			frames[currentFrame + frameOffset].draw(gc, x + offsetX + viewportX, y + offsetY + viewportY);
			gc.setColor(0);
			gc.drawLine(x + viewportX + offsetX + originX, y + viewportY + offsetY + originY, x + viewportX + offsetX + dx + originX, y + viewportY + offsetY + dy + originY);
			if(BattleScreen.fireHeld) {
				int labelX = x + viewportX;
				int labelY = y + viewportY - 15;
				gc.setColor(0);
				// Black copy one pixel off as a shadow.
				gc.drawString(shortName, labelX + 1, labelY + 1, Graphics.HCENTER | Graphics.BOTTOM);
				gc.setColor(16777215);
				gc.drawString(shortName, labelX, labelY, Graphics.HCENTER | Graphics.BOTTOM);
			}
			int barX = x + viewportX - 10;
			int barY = y + viewportY + offsetY + 14;
			gc.setColor(0);
			gc.fillRect(barX, barY, 20, 6);
			gc.setColor(52224);
			// Width is 18 pixels scaled by health / maxHealth in fixed point, red at 10 pixels or
			// less: health 50 gives 9 pixels in red, full health 18 in green.
			int maxBarWidth = GameCanvas.scaleProduct(18 << fixedShift, GameCanvas.scaleQuotient(health << fixedShift, maxHealth << fixedShift)) >> fixedShift;
			if(maxBarWidth <= 10) {
				gc.setColor(16711680);
			}
			gc.fillRect(barX + 1, barY + 1, maxBarWidth, 4);
		}
	}
}
