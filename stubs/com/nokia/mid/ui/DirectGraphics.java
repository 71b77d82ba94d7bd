/* Stand-in for the Nokia UI API type of this name (an interface on the phones), which no registry
 * serves: draws on the lcdui Graphics it wraps. Only the members the game calls. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the triangle in the colour argb (its alpha is not used); the Graphics keeps its colour. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }
}
