/*
 * Holds shared static tables for sprites, quests, spells, skills, items and levels, plus helpers
 * that read them. A frame-step animation is run by calling resetAnimation once and then
 * advanceAnimation once per tick on the same three-element state array. The skill helpers call
 * getLevelIndex to turn a value into a count of unlocked skill slots, which bounds both
 * findUnusedSkill and pickRandomSlots.
 */
import javax.microedition.lcdui.Image;

public final class LevelData {
  public static String[] resourcePaths = {"/data/battle/magic", "/data/battle/interface", "/data/battle/arrow", "", "/data/battle/dead", "/data/npc/hero0", "/data/npc/hero1", "/data/npc/hero2", "/data/npc/hero3", "/data/npc/hero4", "/data/npc/hero5", "/data/npc/hero6", "/data/npc/hero7", "", "/data/ui/face", "/data/ui/fengmian", "/data/ui/mapMon", "/data/ui/ui"};
  public static Image[] loadedImages = new Image[100];
  public static short[][][] spriteFrames = new short[100][][];
  public static short[][][][] spriteAnims = new short[100][][][];
  public static short[][][][] spriteActions = new short[100][][][];
  public static short[][][] npcFrames = new short[127][][];
  public static short[][][][] npcAnims = new short[127][][][];
  public static short[][][][] effectActions = new short[127][][][];
  public static Image[] effectImages = new Image[127];
  public static short[][][] animStates = new short[3][][];
  public static short[] leapFrame = new short[5];
  public static String npcPathPrefix = "/data/npc/";
  public static String battlePathPrefix = "/data/battle/m";
  public static String[] menuColumns;
  public static String[][] menuRows;
  public static String[] bagTabs;
  public static String[] questListTitles;
  public static byte mainQuestProgress = -1;
  public static byte[] sideQuestStates;
  public static byte[] sideQuestFlags;
  public static String[][] sideQuests;
  public static String[][] mainQuests;
  public static String[][] sideQuestTexts;
  public static byte[][] spellTargets;
  public static short[][] spellPower;
  public static String[] spellNames;
  public static byte[] spellElements;
  public static String[] spellDescriptions;
  public static short[][] spellCosts;
  public static byte[][] heroSkills;
  public static byte[] skillUnlockLevels;
  public static byte[] itemRanks;
  public static byte[] itemIcons;
  public static byte[] itemKinds;
  public static short[] itemPrices;
  public static byte[] buffIcons = {4, 1, 4, 5, 7, 5, 6, 6, 6, 2, 0, 8, -1, 3};
  public static byte[][] itemTemplates;
  public static String[] itemNames;
  public static String[] itemDescriptions;
  public static byte[] qualityLevels;
  public static byte[][] dropTable;
  public static byte[][] aiSkillGroups;
  public static short[] levelExp;
  public static String[] regionNames;
  public static String[] heroNames;
  public static byte[][] qualityWeights;
  public static String[] perkNames;
  public static String[] perkTexts;
  public static byte[] perkIcons;
  public static byte[] growthTable;
  public static byte[][] spriteOffsets;

  /**
   * Cycles through one group's action list by taking the tick modulo its length and returns the
   * first entry of that step; with 4 steps, tick 10 gives step 2.
   */
  public static int getTileId(int tick, int layer, int group) {
    return spriteActions[layer][group][tick % spriteActions[layer][group].length][0];
  }

  /**
   * animState holds the frame index, the ticks left on that frame (column 1 of the frame row) and
   * a caller value that advanceAnimation later reads as a direction.
   */
  public static void resetAnimation(short[] animState, short[][] frames, int value) {
    animState[0] = 0;
    animState[1] = frames[animState[0]][1];
    animState[2] = (short) value;
  }

  /**
   * Counts down the current frame's ticks and moves to the next frame at zero, loading its
   * duration less one because the switching tick already counts.
   */
  public static void advanceAnimation(short[] animState, short[][] frames, byte[] flags) {
    if (animState[1] <= 0) {
      ++animState[0];
      if (animState[0] >= frames.length) {
        switch (flags[8]) {
          // Case 3 has no break, so after stepping flags[7] up when animState[2] is 0 or down
          // otherwise, and clearing flags[8], it also runs the wrap to frame 0 below.
          case 3:
            if (animState[2] == 0) {
              ++flags[7];
            } else {
              --flags[7];
            }

            flags[8] = 0;
          default:
            animState[0] = 0;
            animState[1] = frames[animState[0]][1];
            --animState[1];
            return;
        }
      } else {
        animState[1] = frames[animState[0]][1];
        --animState[1];
      }
    } else {
      --animState[1];
    }

  }

  /**
   * Walks the unlocked entries of the heroSkills row from the highest down and returns the first
   * one not in used, or -1 if all are used or none is unlocked.
   */
  public static byte findUnusedSkill(byte[] used, int row, int level) {
    int levelIndex = 0;

    for (byte levels = (byte) ((getLevelIndex(level)) - 1); levels >= 0; --levels) {
      int found = 0;

      for (byte k = 0; k < used.length; ++k) {
        if (heroSkills[row][levels] == used[k]) {
          found = 1;
          break;
        }
      }

      if (found == 0) {
        return heroSkills[row][levels];
      }
    }

    return -1;
  }

  /**
   * Counts the thresholds the value has reached, assuming they ascend: with {1, 5, 10} and 7 the
   * scan drops past 10 and stops at 5, returning 2; a value below every threshold returns 0.
   */
  public static byte getLevelIndex(int exp) {
    int levelIndex = 0;
    byte index = (byte) (skillUnlockLevels.length - 1);

    while (index >= 0 && exp < skillUnlockLevels[index]) {
      --index;
    }


    return (byte) (index + 1);
  }

  /**
   * Returns null when the hero already has as many assigned slots as are unlocked or has no empty
   * slot; otherwise returns two distinct ids from the group's block of eight.
   */
  public static byte[] pickRandomSlots(Hero hero, int group, int level) {
    if (hero.countAssignedSlots() >= getLevelIndex(level)) {
      return null;
    } else if (hero.countEmptySlots() == 0) {
      return null;
    } else {
      // Group 2 gives candidates 16 to 23; any id already in skillSlots[0] is marked -1.
      byte base = (byte) (group * 8);
      byte[] candidates = new byte[8];

      for (byte i = 0; i < candidates.length; ++i) {
        candidates[i] = base;

        for (byte j = 0; j < hero.skillSlots[0].length; ++j) {
          if (hero.skillSlots[0][j] == base) {
            candidates[i] = -1;
          }
        }

        base++;
      }

      byte[] results = new byte[2];

      for (byte i = 0; i < 2; ++i) {
        // Starts at a random candidate and probes forward with wraparound to the next free one,
        // then marks it taken so the second pick differs.
        byte idx = (byte) GameEngine.nextRandom(8);

        while (candidates[idx] == -1) {
          ++idx;
          if (idx >= 8) {
            idx = 0;
          }
        }

        results[i] = candidates[idx];
        candidates[idx] = -1;
      }

      return results;
    }
  }
}
