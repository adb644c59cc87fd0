import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and the game menu, and the host starting, pausing and closing the MIDlet. */
public class MenuTest {
    /** @return the index of a main menu entry counted without "Resume Game" */
    private static int entry(int index) {
        // When a saved game exists, "Resume Game" comes first and shifts every other main menu
        // entry down by one.
        return GameEngine.hasSavedGame() ? index + 1 : index;
    }

    /**
     * Waits, up to the ten seconds Phone.await allows, for an Alert to become the current screen.
     */
    private static Alert alert() {
        Privateers app = Phone.app();
        assertTrue(Phone.await(() -> app.display.getCurrent() instanceof Alert));
        return (Alert) app.display.getCurrent();
    }

    @Test
    public void newGameStartsForTheChosenNationWithTheGoldOfItsDifficulty() {
        MenuScreen menu = Phone.menu();
        Phone.choose(menu, entry(0));
        Phone.choose(menu, 2); // Holland
        Phone.choose(menu, 1); // Normal
        GameEngine game = Phone.shownGame();
        assertEquals(2, game.playerIndex);
        assertEquals(2, game.playerShip.nation);
        assertEquals("Bahama", game.canvas.focus.name);
        // The player's ship starts on the home port's column.
        assertEquals(game.canvas.focus.getPosX(), game.playerShip.getPosX());
        // Normal starts with $5000, and finding the home port pays its $1000
        assertEquals(6000, GameEngine.getStock(2));
    }

    @Test
    public void selectPressedTwiceOnTheDifficultyMenuStartsOneGame() throws Exception {
        MenuScreen menu = Phone.menu();
        Phone.choose(menu, entry(0));
        Phone.choose(menu, 0); // Spain
        Phone.tap(menu, Canvas.KEY_NUM5); // Easy
        // The second select arrives while the first launch is still loading.
        Phone.tap(menu, Canvas.KEY_NUM5);
        Phone.shownGame();
        // The launch threads must end before the bar is read, or its count may still be rising.
        assertTrue(Phone.await(() -> Phone.threadsRunning("MenuScreen").isEmpty()));
        // one launch fills the loading bar once: 2 as it starts, 1 for each of the map's 24 rows read and shaped
        Field bar = MenuScreen.class.getDeclaredField("loadingBar");
        // loadingBar is private, so reflection reads it.
        bar.setAccessible(true);
        // 2 at the start plus 24 rows times one read and one shaping: 2 + 48 = 50.
        assertEquals(50, bar.getInt(menu));
    }

    @Test
    public void aSecondNewGameStartsAfreshAfterTheFirstIsLeft() {
        GameEngine first = Phone.newGame(1, 2); // England, Hard
        // This gold goes to Spain's index 0, the nation of the next game, so the reset below shows
        // it is not carried over.
        first.addStock(0, 4000);
        // The date is moved too, and it must come back to 1/1/1612.
        GameEngine.month = 5;
        GameEngine.day = 9;
        MenuScreen menu = Phone.leaveGame(first);
        Phone.choose(menu, entry(0));
        Phone.choose(menu, 0); // Spain
        Phone.choose(menu, 0); // Easy
        Phone.shownGame();
        // Easy's starting gold plus the $1000 for finding the home port.
        assertEquals(11000, GameEngine.getStock(0));
        assertEquals("1/1/1612", GameEngine.day + "/" + GameEngine.month + "/" + GameEngine.year);
        assertTrue(GameCanvas.showIntro); // the Letter of Marque
        assertEquals(0, GameCanvas.introStep);
    }

    @Test
    public void aboutAndHighScoreShowTheirAlerts() {
        GameEngine game = Phone.newGame(0, 0);
        // The score is 777 above the stored best, so leaving the game must store it as the new
        // high score.
        int best = game.app.readHighScore() + 777;
        game.reputation = best;
        Phone.choose(Phone.leaveGame(game), entry(2));
        assertEquals("Reputation: " + best, alert().getString());
        MenuScreen menu = Phone.menu();
        Phone.choose(menu, entry(1));
        assertEquals("about", alert().getTitle());
    }

    @Test
    public void soundCyclesMusicEffectsOffAndIsReadBack() {
        MenuScreen menu = Phone.menu();
        // The cycle runs 0 → 1 → 2 → 0.
        Privateers.soundMode = 0;
        int[] cycle = {1, 2, 0};
        for (int mode : cycle) {
            Phone.choose(menu, entry(3));
            assertEquals(mode, Privateers.soundMode);
        }
        // A fourth choice leaves mode 1.
        Phone.choose(menu, entry(3));
        // The field is cleared, so the 1 seen after restarting can only have been read back from
        // storage.
        Privateers.soundMode = 0;
        Phone.tap(menu, Phone.RIGHT_SOFT); // Exit, then the host starts a new Privateers
        Phone.app();
        assertEquals(1, Privateers.soundMode);
    }

    @Test
    public void gameMenuSavesLoadsAndLeavesAndTheMainMenuResumes() throws Exception {
        GameEngine game = Phone.newGame(0, 0);
        Phone.setGold(game, 4321);
        // LEFT_SOFT opens the game menu, whose keys the screen answers without the game thread.
        Phone.press(game.canvas, Phone.LEFT_SOFT);
        Phone.tap(game.canvas, Canvas.KEY_NUM2); // Save Game
        assertTrue(GameEngine.hasSavedGame());

        // The gold is changed after saving, so the load has to restore $4321.
        Phone.setGold(game, 10);
        Phone.press(game.canvas, Phone.LEFT_SOFT); // closes "Game Saved"
        Phone.press(game.canvas, Phone.LEFT_SOFT);
        Phone.tap(game.canvas, Canvas.KEY_NUM1); // Load Game
        assertEquals(4321, GameEngine.getStock(0));
        // Loading may show another screen first, so this waits for the game screen.
        assertTrue(Phone.await(() -> game.canvas == Phone.app().display.getCurrent()));
        Phone.press(game.canvas, Canvas.KEY_STAR); // the minimap slides in, with land at the top left
        // Several paints let the sliding minimap reach its place before a pixel is read.
        for (int i = 0; i < 8; i++) ScreensTest.paint(game.canvas, 0, 0);
        assertEquals(0xccfd39, ScreensTest.paint(game.canvas, 20, 0));
        Phone.press(game.canvas, Canvas.KEY_STAR);

        // The gold is changed again, and Resume still gives $4321: leaving does not overwrite the
        // save.
        Phone.setGold(game, 10);
        MenuScreen left = Phone.leaveGame(game); // from the loaded game's screen
        assertNull(Privateers.engine);
        Phone.choose(left, 0); // Resume Game
        Phone.shownGame();
        assertEquals(4321, GameEngine.getStock(0));
        assertEquals(0, Privateers.engine.playerIndex);

        // without a saved game the first entry is New Game
        RecordStore.deleteRecordStore("priv");
        MenuScreen menu = Phone.menu();
        Phone.choose(menu, 0);
        Phone.choose(menu, 2); // Holland
        Phone.choose(menu, 0);
        assertEquals(2, Phone.shownGame().playerIndex); // shown: the launch has ended before the next test leaves it
    }

    @Test
    public void exitEndsTheMIDlet() {
        MenuScreen menu = Phone.menu();
        Phone.tap(menu, Phone.RIGHT_SOFT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Privateers);
    }

    @Test
    public void theHostPausesResumesAndClosesAGame() throws Exception {
        GameEngine game = Phone.newGame(0, 0);
        Privateers app = Phone.app();
        // Pausing stops the game loop and starting resumes it; the key pressed next shows input
        // still reaches the game.
        app.pauseApp();
        assertFalse(game.running);
        app.startApp();
        assertTrue(game.running);
        int y = game.cursor.getPosY();
        Phone.press(game.canvas, Canvas.KEY_NUM8);
        assertEquals(y + 1, game.cursor.getPosY());

        try {
            // The store may not exist yet. It is deleted so that the Resume below can only come
            // from what destroyApp writes.
            RecordStore.deleteRecordStore("priv");
        } catch (Exception none) { }
        Phone.setGold(game, 2468);
        app.destroyApp(true);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Privateers);
        MenuScreen menu = Phone.menu();
        Phone.choose(menu, 0); // Resume Game
        assertTrue(Phone.await(() -> null != Privateers.engine && 2468 == GameEngine.getStock(0)));
    }
}
