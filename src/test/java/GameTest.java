/*
 * Runs the game under MicroEmulator's headless host in the test JVM and drives it through
 * GameScreen2's key handlers from the test thread. Checks poll engine and world fields with
 * waitFor until the game thread reaches the expected state. startPhone starts the phone once, and
 * the tests run in name order, sharing one midlet, canvas and engine; each begins with newGame,
 * which first goes back to the main menu if a world is loaded. Helpers build on press: walkTo
 * steps tile by tile, menu works the in-game menu grid, fightAuto leaves battles on auto and
 * settle clicks through the results. Many tests set engine fields such as stats, enemyTable and
 * pets directly to set up a case before driving it by keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator's headless host, in this JVM: keys go to the game canvas as
 * the phone sends them, and the checks read the engine and the world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  static Sword midlet;
  static GameScreen2 canvas;
  static GameEngine engine;

  /**
   * Checked on the test thread while the game thread changes the fields it reads.
   */
  interface Cond {
    boolean ok();
  }

  /**
   * Polls every 20 ms; on timeout the message adds the engine and player states to show where the
   * game stopped.
   */
  static void waitFor(String what, int ms, Cond c) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + (engine == null ? "" : " (engine state " + engine.state
            + ", player " + (engine.world == null ? "none" : "state " + engine.world.state) + ")"));
      }
      Thread.sleep(20);
    }
  }

  static void press(int key) throws Exception {
    // The key is held for 90 ms, longer than one 60 ms frame, so the loop sees it; the 160 ms
    // after the release lets the frame that handles it finish.
    canvas.keyPressed(key);
    Thread.sleep(90);
    canvas.keyReleased(key);
    Thread.sleep(160);
  }

  /**
   * While a key is held on the map, the loop repeats it every frame, so 1200 ms is about twenty
   * frames of walking.
   */
  static void hold(int key, int ms) throws Exception {
    canvas.keyPressed(key);
    Thread.sleep(ms);
    canvas.keyReleased(key);
    Thread.sleep(200);
  }

  @BeforeClass
  public static void startPhone() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // Loading Sword with the system class loader makes the emulator's MIDlet the same class as the
    // test's, so the casts below work.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Sword"});
    waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Sword);
    midlet = (Sword) MIDletBridge.getCurrentMIDlet();
    // The title screen must finish its logo before the left soft key can answer the sound
    // question.
    waitFor("the sound question", 10000, () -> !TitleScreen.showingLogo);
    ((TitleScreen) midlet.canvas).keyPressed(-6);
    // The game canvas replaces the title screen, and its engine exists only once init has run.
    waitFor("the game canvas", 20000, () -> midlet.canvas instanceof GameScreen2 && ((GameScreen2) midlet.canvas).engine != null);
    canvas = (GameScreen2) midlet.canvas;
    engine = canvas.engine;
    Thread.sleep(1000); // the main menu is up once init has returned
  }

  // 新游戏: 主菜单第一项经过载入画面进入地图
  static void newGame() throws Exception {
    // backToMenu only queues the return; the world becoming null shows that the main menu is up
    // again.
    if (engine.world != null) {
      canvas.backToMenu();
      waitFor("the main menu", 5000, () -> engine.world == null);
    }
    Thread.sleep(200);
    // Setting the cursor directly and pressing fire picks "new game", which queues request 3.
    engine.menuState = 0;
    press(-5);
    // 上一局留下的载入延时或消息先走完，地图才接受按键
    waitFor("the map", 20000, () -> engine.state == -10 && engine.world != null && engine.world.state == 0
        && canvas.loadingDelay == 0 && engine.messageTimer == 0);
  }

  static int x() {
    return engine.world.getTileX();
  }

  static int y() {
    return engine.world.getTileY();
  }

  // 一格一格走到 (tx, ty)：先横向，再纵向
  static void walkTo(int tx, int ty) throws Exception {
    // Moves across first, then down or up, at most 60 steps; the path must be free, or the
    // assertions below fail.
    for (int n = 0; n < 60 && (x() != tx || y() != ty); n++) {
      if (x() != tx) {
        press(x() < tx ? -4 : -3);
      } else {
        press(y() < ty ? -2 : -1);
      }
      // Each step must finish its animation before the next press, or the press lands mid-step.
      waitFor("the step", 2000, () -> engine.world.moveStep >= engine.world.moveFrames);
    }
    assertEquals(tx, x());
    assertEquals(ty, y());
  }

  // 面向 dir 方向的人物按确定键
  static void talk(int dir) throws Exception {
    // The direction press faces the neighbour in dir, then fire talks.
    press(dir);
    Thread.sleep(200);
    press(-5);
  }

  // 游戏菜单: 左软键打开，移到第 col 列第 row 行后确定
  static void menu(int col, int row) throws Exception {
    // Keys are thrown away while loadingDelay counts down, so the soft key would be lost.
    waitFor("the map to take keys", 5000, () -> canvas.loadingDelay == 0);
    press(-6);
    waitFor("the game menu", 3000, () -> engine.state == 99);
    // At most 6 presses along each axis, stopping once the cursor matches.
    for (int n = 0; n < 6 && engine.cursorX != col; n++) {
      press(-4);
    }
    for (int n = 0; n < 6 && engine.cursorY != row; n++) {
      press(-2);
    }
    press(-5);
  }

  // 炼妖壶里放两只妖兽
  static void twoPets() throws Exception {
    // Adds two monsters directly, then closes the messages this brings up with fire until none is
    // left.
    engine.addMonster(0, 5, 1, 0);
    engine.addMonster(1, 5, 1, 0);
    engine.pets[0].stats[25] = engine.pets[1].stats[25] = 100;
    waitFor("the pet messages", 10000, () -> {
      if (engine.messageTimer > 0) {
        try {
          press(-5);
        } catch (Exception e) {
          // Cond.ok cannot throw checked exceptions, so the failure of press is wrapped.
          throw new RuntimeException(e);
        }
      }
      return engine.messageTimer == 0;
    });
  }

  // 第二个宝箱里是金钱80份，共800
  static void goldChest() throws Exception {
    walkTo(9, 1);
    walkTo(9, 6);
    talk(-2);
    // 80 lots of 10 gold make 800.
    waitFor("the gold", 5000, () -> engine.gold == 800);
    press(-5);
  }

  // 向右边的店主买第一件商品，然后回到地图
  static void buyFirstItem() throws Exception {
    talk(-4);
    waitFor("the shop's front menu", 3000, () -> engine.world.selectedItem == 0);
    press(-5);
    waitFor("the buy screen", 3000, () -> engine.state == 18);
    press(-5);
    press(-5);
    // backToMap gives up to 4 back presses, and one more back press follows.
    backToMap(4);
    press(-7);
  }

  // 右软键一层层退回地图
  static void backToMap(int tries) throws Exception {
    // Stops as soon as the map is up, so extra tries cost nothing.
    for (int n = 0; n < tries && engine.state != -10; n++) {
      press(-7);
      Thread.sleep(300);
    }
    waitFor("the map", 5000, () -> engine.state == -10);
  }

  static int bagCount(int item) {
    int n = 0;
    // p takes only 0 and 3, so only those two bag pages are counted; entry [0] is the item and [1]
    // its count.
    for (int p = 0; p < 4; p += 3) {
      for (int i = 0; i < engine.bag[p].length; i++) {
        if (engine.bag[p][i][0] == item) {
          n += engine.bag[p][i][1];
        }
      }
    }
    return n;
  }

  // 战斗: 等指令画面，按0键自动战斗，直到结算或战败
  static void fightAuto() throws Exception {
    // -70 is the command prompt, -15 the battle won and 40 the defeat; the loop allows two
    // minutes.
    waitFor("the commands", 20000, () -> engine.state == -70 || engine.state == -15 || engine.state == 40);
    long end = System.currentTimeMillis() + 120000;
    while (engine.state != -15 && engine.state != 40) {
      if (engine.state == -70 && engine.autoBattle != 1) {
        // 48 is the 0 key; it is pressed only while auto battle is off, so it is not switched
        // back.
        press(48);
      }
      Thread.sleep(200);
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the battle did not end (state " + engine.state + ")");
      }
    }
  }

  // 走到地图上的妖怪那里，自动战斗到胜利
  static void mapMonsterBattle() throws Exception {
    // Stats 10 and 11 of every ally are set to 999 so the party wins.
    for (int i = 0; i < engine.allies.length; i++) {
      engine.allies[i].stats[11] = engine.allies[i].stats[10] = 999;
    }
    walkTo(12, 1);
    // Walks along column 12 toward row 16 until a battle starts, at most 30 presses.
    for (int n = 0; n < 30 && engine.state == -10; n++) {
      press(y() < 16 ? -2 : -1);
    }
    fightAuto();
    assertEquals(-15, engine.state);
  }

  // 结算: 按5键直到回到地图
  static void settle() throws Exception {
    for (int n = 0; n < 40 && engine.state != -10; n++) {
      // 53 is the 5 key.
      press(53);
      Thread.sleep(300);
    }
    waitFor("the map after the battle", 10000, () -> engine.state == -10 && engine.world.state == 0);
  }

  @Test
  public void a_mainMenuNewGameReachesTheMap() throws Exception {
    newGame();
    assertEquals(1, engine.world.currentMap);
    assertEquals(7, engine.world.getTileX());
    assertEquals(1, engine.world.getTileY());
    // Checks that the MIDI file named for track 1 can be found among the resources.
    assertTrue("the map's music, track 1, is found", midlet.getClass().getResourceAsStream("/data/music/" + canvas.audio.trackNames[1] + ".mid") != null);
  }

  @Test
  public void b_heldKeyKeepsWalking() throws Exception {
    newGame();
    hold(-2, 1200);
    waitFor("the step", 2000, () -> engine.world.moveStep >= engine.world.moveFrames);
    // From row 1, a 1200 ms hold must reach at least row 4.
    assertTrue("walked " + (y() - 1) + " tiles", y() >= 4);
  }

  @Test
  public void c_talkChoiceAndQuests() throws Exception {
    newGame();
    walkTo(5, 1);
    walkTo(5, 4);
    talk(-3);
    waitFor("the choice", 3000, () -> engine.cursor == 0 && engine.menuItems.length == 2);
    assertEquals("打招呼", engine.menuItems[0]);
    press(-5);
    waitFor("the villager's line", 3000, () -> engine.firstRow >= 0);
    press(-5);
    // Talking to the villager moves the main quest to 1 and sets the first side quest.
    waitFor("the quests", 3000, () -> LevelData.mainQuestProgress == 1 && LevelData.sideQuestFlags[0] == 1);
    waitFor("the quest message to go", 5000, () -> engine.messageTimer == 0);
    // 51 is the 3 key, which opens the quest log, state 101.
    press(51);
    waitFor("the quest log", 3000, () -> engine.state == 101);
    press(-7);
    waitFor("the map", 3000, () -> engine.state == -10);
  }

  @Test
  public void d_chestShopAndInn() throws Exception {
    newGame();
    walkTo(9, 1);
    walkTo(9, 4);
    buyFirstItem();
    // The first try, with 0 gold, buys nothing.
    assertEquals("no gold, nothing bought", 0, bagCount(0));
    assertEquals(0, engine.gold);
    goldChest();
    walkTo(9, 4);
    buyFirstItem();
    assertEquals(1, bagCount(0));
    // 800 minus a 50-gold item leaves 750.
    assertEquals(750, engine.gold);
    engine.allies[1].stats[10] = 1;
    walkTo(5, 6);
    walkTo(5, 9);
    talk(-3);
    waitFor("the inn's question", 3000, () -> engine.world.state == 20);
    press(-6);
    waitFor("the rest", 3000, () -> engine.allies[1].stats[10] == engine.allies[1].stats[11]);
    // The rest heals ally 1 to full and costs 500: 750 - 500 = 250.
    assertEquals(250, engine.gold);
    engine.addItem(0, 98);
    engine.addItem(0, 40);
    // 1 + 98 reaches 99, and adding 40 more stays at 99.
    assertEquals("a full stack stays at 99", 99, bagCount(0));
  }

  @Test
  public void e_saveAndContinue() throws Exception {
    newGame();
    goldChest();
    twoPets();
    // A value set here must come back from the save.
    engine.heroes[0].stats[17] = 5;
    walkTo(8, 9);
    walkTo(9, 9);
    talk(-4);
    waitFor("the save question", 3000, () -> engine.world.state == 16);
    press(-5);
    waitFor("the map after saving", 10000, () -> engine.state == -10 && engine.world.state == 0);
    canvas.backToMenu();
    waitFor("the main menu", 5000, () -> engine.world == null);
    Thread.sleep(200);
    // Menu item 1 continues from the save through request 2.
    engine.menuState = 1;
    press(-5);
    waitFor("the saved map", 20000, () -> engine.state == -10 && engine.world != null && engine.world.state == 0);
    assertEquals(9, x());
    assertEquals(9, y());
    assertEquals(800, engine.gold);
    assertEquals(2, engine.petCount);
    assertEquals(5, engine.heroes[0].stats[17]);
  }

  @Test
  public void f_warpToTheOtherMap() throws Exception {
    newGame();
    walkTo(8, 18);
    walkTo(7, 18);
    // Two steps down from (7, 18) lead onto map 0.
    press(-2);
    press(-2);
    waitFor("map 0", 10000, () -> engine.world.currentMap == 0 && engine.world.state == 0);
    assertEquals(7, x());
    assertTrue("at the top of map 0, the warp's entry", y() <= 1);
    // 提示文字的最后一行没有换行符
    assertEquals("按9键可以御剑飞行。", engine.world.tipText);
  }

  @Test
  public void g_mapMonsterBattleWonReturnsToTheMap() throws Exception {
    newGame();
    mapMonsterBattle();
    settle();
    assertEquals(1, engine.world.currentMap);
    assertTrue(engine.world.moduleImages != null && engine.world.bgLayer != null);
  }

  @Test
  public void h_defeatThenContinueThenMainMenu() throws Exception {
    newGame();
    // One strong enemy against allies at 1 point of stat 10 makes the party lose.
    engine.enemyTable = new byte[][] {{0, 60, 3}};
    for (int i = 0; i < engine.allies.length; i++) {
      engine.allies[i].stats[10] = 1;
    }
    engine.disableCapture();
    engine.enterBattle();
    fightAuto();
    assertEquals(40, engine.state);
    for (int n = 0; n < 5 && engine.state == 40; n++) {
      press(53);
    }
    // The fire key on item 1 of the defeat question reloads the save.
    waitFor("the question", 3000, () -> engine.state == 41 && engine.cursor == 1);
    press(-5);
    waitFor("the save reloaded", 20000, () -> engine.state == -10 && engine.world.state == 0);
    hold(-2, 600);
    assertTrue("walks after continuing", y() > 1);
    for (int i = 0; i < engine.allies.length; i++) {
      engine.allies[i].stats[10] = 1;
    }
    engine.enterBattle();
    fightAuto();
    for (int n = 0; n < 5 && engine.state == 40; n++) {
      press(53);
    }
    waitFor("the question", 3000, () -> engine.state == 41);
    // The back key on the same question leads to the main menu instead.
    press(-7);
    waitFor("the main menu", 5000, () -> engine.world == null);
  }

  @Test
  public void i_captureTakesTheMonsterIntoThePot() throws Exception {
    newGame();
    // The start script puts skill 40 into the hero's second slot.
    waitFor("the start script", 3000, () -> engine.heroes[0].skillSlots[0][1] == 40);
    engine.enemyTable = new byte[][] {{0, 1, 0}};
    engine.enableCapture();
    engine.enterBattle();
    waitFor("the commands", 20000, () -> engine.state == -70);
    // The enemy is left at 1 point of stat 10 so the capture does not kill it first.
    engine.enemies[0].stats[10] = 1;
    while (engine.actor.action != 1) {
      press(-4);
    }
    press(-5);
    press(-4);
    assertEquals(40, engine.actor.getCurrentSkill());
    press(-5);
    waitFor("the target", 3000, () -> engine.state == 104);
    press(-5);
    // The next actor uses command 3.
    command(3);
    press(-5);
    fightAuto();
    assertEquals(1, engine.petCount);
    assertEquals(0, engine.pets[0].groupIndex);
    settle();
  }

  @Test
  public void j_potionFromTheBagHealsAnAlly() throws Exception {
    newGame();
    walkTo(7, 6);
    talk(-2);
    // The chest at (7, 6) holds two of item 0.
    waitFor("the potions", 5000, () -> bagCount(0) == 2);
    press(-5);
    engine.allies[1].stats[10] = 1;
    press(-6);
    waitFor("the game menu", 3000, () -> engine.state == 99);
    for (int n = 0; n < 5 && engine.cursorX != 1; n++) {
      press(-4);
    }
    press(-5);
    waitFor("the bag", 3000, () -> engine.state == 25);
    for (int n = 0; n < 5 && engine.cursorX != 0; n++) {
      press(-3);
    }
    press(-5);
    press(-5);
    waitFor("the party list", 3000, () -> engine.state == 46);
    press(-5);
    waitFor("the heal", 5000, () -> engine.allies[1].stats[10] > 1);
    // One of the two was used.
    assertEquals(1, bagCount(0));
    backToMap(6);
  }

  @Test
  public void k_guardsFixedBattleRunsItsScript() throws Exception {
    newGame();
    walkTo(5, 1);
    walkTo(5, 14);
    talk(-3);
    waitFor("the guard's line", 3000, () -> engine.firstRow >= 0);
    // 人名表的最后一行没有换行符
    assertEquals("守卫", engine.world.speakerName);
    press(-5);
    waitFor("the commands", 20000, () -> engine.state == -70);
    // In this fixed battle, captureFlag is -1 and command 4 cannot be used.
    assertEquals(-1, engine.captureFlag);
    assertEquals(false, engine.canUse[4]);
    for (int i = 0; i < engine.allies.length; i++) {
      engine.allies[i].stats[11] = engine.allies[i].stats[10] = 999;
    }
    fightAuto();
    settle();
    waitFor("the quests", 3000, () -> LevelData.mainQuestProgress == 2 && LevelData.sideQuestFlags[1] == 2);
  }

  @Test
  public void l_fusionMakesANewMonster() throws Exception {
    newGame();
    twoPets();
    Hero first = engine.pets[0];
    // Column 3, row 1 of the game menu opens fusion, state 102.
    menu(3, 1);
    waitFor("the fusion screen", 3000, () -> engine.state == 102);
    press(-5);
    press(-5);
    press(-5);
    press(-2);
    press(-5);
    waitFor("the comparison", 3000, () -> engine.phase == 4);
    for (int n = 0; n < 6 && engine.petCount == 2; n++) {
      press(-5);
    }
    assertEquals(1, engine.petCount);
    // The remaining pet is a new object, not the first one.
    assertTrue(engine.pets[0] != first);
  }

  @Test
  public void m_feedingAddsLifespan() throws Exception {
    newGame();
    twoPets();
    // Feeding adds 5 to stat 24: 50 becomes 55, and the other pet is used up.
    engine.pets[0].stats[24] = 50;
    menu(3, 0);
    waitFor("the pet page", 3000, () -> engine.state == 45);
    for (int n = 0; n < 3; n++) {
      press(-2);
    }
    press(-5);
    waitFor("the feeding list", 3000, () -> engine.state == 103);
    press(-2);
    press(-5);
    press(-5);
    waitFor("the feeding", 3000, () -> engine.petCount == 1);
    assertEquals(55, engine.pets[0].stats[24]);
  }

  @Test
  public void n_refineWithTheDropsOfABattle() throws Exception {
    newGame();
    menu(3, 3);
    waitFor("the refine screen", 3000, () -> engine.state == 114);
    press(-5);
    press(-5);
    // Without materials, a message appears and nothing is made.
    waitFor("the refusal", 3000, () -> engine.messageTimer > 0);
    assertEquals("no materials, nothing made", 0, bagCount(20));
    press(-5);
    backToMap(4);
    mapMonsterBattle();
    settle();
    int material = bagCount(15);
    assertTrue("the monsters drop the materials", material > 0 && bagCount(16) > 0);
    menu(3, 3);
    waitFor("the refine screen", 3000, () -> engine.state == 114);
    press(-5);
    press(-5);
    waitFor("the product", 3000, () -> bagCount(20) == 1);
    // One item 20 costs one item 15.
    assertEquals(material - 1, bagCount(15));
  }

  @Test
  public void n_weaponFusionUsesUpAFusion() throws Exception {
    newGame();
    twoPets();
    // Entry 6 of the first weapon counts the fusions left; one fusion takes one.
    byte fusions = engine.bag[1][0][6];
    menu(3, 2);
    waitFor("the weapon fusion", 3000, () -> engine.state == 115);
    for (int n = 0; n < 6 && engine.petCount == 2; n++) {
      press(-5);
    }
    assertEquals(1, engine.petCount);
    assertEquals(fusions - 1, engine.bag[1][0][6]);
  }

  // 指令环转到第 k 个指令
  static void command(int k) throws Exception {
    waitFor("the commands", 20000, () -> engine.state == -70 && engine.phase == 0);
    // Turns the command ring right at most 8 times.
    for (int n = 0; n < 8 && engine.actor.action != k; n++) {
      press(-4);
    }
    assertEquals(k, engine.actor.action);
  }

  @Test
  public void o_skillItemAndEscapeCommands() throws Exception {
    newGame();
    waitFor("the start script", 3000, () -> engine.heroes[0].skillSlots[0][0] == 1);
    // Two potions, so using one in battle leaves one.
    engine.addItem(0, 2);
    press(-5);
    engine.enemyTable = new byte[][] {{0, 1, 0}, {0, 1, 0}};
    engine.enableCapture();
    engine.enterBattle();
    command(1);
    Hero caster = engine.actor;
    int mp = caster.stats[8];
    press(-5);
    press(-5);
    waitFor("the target", 3000, () -> engine.state == 104);
    press(-5);
    command(2);
    press(-5);
    press(-5);
    waitFor("the item's target", 3000, () -> engine.state == 104);
    // The potion is already counted off while its target is being chosen.
    assertEquals(1, bagCount(0));
    press(-5);
    waitFor("the next round", 20000, () -> engine.state == -70 && engine.phase == 0);
    assertTrue("the fire ball costs magic", caster.stats[8] < mp);
    for (int n = 0; n < 20 && engine.state != -10; n++) {
      waitFor("a command or the map", 20000, () -> engine.state == -70 && engine.phase == 0 || engine.state == -10);
      if (engine.state == -70) {
        // The caster uses command 4 and the others command 3, until the map returns.
        command(engine.actor == caster ? 4 : 3);
        press(-5);
      }
    }
    waitFor("the map after escaping", 10000, () -> engine.state == -10);
  }

  @Test
  public void p_statusPageTakesOffTheWeapon() throws Exception {
    newGame();
    Hero hero = engine.heroes[0];
    // The hero starts with weapon 0 equipped in stat 18.
    assertEquals(0, hero.stats[18]);
    short attack = hero.stats[4];
    menu(2, 0);
    waitFor("the status page", 3000, () -> engine.state == 35 && engine.selectedMember == hero);
    press(-2);
    press(-2);
    press(-5);
    press(-5);
    press(-5);
    waitFor("the weapon off", 3000, () -> hero.stats[18] == -1);
    // Taking the weapon off marks the bag entry with -1 and lowers stat 4.
    assertEquals(-1, engine.bag[1][0][2]);
    assertTrue(hero.stats[4] < attack);
    backToMap(6);
  }

  @Test
  public void q_nineFliesAndMenuReturnsToTheMainMenu() throws Exception {
    newGame();
    // 57 is the 9 key, which flies to map 5.
    press(57);
    waitFor("the flight", 5000, () -> engine.world.mapId == 5 && engine.world.state == 0);
    menu(4, 2);
    waitFor("the question", 3000, () -> engine.world.state == -16);
    press(-5);
    waitFor("the main menu", 5000, () -> engine.world == null);
  }

  static boolean buffed(Hero h) {
    // Any of the four buff slots with a count above zero counts as buffed.
    return h.primaryBuffs[0][0] > 0 || h.primaryBuffs[1][0] > 0 || h.secondaryBuffs[0][0] > 0 || h.secondaryBuffs[1][0] > 0;
  }

  @Test
  public void r_buffSkillLastsItsTurns() throws Exception {
    newGame();
    waitFor("the start script", 3000, () -> engine.heroes[1].skillSlots[0][0] == 8);
    for (int i = 0; i < engine.allies.length; i++) {
      engine.allies[i].stats[11] = engine.allies[i].stats[10] = 999;
    }
    Hero guarded = engine.heroes[0];
    Hero caster = engine.heroes[1];
    engine.enemyTable = new byte[][] {{0, 1, 0}};
    engine.disableCapture();
    engine.enterBattle();
    boolean cast = false;
    boolean seen = false;
    // At most 30 prompts; the loop stops once the buff has been seen and is gone again.
    for (int n = 0; n < 30; n++) {
      waitFor("a command", 20000, () -> engine.state == -70 && engine.phase == 0);
      seen |= buffed(guarded);
      if (seen && !buffed(guarded)) {
        break;
      }
      if (engine.actor == caster && !cast) {
        command(1);
        press(-5);
        press(-5);
        waitFor("the ally to guard", 3000, () -> engine.state == 104);
        // The targeted ally must be heroes[0], the one being watched.
        assertEquals(guarded, engine.allies[engine.actor.targetSlot]);
        press(-5);
        cast = true;
      } else {
        command(3);
        press(-5);
      }
    }
    assertTrue("the guard came up", seen);
    assertTrue("and wore off", !buffed(guarded));
  }

  @Test
  public void s_groupHealFromTheStatusPage() throws Exception {
    newGame();
    Hero hero = engine.heroes[0];
    waitFor("the start script", 3000, () -> hero.skillSlots[0][1] == 40);
    // Adds skill 19 to the hero directly and gives stats 8 and 9 enough to cast it.
    GameEngine.addSkillEntry(hero, 19, 0);
    hero.stats[8] = hero.stats[9] = 999;
    engine.allies[1].stats[10] = engine.allies[2].stats[10] = 1;
    menu(2, 0);
    waitFor("the status page", 3000, () -> engine.state == 35);
    // Moves right through the party until the hero is selected.
    for (int n = 0; n < 4 && engine.selectedMember != hero; n++) {
      press(-4);
    }
    press(-2);
    press(-5);
    for (int n = 0; n < 8 && hero.getCurrentSkill() != 19; n++) {
      press(-4);
    }
    press(-5);
    waitFor("the party list", 3000, () -> engine.state == 46);
    press(-5);
    waitFor("the heal", 5000, () -> engine.allies[1].stats[10] > 1 && engine.allies[2].stats[10] > 1);
    backToMap(6);
  }
}
