/*
 * Plans board moves, drives the camera and shows a rotating model for the game screen, all through
 * shared static fields. buildPositionList fills colorTable with every (ring, slot) a piece can
 * reach in stepCount steps, moveToNearest lets direction keys change targetIndex among them, and
 * computeStatePaths, loadCurrentCoords and interpolatePosition turn that choice into a step path
 * and a timed screen position. handleInput routes key codes by gameState to these routines or to
 * state changes. initBackgroundScene must run before renderScene, which poses and draws the model,
 * and releaseScene drops it again. lookAt builds camera matrices using a bisection square root,
 * and updateSimulation eases the camera eye and focus towards their targets in fixed time steps.
 */
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Part 5 of 9 of one long class: scene setup, camera and position-update routines
// of the game screen. Members used here that are declared in the other parts:
//   private static void resetKeys()
//   private static boolean containsValue(int i, int i1)
//   private static void pauseGame()
//   private static void updateLevelType()
//   private static void finishRound()
//   private static void showRollMessage()
//   private static void showChoices()
//   private static void queueState(int i)
//   private static int abs(int i)
//   private static void initScene2()
//   public static InputStream openResource(int i)
//   private static Image getSpriteImage(int i)
//   private static void setViewport(int i, int i1, int i2, int i3)
//   private static void releaseGraphics3D()
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public static int crcTable[];
    public static int crc;
    public static int chunkStart;
    public static int writePos;
    /**
     * ASCII bytes of the PNG header, palette and end chunk type names as the PNG standard spells
     * them; these letters take one byte each in the default encoding used by getBytes.
     */
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static short palettes[][];
    public static byte drawBuffer[] = new byte[67322];
    public static int bufferPos;
    /**
     * musicFrames and musicFrameFlip are parallel arrays of equal length, one int per image.
     */
    public static Image musicFrames[] = new Image[77];
    public static int musicFrameFlip[] = new int[77];
    public static int drawState;
    /**
     * The playerUpdate body is empty, so any event passed to this listener has no effect.
     */
    public static PlayerListener playerListener = new PlayerListener()
    {
        public final void playerUpdate(Player player, String s, Object obj)
        {
        }
    };
    public static Player player;
    public static Font boldSmallFont = Font.getFont(64, Font.STYLE_BOLD, 8);
    public static int bufferLength;
    public static Graphics3D graphics3D;
    public static int animationTime;
    public static int currentTime;
    public static int speed;
    public static int energy;
    public static int lives;
    public static int levelNumber;
    public static short tableIndex[];
    public static boolean tableLoaded;
    public static int offsetX;
    public static int offsetY;
    public static int combo;
    public static int rank;
    public static int bonus;
    public static int hiScore;
    public static int coinCount;
    public static int keyCount;
    public static byte typeList[] = new byte[100];
    public static int itemCount;
    /**
     * Screen offsets of board slots: index ring * 36 + slot * 3 starts three shorts per slot, of
     * which +1 is added to boardX and +2 to boardY; rings run 0 to 5 and slots 0 to 11.
     */
    public static short yPositions[];
    /**
     * angle and velocityX are the piece's current x and y offsets; jumpPower and friction keep the
     * start pair, and velocityY and gravity the end pair, of the move being animated.
     */
    public static int angle;
    public static int velocityX;
    public static int velocityY;
    public static int gravity;
    public static int jumpPower;
    public static int friction;
    /**
     * colorTable holds (ring, slot) pairs for move candidates, two ints per entry; lightLevel
     * counts the entries, and fogLevel counts how many trailing entries are the slot-9 aliases
     * added in buildPositionList.
     */
    public static int colorTable[];
    public static int lightLevel;
    public static int fogLevel;
    /**
     * fogTable receives the path from computeStatePaths: the ring of step n is stored at index n
     * and its slot at n + 6.
     */
    public static int fogTable[];
    public static int mood;
    public static Texture2D texture;
    public static MeshPart rootNode;
    public static boolean sceneReady = false;
    public static World world;
    public static Camera camera;
    public static Transform cameraTransform;
    public static CompositingMode compositingModes[] = new CompositingMode[2];
    public static PolygonMode polygonModes[] = new PolygonMode[2];
    public static int focusX;
    public static int focusY;
    /**
     * Camera values are kept shifted left by 16, as the 60 << 16 and 80 << 16 constants in
     * updateSimulation show; the eye values ease towards the eyeTarget values and the smoothFocus
     * values towards the focus values.
     */
    public static int eyeTargetX;
    public static int eyeTargetY;
    public static int eyeTargetZ;
    public static int smoothFocusX;
    public static int smoothFocusY;
    public static int eyeX;
    public static int eyeY;
    public static int eyeZ;
    public static boolean pauseFlag;
    /**
     * viewMode flips between 0 and 1 in handleInput and picks both the camera targets and the
     * easing rate in updateSimulation.
     */
    public static int viewMode;
    /**
     * Carries leftover time between updateSimulation calls: it gains speed on each call and loses
     * 20 per easing step.
     */
    public static int fadeLevel = 0;
    public static int boardX;
    public static int boardY;
    /**
     * Marks row selection in states 9 and 16; it is set by the key that calls showRollMessage.
     */
    public static boolean loopFlag;
    public static int pieceIndex;
    public static int selectedRow;
    public static int selectedChoice;
    /**
     * Start of the current move animation; interpolatePosition measures currentTime from it.
     */
    public static long startTime;
    public static int targetIndex;
    public static int stepCount;
    /**
     * Four ints per piece: pieceIndex * 4 + 1 is the piece's ring and pieceIndex * 4 + 2 its slot.
     */
    public static int offsetsX[];
    public static int gameState;
    /**
     * Confirm keys in states 8 and 9 are ignored until 400 ms after this time.
     */
    public static long lastTickC;
    /**
     * Latch for handleInput: once it is set, later calls handle only the view toggle for as long
     * as it stays true.
     */
    public static boolean debugFlag;
    public static int stateCounter;
    public static int stateTime;

    private static void computeStatePaths()
    {
        // i and j are the piece's ring and slot; k and l are the ring and slot of the chosen
        // candidate.
        int i = offsetsX[pieceIndex * 4 + 1];
        int j = offsetsX[pieceIndex * 4 + 2];
        int k = colorTable[targetIndex * 2];
        int l = colorTable[targetIndex * 2 + 1];
        // Candidates at index lightLevel - fogLevel or later are the aliases appended by
        // buildPositionList. mapDirection turns an alias ring back into the original ring, and the
        // slot becomes 9, so the path ends on that slot-9 position. For example, alias ring 4 maps
        // back to ring 0.
        if(targetIndex >= lightLevel - fogLevel)
        {
            l = 9;
            k = mapDirection(k);
        }
        // flag picks the way round the outer loop: true walks towards lower rings by decrementing
        // the slot, and false towards higher ones. The 5/0 tests handle the wrap between the last
        // and first ring: i 0 with k 5 gives true, and i 5 with k 0 gives false.
        boolean flag = false;
        if(k == 5 && i == 0)
            flag = true;
        else if(k < i)
            flag = true;
        if(i == 5 && k == 0)
            flag = false;
        // Each pass is one step. Off the target ring, slot 0 jumps straight to slot 1 of ring k.
        // While both slots are below 6 the piece heads inward; if only the target is on the loop
        // it heads outward; otherwise it walks loop slots 6 to 11 and wraps into the neighbouring
        // ring. On the target ring the slot moves one towards l.
        for(int i1 = 0; i1 < stepCount; i1++)
        {
            if(i != k)
            {
                if(j == 0)
                {
                    i = k;
                    j = 1;
                } else
                if(j < 6 && l < 6)
                {
                    if(j > 0)
                        j--;
                } else
                if(j < 6)
                    j++;
                else
                if(flag)
                {
                    // Walking down past slot 6 lands on slot 11 of the previous ring, with ring 0
                    // wrapping to 5; the other branch goes from slot 11 to slot 6 of the next
                    // ring. Example: i 2, j 6 with flag true becomes i 1, j 11.
                    if(--j < 6)
                    {
                        j = 11;
                        if(--i < 0)
                            i = 5;
                    }
                } else
                {
                    if(++j > 11)
                    {
                        j = 6;
                        if(++i > 5)
                            i = 0;
                    }
                }
            } else
            if(l > j)
                j++;
            else
                j--;
            fogTable[i1] = i;
            fogTable[i1 + 6] = j;
        }

    }

    private static void loadCurrentCoords()
    {
        // Uses the same alias handling as computeStatePaths, so the end point is the original
        // slot-9 position.
        int i = colorTable[targetIndex * 2];
        int j = colorTable[targetIndex * 2 + 1];
        if(targetIndex >= lightLevel - fogLevel)
        {
            j = 9;
            i = mapDirection(i);
        }
        // The start offsets come from the piece's current ring and slot. They are also copied to
        // jumpPower and friction, so interpolatePosition can still blend from them after angle and
        // velocityX change.
        angle = yPositions[offsetsX[pieceIndex * 4 + 1] * 12 * 3 + offsetsX[pieceIndex * 4 + 2] * 3 + 1];
        velocityX = yPositions[offsetsX[pieceIndex * 4 + 1] * 12 * 3 + offsetsX[pieceIndex * 4 + 2] * 3 + 2];
        jumpPower = angle;
        friction = velocityX;
        velocityY = yPositions[i * 12 * 3 + j * 3 + 1];
        gravity = yPositions[i * 12 * 3 + j * 3 + 2];
    }

    private static void interpolatePosition()
    {
        // Linear blend over stepCount * 200 ms, that is 200 ms per step. Example: stepCount 3,
        // start 40, end 100 and 300 ms elapsed give 40 + 300 * 60 / 600 = 70. The end value is
        // reached exactly at stepCount * 200 ms.
        angle = jumpPower + ((int)(currentTime - startTime) * (velocityY - jumpPower)) / (stepCount * 200);
        velocityX = friction + ((int)(currentTime - startTime) * (gravity - friction)) / (stepCount * 200);
    }

    private static void addPosition(int i, int j)
    {
        // Rings wrap by one only: -1 becomes 5 and 6 becomes 0. This covers the i - 1 and i + 1
        // neighbours passed in by buildPositionList.
        if(i < 0)
            i = 5;
        if(i > 5)
            i = 0;
        // Appends at index lightLevel, so callers reset lightLevel before they start filling the
        // list.
        colorTable[lightLevel * 2] = i;
        colorTable[lightLevel * 2 + 1] = j;
        lightLevel++;
    }

    private static void buildPositionList()
    {
        // Rebuilds the list from scratch for the piece at ring i, slot j moving stepCount steps; k
        // is the slot reached by going straight outward.
        lightLevel = 0;
        int i = offsetsX[pieceIndex * 4 + 1];
        int j = offsetsX[pieceIndex * 4 + 2];
        int k = j + stepCount;
        // From the centre, every ring is reachable at slot stepCount.
        if(j == 0)
        {
            for(int l = 0; l < 6; l++)
                addPosition(l, stepCount);

        } else
        if(j < 6)
        {
            // On a spoke (slots 1 to 5), if the steps exceed the distance j to the centre, the
            // piece passes through it and comes out on every other ring at slot stepCount - j;
            // otherwise it stops further in on its own ring. Example: j 2 with stepCount 3 adds
            // slot 1 on the five other rings.
            if(stepCount > j)
            {
                for(int i1 = 0; i1 < 6; i1++)
                    if(i1 != i)
                        addPosition(i1, stepCount - j);

            } else
            {
                addPosition(i, j - stepCount);
            }
            // Moving outward past slot 6 forks: forward onto slot k of the same ring, or back onto
            // the previous ring's loop. Example: j 4 with stepCount 3 gives k 7 and adds (i, 7)
            // and (i - 1, 11).
            if(stepCount + j > 6)
            {
                addPosition(i, k);
                addPosition(i - 1, 12 - (k - 6));
            } else
            {
                addPosition(i, k);
            }
        } else
        {
            // On the loop (slots 6 to 11), j - stepCount moves backward and continues down the
            // spoke once it passes slot 6. l1 > 0 means that backward move could instead cross
            // onto the previous ring's loop, and i2 is how far a forward move passes slot 11.
            // Example: j 10 with stepCount 3 adds (i, 7), then (i + 1, 7) and (i + 1, 5).
            int j1 = 0;
            int k1 = 0;
            int l1 = 6 - (j - stepCount);
            int i2 = k - 12;
            if(l1 > 0)
                addPosition(i - 1, 12 - l1);
            addPosition(i, j - stepCount);
            if(i2 < 0)
                addPosition(i, 12 + i2);
            else
            if(i2 == 0)
                addPosition(i + 1, 6);
            else
            {
                addPosition(i + 1, 6 + i2);
                addPosition(i + 1, 6 - i2);
            }
        }
        // Every slot-9 candidate gets an alias at slot 6 of the ring four further on (ring + 4 mod
        // 6, so 1 goes to 5 and 2 to 0). The loop bound grows as aliases are appended, but aliases
        // have slot 6 and are never aliased again. They always end up at the end of the list, and
        // fogLevel counts them.
        fogLevel = 0;
        for(int j1 = 0; j1 < lightLevel; j1++)
            if(colorTable[j1 * 2 + 1] == 9)
            {
                switch(colorTable[j1 * 2])
                {
                case 0:
                    addPosition(4, 6);
                    break;

                case 1:
                    addPosition(5, 6);
                    break;

                case 2:
                    addPosition(0, 6);
                    break;

                case 3:
                    addPosition(1, 6);
                    break;

                case 4:
                    addPosition(2, 6);
                    break;

                case 5:
                    addPosition(3, 6);
                    break;
                }
                fogLevel++;
            }

    }

    private static int mapDirection(int i)
    {
        // Inverse of the alias table in buildPositionList: it returns ring - 4 mod 6, so 5 gives 1
        // and 0 gives 2. Any value outside 0 to 5 is treated like 4 and yields 0.
        switch(i)
        {
        case 0:
            i = 2;
            break;

        case 1:
            i = 3;
            break;

        case 2:
            i = 4;
            break;

        case 3:
            i = 5;
            break;

        case 5:
            i = 1;
            break;

        case 4:
        default:
            i = 0;
            break;
        }
        return i;
    }

    private static void moveToNearest(int i, int j)
    {
        // ai collects the indices of candidates on the requested side; only entries below i1 are
        // ever read, and those are always written first.
        int ai[] = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        };
        // k and l are the screen position of the current target. Only the signs of i (horizontal)
        // and j (vertical) count, and i is tested first.
        int k = boardX + yPositions[colorTable[targetIndex * 2] * 12 * 3 + colorTable[targetIndex * 2 + 1] * 3 + 1];
        int l = boardY + yPositions[colorTable[targetIndex * 2] * 12 * 3 + colorTable[targetIndex * 2 + 1] * 3 + 2];
        int i1 = 0;
        for(int j1 = 0; j1 < lightLevel; j1++)
        {
            if(j1 == targetIndex)
                continue;
            // Horizontal moves filter on x only and vertical moves on y only; a candidate with an
            // equal coordinate is never on the requested side.
            if(i != 0)
            {
                int k1 = boardX + yPositions[colorTable[j1 * 2] * 12 * 3 + colorTable[j1 * 2 + 1] * 3 + 1];
                if(i < 0 && k1 < k)
                    ai[i1++] = j1;
                else
                if(i > 0 && k1 > k)
                    ai[i1++] = j1;
                continue;
            }
            int l1 = boardY + yPositions[colorTable[j1 * 2] * 12 * 3 + colorTable[j1 * 2 + 1] * 3 + 2];
            if(j < 0 && l1 < l)
                ai[i1++] = j1;
            else
            if(j > 0 && l1 > l)
                ai[i1++] = j1;
        }

        // If no candidate lies on that side, targetIndex stays unchanged.
        if(i1 == 0)
            return;
        // Candidates inside a cone around the axis come first: the off-axis gap must be below 0.8
        // of the on-axis gap, and the smallest on-axis gap wins. Example: moving right from (100,
        // 100), (150, 110) passes with 40 > 10, but (130, 160) fails with 24 against 60.
        int i2 = 10000;
        for(int j1 = 0; j1 < i1; j1++)
        {
            int k1 = boardX + yPositions[colorTable[ai[j1] * 2] * 12 * 3 + colorTable[ai[j1] * 2 + 1] * 3 + 1];
            int l1 = boardY + yPositions[colorTable[ai[j1] * 2] * 12 * 3 + colorTable[ai[j1] * 2 + 1] * 3 + 2];
            final int dx = abs(k1 - k);
            int dy = abs(l1 - l);
            if(i != 0 && (8 * dx) / 10 > dy && dx < i2)
            {
                i2 = dx;
                targetIndex = ai[j1];
            }
            if(j != 0 && (8 * dy) / 10 > dx && dy < i2)
            {
                i2 = dy;
                targetIndex = ai[j1];
            }
        }

        if(i2 == 10000)
        {
            // nothing lies close to the requested direction: take the nearest candidate
            for(int j1 = 0; j1 < i1; j1++)
            {
                int k1 = boardX + yPositions[colorTable[ai[j1] * 2] * 12 * 3 + colorTable[ai[j1] * 2 + 1] * 3 + 1];
                int l1 = boardY + yPositions[colorTable[ai[j1] * 2] * 12 * 3 + colorTable[ai[j1] * 2 + 1] * 3 + 2];
                // Distance here is the sum of the x and y gaps, so (130, 160) scores 90 when
                // measured from (100, 100).
                final int dist = abs(k1 - k) + abs(l1 - l);
                if(dist < i2)
                {
                    i2 = dist;
                    targetIndex = ai[j1];
                }
            }

            return;
        }
    }

    private static void handleInput(int i)
    {
        // i is tested against key codes with containsValue. The view toggle comes before the
        // debugFlag latch, so it still works while all other input is locked out.
        resetKeys();
        if(containsValue(i, 196638))
            viewMode = 1 - viewMode;
        if(debugFlag)
            return;
        // handleInput never clears this flag, so every later call returns above until it is false
        // again.
        debugFlag = true;
        // This code pauses in every state except 9 and 16 before row selection starts; in those
        // two states it starts row selection below instead.
        if(containsValue(i, 43) && (gameState != 9 && gameState != 16 || loopFlag))
        {
            pauseGame();
            return;
        }
        // In states 8 and 9, confirm is ignored within 400 ms after lastTickC.
        if((gameState == 9 || gameState == 8) && containsValue(i, 196616) && lastTickC + 400L > currentTime)
            return;
        switch(gameState)
        {
        case 9:
        case 16:
            if(containsValue(i, 43))
            {
                showRollMessage();
                loopFlag = true;
                return;
            }
            // Up and down move selectedRow within 0 to keyCount - 1 while rows are being selected.
            // Otherwise they cycle itemCount through 0, 1 and 2, wrapping at both ends.
            if(containsValue(i, 131072))
                if(loopFlag)
                {
                    if(selectedRow > 0)
                        selectedRow--;
                } else
                {
                    itemCount--;
                    if(itemCount < 0)
                        itemCount = 2;
                }
            if(containsValue(i, 131074))
                if(loopFlag)
                {
                    if(selectedRow < keyCount - 1)
                        selectedRow++;
                } else
                {
                    itemCount++;
                    if(itemCount > 2)
                        itemCount = 0;
                }
            // Recomputes selectedRow and mood from typeList. k counts entries, and selectedRow
            // rises each time k exceeds hiScore: with hiScore 2, entries 0 and 1 keep row 0, entry
            // 2 moves to row 1 and entry 5 to row 2. At the first entry of type itemCount, mood
            // counts the directly following entries of that type whose index is at least
            // (selectedRow + 1) * hiScore + mood.
            if(!loopFlag)
            {
                selectedRow = 0;
                mood = 0;
                int k = 0;
                for(int l = 0; l < coinCount; l++)
                {
                    k++;
                    if(k > hiScore)
                    {
                        k = 0;
                        selectedRow++;
                    }
                    if(typeList[l] == itemCount)
                    {
                        for(int i1 = l + 1; i1 < coinCount && typeList[i1] == itemCount && i1 >= (selectedRow + 1) * hiScore + mood; i1++)
                            mood++;

                        break;
                    }
                }

            }
            // Confirm opens the choices while rows are selected, or else takes itemCount as the
            // choice; three more codes pick choices 0, 1 and 2 directly. All of these go to state
            // 10, and states 9 and 16 never reach the shared confirm at the end.
            if(containsValue(i, 196616))
            {
                if(loopFlag)
                {
                    showChoices();
                    return;
                } else
                {
                    selectedChoice = itemCount;
                    queueState(10);
                    return;
                }
            }
            if(containsValue(i, 99))
            {
                selectedChoice = 0;
                queueState(10);
                return;
            }
            if(containsValue(i, 100))
            {
                selectedChoice = 1;
                queueState(10);
                return;
            }
            if(containsValue(i, 101))
            {
                selectedChoice = 2;
                queueState(10);
                return;
            }
            return;

        // Confirm leaves the switch, so the shared code below asks for state 6. Direction codes
        // move the highlighted candidate, and updateLevelType runs on every call that does not
        // confirm.
        case 5:
            if(containsValue(i, 196616))
                break;
            if(containsValue(i, 131076))
                moveToNearest(-1, 0);
            if(containsValue(i, 131078))
                moveToNearest(1, 0);
            if(containsValue(i, 131072))
                moveToNearest(0, -1);
            if(containsValue(i, 131074))
                moveToNearest(0, 1);
            updateLevelType();
            return;

        case 11:
            return;

        // These states share row navigation. State 18 ends the round on confirm instead of
        // advancing; the others fall through to the shared confirm.
        case 1:
        case 8:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 18:
        case 19:
            if(containsValue(i, 131072) && selectedRow > 0)
                selectedRow--;
            if(containsValue(i, 131074) && selectedRow < keyCount - 1)
                selectedRow++;
            if(gameState == 18)
            {
                if(containsValue(i, 196616))
                    finishRound();
                return;
            }
            break;

        default:
            break;
        }
        // Confirm asks queueState for the next state number.
        if(containsValue(i, 196616))
            queueState(gameState + 1);
    }

    // square root of f by bisection, accurate to within f1
    private static float solveParameter(float f, float f1)
    {
        float mid = 0.0F;
        boolean flag = false;
        float high;
        float low;
        // For f above 1 the root lies between 0 and f; otherwise it lies between f and 1, because
        // squaring shrinks values below 1.
        if(f > 1.0F)
        {
            high = f;
            low = 0.0F;
        } else
        {
            high = 1.0F;
            low = f;
        }
        do
        {
            if(flag)
                break;
            mid = (high + low) / 2.0F;
            float square = mid * mid;
            float error;
            // The tolerance limits the error of the square, not of the root. For f 16 and f1
            // 0.016, mid 8 squares to 64 and becomes high; mid 4 then squares to exactly 16, and
            // it is returned at the next pass.
            if((error = absValue(f - square)) < f1)
                flag = true;
            else
            if(square >= f)
                high = mid;
            else
                low = mid;
        } while(true);
        return mid;
    }

    private static final void lookAt(Transform transform, float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8)
    {
        // The arguments are eye (f, f1, f2), target (f3, f4, f5) and up (f6, f7, f8). forward is
        // the unit vector from eye to target, side is up × forward and the new up is side ×
        // forward. Each is normalised with approxLength, so it is a unit vector only to within
        // that tolerance.
        float af[] = new float[16];
        float dx = f3 - f;
        float dy = f4 - f1;
        float dz = f5 - f2;
        float invForward = 1.0F / approxLength(dx, dy, dz);
        float forwardX = dx * invForward;
        float forwardY = dy * invForward;
        float forwardZ = dz * invForward;
        float sx = f7 * forwardZ - f8 * forwardY;
        float sy = f8 * forwardX - f6 * forwardZ;
        float sz = f6 * forwardY - f7 * forwardX;
        float invSide = 1.0F / approxLength(sx, sy, sz);
        float sideX = sx * invSide;
        float sideY = sy * invSide;
        float sideZ = sz * invSide;
        float ux = sideY * forwardZ - sideZ * forwardY;
        float uy = sideZ * forwardX - sideX * forwardZ;
        float uz = sideX * forwardY - sideY * forwardX;
        float invUp = 1.0F / approxLength(ux, uy, uz);
        float upX = ux * invUp;
        float upY = uy * invUp;
        float upZ = uz * invUp;
        // Transform.set reads the 16 values row by row, so the columns are -side, -up and
        // -forward, with the eye as translation, and the camera's local -Z points at the target.
        // For eye (0, 0, 500), target at the origin and up +Y, the columns come out as (1, 0, 0),
        // (0, 1, 0) and (0, 0, 1).
        af[0] = -sideX;
        af[1] = -upX;
        af[2] = -forwardX;
        af[3] = f;
        af[4] = -sideY;
        af[5] = -upY;
        af[6] = -forwardY;
        af[7] = f1;
        af[8] = -sideZ;
        af[9] = -upZ;
        af[10] = -forwardZ;
        af[11] = f2;
        af[12] = 0.0F;
        af[13] = 0.0F;
        af[14] = 0.0F;
        af[15] = 1.0F;
        transform.set(af);
    }

    private static final float approxLength(float f, float f1, float f2)
    {
        float f3;
        // The tolerance is a thousandth of the squared length, so the length is within about 0.05%
        // of the true value; for (3, 4, 0) the square is 25 and the tolerance 0.025.
        final float tolerance = (f3 = f * f + f1 * f1 + f2 * f2) / 1000.0F;
        return solveParameter(f3, tolerance);
    }

    private static final float absValue(float f)
    {
        if(f > 0.0F)
            return f;
        else
            return -f;
    }

    private static final Texture2D createTexture(int i, int j)
    {
        // Wraps sprite image i in an Image2D of format 100. j is passed to setBlending, so it must
        // be one of the Texture2D blending function constants.
        Texture2D texture2d;
        (texture2d = new Texture2D(new Image2D(100, getSpriteImage(i)))).setBlending(j);
        return texture2d;
    }

    private static void initBackgroundScene()
    {
        // This method does not assign world; it must be ready by the time setBackground is called,
        // after initScene2.
        initScene2();
        Background background;
        (background = new Background()).setColor(0xffffff);
        world.setBackground(background);
        texture = createTexture(1, 227);
        // The model is parsed in the instance initializer of an anonymous MeshPart subclass, which
        // runs right after the MeshPart constructor has received the new Appearance.
        rootNode = new MeshPart(new Appearance())
        {
            {
                try
                {
                    InputStream is;
                    // Resource 6 is little-endian: first two 32-bit counts, vertices vc and then
                    // strips vp, each built from four bytes, low byte first.
                    int vc = ((is = openResource(6)).read()) + ((is.read()) << 8) + ((is.read()) << 16) + ((is.read()) << 24);
                    int vp = ((is.read()) + ((is.read()) << 8) + ((is.read()) << 16) + ((is.read()) << 24));
                    stripLengths = new int[vp];
                    positions = new short[vc * 3];
                    normals = new short[vc * 3];
                    for (int i2 = 0; i2 < vc * 3; i2++)
                    {
                        // Positions are signed 16-bit little-endian values, three per vertex. The
                        // first value of each triple is negated, mirroring the model in x.
                        positions[i2] = (short) (((is.read()) + ((is.read()) << 8)));
                        if (i2 % 3 == 0)
                        {
                            positions[i2] = (short) (-positions[i2]);
                        }
                    }
                    int cst = 0;
                    for (int i3 = 0; i3 < vp; i3++)
                    {
                        // Strip lengths take one byte each; their sum sets how many 16-bit indices
                        // follow.
                        stripLengths[i3] = is.read();
                        cst += stripLengths[i3];
                    }
                    indices = new int[cst];
                    for (int i3 = 0; i3 < cst; i3++)
                    {
                        indices[i3] = (short) (((is.read()) + ((is.read()) << 8)));
                    }
                    int texFlag;
                    // A zero flag byte means two 16-bit texture coordinates per vertex follow. The
                    // second is stored as 0xffff minus the read value, flipping it vertically.
                    if ((texFlag = is.read()) == 0)
                    {
                        hasTexCoords = true;
                        texCoords = new short[vc * 2];
                        for (int i4 = 0; i4 < vc; i4++)
                        {
                            texCoords[i4 * 2] = (short) (((is.read()) + ((is.read()) << 8)));
                            texCoords[i4 * 2 + 1] = (short) (0xffff - ((is.read()) + ((is.read()) << 8)));
                        }
                    }
                    else
                    {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    // Normals take one byte per position component, placed in the high byte: 0x40
                    // becomes 16384, and bytes from 0x80 up turn negative.
                    for (int i4 = 0; i4 < positions.length; i4++)
                    {
                        int value = is.read();
                        normals[i4] = (short) (value << 8);
                    }
                    int morphCount;
                    // Morph entry 0 is a copy of the base positions after the x flip. It is
                    // followed by morphCount targets of vc * 3 16-bit values, used as read.
                    if ((morphCount = is.read()) > 0)
                    {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vc * 3];
                        for (int i5 = 0; i5 < vc * 3; i5++)
                        {
                            morphTargets[0][i5] = positions[i5];
                        }
                        for (int i5 = 1; i5 < morphTargets.length; i5++)
                        {
                            morphTargets[i5] = new short[vc * 3];
                            for (int i6 = 0; i6 < vc * 3; i6++)
                            {
                                morphTargets[i5][i6] = (short) (((is.read()) + ((is.read()) << 8)));
                            }
                        }
                    }
                    else
                    {
                        morphTargets = null;
                    }
                    int roadCount;
                    if ((roadCount = is.read()) > 0)
                    {
                        // these sections are read and skipped
                        for (int r = 0; r < roadCount; r++)
                        {
                            is.read();
                            is.read();
                        }
                        // Per section, the data is 2 bytes, then vc bytes, then 10 bytes, read in
                        // three passes over all sections.
                        byte tmp[] = new byte[vc];
                        for (int r = 0; r < roadCount; r++)
                        {
                            is.read(tmp);
                        }
                        for (int r = 0; r < roadCount; r++)
                        {
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                            is.read();
                        }
                    }
                    int marker;
                    // A marker byte of 64 means one flag byte per position component follows; any
                    // other value leaves the flags off.
                    if ((marker = is.read()) != 64)
                    {
                        hasVertexFlags = false;
                        vertexFlags = null;
                    }
                    else
                    {
                        hasVertexFlags = true;
                        vertexFlags = new byte[positions.length];
                        is.read(vertexFlags);
                    }
                    // Every strip length becomes 3 after the index count was taken from the stored
                    // lengths, so buildMesh treats each strip as three indices.
                    for (int i10 = 0; i10 < vp; i10++)
                    {
                        stripLengths[i10] = 3;
                    }
                    System.gc();
                    buildMesh();
                }
                catch (Exception e)
                {
                    // a model that fails to load is left as it is
                }
            }
        };
        // sceneReady is set only after the mesh is in world, so releaseScene clears these
        // references only once a scene has been built.
        rootNode.appearance.setPolygonMode(polygonModes[0]);
        rootNode.appearance.setCompositingMode(compositingModes[0]);
        rootNode.appearance.setTexture(0, texture);
        world.addChild(rootNode.mesh);
        rootNode.mesh.setRenderingEnable(true);
        sceneReady = true;
    }

    private static void releaseScene()
    {
        // Without a built scene nothing changes, and repeated calls after the first do nothing.
        // After a release, world and rootNode are null until initBackgroundScene runs again.
        if(!sceneReady)
        {
            return;
        } else
        {
            sceneReady = false;
            texture = null;
            rootNode = null;
            world = null;
            return;
        }
    }

    private static void renderScene()
    {
        // elapsed counts from 2400 in stateTime's units; before that point it is negative and the
        // model sits higher.
        final int elapsed = stateTime - 2400;
        // Fixed camera at z 500 looking at the origin with +Y up. The 0.75 aspect matches the 240
        // by 320 viewport set below.
        lookAt(cameraTransform, 0.0F, 0.0F, 500F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        camera.setPerspective(65F, 0.75F, 10.1F, 20000F);
        camera.setTransform(cameraTransform);
        // f drops 0.03 per unit of elapsed and stops at 0, so the y offset f * 6 goes from 600 at
        // elapsed 0 to 0 from about 3334 on. At elapsed 1600 it is 52 * 6 = 312.
        float f = (100F - (float)elapsed * 0.03F);
        if(f < 0.0F)
            f = 0.0F;
        int i;
        // j runs from 90 to 269 and jumps back to 90 every 1800 units of animationTime; it drives
        // both rootNode.update and the Y rotation in degrees. Example: animationTime 2500 gives
        // 250 % 180 + 90 = 160.
        int j = (i = animationTime / 10) % 180 + 90;
        rootNode.update(j);
        // Because translate, rotate and scale are post-multiplied in that order, vertices are
        // scaled by 0.1 first, then rotated, then raised.
        rootNode.transform.setIdentity();
        rootNode.transform.postTranslate(0.0F, f * 6F, 0.0F);
        rootNode.transform.postRotate(j, 0.0F, 1.0F, 0.0F);
        rootNode.transform.postScale(0.1F, 0.1F, 0.1F);
        rootNode.mesh.setTransform(rootNode.transform);
        setViewport(0, 0, 240, 320);
        renderWorld(world);
        releaseGraphics3D();
    }

    private static void updateSimulation()
    {
        // Targets are refreshed only while pauseFlag is set; the easing below runs on every call.
        if(pauseFlag)
        {
            // viewMode 1 uses a fixed high view. In the same shifted scale, 40960 << 4 is 10 <<
            // 16, 25600 << 7 is 50 << 16 and 25600 << 9 is 200 << 16. viewMode 0 keeps the eye 80
            // units past focusY in z and 60 units up.
            if(viewMode == 1)
            {
                focusY = 40960 << 4;
                focusX = 0;
                eyeTargetZ = 25600 << 7;
                eyeTargetY = 25600 << 9;
            } else
            {
                eyeTargetZ = focusY + (80 << 16);
                eyeTargetY = 60 << 16;
            }
            eyeTargetX = focusX;
        }
        // ease the camera towards its targets in 20 ms steps
        for(fadeLevel += speed; fadeLevel > 0; fadeLevel -= 20)
        {
            // The loop header adds speed to fadeLevel and runs one easing step per 20 units,
            // keeping the remainder. With speed 50 from 0, steps run at 50, 30 and 10 and leave
            // -10, so the next call with 50 runs two steps.
            if(viewMode == 1)
            {
                // Since + binds tighter than >>, each step moves the eye 1/32 of the remaining gap
                // here and 1/128 in viewMode 0; the focus always moves 1/16.
                eyeX = eyeX * 31 + eyeTargetX >> 5;
                eyeY = eyeY * 31 + eyeTargetY >> 5;
                eyeZ = eyeZ * 31 + eyeTargetZ >> 5;
            } else
            {
                eyeX = eyeX * 127 + eyeTargetX >> 7;
                eyeY = eyeY * 127 + eyeTargetY >> 7;
                eyeZ = eyeZ * 127 + eyeTargetZ >> 7;
            }
            smoothFocusX = smoothFocusX * 15 + focusX >> 4;
            smoothFocusY = smoothFocusY * 15 + focusY >> 4;
            // Keeps eyeZ at least 10 unshifted units above smoothFocusY after every step.
            if(eyeZ <= smoothFocusY + 10)
                eyeZ = smoothFocusY + 10;
        }

    }

}
