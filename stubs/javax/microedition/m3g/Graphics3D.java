/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** render only fills the viewport with the world's Background colour. */
public class Graphics3D {
    private static Graphics3D instance;
    public Graphics target;
    public int viewX, viewY, viewWidth, viewHeight;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void render(World world) {
        int color = target.getColor();
        target.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
        target.fillRect(viewX, viewY, viewWidth, viewHeight);
        target.setColor(color);
    }

    public void releaseTarget() {
        target = null;
    }
}
