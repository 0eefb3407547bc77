/**
 * Runs a turn-based battle between the allies and enemies arrays; a unit whose state is -1 is
 * treated as absent and state 12 as knocked down. runPlayerTurn picks the action and target for
 * activeUnit2 and sets the `changed` flag on each target; collectActiveUnits turns those flags
 * into activeQueue. sendActionOrders then starts one effect sprite per queued unit, and
 * executeAllActions applies the action. Each unit's HP and MP changes are first gathered in
 * bonusDef and bonusSpd, then passed to changeHp and restoreMp. checkBattleEnd counts fallen units
 * and either ends the battle or advances the turn. activeQueue must be rebuilt before the sprite
 * and execution steps read it, and resetUnitCounters must run before execution so the gathered
 * changes start from zero.
 */
public final class GameEngine extends GameView {

    /**
     * Only the length of this table is used here, as the range of the random start index in
     * pickNewTarget.
     */
    private short[][] attackTable;

    public GameScreen2 canvas;

    /**
     * Main battle mode. This code sets it to 107 once a turn is set up and to 40 when every ally
     * has fallen, and applyPotionEffect checks it for 46.
     */
    public byte state = 1;

    private byte currentIndex;

    /**
     * Set to 1 by checkBattleEnd when every enemy is down or removed.
     */
    private byte endCounter;

    /**
     * Reset to 0 whenever a turn is set up or the battle end is checked.
     */
    public short frameCounter;

    private short[][] mapRegions;

    public byte subMode;

    public byte level = 2;

    public byte option = 0;

    public byte delay = 30;

    public int timer;

    public int selection = 0;

    /**
     * Incremented once on every call to checkBattleEnd.
     */
    public short roundCount = 0;

    /**
     * Counts the HP and MP ticks that applyBuffTick applied during the last applyStatusBuffs call.
     */
    public byte attackCount;

    /**
     * Set to 1 by runPlayerTurn and cleared to 0 by applyStatusBuffs.
     */
    public byte confirmFlag = 0;

    /**
     * Changed only through adjustRage. Callers pass the acting unit's stats[23] as the direction,
     * so a side value of 1 raises it and any other value lowers it.
     */
    public int rage = 0;

    /**
     * Side 1 in getUnit, findNextUnit and findPrevUnit. Any other side value selects enemies.
     */
    public Hero[] allies;

    public Hero[] enemies;

    /**
     * sendActionOrders pairs sprite i with queued unit i, so this array must be at least as long
     * as activeQueue.
     */
    public EffectSprite[] effectSprites;

    private Element[] elements = new Element[7];

    /**
     * The unit whose turn is being processed. Its potential field holds the target index and tier
     * holds the target side. actionCounter selects the action: 0 for triggerAbility, 1 for the
     * current skill, 2 for the item in targetIndex, and 3 for no effect.
     */
    public Hero activeUnit2;

    /**
     * Rebuilt on each turn by collectActiveUnits, holding the flagged allies first and then the
     * flagged enemies.
     */
    public Hero[] activeQueue;

    /**
     * Cleared to 0 by checkBattleEnd whenever any ally is in state 12.
     */
    public byte flag;

    public static byte[][][] byteTables;

    // Aims the unit at a random unit that is neither removed, dead nor the unit itself.
    private Hero pickNewTarget(Hero unit) {
        // The index passes to unitAt before it is incremented, and the wrap to 0 is checked after.
        // At least one other unit must be present and not down, because the loop only exits by
        // returning.
        int start = nextRandom(attackTable.length);
        while (true) {
            Hero candidate = unitAt(start++);
            if (start >= attackTable.length)
                start = 0;
            if (candidate.state == -1 || candidate.state == 12
                    || candidate == unit)
                continue;
            // The target's slot becomes the index and its stats[23] becomes the side, matching
            // what getUnit and getTargetUnit read back.
            unit.potential = (short) candidate.slot;
            unit.tier = (byte) candidate.stats[23];
            return candidate;
        }
    }

    
    /**
     * Chooses the target side from the sign of the attack type. A positive type keeps the unit's
     * own side, and zero or a negative type flips it. Example: a unit with stats[23] = -1 and type
     * 3 gets tier -1, while type -1 gives tier 1, which is the allies list.
     */
    private void updateFacing(Hero unit) {
        if (getAttackType(unit) > 0) {
            unit.tier = (byte) unit.stats[23];
        } else {
            unit.tier = (byte) -unit.stats[23];
        }
    }
    
    
    /**
     * Sets up one turn for activeUnit2: chooses an action and target, flags the affected units,
     * queues them, sets their states and moves the battle into state 107.
     */
    private void runPlayerTurn() {
        // Every unit's state and `changed` flag is cleared first, so only this turn's targets end
        // up flagged.
        setAllUnitsState(0);
        setAllTargetable(false);
        // Units with stats[23] = -1 choose by themselves. Buff 0x09 forces a random retarget with
        // action 0. Buff 0x08 forces action 0, or action 3 when 0x07 is also held. Buff 0x07 alone
        // allows a skill, with no action as the fallback. Otherwise the roll on getRemainingLevels
        // chooses between action 0 and a skill.
        if (activeUnit2.stats[23] == -1) {
            pickTarget(activeUnit2);
            if (activeUnit2.findBuff(0x09) != null) {
                pickNewTarget(activeUnit2);
                activeUnit2.actionCounter = 0;
            } else if (activeUnit2.findBuff(0x08) != null) {
                activeUnit2.actionCounter = 0;
                if (activeUnit2.findBuff(0x07) != null)
                    activeUnit2.actionCounter = 3;
            } else if (activeUnit2.findBuff(0x07) != null) {
                pickSkillTarget(true);
            } else {
                if (rollPercent(activeUnit2
                        .getRemainingLevels()))
                    activeUnit2.actionCounter = 0;
                else
                    pickSkillTarget(false);
                }
                // subRank is the mode passed to findNextUnit. Mode 1 reaches only active units;
                // skill 17 switches to mode 0 so that units which are not active can also be
                // flagged.
                activeUnit2.subRank = 1;
                if (activeUnit2.actionCounter == 1
                        && activeUnit2.getCurrentSkill() == 17)
                    activeUnit2.subRank = 0;
                markTargets();
           
        } else {
            if (activeUnit2.findBuff(0x09) != null) {
                pickNewTarget(activeUnit2);
                activeUnit2.actionCounter = 0;
            }
            // Single-target actions whose target is down or removed are retargeted. The exceptions
            // are items 10 and 11 and skills 0x28 and 0x11, which are allowed to aim at such a
            // unit.
            if (Math.abs(getAttackType(activeUnit2)) == 1) {
                byte targetState = getUnit(activeUnit2.tier,
                        activeUnit2.potential).state;
                if ((targetState == 12 || targetState == -1)
                        && (activeUnit2.actionCounter != 2 || (activeUnit2.targetIndex != 10 && activeUnit2.targetIndex != 11))
                        && (activeUnit2.actionCounter != 1 || (activeUnit2.getCurrentSkill() != 0x28 && activeUnit2
                                .getCurrentSkill() != 0x11))) {
                 
                    // When the failed target was on the allies side, the unit falls back to
                    // targeting itself. Otherwise pickTarget chooses again.
                    if (activeUnit2.tier == 1) {
                        activeUnit2.potential = (short) activeUnit2.slot;
                        activeUnit2.tier = (byte) activeUnit2.stats[23];
                    } else {
                        pickTarget(activeUnit2);
                    }
                }
            }
            markTargets();
        }
        collectActiveUnits();
        // Negative attack types put queued units in state 9, or 7 when their actionCounter is 3.
        // Types 1 to 4 and 10 put them in state 10, and any other type leaves their states
        // unchanged.
        switch (getAttackType(activeUnit2)) {
        case -4:
        case -3:
        case -2:
        case -1:
            setUnitsAction(0x09);
            break;
        case 0x01:
        case 0x02:
        case 0x03:
        case 0x04:
        case 0x0a:
            setUnitsAction(0x0a);
            break;
        }
        frameCounter = 0;
        tickCounter = 0;
        // The flags are cleared again only after collectActiveUnits has copied them into
        // activeQueue. Pending HP and MP changes are zeroed so that executeAllActions starts from
        // zero.
        setAllTargetable(false);
        resetUnitCounters();
        state = 107;
        confirmFlag = 1;
    }

    // Tries each matching skill slot in turn; otherwise falls back to action 3 (when allowed) or action 0.
    private void pickSkillTarget(boolean allowIdle) {
        // The default target is the first unit on the current tier side that matches subRank,
        // searching from index 0. A skill (actionCounter 1) is assumed until a fallback below
        // replaces it.
        activeUnit2.potential = findNextUnit(activeUnit2.tier, 0, activeUnit2.subRank);
        activeUnit2.actionCounter = 1;
        byte[] matches;
        // matches has five slots, each -1 when no skill of that kind exists. The slots are tried
        // in order, each with its own fixed chance, and the first hit sets column, side and
        // target, then returns.
        if (((matches = activeUnit2.getMatchingSkills()))[0] != -1) {
            if (rollPercent(55)) {
                for (byte k = 0; k < enemies.length; ++k) {
                    if (enemies[k].state == 12) {
                        activeUnit2.column = matches[0];
                        updateFacing(activeUnit2);
                        activeUnit2.potential = (short) enemies[k].slot;
                        return;
                    }
                }
            }
        }
        if (matches[1] != -1) {
            if (rollPercent(75)) {
                for (byte k = 0; k < enemies.length; ++k) {
                    if (enemies[k].isActive()) {
                        // Integer threshold: for stats[11] = 155 the limit is 155 * 2 / 10 = 31,
                        // so an enemy qualifies when stats[10] is 31 or less.
                        if (enemies[k].stats[10] <= enemies[k].stats[11] * 2 / 10) {
                            activeUnit2.column = matches[1];
                            updateFacing(activeUnit2);
                            activeUnit2.potential = (short) enemies[k].slot;
                            return;
                        }
                    }
                }
            }
        }
        // Counts the allies not removed, including downed ones. Slot 2 is only tried when this
        // count is at least 3.
        int availableAllies = allies.length;
        for (byte i = 0; i < allies.length; ++i) {
            if (allies[i].state == -1)
                --availableAllies;
        }
        if (matches[2] != -1) {
            if (availableAllies >= 3) {
                if (rollPercent(90)) {
                    for (byte k = 0; k < allies.length; ++k) {
                        if (allies[k].isActive()) {
                            // Same test with a 40% limit: for stats[11] = 155 the limit is 155 * 4
                            // / 10 = 62.
                            if (allies[k].stats[10] <= allies[k].stats[11] * 4 / 10) {
                                activeUnit2.column = matches[2];
                                updateFacing(activeUnit2);
                                activeUnit2.potential = (short) allies[k].slot;
                                return;
                            }
                        }
                    }
                }
            }
        }
        if (matches[3] != -1) {
            if (rollPercent(85)) {
                for (byte k = 0; k < allies.length; ++k) {
                    if (allies[k].isActive()) {
                        if (allies[k].countActiveBuffs() == 0) {
                            activeUnit2.column = matches[3];
                            updateFacing(activeUnit2);
                            activeUnit2.potential = (short) allies[k].slot;
                            return;
                        }
                    }
                }
            }
        }
        // Slot 4 has no roll. It always takes the first active enemy that holds at least one buff.
        if (matches[4] != -1) {
            for (byte k = 0; k < enemies.length; ++k) {
                if (enemies[k].isActive()) {
                    if (enemies[k].countActiveBuffs() > 0) {
                        activeUnit2.column = matches[4];
                        updateFacing(activeUnit2);
                        activeUnit2.potential = (short) enemies[k].slot;
                        return;
                    }
                }
            }
        }
        // When no skill slot fired, the 0x07 path ends with action 3. Every other path retargets
        // with pickTarget and uses action 0.
        if (allowIdle) {
            activeUnit2.actionCounter = 3;
            return;
        }
        pickTarget(activeUnit2);
        activeUnit2.actionCounter = 0;
    }

    // Flags the units hit by the active unit's action; an attack type of 10 affects only the unit itself.
    private void markTargets() {
        int count = 0;
        int steps;
        // Attack type 10 flags only the unit itself. Otherwise |type| units are flagged, moving
        // upward from potential on side tier and skipping units that fail the subRank mode.
        // Example: potential 1 and type -3, where unit 2 does not match, flags units 1, 3 and 4.
        if ((steps = Math.abs(getAttackType(activeUnit2))) == 10) {
            activeUnit2.changed = true;
        } else {
            int index = activeUnit2.potential;
            while (count < steps) {
                // Stops early when the side runs out of matching units, leaving fewer than `steps`
                // units flagged.
                if ((index = findNextUnit(activeUnit2.tier, index,
                        activeUnit2.subRank)) == -1)
                    return;
                getUnit(activeUnit2.tier, index).changed = true;

                ++count;
                ++index;
            }
        }

    }

   
    /**
     * Turns the chosen action into an effect code and an animation section for the acting unit,
     * then activates one effect sprite at each queued unit's position.
     */
    private void sendActionOrders() {
        // Every sprite's owner is cleared first, including sprites beyond the queue length, which
        // are not reactivated.
        for (int i = 0; i < effectSprites.length; ++i)
            effectSprites[i].ownerIndex = -1;
        byte actionCode = 0;
        switch (activeUnit2.actionCounter) {
        case 0:
            // Action 0 uses code 42 for units whose roleName matches LevelData.tipTexts[1] and
            // code 41 for all others.
            if (activeUnit2.roleName.equals(LevelData.tipTexts[1]))
                actionCode = 42;
            else
                actionCode = 41;
            activeUnit2.startSection(1);
            break;
        case 1:
            actionCode = activeUnit2.getCurrentSkill();
            // For skills, negative attack types play section 2 and types 1 to 4 and 10 play
            // section 3. Any other type starts no section.
            switch (getAttackType(activeUnit2)) {
            case -4:
            case -3:
            case -2:
            case -1:
                activeUnit2.startSection(2);
                break;
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x0a:
                activeUnit2.startSection(3);
                break;
            }
            break;
        case 2:
            actionCode = 43;
            activeUnit2.startSection(3);
            break;
        case 3:
            // Action 3 plays no section and only puts the acting unit in state 7.
            actionCode = 41;
            activeUnit2.state = 7;
            break;
        }
        for (int i = 0; i < activeQueue.length; ++i)
            effectSprites[i].activate(80, actionCode,
                    activeQueue[i].spriteId,
                    activeQueue[i].posX, activeQueue[i].posY);
    }

    /**
     * Closes an action. It settles the queued units' states, checks whether either side has fully
     * fallen, and otherwise advances to the next turn.
     */
    private void checkBattleEnd() {
        ++roundCount;
        // Runs before the counting, so a queued unit whose stats[10] dropped to 0 or below this
        // turn already counts as down (state 12).
        setUnitsAction(0);
        frameCounter = 0;
        int deadCount = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].state == 12 || enemies[i].state == -1) {
                ++deadCount;
            }
        }
        // The enemy check comes first, so when both sides fall at once this branch is taken and
        // the ally check is skipped.
        if (deadCount >= enemies.length) {
            applyEndPenalty(-15);
            endCounter = 1;
        } else {
            deadCount = 0;
            for (int i = 0; i < allies.length; ++i) {
                if (allies[i].state == 12)
                    flag = 0;
                if (allies[i].state == 12 || allies[i].state == -1) {
                    ++deadCount;
                }
            }
            // A full ally loss moves to state 40 and clears the canvas dialog speaker.
            if (deadCount >= allies.length) {
                state = 40;
                canvas.dialogSpeaker = null;
                frameCounter = 0;
            } else {
                advanceTurn(currentIndex);
            }
        }
    }

  
    /**
     * Direction 1 adds and any other value subtracts. Example: amount 5 with direction -1 takes
     * rage from 20 to 15.
     */
    private void adjustRage(int amount, int direction) {
        if (direction == 1)
            rage += amount;
        else
            rage -= amount;
    }

 
    /**
     * Records a lasting effect of kind `skill` on unit through addBuff. Three checks run first,
     * and each refusal shows marker -1 in style 8 and returns without adding anything.
     */
    private void applySkillEffect(int skill, Hero unit, int amount,
            int value, int mode) {
        // Effects with mode 1 are blocked on units for which isFusable holds, except kinds 12 and
        // 13. They are also blocked on units holding buff 2.
        if (mode == 1
                && isFusable(unit)
                && (skill != 13 && skill != 12)) {
            showDamage(unit, -1, 8);
            return;
        }
        if (mode == 1 && unit.findBuff(2) != null) {
            showMessage2("状态免疫中,buff未命中");
            showDamage(unit, -1, 8);
            return;
        }
        // Kind 9 is refused on a unit in mode 0 that isLinkedTo reports as linked to 27.
        if (unit.mode == 0 && skill == 9
                && isLinkedTo(unit, 27)) {
            showMessage2("免疫混乱效果");
            showDamage(unit, -1, 8);
            return;
        }
        unit.addBuff(skill, amount, value, mode);
        // Kinds 14 to 20 also add value straight into a bonuses slot: 17→0, 19→1, 18→2, 20→3,
        // 15→4, 16→5, 14→6. Only kind 14 triggers recalcDerived.
        switch (skill) {
        case 20:
            unit.bonuses[3] += value;
            break;
        case 19:
            unit.bonuses[1] += value;
            break;
        case 18:
            unit.bonuses[2] += value;
            break;
        case 17:
            unit.bonuses[0] += value;
            break;
        case 16:
            unit.bonuses[5] += value;
            break;
        case 15:
            unit.bonuses[4] += value;
            break;
        case 14:
            unit.bonuses[6] += value;
            unit.recalcDerived();
            break;
        }
    }
   
    /**
     * Ticks the unit's two secondary effect slots and then its two primary ones, so each array
     * must have at least two entries. attackCount is reset first so that it counts only this
     * call's ticks.
     */
    private void applyStatusBuffs(Hero unit) {
        attackCount = 0;
        for (int i = 0; i < 2; i++) {
            applyBuffTick(unit, unit.secondaryBuffs[i]);
        }
        for (int i = 0; i < 2; i++) {
            applyBuffTick(unit, unit.primaryBuffs[i]);
        }
        confirmFlag = 0;
    }

    // Applies one turn of a lasting effect and removes it once its duration (index 4) runs out.
    private void applyBuffTick(Hero unit, short buff[]) {
        short amount;
        int style;
        // A slot with buff[0] of 0 or below is empty and is skipped entirely, including the
        // duration countdown.
        if (buff[0] > 0) {
            switch (buff[6]) {
            // Kind 13 passes buff[5] to changeHp; a positive value is shown in style 6 and any
            // other value in style 4. Kind 12 passes buff[5] to restoreMp.
            case 13:
                ++attackCount;
                unit.changeHp(buff[5]);
                amount = buff[5];
                if (buff[5] > 0) {
                    style = 6;
                } else {
                    style = 4;
                }
                showDamage(activeUnit2, amount, style);
                break;
            case 12:
                ++attackCount;
                unit.restoreMp(buff[5]);
                amount = buff[5];
                style = 5;
                showDamage(activeUnit2, amount, style);
                break;
            }
            // The duration drops for every kind in use, not only 12 and 13. Example: buff[4] = 1
            // drops to 0 and the effect is removed on this tick.
            --buff[4];
            if (buff[4] <= 0) {
                unit.removeBuffEffect(buff);
            }
        }
    }

    /**
     * Applies activeUnit2's chosen action to every queued unit, then settles everyone's pending HP
     * and MP changes.
     */
    private void executeAllActions() {
        animType = 0;
        if (activeUnit2.actionCounter == 1) {
            // A skill first passes getSpellCost to restoreMp. Action 0 with buff 11 moves rage by
            // a random 1 to buff[5] in the direction of the unit's side.
            activeUnit2.restoreMp(getSpellCost(activeUnit2));
        } else if (activeUnit2.actionCounter == 0) {
        	short buff[];
            if ((buff = activeUnit2.findBuff(11)) != null)
                adjustRage(
                        randomRange(1, buff[5]),
                        activeUnit2.stats[23]);
        }
        // amount is shared by all iterations of the loop below and is not reset between targets.
        int amount = 0;
        for (int j = 0; j < activeQueue.length; ++j) {
            Hero unit;
            // Only units in the states set by setUnitsAction (9, 10 or 7) are processed. Units in
            // state 11, or those not active when the states were set, are skipped.
            if ((unit = activeQueue[j]).state == 9
                    || unit.state == 10
                    || unit.state == 7) {
                switch (activeUnit2.actionCounter) {
                case 0:
                    triggerAbility(activeUnit2, unit);
                    break;
                case 1:
                    switch (activeUnit2.getCurrentSkill()) {
                    case 1:
                        applySkillEffect(1, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    case 2:
                        applySkillEffect(1, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        applySkillEffect(0, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    // Skill 0 gives the caster a percentOf share of the target's pending change
                    // with its sign flipped. It adds this to the caster's own pending change, not
                    // the target's.
                    case 0:
                        amount = (short) percentOf(-unit.bonusDef,
                                getSpellPower(activeUnit2));
                        showDamage(activeUnit2, amount, 6);
                        activeUnit2.bonusDef += amount;
                        break;
                    case 3:
                        adjustRage(
                                randomRange(1,
                                        getSpellPower(activeUnit2)),
                                activeUnit2.stats[23]);
                        break;
                    case 5:
                        short value = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(activeUnit2));
                        applySkillEffect(13, unit,
                                getSpellRange(activeUnit2), value,
                                0);
                        break;
                    case 7:
                        applySkillEffect(0, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    case 9:
                        applySkillEffect(7, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    case 8:
                        applySkillEffect(3, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 4:
                        applySkillEffect(11, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 6:
                        applySkillEffect(8, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    case 10:
                        applySkillEffect(9, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    case 22:
                        // Skill 22: a target for which isFusable is false may, on a roll of
                        // getSpellPower, get -10000 added to its pending change. The caster always
                        // takes -(70% of its stats[10]) - 10, applied after the loop.
                        boolean gotPurifyBuff = false;
                        if (!isFusable(unit))
                        if (rollPercent(getSpellPower(activeUnit2))) {
                        	gotPurifyBuff = true;
                        }
                        if (gotPurifyBuff) {
                        	showDamage(unit, -10000, 4);
                        	unit.bonusDef -= 10000;
                        } else showDamage(unit, amount, 7);
                        amount = -percentOf(
                                activeUnit2.stats[10], 70)
                                - 10;
                        activeUnit2.bonusDef += amount;
                        showDamage(activeUnit2, amount, 4);
                        break;
                    case 21:
                        unit.removeFirstBuff();
                        break;
                    case 11:
                        applySkillEffect(12, unit,
                                getSpellRange(activeUnit2),
                                percentOf(unit.stats[9],
                                        getSpellPower(activeUnit2)), 0);
                        break;

                    case 12:
                        applySkillEffect(14, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 14:
                        amount = percentOf(
                                unit.stats[11],
                                getSpellPower(activeUnit2));
                        showDamage(unit, amount, 6);
                        unit.bonusDef += amount;
                        break;
                    case 15:
                        amount = percentOf(unit.stats[9],
                                getSpellPower(activeUnit2));
                        applySkillEffect(12, unit,
                                getSpellRange(activeUnit2), -amount,
                                1);
                        break;
                    case 16:
                        amount = percentOf(unit.stats[11],
                                getSpellPower(activeUnit2));
                        showDamage(unit, amount, 6);
                        unit.bonusDef += amount;
                        break;
                    case 29:
                        amount = -percentOf(
                                magicBase(activeUnit2, unit),
                                getSpellPower(activeUnit2));
                        applySkillEffect(13, unit,
                                getSpellRange(activeUnit2), amount,
                                1);
                        break;
                    case 13:
                        amount = -percentOf(
                                magicBase(activeUnit2, unit),
                                getSpellPower(activeUnit2));
                        applySkillEffect(13, unit,
                                getSpellRange(activeUnit2), amount,
                                1);
                        break;
                    // Skill 17 sets stats[10] directly to a share of stats[11] rather than adding
                    // a pending change, and restarts the target's section 0 before it retargets.
                    case 17:
                        unit.stopAction();
                        unit.startSection(0);
                        unit.stats[10] = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(activeUnit2));
                        pickTarget(unit);
                        break;
                    case 27:
                        applySkillEffect(4, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    case 28:
                        applySkillEffect(9, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    case 25:
                        applySkillEffect(15, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 26:
                        applySkillEffect(5, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    case 19:
                        amount = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(activeUnit2));
                        showDamage(unit, amount, 6);
                        unit.bonusDef += amount;
                        break;
                    case 23:
                        applySkillEffect(2, unit,
                                getSpellRange(activeUnit2), 0, 0);
                        break;
                    case 31:
                        applySkillEffect(10, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 33:
                        applySkillEffect(18, unit,
                                getSpellRange(activeUnit2),
                                -getSpellPower(activeUnit2), 1);
                        applySkillEffect(17, unit,
                                getSpellRange(activeUnit2),
                                -getSpellPower(activeUnit2), 1);
                        break;
                    case 37:
                        applySkillEffect(19, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        applySkillEffect(20, unit,
                                getSpellRange(activeUnit2),
                                getSpellPower(activeUnit2), 0);
                        break;
                    case 34:
                        applySkillEffect(16, unit,
                                getSpellRange(activeUnit2),
                                -getSpellPower(activeUnit2), 1);
                        break;
                    case 35:
                        applySkillEffect(14, unit,
                                getSpellRange(activeUnit2),
                                -getSpellPower(activeUnit2), 1);
                        break;
                    case 36:
                        applySkillEffect(19, unit,
                                getSpellRange(activeUnit2),
                                -getSpellPower(activeUnit2), 1);
                        break;
                    case 38:
                        applySkillEffect(9, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    case 39:
                        applySkillEffect(8, unit,
                                getSpellRange(activeUnit2), 0, 1);
                        break;
                    }
                    break;
                // The item in targetIndex is applied immediately, then targetIndex is set to -1,
                // which matches no potion case for any later queued unit.
                case 2:
                    applyPotionEffect(activeUnit2.targetIndex,
                            unit, true);
                    activeUnit2.targetIndex = -1;
                    break;
                }
                // Each target other than the caster settles its pending changes right away. The
                // caster settles once after the loop, so amounts added to it while handling any
                // target are included, and it is never settled twice.
                if (activeUnit2 != activeQueue[j]) {
                    activeQueue[j]
                            .changeHp(unit.bonusDef);
                    activeQueue[j]
                            .restoreMp(unit.bonusSpd);
                }
            }
        }
        activeUnit2.changeHp(activeUnit2.bonusDef);
        activeUnit2.restoreMp(activeUnit2.bonusSpd);
        // Only units with side value 1 that used a skill call trainSkill.
        if (activeUnit2.stats[23] == 1
                && activeUnit2.actionCounter == 1) {
            activeUnit2.trainSkill();
        }
    }

    /**
     * Maps an item number to its effect. Items 0 to 3 call applyStatBonus and 4 to 7 call
     * applyStatChange, each with the percentage and second argument written here. Items 8 and 9
     * call both, and 12 to 14 change spirit values. `immediate` is passed straight through.
     */
    private void applyPotionEffect(int potion, Hero unit, boolean immediate) {
        switch (potion) {
        case 0:
            applyStatBonus(unit, 10, 60, immediate);
            break;
        case 1:
            applyStatBonus(unit, 25, 60, immediate);
            break;
        case 2:
            applyStatBonus(unit, 40, 60, immediate);
            break;
        case 3:
            applyStatBonus(unit, 100, 0, immediate);
            break;
        case 4:
            applyStatChange(unit, 10, 80, immediate);
            break;
        case 5:
            applyStatChange(unit, 25, 80, immediate);
            break;
        case 6:
            applyStatChange(unit, 40, 80, immediate);
            break;
        case 7:
            applyStatChange(unit, 100, 0, immediate);
            break;
        case 10:
            // Items 10 and 11 stop the unit's action, then call applyStatBonus with 50 or 100.
            // They restart section 0 only when the battle is not in state 46.
            unit.stopAction();
            applyStatBonus(unit, 50, 0, immediate);
            if (state == 46) {
                break;
            }
            unit.startSection(0);
            break;
        case 11:
            unit.stopAction();
            applyStatBonus(unit, 100, 0, immediate);
            if (state == 46) {
                break;
            }
            unit.startSection(0);
            break;
        case 8:
            applyStatChange(unit, 70, 0, immediate);
            applyStatBonus(unit, 70, 0, immediate);
            break;

        
        case 9:
            applyStatChange(unit, 30, 0, immediate);
            applyStatBonus(unit, 30, 0, immediate);
            break;
        case 12:
            unit.adjustSpirit(+10);
            showTextMessage("寿命增加10", 0);
            break;
        case 13:
            unit.increaseMaxSpirit(+80);
            showTextMessage("寿命上限增加80", 0);
            break;
        case 14:
            unit.increaseMaxSpirit(+200);
            showTextMessage("寿命上限增加200", 0);
            break;
        }
    }

    /**
     * Only units for which isActive holds receive the new state; the others keep theirs.
     */
    private void setAllUnitsState(int state) {
        setEnemyState(state);
        setAllyState(state);
    }

    private void setAllTargetable(boolean targetable) {
        setEnemyTargetable(targetable);
        setAllyTargetable(targetable);
    }

    /**
     * Removed enemies are skipped, so they keep whatever `changed` value they already had.
     */
    private void setEnemyTargetable(boolean targetable) {
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i].state != -1) {
                enemies[i].changed = targetable;
            }
            ++i;
        }
    }

    /**
     * Zeroes the pending HP and MP changes on every present unit. executeAllActions adds to these
     * fields and settles them.
     */
    private void resetUnitCounters() {
        int i = 0;
        while (i < allies.length) {
            if (allies[i].state != -1) {
                allies[i].bonusDef = 0;
                allies[i].bonusSpd = 0;
            }
            ++i;
        }
        i = 0;
        while (i < enemies.length) {
            if (enemies[i].state != -1) {
                enemies[i].bonusDef = 0;
                enemies[i].bonusSpd = 0;
            }
            ++i;
        }
    }

    private void setAllyTargetable(boolean targetable) {
        int i = 0;
        while (i < allies.length) {
            if (allies[i].state != -1) {
                allies[i].changed = targetable;
            }
            ++i;
        }
    }

    // Gathers every flagged ally, then every flagged enemy, into the action queue.
    private void collectActiveUnits() {
        // Two passes: the first counts the flagged units so the queue array is sized exactly, and
        // the second fills it. Example: one flagged ally and two flagged enemies give length 3,
        // with the ally at index 0.
        int i = 0;
        int k = 0;
        while (i < allies.length) {
            if (allies[i].changed) {
                ++k;
            }
            ++i;
        }
        int j = 0;
        while (j < enemies.length) {
            if (enemies[j].changed) {
                ++k;
            }
            ++j;
        }
        activeQueue = new Hero[k];
        i = 0;
        k = 0;
        while (k < allies.length) {
            if (allies[k].changed) {
                activeQueue[i++] = allies[k];
            }
            ++k;
        }
        k = 0;
        while (k < enemies.length) {
            if (enemies[k].changed) {
                activeQueue[i++] = enemies[k];
            }
            ++k;
        }
    }

    /**
     * Code 9 puts active units not in state 11 in state 9, or 7 when their actionCounter is 3.
     * Code 10 puts every present unit in state 10. Code 0 puts present units in state 12 when
     * stats[10] is 0 or below and in state 0 otherwise. Any other code is written as is, even to
     * removed units.
     */
    private void setUnitsAction(int action) {
        int i = 0;
        while (i < activeQueue.length) {
            if (action == 0x09) {
                if (activeQueue[i].isActive()
                        && activeQueue[i].state != 11) {
                    if (activeQueue[i].actionCounter == 3) {
                        activeQueue[i].state = 7;
                    } else {
                        activeQueue[i].state = 9;
                    }
                }
            } else if (action == 0x0a) {
                if (activeQueue[i].state != -1) {
                    activeQueue[i].state = 10;
                }
            } else if (action == 0) {
                if (activeQueue[i].state != -1) {
                    if (activeQueue[i].stats[10] <= 0) {
                        activeQueue[i].state = 12;
                    } else {
                        activeQueue[i].state = 0;
                    }
                }
            } else {
                activeQueue[i].state = (byte) action;
            }
            ++i;
        }
    }

    private void setEnemyState(int state) {
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i].isActive()) {
                enemies[i].state = (byte) state;
            }
            ++i;
        }
    }

    private void setAllyState(int state) {
        int i = 0;
        while (i < allies.length) {
            if (allies[i].isActive()) {
                allies[i].state = (byte) state;
            }
            ++i;
        }
    }

    /**
     * Side 1 reads allies and any other side reads enemies. potential must be a valid index in
     * that list.
     */
    private Hero getTargetUnit(Hero unit) {
        return unit.tier == 1 ? allies[unit.potential]
                : enemies[unit.potential];
    }

    // mode 0: any present unit, 1: active unit, 2: unit in state 12; returns -1 if none found.
    private short findNextUnit(int side, int start, int mode) {
        // A start at or past the list length returns -1 at once, which markTargets relies on when
        // it steps beyond the last unit.
        Hero[] list = side == 1 ? allies : enemies;
        short index = (short) start;
        while (index < list.length) {
            switch (mode) {
            case 1:
                if (list[index].isActive())
                    return index;
                break;
            case 2:
                if (list[index].state == 12)
                    return index;
                break;
            case 0:
                if (list[index].state != -1)
                    return index;
                break;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Mirror of findNextUnit that scans downward to index 0, with the same modes and the same -1
     * result. start must be below the list length.
     */
    private short findPrevUnit(int side, int start, int mode) {
        Hero[] list = side == 1 ? allies : enemies;
        short index = (short) start;
        while (index >= 0) {
            switch (mode) {
            case 0:
                if (list[index].state != -1)
                    return index;
                break;
            case 1:
                if (list[index].isActive())
                    return index;
                break;
            case 2:
                if (list[index].state == 12)
                    return index;
                break;
            }
            --index;
        }
        return -1;
    }

    /**
     * Side 1 reads allies and any other side reads enemies, with no bounds check on index.
     */
    private Hero getUnit(int side, int index) {
        if (side == 1)
            return allies[index];
        return enemies[index];
    }

    /**
     * Loads sprite data and an image for one index once; a non-null entry in loadedImages means
     * the resources are already loaded. resourcePaths is indexed at imageIndex - 80, so imageIndex
     * must be at least 80.
     */
    public final void loadUnitResources(int imageIndex) {
        if (LevelData.loadedImages[imageIndex] != null)
            return;
        byte data[] = loadBytes(LevelData.resourcePaths[imageIndex
                - 80]
                + ".data");
        // The read helpers advance readOffset as they go, so it is reset before parsing. Frames,
        // sprite animations and map animations must be read in this order.
        readOffset = 0;
        LevelData.spriteFrames[imageIndex] = readShortMatrixVar(data);
        LevelData.spriteAnims[imageIndex] = readShortCubeVar(data);
        LevelData.mapAnims[imageIndex] = readShortCubeVar(data);
        // The image is stored last, so loadedImages is only set after all three tables have been
        // read.
        LevelData.loadedImages[imageIndex] = canvas
                .loadImage(LevelData.resourcePaths[imageIndex
                        - 80]
                        + ".png");
    }

  
}
