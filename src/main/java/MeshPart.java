/*
 * One mesh of the 3D scene. GameScreen's anonymous subclasses read a model in their instance
 * initializer (after the MeshPart(Appearance) constructor has run), fill the data fields and call
 * build(), which turns them into node, a Mesh with this appearance. transform is the pose the game
 * sets on node.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class MeshPart {
    /** Positions and normals, 3 per vertex. */
    short[] positions, normals;
    /** Strip lengths and the indices they split up. */
    int[] stripLengths, indices;
    /** Texture coordinates, 2 per vertex; build() scales them by 1/65535. */
    boolean hasTexCoords;
    short[] texCoords;
    /** Keyframes of the positions, [0] the base positions; null without animation. */
    short[][] morphTargets;
    /** Vertex colours, 3 bytes (RGB) per vertex. */
    boolean hasColors;
    byte[] colors;
    Appearance appearance;
    Mesh node;
    Transform transform;
    private VertexArray positionArray;
    private VertexBuffer vertexBuffer;
    private IndexBuffer strips;

    MeshPart(Appearance appearance) {
        this.appearance = appearance;
        transform = new Transform();
    }

    /** A new node on src's geometry, with its own appearance. */
    MeshPart(Appearance appearance, MeshPart src) {
        this(appearance);
        node = new Mesh(src.vertexBuffer, src.strips, appearance);
    }

    void build() {
        int vertexCount = positions.length / 3;
        vertexBuffer = new VertexBuffer();
        positionArray = new VertexArray(vertexCount, 3, 2);
        positionArray.set(0, vertexCount, positions);
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        VertexArray array = new VertexArray(vertexCount, 3, 2);
        array.set(0, vertexCount, normals);
        vertexBuffer.setNormals(array);
        if (hasTexCoords) {
            array = new VertexArray(vertexCount, 2, 2);
            array.set(0, vertexCount, texCoords);
            vertexBuffer.setTexCoords(0, array, 1.0f / 65535, null);
        }
        if (hasColors) {
            array = new VertexArray(vertexCount, 3, 1);
            array.set(0, vertexCount, colors);
            vertexBuffer.setColors(array);
        }
        strips = new TriangleStripArray(indices, stripLengths);
        node = new Mesh(vertexBuffer, strips, appearance);
    }

    /** Shows keyframe frame % morphTargets.length; without keyframes nothing changes. */
    void update(int frame) {
        if (morphTargets != null) {
            positionArray.set(0, positions.length / 3, morphTargets[frame % morphTargets.length]);
        }
    }
}
