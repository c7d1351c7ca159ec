// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// drawImage with Nokia's flips and counter-clockwise rotations, drawn through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case FLIP_HORIZONTAL | 270: transform = Sprite.TRANS_MIRROR_ROT270; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case FLIP_HORIZONTAL | 90: transform = Sprite.TRANS_MIRROR_ROT90; break;
            default: transform = Sprite.TRANS_NONE;
        }
        // This stub ignores the anchor argument and always places the image's top-left corner at
        // x, y, unlike Nokia's drawImage, which positions by anchor.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
