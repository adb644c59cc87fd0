import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Ship {
  static int nextId = 1;

  /** The position the the ship as last updated. */
  private int posX, posY;

  /** The nation the ship or port belongs to, which also picks its flag. */
  public int nation;

  /** The animated position of the ship. */
  private int animX, animY;

  /** The position the the ship before it was updated. */
  private int prevX, prevY;

  /** Current ship health. */
  private int health = 100;

  /** Divisor applied to incoming damage. */
  public int armor = 1;

  public int startX, startY;
  public int overrideX, overrideY;

  /** Selected or not. */
  public boolean selected = false;

  private int uid = 0;
  private int cooldown, cooldownMax = 1;

  private int soldiers;

  /** Name of the ship. */
  public String name;

  /**
   * Create a Ship at the specified location
   * @param posX the x location to create the ship at
   * @param posY the y location to create the ship at
   * @param nation the nation of this ship
   */
  public Ship(int posX, int posY, int nation) {
    cooldown =  cooldownMax;
    this.nation = nation;
    uid = allocId();

    setPos(posX, posY);
  }

  public int getUid() {
    return uid;
  }

  /**
   * Moves count diagonals as one step, so (0,0) to (3,1) is 3.
   */
  public int distanceTo(Ship other) {
    return Math.max(Math.abs(getPosX() - other.getPosX()),
                Math.abs(getPosY() - other.getPosY()));
  }

  public void setAnimPos(int animX, int animY) {
    this.animX = animX;
    this.animY = animY;
  }

  /**
   * Set the x and y location of the ship. The previous location is kept and
   * the animated and start positions are set to the new location.
   * @param posX The x location of the ship.
   * @param posY The y location of the ship.
   */
  public void setPos(int posX, int posY) {
    // The old position is kept as the previous one, and the animated and start positions jump to
    // the new cell.
    prevX = this.posX;
    prevY = this.posY;
    this.posX = posX;
    this.posY = posY;

    animX = posX;
    animY = posY;
    startX = posX;
    startY = posY;
  }

  public void resetHealth() {
    health = 100;
  }

  public void applyDamage(int healthDamage, Ship source) {
    // Damage is divided by armor with integer division, so 15 damage with armor 2 costs 7; armor
    // must not be zero.
    setHealth(Math.max(0, getHealth() - (healthDamage / armor)));
    if (getHealth() <= 0) { onDeath(); }
  }

  public void onDeath() { }

  public int getHealth() { return health; }

  public void setHealth(int health) { this.health = health; }

  public boolean isReady() { return 0 == cooldown; }

  public void setCooldownMax(int cooldownMax) {
    this.cooldownMax = cooldownMax;
    // Clamp so a lowered maximum takes effect at once.
    if (this.cooldown > cooldownMax) { this.cooldown = cooldownMax; }
  }

  /**
   * The count runs from cooldownMax down to 0, where the ship is ready, then wraps back. With a
   * max of 1 the ship is ready one tick in every two.
   */
  public void tickCooldown() {
    this.cooldown--;
    if (this.cooldown < 0) { this.cooldown = this.cooldownMax; }
  }

  /**
   * Cells are 17 px and 8 centres within one, so cell 3 gives 59. A nonzero override adds a pixel
   * offset and uses the animated cell instead.
   */
  public int getCenterX() {
    int result = 8;

    if (0 == overrideX) {
      result += (getPosX() * 17);
    } else {
      result += (overrideX + (getAnimX() * 17));
    }

    return result;
  }

  public int getCenterY() {
    int result = 8;

    if (0 == overrideY) {
      result += (getPosY() * 17);
    } else {
      result += (overrideY + (getAnimY() * 17));
    }

    return result;
  }

  public static void drawHealthBar(Graphics g, int x, int y, int health,
                                   int maxHealth, int width) {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    // Fill the empty bar first.
    g.setClip(x, y - 1, width + 1, 4);
    g.setColor(0xff0000);
    g.fillRect(x, y, width - 1, 2);

    if (health > 0) {
      // A living ship always shows at least 1 px of green, e.g. width 20, health 50 of 100 gives 9
      // px. maxHealth must be positive.
      int healthwidth = Math.max(1, ((width - 2) * health) / maxHealth);

      g.setColor(0x00ff00);
      g.fillRect(x + 1, y, healthwidth, 2);
    }

    g.setColor(0);
    g.drawRect(x, y - 1, width - 1, 3);

    // Restore the caller's clip, which was saved on entry.
    g.setClip(cx, cy, cw, ch);
  }

  public void drawFrame(Graphics g) {
    int px = getPosX() * 17;
    int py = getPosY() * 17;

    // The flag image holds one 8 px flag per nation, and the clip shows only this nation's.
    g.setClip(px, py, 8, 6);
    g.drawImage(City.flags, px - (8 * nation), py, Graphics.LEFT | Graphics.TOP);
 }

 /**
  * Fields must be written in the same order load reads them. A null name is stored and kept as an
  * empty string.
  */
 public void save(DataOutputStream out) {
    try {
      out.writeInt(uid);
      if (null == name) name = "";
      out.writeUTF(name);
      out.writeInt(nation);
      out.writeInt(soldiers);
      out.writeInt(posX);
      out.writeInt(posY);
      out.writeInt(animX);
      out.writeInt(animY);
      out.writeInt(prevX);
      out.writeInt(prevY);
      out.writeInt(health);
      out.writeInt(armor);
      out.writeInt(startX);
      out.writeInt(startY);
      out.writeBoolean(selected);
      out.writeInt(overrideX);
      out.writeInt(overrideY);
      out.writeInt(cooldownMax);
      out.writeInt(cooldown);

    } catch (IOException ex) { }
  }

  public void load(DataInputStream in) {
    try {
      uid = in.readInt();
      name = in.readUTF();
      nation = in.readInt();
      soldiers = in.readInt();
      posX = in.readInt();
      posY = in.readInt();
      animX = in.readInt();
      animY = in.readInt();
      prevX = in.readInt();
      prevY = in.readInt();
      health = in.readInt();
      armor = in.readInt();
      startX = in.readInt();
      startY = in.readInt();
      selected = in.readBoolean();
      overrideX = in.readInt();
      overrideY = in.readInt();
      cooldownMax = in.readInt();
      cooldown = in.readInt();

    } catch(IOException ex) { }
  }

  public int getPosX() { return posX; }

  public int getPosY() { return posY; }

  public int getAnimX() { return animX; }

  public int getAnimY() { return animY; }

  /**
   * Generate an id for a ship.
   * @return an id for a new ship.
   */
  private static int allocId() { return nextId++; }

  public void setSoldiers(int soldiers) { this.soldiers = soldiers; }

  public int getSoldiers() { return soldiers; }
}
