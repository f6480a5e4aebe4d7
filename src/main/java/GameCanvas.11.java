import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static byte[] frameData;
   static short[] bonusTable2;
   static short[] animFrames;
   static short[] colTable;
   private static short[] baseTable;
   private static short[] basePrices;
   private static byte[] layoutData;
   private static short[] powerupFrames;
   static Graphics graphics = null;
   private static byte[] keyStates;
   private static long frameTime;
   private static long idleTimeMs = 0L;
   static boolean paused4;
   static byte[][] byteTable1;
   static Sprite[] sprites;
   static int phase;
   static int hitCount;
   static int offsetY;
   public static boolean soundOn;
   public static boolean gameOver;
   static Actor player;
   static byte currentLevel;
   static byte cursorX;
   static byte cameraMode;
   static short cursorFrame;
   static int armyCount;
   static Actor activeSprite;
   static Actor actorD;
   static Actor anchorPos;
   static int actionPhase;
   static int activeStage;
   static int stageIndex;
   static int queuedTotal;
   private static byte maxTier;
   private static AnimationPlayer animator;
   static Sprite font;
   public static int redrawFlags;
   private static int itemKind;
   private static int itemSlot;
   private static int colIndex;
   private static int amount;
   private static int itemDelay;
   private static int itemCount2;
   private static int lastIndex;
   private static String message;
   private static long messageTime;
   static short[] bonusData;
   private static short[][] bossFrames;
   private static short[] leftValues;
   private static short[] rightValues;
   private static boolean finished;
   static final short[] bonusTable;
   private static short[][] optionTable;
   private static short[] fallbackValues;
   private static int nameOffset;
   private static int costOffset;
   private static int levelOffset;
   private static int bonusOffset;
   private static int resetOffset;
   private static int itemCount3;
   private static boolean confirmPending;
   private static short[] extraHeader;
   static int actorCount;

   // Runs one frame of the trading menus: reads the keys, advances the menu state and redraws the dirty areas.
   private static void paintMenu() {
      int rowBase = actionPhase << 3;
      int rowCount = bonusData[rowBase + 1];
      if (itemDelay == -1) {
         finished = false;
         itemDelay = 6;
         switch (actionPhase) {
            case 0:
               leftValues = optionTable[getTileFrame(player.x, player.y) - currentLevel * 7];
               rightValues = fallbackValues;
               break;
            case 1:
               leftValues = powerupFrames;
               rightValues = fallbackValues;
               break;
            case 2:
               int openCount = 0;

               for (int slot = 0; slot < 7; slot++) {
                  if (bonusTable[slot * 10 + 5] >= 0) {
                     openCount++;
                  }
               }

               itemDelay = 5;
               settleSlots(false);
               itemCount2 = openCount;
               break;
            case 3:
               int usedCount = 0;

               for (int slot = 0; slot < 7; slot++) {
                  if (extraHeader[slot * itemCount3] >= 0) {
                     usedCount++;
                  }
               }

               if (hasReadyItems()) {
                  itemCount2 = usedCount + 1;
               } else {
                  itemCount2 = usedCount;
               }

               itemDelay = 5;
               updateTimers(false);
         }

         if (itemCount2 == 0 && actionPhase >= 2) {
            redrawFlags = 255;
            drawSky(148, 164);
            font.drawText(graphics, 93, 88, 156, 3);
            finished = true;
            return;
         }

         itemSlot = 0;
         colIndex = 0;
         amount = 1;
         itemKind = bonusData[rowBase];
         message = "";
         messageTime = frameTime;
         lastIndex = activeStage;
         redrawFlags = 983040;
      } else if (finished) {
         saveOrLoadGame(true);
         setState(7);
         flushMedia();
         return;
      }

      if (itemDelay <= 5) {
         if (confirmPending) {
            int freeCount = 0;

            for (int slot = 0; slot < 7; slot++) {
               if (extraHeader[slot * itemCount3] <= 0 && baseTable[slot * 3 + 2] <= maxTier) {
                  freeCount++;
               }
            }

            rowCount = freeCount;
         } else {
            rowCount = itemCount2;
         }
      }

      if (message != "") {
         drawMessage();
         if (keyStates[6] < 0 || frameTime - messageTime >= 2500L) {
            message = "";
            redrawFlags |= 983040;
         }

         return;
      } else {
         if (itemDelay == 7) {
            if (keyStates[5] < 0) {
               colIndex = 0;
            } else if (keyStates[7] < 0) {
               colIndex = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               if (itemKind == 2) {
                  itemDelay = 9;
                  itemSlot = 0;
               } else {
                  itemDelay++;
                  amount = 0;
                  redrawFlags |= 131072;
               }
            }
         } else if (itemDelay == 2) {
            int entry = lastIndex * itemCount3;
            if (keyStates[5] < 0) {
               amount = Math.max(amount - 1, extraHeader[entry + nameOffset]);
            } else if (keyStates[7] < 0) {
               amount = Math.min(amount + 1, 4);
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               int cost = sumBonus(entry);
               if (extraHeader[entry + nameOffset] == amount) {
                  itemDelay = -1;
               } else if (cost > queuedTotal) {
                  showMessage(172);
               } else {
                  itemDelay = 3;
               }
            }
         } else if (itemDelay < 5) {
            int entry = lastIndex * itemCount3;
            if (keyStates[5] < 0) {
               colIndex = 0;
            } else if (keyStates[7] < 0) {
               colIndex = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               if (itemDelay == 4) {
                  if (colIndex == 0 && confirmPending) {
                     extraHeader[entry] = (short)((int)(idleTimeMs / 1000L) & 0xFF);
                     addScore(-(extraHeader[entry + nameOffset] * baseTable[lastIndex * 3 + 1]));
                     confirmPending = false;
                     itemSlot = 0;
                  }

                  itemDelay = -1;
               } else if (itemDelay == 0) {
                  if (colIndex == 0) {
                     if (extraHeader[entry + nameOffset] == 4) {
                        showMessage(173);
                     } else {
                        amount = extraHeader[entry + nameOffset] + 1;
                        int cost;
                        if ((cost = sumBonus(entry)) > queuedTotal) {
                           showMessage(172);
                        } else {
                           amount = extraHeader[entry + nameOffset];
                           itemDelay = 2;
                        }
                     }
                  } else {
                     itemDelay = 1;
                  }
               } else if (itemDelay == 1) {
                  if (colIndex == 0) {
                     extraHeader[entry] = -1;
                     addScore(extraHeader[entry + levelOffset]);
                     extraHeader[entry + levelOffset] = 0;
                     extraHeader[entry + resetOffset] = 0;
                     extraHeader[entry + bonusOffset] = 0;
                  }

                  itemDelay = -1;
               } else if (itemDelay == 3) {
                  if (colIndex == 0) {
                     int cost = sumBonus(entry);
                     extraHeader[entry + nameOffset] = (short)amount;
                     addScore(-cost);
                  }

                  itemDelay = -1;
               }

               redrawFlags |= 983040;
            }
         } else if (itemDelay <= 6) {
            if (keyStates[9] < 0) {
               messageTime = 0L;
               itemSlot = ++itemSlot % rowCount;
               redrawFlags |= 983040;
            } else if (keyStates[3] >= 0) {
               if (keyStates[6] < 0 || keyStates[14] < 0) {
                  if (itemKind == 3) {
                     int entry = lastIndex * itemCount3;
                     if (lastIndex == -1) {
                        itemSlot = 0;
                        confirmPending = true;
                     } else if (confirmPending) {
                        if (queuedTotal >= extraHeader[entry + nameOffset] * baseTable[lastIndex * 3 + 1]) {
                           itemDelay = 4;
                        }
                     } else {
                        itemDelay = 0;
                        if (extraHeader[entry + nameOffset] == 4) {
                           colIndex = 1;
                        } else {
                           colIndex = 0;
                        }
                     }
                  } else if (itemKind != 0 && itemKind < 2) {
                     if (itemKind == 1) {
                        colIndex = 1;
                        int price = leftValues[itemSlot << 1] * amount * 100;
                        if (itemSlot == 0 && cursorFrame == 100) {
                           showMessage(170);
                        } else if (itemSlot == 1 && stageIndex == 0) {
                           showMessage(169);
                        } else if (price > queuedTotal) {
                           showMessage(167);
                        } else if (itemSlot == 5 && actorCount >= 1) {
                           showMessage(174);
                        } else {
                           itemDelay = 11;
                        }
                     }
                  } else {
                     colIndex = 1;
                     itemDelay++;
                     if (itemKind == 2 && itemDelay == 7 && itemSlot == 4) {
                        itemDelay = 10;
                     } else if (itemKind >= 2 && itemDelay == 7) {
                        itemDelay = 9;
                        colIndex = 0;
                     } else if ((itemKind == 2 || itemKind == 3) && itemDelay == 6) {
                        itemSlot = 0;
                     }
                  }

                  redrawFlags |= 983040;
               }
            } else {
               messageTime = 0L;
               itemSlot = (itemSlot += rowCount - 1) % rowCount;
               redrawFlags |= 983040;
            }
         } else if (itemDelay == 11) {
            if (keyStates[5] < 0) {
               colIndex = 0;
            } else if (keyStates[7] < 0) {
               colIndex = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               if (colIndex == 0) {
                  applyEffect();
               }

               itemDelay = 6;
               redrawFlags |= 983040;
               return;
            }
         } else if (itemDelay == 8) {
            if (keyStates[5] < 0) {
               amount--;
               redrawFlags |= 131072;
            } else if (keyStates[7] < 0) {
               short stock = colIndex == 0 ? rightValues[(itemSlot << 1) + 1] : leftValues[(itemSlot << 1) + 1];
               int previous = amount;
               amount++;
               if (stock + amount > 32767) {
                  amount = 32767 - stock;
                  if (stock + previous == 32767) {
                     showMessage(colIndex == 0 ? 167 : 170);
                  }
               }

               if (colIndex == 0 && queuedTotal < leftValues[itemSlot << 1] * amount) {
                  amount = previous;
               }

               redrawFlags |= 131072;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               if (actionPhase == 1) {
                  colIndex = 0;
                  itemDelay = 11;
               } else {
                  applyEffect();
               }

               redrawFlags |= 983040;
               return;
            }

            amount = Math.max(0, amount);
            short limit;
            if (colIndex == 0) {
               limit = leftValues[(itemSlot << 1) + 1];
            } else {
               limit = rightValues[(itemSlot << 1) + 1];
            }

            amount = Math.min(amount, limit);
         } else if (itemDelay == 9) {
            if (keyStates[5] < 0) {
               amount -= basePrices[(itemSlot << 1) + 1];
               redrawFlags |= 131072;
            } else if (keyStates[7] < 0) {
               amount += basePrices[(itemSlot << 1) + 1];
               redrawFlags |= 131072;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               applyEffect();
               redrawFlags |= 983040;
               return;
            }

            if (itemSlot == 0) {
               short tier = bonusTable[lastIndex * 10 + 1];
               int cap;
               amount = Math.min(cap = basePrices[0] * layoutData[tier - 1] / layoutData[0] / basePrices[1] * basePrices[1], amount);
               amount = Math.max(basePrices[(itemSlot << 1) + 1], amount);
            } else {
               amount = Math.min(basePrices[itemSlot << 1], amount);
               amount = Math.max(basePrices[(itemSlot << 1) + 1], amount);
            }
         } else if (itemDelay == 10) {
            int slotBase = lastIndex * 10;
            if (keyStates[5] < 0) {
               colIndex = 0;
               redrawFlags |= 131072;
            } else if (keyStates[7] < 0) {
               colIndex = 1;
               redrawFlags |= 131072;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
               if (colIndex == 0) {
                  addScore(getSlotPrice(slotBase));
                  setupSlot(slotBase);
                  itemDelay = -1;
               } else {
                  itemDelay = 6;
                  itemSlot = 0;
               }

               redrawFlags |= 983040;
            }
         }

         if (itemDelay >= 7 && itemKind == 0 && rightValues[(itemSlot << 1) + 1] == 0 && colIndex == 1) {
            colIndex = 0;
         }

         font.setPalette(0);
         if (redrawFlags == 0
            && (itemDelay == 4 || itemDelay == 1 || itemDelay == 3 || itemDelay == 11 || itemDelay == 10 || itemDelay == 2 || itemDelay == 8)) {
            redrawFlags |= 131072;
         }

         graphics.setClip(0, 0, 176, 208);
         if ((redrawFlags & 983040) == 983040) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(15725567);
            graphics.fillRect(0, 182, 176, 26);
         }

         if ((redrawFlags & 131072) != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(4, 14, 128, 37);
            graphics.setColor(14605278);
            graphics.drawRect(4, 14, 128, 37);
         }

         if ((redrawFlags & 524288) != 0) {
            font.setPalette(1);
            font.drawText(graphics, 107, 0, 186, 20);
            font.drawString(graphics, dollarIntString(queuedTotal), 174, 186, 24);
         }

         int layout = actionPhase;
         if (itemKind > 1 && (itemDelay <= 5 ^ !confirmPending)) {
            layout += 2;
         }

         if ((redrawFlags & 65536) != 0) {
            graphics.setColor(187);
            graphics.fillRect(5, 2, 127, 11);
            graphics.setColor(14605278);
            graphics.drawRect(4, 1, 128, 12);
            if (layout <= 3 || layout == 5) {
               font.drawText(graphics, 175 + actionPhase, 68, 7, 3);
            }
         }

         int menuBase = actionPhase << 3;
         short visibleRows = bonusData[menuBase + 1];
         if (itemDelay <= 5) {
            visibleRows = 7;
         }

         int tableBottom = 68 + visibleRows * 15;
         if ((redrawFlags & 262144) != 0) {
            graphics.setColor(14605278);
            graphics.drawLine(
               bossFrames[layout][0], 68, bossFrames[layout][bossFrames[layout].length - 1], 68
            );
            graphics.setColor(7829367);
            graphics.drawRect(bossFrames[layout][0], 53, bossFrames[layout][bossFrames[layout].length - 1] - bossFrames[layout][0], tableBottom - 53);
            if (bonusData[menuBase + 6] >= 0) {
               if (bonusData[menuBase + 6] == 1) {
                  graphics.setColor(15725567);
                  graphics.fillRect(140, 11, 25, 32);
                  graphics.setColor(3242445);
                  graphics.drawRect(139, 10, 26, 33);
                  sprites[bonusData[menuBase + 6]].drawAnimFrame(graphics, bonusData[menuBase + 7], 0, 152, 32, 0, 0, 0);
               } else {
                  sprites[bonusData[menuBase + 6]].drawFrame(graphics, 0, 139, 51, 0, 0, 0);
               }
            }
         }

         if (itemDelay <= 5) {
            if ((redrawFlags & 131072) != 0) {
               graphics.setClip(4, 14, 128, 37);
               font.setPalette(1);
               if (itemDelay == 4) {
                  font.drawTextBox(graphics, 221, 6, 17, 20, 124, false);
                  drawButtons();
               } else if (itemDelay == 1) {
                  short refund = extraHeader[lastIndex * itemCount3 + levelOffset];
                  font.drawStringBox(graphics, getString(223) + dollarIntString(refund) + "?", 68, 17, 17, 124, false);
                  drawButtons();
               } else if (itemDelay == 3) {
                  int cost = sumBonus(lastIndex * itemCount3);
                  font.drawStringBox(graphics, getString(224) + dollarIntString(cost) + "?", 68, 17, 17, 124, false);
                  drawButtons();
               } else if (itemDelay == 2) {
                  drawRowCells(52, 43, amount, false, 4);
                  font.drawText(graphics, 11, 32, 44, 10);
                  font.drawText(graphics, 13, 104, 44, 6);
                  int cost = sumBonus(lastIndex * itemCount3);
                  font.drawStringBox(graphics, getString(106) + " " + dollarIntString(cost), 68, 17, 17, 124, false);
               } else if (confirmPending) {
                  font.drawTextBox(graphics, 218, 6, 17, 20, 124, false);
               } else {
                  font.drawTextBox(graphics, bonusData[menuBase + 2], 6, 17, 20, 124, false);
               }

               font.setPalette(0);
            }

            graphics.setClip(0, 0, 176, 208);
            if (itemDelay == 0) {
               drawChoiceButtons(219, 220, colIndex, itemDelay == 7, true, true);
            }

            if ((redrawFlags & 262144) != 0) {
               int columns = (bossFrames[layout].length - 1) / 2;
               int startColumn = 0;
               int stride = 10;
               short[] table = bonusTable;
               int flagOffset = 5;
               if (actionPhase == 3) {
                  stride = itemCount3;
                  table = extraHeader;
                  flagOffset = 0;
               }

               int row = 0;

               for (int slot = 0; slot < 7; slot++) {
                  if (!(table[slot * stride + flagOffset] < 0 ^ confirmPending)
                     && (baseTable[slot * 3 + 2] <= maxTier || !confirmPending)) {
                     if (row != itemSlot) {
                        font.setPalette(1);
                     } else {
                        graphics.setColor(4295133);
                        graphics.fillRect(
                           bossFrames[layout][0] + 1,
                           53 + (row + 1) * 15,
                           bossFrames[layout][columns << 1] - bossFrames[layout][0] - 1,
                           15
                        );
                        lastIndex = slot;
                        font.setPalette(3);
                     }

                     if (actionPhase == 3) {
                        int nameX = (bossFrames[layout][0] + bossFrames[layout][2]) / 2;
                        font.drawText(graphics, slot + 225, nameX, 60 + (row + 1) * 15, 3);
                        int levelX;
                        drawRowCells(
                           (levelX = (bossFrames[layout][2] + bossFrames[layout][4]) / 2) - 16,
                           58 + (row + 1) * 15 + 2,
                           extraHeader[slot * itemCount3 + nameOffset],
                           false,
                           4
                        );
                        int valueX = (bossFrames[layout][4] + bossFrames[layout][6]) / 2;
                        int value;
                        if (confirmPending) {
                           value = baseTable[slot * 3 + 1] * (extraHeader[slot * itemCount3 + nameOffset] + 1);
                        } else if (extraHeader[slot * itemCount3 + costOffset] % 20 != 0) {
                           value = extraHeader[slot * itemCount3 + bonusOffset];
                        } else {
                           value = extraHeader[slot * itemCount3 + levelOffset];
                        }

                        font.drawString(graphics, dollarIntString(value), valueX, 60 + (row + 1) * 15, 3);
                     } else {
                        int slotBase = slot * 10;
                        int nameX = (bossFrames[layout][0] + bossFrames[layout][2]) / 2;
                        font.drawText(graphics, slot + 188, nameX, 60 + (row + 1) * 15, 3);
                        int valueX = (bossFrames[layout][2] + bossFrames[layout][4]) / 2;
                        int value = bonusTable[slotBase + 6] - bonusTable[slotBase + 7];
                        font.drawString(graphics, dollarIntString(value), valueX, 60 + (row + 1) * 15, 3);
                        int priceX = bossFrames[layout][6] - 2;
                        short price = bonusTable[slotBase + 9];
                        font.drawString(graphics, dollarIntString(price), priceX, 60 + (row + 1) * 15, 10);
                     }

                     row++;
                  }
               }

               if (hasReadyItems() && actionPhase == 3 && !confirmPending) {
                  if (row != itemSlot) {
                     font.setPalette(0);
                  } else {
                     graphics.setColor(4295133);
                     graphics.fillRect(
                        bossFrames[layout][0] + 1,
                        53 + (row + 1) * 15,
                        bossFrames[layout][columns << 1] - bossFrames[layout][0] - 1,
                        15
                     );
                     lastIndex = -1;
                     font.setPalette(1);
                  }

                  int nameX = (bossFrames[layout][0] + bossFrames[layout][2]) / 2;
                  font.drawText(graphics, 217, nameX, 60 + (row + 1) * 15, 3);
               }

               if ((redrawFlags & 131072) != 0 && lastIndex == -1) {
                  graphics.setClip(4, 14, 128, 37);
                  graphics.setColor(16777215);
                  graphics.fillRect(4, 14, 128, 37);
                  graphics.setColor(14605278);
                  graphics.drawRect(4, 14, 128, 37);
                  font.setPalette(1);
                  font.drawTextBox(graphics, 186, 6, 17, 20, 124, false);
                  graphics.setClip(0, 0, 176, 208);
               }

               font.setPalette(0);
               graphics.setColor(14605278);

               for (int col = 0; col < columns; col++) {
                  if (col != columns - 1) {
                     graphics.drawLine(
                        bossFrames[layout][col * 2 + 2], 54, bossFrames[layout][col * 2 + 2], tableBottom - 1
                     );
                  }

                  int headerX = (bossFrames[layout][col * 2] + bossFrames[layout][col * 2 + 2]) / 2;
                  font.drawText(graphics, bossFrames[layout][col * 2 + 1], headerX + 1, 58, 17);
               }
            }
         } else {
            graphics.setClip(0, 0, 176, 208);
            if ((redrawFlags & 65536) != 0 && itemKind == 2) {
               font.drawText(graphics, 188 + lastIndex, 68, 7, 3);
            }

            if ((redrawFlags & 131072) != 0) {
               font.setPalette(1);
               graphics.setClip(4, 14, 128, 37);
               if (itemDelay == 6 && frameTime - messageTime < 2500L && message == "") {
                  int spacing = font.getSpacing();
                  font.setSpacing(4);
                  font.drawTextBox(graphics, bonusData[menuBase + 3], 6, 17, 20, 124, false);
                  font.setSpacing(spacing);
               } else if (itemDelay == 8) {
                  font.drawTextBox(graphics, 128, 6, 17, 20, 124, false);
               } else if (itemDelay == 9) {
                  font.drawTextBox(graphics, 187, 6, 17, 20, 124, false);
               } else if (itemDelay == 11) {
                  int price = leftValues[itemSlot << 1] * amount * 100;
                  font.drawStringBox(graphics, getString(146) + dollarIntString(price) + "?", 68, 17, 17, 124, false);
                  drawButtons();
               } else if (bonusData[menuBase + 5] >= 0 && itemDelay != 10) {
                  int spacing = font.getSpacing();
                  font.setSpacing(4);
                  font.drawTextBox(graphics, bonusData[menuBase + 5] + itemSlot, 6, 17, 20, 124, false);
                  font.setSpacing(spacing);
               }

               if (itemDelay == 8 || itemDelay == 9) {
                  int shown = amount;
                  int textId = -1;
                  if (itemDelay == 9 && itemSlot == 3) {
                     shown = 0;
                     textId = 209 + amount - 1;
                  }

                  graphics.setColor(getPulseColor());
                  graphics.fillRect(35, 39, 66, 11);
                  font.drawText(graphics, 11, 32, 44, 10);
                  font.drawText(graphics, 13, 104, 44, 6);
                  if (itemDelay == 9 && itemSlot == 1) {
                     drawRowAt(47, 43, shown, false);
                  } else {
                     font.setPalette(1);
                     if (textId != -1) {
                        font.drawString(graphics, getString(textId), 68, 44, 3);
                     } else {
                        font.drawString(graphics, shown + "", 68, 44, 3);
                     }
                  }
               } else if (itemDelay == 10) {
                  if (itemKind == 2) {
                     font.drawStringBox(
                        graphics, getString(196) + dollarIntString(getSlotPrice(lastIndex * 10)) + "?", 6, 17, 20, 124, false
                     );
                  }

                  drawButtons();
               }

               font.setPalette(0);
            }

            graphics.setClip(0, 0, 176, 208);
            if (itemDelay >= 7 && itemKind == 0) {
               if (rightValues[(itemSlot << 1) + 1] == 0) {
                  drawChoiceButtons(108, 109, colIndex, itemDelay == 7, true, false);
               } else {
                  drawChoiceButtons(108, 109, colIndex, itemDelay == 7, true, true);
               }
            }

            graphics.setClip(0, 0, 176, 208);
            int columns = (bossFrames[layout].length - 1) / 2;
            if ((redrawFlags & 262144) != 0) {
               graphics.setColor(14605278);
               font.setPalette(1);

               for (int col = 0; col < columns; col++) {
                  if (col != columns - 1) {
                     graphics.drawLine(
                        bossFrames[layout][col * 2 + 2], 54, bossFrames[layout][col * 2 + 2], tableBottom - 1
                     );
                  }

                  int headerX = (bossFrames[layout][col * 2] + bossFrames[layout][col * 2 + 2]) / 2;
                  font.drawText(graphics, bossFrames[layout][col * 2 + 1], headerX + 1, 58, 17);
               }
            }

            for (int row = 0; row < bonusData[menuBase + 1]; row++) {
               if (row == itemSlot) {
                  if (itemDelay <= 6) {
                     graphics.setColor(getPulseColor());
                     graphics.fillRect(
                        bossFrames[layout][0] + 1,
                        53 + (row + 1) * 15,
                        bossFrames[layout][columns << 1] - bossFrames[layout][0] - 1,
                        15
                     );
                  }

                  font.setPalette(3);
               } else {
                  font.setPalette(1);
               }

               int cellX = bossFrames[layout][0] + 2;
               if (itemKind == 0) {
                  animator.setAnimation(row + 8);
                  animator.y = 58 + ((row + 1) * 15 + 2);
                  animator.x = cellX + 12;
                  animator.paint(graphics);
                  if (row != itemSlot && (redrawFlags & 262144) == 0) {
                     continue;
                  }
               } else if (row == itemSlot || (redrawFlags & 262144) != 0) {
                  font.drawText(graphics, bonusData[menuBase + 4] + row, cellX, 60 + (row + 1) * 15, 6);
               }

               if (itemKind == 0) {
                  int priceX = bossFrames[layout][4] - 2;
                  font.drawString(graphics, dollarIntString(leftValues[row << 1]), priceX, 60 + (row + 1) * 15, 10);
                  int haveX = (bossFrames[layout][4] + bossFrames[layout][6]) / 2;
                  font.drawString(graphics, "" + leftValues[(row << 1) + 1], haveX, 60 + (row + 1) * 15, 3);
                  int stockX = (bossFrames[layout][6] + bossFrames[layout][8]) / 2;
                  font.drawString(graphics, "" + rightValues[(row << 1) + 1], stockX, 60 + (row + 1) * 15, 3);
                  int offerX = bossFrames[layout][10] - 2;
                  if (rightValues[(row << 1) + 1] > 0) {
                     if (rightValues[row << 1] > leftValues[row << 1]) {
                        font.setPalette(3);
                     } else if (rightValues[row << 1] < leftValues[row << 1]) {
                        font.setPalette(2);
                     }

                     font.drawString(graphics, dollarIntString(rightValues[row << 1]), offerX, 60 + (row + 1) * 15, 10);
                  } else {
                     font.drawString(graphics, "--", offerX, 60 + (row + 1) * 15, 10);
                  }
               } else if (itemKind == 1) {
                  if (row == itemSlot || (redrawFlags & 262144) != 0) {
                     int priceX = bossFrames[layout][4] - 2;
                     font.drawString(graphics, dollarIntString(leftValues[row << 1] * 100), priceX, 60 + (row + 1) * 15, 10);
                  }

                  int iconX = bossFrames[layout][4] + 30;
                  int iconY = 53 + (row + 1) * 15 + 6;
                  switch (row) {
                     case 0:
                        drawCell(iconX - 8, iconY + 1, iconX + 17, iconY);
                        break;
                     case 1:
                        drawRowAt(iconX - 20, iconY + 2, stageIndex, false);
                        break;
                     case 2:
                        drawTile(iconX - 6, iconY + 8, iconX + 17, iconY + 1, 2);
                        break;
                     case 3:
                        drawTile(iconX - 5, iconY + 8, iconX + 17, iconY + 1, 3);
                        break;
                     case 4:
                        drawTile(iconX - 9, iconY + 8, iconX + 17, iconY + 1, 5);
                  }
               } else if (row == itemSlot || (redrawFlags & 262144) != 0) {
                  int valueX = (bossFrames[layout][2] + bossFrames[layout][4]) / 2;
                  int valueY = 60 + (row + 1) * 15;
                  short tier = bonusTable[lastIndex * 10 + 1];
                  int cap = basePrices[0] * layoutData[tier - 1] / layoutData[0] / basePrices[1] * basePrices[1];
                  if (row == itemSlot && itemDelay != 9) {
                     amount = bonusTable[lastIndex * 10 + row];
                  }

                  switch (row) {
                     case 0:
                        font.drawString(graphics, "" + bonusTable[lastIndex * 10], valueX, valueY, 3);
                        if (bonusTable[lastIndex * 10] >= cap) {
                           font.setPalette(3);
                           font.drawText(graphics, 130, bossFrames[layout][columns << 1] - 1, valueY, 10);
                        } else if (bonusTable[lastIndex * 10] <= basePrices[1]) {
                           font.setPalette(3);
                           font.drawText(graphics, 129, bossFrames[layout][2] + 1, valueY, 6);
                        }
                        break;
                     case 1:
                        drawRowAt(valueX - 22, 53 + (row + 1) * 15 + 6, tier, false);
                        break;
                     case 2:
                        font.drawString(graphics, "" + bonusTable[lastIndex * 10 + 2], valueX, valueY, 3);
                        break;
                     case 3:
                        font.drawText(graphics, 209 + bonusTable[lastIndex * 10 + 3] - 1, valueX, valueY, 3);
                        break;
                     case 4:
                        font.drawString(graphics, dollarIntString(getSlotPrice(lastIndex * 10)), valueX, valueY, 3);
                  }
               }
            }
         }

         font.setPalette(1);
         drawSoftKeysAt(110, -1, 43);
         drawMessage();
         redrawFlags &= -983041;
         if (keyStates[13] < 0) {
            redrawFlags |= 983040;
            if (itemDelay < 5) {
               itemDelay = -1;
            } else if (itemDelay == 5 && confirmPending) {
               itemDelay = -1;
               confirmPending = false;
            } else if (itemDelay == 9) {
               itemDelay = 6;
            } else if (itemKind > 1 && itemCount2 > 1 && itemDelay == 6) {
               itemDelay = 5;
               if (itemKind == 2 || itemKind == 3) {
                  int stride = 10;
                  short[] table = bonusTable;
                  int flagOffset = 5;
                  if (actionPhase == 3) {
                     stride = itemCount3;
                     table = extraHeader;
                     flagOffset = 0;
                  }

                  int row = 0;

                  for (int slot = 0; slot < 7; slot++) {
                     if (!(table[slot * stride + flagOffset] < 0 ^ confirmPending)
                        && (baseTable[slot * 3 + 2] <= maxTier || !confirmPending)) {
                        if (slot == lastIndex) {
                           itemSlot = row;
                           return;
                        }

                        row++;
                     }
                  }
               }
            } else if (itemDelay > 6) {
               itemDelay = 6;
            } else {
               redrawFlags = 255;
               drawSky(148, 164);
               font.drawText(graphics, 93, 88, 156, 3);
               finished = true;
            }
         }
      }
   }
}
