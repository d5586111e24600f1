import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Job 16, and the results message of job 23: a battle between this device (ann, the game's owner)
 * and another (bob, played by the test) through the stand-in. The start (11) and the round (58, 61),
 * shots both ways (51), gold (57), chat (52), the round's end and another round (60), bob leaving
 * (56) and the results (62), back to the lobby.
 */
public class NetworkBattleTest {
  @Test
  public void twoDevicesPlayThroughTheStandIn() throws Exception {
    StandIn.Device bob = startBattle("network");
    BattleScreen battle = BattleScreen.current;
    Enemy ann = battle.mainTank;
    Enemy bobTank = (Enemy) battle.tanks.elementAt(1);
    assertEquals(0, battle.tanks.indexOf(ann));
    assertEquals(bob.session, bobTank.channel);
    assertEquals(HttpWorker.instance.sessionId, ann.channel);
    assertEquals(50, ann.health);

    // ann's shot falls back on her own tank, and reaches bob.
    fireAtOwnTank(battle);
    SaveData shot = battle(bob, 51);
    assertEquals(ann.channel, shot.readInt());
    assertEquals(ann.x, shot.readShort());
    assertEquals(ann.y, shot.readShort());
    assertEquals(0, shot.readByte());
    assertEquals(90, shot.readShort());
    assertEquals(ann.charge, shot.readInt());
    Driver.waitFor("the hit", () -> ann.health == 25);

    // bob's shot is replayed on this device.
    Driver.waitFor("bob's turn", () -> battle.activeTank == bobTank);
    SaveData fire = bob.request(2, 1);
    fire.writeByte(51);
    fire.writeShort(bobTank.x);
    fire.writeShort(bobTank.y);
    fire.writeByte(0);
    fire.writeShort(100);
    fire.writeInt(3 << 10);
    bob.send(fire);
    Driver.waitFor("bob's replayed shot", () -> bobTank.aiState == 3);
    assertEquals(100, bobTank.angle);
    assertEquals(3 << 10, bobTank.charge);

    // ann's gold change has reached her score.
    SaveData top = bob.request(1, 8);
    top.writeByte(0);
    top.writeInt(102);
    bob.send(top);
    SaveData scores = bob.await(31);
    scores.readByte();
    assertEquals("bob", scores.readString());
    assertEquals(0, scores.readInt());
    assertEquals("ann", scores.readString());
    assertEquals(-25, scores.readInt());

    // Chat both ways.
    Driver.waitFor("ann's turn", () -> battle.activeTank == ann);
    Driver.key(21);
    Driver.select(GameCanvas.sideList, Entity.getText(71));
    GameCanvas.battleChatBox.setString("hi bob");
    Driver.command(SceneManager.canvas.sendChatCommand);
    SaveData chat = battle(bob, 52);
    assertEquals(ann.channel, chat.readInt());
    assertEquals("hi bob", chat.readString());
    chat = bob.request(2, 1);
    chat.writeByte(52);
    chat.writeString("hi ann");
    bob.send(chat);
    Driver.waitFor("bob's chat", () -> Driver.current() == GameCanvas.chatForm);
    assertEquals(Entity.replaceFirst(Entity.getText(74), "%U", "bob"), GameCanvas.chatForm.getTitle());
    assertEquals("hi ann", ((StringItem) GameCanvas.chatForm.get(0)).getText());
    Driver.command(GameCanvas.backCommand);

    // ann's second shot at herself ends the round; both play another.
    Driver.waitFor("the battle", () -> Driver.current() == SceneManager.canvas);
    endRound(battle);
    Driver.command(SceneManager.canvas.yesCommand);
    SaveData ready = bob.request(2, 1);
    ready.writeByte(58);
    bob.send(ready);
    Driver.waitFor("the next round", () -> battle.state == 2 && battle.mainTank.health == 50);
    assertTrue(battle.finished);

    // bob leaves, and the results end the battle for ann, back in the lobby.
    SaveData leave = bob.request(2, 1);
    leave.writeByte(56);
    bob.send(leave);
    Driver.waitFor("bob has left", () -> Driver.current() == SceneManager.canvas.alertForm);
    dismissBobHasLeft();
    assertEquals("queued for ann", StandIn.operator("results ann"));
    Driver.waitFor("the results", () -> SplashScreen.logLines.contains(Entity.getText(70)));
    toLobby();
  }

  /**
   * ann fires straight up, and the shot falls back on her tank. The random landscape may stand a
   * tree over her tank, whose shot then lands on the tree: she first steps left, onto its top, as a
   * player would. Her turn's clock starts again, so that the turn timer does not fire first.
   */
  static void fireAtOwnTank(BattleScreen battle) throws Exception {
    Enemy ann = battle.mainTank;
    Driver.waitFor("the shells to land", () -> battle.shells.size() == 0);
    while (battle.landscape.groundHeightAt(ann.x) < ann.y) {
      int x = ann.x;
      Driver.holdUntil("a step", '4', () -> ann.x != x);
    }
    ComputerBattleTest.aimStraightUp(ann);
    battle.wind = 0;
    battle.turnStartTime = System.currentTimeMillis();
    Driver.key('5');
  }

  /** The alert that shows says that bob has left the game, and ann dismisses it. */
  static void dismissBobHasLeft() {
    assertEquals(Entity.replaceFirst(Entity.getText(81), "%U", "bob"), ((StringItem) SceneManager.canvas.alertForm.get(0)).getText());
    Driver.command(SceneManager.canvas.dismissCommand);
  }

  /** ann's shot at her own tank ends the round, and her device asks whether to play again. */
  static void endRound(BattleScreen battle) throws Exception {
    fireAtOwnTank(battle);
    Driver.waitFor("the scores", () -> battle.state == 3);
    Driver.key('5');
    Driver.waitFor("play again?", () -> Driver.current() == GameCanvas.rulesForm);
  }

  /**
   * Shown again with the results, the canvas waits for * (T153) before the battle ends in the
   * lobby.
   */
  static void toLobby() throws Exception {
    Driver.waitFor("the pause", () -> BattleScreen.loading);
    Driver.key('*');
    StandIn.lobby();
  }

  /** ann makes a game for two, bob asks to join it, ann accepts, and both start it. */
  static StandIn.Device startBattle(String name) throws Exception {
    StandIn.online(name);
    StandIn.login("ann", "pw", true);
    int game = StandIn.createGame(2);
    Driver.command(SceneManager.canvas.dismissCommand);
    StandIn.Device bob = new StandIn.Device("bob");
    JoinGameTest.ask(bob, game);
    Driver.command(SceneManager.canvas.acceptCommand);

    SaveData start = bob.await(11);
    long seed = start.readLong();
    assertEquals(1, start.readByte());
    assertEquals(0, start.readByte());
    assertEquals(2, start.readByte());
    start.readByte();
    assertEquals(2, start.readByte());
    assertEquals("ann", start.readString());
    assertEquals(GameCanvas.sideIndex, start.readByte());
    assertEquals(HttpWorker.instance.sessionId, start.readInt());
    assertEquals("bob", start.readString());
    assertEquals(2, start.readByte());
    assertEquals(bob.session, start.readInt());
    SaveData ready = bob.request(2, 1);
    ready.writeByte(58);
    bob.send(ready);
    Driver.round();
    assertEquals(seed, BattleScreen.seed);
    assertEquals(0, BattleScreen.gameMode);
    return bob;
  }

  /** Waits for bob's next battle message (12) of the given kind. */
  static SaveData battle(StandIn.Device bob, int kind) throws Exception {
    while (true) {
      SaveData message = bob.await(12);
      if (message.readByte() == kind) {
        return message;
      }
    }
  }
}
