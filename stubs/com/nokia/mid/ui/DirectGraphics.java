// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what Privateers calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Extra drawing on a Graphics, handed out by DirectUtils.getDirectGraphics. */
public interface DirectGraphics {
    /** Sets the colour of the next drawing; MIDP has no alpha, so the RGB part is the colour. */
    void setARGBColor(int argb);

    /** Draws the image; manipulation 0 is plain drawing, the only one the game uses. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
