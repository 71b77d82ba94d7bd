/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

/** Keeps a copy of the values, like the real class. */
public class VertexArray extends Object3D {
    public final int components;
    public final short[] shorts;
    public final byte[] bytes;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }
}
