import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int mode;
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static Graphics3D graphics3d;
    public static Camera camera;
    public VertexBuffer vertexBuffer;
    public static CompositingMode compositingMode;
    public Mesh[] meshes;
    public static Transform transform;
    public static int frameCounter;
    public static int frameDelay;
    public static int[] sceneTable;
    public static boolean needsRedraw;
    public static int lastEvent;
    public static boolean hasExtraLevels;
    public static final int[] levelCounts;
    public static String[] labels2;
    public static int currentPage;
    public static int currentLevel;
    public static int levelIndex2;
    public static short[] levelData;
    public static boolean[] unlocked;
    public static GameScreen instance;
    public static boolean gameOver;
    public static int selectedItem;
    public static boolean ticked;
    public static int itemCount;
    public static int savedScreen;
    public static int headerId;
    public static final int[] commandMap;
    public static int[] introFrames;
    public static int[] popupMenu;
    public static int[] activeTable;
    public static int[] activeMenu;
    public static int contentBottom;
    public static int contentTop;
    public static int scrollOffset;
    public static int lastScroll;
    public static int scrollLimit;
    public static int marqueeRow;
    public static int elapsedMs;
    public static int animTime;
    public static int[] materialIndex;
    public static boolean cursorMoved;
    public boolean secondPressed;
    public static int[] rowOffsets;
    public static int[] dialogNodes;
    public boolean introDone;
    public int[] currentMenu;
    public int screenId;
    public int cursorIndex2;
    public int actionCount;
    public long elapsedMillis2;
    public int keyFlags;
    public ResourceLoader midlet;

    // keys packs a mode (top nibble), a category (0xf000) and a command (0xfff)
    private void processInput(long delta, int keys, long prev, long cur) {
        int i;
        // Masks split keys: 0xF0000000 is the mode nibble, so 268435456 is mode 1 and 536870912 is
        // mode 2, 0xF000 is the category and 0xFFF the command.
        int fxMode = keys & (-268435456);
        int category = keys & 0xf000;
        int command = keys & 0xfff;
        // While lastEvent is not -1, every mode-1 event only advances the progress counter and
        // returns. It cycles 0..10, so progress runs 0, 10, … 100 and then wraps back to 0.
        if (lastEvent != -1 && (keys & (-268435456)) == 268435456) {
            lastEvent = (lastEvent + 1) % 11;
            setLoadProgress(lastEvent * 10);
            return;
        }
        if (category == 4096) {
            if ((keyFlags & 2) != 0 && screenId == 536) {
                unlocked[1] = true;
                needsRedraw = true;
                actionCount--;
                setScene(screenId);
            }
            if ((keyFlags & 1) != 0 && screenId == 536) {
                unlocked[0] = true;
                needsRedraw = true;
                actionCount--;
                setScene(screenId);
            }
            keyFlags = 0;
        } else if (command == 0 && (keyFlags & 124) != 0) {
            gameOver = true;
        }
        switch (category) {
            case 0:
                // Mode and command are OR-ed, so case 536870912 is mode 2 with command 0, not a
                // bare command.
                switch (fxMode | command) {
                    case 0:
                        beginLoadThread(-1);
                        return;
                    case 2:
                        releaseRecords(introFrames, 0, true);
                        buildObjectTable(introFrames, !secondPressed ? 216 : 215);
                        elapsedMillis2 = 0L;
                        activeMenu = introFrames;
                        beginLoad();
                        return;
                    case 4:
                        beginLoadThread(-2);
                        return;
                    case 536870912:
                        short[] s = ResourceLoader.loadShorts(205);
                        labels2 = new String[s.length];
                        for (int i2 = 0; i2 < s.length; i2++) {
                            // each short holds two characters, high byte first
                            char[] c = {(char) ((s[i2] & 0xff00) >> 8), (char) (s[i2] & 255)};
                            labels2[i2] = new String(c);
                        }
                        materialIndex = ResourceLoader.loadInts(170);
                        byte[] rs = instance.midlet.readRecord(4);
                        // A missing record reads as -1, which skips setLanguage and leads to scene
                        // 164.
                        byte b = rs == null ? (byte) -1 : rs[0];
                        if (b >= 0) {
                            setLanguage(b, false);
                            setScene(196);
                            return;
                        }
                        setScene(164);
                        return;
                    case 536870914:
                        if (elapsedMillis2 > 3000) {
                            // The first time 3000 ms passes it sets secondPressed and goes to
                            // state 2. The next time it goes to state 4.
                            if (secondPressed) {
                                setState(4);
                                return;
                            } else {
                                secondPressed = true;
                                setState(2);
                                return;
                            }
                        }
                        return;
                    case 536870916:
                        if (elapsedMillis2 > 3000) {
                            setScene(536);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4096:
                // On screen 228 the first key only starts the timer. A key arriving more than 6000
                // ms later calls shutdown.
                if (screenId == 228) {
                    if (introDone && elapsedMillis2 > 6000) {
                        shutdown();
                    } else if (!introDone) {
                        elapsedMillis2 = 0L;
                        introDone = true;
                    }
                }
                switch (keys & (-268435456)) {
                    case 0:
                        if (!needsRedraw || (screenId != 536 && screenId != 392 && screenId != 428 && screenId != 456 && screenId != 48)) {
                            layoutScreen(screenId, this.currentMenu);
                            beginLoad();
                            break;
                        } else {
                            beginLoadThread(2);
                            break;
                        }
                    case 536870912:
                        if (animTime != -1) {
                            if (screenId == 340 || screenId == 304) {
                                int range = activeTable[rowOffsets[14] + 7] - activeTable[rowOffsets[13] + 7];
                                if (range > 0) {
                                    // 3500 ms cycle: hold at 48 for 1000 ms, slide by range over
                                    // 1500 ms, then hold at the end. Example: range 30 at t 1750
                                    // gives 48 - 750*30/1500 = 33.
                                    long t = animTime % 3500;
                                    activeTable[rowOffsets[14] + 1] = t < 1000 ? 48 : t < 2500 ? 48 - (((int) (t - 1000)) * range) / 1500 : 48 - range;
                                }
                            }
                            // The extent is measured against the entry ten ints earlier, plus 5 of
                            // padding.
                            int range2 = (activeTable[marqueeRow + 7] - activeTable[(marqueeRow - 10) + 7]) + 5;
                            if (range2 > 0) {
                                long t2 = animTime % 3500;
                                activeTable[marqueeRow + 1] = t2 < 1000 ? 17 : t2 < 2500 ? 17 - (((int) (t2 - 1000)) * range2) / 1500 : 17 - range2;
                            }
                            animTime = (int) (animTime + delta);
                        }
                        int i22 = this.currentMenu[1];
                        if ((262144 & i22) != 0 && (cur & 196688) != 0) {
                            int i3 = 0;
                            // i3 is the first level index of the current page, the sum of the
                            // counts of all earlier pages.
                            for (int add = 0; add < currentPage; add++) {
                                i3 += levelCounts[add];
                            }
                            // Steps through the page with wraparound until a level's field 7
                            // equals currentLevel. The page must hold at least one such level, or
                            // the loop never ends.
                            do {
                                if ((cur & 65552) != 0) {
                                    // Adding count - 1 before the modulo steps back without a
                                    // negative remainder. Example: count 5, offset 0 gives 4.
                                    levelIndex2 = i3 + ((((levelIndex2 - i3) + levelCounts[currentPage]) - 1) % levelCounts[currentPage]);
                                } else {
                                    levelIndex2 = i3 + (((levelIndex2 + 1) - i3) % levelCounts[currentPage]);
                                }
                            } while (levelData[(levelIndex2 * 10) + 7] != currentLevel);
                            actionCount--;
                            setScene(currentPage == 0 ? 304 : 340);
                        }
                        if ((268435456 & i22) != 0) {
                            int lastCursor = this.cursorIndex2;
                            if ((cur & 1048608) != 0) {
                                handleCommand(1048576);
                                return;
                            }
                            // move the cursor, skipping entries without a row
                            do {
                                i = 0;
                                if ((cur & 262148) != 0) {
                                    this.cursorIndex2 = (this.cursorIndex2 + this.currentMenu[2]) - 1;
                                    this.cursorIndex2 %= this.currentMenu[2];
                                    cursorMoved = true;
                                } else if ((cur & 524544) != 0) {
                                    this.cursorIndex2++;
                                    this.cursorIndex2 %= this.currentMenu[2];
                                    cursorMoved = true;
                                }
                                if (this.currentMenu[4 + (this.cursorIndex2 * 4) + 2] == -1) {
                                    i = 1;
                                }
                            } while (i != 0);
                            if (cursorMoved && screenId == 164) {
                                setText(activeTable, dialogNodes[1], getLabel(215 + this.cursorIndex2), -1);
                            }
                            if (cursorMoved || (1048608 & cur) != 0) {
                                // Field +2 packs a record count in its top 8 bits and a table
                                // offset in its low 24 bits. Each record's first int holds its
                                // length in the high 16 bits.
                                int l = this.currentMenu[4 + (lastCursor * 4) + 2] >> 24;
                                // i6 is 3 when the item has an extra record 14 ints further on.
                                // That record is recoloured together with the others.
                                int i6 = (this.currentMenu[(4 + (lastCursor * 4)) + 1] & 16384) == 0 && (this.currentMenu[(4 + (lastCursor * 4)) + 3] != 1073743618 || hasExtraLevels) && (this.currentMenu[4 + (lastCursor * 4)] <= -146 || this.currentMenu[4 + (lastCursor * 4)] > -140) ? 2 : 3;
                                int i7 = this.currentMenu[4 + (lastCursor * 4) + 2] & 16777215;
                                for (int i8 = 0; i8 < l - i6; i8++) {
                                    i7 += activeTable[i7] >> 16;
                                }
                                // The previous item is restored before the new one is highlighted,
                                // so when the cursor has not moved the highlight is what remains.
                                activeTable[i7 + 9] = 10066329;
                                int i9 = i7 + (activeTable[i7] >> 16);
                                activeTable[i9 + 10] = 1;
                                activeTable[i9 + 9] = 0;
                                if (i6 == 3) {
                                    activeTable[i9 + 14 + 10] = 1;
                                    activeTable[i9 + 14 + 9] = 0;
                                }
                                int l2 = this.currentMenu[4 + (this.cursorIndex2 * 4) + 2] >> 24;
                                int i10 = (this.currentMenu[(4 + (this.cursorIndex2 * 4)) + 1] & 16384) == 0 && (this.currentMenu[(4 + (this.cursorIndex2 * 4)) + 3] != 1073743618 || hasExtraLevels) && (this.currentMenu[4 + (this.cursorIndex2 * 4)] <= -146 || this.currentMenu[4 + (this.cursorIndex2 * 4)] > -140) ? 2 : 3;
                                int i11 = this.currentMenu[4 + (this.cursorIndex2 * 4) + 2] & 16777215;
                                for (int i12 = 0; i12 < l2 - i10; i12++) {
                                    i11 += activeTable[i11] >> 16;
                                }
                                activeTable[i11 + 9] = 6710886;
                                int i13 = i11 + (activeTable[i11] >> 16);
                                activeTable[i13 + 10] = 621;
                                activeTable[i13 + 9] = 16777215;
                                if (i10 == 3) {
                                    activeTable[i13 + 14 + 10] = 621;
                                    activeTable[i13 + 14 + 9] = 16777215;
                                }
                                cursorMoved = false;
                                // scrollOffset is fixed point with 8 fraction bits. This pulls the
                                // view toward the selected row.
                                this.scrollOffset += ((activeTable[i13 + 2] + (activeTable[i13 + 8] >> 1)) - (this.contentTop >> 1)) << 8;
                            }
                        } else if ((i22 & 536870912) != 0) {
                            if ((1048608 & cur) != 0) {
                                tryRunEvent(1);
                            } else if ((262148 & prev) != 0) {
                                // 391/256 is about 1.5 pixels per step. scrollLimit holds off
                                // auto-scroll for 2000 ms after a manual scroll.
                                this.scrollOffset -= 391;
                                this.scrollLimit = 2000;
                            } else if ((524544 & prev) != 0) {
                                this.scrollOffset += 391;
                                this.scrollLimit = 2000;
                            } else {
                                this.scrollLimit = (int) (this.scrollLimit - delta);
                                // Once the pause runs out, auto-scroll moves 146/256 of a pixel
                                // per call.
                                if (this.scrollLimit < 0) {
                                    this.scrollLimit = 0;
                                    this.scrollOffset += 146;
                                }
                            }
                        }
                        // Scrolling applies only when the content extends more than 3 beyond
                        // contentTop.
                        if (this.contentBottom - 3 > this.contentTop) {
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            } else if (this.scrollOffset > (this.contentBottom - this.contentTop) << 8) {
                                this.scrollOffset = (this.contentBottom - this.contentTop) << 8;
                            }
                            // Only whole pixels are applied. lastScroll advances by exactly rotate
                            // << 8, so fractions carry over. Example: offset 700 and last 256 give
                            // rotate 1 and last 512.
                            int rotate = (this.scrollOffset - this.lastScroll) >> 8;
                            if (rotate != 0) {
                                for (int i14 = 0; i14 < this.currentMenu[2]; i14++) {
                                    if (this.currentMenu[4 + (i14 * 4) + 2] != -1) {
                                        int i15 = this.currentMenu[4 + (i14 * 4) + 2] >> 24;
                                        int i16 = this.currentMenu[4 + (i14 * 4) + 2] & 16777215;
                                        // Every record of every placed entry moves up by the same
                                        // amount.
                                        for (int i17 = 0; i17 < i15; i17++) {
                                            activeTable[i16 + 2] = activeTable[i16 + 2] - rotate;
                                            i16 += activeTable[i16] >> 16;
                                        }
                                    }
                                }
                                int i18 = 13;
                                if ((131072 & i22) != 0) {
                                    i18 = 12;
                                }
                                // This check runs last, so when both flags are set, index 20 wins
                                // over 12.
                                if ((i22 & 262144) != 0) {
                                    i18 = 20;
                                }
                                // place the scroll bar thumb in proportion to the scroll offset
                                int barY = activeTable[rowOffsets[i18 - 4] + 2] + activeTable[rowOffsets[i18 - 4] + 8];
                                // The thumb travels from barY + 1 to the track end minus its
                                // height minus 2. Example: barY 20, end 120, height 10, offset at
                                // half the maximum gives 21 + 44 = 65.
                                activeTable[rowOffsets[i18] + 2] = barY + 1 + (((activeTable[rowOffsets[i18 - 3] + 2] - barY) - activeTable[rowOffsets[i18] + 8]) - 2) * this.scrollOffset / ((this.contentBottom - this.contentTop) << 8);
                                this.lastScroll += rotate << 8;
                            }
                        }
                        break;
                }
                break;
            case 8192:
                switch (fxMode) {
                    case 0:
                        requestExit();
                        int idx = commandMap[command];
                        // A negative map entry means no load thread starts, only beginLoad.
                        if (idx >= 0) {
                            buildMenu(popupMenu, true, 116, 13209, 16777215);
                            beginLoadThread(idx);
                            break;
                        } else {
                            beginLoad();
                            break;
                        }
                    case 536870912:
                        tick(delta, keys, prev, cur);
                        ticked = true;
                        break;
                }
        }
        if (fxMode == 536870912 && category == 8192 && dialogNodes != null) {
            // Between 3000 and 5000 ms the six dialog nodes slide by amt per second. The check
            // runs before adding delta, so the last step may pass 5000.
            if (elapsedMs < 5000) {
                int prev2 = elapsedMs - 3000;
                if (prev2 < 0) {
                    prev2 = 0;
                }
                elapsedMs = (int) (elapsedMs + delta);
                int curr = elapsedMs - 3000;
                if (curr < 0) {
                    curr = 0;
                }
                int amt = activeMenu[dialogNodes[0] + 8];
                // Both totals are taken from the start of the window and then subtracted, so
                // rounding does not drift. Example: amt 100, curr 990 to 1010 gives 101 - 99 = 2.
                int damt = ((curr * amt) / 1000) - ((prev2 * amt) / 1000);
                if (damt != 0) {
                    for (int i19 = 0; i19 < 6; i19++) {
                        activeMenu[dialogNodes[i19] + 2] = activeMenu[dialogNodes[i19] + 2] + damt;
                    }
                }
            }
        } else {
            elapsedMs = (int) (elapsedMs + delta);
        }
    }

    /**
     * flag clears buf first. col -1 skips the full 320x240 background. The two records at color -
     * 2 and color - 1 sit behind the header record at color.
     */
    private static void buildMenu(int[] buf, boolean flag, int color, int prop, int col) {
        if (flag) {
            releaseRecords(buf, 0, false);
        }
        if (col != -1) {
            appendRecord7(buf, 0, 0, 0, 320, 240, 1);
            appendRecord9(buf, 0, 0, 0, 320, 240, col, 1);
        }
        appendRecord9(buf, 105, color - 2, 0, 109, 11, 0, 3);
        appendRecord9(buf, 106, color - 1, 0, 108, 10, 16777215, 1);
        // headerId keeps the record index returned for the header, and buf becomes activeMenu.
        headerId = appendRecord9(buf, 107, color, 0, 0, 8, prop, 1);
        activeMenu = buf;
    }
}
