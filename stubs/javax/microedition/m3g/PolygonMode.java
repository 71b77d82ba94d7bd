/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public int culling, shading;
    public boolean perspectiveCorrection;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
