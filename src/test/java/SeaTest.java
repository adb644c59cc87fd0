/*
 * Starts each test at sea: a fresh Spain game on Easy whose ship has just left Cartegena. Tests
 * place the player's ship and rivals on fixed tiles, run a rival's cooldown down until it is ready
 * to act in the coming turn, press a key that passes a turn, then check health, ports, relations,
 * gold and the canvas's flags. rival gives the first rival ship of a nation in getRivalShips, or
 * null when there is none.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** At sea for Spain, out of Cartegena: sailing, gunnery, discovery, conquest and the turns' events. */
public class SeaTest {
    private GameEngine game;
    private GameCanvas screen;

    @Before
    public void startAtSea() {
        game = Phone.newGame(0, 0);
        screen = game.canvas;
        Phone.setSail(game);
    }

    private Ship2 rival(int nation) {
        for (int i = 0; i < game.getRivalShips().size(); i++) {
            Ship2 ship = (Ship2) game.getRivalShips().elementAt(i);
            if (ship.nation == nation) return ship;
        }
        return null;
    }

    @Test
    public void sailingMovesTheShipAndTheRivals() {
        int x = game.playerShip.getPosX(), turn = game.turn;
        int[] rivals = new int[3];
        // Each position is packed as x * 100 + y, so (25, 14) becomes 2514, and one int compare
        // checks both coordinates.
        for (int i = 0; i < 3; i++) rivals[i] = rival(i + 1).getPosX() * 100 + rival(i + 1).getPosY();
        // Three presses of 6 sail to x + 3, each passing at least one turn, and at least one of
        // the three rivals must have moved.
        for (int i = 0; i < 3; i++) Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(x + 3, game.playerShip.getPosX());
        assertTrue(game.turn >= turn + 3);
        boolean moved = false;
        for (int i = 0; i < 3; i++) moved |= rivals[i] != rival(i + 1).getPosX() * 100 + rival(i + 1).getPosY();
        assertTrue(moved);
    }

    @Test
    public void broadsidesDamageAndSinkRivals() {
        game.playerShip.setPos(25, 15); // heading east: the broadsides face north and south
        Ship2 galleon = rival(1), sloop = rival(2);
        galleon.setType(6);
        galleon.setPos(25, 14);
        sloop.setPos(25, 16);
        // 5 fires the broadsides: the galleon is left at 96 health, one prize is counted,
        // reputation rises and Spain is at war with nation 1, the galleon's.
        Phone.press(screen, Canvas.KEY_NUM5);
        assertEquals(96, galleon.getHealth());
        assertEquals(1, game.playerShip.getPrizes());
        assertTrue(game.reputation > 0);
        assertEquals(2, City.getRelation(0, 1));
    }

    @Test
    public void sailingBesideAPortDiscoversItAndIntoAnOwnDockEntersIt() {
        City gibraltar = (City) game.ports.elementAt(19);
        assertEquals("Gibraltar", gibraltar.name);
        assertTrue(gibraltar.isUndiscovered());
        game.playerShip.setPos(27, 18);
        int gold = GameEngine.getStock(0);
        // From (27,18) one step with 6 passes beside Gibraltar: it is discovered for Spain, paying
        // $1000 and bringing reputation to 200.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertFalse(gibraltar.isUndiscovered());
        assertEquals(0, gibraltar.nation);
        assertEquals(gold + 1000, GameEngine.getStock(0));
        assertEquals(200, game.reputation);
        assertTrue(screen.showDiscovery);
        Phone.tap(screen, Canvas.KEY_NUM5);

        // 9 then sails into its dock; as the port is Spain's own, the player keeps the turn and
        // the canvas focuses it.
        Phone.press(screen, Canvas.KEY_NUM9);
        assertTrue(game.playerTurn);
        assertSame(gibraltar, screen.focus);
    }

    @Test
    public void firingAtAForeignPortWithSoldiersFightsForIt() {
        City bahama = City.getHomePort(2); // Holland's home port
        bahama.build(6);
        game.playerShip.setPos(21, 3); // Bahama lies on the southern broadside
        game.playerShip.setSoldiers(10);
        // With an armory defending Bahama and 10 soldiers aboard, the first volley opens the
        // battle popup, costs soldiers and the port holds.
        Phone.press(screen, Canvas.KEY_NUM5);
        assertSame(bahama, screen.popup);
        assertTrue(game.playerShip.getSoldiers() < 10);
        assertEquals(2, bahama.nation);
        // the battle banner's flag leaves the clip as it was: the status bar below still draws its frame
        assertEquals(0x664f11, ScreensTest.paint(screen, screen.getWidth() / 2, screen.getHeight() - 14));
        Phone.tap(screen, Canvas.KEY_NUM5);

        Phone.building(bahama, 6).setStock(0);
        game.playerShip.setSoldiers(5);
        // With the armory emptied, 5 soldiers take the port: it turns nation 0, becomes
        // conqueredPort and the popup closes.
        Phone.press(screen, Canvas.KEY_NUM5);
        assertEquals(0, bahama.nation);
        assertSame(bahama, screen.conqueredPort);
        assertNull(screen.popup);
    }

    @Test
    public void anEscortWithoutALeaderSailsOnAlone() {
        game.spawnPirates(1, City.getHomePort(1), City.getHomePort(1), 0, 1);
        Ship2 escort = (Ship2) game.getRivalShips().lastElement();
        escort.leader = null;
        while (!escort.isReady()) escort.tickCooldown();
        // The escort is the last ship spawned; with its leader gone and its cooldown run out, a
        // turn must switch it to role 1 without stopping the game.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, escort.role);
        assertTrue(game.running);
    }

    @Test
    public void aRivalAtWarWithSoldiersAboardMakesForOurPortAfterALoad() {
        City.setRelation(1, 0, 2);
        rival(1).setSoldiers(5);
        game.saveGame();
        game.loadGame(); // the rivals load before the ports they were sailing for
        Ship2 rival = rival(1);
        while (!rival.isReady()) rival.tickCooldown();
        // Nation 1 is at war with Spain and the rival carries soldiers; after the save, the load
        // and one turn, it makes for Cartegena.
        Phone.press(game.canvas, Canvas.KEY_NUM6);
        assertEquals("Cartegena", rival.target.name);
    }

    @Test
    public void monthsPayTaxesAndTheScoreBringsPromotion() {
        game.turn = 110;
        int gold = GameEngine.getStock(0);
        // From turn 110 the next turn pays the monthly taxes into gold and shows them in
        // portTaxes; 5 closes the notice and clears it.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(500, screen.portTaxes); // one port: Cartegena
        assertEquals(gold + 500, GameEngine.getStock(0));
        Phone.tap(screen, Canvas.KEY_NUM5);
        assertEquals(0, screen.portTaxes);

        game.reputation = game.nextPromotion;
        // Reputation exactly at nextPromotion is enough: a turn raises the rank to 1 and sets the
        // next bar at 1000.
        Phone.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, game.playerShip.rank);
        assertEquals(1000, game.nextPromotion);
    }

    @Test
    public void owningEveryPortIsVictory() {
        assertFalse(game.ownsAllPorts());
        for (int i = 0; i < game.ports.size(); i++) ((City) game.ports.elementAt(i)).capture(false, game.playerShip);
        assertTrue(game.ownsAllPorts());
        // Painting once every port is taken must run without error.
        ScreensTest.paint(screen, 0, 0);
    }

    @Test
    public void aSunkShipIsDeathAndFiveReturnsToTheMenu() {
        game.playerShip.setPos(25, 15);
        // At 1 health, with the ready pirate next to the north, one turn sinks the ship and stops
        // the game; 5 then drops the engine and the menu is shown.
        game.playerShip.setHealth(1);
        Ship2 pirate = rival(3);
        pirate.setPos(25, 14);
        pirate.heading = 0; // its broadsides face north and south
        while (!pirate.isReady()) pirate.tickCooldown();
        Phone.press(screen, Canvas.KEY_NUM6);
        assertTrue(game.playerShip.isSunk());
        assertFalse(game.running);
        ScreensTest.paint(screen, 0, 0);
        Phone.tap(screen, Canvas.KEY_NUM5);
        assertNull(Privateers.engine);
        assertTrue(Phone.await(() -> Phone.app().display.getCurrent() instanceof MenuScreen));
    }
}
