/**
 * Lazily loads sprite and effect graphics into the shared GameData slot arrays, and draws the
 * battle status panel, the quest list, the menu list and their arrow indicators. It also
 * dispatches battle commands from key input and works out physical and magic damage. Every
 * resource load resets readOffset and then parses one .data file in order (clips, then frames,
 * then actions) before loading the matching .png; unloading nulls the same four arrays.
 * handleScrollKeys records which arrow key was pressed in bonusDone/statusFlag, and the arrow
 * drawers show that highlight for one frame and then clear it, so input handling has to run before
 * drawing each frame. applyCritical sets bonusFlag, and the next damage display that checks it
 * switches to style 3 and clears it.
 */
public final class GameEngine extends GameView {
   public short charsPerLine;
   public byte defaultStance = 2;
   public GameScreen2 canvas;
   public GameScreen player;
   public byte state = 1;
   public byte phase = 0;
   public byte savedStage;
   public int centerX;
   public int centerY;
   public byte flagD;
   public int counter = 0;
   public byte maxPets;
   public byte confirmed;
   /**
    * Column 0 of each row is a sprite slot that loadSprites loads before battle.
    */
   public byte[][] spriteTable;
   public byte flagG;
   private short[][][] frameData;
   /**
    * Rows of (x, y) hotspots; a match in the first five rows selects 1 and a match in any later
    * row selects 2 (see checkHotspot).
    */
   private byte[][] fusionTable2;
   public byte lastMode;
   public byte returnFlag = 0;
   public String pendingText;
   public byte fuseMode;
   /**
    * Indexed by the command's actionCounter: entry 0 gates physical attack, 1 gates magic and 4
    * gates escape.
    */
   public boolean[] canUse;
   private byte currentIndex;
   
   public Hero[] allies;
   public Hero[] enemies;
   public Hero focusUnit;

   private Timeline[] animations;
   /**
    * Seven timelines on resource 97, one per action index 0..6, set up by initEffects.
    */
   private Timeline[] buffs = new Timeline[7];
   public Hero activeUnit2;
   public byte activeIndex = 0;
   /**
    * While positive, drawSpriteBuffered repaints the offscreen buffer once and then sets it back
    * to 0.
    */
   public byte dirty2 = 1;
   public byte lastKey2 = -1;
   /**
    * The row is a selection index (0..2) and the column is the step of the cursor animation in
    * updateMenuCursor.
    */
   public final byte[][] layout = new byte[][]{{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
   public byte prevPick = 0;
   public byte itemIndex = 1;
   public byte frameCount = 0;
   public byte flag;
   public byte helpPage = 0;
   public short baseX = 120;
   public short baseY = 160;
   /**
    * Vertical translate applied in drawStatus; it slides to 0 when aboutPage is 1 and to
    * scrollDefault when aboutPage is -1.
    */
   public short scroll;
   public short scrollDefault = 50;
   public byte aboutPage = 0;

   /**
    * These four hold the buff slot whose icon was last shown (-1 means none), so an icon stays
    * visible while the slot currently being polled is empty.
    */
   public byte bonusPoints;
   public byte bonusGold;
   public byte bonusItems;
   public byte bonusSkills;
   /**
    * Horizontal arrow highlight: -1 left, 1 right, 0 none; drawHorizArrows resets it after each
    * draw.
    */
   public byte bonusDone = 0;
   public byte statusFlag;
   /**
    * Set by applyCritical on a critical hit and cleared by the next damage display that switches
    * its style to 3.
    */
   public boolean bonusFlag = false;
   private byte animSlot = 0;
   private byte exitFlag;
   
   // ==================== 精灵 ====================
   private void loadSprite(int index) {
      // Loads a sprite slot only if its image is still null. Slots 50..58 read file index-25 into
      // their own slot (for example 52 reads file 27) and return right away.
      if(GameData.spriteImages[index] == null) {
         if(index >= 50 && index <= 58) {
            byte[] data = this.loadBytes(GameData.spritePath + (index - 25) + ".data");
            // Reads are sequential from readOffset, so it must be reset first, and the three reads
            // must follow the file's order.
            this.readOffset = 0;
            GameData.spriteClips[index] = this.readShortMatrixVar(data);
            GameData.spriteFrames[index] = this.readShortCubeVar(data);
            GameData.spriteActions[index] = this.readShortCubeVar(data);
            GameData.spriteImages[index] = this.canvas.loadImage(GameData.spritePath + (index - 25) + ".png");
            return;
         }

         // Slots 59 and 59+1 each parse file 26 into their own arrays and then move a later group
         // of ten actions to the front: 59 takes actions 10..19 and 60 takes 20..29. After this
         // block the image is set and the index is outside 25..49, so the steps below do nothing
         // for these slots.
         if((index == 59 || index == 60) && GameData.spriteImages[index] == null) {
            byte[] data = this.loadBytes(GameData.spritePath + 26 + ".data");
            this.readOffset = 0;
            GameData.spriteClips[index] = this.readShortMatrixVar(data);
            GameData.spriteFrames[index] = this.readShortCubeVar(data);
            GameData.spriteActions[index] = this.readShortCubeVar(data);
            GameData.spriteImages[index] = this.canvas.loadImage(GameData.spritePath + 26 + ".png");

            // 59、60 共用 26 号资源，各取其后的一组动作
            for(int action = 0; action < 10; ++action) {
               GameData.spriteActions[index][action] = GameData.spriteActions[index][action + (index - 59 + 1) * 10];
            }
         }

         int original = index;
         // Slots 25..49 borrow the base file of slot index-25; for example 30 uses file and slot
         // 5.
         if(index >= 25 && index <= 49) {
            index -= 25;
         }

         if(GameData.spriteImages[index] == null) {
            byte[] data = this.loadBytes(GameData.spritePath + index + ".data");
            this.readOffset = 0;
            GameData.spriteClips[index] = this.readShortMatrixVar(data);
            GameData.spriteFrames[index] = this.readShortCubeVar(data);
            GameData.spriteActions[index] = this.readShortCubeVar(data);
            GameData.spriteImages[index] = this.canvas.loadImage(GameData.spritePath + index + ".png");
         }

         // 25~49 复用 0~24 的图片，动作取第二组
         if(original >= 25 && original <= 49 && GameData.spriteImages[original] == null) {
            GameData.spriteImages[original] = GameData.spriteImages[index];
            GameData.spriteClips[original] = GameData.spriteClips[index];
            GameData.spriteFrames[original] = GameData.spriteFrames[index];
            GameData.spriteActions[original] = new short[10][][];

            for(int action = 0; action < 10; ++action) {
               GameData.spriteActions[original][action] = GameData.spriteActions[index][action + 10];
            }
         }
      }

   }

   /**
    * Loads effect slot index from effectPath, caching it in the effect arrays until unloadEffect
    * clears it.
    */
   public final void loadEffectSprite(int index) {
      if(GameData.effectImages[index] == null) {
         byte[] data = this.loadBytes(GameData.effectPath + index + ".data");
         this.readOffset = 0;
         GameData.effectClips[index] = this.readShortMatrixVar(data);
         GameData.effectFrames[index] = this.readShortCubeVar(data);
         GameData.effectActions[index] = this.readShortCubeVar(data);
         GameData.effectImages[index] = this.canvas.loadImage(GameData.effectPath + index + ".png");
      }

   }

   /**
    * Reads sprite file index-80 but stores it in the effect arrays under index; for example 85
    * reads sprite file 5 into effect slot 85.
    */
   public final void loadEnemySprite(int index) {
      if(GameData.effectImages[index] == null) {
         byte[] data = this.loadBytes(GameData.spritePath + (index - 80) + ".data");
         this.readOffset = 0;
         GameData.effectClips[index] = this.readShortMatrixVar(data);
         GameData.effectFrames[index] = this.readShortCubeVar(data);
         GameData.effectActions[index] = this.readShortCubeVar(data);
         GameData.effectImages[index] = this.canvas.loadImage(GameData.spritePath + (index - 80) + ".png");
      }

   }

   /**
    * Clears all four arrays of a sprite slot; a slot whose image is already null is left
    * unchanged.
    */
   public static void unloadSprite(int index) {
      if(GameData.spriteImages[index] != null) {

         GameData.spriteImages[index] = null;
         GameData.spriteClips[index] = (short[][])null;
         GameData.spriteFrames[index] = (short[][][])null;
         GameData.spriteActions[index] = (short[][][])null;
      }

   }

   private static void unloadEffect(int index) {
      if(GameData.effectImages[index] != null) {

         GameData.effectClips[index] = (short[][])null;
         GameData.effectFrames[index] = (short[][][])null;
         GameData.effectActions[index] = (short[][][])null;
         GameData.effectImages[index] = null;
      }

   }

   /**
    * Unloads effect slots 0..9, 15..52 and 54..126. Slots 10..14 and 53 stay loaded.
    */
   public final void unloadAll() {
      for(int index = 0; index < 10; ++index) {
         unloadEffect(index);
      }

      for(int index = 15; index < 53; ++index) {
         unloadEffect(index);
      }

      for(int index = 54; index < 127; ++index) {
         unloadEffect(index);
      }

   }

   
   public final void drawSprite(int sprite, int transform, int x, int y, int frame) {
	      // The slot's image, clips and frames go to the inherited drawing routine; frame selects
	      // which frame of that slot to draw.
	      drawSprite(this.graphics, GameData.spriteImages[sprite], GameData.spriteClips[sprite], GameData.spriteFrames[sprite], frame, x, y, transform);
	   }

	   /**
	    * The background and sprite are drawn into player's offscreen image only when dirty2 is
	    * positive; every call blits the cached image. Callers must set dirty2 to get a new
	    * picture.
	    */
	   private void drawSpriteBuffered(int sprite, int transform, int x, int y, int frame) {
	      if(this.dirty2 > 0) {
	         this.dirty2 = 0;
	 
	         this.player.graphics.setClip(0, 0, 240, 320);
	         this.player.graphics.setColor(3352094);
	         this.player.graphics.fillRect(0, 0, 240, 320);
	         this.player.graphics.setColor(2298115);
	         this.player.graphics.fillRect(11, 133, 215, 157);
	         this.drawSprite(this.player.graphics, GameData.spriteImages[sprite], GameData.spriteClips[sprite], GameData.spriteFrames[sprite], frame, x, y, transform);
	      }

	      this.graphics.drawImage(this.player.screenImage, 0, 0, 20);
	   }
   
   /**
    * Loads each spriteTable sprite, then the sprites of allies whose lockFlag is 1, then unit
    * resources 80, 81, 82 and 84 and the battle background.
    */
   private void loadSprites() {
      for(int i = 0; i < this.spriteTable.length; ++i) {
         this.loadSprite(this.spriteTable[i][0]);
      }

      for(int i = 0; i < this.allies.length; ++i) {
         if(this.allies[i] != null && this.allies[i].lockFlag == 1) {
            this.loadSprite(this.allies[i].spriteIndex);
         }
      }

      this.loadUnitResources(80);
      this.loadUnitResources(81);
      this.loadUnitResources(82);
      this.loadUnitResources(84);
      this.loadBattleBackground();
   }

   private void drawUnitSprite(int sprite, int x, int y, int transform) {
      if(this.lastKey2 != sprite) {
         this.lastKey2 = (byte)sprite;
      }

      // Drawing is confined to a 40x40 cell at (x, y); resetClip afterwards stops the clip from
      // affecting later drawing.
      this.graphics.setClip(x, y, 40, 40);
      // Sprites 67..69 draw from resources 85..87 with frame 0, and the x offset flips with
      // mirroring. For sprite 68 with offset dx: transform 1 gives x+dx+40, any other transform
      // gives x-dx.
      if(sprite >= 67 && sprite <= 69) {
         int resource = sprite - 67 + 85;
         this.loadUnitResources(resource);
         this.drawSprite(resource, transform, x + (transform == 1?1:-1) * GameData.spriteOffsets[sprite][0] + (transform == 1?1:0) * 40, y - GameData.spriteOffsets[sprite][1], 0);
      } else {
         this.loadSprite(sprite);
         // Other sprites use the first frame of action 0 from their loaded action table.
         this.drawSprite(sprite, transform, x + GameData.spriteOffsets[sprite][0] + 40, y - GameData.spriteOffsets[sprite][1], GameData.spriteActions[sprite][0][0][0]);
      }

      this.resetClip();
   }
   
   // ==================== 初始化效果 ====================
   private void initEffects() {
      // Resource 97 must be loaded before the timelines are initialised on it.
      this.loadUnitResources(97);

      for(int i = 0; i < 7; ++i) {
         this.buffs[i] = new Timeline();
         this.buffs[i].init(97, i, 0, 0, 0);
      }

      this.loadNumberImages();
    
   }

// === checkHotspot ===
private void checkHotspot(int x, int y) {
    // Looks up (x, y) among the fusionTable2 hotspots; with no match the selection becomes 0. Each
    // call goes through setSelection, so the cursor animation restarts.
    int i;
    for (i = 0; i < this.fusionTable2.length; ++i) {
        if (x == this.fusionTable2[i][0] && y == this.fusionTable2[i][1]) {
            if (i < 5) {
                this.setSelection(1);
            } else {
                this.setSelection(2);
            }
            return;
        }
    }

    this.setSelection(0);
}

// === updateAction ===
private void updateAction() {
    // rotateFusionPath runs on every call, before any key is handled.
    this.rotateFusionPath();

    // On confirm, acts on the active unit's chosen command. A blocked command shows its message
    // and returns without moving to the next unit.
    if (this.isBackKey()) {
        switch (this.activeUnit2.actionCounter) {
            case 0:
                if (!this.canUse[this.activeUnit2.actionCounter]) {
                    this.showMessage2("被物封，不能物理攻击");
                    return;
                }

                this.performAttack();
                break;
            case 1:
                if (!this.canUse[this.activeUnit2.actionCounter]) {
                    this.showMessage2("被封魔，不能魔法攻击");
                    return;
                }

                this.phase = 1;
                break;
            case 2:
                this.phase = 2;
                break;
            case 3:
                // Stores the unit's slot in potential and moves on to the next unit.
                this.activeUnit2.potential = (short)this.activeUnit2.slot;
                this.selectNextUnit(1);
                break;
            case 4:
                if (!this.canUse[this.activeUnit2.actionCounter]) {
                    this.showTextMessage("不能逃跑", 0);
                    return;
                }

                // Escape succeeds when the 60 percent roll passes, which applies a -15 penalty and
                // ends the turn. On failure the turn passes to the next unit and fuseMode records
                // the resulting activeIndex.
                if (rollPercent(60)) {
                    this.applyEscapePenalty(-15);
                    this.endBattleTurn();
                } else {
                    this.showTextMessage("逃跑失败", 0);
                    this.selectNextUnit(1);
                    this.fuseMode = this.activeIndex;
                }
                break;
            case 5:
                this.flag = 1;
                break;
            case 6:
                this.resetState();
                this.loadShop(2);
                this.returnFlag = 1;
        }
    } else if (this.lastKey == -7) {
        this.selectNextUnit(-1);
        if (this.activeUnit2.actionCounter == 2 && this.activeUnit2.targetIndex != -1) {
            this.addItemToBag(this.activeUnit2.targetIndex, 1);
            this.activeUnit2.targetIndex = -1;
        }
    } else if (this.lastKey == 48) {
        this.flag = 1;
    }

}
   
   private void updateMenuCursor() {
      // helpPage 0 starts both animations: one on the previous pick's column-0 action and one on
      // the new pick's column-1 action. For example, prevPick 0 and itemIndex 2 give actions 0 and
      // 7.
      switch(this.helpPage) {
      case 0:
         this.animations[0].init(81, this.layout[this.prevPick][0], 0, this.baseX, this.baseY);
         this.animations[1].init(81, this.layout[this.itemIndex][1], 0, this.baseX, this.baseY);
         this.animations[0].phase = 1;
         this.animations[1].phase = 1;
         this.helpPage = 1;
         this.frameCount = 0;
         break;
      case 1:
         // After more than three frames, once the second animation has finished, the first
         // switches to the column-2 action (8 in the example above) and the second is set to phase
         // -1. helpPage 2 then does nothing more.
         if(this.frameCount > 3 && this.animations[1].isRemainingAtMost(0)) {
            this.animations[0].init(81, this.layout[this.itemIndex][2], 0, this.baseX, this.baseY);
            this.animations[0].phase = 1;
            this.animations[1].phase = -1;
            this.helpPage = 2;
            this.frameCount = 0;
         }
      }

      ++this.frameCount;
   }

   /**
    * Restarts the cursor animation from helpPage 0 and keeps the old pick so the outgoing
    * animation can play.
    */
   private void setSelection(int selection) {
      this.helpPage = 0;
      this.frameCount = 0;
      this.prevPick = this.itemIndex;
      this.itemIndex = (byte)selection;
   }

   private void startScroll() {
      // drawStatus then slides scroll to 0 by steps of 10 and sets aboutPage back to 0 on arrival.
      this.aboutPage = 1;
   }

   private void drawStatus() {
      if(this.aboutPage == 1) {
         // Once scroll reaches 0, aboutPage goes back to 0 so the slide runs only once. With
         // aboutPage -1 the panel slides toward scrollDefault and stays in that state.
         this.scroll = (short)approach(this.scroll, 0, 10);
         this.resetTranslate();
         this.graphics.translate(0, this.scroll);
         if(this.scroll == 0) {
            this.aboutPage = 0;
         }
      } else if(this.aboutPage == -1) {
         this.scroll = (short)approach(this.scroll, this.scrollDefault, 10);
         this.resetTranslate();
         this.graphics.translate(0, this.scroll);
      }

      this.resetClip();
      // The top half draws frame 2 nine pixels to the right, and the bottom half draws it at the
      // base position.
      this.graphics.setClip(0, 0, 240, 160);
      this.drawSprite(81, 0, this.baseX + 9, this.baseY, 2);
      this.graphics.setClip(0, 160, 240, 160);
      this.drawSprite(81, 0, this.baseX, this.baseY, 2);
      this.drawUnitSprite(this.activeUnit2.spriteIndex, 130, 278, 0);
      // Mode 0 uses a fixed colour; other modes take their colour from elementColors indexed by
      // stats[13].
      if(this.activeUnit2.mode == 0) {
         this.graphics.setColor(16777157);
      } else {
         this.graphics.setColor(elementColors[this.activeUnit2.stats[13]]);
      }

      this.drawText(this.graphics, this.activeUnit2.roleName, 205, 278, 17);
      this.drawText(this.graphics, new StringBuffer().append(getMonsterName(this.activeUnit2)).append(" ").append(this.activeUnit2.stats[17]).append(" 级").toString(), 205, 298, 17);
      // Each bar is drawn under a clip whose bottom edge rises in proportion to value over
      // maximum. For example, baseY 160 with 50 of 100 gives 160+147-13 = 294. Above half the bar
      // is always clipped this way; at or below half the clip is set only on two of every four
      // ticks, and on the other ticks the clip left by earlier drawing applies.
      if(this.activeUnit2.stats[10] > this.activeUnit2.stats[11] >> 1) {
         this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.activeUnit2.stats[10] * 27 / this.activeUnit2.stats[11]);
      } else if(this.tickCounter % 4 < 2) {
         this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.activeUnit2.stats[10] * 27 / this.activeUnit2.stats[11]);
      }

      this.drawSprite(81, 0, this.baseX, this.baseY, 40);
      // The second bar uses stats[8] over stats[9] in the same way, without blinking.
      this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.activeUnit2.stats[8] * 27 / this.activeUnit2.stats[9]);
      this.drawSprite(81, 0, this.baseX, this.baseY, 39);
      this.resetClip();
      this.drawNumber(67, 284, 4);
      this.drawNumber(67, 298, 5);
      this.drawNumber(this.activeUnit2.stats[10], 67, 284, 1, 4);
      this.drawNumber(this.activeUnit2.stats[11], 102, 284, 1, 4);
      this.drawNumber(this.activeUnit2.stats[8], 67, 298, 1, 5);
      this.drawNumber(this.activeUnit2.stats[9], 102, 298, 1, 5);
      this.drawSelectedItems();
   }

   private void resetSelection() {
      this.bonusPoints = -1;
      this.bonusGold = -1;
      this.bonusItems = -1;
      this.bonusSkills = -1;
   }

   private void clearHover() {
      this.bonusItems = -1;
      this.bonusSkills = -1;
   }

   private void drawHover(Hero unit) {
      // tickCounter%8>>2 alternates the polled buff slot between 0 (ticks 0..3) and 1 (ticks
      // 4..7).
      byte slot = (byte)(this.tickCounter % 8 >> 2);
      // A slot with a positive first entry is remembered. The remembered slot stays drawn while
      // the polled slot is empty, and clearHover resets it.
      if(unit.secondaryBuffs[slot][0] > 0) {
         this.bonusItems = slot;
      }

      if(this.bonusItems != -1) {
         this.drawBuffIcon(unit.secondaryBuffs[this.bonusItems][6], unit.secondaryBuffs[this.bonusItems][5], 140, 18);
      }

      if(unit.primaryBuffs[slot][0] > 0) {
         this.bonusSkills = slot;
      }

      if(this.bonusSkills != -1) {
         this.drawBuffIcon(unit.primaryBuffs[this.bonusSkills][6], unit.primaryBuffs[this.bonusSkills][5], 155, 18);
      }

   }

   private void drawSelectedItems() {
      // Same slot polling as drawHover, but for activeUnit2, drawn at fixed places in the status
      // panel and remembered in bonusPoints/bonusGold.
      byte slot = (byte)(this.tickCounter % 8 >> 2);
      if(this.activeUnit2.secondaryBuffs[slot][0] > 0) {
         this.bonusPoints = slot;
      }

      if(this.bonusPoints != -1) {
         this.drawBuffIcon(this.activeUnit2.secondaryBuffs[this.bonusPoints][6], this.activeUnit2.secondaryBuffs[this.bonusPoints][5], 110, 281);
      }

      if(this.activeUnit2.primaryBuffs[slot][0] > 0) {
         this.bonusGold = slot;
      }

      if(this.bonusGold != -1) {
         this.drawBuffIcon(this.activeUnit2.primaryBuffs[this.bonusGold][6], this.activeUnit2.primaryBuffs[this.bonusGold][5], 110, 299);
      }

   }

   /**
    * Keys -3/-4 set the horizontal highlight and -1/-2 the vertical one; the arrow drawers show it
    * and clear it.
    */
   private void handleScrollKeys() {
      if(this.lastKey == -3) {
         this.bonusDone = -1;
      } else if(this.lastKey == -4) {
         this.bonusDone = 1;
      } else if(this.lastKey == -1) {
         this.statusFlag = -1;
      } else if(this.lastKey == -2) {
         this.statusFlag = 1;
      }

   }

   private void drawItemList() {
      this.centerX = 120;
      this.centerY = 160;
      this.graphics.setColor(3352094);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.setColor(2298115);
      this.graphics.fillRect(11, 177, 217, 115);
      this.drawSprite(97, 0, this.centerX, this.centerY, 0);

      for(byte row = 0; row < 5; ++row) {
         this.drawListRow(12, 36 + row * 24, 214, 20);
      }

      this.resetClip();
      this.graphics.setColor(16777157);
      // cursorX picks the list: 0 for main quests, 1 for side quests. lastMode is shown as a
      // percentage on the right.
      this.drawText(this.graphics, GameData.questTypeNames[this.cursorX], 120, 5, 17);
      this.drawText(this.graphics, new StringBuffer().append(this.lastMode).append("%").toString(), 220, 5, 24);
      this.drawHorizArrows(120, 12, 102);
      String[][] entries = this.cursorX == 0?GameData.mainQuests:GameData.sideQuests;
      // Main quests show up to mainQuestProgress entries, clamped to the list length along with
      // cursorY. A progress of -1 from a fresh record gives a negative count, so no rows and no
      // description are drawn.
      int count = this.cursorX == 0?(int)GameData.mainQuestProgress:GameData.sideQuestStates.length;
      if(this.cursorX == 0 && count >= GameData.mainQuests.length) {
         count = GameData.mainQuests.length;
         if(this.cursorY >= GameData.mainQuests.length) {
            this.cursorY = (byte)(GameData.mainQuests.length - 1);
         }
      }

      String doneMark = "[完成]";
      int index = this.scrollOffset;
      int line = 0;

      // Draws at most five rows, starting at scrollOffset.
      while(this.scrollOffset >= 0 && index < count && index < this.scrollOffset + 5) {
         int rowY = this.centerY + 24 * line;
         if(index == this.cursorY) {
            this.drawSprite(97, 0, this.centerX, rowY, 1);
            this.graphics.setColor(16777157);
         } else {
            this.graphics.setColor(11771248);
         }

         if(this.cursorX == 0) {
            // Main quests before progress-1 count as done; for example, progress 3 marks entries 0
            // and 1, and entry 2 is current. Side quests are done when their state is 2.
            if(index < GameData.mainQuestProgress - 1) {
               this.drawText(this.graphics, doneMark, 20, 44 + 24 * line - 8, 20);
            }
         } else if(GameData.sideQuestStates[index] == 2) {
            this.drawText(this.graphics, doneMark, 20, 44 + 24 * line - 8, 20);
         }

         this.drawText(this.graphics, entries[index][0], this.centerX, 44 + 24 * line - 8, 17);
         ++index;
         ++line;
      }

      this.drawArrows(120, 95, 58, this.cursorY > 0, this.cursorY < count - 1);
      if(count > 0) {
         // Text is laid out again only when dirty is 1, which updateInput sets on cursor and type
         // changes.
         if(this.dirty == 1) {
            this.layoutText(entries[this.cursorY][1], 210, 0);
         }

         this.drawScrollingText(117, 15, 180, 5);
      }

      this.drawLeftSide();
      this.drawRightSide();
      this.drawBottomLine("按2,8键选择任务，按4,6键更换任务类型");
   }

   private void reloadItems() {
      this.loadItemState();
   }

   /**
    * Compacts the side quest table to entries whose flag is positive, keeping their order. For
    * example, flags {0,1,2} give entries {table[1], table[2]} and states {1,2}. sideQuests keeps
    * the full length with trailing nulls, while sideQuestStates is trimmed to count, so callers
    * use its length as the count.
    */
   private static void buildItemList() {
      int total;
      String[][] entries = new String[total = GameData.sideQuestTable.length][2];
      byte[] states = new byte[total];
      int count = 0;

      for(int i = 0; i < total; ++i) {
         if(GameData.sideQuestFlags[i] > 0) {
            entries[count] = GameData.sideQuestTable[i];
            states[count] = GameData.sideQuestFlags[i];
            ++count;
         }
      }

      GameData.sideQuests = entries;
      GameData.sideQuestStates = new byte[count];
      System.arraycopy(states, 0, GameData.sideQuestStates, 0, count);
   }

   private void loadItemState() {
      byte[] record;
      // Record 9 is read with mode 1. A first byte of -1 means nothing is stored, so flags start
      // at zero and progress at -1. Otherwise byte 0 is the progress and the remaining bytes are
      // the flags, the same layout saveItemState writes.
      if((record = this.accessRecordStore(9, (byte[])null, 1))[0] == -1) {
         GameData.sideQuestFlags = new byte[GameData.sideQuestTable.length];
         GameData.mainQuestProgress = -1;
      } else {
         GameData.sideQuestFlags = new byte[record.length - 1];
         System.arraycopy(record, 1, GameData.sideQuestFlags, 0, record.length - 1);
         GameData.mainQuestProgress = record[0];
      }

   }

   public final void saveItemState() {
      byte[] record;
      (record = new byte[GameData.sideQuestFlags.length + 1])[0] = GameData.mainQuestProgress;
      System.arraycopy(GameData.sideQuestFlags, 0, record, 1, record.length - 1);
      this.accessRecordStore(9, record, 2);
   }

   private void updateInput() {
      this.clearKeyFlags();
      if(!this.isBackKey()) {
         // Key -7 leaves: resetMapData when savedStage is -10, otherwise exitShop.
         if(this.lastKey == -7) {
            if(this.savedStage == -10) {
               this.resetMapData();
            } else {
               this.exitShop();
            }
         } else if(this.lastKey != 49 && this.lastKey != 51) {
            this.dirty = 1;
            int count = this.cursorX == 0?(int)GameData.mainQuestProgress:GameData.sideQuestStates.length;
            // Keys -3/-4 toggle the list type with cursorX^1. Any other key moves the cursor
            // within count, five rows per page.
            if(this.lastKey != -3 && this.lastKey != -4) {
               this.adjustCursor(count, 5);
            } else {
               this.setMode(this.cursorX ^ 1);
            }
         } else if(this.lastKey == 51 && this.cursorX == 0) {
            this.setMode(1);
         } else if(this.lastKey == 49 && this.cursorX == 1) {
            this.setMode(0);
         } else {
            this.resetMapData();
         }
      }

      // Runs on every call, back key included, so arrow highlights follow every press.
      this.handleScrollKeys();
   }

   private void drawSkillList() {
      // The panel height is 22 per item plus 8; for example, four items give 96, filled from y 61
      // and closed by frame 3 at the bottom edge.
      int height = GameData.menuItems[this.cursorX].length * 22 + 3 + 5;
      this.graphics.setClip(0, 61, 240, height);
      this.graphics.setColor(3352094);
      this.graphics.fillRect(37, 61, 166, height);
      this.drawSprite(97, 0, 120, 61 + height, 3);
      this.resetClip();
      this.graphics.setColor(3352094);
      this.graphics.fillRect(36, 38, 167, 24);
      this.drawSprite(97, 0, 120, 160, 2);
      this.drawHorizArrows(120, 19, 83);
      this.graphics.setColor(65490);
      this.drawText(this.graphics, GameData.menuTitles[this.cursorX], 120, 40, 17);

      for(int i = 0; i < GameData.menuItems[this.cursorX].length; ++i) {
         int rowY = 75 + 22 * i;
         if(i == this.cursorY) {
            this.drawSprite(97, 0, 120, rowY, 5);
            this.graphics.setColor(16777157);
         } else {
            this.drawListRow(59, rowY - 8, 120, 16);
            this.graphics.setColor(11771248);
         }

         this.drawText(this.graphics, GameData.menuItems[this.cursorX][i], 120, rowY - 1 - 8, 17);
      }

      // The tab marker moves 36 pixels per menu index.
      this.drawCell(1, 35 + this.cursorX * 36, 8);
      this.drawLeftSide();
      this.drawRightSide();
   }

   /**
    * The left arrow is drawn mirrored (transform 1) at x-halfWidth-3 and the right arrow at
    * x+halfWidth+4. Frame 21 marks the pressed side and 20 the idle one.
    */
   private void drawHorizArrows(int x, int y, int halfWidth) {
      if(this.bonusDone < 0) {
         this.drawSprite(97, 1, x - halfWidth - 3, y, 21);
      } else {
         this.drawSprite(97, 1, x - halfWidth - 3, y, 20);
      }

      if(this.bonusDone > 0) {
         this.drawSprite(97, 0, x + halfWidth + 4, y, 21);
      } else {
         this.drawSprite(97, 0, x + halfWidth + 4, y, 20);
      }

      // Clearing bonusDone here makes the highlight last one frame per key press.
      this.bonusDone = 0;
   }

   /**
    * The up arrow uses frames 66/67 and the down arrow 64/65, with the pressed frame chosen from
    * the statusFlag sign.
    */
   private void drawVertArrows(int x, int y, int halfHeight) {
      if(this.statusFlag < 0) {
         this.drawSprite(97, 0, x, y - halfHeight - 3, 67);
      } else {
         this.drawSprite(97, 0, x, y - halfHeight - 3, 66);
      }

      if(this.statusFlag > 0) {
         this.drawSprite(97, 0, x, y + halfHeight + 4, 65);
      } else {
         this.drawSprite(97, 0, x, y + halfHeight + 4, 64);
      }

      this.statusFlag = 0;
   }

   /**
    * Each vertical arrow is drawn only when its flag is true; drawItemList passes whether the
    * cursor can still move that way.
    */
   private void drawArrows(int x, int y, int halfHeight, boolean showUp, boolean showDown) {
      if(showUp) {
         if(this.statusFlag < 0) {
            this.drawSprite(97, 0, x, y - halfHeight - 3, 67);
         } else {
            this.drawSprite(97, 0, x, y - halfHeight - 3, 66);
         }
      }

      if(showDown) {
         if(this.statusFlag > 0) {
            this.drawSprite(97, 0, x, y + halfHeight + 4, 65);
         } else {
            this.drawSprite(97, 0, x, y + halfHeight + 4, 64);
         }

         this.statusFlag = 0;
      }

   }

   /**
    * True when any enemy or ally is in state 11; enemies are checked first.
    */
   private boolean hasSpecialUnit() {
      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].state == 11) {
            return true;
         }
      }

      for(int i = 0; i < this.allies.length; ++i) {
         if(this.allies[i].state == 11) {
            return true;
         }
      }

      return false;
   }
   
   private void showDamage(Hero unit, int amount, int style) {
      // Zero is shown as 1. Callers pass -1 with styles 7 and 8 for hits that deal nothing.
      if(amount == 0) {
         amount = 1;
      }

      // The number appears 30 pixels above the unit, with an x jitter of nextRandom(3)-1.
      this.spawnParticle(amount, unit.posX + this.nextRandom(3) - 1, unit.posY - 30, 2, style, 0);
   }

   private int attackDamage(Hero attacker, Hero target, int style, int divisor) {
      // Buff 1 on the target, or a failed level gap check, shows a miss marker and returns 0
      // before any random roll.
      if(target.findBuff(1) != null) {
         this.showDamage(target, -1, 8);
         return 0;
      } else if(this.checkLevelGap(attacker, target)) {
         this.showDamage(target, -1, 7);
         return 0;
      } else {
         int damage = this.baseDamage(attacker, target);
         if(divisor > 1) {
            damage /= divisor;
         }

         damage = this.applyCritical(attacker, target, damage);
         if(this.bonusFlag) {
            style = 3;
            this.bonusFlag = false;
         }

         // A double hit happens with stats[27] equal to 1 and a 25 percent roll, or in mode 0 with
         // skill 26 castable and a 50 percent roll. Each of the two hits deals 70 percent (40
         // becomes 28 + 28 = 56), and this path skips reflection and buff 10 scaling.
         if(attacker.stats[27] == 1 && this.rollPercent(25) || attacker.mode == 0 && this.canCastSpell(attacker, 26) && this.rollPercent(50)) {
            this.showTextMessage("2连击", 1);
            int hit = damage * 7 / 10;
            this.showDamage(target, hit, style);
            this.showDamage(target, hit, style);
            return hit << 1;
         }

         this.showDamage(target, damage, style);

         short[] reflectBuff;
         // Buff 3 on the target takes its value as a percentage of the damage, at least 1, off the
         // attacker's bonusDef.
         if((reflectBuff = target.findBuff(3)) != null) {
            this.showTextMessage("反弹", 1);
            int reflected = Math.max(1, this.percentOf(damage, reflectBuff[5]));
            attacker.bonusDef -= reflected;
            this.showDamage(attacker, reflected, 4);
         }

         short[] attackerBuff;
         // Buff 10 on either side scales the returned damage by 100 plus its value. This happens
         // after the number is displayed, so the shown value excludes it.
         if((attackerBuff = attacker.findBuff(10)) != null) {
            damage = this.percentOf(damage, 100 + attackerBuff[5]);
         }

         short[] targetBuff;
         if((targetBuff = target.findBuff(10)) != null) {
            damage = this.percentOf(damage, 100 + targetBuff[5]);
         }

         return damage;
      }
   }

   private int baseDamage(Hero attacker, Hero target) {
      // Attack power is divided by the target's stats[5] plus that stat scaled by 100+bonuses[1];
      // integer division truncates. stats[31] is then added and the sum scaled by 100+bonuses[0],
      // plus nextRandom(3).
      int damage = attacker.getAttackPower() / (target.stats[5] + this.percentOf(target.stats[5], 100 + target.bonuses[1]));
      damage = this.percentOf(damage + attacker.stats[31], 100 + attacker.bonuses[0]);
      damage += this.nextRandom(3);
      return damage;
   }
   
   private int magicDamage(Hero attacker, Hero target, int style, int divisor) {
      // Buff 0 on the target blocks magic, the same way buff 1 blocks physical attacks.
      if(target.findBuff(0) != null) {
         this.showDamage(target, -1, 8);
         return 0;
      } else if(this.checkLevelGap(attacker, target)) {
         this.showDamage(target, -1, 7);
         return 0;
      } else {
         int damage = this.magicBase(attacker, target);
         if(divisor > 1) {
            damage /= divisor;
         }

         damage = this.applyCritical(attacker, target, damage);
         // Style 3 is used only for style 4 hits; with any other style a critical leaves bonusFlag
         // set for the next damage call that checks it.
         if(this.bonusFlag && style == 4) {
            style = 3;
            this.bonusFlag = false;
         }

         // The final value passes through scaleByTier with the skill's encounterRates entry and
         // the target's stats[16] before it is shown.
         damage = this.scaleByTier(GameData.encounterRates[attacker.getCurrentSkill()], target.stats[16], damage, 0);
         this.showDamage(target, damage, style);
         return damage;
      }
   }

   private int magicBase(Hero attacker, Hero target) {
      // The same shape as baseDamage, using defense power, the target's stats[7] with bonuses[3],
      // and the attacker's stats[33] with bonuses[2].
      int damage = attacker.getDefensePower() / (target.stats[7] + this.percentOf(target.stats[7], 100 + target.bonuses[3]));
      damage = this.percentOf(damage + attacker.stats[33], 100 + attacker.bonuses[2]);
      byte tier;
      // A level table tier from -4 to -2 cuts the damage to 70 percent before the random 0..2 is
      // added.
      if((tier = GameData.levelTable[attacker.getCurrentSkill()][attacker.getCurrentLevel()]) <= -2 && tier >= -4) {
         damage = damage * 7 / 10;
      }

      damage += this.nextRandom(3);
      return damage;
   }

   private boolean isCritical(Hero unit) {
      // The crit chance in percent is stats[12] plus stats[26] plus bonuses[4].
      return this.rollPercent(unit.stats[12] + unit.stats[26] + unit.bonuses[4]);
   }

   private int applyCritical(Hero attacker, Hero target, int damage) {
      if(this.isCritical(attacker)) {
         this.bonusFlag = true;
         // Multiplies by 1.5 and truncates; for example, 15 becomes 22.
         damage = damage * 3 / 2;
      }

      return damage;
   }
   
}
