/*
 * Runs a menu and battle screen as a state machine on top of GameView. onKeyPressed routes each
 * key by the byte state, and inside battle (-70) and settlement (-15) also by phase, to a handler
 * method, while updateBattleState draws and advances settlement once per frame. Party data lives
 * in characterLists (three heroes), catalogs (stored pets) and allies (four battle slots filled
 * from both), and is saved and loaded as byte streams through accessRecordStore keys 4, 5 and 6.
 * fusionTable records which role holds each skill entry, and setSkillSlot keeps it in step.
 * Handlers share cursor, itemIndex, busyFlag and frameCounter, and most settlement steps wait
 * until busyFlag is 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {

    /**
     * Vertical position passed to layoutText when the help and about texts are laid out.
     */
    short textY;
    public byte auxFlag;
    public byte defaultStance = 2;
    public byte cursorRow = 0;
    public byte cooldownLimit = 30;
    /**
     * Its length is the bound that textPos is checked against before handleMenuKey opens the
     * action menu on a confirm.
     */
    public byte[] itemIds;
    public GameScreen2 canvas;
    public Man player;
    /**
     * Current screen mode, which onKeyPressed switches on: -70 is battle command input, -15
     * settlement, 41 the quit question, and the other values select menu handlers.
     */
    public byte state = 1;
    /**
     * Step within the current state, read by the -70 key branch and by updateBattleState and
     * handleBack during settlement.
     */
    public byte phase = 0;
    public byte subState;
    public byte captureFlag;

    int centerX, centerY;            //图片中心
    /**
     * Counts calls to updateBattleState since resetTimer. Below 15 the new level blinks, and the
     * phase 2 prompt and continue key stay off.
     */
    public short frameCounter;
    public byte flagD;
    public int counter = 0;

    /**
     * The three player heroes, always saved and loaded together under record key 6; those with
     * lockFlag 1 fill allies slots 1 and 2.
     */
    public Hero[] characterLists;
    /** 仓库单位数量 */
    public byte maxPets;
    /** 仓库单位数量 */
    private byte backKey;
    /**
     * Stored pets, sized to maxPets (10) on load; entries from backKey onward stay null.
     */
    public Hero[] catalogs;

    /** 菜单选项 */
    public String[] menuItems;
    /**
     * Indexed [table][entry][field]. setSkillSlot uses table 1 for skill slot 0 and table 2 for
     * the other slots, with field 2 holding the role index of the hero that has the entry, or -1
     * when free.
     */
    public byte[][][] fusionTable;//融合表
    /**
     * Per-table multiplier: table t holds fusionCost[t] * cellCount entries, and the value is also
     * the first byte of that table in the saved record.
     */
    public byte[] fusionCost;//融合价格
    /**
     * -1 means nothing is highlighted. In the quit question 0 is 否 and 1 is 是, and in settlement
     * phase 4 it indexes candidateIds.
     */
    public byte cursor = -1;
    private Image backgroundImage2;

    /**
     * Labels for the four attributes shown in settlement phase 3, matched by position to
     * bonusIndexes.
     */
    public final String[] bonusNames = {"强壮", "悟性", "健康", "敏捷"};
    /** 奖励积分对应的属性 */
    public final byte[] bonusIndexes = {0, 1, 2, 3};
    /** 属性提升标致 */
    private Image arrowImage = null;
    /** 从菜单返回 */
    public byte returnFlag = 0;

    /**
     * Settlement drops as [id, count] rows. computeRewards fills up to eight rows and then trims
     * the array to the used prefix.
     */
    public byte[][] rewards;
    /**
     * startStage sets it to 1. In that mode a false result from awardExpAndLevelUp leads to
     * exitBattleScene instead of endRound.
     */
    public byte expMode = 0;
    public int stageIndex = 0;
    public boolean battleWon = false;
    /**
     * Skill ids offered in settlement phase 4; cursor indexes it both for the description text and
     * in learnSkill.
     */
    public byte[] candidateIds;
    private byte spareIndex;
    /**
     * Index into catalogs of a pet added during settlement, or -1. Phase 5 takes that pet out of
     * battle through setInBattle before the round ends.
     */
    public byte lastAddedPet = -1;
    /**
     * Non-zero while a paged message is shown. Each confirm advances two lines of textRuns2 until
     * the last page, then clears this value and the region cache.
     */
    public byte msgType;
    /**
     * While above 0, onKeyPressed acts only on a confirm, which clears it. Settlement steps wait
     * for it to reach 0 before moving on.
     */
    public byte busyFlag;
    /**
     * Reset to -1 at the start of every key press.
     */
    public short wrapKey = -1;
    public byte extraMode;
    private final int[][] panelColors = {{16325183, 11668777, 7540255}, {7540255, 6488338, 4719631}, {1761785, 893618, 944499},
            {944499, 347734, 15941}, {16367130, 11699213, 7558926}, {7558926, 6572291, 5389313},
            {1767885, 897680, 947038}, {2123597, 1788983, 1783077}};
    public boolean refreshFlag = false;
    public byte pendingSlot = -1;
    public byte tempValue;
    public byte stepFlag = 0;
    /**
     * Four battle slots: 0 and 3 come from stored pets with lockFlag 1, and 1 and 2 from heroes
     * with lockFlag 1.
     */
    public Hero[] allies;
    public Hero[] enemies;
    public Unit[] units;
    public Hero activeHero;
    private Animation[] animations;
    public static Unit sharedUnit;
    /**
     * Set to 1 by every setMode call.
     */
    public byte dirty2 = 1;
    /**
     * When 1, states -70 and 104 ignore every key except 48. Pressing 48 clears this flag before
     * the state switch, so that key is then handled normally.
     */
    public byte flag;
    public byte menuPage = 0;
    public byte menuOffset = 0;
    public byte selectRow;
    public byte selectCol;
    public byte listTop;
    public byte listSize;
    public byte scrollIndex = 0;
    public byte tabIndex;
    public byte pageCount;
    public byte itemCount;
    public byte targetSlot;
    public byte sourceSlot;
    public byte resultSlot;


    /**
     * Puts skillId, or -1 to empty it, into one of the four skill slots kept in
     * unit.stats[18..21], updates fusionTable ownership, and refreshes the two stats tied to that
     * slot. Example: slotIndex 2 with skillId 1 frees the old entry in table 2, sets stats[20] = 1
     * and fusionTable[2][1][2] to the hero's role index, sets stats[34] = getPowerValue(1, 4) and
     * stats[36] = getPowerValue(1, 6), and then calls recalcDerived.
     */
    private void setSkillSlot(Hero unit, int slotIndex, byte skillId) {
        // Slot 0 maps to table 1, and every other slot to table 2.
        int tbl = (slotIndex == 0) ? 1 : 2;
        if (skillId == -1) {
            // Both branches release the previous entry before the slot changes, so the old entry
            // does not stay marked as owned by this hero.
            if (unit.stats[18 + slotIndex] != -1) {
                fusionTable[tbl][unit.stats[18 + slotIndex]][2] = -1;
            }
            unit.stats[18 + slotIndex] = -1;
        } else {
            if (unit.stats[18 + slotIndex] != -1) {
                fusionTable[tbl][unit.stats[18 + slotIndex]][2] = -1;
            }
            unit.stats[18 + slotIndex] = (short) skillId;
            fusionTable[tbl][skillId][2] = unit.getRoleIndex();
        }
        if (skillId != -1) {
            // Slot 0 takes its values through getAttrValue, slots 1 to 3 through getPowerValue;
            // any other slot index changes no derived stat.
            switch (slotIndex) {
                case 0:
                    unit.stats[31] = getAttrValue(skillId, 7);
                    unit.stats[33] = getAttrValue(skillId, 9);
                    break;
                case 1:
                    unit.stats[32] = getPowerValue(skillId, 3);
                    unit.stats[35] = getPowerValue(skillId, 5);
                    break;
                case 2:
                    unit.stats[34] = getPowerValue(skillId, 4);
                    unit.stats[36] = getPowerValue(skillId, 6);
                    break;
                case 3:
                    unit.stats[37] = getPowerValue(skillId, 5);
                    unit.stats[38] = getPowerValue(skillId, 6);
                    break;
                default:
                    break;
            }
        } else {
            // Emptying a slot zeroes the same stat pair that a skill in that slot would set.
            switch (slotIndex) {
                case 0:
                    unit.stats[31] = 0;
                    unit.stats[33] = 0;
                    break;
                case 1:
                    unit.stats[32] = 0;
                    unit.stats[35] = 0;
                    break;
                case 2:
                    unit.stats[34] = 0;
                    unit.stats[36] = 0;
                    break;
                case 3:
                    unit.stats[37] = 0;
                    unit.stats[38] = 0;
                    break;
                default:
                    break;
            }
        }
        // Runs last so the derived totals include the new slot values.
        unit.recalcDerived();
    }


    /**
     * Restarts the settlement timing, so the level blink and the 15-frame wait before continuing
     * begin again.
     */
    private void resetTimer()
    {
        this.frameCounter = 0;
    }


    /**
     * Enters battle command mode -70 with the first unit selected, starts the turn, and marks the
     * menu ready before resetting the selection.
     */
    private void doFight()
    {
        startScroll();
        state = -70;
        selectNextUnit(0);
        beginTurn();
        //初始移动游标
        menuReady = 1;
        resetSelection();
    }


    /** change state  */
    private void setMode(byte newState)
    {
        // Switches state and clears the per-mode counters textPos, waitTimer and itemIndex; the
        // cursor always ends at -1.
        dirty2 = 1;

        this.state = newState;
        resetLayout();

        textPos = 0; waitTimer = 0; itemIndex = 0;

        // Mode 35 also resets layoutIndex and starts the selection on allies at 1; mode 45 starts
        // it on catalogs at 0.
        if (this.state == 35)
        {
            updateSlotIndex();
            layoutIndex = 0;
            moveSelection(1, allies);
        }
        else if (this.state == 45)
        {
            moveSelection(0, catalogs);
        }
        flagD = 1;
        cursor = -1;
    }


    /**
     * Drops the pending key flags and then lets handleCursorKeys act on lastKey.
     */
    public final void resetInput()
    {
        clearKeyFlags();
        handleCursorKeys();
    }

    /** clear input buffer */
    public final void clearKeyFlags()
    {
        // Clearing both static flags marks the current press as consumed.
        GameScreen2.pressedFlag = false;
        GameScreen2.heldFlag = false;
    }


    /**
     * Handles the quit question of state 41. Confirm on 否 (cursor 0), or key -7, closes the dialog
     * and resets the canvas; confirm on 是 (cursor 1) switches the canvas to mode 2; any other key
     * moves the cursor.
     */
    private void handleConfirm(int key)
    {
        if (isBackKey())
        {
            if (cursor == 0)
            {
                cursor = -1;
                canvas.reset();
                closeDialog();
            }
            else if (cursor == 1)
            {
                canvas.setMode(2);
            }
        }
        else if (key == -7)
        {
            cursor = -1;
            canvas.reset();
            closeDialog();
        }
        else
        {
            lastKey = key;
            resetInput();
        }

        // Flags are cleared on every path, including after cursor movement.
        clearKeyFlags();
    }


    /**
     * Routes a key press. The busy and message overlays come first and return early; after that
     * the state switch picks a handler.
     */
    public final void onKeyPressed(int key)
    {
        wrapKey = -1; lastKey = key;
        if (this.flag == 1 && key == 48)
        {
            this.flag = 0;
        }
        // While busy, only a confirm does anything: it clears busyFlag and canvas.subMode, and
        // moves the player from state 11 to 0 or from 17 to 16.
        if (busyFlag > 0)
        {
            if (isBackKey())
            {
                canvas.subMode = 0;
                busyFlag = 0;
                if (null != this.player)
                {
                    if (player.state == 11)
                    {
                        player.state = 0;
                    }
                    else if (player.state == 17)
                    {
                        player.state = 16;
                    }
                }

                clearKeyFlags();
                return;
            }
            clearKeyFlags();
            return;
        }
        // Messages page two lines at a time. Example: with textRuns2.length 5 and scrollLine 2, 2
        // + 2 < 5, so scrollLine becomes 4; the next confirm finds 4 + 2 >= 5 and closes the
        // message.
        if (msgType > 0)
        {
            if (isBackKey())
            {
                if (scrollLine + 2 >= textRuns2.length)
                {
                    msgType = 0;
                    clearRegionCache();
                    menuReady = 1;
                }
                else
                {
                    scrollLine += 2;
                }
            }
            clearKeyFlags();
            return;
        }

        switch (state)
        {
            case -70:
            {
                if (flag == 1 && key != 48)
                {
                    return;
                }
                // Phase 0 updates the chosen action and marks the menu ready, phase 1 confirms a
                // skill, and phase 2 handles the inventory.
                switch (phase)
                {
                    case 0:
                        updateAction();
                        menuReady = 1;
                        break;
                    case 1:
                        confirmSkill();
                        break;
                    case 2:
                        handleInventory();
                        break;
                    default:
                        break;
                }
                break;
            }
            case -15:
                handleBack();
                break;
            case -12:
                handleMapInput();
                break;
            case -10:
                player.onKeyPressed(key);
                break;
            case 18:
                handleMenuKey(key);
                break;
            case 19:
                handleNotifyKey();
                break;
            case 25:
                handleNotifyKey();
                break;
            case 35:
                handleInput(allies);
                break;
            case 40:
            {
                // Any key in state 40 opens the quit question with 是 highlighted.
                clearKeyFlags();
                /** 询问用户是否退出 */
                state = 41;
                menuItems = new String[]{"否", "是"};
                cursor = 1;
                break;
            }
            case 41:
                handleConfirm(key);
                break;
            case 45:
                handleInput(catalogs);
                break;
            case 46:
                handleSkillSwap();
                break;
            case 99:
                handleSkillStudy();
                break;
            case 101:
                handleGemSelect();
                break;
            case 102:
                handlePetItem();
                break;
            case 103:
                handlePetFusion();
                break;
            case 104:
                if (flag == 1 && key != 48)
                {
                    return;
                }
                updateRefine();
                break;
            case 114:
                updateFusion();
                break;
            case 115:
                handleGemMerge();
                break;
            default:
                break;
        }
        // In state -10 the key flags stay set unless the key is confirm, so later code can still
        // read them; every other state clears them here.
        if (state != -10 || state == -10 && isBackKey())
        {
            clearKeyFlags();
        }

    }


    /**
     * In menu state 18 with nothing highlighted, -7 leaves the menu, confirm opens the action menu
     * while textPos is within itemIds, and other keys move the cursor using cols and rows. With a
     * highlighted choice the reward is claimed instead.
     */
    private void handleMenuKey(int key)
     {
         clearKeyFlags();
         if (cursor == -1)
         {
             if (!isBackKey())
             {
                 if (key == -7)
                 {
                     // The background image reference is dropped on both ways out.
                     backgroundImage2 = null;
                     if (returnFlag == 1)
                     {
                         // Control returns to state -70, and returnFlag is cleared so the next
                         // exit leaves the battle scene.
                         state = -70;
                         returnFlag = 0;
                         return;
                     }
                     exitBattleScene();
                     return;
                 }
                 moveCursor(1, cols, rows);
                 return;
             }
             if (textPos < itemIds.length)
             {
                 initActionMenu();
                 return;
             }
         }
         else
         {
            claimReward();
         }
     }


    /**
     * Chooses the companion hero for ally slot 2: team 0 picks characterLists[1], team 1 picks
     * characterLists[2], and team 2 puts a fresh Hero in the slot. The picked hero takes the level
     * in stats[17] of characterLists[0], is recalculated and gets lockFlag 1, while the other hero
     * is unlocked and passed to fillSlots. Any other team value changes nothing.
     */
    public final void swapActiveTeam(int team)
    {
        if (team == 0)
        {
            allies[2] = null;
            allies[2] = characterLists[1];
            characterLists[1].lockFlag = 1;
            characterLists[2].lockFlag = 0;

            // 人物升级
            characterLists[1].stats[17] = characterLists[0].stats[17];
            characterLists[1].recalculate();
            fillSlots(characterLists[2]);
            return;
        }
        if (team == 1) {
            allies[2] = null;
            allies[2] = characterLists[2];
            characterLists[2].lockFlag = 1;
            characterLists[1].lockFlag = 0;
            characterLists[2].stats[17] = characterLists[0].stats[17];
            characterLists[2].recalculate();
            fillSlots(characterLists[1]);
            return;
        }
        if (team == 2)
        {
            // The replaced hero's lockFlag is cleared before the slot changes, so buildActiveTeam
            // will not pick it after a reload.
            allies[2].lockFlag = 0;
            allies[2] = new Hero();
            fillSlots(characterLists[1]);
            fillSlots(characterLists[2]);
        }
    }


    /**
     * Serializes either the stored pets (slot 0, record key 5) or the three heroes (any other
     * slot, key 6) as a count byte followed by writeMonster records. The bytes are then copied
     * into a fixed 1200- or 500-byte buffer before writing. Any exception ends the save without
     * writing.
     */
    private void saveData(int slotIndex)
    {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            if (slotIndex == 0)
            {
                // set pet info
                out.write(this.backKey);
                for (int i = 0; i < backKey; i++)
                {
                    writeMonster(out, catalogs[i]);
                }
                // Because of the fixed size the stored record always has the same length, and the
                // unused tail stays zero.
                byte[] temp = new byte[1200];
                System.arraycopy(out.toByteArray(), 0, temp, 0, out.toByteArray().length);
                accessRecordStore(5, temp, 2);
                return;
            }
            // set own info
            out.write(3);
            for (int i = 0; i < 3; i++)
            {
                writeMonster(out, this.characterLists[i]);
            }
            byte[] temp = new byte[500];
            System.arraycopy(out.toByteArray(), 0, temp, 0, out.toByteArray().length);
            accessRecordStore(6, temp, 2);
            return;
        }
        catch (Exception localException) {
            return;
        }
    }


    /**
     * Loads pets (slot 0, key 5) or heroes (key 6). A first byte of -1 means no record, which
     * gives an empty pet store or three default heroes with starter items and skills. Each branch
     * ends by filling the allies slots it owns.
     */
    private void loadData(int slotIndex)
    {

        // allies is created on first use, so either slot can be loaded first.
        if (allies == null) {
            allies = new Hero[4];
            for (int i = 0; i < 4; i++) {
                allies[i] = new Hero();
            }
        }

        byte[] buffer = accessRecordStore(5 + slotIndex, null, 1);
        if (slotIndex == 0)
        {
            // Capacity is fixed at 10, and backKey entries are read into the front.
            maxPets = 10;
            catalogs = new Hero[maxPets];
            if (buffer[0] == -1)
            {
                backKey = 0;
            }
            else
            {
                ByteArrayInputStream input = new ByteArrayInputStream(buffer);
                backKey = (byte) input.read();
                for (int i = 0; i < backKey; i++)
                {
                    catalogs[i] = new Hero();
                    readMonster(input, catalogs[i]);
                }
            }

            buildTeamFromRoster();
            return;
        }
        characterLists = new Hero[3];
        if (buffer[0] == -1)
        {
            // 初始角色数据
            byte[] slot = {1, 1, 0};
            byte[] role = {1, 1, 15};
            for (byte b = 0; b < 3; b++)
            {
                characterLists[b] = new Hero();
                // Hero b gets id 67 + b, role 1, 1 or 15, and lockFlag 1, 1 or 0, so only the
                // first two start locked.
                characterLists[b].initialize(67 + b, role[b], 0, 0, 1);
                characterLists[b].mode = 0;
                characterLists[b].lockFlag = slot[b];
            }
            // The list repeats three ids, so each is added twice.
            byte[] starterItems = {31, 44, 43, 31, 44, 43};
            for (byte n = 0; n < starterItems.length; n++) {
                addItemToBag(starterItems[n], 1);
            }
            // Heroes 0 and 1 receive skills in slots 0 to 2 before fullRestore, so the restore
            // runs after the stats setSkillSlot sets.
            setSkillSlot(characterLists[0], 0, (byte) 0);
            setSkillSlot(characterLists[0], 1, (byte) 0);
            setSkillSlot(characterLists[0], 2, (byte) 1);
            characterLists[0].fullRestore();
            setSkillSlot(characterLists[1], 0, (byte) 1);
            setSkillSlot(characterLists[1], 1, (byte) 2);
            setSkillSlot(characterLists[1], 2, (byte) 3);
            characterLists[1].fullRestore();
        }
        else
        {
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            // skip the stored count
            input.read();

            for (int b = 0; b < 3; b++) {
                characterLists[b] = new Hero();
                readMonster(input, characterLists[b]);
            }
        }
        buildActiveTeam();
    }


    /**
     * Copies up to two heroes with lockFlag 1 into allies[1] and allies[2] in list order; with the
     * defaults these are heroes 0 and 1. A slot left unfilled keeps its previous Hero.
     */
    private void buildActiveTeam()
    {
        byte index = 1;
        for (byte b = 0; (index <= 2) && (b < 3); b++) {
            if (this.characterLists[b].lockFlag == 1) {
                allies[index] = this.characterLists[b];
                index++;
            }
        }
    }

    /** 从仓库中取出已上场的宠物放入队伍的0号和3号位 */
    private void buildTeamFromRoster()
    {
        // Pets follow the same rule. Example: if only catalogs[4] is locked, allies[0] becomes
        // catalogs[4] and allies[3] is not changed.
        byte[] slots = {0, 3};
        byte filled = 0;
        for (byte b = 0; b < backKey && filled < 2; b++) {
            if (catalogs[b].lockFlag == 1) {
                allies[slots[filled]] = catalogs[b];
                filled++;
            }
        }
    }

    /** 保存融合表 */
    private void saveFusionTable()
    {
        // Record layout for each table: one fusionCost byte, then for each of its entries a length
        // byte followed by that many values. loadFusionTable reads back this layout and expects
        // exactly four tables.
        byte[] buffer = new byte[1000];
        int pos = 0;
        for (int t = 0; t < fusionTable.length; t++) {
            buffer[pos++] = fusionCost[t];
            int count = fusionCost[t] * cellCount;
            for (int c = 0; c < count; c++) {
                byte len;
                buffer[pos++] = len = (byte) fusionTable[t][c].length;
                for (byte b = 0; b < len; b++) {
                    buffer[pos++] = fusionTable[t][c][b];
                }
            }
        }
        accessRecordStore(4, buffer, 2);
    }

    /** 读取融合表，没有记录时建立默认表 */
    private void loadFusionTable()
    {
        // With no record, it builds four tables of 2 * cellCount zeroed two-byte entries and does
        // not save them.
        byte[] buffer;
        if ((buffer = accessRecordStore(4, null, 1))[0] == -1) {
            fusionCost = new byte[]{2, 2, 2, 2};
            fusionTable = new byte[4][][];
            for (int t = 0; t < fusionTable.length; t++) {
                int count = fusionCost[t] * cellCount;
                fusionTable[t] = new byte[count][];
                for (byte c = 0; c < count; c++) {
                    fusionTable[t][c] = new byte[2];
                }
            }
            return;
        }
        fusionCost = new byte[4];
        fusionTable = new byte[4][][];
        int pos = 0;
        // Reads in the same order that saveFusionTable writes, so the two layouts must change
        // together.
        for (int t = 0; t < 4; t++) {
            fusionCost[t] = buffer[pos++];
            int count = fusionCost[t] * cellCount;
            fusionTable[t] = new byte[count][];
            for (int c = 0; c < count; c++) {
                byte len = buffer[pos++];
                fusionTable[t][c] = new byte[len];
                for (byte b = 0; b < len; b++) {
                    fusionTable[t][c][b] = buffer[pos++];
                }
            }
        }
    }

    /** 滚动的黑色三角幕 */
    private void drawCurtain()
    {
        // With scrollOffset 0 the edge starts at x 440, past the 240-wide screen. Each unit of
        // scrollOffset moves it 60 pixels left, and each row 20 pixels higher sits 50 pixels
        // further right.
        graphics.setColor(0x000000);
        int doorWidth = -canvas.scrollOffset * 60 + 240 + 200;
        for (int i = 320; i > -20; i -= 20)
        {
            graphics.fillTriangle(doorWidth, i, doorWidth, i + 20, doorWidth - 200, i + 10);
            graphics.fillRect(doorWidth, i, 240 - doorWidth, 20);
            doorWidth += 50;
        }
    }

    /**
     * @param progress  当前进度
     * @param total  总量
     */
    public final void drawLoadingBar(int progress, int total)
    {
        // The bar spans x 10 to 230, and the marker goes to 10 + progress * 220 / total, so 50 of
        // 100 puts it at x 120. tickCounter % 6 / 3 switches the sprite between frames 2 and 3
        // every three calls.
        drawGauge(10, 287, 220, total, progress, 3);
        if (GameData.effectImages[14] != null) {
            drawSprite(graphics, GameData.effectImages[14], GameData.npcFrames[14], GameData.npcAnims[14],
                    2 + tickCounter % 6 / 3, 10 + progress * 220 / total, 335, 0);
        }
        tickCounter++;
    }

    public final void showHelp()
    {
        // Lays out the first line of the help text resource at textY.
        layoutText(loadTextLines("help")[0], textY, 1);
    }

    public final void showAbout()
    {
        layoutText(loadTextLines("about")[0], textY, 1);
    }

    /**
     * Draws menuItems as a vertical stack of panels centred on left, offsetY apart, with the
     * cursor row in white. Width comes from the longest item: 4 characters at a cjkCharWidth of 12
     * give halfWidth (48 >> 1) + 10 = 34, so panels are 68 wide.
     */
    public final void drawMenu(int left, int top, int offsetY)
    {
        int maxCjkChars = 0;
        for (int p = 0; p < menuItems.length; p++)
        {
            maxCjkChars = Math.max(maxCjkChars, menuItems[p].length());
        }
        int halfWidth = (maxCjkChars * cjkCharWidth >> 1) + 10;
        for (int i = 0; i < menuItems.length; i++)
        {
            drawPanel(i == cursor, left - halfWidth, top + offsetY * i, halfWidth << 1, 26);

            if (i == cursor) graphics.setColor(0xFFFFFF);
            else graphics.setColor(0x94aeb4);

            drawText(graphics, this.menuItems[i], left, top + 4 + offsetY * i, 17);
        }
        drawLeftSide();
    }

    /** 以等级计算升级所需要的经验 */
    private static int levelCost(int level)
    {
        // Experience needed at a level grows with its square: level 3 needs 3 * 3 * 30 = 270. It
        // is the gauge maximum in settlement phase 2.
        return level * level * 30;
    }

    /**
     * Merges a drop into rewards. The first row with count 0 takes the id, and a row that already
     * holds the id adds level to its count. Rows fill from the front, so an empty row ends the
     * search; when all eight rows hold other ids the drop is lost.
     */
    private void addReward(int skillId, int level)
    {
        for (byte index = 0; index < rewards.length; index++)
        {
            if (rewards[index][1] == 0)
            {
                rewards[index][1] = (byte) level;
                rewards[index][0] = (byte) skillId;
                return;
            }
            if (this.rewards[index][0] == skillId)
            {
                this.rewards[index][1] += level;
                return;
            }
        }
    }

    /** 根据被击败的敌人统计奖励 */
    private void computeRewards()
    {
        // Eight rows bound the number of distinct drops per battle.
        this.rewards = new byte[8][2];

        for (byte i = 0; i < enemies.length; i++)
        {
            if (enemies[i].state != -1)
            {
                short id = (short) enemies[i].unitId;//id代表不同奖励配置

                //配置表的长度不能为0
                if (GameData.comboTable[id].length > 0)
                {
                    // If element 0 is not -1 it is a percent chance, element 1 is the drop id, and
                    // element 2 picks one item (1) or randomRange(1, 2) items (2); any other mode
                    // gives nothing. Otherwise every element after 0 is a guaranteed drop.
                    if (GameData.comboTable[id][0] != -1)
                    {
                        if (rollPercent((int) GameData.comboTable[id][0]))
                        {
                            if (GameData.comboTable[id][2] == 1)
                            {
                                addReward(GameData.comboTable[id][1], 1);
                            }
                            //次数随机
                            else if (GameData.comboTable[id][2] == 2)
                            {
                                addReward(GameData.comboTable[id][1], randomRange(1, 2));
                            }
                        }
                    }
                    //fixed
                    else
                    {
                        for (byte b = 1; b < GameData.comboTable[id].length; b++)
                        {
                            addReward(GameData.comboTable[id][b], 1);
                        }
                    }
                }
            }
        }
        // Counts the filled prefix and copies it into an array of exact size, so rewards.length is
        // the number of drops.
        byte arraySize = 0;
        for (byte m = 0; m < this.rewards.length; m++) {
            if (this.rewards[m][1] > 0) arraySize++;
            else break;
        }
        byte[][] temp = this.rewards;
        this.rewards = new byte[arraySize][2];
        for (byte m = 0; m < arraySize; m++) {
            this.rewards[m][0] = temp[m][0];
            this.rewards[m][1] = temp[m][1];
        }
    }


    /**
     * Per-frame settlement driver with one branch per phase. Phase 0 announces victory once,
     * grants held items and adjusts spirit, then waits on busyFlag. Phase 1 hands out rewards and
     * then experience. Phases 2 to 4 draw the level, attribute and skill screens, whose input
     * handleBack reads. Phase 5 withdraws a newly added pet. frameCounter advances on every call.
     */
    private void updateBattleState()
    {
        if (phase == 0)
        {
            // itemIndex 0 means the announcement has not run yet; setting it to 1 keeps this block
            // to a single run.
            if (itemIndex == 0)
            {
                showTextMessage("战斗胜利", 2);
                itemIndex = 1;
                for (int i = 0; i < allies.length; i++)
                {
                    if (allies[i].targetIndex != -1) {
                        addItemToBag(allies[i].targetIndex, 1);
                    }

                    if (allies[i].isActive()) {
                        allies[i].adjustSpirit(-1);
                    } else if (allies[i].state == 12) {
                        allies[i].adjustSpirit(-5);
                    }
                }
            }
            if (this.busyFlag == 0)
            {
                endRound();
                computeRewards();
            }
        }
        else if (phase == 1)
        {
            // Rewards are granted one per frame and only while busyFlag is 0. Once itemIndex
            // equals rewards.length, experience is awarded once, and itemIndex moves past it to
            // the final step.
            if (itemIndex < rewards.length)
            {
                if (busyFlag == 0)
                {
                    addItem(rewards[itemIndex][0], rewards[itemIndex][1]);
                    itemIndex++;
                }
            }
            else if (itemIndex == rewards.length)
            {
                if (this.busyFlag == 0) {
                    this.battleWon = awardExpAndLevelUp();
                    itemIndex++;
                }
            }
            else if (this.busyFlag == 0)
            {
                // Only expMode 1 with a false awardExpAndLevelUp result leaves the battle scene
                // directly; every other case ends the round.
                if (expMode != 1)
                {
                    endRound();
                }
                else if (!this.battleWon)
                {
                    exitBattleScene();
                }
                else
                {
                    endRound();
                }
            }
        }
        else if (phase == 2)
        {
            drawPanel(false, 0, 0, 240, 320);

            // posSize counts the allies drawn, so cards stack 60 pixels apart with no gaps for
            // null or state -1 slots.
            byte posSize = 0;
            for (byte i = 0; i < allies.length; i++)
            {
                if (allies[i] != null && allies[i].state != -1)
                {
                    drawUnitCard(false, 60, 23, 10, i, posSize);
                    drawShadowText(1, allies[i].roleName, 64, 23 + posSize * 60, 20);
                    if (allies[i].tick > 0)
                    {
                        drawShadowText(0, "+" + allies[i].tick, 155, 23 + posSize * 60, 17);
                    }

                    // A spare value below stats[17] marks a gained level. The new level shows on
                    // even frames for the first 15 frames and stays on after that.
                    if (allies[i].spare < allies[i].stats[17])
                    {
                        // 升级时等级数字先闪烁
                        if (((frameCounter < 15) && (frameCounter % 2 == 0)) || (frameCounter >= 15))
                        {
                            drawNumber(allies[i].stats[17], 64, 48 + posSize * 60, 0, 5);
                        }
                    }
                    else
                    {
                        drawNumber(allies[i].spare, 64, 48 + posSize * 60, 0, 5);
                    }

                    drawShadowText(0, "级", 78, 43 + posSize * 60, 20);

                    drawGauge(132, 55 + posSize * 60, 60, levelCost(allies[i].stats[17]), allies[i].stats[22], 3);

                    allies[i].applyExp();
                    posSize++;
                }
            }
            if (frameCounter > 15)
            {
                drawContinuePrompt();
            }
        }
        else if (phase == 3)
        {
            // The arrow image is loaded the first time phase 3 draws.
            if (this.arrowImage == null) this.arrowImage = canvas.loadImage("/data/ui/up.png");
            drawPanel(false, 0, 0, 240, 320);

            drawUnitCard(false, 0, 24, 10, itemIndex, 0);

            drawBox(3, 86, 233, 140);
            drawBox(3, 251, 233, 41);
            graphics.setColor(0xffffc5);
            // Attribute rows appear only if this hero gained a level: the old value comes from
            // baseStats and the new one from stats through bonusIndexes.
            if (allies[itemIndex].stats[17] > allies[itemIndex].spare)
            {
                drawShadowText(1, allies[itemIndex].roleName, 129, 33, 17);
                drawShadowText(1, "属  性  提  升", 120, 90, 17);

                centerX = 50;
                centerY = 125;
                for (byte b8 = 0; b8 < bonusNames.length; b8++)
                {
                    drawShadowText(1, bonusNames[b8], centerX, centerY + b8 * 22, 20);
                    graphics.drawImage(this.arrowImage, centerX + 77 + 5, centerY + 4 + b8 * 22, 20);

                    drawNumber(allies[itemIndex].baseStats[b8], centerX + 60 + 5, centerY + 5 + b8 * 22, 1, 5);

                    drawNumber(allies[itemIndex].stats[this.bonusIndexes[b8]], centerX + 120 + 5, centerY + 5 + b8 * 22, 1, 4);
                }
            }

            // Reads rewards[0] as id and level pairs. A two-byte row gives one line, showing the
            // stored level plus one.
            byte[] skillLevels = this.rewards[0];
            for (byte b9 = 0; b9 < skillLevels.length / 2; b9++)
            {
                drawShadowText(1, getSpellName(skillLevels[b9 * 2]) + "升到" + (skillLevels[b9 * 2 + 1] + 1) + "级", 120, 260 + b9 * 20, 17);
            }
            drawContinuePrompt();
        }
        else if (this.phase == 4)
        {
            drawPanel(false, 0, 0, 240, 320);
            drawUnitCard(false, 0, 18, 10, itemIndex, 0);

            drawBox(3, 250, 233, 65);
            if (cursor != -1) {
                drawShadowText(1, "选择要学习的技能", 140, 20, 17);

                drawMenu(120, 133, 25);

                graphics.setColor(0xffffc5);
                // Text width is the screen less one character, with a left margin of half a
                // character: a cjkCharWidth of 12 gives 228 wide at margin 6.
                short tempX = (short) (240 - cjkCharWidth);
                // The description is laid out again only while menuReady is 1, not on every frame.
                if (menuReady == 1)
                {
                    layoutText(getSpellDescription(candidateIds[cursor], 0), tempX, 0);
                }
                drawScrollingText(65, (240 - tempX) >> 1, 255, 3);
            }
            else if (busyFlag == 0)
            {
                // With no choice open and nothing busy, control moves on to the next actor.
                findNextActor();
            }
        }
        else if (phase == 5)
        {
            if (lastAddedPet != -1) {
                setInBattle(catalogs[lastAddedPet], false);
            }
            endRound();
        }
        frameCounter++;
    }


    private void drawContinuePrompt()
    {
        // The prompt shows on four of every six frames.
        if (frameCounter % 6 < 4) {
            drawShadowText(1, "按5键继续", 120, 315, 33);
        }
        drawKeyHint(80);
    }


    /** 开始战斗结算 */
    public final void startStage(int stageNum)
    {
        // Prepares settlement: clears busyFlag, rewards and captureFlag, records the stage and
        // sets expMode 1. phase is assigned after changeState(-15), so settlement starts at phase
        // 1 whatever changeState sets.
        busyFlag = 0;
        this.expMode = 1;
        this.stageIndex = stageNum;
        this.battleWon = false;
        this.rewards = new byte[0][];
        this.captureFlag = -1;
        changeState(-15);
        this.phase = 1;
    }

    /**
     * Confirm handling during settlement. Phases 0 and 1 ignore input, phase 2 continues only
     * after 15 frames, and phase 3 continues on any confirm. Phase 4 learns the highlighted skill
     * and moves on once nothing is busy; other keys move the cursor.
     */
    private void handleBack()
    {
        if (phase == 0) {
            return;
        }
        if (phase == 1) {
            return;
        }
        if (phase == 2)
        {
            if (isBackKey() && frameCounter > 15)
            {
                endRound();
                // itemIndex -1 is the start point passed to findNextUnitWithData.
                itemIndex = -1;
                findNextUnitWithData();
                return;
            }
        }
        else if (phase == 3)
        {
            if (isBackKey()) {
                findNextUnitWithData();
                return;
            }
        }
        else if (phase == 4)
        {
            if (isBackKey())
            {
                if (cursor != -1) {
                    learnSkill();
                }
                if (busyFlag == 0) {
                    findNextActor();
                    return;
                }
            } else {
                handleCursorKeys();
            }
        }
    }


    /**
     * Draws a bar, a round button and the icon of allies[unitIndex] at row * spacing below top.
     * Callers that pass row 0 keep the card at top.
     */
    private void drawUnitCard(boolean highlight, int spacing, int top, int iconX, int unitIndex, int row) {
        int offset = row * spacing;
        drawBar(highlight, top + offset - 16, 41);
        drawRoundButton(highlight, top - 8 + offset);
        drawUnitIcon(allies[unitIndex].unitId, iconX, top + row * spacing, 1);
    }


    /**
     * Stores the highlighted candidate in the hero's first free skill entry at level 0 and shows a
     * learned message. It then sets cursor to -1, which lets handleBack and updateBattleState move
     * on.
     */
    private void learnSkill()
    {
        addSkillEntry(allies[itemIndex], candidateIds[cursor], 0);

        //成功学习信息
        showTextMessage(allies[itemIndex].roleName + "学会了 " + getSpellName(candidateIds[cursor]) + "", 0);

        cursor = -1;
    }

    /** 在第一个空位记下技能和等级 */
    public static void addSkillEntry(Hero unit, int skillId, int level) {
        // skillSlots[0] holds ids and skillSlots[1] holds levels at the same index. -1 marks a
        // free entry, and if none is free the skill is not added.
        for (byte b = 0; b < unit.skillSlots[0].length; b++) {
            if (unit.skillSlots[0][b] == -1) {
                unit.skillSlots[0][b] = (byte) skillId;
                unit.skillSlots[1][b] = (byte) level;
                return;
            }
        }
    }

}
