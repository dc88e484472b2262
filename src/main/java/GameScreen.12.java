import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int frameCounter;
    public static boolean isRendering;
    public static int[] frameBuffer;
    public static int[] colorTable;
    public static Graphics3D graphics3d;
    public static PolygonMode polygonMode;
    public static CompositingMode compositingMode;
    public Mesh[] meshes;
    public static Transform transform;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public static final short[] meshIndices;
    public static int levelIndex;
    public static int[] levelData;
    public static int score;
    public static boolean levelComplete;
    public static int lives;
    public static int[] highScores;
    public static final int[] colorValues;
    public static int textLineCount;
    public static String[] texts;
    public static int textCount;
    public static short[] textOffsets;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int lineHeight;
    public static int fontHeight;
    public static int softKeyHeight;
    public static int titleHeight;
    public int[] screenDef;
    public int screenOffset;
    public int selectedItem;
    public int[] screenStack;
    public int[] selectionStack;
    public int stackDepth;
    public int[] screenTable;
    public int previousState;
    private Graphics backBuffer;
    private int preparedCount;
    private int bufferedBytes;
    private int loopsRemaining;
    public static final String[] fileExtensions;
    public static final String[] mediaMimeTypes;
    private long lastTickMillis;
    public long elapsedMillis2;
    public ResourceLoader midlet;
    private int loadIndex;
    public boolean pausePending;

    /**
     * Shows the screen stored at this offset in screenTable. Key state is cleared so keys held on
     * the old screen do not act on the new one.
     */
    private int openScreen(int screenOffset) {
        pendingKeys2 = 0L;
        clearedKeys = 0L;
        heldKeys = 0L;
        // The navigation stack is only kept when the current state is already a menu screen.
        // Entering from any other state starts a new stack.
        if ((statusFlags & 0xf000) != 4096) {
            clearScreenStack();
        }
        // Only 12 bits of the offset go into the state. For example, 536 becomes 0x1218.
        setState(0x1000 | screenOffset & 0xfff);
        this.screenOffset = screenOffset;
        screenDef = readScreenDef(screenOffset);
        selectedItem = screenDef[3];
        int screenFlags = screenDef[1];
        int itemCount = screenDef[2];
        if ((screenFlags & 0x1000) == 0) {
            // Flag 0x1000 marks a screen that is not pushed, so back skips it.
            screenStack[stackDepth++] = screenOffset;
        }
        clearQueue();
        if ((screenFlags & 0xf00) == 256) {
            switch (screenFlags & 0xff) {
                case 3:
                    addSoftKey(12, 2, 0, 524288);
                    break;
                default:
                    // a back key only when there is a screen to go back to
                    if (stackDepth > 1) {
                        addSoftKey(44, 1, 0, 1048576);
                        addSoftKey(12, 2, 0, 524288);
                        break;
                    }
                    addSoftKey(44, 1, 0, 1048576);
                    break;
            }
        } else if ((screenFlags & 0xf00) == 512) {
            // two soft key definitions follow the item entries
            int firstKey;
            // For example, with 3 items the soft keys start at ints 16 and 20.
            int secondKey = (firstKey = 4 + itemCount * 4) + 4;
            addSoftKey(screenDef[firstKey + 0], screenDef[firstKey + 1], screenDef[firstKey + 2], screenDef[firstKey + 3]);
            addSoftKey(screenDef[secondKey + 0], screenDef[secondKey + 1], screenDef[secondKey + 2], screenDef[secondKey + 3]);
        }
        if ((statusFlags & 0xf0000000) == 536870912) {
            setDirty(true);
        }
        return screenOffset;
    }

    private void goBack() {
        if (stackDepth > 1) {
            stackDepth--;
            // Drops both the current entry and the one below it. The previous screen's offset and
            // saved selection are read from the slot at the new depth.
            stackDepth--;
            restoreScreen(screenStack[stackDepth], selectionStack[stackDepth]);
        }
    }

    private void clearScreenStack() {
        stackDepth = 0;
    }

    private void selectItem(int item) {
        if ((screenDef[1] & 0x1000) == 0) {
            // Stores the choice in the current screen's slot so going back restores it.
            selectionStack[stackDepth - 1] = item;
        }
        // The action is the fourth int of the item's entry. For item 2 that is index 15.
        performAction(screenDef[4 + item * 4 + 3]);
    }

    // header of 4 ints, 4 ints per item, plus 8 ints of soft keys when flagged
    private int[] readScreenDef(int offset) {
        int itemCount;
        int length = (itemCount = screenTable[offset + 2]) * 4 + 4;
        if ((screenTable[offset + 1] & 0x200) != 0) {
            length += 8;
        }
        int[] def = new int[length];
        // The copy is cut off at the end of the table. Ints past the end stay 0.
        System.arraycopy(screenTable, offset, def, 0, Math.min(length, screenTable.length - offset));
        return def;
    }

    private void openDefaultScreen() {
        openScreen(536);
    }

    private void vibrate(long duration) {
        try {
            if (!midlet.vibrationEnabled) {
                return;
            }
            Display.getDisplay(midlet).vibrate((int) duration);
        } catch (Exception e) {
        }
    }

    // builds an indexed PNG; the pixel data is either already zlib data or stored in uncompressed deflate blocks
    private static Image encodePng(int width, int height, int bitDepth, byte[] pixels, int dataLength, byte[] palette, int alpha, int flags) {
        // Bytes per row without the filter byte. For example, width 100 at 4 bits gives (400 + 7)
        // >> 3 = 50.
        int unfilteredRowBytes = width * bitDepth + 7 >> 3;
        int rawDataLength = (flags & 0x01) != 0 ? dataLength : (unfilteredRowBytes + 1) * height;
        // Stored blocks hold whole rows, filter byte included, so no row is split between blocks.
        // With 51-byte rows this gives 64000 / 51 * 51 = 63954.
        int blockSize = 64000 / (unfilteredRowBytes + 1) * (unfilteredRowBytes + 1);
        int paletteEntries = palette.length / 3;

        // The sum is signature plus IHDR (33), PLTE (12 + palette), tRNS (12 + entries), IDAT (12
        // chunk overhead + 2 zlib header + 4 Adler-32 + 5 per stored block + data) and the closing
        // 12 bytes.
        byte[] output = new byte[33 + (12 + palette.length) + (12 + paletteEntries)
                + (18 + 5 * ((rawDataLength + blockSize - 1) / blockSize) + rawDataLength) + 12];
        // The template supplies the bytes up to the IHDR CRC. Only width, height and bit depth are
        // patched into it below.
        System.arraycopy(pngFooter, 0, output, 0, 29);

        // Only the low 16 bits of width and height are written, so both must stay below 65536.
        output[18] = (byte) (width >> 8);
        output[19] = (byte) width;
        output[22] = (byte) (height >> 8);
        output[23] = (byte) height;
        output[24] = (byte) bitDepth;

        // The IHDR CRC covers the 17 bytes of chunk type and data that end at offset 29. The PLTE
        // length and type follow.
        int p = writeInt(output, writeInt(output, writeInt(output, 29, crc32(output, 29, 17)), palette.length), 0x504c5445);
        System.arraycopy(palette, 0, output, p, palette.length);
        p += palette.length;

        // The tRNS chunk holds one alpha byte per palette entry.
        p = writeInt(output, writeInt(output, writeInt(output, p, crc32(output, p, palette.length + 4)), paletteEntries), 0x74524e53);
        if ((flags & 0x04) != 0) {
            output[p++] = 0;
        } else {
            output[p++] = (byte) alpha;
        }
        for (int i = 1; i < paletteEntries; i++) {
            output[p++] = (byte) alpha;
        }
        p = writeInt(output, p, crc32(output, p, paletteEntries + 4));

        if ((flags & 0x01) != 0) {
            p = writeInt(output, writeInt(output, p, dataLength), 0x49444154);
            System.arraycopy(pixels, 0, output, p, dataLength);
            p += dataLength;
            // The CRC ends at p, and its length is counted from the chunk's length field.
            p = writeInt(output, p, crc32(output, p, 8 + rawDataLength));
        } else {
            // The IDAT length is the data plus the 2-byte zlib header, the 4-byte Adler-32 and a
            // 5-byte header per block.
            p = writeInt(output, writeInt(output, p, rawDataLength + 6 + 5 * ((rawDataLength + blockSize - 1) / blockSize)), 0x49444154);

            output[p++] = 0x78;
            output[p++] = -38;

            for (int b = 0; b < rawDataLength; b += blockSize) {
                int n;
                if ((n = rawDataLength - b) > blockSize) {
                    n = blockSize;
                }

                // Each block header is a final-block flag, then LEN in little-endian order, then
                // its one's complement NLEN.
                output[p++] = (byte) (n + b == rawDataLength ? 1 : 0);
                output[p++] = (byte) n;
                output[p++] = (byte) (n >> 8);
                output[p++] = (byte) ~n;
                output[p++] = (byte) (~n >> 8);

                // Each row gets filter type 0 (none) followed by its bytes copied unchanged.
                for (int y = b / (unfilteredRowBytes + 1); y < (b + n) / (unfilteredRowBytes + 1); y++) {
                    output[p++] = 0;
                    System.arraycopy(pixels, y * unfilteredRowBytes, output, p, unfilteredRowBytes);
                    p += unfilteredRowBytes;
                }
            }

            // Adler-32 over the stored data, skipping the 5-byte block headers
            int checkedLength = rawDataLength + 5 * ((rawDataLength - 1) / blockSize);
            int sum1 = 1;
            int sum2 = 0;
            int count = blockSize;
            for (int i = p - checkedLength; i < p; i++) {
                sum1 = (sum1 + (output[i] & 0xff)) % 65521;
                sum2 = (sum2 + sum1) % 65521;
                if (--count == 0) {
                    i += 5;
                    count = blockSize;
                }
            }
            p = writeInt(output, p, (sum2 << 16) + sum1);
            // This equals 4 (type) + 2 + 5 per block + data + 4 (Adler). Since blocks = (raw - 1)
            // / blockSize + 1, the constant is 15.
            p = writeInt(output, p, crc32(output, p, 15 + rawDataLength + 5 * ((rawDataLength - 1) / blockSize)));
        }

        System.arraycopy(pngFooter, 29, output, p, 12);

        Image image = Image.createImage(output, 0, output.length);
        return image;
    }

    public int soundVolume;
    public boolean dirty2;
    private int[] sourceKinds;
    private short[] keyHoldTimes;
    private short[] useCounts;
    private boolean[] loopFlags;
    private Player[] players;
    private InputStream[] inputStreams;
    public int viewWidth, viewHeight;

    private void playSound(int soundType, int soundIndex, int loops, boolean loopKey) {
        playSoundAtVolume(soundType, soundIndex, loops, loopKey, soundVolume);
    }

    private void playSoundAtVolume(int soundType, int soundIndex, int loops, boolean loopKey, int volume) {

        // Type 0 is gated by the music setting and higher types by the sound setting. Nothing
        // plays while hidden or at volume 0 or below.
        if (soundType == 0 && !midlet.musicEnabled || soundType >= 1 && !midlet.soundEnabled || !midlet.musicEnabled && !midlet.soundEnabled) return;
        if (hidden) return;
        if (volume <= 0) return;
        try {
            // Only one sound plays at a time. Every player is stopped before the new one starts.
            stopAudio();
            int key = preparePlayer(soundIndex);
            loopFlags[key] = loopKey;
            loopsRemaining = loops;
            players[key].setLoopCount(loops);

            // The volume is only set below 100. A device without VolumeControl keeps its default
            // level.
            if (volume < 100) {
                try {
                    VolumeControl volumeControl = (VolumeControl) ((Controllable) players[key]).getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                } catch (Exception ex) {
                }
            }
            try {
                // Rewinds a reused player so the sound restarts from the beginning.
                players[key].setMediaTime(0);
            } catch (Exception ex) {
            }
            players[key].start();
            // The use count ranks players when preparePlayer closes the least used ones.
            useCounts[key]++;
        } catch (Exception ex) {
        }
    }

    public final void stopAllSounds() {
        // Zeroed first, so the stop events that follow release loop-flagged players instead of
        // counting down.
        loopsRemaining = 0;

        for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public final void stopAudio() {
        stopAllSounds();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        int key = -1;
        for (int i = 0; i < 8; i++) {
            if (players[i] == player) {
                key = i;
                // Only 8 player slots exist. Every per-slot array is indexed by these same 8
                // slots.
                break;
            }
        }

        if (key != -1) {
            event.equals("started");
        }
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            if (key != -1 && loopFlags[key]) {
                // A count of -1 loops without end, so endOfMedia is ignored. Otherwise each end
                // event counts down, and the player is closed after the last one.
                if (event.equals("endOfMedia") && loopsRemaining == -1) {
                    return;
                }
                if (--loopsRemaining > 0) {
                    return;
                }

                loopFlags[key] = false;
                releasePlayer(keyHoldTimes[key]);
            }
        }
    }

    /**
     * Finds a slot for the sound index: the slot already holding it, otherwise the first empty one
     * (held index 0). An index of 0 therefore matches any empty slot. When all slots are taken,
     * key stays -1 and the array access throws; the callers catch that.
     */
    private int preparePlayer(int soundIndex) throws IOException {
        int key = -1;
        for (int i = 0; i < 8; i++) {
            if (keyHoldTimes[i] == soundIndex) {
                key = i;
                break;
            }
        }

        if (key == -1) {
            key = -1;
            for (int i = 0; i < 8; i++) {
                if (keyHoldTimes[i] == 0) {
                    key = i;
                    break;
                }
            }
        }

        if (players[key] == null) {
            InputStream inputStream = inputStreams[key];
            if (inputStream == null) {
                byte[] data = null;
                int soundType;

                if ((data = ResourceLoader.readPackedResource(soundIndex)) != null) {
                    // The packed type, less 3, indexes mediaMimeTypes directly. A loose file's
                    // kind is the index of the extension that was found.
                    soundType = ResourceLoader.lastPackedType() - 3;
                } else {

                    for (soundType = 0; soundType < fileExtensions.length; soundType++) {
                        String fileName = ResourceLoader.resourceName(soundIndex, fileExtensions[soundType]);
                        if ((data = ResourceLoader.readResource(fileName)) != null) {
                            break;
                        }
                    }

                    if (data == null) {
                        throw new IOException();
                    }
                }
                int length = data.length;
                inputStream = new ByteArrayInputStream(data);
                sourceKinds[key] = soundType;
                bufferedBytes += length;
            }

            // The byte stream is kept per slot, so a closed player can be created again without
            // reading the resource again.
            inputStream.reset();
            try {
                // Kind 6 is a tone sequence. It is played through the tone device instead of a
                // decoded stream.
                if (sourceKinds[key] == 6) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int nextByte;

                    while ((nextByte = inputStream.read()) != -1) {
                        baos.write(nextByte);
                    }
                    players[key] = Manager.createPlayer("device://tone");
                    players[key].realize();
                    ToneControl toneControl = (ToneControl) ((Controllable) players[key]).getControl("ToneControl");
                    toneControl.setSequence(baos.toByteArray());
                } else {
                    players[key] = Manager.createPlayer(inputStream, mediaMimeTypes[sourceKinds[key]]);
                }
            } catch (MediaException ex) {
                throw new IOException(ex.toString());
            }
            inputStreams[key] = inputStream;
            players[key].addPlayerListener(this);
        }

        keyHoldTimes[key] = (short) soundIndex;
        useCounts[key] = 0;
        int state = players[key].getState();
        // 300 and 400 are the PREFETCHED and STARTED player states.
        boolean available = state == 300 || state == 400 ? true : false;
        if (!available) {
            // free the least used players while too many are prefetched or too much data is held
            boolean needLoadingData = true;
            while (needLoadingData) {
                needLoadingData = false;
                if (preparedCount >= 6 || bufferedBytes > 32768) {
                    needLoadingData = true;
                }

                if (needLoadingData) {
                    int oldestIndex = -1;
                    int oldestUse = Integer.MAX_VALUE;

                    for (int i = 0; i < 8; i++) {
                        if (key != i && players[i] != null) {

                            state = players[i].getState();
                            boolean availableData = state == 300 || state == 400 || bufferedBytes > 32768;

                            if (availableData && useCounts[i] < oldestUse) {
                                oldestIndex = i;
                                oldestUse = useCounts[i];
                            }
                        }
                    }

                    if (oldestIndex == -1) {
                        break;
                    }


                    Player player1;
                    if ((player1 = players[oldestIndex]) != null) {
                        state = player1.getState();
                        boolean wasAvailable = state == 300 || state == 400 ? true : false;
                        player1.close();
                        // Only a close that reaches CLOSED (state 0) frees the slot and lowers the
                        // prefetched count.
                        if (player1.getState() == 0) {
                            if (wasAvailable) {
                                state = player1.getState();
                                available = state == 300 || state == 400 ? true : false;
                                if (!available) {
                                    preparedCount--;
                                }
                            }
                            players[oldestIndex] = null;
                            useCounts[oldestIndex] = 0;
                        }
                    }
                }
            }
            try {
                players[key].prefetch();
                // The count only rises when prefetch succeeds. A failure leaves the player
                // realized and is ignored.
                preparedCount++;
            } catch (Exception ex) {
            }
        }

        // Loading time is not counted as frame time on the next tick.
        resetTimer();
        return key;
    }

    private void releasePlayer(int soundIndex) {
        int key = -1;

        for (int i = 0; i < 8; i++) {
            if (keyHoldTimes[i] == soundIndex) {
                key = i;
                break;
            }
        }

        if (key != -1) {
            try {
                Player player;
                if ((player = players[key]) == null) {
                    return;
                }

                int state = player.getState();
                boolean available = state == 300 || state == 400;
                player.close();
                if (player.getState() != 0) {
                    return;
                }

                if (available) {
                    state = player.getState();
                    available = state == 300 || state == 400 ? true : false;
                    if (!available) {
                        preparedCount--;
                    }
                }
                players[key] = null;
                useCounts[key] = 0;
            } catch (Exception ex) {
            }
        }
    }

    public final void startThread() {
        if (ResourceLoader.mainThread == null) {
            ResourceLoader.mainThread = new Thread(this);
            ResourceLoader.mainThread.setPriority(1);
            ResourceLoader.mainThread.start();
        }
    }

    public static void stopThread() {
        ResourceLoader.mainThread = null;
    }

    public final void run() {
        // One Runnable serves both the main loop and the loader thread. They are told apart by
        // thread identity.
        if (Thread.currentThread() == ResourceLoader.mainThread) {
            try {
                lastTickMillis = System.currentTimeMillis();

                while (ResourceLoader.mainThread != null) {
                    long now = System.currentTimeMillis();
                    long elapsedMillis = (int) (now - lastTickMillis);
                    lastTickMillis = now;
                    elapsedMillis2 += elapsedMillis;

                    // The pending state in lastIndex is only committed once the loader has ended.
                    if (!isLoaderAlive() && loading) {
                        previousState = statusFlags;
                        statusFlags = lastIndex;
                        loading = false;
                        applyStateFlags(previousState, statusFlags);

                        if (initialized) {
                            initialized = false;
                            // A loader prepared by beginLoadThread is started here, on the main
                            // thread.
                            gameThread.start();
                        }
                    }

                    // Keys marked as released since the last tick are removed from the held set.
                    heldKeys &= clearedKeys ^ -1L;
                    clearedKeys = 0L;

                    if (pausePending && checkPendingAction()) {
                        pausePending = false;
                    } else {
                        // Ticks with a negative or very long gap skip the simulation but are still
                        // drawn.
                        if (elapsedMillis >= 0L && elapsedMillis < 9999) {
                            try {
                                long keys = heldKeys;
                                long pending = pendingKeys2;
                                pendingKeys2 = 0L;

                                if (checkInputEvents(pending)) {
                                    continue;
                                }

                                if (!hidden) {
                                    advanceSimulation(elapsedMillis, statusFlags, keys, pending);
                                }
                            } catch (Exception e) {
                                // A failing tick skips drawing and the sleep.
                                continue;
                            }
                        }

                        if (!hidden) {
                            flushFrame();
                        }

                        sleepMillis(5L);
                    }
                }
            } catch (Throwable e) {
                new StringBuffer().append("main:").append(e.toString()).toString();
                flushFrame();
                return;
            }
        } else {
            pausePending = false;
            new StringBuffer().append("load runs ").append(loadIndex).toString();
            try {
                processCommand(loadIndex);
            } catch (Throwable e) {
                new StringBuffer().append("load:").append(e.toString()).toString();
            }
            new StringBuffer().append("load done ").append(loadIndex).toString();
            // An aborted load ends without switching state. Only a full load sets progress to 100
            // and moves to the 0x20000000 transition.
            if (loadAborted) {
                loadAborted = false;
            } else {
                loadProgress = 100;
                gameThread = null;
                finishLoad();
            }
        }
    }

    private boolean checkInputEvents(long keys) {
        if ((keys & 16384) != 0L && dirty3) {
            return tryRunEvent(0);
        }
        if ((keys & 0x8000L) != 0L && dirty3) {
            return tryRunEvent(1);
        }
        return false;
    }


    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    private void resetTimer() {
        lastTickMillis = System.currentTimeMillis();
    }

    public final void setState(int newState) {
        // Modes are compared on the low 16 bits. Changing mode drops queued items.
        int mode = statusFlags & 0xFFFF;
        int newMode = newState & 0xFFFF;

        if (mode != newMode) {
            clearQueue();
        }

        // A state still pending is committed first, so the checks below see it.
        if (loading) {
            previousState = lastIndex;
            statusFlags = lastIndex;
        }

        int newTransition = statusFlags & 0xF0000000;
        // Leaving a loading state cancels the loader.
        if (newTransition == 0x10000000) {
            cancelLoad();
        }

        lastIndex = newState;
        // The new state stays pending until the main loop sees no loader running.
        loading = true;
        handleScreenChange(statusFlags, lastIndex);
    }

    private final void switchState(int transition) {
        if (loading) {
            previousState = lastIndex;
            statusFlags = lastIndex;
        } else {
            previousState = statusFlags;
        }
        // Keeps the low 28 bits and replaces only the top 4 transition bits.
        setState(statusFlags & 0x0FFFFFFF | transition);
    }

    private void finishLoad() {
        resetKeys();
        switchState(0x20000000);
    }


    private boolean loading;
    public int statusFlags;
    private int lastIndex;

    /**
     * ORs the mask of every flag code equal to val. flagCodes must not be longer than bitMasks (26
     * entries).
     */
    private int lookupFlags(int val) {
        int r = 0;
        int[] k = this.flagCodes;
        int[] m = bitMasks;

        for (int i = k.length - 1; i >= 0; --i) {
            if (val == k[i]) {
                r |= m[i];
            }
        }
        return r;
    }

    private void resetKeys() {
        clearedKeys = 0;
        pendingKeys2 = 0;
        heldKeys = 0;
    }

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] flagCodes;

    public long pendingKeys2, clearedKeys, heldKeys;
    public boolean hidden;
    public boolean initialized;
    public Object loadLock;
    public boolean loadAborted;
    public int loadProgress;
    public Thread gameThread;
    public boolean dirty3;

    public final void pointerReleased(int x, int y2) {
    }

    public final void pointerDragged(int x, int y2) {
    }

    private void shutdown() {
        dirty2 = false;
        setDirty(dirty2);
        midlet.destroyApp(true);
    }

    private void requestExit() {
        dirty2 = true;
    }

    public final void showNotify() {
        hidden = false;
    }


    public final void hideNotify() {
        // Runs only once per hide. On return, the main loop first calls checkPendingAction.
        if (hidden) {
            return;
        }

        hidden = true;

        stopAudio();

        pausePending = true;
    }

    /**
     * The thread is created here but started by the main loop. The state and the thread are set
     * together under loadLock. No load begins while an abort is still outstanding.
     */
    private void beginLoadThread(int index) {
        synchronized (loadLock) {
            if (loadAborted) {
                return;
            }

            loadIndex = index;
            loadProgress = 0;
            switchState(0x10000000);

            gameThread = new Thread(this);
            gameThread.setPriority(5);
            initialized = true;
        }
    }


    /**
     * A running loader cannot be stopped. It is only flagged, so it finishes without applying its
     * result. A loader that has not started yet will not be started.
     */
    private void cancelLoad() {
        synchronized (loadLock) {
            if (isLoaderAlive()) {
                loadAborted = true;
            }

            initialized = false;
        }
    }


    private boolean isLoaderAlive() {
        if (gameThread != null && gameThread.isAlive()) {
            return true;
        }
        return false;
    }

    private static int[] crcTable2;

    // CRC-32 of the length bytes that end just before the given position
    private static int crc32(byte[] data, int end, int length) {
        int i = -1;
        if (crcTable2 == null) {
            crcTable2 = new int[256];

            for (int b = 0; b < 256; b++) {
                int j = b;
                for (int b1 = 0; b1 < 8; b1++) {
                    if ((j & 0x1) == 1) {
                        j = 0xEDB88320 ^ j >>> 1;
                    } else {
                        j >>>= 1;
                    }
                }
                crcTable2[b] = j;
            }
        }

        for (int k = end - length; k < end; k++) {
            i = crcTable2[(i ^ data[k]) & 0xFF] ^ i >>> 8;
        }
        return i ^ 0xFFFFFFFF;
    }

    /**
     * Writes big-endian and returns the position after the 4 bytes.
     */
    private static int writeInt(byte[] dest, int pos, int value) {
        dest[pos++] = (byte) (value >> 24);
        dest[pos++] = (byte) (value >> 16);
        dest[pos++] = (byte) (value >> 8);
        dest[pos++] = (byte) value;
        return pos;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void flushFrame() {
        try {
            renderFrame2(backBuffer);
            flushGraphics();
        } catch (Exception e) {
            // After a failure a fresh Graphics is taken for the next frame.
            backBuffer = getGraphics();
        }
    }


    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setSize(int w, int h, int screenw, int screenh) {
        this.viewWidth = screenw;
        this.viewHeight = screenh;
    }
}
