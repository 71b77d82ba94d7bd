/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    public float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
