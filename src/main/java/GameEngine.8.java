/*
 * Runs a monster management and fusion interface on a MIDP Graphics surface: icon sheets that load
 * on first use, a party list for applying items or skills to allies, a monster catalogue list, and
 * a fusion workflow in several phases. The bytes state, phase and countdown pick which draw and
 * handle code runs. The open methods set state and reset the cursors, the handle methods read the
 * static lastKey and move phases forward, and the draw methods render from the same fields on
 * every frame. Fusion stores two catalogue indexes in elementType and eventCount, builds the
 * result in activeUnit through fusePet, and can copy one skill into it. It then writes the result
 * over the main entry and removes the second monster. handleBattleInput and drawPartyList share
 * cursor, listIndexes, listSize, battleTurn and resultTimer.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {
   public GameScreen2 canvas;
   public byte state = 1;
   public byte phase = 0;
   public byte lastState = 0;
   public byte captureFlag;
   public int cursorX;
   public int cursorY;
   public byte viewMode;
   public int counter = 0;
   public byte subMode;
   private byte monsterCount;
   public Hero currentMonster;
   public Hero[] catalogs;
   public String[] menuItems;
   public byte cursor = -1;
   /**
    * Each row is an attacker and target element pair read by counterLevel; row order matters,
    * because a match in the first five rows yields level 0 and any later row yields level 1.
    */
   private byte[][] counterPairs;
   public byte selectMode;
   public String messageText;
   public final String[] attrLabels = new String[]{"强壮", "悟性", "健康", "敏捷", "成长"};
   /**
    * Matched to attrLabels by position, so both arrays must keep the same length; drawMonsterList
    * loops over attrLabels.length and reads stats at these indexes.
    */
   public final byte[] attrIndices = new byte[]{0, 1, 2, 3, 15};
   public final String[] bonusNames = new String[]{"强壮", "悟性", "健康", "敏捷"};
   /**
    * Stats indexes for the four rows labelled by bonusNames in fusion phase 4; the loop runs over
    * bonusNames.length, so the two arrays must have the same length.
    */
   public final byte[] countersIndexes = new byte[]{0, 1, 2, 3};
   private Image arrowImage = null;
   public boolean[] canUse;
   public Hero[] allies;
   public Hero activeUnit;
   private Timeline[] buffs = new Timeline[7];
   public Hero activeUnit2;
   public byte bonusPoints;
   public byte bonusGold;
   /**
    * Rows are chosen by applyCounter's tableRow and columns by counterLevel's 0, 1 or 2; each
    * entry is a factor in tenths, so 10 leaves a value unchanged.
    */
   public final byte[][] countersTable = new byte[][]{{7, 15, 10}, {7, 15, 10}, {-1, 10, 20}};
   public Image imageBack;
   public Image buffImage;
   public Image[] magicImages = new Image[41];
   public Image[] iconImages = new Image[33];
   /**
    * Null until initFusionPath fills it with seven ring positions measured from the fusion
    * screen's centre; pathDeltas holds one slide offset per position.
    */
   private byte[][] pathOffsets = (byte[][])null;
   private short[][] pathDeltas = (short[][])null;
   /**
    * Set to 3 by rotateFusionPath and lowered by one on each updateFusionAnimation call, which
    * scales the slide offsets down to rest at 0.
    */
   private byte animFrames = 0;
   private byte animSlot = 0;
   public byte elementType;
   public byte eventCount;
   public byte[] listIndexes = new byte[4];
   public byte listSize;
   public byte battleTurn;
   public byte resultTimer;
   private byte countdown;

   /**
    * Passes the sum of the level gap, 95 and two bonus stats to rollChance and reports a miss only
    * when that roll fails; with attacker stats[17] of 12, target 10 and both bonuses 0, the value
    * passed is 97.
    */
   private boolean checkMiss(Hero attacker, Hero target) {
      if (!this.rollChance(attacker.stats[17] - target.stats[17] + 95 + attacker.equipBonus[5] + attacker.stats[30])) {
         return true;
      }
      return false;
   }

   // 0 for the first five listed pairs, 1 for the others, 2 when the pair is not listed
   private int counterLevel(int attackerElement, int targetElement) {
      // Linear scan where the first matching row wins, so a duplicate pair further down is never
      // reached.
      for(int i = 0; i < this.counterPairs.length; ++i) {
         if (attackerElement == this.counterPairs[i][0] && targetElement == this.counterPairs[i][1]) {
            if (i < 5) {
               return 0;
            }
            return 1;
         }
      }
      return 2;
   }

   /**
    * Scales by the table entry in tenths with integer division; for value 40 and row 0, level 1
    * gives 40*15/10 = 60 and level 2 gives 40*10/10 = 40.
    */
   private int applyCounter(int attackerElement, int targetElement, int value, int tableRow) {
      return value * this.countersTable[tableRow][this.counterLevel(attackerElement, targetElement)] / 10;
   }

   /**
    * stats[16] must be a valid index into monsterNames, or the lookup throws.
    */
   private String getMonsterName(Hero monster) {
      return this.monsterNames[monster.stats[16]];
   }

   /**
    * Caches the image by magicType, so each sheet entry is read from the data file only once.
    */
   private void loadMagicImage(int magicType) {
      if (this.magicImages[magicType] == null) {
         this.magicImages[magicType] = this.loadImage("data/ui/magic.dat", magicType);
      }

   }

   private void loadItemImage(int itemType) {
      if (this.iconImages[itemType] == null) {
         this.iconImages[itemType] = this.loadImage("data/ui/item.dat", itemType);
      }

   }

   private void loadMapImage() {
      if (this.imageBack == null) {
         this.imageBack = this.canvas.loadImage("/data/ui/map.png");
      }

   }

   private void loadBuffImage() {
      if (this.buffImage == null) {
         this.buffImage = this.canvas.loadImage("/data/battle/buff.png");
      }

   }

   /**
    * -2 draws two crossing diagonals in a 24-pixel cell and -1 draws nothing; any other value
    * loads if needed and draws the image inset by 4 with anchor 20 (TOP|LEFT).
    */
   private void drawMagicIcon(int magicType, int x, int y) {
      if (magicType == -2) {
         this.currentGraphics.setColor(16711680);
         this.currentGraphics.drawLine(x + 1, y + 1, x + 22, y + 22);
         this.currentGraphics.drawLine(x + 22, y + 1, x + 1, y + 22);
      } else if (magicType != -1) {
         if (this.magicImages[magicType] == null) {
            this.loadMagicImage(magicType);
         }

         this.currentGraphics.drawImage(this.magicImages[magicType], x + 4, y + 4, 20);
      }
   }

   /**
    * The buff sheet is a row of 15-pixel frames; the clip keeps one cell and the sheet is shifted
    * left by frame*15, so frame 3 is drawn at x-45. Type 13 takes frame 7 when state is positive
    * and 3 otherwise; lower types take their frame from typeWeights, and types above 13 draw
    * nothing.
    */
   private void drawBuffIcon(int magicType, int state, int x, int y) {
      if (this.buffImage == null) {
         this.loadBuffImage();
      }

      byte frame;
      if (magicType <= 13) {
         if (magicType == 13) {
            if (state > 0) {
               frame = 7;
            } else {
               frame = 3;
            }
         } else {
            frame = CJKFont.typeWeights[magicType];
         }

         this.currentGraphics.setClip(x, y, 15, 15);
         this.currentGraphics.drawImage(this.buffImage, x - frame * 15, y, 20);
         this.resetClip();
      }
   }

   /**
    * itemType is first mapped through equipTable, so the cache and the sheet index use the mapped
    * type and not itemType itself.
    */
   private void drawItemIcon(int itemType, int x, int y) {
      byte type = CJKFont.equipTable[itemType];
      if (this.iconImages[type] == null) {
         this.loadItemImage(type);
      }

      this.currentGraphics.drawImage(this.iconImages[type], x + 3, y + 3, 20);
   }

   /**
    * Uses the same shifted-sheet clipping with 13-pixel tiles, so mapId 2 draws the sheet at x-26.
    * clipRect intersects the current clip, and the saved clip is put back afterwards so that
    * callers keep their own clip region.
    */
   private void drawMapTile(int mapId, int x, int y) {
      byte clipX = 13;
      if (this.imageBack == null) {
         this.loadMapImage();
      }

      this.clipBackup[0] = this.currentGraphics.getClipX();
      this.clipBackup[1] = this.currentGraphics.getClipY();
      this.clipBackup[2] = this.currentGraphics.getClipWidth();
      this.clipBackup[3] = this.currentGraphics.getClipHeight();
      this.currentGraphics.clipRect(x, y, 13, 13);
      this.currentGraphics.drawImage(this.imageBack, x - mapId * clipX, y, 20);
      this.currentGraphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2], this.clipBackup[3]);
   }

   public final void updateMonsters() {
      // Skips null slots; every other ally gets fullRestore.
      for(int i = 0; i < this.allies.length; ++i) {
         if (null != this.allies[i]) {
            this.allies[i].fullRestore();
         }
      }

   }

   /**
    * Called once per frame. Each ring slot is drawn at its own position plus delta*animFrames/3,
    * and the decrement comes before drawing, so after a rotation a delta of 39 draws at 26, 13 and
    * then 0. animSlot starts at actionCounter and wraps, so the top slot always shows the selected
    * pet. Once motion stops, that slot switches to the 41-based frame if canUse allows the
    * selection.
    */
   private void updateFusionAnimation() {
      this.initFusionPath();
      int petCount = this.pathOffsets.length;
      if (this.animFrames > 0) {
         --this.animFrames;
      }

      this.animSlot = this.activeUnit2.actionCounter;

      for(int i = 0; i < petCount; ++i) {
         short offsetX = (short)(this.pathDeltas[i][0] * this.animFrames / 3);
         short offsetY = (short)(this.pathDeltas[i][1] * this.animFrames / 3);
         if (this.animFrames == 0) {
            offsetX = offsetY = 0;
         }

         if (this.animFrames == 0 && i == 0 && this.canUse[this.activeUnit2.actionCounter]) {
            this.drawSprite(81, 0, 120 + this.pathOffsets[i][0] + offsetX, 150 + this.pathOffsets[i][1] + offsetY, 41 + this.animSlot);
         } else {
            this.drawSprite(81, 0, 120 + this.pathOffsets[i][0] + offsetX, 150 + this.pathOffsets[i][1] + offsetY, 48 + this.animSlot);
         }

         ++this.animSlot;
         if (this.animSlot > petCount - 1) {
            this.animSlot = 0;
         }
      }

      this.drawSprite(81, 0, 120, 150, 32 + this.activeUnit2.actionCounter);
      this.drawSprite(81, 0, 120, 150, 30);
      this.drawSprite(81, 0, 120, 150, 31);
   }

   /**
    * Builds the seven ring points only once, starting at the top; the *10/10 pass leaves each
    * value as it is. pathDeltas starts zero-filled, so nothing slides until rotateFusionPath sets
    * deltas.
    */
   private void initFusionPath() {
      if ((byte[][])null == this.pathOffsets) {
         this.pathOffsets = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};

         for(int i = 0; i < this.pathOffsets.length; ++i) {
            this.pathOffsets[i][0] = (byte)(this.pathOffsets[i][0] * 10 / 10);
            this.pathOffsets[i][1] = (byte)(this.pathOffsets[i][1] * 10 / 10);
         }

         this.pathDeltas = new short[this.pathOffsets.length][2];
      }
   }

   /**
    * Expects initFusionPath to have run first, since pathOffsets is read straight away. Each delta
    * points from a slot to its neighbour, and the drawing then slides back from that neighbour to
    * rest. actionCounter wraps at both ends: with seven pets and key -3, 0 becomes 6.
    */
   private void rotateFusionPath() {
      int petCount = this.pathOffsets.length;
      if (lastKey == -3) {
         for(byte i = (byte)(petCount - 1); i > -1; --i) {
            this.pathDeltas[i][0] = (short)(this.pathOffsets[i - 1 < 0 ? petCount - 1 : i - 1][0] - this.pathOffsets[i][0]);
            this.pathDeltas[i][1] = (short)(this.pathOffsets[i - 1 < 0 ? petCount - 1 : i - 1][1] - this.pathOffsets[i][1]);
         }

         this.animFrames = 3;
         if (--this.activeUnit2.actionCounter < 0) {
            this.activeUnit2.actionCounter = (byte)(petCount - 1);
         }

         this.animSlot = this.activeUnit2.actionCounter;
      } else if (lastKey == -4) {
         for(byte i = (byte)(petCount - 1); i > -1; --i) {
            this.pathDeltas[i][0] = (short)(this.pathOffsets[i + 1 > petCount - 1 ? 0 : i + 1][0] - this.pathOffsets[i][0]);
            this.pathDeltas[i][1] = (short)(this.pathOffsets[i + 1 > petCount - 1 ? 0 : i + 1][1] - this.pathOffsets[i][1]);
         }

         this.animFrames = 3;
         if (++this.activeUnit2.actionCounter > petCount - 1) {
            this.activeUnit2.actionCounter = 0;
         }

         this.animSlot = this.activeUnit2.actionCounter;
      }

   }

   /**
    * Moves cursor through menuItems with wrap-around in both directions and sets dirty so the menu
    * is redrawn.
    */
   private void moveSelection() {
      if (lastKey == -2) {
         dirty = 1;
         ++this.cursor;
         if (this.cursor >= this.menuItems.length) {
            this.cursor = 0;
         }

      } else {
         if (lastKey == -1) {
            dirty = 1;
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = (byte)(this.menuItems.length - 1);
            }
         }

      }
   }

   /**
    * statIndex is used as an amount, increased by percentOf(stats[11], skillLevel). With apply
    * true the change is made through changeHp and shown with display kind 6; otherwise it is
    * recorded through setHpDelta. drawPartyList calls applyDeltas on each listed ally on every
    * frame.
    */
   private void applyStatBonus(Hero target, int skillLevel, int statIndex, boolean apply) {
      statIndex += this.percentOf(target.stats[11], skillLevel);
      if (apply) {
         target.changeHp(statIndex);
         this.showDamage(target, statIndex, 6);
      } else {
         target.setHpDelta(statIndex);
      }

   }

   /**
    * Same pattern as applyStatBonus, but it is based on stats[9] and goes through restoreMp,
    * display kind 5 and setMpDelta.
    */
   private void applyStatChange(Hero target, int skillLevel, int statIndex, boolean apply) {
      statIndex += this.percentOf(target.stats[9], skillLevel);
      if (apply) {
         target.restoreMp(statIndex);
         this.showDamage(target, statIndex, 5);
      } else {
         target.setMpDelta(statIndex);
      }

   }

   /**
    * Rows are 18 pixels apart under a card whose top comes from slotIndex*lineOffset. Row 0 shows
    * stats[10] and stats[11], row 1 shows stats[8] and stats[9]; the gauge gets the second value
    * of each pair and then the first.
    */
   private void drawFusionRow(boolean drawTurnMark, int lineOffset, int x, int y, int unitIndex, int slotIndex) {
      this.drawUnitCard(drawTurnMark, lineOffset, x, y, unitIndex, slotIndex);
      int py = 12 + slotIndex * lineOffset;
      int[][] items = new int[][]{{this.allies[unitIndex].stats[10], this.allies[unitIndex].stats[11]}, {this.allies[unitIndex].stats[8], this.allies[unitIndex].stats[9]}};
      byte[] gaugeTypes = new byte[]{4, 5};

      for(int j = 0; j < 2; ++j) {
         this.drawGauge(138, py + j * 18 + 12, 70, items[j][1], items[j][0], j);
         this.drawNumber(items[j][0], 170, py + j * 18, 1, gaugeTypes[j]);
         this.drawNumber(items[j][1], 205, py + j * 18, 1, gaugeTypes[j]);
         this.drawElement(170, py + j * 18, gaugeTypes[j]);
      }

   }

   private void drawPartyList() {
      Object o = null;
      this.drawPanel(false, 0, 0, 240, 320);

      // Adding listSize before the modulo keeps the value non-negative, so the battleTurn entries
      // from cursor onward are marked with wrap-around. With listSize 4, cursor 3 and battleTurn
      // 2, entries 3 and 0 are marked.
      for(byte i = 0; i < this.listSize; ++i) {
         Hero monster = this.allies[this.listIndexes[i]];
         this.drawFusionRow((i + this.listSize - this.cursor) % this.listSize < this.battleTurn, 50, 8, 10, this.listIndexes[i], i);
         this.drawShadowText(1, monster.roleName, 59, 9 + i * 50, 20);
         this.drawShadowText(1, this.getMonsterName(monster), 59, 29 + i * 50, 20);
         this.drawNumber(monster.stats[17], 80, 33 + i * 50, 0, 5);
         this.drawShadowText(0, "级", 80 + this.cjkCharWidth, 29 + i * 50, 20);
         monster.applyDeltas();
      }

      // handleBattleInput sets resultTimer to 1 after an item use. It then counts up once per
      // frame, resets after passing 12, and leaves the list only once the current entry's count
      // has reached zero.
      if (this.resultTimer > 0) {
         ++this.resultTimer;
         if (this.resultTimer > 12) {
            this.resultTimer = 0;
            if (this.currentEntry()[1] <= 0) {
               this.exitBattle();
            }
         }
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void handleBattleInput() {
      // All input is ignored while a result is being shown.
      if (this.resultTimer == 0) {
         if (this.isBackKey()) {
            if (this.lastState == 25) {
               // Every target is checked before any is changed, so the item applies to all targets
               // in the window or to none; effects are stored as pending deltas.
               for(int i = this.cursor; i < this.cursor + this.battleTurn; ++i) {
                  if (!canCastSpell(this.currentEntry()[0], this.allies[this.listIndexes[i % this.listSize]])) {
                     this.showTextMessage("无法使用!", 0);
                     return;
                  }
               }

               for(int i = this.cursor; i < this.cursor + this.battleTurn; ++i) {
                  this.applyPotionEffect(this.currentEntry()[0], this.allies[this.listIndexes[i % this.listSize]], false);
               }

               this.currentEntry()[1]--;
               this.resultTimer = 1;
               return;
            }

            if (this.lastState == 35) {
               // The check is against the negated getSpellCost, and applyItemEffect later passes
               // that same value to restoreMp; with a cost of -20, stats[8] must be at least 20.
               if (this.currentMonster.stats[8] < -this.getSpellCost(this.currentMonster)) {
                  this.showTextMessage("魔法值不够", 0);
                  return;
               }

               byte skill = this.currentMonster.getCurrentSkill();
               boolean flag = true;

               for(int i = this.cursor; i < this.cursor + this.battleTurn; ++i) {
                  if (!canUseItem(skill, this.allies[this.listIndexes[i % this.listSize]])) {
                     flag = false;
                  }
               }

               if (!flag) {
                  this.showTextMessage("无法使用!", 0);
                  return;
               }

               // applyItemEffect passes getSpellCost to restoreMp on every call, so the cost is
               // charged once for each target, while trainSkill runs only once.
               for(int i = this.cursor; i < this.cursor + this.battleTurn; ++i) {
                  this.applyItemEffect(this.currentMonster, this.allies[this.listIndexes[i % this.listSize]]);
               }

               this.currentMonster.trainSkill();
               return;
            }
         } else {
            if (lastKey == -7) {
               this.exitBattle();
               return;
            }

            if (lastKey == -2) {
               ++this.cursor;
               if (this.cursor >= this.listSize) {
                  this.cursor = 0;
               }

               return;
            }

            if (lastKey == -1) {
               --this.cursor;
               if (this.cursor < 0) {
                  this.cursor = (byte)(this.listSize - 1);
               }

               return;
            }
         }

      }
   }

   private void initBattleParty() {
      this.listSize = 0;

      // Only allies with state other than -1 and mode 1 are listed, which assumes no allies slot
      // is null and at most four qualify, since listIndexes has four entries. Pending deltas are
      // cleared on every ally.
      for(byte i = 0; i < this.allies.length; ++i) {
         if (this.allies[i].state != -1 && this.allies[i].mode == 1) {
            this.listIndexes[this.listSize++] = i;
         }

         this.allies[i].hpDelta = null;
         this.allies[i].mpDelta = null;
      }

      this.cursor = 0;
      this.resultTimer = 0;
      this.lastState = this.state;
      this.battleTurn = 1;
      // This skill in state 35 targets four consecutive list entries instead of one.
      if (this.lastState == 35 && this.currentMonster.getCurrentSkill() == 19) {
         this.battleTurn = 4;
      }

      this.state = 46;
   }

   /**
    * Ranges 0–3 require HP not full, 4–7 MP not full and 8–9 at least one of the two not full; all
    * three also refuse a knocked-out target. 10–11 refuse an idle target, 12–14 refuse lifeState
    * 0, and every other value is allowed.
    */
   private static boolean canCastSpell(int magicType, Hero target) {
      if (magicType >= 0 && magicType <= 3) {
         return target.isHpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 4 && magicType <= 7) {
         return target.isMpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 8 && magicType <= 9) {
         return target.isHpFull() && target.isMpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 10 && magicType <= 11) {
         return target.isIdle() ? false : true;
      } else if (magicType >= 12 && magicType <= 14 && target.lifeState == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Only types 14, 16 and 17 can ever pass; 14 and 16 need a target that is not at full HP and
    * not knocked out, and 17 needs a target that is not idle.
    */
   private static boolean canUseItem(int itemType, Hero target) {
      if (itemType != 14 && itemType != 16) {
         if (itemType == 17) {
            return target.isIdle() ? false : true;
         } else {
            return false;
         }
      } else {
         return target.isHpFull() ? false : (target.isKnockedOut() ? false : true);
      }
   }

   private void applyItemEffect(Hero user, Hero target) {
      int value = 0;
      switch(user.getCurrentSkill()) {
         case 14:
            this.applyStatBonus(target, 0, this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         case 16:
            this.applyStatBonus(target, 0, this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         case 17:
            // There is no break, so type 17 also runs case 19's pending bonus after stopAction.
            target.stopAction();
         case 19:
            this.applyStatBonus(target, 0, (short)this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         default:
            break;
      }

      user.restoreMp(this.getSpellCost(user));
   }

   private void exitBattle() {
      // Returns to the state saved by initBattleParty; cursor -1 marks that no list entry is
      // selected.
      this.initRecords();
      this.initSlots();
      this.state = this.lastState;
      this.resultTimer = 0;
      this.cursor = -1;
      this.dirty = 1;
      if (this.state == 35) {
         this.selection = 0;
      }

   }

   private void drawMonsterList() {
      GameScreen2.fillScreen(3352094);
      this.drawSprite(97, 0, 120, 160, 72);
      this.currentGraphics.setColor(16777157);
      this.drawText(this.currentGraphics, "妖兽列表", 62, 5, 17);
      // With no monsters even the side labels are skipped.
      if (this.monsterCount == 0) {
         return;
      }

      this.drawArrows(62, 160, 127, this.selectedIndex > 0, this.selectedIndex < this.monsterCount - 1);
      byte i = this.scrollTop;

      // Shows at most seven rows, 24 pixels apart, starting at scrollTop; this matches the seven
      // passed to openMenu in handleFusionInput.
      for(byte count = 0; i < this.monsterCount && count < 7; ++count) {
         if (i == this.selectedIndex) {
            this.drawPanel(true, 6, 30 + count * 24, 108, 22);
         }

         if (this.catalogs[i] != null) {
            this.currentGraphics.setColor(this.elementColors[this.catalogs[i].stats[13]]);
            this.drawText(this.currentGraphics, i + 1 + " " + this.catalogs[i].roleName, 62, 32 + count * 24, 17);
         }

         ++i;
      }

      // The detail pane reads catalogs[selectedIndex] with no null check, so that entry must
      // exist.
      this.drawUnitSprite(this.catalogs[this.selectedIndex].spriteId, 124, 14, 1);
      this.currentGraphics.setColor(16777157);
      this.drawText(this.currentGraphics, this.getMonsterName(this.catalogs[this.selectedIndex]), 199, 15, 17);
      this.drawText(this.currentGraphics, this.catalogs[this.selectedIndex].stats[17] + "级", 199, 35, 17);
      this.drawText(this.currentGraphics, "寿命：" + this.catalogs[this.selectedIndex].stats[24], 124, 60, 20);

      for(byte j = 0; j < this.attrLabels.length; ++j) {
         this.drawText(this.currentGraphics, this.attrLabels[j] + "：", 124, 60 + (j + 1) * 24, 20);
         this.drawText(this.currentGraphics, String.valueOf(this.catalogs[this.selectedIndex].stats[this.attrIndices[j]]), 124 + this.cjkCharWidth * 3, 60 + (j + 1) * 24, 20);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void drawFusionScreen() {
      GameScreen2.fillScreen(3352094);
      // Phases 0 and 2 show the slot screen, 1 and 3 the list, 4 the stat comparison with its
      // countdown prompt, 5 and 6 the skill panels and 7 the final confirmation.
      switch(this.phase) {
         default:
            break;
         case 0:
         case 2:
            this.drawSprite(97, 0, 120, 160, 45);
            this.currentGraphics.setColor(16777157);
            this.drawText(this.currentGraphics, "主融合怪", 66, 70, 20);
            this.drawText(this.currentGraphics, "被融合怪", 66, 165, 20);
            if (this.phase == 0) {
               this.drawCell(6, 12, 56);
            } else if (this.phase == 2) {
               this.drawUnitSprite(this.catalogs[this.elementType].spriteId, 14, 58, 1);
               this.drawCell(6, 12, 148);
            }

            this.drawFrame(35, 113, 7, 7, 7);
            this.drawDescription(this.phase, 0);
            break;
         case 1:
         case 3:
            this.drawMonsterList();
            break;
         case 4:
            this.drawSprite(97, 0, 120, 160, 45);
            this.drawUnitSprite(this.catalogs[this.elementType].spriteId, 14, 58, 1);
            this.drawUnitSprite(this.catalogs[this.eventCount].spriteId, 14, 150, 1);
            // cursorX and cursorY are reused here as the origin of the comparison table.
            this.cursorX = 70;
            this.cursorY = 55;
            if (this.arrowImage == null) {
               this.arrowImage = this.canvas.loadImage("/data/ui/up.png");
            }

            this.currentGraphics.setColor(16777157);

            for(byte i = 0; i < this.bonusNames.length; ++i) {
               this.drawText(this.currentGraphics, this.bonusNames[i], this.cursorX, this.cursorY + i * 24, 20);
               this.currentGraphics.drawImage(this.arrowImage, this.cursorX + 65, this.cursorY + 1 + i * 24, 20);
               this.drawNumber(this.catalogs[this.elementType].stats[this.countersIndexes[i]], this.cursorX + 60, this.cursorY + 2 + i * 24, 1, 5);
               this.drawNumber(this.activeUnit.stats[this.countersIndexes[i]], this.cursorX + 99, this.cursorY + 2 + i * 24, 1, 4);
            }

            this.drawText(this.currentGraphics, "寿命", this.cursorX, this.cursorY + 96, 20);
            this.directGraphics.drawImage(this.arrowImage, this.cursorX + 65, this.cursorY + 1 + 96, 20, 16384);
            this.drawNumber(this.catalogs[this.elementType].stats[24], this.cursorX + 60, this.cursorY + 2 + 96, 1, 5);
            // The result column shows the main monster's stats[24] minus 70, next to its current
            // value.
            this.drawNumber(this.catalogs[this.elementType].stats[24] - 70, this.cursorX + 99, this.cursorY + 2 + 96, 1, 4);
            this.drawDescription(this.phase, 0);
            if (this.countdown == 1) {
               this.drawMultilineText("是否要继承" + this.catalogs[this.eventCount].roleName + "的技能？", 8, -20);
            } else if (this.countdown == 2) {
               this.drawMultilineText("是否完成这次融合？", 8, -20);
            }
            break;
         case 5:
            this.drawFusionPanels(false, true);
            this.drawUnitInfo(this.catalogs[this.eventCount], this.cjkCharWidth, 232);
            break;
         case 6:
            this.drawFusionPanels(true, false);
            this.drawUnitInfo(this.activeUnit, this.cjkCharWidth, 232);
            break;
         case 7:
            this.drawFusionPanels(false, false);
            this.drawMultilineText("是否完成这次融合？", 8, -20);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void handleFusionInput() {
      this.dirty = 1;
      // Phases follow the drawing layout: pick the main monster (0–1), pick the second (2–3),
      // compare and confirm (4), choose a skill to inherit (5), choose a slot to replace (6) and
      // confirm (7).
      switch(this.phase) {
         case 0:
            if (this.isBackKey()) {
               ++this.phase;
               this.scrollTop = 0;
               this.selectedIndex = 0;
            } else if (lastKey == -7) {
               this.exitShop();
            }
            break;
         case 1:
         case 3:
            if (this.isBackKey()) {
               if (this.phase == 1) {
                  if (this.monsterCount > 0) {
                     // The main monster needs stats[25] above 70.
                     if (this.catalogs[this.selectedIndex].stats[25] <= 70) {
                        this.showTextMessage("寿命上限大于70，才能融合", 0);
                        return;
                     }

                     this.elementType = this.selectedIndex;
                     this.catalogs[this.elementType].resetCursor();
                  }
               } else if (this.phase == 3) {
                  this.eventCount = this.selectedIndex;
                  this.catalogs[this.eventCount].resetCursor();
                  // A monster cannot be fused with itself; fusePet returning null keeps the list
                  // open.
                  if (this.eventCount == this.elementType) {
                     this.showTextMessage("已经被选中，请选择其他怪", 0);
                     return;
                  }

                  this.activeUnit = fusePet(this.catalogs[this.elementType], this.catalogs[this.eventCount]);
                  if (this.activeUnit == null) {
                     return;
                  }
               }

               ++this.phase;
               this.countdown = 0;
            } else if (lastKey == -7) {
               --this.phase;
            } else {
               // Keys that neither confirm nor cancel move the list selection, with seven rows
               // visible.
               this.openMenu(this.monsterCount, 7);
            }
            break;
         case 2:
            if (this.isBackKey()) {
               ++this.phase;
               this.scrollTop = 0;
               this.selectedIndex = 0;
            } else if (lastKey == -7) {
               --this.phase;
            }
            break;
         case 4:
            // countdown is a sub-step here: 0 asks to continue, 1 offers skill inheritance, 2 asks
            // for final confirmation. Confirming at 0 skips straight to 2 when the second monster
            // has no learned skills.
            if (this.countdown == 0) {
               if (this.isBackKey()) {
                  if (this.catalogs[this.eventCount].countLearnedSkills() > 0) {
                     ++this.countdown;
                  } else {
                     this.countdown = 2;
                  }
               } else if (lastKey == -7) {
                  --this.phase;
               }
            } else if (this.countdown == 1) {
               if (this.isBackKey()) {
                  this.dirty = 1;
                  ++this.phase;
                  this.showMessage2("请选择要继承的技能");
                  this.dirty = 1;
                  this.countdown = 0;
               } else if (lastKey == -7) {
                  ++this.countdown;
               }
            } else if (this.countdown == 2) {
               if (this.isBackKey()) {
                  // The main entry is overwritten before removeMonster shifts the array, so its
                  // index is still correct even when the removed monster comes before it.
                  this.catalogs[this.elementType] = this.activeUnit;
                  this.activeUnit = null;
                  this.removeMonster(this.eventCount);
                  this.exitShop();
                  this.showTextMessage("属性增强，融合结束", 0);
               } else if (lastKey == -7) {
                  this.countdown = 0;
               }
            }
            break;
         case 5:
            if (this.isBackKey()) {
               if (this.catalogs[this.eventCount].getCurrentSkill() < 0) {
                  return;
               }

               // Free slots are counted on the main monster's entry, not on activeUnit. When there
               // are none, phase 6 lets the player pick a slot to overwrite.
               if (this.catalogs[this.elementType].countEmptySlots() == 0) {
                  this.dirty = 1;
                  ++this.phase;
                  this.showMessage2("请选择要替换的技能");
               } else {
                  this.addSkillEntry(this.activeUnit, (int)this.catalogs[this.eventCount].getCurrentSkill(), (int)this.catalogs[this.eventCount].getCurrentLevel());
                  this.phase = 7;
               }
            } else {
               if (lastKey == -7) {
                  --this.phase;
                  this.countdown = 0;
                  return;
               }

               this.moveCursor(this.catalogs[this.eventCount]);
            }
            break;
         case 6:
            if (this.isBackKey()) {
               if (this.activeUnit.getCurrentSkill() < 0) {
                  return;
               }

               // Skill slots are laid out four per row, so row 1, column 2 is slot 6; the first
               // two slot arrays are copied from the second monster's cursor slot and the third is
               // reset to 0.
               int slot = this.activeUnit.column + this.activeUnit.row * 4;
               int sourceSlot = this.catalogs[this.eventCount].column + this.catalogs[this.eventCount].row * 4;
               this.activeUnit.skillSlots[0][slot] = this.catalogs[this.eventCount].skillSlots[0][sourceSlot];
               this.activeUnit.skillSlots[1][slot] = this.catalogs[this.eventCount].skillSlots[1][sourceSlot];
               this.activeUnit.skillSlots[2][slot] = 0;
               ++this.phase;
            } else {
               if (lastKey == -7) {
                  --this.phase;
                  return;
               }

               this.moveCursor(this.activeUnit);
            }
            break;
         case 7:
            if (this.isBackKey()) {
               this.catalogs[this.elementType] = this.activeUnit;
               this.activeUnit = null;
               this.removeMonster(this.eventCount);
               this.exitShop();
               this.showTextMessage("属性增强，融合结束", 0);
            } else if (lastKey == -7) {
               this.phase = 5;

               // restore the skills of the main monster on the fusion result
               for(int i = 0; i < this.activeUnit.skillSlots.length; ++i) {
                  System.arraycopy(this.catalogs[this.elementType].skillSlots[i], 0, this.activeUnit.skillSlots[i], 0, this.activeUnit.skillSlots[i].length);
               }
            }
            break;
         default:
            break;
      }

   }

   private void removeMonster(int petId) {
      // mode is cleared before the reference is dropped, so any other holder of this Hero sees it
      // as out of the team.
      this.catalogs[petId].mode = 0;
      this.catalogs[petId] = null;

      // Later entries shift down one place: with five monsters, removing index 1 moves entries 2–4
      // to 1–3 and empties index 4.
      for(int i = petId; i < this.monsterCount - 1; ++i) {
         this.catalogs[i] = this.catalogs[i + 1];
      }

      this.catalogs[this.monsterCount - 1] = null;
      --this.monsterCount;

      // The four ally slots are replaced with new Heroes before the teams are rebuilt from the
      // shifted catalogue.
      for(int i = 0; i < 4; ++i) {
         this.allies[i] = new Hero();
      }

      this.buildTeamFromRoster();
      this.buildActiveTeam();
      if (this.lastState == 45) {
         // Only indexes after the removed one shift; if the removed entry was the current one,
         // currentMonster becomes the entry that moved into its place.
         if (this.currentMonsterIndex > petId) {
            --this.currentMonsterIndex;
         }

         this.currentMonster = this.catalogs[this.currentMonsterIndex];
      }

   }

   private void openMonsterMenu() {
      // Unlike openFusionMenu, it also reinitialises records and slots. elementType and eventCount
      // at -1 mean that no monster has been chosen yet.
      this.initRecords();
      this.initSlots();
      this.state = 102;
      this.saveCursor();
      this.selectedIndex = 0;
      this.scrollTop = 0;
      this.pageCursor = 0;
      this.phase = 0;
      this.elementType = -1;
      this.eventCount = -1;
      this.dirty = 1;
   }

   private void openFusionMenu() {
      this.state = 114;
      this.saveCursor();
      this.selectedIndex = 0;
      this.scrollTop = 0;
      this.pageCursor = 0;
      this.phase = 0;
      this.elementType = -1;
      this.eventCount = -1;
      this.dirty = 1;
   }
}
