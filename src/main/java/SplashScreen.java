/*
 * Implements two screens in one class, chosen by constructor. The mode constructor builds the
 * network log screen: it enables HttpWorker, loads the splash and tank images from resource packs,
 * and on the first update queues a login message or, in mode 1, a single request before restarting
 * the worker. After that, update handles keys by phase, and paint draws the log lines and an
 * hourglass while a request is pending. The constructor taking a file name builds a standalone
 * title screen: it disables the worker, shows the brand images one every 1.5 s, then shows the
 * title with a blinking prompt, and a key press opens the game menu. The standalone flag routes
 * update and paint to the matching variant.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends SceneManager {

   

    /**
     * The network variant uses 2 (first update still pending) and 1 (ready for keys); the
     * standalone variant uses 0 (brand images) and 1 (title).
     */
    public int state;
    /**
     * Selects the key handling in update; any nonzero value also shows the hourglass in paint.
     */
    public int phase;
    public int mode = 0;
    public boolean sendPending = false;

    public boolean active = true;

    public static SplashScreen instance;

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Recomputed in the constructors: set just below the splash image, or to 2 when the splash is
     * hidden.
     */
    public static int textStartY = GameCanvas.screenHeight / 2 - font.getHeight() / 2;
    public static int lineHeight = font.getHeight();

    /**
     * Static, so lines survive across instances; the non-mode-1 constructor starts it over.
     */
    public static Vector logLines = new Vector();
    public static Vector splashImages = new Vector();

    public static boolean showSplash = true;
    public static boolean restartRequested = false;
    public Entity tankView;

    public Image splashImage;
    public Image[] tankImages;

    /**
     * lastBrandTime, brandCount and brandTotal time the brand sequence: brandCount counts down as
     * images are removed, while brandTotal keeps the starting count.
     */
    public long lastBrandTime = 0;
    public int brandCount;
    public int brandTotal = 0;
    public int frameCounter;
    public SpriteImage splash1Sprite;
    public SpriteImage splash2Sprite;
    public SpriteImage anyKeySprite;
    public boolean blinkOn = true;
    public boolean standalone;
	
    /**
     * Mode 1 queues one request for the first update. Any other mode starts the worker and logs
     * in from update if a user name is stored.
     */
    public SplashScreen(int mode) throws Exception {
    	
    	BattleScreen.gameMode = 0;
    	HttpWorker.enabled = true;
    	
    	try {
   			MainMidlet.openResource("/resource1.pak");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	returnMenu = 1;
        this.mode = mode;
        instance = this;
        try {
        	byte[] splashData = MainMidlet.readResource("splash0.png");
            splashImage = Image.createImage(splashData, 0, splashData.length);
            splashData = null;
            // Places the log text two pixels below the splash image.
            textStartY = this.splashImage.getHeight() + 2;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        if (mode == 1) {
            
            splashImages = new Vector();
            this.sendPending = true;
            this.state = 1;
            SceneManager.canvas.display.setCurrent(SceneManager.canvas);
            
        } else {
        	HttpWorker.instance.start();
            this.state = 2;
            logLines = new Vector();
            		
            // Stored here and sent later as part of the login message built in update.
            GameCanvas.clientKey = "MGSClient: 1.9, Tnmt.: " + MainMidlet.instance.getAppProperty("MIDlet-Version")+","+System.getProperty("microedition.platform");
            addLogLine(GameCanvas.replaceFirst(Entity.getText(66), "%U", MainMidlet.instance.getAppProperty("MIDlet-Version")));
            

            if (!GameCanvas.emailEnabled || SceneManager.canvas.userName.equals(""))
            	addLogLine(Entity.getText(67));
            
            try {
                // Screens at most 80 pixels tall hide the splash and start the text at the top.
                if (GameCanvas.screenHeight <= 80) {
                    textStartY = 2;
                    showSplash = false;
                    byte[] splashData = MainMidlet.readResource("splash0.png");
                    splashImages.addElement(Image.createImage(splashData, 0, splashData.length));
                }
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        try {
   			MainMidlet.openResource("/resource2.pak");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        // Sized by choiceCount and filled from 07tank0.png upward; a failed load stops the loop
        // and leaves the later entries null.
        this.tankImages = new Image[GameCanvas.choiceCount];
        
        try {
        	for (int i = 0; i < this.tankImages.length; i++) {
                byte[] tankData = MainMidlet.readResource("07tank" + i + ".png");
                this.tankImages[i] = Image.createImage(tankData, 0, tankData.length);
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        this.tankView = new Entity(this, GameCanvas.hourglassFrames, 2);
        // Closes the second pack, opened above, after the tank images are read.
        MainMidlet.closeResource();
        
        if (!showSplash)
        	textStartY = 2;
    }

    /**
     * Removes only one stored line per call before adding every wrapped piece, so with 10 lines
     * stored a message that wraps to 3 lines leaves 12.
     */
    public static void addLogLine(String s) {
    	
        if (logLines.size() >= 10) {
            logLines.removeElementAt(0);
        }
        
        String[] lines = GameCanvas.wrapText(s, GameCanvas.screenWidth, font);

        // Wrapped pieces are stored last piece first. Because paint walks the vector from its end,
        // a message wrapped into "a","b" is drawn as a above b, and the newest message appears at
        // the top.
        int i = lines.length - 1;
        while (i > -1) {
            logLines.addElement(lines[i]);
            i--;
        }
    }

    @Override
    public void update() {
    	
    	if (standalone) {
    		updateFrame();
    		return;
    	}
    	
    	if (restartRequested) {
    		restartRequested = false;
    		reset();
    		SceneManager.canvas.scene = new LoadingScene(10);
    		return;
    	}
    	
        // Advances the hourglass one frame per update and wraps, so with 4 frames frame 3 becomes
        // 0.
        this.tankView.currentFrame = ++this.tankView.currentFrame % GameCanvas.hourglassFrames.length;
        // Runs only on the first update, since state becomes 1 below whether or not a login was
        // sent.
        if (state == 2) {

            if (GameCanvas.emailEnabled && !SceneManager.canvas.userName.equals(""))
			{
	        	try {
	        		addLogLine(GameCanvas.replaceFirst(Entity.getText(69), "%U", SceneManager.canvas.userName));
	        		addLogLine(Entity.getText(58));
	        		// The fields are written in this order: name, password, pid, client key,
	        		// false. Setting loginName first still leaves sessionId at -2, so sendNext
	        		// posts this message to "login".
	        		SaveData sd = new SaveData(1, -2, 1);
	        		sd.writeString(SceneManager.canvas.userName);
	        		sd.writeString(SceneManager.canvas.userPassword);
	        		sd.writeShort(GameCanvas.macrospacePid);
	        		sd.writeString(GameCanvas.clientKey);
	        		sd.writeBoolean(false);
					HttpWorker.instance.loginName = SceneManager.canvas.userName;
					HttpWorker.instance.enqueue(sd);
	                this.phase = 4;
	
	            }
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	
            this.state = 1;
        }
        
        // Queues the request once, then waits for any earlier worker thread to end before starting
        // a fresh one.
        if (mode == 1 && sendPending) {
        	
        	try {
				SaveData sd = new SaveData(2, HttpWorker.instance.sessionId, 3);
				sd.writeInt(102);
	            HttpWorker.instance.enqueue(sd);
	            sendPending = false;
	            HttpWorker.instance.waitForWorker();
	            HttpWorker.instance.start();
	            this.phase = 4;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
        }

        // Either of these key bits shows the last poll duration, whatever the state or phase.
        if ((SceneManager.canvas.keyState & 256) != 0 || (SceneManager.canvas.keyState & 512) != 0) {
            SceneManager.canvas.keyState = 0;
            addLogLine(String.valueOf(Entity.getText(103))+ HttpWorker.instance.lastPollDuration + "ms");
        } else if (this.state == 1 && SceneManager.canvas.keyState != 0) {
            switch (this.phase) {
                // Any key opens the account menu while no session exists, and the main menu
                // otherwise.
                case 0: {
                	
					if (HttpWorker.instance.needsLogin())
						SceneManager.canvas.display.setCurrent(GameCanvas.accountMenu);
					else
						SceneManager.canvas.display.setCurrent(GameCanvas.mainMenu);
					
                    break;
                }
                case 2: {
                    if ((SceneManager.canvas.keyState & 64) != 0) {
                        SceneManager.canvas.keyState = 0;
                        SceneManager.canvas.display.setCurrent(GameCanvas.loginList);
                    } else if ((SceneManager.canvas.keyState & 8192) != 0) {
                        try {
                        	SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 8);
                            sd.writeInt(HttpWorker.instance.loginSessionId);
                            HttpWorker.instance.enqueue(sd);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        addLogLine(Entity.getText(83));
                        this.phase = 4;
                        SceneManager.canvas.keyState = 0;
                    }
                    break;
                }
                case 4: {
                	
                    if ((SceneManager.canvas.keyState & 64) != 0) {
                        SceneManager.canvas.keyState = 0;
                        SceneManager.canvas.display.setCurrent(GameCanvas.loginList);
                    }
                    break;
                }
            }
        }
        
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Clears the static scene lists and the shared instance so the next scene starts empty.
     */
    public void reset() {
        activeEntities = new Vector();
        Entity.scene = null;
        GameCanvas.sprites = new Vector();
        SceneManager.pendingAdds = new Vector();
        SceneManager.pendingRemoves = new Vector();
        instance = null;
        splashImage = null;
        splashImages = new Vector();
    }

    public void paint(Graphics g) {
    	
    	if (standalone) {
    		paintSplash(g);
    		return;
    	}

        g.setColor(0);
        g.fillRect(0, 0, SceneManager.canvas.screenWidth, SceneManager.canvas.screenHeight);
        
        switch (this.state) {
            case 1: {
            	
                g.setColor(0);
                g.fillRect(0, 0, SceneManager.canvas.screenWidth, SceneManager.canvas.screenHeight);

                if (splashImage != null && showSplash)
                	g.drawImage(this.splashImage, SceneManager.canvas.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

                g.setColor(0x55A81D);
                g.setFont(font);
                int lineNumber = 0;
                // Walks from the last stored line down, placing each one a line lower, so the
                // newest line is drawn at textStartY.
                int i = logLines.size() - 1;
                while (i > -1) {
                    g.setColor(0x55A81D);
                    g.drawString(((String)logLines.elementAt(i)), SceneManager.canvas.screenWidth / 2, textStartY + lineHeight * lineNumber, Graphics.HCENTER | Graphics.TOP);
                    lineNumber++;
                    --i;
                }
                // The hourglass sits at the top-right corner, flush with the screen edge.
                if (this.phase != 0) {
                    this.tankView.draw(g, SceneManager.canvas.screenWidth - this.tankView.width, 0);
                }
                break;
            }
        }
    }
    
    // Standalone title screen with brand logos.
    public SplashScreen(String bgFile, int distance) {
    	
    	// Marks this as the brand and title variant, which update and paint route to separately.
    	standalone = true;
    	
    	// Disabling the worker and replacing both queues drops any pending messages and replies;
    	// errors here are ignored.
    	try {
	        SceneManager.canvas.clearForms();
	        HttpWorker.enabled = false;
			HttpWorker.instance.outgoing = new Vector();
			HttpWorker.instance.incoming = new Vector();
	    	
    	}
    	catch (Exception e) {
    	}
    	
    	splashImages = new Vector();
    	
    	try {
    		
    		System.gc();
    		System.out.println("Free: " + Runtime.getRuntime().freeMemory());
    		
			MainMidlet.openResource("/resource1.pak");
			
			// 128x128 screens draw the title as two stacked images, and the second one is
			// optional.
			if (GameCanvas.screenWidth == 128 && GameCanvas.screenHeight == 128) {

				splash1Sprite = new SpriteImage("splash1.png");
				try {
					splash2Sprite = new SpriteImage("splash2.png");
				} catch (Exception e) { }
				
			} else
				splash1Sprite = new SpriteImage("splash1.png");
			
			anyKeySprite = new SpriteImage("anykey.png");
			
			// A distance of 10 skips the brand images. Otherwise the loop ends only through the
			// exception, which also skips the music and state = 1, so state stays 0 and the brand
			// sequence runs first.
			if (distance != 10) {
				
				// Loads brand images until the next one is missing.
				int index = 0;
				while (true) {
					
					Image temp = Image.createImage("/brand" + index + ".png");
					splashImages.addElement(temp);
					index++;
					brandCount++;
				}
			}
			
			MusicPlayer.playTrack(0, 1);
			
			state = 1;

		} catch (Exception e) {}
    	// Closed here, because the brand loop's exception skips the rest of the try.
    	MainMidlet.closeResource();
    	
    	// Resets the count to the images actually loaded, because the loop's increments are not
    	// reached when its exception ends it.
    	brandCount = splashImages.size();
    	brandTotal = brandCount;
    	lastBrandTime = System.currentTimeMillis();
    }
    
    public void paintSplash(Graphics g) {
    	
    	switch (state) {
		
			case 0: {
				
				// Shows the first remaining brand image; updateFrame removes it after 1.5 s.
				Image sprite = (Image)splashImages.elementAt(0);

				// The last of several brands gets a black background; every other brand, and a
				// lone brand, gets white.
				if (brandCount == 1 && brandTotal > 1)
					g.setColor(0x000000);
				else
					g.setColor(0xFFFFFF);
				
				g.fillRect(0, 0, SceneManager.canvas.screenWidth, SceneManager.canvas.screenHeight);
		        g.drawImage(sprite, SceneManager.canvas.screenWidth / 2, SceneManager.canvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				break;
			}
			
			case 1: {
				
		        g.setColor(0x000000);
		        g.fillRect(0, 0, SceneManager.canvas.screenWidth, SceneManager.canvas.screenHeight);
		        
		        if (GameCanvas.screenWidth == 128 && GameCanvas.screenHeight == 128) {
		        	
		        	splash1Sprite.draw(g, 0, 0);
		        	
		        	try {
						splash2Sprite.draw(g, 0, splash1Sprite.height);
					} catch (Exception e) {}
		        	
		        } else
		        	splash1Sprite.draw(g, (SceneManager.canvas.screenWidth >> 1) - (splash1Sprite.width >> 1), (SceneManager.canvas.screenHeight >> 1) - (splash1Sprite.height >> 1));	
		        
				if (!MainMidlet.trialMode) {
					
					int splashTextY = 65;
					
					g.setColor(0xFFFFFF);
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(font);
					
					g.drawString(Entity.getText(145), SceneManager.canvas.screenWidth >> 1, splashTextY, Graphics.TOP | Graphics.HCENTER);
					
					// Remaining launches are maxLaunches - launchCount - 1, so 5 and 2 show 2.
					String trialString = Entity.formatText(147, new String [] { (MainMidlet.maxLaunches - MainMidlet.launchCount - 1) + "" });
					
					g.drawString(trialString, SceneManager.canvas.screenWidth >> 1, splashTextY + font.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
				}
				
				// Flips the prompt on every third frame.
				if (frameCounter % 3 == 0)
					blinkOn = !blinkOn;

				// The prompt is drawn at y 46 while on and at y 50 otherwise, and always at 50 on
				// 260-pixel-tall screens. Shift binds looser than minus, so a 64-wide prompt on a
				// 128-wide screen is drawn at x 32.
				if (blinkOn && SceneManager.canvas.screenHeight != 260)
					anyKeySprite.draw(g, SceneManager.canvas.screenWidth - anyKeySprite.width >> 1, 46);
				else
					anyKeySprite.draw(g, SceneManager.canvas.screenWidth - anyKeySprite.width >> 1, 50);
			}
		}
	}

	public void updateFrame() {
		
		frameCounter++;
		
		// Once 1.5 s have passed, the shown brand is dropped; after the last one, the music starts
		// and the title is shown.
		if (state == 0 && (System.currentTimeMillis() - lastBrandTime) >= 1500) {
			
			splashImages.removeElementAt(0);
			lastBrandTime = System.currentTimeMillis();
			brandCount--;
			
			if (brandCount == 0) {
				MusicPlayer.playTrack(0, 1);
				state = 1;
			}
		}
		
		if (state == 1 && SceneManager.canvas.keyState != 0) {
        	SceneManager.canvas.keyState = 0;
        	SceneManager.canvas.display.setCurrent(GameCanvas.gameMenu);
        }
		
		// Repaints only while the canvas is on screen, so menus shown over it are not redrawn.
		if (((Displayable)SceneManager.canvas).isShown()) {
	        
			SceneManager.canvas.repaint();
	        SceneManager.canvas.serviceRepaints();
		}		
    }
}
