import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;

/**
 * Record arrays keep their end of use in slot 0. Each record is a header, whose upper 16 bits give
 * its length in ints, followed by x at +1, y at +2, flags at +4, parent entry at +5 and type
 * fields after that.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int mode;
    public static int[] sharedData;
    public static Graphics3D graphics3d;
    public static Camera camera;
    public static VertexArray vertexArray;
    public VertexBuffer vertexBuffer;
    public Mesh[] meshes;
    public int counter;
    public int state;
    public static GameScreen instance;
    public static int[] optionElementIds;
    public static int[] profileOffsets;
    public static int[] profileValues;
    /**
     * Window on the 131376-int ring that starts at ring index trackBase.
     */
    public static int[] trackData;
    public static int trackBase;
    public static boolean wrapped;
    public static int sampleOffset;
    public static int segmentFraction;
    public static int trackAngle;
    public static int sampleHeight;
    public static int sampleBase;
    public static String[] textLines;
    public static int[] elementData;
    public ResourceLoader midlet;

    // Interpolates the track profile between a segment and the next one (12 ints per segment,
    // ring buffer of 131376 ints) and stores base, height and angle of the sampled point.
    private static int computeEdgeSpan(int x, int y, int segment) {
        int nextSegment;
        // 131376 holds 10948 segments of 12 ints, so the segment after 131364 is segment 0.
        if ((nextSegment = segment + 12) >= 131376) {
            nextSegment = 0;
        }
        rotatePoint(x, y, segment);
        int prevBaseA = 0;
        int hitBaseA = 0;
        int prevBaseB = 0;
        int hitBaseB = 0;
        int prevOffsetA = 0;
        int hitOffsetA = 0;
        int prevOffsetB = 0;
        int hitOffsetB = 0;
        int prevHeightA = 0;
        int hitHeightA = 0;
        int prevHeightB = 0;
        int hitHeightB = 0;
        int profileSlot = segment + 9;
        // When wrapped, ring indices below trackBase lie at the end of the window. Adding 131376
        // maps them there, and every field read repeats this mapping.
        if (wrapped && profileSlot < trackBase) {
            profileSlot += 131376;
        }
        // The low 5 bits of field 9 select one of up to 32 profiles of 13 points, e.g. profile 3
        // starts at index 39.
        int profileA = 13 * (trackData[profileSlot - trackBase] & 0x1f);
        int baseSlot = segment + 1;
        if (wrapped && baseSlot < trackBase) {
            baseSlot += 131376;
        }
        // Field 1 is scaled by 16, like the heights from fields 10 and 11.
        int baseA = trackData[baseSlot - trackBase] << 4;
        // Walks this segment's 13 points from the last one down, on negated offsets. It stops at
        // the first point whose offset is >= sampleOffset. If no point matches, the hit values
        // stay 0.
        for (int point = 12; point >= 0; point--) {
            int offset = profileOffsets[profileA + point];
            int height;
            // 2048 and 2049 refer to heights stored in the segment itself
            if ((height = profileValues[profileA + point]) == 2048) {
                int valueSlot = segment + 10;
                if (wrapped && valueSlot < trackBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - trackBase] << 4;
            } else if (height == 2049) {
                int valueSlot = segment + 11;
                if (wrapped && valueSlot < trackBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - trackBase] << 4;
            }
            if (-offset <= -sampleOffset) {
                hitBaseA = baseA;
                hitHeightA = height;
                hitOffsetA = -offset;
                break;
            }
            prevBaseA = baseA;
            prevHeightA = height;
            prevOffsetA = -offset;
        }
        int nextProfileSlot = nextSegment + 9;
        if (wrapped && nextProfileSlot < trackBase) {
            nextProfileSlot += 131376;
        }
        int profileB = 13 * (trackData[nextProfileSlot - trackBase] & 0x1f);
        int nextBaseSlot = nextSegment + 1;
        if (wrapped && nextBaseSlot < trackBase) {
            nextBaseSlot += 131376;
        }
        int baseB = trackData[nextBaseSlot - trackBase] << 4;
        // Walks the next segment's points forward and stops at the first offset <= -sampleOffset.
        for (int point = 0; point < 13; point++) {
            int offset = profileOffsets[profileB + point];
            int height;
            if ((height = profileValues[profileB + point]) == 2048) {
                int valueSlot = nextSegment + 10;
                if (wrapped && valueSlot < trackBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - trackBase] << 4;
            } else if (height == 2049) {
                int valueSlot = nextSegment + 11;
                if (wrapped && valueSlot < trackBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - trackBase] << 4;
            }
            if (offset <= -sampleOffset) {
                hitBaseB = baseB;
                hitHeightB = height;
                hitOffsetB = offset;
                break;
            }
            prevBaseB = baseB;
            prevHeightB = height;
            prevOffsetB = offset;
        }
        int baseDeltaA = hitBaseA - prevBaseA;
        int baseDeltaB = hitBaseB - prevBaseB;
        int heightDeltaA = hitHeightA - prevHeightA;
        int heightDeltaB = hitHeightB - prevHeightB;
        int offsetDeltaA = hitOffsetA - prevOffsetA;
        int offsetDeltaB = hitOffsetB - prevOffsetB;
        // Linear interpolation along the offset between the last point passed and the point that
        // stopped the loop. If the loop stopped at its first point, the prev values are still 0.
        int baseAtA = prevBaseA + (-sampleOffset - prevOffsetA) * baseDeltaA / offsetDeltaA;
        int heightAtA = prevHeightA + (-sampleOffset - prevOffsetA) * heightDeltaA / offsetDeltaA;
        int baseAtB = prevBaseB + (-sampleOffset - prevOffsetB) * baseDeltaB / offsetDeltaB;
        int heightAtB = prevHeightB + (-sampleOffset - prevOffsetB) * heightDeltaB / offsetDeltaB;
        int baseSpan = baseAtB - baseAtA;
        int heightSpan = heightAtB - heightAtA;
        // -segmentFraction weighs the two segments out of 512, so 256 lands halfway between
        // baseAtA and baseAtB.
        sampleBase = baseAtA + -segmentFraction * baseSpan / 512;
        sampleHeight = heightAtA + -segmentFraction * heightSpan / 512;
        int result = sampleBase + sampleHeight;
        int angleWeight = -segmentFraction >> 2;
        int angleSlot = segment + 3;
        if (wrapped && angleSlot < trackBase) {
            angleSlot += 131376;
        }
        int angleA = (trackData[angleSlot - trackBase] & 0xffff) << 3;
        int nextAngleSlot = nextSegment + 3;
        if (wrapped && nextAngleSlot < trackBase) {
            nextAngleSlot += 131376;
        }
        int angleDelta;
        // take the shorter way around the 0x40000 angle circle
        if ((angleDelta = ((trackData[nextAngleSlot - trackBase] & 0xffff) << 3) - angleA) < 0) {
            // A backward step of half a circle or more is turned forward across zero, e.g. -200000
            // becomes 62144.
            if (angleDelta <= -131072) {
                angleDelta = -(-262144 - angleDelta);
            }
        } else if (angleDelta >= 131072) {
            angleDelta = -(262144 - angleDelta);
        }
        // Since + binds tighter than &, the mask wraps the whole sum into 0..0x3ffff. The weight
        // is -segmentFraction/4 out of 256, so -segmentFraction = 512 gives weight 128 and adds
        // half of angleDelta.
        trackAngle = angleA + (angleDelta * angleWeight >> 8) & 0x3ffff;
        return result;
    }

    // records[0] holds the end of the used area; the upper 16 bits of a header give the record size
    private static int appendEntry(int[] records, int header) {
        int end;
        int start = end = records[0];
        records[end++] = header;
        // Header 655618 = 0xA0102 gives 10 ints: the header plus nine zeroes. The array is never
        // grown, so it must have room.
        for (int i = 0; i < (header >> 16) - 1; i++) {
            records[end++] = 0;
        }
        records[0] = end;
        return start;
    }

    /**
     * layout[0] is the slot count. Each item that follows is a slot, a type header (0 ends the
     * list), x, y, parent slot and flags, then the fields of its type. The result maps slot ids to
     * entry positions.
     */
    private static int[] buildObjectTable(int[] records, int layoutId) {
        int[] layout = ResourceLoader.readLayout(layoutId);
        int pos = 0;
        pos++;
        int[] slots = new int[layout[0]];
        while (pos < layout.length) {
            int slot;
            if ((slot = layout[pos++]) >= 0) {
                // records[0] is where appendEntry places this record.
                slots[slot] = records[0];
            }
            int type;
            if ((type = layout[pos++]) == 0) {
                break;
            }
            int entry = appendEntry(records, type);
            records[entry + 1] = layout[pos++];
            records[entry + 2] = layout[pos++];
            int parent;
            // The parent slot must appear earlier in the layout, since later slots still read 0.
            if ((parent = layout[pos++]) >= 0) {
                records[entry + 5] = slots[parent];
            } else {
                records[entry + 5] = 0;
            }
            records[entry + 4] = layout[pos++];
            switch (type) {
                case 590085:
                    records[entry + 7] = layout[pos++];
                    records[entry + 8] = layout[pos++];
                    continue;
                case 655618:
                    records[entry + 7] = layout[pos++];
                    records[entry + 8] = layout[pos++];
                    records[entry + 9] = layout[pos++];
                    continue;
                case 917761:
                case 917762: {
                    pos++;
                    int element = layout[pos++];
                    if (layoutId == 217 && element == 411) {
                        byte[] saved;
                        // For layout 217, element 411 is replaced by the element that the first
                        // byte of record 4 selects.
                        byte option = (saved = instance.midlet.readRecord(4)) == null ? (byte) -1 : saved[0];
                        element = optionElementIds[option];
                    }
                    loadElement(element, 0);
                    records[entry + 6] = element;
                    records[entry + 9] = layout[pos++];
                    // The low 16 bits give the width and the upper 16 give the height.
                    records[entry + 7] = elementData[element + 4] & 0xffff;
                    records[entry + 8] = elementData[element + 4] >> 16;
                    records[entry + 12] = elementData[element + 5];
                    records[entry + 13] = elementData[element + 7];
                    records[entry + 10] = 256;
                    if (layoutId == 223) {
                        if (entry == slots[5]) {
                            records[entry + 13] = -3;
                        }
                        if (entry == slots[13]) {
                            records[entry + 13] = -2;
                        }
                    }
                    continue;
                }
                case 917764:
                    records[entry + 9] = layout[pos++];
                    records[entry + 10] = layout[pos++];
                    // The font is loaded before setText, which measures the lines with it.
                    loadElement(records[entry + 10], 0);
                    setText(records, entry, instance.getLabel(layout[pos]), 0);
                    pos++;
                    // Acts as assignment because appendEntry zeroed the field, and setText leaves
                    // +13 alone.
                    records[entry + 13] |= layout[pos++];
                    continue;
                default:
                    continue;
            }
        }
        return slots;
    }

    /**
     * Header 655618 = 0xA0102 gives 10 ints, with fields up to +9.
     */
    private static int appendRecord9(int[] records, int x, int y, int parent, int width, int height, int value, int flags) {
        int entry = appendEntry(records, 655618);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 7] = width;
        records[entry + 8] = height;
        records[entry + 9] = value;
        records[entry + 4] = flags;
        return entry;
    }

    /**
     * Header 590085 = 0x90105 gives 9 ints, with fields up to +8.
     */
    private static int appendRecord7(int[] records, int x, int y, int parent, int width, int height, int flags) {
        int entry = appendEntry(records, 590085);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 7] = width;
        records[entry + 8] = height;
        records[entry + 4] = flags;
        return entry;
    }

    private static int appendTextRecord(int[] records, int x, int y, int parent, String text, int value, int font, int style, int flags, int wrapWidth) {
        // Header 917764 = 0xE0104 gives 14 ints. Lines go to textLines at +11 and their count to
        // +12.
        int entry = appendEntry(records, 917764);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 9] = value;
        records[entry + 10] = font;
        records[entry + 13] = style;
        records[entry + 4] = flags;
        loadElement(font, 0);
        setText(records, entry, text, wrapWidth);
        return entry;
    }

    // Stores the (optionally wrapped) lines in free slots of textLines and records their size and position
    private static void setText(int[] records, int entry, String text, int wrapWidth) {
        int font = records[entry + 10];
        String[] lines;
        if (wrapWidth > 0) {
            lines = wrapText(text, font, wrapWidth);
        } else {
            (lines = new String[1])[0] = unescape(text);
        }
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            int width;
            if ((width = getStringWidth(font, lines[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        records[entry + 7] = maxWidth;
        records[entry + 8] = getLineHeight(font) * lines.length;
        // The old lines are freed first so the record can reuse its own slots.
        int oldStart = records[entry + 11];
        int oldCount = records[entry + 12];
        if (oldCount > 0) {
            for (int i = 0; i < oldCount; i++) {
                textLines[oldStart + i] = null;
            }
        }
        int index = 0;
        int length;
        if (textLines != null) {
            length = textLines.length;
            do {
                if (textLines[index] == null) {
                    int free;
                    // Counts up to lines.length consecutive empty slots. A shorter run is skipped
                    // as a whole.
                    for (free = 0; free < lines.length && index + free < length && textLines[index + free] == null; free++) {}
                    if (free == lines.length) {
                        for (int i = 0; i < lines.length; i++) {
                            textLines[index + i] = lines[i];
                        }
                        records[entry + 11] = index;
                        records[entry + 12] = lines.length;
                        return;
                    }
                    index += free;
                } else {
                    index++;
                }
            } while (index < length);
        } else {
            length = 0;
        }
        // With no fitting run the array grows, e.g. 40 slots and 20 lines give 76 slots with the
        // lines at 40..59.
        int growth = 16;
        if (lines.length > 16) {
            growth = 16 + lines.length;
        }
        String[] grown = new String[length + growth];
        if (textLines != null) {
            System.arraycopy(textLines, 0, grown, 0, length);
        }
        textLines = grown;
        for (int i = 0; i < lines.length; i++) {
            textLines[length + i] = lines[i];
        }
        records[entry + 11] = length;
        records[entry + 12] = lines.length;
    }

    // First pass counts the lines, second pass fills them in
    private static String[] wrapText(String text, int font, int maxWidth) {
        String[] lines = null;
        if (text.indexOf('\n') == -1 && getStringWidth(font, text) <= maxWidth) {
            String[] single;
            (single = new String[1])[0] = unescape(text);
            return single;
        }
        char[] chars = text.toCharArray();
        int spaceWidth = getCharWidth(font, ' ');
        int dashWidth = getCharWidth(font, '-');
        // Pass 1 writes into an array sized by the count from pass 0, so both passes must make
        // identical break decisions.
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            int breakPos = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int lineWidth = 0;
            for (int i = 0; i < chars.length; i++) {
                // Separators add no width. '~' is measured as itself and does not break.
                if (chars[i] != ' ' && chars[i] != '\n' && chars[i] != '_') {
                    wordWidth += getCharWidth(font, chars[i]);
                }
                // && binds tighter than ||, so only '_' carries the extra condition. It breaks
                // after '-', '@' or '/', or while a dash still fits on the line.
                if (i == chars.length - 1 || chars[i] == ' ' || chars[i] == '\n' || chars[i] == '_'
                        && (chars[i - 1] == '-' || chars[i - 1] == '@' || chars[i - 1] == '/' || lineWidth + dashWidth < maxWidth)) {
                    int widthBefore;
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        for (; breakPos < chars.length && (chars[breakPos] == ' ' || chars[breakPos] == '_'); breakPos++) {}
                        if (lineWidth != 0) {
                            // The line ends just before the separator at breakPos - 1.
                            StringBuffer buffer = new StringBuffer().append(new String(chars, lineStart, breakPos - 1 - lineStart));
                            if (breakPos > 2 && chars[breakPos - 1] == '_' && chars[breakPos - 2] != '-' && chars[breakPos - 2] != '@'
                                    && chars[breakPos - 2] != '/') {}
                            String line = buffer.append("").toString();
                            // A single word wider than the line is split recursively. All parts
                            // but the last are emitted, and the last is carried into the next line
                            // by moving breakPos back.
                            if (getStringWidth(font, line) > maxWidth) {
                                String[] parts = wrapText(line, font, maxWidth);
                                for (int k = 0; k < parts.length; k++) {
                                    if (k == parts.length - 1) {
                                        if (parts[k].indexOf("-", parts[k].length() - 2) != -1) {
                                            parts[k] = parts[k].substring(0, parts[k].length() - 1);
                                        }
                                        breakPos -= parts[k].length() + 1;
                                        wordWidth += getStringWidth(font, parts[k]);
                                    } else {
                                        if (pass == 1) {
                                            lines[count] = parts[k];
                                        }
                                        count++;
                                    }
                                }
                            } else {
                                if (pass == 1) {
                                    lines[count] = line;
                                }
                                count++;
                            }
                        }
                        lineStart = breakPos;
                        widthBefore = 0;
                    } else {
                        widthBefore = lineWidth + spaceWidth;
                    }
                    lineWidth = widthBefore + wordWidth;
                    wordWidth = 0;
                    breakPos = i;
                    if (i == chars.length - 1 || chars[i] == '\n') {
                        if (pass == 1) {
                            // The final character is kept, while a '\n' is dropped.
                            lines[count] = new String(chars, lineStart, i - lineStart + (i == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = i + 1;
                        breakPos = i + 1;
                        count++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                lines = new String[count];
            }
        }
        // Unescaping comes last so that '_' could act as a break point while wrapping.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = unescape(lines[i]);
        }
        return lines;
    }

    // '~' is a hard space, '_' a possible break point
    private static String unescape(String s) {
        while (s.indexOf('~') != -1) {
            s = replaceFirst(s, "~", " ");
        }
        while (s.indexOf('_') != -1) {
            s = replaceFirst(s, "_", "");
        }
        return s;
    }

    private static String replaceFirst(final String text, final String target, final String replacement) {
        final int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        // The tail is skipped when the target ends the text.
        if (index != text.length() - target.length()) {
            result = new StringBuffer().append(result).append(text.substring(index + target.length())).toString();
        }
        return result;
    }

    private static void alignRecord(final int[] records, int entry, final int x, final int y, final int anchor) {
        int left = records[entry + 1];
        int top = records[entry + 2];
        final int width = records[entry + 7];
        final int height = records[entry + 8];
        // Bits 0-2: 2 puts the right edge at x, 4 centres on x, and anything else keeps left and
        // ignores x.
        switch (anchor & 0x7) {
            case 2: {
                left = x - width;
                break;
            }
            case 4: {
                left = x - (width >> 1);
                break;
            }
            default:
                break;
        }
        // Bits 3-5: 16 puts the bottom at y, 32 centres vertically and ignores y, and anything
        // else keeps top.
        switch (anchor & 0x38) {
            case 16: {
                top = y - height;
                break;
            }
            case 32: {
                // Parsed as (240 - height) >> 1, so height 40 gives top 100.
                top = (240 - height >> 1);
                break;
            }
            default:
                break;
        }
        records[entry + 1] = left;
        records[entry + 2] = top;
    }

    private static int appendTextureRecord(final int[] records, final int element, final int type, final int flags) {
        // No record is appended for a negative element.
        if (element < 0) {
            return -1;
        }
        loadElement(element, 0);
        final int entry = appendEntry(records, type);
        records[entry + 6] = element;
        switch (type) {
            case 917761:
            case 917762: {
                records[entry] = type;
                records[entry + 4] = flags;
                records[entry + 7] = (elementData[element + 4] & 0xFFFF);
                records[entry + 8] = elementData[element + 4] >> 16;
                records[entry + 12] = elementData[element + 5];
                records[entry + 13] = elementData[element + 7];
                records[entry + 10] = 256;
                break;
            }
            // Header 0xD0120 gives 13 ints.
            case 852256: {
                records[entry] = 852256;
                records[entry + 4] = flags;
                records[entry + 7] = elementData[element + 4] >> 16;
                records[entry + 8] = elementData[element + 6] >> 16;
                records[entry + 11] = elementData[element + 7];
                break;
            }
            default:
                break;
        }
        return entry;
    }

    private static int appendLinkedRecord(final int[] records, final int x, final int y, final int parent, final int value, final int element, final int type, final int flags) {
        final int entry = appendTextureRecord(records, element, type, flags);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 9] = value;
        records[entry + 5] = parent;
        return entry;
    }

    // Clears all records from the given position on and releases the elements they reference
    private static void releaseRecords(final int[] records, int start, final boolean unload) {
        if (records == null) {
            return;
        }
        if (start < 1) {
            // Slot 0 holds the end marker and is never cleared.
            start = 1;
        }
        int pos = start;
        int size;
        // Stops at a zero header or at the end of the array.
        while (pos < records.length && (size = records[pos] >> 16) > 0) {
            switch (records[pos]) {
                case 327936: {
                    // This type stores its own length at +9 in place of the header's 5.
                    size = records[pos + 9];
                    break;
                }
                case 852256:
                case 917761:
                case 917762: {
                    releaseElement(records[pos + 6], unload);
                    break;
                }
                case 917764: {
                    final int lineStart = records[pos + 11];
                    final int lineCount = records[pos + 12];
                    if (lineCount > 0) {
                        for (int j = 0; j < lineCount; ++j) {
                            textLines[lineStart + j] = null;
                        }
                    }
                    releaseElement(records[pos + 10], unload);
                    break;
                }
                default:
                    break;
            }
            for (; size > 0; size--) {
                records[pos++] = 0;
            }
        }
        // Moving the end back to start lets the next appendEntry reuse the freed area.
        records[0] = start;
    }
}
