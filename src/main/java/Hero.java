public final class Hero extends Timeline {
	public byte tier;
	// 武将状态
	public byte state; // 状态，-1表示武将空缺
	public short potential;
    public byte subRank;
	
    public boolean changed;

	public byte slot;
	  public byte actionCounter = 0;
	  // 技能各等级升级所需熟练度
		  private static final byte[] thresholds = {
		        30, 40, 50
		    };
	
	  public byte targetIndex = -1;
	  
	// 武将的名称
	public String roleName = "";
	public byte column;
	public byte row;
	  public short bonusDef;

   
    public short bonusSpd;
 
    
	// 所有技能
	public byte skillSlots[][] = new byte[3][8];
	// 模式
	public byte mode = 1;
	public byte lockFlag;
	public byte perks[] = {
	        -1, -1, -1, -1
	    };
	

	
	// 武将的能力
	public short stats[] = new short[39];

	
	public short bonuses[] = new short[8];

	public short baseStats[];
	public byte marker;
	// 经验值的目标值与每步增量
	public int pendingExp;
	public int pendingStep;
	public int counter;
	// 体力、气力的目标值与每步增量
	public short hpDelta[];
	public short mpDelta[];
	public short savedX;
	public short savedY;
	public short primaryBuffs[][] = new short[2][7];
	public short secondaryBuffs[][] = new short[2][7];

	/**
	 * Empty perk slots yield -1.
	 */
	public final int getPerkValue(int i)
    {
        if(perks[i] == -1)
            return -1;
        else
            return LevelData.passiveTable[perks[i]];
    }

	public final String getPerkText(int i)
    {
        if(perks[i] == -1)
            return "";
        else
            return (new StringBuffer())
                .append(LevelData.cueNames[perks[i]])
                .append("\u5929\u8D4B)")
                .append("<\u56DE>")
                .append(LevelData.helpTexts[perks[i]])
                .toString();
    }
	
    public final void resetProgress() {
        actionCounter = 0;
        column = 0;
        row = 0;
        bonusDef = 0;
        bonusSpd = 0;
        targetIndex = -1;
    }
 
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
        * Arguments are group, level, class (stats[13]), stats[14] and side (stats[23]). variant is
        * 0 only when the side is 1.
        */
       public final void initialize(int i, int j, int k, int l, int i1)
          {
              this.groupIndex = (byte)i;
              variant = (byte)(i1 != 1 ? 1 : 0);
              state = 0;
              stats[23] = (byte)i1;
              stats[17] = (short)j;
              stats[13] = (short)k;
              stats[14] = (short)l;
              stats[16] = getBaseRank(i);
              // Order matters. Spirit must be rolled before initSkills, because perks scale it.
              // The perk percentages in stats[28]/[29] are only applied by the recalculate that
              // follows.
              rollStats();
              initSkills();
              recalculate();
          }
  
    public final void recalculate() {
        computeBaseStats();
        recalcDerived();
        updateDescription();
        fullRestore();
    }

    /**
     * Returns the first index whose entry is at least the level, and 0 when none is.
     */
    private int indexForLevel(byte[] it) {
        int index = 0;

        for (index = 0; index < it.length; index++) {
            if (stats[17] <= it[index])
                return (index);
        }

        return 0;
    }
    
    
    
    public final void initRandom(int k, int l, int i1) {
        this.groupIndex = (byte) k;
        this.variant = (byte) (i1 != 1 ? 1 : 0);
        this.state = 0;
        this.stats[17] = (short) l;
        this.stats[23] = (byte) i1;
        int u = indexForLevel(LevelData.armorTable);
        this.stats[13] = (short) GameEngine.pickWeightedIndex(LevelData.targetTable[u]);
        this.stats[14] = (short) GameEngine.nextRandom(3);
        this.stats[16] = (short) getBaseRank(k);
        rollStats();
        initSkills();
        recalculate();
    }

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
     * Proficiency stops at the threshold; the level only rises in collectLevelUps.
     */
    public final void trainSkill() {
        int i = this.column + this.row * 4;
        if ((this.skillSlots[1][i] < 2)
                && (this.skillSlots[2][i] < Hero.thresholds[this.skillSlots[1][i]]))
            this.skillSlots[2][i]++;
    }

    private byte currentExp() {
        return (this.skillSlots[0] == null) ? -1
                : this.skillSlots[2][this.column + this.row * 4];
    }

    /**
     * Level 2 is the top, so it shows no progress text.
     */
    public final String getSkillProgressText() {
        return this.getCurrentLevel() == 2 ? "" : new StringBuffer().append(
                "\u719f\u7EC3").append(this.currentExp()).append("/")
                .append(Hero.thresholds[this.getCurrentLevel()]).toString();
    }

    public final byte getCurrentLevel() {
        if (this.stats[23] == -1)
            return 0;
        else if (this.skillSlots[0] == null)
            return -1;
        else
            return this.skillSlots[1][this.column + this.row * 4];
    }

    /**
     * Returns (skill id, new level) pairs for every slot whose proficiency reached its threshold
     * and resets that proficiency to 0. The buffer of 16 fits 8 slots times 2, and each skill
     * rises at most one level per call.
     */
    public final byte[] collectLevelUps() {
        byte k = 16;
        byte l = 0;
        byte[] abyte0 = new byte[k];
        for (byte i1 = 0; i1 < this.skillSlots[0].length; i1++)
            if ((this.skillSlots[0][i1] >= 0)
                    && (this.skillSlots[1][i1] < 2)
                    && (this.skillSlots[2][i1] >= Hero.thresholds[this.skillSlots[1][i1]])) {
                this.skillSlots[2][i1] = 0;
                this.skillSlots[1][i1]++;
                abyte0[l * 2] = this.skillSlots[0][i1];
                abyte0[l * 2 + 1] = this.skillSlots[1][i1];
                l++;
            }

        // Trimmed to the pairs found; the array is empty when nothing levelled.
        byte[] abyte1 = new byte[l << 1];
        System.arraycopy(abyte0, 0, abyte1, 0, l * 2);
        return abyte1;
    }

    public final void updateDescription() {
        if (this.groupIndex <= 60)
            this.roleName = GameEngine.monsterNames[this.groupIndex];
        else if ((this.groupIndex >= 67) && (this.groupIndex <= 69))
            this.roleName = LevelData.tipTexts[this.groupIndex - 67];
    }

    /**
     * Strictly under half: 49 of 100 is low, 50 is not, and 50 of 101 is low.
     */
    private boolean isHpLow() {
        return ((this.stats[10] * 2) < this.stats[11]);
    }

    /**
     * 100 is the neutral percent for the HP/MP multipliers; state stays -1 (empty) until
     * initialize.
     */
    public Hero() 
    {
    	  
stats[28] = 100;
        stats[29] = 100;
    this.state = -1;

    }

    
    
   
	
	
    public final void setExpGain(int i)
    {
        // The step is a tenth of the gain but at least 1, so a nonzero gain always converges: 25
        // gives step 2, 5 gives step 1.
        pendingExp = stats[22] + i;
        pendingStep = Math.abs(i / 10);
        if(i != 0 && pendingStep == 0)
            pendingStep = 1;
    }

	public final void saveBaseStats() {
        baseStats = new short[4];
        baseStats[0] = stats[0];
        baseStats[1] = stats[1];
        baseStats[2] = stats[2];
        baseStats[3] = stats[3];
    }
 
	
    public final int getNextLevelExp()
    {
        // Threshold grows with the square of the level: level 5 needs 750 and level 29 needs
        // 25230, which is below the short limit of stats[22].
        return (30 * stats[17]) * stats[17];
    }

	
    /**
     * Moves experience one step toward pendingExp, so at most one level is gained per call. The
     * threshold is subtracted from both current and target so the surplus carries over. From level
     * 30 on, experience is reset to 0 on every call.
     */
    public final void applyExp()
    {
        stats[22] = (short)GameView.approach(stats[22], pendingExp, pendingStep);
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


	
    public final void setHpDelta(int i)
    {
        if(hpDelta == null)
            hpDelta = new short[2];
        // The target is capped at max HP only. The step is a tenth of the change, at least 1: -35
        // gives step 3.
        hpDelta[0] = (short)Math.min(stats[10] + i, stats[11]);
        hpDelta[1] = (short)Math.abs(i / 10);
        if(i != 0 && hpDelta[1] == 0)
            hpDelta[1] = 1;
    }

	
    public final void setMpDelta(int i)
    {
        if(mpDelta == null)
            mpDelta = new short[2];
        mpDelta[0] = (short)Math.min(stats[8] + i, stats[9]);
        mpDelta[1] = (short)Math.abs(i / 10);
        if(i != 0 && mpDelta[1] == 0)
            mpDelta[1] = 1;
    }
	
    /**
     * Each call advances one step; nothing happens until a setter has created the arrays.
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
     * Only 0..60 and 67..69 index a table. Groups below 50 cycle through five ranks in blocks of
     * five, so group 12 gets index 2 and rank 2.
     */
    private static byte getBaseRank(int i) {
        if (i >= 67)
            return (new byte[] { 3, 1, 2 })[i - 67];
        if (i >= 50)
            return (new byte[] { 1, 3, 3, 1, 2, 3, 4, 4, 4, 3, 3 })[i - 50];
        else
            return (new byte[] { 0, 3, 2, 1, 4 })[i / 5 % 5];
    }

    /**
     * Candidate skills are the 8 consecutive ids starting at rank*8, mixed by five random swaps.
     * The first getLevelIndex(level) slots are filled, and slots from the class capacity (3, 4, 6
     * or 8) onward are marked -2. Groups 67..69 return before this and get neither skills nor
     * perks.
     */
    private void initSkills() {
        this.skillSlots[0] = (new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
        this.skillSlots[1] = new byte[8];
        this.skillSlots[2] = new byte[8];
        if ((this.groupIndex >= 67) && (this.groupIndex <= 69))
            return;
        byte k = (byte) (this.stats[16] * 8);
        byte[] byte0 = new byte[8];
        for (byte i = 0; i < byte0.length; i++) {
            byte0[i] = k;
            k++;
        }

        for (int j = 0; j < 5; j++) {
            byte byte1 = (byte) GameEngine.nextRandom(8);
            byte byte2 = (byte) GameEngine.nextRandom(8);
            byte byte3 = byte0[byte1];
            byte0[byte1] = byte0[byte2];
            byte0[byte2] = byte3;
        }

        k = LevelData.getLevelIndex(this.stats[17]);
        System.arraycopy(byte0, 0, this.skillSlots[0], 0, k);
        k = (new byte[] { 3, 4, 6, 8 })[this.stats[13]];
        for (int l = k; l < 8; l++)
            this.skillSlots[0][l] = -2;

        initPerks();
    }

	/**
	 * stats[15] is per-level growth: class growth plus a random bonus. Spirit is fixed at 60 for
	 * 67 and above; otherwise it is drawn from the class pair and multiplied by 10.
	 */
	private void rollStats() {
        this.stats[15] = (short) (GameEngine.monsterTypes[this.stats[13]] + GameEngine
                .nextRandom(2));
        if (this.groupIndex >= 67) {
            this.stats[25] = (this.stats[24] = 60);
            return;
        }
        byte ab[][] = { { 35, 45 }, { 30, 40 }, { 16, 22 }, { 11, 18 } };
        this.stats[25] = (this.stats[24] = (short) (GameView.randomRange(
                ab[this.stats[13]][0], ab[this.stats[13]][1]) * 10));
    }

	/**
	 * Re-inits the timeline, which also resets the home position. It then picks section 8 when
	 * down, 6 below half HP, else 0.
	 */
	public final void takeHit(int i, int j) {
        init(this.groupIndex, 0, this.variant, i, j);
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
	 * For ordinary heroes stats 0..3 are re-rolled on every call, so every recalculate draws new
	 * base values. Growth is linear past level 1: growth 3 at level 10 adds 27.
	 */
	private void computeBaseStats() {
        if ((this.groupIndex >= 67) && (this.groupIndex <= 69)) {
            byte[] byte0 = GameEngine.monsterStats[this.groupIndex - 67];
            this.stats[0] = (short) byte0[0];
            this.stats[1] = (short) byte0[1];
            this.stats[2] = (short) byte0[2];
            this.stats[3] = (short) byte0[3];
            byte0 = GameEngine.monsterGrowth[this.groupIndex - 67];
            this.stats[0] += byte0[0] * (this.stats[17] - 1);
            this.stats[1] += byte0[1] * (this.stats[17] - 1);
            this.stats[2] += byte0[2] * (this.stats[17] - 1);
            this.stats[3] += byte0[3] * (this.stats[17] - 1);
        } else {
            byte[] byte0 = GameEngine.monsterSkills[this.stats[13]][this.stats[14]];
            this.stats[0] = (short) GameEngine.randomRange(byte0[0], byte0[1]);
            this.stats[1] = (short) GameEngine.randomRange(byte0[2], byte0[3]);
            this.stats[2] = (short) GameEngine.randomRange(byte0[4], byte0[5]);
            this.stats[3] = (short) GameEngine.randomRange(byte0[6], byte0[7]);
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
     * Adds at most one level up to cap i, but always heals fully, even at the cap.
     */
    private void levelUp(int i) {
        if (this.stats[17] < i) {
            this.stats[17]++;
            if ((this.groupIndex >= 67) && (this.groupIndex <= 69)) {
                byte[] byte0 = GameEngine.monsterGrowth[this.groupIndex - 67];
                this.stats[0] += byte0[0];
                this.stats[1] += byte0[1];
                this.stats[2] += byte0[2];
                this.stats[3] += byte0[3];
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
     * Rebuilds derived stats from stats[0..3], the percent multipliers 28/29 and flat bonuses.
     * Current HP and MP are only clamped down, never raised. Example: stats[0]=50 gives attack
     * 2*50*50/100 = 50; stats[0]=7 gives 98/100 = 0.
     */
    public final void recalcDerived() {
        this.stats[11] = (short) (this.stats[2] * GameEngine.monsterElements[0]
                * this.stats[28] / 100 + this.stats[35] + this.stats[37]);
        this.stats[9] = (short) (this.stats[1] * GameEngine.monsterElements[1]
                * this.stats[29] / 100 + this.stats[36] + this.stats[38]);
        if (this.stats[10] > this.stats[11])
            this.stats[10] = this.stats[11];
        if (this.stats[8] > this.stats[9])
            this.stats[8] = this.stats[9];
        this.stats[5] = (short) (this.stats[2] + 50 + this.stats[32]);
        this.stats[7] = (short) (this.stats[1] + 50 + this.stats[34]);
        this.stats[12] = (short) ((this.stats[3] + this.bonuses[6]) / 20 + 10);
        this.stats[4] = (short) (this.getAttackPower() / 100 + this.stats[31]);
        this.stats[6] = (short) (this.getDefensePower() / 100 + this.stats[33]);
    }

	/**
     * 总攻击力
     */
	public final int getAttackPower() {
        // Parsed as (s*s)<<1, so the result is 2*s*s. Even s=32767 gives 2147352578, which still
        // fits in an int.
        return this.stats[0] * this.stats[0] << 1;
    }

	/**
     * 总防御力
     */
	public final int getDefensePower() {
        return this.stats[1] * this.stats[1] << 1;
    }
    /**
     * Records the new origin as the home position used by restorePosition and blendWith.
     */
    public final void init(int i, int j, int k, int l, int i1)
    {
        super.init(i, j, k, l, i1);
        savedX = originX;
        savedY = originY;
    }
 
	/**
	 * Only i of 1 or 2 moves the hero: 1 goes halfway and 2 goes all the way. Example: savedX 100,
	 * target 40 gives 70 or 40. With an odd gap the halving truncates, so a gap of 61 ends 1 short
	 * at i=2.
	 */
	public final void blendWith(Hero hero, int i) {
       
        int j = 33;
      
       
        if (this.stats[23] == hero.stats[23] && findBuff(9) != null)
            j = -30;
        if ((i < 1) || (i > 2))
            return;
        // The target x is offset 33 per unit of the other hero's side value, or -30 when both
        // share a side and this hero has buff type 9.
        int k = hero.originX - hero.stats[23] * j;
        short word0 = hero.originY;
        originX = (short) (savedX - (savedX - k) / 2 * i);
        originY = (short) (savedY - (savedY - word0) / 2 * i);
    }
	
	
    public final void restorePosition() {
        originX = savedX;
        originY = savedY;
    }

    /**
     * Section 8 is kept once set; otherwise the section is chosen from current HP.
     */
    public final void gotoSection(int i) {
        if (this.sectionIndex != 8)
            if (this.stats[10] <= 0)
                this.sectionIndex = 8;
            else if (isHpLow())
                this.sectionIndex = 6;
            else
                this.sectionIndex = 0;
        this.stepIndex = 0;
        this.stepRemaining = LevelData.mapAnims[this.groupIndex][this.sectionIndex][this.stepIndex][1];
    }

    /**
     * A request for section 0 becomes 6 while HP is below half.
     */
    public final void startSection(int i) {
        if (i == 0)
            if (isHpLow())
                i = 6;
            else
                i = 0;
        super.startSection(i);
    }

	
    public final int getRemainingLevels()
    {
        return LevelData.growthTable[stats[14]] - stats[17];
    }

	public final void resetBuffs() {
        this.primaryBuffs = new short[2][7];
        this.secondaryBuffs = new short[2][7];
        this.bonuses = new short[8];
    }

	/**
	 * Primary buffs are checked before secondary ones, slot 1 before slot 0. A buff counts only
	 * while [0] > 0.
	 */
	public final short[] findBuff(int i) {
        for (byte j = 1; j >= 0; j--)
            if ((this.primaryBuffs[j][0] > 0)
                    && (this.primaryBuffs[j][6] == i))
                return this.primaryBuffs[j];
        for (byte byte0 = 1; byte0 >= 0; byte0--)
            if ((this.secondaryBuffs[byte0][0] > 0)
                    && (this.secondaryBuffs[byte0][6] == i))
                return this.secondaryBuffs[byte0];
        return null;
    }

	/**
	 * Counts primary buffs only.
	 */
	public final byte countActiveBuffs() {
        byte byte0 = 0;
        for (byte byte1 = 1; byte1 >= 0; byte1--)
            if (this.primaryBuffs[byte1][0] > 0)
                byte0++;
        return byte0;
    }

	/**
	 * Clears only the active flag of the first primary buff; bonuses are left unchanged.
	 */
	public final void removeFirstBuff() {
        for (byte j = 0; j < 2; j++)
            if (this.primaryBuffs[j][0] > 0) {
                this.primaryBuffs[j][0] = 0;
                return;
            }
    }

	/**
	 * i is the buff type and k its amount; i1 == 0 targets the secondary pair. A buff of the same
	 * active type is kept if the new amount is smaller in magnitude; otherwise it is replaced, and
	 * equal magnitudes also replace. With no match the first free slot is used. When both slots
	 * are full, slot 0 is dropped and the other shifts down. This method never adds to bonuses
	 * itself.
	 */
	public final void addBuff(int i, int j, int k, int i1) {
        short aword0[][];
        if (i1 == 0)
            aword0 = this.secondaryBuffs;
        else
            aword0 = this.primaryBuffs;
        short[] aword1 = new short[7];
        aword1[0] = 1;
        aword1[4] = (short) j;
        aword1[3] = (short) j;
        aword1[5] = (short) k;
        aword1[6] = (short) i;
        boolean flag = false;
        byte byte0 = 0;
        while (byte0 < aword0.length)
            if ((aword0[byte0][0] != 0) && (aword1[6] == aword0[byte0][6])) {
                if (Math.abs(aword1[5]) < Math.abs(aword0[byte0][5]))
                    return;
                flag = true;
                removeBuffEffect(aword0[byte0]);

                aword0[byte0] = aword1;
                break;
            } else
                byte0++;

        if (!flag) {

            byte byte1 = -1;
            for (byte byte2 = 0; byte2 < aword0.length; byte2++)
                if (aword0[byte2][0] == 0) {
                    byte1 = byte2;
                    break;
                }

            if (byte1 != -1) {

                aword0[byte1] = aword1;

                return;
            } else {

                removeBuffEffect(aword0[0]);
                for (byte byte3 = 0; byte3 < aword0.length - 1; byte3++)
                    aword0[byte3] = aword0[byte3 + 1];

                aword0[aword0.length - 1] = aword1;
                return;
            }
        }
    }

	/**
	 * Frees the slot and subtracts its amount from the matching bonus. Only type 14 touches
	 * bonuses[6], which feeds stats[12], so only that case recalculates.
	 */
	public final void removeBuffEffect(short[] aword0) {
        aword0[0] = 0;
        switch (aword0[6]) {
        default:
            break;

        case 14: // '\016'
            this.bonuses[6] -= aword0[5];
            recalcDerived();
            break;

        case 15: // '\017'
            this.bonuses[4] -= aword0[5];
            break;

        case 16: // '\020'
            this.bonuses[5] -= aword0[5];
            break;

        case 17: // '\021'
            this.bonuses[0] -= aword0[5];
            break;

        case 18: // '\022'
            this.bonuses[2] -= aword0[5];
            break;

        case 19: // '\023'
            this.bonuses[1] -= aword0[5];
            break;

        case 20: // '\024'
            this.bonuses[3] -= aword0[5];
            break;
        }
    }

	/**
	 * Also revives a knocked-out hero (state 12).
	 */
	public final void fullRestore() {
        stats[10] = stats[11];
        stats[8] = stats[9];
        if (state == 12)
            state = 0;
    }

	public final void restoreMp(int i) {
        stats[8] += i;
        if (stats[8] <= 0) {
            stats[8] = 0;
            return;
        }
        if (stats[8] > stats[9])
            stats[8] = stats[9];
    }

	/**
	 * Only applies in mode 1; the result is clamped to 0..stats[25].
	 */
	public final void adjustSpirit(int i)
    {
        if(mode != 1)
            return;
        stats[24] += i;
        if(stats[24] < 0)
            stats[24] = 0;
        else
        if(stats[24] > stats[25])
            stats[24] = stats[25];
    }

	/**
	 * Raises max and current spirit together without clamping.
	 */
	public final void increaseMaxSpirit(int i)
    {
        if(mode != 1)
            return;
        stats[25] += i;
        stats[24] += i;
    }

	/**
	 * Has no effect on empty or knocked-out heroes. Reaching 0 sets state 11, not 12, and forces
	 * battle phase -1 or 2 back to 0.
	 */
	public final void changeHp(int i) {
        if (!isActive())
            return;
        stats[10] += i;
        if (stats[10] <= 0) {
            stats[10] = 0;
            state = 11;
            actionCounter = 0;
            startSection(7);
            if ((GameEngine.bossMonster.phase == -1)
                    || (GameEngine.bossMonster.phase == 2))
                GameEngine.bossMonster.phase = 0;
        } else if (stats[10] > stats[11])
            stats[10] = stats[11];
    }

	/**
	 * The result is indexed by flagTable row, so that table may have at most 6 rows. A later slot
	 * overwrites an earlier match in the same row.
	 */
	public final byte[] getMatchingSkills() {
        byte[] abyte0 = this.skillSlots[0];
        byte[] abyte1 = { -1, -1, -1, -1, -1, -1 };
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < abyte0.length; i1++) {
            boolean flag = true;
            for (int j1 = 0; flag && (j1 < LevelData.flagTable.length); j1++)
                for (int k1 = 0; flag && (k1 < LevelData.flagTable[j1].length); k1++)
                    if (abyte0[i1] == LevelData.flagTable[j1][k1]) {
                        abyte1[j1] = abyte0[i1];
                        flag = false;
                    }
        }

        return abyte1;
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

	public final boolean isIdle()
    {
        if(state == 0)
            return true;
        else
            return false;
    }
	
    public final void stopAction() {
        state = 0;
        actionCounter = 0;
    }

    public final int countLearnedSkills() {
        byte byte0 = 0;
        for (int i = 0; i < this.skillSlots[0].length; i++)
            if (this.skillSlots[0][i] >= 0)
                byte0++;
        return byte0;
    }

    /**
     * Counts only -1; locked slots (-2) are not empty.
     */
    public final int countEmptySlots() {
        byte byte0 = 0;
        for (byte byte1 = 0; byte1 < this.skillSlots[0].length; byte1++)
            if (this.skillSlots[0][byte1] == -1)
                byte0++;
        return byte0;
    }

    public final int countAssignedSlots() {
        byte byte0 = 0;
        for (byte byte1 = 0; byte1 < this.skillSlots[0].length; byte1++)
            if (this.skillSlots[0][byte1] >= 0)
                byte0++;
        return byte0;
    }

    /**
     * No match also returns 0, the same as the first entry.
     */
    public final byte getRoleIndex() {
        for (byte byte0 = 0; byte0 < 3; byte0++)
            if (this.roleName.equals(LevelData.tipTexts[byte0]))
                return byte0;
        return 0;
    }

    /**
     * 随机分配天赋。
     */
    private void initPerks() {
        byte byte0 = 0;
        byte byte1 = 5;
        byte[] byte2 = {
            0, 1, 2, 3, 4
        };
        for (byte byte3 = 0; byte3 < byte1; byte3++) {
            byte byte5 = (byte) GameView.nextRandom(byte1);
            byte byte6 = (byte) GameView.nextRandom(byte1);
            byte byte7 = byte2[byte5];
            byte2[byte5] = byte2[byte6];
            byte2[byte6] = byte7;
        }
        byte byte4 = 0;
        for (int i = 0; i < byte1; i++)
            byte2[i] = (byte) (byte2[i] * 2 + GameView.nextRandom(2));
        byte0 = (byte) GameView.nextRandom(byte1);
        System.arraycopy(byte2, 0, perks, byte4, byte0);
        applyPerkEffects();
    }

    /**
     * 根据天赋修正属性。
     */
    private void applyPerkEffects() {
        for (byte byte0 = 0; byte0 < perks.length; byte0++)
            switch (perks[byte0]) {
            default:
                break;

            case 0: // '\0'
                // Scales max and current spirit together: 400 becomes 460, or 340 for perk 1.
                stats[24] = stats[25] = (short) (stats[25] * 115 / 100);
                break;

            case 1: // '\001'
                stats[24] = stats[25] = (short) (stats[25] * 85 / 100);
                break;

            case 2: // '\002'
                stats[26] = 20;
                break;

            case 3: // '\003'
                stats[27] = 1;
                break;

            case 4: // '\004'
                stats[28] = 115;
                break;

            case 5: // '\005'
                stats[28] = 85;
                break;

            case 6: // '\006'
                stats[29] = 115;
                break;

            case 7: // '\007'
                stats[29] = 85;
                break;

            case 8: // '\b'
                stats[30] = 10;
                break;

            case 9: // '\t'
                stats[30] = -10;
                break;
            }
    }

    public final boolean isCivilian() {
        return stats[23] == -1 && groupIndex >= 50
                && groupIndex <= 60;
    }
}
