import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

/**
 * The stand-in game server (stubs/GameServer.java), started on a free port as its README command
 * starts it, with its console at hand; and another device's part, played by sending that device's
 * requests to it.
 */
public class StandIn {
  static Process process;
  static PrintWriter console;
  static BufferedReader output;
  static String url;

  /** Starts the stand-in, and the game with its base URL pointed at it, at the online log screen. */
  public static void online(String name) throws Exception {
    start();
    Driver.toGameMenu(name);
    HttpWorker.instance.baseUrl = url;
    Driver.select(GameCanvas.gameMenu, Entity.getText(136));
    Driver.waitFor("the log screen", () -> SplashScreen.instance != null && SplashScreen.instance.state == 1
        && Driver.current() == SceneManager.canvas);
  }

  public static void start() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    process = new ProcessBuilder(java, "stubs/GameServer.java", "" + port).redirectErrorStream(true).start();
    console = new PrintWriter(process.getOutputStream(), true);
    output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line = output.readLine();
    if (line == null || !line.contains("listening")) {
      throw new AssertionError("the stand-in did not start: " + line);
    }
    url = "http://localhost:" + port + "/";
    Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
  }

  /** Types a line on the stand-in's console and gives its answer. */
  public static String operator(String line) throws Exception {
    console.println(line);
    return output.readLine();
  }

  /** Logs in, or makes an account, through the game's own login form, and waits for the lobby. */
  public static void login(String name, String password, boolean newAccount) throws Exception {
    Driver.key('5');
    Driver.select(GameCanvas.accountMenu, Entity.getText(newAccount ? 29 : 21));
    if (newAccount) {
      submitAccount(name, password, name + "@example.com");
    } else {
      Driver.waitFor("the login form", () -> Driver.current() == GameCanvas.loginForm);
      GameCanvas.newNameField.setString(name);
      GameCanvas.nameField.setString(password);
      Driver.command(SceneManager.canvas.createCommand);
    }
    lobby();
  }

  /** Goes online with a new account, ann, and on from the lobby to the main menu. */
  public static void mainMenu(String name) throws Exception {
    online(name);
    login("ann", "pw", true);
    Driver.command(SceneManager.canvas.gamesCommand);
  }

  /** Fills in the new-account form and submits it. */
  public static void submitAccount(String name, String password, String email) throws Exception {
    Driver.waitFor("the account form", () -> Driver.current() == GameCanvas.newAccountForm);
    GameCanvas.newLoginField.setString(name);
    GameCanvas.loginField.setString(password);
    GameCanvas.emailField.setString(email);
    Driver.command(SceneManager.canvas.submitCommand);
  }

  /** Waits until the lobby has come: its game list, or the form that offers a new game. */
  public static void lobby() throws Exception {
    Driver.waitFor("the lobby", () -> GameCanvas.sizeList != null && SplashScreen.instance != null && SplashScreen.instance.phase == 0
        && Driver.current() != SceneManager.canvas);
  }

  /** Creates a game for the given number of players from the lobby, and waits for its alert (7). */
  public static int createGame(int players) throws Exception {
    Driver.command(SceneManager.canvas.gamesCommand);
    Driver.select(GameCanvas.mainMenu, Entity.getText(33));
    Driver.select(GameCanvas.sizeList, players + " " + Entity.getText(50));
    Driver.waitFor("the game made", () -> Driver.current() == SceneManager.canvas.alertForm);
    return HttpWorker.instance.loginSessionId;
  }

  /** Another device: it sends its requests to the stand-in and polls for its messages. */
  public static class Device {
    public int session = -2;
    public String name;
    Vector inbox = new Vector();

    /** Makes an account and logs in with it. */
    public Device(String name) throws Exception {
      this.name = name;
      SaveData request = new SaveData(1, -2, 3);
      request.writeString(name);
      request.writeString("secret");
      request.writeShort(20);
      request.writeString("device");
      request.writeBoolean(false);
      request.writeString(name + "@example.com");
      request.writeLong(0);
      session = send(request).getInt();
    }

    public SaveData request(int a, int cmd) {
      return new SaveData(a, session, cmd);
    }

    /** Sends a request; the message that comes back waits for await. */
    public SaveData send(SaveData request) throws Exception {
      SaveData message = exchange(url + (session == -2 ? "login" : "in"), request.toByteArray());
      inbox.addElement(message);
      return message;
    }

    /** Polls until a message with the given command has come, skipping the others. */
    public SaveData await(int cmd) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
        while (!inbox.isEmpty()) {
          SaveData message = (SaveData) inbox.elementAt(0);
          inbox.removeElementAt(0);
          if (message.getShort() == cmd) {
            return message;
          }
        }
        Thread.sleep(100);
        inbox.addElement(exchange(url + "in?id=" + session, null));
      }
      throw new AssertionError(name + " got no message " + cmd);
    }

    static SaveData exchange(String address, byte[] body) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      if (body != null) {
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[512];
      for (int read; (read = in.read(chunk)) != -1;) {
        bytes.write(chunk, 0, read);
      }
      in.close();
      return new SaveData(bytes.toByteArray());
    }
  }
}
