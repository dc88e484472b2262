import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;

/**
 * Canvas fixed at 320x240 that plays display lists of int commands. It keeps image, font and event
 * tables in static fields, so every instance shares them.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    private static final int COMMAND_JUMP = 327936;
    private static final int COMMAND_NOP = 590080;
    private static final int COMMAND_CLIP = 590085;
    private static final int COMMAND_COLOR = 655618;
    private static final int COMMAND_LINK = 655680;
    private static final int COMMAND_CURSOR = 917761;
    private static final int COMMAND_FRAME = 917762;
    private static final int COMMAND_START = 917764;

    private static final int IMAGE_FONT = 655873;

    private static final int PRIME_POLYNOMIAL = -306674912;
    private static final int GROUP_SPLITFILES = 230;

    /** size of one slot in the event queue */
    static final int EVENTS_LENGTH = 4;
    /** index of the queued event count */
    static final int EVENTS_EXTENDED_LENGTH = 2;
    /** base index */
    static final int EVENTS_EXTENDED_INDEX = 4;
    /** offset of the command within a slot */
    static final int EVENTS_EXECUTE_INDEX = 3;

    public static int mode;
    public static int[] values;
    public static VertexArray colorArray;
    public Node[] nodes;
    public static PolygonMode polygonMode;
    public int selection;
    public int phase;
    public static int stage;
    public static int[] levels;
    public static boolean active;
    public static String[] labels;
    public static int status;
    public static int ticks;
    public static int clipStart;
    public static int clipEnd;
    public static int clipLimit;
    public static int[] commandTexts;
    public static int bottomMarker;
    public static boolean dirty;
    public static boolean cameraLocked;
    public static String[] textLines;
    /**
     * Element records are at least ten words: +0 type, +1 file or font id, +2 palette file, +3
     * flag bits (1 loaded, 4 kept on release, 0x80 proportional, 0x100 bitmap font), +6 charset
     * slot, +7 and +8 image slots or font metrics, +9 reference count.
     */
    public static int[] elementData;
    public static Image[][] imageFrames;
    /**
     * Parallel to imageFrames: frame f of slot s is offset by frameOffsets[s][2f] and
     * frameOffsets[s][2f+1].
     */
    public static int[][] frameOffsets;

    /** fonts */
    private static Font[] fonts;
    /** current font index */
    private static int fontCount;

    private static String[] fontCharsets;

    /** next free slot in fontCharsets */
    private static int labelIndex;

    public static int[] crcTable;

    public int cursorIndex2;

    int[] resourceIds;

    public int[] eventQueue;
    public boolean initialized;
    private int slotId;
    private boolean started;
    private int[] eventsKeys;
    private int eventPtrEnd;
    public boolean dirty3;
    public int screenState;

    private Graphics backBuffer;

    /** Interprets a display list of drawing commands. */
    private void renderCommands(Graphics g, int[] commands) {
        // Word 0 is never read. Each record has a nine-word header (cmd, x, y, unused, flags, ref,
        // unused, w, h) and then a payload whose size depends on cmd. A cmd of 0 or an unknown cmd
        // ends the list.
        if (commands == null) {
            return;
        }
        boolean running = true;
        int c = 1;
        while (running) {
            // Once c reaches bottomMarker, later drawing is clipped to start 52 rows down.
            if (commandTexts != null) {
                if (c == bottomMarker) {
                    g.setClip(0, 52, 320, 240);
                }
            }
            // While the camera is locked or nothing is dirty, the section starting at clipStart is
            // skipped and the clip is reset to the full screen. The skip goes to clipLimit when
            // locked and to clipEnd otherwise. Equal clipStart and clipLimit disable the skip.
            if (cameraLocked || !dirty) {
                if (c == clipStart && clipStart != clipLimit) {
                    if (cameraLocked) {
                        c = clipLimit;
                    } else {
                        c = clipEnd;
                    }
                    g.setClip(0, 0, 320, 240);
                }
            }
            int cmd;
            cmd = commands[c++];
            if (cmd == 0) {
                return;
            }
            int x = 0+commands[c++];
            int y = 0+commands[c++];
            // unused
            c++;
            int flags = commands[c++];
            // optional reference to an x/y offset pair
            int ref = commands[c++] + 1;
            // A stored value of 0 or less means no offset. A stored 20 adds commands[21] to x and
            // commands[22] to y.
            if (ref > 1) {
                x += commands[ref++];
                y += commands[ref];
            }
            // unused
            c++;
            int w = commands[c++];
            int h = commands[c++];

            switch (cmd) {
                case COMMAND_NOP:
                    break;

                case COMMAND_CLIP:
                    g.setClip(x, y, w, h);
                    break;

                case COMMAND_JUMP:
                    // The distance counts from the start of the record. With the record at 10, c
                    // is 19 here, and a stored 30 moves c to 40.
                    c += commands[c] - 9;
                    break;

                case COMMAND_COLOR: {
                    int colour = commands[c++];
                    // The colour word is read before the visibility test so that c stays aligned
                    // when bit 0 hides the record.
                    if ((flags & 0x1) == 0) {
                        break;
                    }
                    g.setColor(colour);
                    // Bit 4 (a line to x+w, y+h) wins over bit 2 (an outline). With neither set,
                    // the box is filled.
                    if ((flags & 4) != 0) {
                        g.drawLine(x, y, x + w, y + h);
                        break;
                    }
                    if ((flags & 2) != 0) {
                        g.drawRect(x, y, w, h);
                        break;
                    }
                    g.fillRect(x, y, w, h);
                    break;
                }

                case COMMAND_LINK: {
                    // The scene word is consumed before the visibility test, as in COMMAND_COLOR.
                    int sceneRef = c++;
                    if ((flags & 0x1) == 0) {
                        break;
                    }
                    drawScene(g, x, y, commands[sceneRef]);
                    break;
                }

                case COMMAND_CURSOR: {
                    int frameBase = commands[c++];
                    int progress = commands[c++];
                    int frameShift = commands[c++];
                    int numFrames = commands[c++];
                    int imgId = commands[c++];
                    // progress is in 256ths and counts down through the frames. With 8 frames and
                    // base 0, progress 128 gives 8 - 4 = 4, and progress 0 gives 8, which is
                    // clamped to 7 below.
                    int frameIndex = frameBase + (numFrames - (progress * numFrames >> 8));
                    if (frameIndex >= numFrames) {
                        frameIndex = numFrames - 1;
                    }
                    // Positions are fixed point, and shifting right by frameShift gives pixels.
                    // All five payload words are read before the visibility test.
                    int sx = x >> frameShift;
                    int sy = y >> frameShift;
                    if ((flags & 0x1) != 0) {
                        // A negative image id goes to drawScene instead of indexing imageFrames.
                        if (imgId < 0) {
                            drawScene(g, sx, sy, imgId);
                            break;
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the frame's stored offset
                        // is added to it.
                        g.drawImage(imageFrames[imgId][frameIndex], sx + frameOffsets[imgId][
                                frameIndex << 1], sy + frameOffsets[imgId][(frameIndex << 1) + 1], 20);
                    }
                    break;
                }

                case COMMAND_FRAME: {
                    int frame = commands[c++];
                    c++;
                    int shift = commands[c++];
                    c++;
                    int imgId = commands[c++];
                    int sx = x >> shift;
                    int sy = y >> shift;
                    if ((flags & 0x1) != 0) {
                        if ((flags & 32) != 0) {
                            // tile horizontally across the screen
                            int x3 = -sx;
                            if (x3 > 0) {
                                x3 = -x3;
                            }
                            do {
                                g.drawImage(imageFrames[imgId][frame], x3 + frameOffsets[imgId][frame << 1], sy +
                                        frameOffsets[imgId][(frame << 1) + 1], 20);
                            } while ((x3 += w) < 320);
                        } else {
                            g.drawImage(imageFrames[imgId][frame], sx + frameOffsets[imgId][frame << 1], sy +
                                    frameOffsets[imgId][(frame << 1) + 1], 20);
                        }
                    }
                    break;
                }

                case COMMAND_START: {
                    if ((flags & 0x1) == 0) {
                        // Hidden text still skips its five payload words to keep c aligned.
                        c += 5;
                        break;
                    }
                    int colour = commands[c++];
                    int fontId = commands[c++];
                    int ptr = commands[c++];
                    int lines = commands[c++];
                    int align = commands[c++];
                    g.setColor(colour);
                    int lineHeight = getLineHeight(fontId);
                    // The do-while draws at least one line even when lines is 0. Null entries draw
                    // nothing but still advance y by a line.
                    do {
                        String str = textLines[ptr++];
                        if (str != null) {
                            // Only lines within one line height of the 240-row screen are drawn.
                            if (y > -lineHeight && y < 240 + lineHeight) {
                                int x3 = x;
                                int align2 = align & 0x3f;
                                // A fontId of 0 or less uses the current Graphics font. Otherwise
                                // bit 0x100 of the element flags selects a bitmap font over a
                                // system Font.
                                if (fontId <= 0) {
                                    g.drawString(str, x3, y, align2);
                                } else if ((elementData[fontId + 3] & 0x100) == 0) {
                                    g.setFont(fonts[elementData[fontId + 1]]);
                                    g.drawString(str, x3, y + 0, align2);
                                } else {
                                    int imgId = elementData[fontId + 8];
                                    int fontflags = elementData[fontId + 3];
                                    int charspacing = elementData[fontId + 5] & 0xffff;
                                    int spacewidth = (elementData[fontId + 7] & 0xffff) >> 1;
                                    Image[] commandImages = imageFrames[imgId];
                                    int[] commandPoints = frameOffsets[imgId];
                                    String s2 = fontCharsets[elementData[fontId + 6]];
                                    // Align bit 1 (HCENTER) and bit 8 (RIGHT) are applied by hand
                                    // because glyph images are always drawn with a TOP|LEFT
                                    // anchor.
                                    if ((align2 & 1) != 0) {
                                        x3 -= getStringWidth(fontId, str) >> 1;
                                    }
                                    if ((align2 & 8) != 0) {
                                        x3 -= getStringWidth(fontId, str);
                                    }
                                    for (int i = 0; i < str.length(); i++) {
                                        int cw;
                                        if (str.charAt(i) == ' ') {
                                            cw = spacewidth;
                                        } else {
                                            // Every non-space character must occur in the charset
                                            // string. indexOf returns -1 otherwise, and the array
                                            // access throws.
                                            int idx = s2.indexOf(str.charAt(i));
                                            g.drawImage(commandImages[idx], x3, y + commandPoints[(idx
                                                    << 1) + 1] + 1, 20);
                                            cw = commandImages[idx].getWidth();
                                        }
                                        // With 0x80 set, each glyph advances by its own width plus
                                        // spacing. Otherwise charspacing is the whole fixed
                                        // advance.
                                        if ((fontflags & 0x80) != 0) {
                                            x3 += cw + charspacing;
                                        } else {
                                            x3 += charspacing;
                                        }
                                    }
                                }
                            }
                        }
                        y += lineHeight;
                        lines--;
                    } while (lines > 0);
                    break;
                }
                default:
                    running = false;
                    break;
            }
        }
    }

    /**
     * Loads an element and counts one more reference to it; bit 1 of the flags
     * marks the element as already loaded.
     */
    private static void loadElement(int imageId, int flags) {
        // Negative ids are ignored.
        if (imageId < 0) {
            return;
        }
        int type = elementData[imageId];
        int id = elementData[imageId + 1];
        int flags2 = elementData[imageId + 3] | flags;
        // The count rises even for an element that is already loaded, so each call needs a
        // matching releaseElement. Passing flags with bit 1 set only counts a reference.
        elementData[imageId + 9]++;
        if ((flags2 & 1) != 0) {
            return;
        }
        switch (type) {
            case IMAGE_FONT: {
                if (imageId < 0) {
                    break;
                }
                int imageId2 = elementData[imageId + 1];
                flags2 = elementData[imageId + 3] | flags;
                if ((flags2 & 256) != 0) {
                    int idx = loadImages(imageId2, elementData[imageId + 2], 1, flags2);
                    elementData[imageId + 8] = idx;
                    // The charset is one UTF string in the file just before the glyph images. On
                    // failure the exception is dropped, labelIndex does not advance and +6 keeps
                    // its old value.
                    DataInputStream dis = ResourceLoader.openStream(imageId2 - 1);
                    try {
                        fontCharsets[labelIndex] = dis.readUTF();
                        elementData[imageId + 6] = labelIndex++;
                        dis.close();
                    } catch (Exception _ex) {
                    }
                } else {
                    // The id's bits give the MIDP face (0x60), style (7) and size (0x18) values.
                    fonts[fontCount] = Font.getFont(imageId2 & 0x60, imageId2 & 7, imageId2 & 0x18);
                    // From here +1 holds an index into fonts, not the id. The loaded bit set below
                    // keeps it from being decoded as an id again.
                    elementData[imageId + 1] = fontCount++;
                }
                elementData[imageId + 3] |= 1;
                break;
            }
            case 655872: {
                int charset = elementData[imageId + 6];
                int idx = loadImages(id, elementData[imageId + 2], charset, flags2);
                elementData[imageId + 3] |= 1;
                elementData[imageId + 7] = idx;
                elementData[imageId + 8] = idx;
                break;
            }
            default:
                break;
        }
        System.gc();
    }

    /**
     * Drops one reference to an element and frees its images once none remain,
     * unless bit 4 keeps it loaded.
     */
    private static void releaseElement(int imageId, boolean force) {
        // Unlike in loadElement, id 0 is also ignored here.
        if (imageId <= 0) {
            return;
        }
        int type = elementData[imageId];
        int index = elementData[imageId + 3];
        // A count already at zero is left alone, so extra releases do nothing.
        if (elementData[imageId + 9] < 1) {
            return;
        }
        elementData[imageId + 9]--;
        // force drops all references at once.
        if (force) {
            elementData[imageId + 9] = 0;
        }
        if (elementData[imageId + 9] > 0) {
            return;
        }
        // Only elements marked loaded (bit 1) and not kept (bit 4) are freed. The count stays at
        // zero either way.
        if ((index & 1) == 0) {
            return;
        }
        if ((index & 4) != 0) {
            return;
        }

        // Only image elements are freed, and a font keeps its fonts or charset slot. The nulled
        // imageFrames slot is reused by the next loadImages.
        switch (type) {
            case 655872:
                index = elementData[imageId + 7];
                if (index >= 0) {
                    Image[] commandImages = imageFrames[index];
                    for (int idx = 0; idx < commandImages.length; idx++) {
                        commandImages[idx] = null;
                    }
                    imageFrames[index] = null;
                    frameOffsets[index] = null;
                }
                elementData[imageId + 7] = 0;
                elementData[imageId + 8] = 0;
                elementData[imageId + 3] = elementData[imageId + 3] & ~1;
                break;
            default:
                break;
        }
    }

    /**
     * Returns how many ids the group lists, counting every loadElement call.
     */
    private static int loadGroup(int groupId) {
        int[] l = ResourceLoader.readGroup(groupId);
        for (int idx = 0; idx < l.length; idx++) {
            loadElement(l[idx], 0);
        }
        System.gc();
        return l.length;
    }

    /**
     * Returns how many ids the group lists, with one release attempt per id.
     */
    private static int releaseGroup(int groupId, boolean force) {
        int[] l = ResourceLoader.readGroup(groupId);
        for (int idx = 0; idx < l.length; idx++) {
            releaseElement(l[idx], force);
        }
        System.gc();
        return l.length;
    }

    /**
     * Decodes only frame `index` and skips the RLE data of the others. points ends up with the
     * offsets of the last frame header read. Returns null for a negative id, any read error or an
     * index past the frame count.
     */
    private static byte[] readFrame(int imageId, int index, byte[] bs, int p, int[] points) {
        byte[] data = null;
        if (imageId < 0) {
            return null;
        }
        int fileId = elementData[imageId + 1];
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(fileId));
        try {
            // unused
            dis.read();
            dis.read();
            // Sizes are 16-bit big-endian.
            int fw = (dis.read() << 8) | dis.read();
            int fh = (dis.read() << 8) | dis.read();
            // unused
            dis.read();
            dis.read();
            int numFrames = dis.read();
            // unused
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            for (int i = 0; i < numFrames; i++) {
                int offsetX = dis.read();
                int offsetY = dis.read();
                // The per-frame bytes trim the frame to dx by dy.
                int dx = fw - dis.read();
                int dy = fh - dis.read();
                // unused
                dis.read();
                dis.read();
                int rleSize = (dis.read() << 8) | dis.read();
                if (points != null) {
                    points[0] = offsetX;
                    points[1] = offsetY;
                }
                if (i == index) {
                    // A new buffer gets a 4-byte header of little-endian dx and dy, written after
                    // the pixels are unpacked from byte 4 onward. A dx of 300 is stored as 0x2C,
                    // 0x01.
                    if (bs == null) {
                        data = new byte[2 + 2 + (dx * dy)];
                        p = 2 + 2;
                    } else {
                        data = bs;
                    }
                    byte[] rleData = new byte[rleSize];
                    dis.read(rleData, 0, rleSize);
                    unpackRle(data, p, rleData);
                    if (bs == null) {
                        int pos = 0;
                        data[pos++] = (byte) dx;
                        data[pos++] = (byte) (dx >> 8);
                        data[pos++] = (byte) dy;
                        data[pos++] = (byte) (dy >> 8);
                    }
                    break;
                }
                ResourceLoader.skip(dis, rleSize);
            }
        } catch (Exception _ex) {
            return null;
        }
        try {
            dis.close();
        } catch (Exception _ex) {
        }
        return data;
    }

    /**
     * @return width of character
     */
    private static int getCharWidth(int fontId, char ch) {
        // '_' takes no width and '~' is measured as a space.
        if (ch == '_') {
            return 0;
        }
        if (ch == '~') {
            ch = ' ';
        }
        int w = 0;
        int index = elementData[fontId + 3];
        if ((index & 0x100) != 0) {
            int charspacing = elementData[fontId + 5] & 0xffff;
            if ((index & 0x80) != 0) {
                Image[] commandImages = imageFrames[elementData[fontId + 8]];
                // A bitmap space is half the low 16 bits of +7.
                w += (ch == ' ') ? ((elementData[fontId + 7] & 0xffff) >> 1) : commandImages[fontCharsets[elementData[fontId
                        + 6]] .indexOf(ch)] .getWidth();
                w += charspacing;
            } else {
                w += elementData[fontId + 5] & 0xffff;
            }
        } else {
            Font font = fonts[elementData[fontId + 1]];
            w += font.charWidth(ch);
        }
        return w;
    }

    private static int getStringWidth(int fontId, String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += getCharWidth(fontId, s.charAt(i));
        }
        return w;
    }

    private static int getLineHeight(int fontId) {
        Font font;
        int i;
        if ((elementData[fontId + 3] & 0x100) == 0) {
            // Line height is in the top 16 bits of +7. For a system font, a negative value there
            // falls back to Font.getHeight.
            i = elementData[fontId + 7] >> 16;
            if (i < 0) {
                font = fonts[elementData[fontId + 1]];
                i = font.getHeight();
            }
        } else {
            i = (elementData[fontId + 7] >> 16) - 0;
        }
        return i;
    }

    /**
     * Decodes an image file into the first free imageFrames slot, puts the frame offsets in
     * frameOffsets and returns the slot. It returns -1 for a negative id or a read error. A free
     * slot must exist, or storing at imageFrames.length throws.
     */
    private static int loadImages(int imageId, int paletteId, int nf, int flags2) {
        int fileId = imageId;
        int palId = paletteId;
        int count = 0;
        byte[] data = null;
        byte[] palData = null;
        if ((flags2 & 65536) == 0) {
            nf = 1;
        }
        Image[] ai = null;
        if (imageId < 0) {
            return -1;
        }
        if (palId >= 0) {
            DataInputStream dis = new DataInputStream(ResourceLoader.openStream(palId));
            try {
                // The palette file holds one byte of colour count minus one, then RGB triples: 15
                // gives 16 colours in 48 bytes. Errors while reading it are ignored.
                int numColors = dis.read() + 1;
                palData = new byte[numColors * 3];
                dis.read(palData, 0, palData.length);
            } catch (Exception _ex) {
            }
            try {
                dis.close();
            } catch (Exception _ex) {
            }
        }
        int dx;
        int dy;
        int rleMode;
        int rleSize;
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(fileId));
        int[] points;
        try {
            // From here flags2 is the file's 16-bit header word, not the argument.
            flags2 = (dis.read() << 8) | dis.read();
            dx = (dis.read() << 8) | dis.read();
            dy = (dis.read() << 8) | dis.read();
            rleMode = dis.read();
            // unused
            dis.read();
            int numImages = dis.read();
            // unused
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            if ((flags2 & 65536) == 0) {
                ai = new Image[numImages * nf];
            }
            points = new int[ai.length << 1];
            // One dx*dy buffer is reused for every frame.
            byte[] rawData = new byte[dx * dy];
            for (int i = 0; i < numImages; i++) {
                // High nibble 16 marks RLE-indexed frames rebuilt through encodePng. 32 marks
                // embedded image data preceded by a 4-byte length. Other modes skip the frame
                // without advancing count.
                switch (rleMode & 240) {
                    case 16: {
                        int offsetX = dis.read();
                        int offsetY = dis.read();
                        int right = dx - dis.read();
                        int bottom = dy - dis.read();
                        int flags = dis.read();
                        // unused
                        dis.read();
                        int rleSize2 = (dis.read() << 8) | dis.read();
                        if (data == null || data.length < rleSize2) {
                            data = new byte[rleSize2];
                        }
                        dis.read(data, 0, rleSize2);
                        unpackRle(rawData, 0, data);
                        // With nf above 1, frames are decoded but neither stored nor counted.
                        if (nf > 1) {
                            continue;
                        }
                        points[count << 1] = offsetX;
                        points[(count << 1) + 1] = offsetY;
                        // A frame whose flag byte differs from its index keeps its offsets but
                        // gets no image, and count still advances.
                        if (flags != i) {
                            break;
                        }

                        ai[count] = encodePng(right, bottom, 8, rawData, right * bottom, palData, 255, flags2);
                        break;
                    }
                    case 32: {
                        rleSize = dis.readInt();
                        points[count << 1] = 0;
                        points[(count << 1) + 1] = 0;
                        if (data == null || data.length < rleSize) {
                            data = new byte[rleSize];
                        }
                        dis.read(data, 0, rleSize);
                        ai[count] = Image.createImage(data, 0, rleSize);
                        break;
                    }
                    default:
                        continue;
                }
                count++;
            }
        } catch (Exception _ex) {
            return -1;
        }
        try {
            dis.close();
        } catch (Exception _ex) {
        }
        int i;
        for (i = 0; i < imageFrames.length; i++) {
            if (imageFrames[i] == null) {
                break;
            }
        }
        imageFrames[i] = ai;
        frameOffsets[i] = points;
        return i;
    }

    private static void unpackRle(byte[] imageData, int imagePtr, byte[] rleData) {
        // Layout: a 16-bit big-endian count N, N mode bytes from offset 2, run lengths from 2+N,
        // then values from 2+2N. With N = 3, the modes are bytes 2-4, the lengths 5-7, and the
        // values start at 8. A zero length ends decoding, so the lengths must end with one.
        int rleRun = 2 + ((0xff & rleData[0]) << 8 | 0xff & rleData[1]);
        int rleValue = rleRun + ((0xff & rleData[0]) << 8 | 0xff & rleData[1]);
        int rlePtr = 2;
        int rleMode;
        int rleSize;
        while (true) {
            rleMode = rleData[rlePtr++] & 0xff;
            rleSize = rleData[rleRun++] & 0xff;
            if (rleSize <= 0) {
                return;
            }
            switch (rleMode) {
                // Mode 0 copies rleSize literal values and mode 1 repeats one value. Any other
                // mode writes and consumes nothing.
                case 0: {
                    for (int ix = 0; ix < rleSize; ix++) {
                        imageData[imagePtr++] = (byte) (rleData[rleValue++] & 0xff);
                    }
                    break;
                }
                case 1: {
                    int pixel = rleData[rleValue++] & 0xff;
                    for (rleMode = 0; rleMode < rleSize; rleMode++) {
                        imageData[imagePtr++] = (byte) pixel;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reflected CRC-32 with initial -1 and final inversion, and the table is built once on first
     * use. offset is the exclusive end of the range: offset 20 and length 8 cover bytes 12 to 19.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int mask = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((mask & 1) == 1) {
                        mask = PRIME_POLYNOMIAL ^ mask >>> 1;
                    } else {
                        mask >>>= 1;
                    }
                }
                crcTable[i] = mask;
            }
        }
        for (int i = offset - length; i < offset; i++) {
            int index = (crc ^ data[i]) & 0xff;
            crc = crcTable[index] ^ crc >>> 8;
        }
        return ~crc;
    }

    /**
     * Writes only on change.
     */
    private void setDirty(boolean b) {
        if (this.dirty3 == b) {
            return;
        }
        this.dirty3 = b;

    }

    private void initGame() {
        setFullScreenMode(true);
        setSize(0, 0, 320, 240);
        backBuffer = getGraphics();

        ResourceLoader.init(1);
        eventPtrEnd = 0;

        // Seven fixed keys leave eventPtrEnd at 7, with three spare entries.
        eventsKeys = new int[10];
        eventsKeys[eventPtrEnd++] = 685187;
        eventsKeys[eventPtrEnd++] = 660372;
        eventsKeys[eventPtrEnd++] = 669526;
        eventsKeys[eventPtrEnd++] = 669272;
        eventsKeys[eventPtrEnd++] = 660117;
        eventsKeys[eventPtrEnd++] = 681013;
        eventsKeys[eventPtrEnd++] = 688934;

        slotId = 0;

        started = false;
        initialized = false;
        resourceIds = ResourceLoader.readGroup(GROUP_SPLITFILES);
        // clearQueue sets dirty3 to false, so setDirty(true) must come after it.
        clearQueue();

        setDirty(true);
    }

    private void enqueueEvent(int type, int index, int param1, int param2) {
        setDirty(false);
        // The slot follows the parity of index: even at words 4..7, odd at 8..11, overwriting
        // whatever is there. The count at word 2 rises on every call, even on an overwrite.
        int newIndex = EVENTS_EXTENDED_INDEX + (index & 1) * EVENTS_LENGTH;
        eventQueue[newIndex++] = type;
        eventQueue[newIndex++] = index;
        eventQueue[newIndex++] = param1;
        eventQueue[newIndex] = param2;
        eventQueue[EVENTS_EXTENDED_LENGTH]++;
    }

    private void clearQueue() {
        setDirty(false);
        if (eventQueue == null) {
            // 4 + 2*4 = 12 words: the count at word 2 and two slots from word 4.
            eventQueue = new int[EVENTS_EXTENDED_INDEX + 2 * EVENTS_LENGTH];
        } else {
            for (int i = 0; i < eventQueue.length; i++) {
                eventQueue[i] = 0;
            }
        }
    }

    private boolean tryRunEvent(int slot) {
        // Runs only when the top nibble of screenState is 2. The slot is not cleared, so the same
        // command runs again on each call until the slot is overwritten or cleared.
        if ((screenState & 0xf0000000) != 0x20000000) {
            return false;
        }
        // The command is the fourth slot word, param2 in enqueueEvent.
        int type = eventQueue[EVENTS_EXTENDED_INDEX + slot * EVENTS_LENGTH + EVENTS_EXECUTE_INDEX];
        if (type == 0) {
            return false;
        }
        handleCommand(type);
        return true;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }

    private int selectItem(int scriptIndex, int spriteIndex) {
        // The scene is set before cursorIndex2, and scriptIndex is returned unchanged.
        setScene(scriptIndex);
        this.cursorIndex2 = spriteIndex;
        return scriptIndex;
    }
}
