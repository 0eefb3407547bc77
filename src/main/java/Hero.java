/**
 * Models one combatant. A 39-slot stats array holds both raw and derived values at fixed
 * positions, such as 17 for level, 10/11 for current and maximum HP, 8/9 for MP, 22 for experience
 * and 23 for side. initialize and initRandom fill a fresh instance in a required order: level,
 * side, quality, skill type and rank first, then rollStats, then initSkills (which also rolls
 * perks that scale spirit and the HP/MP percentages), and finally recalculate to build stats and
 * refill HP and MP. Experience, HP and MP changes are staged as a target plus a step and then
 * advanced by repeated applyExp and applyDeltas calls. Buffs sit in two pairs of seven-short
 * slots, and positioning goes through the Timeline base via init, moveToward and startSection.
 */
public final class Hero extends Timeline {
	public byte targetSide;
	// 武将状态
	public byte state; // 状态，-1表示武将空缺
	public short targetSlot;
    public byte targetFilter;
	
    public boolean targeted;

	public byte slot;
	  /**
	   * Cleared to 0 by resetProgress, stopAction and changeHp when HP reaches zero.
	   */
	  public byte action = 0;
	  // 技能各等级升级所需熟练度
		  private static final byte[] thresholds = {
		        30, 40, 50
		    };
	
	  /**
	   * -1 is both the initial value and the value resetProgress restores.
	   */
	  public byte chosenItem = -1;
	  
	// 武将的名称
	public String roleName = "";
	/**
	 * column and row form a cursor over the 8 skill slots laid out 4 wide, read as column + row *
	 * 4, so column stays in 0..3 and row in 0..1 to stay inside the arrays.
	 */
	public byte column;
	public byte row;
	  public short pendingHp;

   
    public short pendingMp;
 
    
	// 所有技能
	public byte skillSlots[][] = new byte[3][8];
	// 模式
	public byte mode = 1;
	public byte inBattle;
	/**
	 * Four perk ids, -1 meaning empty; initPerks fills a prefix with ids 0..9 and getPerkValue and
	 * getPerkText index LevelData tables with them.
	 */
	public byte perks[] = {
	        -1, -1, -1, -1
	    };
	

	
	// 武将的能力
	public short stats[] = new short[39];

	
	/**
	 * Running totals changed by buffs; removeBuffEffect subtracts from entries 0..6, and entry 6
	 * feeds stats[12] in recalcDerived.
	 */
	public short bonuses[] = new short[8];

	/**
	 * Stays null until saveBaseStats makes a four-entry copy of stats[0..3].
	 */
	public short baseStats[];
	public byte levelBefore;
	// 经验值的目标值与每步增量
	public int pendingExp;
	/**
	 * Per-call step applyExp uses; setExpGain keeps it at least 1 for any nonzero gain.
	 */
	public int expStep;
	public int expGain;
	// 体力、气力的目标值与每步增量
	public short hpDelta[];
	/**
	 * Allocated on first setMpDelta call; applyDeltas skips MP while it is still null.
	 */
	public short mpDelta[];
	/**
	 * Set from the origin by init and used as the start point for moveToward and the return point
	 * for restorePosition.
	 */
	public short homeX;
	public short homeY;
	/**
	 * Each buff is seven shorts: [0] > 0 marks it active, [3] and [4] hold turns, [5] the amount
	 * and [6] the type; addBuff with a nonzero mode writes here.
	 */
	public short primaryBuffs[][] = new short[2][7];
	/**
	 * Same layout, written by addBuff mode 0; countActiveBuffs and removeFirstBuff look only at
	 * the primary pair, findBuff checks this pair after it.
	 */
	public short secondaryBuffs[][] = new short[2][7];

	/**
	 * Returns -1 for an empty perk slot, otherwise the icon entry for that perk id; index must be
	 * 0..3.
	 */
	public final int getPerkValue(int index)
    {
        if(perks[index] == -1)
            return -1;
        else
            return LevelData.perkIcons[perks[index]];
    }

	/**
	 * Empty slots give an empty string; otherwise the perk name, two fixed text segments and the
	 * perk description are joined in that order.
	 */
	public final String getPerkText(int index)
    {
        if(perks[index] == -1)
            return "";
        else
            return (new StringBuffer())
                .append(LevelData.perkNames[perks[index]])
                .append("\u5929\u8D4B)")
                .append("<\u56DE>")
                .append(LevelData.perkTexts[perks[index]])
                .toString();
    }
	
    /**
     * Clears only per-turn selection state (cursor, action, pending values, chosen item); stats,
     * skills and buffs are untouched.
     */
    public final void resetProgress() {
        action = 0;
        column = 0;
        row = 0;
        pendingHp = 0;
        pendingMp = 0;
        chosenItem = -1;
    }
 
	 /**
	  * Only the empty marker -1 and state 12 count as inactive; state 11, which changeHp sets when
	  * HP reaches zero, still counts as active.
	  */
	 public final boolean isActive()
	  {
	    if(state == -1 || state == 12)
	      return false;
	    else
	      return true;
	  }

	  public final boolean isKnockedOut()
	  {
	    if(state == 12)
	      return true;
	    else
	      return false;
	  }

       /**
        * Side 1 selects variant 0 and any other side variant 1. Quality indexes four-entry tables
        * in rollStats and initSkills, so it must be 0..3. The rank must be stored before
        * initSkills, because skill ids start at rank * 8.
        */
       public final void initialize(int group, int level, int quality, int skill, int side)
          {
              this.groupIndex = (byte)group;
              variant = (byte)(side != 1 ? 1 : 0);
              state = 0;
              stats[23] = (byte)side;
              stats[17] = (short)level;
              stats[13] = (short)quality;
              stats[14] = (short)skill;
              stats[16] = getBaseRank(group);
              rollStats();
              initSkills();
              recalculate();
          }
  
    /**
     * Base stats come first because every derived value reads stats[0..3]; fullRestore last sets
     * current HP and MP to the new maximums and revives state 12. For groups outside 67..69 each
     * call draws the base stats at random again.
     */
    public final void recalculate() {
        computeBaseStats();
        recalcDerived();
        updateDescription();
        fullRestore();
    }

    /**
     * Returns the first index whose threshold is at least the level, and 0 when the level is above
     * every entry. Example: {10, 20, 30} with level 15 gives 1, and with level 35 gives 0.
     */
    private int indexForLevel(byte[] levels) {
        int index = 0;

        for (index = 0; index < levels.length; index++) {
            if (stats[17] <= levels[index])
                return (index);
        }

        return 0;
    }
    
    
    
    /**
     * Same sequence as initialize, but quality is drawn from a weighted row chosen by level band
     * and the skill type comes from GameEngine.nextRandom(3).
     */
    public final void initRandom(int group, int level, int side) {
        this.groupIndex = (byte) group;
        this.variant = (byte) (side != 1 ? 1 : 0);
        this.state = 0;
        this.stats[17] = (short) level;
        this.stats[23] = (byte) side;
        int u = indexForLevel(LevelData.qualityLevels);
        this.stats[13] = (short) GameEngine.pickWeightedIndex(LevelData.qualityWeights[u]);
        this.stats[14] = (short) GameEngine.nextRandom(3);
        this.stats[16] = (short) getBaseRank(group);
        rollStats();
        initSkills();
        recalculate();
    }

    /**
     * For side -1 the column itself is returned in place of a skill id; otherwise the id under the
     * cursor, where -1 is an empty slot and -2 a slot beyond the quality's slot count.
     */
    public final byte getCurrentSkill() {
        if (this.stats[23] == -1)
            return this.column;
        else if ((this.skillSlots[0] == null)
                || (this.skillSlots[0].length == 0))
            return -1;
        else
            return this.skillSlots[0][this.column + this.row * 4];
    }

    public final void resetCursor() {
        this.column = 0;
        this.row = 0;
    }

    /**
     * Levels run 0..2; below level 2 the counter grows by one per call but stops at the current
     * level's threshold, e.g. at 30 for level 0. The level itself rises only in collectLevelUps.
     */
    public final void trainSkill() {
        int i = this.column + this.row * 4;
        if ((this.skillSlots[1][i] < 2)
                && (this.skillSlots[2][i] < Hero.thresholds[this.skillSlots[1][i]]))
            this.skillSlots[2][i]++;
    }

    /**
     * Returns -1 when no skill id row exists, otherwise the counter under the cursor.
     */
    private byte currentExp() {
        return (this.skillSlots[0] == null) ? -1
                : this.skillSlots[2][this.column + this.row * 4];
    }

    /**
     * At level 2 the text is empty; otherwise it is a fixed prefix plus counter/threshold, e.g.
     * 12/40 for a level-1 skill with 12 points.
     */
    public final String getSkillProgressText() {
        return this.getCurrentLevel() == 2 ? "" : new StringBuffer().append(
                "\u719f\u7EC3").append(this.currentExp()).append("/")
                .append(Hero.thresholds[this.getCurrentLevel()]).toString();
    }

    /**
     * Side -1 always reports level 0; a missing id row reports -1.
     */
    public final byte getCurrentLevel() {
        if (this.stats[23] == -1)
            return 0;
        else if (this.skillSlots[0] == null)
            return -1;
        else
            return this.skillSlots[1][this.column + this.row * 4];
    }

    /**
     * Each real skill (id >= 0) below level 2 whose counter has reached its threshold gains
     * exactly one level per call and has its counter reset. The result lists (id, new level)
     * pairs; 8 slots give at most 16 bytes, and the array is empty when nothing levelled. Example:
     * id 9 at level 0 with counter 30 yields [9, 1].
     */
    public final byte[] collectLevelUps() {
        byte count = 0;
        byte[] pairs = new byte[16];
        for (byte slot = 0; slot < this.skillSlots[0].length; slot++)
            if ((this.skillSlots[0][slot] >= 0)
                    && (this.skillSlots[1][slot] < 2)
                    && (this.skillSlots[2][slot] >= Hero.thresholds[this.skillSlots[1][slot]])) {
                this.skillSlots[2][slot] = 0;
                this.skillSlots[1][slot]++;
                pairs[count * 2] = this.skillSlots[0][slot];
                pairs[count * 2 + 1] = this.skillSlots[1][slot];
                count++;
            }

        byte[] result = new byte[count << 1];
        System.arraycopy(pairs, 0, result, 0, count * 2);
        return result;
    }

    /**
     * Groups up to 60 take a monster name and 67..69 a hero name; any other group keeps the
     * previous roleName.
     */
    public final void updateDescription() {
        if (this.groupIndex <= 60)
            this.roleName = GameEngine.monsterNames[this.groupIndex];
        else if ((this.groupIndex >= 67) && (this.groupIndex <= 69))
            this.roleName = LevelData.heroNames[this.groupIndex - 67];
    }

    /**
     * True when current HP is below half the maximum: 49 of 100 gives 98 < 100, true; 50 of 100
     * gives false.
     */
    private boolean isHpLow() {
        return ((this.stats[10] * 2) < this.stats[11]);
    }

    public Hero() 
    {
    	  
// The HP and MP percentages start at 100 so recalcDerived leaves maximums unscaled unless a perk
// changes them.
stats[28] = 100;
        stats[29] = 100;
    // Marks the slot empty until initialize or initRandom sets state 0.
    this.state = -1;

    }

    
    
   
	
	
    /**
     * The target is current experience plus the gain, and the step is a tenth of the gain's
     * magnitude with a minimum of 1: 25 gives a step of 2, 7 gives 0 raised to 1.
     */
    public final void setExpGain(int amount)
    {
        pendingExp = stats[22] + amount;
        expStep = Math.abs(amount / 10);
        if(amount != 0 && expStep == 0)
            expStep = 1;
    }

	/**
	 * Each call makes a new array, so an earlier snapshot stays unchanged.
	 */
	public final void saveBaseStats() {
        baseStats = new short[4];
        baseStats[0] = stats[0];
        baseStats[1] = stats[1];
        baseStats[2] = stats[2];
        baseStats[3] = stats[3];
    }
 
	
    /**
     * The requirement for the current level is 30 * level squared, e.g. 750 at level 5; at the cap
     * of 30 it is 27000, which still fits in the short experience field.
     */
    public final int getNextLevelExp()
    {
        return (30 * stats[17]) * stats[17];
    }

	
    /**
     * Experience is moved toward the target; reaching the requirement subtracts it from both
     * current and target so any excess carries over, and raises at most one level per call.
     * Example: level 2 needs 120, so reaching 125 with target 150 leaves 5, target 30, level 3.
     * Hitting level 30 sets experience to the requirement just used, and while at 30 it is held at
     * 0.
     */
    public final void applyExp()
    {
        stats[22] = (short)GameView.approach(stats[22], pendingExp, expStep);
        int i = getNextLevelExp();
        if(stats[17] < 30)
        {
            if(stats[22] >= i)
            {
                pendingExp -= i;
                stats[22] -= i;
                levelUp(30);
                if(stats[17] >= 30)
                    stats[22] = (short)i;
            }
        } else
        {
            stats[22] = 0;
        }
    }


	
    /**
     * The target is capped at the maximum but has no lower bound here, and the step follows
     * setExpGain's rule: current 80, max 100, amount +40 gives target 100 and step 4.
     */
    public final void setHpDelta(int amount)
    {
        if(hpDelta == null)
            hpDelta = new short[2];
        hpDelta[0] = (short)Math.min(stats[10] + amount, stats[11]);
        hpDelta[1] = (short)Math.abs(amount / 10);
        if(amount != 0 && hpDelta[1] == 0)
            hpDelta[1] = 1;
    }

	
    /**
     * Same rule as setHpDelta, applied to current and maximum MP in stats[8] and stats[9].
     */
    public final void setMpDelta(int amount)
    {
        if(mpDelta == null)
            mpDelta = new short[2];
        mpDelta[0] = (short)Math.min(stats[8] + amount, stats[9]);
        mpDelta[1] = (short)Math.abs(amount / 10);
        if(amount != 0 && mpDelta[1] == 0)
            mpDelta[1] = 1;
    }
	
    /**
     * Meant to be called repeatedly; the delta arrays are never cleared, so later calls keep
     * stepping toward the last targets set.
     */
    public final void applyDeltas() {
        if (hpDelta != null)
            stats[10] = (short) GameView.approach(stats[10], hpDelta[0],
                    hpDelta[1]);
        if (mpDelta != null)
            stats[8] = (short) GameView.approach(stats[8], mpDelta[0],
                    mpDelta[1]);
    }
	
    /**
     * Heroes 67..69 and groups 50..60 read fixed tables; groups below 50 repeat in blocks of five
     * every 25 groups, e.g. 12 gives 12 / 5 = 2, rank 2, and 27 gives 5 % 5 = 0, rank 0.
     */
    private static byte getBaseRank(int group) {
        if (group >= 67)
            return (new byte[] { 3, 1, 2 })[group - 67];
        if (group >= 50)
            return (new byte[] { 1, 3, 3, 1, 2, 3, 4, 4, 4, 3, 3 })[group - 50];
        else
            return (new byte[] { 0, 3, 2, 1, 4 })[group / 5 % 5];
    }

    /**
     * Builds three parallel 8-entry rows: skill ids (-1 empty), levels and training counters.
     * Groups 67..69 return early, so they start with no skills and no perks.
     */
    private void initSkills() {
        this.skillSlots[0] = (new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
        this.skillSlots[1] = new byte[8];
        this.skillSlots[2] = new byte[8];
        if ((this.groupIndex >= 67) && (this.groupIndex <= 69))
            return;
        // Candidate ids are the eight consecutive values starting at rank * 8, e.g. rank 2 gives
        // 16..23, then five random swaps shuffle them.
        byte k = (byte) (this.stats[16] * 8);
        byte[] ids = new byte[8];
        for (byte i = 0; i < ids.length; i++) {
            ids[i] = k;
            k++;
        }

        for (int j = 0; j < 5; j++) {
            byte first = (byte) GameEngine.nextRandom(8);
            byte second = (byte) GameEngine.nextRandom(8);
            byte swap = ids[first];
            ids[first] = ids[second];
            ids[second] = swap;
        }

        k = LevelData.getLevelIndex(this.stats[17]);
        // The level decides how many shuffled ids are placed; the -2 loop runs afterwards, so
        // quality's slot limit overrides them. Quality 1 allows 4 slots, so slots 4..7 become -2.
        System.arraycopy(ids, 0, this.skillSlots[0], 0, k);
        k = (new byte[] { 3, 4, 6, 8 })[this.stats[13]];
        for (int slot = k; slot < 8; slot++)
            this.skillSlots[0][slot] = -2;

        initPerks();
    }

	/**
	 * Per-level growth is the quality's base plus a random bonus; heroes keep it but
	 * computeBaseStats and levelUp use their own growth table.
	 */
	private void rollStats() {
        this.stats[15] = (short) (GameEngine.qualityGrowth[this.stats[13]] + GameEngine
                .nextRandom(2));
        if (this.groupIndex >= 67) {
            this.stats[25] = (this.stats[24] = 60);
            return;
        }
        // Spirit for non-heroes is ten times a value drawn from the quality's range, e.g. 35..45
        // for quality 0; current and maximum start equal so perks can scale both.
        byte spiritRanges[][] = { { 35, 45 }, { 30, 40 }, { 16, 22 }, { 11, 18 } };
        this.stats[25] = (this.stats[24] = (short) (GameView.randomRange(
                spiritRanges[this.stats[13]][0], spiritRanges[this.stats[13]][1]) * 10));
    }

	/**
	 * init also records the home position; a hero placed with no HP is forced into state 12 and
	 * section 8, otherwise the section follows the HP check.
	 */
	public final void placeAt(int x, int y) {
        init(this.groupIndex, 0, this.variant, x, y);
        if (this.stats[10] <= 0) {
            this.stats[10] = 0;
            this.state = 12;
            startSection(8);
        } else if (isHpLow())
            startSection(6);
        else
            startSection(0);
    }
	
	/**
	 * Heroes use table base plus table growth * (level - 1); others draw each stat from the
	 * quality and skill-type range and add stats[15] * (level - 1), e.g. growth 3 at level 10 adds
	 * 27.
	 */
	private void computeBaseStats() {
        if ((this.groupIndex >= 67) && (this.groupIndex <= 69)) {
            byte[] row = GameEngine.heroBaseStats[this.groupIndex - 67];
            this.stats[0] = (short) row[0];
            this.stats[1] = (short) row[1];
            this.stats[2] = (short) row[2];
            this.stats[3] = (short) row[3];
            row = GameEngine.heroGrowth[this.groupIndex - 67];
            this.stats[0] += row[0] * (this.stats[17] - 1);
            this.stats[1] += row[1] * (this.stats[17] - 1);
            this.stats[2] += row[2] * (this.stats[17] - 1);
            this.stats[3] += row[3] * (this.stats[17] - 1);
        } else {
            byte[] ranges = GameEngine.statRanges[this.stats[13]][this.stats[14]];
            this.stats[0] = (short) GameEngine.randomRange(ranges[0], ranges[1]);
            this.stats[1] = (short) GameEngine.randomRange(ranges[2], ranges[3]);
            this.stats[2] = (short) GameEngine.randomRange(ranges[4], ranges[5]);
            this.stats[3] = (short) GameEngine.randomRange(ranges[6], ranges[7]);
            this.stats[0] += this.stats[15] * (this.stats[17] - 1);
            this.stats[1] += this.stats[15] * (this.stats[17] - 1);
            this.stats[2] += this.stats[15] * (this.stats[17] - 1);
            this.stats[3] += this.stats[15] * (this.stats[17] - 1);
        }
        this.stats[18] = -1;
        this.stats[19] = -1;
        this.stats[20] = -1;
        this.stats[21] = -1;
    }

    /**
     * Adds at most one level up to cap, but always heals fully, even at the cap.
     */
    private void levelUp(int cap) {
        // Each level adds the same per-level growth computeBaseStats multiplies by level - 1, so
        // stepwise levelling and a fresh recalculation agree for heroes.
        if (this.stats[17] < cap) {
            this.stats[17]++;
            if ((this.groupIndex >= 67) && (this.groupIndex <= 69)) {
                byte[] growth = GameEngine.heroGrowth[this.groupIndex - 67];
                this.stats[0] += growth[0];
                this.stats[1] += growth[1];
                this.stats[2] += growth[2];
                this.stats[3] += growth[3];
            } else {
                this.stats[0] += this.stats[15];
                this.stats[1] += this.stats[15];
                this.stats[2] += this.stats[15];
                this.stats[3] += this.stats[15];
            }
            recalcDerived();
        }
        this.fullRestore();
    }

    /**
     * Maximum HP is stats[2] * factor scaled by the percentage in stats[28], plus two flat
     * bonuses; multiplying before dividing by 100 keeps an 85% perk from rounding away early.
     * Current values are clamped to the new maximums.
     */
    public final void recalcDerived() {
        this.stats[11] = (short) (this.stats[2] * GameEngine.hpMpFactors[0]
                * this.stats[28] / 100 + this.stats[35] + this.stats[37]);
        this.stats[9] = (short) (this.stats[1] * GameEngine.hpMpFactors[1]
                * this.stats[29] / 100 + this.stats[36] + this.stats[38]);
        if (this.stats[10] > this.stats[11])
            this.stats[10] = this.stats[11];
        if (this.stats[8] > this.stats[9])
            this.stats[8] = this.stats[9];
        this.stats[5] = (short) (this.stats[2] + 50 + this.stats[32]);
        this.stats[7] = (short) (this.stats[1] + 50 + this.stats[34]);
        // Example: stats[3] 45 with no bonus gives 45 / 20 = 2, so 12.
        this.stats[12] = (short) ((this.stats[3] + this.bonuses[6]) / 20 + 10);
        // With stats[0] = 50, getAttackPower gives 5000, so 50 before the flat bonus in stats[31].
        this.stats[4] = (short) (this.getAttackPower() / 100 + this.stats[31]);
        this.stats[6] = (short) (this.getDefensePower() / 100 + this.stats[33]);
    }

	/**
     * 总攻击力
     */
	public final int getAttackPower() {
        // Multiplication binds tighter than the shift, so this is 2 * stats[0] squared.
        return this.stats[0] * this.stats[0] << 1;
    }

	/**
     * 总防御力
     */
	public final int getDefensePower() {
        return this.stats[1] * this.stats[1] << 1;
    }
    /**
     * Records the new origin as the home position used by restorePosition and moveToward.
     */
    public final void init(int group, int section, int variant, int x, int y)
    {
        // Home is copied after super.init so it matches the origin that call leaves.
        super.init(group, section, variant, x, y);
        homeX = originX;
        homeY = originY;
    }
 
	/**
	 * Only step 1 or 2 moves the hero: 1 goes halfway and 2 goes all the way. Example: homeX 100,
	 * target 40 gives 70 or 40. With an odd gap the halving truncates, so a gap of 61 ends 1 short
	 * at step 2.
	 */
	public final void moveToward(Hero target, int step) {
       
        // The destination is the target's x moved by side * offset, e.g. side 1 at x 200 gives 167
        // and side -1 gives 233; a same-side target with an active type-9 buff uses -30 instead.
        int offset = 33;
      
       
        if (this.stats[23] == target.stats[23] && findBuff(9) != null)
            offset = -30;
        if ((step < 1) || (step > 2))
            return;
        int targetX = target.originX - target.stats[23] * offset;
        short targetY = target.originY;
        // Integer division truncates before the multiply by step, which causes the shortfall on
        // odd gaps.
        originX = (short) (homeX - (homeX - targetX) / 2 * step);
        originY = (short) (homeY - (homeY - targetY) / 2 * step);
    }
	
	
    public final void restorePosition() {
        originX = homeX;
        originY = homeY;
    }

    /**
     * Once sectionIndex is 8 it stays 8; otherwise HP selects 8, 6 or 0. The step restarts at 0
     * with its duration read from spriteActions.
     */
    public final void gotoSection(int index) {
        if (this.sectionIndex != 8)
            if (this.stats[10] <= 0)
                this.sectionIndex = 8;
            else if (isHpLow())
                this.sectionIndex = 6;
            else
                this.sectionIndex = 0;
        this.stepIndex = 0;
        this.stepRemaining = LevelData.spriteActions[this.groupIndex][this.sectionIndex][this.stepIndex][1];
    }

    /**
     * Only a request for section 0 is redirected, to 6 when HP is low; other indexes pass through
     * unchanged.
     */
    public final void startSection(int index) {
        if (index == 0)
            if (isHpLow())
                index = 6;
            else
                index = 0;
        super.startSection(index);
    }

	
    /**
     * Level cap taken from growthTable by skill type, minus the current level.
     */
    public final int getRemainingLevels()
    {
        return LevelData.growthTable[stats[14]] - stats[17];
    }

	/**
	 * Buffs and bonuses are zeroed without recalcDerived, so stats[12] keeps any bonuses[6] share
	 * until the next recalculation.
	 */
	public final void resetBuffs() {
        this.primaryBuffs = new short[2][7];
        this.secondaryBuffs = new short[2][7];
        this.bonuses = new short[8];
    }

	/**
	 * Primary slots are searched before secondary, slot 1 before slot 0. The live slot array is
	 * returned, so changes to it alter the hero until addBuff replaces that slot.
	 */
	public final short[] findBuff(int type) {
        for (byte j = 1; j >= 0; j--)
            if ((this.primaryBuffs[j][0] > 0)
                    && (this.primaryBuffs[j][6] == type))
                return this.primaryBuffs[j];
        for (byte j = 1; j >= 0; j--)
            if ((this.secondaryBuffs[j][0] > 0)
                    && (this.secondaryBuffs[j][6] == type))
                return this.secondaryBuffs[j];
        return null;
    }

	public final byte countActiveBuffs() {
        byte count = 0;
        for (byte j = 1; j >= 0; j--)
            if (this.primaryBuffs[j][0] > 0)
                count++;
        return count;
    }

	/**
	 * Clears the lowest active primary slot's flag but does not call removeBuffEffect, so its
	 * bonus stays applied.
	 */
	public final void removeFirstBuff() {
        for (byte j = 0; j < 2; j++)
            if (this.primaryBuffs[j][0] > 0) {
                this.primaryBuffs[j][0] = 0;
                return;
            }
    }

	/**
	 * value is the buff's amount and turns its duration; mode 0 targets the secondary pair. A buff
	 * of the same active type is kept if the new amount is smaller in magnitude; otherwise it is
	 * replaced, and equal magnitudes also replace. With no match the first free slot is used. When
	 * both slots are full, slot 0 is dropped and the other shifts down. This method never adds to
	 * bonuses itself.
	 */
	public final void addBuff(int type, int turns, int value, int mode) {
        short slots[][];
        if (mode == 0)
            slots = this.secondaryBuffs;
        else
            slots = this.primaryBuffs;
        // A new array is stored rather than the old one being mutated, so arrays returned earlier
        // by findBuff become detached.
        short[] buff = new short[7];
        buff[0] = 1;
        buff[4] = (short) turns;
        buff[3] = (short) turns;
        buff[5] = (short) value;
        buff[6] = (short) type;
        boolean replaced = false;
        byte i = 0;
        while (i < slots.length)
            if ((slots[i][0] != 0) && (buff[6] == slots[i][6])) {
                if (Math.abs(buff[5]) < Math.abs(slots[i][5]))
                    return;
                replaced = true;
                // The replaced buff's bonus is reversed first so the totals in bonuses do not keep
                // its amount.
                removeBuffEffect(slots[i]);

                slots[i] = buff;
                break;
            } else
                i++;

        if (!replaced) {

            byte free = -1;
            for (byte j = 0; j < slots.length; j++)
                if (slots[j][0] == 0) {
                    free = j;
                    break;
                }

            if (free != -1) {

                slots[free] = buff;

                return;
            } else {

                // With both slots full, slot 0's effect is reversed before it is dropped; with two
                // slots, slot 1 moves to 0 and the new buff takes slot 1.
                removeBuffEffect(slots[0]);
                for (byte j = 0; j < slots.length - 1; j++)
                    slots[j] = slots[j + 1];

                slots[slots.length - 1] = buff;
                return;
            }
        }
    }

	/**
	 * Clears the flag and subtracts the amount for types 14..20; other types change only the flag.
	 * The flag is not checked first, so a second call on the same buff subtracts again.
	 */
	public final void removeBuffEffect(short[] buff) {
        buff[0] = 0;
        switch (buff[6]) {
        default:
            break;

        case 14:
            this.bonuses[6] -= buff[5];
            // Only type 14 recomputes here, because bonuses[6] feeds stats[12] in recalcDerived.
            recalcDerived();
            break;

        case 15:
            this.bonuses[4] -= buff[5];
            break;

        case 16:
            this.bonuses[5] -= buff[5];
            break;

        case 17:
            this.bonuses[0] -= buff[5];
            break;

        case 18:
            this.bonuses[2] -= buff[5];
            break;

        case 19:
            this.bonuses[1] -= buff[5];
            break;

        case 20:
            this.bonuses[3] -= buff[5];
            break;
        }
    }

	/**
	 * State 12 is revived to 0; other states, including 11, are left as they are.
	 */
	public final void fullRestore() {
        stats[10] = stats[11];
        stats[8] = stats[9];
        if (state == 12)
            state = 0;
    }

	/**
	 * Negative amounts drain MP; the result is clamped to 0..maximum.
	 */
	public final void restoreMp(int amount) {
        stats[8] += amount;
        if (stats[8] <= 0) {
            stats[8] = 0;
            return;
        }
        if (stats[8] > stats[9])
            stats[8] = stats[9];
    }

	/**
	 * Changes only when mode is 1, the default; the result is clamped to 0..stats[25].
	 */
	public final void adjustSpirit(int amount)
    {
        if(mode != 1)
            return;
        stats[24] += amount;
        if(stats[24] < 0)
            stats[24] = 0;
        else
        if(stats[24] > stats[25])
            stats[24] = stats[25];
    }

	/**
	 * Also mode-1 only; raises maximum and current spirit by the same amount without clamping.
	 */
	public final void increaseMaxSpirit(int amount)
    {
        if(mode != 1)
            return;
        stats[25] += amount;
        stats[24] += amount;
    }

	/**
	 * Ignored for inactive heroes; reaching zero sets state 11, clears the action, starts section
	 * 7 and restarts the shared death effect unless its phase is already neither -1 nor 2.
	 */
	public final void changeHp(int amount) {
        if (!isActive())
            return;
        stats[10] += amount;
        if (stats[10] <= 0) {
            stats[10] = 0;
            state = 11;
            action = 0;
            startSection(7);
            if ((GameEngine.deathEffect.phase == -1)
                    || (GameEngine.deathEffect.phase == 2))
                GameEngine.deathEffect.phase = 0;
        } else if (stats[10] > stats[11])
            stats[10] = stats[11];
    }

	/**
	 * The result is indexed by aiSkillGroups row, so that table may have at most 6 rows. A later slot
	 * overwrites an earlier match in the same row.
	 */
	public final byte[] getMatchingSkills() {
        byte[] skills = this.skillSlots[0];
        byte[] matches = { -1, -1, -1, -1, -1, -1 };
        for (int slot = 0; slot < skills.length; slot++) {
            // Each slot stops at the first aiSkillGroups row containing its id, so one skill fills
            // at most one entry.
            boolean searching = true;
            for (int row = 0; searching && (row < LevelData.aiSkillGroups.length); row++)
                for (int column = 0; searching && (column < LevelData.aiSkillGroups[row].length); column++)
                    if (skills[slot] == LevelData.aiSkillGroups[row][column]) {
                        matches[row] = skills[slot];
                        searching = false;
                    }
        }

        return matches;
    }

	public final boolean isHpFull()
    {
        if(stats[10] == stats[11])
            return true;
        else
            return false;
    }

	public final boolean isMpFull()
    {
        if(stats[8] == stats[9])
            return true;
        else
            return false;
    }

	/**
	 * Only state 0 counts as idle.
	 */
	public final boolean isIdle()
    {
        if(state == 0)
            return true;
        else
            return false;
    }
	
    public final void stopAction() {
        state = 0;
        action = 0;
    }

    /**
     * Counts only real ids, excluding -1 empty and -2 slots beyond the quality's limit.
     */
    public final int countLearnedSkills() {
        byte count = 0;
        for (int i = 0; i < this.skillSlots[0].length; i++)
            if (this.skillSlots[0][i] >= 0)
                count++;
        return count;
    }

    /**
     * Counts only -1 slots; -2 slots are not counted as empty.
     */
    public final int countEmptySlots() {
        byte count = 0;
        for (byte i = 0; i < this.skillSlots[0].length; i++)
            if (this.skillSlots[0][i] == -1)
                count++;
        return count;
    }

    public final int countAssignedSlots() {
        byte count = 0;
        for (byte i = 0; i < this.skillSlots[0].length; i++)
            if (this.skillSlots[0][i] >= 0)
                count++;
        return count;
    }

    /**
     * Returns 0 both for the first hero name and when nothing matches.
     */
    public final byte getRoleIndex() {
        for (byte i = 0; i < 3; i++)
            if (this.roleName.equals(LevelData.heroNames[i]))
                return i;
        return 0;
    }

    /**
     * 随机分配天赋。
     */
    private void initPerks() {
        byte count = 0;
        byte kinds = 5;
        byte[] order = {
            0, 1, 2, 3, 4
        };
        // Five random swaps shuffle the five perk kinds.
        for (byte i = 0; i < kinds; i++) {
            byte first = (byte) GameView.nextRandom(kinds);
            byte second = (byte) GameView.nextRandom(kinds);
            byte swap = order[first];
            order[first] = order[second];
            order[second] = swap;
        }
        for (int i = 0; i < kinds; i++)
            order[i] = (byte) (order[i] * 2 + GameView.nextRandom(2));
        count = (byte) GameView.nextRandom(kinds);
        // The first count shuffled perks are copied; perks has room for four, and slots past count
        // keep their previous values.
        System.arraycopy(order, 0, perks, 0, count);
        applyPerkEffects();
    }

    /**
     * 根据天赋修正属性。
     */
    private void applyPerkEffects() {
        for (byte i = 0; i < perks.length; i++)
            switch (perks[i]) {
            default:
                break;

            case 0:
                // Runs after rollStats, so it scales the rolled spirit: 400 becomes 460 here or
                // 340 under perk 1, with current set equal.
                stats[24] = stats[25] = (short) (stats[25] * 115 / 100);
                break;

            case 1:
                stats[24] = stats[25] = (short) (stats[25] * 85 / 100);
                break;

            case 2:
                stats[26] = 20;
                break;

            case 3:
                stats[27] = 1;
                break;

            case 4:
                // The percentages set by perks 4..7 take effect when recalculate runs
                // recalcDerived after initSkills.
                stats[28] = 115;
                break;

            case 5:
                stats[28] = 85;
                break;

            case 6:
                stats[29] = 115;
                break;

            case 7:
                stats[29] = 85;
                break;

            case 8:
                stats[30] = 10;
                break;

            case 9:
                stats[30] = -10;
                break;
            }
    }

    /**
     * True only for side -1 and groups 50..60.
     */
    public final boolean isCivilian() {
        return stats[23] == -1 && groupIndex >= 50
                && groupIndex <= 60;
    }
}
