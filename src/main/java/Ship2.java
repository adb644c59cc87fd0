/*
 * Models a sailing ship on a tile map, used both for game.playerShip and for computer ships. Its
 * type picks stats from parallel tables, and the ship trades at ports, fires broadsides, follows a
 * leader or attacks the player's ports. Each tick, updateAI picks an aiState from role, diplomatic
 * relation and distance, then calls steerTo, moveBeside or alignWith; these test moves through
 * canSteer and write nextHeading and the animation position. Broadside geometry comes from
 * sideDx/sideDy, so firing, hit tests and splash drawing expect heading in 0–7 while afloat. Every
 * ship shares a static GameEngine reference and static images, and save and load must keep the
 * same field order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ship2 extends Ship {

  /**
   * Index 0–6 into every per-type table below; setType copies the table values into fields, so
   * writing type directly leaves those copies as they were.
   */
  public int type = 0;
	/**
	 * Used by trade state 2 and port-attack state 5; save stores it as a port uid, or -1 when
	 * null.
	 */
	public City target; // destination port
	/**
	 * Ship followed in role 3; setLeader copies its heading.
	 */
	public Ship2 leader;
	/**
	 * Four goods counts, indexed 0–3 like goodsIcons and the City stats; soldiers take space from
	 * the same capacity through getCargoTotal.
	 */
	public int capacity = 50, reservedCount = 0, cargo[] = {0, 0, 0, 0};
	public int rank = 0, role;
	/**
	 * Counts rival ships left sunk by attackNearby.
	 */
	private int prizes;
	public static Image symbolImage;
	private boolean visible = false;
	/**
	 * The seven tables are parallel and indexed by type; type 6, for example, is a Galleon costing
	 * 90000 with capacity 150, maneuver 3, move delay 3, 90 guns and armor 26.
	 */
	public static final String[] shipNames = {"Sloop", "Schooner", "Caravelle", "Corvette", "Brigantine", "Frigate", "Galleon"};
	public static final int[] costs = {2000, 18000, 22000, 30000, 70000, 108000, 90000};
	public static final int[] capacities = {10, 60, 40, 20, 200, 100, 150};
	/**
	 * Largest heading change canSteer allows per move; 1 permits only straight ahead or one step
	 * to either side.
	 */
	private static final int[] maneuver = {2, 2, 3, 2, 1, 2, 3};
	/**
	 * Cooldown per move, passed to setCooldownMax; doubled for most roles on difficulty 0.
	 */
	private static final int[] moveDelays = {2, 3, 3, 2, 1, 2, 3};
	public static final int[] guns = {15, 25, 30, 35, 55, 70, 90};
	public static final int[] armors = {1, 8, 10, 14, 22, 32, 26};
	/**
	 * heading drives the sprite column and broadside geometry, and it climbs past 7 once turnBy
	 * runs on a sunk ship.
	 */
	int heading = 0, aiMode;
	/**
	 * Heading requested by the movement code; getHeading and setHeading act on this field, not on
	 * heading.
	 */
	private int nextHeading;
	/**
	 * One-shot direction set by setAimDirection and consumed by applyAim; -1 when unset.
	 */
	private int aimDirection = -1;
	private int firepower = 10, agility = 1, moveDelay;
	private int drawOffset = 0;
	/**
	 * Unit steps per heading: 0 is west, then clockwise through north (2), east (4) and south (6),
	 * with y growing downward; entry 8 is the zero step.
	 */
	public static final int[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1, 0};
	public static final int[] dirY = {0, -1, -1, -1, 0, 1, 1, 1, 0};
	/**
	 * Keypad digit drawn on each move option, placed like the phone keypad around '5'.
	 */
	public static final char[] keyLabels = {'4', '1', '2', '3', '6', '9', '8', '7'};
	static Image[] goodsIcons = new Image[4];
	static Image bombImage, flagImage, shipImage;
	/**
	 * Offset to one beam tile per heading, perpendicular to dirX/dirY; the other beam is the
	 * negated offset. Heading 0 (west) gives (0,1) and (0,-1). There are only eight entries, so
	 * heading 8 or more must not index these.
	 */
	private static final int[] sideDx = {0, 1, 1, -1, 0, 1, 1, -1};
	private static final int[] sideDy = {1, -1, 0, -1, -1, -1, 0, -1};
	/**
	 * Static, so every ship uses the engine passed to the most recent constructor.
	 */
	private static GameEngine game;
	int boardDx, boardDy;
	/**
	 * turnSense indicates right (1) or left (2) steering around an obstacle.
	 */
	int turnSense = 0;
	/**
	 * Whether fireBomb found a ship on the + or − beam tile; drawBombs uses these to choose hit
	 * frames.
	 */
	private boolean hitLeft, hitRight;
	/**
	 * Splash frame 0–4 advanced by tickBombing; at 4 the animation is over, but bombing stays true
	 * until stopBombing.
	 */
	private int bombStage = 0;
	private boolean bombing = false;
  private boolean sunk = false;
	private boolean boarded = false;
	/**
	 * AI state from updateAI: 0 chase the player, 1 get beside the player, 2 trade with the target
	 * port (initial), 3 follow the leader, 4 no case, 5 attack a player port.
	 */
	private int aiState = 2;

	/**
	 * Set by attackNearby on role 2 and 3 victims; lets them, and role 3 followers of an escorting
	 * leader, fire in bombIfInRange.
	 */
	private boolean escorting = false;
	
	/**
	 * Role 3 takes its nation's tier 1 type, role 2 its tier 2 type, and every other role a Sloop.
	 * game is assigned before setType because setType reads game.difficulty.
	 */
	public Ship2(final int tile_x, final int tile_y, int dir, int aiMode, int role, GameEngine game2, int nation) {
		super(tile_x, tile_y, nation);
    game = game2;
		heading = dir; // same as nextHeading
		nextHeading = dir;
		this.aiMode = aiMode;
		this.role = role;
    this.type = 0;
    switch (role) {
      case 3: this.type = getShipType(1, nation); break;
      case 2: this.type = getShipType(2, nation); break;
    }
		setType(this.type);
		// The images are static and load on the first ship whose constructor finds shipImage null;
		// an IOException is swallowed.
		if (null == shipImage) try {
			bombImage = Image.createImage("/shellsplash.png");
			symbolImage = Image.createImage("/symbols2.png");
			shipImage = Image.createImage("/ships.png");
			flagImage = Image.createImage("/flags.png");
			Image goodsImage = Image.createImage("/goods.png");
			// Slices the goods strip into four 17×17 icons by drawing it shifted 17 px left per
			// index into a fresh image.
			for (int i = 0; i < 4; i++) {
				Image goodsIcon = Image.createImage(17, 17);
				Graphics g = goodsIcon.getGraphics();
				g.drawImage(goodsImage, -17 * i, 0, Graphics.TOP | Graphics.LEFT);
				goodsIcons[i] = goodsIcon;
			}
			goodsImage = null;
		} catch (IOException e) {}
	}

	/**
	 * On difficulty 0, role 4 ships get double armor and every other role a doubled move delay, so
	 * a Sloop's delay becomes 4.
	 */
	public void setType(int type) {
    this.type = type;
		name = shipNames[type];
		armor = armors[type];
		capacity = capacities[type];
		firepower = guns[type];
		agility = maneuver[type];
		moveDelay = moveDelays[type];
		if (0 == game.difficulty) {
			if (4 == role) {
				armor <<= 1;
			}
			else {
				moveDelay <<= 1;
			}
		}
		setCooldownMax(moveDelay);
	}

	/**
	 * With null, one call in three tries five random picks of findTargetPort(0–3) and keeps the
	 * first that is undiscovered or belongs to a nation at relation 0. Otherwise, or when none
	 * qualifies, it falls back to findTargetPort(nation). A non-null argument is used as given.
	 */
	public void setTarget(City potentialTarget) {
		if (null == potentialTarget) {
			if (0 == GameEngine.randomBelow(3)) {
				for (int i = 0; i < 5; i++) {
					potentialTarget = game.findTargetPort(GameEngine.randomBelow(4));
					if (potentialTarget.isUndiscovered() || 0 == City.getRelation(nation, potentialTarget.nation)) {
						target = potentialTarget;
						return;
					}
				}
			}
			target = game.findTargetPort(nation);
		}
		else target = potentialTarget;
	}

	/**
	 * Picks the discovered player-nation port with the fewest soldiers; strict < keeps the first
	 * among ties, and target is left unchanged when no such port exists.
	 */
	public void findTarget() {
		City weakestPort = null;
		int numPorts = game.ports.size();
		int leastDefense = Integer.MAX_VALUE;
		for (int i = 0; i < numPorts; i++) {
			City p = (City) game.ports.elementAt(i);
			if (p.nation == game.playerShip.nation && !p.isUndiscovered() && p.getSoldiers() < leastDefense) {
				weakestPort = p;
				leastDefense = weakestPort.getSoldiers();
			}
		}
		if (null != weakestPort) target = weakestPort;
	}

	
	/**
	 * Hits every rival ship on a beam for 7× firepower and sets relation 2 between the player's
	 * nation and the victim's. A sunk victim adds a prize and reputation of
	 * (capacity+firepower)*(armor+agility)/moveDelay; with plain Sloop stats this is
	 * (10+15)*(1+2)/2 = 37 after integer division.
	 */
	public void attackNearby() {
		Vector ships = game.getRivalShips();
		int numShips = ships.size();
		for (int i = 0; i < numShips; i++) {
			Ship2 s = (Ship2) ships.elementAt(i);
			if (isAdjacentInLine(s)) {
				s.applyDamage(7 * getFirepower(), this);
				City.setRelation(game.playerShip.nation, s.nation,  2);
				if (s.role == 2 || s.role == 3) s.setEscorting(true);
				if (s.isSunk()) {
					prizes++;
					game.reputation += (s.capacity + s.firepower) * (s.armor + s.agility) / s.moveDelay;
				}
			}
		}
	}
	
	/**
	 * Starts the follower on its leader's current heading.
	 */
	public void setLeader(Ship2 s) {
		leader = s;
		heading = leader.heading;
	}

	public int getFirepower() {
		return firepower;
	}

	public int getFreeCapacity() {
		return capacity - getCargoTotal();
	}
	
	/**
	 * Returns true while it advances bombStage, so the caller knows to redraw. Ships with 40 or
	 * more guns (Brigantine, Frigate, Galleon) shake the world at stage 2, and stage 2 lasts one
	 * tick, so a volley shakes once.
	 */
	public boolean tickBombing() {
		if (isBombing()) {
			boolean redraw = false;
			if (bombStage < 4) {
				bombStage++;
				redraw = true;
			}
			if (bombStage == 2 && guns[type] >= 40) {
				game.world.shakeTicks = 8;
				// serviceRepaints makes each queued repaint finish before returning, so the whole
				// shake plays out inside this call.
				for (int i = 0; i < game.world.shakeTicks; i++) {
					game.canvas.repaint();
					game.canvas.serviceRepaints();
				}
			}
			return redraw;
		}
		else return false;
	}

  /** @return ship type for the given tier and nation */
  public static int getShipType(final int tier, final int nation) {
    if (0 == tier) return 0;
    int unit = 0;
    // Nations 0–3 map tier 2 to types 6, 5, 4 and 3, and tier 1 to three lower; nation 1 thus gets
    // a Frigate (5) at tier 2 and a Caravelle (2) at tier 1.
    switch (nation) {
      case 0: unit = 6; break;
      case 1: unit = 5; break;
      case 2: unit = 4; break;
      case 3: unit = 3; break;
    }
    if (2 != tier) unit -= 3;
    return unit;
  }

	/**
	 * Respawns at findTargetPort(nation) as an empty, fully repaired Sloop, and does nothing when
	 * there is no port. Ships with aiMode 1 then buy the best tier their stock allows, trying tier
	 * 2 first.
	 */
	public void revive() {
		City targetPort = game.findTargetPort(nation);
		if (null == targetPort) return;
		setPos(targetPort.getPosX(), targetPort.getPosY());
		game.centerView();
		resetHealth();
		clearCargo();
		setSoldiers(0);
		setType(0);
		sunk = false;
		if (1 == aiMode) {
      if (!buyUpgrade(2)) if (!buyUpgrade(1)) buyUpgrade(0);
			System.out.println(City.nationNames[nation] + "ship revived as " + Ship2.shipNames[type]);
		}
	}

	public boolean buyUpgrade(int shipTier) {
    int unit = getShipType(shipTier, nation);
    // A ship costs a quarter of its price, and the stock must exceed that amount strictly; a
    // Galleon needs more than 90000 >> 2 = 22500.
    if (costs[unit] >> 2 < GameEngine.getStock(nation)) {
      setType(unit);
      // Unary minus binds before >>, so this adds (-90000) >> 2 = -22500; every price is a
      // multiple of 4, so the shift is exact.
      game.addStock(nation, -costs[unit] >> 2);
      return true;
    }
    return false;
	}

	public void clearCargo() {
		for (int i = 0; i < 4; i++) {
			cargo[i] = 0;
		}
	}
	
	public void turnBy(int offset) {
    // A sunk ship's heading only counts up without wrapping, which moves its sprite column past
    // the eight headings; afloat, turns wrap into 0–7.
    if (sunk) heading++;
    else heading = normalizeHeading(heading + offset);
	}
	
	private int normalizeHeading(int newHeading) {
		// Java's % keeps the sign, so -1 % 8 is -1, and adding 8 turns it into 7.
		newHeading %=  8;
		if (newHeading < 0) newHeading += 8;
		return newHeading;
	}

	/**
	 * Only records which beam tiles hold a ship and restarts the splash animation; damage is
	 * applied separately, as in bombIfInRange.
	 */
	public void fireBomb() {
		int bombX = getPosX() + sideDx[heading];
		int bombY = getPosY() + sideDy[heading];
		
		hitLeft = game.hasShipAt(bombX, bombY);
		 
		bombX = getPosX() - sideDx[heading];
		bombY = getPosY() - sideDy[heading];
		hitRight = game.hasShipAt(bombX, bombY);
		bombing = true;
		bombStage = 0;
		game.app.playSound("/bomb2.wav", 1);
	}
	
	public boolean isBombing() {
		return bombing;
	}

  /**
   * After this, tickBombing returns false and drawBombs draws nothing.
   */
  public void stopBombing() {
    bombStage = 0;
    bombing = false;
  }

	public boolean isSunk() {
		return sunk;
	}

	public void onDeath() {
		// heading restarts at 0 so turnBy can count it up, and nextHeading is set outside 0–7.
		heading = 0;
		nextHeading = 12;
		sunk = true;
		game.world.dropBooty(this);
	}

	public int getPrizes() {
		return prizes;
	}

	public void board() {
		boarded = true;
	}

	public boolean isBoarded() {
		return boarded;
	}

	/**
	 * Clears the boarded flag together with the boarding offsets.
	 */
	public void resetBoarding() {
		boarded = false;
		boardDy = boardDx = 0;
	}

	public boolean isEscorting() {
		return escorting;
	}
	
	public void setEscorting(boolean escorting) {
		this.escorting = escorting;
	}

  /**
   * Adds a random profit below 1000×(type+1) to the nation's stock, then sells, loads soldiers and
   * buys. Selling steps through a random amount below each good's count two at a time: cargo 7
   * with a draw of 5 runs three steps, lowering the port stat three times and cargo to 1.
   */
  private synchronized void tradeAtPort() {
    int profit = GameEngine.randomBelow(1000) * (type + 1);
    game.addStock(nation, profit);
    int unit = 2;
    int itemCount = 0;
    int goodsCount = 0;
    for (int i = 0; i < 4; i++) {
      if (cargo[i] > 0) {
        goodsCount = GameEngine.randomBelow(cargo[i]);
        for (int n = 0; n < goodsCount; n += unit) {
          target.reduceStat(i);
          cargo[i] -= unit;
          if (cargo[i] < 0) {
            cargo[i] = 0;
          }
        }
      }
    }
    // Take up to half of an own port's soldiers:
    if (City.getRelation(nation, game.playerShip.nation ) != 0) {
      // With 9 soldiers in the port and 3 free slots, min(3, 4) = 3 board and 6 stay.
      if (nation == target.nation) {
        itemCount = target.getSoldiers();
        goodsCount = Math.min(getFreeCapacity(), itemCount >> 1);
        setSoldiers(getSoldiers() + goodsCount);
        target.setSoldiers(itemCount - goodsCount);
      }
    }
    // Buys one random good; the divisor 2*index+1 gives higher-index goods smaller lots, and a
    // Sloop skips good 2 entirely. Each step adds at most the free space, so the load stays within
    // capacity.
    itemCount = GameEngine.randomBelow(4);
    goodsCount = GameEngine.randomBelow(getFreeCapacity() / (2 * itemCount + 1));
    if (0 == type && 2 == itemCount) {
      return;
    }
    for (int i = 0; i < goodsCount; i += unit) {
      target.boostStat(itemCount);
      cargo[itemCount] += Math.min(getFreeCapacity(), unit);
    }
  }

	public int getCargoTotal() {
		// Soldiers count against capacity along with the four goods.
		int sum = getSoldiers();
		for (int i = 0; i < cargo.length; i++) {
			sum += cargo[i];
		}
		return sum;
	}


	public void toggleVisible() {
		visible = !visible;
	}

	/**
	 * Halving drawOffset on each call eases any offset toward 0 (12, 6, 3, 1, 0). The closing
	 * translate undoes the opening one only because drawOffset does not change in between.
	 */
	public void drawInfoBar(Graphics gc, int x, int bottom, int width) {
    final int BAR_HEIGHT = 11;
    {
			drawOffset /= 2;

      gc.translate(width / 2 - 54, bottom - BAR_HEIGHT + drawOffset);
      gc.setStrokeStyle(Graphics.SOLID);
      // MIDP setColor ignores the top byte, so the frames use only the RGB part; the
      // half-transparent fill goes through DirectGraphics ARGB instead.
      gc.setColor(0xb2664f11);
      gc.drawRoundRect(-3, - 3, 115, BAR_HEIGHT + 3, 6, 6);
      gc.setColor(0xfff1db9f);
      gc.drawRoundRect(-2, -2, 113, BAR_HEIGHT + 2, 6, 6);
      DirectGraphics dg = DirectUtils.getDirectGraphics(gc);
      dg.setARGBColor(0x7f000000);
      gc.fillRoundRect(-1, -1, 111, BAR_HEIGHT + 1, 6, 6);
      gc.setColor(0xffffff96);
			int d = 10;
			// With x = 0 the layout is: cargo icon at 1, cargo text at 12, soldier icon at 48,
			// soldier count at 59, stock text ending at 99, and its icon at 100.
			drawSymbol(gc, ++x, 0, 0);
			x += d+1;
			GameCanvas.drawText(gc, getCargoTotal() + "/" + capacity, x, 0, Graphics.LEFT, false);
			x += 36;
			drawSymbol(gc, x, 0, 1);
			x += d+1;
			GameCanvas.drawText(gc, "" + getSoldiers(), x, 0, Graphics.LEFT, false);
			x += 16;
			String stock = "$" + GameEngine.formatAmount(GameEngine.getStock(this.nation));
			x += 25;
			GameCanvas.drawText(gc, stock, x - 1, 0, Graphics.RIGHT, false);
			drawSymbol(gc, x, 0, 3);
			gc.translate(54 - width / 2, BAR_HEIGHT - bottom - drawOffset); // revert
		}
	}

  /**
   * Draws one 10×10 cell of the symbol strip by clipping a window at (x, y) and shifting the strip
   * 10 px left per icon number. The translation is undone before the clip is restored because
   * setClip works in the current translated coordinates.
   */
  public static void drawSymbol(final Graphics g, final int x, final int y, final int icon_num) {
    final int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
    final int icon_width = 10;
    g.translate(x, y);
    g.setClip(0, 0, icon_width, icon_width);
		g.drawImage(symbolImage, -icon_num * icon_width, 0, Graphics.TOP | Graphics.LEFT);
    g.translate(- x, - y);
    g.setClip(clipx, clipy, clipw, cliph);
  }

  public int getPanelY() {
    return 13 - drawOffset;
  }

	public boolean isVisibleToPlayer() {
		// Always true while the world is not busy; otherwise only for a distance below 2 from the
		// player ship.
		return !game.world.isBusy() || distanceTo(game.playerShip) < 2;
	}
	
	/**
	 * Sprites are 17-px cells with the column chosen by heading and the row by type. The position
	 * is the grid position times the tile size, or overrideX/Y plus the animation position when an
	 * override is set.
	 */
	public synchronized void drawShip(Graphics g, int tileWidth, int tileHeight, int xDraw, int yDraw) {
    // preserve clip:
    final int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();

		// Afloat ships with aiMode 0 show their move options whenever game.playerTurn is false.
		if (0 == aiMode && !isSunk() && !game.playerTurn) drawMoveOptions(g, true);

    if (0 == overrideX && 0 == overrideY) {
      xDraw = getPosX() * tileWidth; yDraw = getPosY() * tileHeight;
    } else {
      xDraw = overrideX + getAnimX() * tileWidth; yDraw = overrideY + getAnimY() * tileHeight;
    }
    g.setClip(xDraw, yDraw, 17, 17);
		g.drawImage(shipImage, xDraw - 17 * heading, yDraw - 17 * type, Graphics.TOP | Graphics.LEFT);
		// health bar and nation flag:
		if (getHealth() > 0) {
			Ship.drawHealthBar(g,
			 xDraw, yDraw + tileHeight + 1,
			 getHealth(), 100, 17);
      // repair clip:
      g.setClip(clipx, clipy, clipw, cliph);

      // Flags are 8 px wide, one per nation; an 8×6 clip at the sprite's top-right corner shows
      // only this ship's flag.
      g.setClip(xDraw + 17 - 3, yDraw, 8, 6);
      // nation flag
      g.drawImage(flagImage, xDraw + 17 - 3 - 8 * nation, yDraw, Graphics.TOP | Graphics.LEFT);
		}

    // repair clip:
    g.setClip(clipx, clipy, clipw, cliph);
  }

  /**
   * Draws splash frame bombStage on each beam tile where isWalkable and isSolidTile are both
   * false; frames 4–7 are used where fireBomb found a ship. It draws nothing once the stage
   * reaches 4 or heading leaves 0–7.
   */
  public synchronized void drawBombs(Graphics g, int tileWidth, int tileHeight, int xDraw, int yDraw) {
    final int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
		// splashes on both broadsides while the bomb animation runs:
		if (isBombing() && bombStage < 4 && heading < 8) {
			int bombX = getPosX() + sideDx[heading];
			int bombY = getPosY() + sideDy[heading];
			if (!game.world.isWalkable(bombX, bombY) && !game.world.isSolidTile(bombX, bombY)) {
        g.setClip(bombX * tileWidth, bombY * tileHeight, 17, 17);
				g.drawImage(bombImage, bombX * tileWidth - 17 * (bombStage + (hitLeft ? 4 : 0)), bombY * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
			bombX = getPosX() - sideDx[heading];
			bombY = getPosY() - sideDy[heading];
			if (!game.world.isWalkable(bombX, bombY) && !game.world.isSolidTile(bombX, bombY)) {
        g.setClip(bombX * tileWidth, bombY * tileHeight, 17, 17);
        g.drawImage(bombImage, bombX * tileWidth - 17 * (bombStage + (hitRight ? 4 : 0)), bombY * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
    // repair clip:
    g.setClip(clipx, clipy, clipw, cliph);
  }

	private void decideAttackMode() {
		int distance = distanceTo(game.playerShip);
		// Within distance 3 of an undocked player, 9 times in 10: adjacent gives state 1 and
		// farther gives state 0; otherwise aiState is left as it is.
		if (distance < 4 && !game.isPlayerDocked() && 0 != GameEngine.randomBelow(10)) {
			if (distance == 1) {
				aiState = 1;
			}
			else {
				// Steer toward the player:
				aiState = 0;
			}
		}
	}

	private void retargetPort() {
		// Drops escort duty, and enters state 5 only when there is no target or the target is not
		// a player port; otherwise aiState stays.
		setEscorting(false);
		if (null == target || target.nation != game.playerShip.nation) {
			// Pick one of the player's ports and attack it:
			findTarget();
			aiState = 5;
		}
	}

	public synchronized void bombIfInRange() {
		Ship2 s = game.playerShip;
		// Fire on a hostile player lying broadside:
		if (0 != City.getRelation(nation, s.nation) && !game.isDocked(this) && !game.isPlayerDocked() && isAdjacentInLine(s)
		 && (isEscorting() || role == 3 && null != leader && leader .isEscorting() || role == 0 || role == 2)) {
			fireBomb();
			s.applyDamage(4 * getFirepower(), this);
			City.setRelation(nation, game.playerShip.nation,  2);
		}
	}

	public synchronized void updateAI() {
		Ship2 playerShip = game.playerShip;
		int distance = distanceTo(playerShip);
		// The role chain below assigns aiState again for every ship that skips the soldier branch,
		// so a chase state set here carries through only that branch.
		if (nation != 3 && City.getRelation(nation, playerShip.nation) == 2 && role != 2 && role != 3) {
			decideAttackMode();
		}

		// Hostile and carrying soldiers: go for the player's ports:
		if (nation != 3 && getSoldiers() > 0 && City.getRelation(nation, playerShip.nation) == 2) {
			retargetPort();
		}
		else if (role == 0) {
			// Prefer to single out the player:
			if (playerShip.getCargoTotal() > 0 && !game.isPlayerDocked() && 0 != GameEngine.randomBelow(15)) {
				aiState = 0;
			}
			else {
				aiState = 2;
				if (target == null) {
					decideAttackMode();
				}
			}
		}
		
		else if (role == 2 && aiState != 4) {
			aiState = 2;
		}
		else if (role == 3) {
			// A follower breaks off escorting, together with its leader, once the leader is more
			// than 5 tiles from the player; beside an idle leader it takes state 4.
			if (null != leader && leader.distanceTo(playerShip) > 5) {
				// Cancel a flirt if the player runs:
				setEscorting(false);
				leader.setEscorting(false);
				aiState = 3;
			} else if (null != leader && distanceTo(leader) <= 1 && !leader.isEscorting() && !isEscorting()) {
				aiState = 4;
			} else {
				aiState = 3;
			}
		}
		else {
			aiState = 2;
		}
		
		// State 4 has no case, so a ship in that state does not move this tick.
		switch (aiState) {
		case 0:
			steerTo(playerShip);
			break;
		case 1:
			if (!moveBeside(playerShip)) {
				alignWith(playerShip);
			}
			break;
		case 2:
			// Any target whose nation is not at relation 0 is replaced before sailing on.
			if (null == target || 0 != City.getRelation(target.nation, nation)) {
				setTarget(null);
			}
			// Reaching the port's tile repairs the ship, trades, and picks the next port.
			if (getPosX() == target.getPosX() && getPosY() == target.getPosY()) {
				resetHealth();
				tradeAtPort();
				setTarget(null);
			}
			else if (isEscorting() && distance < 2) {
				if (!alignWith(playerShip)) steerTo(target);
			}
			else steerTo(target);
			break;
		case 3:
			if (null != leader) {
				// Followers stay beside an idle leader; once either one escorts, they close on the
				// player, trying to come beside at distance 2 and at distance 1 aligning, moving
				// beside or steering.
				if (!leader.isEscorting() && !isEscorting()) {
					if (!moveBeside(leader)) {
						steerTo(leader);
					}
				}
				else {
					if (distance == 2 && moveBeside(playerShip)) break;
					if (distance == 1) {
						if (!alignWith(playerShip) && !moveBeside(playerShip)) steerTo(playerShip);
					}
					else steerTo(playerShip);
				}
			}
			else {
				// A follower without a leader becomes role 1.
				role = 1;
			}
			break;
		case 5:
			System.err.print(this + ". updateAI attacking port " + target);
			target.onTick();
			if (null == target) {
				findTarget();
			}
			if (null == target) break;
			steerTo(target);
			// Looks for the port among the eight neighbour tiles; i ends at 8 when none matches.
			int i = 0;
			for (; i < 8; i++) {
				int xTest = getPosX() + dirX[i];
				int yTest = getPosY() + dirY[i];
				if (target.getPosX() == xTest && target.getPosY() == yTest) break;
			}
			if (8 != i) {
				// Adjacent with soldiers aboard, it shows the port popup and attacks; without
				// soldiers it returns to trading.
				if (getSoldiers() > 0) {
					game.canvas.popup = target;
					target.attackCity(this);
				}
				else aiState = 2;
			}
			break;

		}
	}

	/**
	 * Reduces the offset to the target to a sign vector and finds its heading: a ship at (5,5)
	 * with a target at (2,7) gets (-1,1), heading 7. Role 1 aims at the target's animation
	 * position and other roles at its grid position. On the same tile (0,0) matches no heading, so
	 * approachHeading ends at 8 and normalizes to 0.
	 */
	public void steerTo(Ship steerTarget) {
		if (null == steerTarget) return;
		
		int approachX = 0, approachY;
		int px = getPosX();
		int py = getPosY();
		if (role == 1) {
			approachX = steerTarget.getAnimX() - px;
			approachY = steerTarget.getAnimY() - py;
		} else if (role == 3) {
			approachX = steerTarget.getPosX() - px;
			approachY = steerTarget.getPosY() - py;
		} else {
			approachX = steerTarget.getPosX() - px;
			approachY = steerTarget.getPosY() - py;
		}
		if (approachX < 0) {
			approachX = -1;
		}
		else if (approachX > 0) {
			approachX = 1;
		}
		if (approachY < 0) {
			approachY = -1;
		}
		else if (approachY > 0) {
			approachY = 1;
		}
		int approachHeading = 0;
		for (; approachHeading < 8; approachHeading++) {
			if (dirX[approachHeading] == approachX && dirY[approachHeading] == approachY) break;
		}
		boolean directTurn = canSteer(heading, approachHeading, true);
				
		// Blocked while adjacent to the target: turn one step and stay in place.
		if (distanceTo(steerTarget) == 1 && !directTurn) {
			turnBy(1);
			approachX = 0;
			approachY = 0;
		}
		else if (!directTurn) {
			// turnSense is chosen once, at random or copied from the leader for role 3, and kept
			// until a direct course opens, so the ship keeps rounding an obstacle on the same
			// side.
			if (0 == turnSense) {
				if (role != 3) {
					turnSense = (GameEngine.random.nextInt() & 1) > 0 ? 1 : 2;
				}
				else {
					turnSense = leader.turnSense;
				}
			}
			int i = 0;
			// Rotates the wanted heading one step at a time in the turnSense direction and takes
			// the first steerable one; if all eight fail, the ship stays and faces one step
			// clockwise.
			for (; i < 8; i++) {
				if (1 == turnSense) {
					approachHeading++;
					approachHeading %= 8;
				}
				else {
					if (--approachHeading < 0) approachHeading += 8;
				}
				if (canSteer(heading, approachHeading, true)) {
					approachX = dirX[approachHeading];
					approachY = dirY[approachHeading];
					break;
				}
			}
			if (8 == i) {
				approachX = 0;
				approachY = 0;
				approachHeading = (heading + 1) % 8;
			}
		}
		else {
			turnSense = 0; // reset if direct course
		}
		
		nextHeading = normalizeHeading(approachHeading);
		// Moves the animation position one step, or keeps it when the approach vector is zero.
		setAnimPos(getAnimX() + approachX, getAnimY() + approachY);
	}
	
	/** @return true if came close enough */
	public boolean moveBeside(Ship moveTarget) {
		// Tries the neighbour tiles in heading order 0–7 and takes the first steerable one from
		// which, facing that heading, the target's animation position lies on a beam; the ship
		// moves there with that heading.
		int i = 0;
		for (; i < 8; i++) {
			int px = getPosX() + dirX[i];
			int py = getPosY() + dirY[i];
			if (px + sideDx[i] == moveTarget.getAnimX() && py + sideDy[i] == moveTarget.getAnimY()
			 || px - sideDx[i] == moveTarget.getAnimX() && py - sideDy[i] == moveTarget.getAnimY()) {
				if (canSteer(heading, i, true)) {
					setAnimPos(px, py);
					nextHeading = i;
					return true;
				}
			}
		}
		return false;
  }

	/** @return true if came close enough */
	public boolean alignWith(Ship2 moveTarget) {
		// Checks whether turning to heading+1, then heading−1, would put the target on a beam from
		// the current tile; only nextHeading changes, and the ship does not move.
		boolean foundAlignment = false;
		int h = normalizeHeading(heading - 1); // left side
		int h2 = normalizeHeading(heading + 1); // right side
		if (getPosX() + sideDx[h2] == moveTarget.getPosX() && getPosY() + sideDy[h2] == moveTarget.getPosY()
		 || getPosX() - sideDx[h2] == moveTarget.getPosX() && getPosY() - sideDy[h2] == moveTarget.getPosY()) {
			nextHeading = h2;
			foundAlignment = true;
		}
		else if (getPosX() + sideDx[h] == moveTarget.getPosX() && getPosY() + sideDy[h] == moveTarget.getPosY()
		 || getPosX() - sideDx[h] == moveTarget.getPosX() && getPosY() - sideDy[h] == moveTarget.getPosY()) {
			nextHeading = h;
			foundAlignment = true;
		}
		return foundAlignment;
	}

	/**
	 * Without excludeRivalPorts, a move is allowed onto any tile isWalkable accepts within
	 * distance 4 of the canvas focus. With it, a turn too sharp for the type is refused, and only
	 * tiles isWalkable rejects pass, when they hold no port or a port at relation 0.
	 */
	public boolean canSteer(int srcHeading, int targetHeading, boolean excludeRivalPorts) {
		City anyPort = null;
		srcHeading = normalizeHeading(srcHeading);

		targetHeading = normalizeHeading(targetHeading);
		int px = getPosX() + dirX[targetHeading];
		int py = getPosY() + dirY[targetHeading];
		if (!excludeRivalPorts)
      return game.world.isWalkable(px, py) && MapView.distanceTo(px, py, game.canvas.focus) < 4;
		else {
			anyPort = game.world.findPortAt(px, py);
			// too sharp a turn for this ship type:
			if (!game.isPlayerDocked() && Math.abs(srcHeading - targetHeading) > maneuver[type] && Math.abs(srcHeading - targetHeading) <= 7 - maneuver[type]) {
				if (null != anyPort && 0 != City.getRelation(nation, anyPort.nation)) {
				}
			}
			else if (!game.world.isWalkable(px, py) && (null == anyPort || 0 == City.getRelation(nation, anyPort.nation))) {
				return true;
			}
			return false;
		}
	}

	public void setHeading(int nextHeading) {
		this.nextHeading = nextHeading;
	}

	public int getHeading() {
		return nextHeading;
	}

	public void setAimDirection(int aimDirection) {
		this.aimDirection = aimDirection;
	}

	/**
	 * An unset aim returns true with no change. A blocked aim turns one step toward it, trying +i
	 * before −i, so from heading 0 an aim of 3 gives nextHeading 1 and the reverse aim turns +1.
	 * The aim is then cleared, so each setAimDirection acts once.
	 */
	public boolean applyAim() {
		boolean result = true;
		if (aimDirection < 0) return result;
		int px = getPosX() + dirX[aimDirection];
		int py = getPosY() + dirY[aimDirection];
		if (!canSteer(heading, aimDirection, true)) {
			// Turn one step toward the aimed direction:
			for (int i = 1; i < 6; i++) {
				if (aimDirection == normalizeHeading(heading + i)) {
					nextHeading = normalizeHeading(heading + 1);
					break;
				}
				if (aimDirection == normalizeHeading(heading - i)) {
					nextHeading = normalizeHeading(heading - 1);
					break;
				}
			}
		}
		else {
			nextHeading = aimDirection;
			if (!game.world.isWalkable(px, py)) {
				setAnimPos(px, py);
			}
			else result = false;
		}
		aimDirection = -1;
		return result;
	}
	
	public void setPos(int px, int py) {
		// After the move, any undiscovered port within distance 1 is captured; a
		// NullPointerException during the scan is swallowed, and the new position stands.
		super.setPos(px, py);
		try {
			int numUnits = game.world.ports.size();
			for (int i = 0; i < numUnits; i++) {
				City city = (City) game.world.ports.elementAt(i);
				if (city.isUndiscovered()) {
					if (distanceTo(city) <= 1) {
						city.capture(false, this);
					}
				}
			}
		}
		catch (NullPointerException npe) {}
	}

	/**
	 * Determines whether a ship lies broadside to this ship's current heading.
	 * 
	 * @param target ship to check
	 * 
	 * @return true if the ship is adjacent on either side and neither ship is docked
	 */
	public synchronized boolean isAdjacentInLine(Ship2 target) {
		// A sunk ship's heading climbs past 7 and sideDx has only eight entries, so this guard
		// keeps wrecks from counting as broadside.
		if (heading < 0 || heading > 7) return false;
		int ax = getPosX() + sideDx[heading], ay = getPosY() + sideDy[heading];
		int bx = getPosX() - sideDx[heading], by = getPosY() - sideDy[heading];
		return ((target.getPosX() == ax && target.getPosY() == ay
		 || target.getPosX() == bx && target.getPosY() == by) && !game.isDocked(this) && !game.isDocked(target));
	}


	/**
	 * Finds a foreign port lying broadside to this ship's current heading.
	 * 
	 * @return the adjacent foreign port, or null
	 */
	public synchronized City findPortInLine() {
		int ax = getPosX() + sideDx[heading], ay = getPosY() + sideDy[heading];
		int bx = getPosX() - sideDx[heading], by = getPosY() - sideDy[heading];

		// The + beam is checked first, so it wins when both beams hold foreign ports.
		City a = game.world.findPortAt(ax, ay);
		if (null != a && a.nation != nation) return a;
		City b = game.world.findPortAt(bx, by);
		if (null != b && b.nation != nation) return b;
		return null;
	}
	
	/**
	 * Writes the fields in a fixed order that load reads back one for one; target and leader are
	 * written as uids, -1 for null. An IOException stops writing silently, leaving a partial
	 * record.
	 */
	public void save(DataOutputStream oos) {
		try {
			super.save(oos);
			oos.writeInt(type);
			oos.writeInt(heading);
			oos.writeInt(nextHeading);
			oos.writeInt(aiMode);
			oos.writeInt(null == target ? -1 : target.getUid());
			oos.writeInt(null == leader ? -1 : leader.getUid());
			oos.writeInt(aimDirection);
			oos.writeInt(firepower);
			oos.writeInt(capacity);
			oos.writeInt(agility);
			oos.writeInt(moveDelay);
			for (int i = 0; i < 4; i++) {
				oos.writeInt(cargo[i]);
			}
			oos.writeInt(rank);
			oos.writeInt(prizes);
			oos.writeInt(turnSense);
			oos.writeInt(aiState);
			oos.writeBoolean(bombing);
			oos.writeBoolean(sunk);
			oos.writeBoolean(boarded);
			oos.writeBoolean(escorting);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Target and leader are looked up by uid through game.findPort and game.findShip; the stats
	 * are read back as stored rather than recomputed by setType.
	 */
	public void load(DataInputStream ois) {
		try {
			super.load(ois);
			type = ois.readInt();
			heading = ois.readInt();
			nextHeading = ois.readInt();
			aiMode = ois.readInt();
			target = game.findPort(ois.readInt());
			leader = game.findShip(ois.readInt());
			aimDirection = ois.readInt();
			firepower = ois.readInt();
			capacity = ois.readInt();
			agility = ois.readInt();
			moveDelay = ois.readInt();
			for (int i = 0; i < 4; i++) {
				cargo[i] = ois.readInt();
			}
			rank = ois.readInt();
			prizes = ois.readInt();
			turnSense = ois.readInt();
			aiState = ois.readInt();
			bombing = ois.readBoolean();
			sunk = ois.readBoolean();
			boarded = ois.readBoolean();
			escorting = ois.readBoolean();
		} catch (IOException ioe) {
		}
	}

	public int getCost() {
		// Full table price; buyUpgrade charges a quarter of it.
		return Ship2.costs[type];
	}

  /**
   * Outlines each steerable neighbour tile with a dotted 15-px box inset 1 px in a fixed 17-px
   * grid, white for the current aim and green otherwise; with the HUD on, it also draws the tile's
   * keypad label. The stroke goes back to solid at the end for later drawing.
   */
  public void drawMoveOptions(Graphics g, boolean excludeRivalPorts) {
		int clipX = g.getClipX();
	  int clipY = g.getClipY();
	  int clipW = g.getClipWidth();
	  int clipH = g.getClipHeight();
		g.setFont(GameCanvas.plainFont);
		int width = 17;
		for (int i = 0; i < 8; i++) {
			if (canSteer(heading, i, excludeRivalPorts)) {
				g.setColor(aimDirection == i ? 0xffffff : 0x00ff00);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect((getPosX() + dirX[i]) * width + 1, (getPosY() + dirY[i]) * width + 1, width - 2, width - 2);
        if (game.canvas.showHud) {
          g.setStrokeStyle(Graphics.SOLID);
          g.drawChar(keyLabels[i], (getPosX() + dirX[i]) * width + width / 2, (getPosY() + dirY[i]) * width + 5, Graphics.TOP | Graphics.HCENTER);
        }
			}
		}
		g.setStrokeStyle(Graphics.SOLID);
    // repair clip:
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
}
