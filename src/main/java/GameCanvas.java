/*
 * Drives a MIDP game client from one Canvas: the constructor reads app properties and RMS records,
 * builds the shared menus and forms, loads images from a resource pack and, unless the stored
 * expiry flag is set, starts a 50 ms loop on its own thread. Each loop pass hands at most one
 * reply taken from HttpWorker to handleMessage, which decodes it by type and opens lists, alerts
 * or a new LoadingScene, then advances the current scene. User choices arrive in commandAction,
 * which matches commands by identity and list entries by their text, and mostly answers by
 * queueing a SaveData request on HttpWorker and returning to the canvas. Settings, profile and
 * expiry flag live in three small record stores, and most UI state sits in static fields shared
 * with the scene classes. Helpers at the end wrap text to a pixel width and give integer sine and
 * cosine scaled by 1024.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main game view and controller.
 * <p>
 * Paints the current {@link SceneManager} scene and handles key input via the MIDP Canvas API. It also builds
 * and manages the menu and alert Forms, keeps settings and the player profile in RMS, and drives a 50ms
 * update loop on its own Thread.
 * </p>
 * Implements
 * <ul>
 *   <li>CommandListener: to react to user commands from Forms, Lists, and TextBoxes.</li>
 *   <li>Runnable: to run the periodic game loop and handle messages from {@link HttpWorker}.</li>
 * </ul>
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {
    // Menu configuration and identifiers
    static public int menuOrder = 0;
    // Configuration values
    static public int macrospacePid = 20;
    /**
     * Written as a byte into the set-name request and into the request sent for the main-menu
     * entry with text 34.
     */
    static public int sendAmount = 8;
    /**
     * Top of the player-count list: case 24 of handleMessage replaces it and builds sizeList with
     * entries from 2 up to this value, so 8 gives seven entries.
     */
    static public int lobbySize = 8;
    static public int pollInterval = 20000;
    // Commands used across views
    static public Command backCommand = new Command(Entity.getText(13), 2, 1);	 // Go back
    /**
     * Side picker on the login form; createCommand reads its selected index into sideIndex. Like
     * the other form items here, it is rebuilt by buildLoginForm and nulled by clearForms.
     */
    static public ChoiceGroup newPlayChoice;
    /**
     * Side picker on the new-account form, read into sideIndex by the submitCommand branch.
     */
    static public ChoiceGroup newCostChoice;
    /**
     * Yes/no email choice on the login form; createCommand turns email on when index 0 is
     * selected.
     */
    static public ChoiceGroup newEmailChoice;
    /**
     * Yes/no email choice on the new-account form; index 0 turns email on when the form is
     * submitted.
     */
    static public ChoiceGroup emailChoice;
    static public ChoiceGroup emailOption;
    // RMS store names
    static public String settingsStore = "a1";		// RMS name for settings
    static public String userStoreName = "b1";
    static public String playerStoreName = "c1";
    /**
     * Name of the other party for direct chat: set by case 29 of handleMessage or by picking from
     * chatList, and used as both target and title by the reply and send-reply commands.
     */
    static public String selectedOpponent = "";
    // Host-provided data
    static public String[] playerNames;
    /**
     * Written as a string into both the login and the registration requests.
     */
    static public String clientKey = "";
    /**
     * Game ids parallel to the opponentList entries, stored by showOpponents and read by index
     * when an opponent is picked.
     */
    static public int[] gameIds;
    static public int[] playerCodes;
    // Simple info forms
    static public Form helpForm;
    /**
     * Built when the gameMenu entry for text 136 is chosen outside trial mode; its back command
     * returns to gameMenu.
     */
    static public Form noConnectionForm;
    static public Form aboutForm;
    /**
     * loginForm and newAccountForm are rebuilt by their build methods and nulled by clearForms;
     * back on either returns to accountMenu.
     */
    static public Form loginForm;
    static public Form newAccountForm;
    /**
     * Rebuilt for each invitation in case 4 of handleMessage and answered by acceptCommand or
     * declineCommand.
     */
    static public Form invitationForm;
    /**
     * Shared by in-battle chat (case 12, query 52) and case 27; hideNotify leaves
     * BattleScreen.loading alone while this form is current.
     */
    static public Form chatForm;
    static public Form nameForm;
    /**
     * Shown once by showIntroOnce; its continue command exits the app.
     */
    static public Form introForm;
    static public Form statusForm;
    /**
     * Shown by case 14 when its trailing value is 1; start sends the login request and back opens
     * a fresh login form.
     */
    static public Form noticeForm;
    /**
     * Shown by the constructor or by case 28 once the expiry flag is set; its continue command
     * exits the app.
     */
    static public Form expiryForm;
    /**
     * Incoming direct message from case 29, with back and reply commands.
     */
    static public Form messageForm;
    /**
     * Built once with yes and no commands; yes asks for another round, no goes to gameMenu or to
     * the battle results.
     */
    static public Form rulesForm;
    /**
     * In-battle chat, sent with query byte 52 by sendChatCommand; back returns to sideList.
     */
    static public TextBox battleChatBox;
    /**
     * Direct message to selectedOpponent; its title and text are reset each time it opens.
     */
    static public TextBox chatBox;
    /**
     * Cleared only when the single-player app property is exactly "0" after trimming; when false,
     * gameMenu gets no entry for text 5.
     */
    static public boolean singlePlayer = true;
    /**
     * Commands are compared by identity in commandAction, so createCommand and startCommand can
     * share text 21, inviteCommand and yesCommand 51, gamesCommand and noCommand 52, and both send
     * commands 73, without being confused. In MIDP the second constructor argument is the type (1
     * SCREEN, 2 BACK, 4 OK) and the third the priority.
     */
    public Command createCommand = new Command(Entity.getText(21), 4, 1);
    public Command inviteCommand = new Command(Entity.getText(51), 4, 1);
    public Command gamesCommand = new Command(Entity.getText(52), 2, 0);
    /**
     * Submits the new-account form; the submitCommand branch checks that its fields are filled
     * before anything is sent.
     */
    public Command submitCommand = new Command(Entity.getText(29), 1, 2);
    public Command acceptCommand = new Command(Entity.getText(42), 4, 1);
    public Command declineCommand = new Command(Entity.getText(43), 2, 2);
    public Command sendChatCommand = new Command(Entity.getText(73), 4, 1);
    public Command sendNameCommand = new Command(Entity.getText(77), 4, 1);
    /**
     * Used on introForm and expiryForm, and on either it exits the app.
     */
    public Command continueCommand = new Command(Entity.getText(3), 4, 1);
    public Command startCommand = new Command(Entity.getText(21), 4, 1);
    public Command statusCommand = new Command(Entity.getText(111), 4, 1);
    public Command sendReplyCommand = new Command(Entity.getText(73), 4, 1);
    public Command replyCommand = new Command(Entity.getText(127), 4, 1);
    public Command yesCommand = new Command(Entity.getText(51), 4, 1);
    public Command noCommand = new Command(Entity.getText(52), 2, 1);
    /**
     * Lists here are IMPLICIT, so a selection reaches commandAction as List.SELECT_COMMAND with
     * the list itself as the displayable.
     */
    static public List modeList;
    static public List inviteList;
    /**
     * Two entries, index 0 for on and 1 for off, which edit settingFlags[toggleIndex].
     */
    static public List toggleList;
    static public List mainMenu;
    static public List opponentList;
    /**
     * Built by case 24 of handleMessage; entry i stands for i + 2 players.
     */
    static public List sizeList;
    /**
     * In-battle menu built from gameItems; it shares its selection handler with gameMenu.
     */
    static public List sideList;
    /**
     * Pre-game menu; which entries it holds depends on menuOrder and singlePlayer.
     */
    static public List gameMenu;
    static public List playerList;
    static public List chatList;           // Menu: chat destination
    static public List accountMenu;        // Menu: account options
    static public List optionList;         // Options screen
    static public List loginList;
    /**
     * newNameField and nameField sit on the login form, newLoginField and loginField on the
     * new-account form; all four start from userName and userPassword.
     */
    static public TextField newNameField;
    static public TextField nameField;
    static public TextField newLoginField;
    static public TextField loginField;
    /**
     * Limited to 12 characters; its text is sent by sendNameCommand.
     */
    static public TextField nameInput;
    /**
     * EMAILADDR field of the new-account form, created even when the form does not show it, so
     * submit can still read it.
     */
    static public TextField emailField;
    static public int boardSize = 5;
    /**
     * Set from case 4 of handleMessage and sent back with the accept or decline reply.
     */
    static public int gameId = 0;		// game being joined
    static public int playerCount = 3;	// Max people in game (players per game)
    /**
     * Starts at 1 for this player; sizeList resets it, each accept adds one, and case 4 writes the
     * next side at this index.
     */
    static public int joinedCount = 1;	// People already in the game
    /**
     * Chosen side index; sent with join offers and stored at playerSides[0] when a group is
     * created or an offline game starts.
     */
    static public int sideIndex = 0;	// Side you are playing
    /**
     * Number of side choices offered; buildLoginForm raises it to 4.
     */
    static public int choiceCount = 3;
    /**
     * Entries of accountMenu. Handlers match entries by text, so changing a text index here needs
     * the same change in commandAction.
     */
    static public String[] accountItems =  {
        Entity.getText(21),
        Entity.getText(29),
        Entity.getText(3)};
    static public String[] loginItems =  {
        Entity.getText(10),
        Entity.getText(11)};
    /**
     * Single entry of inviteList; choosing it opens the login form.
     */
    static public String[] inviteItems =  {Entity.getText(21)};
    /**
     * Entries of sideList; texts 71 and 48 open chat and the results, the others share gameMenu's
     * handling.
     */
    static public String[] gameItems = {Entity.getText(71),
                                        Entity.getText(48),
                                        Entity.getText(6),
                                        Entity.getText(100),
                                        Entity.getText(3)};
    /**
     * Entries of mainMenu in display order; each is matched by its text in the mainMenu branch of
     * commandAction.
     */
    static public String[] mainItems =  {Entity.getText(33),
                                         Entity.getText(34),
                                         Entity.getText(76),
                                         Entity.getText(116),
                                         Entity.getText(134),
                                         Entity.getText(100),
                                         Entity.getText(6),
                                         Entity.getText(92),
                                         Entity.getText(94),
                                         Entity.getText(36),
                                         Entity.getText(3)};
    // Logical screen size
    static public int screenWidth;
    /**
     * Fixed at 204 rather than taken from the device, while the width comes from getWidth.
     */
    static public int screenHeight;
    // Default canvas size
    static public int canvasWidth;
    /**
     * Copies of the logical size, set once in the constructor.
     */
    static public int canvasHeight;
    // Animated sprites on the canvas
    public Entity currentSprite;
    /**
     * Sprites in ascending layer order, kept so by addSprite and painted in vector order, so later
     * entries cover earlier ones.
     */
    static public Vector sprites = new Vector();
    static public Vector pendingSprites = new Vector();
    // J2ME display
    public Display display;
    // Scene being presented
    public SceneManager scene;
    /**
     * Side index per player slot. It starts with three slots; sizeList, startGame and case 11
     * replace it with an array of the right length.
     */
    static public int[] playerSides = new int[3];
    // Current input key state
    public int keyState = 0;
    // The keyState bits that keyPressed sets for the direction and fire keys
    public int upArrow = 2;
    public int downArrow = 4;
    public int leftArrow = 8;
    public int rightArrow = 16;
    public int fireButton = 32;
    /**
     * Snapshot of keyState at the last press, cleared by run after two frames, so the scene sees a
     * press for only a short window.
     */
    public int lastKeyState;
    /**
     * Frames since the last key press, reset by keyPressed and counted up by run.
     */
    public int idleFrames;
    // User details
    public String userName = "";
    /**
     * userName and userPassword are stored in the profile record and prefill both account forms.
     */
    public String userPassword = "";
    public int userSide = 0;
    /**
     * Set from settingFlags[1] by loadSettings and saveSettings and from the profile by
     * profileStore; the profile load runs later in the constructor, so its value wins at start.
     */
    static public boolean emailEnabled = true;
    // Player's preferences
    public int toggleIndex = 0;
    /**
     * Set by profileStore when the profile store holds no records.
     */
    static public boolean firstRun = false;
    /**
     * Stored and restored with the profile record.
     */
    static public boolean debugMode = false;
    /**
     * Starts true and is cleared the first time showIntroOnce runs, so the intro shows at most
     * once per run.
     */
    static public boolean introShown = true;
    /**
     * Five flags packed into one settings byte by bit index: flag 0 drives music looping, flag 1
     * email, and flag 2 feeds MusicPlayer.paused in saveSettings.
     */
    static public boolean settingFlags[] =  {
        true,
        true,
        true,
        true,
        true};
    // Unlocks a fourth side choice
    public boolean premium = false;
    /**
     * Cleared when the email app property is "no"; then the new-account form has no email field
     * and "nomail" is sent instead.
     */
    static public boolean emailSupported = true;
    /**
     * Four frames: frame 0 is loaded from the pack, the rest are derived from it in the
     * constructor.
     */
    static public SpriteImage[] hourglassFrames;
    /**
     * Screen that the alert's dismiss command returns to.
     */
    public Displayable returnScreen;
    /**
     * Recreated by each showAlert, so only the latest alert's command matches in commandAction.
     */
    public Command dismissCommand;
    public Form alertForm;
    static public long startTime = 0;
    // Cosine table for 0..90 degrees, scaled by 1024
    public static final int cosTable[] = {
        1024, 1024, 1023, 1023,
        1022, 1020, 1018, 1016,
        1014, 1011, 1008, 1005,
        1002, 998, 994, 989, 984,
        979, 974, 968, 962, 956,
        949, 943, 935, 928, 920,
        912, 904, 896, 887, 878,
        868, 859, 849, 839, 828,
        818, 807, 796, 784, 773,
        761, 749, 737, 724, 711,
        698, 685, 672, 658, 644,
        630,	616, 602, 587, 573,
        558, 543, 527, 512, 496,
        481, 465, 449, 433, 416,
        400, 384, 367, 350, 333,
        316, 299, 282, 265, 248,
        230, 213, 195, 178, 160,
        143, 125, 107, 89, 71,
        54, 36, 18, 0};

    /**
     * Order matters here: settings load before the profile, images are read between opening and
     * closing the resource pack, and the canvas is handed to SceneManager and Entity before any
     * scene is created or the thread starts.
     */
    public GameCanvas(MIDlet midlet) throws Exception {
        // Use the full device screen
        setFullScreenMode(true);
        // Read saved settings
        loadSettings();
        
        // Is this applet in single player mode?
        try {
            // One try covers all four properties, so a bad number in one stops the later ones from
            // being read and leaves their defaults.
            String singleKey = MainMidlet.instance.getAppProperty("Macrospace-singlePlayer");
            if (singleKey != null) {
                singleKey = singleKey.trim();
                if (singleKey.equals("0")) {
                    singlePlayer = false;
                }
            }
            String pidKey = MainMidlet.instance.getAppProperty("Macrospace-MGS-Pid");
            if (pidKey != null) {
                // parseInt throws on a non-numeric value, which lands in the catch below.
                macrospacePid = Integer.parseInt(pidKey.trim());
            }
            String emailKey = MainMidlet.instance.getAppProperty("Macrospace-MGS-EmailEnabled");
            if (emailKey != null) {
                emailKey = emailKey.trim();
            }
            if (emailKey != null) {
                if (emailKey.equals("no")) {
                    emailSupported = false;
                }
            }
            String orderKey = MainMidlet.instance.getAppProperty("Macrospace-menuOrder");
            if (orderKey != null) {
                // Menu order as either 0 or 1
                menuOrder = Integer.parseInt(orderKey.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Load user details
        try {
            // Set before the profile load; both share one try, so a failure here also skips
            // profileStore.
            HttpWorker.instance.baseUrl = Entity.getText(0);
            // A load request: reads an existing profile, or writes the current defaults on first
            // run.
            profileStore(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Menu with main top level menu options
        mainMenu = new List("", Choice.IMPLICIT, mainItems, null);
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);
        // On/off choice for a single option
        toggleList = new List(Entity.getText(6), Choice.IMPLICIT);
        toggleList.append(Entity.getText(10), null);
        toggleList.append(Entity.getText(11), null);
        toggleList.addCommand(backCommand);
        toggleList.setCommandListener(this);
        // The two entries map by index to settingFlags[0] and settingFlags[1] through toggleIndex.
        optionList = new List(Entity.getText(6), Choice.IMPLICIT);
        optionList.append(Entity.getText(7), null);
        optionList.append(Entity.getText(53), null);
        optionList.addCommand(backCommand);
        optionList.setCommandListener(this);
        // Menu with account options
        accountMenu = new List("", Choice.IMPLICIT, accountItems, null);
        accountMenu.addCommand(backCommand);
        accountMenu.setCommandListener(this);
        noticeForm = new Form(Entity.getText(109));
        noticeForm.append(Entity.getText(110));
        noticeForm.addCommand(backCommand);
        noticeForm.addCommand(startCommand);
        noticeForm.setCommandListener(this);
        // Unlike the other lists, this one gets no back command.
        inviteList = new List(Entity.getText(1), Choice.IMPLICIT, inviteItems, null);
        inviteList.setCommandListener(this);
        // Menu with single player modes
        modeList = new List(Entity.getText(1), Choice.IMPLICIT);
        modeList.append(Entity.getText(139), null);
        modeList.append(Entity.getText(138), null);
        modeList.addCommand(backCommand);
        modeList.setCommandListener(this);
        // In-game menu
        sideList = new List(Entity.getText(1), Choice.IMPLICIT, gameItems, null);
        sideList.addCommand(backCommand);
        sideList.setCommandListener(this);
        // Menu of player options before play
        gameMenu = new List(Entity.getText(1), Choice.IMPLICIT);
        // menuOrder 0 puts the single-player entry before the text 136 entry and 1 puts it after;
        // any other value, or singlePlayer false, leaves it out.
        if (menuOrder == 0) {
            if (singlePlayer) {
                gameMenu.append(Entity.getText(5), null);
            }
        }
        gameMenu.append(Entity.getText(136), null);
        if (menuOrder == 1) {
            if (singlePlayer) {
                gameMenu.append(Entity.getText(5), null);
            }
        }
        gameMenu.append(Entity.getText(6), null);
        gameMenu.append(Entity.getText(94), null);
        gameMenu.append(Entity.getText(14), null);
        gameMenu.append(Entity.getText(3), null);
        gameMenu.addCommand(backCommand);
        gameMenu.setCommandListener(this);
        // Send a chat message to the other players
        battleChatBox = new TextBox(Entity.getText(72), "", 255, TextField.ANY);
        battleChatBox.addCommand(backCommand);
        battleChatBox.addCommand(sendChatCommand);
        battleChatBox.setCommandListener(this);
        // Send a chat message to another player
        chatBox = new TextBox(Entity.getText(124), "", 255, TextField.ANY);
        chatBox.addCommand(backCommand);
        chatBox.addCommand(sendReplyCommand);
        chatBox.setCommandListener(this);
        nameForm = new Form(Entity.getText(77));
        nameInput = new TextField(Entity.getText(78), "", 12, TextField.ANY);
        nameForm.append(nameInput);
        nameForm.addCommand(backCommand);
        nameForm.addCommand(sendNameCommand);
        nameForm.setCommandListener(this);
        loginList = new List(Entity.getText(1), Choice.IMPLICIT);
        loginList.append(Entity.getText(36), null);
        loginList.append(Entity.getText(3), null);
        loginList.addCommand(backCommand);
        loginList.setCommandListener(this);
        // Splash form
        introForm = new Form(Entity.getText(98));
        introForm.append(Entity.getText(99));
        introForm.addCommand(continueCommand);
        introForm.setCommandListener(this);
        // Expired form
        expiryForm = new Form(Entity.getText(113));
        expiryForm.append(Entity.getText(114));
        expiryForm.addCommand(continueCommand);
        expiryForm.setCommandListener(this);
        // Load images
        try {
            // The image and map loads below run while the pack is open; closeResource comes only
            // after the forms are built.
            MainMidlet.openResource("/resource1.pak");
            // Loaded only once, since hourglassFrames is static.
            if (hourglassFrames == null) {
                hourglassFrames = new SpriteImage[4];
                hourglassFrames[0] = new SpriteImage("hourglass.png");
                for (int i = 1; i < hourglassFrames.length; ++i) {
                    // Frames 1 to 3 are built from frame 0 with 270, 180 and 90 as the second
                    // argument.
                    hourglassFrames[i] = new SpriteImage(hourglassFrames[0], 360 - i * 90);
                }
            }
            // Load the tree terrain overlay
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(MainMidlet.readResource("tree.map")));
            // 27 columns by 18 rows, indexed [x][y]. The file is read row by row with x varying
            // fastest, so it must hold 486 bytes or readByte throws an EOFException, caught below.
            Landscape.stamp = new byte[27][18];
            for (int y = 0; y < Landscape.stamp[0].length; ++y) {
                for (int x = 0; x < Landscape.stamp.length; ++x) {
                    Landscape.stamp[x][y] = dis.readByte();
                }
            }
            // Close the terrain file
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Help form
        rulesForm = new Form(Entity.getText(128));
        rulesForm.append(Entity.getText(129));
        rulesForm.addCommand(yesCommand);
        rulesForm.addCommand(noCommand);
        rulesForm.setCommandListener(this);
        screenWidth = getWidth();
        screenHeight = 204;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        // Save reference to display manager
        this.display = Display.getDisplay(midlet);
        // Cache the canvas reference
        SceneManager.canvas = this;
        Entity.canvas = this;
        // Close the resource pack
        MainMidlet.closeResource();
        // Has the trial expired?
        if (hasExpired()) {
            // No scene is created and no thread is started on this path, so paint draws nothing
            // and the only way on is the continue command, which exits.
            display.setCurrent(expiryForm);
        } else {
            // Display game canvas
            display.setCurrent(this);
            // Show splash screen
            scene = new SplashScreen("", 0);
            // Create and start my thread
            new Thread(this).start();
        }
    }

    /** Loads the profile from RMS when load is 0 and a record exists; otherwise saves the profile to RMS. */
    public void profileStore(int load) {
        // The layout is name and password as UTF, side as int, then the email, debug and premium
        // booleans, and reading and writing must keep this order. Any non-zero argument saves. An
        // empty store counts as first run and is always written, even on a load request.
        try {
            // Open the record store
            RecordStore rs = RecordStore.openRecordStore("u1", true);
            // RMS numbers the first added record 1, which is the id read and replaced below.
            firstRun = rs.getNumRecords() == 0;
            // Example: profileStore(0) on an empty store writes the current defaults, while
            // profileStore(1) on a filled store replaces record 1.
            if (load != 0 || firstRun) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // userName
                dos.writeUTF(userName);
                // userPassword
                dos.writeUTF(userPassword);
                // userSide
                dos.writeInt(userSide);
                // Show email
                dos.writeBoolean(emailEnabled);
                dos.writeBoolean(debugMode);
                dos.writeBoolean(premium);
                byte[] data = baos.toByteArray();
                // Add or replace the profile record
                if (firstRun) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } else {
                // Is not first run
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // userName
                userName = dis.readUTF();
                // userPassword
                userPassword = dis.readUTF();
                // userSide
                userSide = dis.readInt();
                emailEnabled = dis.readBoolean();
                debugMode = dis.readBoolean();
                premium = dis.readBoolean();
                dis.close();
            }
            // Close RMS storage
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any RMS or stream failure is printed; fields read before the failure keep their new
            // values.
            e.printStackTrace();
        }
    }

    /** Perform a string search and replace */
    static public String replaceFirst(String whole, String search, String replace) {
        // Only the first match is replaced: replaceFirst("%U won, %U", "%U", "Red") gives "Red
        // won, %U". With no match the input comes back unchanged.
        int l = whole.indexOf(search);
        if (l >= 0) {
            whole = whole.substring(0, l) + replace + whole.substring(l + search.length());
        }
        return whole;
    }

    /**
     * Builds a new Form each call and remembers form as the return target; the dismiss branch of
     * commandAction shows it again and drops alertForm.
     */
    public void showAlert(String title, String text, Displayable form, AlertType type) {
        returnScreen = form;
        alertForm = new Form(title);
        alertForm.append(text);
        dismissCommand = new Command(Entity.getText(13), Command.BACK, 0);
        alertForm.addCommand(dismissCommand);
        alertForm.setCommandListener(this);
        display.setCurrent(alertForm);
    }

    /** Load miscellaneous game settings from RMS.  Save settings by calling saveSettings() */
    static public void loadSettings() {
        try {
            // Open the record store
            RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
            byte[] data = new byte[1];
            if (rs.getNumRecords() == 0) {
                // 63 has bits 0 to 5 set, so all five flags start true.
                data[0] = 63;
                // Store the default settings
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } else {
                data = rs.getRecord(1);
                rs.closeRecordStore();
            }
            // Flag i is bit i of the byte; a stored 5 (binary 00101) gives true, false, true,
            // false, false.
            for (int i = 0; i < settingFlags.length; ++i) {
                settingFlags[i] = false;
                if ((data[0] & (1 << i)) != 0) {
                    settingFlags[i] = true;
                }
            }
            // Close RMS storage
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Apply the settings
        MusicPlayer.loopEnabled = settingFlags[0];
        // Sound effects are switched off here whatever the flags say.
        MusicPlayer.sfxEnabled = false;
        // emailEnabled follows flag 1 here; profileStore may overwrite it later from the profile.
        emailEnabled = settingFlags[1];
    }

    /** Update game setting in RMS store */
    static public void saveSettings() {
        // Packs flag i into bit i, the inverse of loadSettings; true, false, true, true, true
        // gives 1 + 4 + 8 + 16 = 29.
        byte data = 0;
        for (int i = 0; i < settingFlags.length; ++i) {
            if (settingFlags[i]) {
                data |= (1 << i);
            }
        }
        try {
            // Bit field
            byte[] buffer = new byte[1];
            buffer[0] = data;
            // Save game settings to RMS presistence storage
            RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
            // setRecord needs record 1 to exist; loadSettings runs in the constructor and adds it
            // to an empty store.
            rs.setRecord(1, buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Apply the settings
        MusicPlayer.loopEnabled = settingFlags[0];
        MusicPlayer.sfxEnabled  = false;
        // Flag 2 is applied only here, so MusicPlayer.paused changes only when settings are saved.
        MusicPlayer.paused = settingFlags[2];
        emailEnabled = settingFlags[1];
    }

    /**
     * True for any string of one or more characters; a null argument throws on length().
     */
    public boolean isNonEmpty(String s) {
        if (s.length() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Same test as isNonEmpty, used for the password fields.
     */
    public boolean isNonEmptyText(String s) {
        if (s.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Show game help.  Shown using the main menu entry about the game and game menu entry about this game.
     */
    public void showHelp() {
        // A new help form is built each time; back on it drops the reference and picks the return
        // screen from scene.returnMenu.
        helpForm = new Form(Entity.getText(94));
        helpForm.append(Entity.getText(95));
        helpForm.append(Entity.getText(97));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
        // Redraw the display
        serviceRepaints();
    }

    public void showAbout() {
        // The about text is formatted with the MIDlet-Version property, and an optional extra
        // property adds a paragraph on its own line.
        aboutForm = new Form(Entity.getText(14));
        aboutForm.append(Entity.formatText(15,
            new String[] {MainMidlet.instance.getAppProperty("MIDlet-Version")
        }));
        String s = MainMidlet.instance.getAppProperty("Macrospace-About-Extra");
        if (s != null) {
            aboutForm.append("\n" + s);
        }
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        display.setCurrent(aboutForm);
        // Display the about form
        serviceRepaints();
    }

    /**
     * Pads to at least four digits, drops the last digit and puts a point before the final two.
     * Example: 12345 becomes "1234" and then "12.34"; 123 becomes "0123", "012" and then "0.12".
     */
    public String formatAmount(int amount) {
        String s = "" + amount;
        while (s.length() < 4) {
            s = "0" + s;
        }
        s = s.substring(0, s.length() - 1);
        s = s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length());
        return s;
    }

    /**
     * Rebuilt each call from HttpWorker's byte counters and last poll time; statusCommand on it
     * rebuilds it with fresh numbers.
     */
    public void showStatus() {
        statusForm = new Form(Entity.getText(100));
        statusForm.append(Entity.getText(148) + "\n");
        statusForm.append(Entity.replaceFirst(Entity.getText(102), "%U", "" + formatAmount(HttpWorker.bytesSent)) + "\n");
        statusForm.append(Entity.replaceFirst(Entity.getText(101), "%U", "" + formatAmount(HttpWorker.bytesReceived)) + "\n");
        statusForm.append(Entity.getText(103) + HttpWorker.instance.lastPollDuration + "ms");
        statusForm.addCommand(backCommand);
        statusForm.addCommand(statusCommand);
        statusForm.setCommandListener(this);
        display.setCurrent(statusForm);
    }

    /**
     * Queues a request holding index as a byte and the fixed int 102, sets splash phase 4 and
     * returns to the canvas; if enqueue throws, the screen stays as it was.
     */
    public void sendLeave(int index) {
        try {
            SplashScreen.addLogLine(Entity.getText(135));
            SaveData sd = new SaveData(1, HttpWorker.instance.sessionId, 8);
            sd.writeByte(index);
            sd.writeInt(102);
            // Add message to the outgoing queue
            HttpWorker.instance.enqueue(sd);
            SplashScreen.instance.phase = 4;
            display.setCurrent(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up a two-player offline game with fixed rules in place of the ones case 11 of
     * handleMessage reads from the host. scene must already exist, because it is reset first.
     */
    public void startGame() {
        // Drops the form items first, so later builders and handlers start from new ones.
        clearForms();
        // Destroy the scene
        scene.reset();
        // Offline game setup
        int players = 2;
        playerNames = new String[players];
        playerSides = new int[players];
        playerCodes = new int[players];
        // Set up offline game details
        playerNames[0] = Entity.getText(140);
        // playerSides holds each player's side index here, as in case 11 and the invite handling.
        playerSides[0] = sideIndex;
        playerCodes[0] = 0;
        // The second name depends on whether modeList chose one or two local players.
        playerNames[1] = BattleScreen.localPlayers == 2 ? Entity.getText(141) : Entity.getText(142);
        playerSides[1] = 0;
        playerCodes[1] = 1;
        BattleScreen.goldRates = new int[4];
        BattleScreen.goldRates[0] = 2;
        BattleScreen.goldRates[1] = -1;
        BattleScreen.goldRates[2] = 500;
        BattleScreen.goldRates[3] = -400;
        BattleScreen.initialShellCount = 4;
        BattleScreen.tankHealth = 50;
        Projectile.damageTable = new int[]{
            25, 25, 20, 50, 25
        };
        BattleScreen.maxShells = 7;
        Projectile.goldBonus = -1;
        Projectile.healAmount = -1;
        BattleScreen.pastScores = new int[players];
        for (int i = 0; i < players; ++i) 
            BattleScreen.pastScores[i] = 0;
        // Case 11 converts a seconds value with * 1000, so 1000000 here is 1000 seconds.
        BattleScreen.turnTimeLimit = 1000000;
        // With the worker disabled, run takes no replies, so no incoming message reaches
        // handleMessage during the offline game.
        HttpWorker.enabled = false;
        // Start an offline game
        BattleScreen.gameMode = 1;
        // Same argument order as in case 11: 0 players, 2 tanks, the current time as seed, level
        // 3, tank 0 starts and tank 0 is this player's.
        scene = new LoadingScene(0, players, System.currentTimeMillis(), 3,  0, 0);
    }

    public void commandAction(Command c, Displayable d) {
        // Cleared on every command; hideNotify sets it whenever the canvas is hidden, except
        // behind chatForm.
        BattleScreen.loading = false;
        try {
            // Close the alert form
            if (c == dismissCommand) {
                alertForm = null;
                display.setCurrent(returnScreen);
            }
            // Checked apart from the chain below; statusCommand belongs only to statusForm.
            if (c == statusCommand) {
                // Show status
                showStatus();
            }
            // From noticeForm: logs in again with the worker's loginName and the saved password,
            // then waits on the splash screen in phase 4.
            if (c == startCommand) {
                display.setCurrent(this);
                SplashScreen.addLogLine(Entity.getText(58));
                // Registration request
                SaveData sd = new SaveData(1, -2, 1);
                sd.writeString(HttpWorker.instance.loginName);
                // Login name
                sd.writeString(userPassword);
                // Player identity
                sd.writeShort(macrospacePid);
                sd.writeString(clientKey);
                // Show email on profile
                sd.writeBoolean(true);
                // Send login request
                HttpWorker.instance.enqueue(sd);
                SplashScreen.instance.phase = 4;
            } else if (c == inviteCommand) {
                // Create a group of friends
                display.setCurrent(sizeList);
            } else if (c == gamesCommand) {
                // Show the main menu
                display.setCurrent(mainMenu);
            } else if (c == continueCommand) {
                // continueCommand sits on introForm and expiryForm, and both end the app.
                MainMidlet.exitApp();
            } else if (c == noCommand) {
                // Offline games (gameMode 1) go back to gameMenu; otherwise the results of the
                // current battle are shown.
                if (BattleScreen.gameMode == 1) {
                    display.setCurrent(gameMenu);
                } else {
                    BattleScreen.current.showResults();
                }
            } else if (c == yesCommand) {
                // Play another round: the battle is built again, and the worker runs on.
                BattleScreen.current.finished = true;
                BattleScreen.current.state = 1;
                // The one-byte request with value 60 is queued after the battle is marked; state 1
                // also makes case 12 of handleMessage skip queries for this battle.
                SaveData sd = new SaveData(2, HttpWorker.instance.sessionId, 1);
                sd.writeByte(60);
                // Add message to the outgoing queue
                HttpWorker.instance.enqueue(sd);
                display.setCurrent(this);
            }
            // backCommand is shared by almost every screen, so the target depends on d; screens
            // without their own branch, such as the message history list, fall to mainMenu.
            if (c == backCommand) {
                if (d == loginForm || d == newAccountForm) {
                    display.setCurrent(accountMenu);
                } else if (d == playerList) {
                    display.setCurrent(mainMenu);
                } else if (d == modeList || d == noConnectionForm) {
                    display.setCurrent(gameMenu);
                } else if (d == toggleList) {
                    // Return to options form
                    display.setCurrent(optionList);
                } else if (d == loginList) {
                    display.setCurrent(this);
                } else if (d == accountMenu) {
                    display.setCurrent(this);
                } else if (d == helpForm || d == statusForm || d == aboutForm || d == optionList) {
                    // Destroy short lived forms
                    if (d == helpForm || d == aboutForm) {
                        helpForm = null;
                        aboutForm = null;
                    }
                    // Leaving options applies a looping change at once, then persists every flag
                    // with saveSettings.
                    if (d == optionList) {
                        // Has looping changed?
                        if (MusicPlayer.loopEnabled != settingFlags[0]) {
                            // Apply settings
                            if (settingFlags[0]) {
                                MusicPlayer.loopEnabled = true;
                                MusicPlayer.playTrack(0, 0);
                            } else {
                                MusicPlayer.stopPlayback();
                            }
                        }
                        saveSettings();
                    }
                    // returnMenu picks the return screen: 1 the main menu, 2 the in-game menus,
                    // anything else gameMenu.
                    if (scene.returnMenu == 1) {
                        display.setCurrent(mainMenu);
                    } else if (scene.returnMenu == 2) {
                        if (BattleScreen.gameMode == 1) {
                            display.setCurrent(gameMenu);
                        } else {
                            display.setCurrent(sideList);
                        }
                    } else {
                        display.setCurrent(gameMenu);
                    }
                } else if (d == noticeForm) {
                    // Back from noticeForm leads to a freshly built login form.
                    display.setCurrent(buildLoginForm());
                } else if (d == mainMenu) {
                    display.setCurrent(this);
                } else if (d == opponentList) {
                    display.setCurrent(mainMenu);
                } else if (d == sideList || d == gameMenu) {
                    display.setCurrent(this);
                } else if (d == sizeList) {
                    display.setCurrent(mainMenu);
                } else if (d == battleChatBox) {
                    // Back to in-game menu
                    display.setCurrent(sideList);
                } else if (d == chatForm) {
                    display.setCurrent(this);
                } else if (d == nameForm) {
                    display.setCurrent(mainMenu);
                } else if (d == chatList) {
                    display.setCurrent(this);
                } else if (d == chatBox) {
                    // Back to main menu
                    display.setCurrent(mainMenu);
                } else if (d == messageForm) {
                    display.setCurrent(this);
                } else {
                    display.setCurrent(mainMenu);
                }
            } else if (c == sendNameCommand) {
                // Sends the name typed into nameInput along with sendAmount and the fixed short
                // 102, then waits on the splash screen in phase 4.
                SplashScreen.addLogLine(Entity.getText(79));
                SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 9);
                sd.writeByte(sendAmount);
                sd.writeShort(102);
                sd.writeString(nameInput.getString());
                HttpWorker.instance.enqueue(sd);
                SplashScreen.instance.phase = 4;
                display.setCurrent(this);
            } else if (c == replyCommand) {
                // Set reply message target
                chatBox.setTitle(Entity.getText(125) + selectedOpponent);
                chatBox.setString("");
                display.setCurrent(chatBox);
            } else if (c == sendReplyCommand) {
                // Send chat message to specific player                
                SaveData sd = new SaveData(1, HttpWorker.instance.sessionId, 7);
                // The recipient is whatever selectedOpponent holds when send is pressed.
                String message = chatBox.getString();
                sd.writeString(selectedOpponent);
                sd.writeString(message);
                HttpWorker.instance.enqueue(sd);
                SplashScreen.addLogLine(Entity.replaceFirst(Entity.getText(126), "%U", selectedOpponent));
                display.setCurrent(this);
            } else if (c == sendChatCommand) {
                // Writes query byte 52, the same value case 12 of handleMessage turns into a chat
                // form, followed by the typed text.
                SaveData sd = new SaveData(2, HttpWorker.instance.sessionId, 1);
                sd.writeByte(52);
                sd.writeString(battleChatBox.getString());
                HttpWorker.instance.enqueue(sd);
                display.setCurrent(this);
            } else if (c == acceptCommand) {
                // Accepts invitation gameId with request byte 6, where decline uses byte 7.
                SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 1);
                sd.writeInt(HttpWorker.instance.loginSessionId);
                sd.writeByte(6);
                sd.writeInt(gameId);
                HttpWorker.instance.enqueue(sd);
                // Player has joined
                ++joinedCount;
                // When the last expected player accepts, the start message lists playerCount sides
                // taken from playerSides.
                if (joinedCount == playerCount) {
                    // Start game
                    sd = new SaveData(2, HttpWorker.instance.sessionId, 2);
                    // Example: with playerCount 3, the second accept raises joinedCount to 3 and
                    // this start message lists playerSides[0], [1] and [2]; playerSides must hold
                    // playerCount entries, as the sizeList branch makes it.
                    sd.writeInt(HttpWorker.instance.loginSessionId);
                    sd.writeByte(0);
                    sd.writeByte(3);
                    for (int i = 0; i < playerCount; ++i) {
                        sd.writeByte(playerSides[i]);
                    }
                    HttpWorker.instance.enqueue(sd);
                }
                // Back to splash screen
                display.setCurrent(this);
            } else if (c == declineCommand) {
                // Declining sends byte 7 for gameId and leaves joinedCount unchanged.
                SaveData sd = new SaveData(3, HttpWorker.instance.sessionId,  1);
                sd.writeInt(HttpWorker.instance.loginSessionId);
                sd.writeByte(7);
                sd.writeInt(gameId);
                HttpWorker.instance.enqueue(sd);
                // Back to splash screen
                display.setCurrent(this);
            } else if (c == submitCommand) {
                // Read before validation, so sideIndex changes even when the form is rejected.
                sideIndex = newCostChoice.getSelectedIndex();
                // Login and password must be non-empty, and the email field too unless email is
                // unsupported.
                if (isNonEmpty(newLoginField.getString()) &&
                    isNonEmptyText(loginField.getString()) &&
                    (emailSupported == false || isNonEmpty(emailField.getString()))) {
                    try {
                        userName = newLoginField.getString();
                        userPassword = loginField.getString();
                        userSide = sideIndex;
                        emailEnabled = emailChoice.getSelectedIndex() == 0;
                        settingFlags[1] = emailEnabled;
                        SplashScreen.addLogLine(Entity.getText(59));
                        // Account creation request: name, password, the id short, the client key,
                        // false, the email or "nomail", then a long 0.
                        SaveData sd = new SaveData(1, -2, 3);
                        sd.writeString(userName);
                        sd.writeString(userPassword);
                        sd.writeShort(macrospacePid);
                        sd.writeString(clientKey);
                        sd.writeBoolean(false);
                        String email = "nomail";
                        if (emailSupported) {
                            email = emailField.getString();
                        }
                        sd.writeString(email);
                        sd.writeLong(0);
                        // loginName is set before the request is queued, and the profile is saved
                        // afterwards from the updated fields.
                        HttpWorker.instance.loginName = newLoginField.getString();
                        HttpWorker.instance.enqueue(sd);
                        SplashScreen.instance.phase = 4;
                        profileStore(1);
                        display.setCurrent(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The return screen is rebuilt from userName and userPassword, so edits in the
                    // rejected form give way to the saved values.
                    if (!isNonEmpty(emailField.getString())) {
                        // At least email is required
                        showAlert(Entity.getText(28),
                        Entity.getText(131),
                        buildNewAccountForm(),
                        AlertType.ERROR);
                    } else {
                        // Reached with a non-empty email, so the name or password is what is
                        // missing; an empty email takes the text 131 alert above even when the
                        // name is also missing.
                        showAlert(Entity.getText(28),
                        Entity.getText(32),
                        buildNewAccountForm(),
                        AlertType.ERROR);
                    }
                }
            } else if (c == createCommand) {
                // Also read before validation, as in the submit branch.
                sideIndex = newPlayChoice.getSelectedIndex();
                // Send profile information to host
                if (isNonEmpty(newNameField.getString()) && isNonEmptyText(nameField.getString())) {
                    try {
                        userName = newNameField.getString();
                        userPassword = nameField.getString();
                        userSide = sideIndex;
                        emailEnabled = newEmailChoice.getSelectedIndex() == 0;
                        settingFlags[1] = emailEnabled;
                        display.setCurrent(this);
                        SplashScreen.addLogLine(Entity.getText(58));
                        // Registration request
                        SaveData sd = new SaveData(1, -2, 1);
                        sd.writeString(newNameField.getString());
                        // Login name
                        sd.writeString(nameField.getString());
                        // Player identity
                        sd.writeShort(macrospacePid);
                        sd.writeString(clientKey);
                        // Show email on profile
                        sd.writeBoolean(false);
                        // Unlike startCommand, this logs in with the freshly typed name and
                        // password, then saves them to the profile.
                        HttpWorker.instance.loginName = newNameField.getString();
                        HttpWorker.instance.enqueue(sd);
                        SplashScreen.instance.phase = 4;
                        profileStore(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Empty name or password: the alert returns to a login form rebuilt from the
                    // saved name and password.
                    showAlert(Entity.getText(28), Entity.getText(32),
                    buildLoginForm(), AlertType.ERROR);
                }
            } else if (c == List.SELECT_COMMAND) {
                // Utility variable
                String s = "";
                // Entries are matched by text, not by index.
                if (d == loginList) {
                    String item = loginList.getString(loginList.getSelectedIndex());
                    if (item.equals(Entity.getText(36))) {
                        try {
                            // A failed reset request is ignored and the restart flag is still set.
                            HttpWorker.instance.requestReset();
                        } catch (Exception e) {
                        }
                        SplashScreen.restartRequested = true;
                        display.setCurrent(this);
                    } else if (item.equals(Entity.getText(3))) {
                        MainMidlet.exitApp();
                    }
                } else if (d == accountMenu) {
                    String item = accountMenu.getString(accountMenu.getSelectedIndex());
                    if (item.equals(Entity.getText(21))) {
                        display.setCurrent(buildLoginForm());
                    } else if (item.equals(Entity.getText(29))) {
                        clearForms();
                        display.setCurrent(buildNewAccountForm());
                    } else if (item.equals(Entity.getText(3))) {
                        MainMidlet.exitApp();
                    }
                } else if (d == toggleList) {
                    // Index 0 means on. A changed email flag is also written to the profile, which
                    // holds its own copy; the flags reach the settings store only when optionList
                    // is left.
                    boolean before = settingFlags[toggleIndex];
                    settingFlags[toggleIndex] = toggleList.getSelectedIndex() == 0;
                    if (toggleIndex == 1) {
                        if (before != settingFlags[toggleIndex]) {
                            emailEnabled = settingFlags[1];
                            profileStore(1);
                        }
                    }
                    // Back to options selection
                    display.setCurrent(optionList);
                } else if (d == optionList) {
                    // optionList has two entries, so toggleIndex is 0 or 1 here.
                    toggleIndex = optionList.getSelectedIndex();
                    // Ask the value
                    toggleList.setSelectedIndex(settingFlags[toggleIndex] ? 0 : 1, true);
                    // Display the option value
                    display.setCurrent(toggleList);
                } else if (d == modeList) {
                    String item = modeList.getString(modeList.getSelectedIndex());
                    if (item.equals(Entity.getText(139))) {
                        BattleScreen.localPlayers = 1;
                    } else if (item.equals(Entity.getText(138))) {
                        BattleScreen.localPlayers = 2;
                    }
                    // Disables the worker before startGame, which disables it again itself.
                    HttpWorker.enabled = false;
                    // Start offline game
                    startGame();
                    // Go to game canvas
                    display.setCurrent(this);
                } else if (d == chatList) {
                    selectedOpponent = chatList.getString(chatList.getSelectedIndex());
                    // Send chat message
                    chatBox.setTitle(Entity.getText(125) + selectedOpponent);
                    chatBox.setString("");
                    display.setCurrent(chatBox);
                } else if (d == inviteList) {
                    String item = inviteList.getString(inviteList.getSelectedIndex());
                    if (item.equals(Entity.getText(21))) {
                        // Setup account
                        display.setCurrent(buildLoginForm());
                    }
                } else if (d == sideList || d == gameMenu) {
                    // sideList and gameMenu share this branch; entries a list lacks never match.
                    List list = (List)d;
                    String item = list.getString(list.getSelectedIndex());
                    if (item.equals(Entity.getText(94))) {
                        // Show the help screen
                        showHelp();
                    } else if (item.equals(Entity.getText(14))) {
                        // Show the about screen
                        showAbout();
                    } else if (item.equals(Entity.getText(6))) {
                        // Syncs flag 1 with emailEnabled, which the profile may have changed,
                        // before the options are shown.
                        settingFlags[1] = emailEnabled;
                        // Player options
                        display.setCurrent(optionList);
                    } else if (item.equals(Entity.getText(5))) {
                        display.setCurrent(modeList);
                    } else if (item.equals(Entity.getText(136))) {
                        try {
                            // In trial mode the scene is reset and replaced at once; otherwise a
                            // form is shown whose back command leads to gameMenu.
                            if (MainMidlet.trialMode) {
                                display.setCurrent(this);
                                scene.reset();
                                scene = new LoadingScene(11);
                            } else {
                                noConnectionForm = new Form(Entity.getText(145));
                                noConnectionForm.append(Entity.getText(146));
                                noConnectionForm.addCommand(backCommand);
                                noConnectionForm.setCommandListener(this);
                                display.setCurrent(noConnectionForm);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (item.equals(Entity.getText(100))) {
                        // Show status details
                        showStatus();
                    } else if (item.equals(Entity.getText(3))) {
                        MainMidlet.exitApp();
                    } else if (item.equals(Entity.getText(48))) {
                        // Needs a current battle; only sideList offers this entry.
                        BattleScreen.current.showResults();
                    } else if (item.equals(Entity.getText(71))) {
                        battleChatBox.setString("");
                        display.setCurrent(battleChatBox);
                    }
                } else if (d == opponentList) {
                    // Offer the game to this opponent
                    SplashScreen.instance.phase = 1;
                    // Join offer: the chosen game's id, byte 3 and this player's side written as a
                    // decimal string.
                    SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 1);
                    // gameIds is parallel to opponentList, since both are set together in
                    // showOpponents.
                    sd.writeInt(gameIds[opponentList.getSelectedIndex()]);
                    sd.writeByte(3);
                    sd.writeString("" +  sideIndex);
                    HttpWorker.instance.enqueue(sd);
                    SplashScreen.addLogLine(Entity.getText(60));
                    display.setCurrent(this);
                } else if (d == sizeList) {
                    SplashScreen.instance.phase = 2;
                    // sizeList entries start at 2 players, so index 0 gives 2 and index 6 gives 8.
                    playerCount = sizeList.getSelectedIndex() + 2;
                    // Only slot 0 is known here; case 4 of handleMessage fills the next slot
                    // before each accept.
                    playerSides = new int[playerCount];
                    playerSides[0] = sideIndex;
                    joinedCount = 1;
                    // Creates a group with loginName, the short 102 and the player count, and
                    // waits on the splash screen in phase 2.
                    SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 2);
                    sd.writeString(HttpWorker.instance.loginName);
                    sd.writeShort(102);
                    sd.writeByte(playerCount);
                    HttpWorker.instance.enqueue(sd);
                    SplashScreen.addLogLine(Entity.getText(63));
                    display.setCurrent(this);
                } else if (d == mainMenu) {
                    String item = mainMenu.getString(mainMenu.getSelectedIndex());
                    if (item.equals(Entity.getText(94))) {
                        showHelp();
                    } else if (item.equals(Entity.getText(6))) {
                        // Player options
                        display.setCurrent(optionList);
                    } else if (item.equals(Entity.getText(134))) {
                        sendLeave(0);
                    } else if (item.equals(Entity.getText(100))) {
                        // Show status details
                        showStatus();
                    } else if (item.equals(Entity.getText(3))) {
                        MainMidlet.exitApp();
                    } else if (item.equals(Entity.getText(116))) {
                        // Queued with no fields written.
                        SaveData sd = new SaveData(1, HttpWorker.instance.sessionId, 4);
                        HttpWorker.instance.enqueue(sd);
                        SplashScreen.addLogLine(Entity.getText(117));
                        display.setCurrent(this);
                        SplashScreen.instance.phase = 4;
                    } else if (item.equals(Entity.getText(92))) {
                        // Show message history
                        List historyForm = new List(Entity.getText(93), Choice.IMPLICIT);
                        for (int i = SplashScreen.logLines.size() - 1; i > -1; --i) {
                            historyForm.append((String)SplashScreen.logLines.elementAt(i), null);
                        }
                        historyForm.addCommand(backCommand);
                        historyForm.setCommandListener(this);
                        display.setCurrent(historyForm);
                    } else if (item.equals(Entity.getText(35))) {
                        SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 10);
                        sd.writeString(Entity.getText(37));
                        HttpWorker.instance.enqueue(sd);
                        display.setCurrent(this);
                        SplashScreen.addLogLine(Entity.getText(64));
                    } else if (item.equals(Entity.getText(33))) {
                        display.setCurrent(sizeList);
                    } else if (item.equals(Entity.getText(36))) {
                        // Unlike the loginList branch, a failure here reaches the outer catch and
                        // the restart flag is not set.
                        HttpWorker.instance.requestReset();
                        SplashScreen.addLogLine(Entity.getText(75));
                        SplashScreen.restartRequested = true;
                        display.setCurrent(this);
                    } else if (item.equals(Entity.getText(76))) {
                        // Set name
                        display.setCurrent(nameForm);
                    } else if (item.equals(Entity.getText(34))) {
                        SplashScreen.instance.phase = 4;
                        // Sends sendAmount and the fixed short 102, then waits on the splash
                        // screen in phase 4.
                        SaveData sd = new SaveData(3, HttpWorker.instance.sessionId, 5);
                        sd.writeByte(sendAmount);
                        sd.writeShort(102);
                        HttpWorker.instance.enqueue(sd);
                        display.setCurrent(this);
                        SplashScreen.addLogLine(Entity.getText(65));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh form on each call and replaces the static field references. emailField is
     * created even when not appended, so submit can still read it. Uses choiceCount as last raised
     * by buildLoginForm, and userSide must be below it or setSelectedIndex throws.
     */
    public Displayable buildNewAccountForm() {
        newAccountForm = new Form(Entity.getText(29));
        newLoginField = new TextField(Entity.getText(23), userName, 12, TextField.ANY);
        loginField = new TextField(Entity.getText(24), userPassword, 12, TextField.ANY);
        emailField = new TextField(Entity.getText(123), "", 100, TextField.EMAILADDR);
        newAccountForm.append(newLoginField);
        newAccountForm.append(loginField);
        if (emailSupported) {
            newAccountForm.append(emailField);
        }
        String[] choices = new String[choiceCount];
        for (int i = 0; i < choices.length; ++i) {
            // Each entry is a single space; the picture for entry i comes from
            // SplashScreen.tankImages.
            choices[i] = new String(" ");
        }
        newCostChoice = new ChoiceGroup(Entity.getText(54), Choice.EXCLUSIVE, choices, SplashScreen.instance.tankImages);
        newCostChoice.setSelectedIndex(userSide, true);
        newAccountForm.append(newCostChoice);
        String[] yesNo = { Entity.getText(51), Entity.getText(52)};
        emailChoice = new ChoiceGroup(Entity.getText(53), Choice.EXCLUSIVE, yesNo, null);
        emailChoice.setSelectedIndex(emailEnabled ? 0 : 1, true);
        newAccountForm.append(emailChoice);
        // The note with text 131 is shown only alongside the email field.
        if (emailSupported) {
            newAccountForm.append(Entity.getText(131));
        }
        newAccountForm.addCommand(submitCommand);
        newAccountForm.addCommand(backCommand);
        newAccountForm.setCommandListener(this);
        return newAccountForm;
    }

    /** Allow them to be recreated later */
    public void clearForms() {
        // Nulls every form item reference so the builders create new ones.
        newAccountForm = null;
        loginForm = null;
        newPlayChoice = null;
        newCostChoice = null;
        emailField = null;
        newEmailChoice = null;
        emailChoice = null;
        emailOption = null;
        newNameField = null;
        nameField = null;
        newLoginField = null;
        loginField = null;
    }

    /** @return A newly built account form */
    public Displayable buildLoginForm() {
        // Allow them to be recreated later
        clearForms();
        loginForm = new Form(Entity.getText(21));
        newNameField = new TextField(Entity.getText(23), userName, 12, TextField.ANY);
        nameField = new TextField(Entity.getText(24), userPassword, 12, TextField.ANY);
        // A saved side of 3 needs a fourth entry to be selectable. choiceCount is static and stays
        // 4 afterwards, also for buildNewAccountForm.
        if (userSide == 3 || premium) {
            choiceCount = 4;
        }
        loginForm.append(newNameField);
        loginForm.append(nameField);
        String[] choices = new String[choiceCount];
        for (int i = 0; i < choices.length; ++i) {
            choices[i] = new String(" ");
        }
        // Built with choiceCount entries, so a premium or side-3 profile sees four pictures here.
        newPlayChoice = new ChoiceGroup(Entity.getText(54), Choice.EXCLUSIVE, choices, SplashScreen.instance.tankImages);
        newPlayChoice.setSelectedIndex(userSide, true);
        loginForm.append(newPlayChoice);
        String[] yesNo = { Entity.getText(51), Entity.getText(52)};
        newEmailChoice = new ChoiceGroup(Entity.getText(53), Choice.EXCLUSIVE, yesNo, null);
        newEmailChoice.setSelectedIndex(emailEnabled ? 0 : 1, true);
        loginForm.append(newEmailChoice);
        loginForm.append(Entity.getText(22) + "\n");
        loginForm.setCommandListener(this);
        loginForm.addCommand(backCommand);
        loginForm.addCommand(createCommand);
        return loginForm;
    }

    /**
     * names and ids must have the same length. ids is kept for the opponentList handler.
     */
    public void showOpponents(String[] names, int[] ids) {
        gameIds = ids;
        opponentList = new List(Entity.getText(41), Choice.IMPLICIT, names, null);
        opponentList.setCommandListener(this);
        opponentList.addCommand(backCommand);
        display.setCurrent(opponentList);
    }

    /** Add to the sprite manager list in correct paint order */
    public void addSprite(Entity sprite) {
        // Keeps sprites sorted by ascending layer. A new sprite goes before the first one of equal
        // or higher layer, so among equal layers it is painted first and lies beneath the older
        // ones.
        for (int i = 0; i < sprites.size(); ++i) {
            // Example: with layers [1, 2, 2, 5], a new layer-2 sprite goes in at index 1, ahead of
            // both existing 2s, and a layer-9 sprite is appended.
            Entity current = (Entity) sprites.elementAt(i);
            if (sprite.layer <= current.layer) {
                sprites.insertElementAt(sprite, i);
                return;
            }
        }
        sprites.addElement(sprite);
    }

    /** Paint sprites managed by the manager */
    public void paintSprites(Graphics g, int worldX, int worldY) {
        for (int i = 0; i < sprites.size(); ++i) {
            // The field is left pointing at the last sprite visited.
            currentSprite = (Entity) sprites.elementAt(i);
            // Inactive sprites stay in the vector but are not drawn; worldX and worldY pass
            // unchanged to each draw.
            if (currentSprite.active) {
                currentSprite.draw(g, worldX, worldY);
            }
        }
    }
    
    /** Draw the main UI */
    public void paint(Graphics g) {
        // Draw the current scene
        if (scene != null) {
            // scene is null on the expiry path, where nothing is drawn.
            scene.paint(g);
        }
        g.setColor(0xffffff);
    }

    /** Map numeric keys to game actions */
    public int getGameAction(int keycode) {
        // Digits 2, 4, 5, 6 and 8 (key codes 50 to 56 by character value) map to directions and
        // fire before the platform mapping is asked, so keyPressed's default branch sets direction
        // bits for them.
        switch(keycode) {
            // Numeric keys
            case 50: // #2
                return GameCanvas.UP;
            case 52: // #4
                return GameCanvas.LEFT;
            case 53: // #5
                return GameCanvas.FIRE;
            case 54: // #6
                return GameCanvas.RIGHT;
            case 56: // #8
                return GameCanvas.DOWN;
            default:
                return super.getGameAction(keycode);
        }
    }

    public void keyPressed(int keycode) {
        // Each key sets its own bit and held keys combine: pressing 1 and then up gives 256 | 2 =
        // 258. Digits 1, 3, 7, 9, 0, * and # and codes 21 and 22 have fixed bits; every other key
        // goes through getGameAction.
        switch(keycode) {
            case 21:
                keyState |= 64;
                break;
            case 22:
                keyState |= 128;
                break;
            case 35:  // #
                keyState |= 16384;
                break;
            case 42:  // *
                keyState |= 4096;
                break;
            case 48:  // 0
                keyState |= 8192;
                break;
            case 49: // #1
                keyState |= 256;
                break;
            case 51: // #3
                keyState |= 512;
                break;
            case 55: // #7
                keyState |= 1024;
                break;
            case 57: // #9
                keyState |= 2048;
                break;
            default: // Other keys see getGameAction()
                switch(getGameAction(keycode)) {
                    case GameCanvas.UP:
                        keyState |= 2;
                        break;
                    case GameCanvas.LEFT:
                        keyState |= 8;
                        break;
                    case GameCanvas.RIGHT:
                        keyState |= 16;
                        break;
                    case GameCanvas.DOWN:
                        keyState |= 4;
                        break;
                    case GameCanvas.FIRE:
                        keyState |= 32;
                        break;
                }
                break;
        }
        // lastKeyState holds every key down at this press, not only the new one.
        lastKeyState = keyState;
        // Restarts the two-frame window counted in run.
        idleFrames = 0;
    }

    public void keyReleased(int keycode) {
        // Clears the same bit keyPressed set for the key; lastKeyState is left for run to clear.
        switch(keycode) {
            case 21:
                clearKey(64);
                break;
            case 22:
                clearKey(128);
                break;
            case 35: // #
                clearKey(16384);
                break;
            case 42: // *
                clearKey(4096);
                break;
            case 48: // 0
                clearKey(8192);
                break;
            case 49: // #1
                clearKey(256);
                break;
            case 51: // #3
                clearKey(512);
                break;
            case 55: // #7
                clearKey(1024);
                break;
            case 57: // #9
                clearKey(2048);
                break;
            default:
                switch(getGameAction(keycode)) {
                    case GameCanvas.UP:
                        clearKey(2);
                        break;
                    case GameCanvas.LEFT:
                        clearKey(8);
                        break;
                    case GameCanvas.RIGHT:
                        clearKey(16);
                        break;
                    case GameCanvas.DOWN:
                        clearKey(4);
                        break;
                    case GameCanvas.FIRE:
                        clearKey(32);
                        break;
                }
                break;
        }
    }

    /** Clear modifiers from the key state */
    public void clearKey(int bitmask) {
        // Example: keyState 258 with bitmask 2 leaves 256.
        keyState &= (~bitmask);
    }

    /** @return Is trial expired */
    public boolean hasExpired() {
        long now = 0;
        try {
            boolean expired = false;
            RecordStore rs = RecordStore.openRecordStore("expiry", true);
            // The flag is written false on first run and true by case 28 of handleMessage, so
            // later starts show the expiry screen once that message has arrived.
            if (rs.getNumRecords() > 0) {
                // Read the stored flag
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                expired = dis.readBoolean();
                rs.closeRecordStore();
                return expired;
            } else {
                // First run
                // Not expired yet
                writeExpiry(rs, false);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any RMS failure counts as not expired.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores flag as a one-byte record 1, adding it to an empty store; the caller opens and closes
     * rs.
     */
    public boolean writeExpiry(RecordStore rs, boolean flag) {
        try {
            // Update the database
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(flag);
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Show intro once after a long time without polling */
    public void showIntroOnce() {
        if (introShown) {
            introShown = false;
            display.setCurrent(introForm);
        }
    }

    /** Thread that handles game timing. */
    public void run() {
        // Loops for the life of the app; nothing here ends it.
        while (true) {
            // Only process incoming data if our screen is visible
            if (isShown() && keyState == 0 && HttpWorker.enabled) {
                SaveData sd = HttpWorker.instance.takeReply();
                if (sd != null) {
                    // Handle incoming message
                    handleMessage(sd);
                }
            }
            // Frame start time
            long start = System.currentTimeMillis();
            // Show the intro form when polling has stalled
            if (HttpWorker.enabled &&
                HttpWorker.instance.stopped == false &&
                System.currentTimeMillis() - HttpWorker.instance.lastPollStart >= (120000)) {
                // Fires once the last poll began at least 120000 ms ago while the worker is
                // enabled and not stopped; introShown limits it to one showing.
                showIntroOnce();
            }
            // If not visible then release keys
            if (isShown() == false) {
                // A hidden canvas gets no key events, so held bits would otherwise stay set.
                keyState = 0;
                lastKeyState = 0;
            }
            // Advance game scene frame
            if (scene != null) {
                scene.update();
            }
            // Idle timer
            idleFrames += 1;
            // By now two update calls have seen the press, so it is dropped. A new press resets
            // the count to 0.
            if (idleFrames == 2) {
                // This is a one frame only state
                lastKeyState = 0;
            }
            // start was taken after handleMessage, so only the intro check, scene update and idle
            // count set the sleep. Example: a 12 ms frame sleeps 38 ms, and a frame of 50 ms or
            // more does not sleep.
            long finish = System.currentTimeMillis();
            // Repeat delay
            long duration = finish - start;
            if (duration < 50) {
                try {
                    Thread.sleep(50 - duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shown when a game listing is empty: invite opens sizeList and the games command opens
     * mainMenu.
     */
    public void showGameList() {
        // Let them create a new game
        Form form = new Form(Entity.getText(33));
        form.append(Entity.getText(40));
        form.addCommand(inviteCommand);
        form.addCommand(gamesCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /** Incoming command handler */
    public void handleMessage(SaveData sd) {
        try {
            // The message type is a short from getShort, and types not listed do nothing. Reads
            // follow the message layout exactly; a failed read is printed with the earlier steps
            // of its case already done.
            switch (sd.getShort()) {
                case 31 : {
                    // View recent players
                    int size = sd.readByte();
                    System.out.println("numPlayers: " + size);
                    // Create list of recent players
                    playerList = new List(Entity.getText(134), Choice.IMPLICIT);
                    for (int i = 0; i < size; ++i) {
                        // Each entry shows its 1-based position, the name and an int in
                        // parentheses, read in that order.
                        playerList.append((i + 1) + ". " + sd.readString() + " (" + sd.readInt() + ")", null);
                    }
                    playerList.setCommandListener(this);
                    playerList.addCommand(backCommand);
                    display.setCurrent(playerList);
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 6 : {
                    // Show error message
                    String s = sd.readString();
                    SplashScreen.addLogLine(s);
                    SplashScreen.instance.phase = 0;
                    // The error alert returns to mainMenu when dismissed.
                    showAlert(Entity.getText(28), s, mainMenu, AlertType.ERROR);
                    break;
                }
                case 9 : {
                    SplashScreen.instance.phase = 1;
                    SplashScreen.addLogLine(Entity.getText(62));
                    SplashScreen.addLogLine(Entity.getText(61));
                    break;
                }
                case 11 : {
                    clearForms();
                    SplashScreen.instance.phase = 3;
                    HttpWorker.instance.requestStop();
                    SplashScreen.addLogLine(Entity.getText(55));
                    // Read order is seed, own tank, starting tank, player count, level and tank
                    // count, then name, side and code per player. Next come gold rates (count
                    // byte, shorts), shell count, health, damage table (count byte, shorts), max
                    // shells, gold and heal amounts, one past score per player, and the turn limit.
                    long seed = sd.readLong();
                    int mainIndex = sd.readByte();
                    int startIndex = sd.readByte();
                    int players = sd.readByte();
                    int level = sd.readByte();
                    int size = sd.readByte();
                    // size is the tank count; players is passed to LoadingScene separately.
                    playerNames = new String[size];
                    playerSides = new int[size];
                    playerCodes = new int[size];
                    for (int i = 0; i < size; ++i) {
                        playerNames[i] = sd.readString();
                        playerSides[i] = sd.readByte();
                        playerCodes[i] = sd.readInt();
                    }
                    BattleScreen.goldRates = new int[sd.readByte()];
                    for (int i = 0; i < BattleScreen.goldRates.length; ++i) {
                        BattleScreen.goldRates[i] = sd.readShort();
                    }
                    BattleScreen.initialShellCount = sd.readByte();
                    BattleScreen.tankHealth = sd.readShort();
                    Projectile.damageTable = new int[sd.readByte()];
                    for (int i = 0; i < Projectile.damageTable.length; ++i) {
                        Projectile.damageTable[i] = sd.readShort();
                    }
                    BattleScreen.maxShells = sd.readByte();
                    Projectile.goldBonus = sd.readShort();
                    Projectile.healAmount = sd.readShort();
                    BattleScreen.pastScores = new int[size];
                    for (int i = 0; i < size; ++i) {
                        BattleScreen.pastScores[i] = sd.readInt();
                    }
                    // The limit arrives in seconds: 30 becomes 30000.
                    BattleScreen.turnTimeLimit = sd.readShort() * 1000;
                    // Destroy the old game and start a new one
                    scene.reset();
                    scene = new LoadingScene(players, size, seed, level, startIndex, mainIndex);
                    break;
                }
                case 24 : {
                    // Read list of players
                    SplashScreen.instance.phase = 0;
                    // Reads lobbySize, spawnChance and a count of rule strings that go to the log,
                    // then a game list in the same layout as case 8.
                    lobbySize = sd.readByte();
                    BattleScreen.spawnChance = sd.readByte();
                    int rulesCount = sd.readByte();
                    for (int i = 0; i < rulesCount; ++i) {
                        SplashScreen.addLogLine(sd.readString());
                    }
                    sizeList = new List(Entity.getText(46), Choice.IMPLICIT);
                    // Setup team size list
                    for (int i = 2; i < lobbySize + 1;  ++i) {
                        sizeList.append(i + " " + Entity.getText(50), null);
                    }
                    sizeList.addCommand(backCommand);
                    sizeList.setCommandListener(this);
                    // A count below 1 shows the create-a-game form instead of a list.
                    int size = sd.readShort();
                    if (size < 1) {
                        showGameList();
                    } else {
                        // Show the list of games to join
                        String[] items = new String[size];
                        int[] ids = new int[size];
                        for (int i = 0; i < size; ++i) {
                            items[i] = sd.readString();
                            ids[i] = sd.readInt();
                        }
                        showOpponents(items, ids);
                    }
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 25 : {
                    // Show was busy
                    SplashScreen.instance.phase = 0;
                    SplashScreen.addLogLine("Game was busy");
                    showAlert(Entity.getText(28), "Game owner busy, try again soon.", mainMenu, AlertType.ERROR);
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 7 : {
                    // Keeps the login session id that accept, decline and the start message send;
                    // the alert returns to the canvas.
                    HttpWorker.instance.loginSessionId = sd.readInt();
                    showAlert(Entity.getText(31), Entity.getText(38), this, AlertType.CONFIRMATION);
                    SplashScreen.addLogLine(Entity.getText(38));
                    SplashScreen.addLogLine("\n\n");
                    SplashScreen.addLogLine(Entity.getText(84));
                    SplashScreen.addLogLine(Entity.getText(39));
                    break;
                }
                case 12 : {
                    // Queries apply only to a battle that exists and is not in state 1, which
                    // yesCommand sets.
                    int query = sd.readByte();
                    // Show corresponding screens
                    if (BattleScreen.current != null && BattleScreen.current.state != 1) {
                        switch (query) {
                            case 61 :
                                // Query values 61 and 59 both start a round.
                                BattleScreen.current.startRound();
                                break;
                            case 59 :
                                BattleScreen.current.startRound();
                                break;
                            case 62 : {
                                BattleScreen.current.showResults();
                                break;
                            }
                            case 51 : {
                                // Tank ids in the message are turned into vector indices by
                                // indexOfTank, and the tank found must be an Enemy.
                                int tankId = BattleScreen.current.indexOfTank(sd.readInt());
                                Enemy tank = (Enemy)BattleScreen.current.tanks.elementAt(tankId);
                                tank.fireRequested = true;
                                // The tank keeps this SaveData, so the bytes left after the id are
                                // read later as its path.
                                tank.path = sd;
                                break;
                            }
                            case 52: { // Chat message from a player
                                int tankId = BattleScreen.current.indexOfTank(sd.readInt());
                                Enemy tank = (Enemy)BattleScreen.current.tanks.elementAt(tankId);
                                // The title names the sending tank; back returns to the canvas.
                                chatForm = new Form(replaceFirst(Entity.getText(74), "%U", tank.name));
                                String message = sd.readString();
                                chatForm.append(message);
                                chatForm.addCommand(backCommand);
                                chatForm.setCommandListener(this);
                                display.setCurrent(chatForm);
                                break;
                            }
                            case 56 : {
                                int tankId = BattleScreen.current.indexOfTank(sd.readInt());
                                Enemy tank = (Enemy)BattleScreen.current.tanks.elementAt(tankId);
                                // The tank is deactivated, an alert names it and the battle is
                                // asked to quit.
                                tank.active = false;
                                showAlert(Entity.getText(82), Entity.replaceFirst( Entity.getText(81), "%U", tank.name), this, AlertType.INFO);
                                BattleScreen.loading = false;
                                BattleScreen.current.quitRequested = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 8 : {
                    // List games
                    SplashScreen.addLogLine(Entity.getText(56));
                    // Same list layout as at the end of case 24: a short count, then name and int
                    // id pairs.
                    int size = sd.readShort();
                    if (size < 1) {
                        showGameList();
                    } else {
                        // Show the list of games to join
                        String[] items = new String[size];
                        int[] ids = new int[size];
                        for (int i = 0; i < size; ++i) {
                            items[i] = sd.readString();
                            ids[i] = sd.readInt();
                        }
                        showOpponents(items, ids);
                    }
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 28 : {
                    // Trial period expired
                    RecordStore rs = RecordStore.openRecordStore("expiry", true);
                    // Persists the expired flag so later starts show expiryForm; this run shows it
                    // now too.
                    writeExpiry(rs, true);
                    rs.closeRecordStore();
                    display.setCurrent(expiryForm);
                    break;
                }
                case 29 : {
                    // Chat message
                    selectedOpponent = sd.readString();
                    messageForm = new Form(replaceFirst(Entity.getText(74), "%U", selectedOpponent));
                    String message = sd.readString();
                    messageForm.append(message);
                    messageForm.addCommand(backCommand);
                    messageForm.addCommand(replyCommand);
                    messageForm.setCommandListener(this);
                    display.setCurrent(messageForm);
                    break;
                }
                case 4 : {
                    MusicPlayer.playTrack(9, 1);
                    // Request from opponent that you join their game
                    gameId = sd.readInt();
                    String name = sd.readString();
                    SplashScreen.addLogLine(name + " " + Entity.getText(57));
                    // The side arrives as a decimal string and is stored at
                    // playerSides[joinedCount], the slot the next accept fills, so playerSides
                    // must be longer than joinedCount.
                    int side = Integer.parseInt(sd.readString());
                    playerSides[joinedCount] = side;
                    // Display invite
                    invitationForm = new Form(Entity.getText(45));
                    invitationForm.append(replaceFirst(Entity.getText(44), "%U", name));
                    invitationForm.addCommand(acceptCommand);
                    invitationForm.addCommand(declineCommand);
                    invitationForm.setCommandListener(this);
                    display.setCurrent(invitationForm);
                    break;
                }
                case 10 : {
                    SplashScreen.instance.phase = 0;
                    SplashScreen.addLogLine(Entity.getText(49));
                    showAlert(Entity.getText(28), Entity.getText(49), mainMenu, AlertType.ERROR);
                    break;
                }
                case 14 : {
                    String message = sd.readString();
                    // The trailing short is optional: a message that ends after the text leaves
                    // verify at 0 and shows the alert.
                    int verify = 0;
                    try {
                        verify = sd.readShort();
                    } catch (Exception e) {
                    }
                    if (verify == 1) {
                        display.setCurrent(noticeForm);
                    } else {
                        // The alert returns to a login form rebuilt from userName and
                        // userPassword.
                        showAlert(Entity.getText(28), message, buildLoginForm(), AlertType.ERROR);
                    }
                    SplashScreen.addLogLine(message);
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 17: {
                    HttpWorker.instance.loginSessionId = -2;
                    showAlert(Entity.getText(86), Entity.getText(85), this, AlertType.CONFIRMATION);
                    SplashScreen.addLogLine(Entity.getText(85));
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 1 : {
                    SplashScreen.addLogLine(replaceFirst(Entity.getText(30), "%U", userName));
                    // Account details are sent back from the server
                    HttpWorker.instance.sessionId = sd.getInt();
                    sd = new SaveData(2, HttpWorker.instance.sessionId, 3);
                    sd.writeInt(102);
                    HttpWorker.instance.enqueue(sd);
                    break;
                }
                case 2 : {
                    // The count is an int here, unlike the byte counts of the other lists.
                    int size = sd.readInt();
                    chatList = new List(Entity.getText(115), Choice.IMPLICIT);
                    for (int i = 0; i < size; ++i) {
                        chatList.append(sd.readString(), null);
                    }
                    chatList.setCommandListener(this);
                    chatList.addCommand(backCommand);
                    display.setCurrent(chatList);
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 20 : {
                    HttpWorker.instance.loginSessionId = sd.readInt();
                    // A trailing short is read and discarded.
                    sd.readShort();
                    break;
                }
                case 23 : {
                    String message = sd.readString();
                    // The alert returns to a new-account form rebuilt from userName and
                    // userPassword.
                    showAlert(Entity.getText(28), message, buildNewAccountForm(), AlertType.ERROR);
                    SplashScreen.addLogLine(message);
                    SplashScreen.instance.phase = 0;
                    break;
                }
                case 27 : {
                    // Both title and text come from the message.
                    chatForm = new Form(sd.readString());
                    String message = sd.readString();
                    chatForm.append(message);
                    chatForm.addCommand(backCommand);
                    chatForm.setCommandListener(this);
                    display.setCurrent(chatForm);
                    break;
                }
                case 26 : {
                    // Change applet poll rate
                    HttpWorker.instance.pollIntervalMs = sd.readInt();
                    SplashScreen.addLogLine("New polltime: " + HttpWorker.instance.pollIntervalMs);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Breaks given string into String array with given width.
     * @param s Test to wrap
     * @param screenWidth Line width limit
     * @param font Font used for string
     * @return Represents the lines
     */
    static public String[] wrapText(String s, int screenWidth, Font font) {
        // Splits s at spaces, wide characters and newlines into lines no wider than screenWidth
        // pixels in font. s must be non-empty, because nextBreak reads the character at the start
        // offset.
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        String subString = null, previousLine = null;
        int switchFormIndex = 0, lastLineOffset = 0;
        int strLen = s.length();
        do {
            lastLineOffset = start;
            // Next newline at or after start, or -1 when there is none.
            switchFormIndex = s.indexOf('\n', start);
            do {
                int previousOffset = lastLineOffset;
                previousLine = subString;
                // The inner loop grows the candidate line one break at a time until it overflows,
                // meets the newline or reaches the end.
                lastLineOffset = nextBreak(s, lastLineOffset);
                // Is the break ahead of the next newline?
                if(switchFormIndex > -1 && switchFormIndex < lastLineOffset)
                    lastLineOffset = switchFormIndex;
                // Candidate for next line of text
                subString = s.substring(start, lastLineOffset).trim();
                // Example: for "ab cd\nef" with room for everything, candidates grow from "ab" to
                // "ab cd", the newline ends that line and is skipped, and the next outer pass
                // gives "ef", so the result is ["ab cd", "ef"].
                if(font.stringWidth(subString) > screenWidth) {
                    // First word of the line does not fit
                    if(previousOffset == start) {
                        // See if any line prefix fits on one line
                        for(int j = subString.length() - 1; j > 0; j--) {
                            String substr = subString.substring(0, j);
                            if(font.stringWidth(substr) <= screenWidth) {
                                lastLineOffset = previousOffset + j;
                                subString = substr;
                                break;
                            }
                        }
                    } else {
                        // Backup to the previous line break point
                        subString = previousLine;
                        lastLineOffset = previousOffset;
                    }
                    break;
                }
                // Line ends at the newline
                if(lastLineOffset == switchFormIndex)
                    { ++lastLineOffset; break; }
            } while(lastLineOffset < strLen);
            // Lines are trimmed, so spaces at break points are dropped.
            end = lastLineOffset;
            // add the label to the strings Vector
            lines.addElement(subString);
            start = end;
        } while(start < strLen);
        // populate an array from the Vector of strings
        String[] retArray = new String[lines.size()];
        lines.copyInto(retArray);
        return retArray;
    }

    /**
     * Returns the offset just past the next space, or the end of s, but stops earlier at a wide
     * character so each such character can start a new line. Example: "ab cd" from 0 gives 3, and
     * a wide character at the offset gives offset + 1.
     */
    private static int nextBreak(String s, int initialOffset) {
        int nextBreakOffset=initialOffset;
        if (isWideChar(s.charAt(initialOffset)))
            return initialOffset + 1;
        // Skip a leading space
        while ((nextBreakOffset = s.indexOf(' ', initialOffset)) == 0) {
            initialOffset++;
        }
        int actualWordStart = initialOffset;
        // No more spaces
        if (nextBreakOffset == -1)
            nextBreakOffset = s.length();
        else
            nextBreakOffset += 1;
        for(int i = actualWordStart+1; i < nextBreakOffset; i++) {
            if(isWideChar(s.charAt(i)))
                return i;
        }
        return nextBreakOffset;
    }

    /**
     * Called by MIDP when the canvas leaves the screen; commandAction clears the flag again on the
     * next command.
     */
    public void hideNotify() {
        if (display.getCurrent() != chatForm) {
            BattleScreen.loading = true;
        }
    }

    /**
     * The three ranges are half-open intervals; any character in them counts as a break point for
     * nextBreak.
     */
    private static boolean isWideChar(int ch){
        // CJK radicals up to the Hangul syllables block
        if ((ch>=0x2e80 && ch<0xac00) ||
            // CJK compatibility ideographs
            (ch>=0xf900 && ch<0xfb00) ||
            // Halfwidth and fullwidth forms
            (ch>=0xff00 && ch<0xffe0) ) {
            return true;
        }
        return false;
    }

    /** Multiplies two values scaled by 1024 */
    public static int scaleProduct(int a, int b) {
        // Shifting both factors by 5 divides the product by 1024 while keeping the intermediate
        // small; 1024 and 512 give 32 * 16 = 512, and the low five bits of each factor are lost.
        return (a >> 5) * (b >> 5);
    }

    /** Divides a by a value scaled by 1024 */
    public static int scaleQuotient(int a, int b) {
        // Divides by the integer part of b / 1024: a 1000 and b 2048 give 500, and any b from 0 to
        // 1023 returns a unchanged.
        return (b >> 10) == 0 ? a : a / (b >> 10);
    }

    /** Sin function */
    public static int sinDegrees(int a) {
        // Expects a >= 0, since a negative remainder would make 90 - size run past the table's
        // last index, 90. The table holds cosines of 0..90 degrees, so sin x is read as cos(90 -
        // x). For example, sinDegrees(30) = cosTable[60] = 512, sinDegrees(120) = cosTable[30] =
        // 887 and sinDegrees(270) = -cosTable[0] = -1024.
        int size = a % 360;
        if (size < 180) {
            return size > 90 ? cosTable[size - 90] : cosTable[90 - size];
        }
        size -= 180;
        // Example: sinDegrees(200) takes size 20 and returns -cosTable[70] = -350.
        return size > 90 ? -cosTable[size - 90] : -cosTable[90 - size];
    }

    /** Cos function */
    public static int cosDegrees(int a) {
        // Uses the same 0..90 cosine table and also expects a >= 0. From 91 to 179 it mirrors as
        // -cos(180 - x), so cosDegrees(120) = -cosTable[60] = -512. From 180 to 359 it repeats the
        // first half with the sign flipped, so cosDegrees(300) = cosTable[60] = 512.
        int size = a % 360;
        if (size < 180) {
            return size > 90 ? -cosTable[180 - size] : cosTable[size];
        }
        size -= 180;
        // Example: cosDegrees(200) takes size 20 and returns -cosTable[20] = -962.
        return size > 90 ? cosTable[180 - size] : -cosTable[size];
    }

}
