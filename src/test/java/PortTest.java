/*
 * Plays a fresh Spain game on Easy in its home port, Cartegena, by pressing keys on the game
 * canvas and then reading the cursor, map overlay, gold, cargo and buildings. Each test gets a new
 * game from @Before, so gold and buildings set in one test start over in the next. The enter and
 * open helpers place the cursor straight onto a tile and press 5 there. Phone.press returns only
 * once the game thread has answered and gone idle, so the asserts after each press read settled
 * state. Gold is set with Phone.setGold, which adds the difference to the player's stock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** In the home port of Spain, Cartegena: walking, building, and the buildings' menus. */
public class PortTest {
    private GameEngine game;
    private GameCanvas screen;
    private City port;

    @Before
    public void startInPort() {
        game = Phone.newGame(0, 0);
        screen = game.canvas;
        // On a fresh game the canvas focuses the home port, and every test here reads that port
        // through this field.
        port = screen.focus;
        // Building.selected is static and outlives a game, so it is reset here; a value left by an
        // earlier test would otherwise carry into this one.
        Building.selected = 0;
    }

    /** Puts the cursor on the tile and presses 5 there. */
    private void enter(int x, int y) {
        // The cursor is placed directly rather than walked there, and the press then runs whatever
        // that tile answers to 5 on the game thread.
        game.cursor.setPos(x, y);
        Phone.press(screen, Canvas.KEY_NUM5);
    }

    /** Walks onto the building, presses 5 there and checks its menu is open. */
    private Building open(Building building) {
        enter(building.getPosX(), building.getPosY());
        // Pressing 5 on a building makes it the canvas's notice, and the menu keys in later
        // presses act on that notice.
        assertSame(building, screen.notice);
        return building;
    }

    @Test
    public void walkingStopsOnWaterAndThreeTilesFromThePort() {
        assertEquals("Cartegena", port.name);
        int x = port.getPosX(), y = port.getPosY();
        Phone.press(screen, Canvas.KEY_NUM2); // water
        assertEquals(y, game.cursor.getPosY());
        // From the port, three presses of 8 reach y + 3; the fourth would reach y + 4 and is
        // refused with showBlocked set, so the limit counts tiles from the port.
        for (int i = 0; i < 3; i++) Phone.press(screen, Canvas.KEY_NUM8);
        assertEquals(y + 3, game.cursor.getPosY());
        assertFalse(screen.showBlocked);
        Phone.press(screen, Canvas.KEY_NUM8);
        assertEquals(y + 3, game.cursor.getPosY());
        assertTrue(screen.showBlocked); // "Sir: We cannot venture further!"
        // 7 would also end on y + 4 and is refused; 4 keeps the row and moves to x - 1, and a move
        // that succeeds clears showBlocked again.
        Phone.press(screen, Canvas.KEY_NUM7);
        assertEquals(y + 3, game.cursor.getPosY());
        Phone.press(screen, Canvas.KEY_NUM4);
        assertEquals(x - 1, game.cursor.getPosX());
        assertFalse(screen.showBlocked);
    }

    @Test
    public void buildMenuBuildsOnOwnEmptyLandForItsPrice() {
        int x = port.getPosX(), y = port.getPosY() + 2;
        // Overlay -1 marks the tile as empty, so pressing 5 there opens the build menu, a notice
        // of kind -1.
        MapView.overlayTiles[x][y] = -1;
        Phone.setGold(game, 999);
        enter(x, y);
        assertEquals(-1, screen.notice.getKind());
        Phone.press(screen, Canvas.KEY_NUM6); // an inn costs $1000
        // With $999, one dollar short, nothing is built and no gold is taken.
        assertNull(port.findBuildingAt(x, y));
        assertEquals(999, GameEngine.getStock(0));

        Phone.setGold(game, 1500);
        // With $1500 the inn goes up: 1500 - 1000 leaves 500, its kind 4 is written to the overlay
        // tile, the menu closes and showBuildInfo is raised.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(4, port.findBuildingAt(x, y).getKind());
        assertEquals(4, MapView.overlayTiles[x][y]);
        assertEquals(500, GameEngine.getStock(0));
        assertNull(screen.notice);
        assertTrue(screen.showBuildInfo);
    }

    @Test
    public void marketBuysAndSellsGoods() {
        open(port.findMarket()); // the market
        Phone.press(screen, Canvas.KEY_NUM8); // Rum
        // The Rum row's buy price: $1 short of it buys nothing, and the exact price buys one unit
        // and leaves $0.
        int price = port.getStat(1);
        Phone.setGold(game, price - 1);
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(0, game.playerShip.cargo[1]);

        Phone.setGold(game, price);
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, game.playerShip.cargo[1]);
        assertEquals(0, GameEngine.getStock(0));
        // Each purchase raises the port's buy price for the next one.
        assertTrue(port.getStat(1) > price);

        // Selling pays the sell price read just before, getReducedStat, which then falls; with the
        // hold empty a second sale pays nothing.
        int offer = port.getReducedStat(1);
        Phone.press(screen, Canvas.KEY_NUM4);
        assertEquals(0, game.playerShip.cargo[1]);
        assertEquals(offer, GameEngine.getStock(0));
        assertTrue(port.getReducedStat(1) < offer);
        Phone.press(screen, Canvas.KEY_NUM4); // nothing left to sell
        assertEquals(offer, GameEngine.getStock(0));
    }

    @Test
    public void innSellsThreeRoundsAtThirtyDollars() {
        open(Phone.building(port, 4)); // the inn
        Phone.setGold(game, 29);
        Phone.press(screen, Canvas.KEY_NUM6); // "and how you gonna pay?"
        assertEquals(29, GameEngine.getStock(0));
        Phone.setGold(game, 100);
        // Rounds cost $30: from $100 three of them leave $10, and the fourth press gets none.
        for (int i = 0; i < 4; i++) Phone.press(screen, Canvas.KEY_NUM6); // the fourth is refused
        assertEquals(10, GameEngine.getStock(0));
        Phone.setGold(game, 100);
        // Back at $100 another round is still refused, so the limit is three rounds and not the
        // money.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(100, GameEngine.getStock(0));
    }

    @Test
    public void armoryDeploysAndCollectsSoldiers() {
        // An armory is built so that Phone.building finds one of kind 6.
        port.build(6);
        Building armory = open(Phone.building(port, 6));
        int soldiers = armory.getStock();
        game.playerShip.setSoldiers(0);
        Phone.press(screen, Canvas.KEY_NUM4); // no one aboard to deploy
        assertEquals(soldiers, armory.getStock());
        // 6 takes one soldier from the armory aboard and 4 puts him back, so the ship's and the
        // armory's counts move in step.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, game.playerShip.getSoldiers());
        assertEquals(soldiers - 1, armory.getStock());
        Phone.press(screen, Canvas.KEY_NUM4);
        assertEquals(0, game.playerShip.getSoldiers());
        assertEquals(soldiers, armory.getStock());
    }

    @Test
    public void shipyardRepairsAndUpgradesTheShip() {
        open(Phone.building(port, 7)); // the shipyard
        // At 50 health the repair costs getRepairCost; with exactly that much gold it restores 100
        // and leaves $0.
        game.playerShip.setHealth(50);
        int cost = port.getRepairCost(game.playerShip);
        Phone.setGold(game, cost);
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(100, game.playerShip.getHealth());
        assertEquals(0, GameEngine.getStock(0));

        Phone.press(screen, Canvas.KEY_NUM8);
        Phone.press(screen, Canvas.KEY_NUM8); // Spain's second ship: the Corvette
        // One dollar short of Ship2.costs[3] keeps the starting type 0; the exact cost buys type
        // 3, renames and resizes the ship, spends all the gold and raises showUpgrade.
        Phone.setGold(game, Ship2.costs[3] - 1);
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(0, game.playerShip.type);
        Phone.setGold(game, Ship2.costs[3]);
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals("Corvette", game.playerShip.name);
        assertEquals(Ship2.capacities[3], game.playerShip.capacity);
        assertEquals(0, GameEngine.getStock(0));
        assertTrue(screen.showUpgrade);
    }

    @Test
    public void goodsComeFromHutsAndTreesUntilTheHoldIsFull() {
        // A ranch is built so its hut can be tried: 5 on it loads one unit into cargo[3].
        port.build(3);
        open(Phone.building(port, 3)); // a ranch
        Phone.press(screen, Canvas.KEY_NUM5);
        assertEquals(1, game.playerShip.cargo[3]);
        Phone.press(screen, Canvas.KEY_NUM4); // moving leaves the hut
        assertNull(screen.notice);

        int x = port.getPosX(), y = port.getPosY() + 3;
        MapView.overlayTiles[x][y] = 0; // a tree
        enter(x, y);
        // With that one unit aboard, the tree fills cargo[0] to capacity - 1, so the hold reaches
        // capacity exactly, and the tree tile is cleared to -1.
        assertEquals(game.playerShip.capacity - 1, game.playerShip.cargo[0]);
        assertEquals(-1, MapView.overlayTiles[x][y]);
        MapView.overlayTiles[x][y] = 0;
        enter(x, y);
        // A second tree with the hold full sets lootAmount to -1 and leaves the tree standing.
        assertEquals(-1, game.lootAmount); // "Cargo Full"
        assertEquals(0, MapView.overlayTiles[x][y]);
    }

    @Test
    public void fiveOnTheShipLeavesPort() {
        Phone.setSail(game);
        // Once at sea the turn passes from the player and the canvas focuses no port.
        assertFalse(game.playerTurn);
        assertNull(screen.focus);
    }
}
