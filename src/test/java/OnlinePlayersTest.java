/*
 * Checks messaging from the T116 list of players online. ann writes to bob, and bob's device
 * receives message 29 carrying the sender and the text. bob answers with request (1, 7), which
 * names the recipient before the text and shows on ann's message form. ann's reply command reopens
 * the message box, and her reply arrives at bob as another 29.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 17: T116 lists the players online (2); a message to one arrives there (29) and is answered. */
public class OnlinePlayersTest {
  @Test
  public void listPlayersSendAMessageAndReplyToOne() throws Exception {
    StandIn.online("players");
    StandIn.Device bob = new StandIn.Device("bob");
    StandIn.login("ann", "pw", true);
    Driver.command(SceneManager.canvas.gamesCommand);
    Driver.select(GameCanvas.mainMenu, Entity.getText(116));
    Driver.waitFor("the players", () -> Driver.current() == GameCanvas.chatList);
    // Both logged-in players are listed: bob and ann.
    assertEquals(2, GameCanvas.chatList.size());
    Driver.select(GameCanvas.chatList, "bob");
    Driver.waitFor("the message box", () -> Driver.current() == GameCanvas.chatBox);
    assertEquals(Entity.getText(125) + "bob", GameCanvas.chatBox.getTitle());
    GameCanvas.chatBox.setString("hello bob");
    Driver.command(SceneManager.canvas.sendReplyCommand);
    SaveData message = bob.await(29);
    assertEquals("ann", message.readString());
    assertEquals("hello bob", message.readString());

    // The recipient's name comes first, then the text.
    SaveData answer = bob.request(1, 7);
    answer.writeString("ann");
    answer.writeString("hello ann");
    bob.send(answer);
    Driver.waitFor("the message", () -> Driver.current() == GameCanvas.messageForm);
    // The form's title is T74 with %U replaced by the sender, bob.
    assertEquals(Entity.replaceFirst(Entity.getText(74), "%U", "bob"), GameCanvas.messageForm.getTitle());
    assertEquals("hello ann", ((StringItem) GameCanvas.messageForm.get(0)).getText());
    Driver.command(SceneManager.canvas.replyCommand);
    Driver.waitFor("the reply box", () -> Driver.current() == GameCanvas.chatBox);
    GameCanvas.chatBox.setString("bye");
    Driver.command(SceneManager.canvas.sendReplyCommand);
    // The sender's name is read only to reach the text.
    message = bob.await(29);
    message.readString();
    assertEquals("bye", message.readString());
  }
}
