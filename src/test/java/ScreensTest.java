import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game screen's panels, each painted as the phone paints it. */
public class ScreensTest {
    /** @return the colour of the pixel at x, y */
    static int paint(GameCanvas screen, int x, int y) {
        // An off-screen image of the screen's size, painted the way the phone paints.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the result compares with plain RGB literals.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void logMinimapHudAndHelpPaint() {
        GameCanvas screen = Phone.newGame(0, 0).canvas;
        // Each of the first three presses of 0 shows a log page.
        for (int page = 0; page < 3; page++) {
            Phone.press(screen, Canvas.KEY_NUM0); // the ship's log, page by page
            assertEquals(0, paint(screen, 2, 60)); // its dark page covers the map
        }
        // A fourth press closes the log.
        Phone.press(screen, Canvas.KEY_NUM0);
        assertNotEquals(0, paint(screen, 2, 60));
        Phone.press(screen, Canvas.KEY_STAR); // minimap
        paint(screen, 0, 0);
        Phone.press(screen, Canvas.KEY_POUND); // hides the move hints
        assertFalse(screen.showHud);
        paint(screen, 0, 0);
        Phone.press(screen, Phone.RIGHT_SOFT); // help
        paint(screen, 0, 0);
    }
}
