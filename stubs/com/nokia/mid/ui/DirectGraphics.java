/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: translucent colours and flipped images drawn through a plain MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Sets the colour of the next fills, alpha included, on the Graphics behind this one. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
        if (g instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        if (h && v) {
            transform = Sprite.TRANS_ROT180;
        } else if (h) {
            transform = Sprite.TRANS_MIRROR;
        } else if (v) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
