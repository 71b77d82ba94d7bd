/* Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: it keeps what the
 * game gives it and draws no 3D geometry. Only the members the game calls. */
package javax.microedition.m3g;

/** Biases are not kept (the game passes none). */
public class VertexBuffer extends Object3D {
    public VertexArray positions, normals, colors;
    public float positionScale;
    public final VertexArray[] texCoords = new VertexArray[2];
    public final float[] texCoordScales = new float[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }
}
