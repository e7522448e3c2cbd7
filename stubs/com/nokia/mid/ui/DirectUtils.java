// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves and
// MicroEmulator lacks: DirectGraphics over a MIDP Graphics, and filled mutable images.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Both flips together are a half turn.
                int transform = Sprite.TRANS_NONE;
                // Rotation bits are masked off here; Nokia's version also turns images by 90, 180
                // or 270 degrees.
                switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case FLIP_HORIZONTAL | FLIP_VERTICAL:
                    transform = Sprite.TRANS_ROT180;
                    break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }

    /**
     * A mutable width × height image filled with the colour argb. MIDP images are opaque, so
     * the alpha byte is dropped.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's createImage keeps the alpha and gives an image that supports transparency.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
