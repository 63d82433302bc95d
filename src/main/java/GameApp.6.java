import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameApp extends GameCanvas {
   public Display display;
   static int pendingCount;
   private static Vector cachedStrings;
   Vector messages = new Vector<>();
   private Vector pendingItems;
   SessionState player; 
   static int scratchIndex;
   private int animFrame = 0; 
   private int[] keyBuffer = new int[20]; 
   private int keyBufferPos = 0; 
   int anchorX2; 
   int anchorY; 
   int frameDelay; 
   private int hitCount = 0; 
   int[] colorParts = new int[3]; 
   private int focusIndex = -1; 
   private Sprite activeDialog; 
   private Sprite buttonCancel; 
   static int prevState = -1; 
   private int activeColumn; 
   public static int bestScore; 
   private int boxLeft; 
   private int boxTop; 
   private int boxRight; 
   private int boxBottom; 
   private int boxExtra; 
   boolean dirty; 
   private boolean flagActive; 
   private int animFrame2 = 0; 
   private int animTimer = 0; 
   private int cursorCol; 
   private int cursorRow2; 
   private int[] rowHeights; 
   private int[] columnHeights = null; 
   Sprite[] sprites; 
   private static int[] soundIds = new int[]{1, 8, 4, 5, 6, 7}; 
   private static int[] gaugeOffsets = new int[]{70, 72, 47, 8}; 
   private static int[] gaugeOffsetsAlt = new int[]{0, 18, 70}; 
   private static int[] offsetX = new int[]{0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4}; 
   private static int[][] colorPairs = new int[][]{
      {-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}
   }; 
   private static int[][] colorPairsB = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}}; 
   int columnCount; 
   int scrollOffset; 
   private int cellWidth; 
   private int cellHeight; 
   int visibleCount; 
   int scrollCount; 
   private int fontHeight; 
   private int lineHeight; 
   private int gaugeMode = 0; 
   private int gaugeIndex = 0; 
   private int hitsC = 0; 
   private int hitsD = 0; 
   private static int currentState; 
   private static int resumeState; 
   int panelY = 104; 
   private boolean busy; 
   private int pendingCode = -1; 
   private int animZero; 
   private int animOffset; 
   int animTicks; 
   public static int currentCharacter; 
   private int anchorX = -1; 
   private int cursorRow = -1; 
   private int anchorOriginX; 
   private int anchorOriginY; 
   private int clearedLines; 
   private int comboCount; 
   private int bonusPoints; 
   private int maxRow; 
   private int frameCounter; 
   private static int levelLow; 
   private static int levelHigh; 
   private static short[][] glyphOffsets; 
   private static int[] costTable; 
   static int[][] nodeTable; 
   private static short[] cellX; 
   private static short[] cellY; 

   private void enterLevel(int level, int count, int resumeArg) {
      this.activeColumn = level;
      // Clamped to 5 because slotLevels is walked over five slots.
      if (count > 5) {
         count = 5;
      }

      if (connected) {
         this.player.releaseFrame();
      }

      this.boxLeft = count;
      bestScore = 0;
      this.boxTop = -1;
      this.boxRight = 0;
      this.moveCursor(1);
      this.dirty = false;
      this.flagActive = false;
      if (count == 0) {
         this.lineHeight = 103;
         this.setLabelIndexes(0, 3);
         this.boxBottom = 0;
         this.boxExtra = 4;
         if (connected) {
            // boxTop was just set to -1, so this always asks for scratch -1.
            this.rowHeights = this.player.getScratch(this.boxTop);
            if (this.rowHeights != null) {
               this.setLabelIndexes(7, 3);
               this.flagActive = true;
            }
         }
      } else {
         this.boxBottom = -1;
         this.boxExtra = -1;

         // boxBottom becomes the first slot with a level in this column, and boxExtra the last.
         // Each stays -1 when there are no such slots, and boxExtra also stays -1 when there is
         // only one.
         for (int slot = 0; slot < 5; slot++) {
            if (this.player.slotLevels[slot][this.activeColumn] > 0) {
               if (this.boxBottom == -1) {
                  this.boxBottom = slot;
               } else {
                  this.boxExtra = slot;
               }
            }
         }

         currentState = 1021;
         resumeState = resumeArg;
         this.lineHeight = 1002;
         this.setLabelIndexes(1, 3);
      }
   }

   /**
    * Returns true when nothing is selected, at the home node, or when the node has no requirement
    * (index -1).
    */
   private boolean canEnterNode() {
      if (currentCharacter > -1) {
         if (currentCharacter == this.player.homeNode) {
            return true;
         }

         int reqIndex;
         if ((reqIndex = nodeTable[currentCharacter][2]) > -1) {
            short[] requirement = glyphOffsets[reqIndex];
            // The special node with progress[0] >= 6 skips the three stat minimums. The member
            // count check below still applies to it.
            if (this.player.specialNode == currentCharacter && this.player.progress[0] >= 6
                  || requirement[0] <= this.player.firstStat() && requirement[2] <= this.player.thirdStat()
                  && requirement[1] <= this.player.secondStat()) {
               // tier indexes costTable and is the level a member's slot must exceed to count
               // toward requirement[3].
               int tier = nodeTable[currentCharacter][3] - 7;
               if (requirement[3] > 0) {
                  int qualified = 0;

                  for (int member = 0; member < 5; member++) {
                     if (this.player.slotLevels[member][1] > tier) {
                        qualified++;
                     }
                  }

                  if (qualified < requirement[3]) {
                     return false;
                  }
               }

               int kind = nodeTable[currentCharacter][0];
               int cost;
               // The check applies only when the kind's value has 0x30 in its upper four bits and
               // the tier has a positive cost. The special node with progress[0] >= 6 is exempt
               // from the fund check.
               if (((kind = levelTable[kind][2]) & 240) == 48 && (cost = costTable[tier]) > 0 && this.player.funds < cost
                     && (this.player.specialNode != currentCharacter || this.player.progress[0] < 6)) {
                  return false;
               }

               return true;
            }

            return false;
         }
      }

      return true;
   }

   private void updateState() {
      // every third tick record the jittered cursor position
      if ((this.animFrame = this.animFrame + 1) % 3 == 0) {
         // Every third tick one x,y pair of the cursor's map position, jittered by randomRange,
         // goes into keyBuffer, so x always lands on an even index.
         this.keyBuffer[this.keyBufferPos] = this.clearedLines + this.anchorX * 43 - this.anchorOriginX + randomRange(-2, 5);
         this.keyBufferPos++;
         this.keyBuffer[this.keyBufferPos] = this.comboCount + this.cursorRow * 43 - this.anchorOriginY + randomRange(-2, 5);
         this.keyBufferPos++;
         // keyBufferPos only grows in steps of two, so wrapping at 20 (the array length) keeps the
         // pairs aligned and holds the last ten samples.
         if (this.keyBufferPos >= 20) {
            this.keyBufferPos = 0;
         }
      }

      // animFrame runs 1..15 before this reset, so the % 3 test above fires at 3, 6, 9, 12 and 15:
      // five samples per 15 ticks.
      if (this.animFrame >= 15) {
         this.animFrame = 0;
      }

      if (currentState == 1021) {
         this.handleInput();
      } else {
         this.frameCounter++;
         switch (currentState) {
            case 1001:
               boolean moved = false;
               if (this.gaugeMode != 0) {
                  if (--this.gaugeIndex == 0) {
                     this.gaugeMode = 0;
                     this.hitsC = 0;
                     if (currentCharacter != -1) {
                        // hitsD is how far the label is wider than the two icon parts, never below
                        // 0. hitsC then cycles from -5 to hitsD + 5 to scroll it.
                        int labelWidth = getStringWidth(2, getText(nodeTable[currentCharacter][1]));
                        int iconWidth = this.sprites[13].getPartWidth(1) + this.sprites[13].getPartWidth(2);
                        this.hitsD = labelWidth - iconWidth;
                        if (this.hitsD < 0) {
                           this.hitsD = 0;
                        }
                     } else {
                        this.hitsD = 0;
                     }
                  }
               } else if (this.hitsD > 0) {
                  if (++this.hitsC > this.hitsD + 5) {
                     this.hitsC = -5;
                  }
               }

               if (this.focusIndex != -1) {
                  this.focusIndex++;
                  if (this.focusIndex >= 60) {
                     this.focusIndex = -1;
                  }
               }

               if ((super.pressedKeys & 1024) != 0) {
                  runState(1085);
               } else if ((super.pressedKeys & 2048) != 0 && this.player.mapCount > 0) {
                  runState(1003);
               }

               if ((super.pressedKeys & 135200) != 0 && currentCharacter > -1) {
                  int mapX = this.clearedLines + this.anchorX * 43 - this.anchorOriginX;
                  int mapY = this.comboCount + this.cursorRow * 43 - this.anchorOriginY;
                  int nodeLeft = nodeCenterX(currentCharacter);
                  int nodeTop = nodeCenterY(currentCharacter);
                  int nodeType = nodeTable[currentCharacter][0];
                  if (mapX > nodeLeft && mapY > nodeTop && mapX < nodeLeft + levelTable[nodeType][0] && mapY < nodeTop + levelTable[nodeType][1]) {
                     runState(1002);
                  }
               }

               if ((super.keyState & 8196) != 0) {
                  // The map scrolls only while the cursor is in the top quarter, (screenHeight +
                  // 36) >> 2, e.g. 89 on a 320-high screen, and the map has room above. Otherwise
                  // the cursor itself moves.
                  if (this.comboCount < GameCanvas.screenHeight + 36 >> 2 && this.cursorRow * 43 - this.anchorOriginY > levelLow) {
                     this.anchorOriginY = this.anchorOriginY + 3;
                     // Crossing a 43-pixel tile boundary moves the tile row index and shifts the
                     // map buffer by one tile. This keeps anchorOriginY in (-43, 0].
                     if (this.anchorOriginY > 0) {
                        this.anchorOriginY -= 43;
                        this.cursorRow--;
                        this.shiftMapBuffer(0, -1);
                     }

                     moved = true;
                  } else if (this.comboCount > 36) {
                     this.comboCount = this.comboCount - 3;
                     moved = true;
                  }
               } else if ((super.keyState & 33024) != 0) {
                  if (this.comboCount > 3 * (GameCanvas.screenHeight >> 2) && GameCanvas.screenHeight - 8 - this.anchorOriginY < (12 - this.cursorRow) * 43) {
                     this.anchorOriginY -= 3;
                     if (this.anchorOriginY + this.maxRow * 43 < GameCanvas.screenHeight) {
                        this.anchorOriginY += 43;
                        this.cursorRow++;
                        this.shiftMapBuffer(0, 1);
                     }

                     moved = true;
                  } else if (this.comboCount < GameCanvas.screenHeight - 16) {
                     this.comboCount += 3;
                     moved = true;
                  }
               } else if ((super.keyState & 65552) != 0) {
                  if (this.clearedLines < GameCanvas.screenWidth >> 2 && this.anchorX * 43 - this.anchorOriginX > 0) {
                     this.anchorOriginX = this.anchorOriginX + 3;
                     if (this.anchorOriginX > 0) {
                        this.anchorOriginX -= 43;
                        this.anchorX--;
                        this.shiftMapBuffer(-1, 0);
                     }

                     moved = true;
                  } else if (this.clearedLines > 0) {
                     this.clearedLines = this.clearedLines - 3;
                     moved = true;
                  }
               } else if ((super.keyState & 16448) != 0) {
                  if (this.clearedLines > 3 * (GameCanvas.screenWidth >> 2) && this.anchorX * 43 - this.anchorOriginX + GameCanvas.screenWidth < levelHigh) {
                     this.anchorOriginX = this.anchorOriginX - 3;
                     if (this.anchorOriginX + this.bonusPoints * 43 < GameCanvas.screenWidth) {
                        this.anchorOriginX += 43;
                        this.anchorX++;
                        this.shiftMapBuffer(1, 0);
                     }

                     moved = true;
                  } else if (this.clearedLines < GameCanvas.screenWidth - 3 - 3) {
                     this.clearedLines += 3;
                     moved = true;
                  }
               }

               if (moved) {
                  this.updateSelection();
               }
               break;
            case 1003:
               if (this.animTimer > 0) {
                  this.animTimer--;
               }

               if ((super.pressedKeys & 8196) > 0) {
                  // At the top edge the cursor stops and records an edge index with a 20-tick
                  // timer instead. The right edge does the same below.
                  if (this.cursorRow2 > (levelLow + 36) / 172) {
                     this.cursorRow2--;
                  } else {
                     this.animFrame2 = this.cursorCol + 3 * (this.cursorRow2 - 1);
                     this.animTimer = 20;
                  }
               } else if ((super.pressedKeys & 33024) > 0) {
                  if (this.cursorRow2 < 2) {
                     this.cursorRow2++;
                  }
               } else if ((super.pressedKeys & 65552) > 0) {
                  if (this.cursorCol > 0) {
                     this.cursorCol--;
                  }
               } else if ((super.pressedKeys & 16448) > 0) {
                  if (this.cursorCol < levelHigh / 172) {
                     this.cursorCol++;
                  } else {
                     this.animFrame2 = this.cursorCol + 1 + 3 * this.cursorRow2;
                     this.animTimer = 20;
                  }
               } else if ((super.pressedKeys & 264192) != 0) {
                  this.animFrame2 = 0;
                  this.animTimer = 0;
                  runState(1001);
               } else if ((super.pressedKeys & 135200) != 0) {
                  this.clearedLines = GameCanvas.screenWidth >> 1;
                  this.comboCount = GameCanvas.screenHeight >> 1;
                  // Centres the view on the chosen cell: 86 is half of the 172-pixel cell.
                  this.scrollViewTo(86 + this.cursorCol * 172, 86 + this.cursorRow2 * 172);
                  this.updateSelection();
                  this.animFrame2 = 0;
                  this.animTimer = 0;
                  runState(1001);
               }
               break;
            case 1053:
            case 1054:
               if (!hasPlatformUrl() && (super.pressedKeys & 135200) <= 0) {
                  break;
               }

               runState(1001);
               break;
            case 1085:
               if (this.frameDelay > 0) {
                  this.frameDelay--;
               }

               if ((super.pressedKeys & 1024) != 0) {
                  runState(1001);
               } else {
                  this.pollInput();
               }
               break;
            case 1087:
               int effect = this.colorParts[0];
               if ((super.pressedKeys & 135200) > 0) {
                  if (effect == 7) {
                     // Targets of 1000 and up go through runState, smaller ones through
                     // changeState. The same split applies after the scroll effect.
                     if (resumeState >= 1000) {
                        runState(resumeState);
                     } else {
                        changeState(resumeState);
                     }
                     break;
                  }

                  if (effect == 8) {
                     this.animFrame2 = 0;
                     this.animTimer = 0;
                     // Effect 8 releases both dialog sprites before returning, whether it finishes
                     // on a key or times out.
                     Sprite.releasePixels(57);
                     this.activeDialog = null;
                     Sprite.releasePixels(59);
                     this.buttonCancel = null;
                  }

                  if (effect == 6) {
                     this.resetState();
                  }

                  runState(1001);
                  break;
               }

               int phase;
               switch (effect) {
                  case 1:
                     phase = this.colorParts[1];
                     // The ++ is always evaluated, so the counter ticks every frame. Phase 0 lasts
                     // 8 ticks, phases 1 to 3 last 3 each, and phase 4 ends the state after 20.
                     if (++this.colorParts[2] >= 8 && phase == 0) {
                        this.colorParts[1]++;
                        this.colorParts[2] = 0;
                     } else if (this.colorParts[2] >= 3 && phase == 1) {
                        this.colorParts[1]++;
                        this.colorParts[2] = 0;
                     } else if (this.colorParts[2] >= 3 && phase == 2) {
                        this.colorParts[1]++;
                        this.colorParts[2] = 0;
                     } else if (this.colorParts[2] >= 3 && phase == 3) {
                        this.colorParts[1]++;
                        this.colorParts[2] = 0;
                     } else if (this.colorParts[2] >= 20 && phase == 4) {
                        runState(1001);
                     }
                     break;
                  case 2:
                     this.colorParts[2]++;
                     if (this.colorParts[2] >= getText(275).length() + 6 + 48) {
                        runState(1001);
                     }
                     break;
                  case 3:
                  case 4:
                     this.colorParts[2]++;
                     if (this.colorParts[2] >= 60) {
                        runState(1001);
                     }
                     break;
                  case 5:
                  default:
                     break;
                  case 6:
                     if (hasPlatformUrl()) {
                        this.resetState();
                        runState(1001);
                        break;
                     }

                     if (this.colorParts[1] >= 0) {
                        this.colorParts[1]++;
                     }

                     if (this.colorParts[2] >= 0) {
                        this.colorParts[2]++;
                     }

                     // Each counter runs up to 36 (twelve offsets times three) and then parks at
                     // -1. When one reaches 24 the other restarts at 0, so the two overlap for 12
                     // ticks and take turns.
                     if (this.colorParts[1] >= offsetX.length * 3) {
                        this.colorParts[1] = -1;
                     }

                     if (this.colorParts[2] >= offsetX.length * 3) {
                        this.colorParts[2] = -1;
                     }

                     if (this.colorParts[1] == 24) {
                        this.colorParts[2] = 0;
                     }

                     if (this.colorParts[2] == 24) {
                        this.colorParts[1] = 0;
                     }

                     // Every twelfth animFrame a random index into soundIds is picked.
                     if (this.animFrame % 12 == 0) {
                        this.animFrame = 0;
                        this.hitCount = randomRange(0, soundIds.length);
                     }
                     break;
                  case 7:
                     this.colorParts[2]++;
                     int offset;
                     // speed * 3 * 20 / 20 is exactly speed * 3 per tick. While offset is above a
                     // third of the screen, the remaining animOffset and animZero are split evenly
                     // over the steps left. Example: width 240, speed 2, first tick gives offset
                     // 234, (234 - 80) / 6 + 1 = 26 steps, so an animZero of 520 moves 20. The
                     // last step has steps == 1 and takes the whole remainder.
                     if ((offset = GameCanvas.screenWidth - this.colorParts[2] * this.player.speed * 3 * 20 / 20) <= GameCanvas.screenWidth / 3) {
                        // Once the third is reached, the state resumes only after ten more steps'
                        // worth of scrolling.
                        if (offset <= GameCanvas.screenWidth / 3 - 10 * (this.player.speed * 3 * 20 / 20)) {
                           if (resumeState >= 1000) {
                              runState(resumeState);
                           } else {
                              changeState(resumeState);
                           }
                        }
                     } else {
                        offset -= GameCanvas.screenWidth / 3;
                        int steps = offset / (this.player.speed * 3 * 20 / 20) + 1;
                        int tickShare = this.animOffset / steps;
                        int distanceShare = this.animZero / steps;
                        this.animTicks += tickShare;
                        this.animOffset -= tickShare;
                        this.animZero -= distanceShare;
                        this.player.travel(distanceShare);

                        if (++this.colorParts[1] >= 4) {
                           this.colorParts[1] = 0;
                        }
                     }
                     break;
                  case 8:
                     this.colorParts[2]++;
                     if ((phase = this.colorParts[2]) > 16) {
                        Sprite.releasePixels(57);
                        this.activeDialog = null;
                        Sprite.releasePixels(59);
                        this.buttonCancel = null;
                        runState(1001);
                        this.animFrame2 = 0;
                        this.animTimer = 0;
                     } else {
                        // For 16 ticks the dialog is shaken by random offsets, then released.
                        this.animFrame2 = randomRange(-2, 3);
                        this.animTimer = randomRange(-2, 3);
                     }
                     break;
                  case 9:
                     this.colorParts[2]++;
                     // Ends after a 20-tick wait plus the first p where 5p²/2 - 10p exceeds 96. p
                     // = 8 gives 80 and p = 9 gives 112, so it finishes when colorParts[2] reaches
                     // 29.
                     if ((phase = this.colorParts[2] - 20) > 0 && phase * -10 + (phase * 5 * phase >> 1) > 96) {
                        runState(1001);
                     }
               }
               break;
            default:
               this.pollInput();
         }
      }
   }

   private void updateSelection() {
      int previous = currentCharacter;
      int mapX = this.clearedLines + this.anchorX * 43 - this.anchorOriginX;
      int mapY = this.comboCount + this.cursorRow * 43 - this.anchorOriginY;
      if (currentCharacter != -1) {
         int nodeLeft = nodeCenterX(currentCharacter);
         int nodeTop = nodeCenterY(currentCharacter);
         int nodeType = nodeTable[currentCharacter][0];
         // Keeping a selection uses inclusive bounds, while picking a new one below uses strict
         // bounds. A node stays selected on its edge but cannot be newly selected there.
         if (mapX < nodeLeft || mapY < nodeTop || mapX > nodeLeft + levelTable[nodeType][0] || mapY > nodeTop + levelTable[nodeType][1]) {
            currentCharacter = -1;
         }
      }

      if (currentCharacter == -1) {
         // The scan runs from the last node down and overwrites on each hit, so the lowest-index
         // node containing the cursor wins.
         for (int node = nodeTable.length - 1; node >= 0; node--) {
            int nodeLeft = nodeCenterX(node);
            int nodeTop = nodeCenterY(node);
            int nodeType = nodeTable[node][0];
            if (mapX > nodeLeft && mapY > nodeTop && mapX < nodeLeft + levelTable[nodeType][0] && mapY < nodeTop + levelTable[nodeType][1]) {
               currentCharacter = node;
            }
         }
      }

      if (!this.player.travelFree) {
         int type = nodeTable[this.player.currentNode][0];
         int fromX = cellX[this.player.currentNode] + (levelTable[type][0] >> 1);
         int fromY = cellY[this.player.currentNode] + (levelTable[type][1] >> 1);
         int toX;
         int toY;
         if (currentCharacter != -1) {
            type = nodeTable[currentCharacter][0];
            toX = cellX[currentCharacter] + (levelTable[type][0] >> 1);
            toY = cellY[currentCharacter] + (levelTable[type][1] >> 1);
         } else {
            // Converts from 43-pixel screen tiles to 85-unit map cells. Example: anchorX 2, cursor
            // 100 px with origin 14 gives 86 * 85 / 43 + 170 = 340.
            toX = (this.clearedLines - this.anchorOriginX) * 85 / 43 + this.anchorX * 85;
            toY = (this.comboCount - this.anchorOriginY) * 85 / 43 + this.cursorRow * 85;
         }

         // Manhattan distance, doubled and divided by speed. A speed of 0 would throw here.
         this.animZero = (toX > fromX ? toX - fromX : fromX - toX) + (toY > fromY ? toY - fromY : fromY - toY);
         this.animZero = (this.animZero << 1) / this.player.speed;
         this.animOffset = toRotationDegrees(this.animTicks, this.animZero);
      }

      // The gauge animation starts only when the selection actually changes. gaugeIndex counts
      // down in state 1001 from the last index of the matching offset table.
      if (previous != currentCharacter) {
         if (currentCharacter == -1) {
            this.gaugeMode = 1;
            this.gaugeIndex = gaugeOffsets.length - 1;
         } else {
            this.gaugeMode = 2;
            this.gaugeIndex = gaugeOffsetsAlt.length - 1;
         }
      }
   }

   /**
    * White fill inset by 2, then a 2-pixel black border whose corners are cut by 3 and bridged
    * with 2x2 steps. It needs width and height of at least 6, or the border rectangles get
    * negative sizes.
    */
   static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(16777215);
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
      graphics.setColor(0);
      graphics.fillRect(x + 3, y, width - 6, 2);
      graphics.fillRect(x + 3, y + height - 2, width - 6, 2);
      graphics.fillRect(x, y + 3, 2, height - 6);
      graphics.fillRect(x + width - 2, y + 3, 2, height - 6);
      graphics.fillRect(x + 2, y + 1, 2, 2);
      graphics.fillRect(x + 1, y + 2, 2, 2);
      graphics.fillRect(x + width - 4, y + 1, 2, 2);
      graphics.fillRect(x + width - 3, y + 2, 2, 2);
      graphics.fillRect(x + 2, y + height - 3, 2, 2);
      graphics.fillRect(x + 1, y + height - 4, 2, 2);
      graphics.fillRect(x + width - 4, y + height - 3, 2, 2);
      graphics.fillRect(x + width - 3, y + height - 4, 2, 2);
   }

   public final void onTick() {
      if (this.columnCount > 0) {
         int padding = 0;
         int available;
         if (this.sprites[18] != null) {
            int baseHeight = this.sprites[18].getBaseHeight();
            // 44 pixels of the panel sprite are excluded. Without the sprite, three quarters of
            // the screen height is used.
            available = baseHeight - 44;
         } else {
            available = GameCanvas.screenHeight * 3 >> 2;
         }

         int spacing = 0;
         int shown = 0;
         this.visibleCount = available / this.cellWidth;
         shown = Math.min(this.columnCount, this.visibleCount);
         // Leftover height is split into shown + 1 gaps, capped at half cellWidth rounded up.
         // Example: available 200, cellWidth 40, 3 columns: (200 - 120) / 4 = 20, cap 20.
         this.cellHeight = Math.min((available - shown * this.cellWidth) / (shown + 1), this.cellWidth + 1 >> 1);
      } else {
         this.cellHeight = 0;
      }

      if (this.fontHeight == 0 && this.columnCount > 0) {
         this.applySelection();
      }

      // While text is pending the visible count is forced to 4. Otherwise a negative scrollOffset
      // clears the messages.
      if (busy) {
         this.visibleCount = 4;
      } else {
         if (this.scrollOffset < 0) {
            this.messages.removeAllElements();
         }
      }
   }

   /**
    * Same as showText, but it recomputes the layout immediately.
    */
   final void startText(String text, int code) {
      busy = true;
      this.pendingCode = code;
      this.setText(text);
      this.onTick();
   }

   final void showText(String text, int code) {
      busy = true;
      this.pendingCode = code;
      this.setText(text);
   }

   final void setText(String text) {
      this.messages.removeAllElements();
      this.scrollCount = 0;
      if (text != null) {
         // cachedStrings is pointed at this instance's messages Vector itself, not a copy.
         Vector lines = cachedStrings = this.messages;
         this.wrapText(text, this.panelY, 1);
      }
   }

}
