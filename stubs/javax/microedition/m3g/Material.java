/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

/** colors holds AMBIENT (1024), DIFFUSE (2048), EMISSIVE (4096), SPECULAR (8192) in that order. */
public class Material extends Object3D {
    public final int[] colors = new int[4];
    public boolean vertexColorTracking;

    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }
}
