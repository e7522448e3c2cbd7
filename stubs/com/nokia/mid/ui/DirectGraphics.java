// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves and
// MicroEmulator lacks: image drawing with mirroring.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics also declares rotations and pixel and polygon drawing.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws the whole image at x, y, mirrored as manipulation says (FLIP_HORIZONTAL,
     * FLIP_VERTICAL, both, or 0).
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
