/*
 * Checks the rules that the keyed tests rest on by calling GameEngine, City and Ship2 directly on
 * a fresh Spain game on Easy, made before each test. Amount formatting, relations, prices, ship
 * types and steering are checked against known numbers. The map checks read fixed tiles and port
 * indices of the map the game loads. The last test writes a ship and a port to one byte stream and
 * reads them back into new objects.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on the map that ships with the game. */
public class RulesTest {
    private GameEngine game;

    @Before
    public void startGame() {
        game = Phone.newGame(0, 0);
    }

    @Test
    public void amountsShowThousandsAndMillionsWithOneDecimal() {
        assertEquals("999", GameEngine.formatAmount(999));
        // Below 1000 an amount is plain; above, one decimal is cut rather than rounded, so 1050
        // gives 1.0K and 1,250,000 gives 1.2M; at 12,345 and 25,000,000 the decimal is dropped,
        // giving 12K and 25M.
        assertEquals("1.0K", GameEngine.formatAmount(1050));
        assertEquals("5.5K", GameEngine.formatAmount(5500));
        assertEquals("12K", GameEngine.formatAmount(12345));
        assertEquals("1.2M", GameEngine.formatAmount(1250000));
        assertEquals("25M", GameEngine.formatAmount(25000000));
    }

    @Test
    public void relationsAreMutualAndCoolDownOneStepEveryHundredAndTwoTurns() {
        // Set from 0 to 1 and read from 1 to 0, so the relation is mutual; level 2 reads Enemy.
        City.setRelation(0, 1, 2);
        assertEquals("Enemy", City.describeRelation(1, 0));
        // 101 decays leave level 2 and the 102nd lowers it to 1, Cautious; -1 reads Friendly.
        for (int i = 0; i < 101; i++) City.decayRelations();
        assertEquals(2, City.getRelation(0, 1));
        City.decayRelations();
        assertEquals("Cautious", City.describeRelation(0, 1));
        City.setRelation(0, 1, -1);
        assertEquals("Friendly", City.describeRelation(0, 1));

        City.setRelation(0, 3, 2); // pirates stay enemies
        // Even 300 decays leave nation 3's relation at 2.
        for (int i = 0; i < 300; i++) City.decayRelations();
        assertEquals(2, City.getRelation(3, 0));
    }

    @Test
    public void pricesRiseWhenBoughtFallWhenSoldAndDropWithLocalProduction() {
        City port = game.canvas.focus; // Spanish: wood at 104, rum at 200
        // Buying rum raises its price from 200 to 201 and its sell price sits 10 below at 191;
        // selling then takes it to 199.
        port.boostStat(1);
        assertEquals(201, port.getStat(1));
        assertEquals(191, port.getReducedStat(1));
        port.reduceStat(1);
        assertEquals(199, port.getStat(1));
        // Selling wood at 104: 104 × 190 / 200 is 98 in integer division, plus 1 gives 99, and its
        // sell price sits 4 below at 95.
        port.reduceStat(0);
        assertEquals(104 * 190 / 200 + 1, port.getStat(0));
        assertEquals(port.getStat(0) - 4, port.getReducedStat(0));
        port.build(1); // a distillery
        // Local production of rum drops its price from 199 to 180.
        assertEquals(180, port.getStat(1));
    }

    @Test
    public void shipTypesFollowNationAndTier() {
        // Rows are nations and columns tiers: tier 0 is type 0 for all four nations, and nation
        // 3's tier 1 is still type 0.
        int[][] tiers = {{0, 3, 6}, {0, 2, 5}, {0, 1, 4}, {0, 0, 3}};
        for (int nation = 0; nation < 4; nation++)
            for (int tier = 0; tier < 3; tier++)
                assertEquals(tiers[nation][tier], Ship2.getShipType(tier, nation));

        Ship2 player = game.playerShip; // on Easy the player's ship takes half damage
        // Type 5 sets name, capacity and firepower from the type's tables; the same type gives the
        // player 64 armor and a rival 32.
        player.setType(5);
        assertEquals("Frigate", player.name);
        assertEquals(100, player.capacity);
        assertEquals(70, player.getFirepower());
        assertEquals(64, player.armor);
        Ship2 rival = (Ship2) game.getRivalShips().elementAt(0);
        rival.setType(5);
        assertEquals(32, rival.armor);
    }

    @Test
    public void aShipFindsAPortWhenNoRandomPickSuitsIt() {
        Ship2 ship = (Ship2) game.getRivalShips().elementAt(0);
        // With every port the player's and the rival's nation at war with him, setTarget runs 30
        // times so that its random picks and its fallback are all likely tried, and each call must
        // still give a target.
        for (int i = 0; i < game.ports.size(); i++) ((City) game.ports.elementAt(i)).capture(false, game.playerShip);
        City.setRelation(ship.nation, game.playerShip.nation, 2); // every port is the enemy's, none undiscovered
        for (int i = 0; i < 30; i++) { // a third of the picks try five random ports
            ship.target = null;
            ship.setTarget(null);
            assertNotNull(ship.target);
        }
    }

    @Test
    public void shipsSteerOnlyIntoWaterAndFriendlyPortsWithinTheirTurn() {
        Ship2 ship = game.playerShip;
        ship.setPos(25, 18); // the coast lies south
        ship.heading = 4;
        assertTrue(ship.canSteer(4, 4, true));
        assertTrue(ship.canSteer(4, 2, true)); // a Sloop turns two steps
        // Heading 1 is three steps from 4, one more than the Sloop turns.
        assertFalse(ship.canSteer(4, 1, true));
        assertFalse(ship.canSteer(4, 6, true)); // land
        ship.setPos(22, 18); // docked in Cartegena any heading will do
        // On Cartegena's own tile even heading 0, four steps from 4, is accepted.
        assertTrue(ship.canSteer(4, 0, true));

        City bahama = (City) game.ports.elementAt(3);
        // From (20,4) heading 4 is allowed while Spain and Holland are not at war and refused once
        // relation 0 to 2 is 2; the tile it is decided by holds Bahama, as findPortAt confirms.
        ship.setPos(20, 4);
        assertTrue(ship.canSteer(4, 4, true));
        City.setRelation(0, 2, 2);
        assertFalse(ship.canSteer(4, 4, true));
        assertSame(bahama, game.world.findPortAt(21, 4));
    }

    @Test
    public void theMapLoadsTwentyPortsAndShapesTheLand() {
        assertEquals(20, game.ports.size());
        // Indices 17 and 1 pin the port order that the map gives.
        City cartegena = (City) game.ports.elementAt(17);
        assertEquals("Cartegena", cartegena.name);
        assertEquals(22, cartegena.getPosX());
        assertEquals(18, cartegena.getPosY());
        assertEquals(3, ((City) game.ports.elementAt(1)).nation);

        int[][] shapes = { // column, row, shape
            {0, 0, 8}, {30, 0, 4}, {22, 3, 2}, {20, 15, 9}, {24, 3, 3}, {12, 8, 10}, {30, 7, 12}, {17, 5, 4}, {15, 5, 5}, {15, 3, 7}, {21, 1, 6},
            {21, 3, 0}, {22, 18, 0}};
        // Each listed tile has the shape value the loader gives it; the port tile itself is shape
        // 0 and not walkable, while the tile below it is.
        for (int[] tile : shapes) assertEquals(tile[2], game.terrain[tile[0]][tile[1]]);
        assertTrue(game.world.isWalkable(22, 19));
        assertFalse(game.world.isWalkable(22, 18));
        assertTrue(game.world.isPortTile(22, 18)); // the home port is known from the start
        assertFalse(game.world.isPortTile(29, 19));
    }

    @Test
    public void shipsAndPortsSurviveASaveAndLoad() throws Exception {
        Ship2 ship = game.playerShip;
        ship.setType(3);
        ship.cargo[2] = 7;
        ship.setSoldiers(4);
        ship.setPos(25, 15);
        City port = game.canvas.focus;
        port.build(6);
        port.boostStat(2);

        // Ship and port share one stream and load in the order they were saved, so each load must
        // read exactly the bytes its save wrote or the port's fields would shift.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ship.save(out);
        port.save(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Ship2 ship2 = new Ship2(0, 0, 0, 0, 0, game, 1);
        ship2.load(in);
        City port2 = new City(game, 0, 0, 0);
        port2.load(in);

        // The name follows from the loaded type 3; the port keeps its building count with the
        // armory, its soldiers, its boosted stat 2, its home flag and its name.
        assertEquals("Corvette", ship2.name);
        assertEquals(3, ship2.type);
        assertEquals(7, ship2.cargo[2]);
        assertEquals(4, ship2.getSoldiers());
        assertEquals(25, ship2.getPosX());
        assertEquals(0, ship2.nation);
        assertEquals(ship.getUid(), ship2.getUid());
        assertEquals(port.buildings.size(), port2.buildings.size());
        assertEquals(port.getSoldiers(), port2.getSoldiers());
        assertEquals(port.getStat(2), port2.getStat(2));
        assertTrue(port2.isHome());
        assertEquals("Cartegena", port2.name);
    }
}
