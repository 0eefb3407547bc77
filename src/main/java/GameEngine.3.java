/**
 * Drives a party status screen and a buy/sell quantity dialog, using drawing and input state
 * shared with GameView. handleInput reads lastKey and moves three indices: pendingDirX picks the
 * party member, pendingDirY picks the tab, and selection tracks depth inside the tab (-1 for tab
 * level, 0 for a slot or grid, 1 for a candidate list). moveSelection and refreshMenu load the
 * chosen Hero into currentMonster and snapshot its gauge values and tab labels, which drawPetInfo
 * and its helpers render. Setting dirty to 1 makes those helpers lay out footer text again.
 * claimReward and adjustCount settle purchase and sale quantities against counter.
 */
public final class GameEngine extends GameView {
    public byte gameSpeed = 2;
    public byte state = 1;
    public byte cursor = -1;
    public byte quantity = 0;
    public Hero currentMonster;
    public byte menuLevel;
    private Animation[] animations;
    public byte pageIndex = 0;
    public byte pageStep = 1;
    public byte markedIndex = -1;
    public byte rowOffset = 0;
    public byte columnStep = 1;
    public byte frameTick = 0;
    public byte pendingMode;
    public byte teamSize;
    public String messageText;
    /**
     * Reset to 0 by handleInput whenever the feeding tab switches to state 103.
     */
    private byte countdown;
    public String itemDescription;


    // values drawn in the four gauges
    public int[][] pathTable;

    // labels of the use/back menu
    public String[] menuItems;


    /**
     * Entry 0 is never looked up as an item: drawEquipList labels it as unequipping, and the list
     * starts as a single -1 so the cursor always has one row.
     */
    private byte[] candidateIndices = new byte[]{-1};
    public Hero[] allies;
    public Hero activeUnit;
    // money on hand
    public int counter = 0;
    // item identifier
    public byte[] itemIds;
    // item price
    private short[] itemCosts;
    // icons of the four equipment slots
    public final byte[] iconIds = {31, 44, 45, 29};
    public Hero[] characterLists;
    public Hero[] catalogs;
    public String[] tabLabels;

    public GameScreen player;
    /**
     * Per-gauge style argument passed to drawNumberSimple and drawElement, one entry for each row
     * of pathTable.
     */
    public final byte[] statRows = new byte[]{4, 5, 6, 6};
    /**
     * Indexed 0 to 3 by drawPetInfo to choose the bottom hint for the current tab and depth.
     */
    private String[] buttonLabels;

    /**
     * Layer 1 is read by getAttrValue and layer 2 by getPowerValue, each indexed by item base id
     * and then by attribute column.
     */
    public byte[][][] fusionTable;

    /**
     * Stats indices for the attrLabels rows; drawStatList drops the last one (15) when mode is 0.
     */
    public final byte[] attrIndices = {0, 1, 2, 3, 15};
    /**
     * Stats indices 18 to 21 hold the four equipped items; code elsewhere reads stats[18 +
     * cursor], which relies on this run being consecutive.
     */
    public final byte[] skillSlots = new byte[]{18, 19, 20, 21};
    public int panelTop;
    private final int[][] barColors = new int[][]{{16325183, 11668777, 7540255}, {7540255, 6488338, 4719631}, {1761785, 893618, 944499}, {944499, 347734, 15941}, {16367130, 11699213, 7558926}, {7558926, 6572291, 5389313}, {1767885, 897680, 947038}, {2123597, 1788983, 1783077}};
    public short gridOriginX;
    public short gridOriginY;
    public short cellWidth;
    public short cellHeight;


    public StringBuffer infoBuffer;
    /**
     * Only row 2 is read here, by fusePet, as the divisor for the target's stats; its -1 entry
     * means fusion is refused.
     */
    public final byte[][] levelRanges = new byte[][]{{7, 15, 10}, {7, 15, 10}, {-1, 10, 20}};
    public final String[] attrLabels = new String[]{"强壮", "悟性", "健康", "敏捷", "成长"};
    /**
     * One row per equipment slot (cursor 0 to 3), in step with attrIndexPairs, so each label names
     * the attribute compared on the same line.
     */
    public final String[][] attrNamePairs = new String[][]{{"物攻", "魔攻"}, {"物防", "生命"}, {"魔防", "魔法"}, {"生命", "魔法"}};
    public byte dirty2;
    /**
     * Shown as the denominator of the counter drawn in state 45.
     */
    private byte backKey;
    /**
     * Holds the state to return to after the feeding tab switches state to 103.
     */
    public byte idleState;
    public final byte[][] attrIndexPairs = new byte[][]{{7, 9}, {3, 5}, {4, 6}, {5, 6}};
    public final String[] combatLabels = new String[]{"物攻", "物防", "魔攻", "魔防"};

    public byte prevPick;

    public byte flagD;
    /**
     * Stats indices shown beside combatLabels in the right column of drawStatList.
     */
    public final byte[] combatIndices = new byte[]{4, 5, 6, 7};


    /**
     * Quantity starts at 1 because adjustCount never lowers it below 1, and the cursor starts on
     * the first menu entry.
     */
    private void initActionMenu() {
        this.menuItems = new String[]{"使用", "返回"};
        this.cursor = (byte) 0;
        this.quantity = (byte) 1;
    }

    /**
     * Handles one key press in the quantity dialog. State 18 buys itemIds[cursorY] at
     * itemCosts[cursorY] each, and state 19 sells the current entry at currentPrice(). Confirm
     * settles the trade, -7 cancels, and any other key goes to adjustCount bounded by maxVal.
     */
    private void claimReward() {
        byte maxVal = (byte) 0;
        if (state == 18) {
            // When player.selectedItem is 0 or 1 only one unit may be bought; otherwise the cap
            // keeps the bag at 99, e.g. holding 90 allows at most 9.
            if (player.selectedItem == 0 || player.selectedItem == 1) {
                maxVal = (byte) 1;
            } else {
                maxVal = (byte) (99 - getCount(itemIds[cursorY]));
            }
        } else if (state == 19) {
            // Selling is capped by the stock in element 1 of the current entry.
            maxVal = currentEntry()[1];
        }
        if (isBackKey()) {
            if (state == 18) {
                // Example: cost 50, quantity 3 and counter 200 gives 150 <= 200, so the purchase
                // goes ahead and leaves 50.
                if (counter >= itemCosts[cursorY] * quantity) {
                    cursor = (byte) -1;
                    showTextMessage(new StringBuffer().append("得到:").append(itemName(itemIds[cursorY])).append(quantity).append("个").toString(), 0);
                    // Money is deducted only when addItemToBag does not return -1, so a refused
                    // add costs nothing even though the message has already been shown.
                    if (addItemToBag(itemIds[cursorY], quantity) != -1) {
                        counter -= itemCosts[cursorY] * quantity;
                    }
                    cursor = (byte) -1;
                    return;
                }
                showTextMessage("您的钱不够！", 0);
                return;
            } else if (state == 19) {
                showTextMessage(new StringBuffer().append("得到金钱:").append(currentPrice() * quantity).toString(), 0);
                counter += currentPrice() * quantity;
                // The sold amount is taken out of the entry's stock so that the next cap shrinks
                // with it.
                currentEntry()[1] -= quantity;
                cursor = (byte) -1;
                return;
            } else {
                return;
            }
        } else if (lastKey != -7) {
            adjustCount(maxVal);
        } else {
            cursor = (byte) -1;
            return;
        }
    }

    /**
     * Key -2 steps down by 10 and stops at 1, key -1 steps up by 10 and stops at maxVal, and keys
     * -3 and -4 step by 1 and wrap around. Example with maxVal 25: 20 plus 10 is clamped to 25,
     * and 25 plus 1 wraps to 1.
     */
    private void adjustCount(byte maxVal) {
        if (lastKey == -2) {
            quantity = (byte) (quantity - 10);
            if (quantity < (byte) 1) {
                quantity = (byte) 1;
            }
        } else if (lastKey == -1) {
            quantity = (byte) (quantity + 10);
            if (quantity > maxVal) {
                quantity = maxVal;
            }
        } else if (lastKey == -3) {
            quantity = (byte) (quantity - 1);
            if (quantity < (byte) 1) {
                quantity = maxVal;
            }
        } else if (lastKey == -4) {
            quantity = (byte) (quantity + 1);
            if (quantity > maxVal) {
                quantity = (byte) 1;
            }
        }
    }

    /**
     * The panel is always drawn; the text is drawn centred in it only when it is not empty.
     */
    private void drawMessage(String text) {
        drawPanel(false, 0, 292, 240, 28);
        graphics.setColor(16777157);
        if (!text.equals("")) {
            drawText(graphics, text, 120, 313, 65);
        }
    }

    /**
     * Renders the whole status page for currentMonster: a header with name and counter, the tab
     * column, level and title, four gauges from pathTable, then the body of the tab at
     * pendingDirY. Layout text is rebuilt only while dirty is 1, and the body helpers read
     * selection, cursor and cursorY set by handleInput.
     */
    private void drawPetInfo() {
        drawSpriteBuffered(97, 0, 120, 160, 8);
        if (currentMonster.mode == 0) {
            graphics.setColor(16777157);
        } else {
            graphics.setColor(elementColors[currentMonster.stats[13]]);
        }
        this.infoBuffer = new StringBuffer();
        // In state 35 the header shows the member's position among battle-flagged allies over
        // their total, both computed by refreshMenu; in state 45 it shows the party index counted
        // from 1 over backKey.
        if (state == 35) {
            this.infoBuffer.append(boardWidth);
            this.infoBuffer.append("/");
            this.infoBuffer.append(boardHeight);
        } else if (state == 45) {
            this.infoBuffer.append(pendingDirX + 1);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.backKey);
        }
        drawText(graphics, currentMonster.roleName, 147 - cjkCharWidth, 11, 17);
        graphics.setColor(65490);
        drawText(graphics, this.infoBuffer.toString(), 147 + cjkCharWidth * 2, 11, 17);
        for (int j = 0; j < 4; j++) {
            drawFrame(15, 140 + j * 22, 52, 18);
        }
        graphics.setColor(16777157);
        for (int i = 0; i < this.tabLabels.length; i++) {
            if (i == pendingDirY) {
                drawSprite(97, 0, 41, 149 + i * 22, 69);
            }
            drawText(graphics, this.tabLabels[i], 41, 140 + i * 22, 17);
        }
        // Arrows for switching member and tab appear only at tab level, because deeper levels use
        // those keys for their own cursors.
        if (selection == -1) {
            drawHorizArrows(147, 19, 72);
        }
        if (selection == -1) {
            drawVertArrows(41, 181, 37);
        }
        graphics.setColor(65490);
        drawText(graphics, new StringBuffer().append(currentMonster.stats[17]).append(" 级").toString(), 36, 65, 17);
        drawText(graphics, getMonsterTitle(currentMonster), 36, 90, 17);
        drawUnitSprite(currentMonster.spriteId, 14, 12, 1);
        // Gauge k shows pathTable[k][0] against pathTable[k][1] and prints both numbers; the row
        // order is set by refreshMenu.
        for (int k = 0; k < 4; k++) {
            drawGauge(120, 38 + k * 22 + 12, 82, this.pathTable[k][1], this.pathTable[k][0], (byte) k);
            drawNumberSimple(this.pathTable[k][0], 157, 38 + k * 22, 1, this.statRows[k]);
            drawNumberSimple(this.pathTable[k][1], 201, 38 + k * 22, 1, this.statRows[k]);
            drawElement(159, 38 + k * 22, this.statRows[k]);
        }
        if (pendingDirY == 0) {
            drawStatList();
            if (currentMonster.mode == 0) {
                drawBottomLine(this.buttonLabels[1]);
            } else {
                drawBottomLine(this.buttonLabels[2]);
            }
        } else if (pendingDirY == 1) {
            drawPetGrid();
            if (selection == -1) {
                drawBottomLine(this.buttonLabels[0]);
            } else if (selection == 0) {
                drawBottomLine(this.buttonLabels[3]);
            }
        } else if (pendingDirY == 2) {
            // Monsters (mode not 0) get the battle-toggle text on this tab, and its wording
            // depends on lockFlag; heroes get the equipment list.
            if (currentMonster.mode != 0) {
                if (this.dirty == (byte) 1) {
                    if (currentMonster.lockFlag == 1) {
                        layoutText("休战状态下，宠物不能参加战斗", 208, 0);
                    } else {
                        layoutText("每参加一次战斗会降低少量寿命，请通过喂食或延年丹补充", 208, 0);
                    }
                }
                drawFooterBox();
                drawBottomLine("按确定键改变妖兽的参战或休战状态");
            } else if (selection == -1) {
                drawEquipList();
                drawBottomLine(this.buttonLabels[0]);
            } else {
                drawEquipList();
                drawBottomLine("按5键更换装备，按方向键选择");
            }
        } else if (pendingDirY == 3) {
            if (this.dirty == (byte) 1) {
                layoutText("喂食能少量增加妖兽当前寿命，从而让妖兽能持续作战", 208, 0);
            }
            drawFooterBox();
            drawBottomLine("按确定键选择一个同属性妖兽喂食");
        }
        drawLeftSide();
        drawRightSide();
    }

    /**
     * Positive values get a leading plus and one colour, negatives keep their minus sign and get
     * another colour, and zero draws nothing; e.g. a difference of 7 prints +7.
     */
    private static void drawSignedValue(int value, int x, int y, int anchor) {
        if (value > 0) {
            graphics.setColor(255);
            drawText(graphics, new StringBuffer().append("+").append(value).toString(), x, y, anchor);
            return;
        }
        if (value < 0) {
            graphics.setColor(16711680);
            drawText(graphics, String.valueOf(value), x, y, anchor);
        }
    }

    /**
     * At levels -1 and 0 lists the four equipped items with slot icons. At level 1 compares the
     * item in slot cursor with candidate cursorY and lists the candidates. Slot 0 looks items up
     * with itemIdAt table 1 and attribute values from getAttrValue; the other slots use table 2
     * and getPowerValue.
     */
    private void drawEquipList() {
        byte itemId = (byte) 0;
        if (selection == 0) {
            // Slot 0 resolves ids through itemIdAt table 1 and slots 1 to 3 through table 2, the
            // same split used further down.
            itemId = itemIdAt(cursor == 0 ? 1 : 2, currentMonster.stats[this.skillSlots[cursor]]);
        } else if (selection == 1) {
            itemId = itemIdAt(cursor == 0 ? 1 : 2, this.candidateIndices[cursorY]);
        }
        if (selection == 0 || selection == 1) {
            // The description is laid out only on the frame after input, when dirty is 1.
            if (this.dirty == (byte) 1) {
                layoutText(itemDescription(itemId), 208, 0);
            }
            drawFooterBox();
        }
        graphics.setColor(16777157);
        if (selection == -1 || selection == 0) {
            if (selection == 0) {
                drawSprite(97, 0, 120, 160 + cursor * 23 - 13, 71);
            }
            int i = 0;
            int i2 = 0;
            int i3 = 0;
            for (int i4 = 0; i4 < this.skillSlots.length; i4++) {
                drawSprite(97, 0, 77, 133 + i4 * 23, 10);
                itemId = itemIdAt(i4 == 0 ? 1 : 2, currentMonster.stats[this.skillSlots[i4]]);
                drawItemIcon(this.iconIds[i4], 80, 136 + i4 * 23);
                drawText(graphics, itemName(itemId), 122, 136 + i4 * 23 + 2, 20);
            }
        } else if (selection == 1) {
            drawSlotFrame();
            int i5 = 0;
            int i22 = 0;
            int i32 = 0;
            int i42 = 0;
            // stats[18 + cursor] is the same value as stats[skillSlots[cursor]], the item
            // currently in the slot being changed.
            int itemIdA = currentMonster.stats[18 + cursor];
            int itemIdB = this.candidateIndices[cursorY];
            if (cursor == 0) {
                i5 = getAttrValue(itemIdA, this.attrIndexPairs[cursor][0]);
                i22 = getAttrValue(itemIdB, this.attrIndexPairs[cursor][0]);
                i32 = getAttrValue(itemIdA, this.attrIndexPairs[cursor][1]);
                i42 = getAttrValue(itemIdB, this.attrIndexPairs[cursor][1]);
            } else {
                i5 = getPowerValue(itemIdA, this.attrIndexPairs[cursor][0]);
                i22 = getPowerValue(itemIdB, this.attrIndexPairs[cursor][0]);
                i32 = getPowerValue(itemIdA, this.attrIndexPairs[cursor][1]);
                i42 = getPowerValue(itemIdB, this.attrIndexPairs[cursor][1]);
            }
            graphics.setColor(16777157);
            drawText(graphics, this.attrNamePairs[cursor][0], 18, 134, 20);
            // Shows candidate minus current, so a candidate giving 12 against an equipped 5 prints
            // +7.
            drawSignedValue(i22 - i5, 18 + cjkCharWidth * 2, 134, 20);
            graphics.setColor(16777157);
            drawText(graphics, this.attrNamePairs[cursor][1], 18, 154, 20);
            drawSignedValue(i42 - i32, 18 + cjkCharWidth * 2, 154, 20);
            graphics.setColor(16777157);
            int length = this.candidateIndices.length;
            // The up arrow shows only above the first entry and the down arrow only above the
            // last.
            drawArrows(175, 179, 41, this.cursorY > 0, this.cursorY < length - 1);
            itemId = (byte) 0;
            // Draws at most four rows starting at scrollOffset; the loop ends early when the list
            // runs out.
            int i = this.scrollOffset;
            for (int i6 = 0; i < length && i6 < 4; i6++) {
                if (i == this.cursorY) {
                    drawSprite(97, 0, 175, 134 + i6 * 22, 22);
                }
                // Candidate 0 is the removal choice, so it is labelled as such and never passed to
                // itemIdAt.
                if (i == 0) {
                    drawText(graphics, "卸下装备", 175, 134 + i6 * 22 + 2, 17);
                } else {
                    itemId = itemIdAt(cursor == 0 ? 1 : 2, this.candidateIndices[i]);
                    drawText(graphics, itemName(itemId), 175, 134 + i6 * 22 + 2, 17);
                }
                i++;
            }
        }
    }

    private void drawFooterBox() {
        drawBox(58, 14, 234, 3);
    }

    /**
     * Returns 0 for an empty slot (-1). Columns 7 and 9 are joined with the next column as
     * hundreds and units, e.g. 3 and 25 give 325; other columns are returned as stored.
     */
    private short getAttrValue(int baseId, int attr) {
        if (baseId == -1) {
            return (short) 0;
        }
        if (attr == 9) {
            return (short) ((this.fusionTable[1][baseId][9] * 100) + this.fusionTable[1][baseId][10]);
        } else if (attr == 7) {
            return (short) ((this.fusionTable[1][baseId][7] * 100) + this.fusionTable[1][baseId][8]);
        } else {
            return (short) this.fusionTable[1][baseId][attr];
        }
    }

    private short getPowerValue(int baseId, int attr) {
        // An empty slot (-1) contributes 0 to the comparison.
        if (baseId == -1) {
            return (short) 0;
        } else if (attr < 3 && attr > 6) {
            return (short) this.fusionTable[2][baseId][attr];
        } else {
            return (short) (this.fusionTable[2][baseId][attr] * 10);
        }
    }

    /**
     * Lays out the skill icons of skillSlots[0] in a grid of maxPets columns with 25-pixel cells
     * from (94, 138). For example, with maxPets 4, icon 5 falls in column 1, row 1, at (119, 163).
     * Monsters (mode 1) also get a row of perk icons at y 199.
     */
    private void drawPetGrid() {
        drawSprite(97, 0, 120, 160, 9);
        if (selection == -1 || selection == 0) {
            // The grid geometry is reset on every call because the hover step below moves
            // gridOriginY.
            this.cellWidth = 25;
            this.cellHeight = 25;
            this.gridOriginX = 94;
            this.gridOriginY = 138;
            for (int i = 0; i < currentMonster.skillSlots[0].length; i++) {
                int x = i % maxPets * this.cellWidth + this.gridOriginX;
                int y = i / maxPets * this.cellHeight + this.gridOriginY;
                drawMagicIcon(currentMonster.skillSlots[0][i], x, y);
            }
            if (currentMonster.mode == 1) {
                for (int i = 0; i < currentMonster.perks.length; i++) {
                    drawMagicIcon(currentMonster.getPerkValue(i), i * this.cellWidth + this.gridOriginX, 199);
                }
            }
            if (selection == 0) {
                // Row 2 is the perk row, so the hover moves down 10 pixels to reach icons drawn at
                // y 199 instead of 188.
                if (currentMonster.row == 2) {
                    this.gridOriginY += 10;
                }
                drawHover(0, this.gridOriginX - 2 + currentMonster.column * this.cellWidth, this.gridOriginY - 2 + currentMonster.row * this.cellHeight);
            }
        }
        if (selection == 0) {
            if (currentMonster.row == 2) {
                if (this.dirty == (byte) 1) {
                    // On the perk row the footer describes the perk under the cursor column; on
                    // other rows it describes the current skill, if getCurrentSkill is not
                    // negative.
                    layoutText(currentMonster.getPerkText(currentMonster.column), 208, 0);
                }
                drawFooterBox();
            } else if (currentMonster.getCurrentSkill() >= (byte) 0) {
                if (this.dirty == (byte) 1) {
                    // The text carries inline tags read by layoutText and shows the level counted
                    // from 1, progress, description and cost.
                    StringBuffer buf = new StringBuffer();
                    buf.append("<2>");
                    buf.append(getSpellName(currentMonster.getCurrentSkill()));
                    buf.append("(");
                    buf.append(currentMonster.getCurrentLevel() + 1);
                    buf.append("级)：");
                    buf.append(currentMonster.getSkillProgressText());
                    buf.append("<回><1>");
                    buf.append(getSpellDescription(currentMonster.getCurrentSkill(), currentMonster.getCurrentLevel()));
                    buf.append("<回>魔法消耗：");
                    buf.append(getSpellCost(currentMonster));
                    layoutText(buf.toString(), 208, 0);
                }
                drawFooterBox();
            }
        }
    }

    /**
     * Draws only at tab level: up to five attributes in the left column from attrIndices, and four
     * combat values in the right column from combatIndices, each row 19 pixels apart.
     */
    private void drawStatList() {
        if (selection == -1) {
            int i = 0;
            int i2 = 0;
            // heroes have no growth row
            if (currentMonster.mode == 0) {
                i = 1;
            }
            graphics.setColor(16777157);
            for (i2 = 0; i2 < this.attrLabels.length - i; i2++) {
                drawText(graphics, this.attrLabels[i2], 74, 133 + i2 * 19, 20);
                drawText(graphics, String.valueOf(currentMonster.stats[this.attrIndices[i2]]), 143, 133 + i2 * 19, 24);
            }
            for (i2 = 0; i2 < this.combatLabels.length; i2++) {
                drawText(graphics, this.combatLabels[i2], 151, 133 + i2 * 19, 20);
                drawText(graphics, String.valueOf(currentMonster.stats[this.combatIndices[i2]]), 220, 133 + i2 * 19, 24);
            }
        }
    }

    private void drawSlotFrame() {
        drawPanelBox(11, 132, 216, 97);
    }

    /**
     * Steps pendingDirX through the party, wrapping, and skips null members and members whose
     * state is -1. For example, with 4 members, stepping -1 from 0 gives (0 + 4 - 1) % 4 = 3.
     * Direction 0 starts from -1 and steps forward, which finds the first valid member. If more
     * steps than members pass without a match, no member is selected: pendingDirY becomes -1 and
     * currentMonster becomes null.
     */
    private void moveSelection(int direction, Hero[] party) {
        if (direction == 0) {
            pendingDirX = (byte) -1;
            direction = 1;
        }
        byte cnt = (byte) 0;
        do {
            pendingDirX = (byte) (((pendingDirX + party.length) + direction) % party.length);
            cnt = (byte) (cnt + 1);
            if (cnt > party.length) {
                pendingDirY = (byte) -1;
                currentMonster = null;
                return;
            }
        } while (party[pendingDirX] == null || party[pendingDirX].state == (byte) -1);
        this.currentMonster = party[pendingDirX];
        refreshMenu();
        // Heroes have three tabs and monsters four, so a tab index left over from a monster is
        // reset to the first tab.
        if (pendingDirY >= this.tabLabels.length) {
            pendingDirY = (byte) 0;
        }
    }

    /**
     * Rebuilds the tab labels and the gauge snapshot for currentMonster, then counts
     * battle-flagged allies. Because pathTable holds copies taken here, the gauges change only
     * when this runs again. The rows are stats 10/11, 8/9, 24/25 and stats 22 against
     * getNextLevelExp.
     */
    private void refreshMenu() {
        if (this.currentMonster != null) {
            String[] brands;
            if (this.currentMonster.mode == 0) {
                brands = new String[]{"属性", "技能", "装备"};
            } else {
                brands = new String[]{"属性", "技能", "参战", "喂食"};
                if (this.currentMonster.lockFlag == 1) {
                    brands[2] = "休战";
                } else {
                    brands[2] = "参战";
                }
            }
            this.tabLabels = brands;
            this.pathTable = new int[][]{{this.currentMonster.stats[10], this.currentMonster.stats[11]}, {this.currentMonster.stats[8], this.currentMonster.stats[9]}, {this.currentMonster.stats[24], this.currentMonster.stats[25]}, {this.currentMonster.stats[22], this.currentMonster.getNextLevelExp()}};
            this.boardWidth = (byte) 0;
            this.boardHeight = (byte) 0;
            // boardHeight counts flagged allies among the first four slots.
            for (int i = 0; i < 4; i++) {
                if (this.allies[i] != null) {
                    if (this.allies[i].lockFlag == 1) {
                        this.boardHeight = (byte) (this.boardHeight + 1);
                    }
                }
            }
            // boardWidth becomes the position of currentMonster among flagged allies, visited in
            // slot order 1, 2, 3, 0. Example: slots 0, 1 and 3 flagged and the member in slot 3
            // gives 2 over 3. A member that is not flagged ends up with the total count.
            byte[] calcOrder = new byte[]{(byte) 1, (byte) 2, (byte) 3, (byte) 0};
            for (int j = 0; j < 4; j++) {
                if (this.allies[calcOrder[j]] != null) {
                    if (this.allies[calcOrder[j]].lockFlag == 1) {
                        this.boardWidth = (byte) (this.boardWidth + 1);
                        if (this.allies[calcOrder[j]] == this.currentMonster) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the fusion to the Hero returned by cloneMonster(source) and returns it, or returns
     * null when the tier lookup yields -1. The target contributes stats 0 to 3 divided by the
     * divisor using integer division: with a divisor of 10, a target stat of 45 adds 4.
     */
    private Hero fusePet(Hero source, Hero target) {
        Hero result = cloneMonster(source);
        byte divNum = this.levelRanges[2][lookupTier(target.stats[16], source.stats[16])];

        if (divNum == (byte) -1) {
            showTextMessage("属性相克，不能被融合", 0);
            return null;
        }
        result.stats[0] = (short) (result.stats[0] + (target.stats[0] / divNum));
        result.stats[1] = (short) (result.stats[1] + (target.stats[1] / divNum));
        result.stats[2] = (short) (result.stats[2] + (target.stats[2] / divNum));
        result.stats[3] = (short) (result.stats[3] + (target.stats[3] / divNum));
        // Each fusion lowers stats[25] by 70, and stats[24] is clamped so it never stays above the
        // new stats[25]; recalcDerived then updates the values computed from these.
        result.stats[25] = (short) (result.stats[25] - 70);
        if (result.stats[24] > result.stats[25]) {
            result.stats[24] = result.stats[25];
        }
        result.recalcDerived();
        return result;
    }

    /**
     * Toggles lockFlag on a member. Joining needs stats[24] above 0 and fewer than two flagged
     * mode-1 allies; a successful join rebuilds the team through buildTeamFromRoster. When
     * fromMenu is false, the refusal for a full team is silent and the success message differs.
     */
    private void setInBattle(Hero selected, boolean fromMenu) {
        if (selected.lockFlag == 0) {
            byte count;
            if (selected.stats[24] <= 0) {
                showTextMessage("寿命为0，不可参战，请补充", 0);
                return;
            }
            count = (byte) 0;
            for (int i = 0; i < this.allies.length; i++) {
                if (this.allies[i] != null) {
                    if (this.allies[i].mode == 1 && this.allies[i].lockFlag == 1) {
                        count = (byte) (count + 1);
                    }
                }
            }
            if (count >= 2) {
                if (fromMenu) {
                    showTextMessage("最多只能有两只妖兽出战", 0);
                }
                return;
            }
            selected.lockFlag = (byte) 1;
            buildTeamFromRoster();
            if (fromMenu) {
                showTextMessage(new StringBuffer().append(selected.roleName).append("加入战斗").toString(), 0);
            } else {
                showTextMessage(new StringBuffer().append("获得妖兽").append(selected.roleName).append(",自动加入战斗").toString(), 0);
            }
        } else {
            selected.lockFlag = (byte) 0;
            for (int i = 0; i < this.allies.length; i++) {
                if (this.allies[i] != null && this.allies[i].lockFlag == 0) {
                    this.allies[i] = new Hero();
                }
            }
            selected.lockFlag = (byte) 0;
            showTextMessage(new StringBuffer().append(selected.roleName).append("脱离战斗序列").toString(), 0);
        }
        // After a change from the menu, state 35 reselects the first valid member because the
        // roster may have changed; other states only refresh the labels and counters of the
        // current member.
        if (fromMenu) {
            if (this.state == 35) {
                moveSelection(0, this.allies);
            } else {
                refreshMenu();
            }
        }
    }

    /**
     * Processes one key for the status screen. At tab level it switches members or tabs and opens
     * a tab on confirm; deeper levels confirm, cancel or move the cursor inside the tab. It always
     * sets dirty to 1 so the footer text is laid out again on the next draw.
     */
    private void handleInput(Hero[] party) {
        this.panelTop = 120;
        this.dirty = (byte) 1;
        clearKeyFlags();
        handleScrollKeys();
        if (this.selection == -1) {
            if (lastKey != -7) {
                // With no member selected (pendingDirY -1), only key -7 is handled, since every
                // other action needs currentMonster.
                if (pendingDirY == -1) {
                    return;
                }
            }
            if (isBackKey()) {

                if (this.state == 35 || this.state == 45) {
                    if (pendingDirY == 0) {
                        return;
                    } else if (pendingDirY == 1) {
                        this.selection = (byte) 0;
                        return;
                    } else if (this.currentMonster.mode == 1) {
                        if (pendingDirY == 2) {
                            if (this.state == 35 || this.state == 45) {
                                setInBattle(this.currentMonster, true);
                                return;
                            }
                        } else if (pendingDirY == 3) {
                            // The feeding tab leaves this screen for state 103 and saves the
                            // current state in idleState so it can be restored.
                            this.idleState = this.state;
                            this.state = 103;
                            this.countdown = (byte) 0;
                            this.cursorY = (byte) 0;
                            return;
                        } else {
                            return;
                        }
                        return;
                    } else if (pendingDirY == 2) {
                        this.selection = (byte) 0;
                        this.cursor = (byte) 0;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }

            // Keys -3 and -4 change the member, and keys -1 and -2 cycle the tabs, wrapping at
            // both ends.
            if (lastKey == -3) {
                moveSelection(-1, party);
            } else if (lastKey == -4) {
                moveSelection(1, party);
            } else if (lastKey == -1) {
                pendingDirY = (byte) (pendingDirY - 1);
                if (pendingDirY < 0) {
                    pendingDirY = (byte) (this.tabLabels.length - 1);
                    return;
                }
                return;
            } else if (lastKey == -2) {
                pendingDirY = (byte) (pendingDirY + 1);
                if (pendingDirY >= this.tabLabels.length) {
                    pendingDirY = (byte) 0;
                    return;
                }
                return;
            } else if (lastKey != -7) {
                return;
            } else {
                // Key -7 at tab level resets player.firstDrawn and leaves through exitShop, but
                // only in states 35 and 45.
                if (this.state == 35 || this.state == 45) {
                    this.player.firstDrawn = (byte) 0;
                    exitShop();
                    return;
                }
                return;
            }

        } else if (isBackKey()) {
            switch (pendingDirY) {
                case (byte) 0:
                    this.selection = (byte) -1;
                    break;
                case (byte) 1:
                    if (this.selection == 0) {
                        // On the perk row confirm only steps back to tab level; elsewhere in state
                        // 35 it tries to cast the current skill.
                        if (this.currentMonster.row == 2) {
                            this.selection = (byte) (this.selection - 1);
                        } else if (this.state == 35) {
                            if (this.currentMonster.isIdle()) {
                                byte spellId = this.currentMonster.getCurrentSkill();
                                // Only spell ids 14, 16, 17 and 19 pass this check.
                                if (spellId != 14 && spellId != 16 && spellId != 19 && spellId != 17) {
                                    showTextMessage("无法使用", 0);
                                    return;
                                } else if (this.currentMonster.stats[8] < (-getSpellCost(this.currentMonster))) {
                                    showTextMessage("魔法值不够", 0);
                                    return;
                                } else {
                                    initBattleParty();
                                    break;
                                }
                            } else {
                                showTextMessage("已经死亡", 0);
                                return;
                            }
                        }
                    }
                    break;
                case (byte) 2:
                    if (this.currentMonster.mode != 0) {
                        break;
                    } else if (this.selection == 0) {
                        // Confirming a slot builds the candidate list for that slot and the
                        // member's role, then opens it at the top.
                        buildCandidates(this.cursor, this.currentMonster.getRoleIndex());
                        this.selection = (byte) 1;
                        this.dirty = (byte) 1;
                        this.scrollOffset = (byte) 0;
                        this.cursorY = (byte) 0;
                        return;
                    } else if (this.selection == 1) {
                        this.selection = (byte) 0;
                        this.dirty = (byte) 1;
                        // Confirming a candidate applies it to the slot, returns to slot level and
                        // refreshes the gauge snapshot.
                        addSkillEntry(this.currentMonster, this.cursor, this.candidateIndices[this.cursorY]);
                        refreshMenu();
                        break;
                    }
                    break;
            }
            return;
        } else if (lastKey == 55) {
            moveSelection(-1, party);
            return;
        } else if (lastKey == 57) {
            moveSelection(1, party);
            return;
        } else if (lastKey == -7) {
            // Key -7 steps back one level: from the list to the slot, or from the slot to tab
            // level.
            this.selection = (byte) (this.selection - 1);
            return;
        } else {
            switch (pendingDirY) {
                case (byte) 0:
                    break;
                case (byte) 1:
                    if (this.selection == 0) {
                        updateFacing(this.currentMonster);
                        break;
                    }
                    break;
                case (byte) 2:
                    if (this.currentMonster.mode == 0) {
                        if (this.selection != 0) {
                            // In the candidate list the cursor moves over all entries with a
                            // four-row window, matching the four rows drawEquipList draws.
                            adjustCursor(this.candidateIndices.length, 4);
                            break;
                        } else if (lastKey == -2) {
                            this.dirty = (byte) 1;
                            this.cursor = (byte) (this.cursor + 1);
                            if (this.cursor >= 4) {
                                this.cursor = (byte) 0;
                                return;
                            }
                            return;
                        } else if (lastKey == -1) {
                            this.dirty = (byte) 1;
                            this.cursor = (byte) (this.cursor - 1);
                            if (this.cursor < 0) {
                                this.cursor = (byte) 3;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
