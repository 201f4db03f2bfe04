package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a canvas that takes the whole
 * screen, so the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
