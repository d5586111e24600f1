/*
 * Base scene with no-op update and paint hooks, and a shared entity list that changes only through
 * queued adds and removes, which applyPending carries out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneManager {
  public static GameCanvas canvas;
  public static Vector activeEntities;
  public static Vector pendingAdds;
  public static Vector pendingRemoves;
  public int returnMenu;

  public void update() {
  }

  public void paint(Graphics graphics) {
  }

  /**
   * Removals run before additions, so an entity queued both ways in one step ends up active;
   * additions also register the entity with the canvas.
   */
  public void applyPending() {
    while (pendingRemoves.size() > 0) {
      Entity entity = (Entity) pendingRemoves.elementAt(0);
      activeEntities.removeElement(entity);
      GameCanvas.sprites.removeElement(entity);
      pendingRemoves.removeElement(entity);
    }
    while (pendingAdds.size() > 0) {
      Entity entity2 = (Entity) pendingAdds.elementAt(0);
      activeEntities.addElement(entity2);
      canvas.addSprite(entity2);
      pendingAdds.removeElement(entity2);
    }
  }

  public void queueAdd(Entity entity) {
    pendingAdds.addElement(entity);
  }

  public void queueRemove(Entity entity) {
    pendingRemoves.addElement(entity);
  }

  /**
   * Empties the active and sprite lists but keeps anything still queued.
   */
  public void reset() {
    activeEntities = new Vector();
    GameCanvas.sprites = new Vector();
  }

  public SceneManager() {
    this.returnMenu = 0;
  }

  static {
    activeEntities = new Vector();
    pendingAdds = new Vector();
    pendingRemoves = new Vector();
  }
}
