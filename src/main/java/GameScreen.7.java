import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that builds each menu screen as records appended to activeTable and resolves label ids to
 * text through the midlet.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   public static int mode;
   public static Texture2D texture;
   public static Graphics3D graphics3D;
   public static Camera camera;
   public VertexBuffer vertexBuffer;
   public Mesh[] meshes;
   public int offsetX2;
   public int cursor;
   public static int crashTimer;
   public static boolean hasExtraLevels;
   public static final int[] levelCounts;
   public static int[] carTypes;
   public static int levelIndex;
   public static String[] labels;
   public static int currentPage;
   public static int currentLevel;
   public static int levelIndex2;
   public static short[] levelData;
   public static short[] bestValues;
   public static boolean[] unlocked;
   public static int ammo2;
   public static int energy2;
   public static boolean canContinue;
   public static boolean musicOn;
   public static boolean newBestFlag;
   public static GameScreen instance;
   public static boolean musicPlaying;
   public static int[] activeTable;
   public static int[] activeMenu;
   public static int firstValue;
   public static int contentBottom;
   public static int contentTop;
   public static int scrollOffset;
   public static int lastScroll;
   public static int scrollLimit;
   public static int lastPanel;
   public static int elapsedMs;
   public static int animTime;
   public static boolean cursorMoved;
   public static int[] rowOffsets;
   public static int[] dialogNodes;
   public static int currentLap;
   public static int rowSpan;
   public int[] currentMenu;
   public int screenId;
   public int cursorIndex2;
   public int[] eventQueue;
   public ResourceLoader midlet;

   /**
    * Negative ids are computed labels and positive ids are plain text ids. Null is returned only
    * from the index <= -1000 branch, which hides the item. Any other unresolved id becomes "".
    */
   private String getLabel(int index) {
      String text = null;
      if(index == -100) {
         int id = 280 + currentLevel;
         text = this.midlet.getText(id);
      } else if(index == 317) {
         if(((MIDlet)this.midlet).getAppProperty("HO-BuySetup") != null) {
            StringBuffer buffer = new StringBuffer();
            int unused = 0;
            text = buffer.append(this.midlet.getText(317)).append(this.midlet.getText(323)).toString();
         } else {
            int unused = 0;
            text = this.midlet.getText(317);
         }
      } else if(index == -101) {
         int id = 330 + currentLevel;
         text = this.midlet.getText(id);
      } else if(index == -110) {
         int id = 340 + levelIndex2;
         text = this.midlet.getText(id);
      } else if(index == -120) {
         int id = 380 + levelIndex2;
         String template = this.midlet.getText(id);
         // levelData holds ten shorts per level, so level 2's fields start at index 20.
         String value = formatTime(levelData[levelIndex2 * 10 + 3], levelData[levelIndex2 * 10 + 0]);
         text = replaceFirst(template, new String("%N"), value);
      } else if(index == -130) {
         if(currentPage == 0) {
            if(musicOn) {
               int unused = 0;
               text = this.midlet.getText(310);
            } else {
               int unused = 0;
               text = this.midlet.getText(311);
            }

            if(canContinue) {
               StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
               int unused = 0;
               text = buffer.append(this.midlet.getText(314)).toString();
            }
         } else if(currentPage == 1) {
            if(musicOn) {
               int unused = 0;
               text = this.midlet.getText(312);
            } else {
               int unused = 0;
               text = this.midlet.getText(313);
            }

            if(canContinue) {
               StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
               int unused = 0;
               text = buffer.append(this.midlet.getText(315)).toString();
            }
         } else if(musicOn) {
            int unused = 0;
            text = this.midlet.getText(321);
         } else {
            int unused = 0;
            text = this.midlet.getText(322);
         }

         if(newBestFlag) {
            StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
            int unused = 0;
            text = buffer.append(this.midlet.getText(320)).toString();
         }
      } else if(index > -146 && index <= -140) {
         // Ids -140 to -145 pick carTypes[0] to carTypes[5]; for example, -142 reads carTypes[2].
         int id = 280 + carTypes[-140 - index];
         text = this.midlet.getText(id);
      } else if(index == -150) {
         int id = currentLevel == 1?295:296;
         GameScreen self = this;
         text = this.midlet.getText(id);
      } else if(index <= -1000) {
         String buySetup = ((MIDlet)this.midlet).getAppProperty("HO-BuySetup");
         // Labels from the -1000 range are hidden while levelIndex <= 0. The exception is screen
         // 228 when HO-BuySetup contains "exit".
         if(levelIndex <= 0 && (this.screenId != 228 || buySetup == null || buySetup.indexOf("exit") == -1)) {
            return null;
         }

         int unused = 0;
         // -1003 maps to labels[3].
         text = labels[-1000 - index];
      }

      if(text == null && index > 0) {
         text = this.midlet.getText(index);
      }

      if(text == null) {
         text = "";
      }

      return text;
   }

   // Returns the first of the level's four thresholds that the value reaches, or 3 when none;
   // passing currentLap as value uses the stored best value of the level.
   private static int getTierIndex(int level, int value) {
      if(value == currentLap) {
         value = bestValues[level];
      }

      for(int tier = 0; tier < 4; ++tier) {
         // When the low three bits of field 0 equal 1, lower values are better and a tier is
         // reached at or below its threshold. Otherwise it is reached at or above it.
         if((levelData[level * 10 + 0] & 7) == 1) {
            if(value <= levelData[level * 10 + 1 + tier]) {
               return tier;
            }
         } else if(value >= levelData[level * 10 + 1 + tier]) {
            return tier;
         }
      }

      return 3;
   }

   private void drawItemRow(int rowOffset, int x, int rowHeight, int labelX, int valueX, int color, int valueId, String valueText) {
      appendRecord9(activeTable, 4, x, rowOffsets[rowOffset], 277 - rowSpan - 1, rowHeight, color, 1);
      appendRecord9(activeTable, 281 - rowSpan, x, rowOffsets[rowOffset], rowSpan, rowHeight, color, 1);
      appendTextRecord(activeTable, 8, x, rowOffsets[rowOffset], this.getLabel(valueId), valueX, labelX, 20, 1, 0);
      appendTextRecord(activeTable, 281 - (rowSpan >> 1), x, rowOffsets[rowOffset], valueText, valueX, labelX, 17, 1, 0);
   }

   private void layoutScreen(int screen, int[] menu) {
      int flags = menu[1];
      this.loadMenuConfig();
      int unused = 0;
      // Records from firstValue onward are released before the new layout is appended.
      releaseRecords(activeTable, firstValue, false);
      int layoutId = 225;
      int panel = 14;
      lastPanel = 6;
      if((flags & 0x20000) != 0) {
         layoutId = 227;
         panel = 13;
         lastPanel = 5;
      }

      // Checked after 0x20000, so it wins when both bits are set.
      if((flags & 0x40000) != 0) {
         layoutId = 226;
         panel = 21;
         lastPanel = 6;
      }

      rowOffsets = buildObjectTable(activeTable, layoutId);
      contentBottom = 0;
      lastScroll = 0;
      scrollOffset = 0;
      scrollLimit = 3000;
      // lastPanel first holds a row index and then becomes that row's record offset, so this must
      // follow buildObjectTable.
      lastPanel = rowOffsets[lastPanel];
      int tier;
      // Only layout 226 marks a reached tier, and only when the stored best reaches at least the
      // last threshold.
      if(layoutId == 226 && (tier = getTierIndex(levelIndex2, currentLap)) != 3) {
         activeTable[rowOffsets[10] + 9] = ResourceLoader.loadIntArray(224)[tier];
         activeTable[rowOffsets[9] + 4] = 1;
      }

      if((flags & 0x30000000) != 0) {
         setText(activeTable, lastPanel, this.getLabel(this.currentMenu[0]), -1);
         int group = -1;
         int lineHeight = getLineHeight(1);
         int imageBottom = 0;
         int y = -3;

         // Each menu item takes four ints in currentMenu, starting at index 4.
         for(int item = 0; item < this.currentMenu[2]; ++item) {
            int base = 4 + item * 4;
            // The low 24 bits keep the item's first record index and the top byte counts its
            // records. Each further append adds 1 << 24; for kind 171, 1 + 7 gives the 8 records
            // of two item rows.
            this.currentMenu[base + 2] = activeTable[0] | 0x1000000;
            y += 3;
            // A group background is opened by the first item after a close. Its height is filled
            // in when the group ends.
            if(group == -1) {
               group = activeTable[0];
               appendRecord9(activeTable, 0, y, rowOffsets[panel], 285, 0, 16777215, 1);
               y += 4;
               this.currentMenu[base + 2] += 16777216;
            }

            int record = activeTable[0];
            int kind;
            if((kind = this.currentMenu[base + 1] & 0xfff) != 0) {
               int medalX = 281 - rowSpan - 17;
               if(kind >= 150 && kind <= 152) {
                  int medal;
                  if((medal = kind - 150) != 0) {
                     // Medals after the first are pulled up 3 pixels so the rows sit closer
                     // together.
                     y -= 3;
                  }

                  appendRecord9(activeTable, medalX, y, rowOffsets[panel], 17, lineHeight, ResourceLoader.loadIntArray(224)[medal], 1);
                  appendRecord9(activeTable, medalX + 17, y, rowOffsets[panel], rowSpan, lineHeight, 10066329, 1);
                  appendTextRecord(activeTable, medalX + 17 + (rowSpan >> 1), y, rowOffsets[panel], formatTime(levelData[levelIndex2 * 10 + 1 + medal], levelData[levelIndex2 * 10 + 0] & 7), 0, 1, 17, 1, 0);
                  this.currentMenu[base + 2] += 33554432;
                  y += lineHeight;
                  if(medal != 2) {
                     ++y;
                  } else {
                     // After the last medal the group's field 7 is widened past the value column.
                     activeTable[group + 7] = medalX + 17 + rowSpan + 4;
                  }
               } else if(kind == 160) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 243, formatTime(levelData[levelIndex2 * 10 + 1], 1));
                  this.currentMenu[base + 2] += 50331648;
                  y += lineHeight + 1 - 3;
               } else if(kind == 170) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 240, formatTime(bestValues[levelIndex2], levelData[levelIndex2 * 10 + 0] & 7));
                  this.currentMenu[base + 2] += 50331648;
                  y += lineHeight;
               } else if(kind == 171) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 242, formatTime(energy2, levelData[levelIndex2 * 10 + 0] & 7));
                  int nextY = y + (lineHeight + 1);
                  this.drawItemRow(panel, nextY, lineHeight, 621, 16777215, 6710886, 241, formatTime(ammo2, levelData[levelIndex2 * 10 + 0] & 7));
                  this.currentMenu[base + 2] += 117440512;
                  y = nextY + lineHeight;
               }

               if(kind == 100) {
                  appendTextureRecord(activeTable, ResourceLoader.loadIntArray(199)[currentLevel], 917761, 1);
                  // Subtraction binds before the shift, so this centres the image in 269: a width
                  // of 69 gives x = 100.
                  activeTable[record + 1] = 269 - activeTable[record + 7] >> 1;
                  activeTable[record + 2] = y;
                  y += activeTable[record + 8];
               }

               if(kind == 101) {
                  appendTextureRecord(activeTable, ResourceLoader.loadIntArray(192)[levelData[levelIndex2 * 10 + 6]], 917761, 1);
                  activeTable[record + 1] = 4;
                  activeTable[record + 2] = y;
                  imageBottom = y + activeTable[record + 8];
                  y -= 3;
                  activeTable[group + 7] = activeTable[record + 7] + 8;
               }

               activeTable[record + 5] = rowOffsets[panel];
            } else {
               String text;
               if((text = this.getLabel(this.currentMenu[base + 0])) != null) {
                  int carType = -1;
                  int maxWidth = 269;
                  if(this.currentMenu[base + 0] > -146 && this.currentMenu[base + 0] <= -140) {
                     carType = carTypes[-140 - this.currentMenu[base + 0]];
                     // Room is kept for a progress text as wide as " 8/8".
                     maxWidth = 269 - textWidth(1, " 8/8");
                  }

                  if((flags & 0x10000000) != 0) {
                     appendRecord9(activeTable, 4, y, rowOffsets[panel], 277, lineHeight, 10066329, 1);
                     this.currentMenu[base + 2] += 16777216;
                  }

                  int textRecord = appendTextRecord(activeTable, 8, y, rowOffsets[panel], this.getLabel(this.currentMenu[base + 0]), 0, 1, 20, 1, maxWidth);
                  if((flags & 0x10000000) != 0) {
                     activeTable[record + 8] = activeTable[record + 10 + 8] + 2;
                  }

                  boolean locked = false;
                  if((this.currentMenu[base + 1] & 0x4000) != 0) {
                     appendTextRecord(activeTable, 277, y, rowOffsets[panel], this.getLabel(225), 0, 1, 24, 1, 0);
                     this.currentMenu[base + 2] += 16777216;
                     this.drawToggleLabel(item);
                  } else if(this.currentMenu[base + 0] > -146 && this.currentMenu[base + 0] <= -140) {
                     if(unlocked[carTypes[item]]) {
                        int total = 0;
                        int done = 0;
                        int firstLevel = 0;

                        // Summing the counts of earlier pages gives the page's first level: counts
                        // 6 and 8 put page 2 at level 14.
                        for(int page = 0; page < currentPage; ++page) {
                           firstLevel += levelCounts[page];
                        }

                        for(int level = 0; level < levelCounts[currentPage]; ++level) {
                           // Only levels whose field 7 matches this car are counted.
                           if(levelData[(firstLevel + level) * 10 + 7] == carType) {
                              ++total;
                              if(getTierIndex(firstLevel + level, currentLap) < 3) {
                                 ++done;
                              }
                           }
                        }

                        String progress;
                        // Page 2 shows a blank instead of a done/total count.
                        if(currentPage != 2) {
                           progress = new StringBuffer().append(String.valueOf(done)).append("/").append(String.valueOf(total)).toString();
                        } else {
                           progress = " ";
                        }

                        appendTextRecord(activeTable, 277, y + activeTable[record + 8] - lineHeight, rowOffsets[panel], progress, 0, 1, 24, 1, 0);
                        this.currentMenu[base + 2] += 16777216;
                     } else {
                        locked = true;
                        setText(activeTable, textRecord, this.getLabel(286), maxWidth);
                     }
                  }

                  if(this.currentMenu[base + 3] == 1073743618 && !hasExtraLevels) {
                     locked = true;
                  }

                  if(locked) {
                     int lockRecord = activeTable[0];
                     appendTextureRecord(activeTable, 451, 917761, 1);
                     activeTable[lockRecord + 5] = rowOffsets[panel];
                     activeTable[lockRecord + 1] = 277 - activeTable[lockRecord + 7];
                     // This centres the lock icon vertically in the row: a row of 30 and an icon
                     // of 10 give y + 10.
                     activeTable[lockRecord + 2] = y + (activeTable[record + 8] - activeTable[lockRecord + 8] >> 1);
                     this.currentMenu[base + 2] += 16777216;
                  }

                  y += activeTable[record + 8];
               } else {
                  // -1 marks an item with no text as hidden.
                  this.currentMenu[base + 2] = -1;
                  y -= 3;
                  // The cursor moves past a hidden item only when it sits on it, and only by one.
                  if(this.cursorIndex2 == item) {
                     ++this.cursorIndex2;
                  }
               }
            }

            // With 0x1000 set, the next content starts below a kind 101 image drawn beside the
            // text.
            if((this.currentMenu[base + 1] & 0x1000) != 0 && imageBottom > y) {
               y = imageBottom;
            }

            // A group closes on the last item or on an item flagged 0x2000. Its height spans from
            // its own y to the current y plus 4.
            if(item == this.currentMenu[2] - 1 || (this.currentMenu[base + 1] & 0x2000) != 0) {
               y += 4;
               activeTable[group + 8] = y - activeTable[group + 2];
               group = -1;
            }
         }

         contentBottom = y;
         contentTop = activeTable[rowOffsets[panel] + 8];
         // When the content fits, bit 0 is cleared on the five records from panel - 5 to panel -
         // 1.
         if(contentBottom - 3 <= contentTop) {
            for(int i = 0; i < 5; ++i) {
               activeTable[rowOffsets[panel - 5 + i] + 4] &= ~1;
            }
         } else {
            // Otherwise the height of record panel - 1 is scaled by visible over total height: 100
            // * 150 / 300 gives 50. Multiplying first keeps the integer result exact.
            activeTable[rowOffsets[panel - 1] + 8] = activeTable[rowOffsets[panel - 1] + 8] * contentTop / contentBottom;
         }
      } else if(this.screenId == 228) {
         releaseRecords(activeTable, 0, true);
         appendRecord7(activeTable, 0, 0, 0, 320, 240, 1);
         appendRecord9(activeTable, 0, 0, 0, 320, 240, 16777215, 1);
         int splash = appendTextureRecord(activeTable, 341, 917761, 1);
         // Centres the splash on 320 by 240; a 120-wide image gets x = 100.
         activeTable[splash + 1] = 320 - activeTable[splash + 7] >> 1;
         activeTable[splash + 2] = 240 - activeTable[splash + 8] >> 1;
      }

      cursorMoved = true;
      animTime = 0;
      appendRecord7(activeTable, 0, 0, 0, 320, 240, 1);
      // The dialog table and event resets run only when both low flag bits are clear.
      if((flags & 3) == 0) {
         elapsedMs = 0;
         dialogNodes = buildObjectTable(activeTable, 218);
         if(screen == 228 && (((MIDlet)this.midlet).getAppProperty("HO-BuySetup") == null || ((MIDlet)this.midlet).getAppProperty("HO-BuySetup").indexOf("exit") == -1)) {
            // Queue slots still holding -1000 are reset to -1 with zeroed fields. This is skipped
            // when HO-BuySetup contains "exit".
            if(this.eventQueue[4] == -1000) {
               this.eventQueue[4] = -1;
               this.eventQueue[6] = 0;
               this.eventQueue[7] = 0;
            }

            if(this.eventQueue[8] == -1000) {
               this.eventQueue[8] = -1;
               this.eventQueue[10] = 0;
               this.eventQueue[11] = 0;
            }
         }

         updateMenuFlags(activeTable, false, false);
      }

      activeMenu = activeTable;
      // musicPlaying keeps screen 536 from restarting the sound on every layout.
      if(screen == 536 && !musicPlaying) {
         instance.playSound(0, 206, 1, false);
         musicPlaying = true;
      }

   }
}
