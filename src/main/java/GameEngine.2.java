/*
 * Runs the shop, bag and sell screens and keeps the party's inventory and gold. The bag is
 * fusionTable, one page per item category; each slot entry holds item id, count and owning hero
 * index (or -1), and categoryOf routes every add, find and remove to its page. Entry points such
 * as enter, openSell, resetState, resetWithSort and openMenu set cursor fields and a state code.
 * The per-frame paint and input methods then draw and react according to state, cursorX/cursorY
 * and the animating flag. findItem and findEmptySlot return their hit through fuseSource and
 * fuseTarget, which addItemToBag and removeItem read straight after the call.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {
   public byte defaultStance = 2;
   /**
    * Item ids on sale in the open shop, taken from heightMap row shopId; itemCosts holds their
    * prices at the same indices.
    */
   public byte[] itemIds;
   private short[] itemCosts;
   public GameScreen2 canvas;
   public GameScreen player;
   public byte state = 1;
   public byte phase = 0;
   public byte savedStage;
   public byte idleState = 0;
   public int centerX;
   public int centerY;
   public short frameCounter;
   public byte flagD;
   /**
    * Party gold; addGold, addItem and hasGold read and change it, and both shop screens draw it.
    */
   public int counter = 0;
   public Hero[] characterLists;
   public byte maxPets;
   private byte backKey;
   public Hero currentMonster;
   public Hero[] catalogs;
   public String[] menuItems;
   /**
    * Bag pages by category; each slot is a byte entry with [0] item id, [1] count (0 or less means
    * empty) and [2] owning hero index into characterLists or -1. Entries on pages 1 and 2 carry
    * item data copied from spellTable after these header bytes.
    */
   public byte[][][] fusionTable;
   /**
    * Number of grid pages per bag tab, used as the page limit for cursor moves and in the page
    * indicator.
    */
   public byte[] fusionCost;
   /**
    * Index of the open quantity dialog, or -1 when none is open; the shop and sell screens draw
    * the dialog only when it is 0 or more.
    */
   public byte cursor = -1;
   /**
    * One stock list per shop id, read by loadShop.
    */
   private byte[][] heightMap;
   private String[] pageTitles;
   /**
    * Percentage shown for the page opened by openMenu, worked out in setMode.
    */
   public byte lastMode;
   public String messageText;
   private Image backgroundImage2;
   /**
    * False while the player picks a tab in the bag screens, true while moving over the item grid;
    * handleConfirm switches between the two.
    */
   private boolean animating = false;
   public short gridOriginX;
   public short gridOriginY;
   public short cellWidth;
   public short cellHeight;
   public short panelW;
   /**
    * findItem and findEmptySlot report their hit here: fuseSource is the bag page, fuseTarget the
    * slot, or -1 when nothing was found.
    */
   public byte fuseSource;
   public byte fuseTarget;
   public byte quantity = 0;
   public StringBuffer infoBuffer;
   public int[][] pathTable;
   /**
    * Slots offered by buildCandidates, with -1 first for choosing nothing.
    */
   private byte[] candidateIndices = new byte[]{-1};
   public final String[][] attrNamePairs = new String[][]{{"物攻", "魔攻"}, {"物防", "生命"}, {"魔防", "魔法"}, {"生命", "魔法"}};
   public boolean battleWon = false;
   public Image backgroundImage = null;
   public byte pendingFlag;
   public String itemDescription;
   public byte titleTimer;
   public Image frameImage = null;
   public byte pendingAction = -1;
   public byte battleRound;
   public byte side;
   public byte lastSelection = -1;
   public byte fuseMode;
   public boolean[] canUse;
   public byte attackCount;
   public byte confirmFlag = 0;
   public SpecialTimeline[] effectSprites;
   public Hero activeUnit;
   private Timeline[] animations;
   /**
    * Animation timelines; entry 0 drives the blinking cursor frame in drawCell.
    */
   private Timeline[] buffs = new Timeline[7];
   /**
    * Confirmation step of the sell screen's first tab: 1 while the prompt for item 24 is shown, 0
    * otherwise.
    */
   private byte countdown;

   /**
    * Opens a shop: the buy/sell/leave menu starts on its first entry, and loadShop fills the stock
    * and greeting for shopId.
    */
   public final void enter(int shopId) {
      this.menuItems = new String[]{"买入", "卖出", "离开"};
      this.cursor = 0;
      this.loadShop(shopId);
   }

   private void loadShop(int shopId) {
      // Shops 0 and 1 share the first background image; every other id uses the second.
      this.backgroundImage2 = this.canvas.loadImage(new StringBuffer().append("/data/ui/shop").append(shopId <= 1 ? 1 : 2).append(".png").toString());
      // There are four greetings, so shopId must lie from 0 to 3; the same id indexes pageTitles
      // and heightMap.
      String[] greetings = new String[]{"我的武器是神兵阁直销的,绝对便宜。", "穿好衣服，人帅了挨打也不痛了。", "有病治病，没病也能保平安啊。", "哎，大哥~大哥，别走！来挑挑啊。"};
      this.canvas.textLines = GameScreen2.wrapText(greetings[shopId], 150);
      this.messageText = this.pageTitles[shopId];
      this.player.selectedItem = (byte)shopId;
      this.itemIds = this.heightMap[shopId];
      this.itemCosts = new short[this.itemIds.length];

      // Prices are looked up once on entry, so paint can multiply them by the chosen quantity each
      // frame.
      for(byte slot = 0; slot < this.itemCosts.length; ++slot) {
         this.itemCosts[slot] = priceOf(this.itemIds[slot]);
      }

   }

   /**
    * Opens the bag view in state 18 on the first slot and page, with no dialog open and the
    * confirm step cleared.
    */
   public final void resetState() {
      this.cursor = -1;
      this.dirty = 1;
      this.state = 18;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.countdown = 0;
   }

   /**
    * Like resetState, but sorts the bag first so owners' slot numbers are fresh, and enters state
    * 19, which handleConfirm handles.
    */
   public final void resetWithSort() {
      this.cursor = -1;
      this.dirty = 1;
      this.sortInventory();
      this.state = 19;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.countdown = 0;
   }

   /**
    * Main menu input: cursorX picks the column and cursorY the row. When isBackKey is true the
    * chosen entry runs; key -7 drops menuItems and leaves through exitBattleScene; any other key
    * moves within LevelData.battleNames columns and the current column's npcNames rows. Scroll
    * keys are handled after every branch.
    */
   private void processInput() {
      if(this.isBackKey()) {
         this.clearKeyFlags();
         switch(this.cursorX) {
         case 0:
            switch(this.cursorY) {
            case 0:
               this.loadRegion(true);
               break;
            case 1:
               this.openMenu(0);
               break;
            case 2:
               this.canvas.showSettings(true);
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(this.cursorY) {
            case 0:
               this.openSell();
               break;
            default:
               break;
            }
            break;
         case 2:
            this.openPage((byte)35);
            break;
         case 3:
            switch(this.cursorY) {
            case 0:
               // With backKey at 0, the first three entries of this column only show a message and
               // return before handleScrollKeys.
               if(this.backKey == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.openPage((byte)45);
               break;
            case 1:
               if(this.backKey == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.openMonsterMenu();
               break;
            case 2:
               if(this.backKey == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.initNewGame();
               break;
            case 3:
               this.openFusionMenu();
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(this.cursorY) {
            case 0:
               // Both exits set state -10 with savedStage 99 and differ only in the sign of
               // player.state.
               this.player.state = 16;
               this.state = -10;
               this.savedStage = 99;
               break;
            case 1:
               this.canvas.openHelp();
               break;
            case 2:
               this.player.state = -16;
               this.state = -10;
               this.savedStage = 99;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } else if(this.lastKey == -7) {
         this.clearKeyFlags();
         this.menuItems = null;
         this.exitBattleScene();
      } else {
         this.handleKey(LevelData.battleNames.length, LevelData.npcNames[this.cursorX].length, 17, 1, 0);
      }

      this.handleScrollKeys();
   }

   /**
    * Stores the cursor and the current state in savedStage so the menu can return, then enters
    * state 101 with a reset frame counter.
    */
   public final void openMenu(int mode) {
      this.saveCursor();
      this.savedStage = this.state;
      this.state = 101;
      this.dirty = 1;
      this.frameCounter = 0;
      this.setMode(mode);
   }

   private void setMode(int mode) {
      // Menu texts load once from data section 10 and stay cached in LevelData; parsing starts at
      // readOffset 2.
      if(LevelData.menuTexts == null) {
         byte[] data = this.loadDataSection(10);
         this.readOffset = 2;
         LevelData.menuTexts = this.readStringMatrix(data);
      }

      if(mode == 1) {
         this.buildItemList();
      }

      this.dirty = 1;
      this.cursorX = (byte)mode;
      // Mode 0 opens on the page before selectedIndex, clamped to the last page, and scrolls
      // there; other modes start at the top.
      if(this.cursorX == 0) {
         this.scrollOffset = this.cursorY = (byte)Math.min(LevelData.selectedIndex - 1, LevelData.menuTexts.length - 1);
      } else {
         this.cursorY = 0;
         this.scrollOffset = 0;
      }

      // Completion percentage shown for the selected page
      if(mode == 0) {
         // Pages before the selected one as a share of all pages: selectedIndex 6 with 20 pages
         // gives 5 * 100 / 20 = 25.
         this.lastMode = (byte)(Math.max(0, LevelData.selectedIndex - 1) * 100 / LevelData.menuTexts.length);
      } else {
         this.lastMode = 0;

         // Other modes count state flags equal to 2 against hintTexts.length - 2; for example, 3
         // such flags with 12 hint texts give 300 / 10 = 30.
         for(int flag = 0; flag < LevelData.stateFlags.length; ++flag) {
            if(LevelData.stateFlags[flag] == 2) {
               ++this.lastMode;
            }
         }

         this.lastMode = (byte)(this.lastMode * 100 / (LevelData.hintTexts.length - 2));
      }

   }

   /**
    * Leaves the shop for state 99, dropping loaded images and the map cache and placing the main
    * menu cursor on column 4, row 0.
    */
   public final void closeShop() {
      this.player.loadingImage = null;
      this.pendingFlag = 0;
      this.canvas.clearCache();
      this.idleState = 0;
      this.phase = 0;
      this.state = 99;
      this.cursorX = 4;
      this.cursorY = 0;
      this.clearMapCache();
      this.canvas.refresh();
      this.cursor = -1;
   }

   /**
    * Returns from the sell screen to state 99. restoreCursor brings back the position that
    * openSell stored with saveCursor; then records and slots are rebuilt and dialog texts dropped.
    */
   public final void exitShop() {
      this.phase = 0;
      this.cursor = -1;
      this.clearMapCache();
      this.state = 99;
      this.restoreCursor();
      this.initRecords();
      this.initSlots();
      LevelData.dialogTexts = (String[][])null;
   }

   private void paint() {
      GameScreen2.fillScreen(3352094);
      this.centerY = 160;
      this.centerX = 120;
      this.graphics.setColor(2298115);
      this.graphics.fillRect(15, 230, 208, 64);
      this.drawSprite(97, 0, this.centerX, this.centerY, 63);
      this.drawSprite(97, 0, this.centerX, this.centerY, 36);
      this.graphics.setColor(16777157);
      this.drawText(this.graphics, this.messageText, 120, 59, 17);
      if(this.backgroundImage2 != null) {
         this.graphics.drawImage(this.backgroundImage2, 18, 11, 20);
      }

      int line;
      if(this.canvas.textLines != null) {
         for(line = 0; line < this.canvas.textLines.length; ++line) {
            this.drawShadowText(1, this.canvas.textLines[line].toString(), 70, 12 + line * 20, 20);
         }
      }

      line = 0;
      this.gridOriginX = 35;
      this.gridOriginY = 89;
      this.cellWidth = 45;
      this.cellHeight = 39;

      // Cells run left to right with rows cells per line. With rows at 4, slot 5 sits at x = 1 *
      // 45 + 35 = 80 and y = 1 * 39 + 89 = 128. Cells past the stock are drawn empty.
      for(byte slot = 0; slot < this.cellCount; ++slot) {
         int x = slot % this.rows * this.cellWidth + this.gridOriginX;
         int y = slot / this.rows * this.cellHeight + this.gridOriginY;
         this.drawSprite(97, 0, x, y, 10);
         if(slot < this.itemIds.length) {
            this.drawItemIcon(this.itemIds[slot], x + 3, y + 3);
         }

         if(slot == this.cursorY) {
            this.drawCell(0, x, y);
         }
      }

      // The cost is quantity times itemCosts[cursorY], so 3 of an item priced 40 shows 120;
      // cursorY must be inside the stock while the dialog is open.
      if(this.cursor >= 0) {
         this.drawSprite(97, 0, this.centerX, this.centerY + 31, 37);
         this.graphics.setColor(4075045);
         this.graphics.fillRect(66, 97, 105, 77);
         this.drawSprite(97, 0, this.centerX, this.centerY - 20, 11);
         this.graphics.setColor(16777215);
         this.drawText(this.graphics, String.valueOf(this.quantity), 120, 116, 17);
         this.drawText(this.graphics, new StringBuffer().append("花费：").append(this.quantity * this.itemCosts[this.cursorY]).toString(), 120, 151, 17);
      }

      this.drawText(this.graphics, String.valueOf(this.counter), 37, 203, 20);
      if(this.cursorY < this.itemIds.length) {
         // The description is laid out again only when dirty is 1; otherwise the earlier layout
         // keeps scrolling.
         if(this.dirty == 1) {
            StringBuffer text;
            (text = new StringBuffer()).append(itemName(this.itemIds[this.cursorY]));
            text.append(":<回>");
            text.append(itemDescription(this.itemIds[this.cursorY]));
            this.layoutText(text.toString(), 202, 0);
         }

         this.drawScrollingText(64, 19, 232, 3);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   /**
    * Advances timeline buffs[index] one tick and draws its current frame at x, y, taken from
    * LevelData.mapAnims by group, section and step.
    */
   private void drawCell(int index, int x, int y) {
      this.buffs[index].tick();
      this.drawSprite(this.buffs[index].groupIndex, 0, x, y, LevelData.mapAnims[this.buffs[index].groupIndex][this.buffs[index].sectionIndex][this.buffs[index].stepIndex][0]);
   }

   /**
    * Returns the count of the first slot on the item's page holding itemId, or 0 when no slot
    * does.
    */
   private byte getCount(int itemId) {
      byte category = categoryOf(itemId);

      for(int slot = 0; slot < this.fusionTable[category].length; ++slot) {
         if(this.fusionTable[category][slot][0] == itemId) {
            return this.fusionTable[category][slot][1];
         }
      }

      return 0;
   }

   /**
    * Bag page of an item: its itemCounts value, except that all values above 10 map to page 2.
    */
   private static byte categoryOf(int itemId) {
      return LevelData.itemCounts[itemId] > 10?2:LevelData.itemCounts[itemId];
   }

   /**
    * Equipment slot of an item: 0 for itemCounts 1, the value minus 10 for values above 10 (so 12
    * gives 2), and -1 otherwise.
    */
   private static byte slotIndexOf(int itemId) {
      if(LevelData.itemCounts[itemId] == 1) {
         return 0;
      } else {
         return (byte)(LevelData.itemCounts[itemId] > 10?LevelData.itemCounts[itemId] - 10:-1);
      }
   }

   // Sorts each bag page: empty slots last, the rest by element value, highest first
   private void sortInventory() {
      for(byte page = 0; page < this.fusionTable.length; ++page) {
         for(byte last = (byte)(this.fusionTable[page].length - 1); last >= 0; --last) {
            for(byte slot = 0; slot < last; ++slot) {
               // An empty entry is always swapped toward the end; two filled entries swap when the
               // later one has the higher elementTable value. Each outer pass settles the entry at
               // last.
               if(this.fusionTable[page][slot][1] <= 0) {
                  byte[] entry = this.fusionTable[page][slot];
                  this.fusionTable[page][slot] = this.fusionTable[page][slot + 1];
                  this.fusionTable[page][slot + 1] = entry;
               } else if(this.fusionTable[page][slot + 1][1] > 0 && LevelData.elementTable[this.fusionTable[page][slot + 1][0]] > LevelData.elementTable[this.fusionTable[page][slot][0]]) {
                  byte[] entry = this.fusionTable[page][slot];
                  this.fusionTable[page][slot] = this.fusionTable[page][slot + 1];
                  this.fusionTable[page][slot + 1] = entry;
               }
            }
         }
      }

      // Sorting moves entries, so owners' stored slot numbers must be refreshed right away.
      this.updateSlotIndex();
   }

   // Stores each equipped item's bag slot in its owner's stats
   private void updateSlotIndex() {
      int slotCount = 0;
      for(byte page = 1; page <= 2; ++page) {
         for(byte slot = (byte)(this.fusionTable[page].length - 1); slot >= 0; --slot) {
            if(this.fusionTable[page][slot][1] > 0 && this.fusionTable[page][slot][2] != -1) {
               // The stat index is 18 plus the equipment slot, so an item with itemCounts 12 owned
               // by hero 1 stores its bag slot in characterLists[1].stats[20].
               int statIndex = 18 + slotIndexOf(this.fusionTable[page][slot][0]);
               this.characterLists[this.fusionTable[page][slot][2]].stats[statIndex] = (short)slot;
            }
         }
      }

   }

   /**
    * Clears all four skill slots of hero to -1 through setSkillSlot.
    */
   private void fillSlots(Hero hero) {
      for(byte slot = 0; slot < 4; ++slot) {
         setSkillSlot(hero, slot, (byte)-1);
      }

   }

   // Collects unequipped bag slots fitting the given equipment slot; entry 0 stands for none
   private void buildCandidates(int equipSlot, int kind) {
      byte[] slots = new byte[this.fusionTable[1].length];
      byte[] ids = new byte[this.fusionTable[1].length];
      byte found = 0;
      Object unusedEntry = null;

      byte slot;
      // Hits from pages 1 and 2 are gathered into one list, each page scanned from its last slot
      // down.
      for(slot = (byte)(this.fusionTable[1].length - 1); slot >= 0; --slot) {
         byte[] entry;
         // Page 1 entries must be filled, unowned and fit equipSlot, and data byte 5 must be 0 for
         // kind 0 or 1, or 1 for kind 2.
         if((entry = this.fusionTable[1][slot])[1] > 0 && entry[2] == -1 && (entry[5] == 0 && kind <= 1 || entry[5] == 1 && kind == 2) && slotIndexOf(entry[0]) == equipSlot) {
            ids[found] = entry[0];
            byte target = found++;
            slots[target] = slot;
         }
      }

      for(slot = (byte)(this.fusionTable[2].length - 1); slot >= 0; --slot) {
         byte[] entry;
         if((entry = this.fusionTable[2][slot])[1] > 0 && entry[2] == -1 && slotIndexOf(entry[0]) == equipSlot) {
            ids[found] = entry[0];
            byte target = found++;
            slots[target] = slot;
         }
      }

      // The result has one more entry than there are hits: hits at slots 7 and 3 give {-1, 7, 3}.
      this.candidateIndices = new byte[found + 1];
      this.candidateIndices[0] = -1;
      System.arraycopy(slots, 0, this.candidateIndices, 1, found);
   }

   /**
    * Opens the sell screen in state 25 on tab 0, slot 0, page 0, after saving the cursor for
    * exitShop and sorting the bag.
    */
   private void openSell() {
      this.saveCursor();
      this.cursorX = 0;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.state = 25;
      this.sortInventory();
      this.cursor = -1;
      this.dirty = 1;
      this.countdown = 0;
   }

   /**
    * Input for the bag and sell screens in three layers. With animating false the player picks a
    * tab; with animating true and no dialog the player moves over the grid; with a dialog open in
    * state 19, claimReward handles the key.
    */
   private void handleConfirm() {
      if(!this.animating) {
         if(this.isBackKey()) {
            this.animating = true;
            this.dirty = 1;
            return;
         }

         // Only keys -3 and -4 change tab, through handleKey over the itemNames tabs, and the page
         // resets to 0. Key -7 leaves: state 19 through exitBattleScene, state 25 through
         // exitShop.
         if(this.lastKey != -3 && this.lastKey != -4) {
            if(this.lastKey == -7) {
               if(this.state == 19) {
                  this.exitBattleScene();
                  return;
               }

               if(this.state == 25) {
                  this.exitShop();
                  return;
               }
            }

            return;
         }

         this.handleKey(LevelData.itemNames.length, 0, 17, 1, 0);
         this.scrollOffset = 0;
      } else if(this.cursor == -1) {
         if(!this.isBackKey()) {
            if(this.lastKey == -7) {
               this.animating = false;
               this.countdown = 0;
               return;
            }

            // Other keys move over the grid, limited to this tab's page count in fusionCost.
            this.moveCursor(this.fusionCost[this.cursorX], this.cols, this.rows);
            return;
         }

         // Empty slots and items whose sell price rounds to 0 ignore the confirm key.
         if(this.currentEntry()[1] <= 0 || this.currentPrice() <= 0) {
            return;
         }

         if(this.state == 25) {
            if(this.cursorX == 0) {
               if(this.countdown == 0) {
                  // Item 24 asks for confirmation first: countdown 1 shows the prompt in
                  // paintSell, and the next confirm uses the item.
                  if(this.currentEntry()[0] == 24) {
                     this.countdown = 1;
                  } else {
                     this.initBattleParty();
                  }
                  return;
               }

               if(this.countdown == 1) {
                  // Uses one item 24 and closes the screen. The current map and tile are kept in
                  // statusBytes 0 to 2, then the player is moved with setPlayerPosition(2, 15, 14,
                  // 2).
                  this.currentEntry()[1]--;
                  this.animating = false;
                  this.countdown = 0;
                  this.exitBattleScene();
                  this.player.statusBytes[0] = this.player.currentMap;
                  this.player.statusBytes[1] = this.player.getTileX();
                  this.player.statusBytes[2] = this.player.getTileY();
                  this.player.setPlayerPosition(2, 15, 14, 2);
                  return;
               }
            }

            return;
         }

         if(this.state == 19) {
            // On tabs 1 and 2, an item owned by a hero (entry[2] not -1) is refused with a
            // message; everything else opens the action menu.
            if(this.cursorX != 1 && this.cursorX != 2 || this.currentEntry()[2] == -1) {
               this.initActionMenu();
               return;
            }

            this.showTextMessage("已经装备，不能卖出", 0);
         }

         return;
      }

      if(this.state == 19) {
         this.claimReward();
      }

   }

   /**
    * Draws the bag and sell screen: four tab frames 54 pixels apart, tab labels with the chosen
    * one highlighted, the item grid, description, page indicator, gold and any dialog or prompt.
    */
   private void paintSell() {
      this.centerY = 160;
      this.centerX = 120;
      GameScreen2.fillScreen(3352094);
      this.graphics.setColor(2298115);
      this.graphics.fillRect(16, 226, 207, 67);

      int tab;
      for(tab = 0; tab < 4; ++tab) {
         this.drawFrame(14 + tab * 54, 30, 48, 19);
      }

      this.drawSprite(97, 0, this.centerX, this.centerY, 35);

      for(tab = 0; tab < LevelData.itemNames.length; ++tab) {
         if(tab == this.cursorX) {
            this.drawSprite(97, 0, 38 + this.cursorX * 54, 39, 38);
            if(!this.animating) {
               // The arrow offset cycles 18, 18, 19, 19 as tickCounter counts, making the tab
               // arrows bob.
               this.drawHorizArrows(37 + this.cursorX * 54, 39, 18 + Math.abs(this.tickCounter) % 4 / 2);
            }

            this.graphics.setColor(16777157);
         } else {
            this.graphics.setColor(11771248);
         }

         this.drawText(this.graphics, LevelData.itemNames[tab], 38 + 54 * tab, 29, 17);
      }

      this.panelW = 204;
      this.gridOriginX = 35;
      this.gridOriginY = 64;
      this.cellWidth = 45;
      this.cellHeight = 39;
      // Slide the old page out and the new page in while switching tabs
      if(this.moveStep != 0) {
         // The clip is the panel centred on the 240-pixel screen ((240 - 204) / 2 = 18). The old
         // page, drawn at savedX and savedY, is shifted by moveStep, and the new page sits one
         // panel width beside it.
         this.graphics.setClip((240 - this.panelW) / 2, 0, this.panelW, 320);
         this.graphics.translate(0 + this.moveStep, 0);
         this.drawList(this.savedX, this.savedY, this.cellCount, false);
         if(this.moveStep > 0) {
            this.graphics.translate(-this.panelW, 0);
         } else if(this.moveStep < 0) {
            this.graphics.translate(this.panelW, 0);
         }

         this.drawList(this.cursorY, this.scrollOffset, this.cellCount, false);
         if(this.moveStep > 0) {
            // Each frame the step grows by panelW >> moved, at least 1, so the slide starts fast
            // and slows (204 >> 1 = 102, then 51, then 25). It ends once moveStep passes a full
            // panel width.
            this.moveStep += Math.max(1, this.panelW >> this.moved++);
         } else if(this.moveStep < 0) {
            this.moveStep -= Math.max(1, this.panelW >> this.moved++);
         }

         if(this.moveStep > this.panelW || this.moveStep < -this.panelW) {
            this.moveStep = 0;
         }

         this.resetTranslate();
         this.resetClip();
      } else {
         this.drawList(this.cursorY, this.scrollOffset, this.cellCount, true);
      }

      // The description shows only in grid mode on a filled slot.
      if(this.animating && this.currentEntry()[1] > 0) {
         if(this.dirty == 1) {
            StringBuffer text;
            (text = new StringBuffer()).append(this.currentName());
            text.append(":");
            text.append(this.currentDescription());
            this.layoutText(text.toString(), 204, 0);
         }

         this.drawScrollingText(64, 18, 227, 3);
      }

      // Page indicator as current page over the tab's page count, for example 2/3 on the second of
      // three pages.
      this.drawText(this.graphics, new StringBuffer().append(this.scrollOffset + 1).append("/").append(this.fusionCost[this.cursorX]).toString(), 197, 175, 17);
      this.drawText(this.graphics, String.valueOf(this.counter), 83, 196, 20);
      if(!this.animating) {
         this.drawSprite(97, 0, this.centerX, this.centerY, 37);
      } else {
         this.drawHorizArrows(120, 110, 102);
      }

      // State 25 shows a menu here; other states show the quantity dialog priced at quantity times
      // currentPrice.
      if(this.cursor >= 0) {
         this.drawSprite(97, 0, this.centerX, this.centerY, 37);
         if(this.state == 25) {
            this.drawMenu(120, 106, 24);
         } else {
            this.graphics.setColor(4075045);
            this.graphics.fillRect(67, 97, 105, 76);
            this.drawSprite(97, 0, this.centerX, this.centerY - 20, 11);
            this.graphics.setColor(16777215);
            this.drawText(this.graphics, String.valueOf(this.quantity), 120, 116, 17);
            this.drawText(this.graphics, new StringBuffer().append("售价：").append(this.quantity * this.currentPrice()).toString(), 120, 151, 17);
         }
      }

      if(this.cursorX == 0 && this.countdown == 1) {
         this.drawMultilineText("确定飞回清灵观吗？", 8, -140);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   /**
    * Draws count cells of the current tab's page, starting at entry page * count: with 12 cells
    * per page, page 2 starts at entry 24. Tabs 0 and 3 show stack counts; tabs 1 and 2 mark items
    * owned by a hero. The cursor is drawn only in grid mode with showCursor set, at cursorIndex
    * modulo count, since cursorIndex counts across pages.
    */
   private void drawList(int cursorIndex, int page, int count, boolean showCursor) {
      this.graphics.setColor(16777215);
      byte cell = 0;
      byte entry = (byte)(page * count);

      for(; cell < count; ++entry) {
         int x = cell % this.rows * this.cellWidth + this.gridOriginX;
         int y = this.gridOriginY + cell / this.rows * this.cellHeight;
         this.drawSprite(97, 0, x, y, 10);
         if(this.fusionTable[this.cursorX][entry][1] > 0) {
            this.drawItemIcon(this.fusionTable[this.cursorX][entry][0], x + 3, y + 3);
            if(this.cursorX != 0 && this.cursorX != 3) {
               if(this.fusionTable[this.cursorX][entry][2] != -1) {
                  this.drawMapTile(2, x + 15, y + 13);
               }
            } else {
               this.drawNumber(this.fusionTable[this.cursorX][entry][1], x + 26, y + 15, 1, 5);
            }
         }

         ++cell;
      }

      if(this.animating && showCursor) {
         int slot = cursorIndex % count;
         this.drawCell(0, slot % this.rows * this.cellWidth + this.gridOriginX, this.gridOriginY + slot / this.rows * this.cellHeight);
      }

   }

   /**
    * Entry under the cursor: cursorX is both the tab and the bag page, and cursorY is the slot
    * counted across all pages of that tab.
    */
   private byte[] currentEntry() {
      return this.fusionTable[this.cursorX][this.cursorY];
   }

   // Items sell for a fifth of their price
   private short currentPrice() {
      // A price of 250 sells for 50; prices below 5 give 0, which handleConfirm treats as
      // unsellable.
      return (short)(LevelData.damageTable[this.currentEntry()[0]] / 5);
   }

   /**
    * Tab 1 items list their remaining fusions, physical and magic attack when above 0, and, when
    * attribute 3 is 0 or more, its element name with the percent chance (attribute 4) of that
    * element's effect. Other tabs show the weaponNames text.
    */
   private String currentDescription() {
      if(this.cursorX == 1) {
         StringBuffer text = new StringBuffer();
         short fuseCount = this.getAttrValue(this.cursorY, 6);
         text.append(" (可融合");
         text.append(fuseCount);
         text.append("次)<回>");
         short value;
         if((value = this.getAttrValue(this.cursorY, 7)) > 0) {
            text.append("物攻:");
            text.append(value);
         }

         if((value = this.getAttrValue(this.cursorY, 9)) > 0) {
            text.append("魔攻:");
            text.append(value);
         }

         if((value = this.getAttrValue(this.cursorY, 3)) >= 0) {
            text.append("<回>");
            text.append(elementNames[value]);
            text.append(":普通攻击有");
            text.append(this.getAttrValue(this.cursorY, 4));
            text.append("%的几率");
            text.append(elementEffects[value]);
         }

         return text.toString();
      } else {
         return new StringBuffer().append("<回>").append(LevelData.weaponNames[this.currentEntry()[0]]).toString();
      }
   }

   private String currentName() {
      return LevelData.statusNames[this.currentEntry()[0]];
   }

   /**
    * -1 stands for no item and reads as the word for none; itemDescription gives an empty text for
    * it.
    */
   private static String itemName(int itemId) {
      return (itemId == -1?"无":LevelData.statusNames[itemId]);
   }

   /**
    * Item id at page and slot, or -1 when slot is -1, matching candidate entry 0.
    */
   private byte itemIdAt(int page, int slot) {
      return (byte)(slot == -1?-1:this.fusionTable[page][slot][0]);
   }

   private static String itemDescription(int itemId) {
      return (itemId == -1?"":LevelData.weaponNames[itemId]);
   }

   /**
    * Buy price; currentPrice sells at a fifth of it.
    */
   private static short priceOf(int itemId) {
      return LevelData.damageTable[itemId];
   }

   /**
    * Finds the first slot on the item's page that holds itemId with at least amount, reporting it
    * in fuseSource and fuseTarget. On a miss fuseTarget becomes -1 and fuseSource keeps its old
    * value.
    */
   public final boolean findItem(int itemId, int amount) {
      byte category = categoryOf(itemId);
      int length = this.fusionTable[category].length;

      for(byte slot = 0; slot < length; ++slot) {
         if(this.fusionTable[category][slot][0] == itemId && this.fusionTable[category][slot][1] >= amount) {
            this.fuseTarget = slot;
            this.fuseSource = category;
            return true;
         }
      }

      this.fuseTarget = -1;
      return false;
   }

   /**
    * Finds the first empty slot (count 0 or less) on the item's page, reporting the result as
    * findItem does.
    */
   private boolean findEmptySlot(int itemId) {
      byte category = categoryOf(itemId);

      for(byte slot = 0; slot < this.fusionTable[category].length; ++slot) {
         if(this.fusionTable[category][slot][1] <= 0) {
            this.fuseTarget = slot;
            this.fuseSource = category;
            return true;
         }
      }

      this.fuseTarget = -1;
      return false;
   }

   /**
    * Adds amount (negative to spend) to gold and shows how much was gained or lost; always returns
    * 1.
    */
   public final byte addGold(int amount) {
      if(amount >= 0) {
         this.counter += amount;
         this.showTextMessage(new StringBuffer().append("得到金钱").append(amount).toString(), 0);
      } else {
         this.counter += amount;
         this.showTextMessage(new StringBuffer().append("失去金钱").append(-amount).toString(), 0);
      }

      return 1;
   }

   public final boolean hasGold(int amount) {
      return this.counter >= amount;
   }

   /**
    * Item 56 is paid out as gold at 10 per unit, so 3 gives 30. Other items go through
    * addItemToBag: success returns 1 with a message, and a full bag returns -1.
    */
   public final byte addItem(int itemId, int amount) {
      if(itemId == 56) {
         this.showTextMessage(new StringBuffer().append("得到金钱").append(amount * 10).toString(), 2);
         this.counter += amount * 10;
         return 1;
      } else if(this.addItemToBag(itemId, amount) == 1) {
         this.showTextMessage(new StringBuffer().append("获得").append(itemName((byte)itemId)).append(amount).append("个").toString(), 2);
         return 1;
      } else {
         this.showTextMessage("道具数量已满", 2);
         return -1;
      }
   }

   /**
    * Pages 1 and 2 hold single items: each takes its own empty slot with count 1, whatever amount
    * is, as a fresh entry built from spellTable[itemId - 25]. Page 1 entries get 5 header bytes
    * with byte 3 set to -1, page 2 entries get 3. Pages 0 and 3 stack: amount adds to the first
    * slot already holding the item, or fills an empty slot.
    */
   private byte addItemToBag(int itemId, int amount) {
      this.fuseSource = categoryOf(itemId);
      if(this.fuseSource != 0 && this.fuseSource != 3) {
         this.findEmptySlot(itemId);
         if(this.fuseTarget == -1) {
            this.showTextMessage("背包已满", 1);
            return -1;
         }

         byte[] template = LevelData.spellTable[itemId - 25];
         byte[] entry = null;
         if(this.fuseSource == 1) {
            (entry = new byte[template.length + 5])[3] = -1;
            System.arraycopy(template, 0, entry, 5, template.length);
         } else if(this.fuseSource == 2) {
            entry = new byte[template.length + 3];
            System.arraycopy(template, 0, entry, 3, template.length);
         }

         entry[2] = -1;
         entry[1] = 1;
         entry[0] = (byte)itemId;
         this.fusionTable[this.fuseSource][this.fuseTarget] = entry;
      } else {
         this.findItem(itemId, 1);
         if(this.fuseTarget != -1) {
            this.fusionTable[this.fuseSource][this.fuseTarget][1] += amount;
            // Stacks cap at 99: 95 plus 10 stores 99 and returns -1 even though the stack grew.
            if(this.fusionTable[this.fuseSource][this.fuseTarget][1] > 99) {
               this.fusionTable[this.fuseSource][this.fuseTarget][1] = 99;
               this.showTextMessage("道具已满", 1);
               return -1;
            }
         } else {
            this.findEmptySlot(itemId);
            if(this.fuseTarget == -1) {
               this.showTextMessage("背包已满", 1);
               return -1;
            }

            this.fusionTable[this.fuseSource][this.fuseTarget][0] = (byte)itemId;
            this.fusionTable[this.fuseSource][this.fuseTarget][1] = (byte)amount;
         }
      }

      return 1;
   }

   /**
    * For pages 1 and 2, amount is taken as the slot index, and that slot becomes a fresh two-byte
    * empty entry. For pages 0 and 3, amount is subtracted from the first stack of the item,
    * returning -1 when no stack exists or that stack holds less than amount; 0 means done.
    */
   public final int removeItem(int itemId, int amount) {
      this.fuseSource = categoryOf(itemId);
      if(this.fuseSource != 0 && this.fuseSource != 3) {
         this.fusionTable[this.fuseSource][amount] = new byte[2];
      } else {
         this.findItem(itemId, 1);
         if(this.fuseTarget == -1) {
            return -1;
         }

         if(this.fusionTable[this.fuseSource][this.fuseTarget][1] < amount) {
            return -1;
         }

         this.fusionTable[this.fuseSource][this.fuseTarget][1] -= amount;
      }

      return 0;
   }

}
