/*
 * Handles what happens after a battle, the monster pot, on-screen messages and the world map, on
 * top of GameView. After a battle, distributeExp gives out experience. nextLevelUp and
 * nextSkillLearner then move memberIndex through the allies one at a time, and advanceBattleStep
 * moves battleStep on. endBattle clears the battle and sets state to -11, which returnToMap later
 * turns into entering a city. showMessage sets a message, and the draw methods run it each frame
 * by counting up messageTimer. openMap loads the map, handleMapInput moves around it and
 * drawWorldMap draws it, all sharing regionCities, cityLayout, regionIndex and cityIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView
{
    /**
     * Width passed to GameCanvas.wrapText when enterBattle wraps the battle tip.
     */
    public short tipsWidth = 208;
    /**
     * Characters per row, used to split scroll messages and text-box lines; a text box with 25
     * characters and 12 per line needs 3 rows.
     */
    public short charsPerLine;
    public byte statusStyle;
    /**
     * Passed as the last argument to drawStatus by drawPanel, together with statusStyle.
     */
    public byte statusMode = 2;
    public GameCanvas canvas;
    public Image[] softKeyImages;
    public Player player;
    /**
     * Screen state; endBattle sets -11, openMap sets -12, enterBattle sets -30, and closeMap and
     * returnToMap set -10.
     */
    public byte state = 1;
    public byte battleStep = 0;
    /**
     * Set by openMap to the state that opened the map; handleMapInput checks it for -10 to choose
     * between returnToMap and closeScreen.
     */
    public byte previousState;
    public byte battleFlag = 0;
    public byte battleType;
    public short frameCount;
    public byte subState;
    public int cursor = 0;
    public Monster[] teamMonsters;
    public byte potCapacity;//炼妖壶容量
    private byte potCount;
    public Monster[] potMonsters;
    public String[] learnOptions;
    /**
     * -1 outside the post-battle flow; nextSkillLearner resets it to 0 for each member it picks,
     * and endBattle sets it back to -1.
     */
    public byte resultPhase = -1;
    private short[][][] sceneData;
    private short[][] sceneOffsets;
    private byte[][] sceneLinks;
    private byte[][] sceneFlags;
    private String[] sceneNames;
    private byte[][] skillLevels;
    public byte menuMode;
    private boolean battleStarted = false;
    public byte loadStage;
    private Image battleOverlay = null;
    public byte[][] learnableSkills;
    /**
     * 0 means experience is summed from the defeated enemies' levels; any other value means
     * fixedExp is given and announced.
     */
    public byte expMode = 0;
    public int fixedExp = 0;
    public byte[] skillIds;
    private byte battleOutcome;
    public Image battleBackground = null;
    /**
     * Pot slot of the most recent monster added through storeMonster.
     */
    public byte newMonsterIndex = -1;
    public byte tipIndex = 0;
    public byte noticeFlag;
    /**
     * Counts up from 3 (set by showMessage) while a message shows; 0 means nothing is shown.
     */
    public byte messageTimer;
    public String scrollMessage;
    public String centerMessage;
    public String popupMessage;
    public int marqueeX;
    /**
     * Cached pixel width of the marquee text; -1 means not yet measured, and once measured it is
     * reused until something sets it back to -1.
     */
    public short marqueeWidth = -1;
    /**
     * Counts up each frame while the city-name banner animates; drawCityName stops it at 25.
     */
    public byte cityNameTimer;
    private String[] cityNames;
    public Image headImage = null;
    public static String[] monsterNames;
    private byte[][] cityLayout;
    private byte[][] regionCities;
    // 城市编号与该城轩辕剑片数量成对存放
    private byte[] swordFragments = {11, 1, 12, 3, 13, 1, 14, 3, 73, 2};
    /**
     * Index into regionCities for the region shown on the map, or -1 when openMap found no region
     * holding the player's city.
     */
    public byte regionIndex = -1;
    /**
     * Selected city on the map, moved by handleMapInput through neighbour entries in cityLayout.
     */
    public byte cityIndex;
    public short mapOffsetX;
    public short mapOffsetY;
    /**
     * Map viewport height used to centre the selected city vertically.
     */
    public short mapHeight = 244;
    private byte mapState;
    public Monster[] allies;
    public Monster[] enemies;
    public Sprite[] sprites;
    public Monster targetMonster;
    private Effect[] effects;
    public static Sprite cursorSprite;
    public Effect effect;
    public Monster activeMonster;
    public Monster[] battleQueue;
    public byte turnIndex = 0;
    public byte actionIndex;
    private byte effectX = 0;
    private byte effectY = 0;
    public static byte[] monsterTypes;
    public static byte[][] monsterStats;
    public static byte[][] monsterGrowth;
    public static byte[] monsterElements;
    public static byte[][][] monsterSkills;
    public byte actorIndex;
    public byte targetIndex;
    private byte battleTimer;
    private byte battleDelay;
    private String[] statusNames;
    private String[] statusInfos;

    // 查找下一个升级后可以学习技能的成员
    private void nextSkillLearner()
    {
        // Each newly picked member starts the learn flow at phase 0.
        resultPhase = 0;
        // memberIndex points at the member already handled, so it is incremented first;
        // nextLevelUp sets it to -1 before calling so the scan starts at 0.
        memberIndex++;
        // Skips dead allies and allies whose level (attrs[17]) did not rise past lastLevel
        // recorded in distributeExp.
        while (memberIndex < allies.length
                && (!allies[memberIndex].isAlive() || allies[memberIndex].lastLevel >= allies[memberIndex].attrs[17]))
        {
            memberIndex++;
        }
        // No member left to handle, so the battle moves to its next step.
        if (memberIndex >= allies.length)
        {
            advanceBattleStep();
            return;
        }
        // For kind 0, the hero index is found by matching the name against the first three
        // heroNames; with no match heroIndex ends at 3.
        if (allies[memberIndex].kind == 0)
        {
            byte heroIndex;
            for (heroIndex = 0; heroIndex < 3 && !allies[memberIndex].name.equals(GameData.heroNames[heroIndex]); heroIndex++)
            {
            }
            byte skill;
            // -1 means nothing to learn at this level, so the next member is tried; each recursive
            // call moves memberIndex forward, so the depth is at most the number of allies.
            if ((skill = GameData.heroSkillAt(allies[memberIndex].skillSets[0], heroIndex, allies[memberIndex].attrs[17])) == -1)
            {
                nextSkillLearner();
                return;
            }
            skillIds = new byte[]{skill};
            showSkillLearn();
            return;
        }
        // Other kinds ask for all skills learnable between the previous value of attrs[16] and the
        // current level; null moves on to the next member.
        skillIds = GameData.skillsToLearn(allies[memberIndex], allies[memberIndex].attrs[16], allies[memberIndex].attrs[17]);
        if (skillIds == null)
        {
            nextSkillLearner();
            return;
        }
        // Builds one menu label per offered skill id, in the same order as skillIds.
        learnOptions = new String[skillIds.length];
        for (int i = 0; i < learnOptions.length; i++)
        {
            learnOptions[i] = skillName(skillIds[i]);
        }
    }

    /**
     * Moves the battle on by one step and resets the shared frame counter and member cursor, so
     * the next step starts at frame 0 with the first ally.
     */
    private void advanceBattleStep()
    {
        battleStep++;
        frameCount = 0;
        memberIndex = 0;
        stepReady = 1;
    }

    // 等级过高的成员获得的经验减少
    private int scaleExp(int index, int exp)
    {
        // At level 30 or higher the member gets no experience at all.
        if (allies[index].attrs[17] >= 30)
        {
            return 0;
        }
        // Battles of type -1 are not scaled.
        if (battleType == -1)
        {
            return exp;
        }
        // Compares with the first hero's level, or 1 when there are no heroLevels; e.g. a level 12
        // monster with a level 8 hero differs by 4, more than 3, so 340 exp becomes 340 / 17 = 20.
        byte heroLevel = player.heroLevels == null ? (byte) 1 : player.heroLevels[0];
        if (allies[index].attrs[17] - heroLevel <= 3)
        {
            return exp;
        }
        return exp / 17;
    }

    /**
     * Computes the battle's experience, gives every ally its share and returns true when at least
     * one living ally reached the experience needed for its next level.
     */
    private boolean distributeExp()
    {
        int exp = 0;
        if (expMode == 0)
        {
            // Only enemies still placed (position not -1) count; two such enemies at levels 3 and
            // 5 give levelExp[3] + levelExp[5].
            for (int index = 0; index < enemies.length; index++)
            {
                if (enemies[index].position != -1)
                {
                    exp += GameData.levelExp[enemies[index].attrs[17]];
                }
            }
        }
        else
        {
            exp = fixedExp;
            showMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(exp).toString(), 2);
        }
        // Dead allies get 0 so that later display code can read gainedExp for every slot.
        for (int index = 0; index < allies.length; index++)
        {
            if (allies[index].isAlive())
            {
                allies[index].gainedExp = scaleExp(index, exp);
            }
            else
            {
                allies[index].gainedExp = 0;
            }
        }
        boolean levelUp = false;
        for (byte index = 0; index < allies.length; index++)
        {
            // lastLevel is recorded for every ally before experience is added; nextLevelUp and
            // nextSkillLearner compare against it to find who went up.
            allies[index].lastLevel = (byte) allies[index].attrs[17];
            if (allies[index].isAlive())
            {
                allies[index].markLevel();
                allies[index].addExp(allies[index].gainedExp);
                if (allies[index].exp >= allies[index].nextLevelExp())
                {
                    levelUp = true;
                }
            }
        }
        return levelUp;
    }

    /**
     * Moves memberIndex to the next living ally that either has new skills from newSkills() or
     * whose level rose; allies matching neither are skipped.
     */
    private void nextLevelUp()
    {
        memberIndex++;
        // A one-row table whose only row is replaced with the current member's new skills.
        learnableSkills = new byte[1][];
        while (memberIndex < allies.length)
        {
            if (allies[memberIndex] != null && allies[memberIndex].isAlive())
            {
                learnableSkills[0] = allies[memberIndex].newSkills();
                if (learnableSkills[0].length > 0 || allies[memberIndex].lastLevel < allies[memberIndex].attrs[17])
                {
                    break;
                }
            }
            memberIndex++;
        }
        // When no ally is left, the step advances and memberIndex is set to -1 so
        // nextSkillLearner's first increment lands on ally 0.
        if (memberIndex >= allies.length)
        {
            advanceBattleStep();
            memberIndex = -1;
            nextSkillLearner();
        }
    }

    /**
     * Closes a finished battle: warns about or removes pot monsters in the team, applies the
     * outcome for battle type 1, frees battle data and sets state -11 so returnToMap later calls
     * player.enterCity.
     */
    private void endBattle()
    {
        String notice = "";
        for (byte index = 0; index < allies.length; index++)
        {
            // Only placed allies of kind 1 that are in the team are checked.
            if (allies[index].position != -1 && allies[index].kind == 1 && allies[index].inTeam == 1)
            {
                // At attrs[24] of 0 or below the monster leaves the team and its ally slot is
                // replaced by a fresh Monster; at 20 or below only a warning is added.
                if (allies[index].attrs[24] <= 0)
                {
                    notice = new StringBuffer().append(notice).append(allies[index].name)
                            .append(" \u5bff\u547d\u4e3a0\uff0c\u4e0d\u80fd\u7ee7\u7eed\u6218\u6597\u3002").toString();
                    allies[index].inTeam = 0;
                    allies[index] = new Monster();
                }
                else if (allies[index].attrs[24] <= 20)
                {
                    notice = new StringBuffer().append(notice).append(allies[index].name)
                            .append(" \u5bff\u547d\u8fc7\u4f4e\uff0c\u8bf7\u5582\u98df\u5996\u517d\u6216\u4f7f\u7528\u9053\u5177\u8865\u5145\u3002")
                            .toString();
                }
            }
        }
        // All warnings are joined into one notice so that only one scrolling notice is started.
        if (notice.length() > 0)
        {
            showNotice(notice);
        }
        if (battleType == 1)
        {
            // Only battles of type 1 report the result: a win calls onBattleWon, anything else
            // sets the player's recoverTimer to 50.
            if (battleOutcome == 1)
            {
                player.onBattleWon();
            }
            else
            {
                player.recoverTimer = 50;
            }
        }
        enemies = null;
        activeMonster = null;
        battleOutcome = 0;
        resultPhase = -1;
        player.actionState = 0;
        releaseBattleData();
        player.refreshPosition();
        player.resetMovement();
        state = -11;
    }

    /**
     * Drops every battle image, sprite, effect and queue reference; after this, battle drawing
     * code must not run until the battle is loaded again.
     */
    private void releaseBattle()
    {
        releaseBattleSprites();
        battleBackground = null;
        battleOverlay = null;
        releaseEffects();
        freeImage(80);
        freeImage(81);
        freeImage(82);
        freeImage(84);
        effect = null;
        cursorSprite = null;
        effects = null;
        sprites = null;
        battleQueue = null;
    }

    private void loadBattleBackground()
    {
        // Maps player.terrain (0 to 8) to a background file number; terrain 0 loads bg4.png and
        // terrain 1 loads bg0.png.
        byte[] backgroundIds = {4, 0, 1, 2, 3, 4, 4, 4, 4};
        battleBackground = canvas.loadImage(new StringBuffer().append("/data/battle/bg").append(backgroundIds[player.terrain]).append(".png").toString());
    }

    private void resetBattleUi()
    {
        resetActions();
        resetSide(0);
        resetSide(1);
        resetSelection();
    }

    private static String monsterName(byte id)
    {
        return monsterNames[id];
    }

    /**
     * Adds a newly generated monster to the pot; returns -1 and shows a message when the pot is
     * full, otherwise shows the monster's name and returns 1.
     */
    public final byte addMonster(int id, int level, int quality, int skill)
    {
        if (potCount >= potCapacity)
        {
            showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
            return -1;
        }
        showMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(monsterName((byte) id)).toString(), 0);
        createMonster(id, level, quality, skill);
        return 1;
    }

    /**
     * Builds the monster with init and a last argument of 1, stores it at potCount and registers
     * it; the caller must already have checked the capacity.
     */
    private void createMonster(int id, int level, int quality, int skill)
    {
        Monster monster;
        (monster = new Monster()).init(id, level, quality, skill, 1);
        potMonsters[potCount] = monster;
        potCount++;
        registerMonster(monster, false);
    }

    // 通过序列化复制一个妖兽
    private Monster copyMonster(Monster source)
    {
        // The copy is made by writing the source into bytes with writeMonster and reading them
        // back with readMonster, so both methods must keep the same field order.
        Monster copy = new Monster();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeMonster(stream, source);
        byte[] bytes = stream.toByteArray();
        readMonster(new ByteArrayInputStream(bytes), copy);
        return copy;
    }

    /**
     * Same capacity rule and return values as addMonster, but stores a copy of an existing monster
     * with its position set to 0.
     */
    private byte addMonsterCopy(Monster source)
    {
        if (potCount >= potCapacity)
        {
            showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
            return -1;
        }
        Monster copy;
        (copy = copyMonster(source)).position = 0;
        storeMonster(copy);
        showMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(copy.name).toString(), 0);
        return 1;
    }

    /**
     * Records the slot in newMonsterIndex, sets attrs[23] to 1 and battleState to 0 before taking
     * the slot; the capacity check is the caller's.
     */
    private void storeMonster(Monster monster)
    {
        newMonsterIndex = potCount;
        potMonsters[potCount] = monster;
        monster.attrs[23] = 1;
        monster.battleState = 0;
        potCount++;
    }

    /**
     * Resets the list and battle cursors, sets player.actionState to 15 and shows a wrapped tip
     * while state -30 runs.
     */
    public final void enterBattle()
    {
        listCursor = 0;
        memberIndex = 0;
        listOffset = 0;
        battleStep = 0;
        battleFlag = 0;
        player.actionState = 15;
        subState = 0;
        canvas.tipLines = GameCanvas.wrapText(nextTip("battletips"), tipsWidth);
        state = -30;
        frameCount = 0;
    }

    public final String nextTip(String key)
    {
        // The strings are loaded on each call, and the index is advanced before reading; with 5
        // tips and tipIndex 4 the result is tip 0.
        String[] tips = loadStrings(key);
        tipIndex++;
        tipIndex %= tips.length;
        return tips[tipIndex];
    }

    /**
     * Leaves the map without reloading anything: only the map tables and dialog are dropped before
     * returning to state -10 after a 30-frame loading delay.
     */
    private void closeMap()
    {
        regionCities = null;
        cityLayout = null;
        GameData.cityDialogs = null;
        clearDialog();
        canvas.loadingDelay = 30;
        state = -10;
    }

    public final void clearDialog()
    {
        dialogText = null;
        dialogLayout = null;
        dialogIndex = -1;
    }

    public final void clearPopup()
    {
        popupText = null;
        popupLayout = null;
        popupIndex = -1;
    }

    /**
     * Leaves the map or a battle result and rebuilds the play screen; state -11, left by
     * endBattle, enters the player's city, while any other state reloads the current scene.
     */
    private void returnToMap()
    {
        canvas.clearKeys();
        regionCities = null;
        cityLayout = null;
        GameData.cityDialogs = null;
        releaseBattleData();
        releaseMenu();
        releaseBattleSprites();
        resetBattleState();
        subState = 0;
        // Must run before state is overwritten with -10 below, since the check reads the old
        // value.
        if (state == -11)
        {
            player.enterCity();
        }
        else
        {
            canvas.loadScene(canvas.scene.sceneId);
        }
        canvas.loadingDelay = 30;
        state = -10;
    }

    private void resetBattleState()
    {
        battleStarted = false;
        battleTimer = 0;
        player.selectedNpc = -1;
        player.actionState = 0;
        listCursor = 0;
        memberIndex = 0;
        listOffset = 0;
        battleStep = 0;
        battleFlag = 0;
        clearDialog();
    }

    /**
     * Writes the three skill arrays, equips, four single-byte fields and the attribute bytes, in
     * the order readMonster reads them back.
     */
    private void writeMonster(ByteArrayOutputStream stream, Monster monster)
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                // Only the low 8 bits of each single-value write are kept, so kind, inTeam, slot
                // and position must fit in a byte.
                stream.write(monster.skillSets[i]);
            }
            stream.write(monster.equips);
            stream.write(monster.kind);
            stream.write(monster.inTeam);
            stream.write(monster.slot);
            stream.write(monster.position);
            stream.write(toBytes(monster.attrs));
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void readMonster(ByteArrayInputStream stream, Monster monster)
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                // Reads into the arrays the target Monster already holds, so their lengths decide
                // how many bytes each takes.
                stream.read(monster.skillSets[i]);
            }
            stream.read(monster.equips);
            monster.kind = (byte) stream.read();
            monster.inTeam = (byte) stream.read();
            monster.slot = (byte) stream.read();
            monster.position = (byte) stream.read();
            // Attributes take 78 bytes, converted back with toInts; recalculate then refreshes
            // values that depend on them.
            byte[] attrBytes = new byte[78];
            stream.read(attrBytes);
            monster.attrs = toInts(attrBytes);
            monster.recalculate();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final byte[] loadData(int index)
    {
        return readResource("2.dat", index);
    }

    private void drawPanel(int x, int y)
    {
        graphics.setColor(2298115);
        graphics.fillRect(x, y - 45, 240, 45);
        drawFrame(97, 0, x, y, 41);
        y -= 45;
        y += 3;
        drawStatus(statusStyle, y, statusMode);
    }

    /**
     * Scrolls the text across 240 minus one character width, and sets noticeFlag to 1.
     */
    private void showNotice(String text)
    {
        noticeFlag = 1;
        startScrollText(text, 240 - charWidth, 1);
    }

    // type: 0 居中提示, 2 弹出提示, 其他为滚动提示
    public final void showMessage(String message, int type)
    {
        // Only one message kind is kept at a time: the other two are cleared and the timer
        // restarts at 3.
        messageTimer = 3;
        this.centerMessage = null;
        scrollMessage = null;
        popupMessage = null;
        if (type == 0)
        {
            this.centerMessage = message;
            return;
        }
        if (type == 2)
        {
            popupMessage = message;
            return;
        }
        scrollMessage = message;
    }

    /**
     * If more than one message were set, scroll messages win over centre messages, which win over
     * popups.
     */
    private void drawMessages()
    {
        if (scrollMessage != null)
        {
            drawScrollMessage();
            return;
        }
        if (centerMessage != null)
        {
            drawCenterMessage();
            return;
        }
        if (popupMessage != null)
        {
            drawPopupMessage();
        }
    }

    private void drawScrollMessage()
    {
        if (messageTimer > 0)
        {
            graphics.setColor(4802889);
            // Text longer than one line shows its first charsPerLine characters for timer values 3
            // to 8 and the rest for 9 to 14; the timer is reset at 15.
            if (scrollMessage.length() <= charsPerLine)
            {
                drawScrollLine(scrollMessage);
            }
            else if (messageTimer < 9)
            {
                drawScrollLine(scrollMessage.substring(0, charsPerLine));
            }
            else
            {
                drawScrollLine(scrollMessage.substring(charsPerLine, scrollMessage.length()));
            }
            messageTimer++;
            if (messageTimer >= 15)
            {
                messageTimer = 0;
            }
        }
    }

    private void drawCenterMessage()
    {
        if (messageTimer > 0)
        {
            // With offsetY -140 the box starts at y 135.
            drawTextBox(centerMessage, 8, -140);
            messageTimer++;
            // After 22 frames (3 to 24) the message ends, the canvas message state is cleared, and
            // an actionState of 17 moves on to 16.
            if (messageTimer >= 25)
            {
                canvas.messageState = 0;
                messageTimer = 0;
                if (player.actionState == 17)
                {
                    player.actionState = 16;
                }
            }
        }
    }

    private void drawPopupMessage()
    {
        if (messageTimer > 0)
        {
            drawPopupBox(popupMessage, 160);
            messageTimer++;
            if (messageTimer >= 25)
            {
                messageTimer = 0;
            }
        }
    }

    // 弹出框先逐步展开，展开完成后才绘制文字
    private void drawPopupBox(String text, int centerY)
    {
        int height = 32;
        int textWidth;
        // Width is the text width plus 8, but never less than eight characters; for a 100-pixel
        // text with charWidth 12 that is 108.
        int width = Math.max(textWidth = GameCanvas.font.stringWidth(text) + 8, charWidth * 8);
        // Opening animation: timer 3 draws half width and 16 high, timer 4 draws three quarters
        // and 24 high, and from 5 the full box and its text.
        if (messageTimer < 4)
        {
            width /= 2;
            height = 16;
        }
        else if (messageTimer < 5)
        {
            width = width / 4 * 3;
            height = 24;
        }
        // Keeps the box vertically centred on centerY while its height grows.
        int top = centerY - (height >> 1);
        drawBox(false, 120 - width / 2, top, width, height);
        if (messageTimer < 5)
        {
            return;
        }
        graphics.setColor(65490);
        drawString(graphics, text, 120, top + 6, 17);
    }

    public final void drawTextBox(String text, int x, int offsetY)
    {
        // Box top is 275 plus offsetY; the line count is length divided by charsPerLine, rounded
        // up.
        int top = 275 + offsetY;
        int length;
        int lines = (length = text.length()) % charsPerLine == 0 ? length / charsPerLine : length / charsPerLine + 1;
        // Height holds at least two rows: 3 lines give 70 pixels, 1 line gives 50.
        drawBox(false, 0, top, 240, 20 * Math.max(2, lines) + 10);
        graphics.setColor(16777157);
        top += 4;
        // A single line is moved 8 pixels further down and centred at x 120; several lines are
        // drawn left-aligned at x, 20 pixels apart.
        if (lines == 1)
        {
            top += 8;
        }
        if (lines == 1)
        {
            drawString(graphics, text, 120, top, 17);
            return;
        }
        for (int line = 0; line < lines; line++)
        {
            drawString(graphics, text.substring(line * charsPerLine, Math.min(length, charsPerLine * (line + 1))), x, top + 20 * line, 20);
        }
    }

    private void drawHint(String text)
    {
        // The marquee sits at y 295 and may use the screen width less three characters.
        drawMarquee(text, 295, 240 - charWidth * 3);
    }

    // 文字超出宽度时横向滚动显示
    private void drawMarquee(String text, int y, int maxWidth)
    {
        if (marqueeWidth == -1)
        {
            marqueeWidth = (short) GameCanvas.font.stringWidth(text);
        }
        graphics.setColor(16777157);
        if (marqueeWidth <= maxWidth)
        {
            drawString(graphics, text, 120, y, 17);
            return;
        }
        // Left edge that centres the clip; with charWidth 12, maxWidth is 204 and left is 18.
        byte left = (byte) (240 - maxWidth >> 1);
        // Moves 3 pixels left each frame; once the text's right end passes left + 20 it restarts
        // at x 140.
        marqueeX -= 3;
        if (marqueeX + marqueeWidth < left + 20)
        {
            marqueeX = 140;
        }
        // The clip hides the text outside the marquee area, and resetClip restores it for later
        // drawing.
        graphics.setClip(left, y, maxWidth, 20);
        drawString(graphics, text, marqueeX, y, 20);
        resetClip();
    }

    public final void drawCityName()
    {
        if (cityNameTimer > 0 && state == -10 && cityNames != null)
        {
            // The clip grows 2 pixels up and down around y 160 each frame; at timer 5 it covers y
            // 150 to 170, revealing the 40-pixel banner step by step.
            graphics.setClip(0, 160 - cityNameTimer * 2, 240, cityNameTimer * 4);
            fillBanner(0, 140, 240, 40);
            drawOutlinedString(6371758, 16776091, cityNames[player.cityId], 120, 152, 17);
            resetClip();
            cityNameTimer++;
        }
        if (cityNameTimer >= 25)
        {
            cityNameTimer = 0;
        }
    }

    /**
     * Reads the data files from 2.dat in a fixed order; each reader advances the shared
     * dataOffset, so the calls must match the file layout.
     */
    public final void loadGameData()
    {
        loadResources();
        byte[] monsterData = loadData(4);
        // Each file starts its reads at offset 2, so dataOffset is reset before each one.
        dataOffset = 2;
        monsterTypes = readBytes(monsterData);
        monsterStats = readByteTable(monsterData);
        monsterGrowth = readByteTable(monsterData);
        monsterElements = readBytes(monsterData);
        monsterSkills = readByteCube(monsterData);
        byte[] itemData = loadData(5);
        dataOffset = 2;
        GameData.itemEffects = readByteTable(itemData);
        GameData.itemValues = readShortTable(itemData);
        GameData.itemNames = readStrings(itemData);
        GameData.itemTypes = readBytes(itemData);
        GameData.itemInfos = readStrings(itemData);
        GameData.equipValues = readShortTable(itemData);
        GameData.equipEffects = readByteTable(itemData);
        GameData.equipTypes = readBytes(itemData);
        byte[] skillData = loadData(6);
        dataOffset = 2;
        GameData.skillTypes = readBytes(skillData);
        GameData.skillCosts = readBytes(skillData);
        GameData.skillTargets = readBytes(skillData);
        GameData.skillPowers = readValues(skillData);
        GameData.skillEffects = readByteTable(skillData);
        GameData.skillNames = readStrings(skillData);
        GameData.skillInfos = readStrings(skillData);
        skillLevels = readByteTable(skillData);
        statusNames = readStrings(skillData);
        statusInfos = readStrings(skillData);
        byte[] levelData = loadData(7);
        dataOffset = 2;
        GameData.levelStats = readByteTable(levelData);
        GameData.levelExp = readValues(levelData);
        GameData.levelBonus = readBytes(levelData);
        GameData.levelSkills = readByteTable(levelData);
        byte[] menuData = loadData(8);
        dataOffset = 2;
        GameData.menuLabels = readStrings(menuData);
        GameData.menuOptions = readStringTable(menuData);
        // The first menu's options are replaced with fixed labels after the file has been read.
        GameData.menuOptions[0] = new String[]{"\u5730\u56fe", "\u4efb\u52a1", "\u5e2e\u52a9"};
        GameData.menuTitles = readStrings(menuData);
        GameData.menuHints = readStrings(menuData);
        byte[] regionData = loadData(9);
        dataOffset = 2;
        GameData.regionNames = readStrings(regionData);
        GameData.heroNames = readStrings(regionData);
        GameData.heroData = readByteTable(regionData);
        byte[] dialogData = loadData(10);
        dataOffset = 2;
        GameData.cityDialogs = readStringTable(dialogData);
        GameData.npcDialogs = readStringTable(dialogData);
        byte[] sceneFile = loadData(11);
        dataOffset = 2;
        sceneData = readShortCube(sceneFile);
        sceneOffsets = readShortTable(sceneFile);
        sceneLinks = readByteTable(sceneFile);
        sceneFlags = readByteTable(sceneFile);
        sceneNames = readStrings(sceneFile);
        byte[] taskData = loadData(13);
        dataOffset = 2;
        GameData.taskNames = readStrings(taskData);
        GameData.taskInfos = readStrings(taskData);
        GameData.taskTargets = readBytes(taskData);
        GameData.taskRewards = readBytes(taskData);
        GameData.taskSteps = readByteTable(taskData);
        cityNames = loadStrings("cityname");
        monsterNames = loadStrings("monname");
    }

    public final void drawLeftSoftKey()
    {
        // MIDP anchor 36 is LEFT | BOTTOM, pinning the image to the bottom-left corner; 40 below
        // is RIGHT | BOTTOM.
        graphics.drawImage(softKeyImages[0], 0, 320, 36);
    }

    public final void drawRightSoftKey()
    {
        graphics.drawImage(softKeyImages[1], 240, 320, 40);
    }

    /**
     * Fills a rectangle one pixel larger on every side, then outlines the exact area; the selected
     * flag picks both colours.
     */
    private static void drawCityBox(boolean selected, int x, int y, int width, int height)
    {
        if (selected)
        {
            graphics.setColor(90997);
        }
        else
        {
            graphics.setColor(5652787);
        }
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        if (selected)
        {
            graphics.setColor(65023);
        }
        else
        {
            graphics.setColor(16768922);
        }
        graphics.drawRect(x, y, width, height);
    }

    private void drawHead(int x, int y, int width, int height)
    {
        // Loaded on first use and kept afterwards; anchor 3 centres it in the given area.
        if (headImage == null)
        {
            headImage = canvas.loadImage("/data/ui/head.png");
        }
        graphics.drawImage(headImage, x + (width >> 1), y + (height >> 1), 3);
    }

    private void drawWorldMap()
    {
        GameCanvas.clearScreen(3352094);
        graphics.setColor(2298115);
        graphics.fillRect(13, 235, 214, 57);
        drawFrame(97, 0, 120, 160, 6);
        drawLeftSoftKey();
        drawRightSoftKey();
        graphics.setColor(16777157);
        // With no known region only the placeholder text is drawn and the method returns.
        if (regionIndex == -1)
        {
            drawString(graphics, "\u672a\u77e5\u533a\u57df", 120, 150, 17);
            return;
        }
        if (regionIndex != -1)
        {
            drawString(graphics, new StringBuffer().append(GameData.regionNames[regionIndex]).append(" - ").append(cityNames[cityIndex]).toString(), 120, 5, 17);
        }
        graphics.setClip(9, 27, 222, 206);
        // The target puts the selected city near x 95 on screen; a city at layout x 5 gives 120 -
        // 60 - 25 = 35. The offset is then recomputed every frame with approach and a step of 10.
        short targetX = (short) (120 - cityLayout[cityIndex][0] * 12 - 25);
        mapOffsetX = (short) approach(mapOffsetX, targetX, 10);
        short targetY = (short) (mapHeight / 2 - cityLayout[cityIndex][1] * 6 - 15);
        mapOffsetY = (short) approach(mapOffsetY, targetY, 10);
        // Every city in the region with a layout entry is drawn unselected, then the selected city
        // is drawn again on top.
        for (byte slot = 0; slot < regionCities[regionIndex].length; slot++)
        {
            byte city = regionCities[regionIndex][slot];
            if (cityLayout[city].length > 0)
            {
                drawCity(false, (byte) 12, (byte) 6, (byte) 3, city);
            }
        }
        drawCity(true, (byte) 12, (byte) 6, (byte) 3, cityIndex);
        resetClip();
        graphics.setColor(16777157);
        // Walks the city/count pairs from the last pair; cityIndex 14 finds the pair at index 6
        // and shows 3.
        for (int i = swordFragments.length - 2; i >= 0; i -= 2)
        {
            if (cityIndex == swordFragments[i])
            {
                drawSwordIcon(2, 15, 243);
                drawString(graphics, new StringBuffer().append("\u8f69\u8f95\u5251\u7247\u5171").append(swordFragments[i + 1]).append("\u4e2a")
                        .toString(), 30, 242, 20);
                break;
            }
        }
        drawHint("\u63092,4,6,8\u952e\u79fb\u52a8\u5730\u56fe");
    }

    /**
     * Draws a box six cells wide and high at the city's layout cell, with its name split into rows
     * of charsPerRow characters.
     */
    private void drawCity(boolean selected, byte cellWidth, byte cellHeight, byte charsPerRow, int city)
    {
        int offsetX = 0;
        int offsetY = 0;
        drawCityBox(selected, cityLayout[city][0] * cellWidth - 1 + mapOffsetX, cityLayout[city][1] * cellHeight - 1 + mapOffsetY, 6 * cellWidth, 6 * cellHeight);
        byte nameLength = (byte) cityNames[city].length();
        // Row number is start / charsPerRow, so a 5-character name with 3 per row draws 3
        // characters at +0 and 2 at +16.
        for (byte start = 0; start < nameLength; start += charsPerRow)
        {
            drawString(graphics, cityNames[city].substring(start, Math.min(nameLength, start + charsPerRow)), cityLayout[city][0] * cellWidth + 3 * cellWidth + mapOffsetX,
                    cityLayout[city][1] * cellHeight + mapOffsetY + 16 * start / charsPerRow, 17);
        }
        // 闪烁显示玩家所在城市的头像
        if (selected && tick % 7 < 5)
        {
            // The head marks the player's city, not the selected one, so it stays still while the
            // cursor moves.
            drawHead(cityLayout[player.cityId][0] * cellWidth - 1 + mapOffsetX, cityLayout[player.cityId][1] * cellHeight - 1 + mapOffsetY, 6 * cellWidth, 6 * cellHeight);
        }
    }

    private void handleMapInput()
    {
        updateKeys();
        // Confirm keys do nothing on the map.
        if (isConfirmKey())
        {
            return;
        }
        // With -7 the map closes back to where it was opened: through returnToMap if that was
        // state -10, otherwise through closeScreen.
        if (keyCode == -7)
        {
            if (previousState == -10)
            {
                returnToMap();
                return;
            }
            closeScreen();
            return;
        }
        // 48 is the MIDP code for the 0 key; it always goes back through returnToMap.
        if (keyCode == 48)
        {
            returnToMap();
            return;
        }
        // 上下左右方向键对应城市的相邻城市
        byte[] directionKeys = {-1, -2, -3, -4};
        byte direction = 0;
        while (direction < directionKeys.length)
        {
            if (keyCode != directionKeys[direction])
            {
                direction++;
                continue;
            }
            // The four key codes match, in order, layout entries 2 to 5 of the current city; the
            // move is taken only if the row has at least 6 entries and the entry is not -1.
            if (cityLayout[cityIndex].length >= 6 && cityLayout[cityIndex][direction + 2] != -1)
            {
                cityIndex = cityLayout[cityIndex][direction + 2];
                return;
            }
            break;
        }
    }

    public final void openMap(boolean pause)
    {
        // Loads the region and city-layout tables from data file 3, again from offset 2.
        byte[] mapFile = loadData(3);
        dataOffset = 2;
        regionCities = readByteTable(mapFile);
        cityLayout = readByteTable(mapFile);
        if (pause)
        {
            pauseScene();
        }
        // Remembered so handleMapInput can choose how to leave the map.
        previousState = state;
        state = -12;
        regionIndex = -1;
        cityIndex = 0;
        // The break ends only the inner search, so every region is checked and the last region
        // holding the player's city wins; with no match regionIndex stays -1.
        for (byte region = 0; region < regionCities.length; region++)
        {
            byte slot = 0;
            while (slot < regionCities[region].length)
            {
                if (player.cityId != regionCities[region][slot])
                {
                    slot++;
                    continue;
                }
                regionIndex = region;
                cityIndex = player.cityId;
                // Starting offset puts the city roughly in view; drawWorldMap then moves it toward
                // its own target each frame.
                mapOffsetX = (short) (120 - cityLayout[cityIndex][0] * 5 - 15);
                mapOffsetY = (short) (mapHeight - cityLayout[cityIndex][1] * 5 - 15);
                break;
            }
        }
    }

    private boolean isConfirmKey()
    {
        // Accepts three key codes; 53 is the MIDP code for the 5 key.
        if (keyCode != -6 && keyCode != 53 && keyCode != -5)
        {
            return false;
        }
        return true;
    }

    private void drawBattle()
    {
        // State is advanced before anything is drawn, so each frame shows the result of this
        // frame's update.
        updateBattle();
        drawBattleBackground();
        drawBattleField();
        tickFrame();
        // 行动中的一方后绘制，显示在上层
        if (activeMonster == null)
        {
            drawEnemies();
            drawAllies();
        }
        else if (activeMonster.attrs[23] == 1)
        {
            drawEnemies();
            drawAllies();
        }
        else
        {
            drawAllies();
            drawEnemies();
        }
        drawBattleEffects();
        drawBattleMenu();
        resetClip();
        drawBattleMessages();
    }

    private void tickFrame()
    {
        frameCount++;
        // Wraps after 10000 so the short counter stays far below its limit of 32767.
        if (frameCount > 10000)
        {
            frameCount = 0;
        }
    }
}
