import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public static int state;

    public static int[] frameBuffer;

    public static int carCount;

    public static int[] carData;

    public static Graphics3D graphics3D;

    public Appearance appearance;

    public Appearance appearance2;

    public static Background background;

    public static TriangleStripArray stripArray;

    public static VertexArray vertexArray;

    public int frameCount;

    public static int timer;

    public static int playerIndex;

    public static int brakeIndex;

    public static int lastEvent;

    public static boolean englishLanguage;

    public static boolean hasExtraLevels;

    public static final int[] levelCounts;

    public static String[] labels2;

    public static int levelIndex2;

    public static short[] levelData;

    public static short[] bestValues;

    public static boolean[] unlocked;

    public static int energy2;

    public static int energy;

    public static GameScreen instance;

    public static int skill;

    public static int headerId;

    public static int[] nodeTable2;

    public static int[] dialogNodes;

    public static int musicId;

    public static int farLayerNode;

    public static int nearLayerNode;

    public static int fillNode;

    public static int groundNode;

    public static int[] nodes;

    public static final short[] sqrtTable;

    public static int sinPitch;

    public static int sinYaw;

    public static int cosPitch;

    public static int cosYaw;

    public static int cameraX;

    public static int cameraY;

    public static int cameraZ;

    public static int pitch;

    public static int yaw;

    public static final short[] trigTable;

    public static int cosValue;

    public static int sinValue;

    public static int[] trackData;

    public static int decodedCount;

    public static int dataBase;

    public static boolean wrapAround;

    public static int[] initialValues;

    public static final int[] prevValues;

    public static int[][] deltaTables;

    public static short[] trackResources;

    public static int[] bitWidths;

    public static byte[] streamData;

    public static int rowOffset;

    public static boolean resumed;

    public static int blockIndex;

    public static int bitBuffer;

    public static int bitsConsumed;

    public static int bitCount;

    public static int streamPos;

    public static boolean dirtyFlag;

    public static boolean dirty;

    public static int projectedX;

    public static int projectedY;

    public static int relativeX;

    public static int relativeZ;

    public int[] options;

    private short[] activePlayers;

    public long keysDown;

    public long keysReleased;

    public long keysPressed;

    private int keyBuffer;

    private int[] cheatCodes;

    private int cheatCount;

    public int cheatFlags;

    public int volume;

    public ResourceLoader midlet;

    private void updateSettingNodes(int[] nodeData, boolean force, boolean visible)
    {
        if (dialogNodes != null && nodeData[0] > 1) {
            // A value counts as set when it is above 0 or at most -1000. force replaces that test
            // with `visible`.
            boolean showFirst = options[7] != 0 && (options[4] > 0 || options[4] <= -1000);
            if (force) {
                showFirst = visible;
            }
            if (showFirst) {
                setNodeText(nodeData, dialogNodes[4], getLabel(options[4]), 0);
            }
            for (int j = 0; j < 3; j++) {
                if (showFirst) {
                    // Bit 0 at offset 4 of each of the three nodes is set when the group is shown
                    // and cleared otherwise.
                    nodeData[dialogNodes[3 + j] + 4] |= 1;
                } else {
                    nodeData[dialogNodes[3 + j] + 4] &= ~1;
                }
            }
            boolean showSecond = options[11] != 0 && (options[8] > 0 || options[8] <= -1000);
            if (force) {
                showSecond = visible;
            }
            if (showSecond) {
                setNodeText(nodeData, dialogNodes[1], getLabel(options[8]), 0);
            }
            for (int j = 0; j < 3; j++) {
                if (showSecond) {
                    nodeData[dialogNodes[0 + j] + 4] |= 1;
                } else {
                    nodeData[dialogNodes[0 + j] + 4] &= ~1;
                }
            }
        }
        setDirty(true);
    }

    /**
     * Record layout: version byte 9, bestValues as shorts, six unlock flags, then the two language
     * and level flags. loadProgress must read the same order.
     */
    private void saveProgress(int slot)
    {
        try {
            Thread.sleep(500);
        } catch (Exception e) {}
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).write(9);
            for (int j = 0; j < bestValues.length; j++) {
                out.writeShort(bestValues[j]);
            }
            for (int j = 0; j < 6; j++) {
                out.writeBoolean(unlocked[j]);
            }
            out.writeBoolean(englishLanguage);
            out.writeBoolean(hasExtraLevels);
            byte[] data = stream.toByteArray();
            midlet.writeRecord(slot, data, true);
            out.close();
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private boolean loadProgress(int slot)
    {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        boolean ok = true;
        try {
            byte[] data = midlet.readRecord(slot);
            stream = new ByteArrayInputStream(data);
            int version;
            // A version other than 9 is rejected before any field is overwritten.
            if ((version = (in = new DataInputStream(stream)).read()) != 9) {
                return false;
            }
            for (int j = 0; j < bestValues.length; j++) {
                bestValues[j] = in.readShort();
            }
            for (int j = 0; j < 6; j++) {
                unlocked[j] = in.readBoolean();
            }
            englishLanguage = in.readBoolean();
            hasExtraLevels = in.readBoolean();
        } catch (Exception e) {
            ok = false;
        }
        try {
            in.close();
            stream.close();
        } catch (Exception e) {}
        return ok;
    }

    private void setVolume(int volume)
    {
        if (headerId > 0 && nodeTable2 != null) {
            // Maps volume 0..100 onto 0..106, e.g. 50 gives 53.
            nodeTable2[headerId + 7] = 106 * volume / 100;
        }
        this.volume = volume;
        // Settings are refreshed only when called off the main thread.
        if (Thread.currentThread() != ResourceLoader.mainThread) {
            refreshSettings();
        }
    }

    private static void playMusic(boolean keepCurrent)
    {
        if (!keepCurrent) {
            // Level records are ten shorts. Field 6 selects the track; otherwise one of two is
            // picked at random.
            musicId = levelData[levelIndex2 * 10 + 6] == 9 ? 211 : (ResourceLoader.randomInt(4) & 1) == 0 ? 212 : 213;
        }
        instance.playSound(0, musicId, -1, true);
    }

    public final void releasePlayers()
    {
        for (int j = 0; j < activePlayers.length; j++) {
            if (activePlayers[j] != 0) {
                releasePlayer(activePlayers[j]);
            }
        }
    }

    private void setLanguage(int index, boolean updateFlag)
    {
        midlet.loadLanguage(labels2[index]);
        if (updateFlag) {
            englishLanguage = labels2[index].equals("en");
        }
        // The index is stored as a single byte, so it must fit in one.
        midlet.writeRecord(4, new byte[]{(byte) index}, false);
    }

    public final void pointerPressed(int x, int y) {}

    public final void keyPressed(int keyCode)
    {
        int digit = 0;
        // '#' gives 11, '*' gives 10 and '0'..'9' give their digit. Any other key clears the
        // sequence.
        switch (keyCode) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                keyBuffer = 0;
                break;
        }
        // Keypad presses are collected four bits each and compared with the cheat codes
        keyBuffer = keyBuffer << 4 | digit;
        int sequence = keyBuffer & ~0;
        // The first matching code sets its bit in cheatFlags and starts a new sequence.
        for (int j = 0; j < cheatCount; j++) {
            if (cheatCodes[j] == sequence) {
                cheatFlags |= 1 << j;
                keyBuffer = 0;
                break;
            }
        }
        int keyBit = getKeyBit(keyCode);
        // A press marks the key down and newly pressed and cancels a pending release.
        keysDown |= (long) keyBit;
        keysPressed |= (long) keyBit;
        keysReleased &= (long) ~keyBit;
    }

    public final void keyReleased(int keyCode)
    {
        int keyBit = getKeyBit(keyCode);
        keysReleased |= (long) keyBit;
    }

    public final void keyRepeated(int keyCode)
    {
        super.keyRepeated(keyCode);
    }

    private static void positionCamera(int x, int y, int z, int back, int up)
    {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        int backScaled = cosPitch * back;
        cameraX -= sinYaw * backScaled >> 16;
        cameraY -= sinPitch * back >> 8;
        cameraZ -= cosYaw * backScaled >> 16;
        int upScaled = up * sinPitch;
        cameraX -= sinYaw * upScaled >> 16;
        cameraY += cosPitch * up >> 8;
        cameraZ -= cosYaw * upScaled >> 16;
    }

    private static void updateCameraAngles()
    {
        // sinCos writes the shared sinValue and cosValue, so a caller's values are saved and
        // restored around it.
        int savedSin = sinValue;
        int savedCos = cosValue;
        int yawAngle;
        sinCos(yawAngle = yaw & 0x3ffff);
        // Dropping 8 bits leaves values scaled by 256. A product of two of them is shifted by 16,
        // a single one by 8.
        sinYaw = sinValue >> 8;
        cosYaw = cosValue >> 8;
        int pitchAngle;
        sinCos(pitchAngle = pitch & 0x3ffff);
        sinPitch = sinValue >> 8;
        cosPitch = cosValue >> 8;
        sinValue = savedSin;
        cosValue = savedCos;
    }

    // Looks up sine and cosine of an angle (262144 units per turn) in the quarter-wave table
    private static void sinCos(int angle)
    {
        // Only one correction is applied each way, so the angle must lie in -262144..524287.
        if (angle < 0) {
            angle += 262144;
        }
        if (angle >= 262144) {
            angle -= 262144;
        }
        int step;
        // step counts 8192 per turn, so each quadrant is 2048 table steps. Table entries are read
        // as unsigned 16-bit.
        if ((step = angle >> 5) >= 6144) {
            int offset = 2048 + (6144 - step);
            sinValue = -(trigTable[offset] & 0xffff);
            cosValue = trigTable[2048 - offset] & 0xffff;
            return;
        }
        if (step >= 4096) {
            int offset = -(4096 - step);
            sinValue = -(trigTable[offset] & 0xffff);
            cosValue = -(trigTable[2048 - offset] & 0xffff);
            return;
        }
        if (step >= 2048) {
            int offset = 2048 + (2048 - step);
            sinValue = trigTable[offset] & 0xffff;
            cosValue = -(trigTable[2048 - offset] & 0xffff);
            return;
        }
        sinValue = trigTable[step] & 0xffff;
        cosValue = trigTable[2048 - step] & 0xffff;
    }

    // Integer square root: table estimate refined by Newton steps; -1 for negative input
    public static int isqrt(int value)
    {
        // Each branch shifts the input by an even count into the table's range, so the looked-up
        // root scales back exactly by the matching left shift.
        if (value >= 65536) {
            if (value >= 16777216) {
                int guess;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        guess = sqrtTable[value >> 24] << 8;
                    } else {
                        guess = sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    guess = sqrtTable[value >> 20] << 6;
                } else {
                    guess = sqrtTable[value >> 18] << 5;
                }
                int first;
                // Newton steps round up so the estimate does not fall short. The final check
                // removes at most one overshoot.
                int second = (first = guess + 1 + value / guess >> 1) + 1 + value / first >> 1;
                int root = second;
                if (second * second > value) {
                    root--;
                }
                return root;
            }
            int guess;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    guess = sqrtTable[value >> 16] << 4;
                } else {
                    guess = sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                guess = sqrtTable[value >> 12] << 2;
            } else {
                guess = sqrtTable[value >> 10] << 1;
            }
            int refined = guess + 1 + value / guess >> 1;
            int root = refined;
            if (refined * refined > value) {
                root--;
            }
            return root;
        }
        if (value >= 256) {
            int root;
            if (value >= 4096) {
                if (value >= 16384) {
                    root = sqrtTable[value >> 8] + 1;
                } else {
                    root = (sqrtTable[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                root = (sqrtTable[value >> 4] >> 2) + 1;
            } else {
                root = (sqrtTable[value >> 2] >> 3) + 1;
            }
            if (root * root > value) {
                root--;
            }
            return root;
        }
        // For 0..255 the table entry divided by 16 is the root. Negative input returns -1.
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return -1;
    }

    // Decodes track rows (10948 rows of 12 values, 131376 in all) into trackData so that it
    // covers the given position; returns false when the stream has just left the wrap-around
    private static boolean fillTrackBuffer(int position)
    {
        boolean valid = true;
        int requested = position;
        // While a wrap-around window is active, positions in the first half of the track are
        // counted past the end (plus 131376), so indices keep rising across the seam.
        if (wrapAround && position < 131376 >> 1) {
            position += 131376;
        }
        int missing;
        // The buffer must reach 444 values past the position. Anything already decoded that far
        // needs no work.
        if ((missing = position + 444 - (dataBase + decodedCount)) <= 0) {
            return true;
        }
        // A position still inside the window, or at most 48 values (four rows) behind it, keeps
        // the decoded data. Any other jump restarts the stream from the first row.
        if (position >= dataBase - 48 && position <= dataBase + decodedCount && dataBase != -1) {
            // The data is slid only when topping up would pass 980 values. After the slide,
            // dataBase sits 48 values behind the position.
            if (decodedCount + missing >= 980) {
                int shift = position - 48 - dataBase;
                for (int j = 0; j < decodedCount - shift; j++) {
                    trackData[j] = trackData[j + shift];
                }
                dataBase += shift;
                decodedCount -= shift;
            }
        } else {
            resetTrackStream(false);
            dataBase = requested - 48;
            if (dataBase < 0) {
                dataBase += 131376;
            }
        }
        if (dataBase >= 131376) {
            dataBase -= 131376;
        }
        boolean wasWrapping = wrapAround;
        // The window spans 992 values. It wraps when that span crosses the end of the track.
        wrapAround = dataBase < 131376 && dataBase + 992 >= 131376;
        while (decodedCount < 980) {
            // Row numbers wrap back to the start only while no wrap-around window is active.
            if (blockIndex >= 10948 && !wrapAround) {
                blockIndex -= 10948;
            }
            int rowStart = blockIndex * 12 + rowOffset;
            // After a reload that kept its decode state, rows land one row (12 values) further on.
            if (resumed) {
                rowStart += 12;
            }
            if (wrapAround && rowStart < 131376 >> 1 && decodedCount > 0) {
                rowStart += 131376;
            }
            // Row 0 is never read from the stream; it takes initialValues and seeds the deltas for
            // row 1.
            if (blockIndex == 0 && !resumed) {
                for (int column = 0; column < 12; column++) {
                    if (rowStart + column >= dataBase) {
                        trackData[rowStart + column - dataBase] = initialValues[column];
                        decodedCount = rowStart + column - dataBase + 1;
                    }
                    prevValues[column] = initialValues[column];
                }
            } else {
                for (int column = 0; column < 12; column++) {
                    int width;
                    // The reader tops the bit buffer up to at least 24 bits, least significant
                    // byte first, before it decodes a field that might not fit.
                    if ((width = bitWidths[column]) >= bitCount) {
                        bitBuffer >>= bitsConsumed;
                        bitCount -= bitsConsumed;
                        bitsConsumed = 0;
                        while (bitCount < 24) {
                            byte next = streamData[streamPos++];
                            bitBuffer |= (next & 0xff) << bitCount;
                            bitCount += 8;
                            // Running off the end of the stream sets blockIndex to -1. After the
                            // increment below, the next row is row 0 and is rebuilt from
                            // initialValues.
                            if (streamPos >= streamData.length) {
                                streamPos -= streamData.length;
                                blockIndex = -1;
                            }
                        }
                    }
                    // The low `width` bits pick an entry in this column's delta table, which is
                    // added to the column's previous value.
                    int code = bitBuffer & (1 << width) - 1;
                    int value = deltaTables[column][code] + prevValues[column];
                    int index = rowStart + column;
                    bitBuffer >>= width;
                    bitCount -= width;
                    if (index >= dataBase) {
                        trackData[decodedCount] = value;
                        decodedCount = index - dataBase + 1;
                    }
                    prevValues[column] = value;
                }
            }
            blockIndex++;
        }
        // Leaving a wrap-around drops and restarts the stream. The caller gets false and must
        // request the position again.
        if (wasWrapping && !wrapAround) {
            streamData = null;
            resetTrackStream(false);
            valid = false;
        }
        return valid;
    }

    /**
     * With reload, the bit buffer and window are kept and only the stream restarts. Without it,
     * everything is cleared and dataBase is -1, so the next fill takes the restart branch.
     */
    private static void resetTrackStream(boolean reload)
    {
        if (streamData == null || reload) {
            // The old array is released before the reload so both are never held at once.
            streamData = null;
            System.gc();
            streamData = ResourceLoader.loadBytes(trackResources[0]);
            initialValues = ResourceLoader.loadInts(87);
            ResourceLoader.endLoading();
        }
        blockIndex = 0;
        streamPos = 0;
        if (!reload) {
            bitBuffer = 0;
            bitsConsumed = 0;
            bitCount = 0;
            decodedCount = 0;
            dataBase = -1;
            resumed = false;
            return;
        }
        resumed = true;
    }

    // Projects a world point to screen coordinates around the centre (160, 154)
    private static void project(int x, int y, int z)
    {
        int dx = x - cameraX;
        int dy = y - cameraY;
        int dz;
        int rotX = (dz = z - cameraZ) * sinYaw - dx * cosYaw >> 8;
        int rotZ = dz * cosYaw + dx * sinYaw >> 8;
        int scaledX = rotX * 43;
        int scaledY = (dy * cosPitch - rotZ * sinPitch >> 8) * 43;
        int depth = (dy * sinPitch + rotZ * cosPitch >> 8) * 43;
        int screenY = scaledY;
        int distance;
        // A zero or negative distance is mirrored to stay positive, which keeps the divisor away
        // from zero.
        if ((distance = 65280 + depth) <= 0) {
            distance = 65536 - distance;
        }
        // Example: a distance of 65536 gives a scale of 256, so the screen offset is the scaled
        // coordinate divided by 256.
        int scale = 16777216 / distance;
        projectedX = 160 - (scaledX * scale >> 16);
        projectedY = 154 - (screenY * scale >> 16);
    }

    /**
     * Subtracts amount from each colour channel, floored at 0. Bits above the low 24 are dropped,
     * e.g. 0x804020 darkened by 0x30 gives 0x501000.
     */
    private static int darken(int color, int amount)
    {
        if (amount <= 0) {
            return color;
        }
        int red;
        if ((red = ((color & 0xff0000) >> 16) - amount) < 0) {
            red = 0;
        }
        int result = red << 16;
        int green;
        if ((green = ((color & 0xff00) >> 8) - amount) < 0) {
            green = 0;
        }
        int withGreen = result | green << 8;
        int blue;
        if ((blue = ((color & 0xff) >> 0) - amount) < 0) {
            blue = 0;
        }
        int rgb;
        return rgb = withGreen | blue << 0;
    }

    private static void layoutHorizon()
    {
        int unused = 0;
        // Horizon line: the screen centre row shifted by pitch.
        projectedY = 154 + (7680 * sinPitch * 229 >> 22);
        int farY = projectedY - nodes[farLayerNode + 8];
        // Layers scroll with yaw by their own factor at offset 7, which gives the parallax.
        int farX = nodes[farLayerNode + 7] * (yaw >> 9);
        nodes[farLayerNode + 1] = farX >> 8;
        nodes[farLayerNode + 2] = farY;
        int nearX = nodes[nearLayerNode + 7] * (yaw >> 9);
        int nearY = projectedY - nodes[nearLayerNode + 8];
        nodes[nearLayerNode + 1] = nearX >> 8;
        nodes[nearLayerNode + 2] = nearY;
        nodes[fillNode + 8] = nearY + (nodes[farLayerNode + 8] >> 2);
        int horizonY = projectedY;
        nodes[groundNode + 2] = horizonY;
        // The ground fills from the horizon to row 240.
        nodes[groundNode + 8] = 240 - horizonY;
        if (dirtyFlag) {
            dirty = true;
        }
    }

    // Transforms a point into the frame of the track row at the given index; returns the forward distance
    private static int toTrackSpace(int x, int z, int index)
    {
        int xIndex = index + 0;
        // The index must lie inside the decoded window. When wrapped, indices from the start of
        // the track are moved past its end.
        if (wrapAround && xIndex < dataBase) {
            xIndex += 131376;
        }
        // Stored coordinates are multiplied by 16 before use.
        int dx = (trackData[xIndex - dataBase] << 4) - x;
        int zIndex = index + 2;
        if (wrapAround && zIndex < dataBase) {
            zIndex += 131376;
        }
        int dz = (trackData[zIndex - dataBase] << 4) - z;
        // Each row holds x at offset 0, z at offset 2 and an angle at offset 4.
        int angleIndex = index + 4;
        if (wrapAround && angleIndex < dataBase) {
            angleIndex += 131376;
        }
        int angle;
        // Shifting a 16-bit angle left by 3 gives up to 524280, which the single wrap in sinCos
        // brings back into one turn.
        sinCos(angle = (trackData[angleIndex - dataBase] & 0xffff) << 3);
        relativeX = cosValue * dx - sinValue * dz >> 16;
        relativeZ = sinValue * dx + cosValue * dz >> 16;
        return relativeZ;
    }
}
