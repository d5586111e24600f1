import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpWorker against a small server of the test's own, which records the requests and answers with
 * a status and a body the test chooses: one request a cycle, the login endpoint while logged out,
 * polls while logged in, the reset, and error replies for a bad status, a short body or no server.
 */
public class HttpWorkerTest {
  static ServerSocket server;
  static Vector requests = new Vector();
  static int status;
  static byte[] body;
  static int declaredLength;
  static HttpWorker worker = HttpWorker.instance;

  @BeforeClass
  public static void start() throws Exception {
    // The game menu hides the canvas, whose loop would otherwise take the worker's replies.
    Driver.toGameMenu("httpworker");
    server = new ServerSocket(0);
    Thread thread = new Thread(() -> {
      while (true) {
        try (Socket socket = server.accept()) {
          serve(socket);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** Reads one request and answers it with the chosen status, declared length and body, then closes. */
  static void serve(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    String line = in.readLine();
    int length = 0;
    for (String header; !(header = in.readLine()).isEmpty();) {
      if (header.toLowerCase().startsWith("content-length:")) {
        length = Integer.parseInt(header.substring(15).trim());
      }
    }
    byte[] request = new byte[length];
    in.readFully(request);
    OutputStream out = socket.getOutputStream();
    out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + declaredLength + "\r\nConnection: close\r\n\r\n").getBytes());
    out.write(body);
    out.flush();
    // Recorded once answered, so that the test's next answer is not mixed into this one.
    requests.addElement(new Object[] {line.substring(0, line.lastIndexOf(' ')), request, Long.valueOf(System.currentTimeMillis())});
  }

  @Before
  public void idle() throws Exception {
    worker.waitForWorker();
    HttpWorker.enabled = true;
    worker.baseUrl = "http://localhost:" + server.getLocalPort() + "/";
    worker.pollIntervalMs = 400;
    worker.sessionId = -2;
    worker.loginName = "";
    worker.outgoing.removeAllElements();
    worker.incoming.removeAllElements();
    requests.removeAllElements();
    answer(200, new SaveData(1, 0, 0).toByteArray(), 0);
  }

  @After
  public void stop() {
    worker.requestStop();
  }

  static void answer(int code, byte[] bytes, int shortBy) {
    status = code;
    body = bytes;
    declaredLength = bytes.length + shortBy;
  }

  static String request(int i) {
    return (String) ((Object[]) requests.elementAt(i))[0];
  }

  static long time(int i) {
    return ((Long) ((Object[]) requests.elementAt(i))[2]).longValue();
  }

  @Test
  public void oneRequestACycleToLoginWhileLoggedOutThenPolls() throws Exception {
    worker.enqueue(new SaveData(1, -2, 1));
    worker.enqueue(new SaveData(1, -2, 3));
    worker.start();
    Driver.waitFor("two requests", () -> requests.size() == 2);
    assertEquals("POST /login", request(0));
    assertEquals("POST /login", request(1));
    // Each cycle sleeps 200 ms before its request; a slow first request shortens its padding.
    assertTrue(time(1) - time(0) >= 200);
    // Logged out with nothing to send, the worker makes no request.
    Thread.sleep(1000);
    assertEquals(2, requests.size());

    worker.loginName = "ann";
    worker.sessionId = 7;
    Driver.waitFor("a poll", () -> requests.size() == 3);
    assertEquals("GET /in?id=7", request(2));
    worker.enqueue(new SaveData(2, 7, 3));
    Driver.waitFor("a request", () -> requests.size() == 4);
    // Logged out again, the worker makes no fifth request after this one.
    worker.loginName = "";
    assertEquals("POST /in", request(3));
    Driver.waitFor("a reply to each request", () -> worker.incoming.size() == 4);
  }

  @Test
  public void theResetSendsTheLogoutThenForgetsTheSessionAndStopsEvenWhenTheLogoutFails() throws Exception {
    answer(500, new byte[0], 0);
    worker.loginName = "ann";
    worker.sessionId = 7;
    worker.start();
    worker.requestReset();
    Driver.waitFor("the logout", () -> requests.size() > 0 && request(requests.size() - 1).equals("POST /in"));
    SaveData logout = new SaveData((byte[]) ((Object[]) requests.lastElement())[1]);
    assertEquals(7, logout.getInt());
    assertEquals(5, logout.getShort());
    Driver.waitFor("the worker to stop", () -> worker.stopped);
    worker.waitForWorker();
    assertEquals(13, worker.takeReply().getShort());
    assertEquals(-2, worker.sessionId);
    assertEquals("", worker.loginName);
    assertTrue(worker.stopped);
  }

  @Test
  public void aBadStatusAShortBodyOrNoServerComeBackAsErrorReplies() throws Exception {
    SaveData reply = new SaveData(1, 0, 24);
    reply.writeString("a body of some length");
    answer(500, reply.toByteArray(), 0);
    worker.enqueue(new SaveData(1, -2, 1));
    worker.start();
    Driver.waitFor("the request", () -> requests.size() == 1);
    answer(200, reply.toByteArray(), 10);
    worker.enqueue(new SaveData(1, -2, 1));
    Driver.waitFor("the second request", () -> requests.size() == 2);
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    worker.baseUrl = "http://localhost:" + closed.getLocalPort() + "/";
    worker.enqueue(new SaveData(1, -2, 1));
    Driver.waitFor("three replies", () -> worker.incoming.size() == 3);
    worker.baseUrl = "http://localhost:" + server.getLocalPort() + "/";
    answer(200, reply.toByteArray(), 0);
    worker.enqueue(new SaveData(1, -2, 1));
    Driver.waitFor("the good reply", () -> worker.incoming.size() == 4);
    assertEquals(3, requests.size());
    String[] errors = {"500", "EOFException", "Connect"};
    for (int i = 0; i < errors.length; i++) {
      SaveData error = worker.takeReply();
      assertEquals(13, error.getShort());
      String message = error.readString();
      assertTrue(message, message.contains(errors[i]));
    }
    assertEquals(24, worker.takeReply().getShort());
    assertFalse(worker.stopped);
  }
}
