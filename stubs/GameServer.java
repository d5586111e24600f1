import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's server, which cannot be had: a plain program that keeps its state in
 * memory (accounts, sessions, games and a queue of messages per session) and answers the requests
 * the game sends, in the layouts the game reads (../shared/PROTOCOL.md). It is not the real server.
 *
 * <p>Run it from the project's root: {@code java stubs/GameServer.java [port]}. The port defaults to
 * the one in text 0 of the game's texts (src/main/lang/lang.txt, which the build makes lang.dat
 * from).
 *
 * <p>Every request gets one message back: the login endpoint answers at once, and the other
 * requests put their answers in the queues of the sessions they concern, so that each response
 * carries the oldest message queued for its own session, or a no-op (command 0).
 *
 * <p>Its operator sends the messages that no request causes, one line each on the console:
 * {@code error NAME TEXT}, {@code poll NAME MS}, {@code notice NAME TITLE|TEXT}, {@code expire NAME}
 * (trial over) and {@code results NAME}.
 */
public class GameServer {
  static class Account {
    String name;
    String password;
    String email;
    int score;
  }

  static class Session {
    int id;
    Account account;
    LinkedList<byte[]> queue = new LinkedList<byte[]>();
    Game game;
  }

  static class Game {
    int id;
    Session owner;
    int size;
    List<Session> players = new ArrayList<Session>();
    Map<Integer, Integer> asks = new HashMap<Integer, Integer>();
    int[] sides;
    boolean started;
    List<Session> ready = new ArrayList<Session>();
  }

  /** A message: the byte, int, short header, then the body. */
  static class Message extends DataOutputStream {
    Message(int a, int b, int cmd) throws IOException {
      super(new ByteArrayOutputStream());
      writeByte(a);
      writeInt(b);
      writeShort(cmd);
    }

    byte[] bytes() {
      return ((ByteArrayOutputStream) out).toByteArray();
    }
  }

  static final int LOBBY_SIZE = 8;
  static final int SPAWN_CHANCE = 70;
  Map<String, Account> accounts = new HashMap<String, Account>();
  Map<Integer, Session> sessions = new HashMap<Integer, Session>();
  Map<Integer, Game> games = new HashMap<Integer, Game>();
  int nextId = 1;
  Random random = new Random();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0])
        : URI.create(Files.readAllLines(Paths.get("src/main/lang/lang.txt")).get(0)).getPort();
    GameServer server = new GameServer();
    HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
    http.createContext("/", exchange -> server.serve(exchange));
    http.start();
    System.out.println("game server stand-in listening on port " + port);
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      System.out.println(server.operator(line.trim()));
    }
  }

  void serve(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    byte[] reply;
    try {
      synchronized (this) {
        reply = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), body);
      }
    } catch (Exception e) {
      e.printStackTrace();
      reply = new Message(0, 0, 0).bytes();
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, reply.length);
    OutputStream out = exchange.getResponseBody();
    out.write(reply);
    out.close();
  }

  byte[] answer(String path, String query, byte[] body) throws IOException {
    if (body.length == 0) {
      // A poll: GET in?id=<session>
      return next(sessions.get(Integer.valueOf(query.substring(query.indexOf('=') + 1))));
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    int a = in.readByte();
    int b = in.readInt();
    int cmd = in.readShort();
    if (path.endsWith("/login")) {
      return login(a, cmd, in);
    }
    Session session = sessions.get(b);
    if (session != null) {
      request(session, a, cmd, in);
    }
    return next(session);
  }

  byte[] next(Session session) throws IOException {
    if (session == null || session.queue.isEmpty()) {
      return new Message(0, 0, 0).bytes();
    }
    return session.queue.removeFirst();
  }

  void send(Session session, Message message) {
    session.queue.addLast(message.bytes());
  }

  /** 1,1 logs in and 1,3 makes an account; both answer 1 with the new session in the header. */
  byte[] login(int a, int cmd, DataInputStream in) throws IOException {
    String name = in.readUTF();
    String password = in.readUTF();
    in.readShort();
    in.readUTF();
    boolean force = in.readBoolean();
    Account account = accounts.get(name);
    if (cmd == 3) {
      if (account != null) {
        Message taken = new Message(a, -2, 23);
        taken.writeUTF("The name " + name + " is taken.");
        return taken.bytes();
      }
      account = new Account();
      account.name = name;
      account.password = password;
      account.email = in.readUTF();
      accounts.put(name, account);
    } else if (account == null || !account.password.equals(password)) {
      Message wrong = new Message(a, -2, 14);
      wrong.writeUTF("Wrong name or password.");
      return wrong.bytes();
    }
    Session live = sessionOf(name);
    if (live != null) {
      if (!force) {
        Message notice = new Message(a, -2, 14);
        notice.writeUTF(name + " is logged in elsewhere.");
        notice.writeShort(1);
        return notice.bytes();
      }
      sessions.remove(live.id);
    }
    Session session = new Session();
    session.id = nextId++;
    session.account = account;
    sessions.put(session.id, session);
    return new Message(a, session.id, 1).bytes();
  }

  Session sessionOf(String name) {
    for (Session session : sessions.values()) {
      if (session.account.name.equals(name)) {
        return session;
      }
    }
    return null;
  }

  void request(Session session, int a, int cmd, DataInputStream in) throws IOException {
    if (a == 1 && cmd == 4) {
      Message online = new Message(a, session.id, 2);
      online.writeInt(sessions.size());
      for (Session other : sessions.values()) {
        online.writeUTF(other.account.name);
      }
      send(session, online);
    } else if (a == 1 && cmd == 5) {
      sessions.remove(session.id);
    } else if (a == 1 && cmd == 7) {
      String to = in.readUTF();
      String text = in.readUTF();
      Session other = sessionOf(to);
      if (other == null) {
        Message error = new Message(a, session.id, 6);
        error.writeUTF(to + " is not online.");
        send(session, error);
      } else {
        Message chat = new Message(a, other.id, 29);
        chat.writeUTF(session.account.name);
        chat.writeUTF(text);
        send(other, chat);
      }
    } else if (a == 1 && cmd == 8) {
      List<Account> top = new ArrayList<Account>(accounts.values());
      top.sort((x, y) -> y.score - x.score);
      top = top.subList(0, Math.min(10, top.size()));
      Message scores = new Message(a, session.id, 31);
      scores.writeByte(top.size());
      for (Account account : top) {
        scores.writeUTF(account.name);
        scores.writeInt(account.score);
      }
      send(session, scores);
    } else if (a == 2 && cmd == 3) {
      Message lobby = new Message(a, session.id, 24);
      lobby.writeByte(LOBBY_SIZE);
      lobby.writeByte(SPAWN_CHANCE);
      lobby.writeByte(1);
      lobby.writeUTF(sessions.size() + " players online.");
      writeGames(lobby, null, LOBBY_SIZE);
      send(session, lobby);
    } else if (a == 3 && (cmd == 5 || cmd == 9)) {
      int max = in.readByte();
      in.readShort();
      Message list = new Message(a, session.id, 8);
      writeGames(list, cmd == 9 ? in.readUTF() : null, max);
      send(session, list);
    } else if (a == 3 && cmd == 2) {
      in.readUTF();
      in.readShort();
      Game game = new Game();
      game.id = nextId++;
      game.owner = session;
      game.size = in.readByte();
      game.players.add(session);
      games.put(game.id, game);
      session.game = game;
      Message created = new Message(a, session.id, 7);
      created.writeInt(game.id);
      send(session, created);
    } else if (a == 3 && cmd == 1) {
      join(session, games.get(in.readInt()), in);
    } else if (a == 3 && cmd == 8) {
      Game game = games.remove(in.readInt());
      if (game != null && game.owner == session) {
        for (Session player : game.players) {
          send(player, new Message(a, player.id, 17));
        }
      }
    } else if (a == 2 && cmd == 2) {
      Game game = games.get(in.readInt());
      in.readByte();
      in.readByte();
      if (game != null && game.owner == session) {
        game.started = true;
        game.sides = new int[game.players.size()];
        for (int i = 0; i < game.sides.length; i++) {
          game.sides[i] = in.readByte();
        }
        long seed = random.nextLong();
        for (int i = 0; i < game.players.size(); i++) {
          send(game.players.get(i), start(game, i, seed));
        }
      }
    } else if (a == 2 && cmd == 1 && session.game != null) {
      battle(session, session.game, in.readByte(), in);
    }
  }

  /** The open games, or those of one owner: short n, then name and id each. */
  void writeGames(Message message, String owner, int max) throws IOException {
    List<Game> open = new ArrayList<Game>();
    for (Game game : games.values()) {
      if (!game.started && game.players.size() < game.size && open.size() < max
          && (owner == null || game.owner.account.name.equals(owner))) {
        open.add(game);
      }
    }
    message.writeShort(open.size());
    for (Game game : open) {
      message.writeUTF(game.owner.account.name);
      message.writeInt(game.id);
    }
  }

  /** 3,1: byte 3 asks to join a game, byte 6 and 7 are its owner's yes and no. */
  void join(Session session, Game game, DataInputStream in) throws IOException {
    int op = in.readByte();
    if (op == 3) {
      String side = in.readUTF();
      if (game == null || game.started || game.players.size() >= game.size) {
        send(session, new Message(3, session.id, 25));
        return;
      }
      game.asks.put(session.id, Integer.valueOf(side));
      send(session, new Message(3, session.id, 9));
      Message ask = new Message(3, game.owner.id, 4);
      ask.writeInt(session.id);
      ask.writeUTF(session.account.name);
      ask.writeUTF(side);
      send(game.owner, ask);
      return;
    }
    Session asker = sessions.get(in.readInt());
    if (game == null || game.owner != session || asker == null || game.asks.remove(asker.id) == null) {
      return;
    }
    if (op == 6 && game.players.size() < game.size) {
      game.players.add(asker);
      asker.game = game;
      Message accepted = new Message(3, asker.id, 20);
      accepted.writeInt(game.id);
      accepted.writeShort(game.players.size());
      send(asker, accepted);
    } else {
      send(asker, new Message(3, asker.id, 10));
    }
  }

  /** Reply 11 for the player at the given index of a game. */
  Message start(Game game, int index, long seed) throws IOException {
    Message start = new Message(2, game.players.get(index).id, 11);
    start.writeLong(seed);
    start.writeByte(index);
    start.writeByte(0);
    start.writeByte(game.players.size());
    start.writeByte(0);
    start.writeByte(game.players.size());
    for (int i = 0; i < game.players.size(); i++) {
      start.writeUTF(game.players.get(i).account.name);
      start.writeByte(game.sides[i]);
      start.writeInt(game.players.get(i).id);
    }
    // The rules of the game against the computer, with both powerups in: gold per damage point
    // dealt and taken, for a kill and for a self-kill; shells at the start and tank health.
    short[] gold = {2, -1, 500, -400};
    start.writeByte(gold.length);
    for (short value : gold) {
      start.writeShort(value);
    }
    start.writeByte(4);
    start.writeShort(50);
    // Damage of the shot kinds 0 to 4, most shells, and the gold and heal powerups' amounts.
    short[] damage = {25, 25, 20, 50, 25};
    start.writeByte(damage.length);
    for (short value : damage) {
      start.writeShort(value);
    }
    start.writeByte(7);
    start.writeShort(100);
    start.writeShort(50);
    for (Session player : game.players) {
      start.writeInt(player.account.score);
    }
    start.writeShort(30);
    return start;
  }

  /** 2,1: the battle's own messages, most of them handed on to the game's other players. */
  void battle(Session session, Game game, int kind, DataInputStream in) throws IOException {
    if (kind == 58) {
      if (!game.ready.contains(session)) {
        game.ready.add(session);
      }
      if (game.ready.size() >= game.players.size()) {
        game.ready.clear();
        // A round needs two tanks: a player left alone gets the results, which end the battle.
        for (Session player : game.players) {
          Message round = new Message(2, player.id, 12);
          round.writeByte(game.players.size() > 1 ? 61 : 62);
          send(player, round);
        }
      }
    } else if (kind == 57) {
      session.account.score += in.readInt();
    } else if (kind == 51 || kind == 52 || kind == 56) {
      byte[] rest = in.readAllBytes();
      for (Session player : game.players) {
        if (player != session) {
          Message message = new Message(2, player.id, 12);
          message.writeByte(kind);
          message.writeInt(session.id);
          message.write(rest);
          send(player, message);
        }
      }
      if (kind == 56) {
        game.players.remove(session);
        game.ready.remove(session);
        session.game = null;
        if (game.players.isEmpty()) {
          games.remove(game.id);
        }
      }
    }
  }

  /** One console line: a message the server sends by itself to a named player. */
  synchronized String operator(String line) throws IOException {
    String[] words = line.split(" ", 3);
    Session session = words.length > 1 ? sessionOf(words[1]) : null;
    if (session == null) {
      return "no such player online";
    }
    String text = words.length > 2 ? words[2] : "";
    Message message;
    if (words[0].equals("error")) {
      message = new Message(1, session.id, 6);
      message.writeUTF(text);
    } else if (words[0].equals("poll")) {
      message = new Message(1, session.id, 26);
      message.writeInt(Integer.parseInt(text));
    } else if (words[0].equals("notice")) {
      message = new Message(1, session.id, 27);
      message.writeUTF(text.substring(0, text.indexOf('|')).trim());
      message.writeUTF(text.substring(text.indexOf('|') + 1).trim());
    } else if (words[0].equals("expire")) {
      message = new Message(1, session.id, 28);
    } else if (words[0].equals("results")) {
      message = new Message(2, session.id, 12);
      message.writeByte(62);
    } else {
      return "commands: error NAME TEXT, poll NAME MS, notice NAME TITLE|TEXT, expire NAME, results NAME";
    }
    send(session, message);
    return "queued for " + words[1];
  }
}
