/*
 * Drives the game from a canvas thread, one frame at a time. Each frame of run first carries out
 * any load queued in request. While a game is running it then feeds the pending key to the engine
 * and ticks it; otherwise it handles menu, help and sound keys itself. It then repaints
 * synchronously and sleeps out the rest of frameMs. Key events arrive on another thread and only
 * set the static lastKey, pressedFlag and heldFlag, which the loop reads and clears, so keys are
 * acted on from the game thread. paint switches on screen, and the help and settings screens
 * remember returnScreen so the back key leads to where they were opened.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: runs the engine on its own thread, one key, one tick and one paint a frame,
 * and shows the main menu, the loading screen, help, about and the sound setting itself.
 */
public final class GameScreen2 extends FullCanvas implements Runnable {
  /**
   * Shared by paint and wrapText, so lines are measured with the same font they are drawn in.
   */
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static boolean pressedFlag; // 有按键等待处理
  public static boolean heldFlag; // 按键仍被按住
  /**
   * Holds the code after keyPressed has mapped it: -1 up, -2 down, -3 left, -4 right, -5 fire;
   * other keys keep their own code.
   */
  public static int lastKey;
  /**
   * Static so the static vibrate can reach it; it stays null until a canvas has been constructed,
   * which vibrate checks.
   */
  private static Display display;
  /**
   * Target frame length: a frame that takes 25 ms sleeps 35 more, while one that takes 70 ms does
   * not sleep at all.
   */
  public static int frameMs = 60;

  // 画面: 主菜单、游戏中、帮助(关于)、声音设置
  private static final byte MENU = 0, GAME = 1, HELP = 2, SETTINGS = 3;
  /**
   * Chooses both how run treats keys and what paint draws.
   */
  private byte screen = MENU;
  /**
   * Screen the help and settings pages go back to on the back key.
   */
  private byte returnScreen = MENU;
  /**
   * Work the loop does on its next frame, so that loads run on the game thread: 1 back to the
   * main menu, 2 continue from the save, 3 new game.
   */
  private byte request = 0;

  public Sword midlet;
  public GameEngine engine;
  public AudioPlayer audio;
  public boolean soundEnabled = true;
  /**
   * Volatile because release clears it from another thread; run compares it with itself every
   * frame, so the loop ends after its current frame.
   */
  private volatile Thread thread;

  public short loadProgress;
  public int loadStage;
  /**
   * Counted down once per game frame; while it is above zero, keys are thrown away but the engine
   * still ticks.
   */
  public int loadingDelay;
  public String[] textLines;
  public Image tipImage;
  public byte subMode;

  /**
   * Only keeps the MIDlet and its Display; the engine is made later in init, and paint draws
   * nothing until then.
   */
  public GameScreen2(Sword midlet) {
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
  }

  /**
   * The engine and its main menu are built before the thread starts, so the first frame already
   * finds menuItems to work on.
   */
  public final void init() {
    this.audio = new AudioPlayer();
    this.soundEnabled = TitleScreen.musicOn;
    this.engine = new GameEngine(this);
    this.engine.initMainMenu();
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void release() {
    // Clearing the field ends the run loop after its current frame, instead of stopping the thread
    // at once.
    this.thread = null;
    this.audio.stopPlayback();
    this.engine.accessRecordStore(0, null, 4);
  }

  /**
   * One pass of the loop is one frame; key handling, ticking and painting all happen on this
   * thread, in that order.
   */
  public final void run() {
    Thread current = Thread.currentThread();
    while (this.thread == current) {
      long start = System.currentTimeMillis();
      try {
        runRequest();
        if (this.screen == GAME) {
          // Presses that arrive while a load finishes are dropped here rather than replayed on the
          // new map.
          if (this.loadingDelay > 0) {
            this.loadingDelay--;
            clearKeys();
          } else if (pressedFlag) {
            // A held key stays pressed, so the map keeps walking until it is let go.
            if (!heldFlag) {
              pressedFlag = false;
            }
            this.engine.onKeyPressed(lastKey);
          }
          this.engine.tick();
        } else if (pressedFlag) {
          // Outside the game each press is handled once; holding a key does not repeat it.
          pressedFlag = false;
          menuKey(lastKey);
        }
        repaintScreen();
      } catch (Exception e) {
        // Catching per frame keeps one failing frame from ending the loop.
        e.printStackTrace();
      }
      long elapsed = System.currentTimeMillis() - start;
      if (elapsed < frameMs) {
        pause((int) (frameMs - elapsed));
      }
    }
  }

  private void runRequest() {
    // The request is cleared before the work starts, so a new request set while a load is running
    // survives for the next frame.
    byte r = this.request;
    this.request = 0;
    // Request 1 only rebuilds the engine's main menu; the screen value is not changed here.
    if (r == 1) {
      this.engine.initMainMenu();
    } else if (r == 2 || r == 3) {
      // The screen switches to GAME before the load, so paint and keys follow the game from this
      // frame on.
      this.screen = GAME;
      if (r == 3) {
        this.engine.startGame();
      } else {
        this.engine.loadGame();
      }
      // Resetting loadStage and keys after the load means keys pressed during it are not acted on.
      this.loadStage = 0;
      clearKeys();
    }
  }

  // 主菜单、帮助与设置的按键
  private void menuKey(int key) {
    // The fire key, the left soft key and 5 all count as confirm.
    boolean confirm = key == -5 || key == -6 || key == KEY_NUM5;
    if (this.screen == MENU) {
      int count = this.engine.menuItems.length;
      if (key == -1) {
        // Adding count before subtracting keeps the value from going negative: with 7 items, up
        // from 0 gives (0 + 7 - 1) % 7 = 6, and down from 6 wraps to 0.
        this.engine.menuState = (byte) ((this.engine.menuState + count - 1) % count);
      } else if (key == -2) {
        this.engine.menuState = (byte) ((this.engine.menuState + 1) % count);
      } else if (confirm) {
        // New game and continue only queue a request; the load starts at the beginning of the next
        // frame.
        switch (this.engine.menuState) {
          case 0: // 新游戏
            this.request = 3;
            break;
          case 1: // 继续游戏
            this.request = 2;
            break;
          case 2: // 声音设置
            showSettings(false);
            break;
          case 3: // 帮助
            openHelp();
            break;
          case 4: // 关于
            this.engine.showAbout();
            showText();
            break;
          case 5: // 更多游戏
            this.midlet.wap();
            break;
          case 6: // 退出
            this.midlet.destroyApp(true);
            break;
        }
      }
    } else if (this.screen == HELP) {
      // Scrolling stays within 0 to popupRuns.length - 1.
      if (key == -1 && this.engine.scrollLine > 0) {
        this.engine.scrollLine--;
      } else if (key == -2 && this.engine.scrollLine < this.engine.popupRuns.length - 1) {
        this.engine.scrollLine++;
      } else if (key == -7 || confirm) {
        // The popup is cleared before returning, so the next help or about text starts fresh.
        this.engine.clearPopup();
        this.screen = this.returnScreen;
      }
    } else if (this.screen == SETTINGS) {
      // Confirm, left and right all toggle; engine.soundFlag mirrors the setting as 1 or 0.
      if (confirm || key == -3 || key == -4) {
        this.soundEnabled = !this.soundEnabled;
        this.engine.soundFlag = this.soundEnabled ? (byte) 1 : (byte) 0;
        if (this.soundEnabled) {
          // Turning sound back on plays requestedTrack, the track playTrack remembered while sound
          // was off.
          playTrack(this.audio.requestedTrack);
        } else {
          this.audio.stopPlayback();
        }
      } else if (key == -7) {
        this.screen = this.returnScreen;
      }
    }
  }

  /**
   * Keypad 2, 8, 4 and 6 and the game actions are folded into -1 to -5, so the rest of the code
   * tests only those codes.
   */
  public final void keyPressed(int keyCode) {
    // 2、4、6、8 键与方向键相同
    switch (keyCode) {
      case KEY_NUM2:
        keyCode = -1;
        break;
      case KEY_NUM8:
        keyCode = -2;
        break;
      case KEY_NUM4:
        keyCode = -3;
        break;
      case KEY_NUM6:
        keyCode = -4;
        break;
      default:
        // Codes -1 to -4 are already directions and pass through unchanged.
        if (keyCode < 0 && keyCode > -5) {
          break;
        }
        switch (getGameAction(keyCode)) {
          case UP:
            keyCode = -1;
            break;
          case DOWN:
            keyCode = -2;
            break;
          case LEFT:
            keyCode = -3;
            break;
          case RIGHT:
            keyCode = -4;
            break;
          case FIRE:
            keyCode = -5;
            break;
        }
    }
    // Only the latest key is kept, so of two presses within one frame only the second is handled.
    lastKey = keyCode;
    pressedFlag = true;
    heldFlag = true;
  }

  /**
   * Any release clears heldFlag, which ends the held-key repeat in run.
   */
  public final void keyReleased(int keyCode) {
    heldFlag = false;
  }

  public final void paint(Graphics g) {
    if (this.engine == null) {
      return; // 画布已显示，引擎尚未建立
    }
    g.setFont(font);
    // Stored statically so helpers such as fillScreen and drawLoading draw with this Graphics;
    // they are only valid during paint.
    GameView.graphics = g;
    if (this.screen == GAME) {
      // Stage 21 shows the loading screen with loadProgress counted out of 100.
      if (this.loadStage == 21) {
        drawBackground();
        drawLoading();
        this.engine.drawLoadingBar(this.loadProgress, 100);
      } else {
        this.engine.paint(g);
      }
    } else if (this.screen == MENU) {
      drawBackground();
      String[] items = this.engine.menuItems;
      for (int i = 0; i < items.length; i++) {
        // Items are 28 px apart from y 90, so item 3 sits at 174; the highlight box runs from x 60
        // to 180 around the centre at 120.
        int y = 90 + i * 28;
        if (i == this.engine.menuState) {
          g.setColor(16777157);
          g.drawRect(60, y - 2, 120, 24);
        } else {
          g.setColor(12632256);
        }
        g.drawString(items[i], 120, y, Graphics.TOP | Graphics.HCENTER);
      }
    } else if (this.screen == HELP) {
      drawBackground();
      this.engine.drawPopupRun(this.engine.textMargin, 20, 13);
    } else {
      drawBackground();
      g.setColor(16777215);
      g.drawString("声音设置", 120, 100, Graphics.TOP | Graphics.HCENTER);
      g.drawString(this.soundEnabled ? "声音: 开" : "声音: 关", 120, 150, Graphics.TOP | Graphics.HCENTER);
      g.drawString("按确定键切换，按右软键返回", 120, 290, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void repaintScreen() {
    // serviceRepaints waits for paint to finish, so drawing counts toward the frame time and never
    // overlaps the next tick.
    repaint();
    serviceRepaints();
  }

  // 主菜单与对话框后面的背景
  public final void drawBackground() {
    fillScreen(3352094);
  }

  /**
   * Draws the tip of the load under way: the hint image when one is set, else the wrapped lines.
   */
  public final void drawLoading() {
    Graphics g = GameView.graphics;
    if (this.tipImage != null) {
      g.drawImage(this.tipImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    } else if (this.textLines != null) {
      g.setColor(16777215);
      for (int i = 0; i < this.textLines.length; i++) {
        g.drawString(this.textLines[i], 16, 120 + i * 20, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // 返回主菜单
  public final void backToMenu() {
    // Only queued; the menu is rebuilt on the game thread at the start of the next frame.
    this.request = 1;
  }

  // 2: 读取存档继续游戏
  public final void setMode(int mode) {
    // Any other mode is ignored.
    if (mode == 2) {
      this.request = 2;
    }
  }

  public final void resetScreen() {
    // Drops the hint image and pending keys along with the switch to the menu.
    this.screen = MENU;
    this.tipImage = null;
    clearKeys();
  }

  public final void showSettings(boolean fromGame) {
    this.returnScreen = fromGame ? GAME : MENU;
    this.screen = SETTINGS;
  }

  public final void openHelp() {
    this.engine.showHelp();
    showText();
  }

  // 显示引擎排好的帮助或关于文字，返回键回到打开它的画面
  private void showText() {
    // The screen it was opened from becomes the one the back key returns to.
    this.returnScreen = this.screen;
    this.engine.scrollLine = 0;
    this.screen = HELP;
  }

  // 播放音乐: 0 主菜单, 1-7 地图, 8 战斗
  public final void playTrack(int track) {
    // With sound off, only the track number is kept, so switching sound on in settings can start
    // it.
    if (this.soundEnabled) {
      this.audio.playTrack(track);
      this.audio.handleEnd(true);
    } else {
      this.audio.requestedTrack = (byte) track;
    }
  }

  public final void clearKeys() {
    pressedFlag = false;
    heldFlag = false;
  }

  public final void clearCache() {
    this.textLines = null;
    System.gc();
  }

  // Resources hold a 2-byte length followed by the PNG, like the title screen's.
  public final Image loadImage(String path) {
    try {
      // Any failure, such as a missing resource or a short read, returns null instead of throwing.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      byte[] data = new byte[stream.readShort()];
      stream.readFully(data);
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  public static void fillScreen(int color) {
    Graphics g = GameView.graphics;
    // The clip is reset to the whole 240 x 320 screen first, so an earlier clip cannot limit the
    // fill; the full clip stays set afterwards.
    g.setClip(0, 0, 240, 320);
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  // 按字宽折行，中文没有空格
  public static String[] wrapText(String text, int width) {
    // Each line holds at least one character, so text.length() + 1 slots are always enough.
    String[] lines = new String[text.length() + 1];
    int count = 0;
    int start = 0;
    int lineWidth = 0;
    for (int i = 0; i < text.length(); i++) {
      int w = font.charWidth(text.charAt(i));
      // A break happens before a character that would overflow, but never on an empty line, so a
      // character wider than width gets a line of its own. With width 30 and 12 px characters: 12,
      // 24, then 36 > 30 breaks at the third character.
      if (lineWidth + w > width && i > start) {
        lines[count++] = text.substring(start, i);
        start = i;
        lineWidth = 0;
      }
      lineWidth += w;
    }
    // The remaining text is always added, so empty text gives one empty line.
    lines[count++] = text.substring(start);
    String[] result = new String[count];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  public static Image createTextImage(String text, int width) {
    String[] lines = wrapText(text, width);
    // Each line takes 20 px, drawn white on a black background of the same height.
    Image image = Image.createImage(width, lines.length * 20);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, width, lines.length * 20);
    g.setFont(font);
    g.setColor(16777215);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 0, i * 20, Graphics.TOP | Graphics.LEFT);
    }
    return image;
  }

  public static void pause(int ms) {
    try {
      // An interrupt is ignored, which can cut the pause short.
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  // 振动提示
  public static void vibrate(int ms) {
    if (display != null) {
      display.vibrate(ms);
    }
  }
}
