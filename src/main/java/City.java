/*
 * Models a port city as a Ship subclass that keeps per-city stats, a Vector of Building objects
 * whose kind-6 stock counts as its soldiers, and drawing code for itself, a hovered building and a
 * battle banner. Static tables shared by every City hold the symmetric 4x4 nation relation levels
 * and their decay timers, so any city's change is seen by all others. A City must be constructed
 * before any static relation method runs, because those methods read the static game reference set
 * there. attackCity trades casualties and can hand the city to the attacker, and save and load
 * stream the whole state in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class City extends Ship {
   public static final String[] nationNames = new String[]{"Spain", "England", "Holland", "Pirate"};
   /**
    * Relation level per nation pair, kept symmetric by setRelation: 0 reads as Friendly, 1 as
    * Cautious, 2 or more as Enemy.
    */
   private static int[][] relations = new int[4][4];
   /**
    * Countdown per pair that setRelation restarts at 102 in both directions; decayRelation lowers
    * the level when it runs out.
    */
   private static int[][] relationTimers = new int[4][4];
   public static final int[] flagColors = new int[]{-3604276, -65536, -1, -16777216};
   private int cityIndex;
   public static final String[] cityNames = new String[]{"Charlesfort", "Pirate Haven", "C.Christi", "Bahama", "Ile de Cat", "Havana", "Cancun", "Santiago", "Trinidad", "Vera Cruz", "Port-au-Prince", "St.Domingo", "Jamaica", "St.Kitts", "Belize", "Martinique", "Providence", "Cartegena", "Caracas", "Gibraltar"};
   /**
    * Index into cityNames of each nation's home port, by nation index, e.g. nation 0 has city 17.
    */
   public static final int[] homePorts = new int[]{17, 13, 3, 1};
   /**
    * Starting nation of each city by city index; the constructor passes it to Ship as the nation.
    */
   private static final int[] cityNations = new int[]{2, 3, 0, 2, 1, 0, 0, 1, 0, 0, 3, 0, 1, 1, 1, 1, 3, 0, 0, 2};
   /**
    * Starts true; capture only takes the city over once this becomes false.
    */
   private boolean undiscovered = true;
   /**
    * Men lost by each side in the last attackCity call, shown by drawBattleBanner.
    */
   private int attackerLosses;
   private int defenderLosses;
   public Ship2 attacker;
   /**
    * Base values by index; getStat lowers indexes 1 to 3 by ten percent of the base per building
    * of the same kind.
    */
   private int[] stats = new int[4];
   public Vector buildings = new Vector(0);
   public static Image flags = null;
   private static final Font font;
   /**
    * Set by each constructor; static methods such as setRelation dereference it.
    */
   private static GameEngine game;

   public City(GameEngine engine, int posX, int posY, int cityIndex) {
      super(posX, posY, cityNations[cityIndex]);
      this.cityIndex = cityIndex;
      this.name = cityNames[cityIndex];
      // Must precede the setRelation calls below, which read game.playerShip.
      game = engine;
      // Each new City rebuilds the whole shared table and restarts all timers: every nation
      // friendly with itself, nations 0 to 2 friendly with each other, and nation 3 an enemy (2)
      // of the other three.
      setRelation(0, 0, 0);
      setRelation(2, 2, 0);
      setRelation(1, 1, 0);
      setRelation(3, 3, 0);
      setRelation(0, 2, 0);
      setRelation(0, 1, 0);
      setRelation(0, 3, 2);
      setRelation(2, 1, 0);
      setRelation(2, 3, 2);
      setRelation(1, 3, 2);
      // Each nation shifts one or two stats by 40 percent: nation 0 gets stats[3] = 600 - 240 =
      // 360, nation 1 gets 120 and 3500, nation 2 gets 840, nation 3 gets 280 and 1500.
      int bias = 40;
      int base = 100;
      switch(this.nation) {
      case 0:
         this.stats[0] = 104;
         this.stats[1] = 200;
         this.stats[2] = 2500;
         this.stats[3] = 600 - 600 * bias / base;
         break;
      case 1:
         this.stats[0] = 100;
         this.stats[1] = 200 - 200 * bias / base;
         this.stats[2] = 2500 + 2500 * bias / base;
         this.stats[3] = 600;
         break;
      case 2:
         this.stats[0] = 98;
         this.stats[1] = 200;
         this.stats[2] = 2500;
         this.stats[3] = 600 + 600 * bias / base;
         break;
      case 3:
         this.stats[0] = 100;
         this.stats[1] = 200 + 200 * bias / base;
         this.stats[2] = 2500 - 2500 * bias / base;
         this.stats[3] = 600;
      }

      // The flag strip is loaded once and shared; a failed load leaves flags null.
      if (null == flags) {
         try {
            flags = Image.createImage("/flags.png");
         } catch (IOException ignored) {
            ;
         }
      }

   }

   /**
    * Both timers tick down together; at zero the level drops by one and setRelation restarts them
    * at 102 and clamps at 0, so an Enemy pair becomes Cautious after 102 decays and Friendly after
    * 204.
    */
   private static void decayRelation(int first, int second) {
      --relationTimers[first][second];
      --relationTimers[second][first];
      if (relationTimers[second][first] <= 0) {
         setRelation(first, second, getRelation(first, second) - 1);
      }

   }

   /**
    * Only the pairs among nations 0, 1 and 2 decay; any pair with nation 3 keeps its level.
    */
   public static void decayRelations() {
      decayRelation(0, 2);
      decayRelation(0, 1);
      decayRelation(2, 1);
   }

   /**
    * Writes both directions so the table stays symmetric, clamps negatives to 0 and restarts both
    * timers; the player's own nation is then forced to Friendly with itself.
    */
   public static void setRelation(int first, int second, int level) {
      if (level < 0) {
         level = 0;
      }

      relations[first][second] = level;
      relations[second][first] = level;
      int timer = 102;
      relationTimers[first][second] = timer;
      relationTimers[second][first] = timer;
      if (null != game.playerShip) {
         relations[game.playerShip.nation][game.playerShip.nation] = 0;
      }

   }

   public static int getRelation(int first, int second) {
      return relations[first][second];
   }

   /**
    * Any level above 1 is reported as Enemy.
    */
   public static String describeRelation(int first, int second) {
      switch(getRelation(first, second)) {
      case 0:
         return "Friendly";
      case 1:
         return "Cautious";
      default:
         return "Enemy";
      }
   }

   public boolean isHome() {
      for(int slot = 0; slot < homePorts.length; ++slot) {
         if (homePorts[slot] == this.cityIndex) {
            return true;
         }
      }

      return false;
   }

   /**
    * Treats the home city index as a position in game.ports.
    */
   public static City getHomePort(int nation) {
      return (City)game.ports.elementAt(homePorts[nation]);
   }

   /**
    * Nation 0 yields kind 3 at price 5000, nation 2 kind 1 at 3000, and nations 1 and 3 kind 2 at
    * 8000.
    */
   public int getProductionKind() {
      switch(this.nation) {
      case 0:
         return 3;
      case 2:
         return 1;
      default:
         return 2;
      }
   }

   public int getProductionPrice() {
      switch(this.nation) {
      case 0:
         return 5000;
      case 2:
         return 3000;
      default:
         return 8000;
      }
   }

   public void build(int kind) {
      int tileX = 0;
      int tileY = 0;

      int dir;
      // First pass tries the eight neighbours of the city tile in Ship2.dirX/dirY order; dir ends
      // at 8 when none is walkable and free.
      for(dir = 0; dir < 8; ++dir) {
         tileX = this.getPosX() + Ship2.dirX[dir];
         tileY = this.getPosY() + Ship2.dirY[dir];
         if (game.world.isWalkable(tileX, tileY) && null == this.findBuildingAt(tileX, tileY)) {
            break;
         }
      }

      // No free tile next to the city: look for one next to an existing building
      if (dir > 7) {
         // Second pass checks neighbours of each building in list order, also requiring
         // MapView.inBounds; the first hit stops both loops.
         Enumeration buildingEnum = this.buildings.elements();

         while(buildingEnum.hasMoreElements()) {
            Building building = (Building)buildingEnum.nextElement();

            for(dir = 0; dir < 8; ++dir) {
               tileX = building.getPosX() + Ship2.dirX[dir];
               tileY = building.getPosY() + Ship2.dirY[dir];
               if (game.world.isWalkable(tileX, tileY) && null == this.findBuildingAt(tileX, tileY) && MapView.inBounds(tileX, tileY)) {
                  break;
               }
            }

            if (dir < 8) {
               break;
            }
         }
      }

      // If both passes fail, dir is 8 and nothing is built.
      if (dir < 8) {
         Building building = new Building(game, this, kind, tileX, tileY);
         this.addBuilding(building);
      }

   }

   public void addBuilding(Building building) {
      this.buildings.addElement(building);
      game.world.markBuilding(building);
   }

   /**
    * Worked case: stats[1] = 200 with two kind-1 buildings gives 200 - 2*200/10 = 160; index 0 is
    * never lowered and any index above 2 uses stats[3].
    */
   public int getStat(int index) {
      switch(index) {
      case 0:
         return this.stats[0];
      case 1:
         return this.stats[1] - this.countBuildingsOfKind(1) * this.stats[1] / 10;
      case 2:
         return this.stats[2] - this.countBuildingsOfKind(2) * this.stats[2] / 10;
      default:
         return this.stats[3] - this.countBuildingsOfKind(3) * this.stats[3] / 10;
      }
   }

   public void boostStat(int index) {
      // Raises by 0.5 percent with integer truncation, e.g. 2500 becomes 2512, while values below
      // 200 stay unchanged.
      this.stats[index] = this.stats[index] * 201 / 200;
   }

   public void reduceStat(int index) {
      // Index 0 drops 5 percent and the others 1 percent, then one is added: 104 becomes 99 and
      // 200 becomes 199.
      int factor = index == 0 ? 190 : 198;
      this.stats[index] = this.stats[index] * factor / 200 + 1;
   }

   /**
    * Subtracts 5 percent of getStat but at least 1: 360 gives 342, 15 gives 14.
    */
   public int getReducedStat(int index) {
      int value = this.getStat(index);
      return value - (value / 20 > 0 ? value / 20 : 1);
   }

   /**
    * Scales the ship's cost by its missing health; in a port of the player's nation, cost 24000 at
    * health 40 gives 24000*60/1200 = 1200, elsewhere 1800.
    */
   public int getRepairCost(Ship2 ship) {
      int divisor = game.playerShip.nation == this.nation ? 1200 : 800;
      return ship.getCost() * (100 - ship.getHealth()) / divisor;
   }

   public void resetHealth() {
      this.setHealth(100);
   }

   public synchronized void drawFrame(Graphics g) {
      // The clip is captured before super.drawFrame and restored after it, so the labels below use
      // the caller's clip.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setFont(font);
      // Tiles are 17 pixels square; the soldier count goes at the tile's right edge 7 pixels above
      // its bottom, and the name just below the tile.
      int screenX = this.getPosX() * 17;
      int screenY = this.getPosY() * 17;
      super.drawFrame(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(-1);
      GameCanvas.drawText(g, Integer.toString(this.getSoldiers()), screenX + 17, screenY + 17 - 7, Graphics.RIGHT, false);
      g.drawString(this.name, screenX, screenY + 17, Graphics.TOP | Graphics.LEFT);
      Building hovered = this.findBuildingAt(game.cursor.getPosX(), game.cursor.getPosY());
      // Buildings of kind -1 get no hover label.
      if (null != hovered && hovered.getKind() != -1) {
         g.setColor(-16777216);
         g.drawLine(game.cursor.getCenterX(), game.cursor.getCenterY(), game.cursor.getCenterX() + 20, game.cursor.getCenterY() - 20);
         g.drawString(hovered.getName(), game.cursor.getCenterX() + 22, game.cursor.getCenterY() - 20, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Soldiers are the summed stock of every kind-6 building; with none the city has 0.
    */
   public int getSoldiers() {
      int total = 0;
      int count = this.buildings.size();

      for(int i = 0; i < count; ++i) {
         Building building = (Building)this.buildings.elementAt(i);
         if (6 == building.getKind()) {
            total += building.getStock();
         }
      }

      return total;
   }

   /**
    * Returns the first kind-5 building in list order, or null.
    */
   public Building findMarket() {
      int count = this.buildings.size();

      for(int i = 0; i < count; ++i) {
         Building building = (Building)this.buildings.elementAt(i);
         if (5 == building.getKind()) {
            return building;
         }
      }

      return null;
   }

   /**
    * flags holds flags side by side 8 pixels apart; clipping to an 8x6 box and shifting the image
    * left by 8*flagIndex shows only that flag, e.g. index 2 draws the image from x-16.
    */
   public static void drawFlag(Graphics g, int x, int y, int flagIndex) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, 8, 6);
      g.drawImage(flags, x - 8 * flagIndex, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public synchronized void drawBattleBanner(Graphics g) {
      int width = 100;
      game.canvas.drawPanel(g, width, 35, true, "Press 5] to continue");
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Same strip clipping as drawFlag, with the city's current nation picking the flag.
      g.setClip(width / 2, 0, 8, 6);
      g.drawImage(flags, -8 * this.nation, 0, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      GameCanvas.drawText(g, "Battle for " + this.name, width / 2, 0, Graphics.HCENTER, false);
      GameCanvas.drawText(g, "Attacker lost " + this.attackerLosses + " men", width / 2, 10, Graphics.HCENTER, true);
      GameCanvas.drawText(g, this.name + " lost " + this.defenderLosses + " men", width / 2, 0, Graphics.HCENTER, true);
      // attacker is set by attackCity, so this banner relies on an attack having happened.
      if (0 >= this.attacker.getSoldiers()) {
         GameCanvas.drawText(g, "No attackers left!", width / 2, 5, Graphics.HCENTER, true);
      }

   }

   public synchronized void attackCity(Ship2 enemy) {
      // Any attack sets the two nations to Enemy before the fight.
      setRelation(enemy.nation, this.nation, 2);
      this.attacker = enemy;
      // Both hit rolls use soldier counts from before any losses, e.g. 40 defenders give
      // randomBelow a bound of 40/4 + 5 = 15.
      int defenderHits = GameEngine.randomBelow((this.getSoldiers() >> 2) + 5) + 1;
      int attackerHits = GameEngine.randomBelow((enemy.getSoldiers() >> 2) + 3) + 1;
      // Each side's losses are capped by what it has, so neither count goes below zero.
      int losses = Math.min(defenderHits, enemy.getSoldiers());
      enemy.setSoldiers(enemy.getSoldiers() - losses);
      this.attackerLosses = losses;
      losses = Math.min(attackerHits, this.getSoldiers());
      this.applyCasualties(losses);
      this.defenderLosses = losses;
      // When the garrison is gone the city switches to the attacker's nation, the canvas records
      // conqueror and port, and any popup is cleared.
      if (this.getSoldiers() <= 0) {
         this.nation = enemy.nation;
         game.canvas.conqueror = enemy;
         game.canvas.conqueredPort = this;
         game.canvas.popup = null;
      }

   }

   /**
    * Drains kind-6 buildings in list order, emptying each until one holds more than the remaining
    * casualties and absorbs the rest; 5 casualties over stocks 3 and 4 leave 0 and 2.
    */
   public void applyCasualties(int casualties) {
      for(int i = 0; i < this.buildings.size(); ++i) {
         Building building = (Building)this.buildings.elementAt(i);
         if (building.getKind() == 6) {
            int stock = building.getStock();
            if (casualties < stock) {
               building.setStock(stock - casualties);
               stock = 0;
               break;
            }

            casualties -= stock;
            building.setStock(0);
         }
      }

   }

   /**
    * Linear scan returning the first building at exactly (x, y), or null when none matches or the
    * list is empty.
    */
   public Building findBuildingAt(int x, int y) {
      Enumeration buildingEnum = this.buildings.elements();

      Building building;
      do {
         if (!buildingEnum.hasMoreElements()) {
            return null;
         }

         building = (Building)buildingEnum.nextElement();
      } while(x != building.getPosX() || y != building.getPosY());

      return building;
   }

   public int countBuildingsOfKind(int kind) {
      int result = 0;
      int count = this.buildings.size();

      for(int i = 0; i < count; ++i) {
         if (((Building)this.buildings.elementAt(i)).getKind() == kind) {
            ++result;
         }
      }

      return result;
   }

   /**
    * The size is read once, so buildings added during a tick are not ticked until the next call.
    */
   public void updateBuildings(int turn) {
      int count = this.buildings.size();

      for(int i = 0; i < count; ++i) {
         ((Building)this.buildings.elementAt(i)).tick(turn);
      }

   }

   public void save(DataOutputStream out) {
      try {
         // Field order must match load exactly; the static relation tables are written by every
         // city, so on load each city overwrites them and the last one read sets them.
         super.save(out);

         int i;
         for(i = 0; i < 4; ++i) {
            for(int j = 0; j < 4; ++j) {
               out.writeInt(relations[i][j]);
               out.writeInt(relationTimers[i][j]);
            }
         }

         out.writeInt(this.cityIndex);
         out.writeBoolean(this.undiscovered);

         for(i = 0; i < 4; ++i) {
            out.writeInt(this.stats[i]);
         }

         out.writeInt(this.buildings.size());

         // Each building writes itself, in list order, after the count.
         for(Enumeration buildingEnum = this.buildings.elements(); buildingEnum.hasMoreElements(); ((Building)buildingEnum.nextElement()).save(out)) {
            ;
         }
      } catch (IOException ignored) {
         ;
      }

   }

   public void load(DataInputStream in) {
      try {
         super.load(in);

         int i;
         for(i = 0; i < 4; ++i) {
            for(int j = 0; j < 4; ++j) {
               relations[i][j] = in.readInt();
               relationTimers[i][j] = in.readInt();
            }
         }

         this.cityIndex = in.readInt();
         this.undiscovered = in.readBoolean();

         for(i = 0; i < 4; ++i) {
            this.stats[i] = in.readInt();
         }

         // The count read here sizes the rebuilt list; each Building is constructed and then
         // filled from the stream by its own load.
         i = in.readInt();
         this.buildings.removeAllElements();
         this.buildings.ensureCapacity(i);

         for(int k = 0; k < i; ++k) {
            Building building = new Building(game, this, 0, 0, 0);
            building.load(in);
            this.buildings.addElement(building);
         }
      } catch (IOException ignored) {
         ;
      }

   }

   public void onTick() {
   }

   public synchronized void capture(boolean undiscovered, Ship2 captor) {
      this.undiscovered = undiscovered;
      // Only a discovered call takes the city: it adopts the captor's nation, has its port tiles
      // marked and gives that nation 1000 stock.
      if (!this.undiscovered) {
         this.nation = captor.nation;
         game.world.markPortTiles(this);
         game.addStock(captor.nation, 1000);
         if (captor == game.playerShip) {
            game.reputation += 200;
            // The discovery popup is shown only after turn 2.
            if (game.turn > 2) {
               game.canvas.newPort = this;
               game.canvas.showDiscovery = true;
            }
         }

         int total = 0;

         for(int nationIndex = 0; nationIndex < 4; ++nationIndex) {
            total += game.countPorts(nationIndex);
         }

         // When the countPorts totals over all four nations equal the number of ports, the intro
         // advances one step.
         if (total == game.ports.size()) {
            GameCanvas.nextIntroStep();
         }
      }

   }

   public boolean isUndiscovered() {
      return this.undiscovered;
   }

   static {
      // Small monospace font used for the city labels in drawFrame.
      font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }
}
