/*
 * Runs the game's main mode machine: tick advances logic and paint draws the screen, both
 * switching on the shared byte state, which changeState sets along with zeroing tickCounter and
 * running any entry work. Loading goes from the constructor (text and layout) through startGame
 * and loadGame, which build each subsystem while pushing a progress value forward, and later
 * through initGame, which builds the battle from spriteTable. A battle action then moves through
 * states 107, 108, 111 and 110. Timeline opcodes in updateSpecialTimelines deal hit reactions,
 * damage and capture, and 110 handles units whose HP has reached zero. Many states wait on
 * tickCounter, so their timing counts frames since the last state change.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameView {

  /**
   * Style value passed to GameScreen2.createTextImage when state 40 builds its hint image.
   */
  public short tipsStyle = 208;

  public short charsPerLine; // 每行显示的字符数
  public short textY;
  public byte attackPhase;

  public byte defaultStance = 2;
  public byte cursorRow = 0;

  public byte cooldownLimit = 30;
  public byte[] itemIds;
  private short[] itemCosts;
  public GameScreen2 canvas;

  public Image[] choiceImages;
  public GameScreen player;

  /**
   * Main mode selector read by both tick and paint; starts at 1 and is usually changed through
   * changeState so that tickCounter restarts.
   */
  public byte state = 1;
  /**
   * Sub-mode inside a state: in -70 it picks which panels are drawn, tick ends the turn in -15
   * when it is 6, and changeState(-15) resets it to 0.
   */
  public byte phase = 0;
  public byte savedStage;
  public byte idleState = 0;
  public byte captureFlag;
  public int centerX;
  public int centerY;
  public short frameCounter;

  public byte flagD;
  /**
   * Money total; settleGold adds rage to it and never lets a loss take it below 0.
   */
  public int counter = 0;
  public Hero[] characterLists;
  public byte maxPets;
  private byte backKey;
  public byte confirmed;
  public byte[][] spriteTable;

  public Hero currentMonster;
  public Hero[] catalogs;

  public byte flagG;
  public String[] menuItems;
  public byte[][][] fusionTable;
  public byte[] fusionCost;

  public byte cursor = -1;
  private short[][][] frameData;
  private short[][] mapRegions;
  private byte[][] fusionTable2;
  private byte[][] heightMap;
  private String[] pageTitles;
  private byte[][] mapFlags;
  public byte lastMode;

  public String messageText;

  private Image backgroundImage2;
  private boolean animating = false;

  public short gridOriginX;
  public short gridOriginY;
  public short cellWidth;
  public short cellHeight;
  public short panelW;

  public byte fuseSource;
  public byte fuseTarget;

  public byte quantity = 0;
  public String[] tabLabels;

  public final byte[] statRows = {4, 5, 6, 6};
  public StringBuffer infoBuffer;
  public int[][] pathTable;

  private byte[] candidateIndices = {-1};
  public final byte[] skillSlots = {18, 19, 20, 21};
  public final byte[] iconIds = {31, 44, 45, 29};

  /**
   * Each label pair here sits at the same position as the index pair in attrIndexPairs, so edit
   * both arrays together.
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
  public final byte[] attrIndices = {0, 1, 2, 3, 15};

  public final String[] combatLabels = {"物攻", "物防", "魔攻", "魔防"};
  public final byte[] combatIndices = {4, 5, 6, 7};

  public final String[] bonusNames = {"强壮", "悟性", "健康", "敏捷"};
  public final byte[] bonusIndexes = {0, 1, 2, 3};

  private Image arrowImage = null;
  public byte returnFlag = 0;
  public byte[][] rewards;
  public byte expMode = 0;

  public int stageIndex = 0;

  public boolean battleWon = false;
  public byte[] candidateIds;
  private byte endCounter;
  public Image backgroundImage = null;

  public byte lastAddedPet = -1;

  public byte tipIndex = 0;
  public byte msgType;
  public byte messageFlag;
  public String itemDescription;
  public String label;
  public String msgBottom;
  public int panelTop;
  public short lastKeyCode = -1;
  public byte titleTimer;

  private String[] cityNames;
  private String[] textLines;
  public Image frameImage = null;

  public static String[] tipStrings;

  private byte[][] cityPos;
  private byte[][] cityLinks;

  private byte[] swordPieceCounts = {11, 1, 12, 3, 13, 1, 14, 3, 73, 2};

  public byte pendingAction = -1;
  public byte battleRound;

  public short mapOffsetX;
  public short mapOffsetY;
  public short mapHeight = 200 + 44;

  public byte side;

  private final int[][] barColors = {
      {16325183, 11668777, 7540255}, {7540255, 6488338, 4719631}, {1761785, 893618, 944499},
      {944499, 347734, 15941}, {16367130, 11699213, 7558926}, {7558926, 6572291, 5389313},
      {1767885, 897680, 947038}, {2123597, 1788983, 1783077}};

  public boolean blinkEnabled = false;
  public byte lastSelection = -1;

  public byte fuseMode;

  public boolean[] canUse;
  private byte currentIndex;

  private short[][] attackTable;
  public short roundCount = 0; // 回合数
  public byte attackCount;
  public byte confirmFlag = 0;
  /**
   * Pending money change for the current action; settleGold applies it to counter and zeroes it
   * whenever state 110 is entered.
   */
  public int rage = 0;
  public Hero[] allies;
  public Hero[] enemies;
  public SpecialTimeline[] effectSprites;
  public Hero activeUnit;
  private Timeline[] animations;
  public static SpecialTimeline bossMonster;

  public Timeline cursor2;
  private Timeline[] buffs = new Timeline[7];
  public Hero activeUnit2; // 当前行动对象

  public Hero[] activeQueue;

  public byte activeIndex = 0;
  public byte dirty2 = 1;
  public byte lastKey2 = -1;
  /**
   * Turns a row and column of a 3x3 grid into a cell number from 0 to 8.
   */
  public final byte[][] layout = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

  public byte prevPick = 0;
  public byte itemIndex = 1;
  public byte frameCount = 0;
  public byte flag;
  public byte helpPage = 0;
  public short baseX = 120;
  public short baseY = 160;
  public short scroll;
  public short scrollDefault = 50;
  public byte aboutPage = 0;
  public byte bonusPoints;
  public byte bonusGold;
  public byte bonusItems;
  public byte bonusSkills;
  public byte bonusDone = 0;
  public byte statusFlag;
  public boolean bonusFlag = false;

  public final byte[][] levelRanges = {
      {7, 15, 10}, {7, 15, 10}, {-1, 10, 20}};
  public Image imageBack;
  public Image buffImage;
  public Image[] magicImages = new Image[41];
  public Image[] iconImages = new Image[33];
  private byte[][] pathOffsets = (byte[][]) null;
  private short[][] pathDeltas = (short[][]) null;
  private byte animFrames = 0;
  private byte animSlot = 0;

  public byte elementType;
  public byte eventCount;
  public static byte[] spriteData;
  public static byte[][] monsterSprites;
  public static byte[][] itemSprites;
  public static byte[] stageData;
  public static byte[][][] animFrames2;

  public byte[] listIndexes = new byte[4];
  public byte listSize;

  public byte battleTurn;
  public byte resultTimer;
  private byte countdown;
  public final String[] skillNames = {
      "获取金币", "使目标混乱", "使目标物封", "使目标受到持续烧伤", "使目标魔封"};
  private byte exitFlag;
  private String[] descriptions;
  private String[] buttonLabels;

  private void initLayout() {
    // charsPerLine is one fewer than the characters that fit in 240 pixels, textY is that line's
    // pixel width, and attackPhase is half the spare margin, because the shift binds after the
    // minus; with charWidth 12: 19 chars, 228 px, offset (240-228)>>1 = 6.
    this.charsPerLine = (short) (240 / charWidth - 1);
    this.textY = (short) (charsPerLine * charWidth);
    this.attackPhase = (byte) (240 - textY >> 1);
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
    this.textLines = loadTextLines("text");
  }

  /**
   * Needs at least seven loaded text lines or the array reads fail; the old scene is released
   * before the menu screen is shown.
   */
  public final void initMainMenu() {
    this.menuItems = new String[] {this.textLines[0],
        this.textLines[1],
        this.textLines[2],
        this.textLines[3],
        this.textLines[4],
        this.textLines[5],
        this.textLines[6]};

    releaseScene();
    this.menuState = 0;
    // Copies the canvas sound setting into soundFlag as 1 or 0.
    this.soundFlag = this.canvas.soundEnabled ? (byte) 1 : (byte) 0;
    this.canvas.setScreen(0);
    this.canvas.resetScreen();
  }

  /**
   * Calls release on the player before dropping the reference; safe to call when no player exists.
   */
  private void releaseScene() {
    if (null != this.player) {
      this.player.release();
    }

    this.player = null;
    this.allies = null;
    this.catalogs = null;
  }

  /**
   * Progress only moves forward: calling with 20 when it is already 30 keeps 30, but the screen is
   * still repainted and loadStage set to 21 each time.
   */
  private void advanceLoad(int i) {
    this.canvas.loadStage = 21;
    if (this.canvas.loadProgress < i) {
      this.canvas.loadProgress = (short) i;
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
    setupScene(0, null, 3);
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
    loadAllData();

    advanceLoad(30);
    initBattleView();

    advanceLoad(40);
    this.player = new GameScreen(this);

    advanceLoad(80);
    System.gc();

    resetBattleState();
    titleTimer = 1;
    this.player.start();
    advanceLoad(90);
    setupScene(0, null, 4);
    clearKeyFlags();
    advanceLoad(100);
  }

  private void resetScene() {
    // The player's state is stored first so that saves 0 and 1 and the battle map reflect the
    // current position.
    this.player.storeState();
    saveData(0);
    saveData(1);
    saveBattleMap();
    setupScene(0, null, 4);
  }

  public final void tick() {
    switch (this.state) {
      case -11:
        exitBattleScene();
        break;
      case -30:
        this.canvas.repaintScreen();

        // initGame is timed so the remaining time can be slept away; if it takes 600 ms the thread
        // sleeps 1400 ms, and an interrupt just cuts the wait short.
        long currentTimeMillis = System.currentTimeMillis();
        initGame();
        long l = System.currentTimeMillis() - currentTimeMillis;

        // 加载至少持续2秒
        try {
          if (l < 2000) {
            Thread.sleep(2000 - l);
          }
        } catch (InterruptedException e1) {
          ;
        }

        // frameCounter 1 switches the -30 paint from the black loading screen to the frame and
        // gauge; progress is then counted down from 14 to 0 before the battle restarts.
        this.frameCounter = 1;
        this.canvas.loadProgress = 14;
        for (int i = 0; i < 14; i++) {
          decrementLoad();
        }
        restartBattle();
        break;
      case 45:
        // In state 45, flagD moves from 1 to 3 only once flagG is positive.
        if ((flagD == 1) && (flagG > 0)) {
          flagD = 3;
        }
        break;
      case -10:
        player.update();
        break;
      case 100:
        // paint in state 100 sets frameCounter to 1 after drawing the saving message, so the save
        // runs on the tick after that message has been shown once.
        if (frameCounter == 1) {
          resetScene();
          frameCounter = 0;
          exitBattleScene();
        }
        break;
      case -15:
        if (phase == 6) {
          endBattleTurn();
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
    refreshLayout();
    switch (this.state) {

      case -30:
        if (frameCounter == 0) {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          canvas.drawLoading();
          drawShadowText(1, "载入中...", 235, 316, 40);
        } else {
          paintFrame();
          drawGauge();
        }
        break;
      case -12:
        drawRegionMap();
        break;
      case -70:
        // While flag is 1, after more than 7 frames in this state the active unit is switched to a
        // plain attack and performAttack runs without input.
        if (flag == 1 && tickCounter > 7) {
          activeUnit2.actionType = 0;
          performAttack();
        }

        switch (this.phase) {
          case 0:
            paintFrame();
            drawCursor();
            updateFusionAnimation();
            drawStatus();
            break;
          case 2:
            paintFrame();
            drawStatus();
            drawPartyPanel();
            break;
          case 1:
            paintFrame();
            drawStatus();
            drawSpellMenu();
            break;
        }
        break;
      case -15:
        updateBattleState();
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
        player.paint(g);
        drawHud();
        frameCounter++;
        break;
      case 18:
        drawShop();
        break;

      case 19: // 卖出物品
        prepareList();
        drawTitle("卖出物品");
        break;
      case 100:
        frameCounter = 1;
        drawMultilineText("存储中,请稍候", 8, -140);
        break;
      case 25: // 我的背包
        prepareList();
        drawTitle("我的背包");
        break;
      case 45:
        drawPetInfo();
        break;
      case 35:
        drawPetInfo();
        break;
      case 40:
        canvas.drawBackground();
        if (canvas.tipImage == null) {
          // The hint image is built once from one of these three strings picked with nextRandom,
          // and reused while canvas.tipImage stays set.
          String[] ss = new String[] {"多融合妖兽才能快速提高能力，从而避免战斗死亡。",
              "妖兽可以通过融合增强能力，主角们则需要更换装备。",
              "武器可以通过和妖兽融合来增加威力，融的越多威力越大。",};
          byte b1 = (byte) (nextRandom(ss.length));
          canvas.tipImage = GameScreen2.createTextImage(ss[b1], tipsStyle);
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
        this.player.paint(g);
        drawTargetMarkers();
        break;
      case 103:
        drawMonsterList();
        if (countdown == 1) {
          drawMultilineText("确定喂食此妖兽吗，喂食后此妖消失。", 8, -20);
        }
        break;
      case 101:
        drawItemList();
        break;
      case 102:
        drawFusionScreen();
        break;

      case 104:
        // As in -70, flag 1 makes the cursor move on by itself after more than 6 frames.
        if (flag == 1 && tickCounter > 6) {
          selectNextUnit(1);
        }
        paintFrame();
        drawTargetCursor();
        drawDetail();
        drawStatus();
        drawTraps();
        break;
      case 106:
        paintFrame();
        // Waits more than 4 frames, then enters 110, whose entry settles money.
        if (tickCounter > 4) {
          changeState(110);
        }
        break;
      case 110:
        paintFrame();
        // Waits for more than 4 frames and no running effects, then checks every slot; a unit not
        // already at -1 or 12 whose attrs[10] is 0 or less is set to 12, so its death is handled
        // once.
        if (tickCounter > 4 && effectCount == 0) {
          // 处理生命耗尽的对象
          Hero targetCommand = null;
          for (int i = 0; i < this.attackTable.length; i++) {
            targetCommand = unitAt(i);
            if (targetCommand.status != -1 && targetCommand.status != 12 && targetCommand.attrs[10] <= 0) {
              targetCommand.status = 12;
              if (targetCommand.findBuff(5) != null) {
                // A dying target with buff 5 hurts an attacker whose attrs[23] differs: 8 percent
                // of attrs[11] when isFusable, else all of it; attrs[11] 250 gives 250*8/100 = 20,
                // applied as -20.
                if (activeUnit2.attrs[23] != targetCommand.attrs[23]) {
                  int takeHit;
                  if (isFusable(activeUnit2)) {
                    takeHit = -activeUnit2.attrs[11] * 8 / 100;
                  } else {
                    takeHit = -activeUnit2.attrs[11];
                  }
                  activeUnit2.changeHp(takeHit);
                  showDamage(activeUnit2, takeHit, 4);
                }
              }

              // Buff 4 is looked up before resetBuffs clears it, so skill effect 4 can still be
              // applied afterwards.
              boolean hasPenguin = targetCommand.findBuff(4) != null ? true : false;
              targetCommand.resetBuffs();

              if (hasPenguin) {
                applySkillEffect(4, targetCommand, 1, 0, 0);
              }
            }
          }

          if (hasSpecialUnit()) {
            changeState(106);
          } else {
            checkBattleEnd();
          }
        }
        break;
      case 111:
        paintFrame();
        // A plain attacker returns to its place once its action check passes; the state only moves
        // on when effect sprite 0 finishes, after executeAllActions.
        if (activeUnit2.actionType == 0 && activeUnit2.checkAction(0)) {
          activeUnit2.restorePosition();
        }
        updateSpecialTimelines(effectSprites);
        if (effectSprites[0].isFinished(0) && activeUnit2.checkAction(0)) {
          activeUnit2.restorePosition();
          executeAllActions();
          if (hasSpecialUnit()) {
            changeState(106);
          } else
            changeState(110);
        }
        break;
      case 114:
        drawRefineMenu();
        break;
      case 107:
        paintFrame();
        if (confirmFlag == 1)
          applyStatusBuffs(activeUnit2);
        // With attackCount above 0 this waits more than 6 frames, otherwise it goes on at once.
        if (attackCount > 0 && tickCounter > 6 || attackCount <= 0) {
          if (hasSpecialUnit()) {
            changeState(106);
          } else {
            // A capture (skill 40) aimed at a target already at status 12 stops here with a
            // failure message and goes to 106 instead of 108.
            if (activeUnit2.actionType == 1 && activeUnit2.getCurrentSkill() == 40
                && getUnit(activeUnit2.tier, activeUnit2.targetSlot).status == 12) {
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
        paintFrame();
        // A plain attack moves the attacker toward the first queued target frame by frame; when
        // its action state reads 0 the action is cleared and effects start.
        if (activeUnit2.actionType == 0) {
          activeUnit2.blendWith(activeQueue[0], tickCounter);
          if (activeUnit2.getActionState()[0] == 0) {
            activeUnit2.clearAction();
            changeState(111);
          }
        } else if (activeUnit2.checkAction(0)) {
          changeState(111);
          // Other actions wait for the animation, then announce the spell name or the item used.
          if (activeUnit2.actionType == 1) {
            showTextMessage(getSpellName(activeUnit2.getCurrentSkill()), 1);
          } else if (activeUnit2.actionType == 2) {
            showTextMessage(new StringBuffer().append("使用 ").append(itemName(activeUnit2.itemId)).toString(), 1);
          }
        }
        break;
      case 112:
        paintFrame();
        // Holds for more than 10 frames before damage handling in 110.
        if (tickCounter > 10) {
          changeState(110);
        }
        break;
      case 115:
        drawFusion();
        break;

    }
    // The overlay, message box, status bar and return hint are drawn on top of every state's
    // content.
    drawOverlay();
    if (messageFlag != 0) {
      drawMessage();
    }
    if (msgType > 0) {
      drawStatusBar(0, 140);
    }

    if (flag == 1) {
      // Panel six characters wide centred on x 120, behind the return hint.
      drawPanel(false, 120 - charWidth * 3, 290, charWidth * 6, 6 * 4 + 2);
      g.setColor(0xFFFFC5);
      drawText(g, "按0键返回", 120, 290 + 20, 1 | 1 << 6);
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
        if (getAttackType(this.activeUnit2) < 0) {
          this.side = -1;
        } else {
          this.side = 1;
        }
    }
  }

  /**
   * A loss is clamped at 0 but reports the full amount: counter 30 with rage -50 ends at 0 with a
   * loss of 50 shown.
   */
  private void settleGold() {
    if (this.rage > 0) {
      this.counter += this.rage;
      showTextMessage(new StringBuffer().append("获得金钱").append(this.rage).toString(), 1);
    } else if (rage < 0) {
      counter += rage;
      if (counter <= 0) {
        counter = 0;
      }
      showTextMessage(new StringBuffer().append("失去金钱").append(-rage).toString(), 1);
    }

    this.rage = 0;
  }

  /**
   * The top panel shows activeUnit when elementType is not -1; the bottom shows
   * catalogs[eventCount], but in phase 8 the method returns before that panel and before the
   * footer.
   */
  private void drawUnitPanels(boolean leftPanel, boolean rightPanel) {
    drawSprite(97, 0, 120, 160, 45);

    if (elementType != -1) {
      Hero unit = this.activeUnit;
      drawUnitSprite(unit.spriteId, 12, 56, 1);
      drawSprite(97, 0, 120, 160, 59);
      drawUnitLayout(unit, 61, 56, leftPanel);
    }

    if (eventCount != -1) {
      if (this.phase == 8)
        return;

      Hero lk = catalogs[eventCount];
      drawUnitSprite(lk.spriteId, 12, 148, 1);
      drawSprite(97, 0, 120, 252, 59);
      drawUnitLayout(lk, 61, 148, rightPanel);
    }

    drawFooter();
  }

  /**
   * Only timelines in phase 1 run; the frame's first value picks 0 for hit reactions, 1 for damage
   * or capture, 2 for a value update, and only timeline 0 affects units while the others just
   * advance.
   */
  private void updateSpecialTimelines(SpecialTimeline[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].phase == 1) {
        short[] timelineData = array[i].currentFrame();
        int targetCommand = 0;
        switch (timelineData[0]) {
          case 0:
            array[i].advance();
            if (i == 0) {
              for (int j = 0; j < this.activeQueue.length; j++) {
                // Queue members with action type 3 play section 5 and those with status 9 play
                // section 4, except under capture, where the target is just nudged by 2 right and
                // 2 up.
                if (this.activeQueue[j].actionType == 3) {
                  this.activeQueue[j].startSection(5);
                } else {
                  switch (this.activeQueue[j].status) {
                    case 9:
                      if (activeUnit2.actionType == 1 && activeUnit2.getCurrentSkill() == 40) {// 捕获
                        this.activeQueue[j].posX += 2;
                        this.activeQueue[j].posY -= 2;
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
                switch (this.activeQueue[j].status) {
                  case 9:
                    if (activeUnit2.actionType == 1 && activeUnit2.getCurrentSkill() == 40) {
                      // 捕获成功率随剩余生命降低而提高
                      int chance = 100 - this.activeQueue[j].attrs[17];
                      chance -= (this.activeQueue[j].attrs[10] * 100 / this.activeQueue[j].attrs[11] / 2);
                      if (checkHotspot(activeUnit2, 25)) {
                        chance += 50;
                      }
                      // addCloneMonster is only tried after the chance roll succeeds; a captured
                      // target gets status -1, which the death scan in 110 skips.
                      if (canCastSpell(chance) && addCloneMonster(this.activeQueue[j]) == 1) {
                        this.activeQueue[j].status = -1;
                      } else {
                        if (backKey >= this.maxPets) {
                          showTextMessage("炼妖壶已满，不能再增加妖兽", 0);
                        } else {
                          showTextMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                        }

                        playSound(500);
                        this.activeQueue[j].restorePosition();
                      }
                    } else {
                      switch (this.activeUnit2.actionType) {
                        case 0:// 攻击
                          targetCommand = takeHit(this.activeUnit2, this.activeQueue[j], 4, timelineData[1]);
                          // Damage is collected as negative pendingDamage and applied later by the
                          // action step.
                          this.activeQueue[j].pendingDamage -= targetCommand;
                          break;
                        case 1:// 法术
                          targetCommand = attackDamage(this.activeUnit2, this.activeQueue[j], 4, timelineData[1]);
                          this.activeQueue[j].pendingDamage -= targetCommand;
                          break;
                      }
                    }
                    break;
                  case 7:
                    switch (this.activeUnit2.actionType) {
                      case 0:// 攻击
                        // Status 7 halves damage with integer division, so 15 becomes 7.
                        targetCommand = takeHit(this.activeUnit2, this.activeQueue[j], 4, timelineData[1]);
                        targetCommand /= 2;
                        this.activeQueue[j].pendingDamage -= targetCommand;
                        break;
                      case 1:// 法术
                        targetCommand = attackDamage(this.activeUnit2, this.activeQueue[j], 4, timelineData[1]);
                        targetCommand /= 2;
                        this.activeQueue[j].pendingDamage -= targetCommand;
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
              applyTimelineValue(timelineData[1], levels[timelineData[1] - 1]);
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
  private void changeState(int i) {
    switch (i) {
      case -15:
        this.phase = 0;
        soundFlag = 0;
        flag = 0;
        releaseBattleResources();
        break;
      case 110:
        settleGold();
        break;
      case 111:
        // Arms every idle effect sprite; updateSpecialTimelines only runs sprites in phase 1.
        for (int i1 = 0; i1 < this.effectSprites.length; i1++) {
          if (this.effectSprites[i1].phase == 0) {
            this.effectSprites[i1].phase = 1;
          }
        }
        break;
      case 108:
        // A unit with status 7 skips the action straight to 110, and the early return keeps 108
        // from being stored over it.
        if (this.activeUnit2.status == 7) {
          changeState(110);
          return;
        }
        break;
    }
    this.state = (byte) i;
    this.tickCounter = 0;
  }

  public final void playSound(int i) {
    GameScreen2.playSound(i);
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
    unloadAll();
    this.player.tileLayers = null;
    this.player.mapTiles = (short[][]) null;
    this.player.moduleImages = null;

    resetTeam();
    initSlots();
    this.canvas.loadProgress = 1;
    lastSelection = -1;
    sortInventory();
    resetSelection();
    expMode = 0;
    endCounter = 0;
    lastAddedPet = -1;
    fuseMode = 0;

    loadSprites();
    phase = 0;
    resetTimer();
    this.enemies = new Hero[4];
    this.effectSprites = new SpecialTimeline[4];
    this.cursor2 = new Timeline();
    cursor2.init(82, 0, 0, 0, 0);
    bossMonster = new SpecialTimeline();
    bossMonster.init(84, 0, 0, 0, 0);

    this.animations = new Timeline[2];
    for (byte b1 = 0; b1 < this.animations.length; b1++) {
      this.animations[b1] = new Timeline();
    }
    // Only allies flagged inBattle are placed, at the mapRegions entry for their index, with slot,
    // progress and buffs reset.
    for (byte b1 = 0; b1 < this.allies.length; b1++) {
      if (this.allies[b1] != null && this.allies[b1].inBattle == 1) {
        this.allies[b1].setPosition(mapRegions[b1][0], mapRegions[b1][1]);
        this.allies[b1].slot = b1;
        this.allies[b1].resetProgress();
        this.allies[b1].resetBuffs();
      }
    }

    this.enemies = new Hero[4];
    this.effectSprites = new SpecialTimeline[4];

    // Fixed rows pack two values in the third field: 9 gives 9%4 = 1 and 9/4 = 2.
    if (this.spriteTable[0].length == 3) { // 判断固定怪物还是随机怪物
      int length = this.spriteTable.length; // 怪物数目
      for (byte b1 = 0; b1 < this.enemies.length; b1++) {
        this.enemies[b1] = new Hero();
        if (b1 < length) {
          this.enemies[b1].status = 0;
          this.enemies[b1].initialize(this.spriteTable[b1][0],
                                      this.spriteTable[b1][1],
                                      this.spriteTable[b1][2] % 4,
                                      this.spriteTable[b1][2] / 4,
                                      -1);
          // Enemy positions come from the formation for the enemy count, so frameData needs an
          // entry for each count up to 4; slots beyond the count still get a blank Hero.
          this.enemies[b1].setPosition(this.frameData[length][b1][0], this.frameData[length][b1][1]);
          enemies[b1].slot = b1;
        }
      }
    } else {// 随机怪物
      int length = this.spriteTable.length;
      for (byte b1 = 0; b1 < this.enemies.length; b1++) {
        this.enemies[b1] = new Hero();
        if (b1 < length) {
          this.enemies[b1].status = 0;
          this.enemies[b1].initRandom(this.spriteTable[b1][0], this.spriteTable[b1][1], -1);
          this.enemies[b1].setPosition(frameData[length][b1][0], frameData[length][b1][1]);
          enemies[b1].slot = b1;
        }
      }
    }

    // Each of the four effect slots gets a fresh timeline before the battle screen is set.
    for (byte b1 = 0; b1 < this.effectSprites.length; b1++) {
      this.effectSprites[b1] = new SpecialTimeline();
    }
    this.canvas.setScreen(8);
  }
}
