import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Central game controller.  Implements Runnable to execute the main
 * game loop on a background thread, separating game logic from the
 * UI event thread.  The UI thread calls notify() on the lock object
 * to wake the game thread when new input arrives.
 */
public final class GameEngine implements Runnable {
    /** Lock that the UI thread notifies to resume the game thread. */
    public static Object lock = new Object();
    /** Animation frame counter for directional movement animations. Negative = idle. */
    public volatile int animFrame = -1;
    /** True while the game loop is executing a command. */
    private boolean busy = false;
    /**
     * Cargo good names indexed by good type.
     */
    public static final String[] goodNames = {"Wood", "Rum", "Slaves", "Horses"};
    /** Score gathered toward the next promotion. */
    public int reputation = 0;
    /** Score needed for the next promotion; doubled after each one. */
    public int nextPromotion = 500;

    static final String[] rankNames = {
        "Peasant", "Monkey Boy", "Scum", "Scoundrel", "Rogue", "Cut Throat", "Corsair",
        "One-eyed Willy", "Jolly Roger", "PRIVATEER"
    };
    static int month = 1;
    static int day = 1;
    static int year = 1612;
    /**
     * Set by loadMap and readState; findTargetPort relies on it equalling ports.size().
     */
    public static int cityCount;
    /**
     * Island map tiles indexed as [column][row]: 0 is water, land tiles
     * carry a shape code chosen from their land neighbours.
     */
    byte[][] terrain = new byte[48][24];
    /** Goods picked up by the last command, or -1 when the hold was full. */
    public volatile int lootAmount;
    Privateers app;
    public MapView world;
    public GameCanvas canvas;
    public int turn = 1;
    private boolean redrawPending;
    public int difficulty;
    public static final int[] fleetSizes = {3, 4, 5};

    public int playerIndex;
    public Ship2 playerShip;
    public Ship2 cursor;
    private Vector rivalShips;
    public Vector ports;
    /**
     * Treasury per nation index 0 to 3.
     */
    private static int[] stock = new int[4];
    private Thread gameThread;
    public boolean running = true;
    public volatile boolean playerTurn;
    private boolean paused = false;
    private boolean movedThisTurn = false;
    private boolean ready = false;
    public static Random random = new Random();
    /** Compass direction deltas indexed by heading. */
    private static final int[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1, 0};
    /**
     * Index 8 is the zero vector; headings 0 to 7 use indices 0 to 7, and (h + 4) % 8 gives the
     * opposite heading.
     */
    private static final int[] dirY = {0, -1, -1, -1, 0, 1, 1, 1, 0};
    boolean pirateSpawned = false;

    /**
     * Creates the game engine for a new play session.
     *
     * @param app        game midlet
     * @param nationIndex  player nation index
     * @param difficulty   difficulty level (0, 1 or 2)
     */
    public GameEngine(Privateers app, int nationIndex, int difficulty) {

        this.app = app;
        playerIndex = nationIndex;
        this.difficulty = difficulty;
        // stock, month, day and year are static and outlive an engine, so each new game resets
        // them here before loadMap adds the starting treasury.
        stock = new int[4];
        month = day = 1;
        year = 1612;
        GameCanvas.showIntro = true;
        GameCanvas.introStep = 0;
        loadMap();
    }

    /**
     * Returns the treasury of the given nation.
     *
     * @param index nation index
     * @return money held by that nation
     */
    public static int getStock(int index) {
        return stock[index];
    }

    /**
     * Adds the specified amount to the given nation's treasury.
     *
     * @param index nation index
     * @param amount amount to add (may be negative to subtract)
     */
    public void addStock(int index, int amount) {
        stock[index] += amount;
    }

    /**
     * Counts the ports owned by the specified nation, skipping ports
     * for which isUndiscovered() is true.
     *
     * @param nationIndex nation index to count for
     * @return number of counted ports owned by that nation
     */
    public int countPorts(int nationIndex) {

        int count = 0;
        for (int i = 0; i < ports.size(); i++) {
            City city = (City) ports.elementAt(i);
            if (false == city.isUndiscovered() && city.nation == nationIndex) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only rivals are counted; the player ship is not in rivalShips.
     */
    public int countRivalShips(int faction) {
        int n = 0;
        for (int vi = 0; vi < rivalShips.size(); ++vi) {
            if (((Ship2) rivalShips.elementAt(vi)).nation == faction)
                n++;
        }
        return n;
    }

    /**
     * Loads the island map data from carib.txt and initialises all game state.
     * Reads the tile grid, picks a shape for every land tile, creates the ports,
     * allocates ships (player + one rival per other nation),
     * then centres the view on the active target.
     */
    public void loadMap() {
        int col, row, val;
        try {
            InputStream reader = this.getClass().getResourceAsStream("/carib.txt");
            col = row = 0;
            while (true) {
                val = reader.read();
                if (-1 == val) {
                    break;
                }
                // Line feeds are skipped and only a carriage return ends a row, so the file needs
                // CR or CRLF line endings. With LF-only endings the row never advances and col
                // runs past 48.
                if (10 == val) {
                } else if (13 == val) {
                    col = 0;
                    row++;
                    if (null != app.menu)
                        app.menu.addLoadProgress(1);
                } else {
                    // A row longer than 48 characters, or more than 24 rows, indexes past terrain
                    // and throws ArrayIndexOutOfBoundsException, which the IOException handler
                    // does not catch.
                    terrain[col][row] = (byte) val;
                    col++;
                }
            }
            reader.close();
        } catch (IOException ioe) {
        }
        world = new MapView(this);
        col = row = 0;
        val = 1;
        cityCount = 0;
        ports = new Vector();
        for (row = 0; row < 24; row++) {
            for (col = 0; col < 48; col++) {
                // Tiles are rewritten in place during this scan, so north and west neighbours
                // already hold shape codes. Every code written here (1 to 13) still passes isLand,
                // and port tiles read as non-land both before and after they become 0, so
                // rewriting never changes whether a neighbour counts as land.
                if (isLand(col, row)) {
                    // the northern and western map edges count as land
                    boolean n = (0 == row || (0 < row && isLand(col, row - 1)));
                    boolean s = (24 == row || (23 > row && isLand(col, row + 1)));
                    boolean w = (0 == col || (0 < col && isLand(col - 1, row)));
                    boolean e = (48 == col || (47 > col && isLand(col + 1, row)));
                    switch ((n ? 1 : 0) + (s ? 1 : 0) + (w ? 1 : 0) + (e ? 1 : 0)) {
                        case 4:
                            terrain[col][row] = 8;
                            break;
                        case 3:
                            if (false == w) {
                                terrain[col][row] = 7;
                            } else if (false == s) {
                                terrain[col][row] = 6;
                            } else {
                                terrain[col][row] = 8;
                            }
                            break;
                        case 1:
                        case 2:
                            if (w && e) {
                                terrain[col][row] = 6;
                            } else if (n && s) {
                                terrain[col][row] = 7;
                            } else if (n && e) {
                                terrain[col][row] = 5;
                            } else if (n && w) {
                                terrain[col][row] = 4;
                            } else if (s && e) {
                                terrain[col][row] = 2;
                            } else if (s && w) {
                                if (0 == (col + row) % 7) {
                                    terrain[col][row] = 9;
                                } else {
                                    terrain[col][row] = 3;
                                }
                            } else if (e) {
                                terrain[col][row] = 10;
                            } else if (n) {
                                terrain[col][row] = 11;
                            } else if (w) {
                                terrain[col][row] = 12;
                            } else if (s) {
                                terrain[col][row] = 13;
                            } else {
                                terrain[col][row] = 1;
                            }
                            break;
                        case 0:
                            terrain[col][row] = 1;
                            break;
                    }
                } else if (50 == terrain[col][row] || 51 == terrain[col][row]) {
                    terrain[col][row] = 0;
                    City city = new City(this, col, row, cityCount);
                    ports.addElement(city);
                    cityCount++;
                } else
                    terrain[col][row] = 0;
            }
            if (null != app.menu)
                app.menu.addLoadProgress(1);
        }
        // This stores the same array, not a copy, so later writes to terrain (as in readState) are
        // what MapView draws.
        MapView.groundTiles = terrain;
        world.setPorts(ports);
        for (val = 0; val < 60; val++) {
            world.plantTree();
        }
        rivalShips = new Vector();
        City homeTown;
        homeTown = City.getHomePort(playerIndex);
        playerShip = new Ship2(homeTown.getPosX(), homeTown.getPosY(), 0, 0, 4, this, playerIndex);
        // The starting treasury is 10000, 5000 or 2000 by difficulty; any other value leaves it at
        // 0.
        switch (difficulty) {
            case 0:
                addStock(playerIndex, 10000);
                break;
            case 1:
                addStock(playerIndex, 5000);
                break;
            case 2:
                addStock(playerIndex, 2000);
                break;
        }
        playerShip.armor++;
        cursor = new Ship2(homeTown.getPosX(), homeTown.getPosY(), 0, 0, 0, this, playerIndex);
        playerTurn = true;
        for (int nationIdx = 0; nationIdx < 4; nationIdx++) {
            if (nationIdx != playerIndex) {
                // Each other nation gets one computer-sailed rival at its home port; nation 3's
                // uses role 0, the rest role 1.
                rivalShips.addElement(createShip(1, (3 == nationIdx ? 0 : 1), City.getHomePort(nationIdx)));
            }
        }
        world.cursor = playerShip;
        world.sprites = rivalShips;
        canvas = new GameCanvas(this, world);
        canvas.setFocus(homeTown);
        centerView();
        gameThread = new Thread(this);
        System.gc();
    }

    /**
     * Centers the view on the currently active ship target on both axes.
     */
    public void centerView() {
        Ship target = getActiveTarget();
        world.centerOn(target.getCenterX(), target.getCenterY(),
                canvas.getMinimapHeight(), canvas.getShipStat());
        target = null;
    }

    /**
     * Returns the cursor while playerTurn is set, otherwise the player ship.
     *
     * @return active targeted ship
     */
    public Ship getActiveTarget() {
        // The cursor is the target while in port; the ship is the target while sailing.
        if (playerTurn) {
            return cursor;
        } else {
            return playerShip;
        }
    }

    /**
     * Returns the vector of rival ships simulated by the engine.
     * Used by the UI to draw them on the map.
     *
     * @return vector of rival Ship2 objects
     */
    public Vector getRivalShips() {
        return rivalShips;
    }

    /**
     * Determines whether the tile at (tx, ty) is a land tile.
     * Land types are groundTiles 1..14, plus tile 79.
     *
     * @param tx tile column
     * @param ty tile row
     * @return true if land, false if water
     */
    public boolean isLand(int tx, int ty) {
        // There is no bounds check, so tx must be 0 to 47 and ty 0 to 23. During loading this
        // tests raw map bytes; afterwards it tests shape codes.
        return ((1 <= terrain[tx][ty] && 14 >= terrain[tx][ty]) || (79 == terrain[tx][ty]));
    }

    /**
     * Checks whether any ship (player or rival) occupies tile (tx, ty).
     *
     * @param tx tile column
     * @param ty tile row
     * @return true if a ship is on that tile
     */
    public boolean hasShipAt(int tx, int ty) {
        int rivalCount = rivalShips.size();
        // Logical positions are compared, not animated ones.
        if ((null != playerShip && (playerShip.getPosX() == tx && playerShip.getPosY() == ty))) {
            return true;
        }
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (rival.getPosX() == tx && rival.getPosY() == ty)
                return true;
        }
        return false;
    }

    /**
     * Starts the game engine background thread.
     */
    void startThread() {
        gameThread.start();
    }

    /**
     * Signals the game thread to stop and discards the thread reference.
     */
    void stopThread() {
        running = false;
        gameThread = null;
    }

    /**
     * Creates a fresh game thread and starts it.
     */
    public void resumeThread() {
        // A new Thread is needed each time, because a Thread object can only be started once.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * Primary game loop executed on the dedicated background thread.
     * Waits for UI-thread notification via {@link #lock}, then dispatches
     * to either animation, player-turn, or enemy-turn processing depending
     * on the current game state.
     */
    public void run() {
        // Any exception escaping the loop ends the game thread silently.
        try {
            // running is only tested here, so after stopThread the thread exits only once the lock
            // is next notified and that pass finishes.
            while (running) {
                redrawPending = true;
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                    }
                }
                busy = true;
                if (canvas.directionalInput) {
                    animFrame = 0;
                    do {
                        long t = System.currentTimeMillis();
                        canvas.repaint();
                        canvas.serviceRepaints();
                        if (-1 == animFrame)
                            break;
                        ++animFrame;
                        long elapsed = System.currentTimeMillis() - t;
                        // Each frame is padded to 80 ms: a frame that took 30 ms waits 50 more,
                        // and a slower one only yields. wait() needs this object's monitor, hence
                        // the synchronized block.
                        if (elapsed < 80) {
                            synchronized (this) {
                                wait(80 - elapsed);
                            }
                        } else {
                            Thread.yield();
                        }
                    } while (true);
                }
                if (playerTurn) {
                    if (null == canvas.notice && (canvas.pendingKey >= Canvas.KEY_NUM1 && canvas.pendingKey <= Canvas.KEY_NUM9)) {
                        handleCommand(canvas.pendingKey);
                        advanceTurn();
                        pause(50);
                        busy = false;
                        if (redrawPending) {
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                        continue;
                    } else if (canvas.pendingKey != -1 && canvas.pendingKey != -2 && canvas.pendingKey != -3 && canvas.pendingKey != -4) {
                        animFrame = 0;
                        do {
                            long t = System.currentTimeMillis();
                            // Key repeat: the command runs on frame 0, frames 1 to 5 only redraw,
                            // then it runs on every frame. At 80 ms per frame the first repeat
                            // comes about 480 ms after the press. The loop ends only when another
                            // thread sets animFrame to -1.
                            if (0 == animFrame || animFrame > 5) {
                                handleCommand(canvas.pendingKey);
                            }
                            if (-1 == animFrame)
                                break;
                            animFrame++;
                            canvas.repaint();
                            canvas.serviceRepaints();
                            long elapsed = System.currentTimeMillis() - t;
                            if (elapsed < 80) {
                                synchronized (this) {
                                    wait(80 - elapsed);
                                }
                            } else {
                                Thread.yield();
                            }
                        } while (true);
                    }
                } else {
                    // While sailing, a digit key sets the aim. Turns are then advanced until the
                    // player ship is ready again, plus one more.
                    if (canvas.pendingKey >= Canvas.KEY_NUM1 && canvas.pendingKey <= Canvas.KEY_NUM9) {
                        handleKey(canvas.pendingKey);
                        if (false == playerShip.isReady()) {
                            while (false == playerShip.isReady())
                                advanceTurn();
                        }
                        advanceTurn();
                    }
                }
                busy = false;
                if (redrawPending) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls tickCooldown on the player ship and on every rival ship.
     */
    public void tickCooldowns() {
        playerShip.tickCooldown();
        int rivalCount = rivalShips.size();
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            rival.tickCooldown();
        }
    }

    /**
     * Lets every port update its buildings for the current turn.
     */
    public void updatePorts() {
        int portCount = ports.size();
        for (int idx = 0; idx < portCount; idx++) {
            City port = (City) ports.elementAt(idx);
            port.updateBuildings(turn);
        }
    }

    /**
     * Tells if the player's ship lies on a wall tile of the map.
     *
     * @return player is docked
     */
    public boolean isPlayerDocked() {
        return (isDocked(playerShip));
    }

    public boolean isDocked(Ship ship) {
        return (world.isPortTile(ship.getPosX(), ship.getPosY()));
    }

    private void pause(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Advances the turn by one cycle.  Increments the global turn counter,
     * executes AI decisions for all rival ships, processes combat/boarding
     * resolution, animates the ships, and checks for treasure, promotion,
     * docking and pirate spawning.
     */
    public void advanceTurn() {
        world.tick();
        turn++;
        int rivalCount = rivalShips.size();
        // rivalCount is fixed here, so ships added by spawnPirates at the end of the turn are
        // first handled next turn.
        for (int iter = 0; iter < rivalCount; iter++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(iter);
            if (rival.isReady()) {
                rival.resetBoarding();
                rival.bombIfInRange();
            }
        }
        // Bombing is resolved for every ship before any AI move or the player's aim is applied.
        // Collisions are resolved before the movement offsets are computed.
        if (playerShip.isBombing()) {
            playerShip.resetBoarding();
            playerShip.attackNearby();
        }
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (rival.isReady() && (false == rival.isBombing() && false == rival.isSunk())) {
                rival.updateAI();
            }
        }
        if (playerShip.isReady()) {
            playerShip.applyAim();
        }
        resolveCollisions();
        updateOffsets();
        for (; ; ) {
            // This polls every 100 ms until no ship's tickBombing reports activity. Each poll
            // advances every ship's bombing state and repaints.
            paused = anyShipMoving();
            if (false == paused)
                break;
            pause(100);
        }
        playerShip.stopBombing();
        // Deaths are handled only after all bombing has finished.
        if (playerShip.isSunk()) {
            playerShip.onDeath();
        }
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (rival.isSunk()) {
                rival.onDeath();
            }
            rival.stopBombing();
        }
        if (playerShip.isReady()) {
            playerShip.stopBombing();
        }
        // Movement steps are paced 25 ms apart until every turn and slide is done.
        while (paused = stepMovement()) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
            }
        }
        world.removeDeadSprites();
        // A sunk player stops the game loop, but the rest of this turn still runs.
        if (playerShip.isSunk()) {
            stopThread();
        }
        if (world.bootyTimer > 0) {
            // The timer is decremented before the pickup test, so booty with a timer of 1 expires
            // this turn without being collected.
            world.bootyTimer--;
            if (playerShip.getPosX() == world.bootyX && playerShip.getPosY() == world.bootyY &&
                    world.bootyTimer > 0) {
                canvas.showBooty = true;
                salvageBooty();
            }
        }
        if (MapView.hasTreasure && (playerShip.getPosX() == world.treasureX && playerShip.getPosY() == world.treasureY)) {
            canvas.setTreasure(true);
            addStock(playerIndex, world.treasureAmount);
            MapView.hasTreasure = false;
        }
        City port = world.findPortAt(playerShip.getPosX(), playerShip.getPosY());
        // Control returns to the cursor only while sailing, once the ship is ready and stands on a
        // port tile.
        if (false == playerTurn && (playerShip.isReady() && null != port)) {
            playerTurn = true;
            canvas.setFocus(port);
        }
        movedThisTurn = false;
        // reputation is never reduced, so thresholds are cumulative (500, then 1000, then 2000),
        // and at most one promotion is granted per turn even if several thresholds are passed.
        if (reputation >= nextPromotion) {
            playerShip.rank++;
            canvas.setPromotion(true);
            nextPromotion *= 2;
        }
        tickCooldowns();
        updatePorts();
        City.decayRelations();
        if (0 == randomBelow(200)) {
            world.plantTree();
        }
        // Only fires while pirateSpawned is false. Nothing here clears it, and it is saved with
        // the game, so at most one pirate group appears per game.
        if (0 == (turn % 50) && false == pirateSpawned) {
            int nation;
            // This yields 0 to 2, so nation 3 never gets pirates. The reroll repeats until the
            // nation differs from the player's.
            nation = Math.abs(random.nextInt() % 3);
            while (nation == playerShip.nation) {
                nation = Math.abs(random.nextInt() % 3);
            }
            int cargo = Math.abs(random.nextInt() % 4);
            // Origin and destination are picked independently and may be the same port.
            spawnPirates(nation, findTargetPort(nation),
                    findTargetPort(nation), cargo, 1);
            pirateSpawned = true;
            return;
        }
    }

    /**
     * Picks random ports, making up to 40 attempts to find one that is
     * undiscovered or owned by the given nation.
     *
     * @param faction nation index
     * @return the matching port, or the last port tried
     */
    public City findTargetPort(int faction) {
        City port = null;
        for (int idx = 0; idx < 40; idx++) {
            // randomBelow(cityCount) relies on cityCount equalling ports.size(). With no ports it
            // returns 0, and elementAt(0) throws on the empty Vector.
            port = (City) ports.elementAt(randomBelow(cityCount));
            if (port.isUndiscovered() || port.nation == faction) {
                break;
            }
        }
        return port;
    }

    /**
     * Formats a number with a K or M suffix.
     *
     * @param val value to convert
     * @return textual representation
     */
    public static String formatAmount(int val) {
        // Amounts are truncated, not rounded: 1999 gives "1.9K", 12345 gives "12K", 2500000 gives
        // "2.5M". Values below 1000, negatives included, come back as plain digits.
        if (val >= 1000000) {
            String s = Integer.toString(val / 1000000);
            if (val < 10000000) {
                s += "." + Integer.toString(val % 1000000 / 100000);
            }
            s += "M";
            return s;
        } else if (val >= 1000) {
            String s = Integer.toString(val / 1000);
            if (val < 10000) {
                s += "." + Integer.toString(val % 1000 / 100);
            }
            s += "K";
            return s;
        }
        return Integer.toString(val);
    }

    public void handleKey(int keyCode) {
        // Each keypad digit passes the dirX/dirY index that matches handleCommand's move for that
        // key: 4 gives 0 (-1, 0), 2 gives 2 (0, -1), 6 gives 4, 8 gives 6, and the corners fall
        // between. Key 5 fires instead of aiming.
        if (keyCode == Canvas.KEY_NUM5) {
            playerShip.setAimDirection(-1);
            // The port in line is looked up before firing, and it is attacked only if the ship
            // carries soldiers.
            City c = playerShip.findPortInLine();
            playerShip.fireBomb();
            if (null != c && playerShip.getSoldiers() > 0) {
                canvas.popup = c;
                c.attackCity(playerShip);
            }
        } else if (keyCode == Canvas.KEY_NUM1)
            playerShip.setAimDirection(1);
        else if (keyCode == Canvas.KEY_NUM2)
            playerShip.setAimDirection(2);
        else if (keyCode == Canvas.KEY_NUM3)
            playerShip.setAimDirection(3);
        else if (keyCode == Canvas.KEY_NUM4)
            playerShip.setAimDirection(0);
        else if (keyCode == Canvas.KEY_NUM6)
            playerShip.setAimDirection(4);
        else if (keyCode == Canvas.KEY_NUM7)
            playerShip.setAimDirection(7);
        else if (keyCode == Canvas.KEY_NUM8)
            playerShip.setAimDirection(6);
        else if (keyCode == Canvas.KEY_NUM9)
            playerShip.setAimDirection(5);
    }

    private void handleCommand(int keyCode) {
        canvas.idleTicks++;
        lootAmount = 0;
        int curX = cursor.getPosX();
        int curY = cursor.getPosY();
        int dx = 0;
        int dy = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                dx -= 1;
                dy -= 1;
                break;
            case Canvas.KEY_NUM5:
                // Pressing 5 on the player ship's own tile leaves port; the return skips the
                // cursor move below.
                if (playerShip.getPosX() == curX && playerShip.getPosY() == curY) {
                    canvas.setFocus(null);
                    exitPort();
                    synchronized (lock) {
                        lock.notify();
                    }
                    return;
                }
                if (world.isEmptyTile(curX, curY)) {
                    // Up to 20 wood (cargo slot 0), limited by free hold space: 12 free gives 12.
                    // The overlay tile is cleared so the same tile cannot be looted twice. A
                    // lootAmount of -1 reports a full hold.
                    if (playerShip.getFreeCapacity() > 0) {
                        lootAmount = Math.min(20, playerShip.getFreeCapacity());
                        playerShip.cargo[0] += lootAmount;
                        MapView.overlayTiles[curX][curY] = -1;
                        MapView.dirty = true;
                    } else {
                        lootAmount = -1;
                    }
                } else {
                    if (null == canvas.notice) {
                        canvas.notice = canvas.focus.findBuildingAt(curX, curY);
                        if (null == canvas.notice) {
                            // A new building (kind -1) can be placed only on a free, non-port tile
                            // near a port the player's nation owns.
                            if (false == world.isPortTile(curX, curY)
                                    && false == world.isSolidTile(curX, curY)
                                    && playerShip.nation == canvas.focus.nation) {
                                canvas.notice = new Building(this, canvas.focus, -1, curX, curY);
                            }
                        } else {
                            switch (canvas.notice.getKind()) {
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                    // Kinds 1 to 3 and 6 belonging to another nation cannot be
                                    // opened.
                                    if (playerShip.nation != canvas.notice.owner.nation) {
                                        canvas.notice = null;
                                    }
                                    break;
                            }
                        }
                    } else if (playerShip.nation != canvas.focus.nation
                            || 0 >= playerShip.getFreeCapacity()) {
                        Building.selected = 0;
                        canvas.notice = null;
                    } else {
                        switch (canvas.notice.getKind()) {
                            case 1:
                                playerShip.cargo[1] += canvas.notice.collect();
                                break;
                            case 2:
                                playerShip.cargo[2] += canvas.notice.collect();
                                break;
                            case 3:
                                playerShip.cargo[3] += canvas.notice.collect();
                                break;
                            default:
                                Building.selected = 0;
                                canvas.notice = null;
                                break;
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM6:
                // dx is still set here, so a kind 4 notice also receives the move through
                // handleInput.
                dx += 1;
                if (canvas.notice != null) {
                    switch (canvas.notice.getKind()) {
                        case 4:
                            canvas.notice.buyRound();
                            break;
                    }
                }
                break;
            case Canvas.KEY_NUM7:
                dx -= 1;
                dy += 1;
                break;
            case Canvas.KEY_NUM8:
                dy += 1;
                break;
            case Canvas.KEY_NUM9:
                dx += 1;
                dy += 1;
                break;
            case Canvas.KEY_NUM3:
                dx += 1;
                dy -= 1;
                break;
            case Canvas.KEY_NUM2:
                dy -= 1;
                break;
            case Canvas.KEY_NUM4:
                dx -= 1;
                break;
        }
        if (null == canvas.notice) {
            moveCursor(dx, dy);
        } else {
            switch (canvas.notice.getKind()) {
                case 1:
                case 2:
                case 3:
                    // Moving away from a kind 1 to 3 notice closes it and moves the cursor; every
                    // other notice consumes the move itself.
                    if (0 != dx || 0 != dy) {
                        canvas.notice = null;
                        moveCursor(dx, dy);
                    }
                    break;
                default:
                    canvas.notice.handleInput(dx, dy, canvas.idleTicks);
                    break;
            }
        }
    }

    public void moveCursor(int dx, int dy) {
        int curX = cursor.getPosX();
        int curY = cursor.getPosY();
        int tx = curX + dx;
        int ty = curY + dy;
        // Off-map and blocked tiles are ignored without touching showBlocked; only a tile 4 or
        // more away from the focus port sets it.
        if (MapView.inBounds(tx, ty)) {
            if (world.isWalkable(tx, ty) || world.isPortTile(tx, ty)) {
                if (MapView.distanceTo(tx, ty, canvas.focus) < 4) {
                    cursor.setPos(tx, ty);
                    centerView();
                    canvas.showBlocked = false;
                } else {
                    canvas.showBlocked = true;
                }
            }
        }
    }

    public void salvageBooty() {
        // Booty beyond the free hold is lost: 30 booty with 10 free loads 10. Setting the timer to
        // 0 ends the booty.
        int filled = Math.min(world.bootyAmount, playerShip.getFreeCapacity());
        playerShip.cargo[world.bootyGood] += filled;
        world.bootyTimer = 0;
    }

    public void exitPort() {
        // The intro only advances here from step 1.
        if (1 == GameCanvas.introStep)
            GameCanvas.nextIntroStep();
        playerTurn = false;
        playerShip.turnBy(4);
        playerShip.setHeading(playerShip.heading);
        System.gc();
    }

    public boolean shipsCollide(Ship2 a, Ship2 b) {
        if (a.equals(b))
            return false;
        // Ships may share a port tile; anywhere else, two ships on the same animated tile collide.
        if ((((a.getAnimX() == b.getAnimX() && a.getAnimY() == b.getAnimY())
                && false == world.isPortTile(a.getAnimX(), a.getAnimY())))) {
            return true;
        }
        return false;
    }

    public synchronized void resolveCollisions() {
        int rivalCount = rivalShips.size();
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (shipsCollide(playerShip, rival)) {
                playerShip.applyDamage(50, rival);
                rival.applyDamage(50, playerShip);
                rival.setEscorting(true);
                int ourFacing = playerShip.getHeading();
                int rivalFacing = rival.getHeading();
                // The boarding step is the reverse of the ship's heading; for example, heading 1
                // gives index 5, (1, 1). Only a ship whose animated tile differs from its logical
                // one is pushed back. A ship that stayed put is not, and a single pushed ship must
                // still have health left.
                if (rival.getAnimX() == rival.getPosX() && rival.getAnimY() == rival.getPosY()) {
                    if (playerShip.getHealth() > 0) {
                        playerShip.boardDx = dirX[(ourFacing + 4) % 8];
                        playerShip.boardDy = dirY[(ourFacing + 4) % 8];
                        playerShip.board();
                    }
                } else if (playerShip.getAnimX() == playerShip.getPosX() && playerShip.getAnimY() == playerShip.getPosY()) {
                    if (rival.getHealth() > 0) {
                        rival.boardDx = dirX[(rivalFacing + 4) % 8];
                        rival.boardDy = dirY[(rivalFacing + 4) % 8];
                        rival.board();
                    }
                } else {
                    rival.boardDx = dirX[(rivalFacing + 4) % 8];
                    rival.boardDy = dirY[(rivalFacing + 4) % 8];
                    playerShip.boardDx = dirX[(ourFacing + 4) % 8];
                    playerShip.boardDy = dirY[(ourFacing + 4) % 8];
                    playerShip.board();
                    rival.board();
                }
            }
        }
    }

    /**
     * Updates pixel offsets for all ships from the difference between
     * their logical positions and their animated positions.
     * Also syncs animated positions back to logical positions.
     */
    public void updateOffsets() {
        // The logical position jumps to the new tile while the offset keeps the ship drawn at the
        // old one. Moving one tile east with tileWidth 16 gives overrideX -16, which stepMovement
        // halves to -8, -4, -2, -1, 0.
        playerShip.overrideX = (playerShip.getPosX() - playerShip.getAnimX()) * world.tileWidth;
        playerShip.overrideY = (playerShip.getPosY() - playerShip.getAnimY()) * world.tileHeight;
        // A sunk player ship keeps its old logical tile.
        if (false == playerShip.isSunk()) {
            playerShip.setPos(playerShip.getAnimX(), playerShip.getAnimY());
        }
        int rivalCount = rivalShips.size();
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            rival.overrideX = (rival.getPosX() - rival.getAnimX()) * world.tileWidth;
            rival.overrideY = (rival.getPosY() - rival.getAnimY()) * world.tileHeight;
            rival.setPos(rival.getAnimX(), rival.getAnimY());
        }
    }

    /**
     * Determines whether any ship is currently moving.
     *
     * @return true if the player or any rival ship is moving
     */
    public boolean anyShipMoving() {
        boolean moving = false;
        if (playerShip.tickBombing()) {
            moving = true;
        }
        int rivalCount = rivalShips.size();
        // There is no early exit: every rival's tickBombing runs on each call, even after one
        // returns true.
        for (int idx = 0; idx < rivalCount; idx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (rival.tickBombing()) {
                moving = true;
            }
        }
        canvas.repaint();
        return moving;
    }

    /**
     * Advances the movement simulation for all ships by one step.
     * Turns ships toward their target heading, animates position
     * interpolation between tiles, and moves boarded ships one more tile.
     *
     * @return true if any ship has not yet completed its movement
     */
    public boolean stepMovement() {
        boolean active = false;
        int desiredFacing;
        int currentFacing;
        int diff;
        desiredFacing = playerShip.heading;
        currentFacing = playerShip.getHeading();
        diff = desiredFacing - currentFacing;
        if (currentFacing != desiredFacing) {
            if (playerShip.isSunk()) {
                playerShip.turnBy(1);
            } else if ((diff < 0 && diff >= -4) || diff >= 4) {
                playerShip.turnBy(1);
            } else {
                playerShip.turnBy(-1);
            }
            active = true;
        } else {
            // Sliding starts only once the heading matches. Halving reaches 0 because Java integer
            // division truncates toward zero.
            playerShip.overrideX /= 2;
            playerShip.overrideY /= 2;
            centerView();
            if (0 != playerShip.overrideX || 0 != playerShip.overrideY) {
                active = true;
            } else {
                // After the slide, the boarding step moves the ship one extra tile and recomputes
                // the offset so that step slides too. Boarding is then cleared so the step happens
                // once.
                if (playerShip.isBoarded()) {
                    playerShip.setAnimPos(playerShip.getAnimX() + playerShip.boardDx,
                            playerShip.getAnimY() + playerShip.boardDy);
                    playerShip.overrideX = (playerShip.getPosX() - playerShip.getAnimX()) * world.tileWidth;
                    playerShip.overrideY = (playerShip.getPosY() - playerShip.getAnimY()) * world.tileHeight;
                    playerShip.setPos(playerShip.getAnimX(), playerShip.getAnimY());
                    playerShip.resetBoarding();
                    active = true;
                }
            }
        }
        int rivalsLeft = rivalShips.size();
        for (int rIdx = 0; rIdx < rivalsLeft; rIdx++) {
            Ship2 rival = (Ship2) rivalShips.elementAt(rIdx);
            // Rivals hidden at both their old and new tiles snap at once: offsets are zeroed and
            // the heading settles, so they take no animation steps.
            if (!world.isVisible(rival.getPosX(), rival.getPosY()) && !world.isVisible(rival.getAnimX(), rival.getAnimY())) {
                rival.overrideX = 0;
                rival.overrideY = 0;
                rival.heading = rival.getHeading();
            } else {
                int shDesired = rival.heading;
                int shCurrent = rival.getHeading();
                diff = shDesired - shCurrent;
                if (shDesired != shCurrent) {
                    if (rival.isSunk()) {
                        rival.turnBy(1);
                    } else if ((diff < 0 && diff >= -4) || diff >= 4) {
                        rival.turnBy(1);
                    } else {
                        rival.turnBy(-1);
                    }
                    active = true;
                } else {
                    rival.overrideX /= 2;
                    rival.overrideY /= 2;
                    if (0 != rival.overrideX || 0 != rival.overrideY) {
                        active = true;
                    } else if (rival.isBoarded()) {
                        rival.setAnimPos(rival.getAnimX() + rival.boardDx,
                                rival.getAnimY() + rival.boardDy);
                        rival.overrideX = (rival.getPosX() - rival.getAnimX()) * world.tileWidth;
                        rival.overrideY = (rival.getPosY() - rival.getAnimY()) * world.tileHeight;
                        rival.setPos(rival.getAnimX(), rival.getAnimY());
                        rival.resetBoarding();
                    }
                }
            }
        }
        canvas.repaint();
        return active;
    }

    /**
     * Checks whether the player owns every port on the map.
     *
     * @return true if player port count equals total port count
     */
    public boolean ownsAllPorts() {
        // countPorts skips undiscovered ports but ports.size() counts them, so this stays false
        // while any port is undiscovered.
        return ports.size() == countPorts(playerShip.nation);
    }

    /**
     * Generates a random integer in [0, v).
     *
     * @param v upper bound (exclusive)
     * @return random value; 0 if v == 0
     */
    public static int randomBelow(int v) {
        if (0 == v)
            return 0;
        return Math.abs(random.nextInt()) % v;
    }

    /**
     * Generates a random integer in (−v, v).
     *
     * @param v half-range upper bound (exclusive)
     * @return random value; 0 if v == 0
     */
    public static int randomSigned(int v) {
        if (0 == v)
            return 0;
        // Java's % keeps the sign of the dividend, so the result takes the sign of nextInt(); v =
        // 5 gives -4 to 4.
        return random.nextInt() % v;
    }

    /**
     * Creates a new rival ship at the given port, owned by the port's owner.
     * Ships of kind 2 start with a random load of cargo and no target.
     *
     * @param aiMode     0 for a ship the player sails, 1 for one the computer sails
     * @param role       ship role
     * @param home       port to form the ship from
     * @return newly created Ship2
     */
    public Ship2 createShip(int aiMode, int role, City home) {
        Ship2 ship;
        int type;
        ship = new Ship2(home.getPosX(), home.getPosY(), 0, aiMode, role, this, home.nation);
        type = 0;
        switch (role) {
            case 2:
                int goodIdx = randomBelow(3);
                // The good is 0 to 2, with smaller loads for later goods: a roll of 45 on good 2
                // gives 15.
                ship.cargo[goodIdx] = randomBelow(60) / ((goodIdx + 1));
                ship.setTarget(null);
                type += 3;
                break;
        }
        ship.setType(type);
        return ship;
    }

    /**
     * Spawns pirate ships, each with an escort following it, as long as
     * fewer than 8 rival ships exist.  Each pirate carries 20 units of the
     * given good toward the destination port.
     *
     * @param nation   nation index of the new ships
     * @param fromCity  origin port
     * @param targetCity destination port
     * @param cargoType good type to carry
     * @param qty       number of pirate/escort pairs to spawn
     */
    public void spawnPirates(int nation, City fromCity, City targetCity, int cargoType, int qty) {
        for (int idx = 0; idx < qty; idx++) {
            // The cap is checked before a pair is added, so the count can reach 9: with 7 rivals
            // one more pair is added.
            if (rivalShips.size() < 8) {
                Ship2 raider;
                Ship2 escort;
                raider = new Ship2(fromCity.getPosX(), fromCity.getPosY(), 0, 1, 2, this, nation);
                raider.setTarget(targetCity);
                raider.cargo[cargoType] = 20;
                rivalShips.addElement(raider);
                escort = new Ship2(fromCity.getPosX(), fromCity.getPosY(), 0, 1, 3, this, nation);
                escort.setLeader(raider);
                rivalShips.addElement(escort);
            }
        }
    }

    /**
     * Tells whether or not a saved game exists in the record store.
     *
     * @return whether saved game exists
     */
    public static boolean hasSavedGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("priv", false);
            RecordEnumeration iterator = recordStore.enumerateRecords(null, null, false);
            // On an empty store nextRecord() throws InvalidRecordIDException, a
            // RecordStoreException, so an empty store counts as no saved game.
            iterator.nextRecord();
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreException e2) {
        }
        return false;
    }

    /**
     * Serializes the entire game state (map data, game stats, player ship,
     * rival ships, cities, and cursor state) to the "priv" RMS record store.
     */
    public synchronized void saveGame() {
        try {
            RecordStore checkStore = RecordStore.openRecordStore("priv", false);
            checkStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreException e2) {
        }
        try {
            // Deleting and recreating the store leaves exactly one record, which loadGame reads as
            // the first one enumerated.
            RecordStore.deleteRecordStore("priv");
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreException e2) {
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("priv", true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // The snapshot is written under the world's lock so MapView state cannot change
            // mid-write.
            synchronized (world) {
                writeState(dataOut);
            }
            byte[] snapshot = bytesOut.toByteArray();
            recordStore.addRecord(snapshot, 0, snapshot.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e2) {
        }
    }

    /**
     * Loads the game state from the saved "priv" RMS record store, restoring
     * the map, all ships, cities, cursor state, and view alignment.
     */
    public synchronized void loadGame() {
        // loadMap rebuilds the map, ships, canvas and thread first. readState then overwrites
        // them, including the starting treasury loadMap adds. If no store exists the fresh game
        // stays, and the canvas is still shown.
        loadMap();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("priv", false);
            RecordEnumeration iterator = recordStore.enumerateRecords(null, null, false);
            byte[] snapshot = iterator.nextRecord();
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(snapshot);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            synchronized (world) {
                readState(dataIn);
            }
            afterLoad();
            centerView();
            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreException e2) {
        }
        app.display.setCurrent(canvas);
    }

    /**
     * Serializes all game state into the given output stream.
     *
     * @param out data output stream to write to
     */
    public void writeState(DataOutputStream out) {
        // The field order here must match readState exactly; a change on one side misaligns every
        // value after it.
        try {
            out.writeInt(reputation);
            out.writeInt(nextPromotion);
            out.writeInt(month);
            out.writeInt(day);
            out.writeInt(year);
            out.writeInt(cityCount);
            // Tiles are written row by row even though terrain is indexed [column][row]; readState
            // reads them in the same order.
            for (int tileRow = 0; tileRow < 24; tileRow++) {
                for (int tileCol = 0; tileCol < 48; tileCol++) {
                    out.writeByte(terrain[tileCol][tileRow]);
                }
            }
            out.writeInt(lootAmount);
            world.save(out);
            out.writeInt(turn);
            out.writeInt(difficulty);
            out.writeInt(playerIndex);
            out.writeInt(rivalShips.size());
            for (int sIdx = 0; sIdx < rivalShips.size(); sIdx++) {
                Ship2 rival = (Ship2) rivalShips.elementAt(sIdx);
                rival.save(out);
            }
            out.writeInt(ports.size());
            for (int pIdx = 0; pIdx < ports.size(); pIdx++) {
                City city = (City) ports.elementAt(pIdx);
                city.save(out);
            }
            playerShip.save(out);
            cursor.save(out);
            for (int stockIdx = 0; stockIdx < 4; stockIdx++) {
                out.writeInt(stock[stockIdx]);
            }
            out.writeBoolean(running);
            out.writeBoolean(playerTurn);
            out.writeBoolean(pirateSpawned);
            out.writeBoolean(GameCanvas.showIntro);
            out.writeInt(GameCanvas.introStep);
            out.writeInt(Ship.nextId);
        } catch (IOException ioe) {
        }
    }

    /**
     * Deserializes the full game state from the given input stream,
     * recreating all Ship2 and City objects.
     *
     * @param in data input stream to read from
     */
    public void readState(DataInputStream in) {
        try {
            reputation = in.readInt();
            nextPromotion = in.readInt();
            month = in.readInt();
            day = in.readInt();
            year = in.readInt();
            cityCount = in.readInt();
            for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 48; col++) {
                    terrain[col][row] = in.readByte();
                }
            }
            lootAmount = in.readInt();
            world.load(in);
            turn = in.readInt();
            difficulty = in.readInt();
            playerIndex = in.readInt();
            int savedRivals = in.readInt();
            // The Vector is emptied and refilled rather than replaced, because world.sprites
            // refers to this same object.
            rivalShips.removeAllElements();
            for (int r = 0; r < savedRivals; r++) {
                // These are placeholder arguments; load() replaces the state.
                Ship2 rival = new Ship2(0, 0, 0, 0, 0, this, 0);
                rival.load(in);
                rivalShips.addElement(rival);
            }
            int savedPorts = in.readInt();
            ports.removeAllElements();
            for (int p = 0; p < savedPorts; p++) {
                City city = new City(this, 0, 0, 0);
                city.load(in);
                ports.addElement(city);
            }
            playerShip.load(in);
            cursor.load(in);
            for (int g = 0; g < 4; g++) {
                stock[g] = in.readInt();
            }
            running = in.readBoolean();
            playerTurn = in.readBoolean();
            pirateSpawned = in.readBoolean();
            GameCanvas.showIntro = in.readBoolean();
            GameCanvas.introStep = in.readInt();
            Ship.nextId = in.readInt();
        } catch (IOException ioe) {
        }
    }

    /**
     * Looks up a rival ship by its UID in the rival ships vector.
     *
     * @param uid unique identifier to search for
     * @return matching Ship2, or null if not found
     */
    Ship2 findShip(int uid) {
        for (int idx = 0; idx < rivalShips.size(); ++idx) {
            Ship2 rival = (Ship2) rivalShips.elementAt(idx);
            if (uid == rival.getUid())
                return rival;
        }
        return null;
    }

    /**
     * Looks up a port by its UID in the ports vector.
     *
     * @param uid unique identifier to search for
     * @return matching City, or null if not found
     */
    City findPort(int uid) {
        for (int idx = 0; idx < ports.size(); ++idx) {
            City city = (City) ports.elementAt(idx);
            if (uid == city.getUid())
                return city;
        }
        return null;
    }

    private void afterLoad() {
    }

    /**
     * Advances the calendar by one day, pays every nation 500 for each
     * port it owns, and gives the computer nations a random chance to
     * build in one of their ports.
     */
    public void monthlyUpdate() {
        // Months are 30 days and a year is 360: day 30 of month 12 in 1612 becomes day 1 of month
        // 1 in 1613.
        day++;
        if (day > 30) {
            day = 1;
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }
        // portTaxes shows only the player's income, while every nation, the player included,
        // receives 500 per counted port below.
        int portCount = countPorts(playerShip.nation);
        int taxIncome = portCount * 500;
        canvas.portTaxes = taxIncome;
        for (int nation = 0; nation < 4; nation++) {
            addStock(nation, (500 * countPorts(nation)));
            if (null != playerShip && playerShip.nation != nation) {
                City targetPort = findTargetPort(nation);
                // A computer nation builds only if the picked port is its own, its treasury
                // exceeds Building.prices[1], and two coin flips pass. findTargetPort may return
                // an undiscovered foreign port, which is then skipped.
                if (targetPort != null && 0 == randomBelow(2)) {
                    if (stock[nation] > Building.prices[1] && targetPort.nation == nation) {
                        if (0 == randomBelow(2)) {
                            targetPort.build(targetPort.getProductionKind());
                            addStock(nation, -(targetPort.getProductionPrice()));
                            System.out.println(targetPort.name + " built new " + targetPort.getProductionKind());
                        } else {
                            targetPort.build(6);
                            addStock(nation, -Building.prices[1]);
                            System.out.println(targetPort.name + " built new Armory");
                        }
                    }
                }
            }
        }
        app.playSound("/ching2.wav", 1);
    }
}
