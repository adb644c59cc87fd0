/*
 * Draws a full-screen menu with a logo and then, unless skipSplash is set, a splash image with
 * either a loading bar or one of three menus picked by menustate: main (0), nation (1) and
 * difficulty (2). paint counts the entries it draws into totalitems, and keyPressed uses that
 * count to bound the cursor. FIRE, the 5 key and the left soft key call activate, which routes by
 * menustate: the main menu resumes a game, opens alerts or cycles sound, a nation choice advances
 * to the difficulty menu, and a difficulty choice starts a thread whose run method launches the
 * game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends FullCanvas implements Runnable, UiConstants {
  private int screenWidth, screenHeight;
  /**
   * A width of 10 stays in use when the cursor image fails to load, since drawMenuItem places text
   * iconWidth + 6 pixels right of the cursor.
   */
  private int iconWidth = 10, iconHeight = 0;

  public Privateers game;

  private Image splashImage, logoImage;
  private Image cursorImage = null;
  /**
   * totalitems is written only by paint, so the DOWN limit reflects the menu as last drawn.
   */
  private int selectedIndex = 0, totalitems;
  private int selectedNation = 0;
  private int selectedDifficulty = 0;

  private int loadingBar = 0;
  private int menustate = 0;

  public boolean loading;

  private GameEngine engine;

  /**
   * While true, paint returns right after the logo and "presents" text.
   */
  public static boolean skipSplash = true;

  /**
   * @param g Reference to the main midlet
   */
  public MenuScreen(Privateers g) {
    game = g;
    engine = Privateers.engine;

    screenWidth = getWidth();
    screenHeight = getHeight();

    try {
      // On an IOException cursorImage stays null and the default icon size is kept.
      cursorImage = Image.createImage("/icon1.png");
    } catch (IOException e) { }

    if (cursorImage != null) {
      iconWidth = cursorImage.getWidth();
      iconHeight = cursorImage.getHeight();
    }

    reset();
  }

  public void reset() {
    showNotify();
    loading = false;
    loadingBar = 0;
  }

  /**
   * Progress adds up; drawLoading treats a total of about 50 as a full bar.
   */
  public void addLoadProgress(int progress) {
    loadingBar += progress;
    repaint();
  }

  private void drawLoading(Graphics g) {
    g.setColor(0xffffff);

    int barwidth = screenWidth - 30;

    g.drawRect(15, (screenHeight / 2), barwidth, 5);

    g.setColor(0xff0000);

    barwidth--;

    // The fill is 15 + barwidth * loadingBar / 50, capped at barwidth. At width 128, barwidth is
    // 97, so after addLoadProgress(2) the fill is 15 + 194 / 50 = 18 pixels, and the cap is
    // reached from a total of 43.
    g.fillRect(16, (screenHeight / 2) + 1, Math.min(barwidth,
        (15 + (((barwidth) * loadingBar) / 50))), 4);

    g.drawString("Loading...", 15, (screenHeight / 2) + 8, Graphics.LEFT | Graphics.TOP);
  }

  public void paint(Graphics g) {
    g.setColor(0x574027);
    g.fillRect(0,0,getWidth(),getHeight());

    g.setFont(largeBoldFont);

    // The images load on the first paint that is not loading, so after releaseSplash clears
    // splashImage, a later paint with loading false loads them again.
    if (null == splashImage && !loading) {
      try {
        logoImage = Image.createImage("/vlmlogo.png");
        splashImage = Image.createImage("/splash3.png");

      } catch (IOException e) { }
    }

    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 - 5,
            Graphics.HCENTER | Graphics.TOP);

    g.setColor(0xffffff);
    g.drawString("presents", getWidth() / 2, getHeight() / 2 + largeBoldFont.getHeight() + 2,
            Graphics.HCENTER | Graphics.TOP);

    if (skipSplash) return;

    System.out.println("menu.paint() - pre splash");

    // Splash image should always be drawn (loading or done).
    if (null != splashImage) {
      g.drawImage(splashImage, getWidth() >> 1, 0,
              Graphics.HCENTER | Graphics.TOP);
    }

    System.out.println("menu.paint() - post splash");

    // If loading, draw the load bar.
    if (loading) {
      drawLoading(g);
      return;
    }

    // Each item is compared before idx is incremented, so item n is highlighted when selectedIndex
    // equals n.
    int idx = 0;
    int linespacing = largeBoldFont.getBaselinePosition() + 3;

    // drawMenuItem always draws at y 110, so each translate by linespacing pushes the next row
    // down one line.
    g.translate((getWidth() / 2) -
         (splashImage.getWidth() / 2) - 7, 7);

    // Draw the menu.
    switch (this.menustate) {
      case 1: // Draw nation menu.
        drawMenuItem(g, "Spain", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "England", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "Holland", (selectedIndex == idx++));
        g.translate(0, linespacing);

        g.setColor(0xffffff);
        g.drawString("Choose Nation", 15, 110 +
          linespacing, Graphics.LEFT | Graphics.TOP);
        break;

      case 2: // Draw difficulty menu.
        drawMenuItem(g, "Easy", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "Normal", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "Hard", (selectedIndex == idx++));
        g.translate(0, linespacing);

        g.setColor(0xffffff);
        g.drawString("Difficulty", 15, 110 +
            linespacing, Graphics.LEFT | Graphics.TOP);
        break;

      default: // Draw the main menu.
        // Listing "Resume Game" only when a save exists shifts every later index by one, and
        // handleMainMenu undoes that shift.
        if (GameEngine.hasSavedGame()) {
          drawMenuItem(g, "Resume Game", (selectedIndex == idx++));
          g.translate(0, linespacing);
        }

        drawMenuItem(g, "New Game", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "About", (selectedIndex == idx++));
        g.translate(0, linespacing);

        drawMenuItem(g, "High Score", (selectedIndex == idx++));
        g.translate(0, linespacing);

        String snd;
        switch (Privateers.soundMode) {
          case 0:
            snd = "Music";
            break;

          case 1:
            snd = "Effects";
            break;

          case 2:
            snd = "Off";
            break;

          default:
            snd = "";
            break;
        }

        drawMenuItem(g, "Sound: " + snd, (selectedIndex == idx++));
        g.translate(0, linespacing);
        break;
    }

    this.totalitems = idx;

    // Moves the origin back to the screen corner so the soft key labels ignore the menu offset.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setFont(largePlainFont);
    g.setColor(0xffffff);
    g.drawString("select", 5, getHeight() - 15, Graphics.LEFT | Graphics.TOP);
    g.drawString("exit", getWidth() - 25, getHeight() - 15, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The text is drawn twice, first in a darker colour one pixel down and right as a shadow.
   */
  private void drawMenuItem(Graphics g, String str, boolean selected) {
    g.setColor(0x000000);
    if (selected) {
      g.setColor(0xffffff);
      g.drawImage(cursorImage, 15, 110,
                  Graphics.LEFT | Graphics.TOP);
    }

    int ix = 15 + iconWidth + 6;
    int iy = 110;

    g.setColor(0x605e46);
    g.drawString(str, ix + 1, iy + 1, Graphics.LEFT | Graphics.TOP);

    g.setColor(selected ? 0xfefed6 : 0xc7d29b);
    g.drawString(str, ix, iy, Graphics.LEFT | Graphics.TOP);
  }

  public void keyRepeated(int key) {
    // Held keys repeat the press, so the cursor keeps scrolling.
    keyPressed(key);
  }

  public void keyPressed(int key) {
    // The 2, 5 and 8 keys override the game action, so they act as up, select and down on any
    // keypad mapping.
    int k = getGameAction(key);
    game.playClick();

    switch (key) {
      case Canvas.KEY_NUM2: // Up arrow
        k = Canvas.UP;
        break;

      case Canvas.KEY_NUM5: // Select
        k = Canvas.FIRE;
        break;

      case Canvas.KEY_NUM8: // Down arrow
        k = Canvas.DOWN;
        break;
    }

    switch (k) {
      case Canvas.UP:
        if (selectedIndex > 0)
          selectedIndex--;
        break;

      case Canvas.DOWN:
        if (selectedIndex < (totalitems - 1))
          selectedIndex++;
        break;

      case Canvas.FIRE:
        activate(selectedIndex);
        break;
    }

    // Soft keys are checked against the raw key code, apart from the game action switch above.
    if (key == KEY_SOFTKEY2) { // Right soft
      // Drop the engine reference.
      if (engine != null) {
        engine = null;
      }

      // Exit the game.
      game.destroyApp(true);

    } else if (key == KEY_SOFTKEY1) { // Left soft
      activate(selectedIndex);
    }

    repaint();
  }

  public void handleMainMenu(int s) {
    // Without a saved game there is no "Resume Game" entry.
    if (!GameEngine.hasSavedGame()) {
      // Example: with no save, picking row 0 ("New Game") becomes 1 and opens the nation menu.
      s++;
    }

    if (s == 0) { // Resume game.
      releaseSplash();
      game.continueGame();

    } else if (s == 1) { // Choose nation.
      menustate = 1;

    } else if (s == 2) { // About.
      Alert alert = new Alert("about",
        "Privateers\nA Northwind Studio game\n" +
        "www.studio.example\n" +
        "Version 1.0\n" +
        "Copyright 2003\n" +
        "Team: Alex Doe, Sam Roe, Pat Poe",
        null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      game.display.setCurrent(alert);

    } else if (s == 3) { // High score.
      String msg = "Reputation: " + game.readHighScore();

      Alert alert = new Alert("High Score", msg,
        null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      game.display.setCurrent(alert);

    } else if (s == 4) {
      // The new mode shows up as the Sound label on the next paint.
      Privateers.cycleSoundMode();
    }
  }

  public void selectNation(int s) {
    selectedNation = s;
    // The next FIRE in state 2 goes to startGame with the difficulty row.
    menustate = 2;
  }

  public void startGame(int s) {
    // The flag blocks a second launch from repeated presses while one is already running.
    if (loading) return; // the game is already being launched
    loading = true;
    selectedDifficulty = s;
    // Launching on its own thread lets the key handler return so the loading bar can repaint.
    new Thread(this).start();
  }

  public void activate(int s) {
    switch (menustate) {
      case 0:
        handleMainMenu(s);
        break;

      case 1:
        selectNation(s);
        break;

      case 2:
        startGame(s);
        break;
    }
  }

  /**
   * Release the splash screen images.
   */
  public void releaseSplash() {
    splashImage = null;
    // Dropping the only field reference lets the garbage collector reclaim the splash image before
    // the game loads.
    System.gc();
  }

  public void run() {
    try {
      releaseSplash();

      // Two units give the bar a visible start before launchGame runs.
      addLoadProgress(2);

      game.launchGame(selectedNation, selectedDifficulty);

    } catch (Exception ex) {
      // Clearing loading lets paint show the menu again, and the alert returns to this screen when
      // it is dismissed.
      loading = false;
      game.display.setCurrent(new Alert("Error", "The game could not start", null, AlertType.ERROR), this);
    }
  }
}
