import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs Privateers in MicroEmulator's headless launcher, in this JVM, and presses its keys. */
final class Phone {
    /**
     * The key codes this host reports for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** @return the running MIDlet, started as the host starts it if it is not running */
    static Privateers app() {
        // The first call starts the emulator. Later calls restart the MIDlet in the same emulator,
        // so saved games carry over between tests.
        if (null == MIDletBridge.getMicroEmulator())
            Headless.main(new String[] {"--usesystemclassloader", "Privateers"});
        else if (!(MIDletBridge.getCurrentMIDlet() instanceof Privateers))
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // keeps the record stores
        Privateers app = (Privateers) MIDletBridge.getCurrentMIDlet();
        assertTrue(await(() -> null != app.display && null != app.display.getCurrent()));
        return app;
    }

    /** @return the main menu, leaving the game in progress */
    static MenuScreen menu() {
        Privateers app = app();
        // With a game in progress it is left through returnToMenu; otherwise the menu is shown
        // directly.
        if (null != Privateers.engine) app.returnToMenu();
        else app.showMenu();
        // the threads of games left still wait for a key: let them end
        assertTrue(await(() -> {
            // Game threads that have ended their game still wait on the lock. The notify is
            // repeated on every poll, because a thread may begin waiting after an earlier notify.
            synchronized (GameEngine.lock) {
                GameEngine.lock.notifyAll();
            }
            return threadsRunning("GameEngine").isEmpty();
        }));
        return painted(app);
    }

    /**
     * @return the menu, once shown and painted: a menu just shown may have no paint scheduled yet.
     * Painting counts its entries and, like its keys, reads the record store, which the host's
     * record store does not allow from two threads at once.
     */
    private static MenuScreen painted(Privateers app) {
        assertTrue(await(() -> app.display.getCurrent() == app.menu));
        app.menu.repaint();
        app.menu.serviceRepaints();
        return app.menu;
    }

    /** Presses a key on the menu and lets it paint, as the phone does before the next key. */
    static void tap(MenuScreen menu, int key) {
        menu.keyPressed(key);
        if (RIGHT_SOFT != key) menu.serviceRepaints(); // Exit ends the MIDlet, and its painting
    }

    /** Presses a key that the game screen answers by itself. */
    static void tap(GameCanvas screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /** Moves the menu's cursor to the entry and selects it. */
    static void choose(MenuScreen menu, int entry) {
        // Five presses of 2 bring the cursor up to the first entry, so the entry is counted from
        // the top.
        for (int i = 0; i < 5; i++) tap(menu, Canvas.KEY_NUM2);
        for (int i = 0; i < entry; i++) tap(menu, Canvas.KEY_NUM8);
        tap(menu, Canvas.KEY_NUM5);
    }

    /** Starts a new game from the main menu and closes its Letter of Marque. */
    static GameEngine newGame(int nation, int difficulty) {
        MenuScreen menu = menu();
        // New Game moves to the second entry when a save exists.
        choose(menu, GameEngine.hasSavedGame() ? 1 : 0);
        choose(menu, nation);
        choose(menu, difficulty);
        GameEngine game = shownGame();
        while (GameCanvas.showIntro) tap(game.canvas, Canvas.KEY_NUM5);
        // Returns only once the game thread waits for a key, so the caller's next press is not
        // lost.
        awaitIdle();
        return game;
    }

    /** @return the game, once its screen is shown */
    static GameEngine shownGame() {
        Privateers app = app();
        assertTrue(await(() -> null != Privateers.engine && app.display.getCurrent() == Privateers.engine.canvas));
        return Privateers.engine;
    }

    /** Presses a key on the game screen and waits until the game thread has answered it. */
    static void press(GameCanvas screen, int key) {
        GameEngine game = screen.game;
        // The turn is read before the key, so that a change can be seen afterwards.
        int turn = game.turn;
        screen.keyPressed(key);
        // answered: a turn has passed, or a command ran, or an animation runs; released while
        // the thread waits between frames, as the game reads its frame counter without a lock
        await(() -> game.turn != turn || (screen.idleTicks > 0 && game.animFrame != 0) || game.animFrame > 0);
        // The key is released only after it was answered, so the game cannot miss the press.
        screen.keyReleased(key);
        awaitIdle();
    }

    /** @return the main menu, after leaving the game from its game menu */
    static MenuScreen leaveGame(GameEngine game) {
        press(game.canvas, LEFT_SOFT);
        // The game menu's keys are answered by the screen itself, so tap is enough here.
        tap(game.canvas, Canvas.KEY_NUM3); // Leave Game
        return painted(app());
    }

    /** Leaves port from the ship's tile and closes the message that follows. */
    static void setSail(GameEngine game) {
        // The cursor goes onto the ship's own tile, where 5 sets sail.
        game.cursor.setPos(game.playerShip.getPosX(), game.playerShip.getPosY());
        press(game.canvas, Canvas.KEY_NUM5);
        while (GameCanvas.showIntro) tap(game.canvas, Canvas.KEY_NUM5);
    }

    static void setGold(GameEngine game, int gold) {
        // Adds the difference, so the gold ends exactly at the value asked; for example $500 held
        // and 200 asked adds −300.
        game.addStock(game.playerIndex, gold - GameEngine.getStock(game.playerIndex));
    }

    /** @return the first building of that kind in the port */
    static Building building(City port, int kind) {
        for (int i = 0; i < port.buildings.size(); i++) {
            Building b = (Building) port.buildings.elementAt(i);
            if (b.getKind() == kind) return b;
        }
        return null;
    }

    /** @return the threads running the run() of that class: GameEngine's game threads, MenuScreen's launches */
    static List<ThreadInfo> threadsRunning(String className) {
        // A thread counts when any frame of its stack is that class's run().
        return Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(className) && f.getMethodName().equals("run")))
                .collect(Collectors.toList());
    }

    /** Waits until the game threads wait for the next key. */
    static void awaitIdle() {
        assertTrue(await(() -> {
            List<ThreadInfo> threads = threadsRunning("GameEngine");
            // state and lock come from one snapshot: waiting elsewhere, as in a repaint, is not idle
            return (!threads.isEmpty() || null == Privateers.engine || !Privateers.engine.running)
                    && threads.stream().allMatch(t -> t.getThreadState() == Thread.State.WAITING
                            && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(GameEngine.lock));
        }));
    }

    static boolean await(BooleanSupplier condition) {
        // Gives up after ten seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout, so the caller's check fails.
                return false;
            }
        }
        return true;
    }

    /**
     * This gives one message for every wait that timed out.
     */
    private static void assertTrue(boolean ok) {
        if (!ok) throw new AssertionError("the phone did not answer in time");
    }
}
