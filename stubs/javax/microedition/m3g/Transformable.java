/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public final Transform transform = new Transform();
    public final float[] translation = new float[3];

    public void setTransform(Transform t) {
        transform.setIdentity();
        if (t != null) {
            transform.set(t.matrix);
        }
    }

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }
}
