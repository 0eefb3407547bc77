/*
 * Runs the game's main mode machine: tick advances logic and paint draws the screen, both
 * switching on the shared byte state, which changeState sets along with zeroing tickCounter and
 * running any entry work. Loading goes from the constructor (text and layout) through startGame
 * and loadGame, which build each subsystem while pushing a progress value forward, and later
 * through initGame, which builds the battle from enemyTable. A battle action then moves through
 * states 107, 108, 111 and 110. Timeline opcodes in updateSpecialTimelines deal hit reactions,
 * damage and capture, and 110 handles units whose HP has reached zero. Many states wait on
 * tickCounter, so their timing counts frames since the last state change.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {

  /**
   * Width passed to GameScreen2.wrapText when enterBattle wraps the battle tip, and to
   * GameScreen2.createTextImage when state 40 builds its hint image.
   */
  public short tipWidth = 208;
  /**
   * Characters per row, used to split scroll messages and text-box lines; a text box with 25
   * characters and 12 per line needs 3 rows.
   */
  public short charsPerLine; // 每行显示的字符数
  /**
   * Pixel width passed to layoutText when the help and about texts are laid out.
   */
  public short lineWidth;
  public byte textMargin;
  /**
   * Rows of the paged message that drawPopup shows at once.
   */
  public byte popupRows = 2;

  public byte saveSlot = 30;
  /**
   * Item ids on sale in the open shop, taken from shopStock row shopId; itemCosts holds their
   * prices at the same indices.
   * Its length is the bound that cursorY is checked against before handleBuyKey opens the
   * action menu on a confirm.
   */
  public byte[] itemIds;
  // item price
  private short[] itemCosts;
  public GameScreen2 canvas;

  public Image[] choiceImages;
  public GameScreen world;

  /**
   * Main mode selector read by both tick and paint; starts at 1 and is usually changed through
   * changeState so that tickCounter restarts.
   * Current screen mode, which onKeyPressed switches on: -70 is battle command input, -15
   * settlement, 41 the quit question, and the other values select menu handlers.
   * Screen state; endBattle sets -11, openMap sets -12, enterBattle sets -30, and closeScreen and
   * returnToMap set -10.
   * Main battle mode. This code sets it to 107 once a turn is set up and to 40 when every ally
   * has fallen, and applyPotionEffect checks it for 46.
   */
  public byte state = 1;
  /**
   * Sub-mode inside a state: in -70 it picks which panels are drawn, tick ends the turn in -15
   * when it is 6, and changeState(-15) resets it to 0.
   * Step within the current state, read by the -70 key branch and by updateSettlement and
   * handleSettlementKey during settlement.
   */
  public byte phase = 0;
  /**
   * Set by openMap to the state that opened the map; handleMapInput checks it for -10 to choose
   * between returnToMap and closeScreen.
   */
  public byte openerState;
  /**
   * Holds the state to return to after the feeding tab switches state to 103.
   */
  public byte returnState = 0;
  public byte captureFlag;
  //图片中心
  public int centerX;
  public int centerY;
  /**
   * Counts calls to updateSettlement since resetTimer. Below 15 the new level blinks, and the
   * phase 2 prompt and continue key stay off.
   * Reset to 0 whenever a turn is set up or the battle end is checked.
   */
  public short frameCounter;

  public byte flagD;
  /** 主菜单的光标位置，由画布移动 */
  public byte menuState;
  /** 声音开关的副本: 1 开, 0 关 */
  public byte soundFlag;
  /** 走进传送点时置 1 */
  public byte stateFlag;
  /**
   * Money total; settleGold adds goldChange to it and never lets a loss take it below 0.
   * Party gold; addGold, addItem and hasGold read and change it, and both shop screens draw it.
   */
  // money on hand
  public int gold = 0;
  /**
   * The three player heroes, always saved and loaded together under record key 6; those with
   * inBattle 1 fill allies slots 1 and 2.
   */
  public Hero[] heroes;
  //炼妖壶容量
  public byte petCapacity;
  /**
   * 仓库单位数量
   * Shown as the denominator of the counter drawn in state 45.
   * Passed as the list length to adjustCursor in both the feed list and the fusion monster
   * list.
   */
  public byte petCount;
  /**
   * Column 0 of each row is a sprite slot that loadSprites loads before battle.
   */
  public byte[][] enemyTable;

  public Hero selectedMember;
  /**
   * Stored pets, sized to petCapacity (10) on load; entries from petCount onward stay null.
   */
  public Hero[] pets;

  public byte flagG;
  // labels of the use/back menu
  /** 菜单选项 */
  public String[] menuItems;
  /**
   * Bag pages by category; each slot is a byte entry with [0] item id, [1] count (0 or less means
   * empty) and [2] owning hero index into heroes or -1. Entries on pages 1 and 2 carry
   * item data copied from itemTemplates after these header bytes.
   * Layer 1 is read by getWeaponValue and layer 2 by getArmorValue, each indexed by item base id
   * and then by attribute column.
   * Indexed [table][entry][field]. setEquipment uses table 1 for skill slot 0 and table 2 for
   * the other slots, with field 2 holding the role index of the hero that has the entry, or -1
   * when free.
   * Indexed as [table][slot][field]; table 1 holds weapon entries whose fields are written by
   * applyWeaponFusion and read by triggerWeaponAbility, and table 2 is read by wearsItem.
   */
  public byte[][][] bag;
  /**
   * Number of grid pages per bag tab, used as the page limit for cursor moves and in the page
   * indicator.
   * Per-table multiplier: table t holds bagPages[t] * cellCount entries, and the value is also
   * the first byte of that table in the saved record.
   */
  public byte[] bagPages;
  /**
   * Index of the open quantity dialog, or -1 when none is open; the shop and sell screens draw
   * the dialog only when it is 0 or more.
   * -1 means nothing is highlighted. In the quit question 0 is 否 and 1 is 是, and in settlement
   * phase 4 it indexes skillIds.
   * -1 outside the post-battle flow; nextSkillLearner resets it to 0 for each member it picks,
   * and endBattle sets it back to -1.
   */
  public byte cursor = -1;
  private short[][][] enemyFormations;
  private short[][] allyPositions;
  /**
   * Rows of (x, y) hotspots; a match in the first five rows selects 1 and a match in any later
   * row selects 2 (see checkHotspot).
   * Each row is an attacker and target element pair read by counterLevel; row order matters,
   * because a match in the first five rows yields level 0 and any later row yields level 1.
   */
  private byte[][] elementPairs;
  /**
   * One stock list per shop id, read by loadShop.
   */
  private byte[][] shopStock;
  private String[] shopTitles;
  /**
   * Each row is a recipe: the product id at index 0, then (material id, amount) pairs.
   */
  private byte[][] recipes;
  /**
   * Percentage shown for the page opened by openQuestLog, worked out in showQuestList.
   */
  public byte questPercent;

  public String shopTitle;

  private Image shopImage;
  /**
   * False while the player picks a tab in the bag screens, true while moving over the item grid;
   * handleBagKey switches between the two.
   */
  private boolean inGrid = false;

  public short gridOriginX;
  public short gridOriginY;
  public short cellWidth;
  public short cellHeight;
  public short panelW;
  /**
   * findItem and findEmptySlot report their hit here: foundPage is the bag page, foundSlot the
   * slot, or -1 when nothing was found.
   * The bag coordinates picked in fusion phase 1; they stay fixed through phases 2 to 4
   * while the cursor is reused for the monster list.
   */
  public byte foundPage;
  public byte foundSlot;
  public byte quantity = 0;
  public String[] tabLabels;
  /**
   * Per-gauge style argument passed to drawNumberSimple and drawElement, one entry for each row
   * of gauges.
   */
  public final byte[] gaugeStyles = {4, 5, 6, 6};
  public StringBuffer infoBuffer;
  // values drawn in the four gauges
  public int[][] gauges;
  /**
   * Slots offered by buildCandidates, with -1 first for choosing nothing.
   * Entry 0 is never looked up as an item: drawEquipList labels it as unequipping, and the list
   * starts as a single -1 so the cursor always has one row.
   */
  private byte[] candidateIndices = {-1};
  /**
   * Stats indices 18 to 21 hold the four equipped items; code elsewhere reads stats[18 +
   * cursor], which relies on this run being consecutive.
   */
  public final byte[] equipStats = {18, 19, 20, 21};
  // icons of the four equipment slots
  public final byte[] equipIcons = {31, 44, 45, 29};

  /**
   * Each label pair here sits at the same position as the index pair in attrIndexPairs, so edit
   * both arrays together.
   * One row per equipment slot (cursor 0 to 3), in step with attrIndexPairs, so each label names
   * the attribute compared on the same line.
   */
  public final String[][] attrNamePairs = {{"物攻", "魔攻"},
                                           {"物防", "生命"},
                                           {"魔防", "魔法"},
                                           {"生命", "魔法"}}; // 属性名称对
  public final byte[][] attrIndexPairs = {{7, 9}, {3, 5}, {4, 6}, {5, 6}};

  /**
   * attrLabels/attrIndices, combatLabels/combatIndices and bonusNames/bonusIndexes are parallel
   * arrays matched by position and must keep equal lengths.
   */
  public final String[] attrLabels = {"强壮", "悟性", "健康", "敏捷", "成长"};
  /**
   * Stats indices for the attrLabels rows; drawStatList drops the last one (15) when mode is 0.
   * Matched to attrLabels by position, so both arrays must keep the same length; drawMonsterList
   * loops over attrLabels.length and reads stats at these indexes.
   */
  public final byte[] attrIndices = {0, 1, 2, 3, 15};

  public final String[] combatLabels = {"物攻", "物防", "魔攻", "魔防"};
  /**
   * Stats indices shown beside combatLabels in the right column of drawStatList.
   */
  public final byte[] combatIndices = {4, 5, 6, 7};
  /**
   * Labels for the four attributes shown in settlement phase 3, matched by position to
   * bonusIndexes.
   */
  public final String[] bonusNames = {"强壮", "悟性", "健康", "敏捷"};
  /**
   * 奖励积分对应的属性
   * Stats indexes for the four rows labelled by bonusNames in fusion phase 4; the loop runs over
   * bonusNames.length, so the two arrays must have the same length.
   */
  public final byte[] bonusIndexes = {0, 1, 2, 3};
  /** 属性提升标致 */
  private Image arrowImage = null;
  /** 从菜单返回 */
  public byte shopFromBattle = 0;
  /**
   * Settlement drops as [id, count] rows. computeRewards fills up to eight rows and then trims
   * the array to the used prefix.
   */
  public byte[][] rewards;
  /**
   * startStage sets it to 1. In that mode a false result from distributeExp leads to
   * returnToMap instead of nextSettlementStep.
   * 0 means experience is summed from the defeated enemies' levels; any other value means
   * fixedExp is given and announced.
   */
  public byte expMode = 0;

  public int fixedExp = 0;

  public boolean leveledUp = false;
  /**
   * Skill ids offered in settlement phase 4; cursor indexes it both for the description text and
   * in learnSkill.
   */
  public byte[] skillIds;
  /**
   * Set to 1 by checkBattleEnd when every enemy is down or removed.
   */
  private byte enemiesDefeated;
  public Image battleBackground = null;
  /**
   * Index into pets of a pet added during settlement, or -1. Phase 5 takes that pet out of
   * battle through setInBattle before the round ends.
   * Pot slot of the most recent monster added through storeMonster.
   */
  public byte lastAddedPet = -1;

  public byte tipIndex = 0;
  /**
   * Non-zero while a paged message is shown. Each confirm advances two lines of popupRuns until
   * the last page, then clears this value and the region cache.
   */
  public byte popupOpen;
  /**
   * While above 0, onKeyPressed acts only on a confirm, which clears it. Settlement steps wait
   * for it to reach 0 before moving on.
   * Counts up from 3 (set by showTextMessage) while a message shows; 0 means nothing is shown.
   */
  public byte messageTimer;
  public String scrollMessage;
  public String centerMessage;
  public String popupMessage;
  public int marqueeX;
  /**
   * Reset to -1 at the start of every key press.
   */
  public short wrapKey = -1;
  /**
   * Counts up each frame while the city-name banner animates; drawHud stops it at 25.
   */
  public byte cityNameTimer;

  private String[] cityNames;
  private String[] mainMenuTexts;
  public Image headImage = null;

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
  public short mapHeight = 200 + 44;

  public byte side;

  private final int[][] barColors = {
      {16325183, 11668777, 7540255}, {7540255, 6488338, 4719631}, {1761785, 893618, 944499},
      {944499, 347734, 15941}, {16367130, 11699213, 7558926}, {7558926, 6572291, 5389313},
      {1767885, 897680, 947038}, {2123597, 1788983, 1783077}};

  public byte lastSelection = -1;

  public byte fuseMode;
  /**
   * Indexed by the command's action: entry 0 gates physical attack, 1 gates magic and 4
   * gates escape.
   */
  public boolean[] canUse;
  private byte turnIndex;
  /**
   * Every unit as [unitAt index, speed], fastest first; its length is also the range of the
   * random start index in pickNewTarget.
   */
  private short[][] turnOrder;
  /**
   * Incremented once on every call to checkBattleEnd.
   */
  public short roundCount = 0; // 回合数
  /**
   * Counts the HP and MP ticks that applyBuffTick applied during the last applyStatusBuffs call.
   */
  public byte buffTicks;
  /**
   * Set to 1 by runTurn and cleared to 0 by applyStatusBuffs.
   */
  public byte buffsPending = 0;
  /**
   * Pending money change for the current action; settleGold applies it to gold and zeroes it
   * whenever state 110 is entered.
   * Changed only through adjustGoldChange. Callers pass the acting unit's stats[23] as the
   * direction, so a side value of 1 raises it and any other value lowers it.
   */
  public int goldChange = 0;
  /**
   * Four battle slots: 0 and 3 come from stored pets with inBattle 1, and 1 and 2 from heroes
   * with inBattle 1.
   * Side 1 in getUnit, findNextUnit and findPrevUnit. Any other side value selects enemies.
   */
  public Hero[] allies;
  public Hero[] enemies;
  /**
   * sendActionOrders pairs sprite i with queued unit i, so this array must be at least as long
   * as activeQueue.
   */
  public SpecialTimeline[] effectSprites;
  public Hero fusedMonster;
  private Timeline[] animations;
  public static SpecialTimeline deathEffect;

  public Timeline targetCursor;
  /**
   * Animation timelines; entry 0 drives the blinking cursor frame in drawCell.
   * Seven timelines on resource 97, one per action index 0..6, set up by initEffects.
   */
  private Timeline[] cursorAnims = new Timeline[7];
  /**
   * The unit whose turn is being processed. Its targetSlot field holds the target index and
   * targetSide holds the target side. action selects the action: 0 for triggerWeaponAbility, 1
   * for the current skill, 2 for the item in chosenItem, and 3 for no effect.
   */
  public Hero actor; // 当前行动对象

  /**
   * Rebuilt on each turn by collectActiveUnits, holding the flagged allies first and then the
   * flagged enemies.
   */
  public Hero[] activeQueue;

  public byte activeIndex = 0;
  /**
   * While positive, drawSpriteBuffered repaints the offscreen buffer once and then sets it back
   * to 0.
   */
  public byte bufferDirty = 1;
  public byte lastUnitSprite = -1;
  /**
   * Turns a row and column of a 3x3 grid into a cell number from 0 to 8.
   * The row is a selection index (0..2) and the column is the step of the cursor animation in
   * updateMenuCursor.
   */
  public final byte[][] layout = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

  public byte prevPick = 0;
  public byte itemIndex = 1;
  public byte frameCount = 0;
  /**
   * When 1, states -70 and 104 ignore every key except 0. Pressing 0 clears autoBattle before
   * the state switch, so that key is then handled normally.
   * Cleared to 0 by checkBattleEnd whenever any ally is in state 12.
   */
  public byte autoBattle;
  public byte cursorAnimStep = 0;
  public short baseX = 120;
  public short baseY = 160;
  /**
   * Vertical translate applied in drawStatus; it slides to 0 when slideDirection is 1 and to
   * scrollDefault when slideDirection is -1.
   */
  public short scroll;
  public short scrollDefault = 50;
  public byte slideDirection = 0;
  /**
   * These four hold the buff slot whose icon was last shown (-1 means none), so an icon stays
   * visible while the slot currently being polled is empty.
   */
  public byte actorSecondaryBuff;
  public byte actorPrimaryBuff;
  public byte targetSecondaryBuff;
  public byte targetPrimaryBuff;
  /**
   * Horizontal arrow highlight: -1 left, 1 right, 0 none; drawHorizArrows resets it after each
   * draw.
   */
  public byte arrowX = 0;
  public byte arrowY;
  /**
   * Set by applyCritical on a critical hit and cleared by the next damage display that switches
   * its style to 3.
   */
  public boolean criticalHit = false;
  /**
   * Only row 2 is read here, by fusePet, as the divisor for the target's stats; its -1 entry
   * means fusion is refused.
   * Rows are chosen by applyCounter's tableRow and columns by counterLevel's 0, 1 or 2; each
   * entry is a factor in tenths, so 10 leaves a value unchanged.
   */
  public final byte[][] counterFactors = {
      {7, 15, 10}, {7, 15, 10}, {-1, 10, 20}};
  public Image mapTileImage;
  public Image buffImage;
  public Image[] magicImages = new Image[41];
  public Image[] iconImages = new Image[33];
  /**
   * Null until initFusionPath fills it with seven ring positions measured from the fusion
   * screen's centre; pathDeltas holds one slide offset per position.
   */
  private byte[][] pathOffsets = null;
  private short[][] pathDeltas = null;
  /**
   * Set to 3 by rotateFusionPath and lowered by one on each updateFusionAnimation call, which
   * scales the slide offsets down to rest at 0.
   */
  private byte animFrames = 0;
  private byte animSlot = 0;

  public byte fusionMain;
  /**
   * Index into pets of the monster picked in fusion phase 3; phase 4 and applyWeaponFusion use it.
   */
  public byte fusionSecond;

  public byte[] listIndexes = new byte[4];
  public byte listSize;

  public byte targetCount;
  public byte resultTimer;
  /**
   * Confirmation step of the sell screen's first tab: 1 while the prompt for item 24 is shown, 0
   * otherwise.
   * Reset to 0 by handleStatusKey whenever the feeding tab switches to state 103.
   * Confirmation stage shared by feeding and fusion phase 4: 0 is browsing, and 1 means the
   * prompt is showing and the next confirm applies the action.
   */
  private byte confirmStep;
  public final String[] abilityTexts = {
      "获取金币", "使目标混乱", "使目标物封", "使目标受到持续烧伤", "使目标魔封"};
  /**
   * Percent chance of the fused ability, set in fusion phase 3 and stored into the weapon entry
   * by applyWeaponFusion.
   */
  private byte fusionChance;
  private String[] fusionHints;
  /**
   * Indexed 0 to 3 by drawStatusPage to choose the bottom hint for the current tab and depth.
   */
  private String[] statusHints;
  private void initLayout() {
    // charsPerLine is one fewer than the characters that fit in 240 pixels, lineWidth is that
    // line's pixel width, and textMargin is half the spare margin, because the shift binds after
    // the minus; with charWidth 12: 19 chars, 228 px, offset (240-228)>>1 = 6.
    this.charsPerLine = (short) (240 / cjkCharWidth - 1);
    this.lineWidth = (short) (charsPerLine * cjkCharWidth);
    this.textMargin = (byte) (240 - lineWidth >> 1);
  }

  /**
   * loadText must run before initMainMenu, which reads textLines 0 to 6; initLayout relies on
   * charWidth from the base class.
   */
  public GameEngine(GameScreen2 canvas) {
    this.canvas = canvas;
    loadText();
    initLayout();
    this.choiceImages = new Image[2];
    this.choiceImages[0] = this.canvas.loadImage("/data/ui/yes.png");
    this.choiceImages[1] = this.canvas.loadImage("/data/ui/no.png");
  }

  private void loadText() {
    this.mainMenuTexts = loadTextLines("text");
  }

  /**
   * Needs at least seven loaded text lines or the array reads fail; the old scene is released
   * before the menu screen is shown.
   */
  public final void initMainMenu() {
    this.menuItems = new String[] {this.mainMenuTexts[0],
        this.mainMenuTexts[1],
        this.mainMenuTexts[2],
        this.mainMenuTexts[3],
        this.mainMenuTexts[4],
        this.mainMenuTexts[5],
        this.mainMenuTexts[6]};

    releaseScene();
    this.menuState = 0;
    // Copies the canvas sound setting into soundFlag as 1 or 0.
    this.soundFlag = this.canvas.soundEnabled ? (byte) 1 : (byte) 0;
    this.canvas.playTrack(0);
    this.canvas.resetScreen();
  }

  /**
   * Calls release on the player before dropping the reference; safe to call when no player exists.
   */
  private void releaseScene() {
    if (null != this.world) {
      this.world.clearData();
    }

    this.world = null;
    this.allies = null;
    this.pets = null;
  }

  /**
   * Progress only moves forward: calling with 20 when it is already 30 keeps 30, but the screen is
   * still repainted and loadStage set to 21 each time.
   */
  private void advanceLoad(int progress) {
    this.canvas.loadStage = 21;
    if (this.canvas.loadProgress < progress) {
      this.canvas.loadProgress = (short) progress;
    }
    this.canvas.repaintScreen();
  }

  /**
   * Used by state -30 to count progress down one step at a time with a repaint after each.
   */
  private void decrementLoad() {
    this.canvas.loadProgress--;
    this.canvas.repaintScreen();
  }

  // 开始游戏
  public final void startGame() {
    accessRecordStore(0, null, 3);
    loadGame();
  }

  // 开始游戏
  public final void loadGame() {
    // The GameScreen is built only after effects, data and the battle view exist, since it is
    // handed this engine; gc runs before and after the heavy allocations, and progress climbs from
    // 10 to 100.
    System.gc();
    advanceLoad(10);
    initEffects();

    advanceLoad(20);
    loadGameData();

    advanceLoad(30);
    initBattleView();

    advanceLoad(40);
    this.world = new GameScreen(this);

    advanceLoad(80);
    System.gc();

    resetBattleState();
    cityNameTimer = 1;
    this.world.initScreen();
    advanceLoad(90);
    accessRecordStore(0, null, 4);
    clearKeyFlags();
    advanceLoad(100);
    this.state = -10;
  }

  private void saveAll() {
    // The player's state is stored first so that saves 0 and 1 and the battle map reflect the
    // current position.
    this.world.saveGame();
    saveData(0);
    saveData(1);
    saveBag();
    accessRecordStore(0, null, 4);
  }

  public final void tick() {
    switch (this.state) {
      case -11:
        returnToMap();
        break;
      case -30:
        this.canvas.repaintScreen();

        // initGame is timed so the remaining time can be slept away; if it takes 600 ms the thread
        // sleeps 1400 ms, and an interrupt just cuts the wait short.
        long start = System.currentTimeMillis();
        initGame();
        long elapsed = System.currentTimeMillis() - start;

        // 加载至少持续2秒
        try {
          if (elapsed < 2000) {
            Thread.sleep(2000 - elapsed);
          }
        } catch (InterruptedException e) {
          ;
        }

        // frameCounter 1 switches the -30 paint from the black loading screen to the frame and
        // gauge; progress is then counted down from 14 to 0 before the battle restarts.
        this.frameCounter = 1;
        this.canvas.loadProgress = 14;
        for (int i = 0; i < 14; i++) {
          decrementLoad();
        }
        doFight();
        break;
      case 45:
        // In state 45, flagD moves from 1 to 3 only once flagG is positive.
        if ((flagD == 1) && (flagG > 0)) {
          flagD = 3;
        }
        break;
      case -10:
        world.update();
        break;
      case 100:
        // paint in state 100 sets frameCounter to 1 after drawing the saving message, so the save
        // runs on the tick after that message has been shown once.
        if (frameCounter == 1) {
          saveAll();
          frameCounter = 0;
          returnToMap();
        }
        break;
      case -15:
        if (phase == 6) {
          endBattle();
        }
        break;
    }

    // Wraps once it passes 10000, so the frame waits that compare it against small numbers keep
    // working.
    if (tickCounter > 10000) {
      tickCounter = 0;
    } else
      tickCounter = ((short) (tickCounter + 1));
  }

  public final void paint(Graphics g) {
    // The graphics objects are kept in fields so the many draw helpers can use them without
    // parameters.
    this.graphics = g;
    this.directGraphics = DirectUtils.getDirectGraphics(g);
    applyShakeEffect();
    switch (this.state) {

      case -30:
        if (frameCounter == 0) {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          canvas.drawLoading();
          drawShadowText(1, "载入中...", 235, 316, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
          paintBattle();
          drawCurtain();
        }
        break;
      case -12:
        drawWorldMap();
        break;
      case -70:
        // While autoBattle is 1, after more than 7 frames in this state the active unit is switched
        // to a plain attack and performAttack runs without input.
        if (autoBattle == 1 && tickCounter > 7) {
          actor.action = 0;
          performAttack();
        }

        switch (this.phase) {
          case 0:
            paintBattle();
            updateMenuCursor();
            updateFusionAnimation();
            drawStatus();
            break;
          case 2:
            paintBattle();
            drawStatus();
            drawPartyPanel();
            break;
          case 1:
            paintBattle();
            drawStatus();
            drawSpellMenu();
            break;
        }
        break;
      case -15:
        updateSettlement();
        break;
      case -11:
        // A translucent dark fill is added on each of the first four frames, so the screen darkens
        // in steps and then stays.
        if (frameCounter < 4) {
          this.directGraphics.setARGBColor(0x50333333);
          g.fillRect(0, 0, 240, 320);
          frameCounter++;
        }
        break;
      case -10:
        world.paint(g);
        drawHud();
        frameCounter++;
        break;
      case 18:
        drawShop();
        break;

      case 19: // 卖出物品
        drawBag();
        drawTitle("卖出物品");
        break;
      case 100:
        frameCounter = 1;
        drawMultilineText("存储中,请稍候", 8, -140);
        break;
      case 25: // 我的背包
        drawBag();
        drawTitle("我的背包");
        break;
      case 45:
        drawStatusPage();
        break;
      case 35:
        drawStatusPage();
        break;
      case 40:
        canvas.drawBackground();
        if (canvas.tipImage == null) {
          // The hint image is built once from one of these three strings picked with nextRandom,
          // and reused while canvas.tipImage stays set.
          String[] hints = new String[] {"多融合妖兽才能快速提高能力，从而避免战斗死亡。",
              "妖兽可以通过融合增强能力，主角们则需要更换装备。",
              "武器可以通过和妖兽融合来增加威力，融的越多威力越大。",};
          canvas.tipImage = GameScreen2.createTextImage(hints[nextRandom(hints.length)], tipWidth);
        }
        canvas.drawLoading();
        break;
      case 46:
        drawPartyList();
        break;
      case 41:
        canvas.drawBackground();

        drawMultilineText("你要继续游戏么？", 8, 0);
        // Centres the menu vertically; with 2 items the top is (320-32-4)>>1 = 142.
        drawMenu(120, (320 - 16 * this.menuItems.length - 4) >> 1, 24);
        break;
      case 99:
        this.world.paint(g);
        drawGameMenu();
        break;
      case 103:
        drawMonsterList();
        if (confirmStep == 1) {
          drawMultilineText("确定喂食此妖兽吗，喂食后此妖消失。", 8, -20);
        }
        break;
      case 101:
        drawQuestList();
        break;
      case 102:
        drawFusionScreen();
        break;

      case 104:
        // As in -70, autoBattle 1 makes the cursor move on by itself after more than 6 frames.
        if (autoBattle == 1 && tickCounter > 6) {
          selectNextUnit(1);
        }
        paintBattle();
        drawTargetCursor();
        drawDetail();
        drawStatus();
        drawTraps();
        break;
      case 106:
        paintBattle();
        // Waits more than 4 frames, then enters 110, whose entry settles money.
        if (tickCounter > 4) {
          changeState(110);
        }
        break;
      case 110:
        paintBattle();
        // Waits for more than 4 frames and no running effects, then checks every slot; a unit not
        // already at -1 or 12 whose stats[10] is 0 or less is set to 12, so its death is handled
        // once.
        if (tickCounter > 4 && effectCount == 0) {
          // 处理生命耗尽的对象
          Hero unit = null;
          for (int i = 0; i < this.turnOrder.length; i++) {
            unit = unitAt(i);
            if (unit.state != -1 && unit.state != 12 && unit.stats[10] <= 0) {
              unit.state = 12;
              if (unit.findBuff(5) != null) {
                // A dying target with buff 5 hurts an attacker whose stats[23] differs: 8 percent
                // of stats[11] when isFusable, else all of it; stats[11] 250 gives 250*8/100 = 20,
                // applied as -20.
                if (actor.stats[23] != unit.stats[23]) {
                  int takeHit;
                  if (isFusable(actor)) {
                    takeHit = -actor.stats[11] * 8 / 100;
                  } else {
                    takeHit = -actor.stats[11];
                  }
                  actor.changeHp(takeHit);
                  showDamage(actor, takeHit, 4);
                }
              }

              // Buff 4 is looked up before resetBuffs clears it, so skill effect 4 can still be
              // applied afterwards.
              boolean keepsBuff4 = unit.findBuff(4) != null;
              unit.resetBuffs();

              if (keepsBuff4) {
                applySkillEffect(4, unit, 1, 0, 0);
              }
            }
          }

          if (hasDyingUnit()) {
            changeState(106);
          } else {
            checkBattleEnd();
          }
        }
        break;
      case 111:
        paintBattle();
        // A plain attacker returns to its place once its action check passes; the state only moves
        // on when effect sprite 0 finishes, after executeAllActions.
        if (actor.action == 0 && actor.isRemainingAtMost(0)) {
          actor.restorePosition();
        }
        updateSpecialTimelines(effectSprites);
        if (effectSprites[0].isRemainingAtMost(0) && actor.isRemainingAtMost(0)) {
          actor.restorePosition();
          executeAllActions();
          if (hasDyingUnit()) {
            changeState(106);
          } else
            changeState(110);
        }
        break;
      case 114:
        drawRefineMenu();
        break;
      case 107:
        paintBattle();
        if (buffsPending == 1)
          applyStatusBuffs(actor);
        // With buffTicks above 0 this waits more than 6 frames, otherwise it goes on at once.
        if (buffTicks > 0 && tickCounter > 6 || buffTicks <= 0) {
          if (hasDyingUnit()) {
            changeState(106);
          } else {
            // A capture (skill 40) aimed at a target already at status 12 stops here with a
            // failure message and goes to 106 instead of 108.
            if (actor.action == 1 && actor.getCurrentSkill() == 40
                && getUnit(actor.targetSide, actor.targetSlot).state == 12) {
              changeState(106);
              showTextMessage("妖兽已死亡,捕获失败", 1);
              return;
            }
            sendActionOrders();
            changeState(108);
          }
        }
        break;

      case 108:
        paintBattle();
        // A plain attack moves the attacker toward the first queued target frame by frame; when
        // its action state reads 0 the action is cleared and effects start.
        if (actor.action == 0) {
          actor.moveToward(activeQueue[0], tickCounter);
          if (actor.currentStep()[0] == 0) {
            actor.stopAction();
            changeState(111);
          }
        } else if (actor.isRemainingAtMost(0)) {
          changeState(111);
          // Other actions wait for the animation, then announce the spell name or the item used.
          if (actor.action == 1) {
            showTextMessage(getSpellName(actor.getCurrentSkill()), 1);
          } else if (actor.action == 2) {
            showTextMessage(new StringBuffer().append("使用 ").append(itemName(actor.chosenItem)).toString(), 1);
          }
        }
        break;
      case 112:
        paintBattle();
        // Holds for more than 10 frames before damage handling in 110.
        if (tickCounter > 10) {
          changeState(110);
        }
        break;
      case 115:
        drawWeaponFusion();
        break;

    }
    // The overlay, message box, status bar and return hint are drawn on top of every state's
    // content.
    drawOverlay();
    if (messageTimer != 0) {
      drawMessages();
    }
    if (popupOpen > 0) {
      drawPopup(0, 140);
    }

    if (autoBattle == 1) {
      // Panel six characters wide centred on x 120, behind the return hint.
      drawPanel(false, 120 - cjkCharWidth * 3, 290, cjkCharWidth * 6, 6 * 4 + 2);
      g.setColor(0xFFFFC5);
      drawText(g, "按0键返回", 120, 290 + 20, Graphics.HCENTER | Graphics.BASELINE);
    }
  }


  /**
   * side is 0 by default, 1 in -70, and in 104 -1 or 1 by the sign of the active unit's attack
   * type.
   */
  private void updateSide() {
    this.side = 0;
    switch (this.state) {
      case -70:
        this.side = 1;
        break;
      case 104:
        if (getAttackType(this.actor) < 0) {
          this.side = -1;
        } else {
          this.side = 1;
        }
    }
  }

  /**
   * A loss is clamped at 0 but reports the full amount: gold 30 with goldChange -50 ends at 0 with
   * a loss of 50 shown.
   */
  private void settleGold() {
    if (this.goldChange > 0) {
      this.gold += this.goldChange;
      showTextMessage(new StringBuffer().append("获得金钱").append(this.goldChange).toString(), 1);
    } else if (goldChange < 0) {
      gold += goldChange;
      if (gold <= 0) {
        gold = 0;
      }
      showTextMessage(new StringBuffer().append("失去金钱").append(-goldChange).toString(), 1);
    }

    this.goldChange = 0;
  }

  /**
   * The top panel shows fusedMonster when fusionMain is not -1; the bottom shows
   * pets[fusionSecond], but in phase 8 the method returns before that panel and before the
   * footer.
   */
  private void drawFusionPanels(boolean leftPanel, boolean rightPanel) {
    drawSprite(97, 0, 120, 160, 45);

    if (fusionMain != -1) {
      Hero unit = this.fusedMonster;
      drawUnitSprite(unit.groupIndex, 12, 56, 1);
      drawSprite(97, 0, 120, 160, 59);
      drawUnitLayout(unit, 61, 56, leftPanel);
    }

    if (fusionSecond != -1) {
      if (this.phase == 8)
        return;

      Hero second = pets[fusionSecond];
      drawUnitSprite(second.groupIndex, 12, 148, 1);
      drawSprite(97, 0, 120, 252, 59);
      drawUnitLayout(second, 61, 148, rightPanel);
    }

    drawFooterBox();
  }

  /**
   * Only timelines in phase 1 run; the frame's first value picks 0 for hit reactions, 1 for damage
   * or capture, 2 for a value update, and only timeline 0 affects units while the others just
   * advance.
   */
  private void updateSpecialTimelines(SpecialTimeline[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].phase == 1) {
        short[] timelineData = array[i].currentStep();
        int damage = 0;
        switch (timelineData[0]) {
          case 0:
            array[i].advance();
            if (i == 0) {
              for (int j = 0; j < this.activeQueue.length; j++) {
                // Queue members with action type 3 play section 5 and those with status 9 play
                // section 4, except under capture, where the target is just nudged by 2 right and
                // 2 up.
                if (this.activeQueue[j].action == 3) {
                  this.activeQueue[j].startSection(5);
                } else {
                  switch (this.activeQueue[j].state) {
                    case 9:
                      if (actor.action == 1 && actor.getCurrentSkill() == 40) {// 捕获
                        this.activeQueue[j].originX += 2;
                        this.activeQueue[j].originY -= 2;
                      } else {
                        this.activeQueue[j].startSection(4);
                      }
                      break;
                  }
                }
              }
            }
            break;
          case 1:
            array[i].advance();
            if (i == 0) {
              for (int j = 0; j < this.activeQueue.length; j++) {
                switch (this.activeQueue[j].state) {
                  case 9:
                    if (actor.action == 1 && actor.getCurrentSkill() == 40) {
                      // 捕获成功率随剩余生命降低而提高
                      int chance = 100 - this.activeQueue[j].stats[17];
                      chance -= (this.activeQueue[j].stats[10] * 100 / this.activeQueue[j].stats[11] / 2);
                      if (wearsItem(actor, 25)) {
                        chance += 50;
                      }
                      // addCloneMonster is only tried after the chance roll succeeds; a captured
                      // target gets status -1, which the death scan in 110 skips.
                      if (rollPercent(chance) && addCloneMonster(this.activeQueue[j]) == 1) {
                        this.activeQueue[j].state = -1;
                      } else {
                        if (petCount >= this.petCapacity) {
                          showTextMessage("炼妖壶已满，不能再增加妖兽", 0);
                        } else {
                          showTextMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                        }

                        vibrate(500);
                        this.activeQueue[j].restorePosition();
                      }
                    } else {
                      switch (this.actor.action) {
                        case 0:// 攻击
                          damage = attackDamage(this.actor, this.activeQueue[j], 4, timelineData[1]);
                          // Damage is collected as negative pendingHp and applied later by the
                          // action step.
                          this.activeQueue[j].pendingHp -= damage;
                          break;
                        case 1:// 法术
                          damage = magicDamage(this.actor, this.activeQueue[j], 4, timelineData[1]);
                          this.activeQueue[j].pendingHp -= damage;
                          break;
                      }
                    }
                    break;
                  case 7:
                    switch (this.actor.action) {
                      case 0:// 攻击
                        // Status 7 halves damage with integer division, so 15 becomes 7.
                        damage = attackDamage(this.actor, this.activeQueue[j], 4, timelineData[1]);
                        damage /= 2;
                        this.activeQueue[j].pendingHp -= damage;
                        break;
                      case 1:// 法术
                        damage = magicDamage(this.actor, this.activeQueue[j], 4, timelineData[1]);
                        damage /= 2;
                        this.activeQueue[j].pendingHp -= damage;
                        break;
                    }
                    break;
                }
              }
            }
            break;
          case 2:
            array[i].advance();
            if (i == 0) {
              // timelineData[1] must be 1 to 3, since it picks a level as index minus one; 2 gives
              // 6.
              byte[] levels = new byte[] {10, 6, 20};
              startScreenEffect(timelineData[1], levels[timelineData[1] - 1]);
            }
            break;
        }
      }
    }
  }

  /**
   * Runs any entry work for the new state, then stores it and zeroes tickCounter so the frame
   * waits start over.
   */
  private void changeState(int newState) {
    switch (newState) {
      case -15:
        this.phase = 0;
        soundFlag = 0;
        autoBattle = 0;
        releaseBattle();
        break;
      case 110:
        settleGold();
        break;
      case 111:
        // Arms every idle effect sprite; updateSpecialTimelines only runs sprites in phase 1.
        for (int i = 0; i < this.effectSprites.length; i++) {
          if (this.effectSprites[i].phase == 0) {
            this.effectSprites[i].phase = 1;
          }
        }
        break;
      case 108:
        // A unit with status 7 skips the action straight to 110, and the early return keeps 108
        // from being stored over it.
        if (this.actor.state == 7) {
          changeState(110);
          return;
        }
        break;
    }
    this.state = (byte) newState;
    this.tickCounter = 0;
  }

  public final void vibrate(int ms) {
    GameScreen2.vibrate(ms);
  }

  public final void enableCapture() {
    this.captureFlag = 1;
  }

  public final void disableCapture() {
    this.captureFlag = -1;
  }
  /**
   * Drops the map's tile data and resets team, slots, inventory and selection before building the
   * battle units.
   */
  private void initGame() {
    unloadEffects();
    this.world.bgLayer = null;
    this.world.mapTiles = null;
    this.world.moduleImages = null;

    resetTeam();
    unloadHeadSprites();
    this.canvas.loadProgress = 1;
    lastSelection = -1;
    sortBag();
    clearShownBuffs();
    expMode = 0;
    enemiesDefeated = 0;
    lastAddedPet = -1;
    fuseMode = 0;

    loadSprites();
    phase = 0;
    resetTimer();
    this.enemies = new Hero[4];
    this.effectSprites = new SpecialTimeline[4];
    this.targetCursor = new Timeline();
    targetCursor.init(82, 0, 0, 0, 0);
    deathEffect = new SpecialTimeline();
    deathEffect.init(84, 0, 0, 0, 0);

    this.animations = new Timeline[2];
    for (byte i = 0; i < this.animations.length; i++) {
      this.animations[i] = new Timeline();
    }
    // Only allies flagged inBattle are placed, at the allyPositions entry for their index, with
    // slot, progress and buffs reset.
    for (byte i = 0; i < this.allies.length; i++) {
      if (this.allies[i] != null && this.allies[i].inBattle == 1) {
        this.allies[i].placeAt(allyPositions[i][0], allyPositions[i][1]);
        this.allies[i].slot = i;
        this.allies[i].resetProgress();
        this.allies[i].resetBuffs();
      }
    }

    this.enemies = new Hero[4];
    this.effectSprites = new SpecialTimeline[4];

    // Fixed rows pack two values in the third field: 9 gives 9%4 = 1 and 9/4 = 2.
    if (this.enemyTable[0].length == 3) { // 判断固定怪物还是随机怪物
      int length = this.enemyTable.length; // 怪物数目
      for (byte i = 0; i < this.enemies.length; i++) {
        this.enemies[i] = new Hero();
        if (i < length) {
          this.enemies[i].state = 0;
          this.enemies[i].initialize(this.enemyTable[i][0],
                                      this.enemyTable[i][1],
                                      this.enemyTable[i][2] % 4,
                                      this.enemyTable[i][2] / 4,
                                      -1);
          // Enemy positions come from the formation for the enemy count, so enemyFormations needs
          // an entry for each count up to 4; slots beyond the count still get a blank Hero.
          this.enemies[i].placeAt(this.enemyFormations[length][i][0], this.enemyFormations[length][i][1]);
          enemies[i].slot = i;
        }
      }
    } else {// 随机怪物
      int length = this.enemyTable.length;
      for (byte i = 0; i < this.enemies.length; i++) {
        this.enemies[i] = new Hero();
        if (i < length) {
          this.enemies[i].state = 0;
          this.enemies[i].initRandom(this.enemyTable[i][0], this.enemyTable[i][1], -1);
          this.enemies[i].placeAt(enemyFormations[length][i][0], enemyFormations[length][i][1]);
          enemies[i].slot = i;
        }
      }
    }

    // Each of the four effect slots gets a fresh timeline before the battle screen is set.
    for (byte i = 0; i < this.effectSprites.length; i++) {
      this.effectSprites[i] = new SpecialTimeline();
    }
    this.canvas.playTrack(8);
  }

  /*
   * Runs the shop, bag and sell screens and keeps the party's inventory and gold. The bag is
   * bag, one page per item category; each slot entry holds item id, count and owning hero
   * index (or -1), and categoryOf routes every add, find and remove to its page. Entry points such
   * as openShop, openBag, openBuy, openSellList and openQuestLog set cursor fields and a state
   * code. The per-frame paint and input methods then draw and react according to state,
   * cursorX/cursorY and the inGrid flag. findItem and findEmptySlot return their hit through
   * foundPage and foundSlot, which addItemToBag and removeItem read straight after the call.
   */


   /**
    * Opens a shop: the buy/sell/leave menu starts on its first entry, and loadShop fills the stock
    * and greeting for shopId.
    */
   public final void openShop(int shopId) {
      this.menuItems = new String[]{"买入", "卖出", "离开"};
      this.cursor = 0;
      this.loadShop(shopId);
   }

   private void loadShop(int shopId) {
      // Shops 0 and 1 share the first background image; every other id uses the second.
      this.shopImage = this.canvas.loadImage(new StringBuffer().append("/data/ui/shop").append(shopId <= 1 ? 1 : 2).append(".png").toString());
      // There are four greetings, so shopId must lie from 0 to 3; the same id indexes shopTitles
      // and shopStock.
      String[] greetings = new String[]{"我的武器是神兵阁直销的,绝对便宜。", "穿好衣服，人帅了挨打也不痛了。", "有病治病，没病也能保平安啊。", "哎，大哥~大哥，别走！来挑挑啊。"};
      this.canvas.textLines = GameScreen2.wrapText(greetings[shopId], 150);
      this.shopTitle = this.shopTitles[shopId];
      this.world.selectedItem = (byte)shopId;
      this.itemIds = this.shopStock[shopId];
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
   public final void openBuy() {
      this.cursor = -1;
      this.dirty = 1;
      this.state = 18;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.confirmStep = 0;
   }

   /**
    * Like openBuy, but sorts the bag first so owners' slot numbers are fresh, and enters state
    * 19, which handleBagKey handles.
    */
   public final void openSellList() {
      this.cursor = -1;
      this.dirty = 1;
      this.sortBag();
      this.state = 19;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.confirmStep = 0;
   }

   /**
    * Main menu input: cursorX picks the column and cursorY the row. When isConfirmKey is true the
    * chosen entry runs; key -7 drops menuItems and leaves through returnToMap; any other key
    * moves within LevelData.menuColumns columns and the current column's menuRows rows. Scroll
    * keys are handled after every branch.
    */
   private void handleGameMenu() {
      if(this.isConfirmKey()) {
         this.clearKeyFlags();
         switch(this.cursorX) {
         case 0:
            switch(this.cursorY) {
            case 0:
               this.openMap(true);
               break;
            case 1:
               this.openQuestLog(0);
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
               this.openBag();
               break;
            default:
               break;
            }
            break;
         case 2:
            this.openStatus((byte)35);
            break;
         case 3:
            switch(this.cursorY) {
            case 0:
               // With petCount at 0, the first three entries of this column only show a message and
               // return before markArrowKeys.
               if(this.petCount == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.openStatus((byte)45);
               break;
            case 1:
               if(this.petCount == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.openMonsterFusion();
               break;
            case 2:
               if(this.petCount == 0) {
                  this.showTextMessage("没有妖兽", 0);
                  return;
               }

               this.openWeaponFusion();
               break;
            case 3:
               this.openRefine();
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(this.cursorY) {
            case 0:
               // Both exits set state -10 with openerState 99 and differ only in the sign of
               // world.state.
               this.world.state = 16;
               this.state = -10;
               this.openerState = 99;
               break;
            case 1:
               this.canvas.openHelp();
               break;
            case 2:
               this.world.state = -16;
               this.state = -10;
               this.openerState = 99;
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
         this.returnToMap();
      } else {
         this.handleKey(LevelData.menuColumns.length, LevelData.menuRows[this.cursorX].length, 17, 1, 0);
      }

      this.markArrowKeys();
   }

   /**
    * Stores the cursor and the current state in openerState so the menu can return, then enters
    * state 101 with a reset frame counter.
    */
   public final void openQuestLog(int mode) {
      this.saveCursor();
      this.openerState = this.state;
      this.state = 101;
      this.dirty = 1;
      this.frameCounter = 0;
      this.showQuestList(mode);
   }

   private void showQuestList(int mode) {
      // Menu texts load once from data section 10 and stay cached in LevelData; parsing starts at
      // readOffset 2.
      if(LevelData.mainQuests == null) {
         byte[] data = this.loadData(10);
         this.readOffset = 2;
         LevelData.mainQuests = this.readStringTable(data);
      }

      if(mode == 1) {
         this.buildSideQuestList();
      }

      this.dirty = 1;
      this.cursorX = (byte)mode;
      // Mode 0 opens on the page before mainQuestProgress, clamped to the last page, and scrolls
      // there; other modes start at the top.
      if(this.cursorX == 0) {
         this.scrollOffset = this.cursorY = (byte)Math.min(LevelData.mainQuestProgress - 1, LevelData.mainQuests.length - 1);
      } else {
         this.cursorY = 0;
         this.scrollOffset = 0;
      }

      // Completion percentage shown for the selected page
      if(mode == 0) {
         // Pages before the selected one as a share of all pages: mainQuestProgress 6 with 20 pages
         // gives 5 * 100 / 20 = 25.
         this.questPercent = (byte)(Math.max(0, LevelData.mainQuestProgress - 1) * 100 / LevelData.mainQuests.length);
      } else {
         this.questPercent = 0;

         // Other modes count state flags equal to 2 against sideQuestTexts.length - 2; for example,
         // 3 such flags with 12 hint texts give 300 / 10 = 30.
         for(int flag = 0; flag < LevelData.sideQuestFlags.length; ++flag) {
            if(LevelData.sideQuestFlags[flag] == 2) {
               ++this.questPercent;
            }
         }

         this.questPercent = (byte)(this.questPercent * 100 / (LevelData.sideQuestTexts.length - 2));
      }

   }

   /**
    * Leaves the shop for state 99, dropping loaded images and the map cache and placing the main
    * menu cursor on column 4, row 0.
    */
   public final void openGameMenu() {
      this.world.loadingImage = null;
      this.messageTimer = 0;
      this.canvas.clearCache();
      this.returnState = 0;
      this.phase = 0;
      this.state = 99;
      this.cursorX = 4;
      this.cursorY = 0;
      this.clearIconCache();
      this.canvas.repaintScreen();
      this.cursor = -1;
   }

   /**
    * Returns from the sell screen to state 99. restoreCursor brings back the position that
    * openBag stored with saveCursor; then records and slots are rebuilt and dialog texts dropped.
    */
   public final void returnToGameMenu() {
      this.phase = 0;
      this.cursor = -1;
      this.clearIconCache();
      this.state = 99;
      this.restoreCursor();
      this.unloadBattleSprites();
      this.unloadHeadSprites();
      LevelData.sideQuests = null;
   }

   private void drawShop() {
      GameScreen2.fillScreen(3352094);
      this.centerY = 160;
      this.centerX = 120;
      this.graphics.setColor(2298115);
      this.graphics.fillRect(15, 230, 208, 64);
      this.drawSprite(97, 0, this.centerX, this.centerY, 63);
      this.drawSprite(97, 0, this.centerX, this.centerY, 36);
      this.graphics.setColor(16777157);
      this.drawText(this.graphics, this.shopTitle, 120, 59, Graphics.TOP | Graphics.HCENTER);
      if(this.shopImage != null) {
         this.graphics.drawImage(this.shopImage, 18, 11, Graphics.TOP | Graphics.LEFT);
      }

      int line;
      if(this.canvas.textLines != null) {
         for(line = 0; line < this.canvas.textLines.length; ++line) {
            this.drawShadowText(1, this.canvas.textLines[line].toString(), 70, 12 + line * 20, Graphics.TOP | Graphics.LEFT);
         }
      }

      line = 0;
      this.gridOriginX = 35;
      this.gridOriginY = 89;
      this.cellWidth = 45;
      this.cellHeight = 39;

      // Cells run left to right with gridColumns cells per line. With gridColumns at 4, slot 5
      // sits at x = 1 * 45 + 35 = 80 and y = 1 * 39 + 89 = 128. Cells past the stock are drawn
      // empty.
      for(byte slot = 0; slot < this.cellCount; ++slot) {
         int x = slot % this.gridColumns * this.cellWidth + this.gridOriginX;
         int y = slot / this.gridColumns * this.cellHeight + this.gridOriginY;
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
         this.drawText(this.graphics, String.valueOf(this.quantity), 120, 116, Graphics.TOP | Graphics.HCENTER);
         this.drawText(this.graphics, new StringBuffer().append("花费：").append(this.quantity * this.itemCosts[this.cursorY]).toString(), 120, 151, Graphics.TOP | Graphics.HCENTER);
      }

      this.drawText(this.graphics, String.valueOf(this.gold), 37, 203, Graphics.TOP | Graphics.LEFT);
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
    * Advances timeline cursorAnims[index] one tick and draws its current frame at x, y, taken from
    * LevelData.spriteActions by group, section and step.
    */
   private void drawCell(int index, int x, int y) {
      this.cursorAnims[index].tick();
      this.drawSprite(this.cursorAnims[index].groupIndex, 0, x, y, LevelData.spriteActions[this.cursorAnims[index].groupIndex][this.cursorAnims[index].sectionIndex][this.cursorAnims[index].stepIndex][0]);
   }

   /**
    * Returns the count of the first slot on the item's page holding itemId, or 0 when no slot
    * does.
    */
   private byte getCount(int itemId) {
      byte category = categoryOf(itemId);

      for(int slot = 0; slot < this.bag[category].length; ++slot) {
         if(this.bag[category][slot][0] == itemId) {
            return this.bag[category][slot][1];
         }
      }

      return 0;
   }

   /**
    * Bag page of an item: its itemKinds value, except that all values above 10 map to page 2.
    */
   private static byte categoryOf(int itemId) {
      return LevelData.itemKinds[itemId] > 10?2:LevelData.itemKinds[itemId];
   }

   /**
    * Equipment slot of an item: 0 for itemKinds 1, the value minus 10 for values above 10 (so 12
    * gives 2), and -1 otherwise.
    */
   private static byte equipSlotOf(int itemId) {
      if(LevelData.itemKinds[itemId] == 1) {
         return 0;
      } else {
         return (byte)(LevelData.itemKinds[itemId] > 10?LevelData.itemKinds[itemId] - 10:-1);
      }
   }

   // Sorts each bag page: empty slots last, the rest by element value, highest first
   private void sortBag() {
      for(byte page = 0; page < this.bag.length; ++page) {
         for(byte last = (byte)(this.bag[page].length - 1); last >= 0; --last) {
            for(byte slot = 0; slot < last; ++slot) {
               // An empty entry is always swapped toward the end; two filled entries swap when the
               // later one has the higher itemRanks value. Each outer pass settles the entry at
               // last.
               if(this.bag[page][slot][1] <= 0) {
                  byte[] entry = this.bag[page][slot];
                  this.bag[page][slot] = this.bag[page][slot + 1];
                  this.bag[page][slot + 1] = entry;
               } else if(this.bag[page][slot + 1][1] > 0 && LevelData.itemRanks[this.bag[page][slot + 1][0]] > LevelData.itemRanks[this.bag[page][slot][0]]) {
                  byte[] entry = this.bag[page][slot];
                  this.bag[page][slot] = this.bag[page][slot + 1];
                  this.bag[page][slot + 1] = entry;
               }
            }
         }
      }

      // Sorting moves entries, so owners' stored slot numbers must be refreshed right away.
      this.updateEquipSlots();
   }

   // Stores each equipped item's bag slot in its owner's stats
   private void updateEquipSlots() {
      int slotCount = 0;
      for(byte page = 1; page <= 2; ++page) {
         for(byte slot = (byte)(this.bag[page].length - 1); slot >= 0; --slot) {
            if(this.bag[page][slot][1] > 0 && this.bag[page][slot][2] != -1) {
               // The stat index is 18 plus the equipment slot, so an item with itemKinds 12 owned
               // by hero 1 stores its bag slot in heroes[1].stats[20].
               int statIndex = 18 + equipSlotOf(this.bag[page][slot][0]);
               this.heroes[this.bag[page][slot][2]].stats[statIndex] = (short)slot;
            }
         }
      }

   }

   /**
    * Clears all four skill slots of hero to -1 through setEquipment.
    */
   private void clearEquipment(Hero hero) {
      for(byte slot = 0; slot < 4; ++slot) {
         setEquipment(hero, slot, (byte)-1);
      }

   }

   // Collects unequipped bag slots fitting the given equipment slot; entry 0 stands for none
   private void buildCandidates(int equipSlot, int kind) {
      byte[] slots = new byte[this.bag[1].length];
      byte[] ids = new byte[this.bag[1].length];
      byte found = 0;

      byte slot;
      // Hits from pages 1 and 2 are gathered into one list, each page scanned from its last slot
      // down.
      for(slot = (byte)(this.bag[1].length - 1); slot >= 0; --slot) {
         byte[] entry;
         // Page 1 entries must be filled, unowned and fit equipSlot, and data byte 5 must be 0 for
         // kind 0 or 1, or 1 for kind 2.
         if((entry = this.bag[1][slot])[1] > 0 && entry[2] == -1 && (entry[5] == 0 && kind <= 1 || entry[5] == 1 && kind == 2) && equipSlotOf(entry[0]) == equipSlot) {
            ids[found] = entry[0];
            slots[found++] = slot;
         }
      }

      for(slot = (byte)(this.bag[2].length - 1); slot >= 0; --slot) {
         byte[] entry;
         if((entry = this.bag[2][slot])[1] > 0 && entry[2] == -1 && equipSlotOf(entry[0]) == equipSlot) {
            ids[found] = entry[0];
            slots[found++] = slot;
         }
      }

      // The result has one more entry than there are hits: hits at slots 7 and 3 give {-1, 7, 3}.
      this.candidateIndices = new byte[found + 1];
      this.candidateIndices[0] = -1;
      System.arraycopy(slots, 0, this.candidateIndices, 1, found);
   }

   /**
    * Opens the sell screen in state 25 on tab 0, slot 0, page 0, after saving the cursor for
    * returnToGameMenu and sorting the bag.
    */
   private void openBag() {
      this.saveCursor();
      this.cursorX = 0;
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.state = 25;
      this.sortBag();
      this.cursor = -1;
      this.dirty = 1;
      this.confirmStep = 0;
   }

   /**
    * Input for the bag and sell screens in three layers. With inGrid false the player picks a
    * tab; with inGrid true and no dialog the player moves over the grid; with a dialog open in
    * state 19, handleQuantityKey handles the key.
    */
   private void handleBagKey() {
      if(!this.inGrid) {
         if(this.isConfirmKey()) {
            this.inGrid = true;
            this.dirty = 1;
            return;
         }

         // Only keys -3 and -4 change tab, through handleKey over the bagTabs, and the page
         // resets to 0. Key -7 leaves: state 19 through returnToMap, state 25 through
         // returnToGameMenu.
         if(this.lastKey != -3 && this.lastKey != -4) {
            if(this.lastKey == -7) {
               if(this.state == 19) {
                  this.returnToMap();
                  return;
               }

               if(this.state == 25) {
                  this.returnToGameMenu();
                  return;
               }
            }

            return;
         }

         this.handleKey(LevelData.bagTabs.length, 0, 17, 1, 0);
         this.scrollOffset = 0;
      } else if(this.cursor == -1) {
         if(!this.isConfirmKey()) {
            if(this.lastKey == -7) {
               this.inGrid = false;
               this.confirmStep = 0;
               return;
            }

            // Other keys move over the grid, limited to this tab's page count in bagPages.
            this.moveCursor(this.bagPages[this.cursorX], this.gridRows, this.gridColumns);
            return;
         }

         // Empty slots and items whose sell price rounds to 0 ignore the confirm key.
         if(this.currentEntry()[1] <= 0 || this.currentPrice() <= 0) {
            return;
         }

         if(this.state == 25) {
            if(this.cursorX == 0) {
               if(this.confirmStep == 0) {
                  // Item 24 asks for confirmation first: confirmStep 1 shows the prompt in
                  // drawBag, and the next confirm uses the item.
                  if(this.currentEntry()[0] == 24) {
                     this.confirmStep = 1;
                  } else {
                     this.openPartyList();
                  }
                  return;
               }

               if(this.confirmStep == 1) {
                  // Uses one item 24 and closes the screen. The current map and tile are kept in
                  // returnPoint 0 to 2, then the player is moved with teleport(2, 15, 14, 2).
                  this.currentEntry()[1]--;
                  this.inGrid = false;
                  this.confirmStep = 0;
                  this.returnToMap();
                  this.world.returnPoint[0] = this.world.currentMap;
                  this.world.returnPoint[1] = this.world.getTileX();
                  this.world.returnPoint[2] = this.world.getTileY();
                  this.world.teleport(2, 15, 14, 2);
                  return;
               }
            }

            return;
         }

         if(this.state == 19) {
            // On tabs 1 and 2, an item owned by a hero (entry[2] not -1) is refused with a
            // message; everything else opens the action menu.
            if(this.cursorX != 1 && this.cursorX != 2 || this.currentEntry()[2] == -1) {
               this.openQuantity();
               return;
            }

            this.showTextMessage("已经装备，不能卖出", 0);
         }

         return;
      }

      if(this.state == 19) {
         this.handleQuantityKey();
      }

   }

   /**
    * Draws the bag and sell screen: four tab frames 54 pixels apart, tab labels with the chosen
    * one highlighted, the item grid, description, page indicator, gold and any dialog or prompt.
    */
   private void drawBag() {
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

      for(tab = 0; tab < LevelData.bagTabs.length; ++tab) {
         if(tab == this.cursorX) {
            this.drawSprite(97, 0, 38 + this.cursorX * 54, 39, 38);
            if(!this.inGrid) {
               // The arrow offset cycles 18, 18, 19, 19 as tickCounter counts, making the tab
               // arrows bob.
               this.drawHorizArrows(37 + this.cursorX * 54, 39, 18 + Math.abs(this.tickCounter) % 4 / 2);
            }

            this.graphics.setColor(16777157);
         } else {
            this.graphics.setColor(11771248);
         }

         this.drawText(this.graphics, LevelData.bagTabs[tab], 38 + 54 * tab, 29, Graphics.TOP | Graphics.HCENTER);
      }

      this.panelW = 204;
      this.gridOriginX = 35;
      this.gridOriginY = 64;
      this.cellWidth = 45;
      this.cellHeight = 39;
      // Slide the old page out and the new page in while switching tabs
      if(this.moveStep != 0) {
         // The clip is the panel centred on the 240-pixel screen ((240 - 204) / 2 = 18). The old
         // page, drawn at slideCursor and slidePage, is shifted by moveStep, and the new page sits
         // one panel width beside it.
         this.graphics.setClip((240 - this.panelW) / 2, 0, this.panelW, 320);
         this.graphics.translate(0 + this.moveStep, 0);
         this.drawBagPage(this.slideCursor, this.slidePage, this.cellCount, false);
         if(this.moveStep > 0) {
            this.graphics.translate(-this.panelW, 0);
         } else if(this.moveStep < 0) {
            this.graphics.translate(this.panelW, 0);
         }

         this.drawBagPage(this.cursorY, this.scrollOffset, this.cellCount, false);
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
         this.drawBagPage(this.cursorY, this.scrollOffset, this.cellCount, true);
      }

      // The description shows only in grid mode on a filled slot.
      if(this.inGrid && this.currentEntry()[1] > 0) {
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
      this.drawText(this.graphics, new StringBuffer().append(this.scrollOffset + 1).append("/").append(this.bagPages[this.cursorX]).toString(), 197, 175, Graphics.TOP | Graphics.HCENTER);
      this.drawText(this.graphics, String.valueOf(this.gold), 83, 196, Graphics.TOP | Graphics.LEFT);
      if(!this.inGrid) {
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
            this.drawText(this.graphics, String.valueOf(this.quantity), 120, 116, Graphics.TOP | Graphics.HCENTER);
            this.drawText(this.graphics, new StringBuffer().append("售价：").append(this.quantity * this.currentPrice()).toString(), 120, 151, Graphics.TOP | Graphics.HCENTER);
         }
      }

      if(this.cursorX == 0 && this.confirmStep == 1) {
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
   private void drawBagPage(int cursorIndex, int page, int count, boolean showCursor) {
      this.graphics.setColor(16777215);
      byte cell = 0;
      byte entry = (byte)(page * count);

      for(; cell < count; ++entry) {
         int x = cell % this.gridColumns * this.cellWidth + this.gridOriginX;
         int y = this.gridOriginY + cell / this.gridColumns * this.cellHeight;
         this.drawSprite(97, 0, x, y, 10);
         if(this.bag[this.cursorX][entry][1] > 0) {
            this.drawItemIcon(this.bag[this.cursorX][entry][0], x + 3, y + 3);
            if(this.cursorX != 0 && this.cursorX != 3) {
               if(this.bag[this.cursorX][entry][2] != -1) {
                  this.drawMapTile(2, x + 15, y + 13);
               }
            } else {
               this.drawNumber(this.bag[this.cursorX][entry][1], x + 26, y + 15, 1, 5);
            }
         }

         ++cell;
      }

      if(this.inGrid && showCursor) {
         int slot = cursorIndex % count;
         this.drawCell(0, slot % this.gridColumns * this.cellWidth + this.gridOriginX, this.gridOriginY + slot / this.gridColumns * this.cellHeight);
      }

   }

   /**
    * Entry under the cursor: cursorX is both the tab and the bag page, and cursorY is the slot
    * counted across all pages of that tab.
    */
   private byte[] currentEntry() {
      return this.bag[this.cursorX][this.cursorY];
   }

   // Items sell for a fifth of their price
   private short currentPrice() {
      // A price of 250 sells for 50; prices below 5 give 0, which handleBagKey treats as
      // unsellable.
      return (short)(LevelData.itemPrices[this.currentEntry()[0]] / 5);
   }

   /**
    * Tab 1 items list their remaining fusions, physical and magic attack when above 0, and, when
    * attribute 3 is 0 or more, its element name with the percent chance (attribute 4) of that
    * element's effect. Other tabs show the itemDescriptions text.
    */
   private String currentDescription() {
      if(this.cursorX == 1) {
         StringBuffer text = new StringBuffer();
         short fuseCount = this.getWeaponValue(this.cursorY, 6);
         text.append(" (可融合");
         text.append(fuseCount);
         text.append("次)<回>");
         short value;
         if((value = this.getWeaponValue(this.cursorY, 7)) > 0) {
            text.append("物攻:");
            text.append(value);
         }

         if((value = this.getWeaponValue(this.cursorY, 9)) > 0) {
            text.append("魔攻:");
            text.append(value);
         }

         if((value = this.getWeaponValue(this.cursorY, 3)) >= 0) {
            text.append("<回>");
            text.append(elementNames[value]);
            text.append(":普通攻击有");
            text.append(this.getWeaponValue(this.cursorY, 4));
            text.append("%的几率");
            text.append(abilityTexts[value]);
         }

         return text.toString();
      } else {
         return new StringBuffer().append("<回>").append(LevelData.itemDescriptions[this.currentEntry()[0]]).toString();
      }
   }

   private String currentName() {
      return LevelData.itemNames[this.currentEntry()[0]];
   }

   /**
    * -1 stands for no item and reads as the word for none; itemDescription gives an empty text for
    * it.
    */
   private static String itemName(int itemId) {
      return (itemId == -1?"无":LevelData.itemNames[itemId]);
   }

   /**
    * Item id at page and slot, or -1 when slot is -1, matching candidate entry 0.
    */
   private byte itemIdAt(int page, int slot) {
      return (byte)(slot == -1?-1:this.bag[page][slot][0]);
   }

   private static String itemDescription(int itemId) {
      return (itemId == -1?"":LevelData.itemDescriptions[itemId]);
   }

   /**
    * Buy price; currentPrice sells at a fifth of it.
    */
   private static short priceOf(int itemId) {
      return LevelData.itemPrices[itemId];
   }

   /**
    * Finds the first slot on the item's page that holds itemId with at least amount, reporting it
    * in foundPage and foundSlot. On a miss foundSlot becomes -1 and foundPage keeps its old
    * value.
    */
   public final boolean findItem(int itemId, int amount) {
      byte category = categoryOf(itemId);
      int length = this.bag[category].length;

      for(byte slot = 0; slot < length; ++slot) {
         if(this.bag[category][slot][0] == itemId && this.bag[category][slot][1] >= amount) {
            this.foundSlot = slot;
            this.foundPage = category;
            return true;
         }
      }

      this.foundSlot = -1;
      return false;
   }

   /**
    * Finds the first empty slot (count 0 or less) on the item's page, reporting the result as
    * findItem does.
    */
   private boolean findEmptySlot(int itemId) {
      byte category = categoryOf(itemId);

      for(byte slot = 0; slot < this.bag[category].length; ++slot) {
         if(this.bag[category][slot][1] <= 0) {
            this.foundSlot = slot;
            this.foundPage = category;
            return true;
         }
      }

      this.foundSlot = -1;
      return false;
   }

   /**
    * Adds amount (negative to spend) to gold and shows how much was gained or lost; always returns
    * 1.
    */
   public final byte addGold(int amount) {
      if(amount >= 0) {
         this.gold += amount;
         this.showTextMessage(new StringBuffer().append("得到金钱").append(amount).toString(), 0);
      } else {
         this.gold += amount;
         this.showTextMessage(new StringBuffer().append("失去金钱").append(-amount).toString(), 0);
      }

      return 1;
   }

   public final boolean hasGold(int amount) {
      return this.gold >= amount;
   }

   /**
    * Item 56 is paid out as gold at 10 per unit, so 3 gives 30. Other items go through
    * addItemToBag: success returns 1 with a message, and a full bag returns -1.
    */
   public final byte addItem(int itemId, int amount) {
      if(itemId == 56) {
         this.showTextMessage(new StringBuffer().append("得到金钱").append(amount * 10).toString(), 2);
         this.gold += amount * 10;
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
    * is, as a fresh entry built from itemTemplates[itemId - 25]. Page 1 entries get 5 header bytes
    * with byte 3 set to -1, page 2 entries get 3. Pages 0 and 3 stack: amount adds to the first
    * slot already holding the item, or fills an empty slot.
    */
   private byte addItemToBag(int itemId, int amount) {
      this.foundPage = categoryOf(itemId);
      if(this.foundPage != 0 && this.foundPage != 3) {
         this.findEmptySlot(itemId);
         if(this.foundSlot == -1) {
            this.showTextMessage("背包已满", 1);
            return -1;
         }

         byte[] template = LevelData.itemTemplates[itemId - 25];
         byte[] entry = null;
         if(this.foundPage == 1) {
            (entry = new byte[template.length + 5])[3] = -1;
            System.arraycopy(template, 0, entry, 5, template.length);
         } else if(this.foundPage == 2) {
            entry = new byte[template.length + 3];
            System.arraycopy(template, 0, entry, 3, template.length);
         }

         entry[2] = -1;
         entry[1] = 1;
         entry[0] = (byte)itemId;
         this.bag[this.foundPage][this.foundSlot] = entry;
      } else {
         this.findItem(itemId, 1);
         if(this.foundSlot != -1) {
            this.bag[this.foundPage][this.foundSlot][1] = (byte) Math.min(this.bag[this.foundPage][this.foundSlot][1] + amount, 100);
            // Stacks cap at 99: 95 plus 10 stores 99 and returns -1 even though the stack grew.
            if(this.bag[this.foundPage][this.foundSlot][1] > 99) {
               this.bag[this.foundPage][this.foundSlot][1] = 99;
               this.showTextMessage("道具已满", 1);
               return -1;
            }
         } else {
            this.findEmptySlot(itemId);
            if(this.foundSlot == -1) {
               this.showTextMessage("背包已满", 1);
               return -1;
            }

            this.bag[this.foundPage][this.foundSlot][0] = (byte)itemId;
            this.bag[this.foundPage][this.foundSlot][1] = (byte)amount;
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
      this.foundPage = categoryOf(itemId);
      if(this.foundPage != 0 && this.foundPage != 3) {
         this.bag[this.foundPage][amount] = new byte[2];
      } else {
         this.findItem(itemId, 1);
         if(this.foundSlot == -1) {
            return -1;
         }

         if(this.bag[this.foundPage][this.foundSlot][1] < amount) {
            return -1;
         }

         this.bag[this.foundPage][this.foundSlot][1] -= amount;
      }

      return 0;
   }

  /**
   * Drives a party status screen and a buy/sell quantity dialog, using drawing and input state
   * shared with GameView. handleStatusKey reads lastKey and moves three indices: statusMember picks
   * the party member, statusTab picks the tab, and selection tracks depth inside the tab (-1 for
   * tab level, 0 for a slot or grid, 1 for a candidate list). selectMember and refreshMember load
   * the chosen Hero into selectedMember and snapshot its gauge values and tab labels, which
   * drawStatusPage and its helpers render. Setting dirty to 1 makes those helpers lay out footer
   * text again. handleQuantityKey and adjustCount settle purchase and sale quantities against gold.
   */

    /**
     * Quantity starts at 1 because adjustCount never lowers it below 1, and the cursor starts on
     * the first menu entry.
     */
    private void openQuantity() {
        this.menuItems = new String[]{"使用", "返回"};
        this.cursor = 0;
        this.quantity = 1;
    }

    /**
     * Handles one key press in the quantity dialog. State 18 buys itemIds[cursorY] at
     * itemCosts[cursorY] each, and state 19 sells the current entry at currentPrice(). Confirm
     * settles the trade, -7 cancels, and any other key goes to adjustCount bounded by maxVal.
     */
    private void handleQuantityKey() {
        byte maxVal = 0;
        if (state == 18) {
            // When world.selectedItem is 0 or 1 only one unit may be bought; otherwise the cap
            // keeps the bag at 99, e.g. holding 90 allows at most 9.
            if (world.selectedItem == 0 || world.selectedItem == 1) {
                maxVal = 1;
            } else {
                maxVal = (byte) (99 - getCount(itemIds[cursorY]));
            }
        } else if (state == 19) {
            // Selling is capped by the stock in element 1 of the current entry.
            maxVal = currentEntry()[1];
        }
        if (isConfirmKey()) {
            if (state == 18) {
                // Example: cost 50, quantity 3 and gold 200 gives 150 <= 200, so the purchase
                // goes ahead and leaves 50.
                if (gold >= itemCosts[cursorY] * quantity) {
                    cursor = -1;
                    showTextMessage(new StringBuffer().append("得到:").append(itemName(itemIds[cursorY])).append(quantity).append("个").toString(), 0);
                    // Money is deducted only when addItemToBag does not return -1, so a refused
                    // add costs nothing even though the message has already been shown.
                    if (addItemToBag(itemIds[cursorY], quantity) != -1) {
                        gold -= itemCosts[cursorY] * quantity;
                    }
                    cursor = -1;
                    return;
                }
                showTextMessage("您的钱不够！", 0);
                return;
            } else if (state == 19) {
                showTextMessage(new StringBuffer().append("得到金钱:").append(currentPrice() * quantity).toString(), 0);
                gold += currentPrice() * quantity;
                // The sold amount is taken out of the entry's stock so that the next cap shrinks
                // with it.
                currentEntry()[1] -= quantity;
                cursor = -1;
                return;
            } else {
                return;
            }
        } else if (lastKey != -7) {
            adjustCount(maxVal);
        } else {
            cursor = -1;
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
            if (quantity < 1) {
                quantity = 1;
            }
        } else if (lastKey == -1) {
            quantity = (byte) (quantity + 10);
            if (quantity > maxVal) {
                quantity = maxVal;
            }
        } else if (lastKey == -3) {
            quantity = (byte) (quantity - 1);
            if (quantity < 1) {
                quantity = maxVal;
            }
        } else if (lastKey == -4) {
            quantity = (byte) (quantity + 1);
            if (quantity > maxVal) {
                quantity = 1;
            }
        }
    }

    /**
     * The panel is always drawn; the text is drawn centred in it only when it is not empty.
     */
    private void drawScrollLine(String text) {
        drawPanel(false, 0, 292, 240, 28);
        graphics.setColor(16777157);
        if (!text.equals("")) {
            drawText(graphics, text, 120, 313, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Renders the whole status page for selectedMember: a header with name and counter, the tab
     * column, level and title, the four gauges, then the body of the tab at
     * statusTab. Layout text is rebuilt only while dirty is 1, and the body helpers read
     * selection, cursor and cursorY set by handleStatusKey.
     */
    private void drawStatusPage() {
        drawSpriteBuffered(97, 0, 120, 160, 8);
        if (selectedMember.mode == 0) {
            graphics.setColor(16777157);
        } else {
            graphics.setColor(elementColors[selectedMember.stats[13]]);
        }
        this.infoBuffer = new StringBuffer();
        // In state 35 the header shows the member's position among battle-flagged allies over
        // their total, both computed by refreshMember; in state 45 it shows the party index counted
        // from 1 over petCount.
        if (state == 35) {
            this.infoBuffer.append(teamPosition);
            this.infoBuffer.append("/");
            this.infoBuffer.append(teamCount);
        } else if (state == 45) {
            this.infoBuffer.append(statusMember + 1);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.petCount);
        }
        drawText(graphics, selectedMember.roleName, 147 - cjkCharWidth, 11, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(65490);
        drawText(graphics, this.infoBuffer.toString(), 147 + cjkCharWidth * 2, 11, Graphics.TOP | Graphics.HCENTER);
        for (int j = 0; j < 4; j++) {
            drawFrame(15, 140 + j * 22, 52, 18);
        }
        graphics.setColor(16777157);
        for (int i = 0; i < this.tabLabels.length; i++) {
            if (i == statusTab) {
                drawSprite(97, 0, 41, 149 + i * 22, 69);
            }
            drawText(graphics, this.tabLabels[i], 41, 140 + i * 22, Graphics.TOP | Graphics.HCENTER);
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
        drawText(graphics, new StringBuffer().append(selectedMember.stats[17]).append(" 级").toString(), 36, 65, Graphics.TOP | Graphics.HCENTER);
        drawText(graphics, getMonsterName(selectedMember), 36, 90, Graphics.TOP | Graphics.HCENTER);
        drawUnitSprite(selectedMember.groupIndex, 14, 12, 1);
        // Gauge k shows gauges[k][0] against gauges[k][1] and prints both numbers; the row
        // order is set by refreshMember.
        for (int k = 0; k < 4; k++) {
            drawGauge(120, 38 + k * 22 + 12, 82, this.gauges[k][1], this.gauges[k][0], (byte) k);
            drawNumberSimple(this.gauges[k][0], 157, 38 + k * 22, 1, this.gaugeStyles[k]);
            drawNumberSimple(this.gauges[k][1], 201, 38 + k * 22, 1, this.gaugeStyles[k]);
            drawElement(159, 38 + k * 22, this.gaugeStyles[k]);
        }
        if (statusTab == 0) {
            drawStatList();
            if (selectedMember.mode == 0) {
                drawBottomLine(this.statusHints[1]);
            } else {
                drawBottomLine(this.statusHints[2]);
            }
        } else if (statusTab == 1) {
            drawSkillGrid();
            if (selection == -1) {
                drawBottomLine(this.statusHints[0]);
            } else if (selection == 0) {
                drawBottomLine(this.statusHints[3]);
            }
        } else if (statusTab == 2) {
            // Monsters (mode not 0) get the battle-toggle text on this tab, and its wording
            // depends on inBattle; heroes get the equipment list.
            if (selectedMember.mode != 0) {
                if (this.dirty == 1) {
                    if (selectedMember.inBattle == 1) {
                        layoutText("休战状态下，宠物不能参加战斗", 208, 0);
                    } else {
                        layoutText("每参加一次战斗会降低少量寿命，请通过喂食或延年丹补充", 208, 0);
                    }
                }
                drawFooterBox();
                drawBottomLine("按确定键改变妖兽的参战或休战状态");
            } else if (selection == -1) {
                drawEquipList();
                drawBottomLine(this.statusHints[0]);
            } else {
                drawEquipList();
                drawBottomLine("按5键更换装备，按方向键选择");
            }
        } else if (statusTab == 3) {
            if (this.dirty == 1) {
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
     * with itemIdAt table 1 and attribute values from getWeaponValue; the other slots use table 2
     * and getArmorValue.
     */
    private void drawEquipList() {
        byte itemId = 0;
        if (selection == 0) {
            // Slot 0 resolves ids through itemIdAt table 1 and slots 1 to 3 through table 2, the
            // same split used further down.
            itemId = itemIdAt(cursor == 0 ? 1 : 2, selectedMember.stats[this.equipStats[cursor]]);
        } else if (selection == 1) {
            itemId = itemIdAt(cursor == 0 ? 1 : 2, this.candidateIndices[cursorY]);
        }
        if (selection == 0 || selection == 1) {
            // The description is laid out only on the frame after input, when dirty is 1.
            if (this.dirty == 1) {
                layoutText(itemDescription(itemId), 208, 0);
            }
            drawFooterBox();
        }
        graphics.setColor(16777157);
        if (selection == -1 || selection == 0) {
            if (selection == 0) {
                drawSprite(97, 0, 120, 160 + cursor * 23 - 13, 71);
            }
            for (int slot = 0; slot < this.equipStats.length; slot++) {
                drawSprite(97, 0, 77, 133 + slot * 23, 10);
                itemId = itemIdAt(slot == 0 ? 1 : 2, selectedMember.stats[this.equipStats[slot]]);
                drawItemIcon(this.equipIcons[slot], 80, 136 + slot * 23);
                drawText(graphics, itemName(itemId), 122, 136 + slot * 23 + 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selection == 1) {
            drawSlotFrame();
            int currentFirst = 0;
            int candidateFirst = 0;
            int currentSecond = 0;
            int candidateSecond = 0;
            // stats[18 + cursor] is the same value as stats[equipStats[cursor]], the item
            // currently in the slot being changed.
            int itemIdA = selectedMember.stats[18 + cursor];
            int itemIdB = this.candidateIndices[cursorY];
            if (cursor == 0) {
                currentFirst = getWeaponValue(itemIdA, this.attrIndexPairs[cursor][0]);
                candidateFirst = getWeaponValue(itemIdB, this.attrIndexPairs[cursor][0]);
                currentSecond = getWeaponValue(itemIdA, this.attrIndexPairs[cursor][1]);
                candidateSecond = getWeaponValue(itemIdB, this.attrIndexPairs[cursor][1]);
            } else {
                currentFirst = getArmorValue(itemIdA, this.attrIndexPairs[cursor][0]);
                candidateFirst = getArmorValue(itemIdB, this.attrIndexPairs[cursor][0]);
                currentSecond = getArmorValue(itemIdA, this.attrIndexPairs[cursor][1]);
                candidateSecond = getArmorValue(itemIdB, this.attrIndexPairs[cursor][1]);
            }
            graphics.setColor(16777157);
            drawText(graphics, this.attrNamePairs[cursor][0], 18, 134, Graphics.TOP | Graphics.LEFT);
            // Shows candidate minus current, so a candidate giving 12 against an equipped 5 prints
            // +7.
            drawSignedValue(candidateFirst - currentFirst, 18 + cjkCharWidth * 2, 134, 20);
            graphics.setColor(16777157);
            drawText(graphics, this.attrNamePairs[cursor][1], 18, 154, Graphics.TOP | Graphics.LEFT);
            drawSignedValue(candidateSecond - currentSecond, 18 + cjkCharWidth * 2, 154, 20);
            graphics.setColor(16777157);
            int length = this.candidateIndices.length;
            // The up arrow shows only above the first entry and the down arrow only above the
            // last.
            drawArrows(175, 179, 41, this.cursorY > 0, this.cursorY < length - 1);
            itemId = 0;
            // Draws at most four rows starting at scrollOffset; the loop ends early when the list
            // runs out.
            int i = this.scrollOffset;
            for (int row = 0; i < length && row < 4; row++) {
                if (i == this.cursorY) {
                    drawSprite(97, 0, 175, 134 + row * 22, 22);
                }
                // Candidate 0 is the removal choice, so it is labelled as such and never passed to
                // itemIdAt.
                if (i == 0) {
                    drawText(graphics, "卸下装备", 175, 134 + row * 22 + 2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    itemId = itemIdAt(cursor == 0 ? 1 : 2, this.candidateIndices[i]);
                    drawText(graphics, itemName(itemId), 175, 134 + row * 22 + 2, Graphics.TOP | Graphics.HCENTER);
                }
                i++;
            }
        }
    }

    private void drawFooterBox() {
        drawScrollingText(58, 14, 234, 3);
    }

    /**
     * Returns 0 for an empty slot (-1). Columns 7 and 9 are joined with the next column as
     * hundreds and units, e.g. 3 and 25 give 325; other columns are returned as stored.
     */
    private short getWeaponValue(int baseId, int attr) {
        if (baseId == -1) {
            return 0;
        }
        if (attr == 9) {
            return (short) ((this.bag[1][baseId][9] * 100) + this.bag[1][baseId][10]);
        } else if (attr == 7) {
            return (short) ((this.bag[1][baseId][7] * 100) + this.bag[1][baseId][8]);
        } else {
            return (short) this.bag[1][baseId][attr];
        }
    }

    private short getArmorValue(int baseId, int attr) {
        // An empty slot (-1) contributes 0 to the comparison.
        if (baseId == -1) {
            return 0;
        } else if (attr < 3 && attr > 6) {
            return (short) this.bag[2][baseId][attr];
        } else {
            return (short) (this.bag[2][baseId][attr] * 10);
        }
    }

    /**
     * Lays out the skill icons of skillSlots[0] in a grid of petCapacity columns with 25-pixel
     * cells from (94, 138). For example, with petCapacity 4, icon 5 falls in column 1, row 1, at
     * (119, 163). Monsters (mode 1) also get a row of perk icons at y 199.
     */
    private void drawSkillGrid() {
        drawSprite(97, 0, 120, 160, 9);
        if (selection == -1 || selection == 0) {
            // The grid geometry is reset on every call because the hover step below moves
            // gridOriginY.
            this.cellWidth = 25;
            this.cellHeight = 25;
            this.gridOriginX = 94;
            this.gridOriginY = 138;
            for (int i = 0; i < selectedMember.skillSlots[0].length; i++) {
                int x = i % petCapacity * this.cellWidth + this.gridOriginX;
                int y = i / petCapacity * this.cellHeight + this.gridOriginY;
                drawMagicIcon(selectedMember.skillSlots[0][i], x, y);
            }
            if (selectedMember.mode == 1) {
                for (int i = 0; i < selectedMember.perks.length; i++) {
                    drawMagicIcon(selectedMember.getPerkValue(i), i * this.cellWidth + this.gridOriginX, 199);
                }
            }
            if (selection == 0) {
                // Row 2 is the perk row, so the hover moves down 10 pixels to reach icons drawn at
                // y 199 instead of 188.
                if (selectedMember.row == 2) {
                    this.gridOriginY += 10;
                }
                drawCell(0, this.gridOriginX - 2 + selectedMember.column * this.cellWidth, this.gridOriginY - 2 + selectedMember.row * this.cellHeight);
            }
        }
        if (selection == 0) {
            if (selectedMember.row == 2) {
                if (this.dirty == 1) {
                    // On the perk row the footer describes the perk under the cursor column; on
                    // other rows it describes the current skill, if getCurrentSkill is not
                    // negative.
                    layoutText(selectedMember.getPerkText(selectedMember.column), 208, 0);
                }
                drawFooterBox();
            } else if (selectedMember.getCurrentSkill() >= 0) {
                if (this.dirty == 1) {
                    // The text carries inline tags read by layoutText and shows the level counted
                    // from 1, progress, description and cost.
                    StringBuffer buf = new StringBuffer();
                    buf.append("<2>");
                    buf.append(getSpellName(selectedMember.getCurrentSkill()));
                    buf.append("(");
                    buf.append(selectedMember.getCurrentLevel() + 1);
                    buf.append("级)：");
                    buf.append(selectedMember.getSkillProgressText());
                    buf.append("<回><1>");
                    buf.append(getSpellDescription(selectedMember.getCurrentSkill(), selectedMember.getCurrentLevel()));
                    buf.append("<回>魔法消耗：");
                    buf.append(getSpellCost(selectedMember));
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
            int skipped = 0;
            // heroes have no growth row
            if (selectedMember.mode == 0) {
                skipped = 1;
            }
            graphics.setColor(16777157);
            for (int row = 0; row < this.attrLabels.length - skipped; row++) {
                drawText(graphics, this.attrLabels[row], 74, 133 + row * 19, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, String.valueOf(selectedMember.stats[this.attrIndices[row]]), 143, 133 + row * 19, Graphics.TOP | Graphics.RIGHT);
            }
            for (int row = 0; row < this.combatLabels.length; row++) {
                drawText(graphics, this.combatLabels[row], 151, 133 + row * 19, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, String.valueOf(selectedMember.stats[this.combatIndices[row]]), 220, 133 + row * 19, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private void drawSlotFrame() {
        drawBox(11, 132, 216, 97);
    }

    /**
     * Steps statusMember through the party, wrapping, and skips null members and members whose
     * state is -1. For example, with 4 members, stepping -1 from 0 gives (0 + 4 - 1) % 4 = 3.
     * Direction 0 starts from -1 and steps forward, which finds the first valid member. If more
     * steps than members pass without a match, no member is selected: statusTab becomes -1 and
     * selectedMember becomes null.
     */
    private void selectMember(int direction, Hero[] party) {
        if (direction == 0) {
            statusMember = -1;
            direction = 1;
        }
        byte steps = 0;
        do {
            statusMember = (byte) (((statusMember + party.length) + direction) % party.length);
            steps = (byte) (steps + 1);
            if (steps > party.length) {
                statusTab = -1;
                selectedMember = null;
                return;
            }
        } while (party[statusMember] == null || party[statusMember].state == -1);
        this.selectedMember = party[statusMember];
        refreshMember();
        // Heroes have three tabs and monsters four, so a tab index left over from a monster is
        // reset to the first tab.
        if (statusTab >= this.tabLabels.length) {
            statusTab = 0;
        }
    }

    /**
     * Rebuilds the tab labels and the gauge snapshot for selectedMember, then counts
     * battle-flagged allies. Because gauges holds copies taken here, the gauges change only
     * when this runs again. The rows are stats 10/11, 8/9, 24/25 and stats 22 against
     * getNextLevelExp.
     */
    private void refreshMember() {
        if (this.selectedMember != null) {
            String[] labels;
            if (this.selectedMember.mode == 0) {
                labels = new String[]{"属性", "技能", "装备"};
            } else {
                labels = new String[]{"属性", "技能", "参战", "喂食"};
                if (this.selectedMember.inBattle == 1) {
                    labels[2] = "休战";
                } else {
                    labels[2] = "参战";
                }
            }
            this.tabLabels = labels;
            this.gauges = new int[][]{{this.selectedMember.stats[10], this.selectedMember.stats[11]}, {this.selectedMember.stats[8], this.selectedMember.stats[9]}, {this.selectedMember.stats[24], this.selectedMember.stats[25]}, {this.selectedMember.stats[22], this.selectedMember.getNextLevelExp()}};
            this.teamPosition = 0;
            this.teamCount = 0;
            // teamCount counts flagged allies among the first four slots.
            for (int i = 0; i < 4; i++) {
                if (this.allies[i] != null) {
                    if (this.allies[i].inBattle == 1) {
                        this.teamCount = (byte) (this.teamCount + 1);
                    }
                }
            }
            // teamPosition becomes the position of selectedMember among flagged allies, visited in
            // slot order 1, 2, 3, 0. Example: slots 0, 1 and 3 flagged and the member in slot 3
            // gives 2 over 3. A member that is not flagged ends up with the total count.
            byte[] calcOrder = new byte[]{1, 2, 3, 0};
            for (int j = 0; j < 4; j++) {
                if (this.allies[calcOrder[j]] != null) {
                    if (this.allies[calcOrder[j]].inBattle == 1) {
                        this.teamPosition = (byte) (this.teamPosition + 1);
                        if (this.allies[calcOrder[j]] == this.selectedMember) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the fusion to the Hero returned by copyMonster(source) and returns it, or returns
     * null when the tier lookup yields -1. The target contributes stats 0 to 3 divided by the
     * divisor using integer division: with a divisor of 10, a target stat of 45 adds 4.
     */
    private Hero fusePet(Hero source, Hero target) {
        Hero result = copyMonster(source);
        byte divisor = this.counterFactors[2][counterLevel(target.stats[16], source.stats[16])];

        if (divisor == -1) {
            showTextMessage("属性相克，不能被融合", 0);
            return null;
        }
        result.stats[0] = (short) (result.stats[0] + (target.stats[0] / divisor));
        result.stats[1] = (short) (result.stats[1] + (target.stats[1] / divisor));
        result.stats[2] = (short) (result.stats[2] + (target.stats[2] / divisor));
        result.stats[3] = (short) (result.stats[3] + (target.stats[3] / divisor));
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
     * Toggles inBattle on a member. Joining needs stats[24] above 0 and fewer than two flagged
     * mode-1 allies; a successful join rebuilds the team through buildTeamFromRoster. When
     * fromMenu is false, the refusal for a full team is silent and the success message differs.
     */
    private void setInBattle(Hero selected, boolean fromMenu) {
        if (selected.inBattle == 0) {
            byte count;
            if (selected.stats[24] <= 0) {
                showTextMessage("寿命为0，不可参战，请补充", 0);
                return;
            }
            count = 0;
            for (int i = 0; i < this.allies.length; i++) {
                if (this.allies[i] != null) {
                    if (this.allies[i].mode == 1 && this.allies[i].inBattle == 1) {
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
            selected.inBattle = 1;
            buildTeamFromRoster();
            if (fromMenu) {
                showTextMessage(new StringBuffer().append(selected.roleName).append("加入战斗").toString(), 0);
            } else {
                showTextMessage(new StringBuffer().append("获得妖兽").append(selected.roleName).append(",自动加入战斗").toString(), 0);
            }
        } else {
            selected.inBattle = 0;
            for (int i = 0; i < this.allies.length; i++) {
                if (this.allies[i] != null && this.allies[i].inBattle == 0) {
                    this.allies[i] = new Hero();
                }
            }
            selected.inBattle = 0;
            showTextMessage(new StringBuffer().append(selected.roleName).append("脱离战斗序列").toString(), 0);
        }
        // After a change from the menu, state 35 reselects the first valid member because the
        // roster may have changed; other states only refresh the labels and counters of the
        // current member.
        if (fromMenu) {
            if (this.state == 35) {
                selectMember(0, this.allies);
            } else {
                refreshMember();
            }
        }
    }

    /**
     * Processes one key for the status screen. At tab level it switches members or tabs and opens
     * a tab on confirm; deeper levels confirm, cancel or move the cursor inside the tab. It always
     * sets dirty to 1 so the footer text is laid out again on the next draw.
     */
    private void handleStatusKey(Hero[] party) {
        this.marqueeX = 120;
        this.dirty = 1;
        clearKeyFlags();
        markArrowKeys();
        if (this.selection == -1) {
            if (lastKey != -7) {
                // With no member selected (statusTab -1), only key -7 is handled, since every
                // other action needs selectedMember.
                if (statusTab == -1) {
                    return;
                }
            }
            if (isConfirmKey()) {

                if (this.state == 35 || this.state == 45) {
                    if (statusTab == 0) {
                        return;
                    } else if (statusTab == 1) {
                        this.selection = 0;
                        return;
                    } else if (this.selectedMember.mode == 1) {
                        if (statusTab == 2) {
                            if (this.state == 35 || this.state == 45) {
                                setInBattle(this.selectedMember, true);
                                return;
                            }
                        } else if (statusTab == 3) {
                            // The feeding tab leaves this screen for state 103 and saves the
                            // current state in returnState so it can be restored.
                            this.returnState = this.state;
                            this.state = 103;
                            this.confirmStep = 0;
                            this.cursorY = 0;
                            return;
                        } else {
                            return;
                        }
                        return;
                    } else if (statusTab == 2) {
                        this.selection = 0;
                        this.cursor = 0;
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
                selectMember(-1, party);
            } else if (lastKey == -4) {
                selectMember(1, party);
            } else if (lastKey == -1) {
                statusTab = (byte) (statusTab - 1);
                if (statusTab < 0) {
                    statusTab = (byte) (this.tabLabels.length - 1);
                    return;
                }
                return;
            } else if (lastKey == -2) {
                statusTab = (byte) (statusTab + 1);
                if (statusTab >= this.tabLabels.length) {
                    statusTab = 0;
                    return;
                }
                return;
            } else if (lastKey != -7) {
                return;
            } else {
                // Key -7 at tab level resets world.firstDrawn and leaves through returnToGameMenu,
                // but only in states 35 and 45.
                if (this.state == 35 || this.state == 45) {
                    this.world.firstDrawn = 0;
                    returnToGameMenu();
                    return;
                }
                return;
            }

        } else if (isConfirmKey()) {
            switch (statusTab) {
                case 0:
                    this.selection = -1;
                    break;
                case 1:
                    if (this.selection == 0) {
                        // On the perk row confirm only steps back to tab level; elsewhere in state
                        // 35 it tries to cast the current skill.
                        if (this.selectedMember.row == 2) {
                            this.selection = (byte) (this.selection - 1);
                        } else if (this.state == 35) {
                            if (this.selectedMember.isIdle()) {
                                byte spellId = this.selectedMember.getCurrentSkill();
                                // Only spell ids 14, 16, 17 and 19 pass this check.
                                if (spellId != 14 && spellId != 16 && spellId != 19 && spellId != 17) {
                                    showTextMessage("无法使用", 0);
                                    return;
                                } else if (this.selectedMember.stats[8] < (-getSpellCost(this.selectedMember))) {
                                    showTextMessage("魔法值不够", 0);
                                    return;
                                } else {
                                    openPartyList();
                                    break;
                                }
                            } else {
                                showTextMessage("已经死亡", 0);
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    if (this.selectedMember.mode != 0) {
                        break;
                    } else if (this.selection == 0) {
                        // Confirming a slot builds the candidate list for that slot and the
                        // member's role, then opens it at the top.
                        buildCandidates(this.cursor, this.selectedMember.getRoleIndex());
                        this.selection = 1;
                        this.dirty = 1;
                        this.scrollOffset = 0;
                        this.cursorY = 0;
                        return;
                    } else if (this.selection == 1) {
                        this.selection = 0;
                        this.dirty = 1;
                        // Confirming a candidate applies it to the slot, returns to slot level and
                        // refreshes the gauge snapshot.
                        setEquipment(this.selectedMember, this.cursor, this.candidateIndices[this.cursorY]);
                        refreshMember();
                        break;
                    }
                    break;
            }
            return;
        } else if (lastKey == Canvas.KEY_NUM7) {
            selectMember(-1, party);
            return;
        } else if (lastKey == Canvas.KEY_NUM9) {
            selectMember(1, party);
            return;
        } else if (lastKey == -7) {
            // Key -7 steps back one level: from the list to the slot, or from the slot to tab
            // level.
            this.selection = (byte) (this.selection - 1);
            return;
        } else {
            switch (statusTab) {
                case 0:
                    break;
                case 1:
                    if (this.selection == 0) {
                        moveCursor(this.selectedMember);
                        break;
                    }
                    break;
                case 2:
                    if (this.selectedMember.mode == 0) {
                        if (this.selection != 0) {
                            // In the candidate list the cursor moves over all entries with a
                            // four-row window, matching the four rows drawEquipList draws.
                            adjustCursor(this.candidateIndices.length, 4);
                            break;
                        } else if (lastKey == -2) {
                            this.dirty = 1;
                            this.cursor = (byte) (this.cursor + 1);
                            if (this.cursor >= 4) {
                                this.cursor = 0;
                                return;
                            }
                            return;
                        } else if (lastKey == -1) {
                            this.dirty = 1;
                            this.cursor = (byte) (this.cursor - 1);
                            if (this.cursor < 0) {
                                this.cursor = 3;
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

  /*
   * Runs a menu and battle screen as a state machine on top of GameView. onKeyPressed routes each
   * key by the byte state, and inside battle (-70) and settlement (-15) also by phase, to a handler
   * method, while updateSettlement draws and advances settlement once per frame. Party data lives
   * in heroes (three heroes), pets (stored pets) and allies (four battle slots filled
   * from both), and is saved and loaded as byte streams through accessRecordStore keys 4, 5 and 6.
   * bag records which role holds each skill entry, and setEquipment keeps it in step.
   * Handlers share cursor, itemIndex, messageTimer and frameCounter, and most settlement steps wait
   * until messageTimer is 0.
   */

    /**
     * Puts bagSlot, or -1 to empty it, into one of the four equipment slots kept in
     * unit.stats[18..21], updates bag ownership, and refreshes the two stats tied to that
     * slot. Example: equipSlot 2 with bagSlot 1 frees the old entry in table 2, sets stats[20] = 1
     * and bag[2][1][2] to the hero's role index, sets stats[34] = getArmorValue(1, 4) and
     * stats[36] = getArmorValue(1, 6), and then calls recalcDerived.
     */
    private void setEquipment(Hero unit, int equipSlot, byte bagSlot) {
        // Slot 0 maps to table 1, and every other slot to table 2.
        int tbl = (equipSlot == 0) ? 1 : 2;
        if (bagSlot == -1) {
            // Both branches release the previous entry before the slot changes, so the old entry
            // does not stay marked as owned by this hero.
            if (unit.stats[18 + equipSlot] != -1) {
                bag[tbl][unit.stats[18 + equipSlot]][2] = -1;
            }
            unit.stats[18 + equipSlot] = -1;
        } else {
            if (unit.stats[18 + equipSlot] != -1) {
                bag[tbl][unit.stats[18 + equipSlot]][2] = -1;
            }
            unit.stats[18 + equipSlot] = (short) bagSlot;
            bag[tbl][bagSlot][2] = unit.getRoleIndex();
        }
        if (bagSlot != -1) {
            // Slot 0 takes its values through getWeaponValue, slots 1 to 3 through getArmorValue;
            // any other slot index changes no derived stat.
            switch (equipSlot) {
                case 0:
                    unit.stats[31] = getWeaponValue(bagSlot, 7);
                    unit.stats[33] = getWeaponValue(bagSlot, 9);
                    break;
                case 1:
                    unit.stats[32] = getArmorValue(bagSlot, 3);
                    unit.stats[35] = getArmorValue(bagSlot, 5);
                    break;
                case 2:
                    unit.stats[34] = getArmorValue(bagSlot, 4);
                    unit.stats[36] = getArmorValue(bagSlot, 6);
                    break;
                case 3:
                    unit.stats[37] = getArmorValue(bagSlot, 5);
                    unit.stats[38] = getArmorValue(bagSlot, 6);
                    break;
                default:
                    break;
            }
        } else {
            // Emptying a slot zeroes the same stat pair that a skill in that slot would set.
            switch (equipSlot) {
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
        slideStatusIn();
        state = -70;
        selectNextUnit(0);
        beginTurn();
        //初始移动游标
        dirty = 1;
        clearShownBuffs();
    }


    /** change state  */
    private void openStatus(byte newState)
    {
        // Switches state and clears the per-mode counters cursorY, scrollOffset and itemIndex; the
        // cursor always ends at -1.
        bufferDirty = 1;

        this.state = newState;
        resetLayout();

        cursorY = 0; scrollOffset = 0; itemIndex = 0;

        // Mode 35 also refreshes the equipment slots and starts the selection on allies at 1; mode
        // 45 starts it on pets at 0.
        if (this.state == 35)
        {
            updateEquipSlots();
            statusTab = 0;
            selectMember(1, allies);
        }
        else if (this.state == 45)
        {
            selectMember(0, pets);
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
     * and sends the canvas back to the main menu; confirm on 是 (cursor 1) switches the canvas to
     * mode 2, continuing from the save; any other key moves the cursor.
     */
    private void handleQuitKey(int key)
    {
        if (isConfirmKey())
        {
            if (cursor == 0)
            {
                cursor = -1;
                canvas.backToMenu();
                closeDialog();
            }
            else if (cursor == 1)
            {
                cursor = -1;
                canvas.setMode(2);
            }
        }
        else if (key == -7)
        {
            cursor = -1;
            canvas.backToMenu();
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
        if (this.autoBattle == 1 && key == Canvas.KEY_NUM0)
        {
            this.autoBattle = 0;
        }
        // While busy, only a confirm does anything: it clears messageTimer and canvas.subMode, and
        // moves the player from state 11 to 0 or from 17 to 16.
        if (messageTimer > 0)
        {
            if (isConfirmKey())
            {
                canvas.subMode = 0;
                messageTimer = 0;
                if (null != this.world)
                {
                    if (world.state == 11)
                    {
                        world.state = 0;
                    }
                    else if (world.state == 17)
                    {
                        world.state = 16;
                    }
                }

                clearKeyFlags();
                return;
            }
            clearKeyFlags();
            return;
        }
        // Messages page two lines at a time. Example: with popupRuns.length 5 and scrollLine 2, 2
        // + 2 < 5, so scrollLine becomes 4; the next confirm finds 4 + 2 >= 5 and closes the
        // message.
        if (popupOpen > 0)
        {
            if (isConfirmKey())
            {
                if (scrollLine + 2 >= popupRuns.length)
                {
                    popupOpen = 0;
                    clearPopup();
                    dirty = 1;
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
                if (autoBattle == 1 && key != Canvas.KEY_NUM0)
                {
                    return;
                }
                // Phase 0 updates the chosen action and marks the menu ready, phase 1 confirms a
                // skill, and phase 2 handles the inventory.
                switch (phase)
                {
                    case 0:
                        handleCommandKey();
                        dirty = 1;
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
                handleSettlementKey();
                break;
            case -12:
                handleMapInput();
                break;
            case -10:
                world.keyPressed(key);
                break;
            case 18:
                handleBuyKey(key);
                break;
            case 19:
                handleBagKey();
                break;
            case 25:
                handleBagKey();
                break;
            case 35:
                handleStatusKey(allies);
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
                handleQuitKey(key);
                break;
            case 45:
                handleStatusKey(pets);
                break;
            case 46:
                handlePartyKey();
                break;
            case 99:
                handleGameMenu();
                break;
            case 101:
                handleQuestKey();
                break;
            case 102:
                handleFusionInput();
                break;
            case 103:
                handleFeeding();
                break;
            case 104:
                if (autoBattle == 1 && key != Canvas.KEY_NUM0)
                {
                    return;
                }
                updateTarget();
                break;
            case 114:
                updateRefine();
                break;
            case 115:
                updateWeaponFusion();
                break;
            default:
                break;
        }
        // In state -10 the key flags stay set unless the key is confirm, so later code can still
        // read them; every other state clears them here.
        if (state != -10 || state == -10 && isConfirmKey())
        {
            clearKeyFlags();
        }

    }


    /**
     * In menu state 18 with nothing highlighted, -7 leaves the menu, confirm opens the action menu
     * while cursorY is within itemIds, and other keys move the cursor using gridRows and
     * gridColumns. With a highlighted choice the reward is claimed instead.
     */
    private void handleBuyKey(int key)
     {
         clearKeyFlags();
         if (cursor == -1)
         {
             if (!isConfirmKey())
             {
                 if (key == -7)
                 {
                     // The background image reference is dropped on both ways out.
                     shopImage = null;
                     if (shopFromBattle == 1)
                     {
                         // Control returns to state -70, and shopFromBattle is cleared so the next
                         // exit leaves the battle scene.
                         state = -70;
                         shopFromBattle = 0;
                         return;
                     }
                     returnToMap();
                     return;
                 }
                 moveCursor(1, gridRows, gridColumns);
                 return;
             }
             if (cursorY < itemIds.length)
             {
                 openQuantity();
                 return;
             }
         }
         else
         {
            handleQuantityKey();
         }
     }


    /**
     * Chooses the companion hero for ally slot 2: team 0 picks heroes[1], team 1 picks
     * heroes[2], and team 2 puts a fresh Hero in the slot. The picked hero takes the level
     * in stats[17] of heroes[0], is recalculated and gets inBattle 1, while the other hero
     * is unlocked and passed to clearEquipment. Any other team value changes nothing.
     */
    public final void swapActiveTeam(int team)
    {
        if (team == 0)
        {
            allies[2] = null;
            allies[2] = heroes[1];
            heroes[1].inBattle = 1;
            heroes[2].inBattle = 0;

            // 人物升级
            heroes[1].stats[17] = heroes[0].stats[17];
            heroes[1].recalculate();
            clearEquipment(heroes[2]);
            return;
        }
        if (team == 1) {
            allies[2] = null;
            allies[2] = heroes[2];
            heroes[2].inBattle = 1;
            heroes[1].inBattle = 0;
            heroes[2].stats[17] = heroes[0].stats[17];
            heroes[2].recalculate();
            clearEquipment(heroes[1]);
            return;
        }
        if (team == 2)
        {
            // The replaced hero's inBattle is cleared before the slot changes, so buildActiveTeam
            // will not pick it after a reload.
            allies[2].inBattle = 0;
            allies[2] = new Hero();
            clearEquipment(heroes[1]);
            clearEquipment(heroes[2]);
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
                out.write(this.petCount);
                for (int i = 0; i < petCount; i++)
                {
                    writeMonster(out, pets[i]);
                }
                // Because of the fixed size the stored record always has the same length, and the
                // unused tail stays zero.
                byte[] record = new byte[1200];
                System.arraycopy(out.toByteArray(), 0, record, 0, out.toByteArray().length);
                accessRecordStore(5, record, 2);
                return;
            }
            // set own info
            out.write(3);
            for (int i = 0; i < 3; i++)
            {
                writeMonster(out, this.heroes[i]);
            }
            byte[] record = new byte[500];
            System.arraycopy(out.toByteArray(), 0, record, 0, out.toByteArray().length);
            accessRecordStore(6, record, 2);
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
    private void loadSaveData(int slotIndex)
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
            // Capacity is fixed at 10, and petCount entries are read into the front.
            petCapacity = 10;
            pets = new Hero[petCapacity];
            if (buffer[0] == -1)
            {
                petCount = 0;
            }
            else
            {
                ByteArrayInputStream input = new ByteArrayInputStream(buffer);
                petCount = (byte) input.read();
                for (int i = 0; i < petCount; i++)
                {
                    pets[i] = new Hero();
                    readMonster(input, pets[i]);
                }
            }

            buildTeamFromRoster();
            return;
        }
        heroes = new Hero[3];
        if (buffer[0] == -1)
        {
            // 初始角色数据
            byte[] slot = {1, 1, 0};
            byte[] role = {1, 1, 15};
            for (byte b = 0; b < 3; b++)
            {
                heroes[b] = new Hero();
                // Hero b gets id 67 + b, role 1, 1 or 15, and inBattle 1, 1 or 0, so only the
                // first two start locked.
                heroes[b].initialize(67 + b, role[b], 0, 0, 1);
                heroes[b].mode = 0;
                heroes[b].inBattle = slot[b];
            }
            // The list repeats three ids, so each is added twice.
            byte[] starterItems = {31, 44, 43, 31, 44, 43};
            for (byte n = 0; n < starterItems.length; n++) {
                addItemToBag(starterItems[n], 1);
            }
            // Heroes 0 and 1 receive skills in slots 0 to 2 before fullRestore, so the restore
            // runs after the stats setEquipment sets.
            setEquipment(heroes[0], 0, (byte) 0);
            setEquipment(heroes[0], 1, (byte) 0);
            setEquipment(heroes[0], 2, (byte) 1);
            heroes[0].fullRestore();
            setEquipment(heroes[1], 0, (byte) 1);
            setEquipment(heroes[1], 1, (byte) 2);
            setEquipment(heroes[1], 2, (byte) 3);
            heroes[1].fullRestore();
        }
        else
        {
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            // skip the stored count
            input.read();

            for (int b = 0; b < 3; b++) {
                heroes[b] = new Hero();
                readMonster(input, heroes[b]);
            }
        }
        buildActiveTeam();
    }


    /**
     * Copies up to two heroes with inBattle 1 into allies[1] and allies[2] in list order; with the
     * defaults these are heroes 0 and 1. A slot left unfilled keeps its previous Hero.
     */
    private void buildActiveTeam()
    {
        byte index = 1;
        for (byte b = 0; (index <= 2) && (b < 3); b++) {
            if (this.heroes[b].inBattle == 1) {
                allies[index] = this.heroes[b];
                index++;
            }
        }
    }

    /** 从仓库中取出已上场的宠物放入队伍的0号和3号位 */
    private void buildTeamFromRoster()
    {
        // Pets follow the same rule. Example: if only pets[4] is locked, allies[0] becomes
        // pets[4] and allies[3] is not changed.
        byte[] slots = {0, 3};
        byte filled = 0;
        for (byte b = 0; b < petCount && filled < 2; b++) {
            if (pets[b].inBattle == 1) {
                allies[slots[filled]] = pets[b];
                filled++;
            }
        }
    }

    /** 保存融合表 */
    private void saveBag()
    {
        // Record layout for each table: one bagPages byte, then for each of its entries a length
        // byte followed by that many values. loadBag reads back this layout and expects
        // exactly four tables.
        byte[] buffer = new byte[1000];
        int pos = 0;
        for (int t = 0; t < bag.length; t++) {
            buffer[pos++] = bagPages[t];
            int count = bagPages[t] * cellCount;
            for (int c = 0; c < count; c++) {
                byte len;
                buffer[pos++] = len = (byte) bag[t][c].length;
                for (byte b = 0; b < len; b++) {
                    buffer[pos++] = bag[t][c][b];
                }
            }
        }
        accessRecordStore(4, buffer, 2);
    }

    /** 读取融合表，没有记录时建立默认表 */
    private void loadBag()
    {
        // With no record, it builds four tables of 2 * cellCount zeroed two-byte entries and does
        // not save them.
        byte[] buffer;
        if ((buffer = accessRecordStore(4, null, 1))[0] == -1) {
            bagPages = new byte[]{2, 2, 2, 2};
            bag = new byte[4][][];
            for (int t = 0; t < bag.length; t++) {
                int count = bagPages[t] * cellCount;
                bag[t] = new byte[count][];
                for (byte c = 0; c < count; c++) {
                    bag[t][c] = new byte[2];
                }
            }
            return;
        }
        bagPages = new byte[4];
        bag = new byte[4][][];
        int pos = 0;
        // Reads in the same order that saveBag writes, so the two layouts must change
        // together.
        for (int t = 0; t < 4; t++) {
            bagPages[t] = buffer[pos++];
            int count = bagPages[t] * cellCount;
            bag[t] = new byte[count][];
            for (int c = 0; c < count; c++) {
                byte len = buffer[pos++];
                bag[t][c] = new byte[len];
                for (byte b = 0; b < len; b++) {
                    bag[t][c][b] = buffer[pos++];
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
        int edgeX = -canvas.loadProgress * 60 + 240 + 200;
        for (int i = 320; i > -20; i -= 20)
        {
            graphics.fillTriangle(edgeX, i, edgeX, i + 20, edgeX - 200, i + 10);
            graphics.fillRect(edgeX, i, 240 - edgeX, 20);
            edgeX += 50;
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
        if (LevelData.effectImages[14] != null) {
            drawSprite(graphics, LevelData.effectImages[14], LevelData.npcFrames[14], LevelData.npcAnims[14],
                    2 + tickCounter % 6 / 3, 10 + progress * 220 / total, 335, 0);
        }
        tickCounter++;
    }

    public final void showHelp()
    {
        // Lays out the first line of the help text resource at lineWidth.
        layoutText(loadTextLines("help")[0], lineWidth, 1);
    }

    public final void showAbout()
    {
        layoutText(loadTextLines("about")[0], lineWidth, 1);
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

            drawText(graphics, this.menuItems[i], left, top + 4 + offsetY * i, Graphics.TOP | Graphics.HCENTER);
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
     * holds the id adds count to it. Rows fill from the front, so an empty row ends the
     * search; when all eight rows hold other ids the drop is lost.
     */
    private void addReward(int itemId, int count)
    {
        for (byte index = 0; index < rewards.length; index++)
        {
            if (rewards[index][1] == 0)
            {
                rewards[index][1] = (byte) count;
                rewards[index][0] = (byte) itemId;
                return;
            }
            if (this.rewards[index][0] == itemId)
            {
                this.rewards[index][1] += count;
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
                short id = (short) enemies[i].groupIndex;//id代表不同奖励配置

                //配置表的长度不能为0
                if (LevelData.dropTable[id].length > 0)
                {
                    // If element 0 is not -1 it is a percent chance, element 1 is the drop id, and
                    // element 2 picks one item (1) or randomRange(1, 2) items (2); any other mode
                    // gives nothing. Otherwise every element after 0 is a guaranteed drop.
                    if (LevelData.dropTable[id][0] != -1)
                    {
                        if (rollPercent((int) LevelData.dropTable[id][0]))
                        {
                            if (LevelData.dropTable[id][2] == 1)
                            {
                                addReward(LevelData.dropTable[id][1], 1);
                            }
                            //次数随机
                            else if (LevelData.dropTable[id][2] == 2)
                            {
                                addReward(LevelData.dropTable[id][1], randomRange(1, 2));
                            }
                        }
                    }
                    //fixed
                    else
                    {
                        for (byte b = 1; b < LevelData.dropTable[id].length; b++)
                        {
                            addReward(LevelData.dropTable[id][b], 1);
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
     * grants held items and adjusts spirit, then waits on messageTimer. Phase 1 hands out rewards
     * and then experience. Phases 2 to 4 draw the level, attribute and skill screens, whose input
     * handleSettlementKey reads. Phase 5 withdraws a newly added pet. frameCounter advances on
     * every call.
     */
    private void updateSettlement()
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
                    if (allies[i].chosenItem != -1) {
                        addItemToBag(allies[i].chosenItem, 1);
                    }

                    if (allies[i].isActive()) {
                        allies[i].adjustSpirit(-1);
                    } else if (allies[i].state == 12) {
                        allies[i].adjustSpirit(-5);
                    }
                }
            }
            if (this.messageTimer == 0)
            {
                nextSettlementStep();
                computeRewards();
            }
        }
        else if (phase == 1)
        {
            // Rewards are granted one per frame and only while messageTimer is 0. Once itemIndex
            // equals rewards.length, experience is awarded once, and itemIndex moves past it to
            // the final step.
            if (itemIndex < rewards.length)
            {
                if (messageTimer == 0)
                {
                    addItem(rewards[itemIndex][0], rewards[itemIndex][1]);
                    itemIndex++;
                }
            }
            else if (itemIndex == rewards.length)
            {
                if (this.messageTimer == 0) {
                    this.leveledUp = distributeExp();
                    itemIndex++;
                }
            }
            else if (this.messageTimer == 0)
            {
                // Only expMode 1 with a false distributeExp result leaves the battle scene
                // directly; every other case ends the round.
                if (expMode != 1)
                {
                    nextSettlementStep();
                }
                else if (!this.leveledUp)
                {
                    returnToMap();
                }
                else
                {
                    nextSettlementStep();
                }
            }
        }
        else if (phase == 2)
        {
            drawPanel(false, 0, 0, 240, 320);

            // row counts the allies drawn, so cards stack 60 pixels apart with no gaps for
            // null or state -1 slots.
            byte row = 0;
            for (byte i = 0; i < allies.length; i++)
            {
                if (allies[i] != null && allies[i].state != -1)
                {
                    drawUnitCard(false, 60, 23, 10, i, row);
                    drawShadowText(1, allies[i].roleName, 64, 23 + row * 60, Graphics.TOP | Graphics.LEFT);
                    if (allies[i].expGain > 0)
                    {
                        drawShadowText(0, "+" + allies[i].expGain, 155, 23 + row * 60, Graphics.TOP | Graphics.HCENTER);
                    }

                    // A spare value below stats[17] marks a gained level. The new level shows on
                    // even frames for the first 15 frames and stays on after that.
                    if (allies[i].levelBefore < allies[i].stats[17])
                    {
                        // 升级时等级数字先闪烁
                        if (((frameCounter < 15) && (frameCounter % 2 == 0)) || (frameCounter >= 15))
                        {
                            drawNumber(allies[i].stats[17], 64, 48 + row * 60, 0, 5);
                        }
                    }
                    else
                    {
                        drawNumber(allies[i].levelBefore, 64, 48 + row * 60, 0, 5);
                    }

                    drawShadowText(0, "级", 78, 43 + row * 60, Graphics.TOP | Graphics.LEFT);

                    drawGauge(132, 55 + row * 60, 60, levelCost(allies[i].stats[17]), allies[i].stats[22], 3);

                    allies[i].applyExp();
                    row++;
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
            if (allies[itemIndex].stats[17] > allies[itemIndex].levelBefore)
            {
                drawShadowText(1, allies[itemIndex].roleName, 129, 33, Graphics.TOP | Graphics.HCENTER);
                drawShadowText(1, "属  性  提  升", 120, 90, Graphics.TOP | Graphics.HCENTER);

                centerX = 50;
                centerY = 125;
                for (byte i = 0; i < bonusNames.length; i++)
                {
                    drawShadowText(1, bonusNames[i], centerX, centerY + i * 22, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.arrowImage, centerX + 77 + 5, centerY + 4 + i * 22, Graphics.TOP | Graphics.LEFT);

                    drawNumber(allies[itemIndex].baseStats[i], centerX + 60 + 5, centerY + 5 + i * 22, 1, 5);

                    drawNumber(allies[itemIndex].stats[this.bonusIndexes[i]], centerX + 120 + 5, centerY + 5 + i * 22, 1, 4);
                }
            }

            // Reads rewards[0] as id and level pairs. A two-byte row gives one line, showing the
            // stored level plus one.
            byte[] skillLevels = this.rewards[0];
            for (byte i = 0; i < skillLevels.length / 2; i++)
            {
                drawShadowText(1, getSpellName(skillLevels[i * 2]) + "升到" + (skillLevels[i * 2 + 1] + 1) + "级", 120, 260 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            drawContinuePrompt();
        }
        else if (this.phase == 4)
        {
            drawPanel(false, 0, 0, 240, 320);
            drawUnitCard(false, 0, 18, 10, itemIndex, 0);

            drawBox(3, 250, 233, 65);
            if (cursor != -1) {
                drawShadowText(1, "选择要学习的技能", 140, 20, Graphics.TOP | Graphics.HCENTER);

                drawMenu(120, 133, 25);

                graphics.setColor(0xffffc5);
                // Text width is the screen less one character, with a left margin of half a
                // character: a cjkCharWidth of 12 gives 228 wide at margin 6.
                short textWidth = (short) (240 - cjkCharWidth);
                // The description is laid out again only while dirty is 1, not on every frame.
                if (dirty == 1)
                {
                    layoutText(getSpellDescription(skillIds[cursor], 0), textWidth, 0);
                }
                drawScrollingText(65, (240 - textWidth) >> 1, 255, 3);
            }
            else if (messageTimer == 0)
            {
                // With no choice open and nothing busy, control moves on to the next actor.
                nextSkillLearner();
            }
        }
        else if (phase == 5)
        {
            if (lastAddedPet != -1) {
                setInBattle(pets[lastAddedPet], false);
            }
            nextSettlementStep();
        }
        frameCounter++;
    }


    private void drawContinuePrompt()
    {
        // The prompt shows on four of every six frames.
        if (frameCounter % 6 < 4) {
            drawShadowText(1, "按5键继续", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawKeyHint(80);
    }


    /** 开始战斗结算 */
    public final void startStage(int exp)
    {
        // Prepares settlement: clears messageTimer, rewards and captureFlag, records the stage and
        // sets expMode 1. phase is assigned after changeState(-15), so settlement starts at phase
        // 1 whatever changeState sets.
        messageTimer = 0;
        this.expMode = 1;
        this.fixedExp = exp;
        this.leveledUp = false;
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
    private void handleSettlementKey()
    {
        if (phase == 0) {
            return;
        }
        if (phase == 1) {
            return;
        }
        if (phase == 2)
        {
            if (isConfirmKey() && frameCounter > 15)
            {
                nextSettlementStep();
                // itemIndex -1 is the start point for nextLevelUp's first increment.
                itemIndex = -1;
                nextLevelUp();
                return;
            }
        }
        else if (phase == 3)
        {
            if (isConfirmKey()) {
                nextLevelUp();
                return;
            }
        }
        else if (phase == 4)
        {
            if (isConfirmKey())
            {
                if (cursor != -1) {
                    learnSkill();
                }
                if (messageTimer == 0) {
                    nextSkillLearner();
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
        drawUnitSprite(allies[unitIndex].groupIndex, iconX, top + row * spacing, 1);
    }


    /**
     * Stores the highlighted candidate in the hero's first free skill entry at level 0 and shows a
     * learned message. It then sets cursor to -1, which lets handleSettlementKey and
     * updateSettlement move on.
     */
    private void learnSkill()
    {
        addSkillEntry(allies[itemIndex], skillIds[cursor], 0);

        //成功学习信息
        showTextMessage(allies[itemIndex].roleName + "学会了 " + getSpellName(skillIds[cursor]) + "", 0);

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

  /*
   * Handles what happens after a battle, the monster pot, on-screen messages and the world map, on
   * top of GameView. After a battle, distributeExp gives out experience. nextLevelUp and
   * nextSkillLearner then move itemIndex through the allies one at a time, and nextSettlementStep
   * moves phase on. endBattle clears the battle and sets state to -11, which returnToMap later
   * turns into entering a city. showTextMessage sets a message, and the draw methods run it each
   * frame by counting up messageTimer. openMap loads the map, handleMapInput moves around it and
   * drawWorldMap draws it, all sharing regionCities, cityLayout, regionIndex and cityIndex.
   */

    /**
     * Cached pixel width of the marquee text; -1 means not yet measured, and once measured it is
     * reused until something sets it back to -1.
     */
    public short marqueeWidth = -1;
    public static String[] monsterNames;
    public static byte[] qualityGrowth;
    public static byte[][] heroBaseStats;
    public static byte[][] heroGrowth;
    public static byte[] hpMpFactors;
    public static byte[][][] statRanges;
    private byte battleTimer;

    // 查找下一个升级后可以学习技能的成员
    private void nextSkillLearner()
    {
        // Each newly picked member starts the learn flow at phase 0.
        cursor = 0;
        // itemIndex points at the member already handled, so it is incremented first;
        // nextLevelUp sets it to -1 before calling so the scan starts at 0.
        itemIndex++;
        // Skips dead allies and allies whose level (stats[17]) did not rise past levelBefore
        // recorded in distributeExp.
        while (itemIndex < allies.length
                && (!allies[itemIndex].isActive() || allies[itemIndex].levelBefore >= allies[itemIndex].stats[17]))
        {
            itemIndex++;
        }
        // No member left to handle, so the battle moves to its next step.
        if (itemIndex >= allies.length)
        {
            nextSettlementStep();
            return;
        }
        // For kind 0, the hero index is found by matching the name against the first three
        // heroNames; with no match heroIndex ends at 3.
        if (allies[itemIndex].mode == 0)
        {
            byte heroIndex;
            for (heroIndex = 0; heroIndex < 3 && !allies[itemIndex].roleName.equals(LevelData.heroNames[heroIndex]); heroIndex++)
            {
            }
            byte skill;
            // -1 means nothing to learn at this level, so the next member is tried; each recursive
            // call moves itemIndex forward, so the depth is at most the number of allies.
            if ((skill = LevelData.findUnusedSkill(allies[itemIndex].skillSlots[0], heroIndex, allies[itemIndex].stats[17])) == -1)
            {
                nextSkillLearner();
                return;
            }
            skillIds = new byte[]{skill};
            showSkillLearn();
            return;
        }
        // Other kinds ask for all skills learnable between the previous value of stats[16] and the
        // current level; null moves on to the next member.
        skillIds = LevelData.pickRandomSlots(allies[itemIndex], allies[itemIndex].stats[16], allies[itemIndex].stats[17]);
        if (skillIds == null)
        {
            nextSkillLearner();
            return;
        }
        // Builds one menu label per offered skill id, in the same order as skillIds.
        menuItems = new String[skillIds.length];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = getSpellName(skillIds[i]);
        }
    }

    /**
     * Moves the battle on by one step and resets the shared frame counter and member cursor, so
     * the next step starts at frame 0 with the first ally.
     */
    private void nextSettlementStep()
    {
        phase++;
        frameCounter = 0;
        itemIndex = 0;
        dirty = 1;
    }

    // 等级过高的成员获得的经验减少
    private int scaleExp(int index, int exp)
    {
        // At level 30 or higher the member gets no experience at all.
        if (allies[index].stats[17] >= 30)
        {
            return 0;
        }
        // Battles of type -1 are not scaled.
        if (captureFlag == -1)
        {
            return exp;
        }
        // Compares with the lowest monster level of the map, or 1 when the map has no monsters;
        // e.g. a level 12 member on a map from level 8 differs by 4, more than 3, so 340 exp
        // becomes 340 / 17 = 20.
        byte mapLevel = world.monsterLevels == null ? 1 : world.monsterLevels[0];
        if (allies[index].stats[17] - mapLevel <= 3)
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
                if (enemies[index].state != -1)
                {
                    exp += LevelData.levelExp[enemies[index].stats[17]];
                }
            }
        }
        else
        {
            exp = fixedExp;
            showTextMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(exp).toString(), 2);
        }
        // Dead allies get 0 so that later display code can read expGain for every slot.
        for (int index = 0; index < allies.length; index++)
        {
            if (allies[index].isActive())
            {
                allies[index].expGain = scaleExp(index, exp);
            }
            else
            {
                allies[index].expGain = 0;
            }
        }
        boolean levelUp = false;
        for (byte index = 0; index < allies.length; index++)
        {
            // levelBefore is recorded for every ally before experience is added; nextLevelUp and
            // nextSkillLearner compare against it to find who went up.
            allies[index].levelBefore = (byte) allies[index].stats[17];
            if (allies[index].isActive())
            {
                allies[index].saveBaseStats();
                allies[index].setExpGain(allies[index].expGain);
                if (allies[index].pendingExp >= allies[index].getNextLevelExp())
                {
                    levelUp = true;
                }
            }
        }
        return levelUp;
    }

    /**
     * Moves itemIndex to the next living ally that either has new skills from collectLevelUps() or
     * whose level rose; allies matching neither are skipped.
     */
    private void nextLevelUp()
    {
        itemIndex++;
        // A one-row table whose only row is replaced with the current member's new skills.
        rewards = new byte[1][];
        while (itemIndex < allies.length)
        {
            if (allies[itemIndex] != null && allies[itemIndex].isActive())
            {
                rewards[0] = allies[itemIndex].collectLevelUps();
                if (rewards[0].length > 0 || allies[itemIndex].levelBefore < allies[itemIndex].stats[17])
                {
                    break;
                }
            }
            itemIndex++;
        }
        // When no ally is left, the step advances and itemIndex is set to -1 so
        // nextSkillLearner's first increment lands on ally 0.
        if (itemIndex >= allies.length)
        {
            nextSettlementStep();
            itemIndex = -1;
            nextSkillLearner();
        }
    }

    /**
     * Closes a finished battle: warns about or removes pot monsters in the team, applies the
     * outcome for battle type 1, frees battle data and sets state -11 so returnToMap later calls
     * world.loadModule.
     */
    private void endBattle()
    {
        String notice = "";
        for (byte index = 0; index < allies.length; index++)
        {
            // Only placed allies of kind 1 that are in the team are checked.
            if (allies[index].state != -1 && allies[index].mode == 1 && allies[index].inBattle == 1)
            {
                // At stats[24] of 0 or below the monster leaves the team and its ally slot is
                // replaced by a fresh Monster; at 20 or below only a warning is added.
                if (allies[index].stats[24] <= 0)
                {
                    notice = new StringBuffer().append(notice).append(allies[index].roleName)
                            .append(" \u5bff\u547d\u4e3a0\uff0c\u4e0d\u80fd\u7ee7\u7eed\u6218\u6597\u3002").toString();
                    allies[index].inBattle = 0;
                    allies[index] = new Hero();
                }
                else if (allies[index].stats[24] <= 20)
                {
                    notice = new StringBuffer().append(notice).append(allies[index].roleName)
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
        if (captureFlag == 1)
        {
            // Only battles of type 1 report the result: a win calls removeTargetMonster, anything
            // else sets the world's startDelay to 50.
            if (enemiesDefeated == 1)
            {
                world.removeTargetMonster();
            }
            else
            {
                world.startDelay = 50;
            }
        }
        enemies = null;
        actor = null;
        enemiesDefeated = 0;
        cursor = -1;
        world.state = 0;
        releaseBattleData();
        world.updateMusic();
        world.resetMovement();
        state = -11;
    }

    /**
     * Drops every battle image, sprite, effect and queue reference; after this, battle drawing
     * code must not run until the battle is loaded again.
     */
    private void releaseBattle()
    {
        unloadBattleSprites();
        battleBackground = null;
        arrowImage = null;
        unloadEffects();
        unloadSprite(80);
        unloadSprite(81);
        unloadSprite(82);
        unloadSprite(84);
        targetCursor = null;
        deathEffect = null;
        animations = null;
        effectSprites = null;
        activeQueue = null;
    }

    private void loadBattleBackground()
    {
        // Maps world.moduleIndex (0 to 8) to a background file number; terrain 0 loads bg4.png and
        // terrain 1 loads bg0.png.
        byte[] backgroundIds = {4, 0, 1, 2, 3, 4, 4, 4, 4};
        battleBackground = canvas.loadImage(new StringBuffer().append("/data/battle/bg").append(backgroundIds[world.moduleIndex]).append(".png").toString());
    }

    private void resetBattleUi()
    {
        resetActions();
        resetSide(0);
        resetSide(1);
        clearShownBuffs();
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
        if (petCount >= petCapacity)
        {
            showTextMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
            return -1;
        }
        showTextMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(monsterName((byte) id)).toString(), 0);
        createMonster(id, level, quality, skill);
        return 1;
    }

    /**
     * Builds the monster with initialize and a last argument of 1, stores it at petCount and
     * registers it; the caller must already have checked the capacity.
     */
    private void createMonster(int id, int level, int quality, int skill)
    {
        Hero monster;
        (monster = new Hero()).initialize(id, level, quality, skill, 1);
        pets[petCount] = monster;
        petCount++;
        setInBattle(monster, false);
    }

    // 通过序列化复制一个妖兽
    private Hero copyMonster(Hero source)
    {
        // The copy is made by writing the source into bytes with writeMonster and reading them
        // back with readMonster, so both methods must keep the same field order.
        Hero copy = new Hero();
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
    private byte addCloneMonster(Hero source)
    {
        if (petCount >= petCapacity)
        {
            showTextMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
            return -1;
        }
        Hero copy;
        (copy = copyMonster(source)).state = 0;
        storeMonster(copy);
        showTextMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(copy.roleName).toString(), 0);
        return 1;
    }

    /**
     * Records the slot in lastAddedPet, sets stats[23] to 1 and variant to 0 before taking
     * the slot; the capacity check is the caller's.
     */
    private void storeMonster(Hero monster)
    {
        lastAddedPet = petCount;
        pets[petCount] = monster;
        monster.stats[23] = 1;
        monster.variant = 0;
        petCount++;
    }

    /**
     * Resets the list and battle cursors, sets world.state to 15 and shows a wrapped tip
     * while state -30 runs.
     */
    public final void enterBattle()
    {
        cursorY = 0;
        itemIndex = 0;
        scrollOffset = 0;
        phase = 0;
        returnState = 0;
        world.state = 15;
        flagD = 0;
        canvas.textLines = GameScreen2.wrapText(nextTip("battletips"), tipWidth);
        state = -30;
        frameCounter = 0;
    }

    public final String nextTip(String key)
    {
        // The strings are loaded on each call, and the index is advanced before reading; with 5
        // tips and tipIndex 4 the result is tip 0.
        String[] tips = loadTextLines(key);
        tipIndex++;
        tipIndex %= tips.length;
        return tips[tipIndex];
    }

    /**
     * Leaves the map without reloading anything: only the map tables and dialog are dropped before
     * returning to state -10 after a 30-frame loading delay.
     */
    private void closeScreen()
    {
        regionCities = null;
        cityLayout = null;
        LevelData.mainQuests = null;
        clearDialog();
        canvas.loadingDelay = 30;
        state = -10;
    }

    public final void clearDialog()
    {
        textLines = null;
        textRuns = null;
        firstRow = -1;
    }

    public final void clearPopup()
    {
        popupLines = null;
        popupRuns = null;
        scrollLine = -1;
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
        LevelData.mainQuests = null;
        releaseBattleData();
        clearIconCache();
        unloadBattleSprites();
        resetBattleState();
        flagD = 0;
        // Must run before state is overwritten with -10 below, since the check reads the old
        // value.
        if (state == -11)
        {
            world.loadModule();
        }
        else
        {
            world.teleport(world.currentMap, world.getTileX(), world.getTileY(), world.facing - 1);
        }
        canvas.loadingDelay = 30;
        state = -10;
    }

    private void resetBattleState()
    {
        inGrid = false;
        battleTimer = 0;
        world.selectedItem = -1;
        world.state = 0;
        cursorY = 0;
        itemIndex = 0;
        scrollOffset = 0;
        phase = 0;
        returnState = 0;
        clearDialog();
    }

    /**
     * Writes the three skill arrays, equips, four single-byte fields and the attribute bytes, in
     * the order readMonster reads them back.
     */
    private void writeMonster(ByteArrayOutputStream stream, Hero monster)
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                // Only the low 8 bits of each single-value write are kept, so mode, inBattle, slot
                // and position must fit in a byte.
                stream.write(monster.skillSlots[i]);
            }
            stream.write(monster.perks);
            stream.write(monster.mode);
            stream.write(monster.inBattle);
            stream.write(monster.slot);
            stream.write(monster.state);
            stream.write(shortsToBytes(monster.stats));
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void readMonster(ByteArrayInputStream stream, Hero monster)
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                // Reads into the arrays the target Monster already holds, so their lengths decide
                // how many bytes each takes.
                stream.read(monster.skillSlots[i]);
            }
            stream.read(monster.perks);
            monster.mode = (byte) stream.read();
            monster.inBattle = (byte) stream.read();
            monster.slot = (byte) stream.read();
            monster.state = (byte) stream.read();
            // Attributes take 78 bytes, converted back with bytesToShorts; recalculate then
            // refreshes values that depend on them.
            byte[] attrBytes = new byte[78];
            stream.read(attrBytes);
            monster.stats = bytesToShorts(attrBytes);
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
        return loadImageBytes("2.dat", index);
    }

    private void drawPopup(int x, int y)
    {
        graphics.setColor(2298115);
        graphics.fillRect(x, y - 45, 240, 45);
        drawSprite(97, 0, x, y, 41);
        y -= 45;
        y += 3;
        drawPopupRun(textMargin, y, popupRows);
    }

    /**
     * Scrolls the text across 240 minus one character width, and sets popupOpen to 1.
     */
    private void showNotice(String text)
    {
        popupOpen = 1;
        layoutText(text, 240 - cjkCharWidth, 1);
    }

    // type: 0 居中提示, 2 弹出提示, 其他为滚动提示
    public final void showTextMessage(String message, int type)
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
            drawMultilineText(centerMessage, 8, -140);
            messageTimer++;
            // After 22 frames (3 to 24) the message ends, the canvas message state is cleared, and
            // a world state of 17 moves on to 16.
            if (messageTimer >= 25)
            {
                canvas.subMode = 0;
                messageTimer = 0;
                if (world.state == 17)
                {
                    world.state = 16;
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
        int width = Math.max(textWidth = GameScreen2.font.stringWidth(text) + 8, cjkCharWidth * 8);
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
        drawPanel(false, 120 - width / 2, top, width, height);
        if (messageTimer < 5)
        {
            return;
        }
        graphics.setColor(65490);
        drawText(graphics, text, 120, top + 6, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawMultilineText(String text, int x, int offsetY)
    {
        // Box top is 275 plus offsetY; the line count is length divided by charsPerLine, rounded
        // up.
        int top = 275 + offsetY;
        int length;
        int lines = (length = text.length()) % charsPerLine == 0 ? length / charsPerLine : length / charsPerLine + 1;
        // Height holds at least two rows: 3 lines give 70 pixels, 1 line gives 50.
        drawPanel(false, 0, top, 240, 20 * Math.max(2, lines) + 10);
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
            drawText(graphics, text, 120, top, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        for (int line = 0; line < lines; line++)
        {
            drawText(graphics, text.substring(line * charsPerLine, Math.min(length, charsPerLine * (line + 1))), x, top + 20 * line, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBottomLine(String text)
    {
        // The marquee sits at y 295 and may use the screen width less three characters.
        drawMarquee(text, 295, 240 - cjkCharWidth * 3);
    }

    // 文字超出宽度时横向滚动显示
    private void drawMarquee(String text, int y, int maxWidth)
    {
        if (marqueeWidth == -1)
        {
            marqueeWidth = (short) GameScreen2.font.stringWidth(text);
        }
        graphics.setColor(16777157);
        if (marqueeWidth <= maxWidth)
        {
            drawText(graphics, text, 120, y, Graphics.TOP | Graphics.HCENTER);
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
        drawText(graphics, text, marqueeX, y, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    public final void drawHud()
    {
        if (cityNameTimer > 0 && state == -10 && cityNames != null)
        {
            // The clip grows 2 pixels up and down around y 160 each frame; at timer 5 it covers y
            // 150 to 170, revealing the 40-pixel banner step by step.
            graphics.setClip(0, 160 - cityNameTimer * 2, 240, cityNameTimer * 4);
            drawBox(0, 140, 240, 40);
            drawOutlinedText(6371758, 16776091, cityNames[world.currentMap], 120, 152, Graphics.TOP | Graphics.HCENTER);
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
     * readOffset, so the calls must match the file layout.
     */
    public final void loadGameData()
    {
        loadNumberImages();
        byte[] monsterData = loadData(4);
        // Each file starts its reads at offset 2, so readOffset is reset before each one.
        readOffset = 2;
        qualityGrowth = readBytes(monsterData);
        heroBaseStats = readByteTable(monsterData);
        heroGrowth = readByteTable(monsterData);
        hpMpFactors = readBytes(monsterData);
        statRanges = readByteCube(monsterData);
        byte[] spellData = loadData(5);
        readOffset = 2;
        LevelData.spellTargets = readByteTable(spellData);
        LevelData.spellPower = readShortTable(spellData);
        LevelData.spellNames = readStrings(spellData);
        LevelData.spellElements = readBytes(spellData);
        LevelData.spellDescriptions = readStrings(spellData);
        LevelData.spellCosts = readShortTable(spellData);
        LevelData.heroSkills = readByteTable(spellData);
        LevelData.skillUnlockLevels = readBytes(spellData);
        byte[] itemData = loadData(6);
        readOffset = 2;
        LevelData.itemRanks = readBytes(itemData);
        LevelData.itemIcons = readBytes(itemData);
        LevelData.itemKinds = readBytes(itemData);
        LevelData.itemPrices = readValues(itemData);
        LevelData.itemTemplates = readByteTable(itemData);
        LevelData.itemNames = readStrings(itemData);
        LevelData.itemDescriptions = readStrings(itemData);
        recipes = readByteTable(itemData);
        fusionHints = readStrings(itemData);
        statusHints = readStrings(itemData);
        byte[] battleData = loadData(7);
        readOffset = 2;
        LevelData.dropTable = readByteTable(battleData);
        LevelData.levelExp = readValues(battleData);
        LevelData.qualityLevels = readBytes(battleData);
        LevelData.aiSkillGroups = readByteTable(battleData);
        byte[] menuData = loadData(8);
        readOffset = 2;
        LevelData.menuColumns = readStrings(menuData);
        LevelData.menuRows = readStringTable(menuData);
        // The first menu's options are replaced with fixed labels after the file has been read.
        LevelData.menuRows[0] = new String[]{"\u5730\u56fe", "\u4efb\u52a1", "\u5e2e\u52a9"};
        LevelData.bagTabs = readStrings(menuData);
        LevelData.questListTitles = readStrings(menuData);
        byte[] nameData = loadData(9);
        readOffset = 2;
        LevelData.regionNames = readStrings(nameData);
        LevelData.heroNames = readStrings(nameData);
        LevelData.qualityWeights = readByteTable(nameData);
        byte[] questData = loadData(10);
        readOffset = 2;
        LevelData.mainQuests = readStringTable(questData);
        LevelData.sideQuestTexts = readStringTable(questData);
        byte[] layoutData = loadData(11);
        readOffset = 2;
        enemyFormations = readShortCube(layoutData);
        allyPositions = readShortTable(layoutData);
        elementPairs = readByteTable(layoutData);
        shopStock = readByteTable(layoutData);
        shopTitles = readStrings(layoutData);
        byte[] perkData = loadData(13);
        readOffset = 2;
        LevelData.perkNames = readStrings(perkData);
        LevelData.perkTexts = readStrings(perkData);
        LevelData.perkIcons = readBytes(perkData);
        LevelData.growthTable = readBytes(perkData);
        LevelData.spriteOffsets = readByteTable(perkData);
        cityNames = loadTextLines("cityname");
        monsterNames = loadTextLines("monname");
    }

    public final void drawLeftSide()
    {
        graphics.drawImage(choiceImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawRightSide()
    {
        graphics.drawImage(choiceImages[1], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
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
        // Loaded on first use and kept afterwards; the anchor centres it in the given area.
        if (headImage == null)
        {
            headImage = canvas.loadImage("/data/ui/head.png");
        }
        graphics.drawImage(headImage, x + (width >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawWorldMap()
    {
        GameScreen2.fillScreen(3352094);
        graphics.setColor(2298115);
        graphics.fillRect(13, 235, 214, 57);
        drawSprite(97, 0, 120, 160, 6);
        drawLeftSide();
        drawRightSide();
        graphics.setColor(16777157);
        // With no known region only the placeholder text is drawn and the method returns.
        if (regionIndex == -1)
        {
            drawText(graphics, "\u672a\u77e5\u533a\u57df", 120, 150, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (regionIndex != -1)
        {
            drawText(graphics, new StringBuffer().append(LevelData.regionNames[regionIndex]).append(" - ").append(cityNames[cityIndex]).toString(), 120, 5, Graphics.TOP | Graphics.HCENTER);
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
                drawMapTile(2, 15, 243);
                drawText(graphics, new StringBuffer().append("\u8f69\u8f95\u5251\u7247\u5171").append(swordFragments[i + 1]).append("\u4e2a")
                        .toString(), 30, 242, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
        drawBottomLine("\u63092,4,6,8\u952e\u79fb\u52a8\u5730\u56fe");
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
            drawText(graphics, cityNames[city].substring(start, Math.min(nameLength, start + charsPerRow)), cityLayout[city][0] * cellWidth + 3 * cellWidth + mapOffsetX,
                    cityLayout[city][1] * cellHeight + mapOffsetY + 16 * start / charsPerRow, Graphics.TOP | Graphics.HCENTER);
        }
        // 闪烁显示玩家所在城市的头像
        if (selected && tickCounter % 7 < 5)
        {
            // The head marks the player's city, not the selected one, so it stays still while the
            // cursor moves.
            drawHead(cityLayout[world.currentMap][0] * cellWidth - 1 + mapOffsetX, cityLayout[world.currentMap][1] * cellHeight - 1 + mapOffsetY, 6 * cellWidth, 6 * cellHeight);
        }
    }

    private void handleMapInput()
    {
        clearKeyFlags();
        // Confirm keys do nothing on the map.
        if (isConfirmKey())
        {
            return;
        }
        // With -7 the map closes back to where it was opened: through returnToMap if that was
        // state -10, otherwise through closeScreen.
        if (lastKey == -7)
        {
            if (openerState == -10)
            {
                returnToMap();
                return;
            }
            closeScreen();
            return;
        }
        // The 0 key always goes back through returnToMap.
        if (lastKey == Canvas.KEY_NUM0)
        {
            returnToMap();
            return;
        }
        // 上下左右方向键对应城市的相邻城市
        byte[] directionKeys = {-1, -2, -3, -4};
        byte direction = 0;
        while (direction < directionKeys.length)
        {
            if (lastKey != directionKeys[direction])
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
        readOffset = 2;
        regionCities = readByteTable(mapFile);
        cityLayout = readByteTable(mapFile);
        if (pause)
        {
            clearIconCache();
        }
        // Remembered so handleMapInput can choose how to leave the map.
        openerState = state;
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
                if (world.currentMap != regionCities[region][slot])
                {
                    slot++;
                    continue;
                }
                regionIndex = region;
                cityIndex = world.currentMap;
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
        // Accepts three key codes: the left soft key, the 5 key and fire.
        if (lastKey != -6 && lastKey != Canvas.KEY_NUM5 && lastKey != -5)
        {
            return false;
        }
        return true;
    }

    private void paintBattle()
    {
        // State is advanced before anything is drawn, so each frame shows the result of this
        // frame's update.
        updateBattle();
        drawBattleBackground();
        drawBattleField();
        tickFrame();
        // 行动中的一方后绘制，显示在上层
        if (actor == null)
        {
            drawEnemies();
            drawAllies();
        }
        else if (actor.stats[23] == 1)
        {
            drawEnemies();
            drawAllies();
        }
        else
        {
            drawAllies();
            drawEnemies();
        }
        updateParticles();
        drawBattleMenu();
        resetClip();
        drawBattleMessages();
    }

    private void tickFrame()
    {
        frameCounter++;
        // Wraps after 10000 so the short counter stays far below its limit of 32767.
        if (frameCounter > 10000)
        {
            frameCounter = 0;
        }
    }

  /**
   * Runs a turn-based battle between the allies and enemies arrays; a unit whose state is -1 is
   * treated as absent and state 12 as knocked down. runTurn picks the action and target for
   * actor and sets the `targeted` flag on each target; collectActiveUnits turns those flags
   * into activeQueue. sendActionOrders then starts one effect sprite per queued unit, and
   * executeAllActions applies the action. Each unit's HP and MP changes are first gathered in
   * pendingHp and pendingMp, then passed to changeHp and restoreMp. checkBattleEnd counts fallen
   * units and either ends the battle or advances the turn. activeQueue must be rebuilt before the
   * sprite and execution steps read it, and resetUnitCounters must run before execution so the
   * gathered changes start from zero.
   */

    // Aims the unit at a random unit that is neither removed, dead nor the unit itself.
    private Hero pickNewTarget(Hero unit) {
        // The index passes to unitAt before it is incremented, and the wrap to 0 is checked after.
        // At least one other unit must be present and not down, because the loop only exits by
        // returning.
        int start = nextRandom(turnOrder.length);
        while (true) {
            Hero candidate = unitAt(start++);
            if (start >= turnOrder.length)
                start = 0;
            if (candidate.state == -1 || candidate.state == 12
                    || candidate == unit)
                continue;
            // The target's slot becomes the index and its stats[23] becomes the side, matching
            // what getUnit and getTargetUnit read back.
            unit.targetSlot = (short) candidate.slot;
            unit.targetSide = (byte) candidate.stats[23];
            return candidate;
        }
    }

    
    /**
     * Chooses the target side from the sign of the attack type. A positive type keeps the unit's
     * own side, and zero or a negative type flips it. Example: a unit with stats[23] = -1 and type
     * 3 gets targetSide -1, while type -1 gives targetSide 1, which is the allies list.
     */
    private void chooseTargetSide(Hero unit) {
        if (getAttackType(unit) > 0) {
            unit.targetSide = (byte) unit.stats[23];
        } else {
            unit.targetSide = (byte) -unit.stats[23];
        }
    }
    
    
    /**
     * Sets up one turn for actor: chooses an action and target, flags the affected units,
     * queues them, sets their states and moves the battle into state 107.
     */
    private void runTurn() {
        // Every unit's state and `targeted` flag is cleared first, so only this turn's targets end
        // up flagged.
        setAllUnitsState(0);
        setAllTargetable(false);
        // Units with stats[23] = -1 choose by themselves. Buff 0x09 forces a random retarget with
        // action 0. Buff 0x08 forces action 0, or action 3 when 0x07 is also held. Buff 0x07 alone
        // allows a skill, with no action as the fallback. Otherwise the roll on getRemainingLevels
        // chooses between action 0 and a skill.
        if (actor.stats[23] == -1) {
            pickTarget(actor);
            if (actor.findBuff(0x09) != null) {
                pickNewTarget(actor);
                actor.action = 0;
            } else if (actor.findBuff(0x08) != null) {
                actor.action = 0;
                if (actor.findBuff(0x07) != null)
                    actor.action = 3;
            } else if (actor.findBuff(0x07) != null) {
                pickSkillTarget(true);
            } else {
                if (rollPercent(actor
                        .getRemainingLevels()))
                    actor.action = 0;
                else
                    pickSkillTarget(false);
                }
                // targetFilter is the mode passed to findNextUnit. Mode 1 reaches only active
                // units; skill 17 switches to mode 0 so that units which are not active can also be
                // flagged.
                actor.targetFilter = 1;
                if (actor.action == 1
                        && actor.getCurrentSkill() == 17)
                    actor.targetFilter = 0;
                markTargets();
           
        } else {
            if (actor.findBuff(0x09) != null) {
                pickNewTarget(actor);
                actor.action = 0;
            }
            // Single-target actions whose target is down or removed are retargeted. The exceptions
            // are items 10 and 11 and skills 0x28 and 0x11, which are allowed to aim at such a
            // unit.
            if (Math.abs(getAttackType(actor)) == 1) {
                byte targetState = getUnit(actor.targetSide,
                        actor.targetSlot).state;
                if ((targetState == 12 || targetState == -1)
                        && (actor.action != 2 || (actor.chosenItem != 10 && actor.chosenItem != 11))
                        && (actor.action != 1 || (actor.getCurrentSkill() != 0x28 && actor
                                .getCurrentSkill() != 0x11))) {
                 
                    // When the failed target was on the allies side, the unit falls back to
                    // targeting itself. Otherwise pickTarget chooses again.
                    if (actor.targetSide == 1) {
                        actor.targetSlot = (short) actor.slot;
                        actor.targetSide = (byte) actor.stats[23];
                    } else {
                        pickTarget(actor);
                    }
                }
            }
            markTargets();
        }
        collectActiveUnits();
        // Negative attack types put queued units in state 9, or 7 when their action is 3.
        // Types 1 to 4 and 10 put them in state 10, and any other type leaves their states
        // unchanged.
        switch (getAttackType(actor)) {
        case -4:
        case -3:
        case -2:
        case -1:
            setQueueState(0x09);
            break;
        case 0x01:
        case 0x02:
        case 0x03:
        case 0x04:
        case 0x0a:
            setQueueState(0x0a);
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
        buffsPending = 1;
    }

    // Tries each matching skill slot in turn; otherwise falls back to action 3 (when allowed) or
    // action 0.
    private void pickSkillTarget(boolean allowIdle) {
        // The default target is the first unit on the targetSide side that matches targetFilter,
        // searching from index 0. A skill (action 1) is assumed until a fallback below
        // replaces it.
        actor.targetSlot = findNextUnit(actor.targetSide, 0, actor.targetFilter);
        actor.action = 1;
        byte[] matches;
        // matches has five slots, each -1 when no skill of that kind exists. The slots are tried
        // in order, each with its own fixed chance, and the first hit sets column, side and
        // target, then returns.
        if (((matches = actor.getMatchingSkills()))[0] != -1) {
            if (rollPercent(55)) {
                for (byte k = 0; k < enemies.length; ++k) {
                    if (enemies[k].state == 12) {
                        actor.column = matches[0];
                        chooseTargetSide(actor);
                        actor.targetSlot = (short) enemies[k].slot;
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
                            actor.column = matches[1];
                            chooseTargetSide(actor);
                            actor.targetSlot = (short) enemies[k].slot;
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
                                actor.column = matches[2];
                                chooseTargetSide(actor);
                                actor.targetSlot = (short) allies[k].slot;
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
                            actor.column = matches[3];
                            chooseTargetSide(actor);
                            actor.targetSlot = (short) allies[k].slot;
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
                        actor.column = matches[4];
                        chooseTargetSide(actor);
                        actor.targetSlot = (short) enemies[k].slot;
                        return;
                    }
                }
            }
        }
        // When no skill slot fired, the 0x07 path ends with action 3. Every other path retargets
        // with pickTarget and uses action 0.
        if (allowIdle) {
            actor.action = 3;
            return;
        }
        pickTarget(actor);
        actor.action = 0;
    }

    // Flags the units hit by the active unit's action; an attack type of 10 affects only the unit
    // itself.
    private void markTargets() {
        int count = 0;
        int steps;
        // Attack type 10 flags only the unit itself. Otherwise |type| units are flagged, moving
        // upward from targetSlot on side targetSide and skipping units that fail the targetFilter
        // mode. Example: targetSlot 1 and type -3, where unit 2 does not match, flags units 1, 3
        // and 4.
        if ((steps = Math.abs(getAttackType(actor))) == 10) {
            actor.targeted = true;
        } else {
            int index = actor.targetSlot;
            while (count < steps) {
                // Stops early when the side runs out of matching units, leaving fewer than `steps`
                // units flagged.
                if ((index = findNextUnit(actor.targetSide, index,
                        actor.targetFilter)) == -1)
                    return;
                getUnit(actor.targetSide, index).targeted = true;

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
            effectSprites[i].phase = -1;
        byte actionCode = 0;
        switch (actor.action) {
        case 0:
            // Action 0 uses code 42 for units whose roleName matches LevelData.heroNames[1] and
            // code 41 for all others.
            if (actor.roleName.equals(LevelData.heroNames[1]))
                actionCode = 42;
            else
                actionCode = 41;
            actor.startSection(1);
            break;
        case 1:
            actionCode = actor.getCurrentSkill();
            // For skills, negative attack types play section 2 and types 1 to 4 and 10 play
            // section 3. Any other type starts no section.
            switch (getAttackType(actor)) {
            case -4:
            case -3:
            case -2:
            case -1:
                actor.startSection(2);
                break;
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x0a:
                actor.startSection(3);
                break;
            }
            break;
        case 2:
            actionCode = 43;
            actor.startSection(3);
            break;
        case 3:
            // Action 3 plays no section and only puts the acting unit in state 7.
            actionCode = 41;
            actor.state = 7;
            break;
        }
        for (int i = 0; i < activeQueue.length; ++i)
            effectSprites[i].init(80, actionCode,
                    activeQueue[i].variant,
                    activeQueue[i].originX, activeQueue[i].originY);
    }

    /**
     * Closes an action. It settles the queued units' states, checks whether either side has fully
     * fallen, and otherwise advances to the next turn.
     */
    private void checkBattleEnd() {
        ++roundCount;
        // Runs before the counting, so a queued unit whose stats[10] dropped to 0 or below this
        // turn already counts as down (state 12).
        setQueueState(0);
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
            changeState(-15);
            enemiesDefeated = 1;
        } else {
            deadCount = 0;
            for (int i = 0; i < allies.length; ++i) {
                if (allies[i].state == 12)
                    autoBattle = 0;
                if (allies[i].state == 12 || allies[i].state == -1) {
                    ++deadCount;
                }
            }
            // A full ally loss moves to state 40 and clears the canvas dialog speaker.
            if (deadCount >= allies.length) {
                state = 40;
                canvas.tipImage = null;
                frameCounter = 0;
            } else {
                advanceTurn(turnIndex);
            }
        }
    }

  
    /**
     * Direction 1 adds and any other value subtracts. Example: amount 5 with direction -1 takes
     * goldChange from 20 to 15.
     */
    private void adjustGoldChange(int amount, int direction) {
        if (direction == 1)
            goldChange += amount;
        else
            goldChange -= amount;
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
            showNotice("状态免疫中,buff未命中");
            showDamage(unit, -1, 8);
            return;
        }
        // Kind 9 is refused on a unit in mode 0 that wearsItem reports as linked to 27.
        if (unit.mode == 0 && skill == 9
                && wearsItem(unit, 27)) {
            showNotice("免疫混乱效果");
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
     * must have at least two entries. buffTicks is reset first so that it counts only this
     * call's ticks.
     */
    private void applyStatusBuffs(Hero unit) {
        buffTicks = 0;
        for (int i = 0; i < 2; i++) {
            applyBuffTick(unit, unit.secondaryBuffs[i]);
        }
        for (int i = 0; i < 2; i++) {
            applyBuffTick(unit, unit.primaryBuffs[i]);
        }
        buffsPending = 0;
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
                ++buffTicks;
                unit.changeHp(buff[5]);
                amount = buff[5];
                if (buff[5] > 0) {
                    style = 6;
                } else {
                    style = 4;
                }
                showDamage(unit, amount, style);
                break;
            case 12:
                ++buffTicks;
                unit.restoreMp(buff[5]);
                amount = buff[5];
                style = 5;
                showDamage(unit, amount, style);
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
     * Applies actor's chosen action to every queued unit, then settles everyone's pending HP
     * and MP changes.
     */
    private void executeAllActions() {
        effectType = 0;
        if (actor.action == 1) {
            // A skill first passes getSpellCost to restoreMp. Action 0 with buff 11 moves
            // goldChange by a random 1 to buff[5] in the direction of the unit's side.
            actor.restoreMp(getSpellCost(actor));
        } else if (actor.action == 0) {
        	short buff[];
            if ((buff = actor.findBuff(11)) != null)
                adjustGoldChange(
                        randomRange(1, buff[5]),
                        actor.stats[23]);
        }
        // amount is shared by all iterations of the loop below and is not reset between targets.
        int amount = 0;
        for (int j = 0; j < activeQueue.length; ++j) {
            Hero unit;
            // Only units in the states set by setQueueState (9, 10 or 7) are processed. Units in
            // state 11, or those not active when the states were set, are skipped.
            if ((unit = activeQueue[j]).state == 9
                    || unit.state == 10
                    || unit.state == 7) {
                switch (actor.action) {
                case 0:
                    triggerWeaponAbility(actor, unit);
                    break;
                case 1:
                    switch (actor.getCurrentSkill()) {
                    case 1:
                        applySkillEffect(1, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    case 2:
                        applySkillEffect(1, unit,
                                getSpellRange(actor), 0, 0);
                        applySkillEffect(0, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    // Skill 0 gives the caster a percentOf share of the target's pending change
                    // with its sign flipped. It adds this to the caster's own pending change, not
                    // the target's.
                    case 0:
                        amount = (short) percentOf(-unit.pendingHp,
                                getSpellPower(actor));
                        showDamage(actor, amount, 6);
                        actor.pendingHp += amount;
                        break;
                    case 3:
                        adjustGoldChange(
                                randomRange(1,
                                        getSpellPower(actor)),
                                actor.stats[23]);
                        break;
                    case 5:
                        short value = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(actor));
                        applySkillEffect(13, unit,
                                getSpellRange(actor), value,
                                0);
                        break;
                    case 7:
                        applySkillEffect(0, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    case 9:
                        applySkillEffect(7, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    case 8:
                        applySkillEffect(3, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 4:
                        applySkillEffect(11, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 6:
                        applySkillEffect(8, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    case 10:
                        applySkillEffect(9, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    case 22:
                        // Skill 22: a target for which isFusable is false may, on a roll of
                        // getSpellPower, get -10000 added to its pending change. The caster always
                        // takes -(70% of its stats[10]) - 10, applied after the loop.
                        boolean killed = false;
                        if (!isFusable(unit))
                        if (rollPercent(getSpellPower(actor))) {
                        	killed = true;
                        }
                        if (killed) {
                        	showDamage(unit, -10000, 4);
                        	unit.pendingHp -= 10000;
                        } else showDamage(unit, amount, 7);
                        amount = -percentOf(
                                actor.stats[10], 70)
                                - 10;
                        actor.pendingHp += amount;
                        showDamage(actor, amount, 4);
                        break;
                    case 21:
                        unit.removeFirstBuff();
                        break;
                    case 11:
                        applySkillEffect(12, unit,
                                getSpellRange(actor),
                                percentOf(unit.stats[9],
                                        getSpellPower(actor)), 0);
                        break;

                    case 12:
                        applySkillEffect(14, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 14:
                        amount = percentOf(
                                unit.stats[11],
                                getSpellPower(actor));
                        showDamage(unit, amount, 6);
                        unit.pendingHp += amount;
                        break;
                    case 15:
                        amount = percentOf(unit.stats[9],
                                getSpellPower(actor));
                        applySkillEffect(12, unit,
                                getSpellRange(actor), -amount,
                                1);
                        break;
                    case 16:
                        amount = percentOf(unit.stats[11],
                                getSpellPower(actor));
                        showDamage(unit, amount, 6);
                        unit.pendingHp += amount;
                        break;
                    case 29:
                        amount = -percentOf(
                                magicBase(actor, unit),
                                getSpellPower(actor));
                        applySkillEffect(13, unit,
                                getSpellRange(actor), amount,
                                1);
                        break;
                    case 13:
                        amount = -percentOf(
                                magicBase(actor, unit),
                                getSpellPower(actor));
                        applySkillEffect(13, unit,
                                getSpellRange(actor), amount,
                                1);
                        break;
                    // Skill 17 sets stats[10] directly to a share of stats[11] rather than adding
                    // a pending change, and restarts the target's section 0 before it retargets.
                    case 17:
                        unit.stopAction();
                        unit.startSection(0);
                        unit.stats[10] = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(actor));
                        pickTarget(unit);
                        break;
                    case 27:
                        applySkillEffect(4, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    case 28:
                        applySkillEffect(9, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    case 25:
                        applySkillEffect(15, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 26:
                        applySkillEffect(5, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    case 19:
                        amount = (short) percentOf(
                                unit.stats[11],
                                getSpellPower(actor));
                        showDamage(unit, amount, 6);
                        unit.pendingHp += amount;
                        break;
                    case 23:
                        applySkillEffect(2, unit,
                                getSpellRange(actor), 0, 0);
                        break;
                    case 31:
                        applySkillEffect(10, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 33:
                        applySkillEffect(18, unit,
                                getSpellRange(actor),
                                -getSpellPower(actor), 1);
                        applySkillEffect(17, unit,
                                getSpellRange(actor),
                                -getSpellPower(actor), 1);
                        break;
                    case 37:
                        applySkillEffect(19, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        applySkillEffect(20, unit,
                                getSpellRange(actor),
                                getSpellPower(actor), 0);
                        break;
                    case 34:
                        applySkillEffect(16, unit,
                                getSpellRange(actor),
                                -getSpellPower(actor), 1);
                        break;
                    case 35:
                        applySkillEffect(14, unit,
                                getSpellRange(actor),
                                -getSpellPower(actor), 1);
                        break;
                    case 36:
                        applySkillEffect(19, unit,
                                getSpellRange(actor),
                                -getSpellPower(actor), 1);
                        break;
                    case 38:
                        applySkillEffect(9, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    case 39:
                        applySkillEffect(8, unit,
                                getSpellRange(actor), 0, 1);
                        break;
                    }
                    break;
                // The item in targetIndex is applied immediately, then targetIndex is set to -1,
                // which matches no potion case for any later queued unit.
                case 2:
                    applyPotionEffect(actor.chosenItem,
                            unit, true);
                    actor.chosenItem = -1;
                    break;
                }
                // Each target other than the caster settles its pending changes right away. The
                // caster settles once after the loop, so amounts added to it while handling any
                // target are included, and it is never settled twice.
                if (actor != activeQueue[j]) {
                    activeQueue[j]
                            .changeHp(unit.pendingHp);
                    activeQueue[j]
                            .restoreMp(unit.pendingMp);
                }
            }
        }
        actor.changeHp(actor.pendingHp);
        actor.restoreMp(actor.pendingMp);
        // Only units with side value 1 that used a skill call trainSkill.
        if (actor.stats[23] == 1
                && actor.action == 1) {
            actor.trainSkill();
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
     * Removed enemies are skipped, so they keep whatever `targeted` value they already had.
     */
    private void setEnemyTargetable(boolean targetable) {
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i].state != -1) {
                enemies[i].targeted = targetable;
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
                allies[i].pendingHp = 0;
                allies[i].pendingMp = 0;
            }
            ++i;
        }
        i = 0;
        while (i < enemies.length) {
            if (enemies[i].state != -1) {
                enemies[i].pendingHp = 0;
                enemies[i].pendingMp = 0;
            }
            ++i;
        }
    }

    private void setAllyTargetable(boolean targetable) {
        int i = 0;
        while (i < allies.length) {
            if (allies[i].state != -1) {
                allies[i].targeted = targetable;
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
            if (allies[i].targeted) {
                ++k;
            }
            ++i;
        }
        int j = 0;
        while (j < enemies.length) {
            if (enemies[j].targeted) {
                ++k;
            }
            ++j;
        }
        activeQueue = new Hero[k];
        i = 0;
        k = 0;
        while (k < allies.length) {
            if (allies[k].targeted) {
                activeQueue[i++] = allies[k];
            }
            ++k;
        }
        k = 0;
        while (k < enemies.length) {
            if (enemies[k].targeted) {
                activeQueue[i++] = enemies[k];
            }
            ++k;
        }
    }

    /**
     * Code 9 puts active units not in state 11 in state 9, or 7 when their action is 3.
     * Code 10 puts every present unit in state 10. Code 0 puts present units in state 12 when
     * stats[10] is 0 or below and in state 0 otherwise. Any other code is written as is, even to
     * removed units.
     */
    private void setQueueState(int action) {
        int i = 0;
        while (i < activeQueue.length) {
            if (action == 0x09) {
                if (activeQueue[i].isActive()
                        && activeQueue[i].state != 11) {
                    if (activeQueue[i].action == 3) {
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
     * Side 1 reads allies and any other side reads enemies. targetSlot must be a valid index in
     * that list.
     */
    private Hero getTargetUnit(Hero unit) {
        return unit.targetSide == 1 ? allies[unit.targetSlot]
                : enemies[unit.targetSlot];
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
        LevelData.spriteActions[imageIndex] = readShortCubeVar(data);
        // The image is stored last, so loadedImages is only set after all three tables have been
        // read.
        LevelData.loadedImages[imageIndex] = canvas
                .loadImage(LevelData.resourcePaths[imageIndex
                        - 80]
                        + ".png");
    }

  /**
   * Lazily loads sprite and effect graphics into the shared LevelData slot arrays, and draws the
   * battle status panel, the quest list, the menu list and their arrow indicators. It also
   * dispatches battle commands from key input and works out physical and magic damage. Every
   * resource load resets readOffset and then parses one .data file in order (clips, then frames,
   * then actions) before loading the matching .png; unloading nulls the same four arrays.
   * markArrowKeys records which arrow key was pressed in arrowX/arrowY, and the arrow
   * drawers show that highlight for one frame and then clear it, so input handling has to run
   * before drawing each frame. applyCritical sets criticalHit, and the next damage display that
   * checks it switches to style 3 and clears it.
   */

   
   // ==================== 精灵 ====================
   private void loadSprite(int index) {
      // Loads a sprite slot only if its image is still null. Slots 50..58 read file index-25 into
      // their own slot (for example 52 reads file 27) and return right away.
      if(LevelData.loadedImages[index] == null) {
         if(index >= 50 && index <= 58) {
            byte[] data = this.loadBytes(LevelData.battlePathPrefix + (index - 25) + ".data");
            // Reads are sequential from readOffset, so it must be reset first, and the three reads
            // must follow the file's order.
            this.readOffset = 0;
            LevelData.spriteFrames[index] = this.readShortMatrixVar(data);
            LevelData.spriteAnims[index] = this.readShortCubeVar(data);
            LevelData.spriteActions[index] = this.readShortCubeVar(data);
            LevelData.loadedImages[index] = this.canvas.loadImage(LevelData.battlePathPrefix + (index - 25) + ".png");
            return;
         }

         // Slots 59 and 59+1 each parse file 26 into their own arrays and then move a later group
         // of ten actions to the front: 59 takes actions 10..19 and 60 takes 20..29. After this
         // block the image is set and the index is outside 25..49, so the steps below do nothing
         // for these slots.
         if((index == 59 || index == 60) && LevelData.loadedImages[index] == null) {
            byte[] data = this.loadBytes(LevelData.battlePathPrefix + 26 + ".data");
            this.readOffset = 0;
            LevelData.spriteFrames[index] = this.readShortMatrixVar(data);
            LevelData.spriteAnims[index] = this.readShortCubeVar(data);
            LevelData.spriteActions[index] = this.readShortCubeVar(data);
            LevelData.loadedImages[index] = this.canvas.loadImage(LevelData.battlePathPrefix + 26 + ".png");

            // 59、60 共用 26 号资源，各取其后的一组动作
            for(int action = 0; action < 10; ++action) {
               LevelData.spriteActions[index][action] = LevelData.spriteActions[index][action + (index - 59 + 1) * 10];
            }
         }

         int original = index;
         // Slots 25..49 borrow the base file of slot index-25; for example 30 uses file and slot
         // 5.
         if(index >= 25 && index <= 49) {
            index -= 25;
         }

         if(LevelData.loadedImages[index] == null) {
            byte[] data = this.loadBytes(LevelData.battlePathPrefix + index + ".data");
            this.readOffset = 0;
            LevelData.spriteFrames[index] = this.readShortMatrixVar(data);
            LevelData.spriteAnims[index] = this.readShortCubeVar(data);
            LevelData.spriteActions[index] = this.readShortCubeVar(data);
            LevelData.loadedImages[index] = this.canvas.loadImage(LevelData.battlePathPrefix + index + ".png");
         }

         // 25~49 复用 0~24 的图片，动作取第二组
         if(original >= 25 && original <= 49 && LevelData.loadedImages[original] == null) {
            LevelData.loadedImages[original] = LevelData.loadedImages[index];
            LevelData.spriteFrames[original] = LevelData.spriteFrames[index];
            LevelData.spriteAnims[original] = LevelData.spriteAnims[index];
            LevelData.spriteActions[original] = new short[10][][];

            for(int action = 0; action < 10; ++action) {
               LevelData.spriteActions[original][action] = LevelData.spriteActions[index][action + 10];
            }
         }
      }

   }

   /**
    * Loads effect slot index from npcPathPrefix, caching it in the effect arrays until unloadEffect
    * clears it.
    */
   public final void loadEffect(int index) {
      if(LevelData.effectImages[index] == null) {
         byte[] data = this.loadBytes(LevelData.npcPathPrefix + index + ".data");
         this.readOffset = 0;
         LevelData.npcFrames[index] = this.readShortMatrixVar(data);
         LevelData.npcAnims[index] = this.readShortCubeVar(data);
         LevelData.effectActions[index] = this.readShortCubeVar(data);
         LevelData.effectImages[index] = this.canvas.loadImage(LevelData.npcPathPrefix + index + ".png");
      }

   }

   /**
    * Reads sprite file index-80 but stores it in the effect arrays under index; for example 85
    * reads sprite file 5 into effect slot 85.
    */
   public final void loadEnemySprite(int index) {
      if(LevelData.effectImages[index] == null) {
         byte[] data = this.loadBytes(LevelData.battlePathPrefix + (index - 80) + ".data");
         this.readOffset = 0;
         LevelData.npcFrames[index] = this.readShortMatrixVar(data);
         LevelData.npcAnims[index] = this.readShortCubeVar(data);
         LevelData.effectActions[index] = this.readShortCubeVar(data);
         LevelData.effectImages[index] = this.canvas.loadImage(LevelData.battlePathPrefix + (index - 80) + ".png");
      }

   }

   /**
    * Clears all four arrays of a sprite slot; a slot whose image is already null is left
    * unchanged.
    */
   public static void unloadSprite(int index) {
      if(LevelData.loadedImages[index] != null) {

         LevelData.loadedImages[index] = null;
         LevelData.spriteFrames[index] = null;
         LevelData.spriteAnims[index] = null;
         LevelData.spriteActions[index] = null;
      }

   }

   private static void unloadEffect(int index) {
      if(LevelData.effectImages[index] != null) {

         LevelData.npcFrames[index] = null;
         LevelData.npcAnims[index] = null;
         LevelData.effectActions[index] = null;
         LevelData.effectImages[index] = null;
      }

   }

   /**
    * Unloads effect slots 0..9, 15..52 and 54..126. Slots 10..14 and 53 stay loaded.
    */
   public final void unloadEffects() {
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
	      drawSprite(this.graphics, LevelData.loadedImages[sprite], LevelData.spriteFrames[sprite], LevelData.spriteAnims[sprite], frame, x, y, transform);
	   }

	   /**
	    * The background and sprite are drawn into player's offscreen image only when bufferDirty is
	    * positive; every call blits the cached image. Callers must set bufferDirty to get a new
	    * picture.
	    */
	   private void drawSpriteBuffered(int sprite, int transform, int x, int y, int frame) {
	      if(this.bufferDirty > 0) {
	         this.bufferDirty = 0;
	 
	         this.world.graphics.setClip(0, 0, 240, 320);
	         this.world.graphics.setColor(3352094);
	         this.world.graphics.fillRect(0, 0, 240, 320);
	         this.world.graphics.setColor(2298115);
	         this.world.graphics.fillRect(11, 133, 215, 157);
	         this.drawSprite(this.world.graphics, LevelData.loadedImages[sprite], LevelData.spriteFrames[sprite], LevelData.spriteAnims[sprite], frame, x, y, transform);
	      }

	      this.graphics.drawImage(this.world.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	   }
   
   /**
    * Loads each enemyTable sprite, then the sprites of allies whose inBattle is 1, then unit
    * resources 80, 81, 82 and 84 and the battle background.
    */
   private void loadSprites() {
      for(int i = 0; i < this.enemyTable.length; ++i) {
         this.loadSprite(this.enemyTable[i][0]);
      }

      for(int i = 0; i < this.allies.length; ++i) {
         if(this.allies[i] != null && this.allies[i].inBattle == 1) {
            this.loadSprite(this.allies[i].groupIndex);
         }
      }

      this.loadUnitResources(80);
      this.loadUnitResources(81);
      this.loadUnitResources(82);
      this.loadUnitResources(84);
      this.loadBattleBackground();
   }

   private void drawUnitSprite(int sprite, int x, int y, int transform) {
      if(this.lastUnitSprite != sprite) {
         this.lastUnitSprite = (byte)sprite;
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
         this.drawSprite(resource, transform, x + (transform == 1?1:-1) * LevelData.spriteOffsets[sprite][0] + (transform == 1?1:0) * 40, y - LevelData.spriteOffsets[sprite][1], 0);
      } else {
         this.loadSprite(sprite);
         // Other sprites use the first frame of action 0 from their loaded action table.
         this.drawSprite(sprite, transform, x + LevelData.spriteOffsets[sprite][0] + 40, y - LevelData.spriteOffsets[sprite][1], LevelData.spriteActions[sprite][0][0][0]);
      }

      this.resetClip();
   }
   
   // ==================== 初始化效果 ====================
   private void initEffects() {
      // Resource 97 must be loaded before the timelines are initialised on it.
      this.loadUnitResources(97);

      for(int i = 0; i < 7; ++i) {
         this.cursorAnims[i] = new Timeline();
         this.cursorAnims[i].init(97, i, 0, 0, 0);
      }

      this.loadNumberImages();
    
   }

private void checkHotspot(int x, int y) {
    // Looks up (x, y) among the elementPairs hotspots; with no match the selection becomes 0. Each
    // call goes through setSelection, so the cursor animation restarts.
    int i;
    for (i = 0; i < this.elementPairs.length; ++i) {
        if (x == this.elementPairs[i][0] && y == this.elementPairs[i][1]) {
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

private void handleCommandKey() {
    // rotateFusionPath runs on every call, before any key is handled.
    this.rotateFusionPath();

    // On confirm, acts on the active unit's chosen command. A blocked command shows its message
    // and returns without moving to the next unit.
    if (this.isConfirmKey()) {
        switch (this.actor.action) {
            case 0:
                if (!this.canUse[this.actor.action]) {
                    this.showNotice("被物封，不能物理攻击");
                    return;
                }

                this.performAttack();
                break;
            case 1:
                if (!this.canUse[this.actor.action]) {
                    this.showNotice("被封魔，不能魔法攻击");
                    return;
                }

                this.phase = 1;
                break;
            case 2:
                this.phase = 2;
                break;
            case 3:
                // Stores the unit's slot in targetSlot and moves on to the next unit.
                this.actor.targetSlot = (short)this.actor.slot;
                this.selectNextUnit(1);
                break;
            case 4:
                if (!this.canUse[this.actor.action]) {
                    this.showTextMessage("不能逃跑", 0);
                    return;
                }

                // Escape succeeds when the 60 percent roll passes, which applies a -15 penalty and
                // ends the turn. On failure the turn passes to the next unit and fuseMode records
                // the resulting activeIndex.
                if (rollPercent(60)) {
                    this.changeState(-15);
                    this.endBattle();
                } else {
                    this.showTextMessage("逃跑失败", 0);
                    this.selectNextUnit(1);
                    this.fuseMode = this.activeIndex;
                }
                break;
            case 5:
                this.autoBattle = 1;
                break;
            case 6:
                this.openBuy();
                this.loadShop(2);
                this.shopFromBattle = 1;
        }
    } else if (this.lastKey == -7) {
        this.selectNextUnit(-1);
        if (this.actor.action == 2 && this.actor.chosenItem != -1) {
            this.addItemToBag(this.actor.chosenItem, 1);
            this.actor.chosenItem = -1;
        }
    } else if (this.lastKey == Canvas.KEY_NUM0) {
        this.autoBattle = 1;
    }

}
   
   private void updateMenuCursor() {
      // cursorAnimStep 0 starts both animations: one on the previous pick's column-0 action and one
      // on the new pick's column-1 action. For example, prevPick 0 and itemIndex 2 give actions 0
      // and 7.
      switch(this.cursorAnimStep) {
      case 0:
         this.animations[0].init(81, this.layout[this.prevPick][0], 0, this.baseX, this.baseY);
         this.animations[1].init(81, this.layout[this.itemIndex][1], 0, this.baseX, this.baseY);
         this.animations[0].phase = 1;
         this.animations[1].phase = 1;
         this.cursorAnimStep = 1;
         this.frameCount = 0;
         break;
      case 1:
         // After more than three frames, once the second animation has finished, the first
         // switches to the column-2 action (8 in the example above) and the second is set to phase
         // -1. cursorAnimStep 2 then does nothing more.
         if(this.frameCount > 3 && this.animations[1].isRemainingAtMost(0)) {
            this.animations[0].init(81, this.layout[this.itemIndex][2], 0, this.baseX, this.baseY);
            this.animations[0].phase = 1;
            this.animations[1].phase = -1;
            this.cursorAnimStep = 2;
            this.frameCount = 0;
         }
      }

      ++this.frameCount;
   }

   /**
    * Restarts the cursor animation from cursorAnimStep 0 and keeps the old pick so the outgoing
    * animation can play.
    */
   private void setSelection(int selection) {
      this.cursorAnimStep = 0;
      this.frameCount = 0;
      this.prevPick = this.itemIndex;
      this.itemIndex = (byte)selection;
   }

   private void slideStatusIn() {
      // drawStatus then slides scroll to 0 by steps of 10 and sets slideDirection back to 0 on
      // arrival.
      this.slideDirection = 1;
   }

   private void drawStatus() {
      if(this.slideDirection == 1) {
         // Once scroll reaches 0, slideDirection goes back to 0 so the slide runs only once. With
         // slideDirection -1 the panel slides toward scrollDefault and stays in that state.
         this.scroll = (short)approach(this.scroll, 0, 10);
         this.resetTranslate();
         this.graphics.translate(0, this.scroll);
         if(this.scroll == 0) {
            this.slideDirection = 0;
         }
      } else if(this.slideDirection == -1) {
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
      this.drawUnitSprite(this.actor.groupIndex, 130, 278, 0);
      // Mode 0 uses a fixed colour; other modes take their colour from elementColors indexed by
      // stats[13].
      if(this.actor.mode == 0) {
         this.graphics.setColor(16777157);
      } else {
         this.graphics.setColor(elementColors[this.actor.stats[13]]);
      }

      this.drawText(this.graphics, this.actor.roleName, 205, 278, Graphics.TOP | Graphics.HCENTER);
      this.drawText(this.graphics, new StringBuffer().append(getMonsterName(this.actor)).append(" ").append(this.actor.stats[17]).append(" 级").toString(), 205, 298, Graphics.TOP | Graphics.HCENTER);
      // Each bar is drawn under a clip whose bottom edge rises in proportion to value over
      // maximum. For example, baseY 160 with 50 of 100 gives 160+147-13 = 294. Above half the bar
      // is always clipped this way; at or below half the clip is set only on two of every four
      // ticks, and on the other ticks the clip left by earlier drawing applies.
      if(this.actor.stats[10] > this.actor.stats[11] >> 1) {
         this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.actor.stats[10] * 27 / this.actor.stats[11]);
      } else if(this.tickCounter % 4 < 2) {
         this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.actor.stats[10] * 27 / this.actor.stats[11]);
      }

      this.drawSprite(81, 0, this.baseX, this.baseY, 40);
      // The second bar uses stats[8] over stats[9] in the same way, without blinking.
      this.graphics.setClip(0, 0, 240, this.baseY + 147 - this.actor.stats[8] * 27 / this.actor.stats[9]);
      this.drawSprite(81, 0, this.baseX, this.baseY, 39);
      this.resetClip();
      this.drawElement(67, 284, 4);
      this.drawElement(67, 298, 5);
      this.drawNumber(this.actor.stats[10], 67, 284, 1, 4);
      this.drawNumber(this.actor.stats[11], 102, 284, 1, 4);
      this.drawNumber(this.actor.stats[8], 67, 298, 1, 5);
      this.drawNumber(this.actor.stats[9], 102, 298, 1, 5);
      this.drawActorBuffs();
   }

   private void clearShownBuffs() {
      this.actorSecondaryBuff = -1;
      this.actorPrimaryBuff = -1;
      this.targetSecondaryBuff = -1;
      this.targetPrimaryBuff = -1;
   }

   private void clearTargetBuffs() {
      this.targetSecondaryBuff = -1;
      this.targetPrimaryBuff = -1;
   }

   private void drawTargetBuffs(Hero unit) {
      // tickCounter%8>>2 alternates the polled buff slot between 0 (ticks 0..3) and 1 (ticks
      // 4..7).
      byte slot = (byte)(this.tickCounter % 8 >> 2);
      // A slot with a positive first entry is remembered. The remembered slot stays drawn while
      // the polled slot is empty, and clearTargetBuffs resets it.
      if(unit.secondaryBuffs[slot][0] > 0) {
         this.targetSecondaryBuff = slot;
      }

      if(this.targetSecondaryBuff != -1) {
         this.drawBuffIcon(unit.secondaryBuffs[this.targetSecondaryBuff][6], unit.secondaryBuffs[this.targetSecondaryBuff][5], 140, 18);
      }

      if(unit.primaryBuffs[slot][0] > 0) {
         this.targetPrimaryBuff = slot;
      }

      if(this.targetPrimaryBuff != -1) {
         this.drawBuffIcon(unit.primaryBuffs[this.targetPrimaryBuff][6], unit.primaryBuffs[this.targetPrimaryBuff][5], 155, 18);
      }

   }

   private void drawActorBuffs() {
      // Same slot polling as drawTargetBuffs, but for actor, drawn at fixed places in the status
      // panel and remembered in actorSecondaryBuff/actorPrimaryBuff.
      byte slot = (byte)(this.tickCounter % 8 >> 2);
      if(this.actor.secondaryBuffs[slot][0] > 0) {
         this.actorSecondaryBuff = slot;
      }

      if(this.actorSecondaryBuff != -1) {
         this.drawBuffIcon(this.actor.secondaryBuffs[this.actorSecondaryBuff][6], this.actor.secondaryBuffs[this.actorSecondaryBuff][5], 110, 281);
      }

      if(this.actor.primaryBuffs[slot][0] > 0) {
         this.actorPrimaryBuff = slot;
      }

      if(this.actorPrimaryBuff != -1) {
         this.drawBuffIcon(this.actor.primaryBuffs[this.actorPrimaryBuff][6], this.actor.primaryBuffs[this.actorPrimaryBuff][5], 110, 299);
      }

   }

   /**
    * Keys -3/-4 set the horizontal highlight and -1/-2 the vertical one; the arrow drawers show it
    * and clear it.
    */
   private void markArrowKeys() {
      if(this.lastKey == -3) {
         this.arrowX = -1;
      } else if(this.lastKey == -4) {
         this.arrowX = 1;
      } else if(this.lastKey == -1) {
         this.arrowY = -1;
      } else if(this.lastKey == -2) {
         this.arrowY = 1;
      }

   }

   private void drawQuestList() {
      this.centerX = 120;
      this.centerY = 160;
      this.graphics.setColor(3352094);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.setColor(2298115);
      this.graphics.fillRect(11, 177, 217, 115);
      this.drawSprite(97, 0, this.centerX, this.centerY, 0);

      for(byte row = 0; row < 5; ++row) {
         this.drawFrame(12, 36 + row * 24, 214, 20);
      }

      this.resetClip();
      this.graphics.setColor(16777157);
      // cursorX picks the list: 0 for main quests, 1 for side quests. questPercent is shown as a
      // percentage on the right.
      this.drawText(this.graphics, LevelData.questListTitles[this.cursorX], 120, 5, Graphics.TOP | Graphics.HCENTER);
      this.drawText(this.graphics, new StringBuffer().append(this.questPercent).append("%").toString(), 220, 5, Graphics.TOP | Graphics.RIGHT);
      this.drawHorizArrows(120, 12, 102);
      String[][] entries = this.cursorX == 0?LevelData.mainQuests:LevelData.sideQuests;
      // Main quests show up to mainQuestProgress entries, clamped to the list length along with
      // cursorY. A progress of -1 from a fresh record gives a negative count, so no rows and no
      // description are drawn.
      int count = this.cursorX == 0?(int)LevelData.mainQuestProgress:LevelData.sideQuestStates.length;
      if(this.cursorX == 0 && count >= LevelData.mainQuests.length) {
         count = LevelData.mainQuests.length;
         if(this.cursorY >= LevelData.mainQuests.length) {
            this.cursorY = (byte)(LevelData.mainQuests.length - 1);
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
            if(index < LevelData.mainQuestProgress - 1) {
               this.drawText(this.graphics, doneMark, 20, 44 + 24 * line - 8, Graphics.TOP | Graphics.LEFT);
            }
         } else if(LevelData.sideQuestStates[index] == 2) {
            this.drawText(this.graphics, doneMark, 20, 44 + 24 * line - 8, Graphics.TOP | Graphics.LEFT);
         }

         this.drawText(this.graphics, entries[index][0], this.centerX, 44 + 24 * line - 8, Graphics.TOP | Graphics.HCENTER);
         ++index;
         ++line;
      }

      this.drawArrows(120, 95, 58, this.cursorY > 0, this.cursorY < count - 1);
      if(count > 0) {
         // Text is laid out again only when dirty is 1, which handleQuestKey sets on cursor and
         // type changes.
         if(this.dirty == 1) {
            this.layoutText(entries[this.cursorY][1], 210, 0);
         }

         this.drawScrollingText(117, 15, 180, 5);
      }

      this.drawLeftSide();
      this.drawRightSide();
      this.drawBottomLine("按2,8键选择任务，按4,6键更换任务类型");
   }

   private void reloadQuests() {
      this.loadQuestState();
   }

   /**
    * Compacts the side quest table to entries whose flag is positive, keeping their order. For
    * example, flags {0,1,2} give entries {table[1], table[2]} and states {1,2}. sideQuests keeps
    * the full length with trailing nulls, while sideQuestStates is trimmed to count, so callers
    * use its length as the count.
    */
   private static void buildSideQuestList() {
      int total;
      String[][] entries = new String[total = LevelData.sideQuestTexts.length][2];
      byte[] states = new byte[total];
      int count = 0;

      for(int i = 0; i < total; ++i) {
         if(LevelData.sideQuestFlags[i] > 0) {
            entries[count] = LevelData.sideQuestTexts[i];
            states[count] = LevelData.sideQuestFlags[i];
            ++count;
         }
      }

      LevelData.sideQuests = entries;
      LevelData.sideQuestStates = new byte[count];
      System.arraycopy(states, 0, LevelData.sideQuestStates, 0, count);
   }

   private void loadQuestState() {
      byte[] record;
      // Record 9 is read with mode 1. A first byte of -1 means nothing is stored, so flags start
      // at zero and progress at -1. Otherwise byte 0 is the progress and the remaining bytes are
      // the flags, the same layout saveQuestState writes.
      if((record = this.accessRecordStore(9, null, 1))[0] == -1) {
         LevelData.sideQuestFlags = new byte[LevelData.sideQuestTexts.length];
         LevelData.mainQuestProgress = -1;
      } else {
         LevelData.sideQuestFlags = new byte[record.length - 1];
         System.arraycopy(record, 1, LevelData.sideQuestFlags, 0, record.length - 1);
         LevelData.mainQuestProgress = record[0];
      }

   }

   public final void saveQuestState() {
      byte[] record;
      (record = new byte[LevelData.sideQuestFlags.length + 1])[0] = LevelData.mainQuestProgress;
      System.arraycopy(LevelData.sideQuestFlags, 0, record, 1, record.length - 1);
      this.accessRecordStore(9, record, 2);
   }

   private void handleQuestKey() {
      this.clearKeyFlags();
      if(!this.isConfirmKey()) {
         // Key -7 leaves: returnToMap when openerState is -10, otherwise returnToGameMenu.
         if(this.lastKey == -7) {
            if(this.openerState == -10) {
               this.returnToMap();
            } else {
               this.returnToGameMenu();
            }
         } else if(this.lastKey != Canvas.KEY_NUM1 && this.lastKey != Canvas.KEY_NUM3) {
            this.dirty = 1;
            int count = this.cursorX == 0?(int)LevelData.mainQuestProgress:LevelData.sideQuestStates.length;
            // Keys -3/-4 toggle the list type with cursorX^1. Any other key moves the cursor
            // within count, five rows per page.
            if(this.lastKey != -3 && this.lastKey != -4) {
               this.adjustCursor(count, 5);
            } else {
               this.showQuestList(this.cursorX ^ 1);
            }
         } else if(this.lastKey == Canvas.KEY_NUM3 && this.cursorX == 0) {
            this.showQuestList(1);
         } else if(this.lastKey == Canvas.KEY_NUM1 && this.cursorX == 1) {
            this.showQuestList(0);
         } else {
            this.returnToMap();
         }
      }

      // Runs on every call, back key included, so arrow highlights follow every press.
      this.markArrowKeys();
   }

   private void drawGameMenu() {
      // The panel height is 22 per item plus 8; for example, four items give 96, filled from y 61
      // and closed by frame 3 at the bottom edge.
      int height = LevelData.menuRows[this.cursorX].length * 22 + 3 + 5;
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
      this.drawText(this.graphics, LevelData.menuColumns[this.cursorX], 120, 40, Graphics.TOP | Graphics.HCENTER);

      for(int i = 0; i < LevelData.menuRows[this.cursorX].length; ++i) {
         int rowY = 75 + 22 * i;
         if(i == this.cursorY) {
            this.drawSprite(97, 0, 120, rowY, 5);
            this.graphics.setColor(16777157);
         } else {
            this.drawFrame(59, rowY - 8, 120, 16);
            this.graphics.setColor(11771248);
         }

         this.drawText(this.graphics, LevelData.menuRows[this.cursorX][i], 120, rowY - 1 - 8, Graphics.TOP | Graphics.HCENTER);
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
      if(this.arrowX < 0) {
         this.drawSprite(97, 1, x - halfWidth - 3, y, 21);
      } else {
         this.drawSprite(97, 1, x - halfWidth - 3, y, 20);
      }

      if(this.arrowX > 0) {
         this.drawSprite(97, 0, x + halfWidth + 4, y, 21);
      } else {
         this.drawSprite(97, 0, x + halfWidth + 4, y, 20);
      }

      // Clearing arrowX here makes the highlight last one frame per key press.
      this.arrowX = 0;
   }

   /**
    * The up arrow uses frames 66/67 and the down arrow 64/65, with the pressed frame chosen from
    * the arrowY sign.
    */
   private void drawVertArrows(int x, int y, int halfHeight) {
      if(this.arrowY < 0) {
         this.drawSprite(97, 0, x, y - halfHeight - 3, 67);
      } else {
         this.drawSprite(97, 0, x, y - halfHeight - 3, 66);
      }

      if(this.arrowY > 0) {
         this.drawSprite(97, 0, x, y + halfHeight + 4, 65);
      } else {
         this.drawSprite(97, 0, x, y + halfHeight + 4, 64);
      }

      this.arrowY = 0;
   }

   /**
    * Each vertical arrow is drawn only when its flag is true; drawQuestList passes whether the
    * cursor can still move that way.
    */
   private void drawArrows(int x, int y, int halfHeight, boolean showUp, boolean showDown) {
      if(showUp) {
         if(this.arrowY < 0) {
            this.drawSprite(97, 0, x, y - halfHeight - 3, 67);
         } else {
            this.drawSprite(97, 0, x, y - halfHeight - 3, 66);
         }
      }

      if(showDown) {
         if(this.arrowY > 0) {
            this.drawSprite(97, 0, x, y + halfHeight + 4, 65);
         } else {
            this.drawSprite(97, 0, x, y + halfHeight + 4, 64);
         }

         this.arrowY = 0;
      }

   }

   /**
    * True when any enemy or ally is in state 11; enemies are checked first.
    */
   private boolean hasDyingUnit() {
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
      this.spawnParticle(amount, unit.originX + this.nextRandom(3) - 1, unit.originY - 30, 2, style, 0);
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
         if(this.criticalHit) {
            style = 3;
            this.criticalHit = false;
         }

         // A double hit happens with stats[27] equal to 1 and a 25 percent roll, or in mode 0 with
         // skill 26 castable and a 50 percent roll. Each of the two hits deals 70 percent (40
         // becomes 28 + 28 = 56), and this path skips reflection and buff 10 scaling.
         if(attacker.stats[27] == 1 && this.rollPercent(25) || attacker.mode == 0 && this.wearsItem(attacker, 26) && this.rollPercent(50)) {
            this.showTextMessage("2连击", 1);
            int hit = damage * 7 / 10;
            this.showDamage(target, hit, style);
            this.showDamage(target, hit, style);
            return hit << 1;
         }

         this.showDamage(target, damage, style);

         short[] reflectBuff;
         // Buff 3 on the target takes its value as a percentage of the damage, at least 1, off the
         // attacker's pendingHp.
         if((reflectBuff = target.findBuff(3)) != null) {
            this.showTextMessage("反弹", 1);
            int reflected = Math.max(1, this.percentOf(damage, reflectBuff[5]));
            attacker.pendingHp -= reflected;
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
         // Style 3 is used only for style 4 hits; with any other style a critical leaves
         // criticalHit set for the next damage call that checks it.
         if(this.criticalHit && style == 4) {
            style = 3;
            this.criticalHit = false;
         }

         // The final value passes through applyCounter with the skill's spellElements entry and
         // the target's stats[16] before it is shown.
         damage = this.applyCounter(LevelData.spellElements[attacker.getCurrentSkill()], target.stats[16], damage, 0);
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
      if((tier = LevelData.spellTargets[attacker.getCurrentSkill()][attacker.getCurrentLevel()]) <= -2 && tier >= -4) {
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
         this.criticalHit = true;
         // Multiplies by 1.5 and truncates; for example, 15 becomes 22.
         damage = damage * 3 / 2;
      }

      return damage;
   }

  /*
   * Runs a monster management and fusion interface on a MIDP Graphics surface: icon sheets that
   * load on first use, a party list for applying items or skills to allies, a monster catalogue
   * list, and a fusion workflow in several phases. The bytes state, phase and confirmStep pick
   * which draw and handle code runs. The open methods set state and reset the cursors, the handle
   * methods read the static lastKey and move phases forward, and the draw methods render from the
   * same fields on every frame. Fusion stores two catalogue indexes in fusionMain and fusionSecond,
   * builds the result in fusedMonster through fusePet, and can copy one skill into it. It then
   * writes the result over the main entry and removes the second monster. handlePartyKey and
   * drawPartyList share cursor, listIndexes, listSize, targetCount and resultTimer.
   */


   /**
    * Passes the sum of the level gap, 95 and two bonus stats to rollPercent and reports a miss only
    * when that roll fails; with attacker stats[17] of 12, target 10 and both bonuses 0, the value
    * passed is 97.
    */
   private boolean checkLevelGap(Hero attacker, Hero target) {
      if (!this.rollPercent(attacker.stats[17] - target.stats[17] + 95 + attacker.bonuses[5] + attacker.stats[30])) {
         return true;
      }
      return false;
   }

   // 0 for the first five listed pairs, 1 for the others, 2 when the pair is not listed
   private int counterLevel(int attackerElement, int targetElement) {
      // Linear scan where the first matching row wins, so a duplicate pair further down is never
      // reached.
      for(int i = 0; i < this.elementPairs.length; ++i) {
         if (attackerElement == this.elementPairs[i][0] && targetElement == this.elementPairs[i][1]) {
            if (i < 5) {
               return 0;
            }
            return 1;
         }
      }
      return 2;
   }

   /**
    * Scales by the table entry in tenths with integer division; for value 40 and row 0, level 1
    * gives 40*15/10 = 60 and level 2 gives 40*10/10 = 40.
    */
   private int applyCounter(int attackerElement, int targetElement, int value, int tableRow) {
      return value * this.counterFactors[tableRow][this.counterLevel(attackerElement, targetElement)] / 10;
   }

   /**
    * stats[16] must be a valid index into monsterNames, or the lookup throws.
    */
   private String getMonsterName(Hero monster) {
      return this.monsterNames[monster.stats[16]];
   }

   /**
    * Caches the image by magicType, so each sheet entry is read from the data file only once.
    */
   private void loadMagicImage(int magicType) {
      if (this.magicImages[magicType] == null) {
         this.magicImages[magicType] = this.loadImage("data/ui/magic.dat", magicType);
      }

   }

   private void loadItemImage(int itemType) {
      if (this.iconImages[itemType] == null) {
         this.iconImages[itemType] = this.loadImage("data/ui/item.dat", itemType);
      }

   }

   private void loadMapImage() {
      if (this.mapTileImage == null) {
         this.mapTileImage = this.canvas.loadImage("/data/ui/map.png");
      }

   }

   private void loadBuffImage() {
      if (this.buffImage == null) {
         this.buffImage = this.canvas.loadImage("/data/battle/buff.png");
      }

   }

   /**
    * -2 draws two crossing diagonals in a 24-pixel cell and -1 draws nothing; any other value
    * loads if needed and draws the image inset by 4 from its top-left corner.
    */
   private void drawMagicIcon(int magicType, int x, int y) {
      if (magicType == -2) {
         this.graphics.setColor(16711680);
         this.graphics.drawLine(x + 1, y + 1, x + 22, y + 22);
         this.graphics.drawLine(x + 22, y + 1, x + 1, y + 22);
      } else if (magicType != -1) {
         if (this.magicImages[magicType] == null) {
            this.loadMagicImage(magicType);
         }

         this.graphics.drawImage(this.magicImages[magicType], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * The buff sheet is a row of 15-pixel frames; the clip keeps one cell and the sheet is shifted
    * left by frame*15, so frame 3 is drawn at x-45. Type 13 takes frame 7 when state is positive
    * and 3 otherwise; lower types take their frame from buffIcons, and types above 13 draw
    * nothing.
    */
   private void drawBuffIcon(int magicType, int state, int x, int y) {
      if (this.buffImage == null) {
         this.loadBuffImage();
      }

      byte frame;
      if (magicType <= 13) {
         if (magicType == 13) {
            if (state > 0) {
               frame = 7;
            } else {
               frame = 3;
            }
         } else {
            frame = LevelData.buffIcons[magicType];
         }

         this.graphics.setClip(x, y, 15, 15);
         this.graphics.drawImage(this.buffImage, x - frame * 15, y, Graphics.TOP | Graphics.LEFT);
         this.resetClip();
      }
   }

   /**
    * itemType is first mapped through itemIcons, so the cache and the sheet index use the mapped
    * type and not itemType itself.
    */
   private void drawItemIcon(int itemType, int x, int y) {
      byte type = LevelData.itemIcons[itemType];
      if (this.iconImages[type] == null) {
         this.loadItemImage(type);
      }

      this.graphics.drawImage(this.iconImages[type], x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Uses the same shifted-sheet clipping with 13-pixel tiles, so mapId 2 draws the sheet at x-26.
    * clipRect intersects the current clip, and the saved clip is put back afterwards so that
    * callers keep their own clip region.
    */
   private void drawMapTile(int mapId, int x, int y) {
      byte clipX = 13;
      if (this.mapTileImage == null) {
         this.loadMapImage();
      }

      this.clipBackup[0] = this.graphics.getClipX();
      this.clipBackup[1] = this.graphics.getClipY();
      this.clipBackup[2] = this.graphics.getClipWidth();
      this.clipBackup[3] = this.graphics.getClipHeight();
      this.graphics.clipRect(x, y, 13, 13);
      this.graphics.drawImage(this.mapTileImage, x - mapId * clipX, y, Graphics.TOP | Graphics.LEFT);
      this.graphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2], this.clipBackup[3]);
   }

   public final void healParty() {
      // Skips null slots; every other ally gets fullRestore.
      for(int i = 0; i < this.allies.length; ++i) {
         if (null != this.allies[i]) {
            this.allies[i].fullRestore();
         }
      }

   }

   /**
    * Called once per frame. Each ring slot is drawn at its own position plus delta*animFrames/3,
    * and the decrement comes before drawing, so after a rotation a delta of 39 draws at 26, 13 and
    * then 0. animSlot starts at action and wraps, so the top slot always shows the selected
    * pet. Once motion stops, that slot switches to the 41-based frame if canUse allows the
    * selection.
    */
   private void updateFusionAnimation() {
      this.initFusionPath();
      int slotCount = this.pathOffsets.length;
      if (this.animFrames > 0) {
         --this.animFrames;
      }

      this.animSlot = this.actor.action;

      for(int i = 0; i < slotCount; ++i) {
         short offsetX = (short)(this.pathDeltas[i][0] * this.animFrames / 3);
         short offsetY = (short)(this.pathDeltas[i][1] * this.animFrames / 3);
         if (this.animFrames == 0) {
            offsetX = offsetY = 0;
         }

         if (this.animFrames == 0 && i == 0 && this.canUse[this.actor.action]) {
            this.drawSprite(81, 0, 120 + this.pathOffsets[i][0] + offsetX, 150 + this.pathOffsets[i][1] + offsetY, 41 + this.animSlot);
         } else {
            this.drawSprite(81, 0, 120 + this.pathOffsets[i][0] + offsetX, 150 + this.pathOffsets[i][1] + offsetY, 48 + this.animSlot);
         }

         ++this.animSlot;
         if (this.animSlot > slotCount - 1) {
            this.animSlot = 0;
         }
      }

      this.drawSprite(81, 0, 120, 150, 32 + this.actor.action);
      this.drawSprite(81, 0, 120, 150, 30);
      this.drawSprite(81, 0, 120, 150, 31);
   }

   /**
    * Builds the seven ring points only once, starting at the top; the *10/10 pass leaves each
    * value as it is. pathDeltas starts zero-filled, so nothing slides until rotateFusionPath sets
    * deltas.
    */
   private void initFusionPath() {
      if (null == this.pathOffsets) {
         this.pathOffsets = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};

         for(int i = 0; i < this.pathOffsets.length; ++i) {
            this.pathOffsets[i][0] = (byte)(this.pathOffsets[i][0] * 10 / 10);
            this.pathOffsets[i][1] = (byte)(this.pathOffsets[i][1] * 10 / 10);
         }

         this.pathDeltas = new short[this.pathOffsets.length][2];
      }
   }

   /**
    * Expects initFusionPath to have run first, since pathOffsets is read straight away. Each delta
    * points from a slot to its neighbour, and the drawing then slides back from that neighbour to
    * rest. action wraps at both ends: with seven pets and key -3, 0 becomes 6.
    */
   private void rotateFusionPath() {
      int slotCount = this.pathOffsets.length;
      if (lastKey == -3) {
         for(byte i = (byte)(slotCount - 1); i > -1; --i) {
            this.pathDeltas[i][0] = (short)(this.pathOffsets[i - 1 < 0 ? slotCount - 1 : i - 1][0] - this.pathOffsets[i][0]);
            this.pathDeltas[i][1] = (short)(this.pathOffsets[i - 1 < 0 ? slotCount - 1 : i - 1][1] - this.pathOffsets[i][1]);
         }

         this.animFrames = 3;
         if (--this.actor.action < 0) {
            this.actor.action = (byte)(slotCount - 1);
         }

         this.animSlot = this.actor.action;
      } else if (lastKey == -4) {
         for(byte i = (byte)(slotCount - 1); i > -1; --i) {
            this.pathDeltas[i][0] = (short)(this.pathOffsets[i + 1 > slotCount - 1 ? 0 : i + 1][0] - this.pathOffsets[i][0]);
            this.pathDeltas[i][1] = (short)(this.pathOffsets[i + 1 > slotCount - 1 ? 0 : i + 1][1] - this.pathOffsets[i][1]);
         }

         this.animFrames = 3;
         if (++this.actor.action > slotCount - 1) {
            this.actor.action = 0;
         }

         this.animSlot = this.actor.action;
      }

   }

   /**
    * Moves cursor through menuItems with wrap-around in both directions and sets dirty so the menu
    * is redrawn.
    */
   private void handleCursorKeys() {
      if (lastKey == -2) {
         dirty = 1;
         ++this.cursor;
         if (this.cursor >= this.menuItems.length) {
            this.cursor = 0;
         }

      } else {
         if (lastKey == -1) {
            dirty = 1;
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = (byte)(this.menuItems.length - 1);
            }
         }

      }
   }

   /**
    * statIndex is used as an amount, increased by percentOf(stats[11], skillLevel). With apply
    * true the change is made through changeHp and shown with display kind 6; otherwise it is
    * recorded through setHpDelta. drawPartyList calls applyDeltas on each listed ally on every
    * frame.
    */
   private void applyStatBonus(Hero target, int skillLevel, int statIndex, boolean apply) {
      statIndex += this.percentOf(target.stats[11], skillLevel);
      if (apply) {
         target.changeHp(statIndex);
         this.showDamage(target, statIndex, 6);
      } else {
         target.setHpDelta(statIndex);
      }

   }

   /**
    * Same pattern as applyStatBonus, but it is based on stats[9] and goes through restoreMp,
    * display kind 5 and setMpDelta.
    */
   private void applyStatChange(Hero target, int skillLevel, int statIndex, boolean apply) {
      statIndex += this.percentOf(target.stats[9], skillLevel);
      if (apply) {
         target.restoreMp(statIndex);
         this.showDamage(target, statIndex, 5);
      } else {
         target.setMpDelta(statIndex);
      }

   }

   /**
    * Rows are 18 pixels apart under a card whose top comes from slotIndex*lineOffset. Row 0 shows
    * stats[10] and stats[11], row 1 shows stats[8] and stats[9]; the gauge gets the second value
    * of each pair and then the first.
    */
   private void drawPartyRow(boolean drawTurnMark, int lineOffset, int x, int y, int unitIndex, int slotIndex) {
      this.drawUnitCard(drawTurnMark, lineOffset, x, y, unitIndex, slotIndex);
      int py = 12 + slotIndex * lineOffset;
      int[][] items = new int[][]{{this.allies[unitIndex].stats[10], this.allies[unitIndex].stats[11]}, {this.allies[unitIndex].stats[8], this.allies[unitIndex].stats[9]}};
      byte[] gaugeTypes = new byte[]{4, 5};

      for(int j = 0; j < 2; ++j) {
         this.drawGauge(138, py + j * 18 + 12, 70, items[j][1], items[j][0], j);
         this.drawNumber(items[j][0], 170, py + j * 18, 1, gaugeTypes[j]);
         this.drawNumber(items[j][1], 205, py + j * 18, 1, gaugeTypes[j]);
         this.drawElement(170, py + j * 18, gaugeTypes[j]);
      }

   }

   private void drawPartyList() {
      this.drawPanel(false, 0, 0, 240, 320);

      // Adding listSize before the modulo keeps the value non-negative, so the targetCount entries
      // from cursor onward are marked with wrap-around. With listSize 4, cursor 3 and targetCount
      // 2, entries 3 and 0 are marked.
      for(byte i = 0; i < this.listSize; ++i) {
         Hero monster = this.allies[this.listIndexes[i]];
         this.drawPartyRow((i + this.listSize - this.cursor) % this.listSize < this.targetCount, 50, 8, 10, this.listIndexes[i], i);
         this.drawShadowText(1, monster.roleName, 59, 9 + i * 50, Graphics.TOP | Graphics.LEFT);
         this.drawShadowText(1, this.getMonsterName(monster), 59, 29 + i * 50, Graphics.TOP | Graphics.LEFT);
         this.drawNumber(monster.stats[17], 80, 33 + i * 50, 0, 5);
         this.drawShadowText(0, "级", 80 + this.cjkCharWidth, 29 + i * 50, Graphics.TOP | Graphics.LEFT);
         monster.applyDeltas();
      }

      // handlePartyKey sets resultTimer to 1 after an item use. It then counts up once per
      // frame, resets after passing 12, and leaves the list only once the current entry's count
      // has reached zero.
      if (this.resultTimer > 0) {
         ++this.resultTimer;
         if (this.resultTimer > 12) {
            this.resultTimer = 0;
            if (this.currentEntry()[1] <= 0) {
               this.closePartyList();
            }
         }
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void handlePartyKey() {
      // All input is ignored while a result is being shown.
      if (this.resultTimer == 0) {
         if (this.isConfirmKey()) {
            if (this.returnState == 25) {
               // Every target is checked before any is changed, so the item applies to all targets
               // in the window or to none; effects are stored as pending deltas.
               for(int i = this.cursor; i < this.cursor + this.targetCount; ++i) {
                  if (!canUseItemOn(this.currentEntry()[0], this.allies[this.listIndexes[i % this.listSize]])) {
                     this.showTextMessage("无法使用!", 0);
                     return;
                  }
               }

               for(int i = this.cursor; i < this.cursor + this.targetCount; ++i) {
                  this.applyPotionEffect(this.currentEntry()[0], this.allies[this.listIndexes[i % this.listSize]], false);
               }

               this.currentEntry()[1]--;
               this.resultTimer = 1;
               return;
            }

            if (this.returnState == 35) {
               // The check is against the negated getSpellCost, and applySpellEffect later passes
               // that same value to restoreMp; with a cost of -20, stats[8] must be at least 20.
               if (this.selectedMember.stats[8] < -this.getSpellCost(this.selectedMember)) {
                  this.showTextMessage("魔法值不够", 0);
                  return;
               }

               byte skill = this.selectedMember.getCurrentSkill();
               boolean flag = true;

               for(int i = this.cursor; i < this.cursor + this.targetCount; ++i) {
                  if (!canCastOn(skill, this.allies[this.listIndexes[i % this.listSize]])) {
                     flag = false;
                  }
               }

               if (!flag) {
                  this.showTextMessage("无法使用!", 0);
                  return;
               }

               // applySpellEffect passes getSpellCost to restoreMp on every call, so the cost is
               // charged once for each target, while trainSkill runs only once.
               for(int i = this.cursor; i < this.cursor + this.targetCount; ++i) {
                  this.applySpellEffect(this.selectedMember, this.allies[this.listIndexes[i % this.listSize]]);
               }

               this.selectedMember.trainSkill();
               return;
            }
         } else {
            if (lastKey == -7) {
               this.closePartyList();
               return;
            }

            if (lastKey == -2) {
               ++this.cursor;
               if (this.cursor >= this.listSize) {
                  this.cursor = 0;
               }

               return;
            }

            if (lastKey == -1) {
               --this.cursor;
               if (this.cursor < 0) {
                  this.cursor = (byte)(this.listSize - 1);
               }

               return;
            }
         }

      }
   }

   private void openPartyList() {
      this.listSize = 0;

      // Only allies with state other than -1 in the team (inBattle 1) are listed, which assumes no
      // allies slot is null and at most four qualify, since listIndexes has four entries. Pending
      // deltas are cleared on every ally.
      for(byte i = 0; i < this.allies.length; ++i) {
         if (this.allies[i].state != -1 && this.allies[i].inBattle == 1) {
            this.listIndexes[this.listSize++] = i;
         }

         this.allies[i].hpDelta = null;
         this.allies[i].mpDelta = null;
      }

      this.cursor = 0;
      this.resultTimer = 0;
      this.returnState = this.state;
      this.targetCount = 1;
      // This skill in state 35 targets four consecutive list entries instead of one.
      if (this.returnState == 35 && this.selectedMember.getCurrentSkill() == 19) {
         this.targetCount = 4;
      }

      this.state = 46;
   }

   /**
    * Ranges 0–3 require HP not full, 4–7 MP not full and 8–9 at least one of the two not full; all
    * three also refuse a knocked-out target. 10–11 refuse an idle target, 12–14 refuse mode
    * 0, and every other value is allowed.
    */
   private static boolean canUseItemOn(int magicType, Hero target) {
      if (magicType >= 0 && magicType <= 3) {
         return target.isHpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 4 && magicType <= 7) {
         return target.isMpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 8 && magicType <= 9) {
         return target.isHpFull() && target.isMpFull() || target.isKnockedOut() ? false : true;
      } else if (magicType >= 10 && magicType <= 11) {
         return target.isIdle() ? false : true;
      } else if (magicType >= 12 && magicType <= 14 && target.mode == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Only types 14, 16, 17 and 19 can ever pass; 14, 16 and 19 need a target that is not at full
    * HP and not knocked out, and 17 needs a target that is not idle.
    */
   private static boolean canCastOn(int itemType, Hero target) {
      if (itemType != 14 && itemType != 16 && itemType != 19) {
         if (itemType == 17) {
            return target.isIdle() ? false : true;
         } else {
            return false;
         }
      } else {
         return target.isHpFull() ? false : (target.isKnockedOut() ? false : true);
      }
   }

   private void applySpellEffect(Hero user, Hero target) {
      int value = 0;
      switch(user.getCurrentSkill()) {
         case 14:
            this.applyStatBonus(target, 0, this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         case 16:
            this.applyStatBonus(target, 0, this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         case 17:
            // There is no break, so type 17 also runs case 19's pending bonus after stopAction.
            target.stopAction();
         case 19:
            this.applyStatBonus(target, 0, (short)this.percentOf(target.stats[11], this.getSpellPower(user)), false);
            break;
         default:
            break;
      }

      user.restoreMp(this.getSpellCost(user));
   }

   private void closePartyList() {
      // Returns to the state saved by openPartyList; cursor -1 marks that no list entry is
      // selected.
      this.unloadBattleSprites();
      this.unloadHeadSprites();
      this.state = this.returnState;
      this.resultTimer = 0;
      this.cursor = -1;
      this.dirty = 1;
      if (this.state == 35) {
         this.selection = 0;
      }

   }

   private void drawMonsterList() {
      GameScreen2.fillScreen(3352094);
      this.drawSprite(97, 0, 120, 160, 72);
      this.graphics.setColor(16777157);
      this.drawText(this.graphics, "妖兽列表", 62, 5, Graphics.TOP | Graphics.HCENTER);
      // With no monsters even the side labels are skipped.
      if (this.petCount == 0) {
         return;
      }

      this.drawArrows(62, 160, 127, this.cursorY > 0, this.cursorY < this.petCount - 1);
      byte i = this.scrollOffset;

      // Shows at most seven rows, 24 pixels apart, starting at scrollOffset; this matches the seven
      // passed to adjustCursor in handleFusionInput.
      for(byte count = 0; i < this.petCount && count < 7; ++count) {
         if (i == this.cursorY) {
            this.drawPanel(true, 6, 30 + count * 24, 108, 22);
         }

         if (this.pets[i] != null) {
            this.graphics.setColor(this.elementColors[this.pets[i].stats[13]]);
            this.drawText(this.graphics, i + 1 + " " + this.pets[i].roleName, 62, 32 + count * 24, Graphics.TOP | Graphics.HCENTER);
         }

         ++i;
      }

      // The detail pane reads pets[cursorY] with no null check, so that entry must
      // exist.
      this.drawUnitSprite(this.pets[this.cursorY].groupIndex, 124, 14, 1);
      this.graphics.setColor(16777157);
      this.drawText(this.graphics, this.getMonsterName(this.pets[this.cursorY]), 199, 15, Graphics.TOP | Graphics.HCENTER);
      this.drawText(this.graphics, this.pets[this.cursorY].stats[17] + "级", 199, 35, Graphics.TOP | Graphics.HCENTER);
      this.drawText(this.graphics, "寿命：" + this.pets[this.cursorY].stats[24], 124, 60, Graphics.TOP | Graphics.LEFT);

      for(byte j = 0; j < this.attrLabels.length; ++j) {
         this.drawText(this.graphics, this.attrLabels[j] + "：", 124, 60 + (j + 1) * 24, Graphics.TOP | Graphics.LEFT);
         this.drawText(this.graphics, String.valueOf(this.pets[this.cursorY].stats[this.attrIndices[j]]), 124 + this.cjkCharWidth * 3, 60 + (j + 1) * 24, Graphics.TOP | Graphics.LEFT);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void drawFusionScreen() {
      GameScreen2.fillScreen(3352094);
      // Phases 0 and 2 show the slot screen, 1 and 3 the list, 4 the stat comparison with its
      // confirmStep prompt, 5 and 6 the skill panels and 7 the final confirmation.
      switch(this.phase) {
         default:
            break;
         case 0:
         case 2:
            this.drawSprite(97, 0, 120, 160, 45);
            this.graphics.setColor(16777157);
            this.drawText(this.graphics, "主融合怪", 66, 70, Graphics.TOP | Graphics.LEFT);
            this.drawText(this.graphics, "被融合怪", 66, 165, Graphics.TOP | Graphics.LEFT);
            if (this.phase == 0) {
               this.drawCell(6, 12, 56);
            } else if (this.phase == 2) {
               this.drawUnitSprite(this.pets[this.fusionMain].groupIndex, 14, 58, 1);
               this.drawCell(6, 12, 148);
            }

            this.drawArrows(35, 113, 7, 7, 7);
            this.drawDescription(this.phase, 0);
            break;
         case 1:
         case 3:
            this.drawMonsterList();
            break;
         case 4:
            this.drawSprite(97, 0, 120, 160, 45);
            this.drawUnitSprite(this.pets[this.fusionMain].groupIndex, 14, 58, 1);
            this.drawUnitSprite(this.pets[this.fusionSecond].groupIndex, 14, 150, 1);
            // cursorX and cursorY are reused here as the origin of the comparison table.
            this.centerX = 70;
            this.centerY = 55;
            if (this.arrowImage == null) {
               this.arrowImage = this.canvas.loadImage("/data/ui/up.png");
            }

            this.graphics.setColor(16777157);

            for(byte i = 0; i < this.bonusNames.length; ++i) {
               this.drawText(this.graphics, this.bonusNames[i], this.centerX, this.centerY + i * 24, Graphics.TOP | Graphics.LEFT);
               this.graphics.drawImage(this.arrowImage, this.centerX + 65, this.centerY + 1 + i * 24, Graphics.TOP | Graphics.LEFT);
               this.drawNumber(this.pets[this.fusionMain].stats[this.bonusIndexes[i]], this.centerX + 60, this.centerY + 2 + i * 24, 1, 5);
               this.drawNumber(this.fusedMonster.stats[this.bonusIndexes[i]], this.centerX + 99, this.centerY + 2 + i * 24, 1, 4);
            }

            this.drawText(this.graphics, "寿命", this.centerX, this.centerY + 96, Graphics.TOP | Graphics.LEFT);
            this.directGraphics.drawImage(this.arrowImage, this.centerX + 65, this.centerY + 1 + 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            this.drawNumber(this.pets[this.fusionMain].stats[24], this.centerX + 60, this.centerY + 2 + 96, 1, 5);
            // The result column shows the main monster's stats[24] minus 70, next to its current
            // value.
            this.drawNumber(this.pets[this.fusionMain].stats[24] - 70, this.centerX + 99, this.centerY + 2 + 96, 1, 4);
            this.drawDescription(this.phase, 0);
            if (this.confirmStep == 1) {
               this.drawMultilineText("是否要继承" + this.pets[this.fusionSecond].roleName + "的技能？", 8, -20);
            } else if (this.confirmStep == 2) {
               this.drawMultilineText("是否完成这次融合？", 8, -20);
            }
            break;
         case 5:
            this.drawFusionPanels(false, true);
            this.drawUnitInfo(this.pets[this.fusionSecond], this.cjkCharWidth, 232);
            break;
         case 6:
            this.drawFusionPanels(true, false);
            this.drawUnitInfo(this.fusedMonster, this.cjkCharWidth, 232);
            break;
         case 7:
            this.drawFusionPanels(false, false);
            this.drawMultilineText("是否完成这次融合？", 8, -20);
      }

      this.drawLeftSide();
      this.drawRightSide();
   }

   private void handleFusionInput() {
      this.dirty = 1;
      // Phases follow the drawing layout: pick the main monster (0–1), pick the second (2–3),
      // compare and confirm (4), choose a skill to inherit (5), choose a slot to replace (6) and
      // confirm (7).
      switch(this.phase) {
         case 0:
            if (this.isConfirmKey()) {
               ++this.phase;
               this.scrollOffset = 0;
               this.cursorY = 0;
            } else if (lastKey == -7) {
               this.returnToGameMenu();
            }
            break;
         case 1:
         case 3:
            if (this.isConfirmKey()) {
               if (this.phase == 1) {
                  if (this.petCount > 0) {
                     // The main monster needs stats[25] above 70.
                     if (this.pets[this.cursorY].stats[25] <= 70) {
                        this.showTextMessage("寿命上限大于70，才能融合", 0);
                        return;
                     }

                     this.fusionMain = this.cursorY;
                     this.pets[this.fusionMain].resetCursor();
                  }
               } else if (this.phase == 3) {
                  this.fusionSecond = this.cursorY;
                  this.pets[this.fusionSecond].resetCursor();
                  // A monster cannot be fused with itself; fusePet returning null keeps the list
                  // open.
                  if (this.fusionSecond == this.fusionMain) {
                     this.showTextMessage("已经被选中，请选择其他怪", 0);
                     return;
                  }

                  this.fusedMonster = fusePet(this.pets[this.fusionMain], this.pets[this.fusionSecond]);
                  if (this.fusedMonster == null) {
                     return;
                  }
               }

               ++this.phase;
               this.confirmStep = 0;
            } else if (lastKey == -7) {
               --this.phase;
            } else {
               // Keys that neither confirm nor cancel move the list selection, with seven rows
               // visible.
               this.adjustCursor(this.petCount, 7);
            }
            break;
         case 2:
            if (this.isConfirmKey()) {
               ++this.phase;
               this.scrollOffset = 0;
               this.cursorY = 0;
            } else if (lastKey == -7) {
               --this.phase;
            }
            break;
         case 4:
            // confirmStep is a sub-step here: 0 asks to continue, 1 offers skill inheritance, 2
            // asks for final confirmation. Confirming at 0 skips straight to 2 when the second
            // monster has no learned skills.
            if (this.confirmStep == 0) {
               if (this.isConfirmKey()) {
                  if (this.pets[this.fusionSecond].countLearnedSkills() > 0) {
                     ++this.confirmStep;
                  } else {
                     this.confirmStep = 2;
                  }
               } else if (lastKey == -7) {
                  --this.phase;
               }
            } else if (this.confirmStep == 1) {
               if (this.isConfirmKey()) {
                  this.dirty = 1;
                  ++this.phase;
                  this.showNotice("请选择要继承的技能");
                  this.dirty = 1;
                  this.confirmStep = 0;
               } else if (lastKey == -7) {
                  ++this.confirmStep;
               }
            } else if (this.confirmStep == 2) {
               if (this.isConfirmKey()) {
                  // The main entry is overwritten before removeMonster shifts the array, so its
                  // index is still correct even when the removed monster comes before it.
                  this.pets[this.fusionMain] = this.fusedMonster;
                  this.fusedMonster = null;
                  this.removeMonster(this.fusionSecond);
                  this.returnToGameMenu();
                  this.showTextMessage("属性增强，融合结束", 0);
               } else if (lastKey == -7) {
                  this.confirmStep = 0;
               }
            }
            break;
         case 5:
            if (this.isConfirmKey()) {
               if (this.pets[this.fusionSecond].getCurrentSkill() < 0) {
                  return;
               }

               // Free slots are counted on the main monster's entry, not on fusedMonster. When
               // there are none, phase 6 lets the player pick a slot to overwrite.
               if (this.pets[this.fusionMain].countEmptySlots() == 0) {
                  this.dirty = 1;
                  ++this.phase;
                  this.showNotice("请选择要替换的技能");
               } else {
                  this.addSkillEntry(this.fusedMonster, (int)this.pets[this.fusionSecond].getCurrentSkill(), (int)this.pets[this.fusionSecond].getCurrentLevel());
                  this.phase = 7;
               }
            } else {
               if (lastKey == -7) {
                  --this.phase;
                  this.confirmStep = 0;
                  return;
               }

               this.moveCursor(this.pets[this.fusionSecond]);
            }
            break;
         case 6:
            if (this.isConfirmKey()) {
               if (this.fusedMonster.getCurrentSkill() < 0) {
                  return;
               }

               // Skill slots are laid out four per row, so row 1, column 2 is slot 6; the first
               // two slot arrays are copied from the second monster's cursor slot and the third is
               // reset to 0.
               int slot = this.fusedMonster.column + this.fusedMonster.row * 4;
               int sourceSlot = this.pets[this.fusionSecond].column + this.pets[this.fusionSecond].row * 4;
               this.fusedMonster.skillSlots[0][slot] = this.pets[this.fusionSecond].skillSlots[0][sourceSlot];
               this.fusedMonster.skillSlots[1][slot] = this.pets[this.fusionSecond].skillSlots[1][sourceSlot];
               this.fusedMonster.skillSlots[2][slot] = 0;
               ++this.phase;
            } else {
               if (lastKey == -7) {
                  --this.phase;
                  return;
               }

               this.moveCursor(this.fusedMonster);
            }
            break;
         case 7:
            if (this.isConfirmKey()) {
               this.pets[this.fusionMain] = this.fusedMonster;
               this.fusedMonster = null;
               this.removeMonster(this.fusionSecond);
               this.returnToGameMenu();
               this.showTextMessage("属性增强，融合结束", 0);
            } else if (lastKey == -7) {
               this.phase = 5;

               // restore the skills of the main monster on the fusion result
               for(int i = 0; i < this.fusedMonster.skillSlots.length; ++i) {
                  System.arraycopy(this.pets[this.fusionMain].skillSlots[i], 0, this.fusedMonster.skillSlots[i], 0, this.fusedMonster.skillSlots[i].length);
               }
            }
            break;
         default:
            break;
      }

   }

   private void removeMonster(int petId) {
      // mode is cleared before the reference is dropped, so any other holder of this Hero sees it
      // as out of the team.
      this.pets[petId].inBattle = 0;
      this.pets[petId] = null;

      // Later entries shift down one place: with five monsters, removing index 1 moves entries 2–4
      // to 1–3 and empties index 4.
      for(int i = petId; i < this.petCount - 1; ++i) {
         this.pets[i] = this.pets[i + 1];
      }

      this.pets[this.petCount - 1] = null;
      --this.petCount;

      // The four ally slots are replaced with new Heroes before the teams are rebuilt from the
      // shifted catalogue.
      for(int i = 0; i < 4; ++i) {
         this.allies[i] = new Hero();
      }

      this.buildTeamFromRoster();
      this.buildActiveTeam();
      if (this.returnState == 45) {
         // Only indexes after the removed one shift; if the removed entry was the current one,
         // selectedMember becomes the entry that moved into its place.
         if (this.statusMember > petId) {
            --this.statusMember;
         }

         this.selectedMember = this.pets[this.statusMember];
      }

   }

   private void openMonsterFusion() {
      // Unlike openRefine, it also reinitialises records and slots. fusionMain and fusionSecond
      // at -1 mean that no monster has been chosen yet.
      this.unloadBattleSprites();
      this.unloadHeadSprites();
      this.state = 102;
      this.saveCursor();
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.cursorX = 0;
      this.phase = 0;
      this.fusionMain = -1;
      this.fusionSecond = -1;
      this.dirty = 1;
   }

   private void openRefine() {
      this.state = 114;
      this.saveCursor();
      this.cursorY = 0;
      this.scrollOffset = 0;
      this.cursorX = 0;
      this.phase = 0;
      this.fusionMain = -1;
      this.fusionSecond = -1;
      this.dirty = 1;
   }

  /*
   * Runs several menu screens of the game view: feeding one monster to another, refining items from
   * recipes, and fusing a monster's stats into a weapon entry. It also unloads resources and
   * provides a battle hook that fires fused abilities. Each screen pairs a draw method with an
   * update method; the update reads lastKey or isConfirmKey and changes the shared bytes phase,
   * cursor and confirmStep, so the next frame draws the new step. A key of -7 always moves back one
   * step or leaves the screen. Fusion results are kept in bag byte records, which
   * triggerWeaponAbility and wearsItem read later during play.
   */

    /**
     * The first confirm only arms confirmStep, so nothing is used up until a second confirm; any
     * other key at stage 1 cancels back to browsing.
     */
    private void handleFeeding() {
        if (confirmStep == 0) {
            if (isConfirmKey()) {
                // A monster cannot be its own food, so picking the current monster shows a warning
                // and confirmStep stays at 0.
                if (selectedMember == pets[cursorY]) {
                    showNotice("不能喂食自己");
                    return;
                }
                confirmStep = 1;
                return;
            } else if (lastKey == -7) {
                state = returnState;
                return;
            }
            adjustCursor(petCount, 7);
        } else {
            if (isConfirmKey()) {
                // The spirit gain is applied before the fed monster is removed, and refreshMember
                // rebuilds the list after the removal.
                selectedMember.adjustSpirit(5);
                removeMonster(cursorY);
                refreshMember();
                state = returnState;
                showTextMessage("当前寿命增加5", 0);
            } else
                confirmStep = 0;
        }
    }
    /**
     * Shows up to five recipes starting at scrollOffset, the selected recipe's materials, and a
     * quantity popup while cursor is 0 or above.
     */
    private void drawRefineMenu() {
        GameScreen2.fillScreen(3352094);
        drawSprite(97, 0, 120, 160, 60);
        int length = recipes.length;
        for (byte i = 0; i < 5; i++)
            drawFrame(18, 36 + i * 26, 86, 19);
        drawArrows(61, 122, 88, cursorY > 0, cursorY < (length - 1));
        graphics.setColor(16777157);
        byte index = scrollOffset;
        for (byte row = 0; index < length && row < 5; index = (byte) (index + 1), row = (byte) (row + 1)) {
            if (index == cursorY)
                drawSprite(97, 0, 61, 34 + row * 26, 22);
            graphics.setColor(16777157);
            drawText(graphics, itemName(recipes[index][0]), 61, 36 + row * 26, Graphics.TOP | Graphics.HCENTER);
        }
        // materials are stored as (item, amount) pairs after the product id
        index = 1;
        byte line = 0;
        // index walks the pairs while line advances two text rows per pair, so each material name
        // sits one row above its "needed [owned]" line.
        while (index < recipes[cursorY].length) {
            drawText(graphics, itemName(recipes[cursorY][index]), 120, 30 + line * 26, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, new StringBuffer().append("需求:").append(recipes[cursorY][index + 1]).append("[").append(getCount(recipes[cursorY][index])).append("]").toString(), 224, 30 + (line + 1) * 26, Graphics.TOP | Graphics.RIGHT);
            index = (byte) (index + 2);
            line = (byte) (line + 2);
        }
        graphics.setColor(16777157);
        drawText(graphics, "药品炼成", 120, 4, Graphics.TOP | Graphics.HCENTER);
        // The description text is laid out again only when dirty is 1, but it scrolls on every
        // frame.
        if (dirty == 1) {
            StringBuffer text;
            (text = new StringBuffer()).append(itemName(recipes[cursorY][0]));
            text.append(":<回>");
            text.append(itemDescription(recipes[cursorY][0]));
            layoutText(String.valueOf(text), 220, 0);
        }
        drawScrollingText(69, 10, 229, 3);
        if (cursor >= 0) {
            graphics.setColor(4075045);
            graphics.fillRect(66, 97, 106, 78);
            drawSprite(97, 0, 120, 140, 11);
            graphics.setColor(16777215);
            drawText(graphics, String.valueOf(quantity), 120, 116, Graphics.TOP | Graphics.HCENTER);
            drawText(graphics, "炼成数量", 120, 152, Graphics.TOP | Graphics.HCENTER);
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
            if (isConfirmKey()) {
                quantity = 1;
                cursor = 0;
            } else if (lastKey == -7)
                returnToGameMenu();
            else {
                dirty = 1;
                adjustCursor(recipes.length, 5);
            }
        } else if (cursor == 0)
            if (isConfirmKey()) {
                // Every material is checked against amount × quantity before anything changes, so
                // a shortfall leaves the inventory untouched; for example, an amount of 3 at
                // quantity 4 needs 12 owned.
                for (byte i = 1; i < recipes[cursorY].length; i++, i++)
                    if (getCount(recipes[cursorY][i]) < recipes[cursorY][i + 1] * quantity) {
                        showTextMessage("材料不足", 0);
                        return;
                    }
                addItem(recipes[cursorY][0], quantity);
                // The loop steps by two to reach the material ids at odd indices; the amount sits
                // at the following index.
                for (byte i = 1; i < recipes[cursorY].length; i++, i++)
                    removeItem(recipes[cursorY][i], recipes[cursorY][i + 1] * quantity);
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
    private void drawWeaponFusion() {
        GameScreen2.fillScreen(3352094);
        switch (phase) {
            case 0:
            case 2:
                drawSprite(97, 0, 120, 160, 45);
                drawArrows(35, 113, 7, 7, 7);
                graphics.setColor(16777157);
                drawText(graphics, "被融合怪", 66, 165, Graphics.TOP | Graphics.LEFT);
                if (phase == 0) {
                    drawText(graphics, "武器", 66, 70, Graphics.TOP | Graphics.LEFT);
                    drawCell(6, 12, 56);
                } else if (phase == 2) {
                    drawItemIcon(bag[cursorX][cursorY][0], 23, 68);
                    drawText(graphics, itemName(fusionMain), 66, 67, Graphics.TOP | Graphics.LEFT);
                    drawCell(6, 12, 148);
                }
                drawDescription(phase, 1);
                break;
            case 1:
                drawBag();
                drawTitle("选择武器");
                break;
            case 3:
                drawMonsterList();
                break;
            case 4:
                drawSprite(97, 0, 120, 160, 45);
                drawUnitSprite(pets[fusionSecond].groupIndex, 14, 150, 1);
                drawItemIcon(bag[foundPage][foundSlot][0], 21, 68);
                graphics.setColor(16777157);
                drawText(graphics, itemName(fusionMain), 62, 55, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, new StringBuffer().append("可融合次数:").append(bag[foundPage][foundSlot][6]).toString(), 62, 75, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, new StringBuffer().append("物理伤害:+").append(pets[fusionSecond].stats[0] / 20).toString(), 62, 95, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, new StringBuffer().append("魔法伤害:+").append(pets[fusionSecond].stats[1] / 20).toString(), 62, 115, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, new StringBuffer().append(getMonsterName(pets[fusionSecond])).append("：普通攻击").toString(), 62, 135, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, new StringBuffer().append("有").append(fusionChance).append("%的几率").toString(), 62, 155, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, abilityTexts[pets[fusionSecond].stats[16]], 62, 175, Graphics.TOP | Graphics.LEFT);
                drawDescription(phase, 1);
                if (confirmStep == 1) {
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
    private void updateWeaponFusion() {
        dirty = 1;
        switch (phase) {
            case 0:
                if (isConfirmKey()) {
                    phase++;
                    cursorX = 1;
                    cursorY = scrollOffset = 0;
                    return;
                }
                if (lastKey == -7) {
                    returnToGameMenu();
                    return;
                }
                break;
            case 1:
                if (isConfirmKey()) {
                    // Field 1 at 0 or below makes the confirm do nothing; field 6 is the number of
                    // fusions left for that entry.
                    if (bag[cursorX][cursorY][1] <= 0)
                        return;
                    if (bag[cursorX][cursorY][6] <= 0) {
                        showTextMessage("可融合次数为0，不能再融合", 0);
                        return;
                    }
                    foundPage = cursorX;
                    foundSlot = cursorY;
                    fusionMain = bag[foundPage][foundSlot][0];
                    phase++;
                    return;
                }
                if (lastKey == -7) {
                    phase--;
                    return;
                }
                moveCursor(bagPages[cursorX], gridRows, gridColumns);
                return;
            case 2:
                if (isConfirmKey()) {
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
                if (isConfirmKey()) {
                    fusionSecond = cursorY;
                    pets[fusionSecond].resetCursor();
                    // A monster whose element in stats[16] matches the entry's stored ability
                    // keeps the stored chance in field 4; otherwise the chance falls to 3 percent.
                    if (pets[fusionSecond].stats[16] == bag[foundPage][foundSlot][3]) {
                        fusionChance = bag[foundPage][foundSlot][4];
                    } else {
                        fusionChance = 3;
                    }
                    phase++;
                    confirmStep = 0;
                    return;
                }
                if (lastKey == -7) {
                    phase--;
                    return;
                }
                adjustCursor(petCount, 7);
                return;
            case 4:
                if (confirmStep == 0) {
                    if (isConfirmKey()) {
                        confirmStep++;
                        return;
                    }
                    if (lastKey == -7) {
                        phase--;
                        return;
                    }
                } else if (confirmStep == 1) {
                    if (isConfirmKey()) {
                        // applyWeaponFusion runs before removeMonster, so fusionSecond still points
                        // at the chosen monster while its stats are read.
                        applyWeaponFusion(foundSlot, fusionSecond);
                        removeMonster(fusionSecond);
                        returnToGameMenu();
                        return;
                    }
                    if (lastKey == -7) {
                        confirmStep--;
                    }
                }
        }
    }
    /**
     * Writes into table 1 at the given slot: it replaces the ability and chance, uses up one
     * fusion, and adds a twentieth of the monster's physical and magic stats to the stored
     * bonuses.
     */
    private void applyWeaponFusion(int slot, int catalogIndex) {
        bag[1][slot][3] = (byte) pets[catalogIndex].stats[16];
        bag[1][slot][4] = fusionChance;
        bag[1][slot][6]--;
        // values are stored split into hundreds and remainder
        int attack = pets[catalogIndex].stats[0] / 20 + getWeaponValue(slot, 7);
        bag[1][slot][7] = (byte) (attack / 100);
        bag[1][slot][8] = (byte) (attack % 100);
        int magic = pets[catalogIndex].stats[1] / 20 + getWeaponValue(slot, 9);
        bag[1][slot][9] = (byte) (magic / 100);
        bag[1][slot][10] = (byte) (magic % 100);
        // Field 2 holds the index of the character equipped with this entry, or -1; an equipped
        // character has its skill slot set again.
        if (bag[1][slot][2] != -1) {
            setEquipment(heroes[bag[1][slot][2]], 0, (byte) slot);
        }
    }
    private void openWeaponFusion() {
        unloadBattleSprites();
        unloadHeadSprites();
        clearIconCache();
        cursorX = 1;
        cursorY = 0;
        scrollOffset = 0;
        state = 115;
        sortBag();
        cursor = -1;
        inGrid = true;
        dirty = 1;
    }
    /**
     * stats[21] of -1 means no link; otherwise it indexes table 2, and the result is whether that
     * entry's field 0 equals id.
     */
    private boolean wearsItem(Hero unit, int id){
        if (unit.stats[21] == -1)
            return false;
        if (bag[2][unit.stats[21]][0] == id)
            return true;
        return false;
    }
    /**
     * Does nothing in mode 1 or when stats[18] is -1; otherwise the entry's ability in field 3
     * fires with the percent chance in field 4.
     */
    private void triggerWeaponAbility(Hero unit, Hero target){
        if (unit.mode == 1)
            return;
        if (unit.stats[18] == -1)
            return;
        if (bag[1][unit.stats[18]][3] != -1) {
            if (rollPercent((int) bag[1][unit.stats[18]][4])){
                switch (bag[1][unit.stats[18]][3]) {
                    case 0:
                        adjustGoldChange(randomRange(3, 20), 1);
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
                        applySkillEffect(13, target, 2, -baseDamage(actor, target) * 45 / 100, 1);
                        break;
                    case 4:
                        applySkillEffect(8, target, 2, 0, 1);
                        break;
                }
            }
        }
    }
    public final void unloadHeadSprites() {
        // Unloads sprite slots 85 to 92, with the upper bound excluded.
        for (int i = 85; i < 93; ++i) {
            unloadSprite(i);
        }
    }
    private void unloadBattleSprites() {
        // Unloads sprite slots 0 to 69 inclusive.
        for (byte i = 0; i <= 69; i++)
            unloadSprite(i);
    }
    private void clearIconCache() {
        // The arrays are replaced with empty ones of the same length, so later indexed loads still
        // find slots.
        magicImages = null;
        magicImages = new Image[41];
        iconImages = null;
        iconImages = new Image[33];
        mapTileImage = null;
        buffImage = null;
        arrowImage = null;
    }
    public final void showBox(String text) {
        // Lays the text out at the width held in lineWidth, then resets both scroll positions so
        // the message starts at its first line.
        layoutText(text, lineWidth, 1);
        scrollClip = 0;
        scrollLine = 0;
    }
    private void drawDescription(int section, int alt) {
        if (dirty == 1) {
            // With alt set to 1 the section moves up by five, so the fusion screens read
            // fusionHints from index 5 onward.
            if (alt == 1)
                section += 5;
            if (section == 2) {
                short elem = pets[fusionMain].stats[16];
                // Maps each element index to a recommended partner element; for example, element 0
                // recommends element 4.
                byte[] order = {4, 2, 0, 1, 3};
                fusionHints[section] = new StringBuffer().append("主妖兽属性为").append(elementNames[elem])
                        .append("，建议辅妖兽为").append(elementNames[order[elem]]).append("属性从而获得更多的属性加成。").toString();
            }
            layoutText(fusionHints[section], 218, 0);
        }
        drawScrollingText(62, 11, 230, 3);
    }
    private void drawTitle(String text) {
        drawShadowText(3, text, 120, 5, Graphics.TOP | Graphics.HCENTER);
    }
    private boolean isFusable(Hero unit){
        // True only when captureFlag is -1 and the unit reports itself as a civilian.
        if (captureFlag == -1 && unit.isCivilian())
            return true;
        return false;
    }

  // ==================== 战斗回合 ====================

  /**
   * i-th unit of the battle: the allies first, then the enemies, so turnOrder.length is the
   * number of both together.
   */
  private Hero unitAt(int i) {
    return i < this.allies.length ? this.allies[i] : this.enemies[i - this.allies.length];
  }

  /**
   * Sets up a round of commands: every unit acts in order of speed (stats[12]), fastest first,
   * once each ally has chosen its command.
   */
  private void beginTurn() {
    this.turnOrder = new short[this.allies.length + this.enemies.length][2];
    for (int i = 0; i < this.turnOrder.length; i++) {
      this.turnOrder[i][0] = (short) i;
      this.turnOrder[i][1] = unitAt(i).stats[12];
      // 按速度从快到慢插入
      for (int j = i; j > 0 && this.turnOrder[j][1] > this.turnOrder[j - 1][1]; j--) {
        short[] t = this.turnOrder[j];
        this.turnOrder[j] = this.turnOrder[j - 1];
        this.turnOrder[j - 1] = t;
      }
    }
    this.turnIndex = -1;
    resetActions();
  }

  /**
   * Moves the command cursor to the first (0), next (1) or previous (-1) ally that can act. Past
   * the last ally the round is carried out; before the first one the cursor stays.
   */
  private void selectNextUnit(int dir) {
    int step = dir == 0 ? 1 : dir;
    int i = dir == 0 ? 0 : this.activeIndex + dir;
    while (i >= 0 && i < this.allies.length && !this.allies[i].isActive()) {
      i += step;
    }
    if (i < 0) {
      i = this.activeIndex;
    }
    if (i >= this.allies.length) {
      advanceTurn((byte) -1);
      return;
    }
    this.activeIndex = (byte) i;
    this.actor = this.allies[i];
    // 物封不能攻击，魔封不能施法，剧情战斗不能逃跑
    this.canUse = new boolean[] {this.actor.findBuff(7) == null, this.actor.findBuff(8) == null, true, true,
        this.captureFlag != -1, true, true};
    this.phase = 0;
    changeState(-70);
  }

  /**
   * Gives the turn to the next unit after position from in turnOrder; when every unit has acted
   * a new round of commands begins.
   */
  private void advanceTurn(byte from) {
    for (int i = from + 1; i < this.turnOrder.length; i++) {
      Hero unit = unitAt(this.turnOrder[i][0]);
      if (unit.isActive()) {
        this.turnIndex = (byte) i;
        this.actor = unit;
        runTurn();
        return;
      }
    }
    doFight();
  }

  // 清除全体的行动
  private void resetActions() {
    this.activeQueue = new Hero[0];
    this.turnIndex = -1;
    resetSide(0);
    resetSide(1);
  }

  /**
   * Clears the chosen item and the target flag of every unit on one side: 0 the allies, 1 the
   * enemies.
   */
  private void resetSide(int side) {
    Hero[] list = side == 0 ? this.allies : this.enemies;
    for (int i = 0; i < list.length; i++) {
      list[i].chosenItem = -1;
      list[i].targeted = false;
    }
  }

  /**
   * Before a battle: only members in the team (inBattle 1) take part; the other places are
   * empty.
   */
  private void resetTeam() {
    for (int i = 0; i < this.allies.length; i++) {
      if (this.allies[i] == null || this.allies[i].inBattle != 1) {
        this.allies[i] = new Hero();
      } else {
        this.allies[i].state = 0;
        this.allies[i].action = 0;
      }
    }
  }

  // 普通攻击: 选择敌方一个目标
  private void performAttack() {
    this.actor.action = 0;
    chooseTarget(this.actor);
  }

  /**
   * findNextUnit mode for the unit's targets: skill 17 may aim at a fallen unit (0), everything
   * else at active ones (1).
   */
  private int targetMode(Hero unit) {
    return unit.action == 1 && unit.getCurrentSkill() == 17 ? 0 : 1;
  }

  /**
   * Aims the unit at a random active unit of the other side.
   */
  private void pickTarget(Hero unit) {
    unit.targetSide = (byte) -unit.stats[23];
    Hero[] list = unit.targetSide == 1 ? this.allies : this.enemies;
    short index = findNextUnit(unit.targetSide, nextRandom(list.length), 1);
    if (index == -1) {
      index = findNextUnit(unit.targetSide, 0, 1);
    }
    unit.targetSlot = index;
  }

  /**
   * State 104: left/right (or up/down) move the target over the side chosen, confirm takes the
   * next ally, -7 goes back to the commands.
   */
  private void updateTarget() {
    Hero unit = this.actor;
    int mode = targetMode(unit);
    if (isConfirmKey()) {
      selectNextUnit(1);
    } else if (this.lastKey == -7) {
      if (unit.action == 2 && unit.chosenItem != -1) {
        addItemToBag(unit.chosenItem, 1);
        unit.chosenItem = -1;
      }
      this.phase = unit.action == 0 ? 0 : unit.action;
      changeState(-70);
    } else if (this.lastKey == -3 || this.lastKey == -1) {
      short i = findPrevUnit(unit.targetSide, unit.targetSlot - 1, mode);
      if (i != -1) {
        unit.targetSlot = i;
      }
    } else if (this.lastKey == -4 || this.lastKey == -2) {
      short i = findNextUnit(unit.targetSide, unit.targetSlot + 1, mode);
      if (i != -1) {
        unit.targetSlot = i;
      }
    }
  }

  /**
   * Sends the unit to target selection for the attack type of its action: its own side for a
   * positive type, the other side for a negative one, and straight on for itself (10).
   */
  private void chooseTarget(Hero unit) {
    int type = getAttackType(unit);
    if (type == 10) {
      unit.targetSide = (byte) unit.stats[23];
      unit.targetSlot = unit.slot;
      selectNextUnit(1);
      return;
    }
    unit.targetSide = (byte) (type > 0 ? unit.stats[23] : -unit.stats[23]);
    short index = findNextUnit(unit.targetSide, 0, targetMode(unit));
    unit.targetSlot = index == -1 ? 0 : index;
    changeState(104);
  }

  // 战斗中选择技能: 方向键移动，确定键选定，右软键返回
  private void confirmSkill() {
    Hero unit = this.actor;
    if (isConfirmKey()) {
      if (unit.getCurrentSkill() < 0) {
        return;
      }
      if (unit.stats[8] < -getSpellCost(unit)) {
        showTextMessage("法力不足", 0);
        return;
      }
      unit.action = 1;
      chooseTarget(unit);
    } else if (this.lastKey == -7) {
      this.phase = 0;
    } else {
      moveCursor(unit);
    }
  }

  // 战斗中使用道具: 背包第一页中的道具
  private void handleInventory() {
    byte[][] page = this.bag[0];
    int count = 0;
    for (int i = 0; i < page.length; i++) {
      if (page[i][1] > 0) {
        count++;
      }
    }
    if (isConfirmKey()) {
      for (int i = 0, n = 0; i < page.length; i++) {
        if (page[i][1] > 0 && n++ == this.cursorY) {
          this.actor.action = 2;
          this.actor.chosenItem = page[i][0];
          removeItem(page[i][0], 1);
          chooseTarget(this.actor);
          return;
        }
      }
    } else if (this.lastKey == -7) {
      this.phase = 0;
      this.cursorY = 0;
      this.scrollOffset = 0;
    } else {
      adjustCursor(count, 5);
    }
  }

  // ==================== 技能表 ====================

  private String getSpellName(byte id) {
    return LevelData.spellNames[id];
  }

  /**
   * Description of skill id, with its power at the given level.
   */
  private String getSpellDescription(byte id, int level) {
    return new StringBuffer().append(LevelData.spellDescriptions[id]).append("(威力").append(LevelData.spellPower[id][level]).append(")").toString();
  }

  /**
   * MP cost of the unit's current skill at its level, as a negative number for restoreMp.
   */
  private int getSpellCost(Hero unit) {
    return -LevelData.spellCosts[unit.getCurrentSkill()][unit.getCurrentLevel()];
  }

  private int getSpellPower(Hero unit) {
    return LevelData.spellPower[unit.getCurrentSkill()][unit.getCurrentLevel()];
  }

  /**
   * Turns that the effect of the unit's current skill lasts: columns 3 to 5 of its spellCosts
   * row.
   */
  private int getSpellRange(Hero unit) {
    return LevelData.spellCosts[unit.getCurrentSkill()][3 + unit.getCurrentLevel()];
  }

  /**
   * Targets of the unit's action: 1 to 4 units of its own side, -1 to -4 of the other side, 10
   * itself. An attack hits one unit of the other side, an item one unit of the own side.
   */
  private int getAttackType(Hero unit) {
    switch (unit.action) {
      case 0:
        return -1;
      case 1:
        return LevelData.spellTargets[unit.getCurrentSkill()][unit.getCurrentLevel()];
      case 2:
        return 1;
      default:
        return 10;
    }
  }

  /**
   * Moves the skill cursor over the four-wide grid of skillSlots[0]; the status screens add the
   * perk row 2.
   */
  private void moveCursor(Hero unit) {
    int rows = (this.state == 35 || this.state == 45) && unit.mode == 1 ? 3 : 2;
    if (this.lastKey == -1) {
      unit.row = (byte) ((unit.row + rows - 1) % rows);
    } else if (this.lastKey == -2) {
      unit.row = (byte) ((unit.row + 1) % rows);
    } else if (this.lastKey == -3) {
      unit.column = (byte) ((unit.column + 3) % 4);
    } else if (this.lastKey == -4) {
      unit.column = (byte) ((unit.column + 1) % 4);
    }
    this.dirty = 1;
  }

  // 切换状态页时回到页签选择
  private void resetLayout() {
    this.selection = -1;
    this.dirty = 1;
  }

  // 一名成员升级后获得固定的新技能
  private void showSkillLearn() {
    this.menuItems = new String[] {getSpellName(this.skillIds[0])};
    this.dirty = 1;
  }

  // 读取存档: 背包、妖兽、主角与任务
  private void initBattleView() {
    loadBag();
    loadSaveData(0);
    loadSaveData(1);
    reloadQuests();
  }

  // 释放战斗中的回合数据
  private void releaseBattleData() {
    this.activeQueue = null;
    this.turnOrder = null;
    this.canvas.textLines = null;
  }

  // 关闭是否继续的询问
  private void closeDialog() {
    this.menuItems = null;
    this.state = 40;
  }

  // 脚本中的随机: 百分之 percent 的机会返回 1
  public final byte rollDice(int percent) {
    return (byte) (rollPercent(percent) ? 1 : 0);
  }

  // ==================== 战斗画面 ====================

  // 推进所有单位、效果与光标的动画
  private void updateBattle() {
    for (int i = 0; i < this.allies.length + this.enemies.length; i++) {
      Hero unit = unitAt(i);
      if (unit.state != -1 && unit.phase != -1) {
        unit.tick();
      }
    }
    // An effect waits on its event steps (0 to 2) until updateSpecialTimelines handles them.
    for (int i = 0; i < this.effectSprites.length; i++) {
      if (this.effectSprites[i].phase == 1 && this.effectSprites[i].currentStep()[0] > 2) {
        this.effectSprites[i].tick();
      }
    }
    if (this.targetCursor.phase != -1) {
      this.targetCursor.tick();
    }
  }

  private void drawBattleBackground() {
    GameScreen2.fillScreen(0);
    if (this.battleBackground != null) {
      this.graphics.drawImage(this.battleBackground, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * The death effect over the field while it runs, and the action effects at their units.
   */
  private void drawBattleField() {
    if (deathEffect.phase == 0) {
      drawTimeline(deathEffect, 120, 160);
      deathEffect.tick();
    }
  }

  private void drawEnemies() {
    drawUnits(this.enemies);
  }

  private void drawAllies() {
    drawUnits(this.allies);
  }

  // 画出一方在场的单位
  private void drawUnits(Hero[] side) {
    for (int i = 0; i < side.length; i++) {
      if (side[i].state != -1) {
        drawTimeline(side[i], side[i].originX, side[i].originY);
      }
    }
  }

  /**
   * Draws the current frame of a timeline; steps whose frame is an effect event (0 to 2) show
   * nothing.
   */
  private void drawTimeline(Timeline t, int x, int y) {
    short frame = t.currentStep()[0];
    if (t instanceof SpecialTimeline && frame <= 2) {
      return;
    }
    drawSprite(t.groupIndex, t.variant, x, y, frame);
  }

  /**
   * The action effects of the turn, and in command mode the cursor animations that
   * updateMenuCursor starts.
   */
  private void drawBattleMenu() {
    if (this.state == 111) {
      for (int i = 0; i < this.activeQueue.length && i < this.effectSprites.length; i++) {
        if (this.effectSprites[i].phase == 1) {
          drawTimeline(this.effectSprites[i], this.effectSprites[i].originX, this.effectSprites[i].originY);
        }
      }
    }
    if (this.state == -70 && this.phase == 0) {
      for (int i = 0; i < this.animations.length; i++) {
        if (this.animations[i].phase == 1) {
          drawTimeline(this.animations[i], this.baseX, this.baseY);
          this.animations[i].tick();
        }
      }
    }
  }

  // 行动中单位的名字
  private void drawBattleMessages() {
    if (this.state >= 106 && this.state <= 112 && this.actor != null) {
      drawShadowText(1, this.actor.roleName, 120, 4, Graphics.TOP | Graphics.HCENTER);
    }
  }

  // 目标光标
  private void drawTargetCursor() {
    Hero target = getUnit(this.actor.targetSide, this.actor.targetSlot);
    drawTimeline(this.targetCursor, target.originX, target.originY - 30);
  }

  // 目标的名字、等级与生命
  private void drawDetail() {
    Hero target = getUnit(this.actor.targetSide, this.actor.targetSlot);
    drawPanel(false, 0, 0, 240, 40);
    this.graphics.setColor(16777157);
    drawText(this.graphics, new StringBuffer().append(target.roleName).append(" ").append(target.stats[17]).append("级").toString(), 10, 4, Graphics.TOP | Graphics.LEFT);
    drawGauge(10, 26, 120, target.stats[11], target.stats[10], 0);
    drawTargetBuffs(target);
  }

  // 目标一方各单位身上的状态
  private void drawTraps() {
    Hero[] list = this.actor.targetSide == 1 ? this.allies : this.enemies;
    for (int i = 0; i < list.length; i++) {
      if (list[i].isActive() && list[i].primaryBuffs[0][0] > 0) {
        drawBuffIcon(list[i].primaryBuffs[0][6], list[i].primaryBuffs[0][5], list[i].originX - 7, list[i].originY - 50);
      }
    }
  }

  // 战斗中的技能列表
  private void drawSpellMenu() {
    Hero unit = this.actor;
    drawPanel(false, 0, 196, 240, 90);
    for (int i = 0; i < 8; i++) {
      byte skill = unit.skillSlots[0][i];
      int x = 8 + i % 4 * 58;
      int y = 204 + i / 4 * 24;
      this.graphics.setColor(i == unit.column + unit.row * 4 ? 16777157 : 10526880);
      drawText(this.graphics, skill >= 0 ? getSpellName(skill) : "--", x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (unit.getCurrentSkill() >= 0) {
      this.graphics.setColor(16777215);
      drawText(this.graphics, new StringBuffer().append("消耗法力").append(-getSpellCost(unit)).toString(), 8, 256, Graphics.TOP | Graphics.LEFT);
    }
  }

  // 战斗中可以使用的道具
  private void drawPartyPanel() {
    byte[][] page = this.bag[0];
    drawPanel(false, 0, 160, 240, 126);
    for (int i = 0, n = 0; i < page.length; i++) {
      if (page[i][1] > 0) {
        if (n >= this.scrollOffset && n < this.scrollOffset + 5) {
          int y = 168 + (n - this.scrollOffset) * 22;
          this.graphics.setColor(n == this.cursorY ? 16777157 : 10526880);
          drawText(this.graphics, itemName(page[i][0]), 12, y, Graphics.TOP | Graphics.LEFT);
          drawText(this.graphics, new StringBuffer().append("x").append(page[i][1]).toString(), 200, y, Graphics.TOP | Graphics.LEFT);
        }
        n++;
      }
    }
  }

  /**
   * Shake and flash are drawn over every state: the blink and dark overlays that
   * startScreenEffect starts.
   */
  private void drawOverlay() {
    applyFlashEffect();
    applyBlinkEffect();
  }

  // 按键提示图标
  private void drawKeyHint(int frame) {
    drawSprite(97, 0, 120, 160, frame);
  }

  /**
   * Horizontal bar of width w filled value/max of the way, in the colour pair of style (0 life,
   * 1 magic, 2 lifespan, 3 experience) from barColors.
   */
  private void drawGauge(int x, int y, int w, int max, int value, int style) {
    int fill = max <= 0 ? 0 : Math.max(0, Math.min(w, value * w / max));
    for (int i = 0; i < 3; i++) {
      this.graphics.setColor(this.barColors[style * 2 + 1][i]);
      this.graphics.drawLine(x, y + i, x + w - 1, y + i);
      if (fill > 0) {
        this.graphics.setColor(this.barColors[style * 2][i]);
        this.graphics.drawLine(x, y + i, x + fill - 1, y + i);
      }
    }
  }

  /**
   * Draws laid-out buffer 0 in a box height high, rows lines from firstRow; longer text moves on
   * one line every 40 frames and starts again at the top.
   */
  private void drawScrollingText(int height, int x, int y, int rows) {
    if (this.textRuns == null) {
      return;
    }
    if (this.firstRow < 0) {
      this.firstRow = 0;
    }
    if (this.textRuns.length > rows && this.tickCounter % 40 == 39) {
      this.firstRow = (short) (this.firstRow + rows >= this.textRuns.length ? 0 : this.firstRow + 1);
    }
    this.graphics.setClip(0, y, 240, height);
    drawTextRun(x, y, rows);
    resetClip();
  }

  /**
   * Stat block of a unit in a fusion panel: name, level, life and magic with their bars.
   */
  private void drawUnitLayout(Hero unit, int x, int y, boolean highlight) {
    this.graphics.setColor(highlight ? 16777157 : 16777215);
    drawText(this.graphics, new StringBuffer().append(unit.roleName).append(" ").append(unit.stats[17]).append("级").toString(), x, y, Graphics.TOP | Graphics.LEFT);
    drawText(this.graphics, new StringBuffer().append("生命").append(unit.stats[10]).append("/").append(unit.stats[11]).toString(), x, y + 22, Graphics.TOP | Graphics.LEFT);
    drawGauge(x, y + 42, 100, unit.stats[11], unit.stats[10], 0);
    drawText(this.graphics, new StringBuffer().append("法力").append(unit.stats[8]).append("/").append(unit.stats[9]).toString(), x, y + 48, Graphics.TOP | Graphics.LEFT);
    drawGauge(x, y + 68, 100, unit.stats[9], unit.stats[8], 1);
  }

  /**
   * The unit's skill under its cursor, in the lower fusion panel.
   */
  private void drawUnitInfo(Hero unit, byte charW, int y) {
    this.graphics.setColor(16777157);
    byte skill = unit.getCurrentSkill();
    drawText(this.graphics, skill >= 0 ? getSpellName(skill) : "--", charW, y, Graphics.TOP | Graphics.LEFT);
  }
}
