/*
 * Runs the startup sequence on its own thread: a two-second logo, a sound prompt that waits for a
 * soft key, then a 34-row animation of logo images in three lanes, after which the midlet is set
 * to game state 2 and the game is started. The static flags showingLogo, titleActive and animating
 * mark these phases in that order; run reads them to choose each loop, paint reads them to choose
 * what to draw, and keyPressed clears titleActive to leave the prompt. Images and music are
 * prepared in the constructor before the thread starts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TitleScreen extends FullCanvas implements Runnable {
  public int width;
  public int height;
  public Sword midlet;
  public Displayable returnScreen;
  public static boolean animating = true;
  public static boolean showingLogo = true;
  public static boolean titleActive = true;
  public static boolean musicOn = true;
  public Image gameLogo;
  public Image soundPrompt;
  private volatile Thread thread;
  public long lastFrameTime = 0L;
  /**
   * Serves as the delay of most timeline rows and as the least gap between frames in run; the
   * timeline copies its value when the instance is built, so a later change affects only the gap.
   */
  public static int minFrameMs = 40;
  public Image logo51Image = null;
  public Image logo52Image = null;
  public Player music;
  public Image background = null;
  public Image[] logoFrames;
  public static int frameIndex = 0;
  /**
   * X centres of the three lanes.
   */
  public int[] lanePositions = {48, 120, 190};
  public int[] stepOffsets = {16, 14, 5, 1, -3, -2, 2};
  /**
   * Offset values that code 5 compares against to choose a spin image.
   */
  public int[] spinSteps = {18, 15, -2, 0};
  // Per row: image and offset for each of the three lanes, then the delay in ms.
  public int[][] timeline = {
    {2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 500},
    {2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], minFrameMs},
    {2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], minFrameMs},
    {2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], minFrameMs, 2},
    {-1, spinSteps[0], -1, spinSteps[0], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[0], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[1], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[2], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[3], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[0], -1, spinSteps[0], minFrameMs},
    {-1, spinSteps[0], 5, spinSteps[1], 5, spinSteps[0], minFrameMs, 1},
    {-1, spinSteps[0], 5, spinSteps[2], 5, spinSteps[1], minFrameMs},
    {5, spinSteps[0], 5, spinSteps[3], 5, spinSteps[2], minFrameMs},
    {5, spinSteps[1], 5, spinSteps[0], 5, spinSteps[3], minFrameMs},
    {5, spinSteps[2], 5, spinSteps[1], 5, spinSteps[0], minFrameMs},
    {5, spinSteps[3], 5, spinSteps[2], 5, spinSteps[1], minFrameMs},
    {5, spinSteps[0], 5, spinSteps[3], 5, spinSteps[2], minFrameMs},
    {5, spinSteps[1], 5, spinSteps[0], 5, spinSteps[3], minFrameMs},
    {5, spinSteps[2], 2, stepOffsets[0], 5, spinSteps[0], minFrameMs},
    {5, spinSteps[3], 2, stepOffsets[1], 5, spinSteps[1], minFrameMs},
    {5, spinSteps[0], 2, stepOffsets[2], 5, spinSteps[2], minFrameMs},
    {5, spinSteps[1], 2, stepOffsets[3], 5, spinSteps[3], minFrameMs},
    {5, spinSteps[2], 2, stepOffsets[4], 5, spinSteps[0], minFrameMs},
    {5, spinSteps[3], 2, stepOffsets[5], 5, spinSteps[1], minFrameMs},
    {3, stepOffsets[0], 2, stepOffsets[6], 5, spinSteps[2], minFrameMs},
    {3, stepOffsets[1], 2, stepOffsets[6], 5, spinSteps[3], minFrameMs},
    {3, stepOffsets[2], 2, stepOffsets[6], 5, spinSteps[0], minFrameMs},
    {3, stepOffsets[3], 2, stepOffsets[6], 5, spinSteps[1], minFrameMs},
    {3, stepOffsets[4], 2, stepOffsets[6], 5, spinSteps[2], minFrameMs},
    {3, stepOffsets[5], 2, stepOffsets[6], 5, spinSteps[3], minFrameMs},
    {4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], minFrameMs},
    {4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], minFrameMs},
    {4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], minFrameMs},
    {4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000}
  };
  private int[] columnX = {112, 135, 155};

  public TitleScreen(Sword midlet) {
    int[] offsets = {16, 12, 2, -8, -12};
    this.midlet = midlet;
    // The size is fixed at 240 by 320; the values from getWidth and getHeight are discarded.
    this.getWidth();
    this.getHeight();
    this.width = 240;
    this.height = 320;
    this.loadImages();
    this.startMusic();
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Acts only while the prompt is up. The left soft key (-6) keeps and starts the music, the right
   * soft key (-7) closes it; either clears titleActive, which ends the polling loop in run and
   * starts the timeline. A player that failed to load throws here and is ignored.
   */
  public final void keyPressed(int keyCode) {
    if (titleActive) {
      if (keyCode == -6) {
        animating = true;
        titleActive = false;
        musicOn = true;
        try {
          this.music.start();
        } catch (Exception e) {
        }
      } else if (keyCode == -7) {
        animating = true;
        titleActive = false;
        musicOn = false;
        try {
          this.music.close();
        } catch (Exception e) {
        }
        // With the player dropped, the close in releaseImages throws on null and is caught there.
        this.music = null;
      }
    }
  }

  public final void keyReleased(int keyCode) {
  }

  /**
   * Picks the phase from the static flags in order: logo alone, logo with the sound prompt, the
   * timeline, then a plain black screen once the timeline has ended.
   */
  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, this.width, this.height);
    if (showingLogo) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      // The logo is centred on (120, 160).
      graphics.drawImage(this.gameLogo, this.width / 2, this.height / 2, Graphics.VCENTER | Graphics.HCENTER);
    } else if (titleActive) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.drawImage(this.gameLogo, this.width / 2, this.height / 2, Graphics.VCENTER | Graphics.HCENTER);
      // The prompt is pinned to the bottom-left corner.
      graphics.drawImage(this.soundPrompt, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
    } else if (animating) {
      this.drawTimeline(graphics);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    }
  }

  private synchronized void stopThread() {
    if (this.thread != null) {
      this.thread = null;
    }
  }

  /**
   * Each loop repaints and waits in serviceRepaints before sleeping, so a frame is on screen
   * during its delay. Any exception, including an interrupted sleep, drops straight to finally.
   */
  public final void run() {
    try {
      if (showingLogo) {
        this.repaint();
        this.serviceRepaints();
        Thread.sleep(2000L);
        showingLogo = false;
      }

      // Polls every 200 ms until keyPressed clears titleActive.
      while (titleActive) {
        this.repaint();
        this.serviceRepaints();
        Thread.sleep(200L);
      }

      while (animating) {
        this.repaint();
        this.serviceRepaints();
        // The row's own delay comes first; frameIndex then moves on for the next paint.
        Thread.sleep(this.timeline[frameIndex][6]);
        ++frameIndex;
        // Tops up the wait so at least 40 ms pass between the ends of successive frames; the first
        // frame skips this because lastFrameTime is still 0.
        if (this.lastFrameTime != 0L) {
          long elapsed = System.currentTimeMillis() - this.lastFrameTime;
          if (elapsed < minFrameMs) {
            Thread.sleep(minFrameMs - elapsed);
          }
        }

        this.lastFrameTime = System.currentTimeMillis();
        // After the last of the 34 rows, animating is cleared so the loop ends, the game is
        // started in state 2, and the images and player are released.
        if (frameIndex >= this.timeline.length) {
          animating = false;
          this.midlet.gameState = 2;
          this.midlet.startGame();
          this.releaseImages();
          this.stopThread();
        }
      }
    } catch (Exception e) {
    } finally {
      this.stopThread();
      // returnScreen, when set, is shown again and the images released, whether the sequence ended
      // normally or by an exception.
      if (this.returnScreen != null) {
        Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
        this.releaseImages();
      }

    }

  }

  /**
   * loadImage returns null on failure instead of throwing, so a missing file leaves just that
   * field null.
   */
  private void loadImages() {
    try {
      this.gameLogo = this.loadImage("/logo/logo/gameLogo.png");
      this.soundPrompt = this.loadImage("/logo/logo/soundAsk.png");
      this.background = this.loadImage("/logo/logo/bg.png");
      this.logoFrames = new Image[6];

      for (int index = 0; index < 6; ++index) {
        this.logoFrames[index] = this.loadImage("/logo/logo/logo" + index + ".png");
      }

      this.logo51Image = this.loadImage("/logo/logo/logo51.png");
      this.logo52Image = this.loadImage("/logo/logo/logo52.png");
    } catch (Exception e) {
      System.out.println("there is a error when init");
    }

  }

  // Resources hold a 2-byte length followed by the image data.
  private Image loadImage(String path) {
    try {
      DataInputStream stream;
      // readShort reads a signed big-endian length, so a resource over 32767 bytes gives a
      // negative size, which throws and returns null like a missing resource.
      byte[] data = new byte[(stream = new DataInputStream(this.getClass().getResourceAsStream(path))).readShort()];
      stream.readFully(data);
      stream.close();
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The player is realized but not started; playback begins only on the left soft key. Volume is
   * set to 60 on the 0 to 100 scale when the control exists, and a failure leaves music null or
   * not realized.
   */
  private void startMusic() {
    try {
      this.music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/logo/logo/sound1.mp3"), "audio/mpeg");
      this.music.realize();
      VolumeControl control;
      if ((control = (VolumeControl) this.music.getControl("VolumeControl")) != null) {
        control.setLevel(60);
      }
    } catch (Exception e) {
    }

  }

  /**
   * Drops the image references so they can be collected and closes the player; a null player
   * throws NullPointerException, which is ignored.
   */
  private void releaseImages() {
    this.gameLogo = null;
    this.soundPrompt = null;
    this.background = null;
    this.logoFrames = null;
    this.logo51Image = null;
    this.logo52Image = null;
    try {
      this.music.close();
    } catch (Exception e) {
    }
    this.music = null;
  }

  /**
   * Clears to white, centres the background on (120, 160), then draws each lane of the current
   * row.
   */
  private void drawTimeline(Graphics graphics) {
    graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    graphics.drawImage(this.background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

    for (int lane = 0; lane < 3; ++lane) {
      // Column lane*2 is the image code, and -1 leaves the lane empty. Column lane*2+1 is a y
      // offset, or a spinSteps selector for code 5.
      if (this.timeline[frameIndex][lane * 2] != -1) {
        int x = this.lanePositions[lane];
        // Codes 3 and 4 ignore their lane and use the left (48) or right (190) x.
        if (this.timeline[frameIndex][lane * 2] == 3) {
          x = this.lanePositions[0];
        } else if (this.timeline[frameIndex][lane * 2] == 4) {
          x = this.lanePositions[2];
        }

        if (this.timeline[frameIndex][lane * 2] == 5) {
          // Lanes 1 and 2 shift one pixel left for the logo51 and logo52 images.
          int[] nudges = {0, -1, -1};
          // The offset is matched by value: 18 draws logo51 from top y 109, 15 draws logoFrames[5]
          // centred at y 156, -2 draws logo52 from top y 108, and 0 matches nothing, so the lane
          // stays blank that frame.
          if (this.timeline[frameIndex][lane * 2 + 1] == this.spinSteps[0]) {
            graphics.drawImage(this.logo51Image, x + nudges[lane], 109, Graphics.TOP | Graphics.HCENTER);
          } else if (this.timeline[frameIndex][lane * 2 + 1] == this.spinSteps[1]) {
            graphics.drawImage(this.logoFrames[this.timeline[frameIndex][lane * 2]], x, 156, Graphics.VCENTER | Graphics.HCENTER);
          } else if (this.timeline[frameIndex][lane * 2 + 1] == this.spinSteps[2]) {
            graphics.drawImage(this.logo52Image, x + nudges[lane], 108, Graphics.TOP | Graphics.HCENTER);
          }
        } else {
          // Codes 0 and 1 sit 24 px either side of columnX[2] (155), at x 131 and 179, whatever
          // their lane; code 2 keeps its lane x.
          int center = this.columnX[2];
          if (this.timeline[frameIndex][lane * 2] == 0) {
            x = center - 24;
          } else if (this.timeline[frameIndex][lane * 2] == 1) {
            x = center + 24;
          }

          // The y position is the offset plus 156, so stepOffsets[0] = 16 draws at y 172, and the
          // image is centred on that point.
          graphics.drawImage(this.logoFrames[this.timeline[frameIndex][lane * 2]], x, this.timeline[frameIndex][lane * 2 + 1] + 100 + 56, Graphics.VCENTER | Graphics.HCENTER);
        }
      }
    }

  }
}
