/*
 * Runs several menu screens of the game view: feeding one monster to another, refining items from
 * recipes, and fusing a monster's stats into a weapon entry. It also unloads resources and
 * provides a battle hook that fires fused abilities. Each screen pairs a draw method with an
 * update method; the update reads lastKey or isBackKey and changes the shared bytes phase, cursor
 * and countdown, so the next frame draws the new step. A key of -7 always moves back one step or
 * leaves the screen. Fusion results are kept in fusionTable byte records, which triggerAbility and
 * isLinkedTo read later during play.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {
    public short textY;
    public byte state = 1, phase = 0, idleState = 0, captureFlag;

    public byte flagD, elementType;
    public int counter = 0;
  public Hero[] characterLists;
    public byte maxPets;
    /**
     * Passed as the list length to moveListCursor in both the feed list and the fusion monster
     * list.
     */
    private byte backKey;
    public Hero currentMonster;
    public Hero[] catalogs;

    /**
     * Indexed as [table][slot][field]; table 1 holds weapon entries whose fields are written by
     * applyFusion and read by triggerAbility, and table 2 is read by isLinkedTo.
     */
    public byte[][][] fusionTable;
    public byte[] fusionCost;
    public byte cursor = -1;
    /**
     * Each row is a recipe: the product id at index 0, then (material id, amount) pairs.
     */
    private byte[][] mapFlags;
    public byte lastMode;
    private boolean animating = false;
    /**
     * The fusionTable coordinates picked in fusion phase 1; they stay fixed through phases 2 to 4
     * while the cursor is reused for the monster list.
     */
    public byte fuseSource, fuseTarget, quantity = 0;
    public final String[][] attrNamePairs = {{"物攻", "魔攻"}, {"物防", "生命"}, {"魔防", "魔法"}, {"生命", "魔法"}};
    private Image arrowImage = null;
    public String itemDescription;
    public byte pendingAction = -1, fuseMode;
    public SpecialTimeline[] effectSprites;
    public Hero activeUnit;
    private Timeline[] animations;
    public Hero activeUnit2;
    public byte subMode;
    public Image imageBack;
    public Image buffImage;
    public Image[] magicImages = new Image[41];
    public Image[] iconImages = new Image[33];
    /**
     * Index into catalogs of the monster picked in fusion phase 3; phase 4 and applyFusion use it.
     */
    public byte eventCount;
    /**
     * Confirmation stage shared by feeding and fusion phase 4: 0 is browsing, and 1 means the
     * prompt is showing and the next confirm applies the action.
     */
    private byte countdown;
    /**
     * Percent chance of the fused ability, set in fusion phase 3 and stored into the weapon entry
     * by applyFusion.
     */
    private byte exitFlag;
    private String[] descriptions;
    /**
     * The first confirm only arms countdown, so nothing is used up until a second confirm; any
     * other key at stage 1 cancels back to browsing.
     */
    private void updateFeed() {
        if (countdown == 0) {
            if (isBackKey()) {
                // A monster cannot be its own food, so picking the current monster shows a warning
                // and countdown stays at 0.
                if (currentMonster == catalogs[cursorY]) {
                    showWarning("不能喂食自己");
                    return;
                }
                countdown = 1;
                return;
            } else if (lastKey == -7) {
                state = idleState;
                return;
            }
            moveListCursor(backKey, 7);
        } else {
            if (isBackKey()) {
                // The spirit gain is applied before the fed monster is removed, and refreshMenu
                // rebuilds the list after the removal.
                currentMonster.adjustSpirit(5);
                removeMonster(cursorY);
                refreshMenu();
                state = idleState;
                showTextMessage("当前寿命增加5", 0);
            } else
                countdown = 0;
        }
    }
    /**
     * Shows up to five recipes starting at scrollOffset, the selected recipe's materials, and a
     * quantity popup while cursor is 0 or above.
     */
    private void drawRefineMenu() {
        GameMidlet.clearScreen(3352094);
        drawSprite(97, 0, 120, 160, 60);
        int length = mapFlags.length;
        for (byte b1 = 0; b1 < 5; b1++)
            drawFrame(18, 36 + b1 * 26, 86, 19);
        drawScrollArrows(61, 122, 88, cursorY > 0, cursorY < (length - 1));
        graphics.setColor(16777157);
        byte b1 = scrollOffset;
        for (byte row = 0; b1 < length && row < 5; b1 = (byte) (b1 + 1), row = (byte) (row + 1)) {
            if (b1 == cursorY)
                drawSprite(97, 0, 61, 34 + row * 26, 22);
            graphics.setColor(16777157);
            drawText(graphics, itemName(mapFlags[b1][0]), 61, 36 + row * 26, 17);
        }
        // materials are stored as (item, amount) pairs after the product id
        b1 = 1;
        byte b2 = 0;
        // b1 walks the pairs while b2 advances two text rows per pair, so each material name sits
        // one row above its "needed [owned]" line.
        while (b1 < mapFlags[cursorY].length) {
            drawText(graphics, itemName(mapFlags[cursorY][b1]), 120, 30 + b2 * 26, 20);
            drawText(graphics, new StringBuffer().append("需求:").append(mapFlags[cursorY][b1 + 1]).append("[").append(getCount(mapFlags[cursorY][b1])).append("]").toString(), 224, 30 + (b2 + 1) * 26, 24);
            b1 = (byte) (b1 + 2);
            b2 = (byte) (b2 + 2);
        }
        graphics.setColor(16777157);
        drawText(graphics, "药品炼成", 120, 4, 17);
        // The description text is laid out again only when dirty is 1, but it scrolls on every
        // frame.
        if (dirty == 1) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer()).append(itemName(mapFlags[cursorY][0]));
            stringBuffer.append(":<回>");
            stringBuffer.append(getItemDescription(mapFlags[cursorY][0]));
            layoutText(String.valueOf(stringBuffer), 220, 0);
        }
        drawScrollingText(69, 10, 229, 3);
        if (cursor >= 0) {
            graphics.setColor(4075045);
            graphics.fillRect(66, 97, 106, 78);
            drawSprite(97, 0, 120, 140, 11);
            graphics.setColor(16777215);
            drawText(graphics, String.valueOf(quantity), 120, 116, 17);
            drawText(graphics, "炼成数量", 120, 152, 17);
        }
        drawLeftSide();
        drawRightSide();
    }
    /**
     * With cursor -1 the player browses recipes; cursor 0 is the quantity popup where the refine
     * is confirmed.
     */
    private void updateRefine() {
        if (cursor == -1) {
            if (isBackKey()) {
                quantity = 1;
                cursor = 0;
            } else if (lastKey == -7)
                exitShop();
            else {
                dirty = 1;
                moveListCursor(mapFlags.length, 5);
            }
        } else if (cursor == 0)
            if (isBackKey()) {
                // Every material is checked against amount × quantity before anything changes, so
                // a shortfall leaves the inventory untouched; for example, an amount of 3 at
                // quantity 4 needs 12 owned.
                for (byte b1 = 1; b1 < mapFlags[cursorY].length; b1++, b1++)
                    if (getCount(mapFlags[cursorY][b1]) < mapFlags[cursorY][b1 + 1] * quantity) {
                        showTextMessage("材料不足", 0);
                        return;
                    }
                addItem(mapFlags[cursorY][0], quantity);
                // The loop steps by two to reach the material ids at odd indices; the amount sits
                // at the following index.
                for (byte b1 = 1; b1 < mapFlags[cursorY].length; b1++, b1++)
                    removeItem(mapFlags[cursorY][b1], mapFlags[cursorY][b1 + 1] * quantity);
                cursor = -1;
            } else if (lastKey == -7)
                cursor = -1;
            else
                adjustCount((byte) 99);
    }
    /**
     * Phases 0 and 2 are overview screens, 1 is the weapon grid, 3 is the monster list, and 4 is
     * the result preview with its confirmation prompt.
     */
    private void drawFusion() {
        GameMidlet.clearScreen(3352094);
        switch (phase) {
            case 0:
            case 2:
                drawSprite(97, 0, 120, 160, 45);
                drawArrows(35, 113, 7, 7, 7);
                graphics.setColor(16777157);
                drawText(graphics, "被融合怪", 66, 165, 20);
                if (phase == 0) {
                    drawText(graphics, "武器", 66, 70, 20);
                    drawCell(6, 12, 56);
                } else if (phase == 2) {
                    drawItemIcon(fusionTable[cursorX][cursorY][0], 23, 68);
                    drawText(graphics, itemName(elementType), 66, 67, 20);
                    drawCell(6, 12, 148);
                }
                drawDescription(phase, 1);
                break;
            case 1:
                drawItemGrid();
                drawTitle("选择武器");
                break;
            case 3:
                drawMonsterList();
                break;
            case 4:
                drawSprite(97, 0, 120, 160, 45);
                drawUnitSprite(catalogs[eventCount].spriteId, 14, 150, 1);
                drawItemIcon(fusionTable[fuseSource][fuseTarget][0], 21, 68);
                graphics.setColor(16777157);
                drawText(graphics, itemName(elementType), 62, 55, 20);
                drawText(graphics, new StringBuffer().append("可融合次数:").append(fusionTable[fuseSource][fuseTarget][6]).toString(), 62, 75, 20);
                drawText(graphics, new StringBuffer().append("物理伤害:+").append(catalogs[eventCount].stats[0] / 20).toString(), 62, 95, 20);
                drawText(graphics, new StringBuffer().append("魔法伤害:+").append(catalogs[eventCount].stats[1] / 20).toString(), 62, 115, 20);
                drawText(graphics, new StringBuffer().append(getMonsterName(catalogs[eventCount])).append("：普通攻击").toString(), 62, 135, 20);
                drawText(graphics, new StringBuffer().append("有").append(exitFlag).append("%的几率").toString(), 62, 155, 20);
                drawText(graphics, skillNames[catalogs[eventCount].stats[16]], 62, 175, 20);
                drawDescription(phase, 1);
                if (countdown == 1) {
                    drawMultilineText("是否完成这次融合?", 8, -20);
                }
                break;
        }
        drawLeftSide();
        drawRightSide();
    }
    private void drawArrows(int x, int y, int halfWidth, int height, int gap) {
        for (int step = 0; step < 3; ++step) {
            // (tickCounter % 8) / 2 cycles 0 to 3 every two ticks, so steps 2, 1 and 0 light up in
            // turn and none is lit when the value is 0, giving an eight-tick chase.
            if (3 - step == Math.abs((tickCounter % 8) / 2)) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(39168);
            }
            graphics.fillTriangle(x, y + gap * step, x - halfWidth, y + height + gap * step, x + halfWidth, y + height + gap * step);
        }
    }
    /**
     * dirty is set on every call, so the description is rebuilt after any key in any phase.
     */
    private void updateFusion() {
        dirty = 1;
        switch (phase) {
            case 0:
                if (isBackKey()) {
                    phase++;
                    cursorX = 1;
                    cursorY = scrollOffset = 0;
                    return;
                }
                if (lastKey == -7) {
                    exitShop();
                    return;
                }
                break;
            case 1:
                if (isBackKey()) {
                    // Field 1 at 0 or below makes the confirm do nothing; field 6 is the number of
                    // fusions left for that entry.
                    if (fusionTable[cursorX][cursorY][1] <= 0)
                        return;
                    if (fusionTable[cursorX][cursorY][6] <= 0) {
                        showTextMessage("可融合次数为0，不能再融合", 0);
                        return;
                    }
                    fuseSource = cursorX;
                    fuseTarget = cursorY;
                    elementType = fusionTable[fuseSource][fuseTarget][0];
                    phase++;
                    return;
                }
                if (lastKey == -7) {
                    phase--;
                    return;
                }
                moveCursor(fusionCost[fuseSource], cols, rows);
                return;
            case 2:
                if (isBackKey()) {
                    phase++;
                    cursorY = scrollOffset = 0;
                    return;
                }
                if (lastKey == -7) {
                    phase--;
                    return;
                }
                break;
            case 3:
                if (isBackKey()) {
                    eventCount = cursorY;
                    catalogs[eventCount].resetCursor();
                    // A monster whose element in stats[16] matches the entry's stored ability
                    // keeps the stored chance in field 4; otherwise the chance falls to 3 percent.
                    if (catalogs[eventCount].stats[16] == fusionTable[fuseSource][fuseTarget][3]) {
                        exitFlag = fusionTable[fuseSource][fuseTarget][4];
                    } else {
                        exitFlag = 3;
                    }
                    phase++;
                    countdown = 0;
                    return;
                }
                if (lastKey == -7) {
                    phase--;
                    return;
                }
                moveListCursor(backKey, 7);
                return;
            case 4:
                if (countdown == 0) {
                    if (isBackKey()) {
                        countdown++;
                        return;
                    }
                    if (lastKey == -7) {
                        phase--;
                        return;
                    }
                } else if (countdown == 1) {
                    if (isBackKey()) {
                        // applyFusion runs before removeMonster, so eventCount still points at the
                        // chosen monster while its stats are read.
                        applyFusion(fuseTarget, eventCount);
                        removeMonster(eventCount);
                        exitShop();
                        return;
                    }
                    if (lastKey == -7) {
                        countdown--;
                    }
                }
        }
    }
    /**
     * Writes into table 1 at the given slot: it replaces the ability and chance, uses up one
     * fusion, and adds a twentieth of the monster's physical and magic stats to the stored
     * bonuses.
     */
    private void applyFusion(int slot, int catalogIndex) {
        fusionTable[1][slot][3] = (byte) catalogs[catalogIndex].stats[16];
        fusionTable[1][slot][4] = exitFlag;
        fusionTable[1][slot][6]--;
        // values are stored split into hundreds and remainder
        int i2, i3 = (i2 = catalogs[catalogIndex].stats[0] / 20) + getAttrValue(slot, 7);
        fusionTable[1][slot][7] = (byte) (i3 / 100);
        fusionTable[1][slot][8] = (byte) (i3 % 100);
        int i4, i5 = (i4 = catalogs[catalogIndex].stats[1] / 20) + getAttrValue(slot, 9);
        fusionTable[1][slot][9] = (byte) (i5 / 100);
        fusionTable[1][slot][10] = (byte) (i5 % 100);
        // Field 2 holds the index of the character equipped with this entry, or -1; an equipped
        // character has its skill slot set again.
        if (fusionTable[1][slot][2] != -1) {
            setSkillSlot(characterLists[fusionTable[1][slot][2]], 0, (byte) slot);
        }
    }
    private void initNewGame() {
        initRecords();
        initSlots();
        resetView();
        cursorX = 1;
        cursorY = 0;
        scrollOffset = 0;
        state = 115;
        sortInventory();
        cursor = -1;
        animating = true;
        dirty = 1;
    }
    /**
     * stats[21] of -1 means no link; otherwise it indexes table 2, and the result is whether that
     * entry's field 0 equals id.
     */
    private boolean isLinkedTo(Hero unit, int id){
        if (unit.stats[21] == -1)
            return false;
        if (fusionTable[2][unit.stats[21]][0] == id)
            return true;
        return false;
    }
    /**
     * Does nothing in mode 1 or when stats[18] is -1; otherwise the entry's ability in field 3
     * fires with the percent chance in field 4.
     */
    private void triggerAbility(Hero unit, Hero target){
        if (unit.mode == 1)
            return;
        if (unit.stats[18] == -1)
            return;
        if (fusionTable[1][unit.stats[18]][3] != -1) {
            if (rollChance((int) fusionTable[1][unit.stats[18]][4])){
                switch (fusionTable[1][unit.stats[18]][3]) {
                    case 0:
                        adjustRage(randomRange(3, 20), 1);
                        break;
                    case 1:
                        applySkillEffect(9, target, 2, 0, 1);
                        break;
                    case 2:
                        applySkillEffect(7, target, 2, 0, 1);
                        break;
                    case 3:
                        // The effect value is a negative 45 percent of baseDamage; a base of 200
                        // gives -90.
                        applySkillEffect(13, target, 2, -baseDamage(activeUnit2, target) * 45 / 100, 1);
                        break;
                    case 4:
                        applySkillEffect(8, target, 2, 0, 1);
                        break;
                }
            }
        }
    }
    public final void initSlots() {
        // Unloads sprite slots 85 to 92, with the upper bound excluded.
        for (int i = 85; i < 93; ++i) {
            unloadSprite(i);
        }
    }
    private void initRecords() {
        // Unloads sprite slots 0 to 69 inclusive.
        for (byte b1 = 0; b1 <= 69; b1++)
            unloadSprite(b1);
    }
    private void releaseImages() {
        // The arrays are replaced with empty ones of the same length, so later indexed loads still
        // find slots.
        magicImages = null;
        magicImages = new Image[41];
        iconImages = null;
        iconImages = new Image[33];
        imageBack = null;
        buffImage = null;
        arrowImage = null;
    }
    public final void showMessage(String text) {
        // Lays the text out at the width held in textY, then resets both scroll positions so the
        // message starts at its first line.
        layoutText(text, textY, 1);
        scrollClip = 0;
        scrollLine = 0;
    }
    private void drawDescription(int section, int alt) {
        if (dirty == 1) {
            // With alt set to 1 the section moves up by five, so the fusion screens read
            // descriptions from index 5 onward.
            if (alt == 1)
                section += 5;
            if (section == 2) {
                short elem = catalogs[elementType].stats[16];
                // Maps each element index to a recommended partner element; for example, element 0
                // recommends element 4.
                byte[] order = {4, 2, 0, 1, 3};
                descriptions[section] = new StringBuffer().append("主妖兽属性为").append(elementNames[elem])
                        .append("，建议辅妖兽为").append(elementNames[order[elem]]).append("属性从而获得更多的属性加成。").toString();
            }
            layoutText(descriptions[section], 218, 0);
        }
        drawScrollingText(62, 11, 230, 3);
    }
    private void drawTitle(String text) {
        drawShadowText(3, text, 120, 5, 17);
    }
    private boolean isFusable(Hero unit){
        // True only when captureFlag is -1 and the unit reports itself as a civilian.
        if (captureFlag == -1 && unit.isCivilian())
            return true;
        return false;
    }
}
