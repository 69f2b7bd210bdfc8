/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: drawing an image mirrored left to right.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 1;

    /**
     * Draws image like Graphics.drawImage, transformed by manipulation (0 or FLIP_HORIZONTAL).
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
