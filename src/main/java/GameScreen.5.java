/*
 * Builds a one-time 3D scene for a board-style game on the Mobile 3D Graphics API and keeps all of
 * it in static fields shared by every GameScreen. initScene fills in the camera start values, a
 * background, and several materials. It parses each mesh from a numbered binary resource inside an
 * anonymous MeshPart subclass, then hands the mesh a shared polygon mode, a shared compositing
 * mode, a texture or material, and adds its node to the shared World. Repeated objects such as
 * markers, shadows, pieces and blocks are parsed once at index 0, and the other indices are built
 * from that first one. An omni light is added last.
 */
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state below is static, so every GameScreen instance sees the same world, meshes and camera;
 * initScene writes these fields in place rather than returning anything.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * These four are plain shared ints and an int table; initScene neither reads nor writes them.
     */
    public static int[] table;
    public static int value;
    public static int amount;
    public static int count;
    /**
     * These hold the ASCII bytes of the PNG chunk type names IHDR, PLTE and IEND, four bytes each.
     * getBytes uses the platform default encoding, which gives one byte per letter on
     * ASCII-compatible encodings.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static short[][] shortTables;
    /**
     * A fixed table of 77 ints that holds zeros until something writes to it; initScene does not
     * touch it.
     */
    public static int[] slots = new int[77];
    public static int step;
    public static int index;
    /**
     * The callback body is empty, so every player event, including end of media or errors, is
     * received and ignored.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player player;
    /**
     * With the MIDP Font constants, 64, 1 and 8 select the proportional face, bold style and small
     * size.
     */
    public static Font font = Font.getFont(64, 1, 8);
    public static Graphics3D graphics3d;
    public static short[] shortData;
    public static int baseY;
    public static int delay;
    public static int timer;
    /**
     * Every node built in initScene is added under this World. initScene calls createWorld before
     * its first use of world.
     */
    public static World world;
    /**
     * Each array has two slots, but initScene only ever passes slot 0 to an appearance. Every mesh
     * therefore holds the same PolygonMode and CompositingMode object, and a change to either one
     * affects all of them.
     */
    public static CompositingMode[] compositingModes = new CompositingMode[2];
    public static PolygonMode[] polygonModes = new PolygonMode[2];
    public static MeshPart groundMesh;
    public static Texture2D groundTexture;
    public static MeshPart backMesh;
    /**
     * There are six movable pieces, each paired with a shadow at the same index and its own
     * Material in pieceMaterials.
     */
    public static MeshPart[] pieces;
    public static MeshPart[] pieceShadows;
    public static Material[] pieceMaterials;
    /**
     * There are 36 block meshes. Only indices 0 to 5 are parsed from resources; index i above 5 is
     * built from blocks[i % 6] and shares blockMaterials[i % 6].
     */
    public static MeshPart[] blocks;
    public static Material[] blockMaterials;
    public static Texture2D backTexture;
    public static Texture2D mainTexture;
    public static Background background;
    public static MeshPart mainMesh;
    /**
     * Each of these four arrays has twenty entries. Index 0 is parsed from a resource and indices
     * 1 to 19 are built from index 0 with its appearance.
     */
    public static MeshPart[] yellowMarkers;
    public static MeshPart[] redMarkers;
    public static MeshPart[] shadowSet;
    public static MeshPart[] shadowSet2;
    public static Light light;
    /**
     * cameraAngle, cameraTilt and cameraX/Y/Z give the current camera; targetCamera* is where it
     * is heading. initScene starts both at the same point.
     */
    public static int cameraAngle;
    public static int cameraTilt;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int targetCameraZ;
    /**
     * initScene sets cameraDirty to true together with the fresh camera values and zeroes
     * cameraTimer.
     */
    public static boolean cameraDirty;
    public static int cameraTimer;
    /**
     * After initScene, pieceSelected is false, selectedPiece is -1 and selectionStep is 0; -1 is
     * the value that means no piece index.
     */
    public static boolean pieceSelected;
    public static int selectedPiece;
    public static int selectionStep;
    public static int moveCount;
    /**
     * This one-shot guard for initScene starts false and is set only at the top of initScene.
     */
    public static boolean sceneInitialized = false;
    public static int tickCount;

    // Builds the 3D scene once; every mesh is read from a numbered resource
    // (vertices, polygons, indices, optional uvs, normals, morphs, skipped bones, optional skin).
    private static void initScene() {
        // The scene is built only once. A second call returns at once without touching the camera,
        // the world or any mesh, so restarting needs this flag cleared first.
        if (sceneInitialized) {
            return;
        }
        // The flag is set before any loading begins. If an unchecked exception escapes later in
        // this method, the scene still counts as built and later calls will not retry.
        sceneInitialized = true;
        // resetState runs before the explicit assignments below, so for any field that both touch,
        // the value set here is the one that remains.
        resetState();
        cameraAngle = 0;
        cameraTilt = 0;
        // These start values are 300, 500 and 1000 shifted left by 16 bits: 19660800 = 300 *
        // 65536, 32768000 = 500 * 65536 and 65536000 = 1000 * 65536.
        cameraX = 19660800;
        cameraY = 32768000;
        cameraZ = 65536000;
        // The target is copied from the current position, so the gap between them is zero on all
        // three axes at the start.
        targetCameraX = cameraX;
        targetCameraY = cameraY;
        targetCameraZ = cameraZ;
        cameraDirty = true;
        cameraTimer = 0;
        moveCount = 0;
        // This must come before setBackground and every addChild below, because each of those
        // calls goes through the world field.
        createWorld();
        background = new Background();
        // Background colors are ARGB, so 16777215 is 0x00FFFFFF: white RGB with a zero alpha byte.
        background.setColor(16777215);
        world.setBackground(background);
        Material whiteMaterial = new Material();
        // For the Material constants, 2048 is DIFFUSE, 8192 is SPECULAR and 4096 is EMISSIVE. -1
        // is 0xFFFFFFFF, opaque white, and -13619152 is 0xFF303030, an opaque dark grey.
        whiteMaterial.setColor(2048, -1);
        whiteMaterial.setColor(8192, -1);
        whiteMaterial.setColor(4096, -13619152);
        // This texture is loaded from resource 7. All three textures in this method pass 227 as
        // the second argument.
        mainTexture = loadTexture(7, 227);
        // The anonymous subclass body is an instance initializer. It runs after the
        // MeshPart(Appearance) constructor returns, fills the parsed arrays, and ends with
        // build(). Any field the superclass constructor set can be overwritten here.
        mainMesh = new MeshPart(new Appearance()) {
            {
                try {
                    // Resource 12 holds the main mesh. The stream is read strictly in order, so
                    // every section below depends on the previous one having used up exactly its
                    // bytes.
                    InputStream stream = GameScreen.openResource(12);
                    // The counts are 32-bit little-endian. For example, bytes 0x2C, 0x01, 0x00,
                    // 0x00 give 44 + (1 << 8) = 300 vertices. read() returns -1 at end of stream,
                    // and that -1 is added into the sum without a check.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    // polygons_ holds one count per polygon. vertices_ and normals_ each hold
                    // three shorts per vertex, so 300 vertices take 900 entries in each.
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        // Each component is two little-endian bytes cast to a signed short. Bytes
                        // 0xFE, 0xFF give 65534, which becomes -2.
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        // Only indices 0, 3, 6 and so on, the first component of each triple, are
                        // negated. That flips the x axis, so the -2 above is stored as 2.
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    // Each polygon's index count is one unsigned byte, and their sum sizes the
                    // index array. Four polygons of 3 give 12 indices to read.
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // Each index is two little-endian bytes, such as 0x34, 0x12 giving 4660.
                        // The value passes through a short before it is stored in the int array.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // In this flag, zero means the UV section follows and any other byte means
                    // there is none. Nothing is read for UVs in the second case.
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // u is taken as a signed short. v is mirrored as 0xffff minus the raw
                            // value, so a raw 0 becomes 65535 and is stored as -1, and a raw
                            // 0xFFFF becomes 0.
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    // Normals take one byte per component, placed in the high byte. 0x40 gives
                    // 16384 and 0xC0 gives 49152, stored as -16384. This section always takes
                    // size_vertices * 3 bytes.
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    // This byte is the number of extra morph targets; zero leaves morphs_ null.
                    int morphs = stream.read();
                    if (morphs > 0) {
                        // With n targets in the file, morphs_ gets n + 1 entries. Slot 0 is a copy
                        // of the base vertices already mirrored in x, so 2 in the file gives 3
                        // arrays.
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        // Each further target holds size_vertices * 3 two-byte values. Two targets
                        // of 100 vertices use up 1200 bytes.
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The bone section is 2 bytes per bone, then size_vertices bytes per bone,
                    // then 10 bytes per bone. Three bones over 50 vertices use up 6 + 150 + 30 =
                    // 186 bytes before the skin flag.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        // One scratch buffer is reused for every bone, and what is read into it is
                        // never stored on the mesh.
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    // Skin bytes are read only when the flag byte is exactly 64. Any other value,
                    // including -1 at end of stream, leaves hasSkin_ false.
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        // The skin array is sized from vertices_.length, which is three bytes per
                        // vertex, so 100 vertices read 300 skin bytes.
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    // This runs after the index array has been sized and filled from the counts in
                    // the file. It resets every polygon count to 3, so what build() receives sums
                    // to 3 * size_polygons.
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    // A garbage collection is requested before build(), once the scratch buffers
                    // from parsing are no longer referenced.
                    System.gc();
                    // build() is reached only if every read above completed. Any exception skips
                    // it and leaves whatever fields were assigned up to that point.
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The slot-0 modes are shared with every other mesh. The main texture goes on texture unit
        // 0, and the white material supplies lighting.
        mainMesh.appearance.setPolygonMode(polygonModes[0]);
        mainMesh.appearance.setCompositingMode(compositingModes[0]);
        mainMesh.appearance.setTexture(0, mainTexture);
        mainMesh.appearance.setMaterial(whiteMaterial);
        // mainMesh is the first mesh node added under the world.
        world.addChild(mainMesh.node);
        // With vertex color tracking off and diffuse and specular set to 0, this material is black
        // with a zero alpha byte. The shadow meshes share this one object.
        Material shadowMaterial = new Material();
        shadowMaterial.setVertexColorTrackingEnable(false);
        shadowMaterial.setColor(2048, 0);
        shadowMaterial.setColor(8192, 0);
        Material redMaterial = new Material();
        // The red marker material has diffuse 0xFFFF0000 and emissive 0xAFAF0000 (-1347485696).
        redMaterial.setColor(2048, -65536);
        redMaterial.setColor(4096, -1347485696);
        Material yellowMaterial = new Material();
        // The yellow marker material has diffuse 0xFFFFFF00 (-256) and emissive 0xAFAFAF00
        // (-1347440896).
        yellowMaterial.setColor(2048, -256);
        yellowMaterial.setColor(4096, -1347440896);
        // Only shadowSet[0] is parsed here; entries 1 to 19 are filled by the loop after the red
        // markers.
        shadowSet = new MeshPart[20];
        // This uses the same reader as mainMesh on resource 10. That resource is parsed again for
        // shadowSet2[0] and pieceShadows[0], and each parse allocates its own arrays.
        shadowSet[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // A header of 0x08, 0, 0, 0 followed by 0x0C, 0, 0, 0 would mean 8 vertices
                    // and 12 polygons.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // The mirroring covers x only. A raw 0x0064, which is 100, is stored
                            // as -100, while y and z keep their signs.
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // The flag byte is always read. A value of 1 skips straight to the normals,
                    // which then start at the next byte.
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        // Like every normal byte, a raw 0x7F becomes 32512 and 0x80 becomes -32768
                        // once shifted into the high byte.
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The bone section must be skipped byte for byte, count * (12 + size_vertices)
                    // in all, or the skin flag is read from the wrong offset.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    // After this step a mesh with 12 polygons has twelve entries of 3, which add
                    // up to 36.
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The shadow appearance gets no texture, only the shared modes and shadowMaterial.
        shadowSet[0].appearance.setPolygonMode(polygonModes[0]);
        shadowSet[0].appearance.setCompositingMode(compositingModes[0]);
        shadowSet[0].appearance.setMaterial(shadowMaterial);
        // The yellow markers are read from resource 11, which also supplies the red markers.
        yellowMarkers = new MeshPart[20];
        yellowMarkers[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(11);
                    // The vertex count comes first and the polygon count second; swapping them
                    // would size every array below wrongly.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // Mirroring is applied as each value is read, so any later copy of
                            // vertices_, including morph slot 0, already has x flipped.
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // No UVs are needed for these markers to be drawn with yellowMaterial, but the
                    // section is still parsed when the flag is zero, to keep the stream aligned.
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        // For example, a morph byte of 1 allocates two arrays: a copy of the base
                        // in slot 0 and one target read from the file.
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // For a marker with no bones, this byte is 0 and nothing is skipped, so the
                    // next byte read is the skin flag.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    // Only the exact value 64 turns skinning on. A flag of 0 or 65 both leave
                    // skin_ null.
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The yellow appearance has no texture; yellowMaterial provides the colour.
        yellowMarkers[0].appearance.setPolygonMode(polygonModes[0]);
        yellowMarkers[0].appearance.setCompositingMode(compositingModes[0]);
        yellowMarkers[0].appearance.setMaterial(yellowMaterial);
        // shadowSet2 also comes from resource 10, parsed separately, so its arrays are not shared
        // with shadowSet[0].
        shadowSet2 = new MeshPart[20];
        shadowSet2[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // A stream that ends early gives -1 bytes here; for instance four -1 reads sum
                    // to -1 + (-1 << 8) + (-1 << 16) + (-1 << 24), a negative count.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        // The running sum adds unsigned bytes, so three polygons with counts 3, 4
                        // and 3 give 10 indices.
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // This mirroring gives a raw 0x1000 (4096) the value 61439, stored in
                            // the short as -4097.
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        // The buffer length equals the vertex count, so each per-bone read asks
                        // for exactly size_vertices bytes.
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        // The counts are forced to 3 only now, after the index array has been
                        // read.
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // shadowSet2[0] takes the same shadowMaterial object as shadowSet[0], so both sets change
        // together if that material is changed.
        shadowSet2[0].appearance.setPolygonMode(polygonModes[0]);
        shadowSet2[0].appearance.setCompositingMode(compositingModes[0]);
        shadowSet2[0].appearance.setMaterial(shadowMaterial);
        // The red markers use resource 11, the same layout as the yellow ones, parsed again into
        // new arrays.
        redMarkers = new MeshPart[20];
        redMarkers[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(11);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        // Two bytes form each value: low byte first, then the high byte shifted
                        // left by 8.
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // Every index costs two bytes, so 36 indices use up 72 bytes before the UV
                        // flag.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    // morphs_ is only allocated when the count byte is positive; a -1 from end of
                    // stream leaves it null.
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The bone skip mirrors the other loaders exactly, with 2, size_vertices and
                    // 10 bytes per bone.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // This is the same setup as the yellow marker, but with redMaterial.
        redMarkers[0].appearance.setPolygonMode(polygonModes[0]);
        redMarkers[0].appearance.setCompositingMode(compositingModes[0]);
        redMarkers[0].appearance.setMaterial(redMaterial);
        // Index 0 of each array was parsed above. Indices 1 to 19 pass index 0's own Appearance
        // object and index 0 itself to the two-argument MeshPart constructor.
        for (int i = 0; i < 20; i++) {
            if (i != 0) {
                yellowMarkers[i] = new MeshPart(yellowMarkers[0].appearance, yellowMarkers[0]);
                redMarkers[i] = new MeshPart(redMarkers[0].appearance, redMarkers[0]);
                shadowSet[i] = new MeshPart(shadowSet[0].appearance, shadowSet[0]);
                shadowSet2[i] = new MeshPart(shadowSet2[0].appearance, shadowSet2[0]);
            }
            // All 20 entries of each kind are added, index 0 included, so this loop adds 80 nodes
            // in the order red, yellow, shadowSet2, shadowSet for each i.
            world.addChild(redMarkers[i].node);
            world.addChild(yellowMarkers[i].node);
            world.addChild(shadowSet2[i].node);
            world.addChild(shadowSet[i].node);
        }
        // The back texture is loaded from resource 5 with the same second argument of 227.
        backTexture = loadTexture(5, 227);
        // backMesh is parsed from resource 8.
        backMesh = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(8);
                    // As in every loader, the stream position after these two reads is byte 8,
                    // where the first vertex starts.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // Indices are stored in the order they appear in the file; build()
                        // receives them unchanged apart from the polygon counts being reset to 3.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // The u value is kept signed, so a raw 0xFFFF for u is stored as -1.
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // Any positive byte up to 255 counts as bones; 255 bones over 10 vertices
                    // would skip 255 * 22 = 5610 bytes.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    // A mesh without skin still uses up one flag byte here.
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The back mesh gets a texture but no material, unlike mainMesh.
        backMesh.appearance.setPolygonMode(polygonModes[0]);
        backMesh.appearance.setCompositingMode(compositingModes[0]);
        backMesh.appearance.setTexture(0, backTexture);
        world.addChild(backMesh.node);
        // Rendering is switched on explicitly for the back mesh, as it is for the ground and
        // pieces; the blocks are switched off below.
        backMesh.node.setRenderingEnable(true);
        // The ground texture is loaded from resource 6, and the ground mesh from resource 7.
        groundTexture = loadTexture(6, 227);
        groundMesh = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(7);
                    // These counts are sizes, not byte lengths; the vertex section that follows is
                    // size_vertices * 6 bytes long.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // For example, bytes 0xFF, 0x00 give 255.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        // This loop is bounded by vertices_.length, which was fixed when the
                        // counts were read, not by the number of bytes left.
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // A count of 0 goes straight to the skin flag with no per-vertex bytes
                    // skipped.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        // The file counts served only to tell how many indices to read; after this
                        // loop every polygon counts as 3.
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The ground uses the shared modes and groundTexture on unit 0, with no material.
        groundMesh.appearance.setPolygonMode(polygonModes[0]);
        groundMesh.appearance.setCompositingMode(compositingModes[0]);
        groundMesh.appearance.setTexture(0, groundTexture);
        world.addChild(groundMesh.node);
        groundMesh.node.setRenderingEnable(true);
        // Selection starts cleared: no piece chosen and step 0.
        pieceSelected = false;
        selectedPiece = -1;
        selectionStep = 0;
        // The three arrays are indexed together, so pieces[i], pieceShadows[i] and
        // pieceMaterials[i] belong to the same piece.
        pieces = new MeshPart[6];
        pieceShadows = new MeshPart[6];
        pieceMaterials = new Material[6];
        // pieces[0] is parsed from resource 9. Pieces 1 to 5 are built from it in the loop below.
        pieces[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(9);
                    // Only the low byte of each count is likely to matter for small meshes; 0x06,
                    // 0, 0, 0 reads as 6.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // Each index is read as two bytes with no check against size_vertices.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        // The normals come after the optional UVs, so a UV flag of 0 shifts this
                        // section back by size_vertices * 4 bytes.
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The bone section sits between the morph data and the skin flag, so it has to
                    // be skipped even though nothing from it is kept.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        // The forced triangle count holds for the piece mesh as for every other
                        // mesh here.
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // pieceShadows[0] is the third separate parse of resource 10.
        pieceShadows[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // The same header layout as the other shadow meshes: two little-endian 32-bit
                    // counts.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // With the UV flag at 0, each vertex uses four more bytes here, two
                            // for u and two for v.
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                // Values in the later morph targets are read as signed shorts,
                                // with no mirroring step in this loop.
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        // When the flag is not 64, skin_ is null and no skin bytes are read.
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // Only pieceShadows[0] gets its modes and material here. The others are built in the loop
        // from this same Appearance object.
        pieceShadows[0].appearance.setPolygonMode(polygonModes[0]);
        pieceShadows[0].appearance.setCompositingMode(compositingModes[0]);
        pieceShadows[0].appearance.setMaterial(shadowMaterial);
        // i = 0 reuses the parsed meshes. Every i, including 0, gets a fresh Material, the shared
        // modes and two world nodes.
        for (int i = 0; i < 6; i++) {
            if (i != 0) {
                // Each piece gets a new Appearance, so its material can differ. The shadows
                // instead all pass pieceShadows[0]'s Appearance.
                pieces[i] = new MeshPart(new Appearance(), pieces[0]);
                pieceShadows[i] = new MeshPart(pieceShadows[0].appearance, pieceShadows[0]);
            }
            pieceMaterials[i] = new Material();
            pieceMaterials[i].setVertexColorTrackingEnable(true);
            // -16777216 is 0xFF000000. If pieceColor(i) returns 0x00FF00, for example, the
            // specular colour is 0xFF00FF00, fully opaque.
            pieceMaterials[i].setColor(8192, -16777216 + pieceColor(i));
            // The modes are set again for pieces[0] too, because the parse step above did not set
            // its appearance.
            pieces[i].appearance.setPolygonMode(polygonModes[0]);
            pieces[i].appearance.setCompositingMode(compositingModes[0]);
            pieces[i].appearance.setMaterial(pieceMaterials[i]);
            // Each piece node is added before its shadow. Only the piece has rendering switched on
            // explicitly.
            world.addChild(pieces[i].node);
            world.addChild(pieceShadows[i].node);
            pieces[i].node.setRenderingEnable(true);
        }
        // There are 36 blocks and 6 materials; each material is shared by six blocks.
        blocks = new MeshPart[36];
        blockMaterials = new Material[6];
        // blocks[0] to blocks[5] are read from resources 13 to 18 in order, so block i comes from
        // resource 13 + i.
        blocks[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(13);
                    // Resource 13: the first of six block shapes.
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // As elsewhere, an index is two bytes, low byte first.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // A block file with bones still carries them through the same 2 +
                    // size_vertices + 10 bytes per bone.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[1] comes from resource 14 and is copied for blocks 7, 13, 19, 25 and 31.
        blocks[1] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(14);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        // For example, bytes 0x00, 0x01 give 256.
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // Zero bones means the stream goes straight to the skin flag.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[2] comes from resource 15 and is copied for blocks 8, 14, 20, 26 and 32.
        blocks[2] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(15);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // Mirroring x here keeps this block's shape in step with the other
                            // meshes, which are all mirrored the same way when loaded.
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The same bone skip applies to this block, even though none of the data is
                    // kept.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[3] comes from resource 16 and is copied for blocks 9, 15, 21, 27 and 33.
        blocks[3] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(16);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    // A flag of zero means this block's file carries UVs.
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // Three bones over 40 vertices would skip 6 + 120 + 30 = 156 bytes.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[4] comes from resource 17 and is copied for blocks 10, 16, 22, 28 and 34.
        blocks[4] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(17);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        // One byte per normal component, shifted into the high byte of the short.
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // The per-bone weight bytes are read into a scratch buffer that is dropped
                    // afterwards.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[5] comes from resource 18 and is copied for blocks 11, 17, 23, 29 and 35.
        blocks[5] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(18);
                    int size_vertices = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int size_polygons = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    polygons_ = new int[size_polygons];
                    vertices_ = new short[size_vertices * 3];
                    normals_ = new short[size_vertices * 3];
                    for (int i = 0; i < size_vertices * 3; i++) {
                        vertices_[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            vertices_[i] = (short) -vertices_[i];
                        }
                    }
                    int size_indices = 0;
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = stream.read();
                        size_indices += polygons_[i];
                    }
                    indices_ = new int[size_indices];
                    for (int i = 0; i < size_indices; i++) {
                        indices_[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int has_uvs = stream.read();
                    // The UV flag is zero when UVs are present; any other value means none.
                    if (has_uvs == 0) {
                        hasUvs_ = true;
                        uvs_ = new short[size_vertices * 2];
                        for (int i = 0; i < size_vertices; i++) {
                            uvs_[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            uvs_[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasUvs_ = false;
                        uvs_ = null;
                    }
                    for (int i = 0; i < vertices_.length; i++) {
                        normals_[i] = (short) (stream.read() << 8);
                    }
                    int morphs = stream.read();
                    if (morphs > 0) {
                        morphs_ = new short[morphs + 1][];
                        morphs_[0] = new short[size_vertices * 3];
                        for (int i = 0; i < size_vertices * 3; i++) {
                            morphs_[0][i] = vertices_[i];
                        }
                        for (int counter = 1; counter < morphs_.length; counter++) {
                            morphs_[counter] = new short[size_vertices * 3];
                            for (int i = 0; i < size_vertices * 3; i++) {
                                morphs_[counter][i] = (short) (stream.read() + (stream.read() << 8));
                            }
                        }
                    } else {
                        morphs_ = null;
                    }
                    // bone data is read and discarded
                    int bone_count = stream.read();
                    // Same bone skip as the others, at 2 + size_vertices + 10 bytes per bone.
                    if (bone_count > 0) {
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[size_vertices];
                        for (int i = 0; i < bone_count; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < bone_count; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int has_skin = stream.read();
                    if (has_skin != 64) {
                        hasSkin_ = false;
                        skin_ = null;
                    } else {
                        hasSkin_ = true;
                        skin_ = new byte[vertices_.length];
                        stream.read(skin_);
                    }
                    for (int i = 0; i < size_polygons; i++) {
                        polygons_[i] = 3;
                    }
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The iterations for i below 6 must run first, because they create the materials that
        // later iterations reuse.
        for (int i = 0; i < 36; i++) {
            if (i >= 6) {
                // For i of 6 or more the block is built from blocks[i % 6] with a new Appearance.
                // For i = 13, 13 % 6 = 1, so it is built from blocks[1].
                blocks[i] = new MeshPart(new Appearance(), blocks[i % 6]);
            } else {
                // Block materials are built the same way as piece materials, with vertex color
                // tracking on and specular set to 0xFF000000 + pieceColor(i), so a block and the
                // piece with the same index share a specular colour.
                blockMaterials[i] = new Material();
                blockMaterials[i].setVertexColorTrackingEnable(true);
                blockMaterials[i].setColor(8192, -16777216 + pieceColor(i));
            }
            blocks[i].appearance.setPolygonMode(polygonModes[0]);
            blocks[i].appearance.setCompositingMode(compositingModes[0]);
            // Block 13 gets blockMaterials[1], so all six copies of one shape share one Material
            // object.
            blocks[i].appearance.setMaterial(blockMaterials[i % 6]);
            world.addChild(blocks[i].node);
            // Every block, including blocks 0 to 5, starts hidden; the world holds all 36 nodes
            // with rendering off.
            blocks[i].node.setRenderingEnable(false);
        }
        light = new Light();
        // The light colour 16777215 is 0xFFFFFF, white. In the Light mode constants, 130 is OMNI,
        // a point light shining in all directions.
        light.setColor(16777215);
        light.setMode(130);
        light.setIntensity(0.5F);
        // The light is placed at (0, 120, 200) in world units at half intensity and is added after
        // every mesh.
        light.setTranslation(0.0F, 120.0F, 200.0F);
        world.addChild(light);
        light.setRenderingEnable(true);
    }
}
