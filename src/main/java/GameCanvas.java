/*
 * Draws the map view and stacks the game's modal panels on top of it. It also turns key presses
 * into panel dismissals, menu actions or input for the game thread. paint resets the translation
 * and clip and scrolls the map by cursorX and cursorY. It then draws the minimap, the status bar
 * and a chain of overlays in which each blocking panel sets needSleep to skip the ones after it.
 * keyPressed checks the same panels in a fixed order, and key 5 closes the first one showing;
 * other keys become pendingKey and notify GameEngine.lock. The panel helpers leave the graphics
 * translated to the panel origin, so the bitmap-font text calls that follow land inside the panel.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas so paint owns the whole screen, and the soft keys reach keyPressed as
 * KEY_SOFTKEY1 and KEY_SOFTKEY2 codes.
 */
public class GameCanvas extends FullCanvas {
    /** names of the goods types */
    public static String[] goodsNames = { "Wood", "Rum", "Slaves", "Horses" };
    /** map view to display on screen */
    public MapView worldMap;
    /** the game in progress */
    public GameEngine game;
    /**
     * Holds the key code of the current press, or -1 once the key is released. keyPressed sets it
     * before notifying GameEngine.lock. It is volatile so a write made on the UI thread is visible
     * to other threads.
     */
    public volatile int pendingKey = -1;
    /**
     * Reset to zero by every key press and every key release.
     */
    public volatile int idleTicks = 0;

    /**
     * Painted over the map whenever it is non-null; setFocus(null) clears it.
     */
    public Building notice;
    /**
     * While non-null, its battle banner is drawn and blocks later overlays, and keyPressed
     * swallows every key until 5 clears it.
     */
    public City popup;

    /** port to be shown as discovered */
    public City newPort;
    /** port to be shown as conquered */
    public City conqueredPort;
    /**
     * The discovery panel for newPort is shown only when this equals game.playerShip.
     */
    public Ship2 currentIsland;
    /**
     * When non-null, drawConquered shows who took conqueredPort. keyPressed clears both fields
     * together when 5 is pressed.
     */
    public Ship2 conqueror;
    /**
     * A positive value shows the tax panel. Any nonzero value makes keyPressed swallow every key
     * until 5 resets it to 0.
     */
    public int portTaxes = 0;
    /** port menu entries */
    private String[] portMenuItems = { "Buy", "Sell", "Shipyard" };

    /** title to be shown in awards */
    private String titleText;
    /** message to be shown in awards */
    private String messageText;

    /** working storage for restoring state */
    private String savedTitle;
    /** working storage for restoring state */
    private String savedMessage;

    /** small bold font for foreground text */
    public static final Font boldFont = Font.getFont (
            Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    /** small plain font for background text */
    public static final Font plainFont = Font.getFont (
            Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * Screen size is captured once in the constructor and shared statically with the static
     * drawing helpers. contentWidth is the standard panel width; because panels are centred at
     * (screenWidth - w) / 2, it leaves a 7-pixel margin on each side.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int contentWidth;

    /** bitmap font used by drawText */
    private static Image fontImage;
    /**
     * Starts as glyph widths and is rewritten in place by the static initializer into each glyph's
     * starting x within fontImage. The trailing 0 becomes the total width, so charWidth can read
     * index + 1 even for the last glyph.
     */
    private static short charOffsets[] = {
        3, 5, 4, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5,
        7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7,
        0 };

    static {
        // The offset conversion sits inside the try, so it runs only after the font image has
        // loaded.
        try {
            fontImage = Image.createImage("/txtBig.png");
            // turn the glyph widths into offsets within the font image
            short offset = 0;
            // Running sum: widths 3, 5, 4 become offsets 0, 3, 8. Each glyph's slot width is
            // afterwards the next entry minus its own.
            for (int i = 0; i < charOffsets.length; i++) {
                short width = charOffsets[i];
                charOffsets[i] = offset;
                offset += width;
            }
        }
        catch (IOException ie) { }
    }

    /**
     * Overlay flags tested by paint. Several are public and are set from outside this class.
     */
    public boolean showDiscovery = false;
    public boolean showBooty = false;
    private boolean showTreasure = false;
    private boolean showLog = false;
    private boolean showHelp = false;
    public boolean showBuildInfo = false;
    public boolean showUpgrade = false;
    private boolean showPromotion = false;
    public boolean showBlocked = false;
    /**
     * 0 hides the game menu, 1 shows its options, 2 confirms a save and 3 confirms a load. The
     * first soft key moves 0 to 1 and any other value back to 0.
     */
    private int menuState = 0;
    private int bootyCount = 0;
    /**
     * Selects the ship log page: 0 is the intro text, 1 the status and 2 the cargo. Key 0 advances
     * it and closes the log after page 2.
     */
    private int logPage = 0;

    private int lastState = 0;
    private static int sessionCount = 0;
    private int scrollDirection = 2;
    /**
     * Static, so the intro state survives a new canvas; nextIntroStep sets it back to true.
     */
    public static boolean showIntro = true;
    /**
     * Chooses which panel drawIntro shows: 0 is the letter of marque and 1 to 3 are advisor
     * messages.
     */
    public static int introStep = 0;
    private Image helpImage;

    private Image menuImage;

    private Image skullImage;

    private Image peteImage;
    /**
     * Set to minus the minimap width when the minimap is toggled, then halved on every paint so
     * the map slides in from the left. A 96-pixel width goes -96, -48, -24, -12, -6, -3, -1, 0,
     * because integer division rounds toward zero.
     */
    private int minimapOffset;

    /**
     * Toggled by the pound key together with the player ship's visibility.
     */
    public boolean showHud = true;
    private int letterNation = 0;
    public void toggleHud() { showHud = !showHud; }

    /**
     * Loaded when the log opens and set back to null when it closes after the last page.
     */
    private Image pirateImage;
    /**
     * 96 by 48 pixels: each of the 48 by 24 map tiles gets a 2 by 2 pixel cell.
     */
    private Image minimapImage;
    private boolean showMinimap = false;

    /**
     * Constructor for canvas
     *
     * @param game application class driving the game
     * @param worldMap actual map to display
     */
    public GameCanvas(GameEngine game, MapView worldMap) {
        this.worldMap = worldMap;
        this.game = game;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // With a 128-pixel-wide screen, panels drawn at contentWidth are 114 pixels wide.
        contentWidth = screenWidth - 14;

        // The map must know the view size before paint calls scrollBy and paintBuffered.
        worldMap.setViewSize(screenWidth, screenHeight);

        // build the minimap image
        minimapImage = DirectUtils.createImage(96, 48, 0x770090FF);
        // The image was created with an ARGB background; only walkable tiles are plotted onto it
        // here, and the plot is never redrawn.
        Graphics g = minimapImage.getGraphics();
        g.setColor(0xFFCCFD39);
        // drawRect with width and height 1 covers 2 by 2 pixels, so tile (10, 5) fills pixels 20
        // to 21 across and 10 to 11 down.
        for (int x=0; x< 48; x++) {
            for (int y=0; y< 24 ; y++) {
                if (worldMap.isWalkable(x, y))
                    g.drawRect(x*2, y*2, 1, 1);
            }
        }

        // A failed load leaves the affected images null; the IOException is caught and ignored.
        if (null==peteImage) {
            try {
                helpImage = Image.createImage("/help2.png");
                skullImage = Image.createImage("/pirateskull.png");
                menuImage = Image.createImage("/menu.png");
                peteImage = Image.createImage("/pete.png");
            }
            catch (IOException ie) { }
        }
    }

    /**
     * Shown on log page 0, wrapped to the screen width less 10.
     */
    String introText = "You have arrived in the Caribbean in 1612, "
        + "searching for glory. Out here you can make a fortune or die like a dog "
        + "- the choice is yours! You will need to earn money and "
        + "respect as a trader to amass your forces. But beware - these are "
        + "Pirate infested waters. Conquer the Caribbean and you will be "
        + "known as \'Privateer\'!";

    /**
     * Builds three lines joined by newlines, which drawWrappedText treats as forced breaks. Anchor
     * 1 is Graphics.HCENTER, so each line is centred on the middle of the panel. newPort must be
     * non-null.
     */
    private void drawDiscovery(Graphics g) {
        StringBuffer text = new StringBuffer("You Discovered\n");
        text.append(newPort.name);
        text.append("\nBonus $1000");
        int panelX = contentWidth;
        drawPanel(g, panelX, 28, true, "Press 5] to continue");
        drawWrappedText(g, text.toString(), panelX>>1, 0, contentWidth, 1, false);
    }

    private boolean pendingPopup = false;
    private int startingGold = 5000;

    /**
     * Counts calls to paint.
     */
    private int frameTick = 0;

    /**
     * Vertical offset of the log page content. It is 0 or negative: up adds 10 and is capped at 0,
     * down subtracts 10.
     */
    private int logScroll = 0;

    /** true when the last key press was not a number key */
    public boolean directionalInput = false;

    /** Renders the canvas, scrolling the map by the current cursor direction */
    public synchronized void paint( Graphics g ) {
        // Once a blocking overlay is drawn this becomes true, and the overlays tested after it are
        // skipped. This fixes their priority: popup, then promotion or treasure, booty, taxes,
        // new-port discovery, conquest and death.
        boolean needSleep = false;
        frameTick++;
        // The map is drawn while holding its monitor, so another thread synchronized on worldMap
        // cannot change it mid-frame.
        synchronized (worldMap) { 
            // reset the view to the full screen
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            // cursorX and cursorY stay at -1, 0 or 1 while an arrow key is held, so the map keeps
            // scrolling every frame until keyReleased zeroes them.
            worldMap.scrollBy(cursorX, cursorY);

            // draw the map and its actors
            worldMap.paintBuffered(g);
            worldMap.paintAll(g);

            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // The two icons are drawn at the bottom corners of the screen, outside the map's clip.
        g.drawImage(helpImage, screenWidth-helpImage.getWidth()-5, screenHeight-15, g.TOP|g.LEFT);
        g.drawImage(menuImage, 3, screenHeight-menuImage.getHeight(), g.TOP|g.LEFT);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);

        // Plots visible ships, discovered ports and the cursor at twice their tile coordinates,
        // then outlines the area currently on screen.
        if(showMinimap) {
            minimapOffset /= 2;
            g.translate(minimapOffset, 0);
            g.setColor(0x88003366);
            g.fillRect(2, 2, minimapImage.getWidth()+2, minimapImage.getHeight()+2);
            // DirectGraphics draws the image with its alpha channel, using no flip or rotation
            // (manipulation 0).
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(minimapImage,0, 0, g.TOP|g.LEFT, 0);
            g.setColor(0xffff0000);
            Ship2 s;
            int max = worldMap.sprites.size();
            for (int i=0; i < max; i++) {
                // Each sprite is cast to Ship2, so worldMap.sprites must hold only Ship2 entries
                // or nulls.
                if (null != (s=(Ship2)worldMap.sprites.elementAt(i)) && s.isVisibleToPlayer())
                   g.fillRect(s.getPosX()*2, s.getPosY()*2, 2, 2);
            }
            g.setColor(0xff000000);
            max = worldMap.ports.size();
            for (int i=0; i < max; i++) {
                City c = (City) worldMap.ports.elementAt(i);
                // Undiscovered ports are left off the minimap.
                if (!c.isUndiscovered())
                    g.fillRect(c.getPosX()*2, c.getPosY()*2, 2, 2);
            }
            g.setColor(0xffffffff);
            g.fillRect(worldMap.cursor.getPosX()*2, worldMap.cursor.getPosY()*2, 3, 3);
            g.setColor(0xffffffff);
            // Converts scroll pixels to tiles and then to minimap pixels. For example, scrollX 170
            // with tileWidth 17 gives tile 10, which is minimap x 20.
            g.drawRect(worldMap.getScrollX()/worldMap.tileWidth*2,
                    worldMap.getScrollY()/worldMap.tileHeight*2,
                    MapView.viewWidth/worldMap.tileWidth*2,
                    MapView.viewHeight/worldMap.tileHeight*2);
        }

        if (!needSleep && null!=notice) {
            notice.paint(g);
        }
        if (!needSleep) {
            // A positive lootAmount shows a count panel, -1 shows the cargo-full advice, and any
            // other value shows nothing.
            if (game.lootAmount > 0) {
                int panelX = 90;
                drawPanel(g, panelX, 7, false, null);
                drawText(g, new StringBuffer().append(game.lootAmount).append(" Wood Chopped").toString(),
                        panelX>>1, 0, g.HCENTER|g.TOP, false);
            }
            else if (-1 == game.lootAmount) {
                // Places the portrait in the bottom-right corner of a 35-pixel-high panel.
                // drawImagePanel leaves the origin at the panel's top-left for the text that
                // follows.
                drawImagePanel(g, peteImage, contentWidth, 35,
                        contentWidth-peteImage.getWidth(), 35-peteImage.getHeight(), true, null);
                drawWrappedText(g, "Sir: Cargo Full.\nWe can sell it at the market.", contentWidth>>1, 0, contentWidth, 1, false);
            }
        }
        // Sets needSleep, so the banner blocks every later needSleep-gated overlay.
        if (!needSleep && null != popup) {
            needSleep = true;
            popup.drawBattleBanner(g);
        }

        // draw the player's status bar
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The translation is reset first so the info bar is laid out from the bottom edge of the
        // screen.
        game.playerShip.drawInfoBar(g, 0, screenHeight, screenWidth);

        if (!needSleep && (showPromotion || showTreasure)) {
            needSleep = true;
            // The panel width is the wider of the two text lines plus 1. Both texts must be
            // non-null here, because textWidth reads their length directly.
            int panelX = 1+Math.max(textWidth(titleText), textWidth(messageText));
            drawPanel(g, panelX, 14, true, "Press 5] to continue");
            // nextLine true moves the origin down 7 pixels after each call, so the message lands
            // below the title.
            drawText(g, titleText, panelX/2, 0, g.HCENTER|g.TOP, true);
            drawText(g, messageText, panelX/2, 0, g.HCENTER|g.TOP, true);
        }

        if (!needSleep && showBooty) {
            needSleep = true;
            int panelX = contentWidth;
            drawPanel(g, panelX, 14, true, "Press 5] to continue");
            drawText(g, "Booty Salvaged!", panelX/2, 0, g.HCENTER|g.TOP, true);
            drawText(g, new StringBuffer().append(worldMap.bootyAmount).append(" x ").append(goodsNames[worldMap.bootyGood]).toString(),
                    panelX/2, 0, g.HCENTER|g.TOP, true);
        }

        // victoryY holds the panel width and panelX its height. This block does not set needSleep.
        if (!needSleep && (game.ownsAllPorts())) {
            int victoryY = contentWidth;
            int panelX = screenHeight-5;
            drawImagePanel(g, skullImage, victoryY, panelX,
                    victoryY-skullImage.getWidth(), panelX-skullImage.getHeight(), true, null);
            drawText(g, "-- VICTORY ! --", victoryY/2, 0, g.HCENTER|g.TOP, true);
            // An empty string with nextLine true only advances 7 pixels, giving a blank line.
            drawText(g, "", victoryY/2, 0, g.HCENTER|g.TOP, true);
            // drawWrappedText leaves the origin below its last line, so the stat lines drawn after
            // it follow on underneath.
            drawWrappedText(g, "Your people and nation applaud your courageous efforts...as you merrily collect your taxes. The world bows to your domination... till next time - Privateer!", 0, 0, victoryY, g.LEFT|g.TOP, false);
            drawText(g, new StringBuffer().append("Rank: ").append(GameEngine.rankNames[game.playerShip.rank]).toString(),
                    5, 3, g.LEFT|g.TOP, true);
            drawText(g, new StringBuffer().append("Reputation: ").append(game.reputation).toString(), 5, 0, g.LEFT|g.TOP, true);
            drawText(g, new StringBuffer().append("Gold: $").append(GameEngine.getStock(game.playerShip.nation)).toString(), 5, 0, g.LEFT|g.TOP, true);
            drawText(g, new StringBuffer().append("Kills: ").append(game.playerShip.getPrizes()).toString(), 5, 0, g.LEFT|g.TOP, true);
        }

        if (!needSleep && portTaxes > 0) {
            needSleep = true;
            drawPortTaxes(g);
        }
        // The discovery panel shows only while the port was found by the player's own ship.
        if (!needSleep && null != newPort && currentIsland == game.playerShip) {
            needSleep = true;
            drawDiscovery(g);
        }
        if (!needSleep && null != conqueror) {
            needSleep = true;
            drawConquered(g);
        }
        if (!needSleep && game.playerShip.isSunk()) {
            needSleep = true;
            drawDeath(g);
        }

        if (!needSleep && showDiscovery)
            drawDiscovery(g);
        if (!needSleep && showLog)
            drawShipLog(g);
        if (!needSleep && showHelp)
            drawHelp(g);
        if (!needSleep && 0 != menuState)
            drawGameMenu(g);
        if (!needSleep && showBuildInfo)
            drawBuildingInfo(g);
        if (!needSleep && showUpgrade)
            drawShipUpgrade(g);
        // Drawn whatever needSleep is.
        if (showBlocked)
            drawBlocked(g);
        if (!needSleep && showIntro)
            drawIntro(g);
    }

    /**
     * Show port conquest message
     * @param g graphics context
     */
    private void drawConquered(Graphics g) {
        int panelX = contentWidth;
        drawPanel(g, panelX, 14, true, "Press 5] to continue");
        String grammar;
        // The sentence starts "You have" for the player and otherwise uses the conqueror's nation
        // name.
        if (game.playerShip == conqueror)
            grammar="You have";
        else
            grammar=new StringBuffer().append(City.nationNames[conqueror.nation]).append(" has").toString();
        drawText(g, new StringBuffer().append(grammar).append(" conquered").toString(),
                contentWidth>>1, 0, g.HCENTER|g.TOP, true);
        drawText(g, conqueredPort.name, contentWidth>>1, 0, g.HCENTER|g.TOP, true);
    }

    /**
     * Notify user of taxes collected
     * @param g graphics to modify
     */
    private void drawPortTaxes(Graphics g) {
        // The text starts at x 19, leaving room on the left for a 17-pixel tile icon.
        drawPanel(g, 109, 17, true, "Press 5] to continue");
        int textX = 19;
        drawText(g, new StringBuffer().append("$").append(GameEngine.formatAmount(portTaxes)).append(" Port Taxes").toString(),
                textX, 0, g.LEFT|g.TOP, false);
        // drawText with nextLine false restores the origin, so this second line sits 7 pixels
        // lower relative to the panel.
        drawText(g, "Collected", textX, 7, g.LEFT, false);
        // Clipping to one 17 by 17 cell and shifting the sheet left by 221 (13 × 17) shows the
        // fourteenth tile of the sheet's top row.
        g.setClip(0, 0, 17, 17);
        g.drawImage(MapView.tileSheet, -221, 0, g.TOP|g.LEFT);
    }

    /**
     * Draw the intro screen (and Letter of Marque)
     * @param g graphics to modify
     */
    private void drawIntro(Graphics g) {
        // Steps 0 to 3 each have a panel; any other introStep draws nothing.
        switch (introStep) {
            case 0:
                drawLetterOfMarque(g);
                break;
            case 1:
                drawImagePanel(g, peteImage, contentWidth, 35,
                        contentWidth-peteImage.getWidth(), 35-peteImage.getHeight(), true, "Press 5] to continue");
                drawWrappedText(g, "Sir: we must board our ship immediately. There are ports to be discovered!",
                        0, 0, contentWidth, g.LEFT, false);
                break;
            case 2:
                drawImagePanel(g, peteImage, contentWidth, 28,
                        contentWidth-peteImage.getWidth(), 28-peteImage.getHeight(), true, "Press 5] to continue");
                drawWrappedText(g, "Sir: scour the coast. It is a race to find new ports!", 0, 0, contentWidth, g.LEFT, false);
                break;
            case 3:
                drawImagePanel(g, peteImage, contentWidth, 28,
                        contentWidth-peteImage.getWidth(), 28-peteImage.getHeight(), true, "Press 5] to continue");
                drawWrappedText(g, "Sir: all ports are found. Maybe we should to attack? Building armories will help",
                        0, 0, contentWidth, g.LEFT, false);
                break;
        }
    }

    private void drawHelp(Graphics g ) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            // The panel takes three quarters of the width and two thirds of the height. Each
            // drawWrappedText call moves the origin below its lines, and posY 3 adds a gap between
            // entries.
            int panelX = 3*screenWidth/4;
            int panelY = 2*screenHeight/3;
            drawImagePanel(g, skullImage, panelX, panelY,
                    panelX-skullImage.getWidth(), panelY-skullImage.getHeight(), true, "HELP");

            g.setFont(boldFont);
            g.setColor(0xFFFFFF96);
            // The help text switches between land controls and sea controls depending on whether
            // the player is docked.
            if (game.isPlayerDocked()) {
                drawWrappedText(g, "You are on land", 0, 0, panelX, g.TOP|g.LEFT, true);
                drawWrappedText(g, "Move your man with 1] to 9]", 0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "To board your ship move to the dock and press 5]",
                        0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "Press 5] to enter a building",
                        0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "Press 5] on empty land to build huts",
                        0, 3, panelX, g.TOP|g.LEFT, false);
            }
            else {
                drawWrappedText(g, "You are at Sea", 0, 0, panelX, g.TOP|g.LEFT, true);
                drawWrappedText(g, "Move your ship with 1] to 9]", 0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "Fire cannons with 5]", 0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "Enter port by sailing into the dock", 0, 3, panelX, g.TOP|g.LEFT, false);
                drawWrappedText(g, "To attack a port fire at it. You must have soldiers on board",
                        0, 3, panelX, g.TOP|g.LEFT, false);
            }
    }

    private void drawGameMenu(Graphics g) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            int panelX = 3*screenWidth/4;
            // The panel is a fixed 49 pixels high. The leading newline in the save and load
            // confirmations leaves an empty first line, so the message appears on the second row.
            drawPanel(g, panelX, 49, true, null);

            g.setFont(boldFont);
            g.setColor(0xFFFFFF96);
            drawWrappedText(g, "Game Menu", 0, 0, panelX, g.TOP|g.LEFT, true);
            switch (menuState) {
                case 2:
                    drawWrappedText(g, "\nGame Saved", panelX>>1, 0, panelX, 1, false);
                    break;
                case 3:
                    drawWrappedText(g, "\nGame Loaded", panelX>>1, 0, panelX, 1, false);
                    break;
                default:
                    drawWrappedText(g, "1] Load Game", 0, 3, panelX, g.LEFT, false);
                    drawWrappedText(g, "2] Save Game", 0, 3, panelX, g.LEFT, false);
                    drawWrappedText(g, "3] Leave Game", 0, 3, panelX, g.LEFT, false);
                    break;
            }
    }

    private void drawLetterOfMarque(Graphics g) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            // Fixed 126-pixel height. The nation name comes from game.playerIndex in both the
            // heading and the body.
            int panelY = 126;
            drawImagePanel(g, skullImage, contentWidth, panelY,
                    contentWidth-skullImage.getWidth(), panelY-skullImage.getHeight(), true, "Press 5] to continue");
            g.setFont(boldFont);
            g.setColor(0xFFFFFF96);
            drawWrappedText(g, new StringBuffer().append(City.nationNames[game.playerIndex]).append(" letter of Marque").toString(),
                    0, 0, contentWidth, g.TOP|g.LEFT, true);
            drawWrappedText(g, new StringBuffer().append("Sail forth in the Caribbean and discover its ports. For the glory of ")
                    .append(City.nationNames[game.playerIndex])
                    .append(", conquer them all. Each port you own will give you taxes. Build armories to gather soldiers to attack the other nations. Good Luck sailor!").toString(),
                    0, 0, contentWidth, g.TOP|g.LEFT, false);
    }

    private void drawBuildingInfo(Graphics g) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            // Looks up the building under the game cursor in the focused city, so focus must be
            // set and a building must exist there.
            Building b = focus.findBuildingAt(game.cursor.getPosX(), game.cursor.getPosY());
            int kind = b.getKind();
            int panelX = contentWidth;
            int panelY = 2*screenHeight/3;
            drawImagePanel(g, helpImage, panelX, panelY,
                    panelX-helpImage.getWidth(), panelY-helpImage.getHeight(), true, "Press 5] to continue");

            g.setFont(boldFont);
            g.setColor(0xFFFFFF96);
            g.setClip(0, 0, 17, 17);
            // Clipping to 17 by 17 and shifting the sheet by (14 + kind) × 17 shows the kind's
            // icon. For kind 1 that is x offset -255.
            g.drawImage(MapView.tileSheet, -(14+kind)*17, 0, g.TOP|g.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            // posX 20 places the header beside the icon. drawWrappedText leaves the origin at x
            // 20, so the first detail line also sits beside the icon.
            drawWrappedText(g, new StringBuffer().append(b.getName()).append(" Built!").toString(),
                    20, 0, panelX-17-3, g.LEFT|g.TOP,
                    true);
            // Kinds 1 to 3 show production details, 4 income, 6 soldier training and 7 repairs.
            // Any other kind shows only the header.
            switch (kind) {
                case 1:
                case 2:
                case 3:
                    drawWrappedText(g, new StringBuffer().append("Produces ").append(GameEngine.goodNames[kind]).toString(),
                            0, 0, panelX, g.LEFT|g.TOP, false);
                    // Moves the origin from x 20 back to x 3, so the remaining lines run under the
                    // icon across the full width.
                    g.translate(-17, 0);
                    drawWrappedText(g, "Max storage: 5", 0, 3, panelX, g.LEFT|g.TOP, false);
                    drawWrappedText(g, "Excess goods will be sold on the market", 0, 3, panelX, g.LEFT|g.TOP, false);
                    drawWrappedText(g, new StringBuffer().append("Local market price: $").append(focus.getStat(kind)).toString(),
                            0, 3, panelX, g.LEFT|g.TOP, false);
                    break;
                case 4:
                    drawWrappedText(g, "Earns $500 a day", 0, 0, panelX, g.LEFT|g.TOP, false);
                    g.translate(-17, 0);
                    drawWrappedText(g, "Have a drink. Have a few! You never know who you might meet.",
                            0, 3, panelX, g.LEFT|g.TOP, false);
                    break;
                case 6:
                    drawWrappedText(g, "Trains Soldiers", 0, 0, panelX, g.LEFT|g.TOP, false);
                    g.translate(-17, 0);
                    drawWrappedText(g, "Load soldiers onto your ship from here or deploy them here for port defense",
                            0, 3, panelX, g.LEFT|g.TOP, false);
                    drawWrappedText(g, "Use soldiers to attack other nation's ports from your ship",
                            0, 3, panelX, g.LEFT|g.TOP, false);
                    break;
                case 7:
                    // The narrower width keeps this line clear of the icon, since the origin is
                    // still at x 20.
                    drawWrappedText(g, "Repair or upgrade your ship here",
                            0, 0, panelX-17-3, g.LEFT|g.TOP, false);
                    break;
                default:
                    break;
            }
    }

    private void drawShipUpgrade(Graphics g) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            int panelX = contentWidth;
            int panelY = screenHeight/2;
            drawImagePanel(g, helpImage, panelX, panelY,
                    panelX-helpImage.getWidth(), panelY-helpImage.getHeight(), true, "Press 5] to continue");

            String text;
            g.setFont(boldFont);
            g.setColor(0xFFFFFF96);
            g.setClip(0, 0, 17, 17);
            int kind = game.playerShip.type;
            // Ship icons are stacked vertically in Ship2.shipImage, so the type selects row kind ×
            // 17.
            g.drawImage(Ship2.shipImage, 0, -kind*17, g.TOP|g.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            drawWrappedText(g, new StringBuffer().append("Upgraded to ").append(Ship2.shipNames[kind]).toString(),
                    20, 0, panelX-17, g.LEFT|g.TOP,
                    true);
            // Moves the origin left from the header's x 20, so the description wraps under the
            // icon.
            g.translate(-17, 0);
            text = null;
            // Ship types 0 to 6 each have a description.
            switch (kind) {
                case 0: text = "A small fast ship. Lightly armed and weak in armour";
                    break;
                case 1: text = "Slow and steady with a large cargo capacity. A Traders delight";
                    break;
                case 2: text = "Slow but agile and powerful, a good close fighting ship with good cargo space";
                    break;
                case 3: text = "Fast and well armed and tough to sink. Small cargo hold limits it as a trader";
                    break;
                case 4: text = "Fastest ship in the fleet! Will haul a huge cargo and defend it on the way";
                    break;
                case 5: text = "The best fighting ship around. Fast, heavily armed and armoured";
                    break;
                case 6: text = "Slow but agile and massively armed. Hard to defeat at close quarters";
            }
            drawWrappedText(g, text, 3, 0, panelX, g.LEFT|g.TOP, false);

    }

    private void drawBlocked(Graphics g) {
        drawImagePanel(g, peteImage, contentWidth, 35,
                contentWidth-peteImage.getWidth(), 35-peteImage.getHeight(), true, null);
        drawWrappedText(g, "Sir: We cannot venture further! Vandals will have our ship.",
                contentWidth>>1, 0, contentWidth, 1, false);
    }

    private void drawDeath(Graphics g) {
        // The panel is twice the skull's width and as tall as the skull. The skull sits at the
        // left and the text starts an eighth of the way across.
        int panelX = skullImage.getWidth()*2;
        drawPanel(g, panelX, skullImage.getHeight(), true, "Press 5] to continue");
        g.drawImage(skullImage, 0, 0, g.TOP|g.LEFT);
        drawText(g, "ARRRR...dead!!", panelX>>3, 0, g.TOP|g.LEFT, false);
    }

    private void drawShipLog(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        int spacer = 10;
        g.setColor(0x99000000);
        // Dims the whole screen and centres the log background image before the page content is
        // drawn.
        g.fillRoundRect(0, 0, screenWidth, screenHeight, 10, 5);
        g.drawImage(pirateImage, screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);

        int lineSpacing = 7;
        g.setColor(0x99000000);
        String title=null;
        // The content is shifted by logScroll, so up and down scroll the page while the header and
        // footer, drawn after the translation is reset, stay fixed.
        g.translate(0, spacer+logScroll);
        switch (logPage) {
            case 0:
                // The date comes from GameEngine's static day, month and year fields.
                title = new StringBuffer().append("Ships Log: ").append(GameEngine.day).append("/").append(GameEngine.month)
                        .append("/").append(GameEngine.year).toString();
                g.setFont(boldFont);
                g.setColor(0xFFFFFF96);
                drawWrappedText(g, introText, 5, 3, screenWidth-10, g.TOP|g.LEFT, false);
                break;
            case 1:
                title = "STATUS";
                drawText(g, new StringBuffer().append("Rank: ").append(GameEngine.rankNames[game.playerShip.rank]).toString(),
                        5, 3, g.LEFT|g.TOP, true);
                drawText(g, new StringBuffer().append("Reputation: ").append(game.reputation).toString(), 5, 0, g.LEFT|g.TOP, true);
                drawText(g, new StringBuffer().append("Gold: $").append(GameEngine.getStock(game.playerShip.nation)).toString(), 5, 0, g.LEFT|g.TOP, true);
                drawText(g, new StringBuffer().append("Kills: ").append(game.playerShip.getPrizes()).toString(), 5, 0, g.LEFT|g.TOP, true);
                if (null != worldMap.cursor.name)
                    drawText(g, new StringBuffer().append("Ship: ").append(worldMap.cursor.name).toString(), 5, 0, g.LEFT|g.TOP, true);
                drawText(g, new StringBuffer().append("Cargo Capacity: ").append(game.playerShip.capacity).toString(), 5, 0, g.LEFT|g.TOP, true);
                drawText(g, new StringBuffer().append("Ports Occupied: ").append(game.countPorts(game.playerShip.nation)).toString(), 5, 0, g.LEFT|g.TOP, true);
                drawText(g, "--------------", 5, 3, g.LEFT|g.TOP, true);
                // One flag and two stat lines for each of nations 0 to 3. The lines are anchored
                // at VCENTER beside the flag.
                for (int i=0; i < 4; i++) {
                    City.drawFlag(g, 5, 3, i);
                    drawText(g, new StringBuffer().append(City.nationNames[i]).append(": ").append(City.describeRelation(game.playerShip.nation, i)).toString(),
                            13, 3, g.VCENTER, true);
                    drawText(g, new StringBuffer().append("ports: ").append(game.countPorts(i)).append(" Gold: ").append(GameEngine.getStock(i)).toString(),
                            13, 0, g.VCENTER, true);
                }
                break;
            case 2:
                title = "CARGO";
                int itemSpacing = 17;
                int offset = 24;
                int position = 1;
                // Rows are 18 pixels apart (itemSpacing + 1). The text is drawn at x 24 and 4
                // pixels down so it lines up with its 17-pixel icon.
                for (int i=0; i < goodsNames.length; i++) {
                    g.drawImage(Ship2.goodsIcons[i], 5, position, g.TOP|g.LEFT);
                    drawText(g, new StringBuffer().append(game.playerShip.cargo[i]).append(" ").append(goodsNames[i]).toString(),
                            offset, position+4, g.TOP|g.LEFT, false);
                    position += itemSpacing+1;
                }
                int soldiers = game.playerShip.getCargoTotal();
                // drawCursor draws at the translated row and the translation is undone straight
                // after, so the soldier count text uses the same row coordinates.
                g.translate(5, position);
                game.world.drawCursor(g, 0, 0, game.playerShip.nation, soldiers, false);
                g.translate(-5, -position);
                drawText(g, new StringBuffer().append(soldiers).append(" Soldiers").toString(),
                        offset, position+4, g.TOP|g.LEFT, false);
                break;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x603913);
        g.fillRect(0, 0, screenWidth, 9);
        g.setColor(0xCCCCCC);
        g.drawRect(0, 1, screenWidth-1, 8);
        g.drawLine(0, screenHeight-7-3, screenWidth, screenHeight-7-3);
        drawText(g, title, screenWidth/2, 2, g.HCENTER|g.TOP, false);
        g.setColor(0x99000000);
        g.fillRect(0, screenHeight-7-2, screenWidth, 10);
        drawText(g, "Next Page 0]", 1, screenHeight-7-1, g.LEFT, false);
        drawText(g, new StringBuffer().append("page ").append(logPage+1).append("/").append(3).toString(),
                screenWidth-5, screenHeight-7-1, g.RIGHT, false);
    }

    /**
     * Draws text using the bitmap font
     * @param g graphics to draw to
     * @param text string to draw
     * @param x horizontal position to draw at
     * @param y vertical position to draw at
     * @param alignment anchor point to align (relative to x,y)
     * @param nextLine indicates y is the next line/not absolute
     * @return width of text drawn in pixels
     */
    public static int drawText(Graphics g, String text, int x, int y, int alignment, boolean nextLine) {
        int offset = 0;
        // Null text draws nothing and returns width 0.
        if (null == text) text = "";
        // The caller's clip is saved because each glyph is drawn under its own small clip, and it
        // is restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int startX = x;
        // RIGHT shifts the start left by the full text width and HCENTER by half of it. Any other
        // anchor draws from x.
        if (0 != (g.RIGHT & alignment))
            startX -= textWidth(text);
        else if (0 != (g.HCENTER & alignment))
            startX -= textWidth(text)/2;
        g.translate(startX, y);
        int index = 0, advance=0;
        for (int i=0; i < text.length(); i++) {
            char here = text.charAt(i);
            // ] draws a box around the previous character to mark a key
            if (']' == here) {
                g.setColor(0xff0000);
                g.setClip(-100, -100, 200, 200);
                g.drawRect(-advance-1, -1, advance+2, 8);
                continue;
            }
            index = glyphIndex(here);
            // Characters without a glyph, such as the space, advance 4 pixels and draw nothing.
            if (-1 == index) {
                g.translate(4, 0);
                offset += 4;
                continue;
            }
            advance = charWidth(here);
            // The clip shows one glyph slot, advance + 1 pixels wide and 7 high. The font image is
            // shifted left by the glyph's offset so that slot sits at the origin.
            g.setClip(0, 0, advance+1, 7);
            g.drawImage(fontImage, -charOffsets[index], 0, g.TOP|g.LEFT);
            g.translate(advance, 0);
            offset += advance;
        }
        // Returns x to where the caller had it. Vertically it either moves 7 pixels down from the
        // caller's origin (nextLine) or restores it, so calls with nextLine true stack line by
        // line.
        g.translate(-startX-offset, (nextLine ? 7 : -y));
        g.setClip(clipX, clipY, clipW, clipH);
        return offset;
    }


    /**
     * Compute the width of a string
     *
     * @param text the string to test
     * @return estimated width in pixels
     */
    private static int textWidth(String text) {
        // Sums charWidth over the string. ']' counts 0, so key markers do not widen centred text.
        // text must not be null.
        int width = 0;
        for (int i=0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    private static int charWidth(char here) {
        // Zero, matching drawText, which draws a box for ']' without advancing.
        if (']' == here) return 0;
        int index = glyphIndex(here);
        if (-1 == index)
            return 4;
        // One less than the glyph's slot in the font image. drawText clips to advance + 1, so the
        // extra column is still drawn.
        return charOffsets[index+1]-charOffsets[index]-1;
    }

    public static int glyphIndex(char here) {
        int index = -1;
        // '-' through ':' map to 3 to 16, and upper- and lower-case letters share 18 to 43. For
        // example '5' gives 8 + 3 = 11. The highest index is 45, so charWidth's index + 1 stays
        // within the table's 47 entries. Any other character returns -1.
        if (here >= '-' && here <= ':')
            index = (here - '-') + 3;
        else if (here >= 'A' && here <= 'Z')
            index = (here - 'A') + 18;
        else if (here >= 'a' && here <= 'z')
            index = (here - 'a') + 18;
        else if ('>' == here) index = 44;
        else if ('<' == here) index = 45;
        else if ('?' == here) index = 17;
        else if ('!' == here) index = 0;
        else if ('$' == here) index = 1;
        else if ('\'' == here) index = 2;
        return index;
    }

    /**
     * Draw a panel with semi transparent fill and slight border
     *
     * @param g graphics to modify
     * @param w width of panel to draw
     * @param h height of panel to draw
     * @param centerOnScreen if true draws the bordered, shaded background
     * @param footer text to place below the panel
     */
    public synchronized void drawPanel(Graphics g, int w, int h, boolean centerOnScreen, String footer) {
        // Centres the panel horizontally. A panel under half the screen height sits 10 pixels from
        // the top; taller ones are centred vertically. On a 128-pixel-high screen a 49-high panel
        // goes at y 10 and a 126-high one at y 1.
        int lw = w;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        // The translation is left at the panel's top-left on return, and callers draw their text
        // relative to it.
        g.translate((screenWidth-w)/2, (h < screenHeight/2 ? 10 : (screenHeight-h)/2));
        if (centerOnScreen) {
            g.setColor(0xB2664F11);
            g.drawRoundRect(-5, -5, w+10, h+10, 6, 6);
            g.setColor(0xFFF1DB9F);
            g.drawRoundRect(-4, -4, w+8, h+8, 6, 6);
            // The fill goes through DirectGraphics.setARGBColor because Graphics.setColor ignores
            // the alpha byte. Without it the fill would be opaque.
            DirectGraphics gr = DirectUtils.getDirectGraphics(g);
            gr.setARGBColor(0x99000000);
            g.fillRoundRect(-3, -3, w+6, h+6, 6, 6);
            g.setColor(0xFFFFFF96);
        }
        // The footer is centred 4 pixels below the panel's bottom edge.
        if (null != footer)
            drawText(g, footer, w/2, h+4, g.HCENTER, false);
        if (lw < w)
            g.translate((w-lw)/2, 0);
    }

    /**
     * Draw a panel containing an image
     *
     * @param g graphics to modify
     * @param i image to draw
     * @param lw width of the panel
     * @param lh height of the panel
     * @param drawAtX horizontal position for image to be drawn
     * @param drawAtY vertical position for image to be drawn
     * @param centerOnScreen if true draws the bordered, shaded background
     * @param footer text to be included with the panel
     */
    public synchronized void drawImagePanel(Graphics g, Image i, int lw, int lh,
        int drawAtX, int drawAtY, boolean centerOnScreen, String footer) {
        // Follows drawPanel's placement rules using lh as the height. drawAtX and drawAtY are
        // relative to the panel's top-left.
        int w = lw;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        g.translate((screenWidth-w)/2, (lh < screenHeight/2 ? 10 : (screenHeight-lh)/2));
        if (centerOnScreen) {
            g.setColor(0xB2664F11);
            g.drawRoundRect(-5, -5, w+10, lh+10, 6, 6);
            g.setColor(0xFFF1DB9F);
            g.drawRoundRect(-4, -4, w+8, lh+8, 6, 6);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(0x99000000);
            g.fillRoundRect(-3, -3, w+6, lh+6, 6, 6);
            g.setColor(0xFFFFFF96);
        }
        // The image is drawn after the shaded fill so it sits on top of the background.
        g.drawImage(i, drawAtX, drawAtY, g.TOP|g.LEFT);
        g.setColor(0xFFFFFF96);
        if (null != footer)
            drawText(g, footer, w/2, lh+4, g.HCENTER, false);
        if (lw < w)
            g.translate((w-lw)/2, 0);
    }

    /** positive values in cursor direction indicate it is being pushed somewhere */
    private int cursorX, cursorY;

    /**
     * Show promotion message
     *
     * @param doIt true to display promotion until key pressed
     */
    public void setPromotion(boolean doIt) {
        // Keeps the previous title and message in savedTitle and savedMessage before replacing
        // them. The rank text is read from playerShip.rank at the time of the call, not when it is
        // painted.
        showPromotion = doIt;
        resetMessage();
        if (doIt) {
            savedTitle = titleText;
            savedMessage = messageText;
            titleText = "PROMOTION!";
            messageText = new StringBuffer().append("Your rank is now ").append(GameEngine.rankNames[game.playerShip.rank]).toString();
        }
    }

    /**
     * Show treasure found message
     *
     * @param doIt true to display message until key pressed
     */
    public void setTreasure(boolean doIt) {
        // The amount is fixed into the message when the flag is set, from worldMap.treasureAmount.
        showTreasure = doIt;
        resetMessage();
        if (doIt) {
            titleText = "TREASURE!";
            messageText = new StringBuffer().append(worldMap.treasureAmount).append(" gold!").toString();
        }
    }

    private void resetMessage() {
    }

    /**
     * Issue an auto repeated key press to application
     *
     * @param keyCode key to be used
     */
    public void keyRepeated(int keyCode) {
        // Held keys repeat exactly like fresh presses, so movement and log scrolling continue
        // while a key is held.
        keyPressed(keyCode);
    }
    /**
     * Respond to a button press from the player
     * @param keyCode code for key pressed by player
     */
    public void keyPressed( int keyCode ) {
        // Checks run in priority order: the first panel showing swallows the key and returns, and
        // only key 5 closes it. Every press also clears idleTicks.
        int action = getGameAction(keyCode);
        idleTicks = 0;
    	if (0 != portTaxes) {
            if (keyCode == KEY_NUM5) portTaxes = 0;
            repaint();
            return;
        }

        if (true == showPromotion) {
            if (keyCode == KEY_NUM5) showPromotion = false;
            repaint();
            return;
        }
        if (true == showTreasure) {
            if (keyCode == KEY_NUM5) showTreasure = false;
            repaint();
            return;
        }
        if (true == showBooty) {
            if (keyCode == KEY_NUM5) showBooty = false;
            repaint();
            return;
        }
        if (true == showBuildInfo) {
            if (keyCode == KEY_NUM5) showBuildInfo = false;
            repaint();
            return;
        }
        if (true == showUpgrade) {
            if (keyCode == KEY_NUM5) showUpgrade = false;
            repaint();
            return;
        }
        // Closing the letter of marque (step 0) moves straight to step 1 and shows the intro
        // again. Later steps just close.
        if (showIntro) {
            if (keyCode == KEY_NUM5) {
                showIntro = false;
                if (0 == introStep)
                    nextIntroStep();
            }
            repaint();
            return;
        }
        if (true == showDiscovery) {
            if (keyCode == KEY_NUM5) showDiscovery = false;
            repaint();
            return;
        }
        // While the ship is sunk, 5 leaves to the menu and every other key is ignored.
        if (game.playerShip.isSunk()) {
            if (keyCode == KEY_NUM5) game.app.returnToMenu();
            repaint();
            return;
        }
        if (popup != null) {
        	if (keyCode == KEY_NUM5) popup = null;
            repaint();
            return;
        }

        // Both conquest fields are read and cleared through game.canvas.
        if (null != game.canvas.conqueredPort) {
            if (keyCode == KEY_NUM5) {
                game.canvas.conqueror=null;
                game.canvas.conqueredPort=null;
            }
            repaint();
            return;
        }

        boolean isSpecial = false;
        // The second soft key toggles help and closes the menu. The first toggles the menu and
        // closes help.
        if (keyCode == KEY_SOFTKEY2) {
            menuState = 0;
            showHelp = !showHelp;
            repaint();
            isSpecial = true;
        }
        else if (keyCode == KEY_SOFTKEY1) {
            showHelp = false;
            menuState = 0 == menuState ? 1 : 0; 
            repaint();
            isSpecial = true;
        }

        // Restarts the minimap's slide-in from fully off-screen each time it is toggled.
        if (keyCode == KEY_STAR) {
            showMinimap = !showMinimap;
            minimapOffset = -minimapImage.getWidth();
            repaint();
            isSpecial = true;
        }
        else if (keyCode == KEY_POUND) {
            game.playerShip.toggleVisible();
            toggleHud();
            repaint();
            isSpecial = true;
        }
        else if (keyCode == KEY_NUM0) {
            // The first press opens page 0 and loads the background image if needed. Each later
            // press turns a page and resets scrolling, and after page 2 the log closes and
            // releases the image.
            if (showLog) {
                logPage++;
                logScroll = 0;
                if (logPage >= 3) {
                    showLog = false;
                    pirateImage=null;
                }
            }
            else {
                showLog = true;
                logPage = 0;
                if (pirateImage == null) {
                    try { pirateImage = Image.createImage( "/pirates2.png" );
                    } catch (IOException ie) {}
                }
            }
            repaint();
            isSpecial = true;
        }

        // Digits 1 to 9 run a menu action while menuState is 1 (1 loads, 2 saves, 3 leaves).
        // Otherwise the digit becomes pendingKey for the game thread.
        if (keyCode <= KEY_NUM9 && keyCode >= KEY_NUM1) {
            if (1 == menuState && keyCode == KEY_NUM1) {
                game.loadGame();
                menuState = 3;
                repaint();
            }
            else if (1 == menuState && keyCode == KEY_NUM2) {
                game.saveGame();
                menuState = 2;
                repaint();
            }
            else if (1 == menuState && keyCode == KEY_NUM3) 
                game.app.returnToMenu();
            else {
                // Marks the pending key as a number key.
                directionalInput = false;
                pendingKey = keyCode;
                try {
                    // notify must be called while holding the same monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (GameEngine.lock) {
                        GameEngine.lock.notify();
                    }
                }
                catch (Exception ie) { }
            }
        }
        else { 
            // Every key outside 1 to 9 lands here, including the soft keys, star, pound and 0.
            // Arrow actions either scroll the open log or set the map scroll direction.
            directionalInput = true;
            switch (action) {
                case UP:
                    isSpecial = true;
                    if (showLog) {
                        logScroll += 10;
                        // Up is capped at 0 so the page cannot scroll above its top. For example
                        // two downs give -20 and one up then gives -10.
                        if (logScroll > 0) logScroll = 0;
                    }
                    else
                        cursorY = -1;
                    break;
                case DOWN:
                    isSpecial = true;
                    if (showLog) {
                        logScroll -= 10;
                    }
                    else
                        cursorY = 1;
                    break;
                case LEFT:
                    isSpecial = true;
                    cursorX = -1;
                    break;
                case RIGHT:
                    isSpecial = true;
                    cursorX = 1;
                    break;
            }

            // The raw key code is also passed to the game thread for every key in this branch.
            pendingKey=keyCode;
            synchronized (GameEngine.lock) {
                GameEngine.lock.notify();
            }
        }
    }

    public int getMinimapHeight() {
        // Adds 2 for the backing rectangle drawn behind the minimap; the result is 0 while the
        // minimap is hidden.
        return showMinimap ? minimapImage.getHeight()+2 : 0;
    }

    public int getShipStat() {
        // Falls back to the game cursor's panel position when there is no player ship.
        if(null==game.playerShip) return game.cursor.getPanelY();
        return game.playerShip.getPanelY();
    }

    public void keyReleased(int keyCode) {
        // Clears the pending key and sets game.animFrame to -1.
        pendingKey = -1;
        idleTicks = 0;
        game.animFrame = -1;
        switch (getGameAction(keyCode)) {
            case UP:
                // While the log is open, up and down scroll the log instead of the map, so their
                // release leaves cursorY alone. Left and right always stop horizontal scrolling.
                if(!showLog) cursorY = 0;
                break;
            case DOWN:
                if(!showLog) cursorY = 0;
                break;
            case LEFT:
                cursorX = 0;
                break;
            case RIGHT:
                cursorX = 0;
                break;
        }
    }


    /**
     * The city whose buildings drawBuildingInfo looks up. setFocus sets it.
     */
    public City focus;

    /**
     * Set the focused city; null clears the notice and plays the theme music
     *
     * @param purchased city to focus on, or null
     */
    public void setFocus(City purchased) {
        // Null clears the building notice and switches to the theme music. A city moves the game
        // cursor onto its position and plays the other track.
        if (null == purchased) {
            notice = null;
            game.app.playMusic("/theme.mid");
        }
        else  {
            game.cursor.setPos(purchased.getPosX(), purchased.getPosY());
            game.app.playMusic("/reggae.mid");
        }
        focus = purchased;
        
        System.gc();
    }

    /**
     * Draw the text specified but wrap it to the next line on 'width' boundaries
     *
     * @param g graphics to draw to (its translation is updated)
     * @param text string of words to use
     * @param posX initial horizontal location on screen
     * @param posY initial vertical location on screen
     * @param width target wrap position in pixels
     * @param anchor alignment position for text to use
     * @param plain true to use the current font, false for the bitmap font
     */
    public static void drawWrappedText(Graphics g, String text, int posX, int posY, int width, int anchor, boolean plain) {
        // Works in two passes: it first splits the text into lines, then draws them while moving
        // the origin down. The origin is left below the last line, so later calls continue
        // underneath.
        Vector words = new Vector();
        int chIndex = 0, lastIndex = 0;
        int used = 0;
        while (chIndex < text.length()) {
            char here = text.charAt(chIndex);

            // A newline ends the line here and resets the measured width.
            if ('\n' == here) {
                words.addElement(text.substring(lastIndex, chIndex));
                lastIndex = chIndex+1;
                used = 0;
            }
            else {
                // Measures with the current font's widths when plain, otherwise with the bitmap
                // font's widths.
                used += (plain ? g.getFont().charWidth(here) : charWidth(here));
                // When a line overflows, the break moves back to the previous space and the space
                // itself is dropped. If every character were 4 pixels wide and width were 20, "aaa
                // bbb" overflows at the sixth character, emits "aaa" and carries on from "bbb".
                if (used > width) {
                    int start = lastIndex;

                    // back up to the start of word
                    while (' ' != here) {
                        chIndex--;
                        here = text.charAt(chIndex);
                        if (chIndex <= lastIndex) {
                            lastIndex = start;
                            break;
                        }
                    }
                    words.addElement(text.substring(lastIndex, chIndex));
                    lastIndex = chIndex + 1;
                    used = 0;
                }
            }
            chIndex++;
            // The remaining text becomes the last line once the end is reached.
            if (chIndex >= text.length())
                words.addElement(text.substring(lastIndex, chIndex));
        }
        // draw the final text
        Enumeration e = words.elements();
        // posX and posY are applied once, to the whole block.
        g.translate(posX, posY);
        while (e.hasMoreElements()) {
            text = (String) e.nextElement();
            if (plain)
                g.drawString(text, 0, 0, anchor);
            else
                drawText(g, text, 0, 0, anchor, false);
            // Plain lines advance by the font height and bitmap lines by 8 pixels, one more than
            // drawText's glyph height.
            if (plain) g.translate(0, g.getFont().getHeight());
            else g.translate(0, 8);
        }
    }

    /**
     * Start the next section of intro text
     */
    public static void nextIntroStep() {
        // Moves to the next intro panel and makes it visible. Both fields are static, so no canvas
        // instance is needed.
        introStep++;
        showIntro = true;
    }
}
