// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what Privateers calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas shown full screen, with the codes of the two soft keys. */
public abstract class FullCanvas extends Canvas {
    /** left soft key */
    public static final int KEY_SOFTKEY1 = -6;
    /** right soft key */
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Commands can still be added here, unlike Nokia's FullCanvas, whose addCommand throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
