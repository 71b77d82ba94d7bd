/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

/** A 4x4 matrix, row by row; the post* calls multiply on the right, as in the real class. */
public class Transform {
    public final float[] matrix = new float[16];

    public Transform() {
        setIdentity();
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            matrix[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void postTranslate(float x, float y, float z) {
        post(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    public void postScale(float x, float y, float z) {
        post(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    /** angle in degrees about the axis (x, y, z). */
    public void postRotate(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
        post(new float[] {t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0, 0, 0, 0, 1});
    }

    private void post(float[] m) {
        float[] r = new float[16];
        for (int i = 0; i < 16; i++) {
            for (int k = 0; k < 4; k++) {
                r[i] += matrix[(i & ~3) + k] * m[k * 4 + (i & 3)];
            }
        }
        set(r);
    }
}
