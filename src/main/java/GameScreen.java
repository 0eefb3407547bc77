/*
 * Runs the overworld map screen. It loads a map's tile layers, its NPC, object, effect, event and
 * trigger tables, its monsters and its per-map byte-code scripts. It moves the player in fixed
 * pixel steps, runs those scripts every frame, and paints the map, sprites, dialog and
 * transitions. The constructor loads everything for the saved map. After that, update() runs
 * movement, scripts, map changes, NPC paths and monsters, and paint() draws the result. The state
 * field is the mode switch that keyPressed, update, paint and the scripts all read and write. A
 * map change always passes through state 6 and changeMap, which stores the old map's tables into
 * mapTileCache before loading the new map. saveGame writes that cache, the per-map flags and the
 * script pointers to the record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Holds only the background layer. drawMap scrolls it by whole tiles and blits it at drawX,
     * drawY, so it is one tile larger than the 240 by 320 view in each direction.
     */
    public Image screenImage;          // 屏幕图像
    public Graphics graphics;           // 屏幕图像的绘画上下文
    public short mapWidth;              // 地图宽度(单位:地图块)
    public short mapHeight;             // 地图高度(单位:地图块)
    /**
     * Whole-tile part of the camera offset, used as the map origin of screenImage. drawMap
     * compares it with its previous value to decide how much of the buffer must be redrawn.
     */
    public short cameraTileX;           // 摄像机所在区域X坐标
    public short cameraTileY;           // 摄像机所在区域Y坐标
    public short mapPixelWidth;         //  地图像素宽度
    public short mapPixelHeight;        //  地图像素高度
    /**
     * Sub-tile remainder of cameraX, from 0 down to -15 on a scrolling map, or the positive
     * centring offset on a small map.
     */
    public int drawX = 0;               // 摄像机屏幕X坐标
    public int drawY = 0;               // 摄像机屏幕Y坐标
    /**
     * Added to map pixel positions to get screen positions. It is 0 or negative when the map
     * scrolls, and positive when a map narrower than the view is centred.
     */
    public int cameraX;                 // 摄像机X坐标(以地图左上角为参考点)
    public int cameraY;                 // 摄像机Y坐标
    /**
     * Both are refreshed at the start of every paint, so any drawing helper that uses them is
     * valid only inside paint.
     */
    public static DirectGraphics directGraphics;            // 直接绘图上下文
    public static Graphics currentGraphics;                 // 当前绘图上下文
    /**
     * Holds a direction 1 to 4 for movement, or the negated key code from keyPressed. It also
     * indexes the pixelOffsets and warpData rows and the direction rows used by setMoveMode, so it
     * must hold a direction whenever tryMove or checkMove run.
     */
    public byte keyCode;               // 键盘码
    /**
     * Set by script command 42 while the player stands on its tile, and drawn as a hint by
     * drawPickupHint while not -1. Pressing the digit key whose code is pickupId + 48 completes
     * the command.
     */
    public byte pickupId = -1;
    /**
     * Player pixel position at the moment pickupId was set; once the player leaves it, command 42
     * clears pickupId.
     */
    public short lastX;
    public short lastY;

    public short scrollMinX;            // 最小可滚动范围X
    public short scrollMaxX;            // 最大可滚动范围X
    public short scrollMinY;            // 最小可滚动范围Y
    public short scrollMaxY;            // 最大可滚动范围Y
    public int playerPixelX;            // 精灵X像素坐标
    public int playerPixelY;            // 精灵Y像素坐标
    public byte tileX;                  // 精灵横坐标
    public byte tileY;                  // 精灵纵坐标
    public byte facing;                 // 当前朝向(1-4)
    public byte baseFrame;              // 当前朝向基帧
    public byte currentFrame;           // 当前实际帧
    /**
     * Map, tile x and tile y used by script command 57 to teleport back. A first byte of -1 means
     * no return point is set; the array is kept in the progress record.
     */
    public byte[] returnPoint = new byte[3];
    /**
     * Mode switch: 0 lets the player walk, 1 shows a dialog page, 2 starts an NPC talk, 5 and 6
     * lead to changeMap, 10 ignores keys while a script or animation drives, 11 waits for a
     * message, 14 pages the dialog, 16, 20 and -16 are yes/no prompts, and 19 shows a text box or
     * splash.
     */
    public byte state;                // 游戏状态

    /**
     * When 0 or more, keyPressed treats confirm as a choice among three entries by engine.cursor:
     * 0 calls openBuy, 1 calls openSellList, and 2 clears this field and the cursor.
     */
    public byte selectedItem = -1;      // 使用的物品索引
    /**
     * Carries a state across frames. update turns a pending 5 into state 5 once the current step
     * ends, and a 2 lets the cancel key close an NPC dialog.
     */
    public byte pendingState;
    /**
     * Used by enterTrigger as the map id to return to. It is saved in the progress record.
     */
    public byte pendingAnim = -1;
    /**
     * Used by enterTrigger as the trigger row that led out of the previous map. It is saved in the
     * progress record.
     */
    public byte savedAnim;
    /**
     * Row of npcTable, npcEvents or triggerData, depending on which lookup set it last; readers
     * must know which table that was.
     */
    public byte targetIndex;

    /**
     * Pixels added to playerPixelX each frame of a step. A value of 0 makes a step play its
     * animation without moving.
     */
    public byte moveDx;                 // 每次移动的X距离
    public byte moveDy;                 // 每次移动的Y距离
    /**
     * Its only decrement branch runs when the value is non-zero, and it is reset to 0 after every
     * frame that picks an animation frame.
     */
    public byte moveDelay = 0;          // 动画更新延迟
    /**
     * Number of frames in the current step. Movement is active while moveStep is below it.
     */
    public byte moveFrames = 4;         // 移动步数
    /**
     * Frame counter of the current step. The value 100 marks the player as idle, which is why many
     * checks compare moveStep with moveFrames before acting.
     */
    public byte moveStep = 100;
    /**
     * Set by script command 46 when flight starts and cleared when it ends. Script commands 6 and
     * 37 do not fire while it is true.
     */
    public boolean inDialog;

    /**
     * Movement mode, used as the first index of moveFrameDeltas, frameOffsets and
     * directionOffsets. Values 10, 11 and 12 select leap and flight animations, and 5 is the mode
     * entered when flight 11 completes.
     */
    public byte mapId = 0;
    /**
     * Per mode, the frame delta added to baseFrame at each step frame. The row length is the
     * number of frames in a step for that mode.
     */
    public byte[][] moveFrameDeltas;    // 移动动画帧差
    public byte[][] frameOffsets;       // 朝向基帧
    /**
     * Per mode and direction, the x and y pixels moved per frame.
     */
    public byte[][][] directionOffsets;    // 朝向移动数据
    public byte[] spriteOffsetX;
    public byte[] spriteOffsetY;

    /**
     * Per direction key: entries 0 to 7 are four offsets that tryMove probes to find a free side
     * beside an obstacle, and entries 8 and 9 are the directions used to slide around it.
     */
    public byte[][] warpData;
    /**
     * Per direction key, the x and y pixel offset used to place a pushed object beside the player
     * and to test the tile beyond it.
     */
    public byte[][] pixelOffsets;

    /**
     * Per map, 1 while mapTileCache holds tables that have not yet been written to the record
     * store; saveGame writes those and clears the flag.
     */
    public byte[] activeFlags;
    /**
     * Two shorts per map. Entry 2m is positive once the map's tables have been stored in
     * mapTileCache, so later loads read them from the cache. Entry 2m+1 is a bitmask of the map's
     * scripts that have finished.
     */
    public short[] mapStateFlags;              // 地图脚本执行状态

    /**
     * Rows of map exits: 0 and 1 are the tile, 2 is the required direction key (0 for any), 3 is
     * the entry row in the target map or -1 to return, 4 is the target map, and 5 is the
     * activation mode.
     */
    public byte[][] triggerData;
    /**
     * Rows of openable objects. Entries 0 and 1 are the tile; entry 2 is the open state (1 closed,
     * 2 opening, 1 or -1 after); entries 3 and 4 are the item and count handed to addItem.
     */
    public byte[][] npcEvents;
    /**
     * NPC rows. 0 and 1 are the tile, 2 is the sprite, 3 is the kind, 4 is the visibility and
     * solidity, 5 is the dialog line + 1, 6 is the emote or push counter, 7 is the animation with
     * its sign as flip, 8 is the behaviour, and 9 marks rows that are saved.
     */
    public byte[][] npcTable;                   // NPC数据
    public byte[][] objectTable;
    public byte[][] effectTable;

    /**
     * Per NPC: 0 is the walk direction, and 1 is the frame within the current walk step, with 100
     * meaning idle.
     */
    public byte[][] npcAnimStates;    // 精灵动画状态
    /**
     * Per NPC path as pairs of direction and step count, consumed by stepNpcScript; null means the
     * NPC stands still.
     */
    public byte[][] npcScripts;
    /**
     * Script references to sprites: the top two bits select npcTable, objectTable or effectTable,
     * and the low six bits give the row.
     */
    public byte[] npcRefs;

    public boolean npcVisible = true;      // NPC可见
    public byte prevMap;                                      // 上一个地图

    public byte currentMap = 0;          // 当前地图

    /**
     * Cleared at the top of each pass, so a command that does not advance ends the do loop and is
     * polled again next frame.
     */
    public byte loopFlag = 0;           // 是否立即执行下一条指令

    public int eventCount;                      //  脚本总数
    /**
     * Only scripts whose stored pointer was still inside them at load are kept; finished ones stay
     * null.
     */
    public byte[][] eventScripts; // 脚本数据
    /**
     * The same array object as mapItemStates[currentMap], so advancing a pointer also updates the
     * saved progress.
     */
    public short[] eventPointers;      // 脚本执行指针
    /**
     * Per map, the script pointers as saved by packItemStates; a null entry means the map's
     * scripts were never started.
     */
    public short[][] mapItemStates;// 脚本执行状态

    /**
     * Scratch value shared by several commands: menu byte offsets, speaker id, object ref, dice
     * result. nextCommand resets it to 0.
     */
    public byte argByte;
    /**
     * Number of entries in the menu that command 8 is showing; used to skip its jump table.
     */
    public byte choiceCount;
    /**
     * Command 12 walks its path in pairs: subIndexA is the byte offset of the current pair and
     * subIndexB the steps taken in it.
     */
    public byte subIndexA;// 子索引
    public byte subIndexB;// 子索引

    private GameEngine engine;

    /**
     * Per map, the serialized tables written by serializeNpcs and read back by readTable and
     * readSavedTable through savedPos.
     */
    public byte[][] mapTileCache = new byte[102][];

    private Image[] arrowImages = new Image[2];
    /**
     * Set to 1 by script command 56 and kept in the progress record. While it is 1, paint shows
     * the tip ticker and drawMenuHint shows the extra key hint.
     */
    private byte swordFlightUnlocked = 0;

    /**
     * Set or decremented by script command 59, which reports the remaining count; kept in the
     * progress record.
     */
    public byte swordFragments;
    /**
     * Target map used by changeMap when doneCode is not -2, as set by teleport.
     */
    public byte pendingTarget = 0;
    /**
     * Selects how changeMap places the player: -2 takes the exit through a trigger, -1 keeps the
     * position set by teleport, and -3 places at trigger row 0. changeMap always restores -2.
     */
    public byte doneCode = -2;

    /**
     * Zero on the first pass of a waiting command, so the command can start its action once and
     * then poll on later frames.
     */
    public byte commandStarted;
    private int savedPos;               // mapTileCache 中的读取位置
    private byte menuCode;              // 选择菜单: 0 等待, 12 已确定
    /**
     * Set by script command 7 from its byte length divided by three.
     */
    private byte slotCount;             // 固定战斗的敌人数量
    public String speakerName;            // 对白名

    /**
     * Hero index whose portrait drawDialog shows during command 43; -1 shows none.
     */
    public byte npcIndex = -1;
    /**
     * Passed as the last drawSprite argument of the portrait in drawDialog.
     */
    public byte dialogSpeed;

    /**
     * Id of the last trigger fired by commands 15 and 50, so the same id cannot fire twice in a
     * row; changeMap resets it.
     */
    public byte lastTrigger = 0;
    /**
     * Set by command 2; command 68 also uses it to save and restore state around a wait.
     */
    public byte hideFlag = 0;
    private byte tmpIndex;
    private byte tmpValue;

    /**
     * Top of the splash image. The value 1 means no splash is active, and paint then draws the box
     * text higher up.
     */
    private int splashY = 1;
    public Image splashImage;

    public byte waitCounter;                //  等待计数器
    /**
     * Counts painted frames and wraps after 10000; animations use its remainders to pick idle and
     * monster frames.
     */
    public short frameTick = 0;             // 帧计数器

    /**
     * Sprite id of the last drawn entry, reused by the drawing helpers.
     */
    public byte spriteIndex;
    /**
     * Frame of the opening animation in drawEventObject, 0 to 5.
     */
    public byte animStep;  //   动画步骤

    /**
     * When 0, drawMap repaints the whole background buffer; map loads and resetMovement set it to
     * 0.
     */
    public byte firstDrawn = 0;
    /**
     * Right edge of the scrolling tip text. It moves left two pixels per frame and stops drawing
     * once it passes 0.
     */
    public short tipX = -1;
    public String tipText = null;
    /**
     * Gold charged by the restore prompt in state 20.
     */
    public short revivePrice = 500;
    public Image loadingImage;
    /**
     * Maps facing 1 to 4 to an idle animation row: 1 uses row 2, 2 uses row 0, and 3 and 4 share
     * row 1, with 3 drawn flipped.
     */
    private final byte[] facingFrames = {0, 2, 0, 1, 1};
    /**
     * Timeline emotes added by addEmote, drawn in map pixel space by drawEffects and removed when
     * their time runs out.
     */
    public Vector effectList = new Vector();
    /**
     * Written by isOnScreen as a side effect.
     */
    private int spriteScreenX;
    private int spriteScreenY;
    /**
     * In mode 0, flips after each completed step, so alternate steps add double frame deltas and
     * the walk cycle alternates.
     */
    public byte stepParity = 0;
    /**
     * Tile flag of the last accepted step. checkMove keeps modes 3 and 4 while either the old or
     * the new tile carries that flag.
     */
    public byte lastTileFlag = 0;
    /**
     * Mode switched to by updateMovement after the current step ends; -1 leaves the mode
     * unchanged.
     */
    public byte nextMapId = -1;
    /**
     * Counts blocked attempts in tryMove; the player slides around an obstacle only on the third
     * attempt.
     */
    public byte walkCounter = 0;
    /**
     * Last result of checkMove: -1 passable, 6 stopped by a sprite, otherwise a tile flag. Command
     * 38 uses it to try the other axis.
     */
    public byte blockResult = 0;
    /**
     * Dialog lines of the current map, chosen by an NPC's entry 5 minus 1.
     */
    public String[] mapNames;
    /**
     * Speaker names of the current map, indexed by NPC row.
     */
    public String[] speakerNames;
    /**
     * Per tile image: 0 is the module image index, 1 and 2 are the source x and y, and 3 and 4 are
     * the width and height.
     */
    public short[][] mapTiles = null;
    /**
     * Triples of tile x, tile y and a packed tile value, for the layers drawn under and over the
     * sprites.
     */
    public short[] bgLayer = null;
    public short[] fgLayer = null;
    /**
     * Per tile, the collision flag read from the map file, or -1 for passable.
     */
    public short[][] tileFlags = null;
    public Image[] moduleImages = null;
    /**
     * Rows of map ids that share one module; the row index is the module index.
     */
    public byte[][] mapAreas;
    /**
     * Per module, the ids of its PNG images.
     */
    public byte[][] moduleIds;
    /**
     * Module of the current map, which also chooses the music track.
     */
    public byte moduleIndex;
    /**
     * NPC that the player is glued to during command 23; stepNpcScript clears it when that NPC's
     * path ends.
     */
    public byte followNpc = -1;
    /**
     * Letterbox mode set by command 52: 1 grows bars, 2 shrinks them, 3 blacks out the view.
     */
    public byte transitionType = 0;                    // 转场效果
    public byte transitionStep;
    /**
     * Counts down from 8 to -1 during a fade. When it reaches -1 the state returns to 0, which
     * also ends command 31.
     */
    public byte transitionTimer = -1;
    public byte transitionKind;
    /**
     * Per route, rows of a map id followed by x, y tile pairs that updateWarp flies through.
     */
    public byte[][][] warpPoints;
    public byte warpIndex = 0;
    public byte warpSubIndex = 0;
    /**
     * Route being flown, or -1. While not -1, keyPressed ignores every key.
     */
    public byte warpActive = -1;
    /**
     * Five shorts per monster. 0 is the mode (0 wander, positive chase, -1 removed), 1 and 2 are
     * the pixel position, and 3 and 4 are the wander target, with -1 for none.
     */
    public short[] mapMonsters;
    /**
     * Home tile pairs of the current map's monsters.
     */
    public byte[] monsterPos;
    /**
     * Entries 0 and 1 are the level range; entries from 2 on are picked as enemyTable ids.
     */
    public byte[] monsterLevels;
    /**
     * Per tier: sight range, leash range, chase range and chase step.
     */
    public byte[][] monsterParams;
    /**
     * These four values are replaced by monsterParams of the chosen tier in loadMonsters when the
     * map has monsters.
     */
    private byte monsterSight = 24;
    private byte monsterLeash = 33;
    private byte monsterChase = 70;
    private byte monsterStep = 3;
    /**
     * Frames during which monsters stay frozen after construction.
     */
    public byte startDelay;
    /**
     * Monster index last in chase range; removeTargetMonster removes it after a battle.
     */
    private byte targetMonster = -1;
    private byte monsterTier = 1;

    /**
     * The buffer is 256 by 336, so a partial tile can show at every edge while drawX and drawY
     * shift by up to -15. Resetting firstDrawn forces a full redraw into the new buffer.
     */
    public final void initScreen() {          //      屏幕初始化
        firstDrawn = 0;
        this.screenImage = Image.createImage(256, 336);
        this.graphics = this.screenImage.getGraphics();
    }

    private void resetTileCache() {
        this.mapTileCache = null;
        this.mapTileCache = new byte[102][];
    }

    /**
     * The order of steps matters. loadProgress sets currentMap and mapItemStates, and
     * mapStateFlags must exist before loadNpcs checks it. loadAreas must run before loadMap,
     * because updateModule searches mapAreas. prevMap is -1 so that the first updateModule sees a
     * module change and loads tiles and images.
     */
    public GameScreen(GameEngine engine) {
        startDelay = 50;
        this.engine = engine;
        byte[] data = this.engine.loadData(12);
        // Data block 12 is read from offset 2 onward, in the order movement deltas, frame offsets,
        // direction offsets, NPC step offsets, warp probes and push offsets.
        this.engine.readOffset = 2;
        this.moveFrameDeltas = this.engine.readByteTable(data);
        this.frameOffsets = this.engine.readByteTable(data);
        this.directionOffsets = this.engine.readByteCube(data);
        this.spriteOffsetX = this.engine.readBytes(data);
        this.spriteOffsetY = this.engine.readBytes(data);
        this.warpData = this.engine.readByteTable(data);
        this.pixelOffsets = this.engine.readByteTable(data);
        this.prevMap = -1;
        loadProgress();
        this.mapStateFlags = engine.bytesToShorts(engine.accessRecordStore(8, null, 1));
        this.activeFlags = engine.accessRecordStore(1, null, 1);
        // Maps flagged 1 in the stored flags get their stored tables cached before any map is
        // loaded.
        for (int i = 0; i < this.activeFlags.length; i++) {
            if (this.activeFlags[i] == 1 && null == mapTileCache[i]) {
                this.mapTileCache[i] = engine.accessRecordStore(10 + i, null, 1);
            }
        }
        loadNpcs();
        loadAreas();
        loadMap();
        loadSprites();
        loadMonsters();
        loadEvents();
        loadTexts();
        this.arrowImages[0] = this.engine.canvas.loadImage("/data/ui/left.png");
        this.arrowImages[1] = this.engine.canvas.loadImage("/data/ui/right.png");
    }

    /**
     * area.dat holds, in order, the module groups of map ids, the image ids per module and the
     * warp routes; the reads must follow that order.
     */
    private void loadAreas() {
        byte[] data = engine.loadBytes("/data/module/area.dat");
        engine.readOffset = 0;
        mapAreas = engine.readByteTable(data);
        moduleIds = engine.readByteTable(data);
        this.warpPoints = engine.readByteCube(data);
    }

    /**
     * The progress record is 20 bytes. It holds the map, tile x and y, facing, base frame, the two
     * return fields, gold, save slot, return point, fragments and the flight flag, read in the
     * same order as saveProgress writes them.
     */
    private void loadProgress() {     // 初始化
        engine.accessRecordStore(2, null, 0);
        byte[] record;
        // A first byte of -1 is treated as no saved progress. Default values are then written,
        // with an empty set of script pointers for 104 maps.
        if ((record = engine.accessRecordStore(2, null, 1))[0] == -1) {
            record = new byte[20];
            engine.readOffset = 0;
            engine.writeByte(record, 1);
            engine.writeByte(record, 7);
            engine.writeByte(record, 1);
            engine.writeByte(record, 2);
            engine.writeByte(record, 6);
            engine.writeByte(record, 1);
            engine.writeByte(record, 0);
            engine.writeInt(record, 0);
            engine.writeByte(record, 30);
            engine.writeByte(record, -1);
            engine.writeByte(record, -1);
            engine.writeByte(record, -1);
            engine.writeByte(record, 0);
            engine.writeByte(record, 0);
            engine.accessRecordStore(2, record, 2);
            this.mapItemStates = new short[104][];
            engine.accessRecordStore(3, packItemStates(this.mapItemStates), 2);
        } else {
            this.mapItemStates = readItemStates();
        }

        engine.readOffset = 0;
        this.currentMap = engine.readByte(record);
        // Tiles are stored, so positions are multiplied by 16. A saved tile of 7 becomes pixel
        // 112.
        this.playerPixelX = engine.readByte(record) * 16;
        this.playerPixelY = engine.readByte(record) * 16;
        this.facing = engine.readByte(record);
        this.baseFrame = engine.readByte(record);
        this.pendingAnim = engine.readByte(record);
        this.savedAnim = engine.readByte(record);
        // Frame offsets depend on the facing just read, so this must run after facing.
        updateBaseFrame();
        engine.gold = engine.readInt(record);
        engine.saveSlot = engine.readByte(record);
        this.returnPoint[0] = engine.readByte(record);
        this.returnPoint[1] = engine.readByte(record);
        this.returnPoint[2] = engine.readByte(record);
        this.swordFragments = engine.readByte(record);
        this.swordFlightUnlocked = engine.readByte(record);
    }

    /**
     * Saves tile coordinates, so a player caught between tiles is stored at the tile holding their
     * top-left pixel.
     */
    private void saveProgress() {     // 保存当前进度
        byte[] record = new byte[20];
        engine.readOffset = 0;
        engine.writeByte(record, this.currentMap);
        engine.writeByte(record, getTileX());
        engine.writeByte(record, getTileY());
        engine.writeByte(record, this.facing);
        engine.writeByte(record, this.baseFrame);
        engine.writeByte(record, this.pendingAnim);
        engine.writeByte(record, this.savedAnim);
        engine.writeInt(record, engine.gold);
        engine.writeByte(record, engine.saveSlot);
        engine.writeByte(record, this.returnPoint[0]);
        engine.writeByte(record, this.returnPoint[1]);
        engine.writeByte(record, this.returnPoint[2]);
        engine.writeByte(record, this.swordFragments);
        engine.writeByte(record, this.swordFlightUnlocked);
        engine.accessRecordStore(2, record, 2);
    }

    /**
     * storeNpcs must run before the loop, because it marks the current map as active. That way the
     * current map's tables are written together with any other changed maps.
     */
    public final void saveGame() {
        engine.saveQuestState();
        this.saveProgress();
        this.storeNpcs();
        // Runs over half the flag array, which is the number of maps, since each map has two flag
        // shorts.
        for (int i = 0; i < this.mapStateFlags.length / 2; ++i) {
            if (this.activeFlags[i] == 1) {
                this.activeFlags[i] = 0;
                engine.accessRecordStore(10 + i, this.mapTileCache[i], 2);
            }
        }
        // After the dirty maps are written, the cache is dropped; loadNpcs reads a map's tables
        // back from the store the next time it needs them.
        this.resetTileCache();
        engine.accessRecordStore(8, engine.shortsToBytes(this.mapStateFlags), 2);
        engine.accessRecordStore(3, packItemStates(this.mapItemStates), 2);
        engine.accessRecordStore(1, this.activeFlags, 2);
    }

    /**
     * Must run after loadNpcs, because it loads the sprites and resets the animation states of the
     * rows just read. The four fixed loads are sprite sets that drawing uses on every map.
     */
    public final void loadSprites() {
        this.initGroupFrames(this.npcTable, 0);
        this.initGroupFrames(this.objectTable, 1);
        this.initGroupFrames(this.effectTable, 2);
        engine.loadEffect(10);
        engine.loadEffect(53);
        engine.loadUnitResources(94);
        engine.loadUnitResources(96);
    }

    private void initGroupFrames(byte[][] table, int group) {
        // Row i of animStates is the frame state of table row i; resetAnimation fills it from the
        // row's sprite animation, using [7]'s sign for flip and its magnitude for the animation.
        LevelData.animStates[group] = new short[table.length][3];
        if (table != null) {
            // Rows whose entry 3 is 2 already had 80 added by readTable, so loadEnemySprite gets
            // the offset id.
            for (int i = table.length - 1; i >= 0; --i) {
                if (table[i][3] == 2) {
                    engine.loadEnemySprite(table[i][2]);
                } else {
                    engine.loadEffect(table[i][2]);
                }
                int flip = table[i][7] >= 0 ? 0 : 1;
                LevelData.resetAnimation(LevelData.animStates[group][i], LevelData.effectActions[table[i][2]][Math.abs(table[i][7])], flip);
            }
        }
    }

    /**
     * The ev resource holds a script count, then for each script a two-byte big-endian length and
     * its bytes. A resource of a single byte means the map has no scripts.
     */
    private void loadEvents() {
        byte[] data = engine.loadImageBytes("ev", this.currentMap);
        int pos = 0;
        if (data.length == 1) {
            this.eventCount = 0;
            return;
        }
        ++pos;
        this.eventCount = data[0];
        // On a first visit, fresh pointers are created and stored as the map's saved state. The
        // done mask is cleared so no script starts out finished.
        if (this.mapStateFlags[this.currentMap * 2] <= 0) {
            this.eventPointers = new short[this.eventCount];
            this.mapItemStates[this.currentMap] = this.eventPointers;
            this.mapStateFlags[this.currentMap * 2 + 1] = 0;
        } else {
            for (int i = 0; i < this.mapItemStates[this.currentMap].length; ++i) {
                if ((this.mapStateFlags[this.currentMap * 2 + 1] & 1 << i) != 0) {
                    // 指针越过脚本末尾，表示该脚本已执行完
                    this.mapItemStates[this.currentMap][i] = 24224;
                }
            }
            this.eventPointers = this.mapItemStates[this.currentMap];
        }

        // A script whose pointer is already at or past its length keeps a null entry, and
        // runEvents skips it.
        this.eventScripts = new byte[this.eventCount][];
        for (int i = 0; i < this.eventCount; ++i) {
            short length = (short) (data[pos++] << 8 | data[pos++] & 255);
            if (this.eventPointers[i] < length) {
                this.eventScripts[i] = new byte[length];
                System.arraycopy(data, pos, this.eventScripts[i], 0, this.eventScripts[i].length);
            }
            pos += length;
        }
    }

    /**
     * Reads the map's block in a fixed order: references, NPC, object and effect tables, then
     * events and triggers. This order must match serializeNpcs, because savedPos walks the cached
     * bytes in the same sequence.
     */
    private void loadNpcs() {     // 初始化地图NPC
        this.engine.readOffset = 0;
        this.savedPos = 0;
        byte[] entry = GameEngine.extractEntry(this.engine.loadData(0), this.currentMap);
        this.npcRefs = readRefs(entry, this.npcRefs);
        // The cache may be empty after saveGame, so the stored copy is fetched before readTable
        // needs it.
        if (null == this.mapTileCache[this.currentMap]) {
            this.mapTileCache[this.currentMap] = this.engine.accessRecordStore(10 + this.currentMap, null, 1);
        }

        this.npcTable = readTable(entry, this.npcTable);
        this.npcAnimStates = new byte[this.npcTable.length][2];

        // Every NPC starts with direction 1 and the idle step 100.
        for (int i = this.npcAnimStates.length - 1; i >= 0; --i) {
            this.npcAnimStates[i][0] = 1;
            this.npcAnimStates[i][1] = 100;
        }
        this.objectTable = readTable(entry, this.objectTable);
        this.effectTable = readTable(entry, this.effectTable);
        this.npcEvents = readSavedTable(entry, this.npcEvents);
        this.triggerData = readSavedTable(entry, this.triggerData);
        this.npcScripts = new byte[this.npcTable.length][];
    }

    /**
     * The first byte is the count, followed by one reference byte each.
     */
    private byte[] readRefs(byte[] data, byte[] previous) {
        byte[] refs = new byte[data[this.engine.readOffset++]];
        for (int i = 0; i < refs.length; ++i) {
            refs[i] = data[this.engine.readOffset++];
        }
        return refs;
    }

    /**
     * Reads a count byte, then rows that each start with their own length byte.
     */
    private byte[][] readTable(byte[] data, byte[][] previous) {
        byte[][] table = new byte[data[this.engine.readOffset++]][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[data[this.engine.readOffset++]];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = data[this.engine.readOffset++];
            }
            // Entries whose [3] is 2 use sprite ids offset by 80; initGroupFrames loads these
            // through loadEnemySprite.
            if (table[i][3] == 2) {
                table[i][2] += 80;
            }
        }
        // On a revisit, each row flagged in entry 9 is overwritten with the bytes saved from the
        // cache. The saved rows already carry the +80 adjustment, so it is not applied twice.
        if (this.mapStateFlags[this.currentMap * 2] > 0) {
            for (int i = 0; i < table.length; ++i) {
                if (table[i][9] == 1) {
                    for (int j = 0; j < table[i].length; ++j) {
                        table[i][j] = this.mapTileCache[this.currentMap][this.savedPos++];
                    }
                }
            }
        }
        return table;
    }

    /**
     * Event and trigger tables are saved whole. On a revisit the cached copy replaces the resource
     * data, but the resource bytes are not skipped, since nothing reads them after this.
     */
    private byte[][] readSavedTable(byte[] data, byte[][] previous) {
        byte[][] table;
        if (this.mapStateFlags[this.currentMap * 2] > 0) {
            byte[] saved;
            table = new byte[(saved = this.mapTileCache[this.currentMap])[this.savedPos++]][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[saved[this.savedPos++]];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = saved[this.savedPos++];
                }
            }
        } else {
            table = new byte[data[this.engine.readOffset++]][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[data[this.engine.readOffset++]];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = data[this.engine.readOffset++];
                }
            }
        }
        return table;
    }

    /**
     * Marks the map as cached (flag 2m) and as changed (activeFlags), so later loads read the
     * cached tables and saveGame writes them.
     */
    private void storeNpcs() {     // 保存人物数据
        this.mapTileCache[this.currentMap] = null;
        this.mapTileCache[this.currentMap] = this.serializeNpcs();
        this.mapStateFlags[this.currentMap * 2] = 1;
        this.activeFlags[this.currentMap] = 1;
    }

    private void loadMap() {     // 加载地图
        this.loadMapData(this.currentMap);
        this.initCamera();
    }

    /**
     * Places the camera from the player's tile. It also sets the scroll window: updateMovement
     * scrolls only while the player pixel lies between 112 and the map pixel size minus 128 on x,
     * or between 152 and the size minus 168 on y.
     */
    private void initCamera() {  //加载位置
        this.cameraX = tileCamera(getTileX(), this.mapWidth, 15, 8, 240, 16);
        this.cameraY = tileCamera(getTileY(), this.mapHeight, 20, 10, 320, 16);
        this.mapPixelWidth = (short) (this.mapWidth * 16);
        this.mapPixelHeight = (short) (this.mapHeight * 16);
        this.scrollMinX = 112;
        this.scrollMaxX = (short) (this.mapPixelWidth - 120 - 8);
        this.scrollMinY = 152;
        this.scrollMaxY = (short) (this.mapPixelHeight - 160 - 8);
    }

    /**
     * Centres on the player's pixel position instead of the tile, for paths and flight where the
     * player moves without a normal step.
     */
    private void followCamera() {        //  虚拟摄像机视图
        this.cameraX = pixelCamera(this.playerPixelX, this.mapWidth, 15, 8, 240, 16);
        this.cameraY = pixelCamera(this.playerPixelY, this.mapHeight, 20, 10, 320, 16);
        this.clampCamera();
    }

    /**
     * An entry 3 of -1 means return. The player goes back to the map saved in pendingAnim,
     * entering at the trigger row saved in savedAnim. Otherwise the current map and trigger row
     * are saved first. For example, leaving map 5 by trigger 2 saves 5 and 2; a return trigger in
     * the next map then yields map 5, entry 2, so the player reappears where they left.
     */
    private byte enterTrigger(byte[][] triggers) {
        byte entry;
        if (triggers[this.targetIndex][3] == -1) {
            byte previous = this.currentMap;
            this.currentMap = this.pendingAnim;
            this.pendingAnim = previous;
            entry = this.savedAnim;
            this.savedAnim = this.targetIndex;
        } else {
            this.pendingAnim = this.currentMap;
            this.savedAnim = this.targetIndex;
            this.currentMap = triggers[this.targetIndex][4];
            entry = triggers[this.targetIndex][3];
        }
        return entry;
    }

    private void clearKeys() {
        GameScreen2.heldFlag = false;
        GameScreen2.pressedFlag = false;
    }

    /**
     * Repainting after each step advances the loading shutters in drawLoading, which runs because
     * state is 6 throughout.
     */
    private void setProgress(int step) {  //  界面中加载进度
        engine.canvas.loadProgress = (short) ((byte) step);
        engine.canvas.repaintScreen();
    }

    /**
     * storeNpcs must run while currentMap still names the old map. loadNpcs must run before
     * placeAtTrigger, which reads the new map's triggers. The player must be placed before
     * loadMap, because initCamera centres on the player's tile.
     */
    private void changeMap() {    // 切换地图
        engine.unloadEffects();
        setProgress(0);
        storeNpcs();
        prevMap = currentMap;
        byte entry = 0;
        if (this.doneCode == -2) {
            entry = enterTrigger(triggerData);
        } else {
            currentMap = pendingTarget;
        }
        setProgress(1);
        loadNpcs();
        if (this.doneCode == -2) {
            placeAtTrigger(entry, triggerData);
        } else if (this.doneCode == -3) {
            placeAtTrigger((byte) 0, triggerData);
        }
        updateBaseFrame();
        setProgress(2);
        loadMap();
        setProgress(3);
        loadSprites();
        loadMonsters();
        setProgress(4);
        loadEvents();
        setProgress(5);
        // A trigger whose entry 5 is 1 makes the player take one step in the facing direction on
        // arrival.
        if ((this.doneCode == -2 || this.doneCode == -3) && this.triggerData[entry][5] == 1) {
            this.keyCode = this.facing;
            handleKey();
        }
        // Restored to the trigger exit path, so the next map change uses the trigger path unless
        // teleport sets doneCode again.
        this.doneCode = -2;
        firstDrawn = 0;
        engine.cityNameTimer = 1;
        engine.frameCounter = 0;
        lastTrigger = 0;
        this.commandStarted = 0;
        this.clearKeys();
        engine.accessRecordStore(0, null, 4);
        setProgress(6);
        loadTexts();
        setProgress(7);
        updateMusic();
        loadTips();
        setProgress(8);
        this.state = 0;
    }

    /**
     * Module index picks the track from the table. The track restarts only when it differs from
     * the one already requested, so maps in the same module keep the music playing.
     */
    public final void updateMusic() {         //      切换游戏声音
        byte[] tracks = {1, 2, 3, 4, 5, 1, 7, 6, 1};
        if (engine.canvas.audio.requestedTrack != tracks[moduleIndex]) {
            engine.canvas.playTrack(tracks[moduleIndex]);
            engine.canvas.audio.requestedTrack = tracks[moduleIndex];
        }
    }

    /**
     * Turns the stored direction into its opposite within each axis pair: 1 gives 2, 2 gives 1, 3
     * gives 4 and 4 gives 3. A stored 0 keeps the current facing.
     */
    private void placeAtTrigger(byte index, byte[][] triggers) {
        if (triggers[index][2] != 0) {
            this.facing = (byte) ((triggers[index][2] - 1) / 2 * 2 + 1 + triggers[index][2] % 2);
        }
        this.playerPixelX = triggers[index][0] * 16;
        this.playerPixelY = triggers[index][1] * 16;
    }

    /**
     * Returns the camera offset that shows a given tile. For a 30-tile map in a 15-tile view: tile
     * 3 gives 0, tile 25 gives 240 - 480 = -240, and tile 12 gives 120 - 192 - 8 = -80. A 10-tile
     * map is centred at (240 - 160) >> 1 = 40; the shift applies after the subtraction.
     */
    private static int tileCamera(int tile, int mapSize, int screenTiles, int halfTiles, int screenSize, int tileSize) {
        int offset;
        if (mapSize <= screenTiles) {
            offset = screenSize - tileSize * mapSize >> 1;
        } else if (tile + 1 <= halfTiles) {
            offset = 0;
        } else if (tile >= mapSize - halfTiles) {
            offset = screenSize - mapSize * tileSize;
        } else {
            offset = screenSize / 2 - tile * tileSize - tileSize / 2;
        }
        return offset;
    }

    /**
     * Same as tileCamera but from a pixel position, so the camera can follow movement smoothly.
     * The left edge is kept while the pixel plus one tile is below halfTiles tiles.
     */
    private static int pixelCamera(int pixel, int mapSize, int screenTiles, int halfTiles, int screenSize, int tileSize) {
        int offset;
        if (mapSize <= screenTiles) {
            offset = screenSize - tileSize * mapSize >> 1;
        } else if (pixel + tileSize < halfTiles * tileSize) {
            offset = 0;
        } else if (pixel >= (mapSize - halfTiles) * tileSize) {
            offset = screenSize - mapSize * tileSize;
        } else {
            offset = screenSize / 2 - pixel - tileSize / 2;
        }
        return offset;
    }

    /**
     * Every command that finishes calls this. Setting loopFlag lets the same script run its next
     * command in this frame, and resetting state hands control back to the player unless the next
     * command takes it again.
     */
    private void nextCommand() {
        this.argByte = 0;
        this.choiceCount = 0;
        this.commandStarted = 0;
        this.loopFlag = 1;
        this.state = 0;
    }

    /**
     * Runs every loaded script. commandStarted separates the first pass of a waiting command (which
     * starts an action) from later polling passes. loopFlag set by nextCommand lets the same
     * script run its next command in the same frame.
     */
    private void runEvents() {
        this.updateWarp();
        // Scripts run in index order each frame, and one script's command can change state before
        // a later script sees it.
        for (int i = 0; i < this.eventCount; ++i) {
            if (this.eventScripts[i] != null) {
                if (this.eventPointers[i] < this.eventScripts[i].length) {
                    do {
                        this.loopFlag = 0;
                        // A command that ran off the end is caught on the next loop pass: the
                        // script is dropped and its done bit is set, so reloads skip it.
                        if (this.eventPointers[i] >= this.eventScripts[i].length) {
                            this.eventScripts[i] = null;
                            this.mapStateFlags[(this.currentMap << 1) + 1] |= 1 << i;
                            break;
                        }
                        // Each command starts with its opcode byte, and most store the length of
                        // their arguments at offset 1. An opcode with no case does nothing, so the
                        // script waits on it.
                        switch (this.eventScripts[i][this.eventPointers[i]]) {
                            // Four bytes. Starts a screen effect with arguments at offsets 2 and
                            // 3, then waits until engine.effectTicks drops below 0.
                            case -1:
                                if (this.commandStarted == 0) {
                                    engine.startScreenEffect(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3]);
                                    this.commandStarted = 1;
                                } else if (engine.effectTicks < 0) {
                                    this.eventPointers[i] += 4;
                                    this.nextCommand();                                               // 跳过语句
                                }
                                break;
                            // Enters state 11 and waits for engine.messageTimer to reach 0. It
                            // continues only if argByte is 1; otherwise it rewinds the script to
                            // its start.
                            case 1:
                                if (this.commandStarted == 0) {
                                    this.commandStarted = 1;
                                    this.state = 11;
                                } else if (engine.messageTimer == 0) {
                                    if (this.argByte == 1) {
                                        this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                        this.nextCommand();
                                    } else {
                                        this.eventPointers[i] = 0;
                                        this.state = 0;
                                    }
                                }
                                break;
                            // Waits until the player talks to the referenced NPC while that NPC's
                            // entry 4 is non-zero, then skips three bytes and sets hideFlag.
                            case 2:
                                if (this.state == 2) {
                                    byte npc = this.tableIndex(this.eventScripts[i][this.eventPointers[i] + 2] - 1);
                                    if (this.targetIndex == npc && this.npcTable[npc][4] != 0) {
                                        this.eventPointers[i] += 3;
                                        this.loopFlag = 1;
                                        this.hideFlag = 1;
                                    }
                                }
                                break;
                            // Four bytes; vibrates for the product of the two argument bytes.
                            case 3:
                                engine.vibrate(this.eventScripts[i][this.eventPointers[i] + 2] * this.eventScripts[i][this.eventPointers[i] + 3]);
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            // Waits until the done bit of script offset 3, in the map given by
                            // offset 2, is set. This lets one map's script wait on a script in
                            // another map.
                            case 4:
                                if ((this.mapStateFlags[(this.eventScripts[i][this.eventPointers[i] + 2] << 1) + 1] & 1 << this.eventScripts[i][this.eventPointers[i] + 3]) != 0) {
                                    this.eventPointers[i] += 4;
                                    this.loopFlag = 1;
                                }
                                break;
                            // Five bytes. Object 0 waits for the player to stand on the tile when
                            // not inDialog. Any other reference waits for that object to reach the
                            // tile, and a pushed object must also have finished its push
                            // animation.
                            case 6: {
                                byte object;
                                if ((object = this.eventScripts[i][this.eventPointers[i] + 2]) == 0) {
                                    if (playerPixelX == this.eventScripts[i][this.eventPointers[i] + 3] * 16 && playerPixelY == this.eventScripts[i][this.eventPointers[i] + 4] * 16 && !this.inDialog) {
                                        this.clearKeys();
                                        this.pendingState = 0;
                                        this.eventPointers[i] += 5;
                                        this.nextCommand();
                                    }
                                    break;
                                }
                                byte[] entry;
                                if ((entry = this.objectAt(object - 1))[0] == this.eventScripts[i][this.eventPointers[i] + 3] && entry[1] == this.eventScripts[i][this.eventPointers[i] + 4] && (entry[8] != 1 || entry[6] == 0)) {
                                    this.eventPointers[i] += 5;
                                    this.nextCommand();
                                }
                                break;
                            }
                            // Fixed battle. The argument length divided by three gives the enemy
                            // count, with three bytes per enemy, so a length of 6 sets up two
                            // enemies. The pointer moves past the command before the battle
                            // starts.
                            case 7:
                                slotCount = (byte) (this.eventScripts[i][this.eventPointers[i] + 1] / 3);
                                engine.enemyTable = new byte[slotCount][3];
                                for (this.tmpIndex = 0; this.tmpIndex < slotCount; this.tmpIndex++) {
                                    engine.enemyTable[this.tmpIndex][0] = this.eventScripts[i][this.eventPointers[i] + 2 + this.tmpIndex * 3];
                                    engine.enemyTable[this.tmpIndex][1] = this.eventScripts[i][this.eventPointers[i] + 3 + this.tmpIndex * 3];
                                    engine.enemyTable[this.tmpIndex][2] = this.eventScripts[i][this.eventPointers[i] + 4 + this.tmpIndex * 3];
                                }
                                this.eventPointers[i] += 2 + this.eventScripts[i][this.eventPointers[i] + 1];
                                engine.disableCapture();
                                engine.enterBattle();
                                break;
                            // Menu. The entries are strings with a length byte counted in
                            // characters, so each takes 2 * length + 1 bytes. A two-byte jump
                            // table follows. For entries of 2 and 3 characters, argByte reaches 5
                            // + 7 = 12, the table starts at offset 14, and the script continues at
                            // 14 + 4 + the jump of the chosen entry.
                            case 8:
                                if (this.commandStarted == 0) {
                                    this.choiceCount = this.eventScripts[i][this.eventPointers[i] + 1];
                                    engine.menuItems = new String[this.choiceCount];
                                    for (int j = 0; j < this.choiceCount; ++j) {
                                        engine.menuItems[j] = GameEngine.decodeString(this.eventScripts[i], this.eventPointers[i] + 2 + this.argByte + 1, this.eventScripts[i][this.eventPointers[i] + 2 + this.argByte]);
                                        this.argByte += (this.eventScripts[i][this.eventPointers[i] + 2 + this.argByte] << 1) + 1;
                                        // On map 80 one entry label is replaced by another before
                                        // display.
                                        if (this.currentMap == 80 && engine.menuItems[j].equals("\u5251\u4fa3\u4ed9\u7f18")) {
                                            engine.menuItems[j] = "\u8700\u5c71\u4ed9\u7f18";
                                        }
                                    }
                                    engine.cursor = 0;
                                    menuCode = 0;
                                    this.commandStarted = 1;
                                    this.state = 11;
                                } else if (menuCode == 12) {
                                    this.argByte += 2;
                                    short jump = (short) ((this.eventScripts[i][this.eventPointers[i] + this.argByte + (engine.cursor << 1)] & 255) << 8 | this.eventScripts[i][this.eventPointers[i] + this.argByte + (engine.cursor << 1) + 1] & 255);
                                    this.eventPointers[i] += this.argByte + (this.choiceCount << 1) + jump;
                                    engine.cursor = -1;
                                    this.nextCommand();
                                }
                                break;
                            // Hands an item over with addItem, shows its message in state 11 and
                            // continues once the message timer is 0.
                            case 9:
                                if (this.commandStarted == 0) {
                                    engine.addItem(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3]);
                                    this.commandStarted = 1;
                                    this.state = 11;
                                } else if (engine.messageTimer == 0) {
                                    this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                    this.nextCommand();
                                }
                                break;
                            // Marks another script as finished, both in the done mask and, if that
                            // map has pointers, by moving its pointer to 24224.
                            case 10:
                                this.tmpIndex = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.tmpValue = this.eventScripts[i][this.eventPointers[i] + 3];
                                this.mapStateFlags[this.tmpIndex * 2 + 1] |= 1 << this.tmpValue;
                                if (this.mapItemStates[this.tmpIndex] != null) {
                                    this.mapItemStates[this.tmpIndex][this.tmpValue] = 24224;
                                }
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            // Sets an NPC's dialog line to argument + 1; update reads entry 5
                            // minus 1 as the mapNames index, and 0 means no line.
                            case 11:
                                this.tmpIndex = (byte) (this.eventScripts[i][this.eventPointers[i] + 2] - 1);
                                this.tmpValue = (byte) (this.eventScripts[i][this.eventPointers[i] + 3] + 1);
                                this.npcTable[this.tableIndex(this.tmpIndex)][5] = this.tmpValue;
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            // Scripted walk. The argument holds pairs of direction and step count.
                            // A new step is issued only when the previous one has ended. If a step
                            // lands on a trigger (state 5), the rest of the command is skipped so
                            // the map change can proceed.
                            case 12:
                                if (this.commandStarted == 0) {
                                    this.subIndexA = 0;
                                    this.subIndexB = 0;
                                    this.commandStarted = 1;
                                }
                                if (subIndexA < eventScripts[i][eventPointers[i] + 1]) {
                                    this.state = 10;
                                    if (moveStep >= moveFrames) {
                                        if (subIndexB < eventScripts[i][eventPointers[i] + 2 + subIndexA + 1]) {
                                            ++subIndexB;
                                            keyCode = (byte) (eventScripts[i][eventPointers[i] + 2 + subIndexA] + 1);
                                            handleKey();
                                            if (state == 5) {
                                                eventPointers[i] += eventScripts[i][eventPointers[i] + 1] + 2;
                                            }
                                        } else {
                                            subIndexA += 2;
                                            subIndexB = 0;
                                        }
                                    }
                                } else {
                                    this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                    this.nextCommand();
                                }
                                break;
                            // Dialog line. Offset 2 is the speaker reference (0 for none) and
                            // offset 3 is the character count, with two bytes per character from
                            // offset 4. The command ends once the dialog returns state to 0, so
                            // its size is 2 * count + 4.
                            case 14:
                                if (this.commandStarted == 0) {
                                    if (this.mapId == 5) {
                                        this.mapId = 0;
                                    }
                                    this.argByte = this.eventScripts[i][this.eventPointers[i] + 2];
                                    if (this.argByte == 0) {
                                        this.speakerName = null;
                                    } else {
                                        this.speakerName = this.speakerNames[this.tableIndex(this.argByte - 1)];
                                        // One speaker name is shown with no name box.
                                        if (this.speakerName.equals("\u8def\u4eba")) {
                                            this.speakerName = null;
                                        }
                                    }
                                    this.showSpeech(GameEngine.decodeString(this.eventScripts[i], this.eventPointers[i] + 4, this.eventScripts[i][this.eventPointers[i] + 3]));
                                    this.commandStarted = 1;
                                } else if (this.state == 0) {
                                    this.eventPointers[i] += (this.eventScripts[i][this.eventPointers[i] + 3] << 1) + 4;
                                    this.nextCommand();
                                }
                                break;
                            // Six bytes. Fires when the player stands on a tile facing a
                            // direction, unless the same id fired last; the id is kept in
                            // lastTrigger.
                            case 15:
                                if (this.getTileX() == this.eventScripts[i][this.eventPointers[i] + 2] && this.getTileY() == this.eventScripts[i][this.eventPointers[i] + 3] && this.facing == this.eventScripts[i][this.eventPointers[i] + 4] + 1 && this.lastTrigger != this.eventScripts[i][this.eventPointers[i] + 5]) {
                                    this.lastTrigger = this.eventScripts[i][this.eventPointers[i] + 5];
                                    this.eventPointers[i] += 6;
                                    this.nextCommand();
                                }
                                break;
                            // The pointer moves past the command before the shop opens, so the
                            // shop does not restart the command when it returns.
                            case 16: {
                                byte scene = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                engine.openShop(scene - 1);
                                break;
                            }
                            // Counts active pets whose stat 13 reaches offset 3. If the count
                            // reaches offset 2 the script continues; otherwise skipEvent advances
                            // the script named at offset 4 and rewinds this one.
                            case 18: {
                                byte count = 0;
                                for (int j = engine.petCount - 1; j >= 0; --j) {
                                    if (engine.pets[j] != null && engine.pets[j].isActive() && engine.pets[j].stats[13] >= this.eventScripts[i][this.eventPointers[i] + 3]) {
                                        ++count;
                                    }
                                }
                                if (count >= this.eventScripts[i][this.eventPointers[i] + 2]) {
                                    this.eventPointers[i] += 5;
                                    this.nextCommand();
                                } else {
                                    this.skipEvent(i, this.eventScripts[i][this.eventPointers[i] + 4]);
                                }
                                break;
                            }
                            // Rewinds the script to its start and hands control back; used to end
                            // a pass so the script re-checks its conditions from the top.
                            case 19:
                                this.eventPointers[i] = 0;
                                this.state = 0;
                                break;
                            case 21:
                                engine.removeItem(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3]);
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            // Gives an NPC a path to walk on its own, made of the argument bytes
                            // after the NPC reference. The script continues at once.
                            case 22: {
                                byte[] path = new byte[this.eventScripts[i][this.eventPointers[i] + 1] - 1];
                                int npc = this.eventScripts[i][this.eventPointers[i] + 2] - 1;
                                System.arraycopy(this.eventScripts[i], this.eventPointers[i] + 3, path, 0, path.length);
                                this.npcScripts[this.tableIndex(npc)] = path;
                                this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                this.nextCommand();
                                break;
                            }
                            // Path for an NPC that the player follows. When offset 2 is 0 the
                            // player is glued to the NPC in state 10, and the script waits until
                            // stepNpcScript clears followNpc at the end of the path; otherwise the
                            // path runs without waiting.
                            case 23:
                                if (this.commandStarted == 0) {
                                    byte[] path = new byte[this.eventScripts[i][this.eventPointers[i] + 1] - 2];
                                    byte async = this.eventScripts[i][this.eventPointers[i] + 2];
                                    this.followNpc = this.tableIndex(this.eventScripts[i][this.eventPointers[i] + 3] - 1);
                                    System.arraycopy(this.eventScripts[i], this.eventPointers[i] + 4, path, 0, path.length);
                                    this.npcScripts[this.followNpc] = path;
                                    if (async == 0) {
                                        this.commandStarted = 1;
                                        this.state = 10;
                                    } else {
                                        this.followNpc = -1;
                                        this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                        this.nextCommand();
                                    }
                                } else if (this.followNpc == -1) {
                                    this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                    this.nextCommand();
                                }
                                break;
                            // Three bytes; starts the leap animation in the direction from offset
                            // 2.
                            case 24:
                                startLeap(this.eventScripts[i][this.eventPointers[i] + 2]);
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Pans the camera toward the player or an object, 4, 8 or 16 pixels
                            // per frame by offset 3, keeping state 10 meanwhile. It ends when both
                            // axes are within one step of tileCamera's offset for the target.
                            case 25: {
                                byte target = this.eventScripts[i][this.eventPointers[i] + 2];
                                byte[] steps = new byte[]{4, 8, 16};
                                byte step = steps[this.eventScripts[i][this.eventPointers[i] + 3]];
                                byte targetX;
                                byte targetY;
                                if (target == 0) {
                                    targetX = (byte) (playerPixelX / 16);
                                    targetY = (byte) (this.playerPixelY / 16);
                                } else {
                                    byte[] entry;
                                    targetX = (entry = this.objectAt(target - 1))[0];
                                    targetY = entry[1];
                                }
                                this.state = 10;
                                int offsetX = tileCamera(targetX, this.mapWidth, 15, 8, 240, 16) - this.cameraX;
                                int offsetY;
                                if (Math.abs(offsetY = tileCamera(targetY, this.mapHeight, 20, 10, 320, 16) - this.cameraY) < step && Math.abs(offsetX) < step) {
                                    this.eventPointers[i] += 4;
                                    this.nextCommand();
                                    break;
                                }
                                if (Math.abs(offsetX) >= step) {
                                    this.cameraX += offsetX / Math.abs(offsetX) * step;
                                }
                                if (Math.abs(offsetY) >= step) {
                                    this.cameraY += offsetY / Math.abs(offsetY) * step;
                                }
                                break;
                            }
                            // Text box in state 19. Offset 2 is the character count, two bytes per
                            // character, so the size is 2 * count + 3. keyPressed ends it with the
                            // 0 key.
                            case 29:
                                if (this.commandStarted == 0) {
                                    engine.showBox(GameEngine.decodeString(this.eventScripts[i], this.eventPointers[i] + 3, this.eventScripts[i][this.eventPointers[i] + 2]));
                                    this.commandStarted = 1;
                                    this.state = 19;
                                } else if (this.state == 0) {
                                    this.eventPointers[i] += (this.eventScripts[i][this.eventPointers[i] + 2] << 1) + 3;
                                    this.nextCommand();
                                }
                                break;
                            // Starts a fade of the kind in offset 2 and waits for drawTransitions
                            // to bring transitionTimer back to -1.
                            case 31:
                                if (this.commandStarted == 0) {
                                    this.startFade(this.eventScripts[i][this.eventPointers[i] + 2]);
                                    this.commandStarted = 1;
                                } else if (this.transitionTimer == -1) {
                                    this.eventPointers[i] += 3;
                                    this.nextCommand();
                                }
                                break;
                            case 32:
                                engine.healParty();
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Changes a referenced object's behaviour (entry 8), state (entry 4)
                            // and animation (entry 7), then restarts its animation. A reference of
                            // 0 only skips the command.
                            case 33:
                                this.argByte = this.eventScripts[i][this.eventPointers[i] + 2];
                                if (this.argByte != 0) {
                                    --this.argByte;
                                    byte[] entry;
                                    (entry = this.objectAt(this.argByte))[8] = this.eventScripts[i][this.eventPointers[i] + 3];
                                    entry[4] = this.eventScripts[i][this.eventPointers[i] + 4];
                                    entry[7] = this.eventScripts[i][this.eventPointers[i] + 5];
                                    this.refreshObjectFrame(this.argByte);
                                }
                                this.eventPointers[i] += 6;
                                this.nextCommand();
                                break;
                            // Rolls engine.rollDice over the product of the two arguments and
                            // waits for the message. A result of 1 continues; any other result
                            // rewinds the script to its start.
                            case 36:        // 随机
                                if (this.commandStarted == 0) {
                                    this.argByte = engine.rollDice(this.eventScripts[i][this.eventPointers[i] + 2] * this.eventScripts[i][this.eventPointers[i] + 3]);
                                    this.commandStarted = 1;
                                    this.state = 11;
                                } else if (engine.messageTimer == 0) {
                                    if (this.argByte == 1) {
                                        this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                        this.nextCommand();
                                    } else {
                                        this.state = 0;
                                        this.eventPointers[i] = 0;
                                    }
                                }
                                break;
                            // Waits until an idle player, not inDialog, is inside the rectangle
                            // from the tile at offsets 2, 3 to the tile at offsets 4, 5,
                            // inclusive.
                            case 37:
                                if (this.moveStep >= this.moveFrames && !this.inDialog && getTileX() >= this.eventScripts[i][this.eventPointers[i] + 2] && getTileX() <= this.eventScripts[i][this.eventPointers[i] + 4] && getTileY() >= this.eventScripts[i][this.eventPointers[i] + 3] && getTileY() <= this.eventScripts[i][this.eventPointers[i] + 5]) {
                                    this.pendingState = 0;
                                    this.clearKeys();
                                    this.eventPointers[i] += 6;
                                    this.nextCommand();
                                }
                                break;
                            case 38:    // 移动坐标
                                if (getTileX() == this.eventScripts[i][this.eventPointers[i] + 2] && getTileY() == this.eventScripts[i][this.eventPointers[i] + 3]) {
                                    if (moveStep >= moveFrames) {
                                        this.eventPointers[i] += 4;
                                        this.nextCommand();
                                    }
                                } else {
                                    this.state = 10;
                                    if (moveStep >= moveFrames) {
                                        // The differences are the player minus the target, so a
                                        // positive dx means the target lies at a smaller x and key
                                        // 3 is used.
                                        int dx = getTileX() - this.eventScripts[i][this.eventPointers[i] + 2];
                                        int dy = getTileY() - this.eventScripts[i][this.eventPointers[i] + 3];
                                        // The axis with the larger distance is tried first. If the
                                        // last move was blocked, the other axis is tried instead:
                                        // with dx 3 and dy -1, key 3 is chosen, and after a block
                                        // key 2.
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            this.keyCode = dx > 0 ? (byte) 3 : (byte) 4;
                                        } else {
                                            this.keyCode = dy > 0 ? (byte) 1 : (byte) 2;
                                        }
                                        if (this.blockResult != -1) {
                                            if (this.keyCode != 3 && this.keyCode != 4) {
                                                if (dx > 0) {
                                                    this.keyCode = 3;
                                                } else if (dx < 0) {
                                                    this.keyCode = 4;
                                                } else if (dy > 0) {
                                                    this.keyCode = 1;
                                                } else if (dy < 0) {
                                                    this.keyCode = 2;
                                                }
                                            } else if (dy > 0) {
                                                this.keyCode = 1;
                                            } else if (dy < 0) {
                                                this.keyCode = 2;
                                            } else if (dx > 0) {
                                                this.keyCode = 3;
                                            } else if (dx < 0) {
                                                this.keyCode = 4;
                                            }
                                        }
                                        this.handleKey();
                                    }
                                }
                                break;
                            // Checks the item in offsets 2 and 3 with findItem; on a miss,
                            // skipEvent uses offset 4 as the other script to advance.
                            case 40:
                                if (engine.findItem(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3])) {
                                    this.eventPointers[i] += 5;
                                    this.nextCommand();
                                } else {
                                    this.skipEvent(i, this.eventScripts[i][this.eventPointers[i] + 4]);
                                }
                                break;
                            // Teleports to the map, tile and direction in offsets 2 to 5. A zero
                            // in offset 6 ends the script for good by moving its pointer to the
                            // length; otherwise the script restarts on the new map's next load.
                            case 41:
                                this.nextCommand();
                                this.teleport(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3], this.eventScripts[i][this.eventPointers[i] + 4], this.eventScripts[i][this.eventPointers[i] + 5]);
                                if (this.eventScripts[i][this.eventPointers[i] + 6] == 0) {
                                    this.eventPointers[i] = (short) this.eventScripts[i].length;
                                } else {
                                    this.eventPointers[i] = 0;
                                    this.loopFlag = 0;
                                }
                                break;
                            // Shows the pickup hint while the player stands on the tile. The
                            // command passes when the last key is the digit given in offset 4 (key
                            // code digit + 48). Leaving the tile clears the hint.
                            case 42:
                                if (this.playerPixelX == this.eventScripts[i][this.eventPointers[i] + 2] * 16 && this.playerPixelY == this.eventScripts[i][this.eventPointers[i] + 3] * 16) {
                                    this.lastX = (short) this.playerPixelX;
                                    this.lastY = (short) this.playerPixelY;
                                    this.pickupId = this.eventScripts[i][this.eventPointers[i] + 4];
                                    if (this.pickupId + 48 == GameScreen2.lastKey) {
                                        this.pickupId = -1;
                                        this.eventPointers[i] += 5;
                                        this.nextCommand();
                                    }
                                    break;
                                }
                                if (this.lastX == this.playerPixelX && this.lastY == this.playerPixelY) {
                                    break;
                                }
                                this.pickupId = -1;
                                break;
                            // Hero dialog with a portrait. Offset 2 picks the hero name and
                            // portrait, and offset 3 is passed to the portrait drawing. The text
                            // uses offset 4 as its character count, so the size is 2 * count + 5.
                            case 43:
                                if (this.commandStarted == 0) {
                                    if (this.mapId == 5) {
                                        this.mapId = 0;
                                    }
                                    this.npcIndex = this.eventScripts[i][this.eventPointers[i] + 2];
                                    this.speakerName = LevelData.heroNames[this.npcIndex];
                                    this.dialogSpeed = this.eventScripts[i][this.eventPointers[i] + 3];
                                    this.showSpeech(GameEngine.decodeString(this.eventScripts[i], this.eventPointers[i] + 5, this.eventScripts[i][this.eventPointers[i] + 4]));
                                    this.commandStarted = 1;
                                } else if (this.state == 0) {
                                    this.npcIndex = -1;
                                    this.eventPointers[i] += (this.eventScripts[i][this.eventPointers[i] + 4] << 1) + 5;
                                    this.nextCommand();
                                }
                                break;
                            // Three bytes; waits until the player faces direction offset 2 + 1.
                            case 44:
                                if (this.facing == this.eventScripts[i][this.eventPointers[i] + 2] + 1) {
                                    this.eventPointers[i] += 3;
                                    this.nextCommand();
                                }
                                break;
                            // Switches the movement mode at once, using the current keyCode for
                            // the step direction.
                            case 45:
                                this.setMoveMode(this.eventScripts[i][this.eventPointers[i] + 2]);
                                this.clearKeys();
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Offset 2 of 1 starts flight from mode 0, and 0 ends flight from mode
                            // 5. The command waits for the player to stand still, and then for the
                            // animation to return state to 0.
                            case 46:
                                if (this.commandStarted == 0 && moveStep >= moveFrames) {
                                    this.argByte = this.eventScripts[i][this.eventPointers[i] + 2];
                                    if (this.state == 0) {
                                        if (this.mapId == 0 && this.argByte == 1) {
                                            this.inDialog = true;
                                            this.startFlight(11);
                                        } else if (this.mapId == 5 && this.argByte == 0) {
                                            this.inDialog = false;
                                            this.startFlight(12);
                                        }
                                    }
                                    this.commandStarted = 1;
                                } else if (this.state == 0) {
                                    this.eventPointers[i] += 3;
                                    this.nextCommand();
                                }
                                break;
                            // Starts flying a warp route. updateWarp moves the player while state
                            // is 0, and keyPressed ignores every key until the route ends.
                            case 47:
                                this.startWarp(this.eventScripts[i][this.eventPointers[i] + 2]);
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Like command 15, but without the repeat guard.
                            case 48:
                                if (getTileX() == this.eventScripts[i][this.eventPointers[i] + 2] && getTileY() == this.eventScripts[i][this.eventPointers[i] + 3] && this.facing == this.eventScripts[i][this.eventPointers[i] + 4] + 1) {
                                    this.eventPointers[i] += 5;
                                    this.nextCommand();
                                }
                                break;
                            // Records a trigger id without calling nextCommand, so the next
                            // command runs in a later frame.
                            case 50:
                                if (this.lastTrigger != this.eventScripts[i][this.eventPointers[i] + 2]) {
                                    this.lastTrigger = this.eventScripts[i][this.eventPointers[i] + 2];
                                    this.eventPointers[i] += 3;
                                }
                                break;
                            // Tile and facing as in command 48, plus a movement mode that must
                            // match mapId.
                            case 51:
                                if (getTileX() == this.eventScripts[i][this.eventPointers[i] + 2] && getTileY() == this.eventScripts[i][this.eventPointers[i] + 3] && this.facing == this.eventScripts[i][this.eventPointers[i] + 4] + 1 && this.mapId == this.eventScripts[i][this.eventPointers[i] + 5]) {
                                    this.eventPointers[i] += 6;
                                    this.nextCommand();
                                }
                                break;
                            // Starts, ends or blacks out the letterbox bars of drawTransitions.
                            case 52:
                                setLetterbox(this.eventScripts[i][this.eventPointers[i] + 2]);
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // drawScene checks this flag only before drawing the player, so the
                            // command shows or hides the player sprite.
                            case 53:
                                this.argByte = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.npcVisible = this.argByte != 0;
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Shows an emote over the player (0) or an NPC reference.
                            case 54:
                                addEmote(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3]);
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            case 55:            //  获得金钱
                                // The byte is multiplied by 10, so a single byte can give up to
                                // 1270 gold.
                                engine.addGold(this.eventScripts[i][this.eventPointers[i] + 2] * 10);
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Unlocks flight; the flag is stored with the progress record.
                            case 56:
                                this.swordFlightUnlocked = 1;
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Offset 2 of 0 waits until a return point is set. Any other value
                            // teleports to that point, clears it and rewinds this script.
                            case 57:
                                if (this.eventScripts[i][this.eventPointers[i] + 2] == 0) {
                                    if (returnPoint[0] >= 0) {
                                        this.eventPointers[i] += 4;
                                        this.nextCommand();
                                    }
                                } else {
                                    this.nextCommand();
                                    this.teleport(returnPoint[0], returnPoint[1], returnPoint[2], 0);
                                    returnPoint[0] = -1;
                                    this.eventPointers[i] = 0;
                                    this.loopFlag = 0;
                                }
                                break;
                            // Adds a monster using offsets 2 and 3. Offset 4 is split into value %
                            // 4 and value / 4, so 9 gives 1 and 2. The command then waits for the
                            // message.
                            case 58:
                                if (this.commandStarted == 0) {
                                    engine.addMonster(this.eventScripts[i][this.eventPointers[i] + 2], this.eventScripts[i][this.eventPointers[i] + 3], this.eventScripts[i][this.eventPointers[i] + 4] % 4, this.eventScripts[i][this.eventPointers[i] + 4] / 4);
                                    this.commandStarted = 1;
                                    this.state = 11;
                                } else if (engine.messageTimer == 0) {
                                    this.eventPointers[i] += this.eventScripts[i][this.eventPointers[i] + 1] + 2;
                                    this.nextCommand();
                                }
                                break;
                            case 59:        //获得剑片
                                // An argument of -1 removes one fragment and reports the remaining
                                // count; any other value sets the count.
                                if (this.eventScripts[i][this.eventPointers[i] + 2] == -1) {
                                    --this.swordFragments;
                                    engine.showTextMessage(new StringBuffer().append("\u8fd8\u5269").append(this.swordFragments).append("\u628a\u5251\u7247\u9700\u8981\u6536\u96c6").toString(), 0);
                                } else {
                                    this.swordFragments = this.eventScripts[i][this.eventPointers[i] + 2];
                                }
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Sets an NPC's entry 6. drawEffects draws an emote icon over it while
                            // the value is positive and the NPC is not pushable.
                            case 60: {
                                byte object = this.eventScripts[i][this.eventPointers[i] + 2];
                                byte value = this.eventScripts[i][this.eventPointers[i] + 3];
                                if (object != 0) {
                                    this.npcTable[this.tableIndex(object - 1)][6] = value;
                                }
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            }
                            // Turns the player (reference 0) to direction + 1, or sets a
                            // referenced NPC's walk direction to the raw value.
                            case 61:
                                this.tmpIndex = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.tmpValue = this.eventScripts[i][this.eventPointers[i] + 3];
                                if (this.tmpIndex == 0) {
                                    if (facing != this.tmpValue + 1) {
                                        this.setFacing(this.tmpValue + 1);
                                    }
                                } else {
                                    this.npcAnimStates[this.tableIndex(this.tmpIndex - 1)][0] = this.tmpValue;
                                }
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            // Loads splash k<n>.png, shows its text and waits in state 19 like
                            // command 29, but the text starts one byte later.
                            case 62:
                                if (this.commandStarted == 0) {
                                    this.loadSplash(this.eventScripts[i][this.eventPointers[i] + 2]);
                                    engine.showBox(GameEngine.decodeString(this.eventScripts[i], this.eventPointers[i] + 4, this.eventScripts[i][this.eventPointers[i] + 3]));
                                    this.commandStarted = 1;
                                    this.state = 19;
                                } else if (this.state == 0) {
                                    this.eventPointers[i] += (this.eventScripts[i][this.eventPointers[i] + 3] << 1) + 4;
                                    this.nextCommand();
                                }
                                break;
                            // Places the player or an object on a tile without animation. The
                            // player is also set idle so a step in progress does not continue.
                            case 64:
                                this.argByte = this.eventScripts[i][this.eventPointers[i] + 2];
                                if (this.argByte == 0) {
                                    this.playerPixelX = this.eventScripts[i][this.eventPointers[i] + 3] * 16;
                                    this.playerPixelY = this.eventScripts[i][this.eventPointers[i] + 4] * 16;
                                    this.updateBaseFrame();
                                    this.moveStep = 100;
                                } else {
                                    byte[] entry;
                                    (entry = this.objectAt(this.argByte - 1))[0] = this.eventScripts[i][this.eventPointers[i] + 3];
                                    entry[1] = this.eventScripts[i][this.eventPointers[i] + 4];
                                }
                                this.eventPointers[i] += 5;
                                this.nextCommand();
                                break;
                            // The required gold is the product of the two bytes. Without enough
                            // gold the script rewinds to its start and stops for this frame.
                            case 65:
                                if (engine.hasGold(this.eventScripts[i][this.eventPointers[i] + 2] * this.eventScripts[i][this.eventPointers[i] + 3])) {
                                    this.eventPointers[i] += 4;
                                    this.nextCommand();
                                } else {
                                    this.eventPointers[i] = 0;
                                    this.loopFlag = 0;
                                }
                                break;
                            // Mode 0 opens the save prompt and mode 2 heals the party. Mode 1
                            // opens the paid restore prompt (state 20) only when some living ally
                            // lacks full HP or MP, otherwise the save prompt, and rewinds the
                            // script.
                            case 66: {
                                byte mode = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                switch (mode) {
                                    case 0:
                                        engine.openerState = engine.state;
                                        this.state = 16;
                                        break;
                                    case 1:
                                        engine.openerState = engine.state;
                                        boolean needsRestore = false;
                                        for (byte unit = 0; unit < engine.allies.length; ++unit) {
                                            if (engine.allies[unit].state != -1 && !(engine.allies[unit].isHpFull() && engine.allies[unit].isMpFull())) {
                                                needsRestore = true;
                                                break;
                                            }
                                        }
                                        if (needsRestore) {
                                            this.state = 20;
                                        } else {
                                            this.state = 16;
                                        }
                                        this.eventPointers[i] = 0;
                                        break;
                                    case 2:
                                        engine.healParty();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 67:
                                LevelData.mainQuestProgress = this.eventScripts[i][this.eventPointers[i] + 2];
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Waits the number of frames in offset 2 in state 10, then restores
                            // the state saved in hideFlag.
                            case 68:
                                if (this.commandStarted == 0) {
                                    this.waitCounter = this.eventScripts[i][this.eventPointers[i] + 2];
                                    this.commandStarted = 1;
                                    this.hideFlag = this.state;
                                    this.state = 10;
                                } else {
                                    --this.waitCounter;
                                    if (this.waitCounter <= 0) {
                                        this.eventPointers[i] += 3;
                                        this.nextCommand();
                                        this.state = this.hideFlag;
                                    }
                                }
                                break;
                            // Sets a side quest's state. State 2 announces completion with the
                            // quest's title; other states show an update message.
                            case 70: {
                                byte questState = this.eventScripts[i][this.eventPointers[i] + 3];
                                byte quest = this.eventScripts[i][this.eventPointers[i] + 2];
                                LevelData.sideQuestFlags[quest] = questState;
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                if (questState == 2) {
                                    engine.showTextMessage(new StringBuffer().append(LevelData.sideQuestTexts[quest][0]).append("\u4efb\u52a1\u5b8c\u6210").toString(), 0);
                                } else {
                                    engine.showTextMessage("\u652f\u7ebf\u4efb\u52a1\u66f4\u65b0\uff0c\u63093\u952e\u67e5\u770b", 0);
                                }
                                break;
                            }
                            case 71:
                                engine.swapActiveTeam(this.eventScripts[i][this.eventPointers[i] + 2]);
                                this.eventPointers[i] += 3;
                                this.nextCommand();
                                break;
                            // Adds the skill in offset 3 to the hero in offset 2.
                            case 72:
                                GameEngine.addSkillEntry(engine.heroes[this.eventScripts[i][this.eventPointers[i] + 2]], this.eventScripts[i][this.eventPointers[i] + 3], 0);
                                this.eventPointers[i] += 4;
                                this.nextCommand();
                                break;
                            default:
                                break;
                        }
                    } while (this.loopFlag == 1);
                } else {
                    // Reached when a pointer was already at the end at the start of a pass, for
                    // example after command 41 set it to the script length.
                    this.eventScripts[i] = null;
                    this.mapStateFlags[(this.currentMap << 1) + 1] |= 1 << i;        //地图内脚本执行完毕
                }
            }
        }
    }

    /**
     * Places the image so its bottom lies 180 pixels below the top of the screen; drawSplash then
     * scrolls it down until its top is at 0.
     */
    private void loadSplash(int index) {
        this.splashImage = loadImage("/k" + index + ".png");
        this.splashY = -this.splashImage.getHeight() + 180;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scrolls the splash down one pixel per frame and blacks out rows 200 to 320, where the text
     * is drawn.
     */
    private void drawSplash() {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, 320);
        currentGraphics.drawImage(this.splashImage, 120, this.splashY, Graphics.TOP | Graphics.HCENTER);
        this.splashY = Math.min(0, this.splashY + 1);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 200, 240, 120);
    }

    /**
     * Adds 3 to another script's pointer, moving it past one three-byte command, and rewinds this
     * script to its start. A negative index leaves the other scripts alone.
     */
    private void skipEvent(int event, byte other) {
        if (other >= 0) {
            this.eventPointers[other] += 3;
        }
        this.eventPointers[event] = 0;
        this.state = 0;
    }

    /**
     * Restarts the animation of a referenced object after its animation number changed, with a
     * negative number drawing it flipped.
     */
    private void refreshObjectFrame(int ref) {
        byte group = this.groupOf(ref);
        byte index = this.tableIndex(ref);
        byte[] entry;
        int flip = (entry = this.objectAt(ref))[7] >= 0 ? 0 : 1;
        LevelData.resetAnimation(LevelData.animStates[group][index], LevelData.effectActions[entry[2]][Math.abs(entry[7])], flip);
    }

    /**
     * A reference byte splits into group and row. 69 gives group 1 row 5 (objectTable); -127 is
     * 129 after masking and gives group 2 row 1 (effectTable). Group 3 yields null.
     */
    private byte[] objectAt(int ref) {
        int group = (this.npcRefs[ref] & 255) >> 6;
        int index = this.npcRefs[ref] & 63;
        if (group == 0) {
            return this.npcTable[index];
        }
        if (group == 1) {
            return this.objectTable[index];
        }
        if (group == 2) {
            return this.effectTable[index];
        }
        return null;
    }

    private byte groupOf(int ref) {
        return (byte) ((this.npcRefs[ref] & 255) >> 6);
    }

    private byte tableIndex(int ref) {
        return (byte) (this.npcRefs[ref] & 63);
    }

    /**
     * The position and facing are set now, but the map loads only when update sees state 6 next
     * frame. doneCode -1 makes changeMap keep this position instead of a trigger's.
     */
    public final void teleport(int map, int x, int y, int direction) {
        this.playerPixelX = x * 16;
        this.playerPixelY = y * 16;
        this.facing = (byte) (direction + 1);
        this.state = 6;
        this.pendingTarget = (byte) map;
        this.doneCode = -1;
        this.moveStep = 100;
    }

    /**
     * Movement runs before the scripts, so scripts see the position after this frame's step. Map
     * changes run before the NPC and monster updates and end the frame, because those tables are
     * replaced.
     */
    public final void update() {      // 执行剧本事件
        updateMovement();
        runEvents();
        // A trigger found while walking waits until the step ends before it switches maps.
        if (this.pendingState == 5 && moveStep >= moveFrames) {
            this.pendingState = 0;
            engine.stateFlag = 1;
            this.state = 5;
            engine.clearKeyFlags();
        }
        if (this.state == 5 && moveStep >= moveFrames) {
            this.state = 6;
        }
        if (this.state == 6) {
            this.changeMap();
            return;
        }
        if (this.state == 2) {
            this.pendingState = 2;
            // Talks only to NPCs whose entry 4 is non-zero and that have a dialog line; otherwise
            // control goes back to the player at once.
            if (this.npcTable[this.targetIndex][4] != 0 && this.npcTable[this.targetIndex][5] > 0) {
                this.speakerName = this.speakerNames[this.targetIndex];
                if (this.speakerName.equals("\u8def\u4eba")) {
                    this.speakerName = null;
                }
                this.showSpeech(this.mapNames[this.npcTable[this.targetIndex][5] - 1]);
            } else {
                this.state = 0;
            }
        }
        if (null != this.npcTable) {
            for (int i = this.npcTable.length - 1; i >= 0; --i) {
                updateNpc(i, this.npcTable);
            }
        }
        updateMonsters();
    }

    /**
     * Only visible NPCs on or near the screen follow their paths, so a path pauses while its NPC
     * is out of view.
     */
    private void updateNpc(int index, byte[][] table) {        //     NPC触发逻辑
        if (this.isOnScreen(table[index]) && (table[index][4] == 1 || table[index][4] == 2)) {
            switch (table[index][8]) {
                case 2:
                    this.stepNpcScript(index);
                    return;
                case 4:
                    this.stepNpcScript(index);
                    // While following, the player takes the NPC's tile plus its walk offset, so
                    // both move in step, and the camera recentres.
                    if (this.followNpc != -1 && index == this.followNpc) {
                        this.playerPixelX = this.npcTable[this.followNpc][0] * 16 + this.walkOffsetX(2, this.npcAnimStates[this.followNpc][0], this.npcAnimStates[this.followNpc][1]);
                        this.playerPixelY = this.npcTable[this.followNpc][1] * 16 + this.walkOffsetY(2, this.npcAnimStates[this.followNpc][0], this.npcAnimStates[this.followNpc][1]);
                        this.followCamera();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the object as opening and blocks input; drawEventObject plays the animation and hands
     * over the contents.
     */
    private void openEvent() {
        this.npcEvents[this.targetIndex][2] = 2;
        this.pendingState = this.state;
        this.state = 10;
        this.animStep = 0;
    }

    /**
     * Draws a sprite with the animation tables of that sprite id from LevelData, using the current
     * paint context.
     */
    private void drawSprite(int sprite, int frame, int x, int y, int flip) {
        engine.drawSprite(currentGraphics, LevelData.effectImages[sprite], LevelData.npcFrames[sprite], LevelData.npcAnims[sprite], frame, x, y, flip);
    }

    /**
     * While entry 6 counts a push, the object is drawn next to the player using the push offset,
     * and it returns to tile drawing when the count wraps at moveFrames.
     */
    private void drawPushed(int index, byte[][] table, int group) {
        if (table[index][6] == 0) {
            this.spriteIndex = table[index][2];
            this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][Math.abs(table[index][7])][LevelData.animStates[group][index][0]][0], tileScreenX(table[index][0]), tileScreenY(table[index][1]), LevelData.animStates[group][index][2]);
            return;
        }
        this.spriteIndex = table[index][2];
        this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][Math.abs(table[index][7])][LevelData.animStates[group][index][0]][0], pixelScreenX(this.playerPixelX) + 8 + this.pixelOffsets[this.keyCode][0], pixelScreenY(this.playerPixelY) + 16 + this.pixelOffsets[this.keyCode][1], LevelData.animStates[group][index][2]);
        ++table[index][6];
        if (table[index][6] >= this.moveFrames) {
            table[index][6] = 0;
        }
    }

    /**
     * Behaviour in entry 8 chooses the drawing: 0 and 3 draw statically, 1 can be pushed, 2 walks
     * a path with its own frames, and 4 walks using its table animation. The animation advances
     * even for entries that are not drawn.
     */
    private void drawTableEntry(int index, byte[][] table, int group) {
        if (this.isOnScreen(table[index]) && (table[index][4] == 1 || table[index][4] == 2)) {
            switch (table[index][8]) {
                case 0:
                    this.drawStatic(index, table, group);
                    break;
                case 1:
                    this.drawPushed(index, table, group);
                    break;
                case 2:
                    this.drawWalker(index, table);
                    break;
                case 3:
                    this.drawStatic(index, table, group);
                    break;
                case 4:
                    this.drawWalking(index, table, group);
                    break;
                default:
                    break;
            }
        }
        LevelData.advanceAnimation(LevelData.animStates[group][index], LevelData.effectActions[table[index][2]][Math.abs(table[index][7])], table[index]);
    }

    /**
     * The hint blinks: frames 0 to 5 of every 8 use one image and frames 6 and 7 the other.
     */
    private void drawPickupHint() {
        if (this.pickupId != -1) {
            engine.drawSprite(97, 0, pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) - 16 - 10, 61 + (engine.tickCounter % 8 < 6 ? 0 : 1));
        }
    }

    /**
     * Entry 2 selects the image: -1 and 1 show the two opened images, and 2 plays the six-frame
     * opening animation. The animation advances every second frame, then hands the item over; if
     * addItem returns 1 the -1 image is kept.
     */
    private void drawEventObject(int index, byte[][] table) {
        switch (table[index][2]) {
            case -1:
                drawSprite(53, 2, tileScreenX(table[index][0]), tileScreenY(table[index][1]), 0);
                return;
            case 1:
                drawSprite(53, 0, tileScreenX(table[index][0]), tileScreenY(table[index][1]), 0);
                return;
            case 2:
                drawSprite(53, LevelData.effectActions[53][2][this.animStep][0], tileScreenX(table[index][0]), tileScreenY(table[index][1]), 0);
                if (this.frameTick % 2 == 0) {
                    ++this.animStep;
                }
                if (this.animStep >= 6) {
                    this.animStep = 0;
                    if (engine.addItem(this.npcEvents[this.targetIndex][3], this.npcEvents[this.targetIndex][4]) == 1) {
                        table[index][2] = -1;
                    } else {
                        table[index][2] = 1;
                    }
                    this.state = this.pendingState;
                    this.state = 11;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entries whose state is 4 are not drawn.
     */
    private void drawStatic(int index, byte[][] table, int group) {
        if (table[index][4] == 4) {
            return;
        }
        this.spriteIndex = table[index][2];
        this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][Math.abs(table[index][7])][LevelData.animStates[group][index][0]][0], tileScreenX(table[index][0]), tileScreenY(table[index][1]), LevelData.animStates[group][index][2]);
    }

    /**
     * Consumes a path of direction and count pairs, starting a new step every 4 frames. The tile
     * changes at the start of the step, and walkOffset draws the NPC from behind its new tile. A
     * count of c gives c steps; the path ends when the last pair runs out, which also releases a
     * player who is following.
     */
    private byte[] stepNpcScript(int index) {
        if (this.npcScripts[index] != null) {
            if (this.npcAnimStates[index][1] != 100) {
                ++this.npcAnimStates[index][1];
            }
            if (this.npcAnimStates[index][1] >= 4) {
                this.npcAnimStates[index][1] = 100;
                --this.npcScripts[index][1];
                if (this.npcScripts[index][1] < 0) {
                    if (this.npcScripts[index].length < 4) {
                        this.npcScripts[index] = null;
                        this.npcAnimStates[index][1] = 100;
                        if (this.followNpc != -1) {
                            this.followNpc = -1;
                            this.state = 0;
                        }
                        return this.npcScripts[index];
                    }
                    byte[] rest = new byte[this.npcScripts[index].length - 2];
                    System.arraycopy(this.npcScripts[index], 2, rest, 0, rest.length);
                    this.npcScripts[index] = rest;
                    --this.npcScripts[index][1];
                }
                this.npcAnimStates[index][1] = 0;
                this.npcAnimStates[index][0] = this.npcScripts[index][0];
                this.npcTable[index][0] += this.spriteOffsetX[this.npcScripts[index][0]];
                this.npcTable[index][1] += this.spriteOffsetY[this.npcScripts[index][0]];
            }
        }
        return this.npcScripts[index];
    }

    /**
     * Draws the table animation, shifted by the walk offset of the current step.
     */
    private void drawWalking(int index, byte[][] table, int group) {
        this.spriteIndex = table[index][2];
        this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][Math.abs(table[index][7])][LevelData.animStates[group][index][0]][0], tileScreenX(table[index][0]) + this.walkOffsetX(2, this.npcAnimStates[index][0], this.npcAnimStates[index][1]), tileScreenY(table[index][1]) + this.walkOffsetY(2, this.npcAnimStates[index][0], this.npcAnimStates[index][1]), LevelData.animStates[group][index][2]);
    }

    /**
     * An idle walker alternates two frames every two paint frames. Direction 2 uses the same
     * frames as 3 but flipped.
     */
    private void drawWalker(int index, byte[][] table) {
        if (this.npcAnimStates[index][1] == 100) {
            this.spriteIndex = table[index][2];
            this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][this.facingFrames[this.npcAnimStates[index][0] + 1]][this.frameTick % 4 / 2][0], tileScreenX(table[index][0]), tileScreenY(table[index][1]), this.npcAnimStates[index][0] == 2 ? 1 : 0);
            return;
        }
        this.drawSprite(table[index][2], this.walkFrame(2, this.npcAnimStates[index][0], this.npcAnimStates[index][1]), tileScreenX(table[index][0]) + this.walkOffsetX(2, this.npcAnimStates[index][0], this.npcAnimStates[index][1]), tileScreenY(table[index][1]) + this.walkOffsetY(2, this.npcAnimStates[index][0], this.npcAnimStates[index][1]), this.npcAnimStates[index][0] == 2 ? 1 : 0);
    }

    /**
     * Idle (step 100) is drawn with the frame of step 0.
     */
    private int walkFrame(int mode, int direction, int step) {
        if (step == 100) {
            step = 0;
        }
        return this.frameOffsets[mode][direction] + this.moveFrameDeltas[mode][step];
    }

    /**
     * The offset runs from -3 steps to 0 as the step counts 0 to 3; with 4 pixels per frame that
     * is -12, -8, -4 and 0, so the sprite glides into the tile it already occupies.
     */
    private int walkOffsetX(int mode, int direction, int step) {
        if (step == 100) {
            return 0;
        }
        return this.directionOffsets[mode][direction + 1][0] * (step - 3);
    }

    private int walkOffsetY(int mode, int direction, int step) {
        if (step == 100) {
            return 0;
        }
        return this.directionOffsets[mode][direction + 1][1] * (step - 3);
    }

    /**
     * Splits the camera into whole tiles and a remainder. cameraX -37 gives tile 2 and drawX -5.
     * When the tile changes, the buffer is shifted with copyArea and only the exposed strips are
     * redrawn.
     */
    private void drawMap(Graphics g) {
        short oldTileX = this.cameraTileX;
        short oldTileY = this.cameraTileY;
        if (this.cameraX >= 0) {
            this.cameraTileX = 0;
            this.drawX = this.cameraX;
        } else {
            this.cameraTileX = (short) (-this.cameraX / 16);
            this.drawX = this.cameraX % 16;
        }

        if (this.cameraY >= 0) {
            this.cameraTileY = 0;
            this.drawY = this.cameraY;
        } else {
            this.cameraTileY = (short) (-this.cameraY / 16);
            this.drawY = this.cameraY % 16;
        }

        int originX = this.cameraTileX * 16;
        int originY = this.cameraTileY * 16;
        // First draw after a load or resize repaints the whole 256 by 336 buffer.
        if (firstDrawn == 0) {
            this.firstDrawn = 1;
            this.drawLayer(this.bgLayer, this.moduleImages, originX, originY, this.mapTiles, g, 0, 0, 256, 336, true);
        } else if (this.cameraTileX != oldTileX || this.cameraTileY != oldTileY) {
            // 滚动已绘制的缓冲区，只重绘新露出的部分
            g.setClip(0, 0, 256, 336);
            g.copyArea(0, 0, 256, 336, -(this.cameraTileX - oldTileX) * 16, -(this.cameraTileY - oldTileY) * 16, 20);
            if (this.cameraTileX < oldTileX) {
                this.drawLayer(this.bgLayer, this.moduleImages, originX, originY, this.mapTiles, g, 0, 0, -(this.cameraTileX - oldTileX) * 16, 336, true);
            } else if (this.cameraTileX > oldTileX) {
                this.drawLayer(this.bgLayer, this.moduleImages, originX, originY, this.mapTiles, g, 256 - (this.cameraTileX - oldTileX) * 16, 0, 256, 336, true);
            }
            if (this.cameraTileY < oldTileY) {
                this.drawLayer(this.bgLayer, this.moduleImages, originX, originY, this.mapTiles, g, 0, 0, 256, -(this.cameraTileY - oldTileY) * 16, true);
            } else if (this.cameraTileY > oldTileY) {
                this.drawLayer(this.bgLayer, this.moduleImages, originX, originY, this.mapTiles, g, 0, 336 - (this.cameraTileY - oldTileY) * 16, 256, 336, true);
            }
        }
        currentGraphics.drawImage(this.screenImage, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Corrects at most one edge per call, and only on axes where the map is larger than the view,
     * since smaller maps stay centred.
     */
    private void clampCamera() {
        if (this.cameraY + this.mapPixelHeight < 320 && this.mapHeight > 20) {
            this.cameraY = 320 - this.mapHeight * 16;
            return;
        }
        if (this.cameraY > 0 && this.mapHeight > 20) {
            this.cameraY = 0;
            return;
        }
        if (this.cameraX > 0 && this.mapWidth > 15) {
            this.cameraX = 0;
            return;
        }
        if (this.cameraX + this.mapPixelWidth < 240 && this.mapWidth > 15) {
            this.cameraX = 240 - this.mapWidth * 16;
        }
    }

    /**
     * During a map change only the loading shutters are drawn. Otherwise the order is map,
     * sprites, hints, HUD, prompts, transitions, state 19 text and dialog, each drawn over the
     * previous.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        if (this.state == 6) {
            this.drawLoading();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawMap(this.graphics);
        this.drawScene(g);
        this.drawPickupHint();
        this.drawMenuHint();
        engine.drawHud();
        if (this.swordFlightUnlocked == 1) {
            this.drawTips();
        }
        this.drawSavePrompt();
        this.drawExitPrompt();
        this.drawTransitions();
        if (this.state == 19) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.splashY != 1) {
                this.drawSplash();
                // Text appears only once the splash top has scrolled down to within 90 pixels of
                // the screen top.
                if (this.splashY >= -90) {
                    engine.drawScrollingText(engine.textMargin, 205);
                }
            } else {
                // Without a splash the text is centred, rising 20 pixels for every two lines.
                engine.drawScrollingText(engine.textMargin, 120 - engine.popupRuns.length / 2 * 20);
            }
        }
        this.drawDialog();
        ++this.frameTick;
        if (this.frameTick > 10000) {
            this.frameTick = 0;
        }
    }

    /**
     * Anchored by its right edge at 240 + width - 5, so the text starts almost entirely off the
     * right side and scrolls in.
     */
    private void loadTips() {
        this.tipText = engine.nextTip("tips");
        this.tipX = (short) (240 + GameScreen2.font.stringWidth(this.tipText) - 5);
    }

    private void drawTips() {
        // Scrolls only while engine.state is -10, the same condition drawMenuHint uses for the
        // hint line.
        if (this.tipX >= 0 && engine.state == -10) {
            GameEngine.graphics.setClip(2, 0, 236, 320);
            engine.drawShadowText(1, this.tipText, this.tipX, 8, Graphics.TOP | Graphics.RIGHT);
            this.tipX -= 2;
            GameEngine.graphics.setClip(0, 0, 240, 320);
        }
    }

    private void drawSavePrompt() {
        if (this.state == 16) {
            engine.drawMultilineText("\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u8fdb\u5ea6\uff1f", 8, -15);
            engine.drawLeftSide();
            engine.drawRightSide();
            return;
        }
        if (this.state == 20) {
            engine.clearDialog();
            engine.drawMultilineText(new StringBuffer().append("\u662f\u5426\u82b1\u8d39").append(this.revivePrice).append("\u8fdb\u884c\u6062\u590d\uff1f").toString(), 8, -15);
            engine.drawLeftSide();
            engine.drawRightSide();
        }
    }

    private void drawExitPrompt() {
        if (this.state == -16) {
            engine.drawMultilineText("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 8, -15);
            engine.drawLeftSide();
            engine.drawRightSide();
        }
    }

    /**
     * Centres an open menu of 28-pixel rows: three entries start at (320 - 84) >> 1 = 118.
     */
    private void drawMenuHint() {
        if (engine.cursor != -1) {
            engine.drawMenu(120, 320 - engine.menuItems.length * 28 >> 1, 28);
            return;
        }
        if (engine.state == -10) {
            if (this.swordFlightUnlocked == 1) {
                engine.drawShadowText(1, "9\u952e\u5fa1\u5251", 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
            }
            currentGraphics.drawImage(this.arrowImages[0], 3, 317, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The shutters close as loadProgress rises: each step adds 20 pixels, so step 8 brings both
     * halves to the middle at 160.
     */
    private void drawLoading() {
        if (this.loadingImage == null) {
            this.loadingImage = engine.canvas.loadImage("/data/ui/loading.png");
        }
        currentGraphics.setColor(10135458);
        int offset = engine.canvas.loadProgress * 320 / 2 / 8;
        currentGraphics.fillRect(0, -160 + offset, 240, 160);
        currentGraphics.fillRect(0, 320 - offset, 240, 320);
        drawLoadingBands(offset, 240);
        currentGraphics.drawImage(this.loadingImage, 0, offset, Graphics.BOTTOM | Graphics.LEFT);
        currentGraphics.drawImage(this.loadingImage, 0, 320 - offset, Graphics.TOP | Graphics.LEFT);
        directGraphics.drawImage(this.loadingImage, 240, offset, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        directGraphics.drawImage(this.loadingImage, 240, 320 - offset, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Eight one-pixel colour lines edge each shutter.
     */
    private static void drawLoadingBands(int offset, int width) {
        int[] colors = new int[]{8293511, 14083294, 15332848, 14083294, 11386294, 10135458, 8293511, 7039836};
        for (int i = 0; i < 8; ++i) {
            currentGraphics.setColor(colors[i]);
            currentGraphics.drawLine(0, offset - 8 + i, width, offset - 8 + i);
            currentGraphics.drawLine(0, 320 - offset + i, width, 320 - offset + i);
        }
    }

    /**
     * Entries whose row is higher than the player's are drawn before the player and the rest
     * after, so the player overlaps what is behind. The foreground layer, emotes and objects are
     * drawn last; in mode 5 the player is drawn over everything.
     */
    private void drawScene(Graphics g) {
        if (null != this.npcEvents) {
            for (byte i = (byte) (this.npcEvents.length - 1); i >= 0; --i) {
                if (this.isBehind(this.npcEvents[i]) && this.isOnScreen(this.npcEvents[i])) {
                    this.drawEventObject(i, this.npcEvents);
                }
            }
        }
        if (null != this.effectTable) {
            for (int i = 0; i < this.effectTable.length; ++i) {
                this.drawTableEntry(i, this.effectTable, 2);
            }
        }
        if (null != this.npcTable) {
            for (int i = 0; i < this.npcTable.length; ++i) {
                if (this.isBehind(this.npcTable[i])) {
                    this.drawTableEntry(i, this.npcTable, 0);
                }
            }
        }
        this.drawMonsters();
        if (this.npcVisible && this.mapId != 5) {
            this.drawPlayer();
        }
        if (null != this.npcEvents) {
            for (byte i = (byte) (this.npcEvents.length - 1); i >= 0; --i) {
                if (this.isInFront(this.npcEvents[i]) && this.isOnScreen(this.npcEvents[i])) {
                    this.drawEventObject(i, this.npcEvents);
                }
            }
        }
        if (null != this.npcTable) {
            for (int i = 0; i < this.npcTable.length; ++i) {
                if (this.isInFront(this.npcTable[i])) {
                    this.drawTableEntry(i, this.npcTable, 0);
                }
            }
        }
        if (this.fgLayer != null) {
            this.drawLayer(this.fgLayer, this.moduleImages, -this.cameraX, -this.cameraY, this.mapTiles, g, 0, 0, 240, 320, false);
        }
        this.drawEffects();
        if (null != this.objectTable) {
            for (int i = 0; i < this.objectTable.length; ++i) {
                this.drawTableEntry(i, this.objectTable, 1);
            }
        }
        if (this.npcVisible && this.mapId == 5) {
            this.drawPlayer();
        }
    }

    /**
     * The mode picks the sprite. Modes 0 and 1 walk, 3 and 4 use one sprite, 10 leaps from its
     * start tile, 5 flies, and 11 and 12 play flight start and end. The idle frame alternates
     * every two frames, and facing 3 is drawn flipped.
     */
    private void drawPlayer() {
        if (this.mapId != 1 && this.mapId != 0) {
            if (this.mapId != 3 && this.mapId != 4) {
                if (this.mapId == 10) {
                    this.spriteIndex = 11;
                    engine.loadEffect(11);
                    this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][0][LevelData.leapFrame[0]][0], tileScreenX(LevelData.leapFrame[3]), tileScreenY(LevelData.leapFrame[4]), LevelData.leapFrame[2] ^ 1);
                    this.advanceAnim(LevelData.leapFrame, LevelData.effectActions[this.spriteIndex][0]);
                    return;
                }
                if (this.mapId == 5) {
                    this.spriteIndex = 14;
                    engine.loadEffect(14);
                    if (this.moveStep != 100) {
                        this.drawSprite(this.spriteIndex, this.currentFrame, pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
                        return;
                    }
                    this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][this.facingFrames[this.facing]][this.frameTick % 4 / 2][0], pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
                    return;
                }
                if (this.mapId == 11 || this.mapId == 12) {
                    this.spriteIndex = 14;
                    engine.loadEffect(14);
                    int anim = this.mapId == 11 ? 3 : 4;
                    this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][anim][LevelData.leapFrame[0]][0], pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, 0);
                    this.advanceFlyAnim(LevelData.leapFrame, LevelData.effectActions[this.spriteIndex][anim]);
                }
                return;
            }
            this.spriteIndex = 13;
            engine.loadEffect(13);
            if (this.moveStep == 100) {
                this.drawSprite(this.spriteIndex, 0, pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
                return;
            }
            this.drawSprite(this.spriteIndex, this.currentFrame, pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
            return;
        }
        this.spriteIndex = 10;
        if (this.moveStep != 100) {
            if (this.mapId == 0) {
                this.spriteIndex = 10;
            } else if (this.mapId == 1) {
                this.spriteIndex = 12;
                engine.loadEffect(12);
            }
            this.drawSprite(this.spriteIndex, this.currentFrame, pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
            return;
        }
        this.drawSprite(this.spriteIndex, LevelData.effectActions[this.spriteIndex][this.facingFrames[this.facing]][this.frameTick % 4 / 2][0], pixelScreenX(this.playerPixelX) + 8, pixelScreenY(this.playerPixelY) + 16, this.facing == 3 ? 1 : 0);
    }

    /**
     * The emote's position is kept in map pixels, 8 pixels right of and 20 above the target, and
     * drawEffects adds the camera each frame.
     */
    private void addEmote(int target, int emote) {
        Timeline timeline = new Timeline();
        int x;
        int y;
        if (target == 0) {
            x = this.playerPixelX;
            y = this.playerPixelY;
        } else {
            byte index = this.tableIndex(target - 1);
            x = this.npcTable[index][0] * 16;
            y = this.npcTable[index][1] * 16;
        }
        x += 8;
        y -= 20;
        timeline.init(94, emote, 0, x, y);
        this.effectList.addElement(timeline);
    }

    /**
     * Walks the list backwards so that removing a finished emote does not skip the next one.
     */
    private void drawEffects() {
        for (int i = this.effectList.size() - 1; i >= 0; --i) {
            Timeline timeline = (Timeline) this.effectList.elementAt(i);
            engine.drawSprite(timeline.groupIndex, timeline.variant, this.cameraX + timeline.originX, this.cameraY + timeline.originY, LevelData.spriteActions[timeline.groupIndex][timeline.sectionIndex][timeline.stepIndex][0]);
            timeline.tick();
            if (timeline.isRemainingAtMost(0)) {
                this.effectList.removeElementAt(i);
            }
        }
        if (null != this.npcTable) {
            for (int i = this.npcTable.length - 1; i >= 0; --i) {
                if (this.npcTable[i][6] > 0 && this.npcTable[i][8] != 1 && this.isOnScreen(this.npcTable[i])) {
                    engine.drawSprite(94, 0, this.cameraX + (this.npcTable[i][0] << 4) + 8, this.cameraY + (this.npcTable[i][1] << 4) - 20, LevelData.getTileId(this.frameTick, 94, this.npcTable[i][6]));
                }
            }
        }
    }

    /**
     * The name box widens with the name, using at least two characters. State 14 turns the page;
     * once all rows are shown it closes the dialog and returns state to 0.
     */
    private void drawDialog() {
        if (engine.firstRow >= 0) {
            this.drawDialogBox(0, 320);
            if (null != this.speakerName) {
                if (this.npcIndex != -1) {
                    engine.loadUnitResources(85 + this.npcIndex);
                    engine.drawSprite(85 + this.npcIndex, 0, 240, 275, this.dialogSpeed);
                }
                engine.drawSprite(97, 0, 0, 320, 42);
                currentGraphics.setClip(12, 0, 240, 320);
                engine.drawSprite(97, 0, Math.max(2, this.speakerName.length()) * engine.cjkCharWidth, 320, 43);
                GameEngine.resetClip();
                currentGraphics.setColor(16777157);
                GameEngine.drawText(currentGraphics, this.speakerName, 11, 255, Graphics.TOP | Graphics.LEFT);
            }
            if (this.state == 14) {
                if (engine.firstRow + engine.popupRows >= engine.textRuns.length) {
                    this.speakerName = null;
                    this.state = 0;
                    engine.clearDialog();
                    return;
                }
                engine.firstRow += engine.popupRows;
                this.state = 1;
            }
        }
    }

    /**
     * Keeps a 48-pixel margin outside the 240 by 320 view, so entries just outside still update
     * and draw.
     */
    private boolean isOnScreen(byte[] entry) {
        spriteScreenX = this.cameraX + entry[0] * 16;
        spriteScreenY = this.cameraY + entry[1] * 16;
        if (spriteScreenX >= -48 && spriteScreenX < 288 && spriteScreenY >= -48 && spriteScreenY < 368) {
            return true;
        }
        return false;
    }

    /**
     * For an entry in row 5 the threshold is 64: a player at y 80 puts the entry behind, and a
     * player at y 64 puts it in front.
     */
    private boolean isBehind(byte[] entry) {
        if (this.playerPixelY > entry[1] * 16 - 16) {
            return true;
        }
        return false;
    }

    private boolean isInFront(byte[] entry) {
        if (this.playerPixelY <= entry[1] * 16 - 16) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed priority. An active warp ignores keys, then come the shop menu, free
     * movement, the splash, a script menu, messages, dialog and the prompts. Movement is last, and
     * only when the step has ended and state is 0.
     */
    public final void keyPressed(int key) {
        if (warpActive > -1) {
            return;
        }
        if (this.selectedItem >= 0) {
            if (isConfirmKey(key)) {
                if (engine.cursor == 0) {
                    engine.openBuy();
                } else if (engine.cursor == 1) {
                    engine.openSellList();
                } else if (engine.cursor == 2) {
                    this.selectedItem = -1;
                    engine.cursor = -1;
                }
            } else {
                engine.resetInput();
                this.keyCode = (byte) key;
            }
            clearKeys();
            return;
        }
        if (this.state == 0) {
            // Leap and flight modes ignore the extra keys.
            if (this.mapId >= 10) {
                clearKeys();
                return;
            }
            // Starts flight from modes 0 and 1, and lands from mode 5.
            if (key == Canvas.KEY_NUM9) {
                if (moveStep >= moveFrames) {
                    if (this.mapId != 0 && this.mapId != 1) {
                        if (this.mapId == 5) {
                            this.startFlight(12);
                        }
                    } else {
                        this.startFlight(11);
                    }
                }
                clearKeys();
                return;
            }
            if (key == Canvas.KEY_NUM1) {
                engine.openQuestLog(0);
                clearKeys();
            } else if (key == Canvas.KEY_NUM3) {
                engine.openQuestLog(1);
                clearKeys();
            }
        } else if (this.state == 10) {
            clearKeys();
            return;
        }
        // The splash or box closes only on the 0 key and only after all its lines have scrolled
        // in.
        if (this.state == 19 && key == Canvas.KEY_NUM0 && engine.scrollLine >= engine.popupRuns.length) {
            this.splashY = 1;
            this.splashImage = null;
            engine.scrollClip = -1;
            engine.clearPopup();
            this.state = 0;
            clearKeys();
            return;
        }
        if (engine.cursor != -1) {
            if (isConfirmKey(key)) {
                menuCode = 12;
            } else {
                engine.resetInput();
                this.keyCode = (byte) key;
            }
            clearKeys();
            return;
        }
        if (this.state == 11) {
            if (isConfirmKey(key)) {
                engine.messageTimer = 0;
            }
            if (engine.messageTimer == 0) {
                this.state = 0;
            }
            return;
        }
        if (this.state == 1) {
            if (isConfirmKey(key)) {
                this.state = 14;
            }
            // The cancel key closes the dialog only when it came from an NPC talk, not from a
            // script.
            if (key == -7 && this.pendingState == 2) {
                this.state = 0;
                engine.firstRow = -1;
                this.pendingState = 0;
            }
            clearKeys();
            return;
        }
        if (this.state == 16) {
            if (isConfirmKey(key)) {
                this.state = 0;
                engine.canvas.repaintScreen();
                engine.frameCounter = 0;
                engine.state = 100;
            } else if (key == -7) {
                if (engine.openerState == 99) {
                    engine.state = 99;
                }
                this.state = 0;
            }
            clearKeys();
            return;
        }
        if (this.state == -16) {
            if (isConfirmKey(key)) {
                engine.canvas.backToMenu();
            } else if (key == -7) {
                if (engine.openerState == 99) {
                    engine.state = 99;
                }
                this.state = 0;
            }
            clearKeys();
            return;
        }
        // Paying the price heals the party and moves to state 17; without enough gold the prompt
        // stays open, and cancel goes back to the save prompt.
        if (this.state == 20) {
            if (isConfirmKey(key)) {
                if (engine.gold >= this.revivePrice) {
                    engine.gold -= this.revivePrice;
                    engine.healParty();
                    engine.frameCounter = 0;
                    engine.showTextMessage("\u6062\u590d\u5b8c\u6bd5\uff01", 0);
                    this.state = 17;
                } else {
                    engine.showTextMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
                }
            } else if (key == -7) {
                this.state = 16;
            }
            clearKeys();
            return;
        }
        if (moveStep >= moveFrames && this.state == 0) {
            if (this.state == 0 && key == -6) {
                engine.openGameMenu();
            }
            // Direction codes -1 to -4 become 1 to 4. The digit keys become negative, so KEY_NUM5
            // (53) is -53 and KEY_NUM0 (48) is -48.
            this.keyCode = (byte) -key;
            handleKey();
        }
    }

    /**
     * Both 5 and -53 examine the tile one whole step ahead. That is the direction offset times the
     * frame count: 4 pixels for 4 frames reaches 16 pixels, the next tile.
     */
    private void handleKey() {
        switch (this.keyCode) {
            case -53:
            case 5:
                interact(this.directionOffsets[this.mapId][this.facing][0] * this.moveFrameDeltas[this.mapId].length, this.directionOffsets[this.mapId][this.facing][1] * this.moveFrameDeltas[this.mapId].length);
                return;
            case -48:
                engine.openMap(false);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Pressing a new direction only turns the player, except in modes 3 and 4. There
                // only directions 1 and 2 are accepted, and they move at once.
                if (this.facing != this.keyCode) {
                    if (this.mapId != 3 && this.mapId != 4) {
                        this.setFacing(this.keyCode);
                        return;
                    }
                    if (this.keyCode != 1 && this.keyCode != 2) {
                        break;
                    }
                    this.tryMove(this.directionOffsets[this.mapId][this.keyCode][0], this.directionOffsets[this.mapId][this.keyCode][1]);
                    this.facing = this.keyCode;
                    return;
                }
                this.tryMove(this.directionOffsets[this.mapId][this.keyCode][0], this.directionOffsets[this.mapId][this.keyCode][1]);
                return;
            default:
                break;
        }
    }

    /**
     * Modes past the end of frameOffsets, such as the leap and flight modes, keep the frames they
     * have.
     */
    private void updateBaseFrame() {
        if (this.mapId < this.frameOffsets.length) {
            this.baseFrame = this.frameOffsets[this.mapId][this.facing - 1];
            this.currentFrame = this.baseFrame;
        }
    }

    /**
     * The turn counts as a two-frame step with no motion, so input waits until it ends.
     */
    private void setFacing(int direction) {    // 设置朝向
        this.facing = (byte) direction;
        this.updateBaseFrame();
        this.moveFrames = 2;
        this.moveStep = 0;
        this.moveDx = 0;
        this.moveDy = 0;
    }

    /**
     * Mode changes take effect at once and restart the step, using the current keyCode for its
     * direction.
     */
    private void setMoveMode(int mode) {
        this.moveStep = 0;
        this.mapId = (byte) mode;
        this.moveFrames = (byte) this.moveFrameDeltas[mode].length;
        this.moveDx = this.directionOffsets[this.mapId][this.keyCode][0];
        this.moveDy = this.directionOffsets[this.mapId][this.keyCode][1];
        this.updateBaseFrame();
    }

    /**
     * While a step runs, the camera scrolls against the motion only inside the scroll window, then
     * the player moves and is kept inside the map. After the last frame moveStep becomes 100, and
     * a mode queued in nextMapId takes over.
     */
    private void updateMovement() {
        if (this.moveStep < this.moveFrames) {
            if (this.moveDx > 0 && this.playerPixelX >= this.scrollMinX && this.playerPixelX < this.scrollMaxX || this.moveDx < 0 && this.playerPixelX > this.scrollMinX && this.playerPixelX <= this.scrollMaxX) {
                this.cameraX -= this.moveDx;
            }

            if (this.moveDy > 0 && this.playerPixelY >= this.scrollMinY && this.playerPixelY < this.scrollMaxY || this.moveDy < 0 && this.playerPixelY > this.scrollMinY && this.playerPixelY <= this.scrollMaxY) {
                this.cameraY -= this.moveDy;
            }

            this.clampCamera();
            this.playerPixelX += this.moveDx;
            this.playerPixelY += this.moveDy;
            // A player pushed to within 8 pixels of the far edge is set back to the last full
            // tile.
            if (this.playerPixelY < 0) {
                this.playerPixelY = 0;
            } else if (this.playerPixelY >= this.mapPixelHeight - 8) {
                this.playerPixelY = this.mapPixelHeight - 16;
            }

            if (this.playerPixelX < 0) {
                this.playerPixelX = 0;
            } else if (this.playerPixelX >= this.mapPixelWidth - 8) {
                this.playerPixelX = this.mapPixelWidth - 16;
            }

            if (this.moveDelay == 0) {
                this.currentFrame = this.baseFrame;
                if (this.mapId == 0) {
                    if (this.stepParity == 0) {
                        this.currentFrame += this.moveFrameDeltas[this.mapId][this.moveStep];
                    } else {
                        this.currentFrame += this.moveFrameDeltas[this.mapId][this.moveStep] << 1;
                    }
                    if (this.moveStep + 1 == this.moveFrames) {
                        this.stepParity ^= 1;
                    }
                } else {
                    this.currentFrame += this.moveFrameDeltas[this.mapId][this.moveStep];
                }
                this.moveDelay = 0;
            } else {
                --this.moveDelay;
            }
            ++this.moveStep;
            return;
        }
        this.moveStep = 100;
        if (this.nextMapId != -1 && this.nextMapId != this.mapId) {
            this.moveFrames = (byte) this.moveFrameDeltas[this.nextMapId].length;
            this.mapId = this.nextMapId;
        }
    }

    /**
     * Searches from the last row, so with duplicates on one tile the highest row wins.
     */
    private byte findAtTile(byte[][] table) {
        for (byte i = (byte) (table.length - 1); i >= 0; --i) {
            if (table[i][0] == this.tileX && table[i][1] == this.tileY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 99 when an NPC talk begins, 0 when the tile is off the map, and -1 otherwise; a
     * closed object on the tile starts opening.
     */
    private byte interact(int dx, int dy) {    //  取得当前坐标
        this.tileX = (byte) ((this.playerPixelX + dx) / 16);
        this.tileY = (byte) ((this.playerPixelY + dy) / 16);
        if (this.tileX >= 0 && this.tileX < this.mapWidth && this.tileY >= 0 && this.tileY < this.mapHeight) {
            byte npc = findAtTile(this.npcTable);
            if (this.state == 0 && npc != -1) {
                this.state = 2;
                this.targetIndex = npc;
                return 99;
            }
            byte event;
            if ((event = findAtTile(this.npcEvents)) != -1 && this.npcEvents[event][2] == 1) {
                this.targetIndex = event;
                this.openEvent();
                return -1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * The probe rounds toward the leading edge. At x 32, an offset of 4 tests tile (32 + 15 + 4) /
     * 16 = 3, and an offset of -4 tests tile 28 / 16 = 1. It returns -1 for a free tile, 1 for a
     * sprite or the map edge, and otherwise the tile's flag.
     */
    private byte tileBlock(int dx, int dy) {
        this.tileX = (byte) (dx >= 0 ? (this.playerPixelX + 15 + dx) / 16 : (this.playerPixelX + dx) / 16);
        this.tileY = (byte) (dy >= 0 ? (this.playerPixelY + 15 + dy) / 16 : (this.playerPixelY + dy) / 16);
        if (this.tileX >= 0 && this.tileX < this.mapWidth && this.tileY >= 0 && this.tileY < this.mapHeight) {
            byte npc;
            if ((npc = findAtTile(this.npcTable)) != -1) {
                if (this.npcTable[npc][4] != 1 && this.npcTable[npc][4] != 3) {
                    return -1;
                }
                return 1;
            }
            byte effect;
            if ((effect = findAtTile(this.effectTable)) != -1 && (this.effectTable[effect][4] == 1 || this.effectTable[effect][4] == 3)) {
                return 1;
            }
            if (findAtTile(this.npcEvents) != -1) {
                return 1;
            }
            if (this.tileFlags[this.tileX][this.tileY] != -1) {
                return (byte) this.tileFlags[this.tileX][this.tileY];
            }
            return -1;
        }
        return 1;
    }

    /**
     * Results: -1 lets the step run, 6 stops without sliding, and other values are tile flags that
     * make tryMove try to slide.
     */
    private byte checkMove(int dx, int dy) {
        this.tileX = (byte) (dx >= 0 ? (this.playerPixelX + 15 + dx) / 16 : (this.playerPixelX + dx) / 16);
        this.tileY = (byte) (dy >= 0 ? (this.playerPixelY + 15 + dy) / 16 : (this.playerPixelY + dy) / 16);
        if (this.state == 10 && this.mapId == 5) {
            return -1;
        }
        byte npc;
        if ((npc = findAtTile(this.npcTable)) != -1) {
            // A pushable NPC moves one tile away when the tile two push offsets beyond is free.
            // Its entry 6 starts the push animation, and the player enters mode 1 to follow it.
            if (this.npcTable[npc][8] == 1) {
                if (this.tileBlock(this.pixelOffsets[this.keyCode][0] << 1, this.pixelOffsets[this.keyCode][1] << 1) == -1) {
                    this.npcTable[npc][0] += this.pixelOffsets[this.keyCode][0] / 16;
                    this.npcTable[npc][1] += this.pixelOffsets[this.keyCode][1] / 16;
                    this.npcTable[npc][6] = 1;
                    this.setMoveMode(1);
                    return -1;
                }
                clearKeys();
                return 6;
            }
            if (this.npcTable[npc][4] == 1 || this.npcTable[npc][4] == 3 && this.npcTable[npc][5] > 0) {
                return 6;
            }
        }
        byte effect;
        if ((effect = findAtTile(this.effectTable)) != -1 && (this.effectTable[effect][4] == 1 || this.effectTable[effect][4] == 3)) {
            return 1;
        }
        byte trigger;
        // A trigger fires when the key matches its direction, unless its mode is 2. A mode-2
        // trigger fires only when its direction is 0.
        if ((trigger = findAtTile(this.triggerData)) != -1 && (this.keyCode == this.triggerData[trigger][2] && this.triggerData[trigger][5] != 2 || this.triggerData[trigger][5] == 2 && this.triggerData[trigger][2] == 0)) {
            this.clearKeys();
            this.state = 5;
            this.pendingState = this.state;
            this.targetIndex = trigger;
            return -1;
        }
        if (findAtTile(this.npcEvents) != -1) {
            return 6;
        }
        byte flag;
        // The new tile's flag queues the mode for the end of the step: -1 returns to walking
        // (unless flying) and 3 or 4 select those modes.
        switch (flag = (byte) this.tileFlags[this.tileX][this.tileY]) {
            case -1:
                if (this.mapId != 5) {
                    this.nextMapId = 0;
                }
                break;
            case 3:
                this.nextMapId = 3;
                break;
            case 4:
                this.nextMapId = 4;
                break;
            default:
                break;
        }
        // Modes 3 and 4 stay while either the old tile or the new one carries their flag. On a
        // normal blocked tile the flag is returned before lastTileFlag is updated.
        if (this.lastTileFlag != 3 && flag != 3) {
            if (this.lastTileFlag != 4 && flag != 4) {
                if (flag != -1) {
                    return flag;
                }
                if (this.mapId != 5) {
                    this.setMoveMode(0);
                }
            } else {
                this.setMoveMode(4);
            }
        } else {
            this.setMoveMode(3);
        }
        this.lastTileFlag = flag;
        flag = -1;
        return flag;
    }

    /**
     * Within the map, the step is checked and starts on -1 or stops on 6. A move off the map edge
     * instead looks for an edge trigger of mode 0 on the current tile that matches the key.
     */
    private void tryMove(int dx, int dy) {            // 移动处理
        this.moveDx = (byte) dx;
        this.moveDy = (byte) dy;
        if (this.playerPixelX + this.moveDx >= 0 && this.playerPixelX + this.moveDx + 15 < this.mapPixelWidth && this.playerPixelY + this.moveDy >= 0 && this.playerPixelY + this.moveDy + 15 < this.mapPixelHeight) {
            this.blockResult = this.checkMove(this.moveDx, this.moveDy);
            if (-1 == this.blockResult) {
                this.moveStep = 0;
                return;
            }
            if (6 == this.blockResult) {
                this.moveDx = 0;
                this.moveDy = 0;
                return;
            }
            // 被挡住时，检查两侧是否可以绕行
            boolean firstSideFree = this.tileBlock(this.warpData[this.keyCode][4], this.warpData[this.keyCode][5]) == -1 && this.tileBlock(this.warpData[this.keyCode][0], this.warpData[this.keyCode][1]) == -1;
            boolean secondSideFree = this.tileBlock(this.warpData[this.keyCode][6], this.warpData[this.keyCode][7]) == -1 && this.tileBlock(this.warpData[this.keyCode][2], this.warpData[this.keyCode][3]) == -1;
            // Sliding is possible only when exactly one side is free.
            if (firstSideFree == secondSideFree) {
                this.moveDx = 0;
                this.moveDy = 0;
                return;
            }
            // The first two blocked presses only count, so a tap against a corner does not slide
            // the player at once.
            if (this.walkCounter < 2) {
                ++this.walkCounter;
                return;
            }
            this.walkCounter = 0;
            if (this.mapId != 5) {
                this.mapId = 0;
            }
            this.moveStep = 0;
            byte direction;
            if (firstSideFree) {
                direction = this.warpData[this.keyCode][8];
            } else {
                direction = this.warpData[this.keyCode][9];
            }
            this.moveDx = this.directionOffsets[this.mapId][direction][0];
            this.moveDy = this.directionOffsets[this.mapId][direction][1];
            this.moveFrames = (byte) this.moveFrameDeltas[this.mapId].length;
            this.facing = direction;
            this.updateBaseFrame();
        } else {
            this.moveDx = 0;
            this.moveDy = 0;
            this.tileX = this.getTileX();
            this.tileY = this.getTileY();
            byte trigger;
            if ((trigger = this.findAtTile(this.triggerData)) != -1 && this.triggerData[trigger][5] == 0 && this.keyCode == this.triggerData[trigger][2]) {
                this.state = 5;
                this.pendingState = this.state;
                this.targetIndex = trigger;
            }
        }
    }

    /**
     * Draws a 45-pixel box above y and lays out the visible rows inside it.
     */
    private void drawDialogBox(int x, int y) {
        currentGraphics.setColor(2298115);
        currentGraphics.fillRect(x, y - 45, 240, 45);
        engine.drawSprite(97, 0, x, y, 41);
        y -= 45;
        y += 3;
        engine.drawTextRun(engine.textMargin, y, engine.popupRows);
    }

    public final void clearData() {                                          // 清除数据
        this.objectTable = null;
        this.effectTable = null;
        this.npcTable = null;
        this.npcEvents = null;
        this.triggerData = null;
        this.eventScripts = null;
    }

    /**
     * Writes the three sprite tables' saved rows without counts, then the events and triggers with
     * count and length bytes. loadNpcs reads the same layout back.
     */
    private byte[] serializeNpcs() {
        ByteArrayOutputStream stream;
        writeFlagged(stream = new ByteArrayOutputStream(), this.npcTable);
        writeFlagged(stream, this.objectTable);
        writeFlagged(stream, this.effectTable);
        writeTable(stream, this.npcEvents);
        writeTable(stream, this.triggerData);
        return stream.toByteArray();
    }

    /**
     * Only rows flagged in entry 9 are written. Because there is no count, the reader must already
     * know the table shapes from the resource.
     */
    private static void writeFlagged(ByteArrayOutputStream stream, byte[][] table) {
        try {
            for (int i = 0; i < table.length; ++i) {
                if (table[i][9] == 1) {
                    stream.write(table[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void writeTable(ByteArrayOutputStream stream, byte[][] table) {
        try {
            stream.write(table.length);
            for (int i = 0; i < table.length; ++i) {
                stream.write(table[i].length);
                stream.write(table[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Layout: a map count byte, then for each map a length byte (0 for none) and little-endian
     * shorts. An empty pointer array is written with length 0, so it reads back as null.
     */
    private short[][] readItemStates() {
        ByteArrayInputStream stream;
        short[][] states = new short[(stream = new ByteArrayInputStream(engine.accessRecordStore(3, null, 1))).read()][];
        for (int i = 0; i < states.length; ++i) {
            int length;
            if ((length = stream.read()) != 0) {
                states[i] = new short[length];
                for (int j = 0; j < states[i].length; ++j) {
                    states[i][j] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }
        return states;
    }

    /**
     * Counts are written as single bytes, so only the low 8 bits of each count are kept.
     */
    private static byte[] packItemStates(short[][] states) {
        ByteArrayOutputStream stream;
        (stream = new ByteArrayOutputStream()).write(states.length);
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == null) {
                stream.write(0);
            } else {
                stream.write(states[i].length);
                for (int j = 0; j < states[i].length; ++j) {
                    stream.write(states[i][j] & 255);
                    stream.write(states[i][j] >> 8 & 255);
                }
            }
        }
        return stream.toByteArray();
    }

    private static int random(int bound) {
        return GameEngine.nextRandom(bound);
    }

    /**
     * Both text sets are extracted by map id from data blocks 1 and 2.
     */
    private void loadTexts() {
        this.mapNames = GameEngine.decodeTextLines(GameEngine.extractEntry(engine.loadData(1), this.currentMap));
        this.speakerNames = GameEngine.decodeTextLines(GameEngine.extractEntry(engine.loadData(2), this.currentMap));
    }

    /**
     * Integer division: pixel 40 is tile 2, and a player between tiles reports the tile of their
     * top-left pixel.
     */
    public final byte getTileX() {        //      取得空间坐标
        return (byte) (this.playerPixelX / 16);
    }

    public final byte getTileY() {
        return (byte) (this.playerPixelY / 16);
    }

    /**
     * Tile sprites are anchored at the tile's bottom centre, 8 pixels right and 16 down from its
     * corner.
     */
    private int tileScreenX(int tile) {
        return this.cameraX + tile * 16 + 8;
    }

    private int tileScreenY(int tile) {
        return this.cameraY + tile * 16 + 16;
    }

    private int pixelScreenX(int pixel) {
        return this.cameraX + pixel;
    }

    private int pixelScreenY(int pixel) {
        return this.cameraY + pixel;
    }

    /**
     * Lays the text out into rows, shows the first page and enters state 1, which keyPressed
     * advances or closes.
     */
    private void showSpeech(String text) {
        engine.layoutText(text, engine.lineWidth, 0);                // 显示对白
        engine.firstRow = 0;
        this.state = 1;
    }

    /**
     * Tile tables and images reload only when the new map is in a different area group; maps in
     * the same group share them.
     */
    private void updateModule() {
        byte previous = findGroup(this.prevMap, this.mapAreas);
        byte current = findGroup(this.currentMap, this.mapAreas);
        this.moduleIndex = current;
        if (previous == current) {
            return;
        }
        engine.unloadHeadSprites();
        this.loadModule();
    }

    /**
     * After a battle: reads the map layers and the map sprites that the battle dropped again, and
     * starts from a still, redrawn map with no key pending.
     */
    public final void resetMovement() {
        readMapFile(this.currentMap);
        loadSprites();
        this.moveStep = 100;
        this.firstDrawn = 0;
        clearKeys();
    }

    /**
     * Reads the module's tile table from /data/module/<index>.data and one PNG for each image id
     * in the module.
     */
    public final void loadModule() {//         模块初始化
        byte[] data = engine.loadBytes(new StringBuffer().append("/data/module/").append(this.moduleIndex).append(".data").toString());
        engine.readOffset = 0;
        this.mapTiles = engine.readShortTable(data);
        this.moduleImages = new Image[this.moduleIds[this.moduleIndex].length];
        for (int i = 0; i < this.moduleIds[this.moduleIndex].length; ++i) {
            this.moduleImages[i] = engine.canvas.loadImage(new StringBuffer().append("/data/module/").append(this.moduleIds[this.moduleIndex][i]).append(".png").toString());
        }
    }

    /**
     * Returns the first group row containing the map, or -1 when none does.
     */
    private static byte findGroup(int map, byte[][] groups) {
        byte result = -1;
        for (byte group = 0; group < groups.length && result == -1; ++group) {
            for (byte i = 0; i < groups[group].length && result == -1; ++i) {
                if (groups[group][i] == map) {
                    result = group;
                }
            }
        }
        return result;
    }

    private void loadMapData(int map) {    // 初始化
        updateModule();
        readMapFile(map);
    }

    /**
     * File layout: a 6-byte header, a byte n, one discarded field of n bytes, then width and
     * height of n bytes each. Up to three layer blocks follow, tagged 1, 2 and 3 in order. Each
     * block has a 4-byte count and count records made of x and y (n bytes each) and a 2-byte tile
     * value.
     */
    private void readMapFile(int map) {
        byte[] tileBytes = new byte[2];
        byte[] countBytes = new byte[4];
        this.bgLayer = null;
        this.fgLayer = null;
        try {
            String path = new StringBuffer().append("/data/map/").append(map).append(".mid").toString();
            DataInputStream stream;
            (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).skipBytes(6);
            byte[] coordBytes = new byte[stream.readByte()];
            stream.readFully(coordBytes);
            stream.readFully(coordBytes);
            this.mapWidth = (short) (int) GameEngine.bytesToLong(coordBytes);
            stream.readFully(coordBytes);
            this.mapHeight = (short) (int) GameEngine.bytesToLong(coordBytes);
            this.mapPixelWidth = (short) (this.mapWidth * 16);
            this.mapPixelHeight = (short) (this.mapHeight * 16);
            this.tileFlags = new short[this.mapWidth][this.mapHeight];
            this.clearTileFlags();

            for (int layer = 0; layer < 3; ++layer) {
                byte kind;
                // Layers must appear in tag order; the first tag out of order ends reading,
                // leaving any later layers null.
                if ((kind = stream.readByte()) != layer + 1) {
                    break;
                }
                stream.readFully(countBytes);
                int count = (int) GameEngine.bytesToLong(countBytes);
                switch (kind) {
                    case 1:
                        this.bgLayer = new short[count * 3];
                        break;
                    case 2:
                        break;
                    case 3:
                        this.fgLayer = new short[count * 3];
                        break;
                    default:
                        System.out.println("exit");
                        return;
                }
                int total = count * 3;
                short pos = 0;
                while (pos < total) {
                    stream.readFully(coordBytes);
                    short x = (short) (int) GameEngine.bytesToLong(coordBytes);
                    stream.readFully(coordBytes);
                    // Rows are flipped: with a height of 20, stored row 0 becomes row 19.
                    short y = (short) (int) (this.mapHeight - 1 - GameEngine.bytesToLong(coordBytes));
                    stream.readFully(tileBytes);
                    short tile = (short) (int) GameEngine.bytesToLong(tileBytes);
                    switch (kind) {
                        case 1:
                            this.bgLayer[pos++] = x;
                            this.bgLayer[pos++] = y;
                            this.bgLayer[pos++] = tile;
                            break;
                        case 2:
                            // Layer 2 is not drawn; its values, shifted right by 3, become
                            // collision flags.
                            pos += 3;
                            this.tileFlags[x][y] = (short) (tile >> 3);
                            break;
                        case 3:
                            this.fgLayer[pos++] = x;
                            this.fgLayer[pos++] = y;
                            this.fgLayer[pos++] = tile;
                            break;
                        default:
                            break;
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Bits 3 and above of a tile value select the tile image. Its low two bits make odd rotations
     * swap width and height, and its low three bits are passed as the transform. Tiles whose box
     * does not touch the left, top, right, bottom rectangle are skipped.
     */
    private void drawLayer(short[] layer, Image[] images, int originX, int originY, short[][] tiles, Graphics g, int left, int top, int right, int bottom, boolean clear) {
        // Tiles are anchored by their bottom-left corner, so y is shifted down one
        // row.
        originY -= 16;
        if (clear) {
            g.setClip(left, top, right - left, bottom - top);
            g.setColor(0);
            g.fillRect(left, top, right - left, bottom - top);
        }
        for (int i = 0; i < layer.length; i += 3) {
            if (layer[i + 2] >= 0) {
                int tile = layer[i + 2] >> 3;
                int rotation = layer[i + 2] & 3;
                int x = layer[i] * 16 - originX;
                int y = layer[i + 1] * 16 - originY;
                short width;
                short height;
                if (rotation % 2 == 1) {
                    width = tiles[tile][4];
                    height = tiles[tile][3];
                } else {
                    width = tiles[tile][3];
                    height = tiles[tile][4];
                }
                if (x + width >= left && x <= right && y >= top && y - height <= bottom) {
                    engine.drawRegionTile(images[tiles[tile][0]], tiles[tile][1], tiles[tile][2], tiles[tile][3], tiles[tile][4], x, y, Graphics.BOTTOM | Graphics.LEFT, layer[i + 2] & 7, g);
                }
            }
        }
    }

    private void clearTileFlags() {
        if (this.tileFlags == null) {
            return;
        }
        for (int i = 0; i < this.tileFlags.length; ++i) {
            for (int j = 0; j < this.tileFlags[i].length; ++j) {
                this.tileFlags[i][j] = -1;
            }
        }
    }

    /**
     * Entry 0 is the frame and entry 1 the ticks left, refilled from each frame's duration. When
     * the last frame ends, the leap finishes by setting mode 0.
     */
    private void advanceAnim(short[] frame, short[][] frames) {
        if (frame[1] <= 0) {
            ++frame[0];
            if (frame[0] >= frames.length) {
                this.mapId = 0;
                frame[0] = 0;
                frame[1] = frames[frame[0]][1];
                --frame[1];
                return;
            }
            frame[1] = frames[frame[0]][1];
        }
        --frame[1];
    }

    /**
     * When the last frame ends, the player faces 2 and is idle. Mode 11 leads into flying mode 5
     * and mode 12 back to walking, and state 0 releases input.
     */
    private void advanceFlyAnim(short[] frame, short[][] frames) {
        if (frame[1] <= 0) {
            ++frame[0];
            if (frame[0] >= frames.length) {
                this.keyCode = 2;
                this.facing = 2;
                this.nextMapId = -1;
                if (this.mapId == 11) {
                    this.setMoveMode(5);
                } else if (this.mapId == 12) {
                    this.setMoveMode(0);
                }
                this.state = 0;
                this.moveStep = 100;
                frame[0] = 0;
                frame[1] = frames[frame[0]][1];
                --frame[1];
                return;
            }
            frame[1] = frames[frame[0]][1];
        }
        --frame[1];
    }

    /**
     * The player is moved 7 tiles at once. The leap animation is drawn from the starting tile,
     * which is why the start is saved in leapFrame 3 and 4.
     */
    private void startLeap(int direction) {
        engine.loadEffect(11);
        LevelData.resetAnimation(LevelData.leapFrame, LevelData.effectActions[11][0], direction);
        LevelData.leapFrame[3] = (short) this.getTileX();
        LevelData.leapFrame[4] = (short) this.getTileY();
        this.mapId = 10;
        this.nextMapId = -1;
        this.facing = direction == 0 ? (byte) 3 : (byte) 4;
        this.playerPixelX += (LevelData.leapFrame[2] == 0 ? -1 : 1) * 7 * 16;
    }

    /**
     * Locks input with state 10 until advanceFlyAnim ends the animation.
     */
    private void startFlight(int mode) {
        engine.loadEffect(14);
        int anim = mode == 11 ? 3 : 4;
        LevelData.resetAnimation(LevelData.leapFrame, LevelData.effectActions[14][anim], 0);
        this.mapId = (byte) mode;
        this.nextMapId = -1;
        this.moveStep = 100;
        this.state = 10;
    }

    /**
     * Fades run 8 steps. Kinds 0 and 4 open from black, 1 and 5 close to it, and 2 and 3 wipe.
     * Kinds 6 and 7 step the alpha in multiples of 520093696, which raises the top byte by 31 each
     * step. Letterbox bars grow or shrink 4 pixels per frame, up to 32.
     */
    private void drawTransitions() {
        if (this.transitionTimer > -1) {
            switch (this.transitionKind) {
                case 0:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, -320 + 20 * this.transitionTimer, 240, 320);
                    currentGraphics.fillRect(0, 320 - 20 * this.transitionTimer, 240, 320);
                    break;
                case 1:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 160 + 20 * this.transitionTimer, 240, 320);
                    currentGraphics.fillRect(0, -160 - 20 * this.transitionTimer, 240, 320);
                    break;
                case 2:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 30 * (8 - this.transitionTimer), 320);
                    break;
                case 3:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(30 * (8 - this.transitionTimer), 0, 240, 320);
                    break;
                case 4:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(-240 + 15 * this.transitionTimer, 0, 240, 320);
                    currentGraphics.fillRect(240 - 15 * this.transitionTimer, 0, 240, 320);
                    break;
                case 5:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(120 + 15 * this.transitionTimer, 0, 240, 320);
                    currentGraphics.fillRect(-120 - 15 * this.transitionTimer, 0, 240, 320);
                    break;
                case 6:
                    directGraphics.setARGBColor(520093696 * (8 - this.transitionTimer));
                    currentGraphics.fillRect(0, 0, 240, 240);
                    break;
                case 7:
                    directGraphics.setARGBColor(520093696 * this.transitionTimer);
                    currentGraphics.fillRect(0, 0, 240, 240);
                    break;
                default:
                    break;
            }
            --this.transitionTimer;
            if (this.transitionTimer == -1) {
                this.state = 0;
            }
        }

        if (this.transitionType > 0) {
            if (this.transitionType == 1 || this.transitionType == 2) {
                if (this.transitionType == 1) {
                    ++this.transitionStep;
                    if (this.transitionStep > 8) {
                        this.transitionStep = 8;
                    }
                } else if (this.transitionType == 2) {
                    --this.transitionStep;
                    if (this.transitionStep < 0) {
                        this.transitionType = 0;
                    }
                }
                int barHeight = 4 * this.transitionStep;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 240, barHeight);
                currentGraphics.fillRect(0, 320 - barHeight, 240, barHeight);
                return;
            }
            if (this.transitionType == 3) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 240, 320);
            }
        }
    }

    private void startFade(int kind) {
        this.transitionTimer = 8;
        this.transitionKind = (byte) kind;
        this.state = 10;
    }

    /**
     * Type 1 starts the bars at 0 and type 2 starts them at full height, so each animates from its
     * own end.
     */
    private void setLetterbox(byte type) {
        this.transitionType = type;
        if (type == 1) {
            this.transitionStep = 0;
            return;
        }
        if (type == 2) {
            this.transitionStep = 8;
        }
    }

    /**
     * Confirm is accepted from the codes -6 and -5 and from the 5 key.
     */
    private static boolean isConfirmKey(int key) {
        if (key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
            return false;
        }
        return true;
    }

    private void startWarp(int route) {
        this.warpActive = (byte) route;
        this.warpIndex = 0;
        this.warpSubIndex = 1;
    }

    /**
     * Flies toward each point at 8 pixels per frame, or 6 when both axes are at least 8 away, and
     * snaps once within one step. A row for another map teleports there. The route ends with a
     * landing, and from mode 0 a flight is started first.
     */
    private void updateWarp() {
        if (this.warpActive > -1 && this.state == 0) {
            if (this.mapId == 0) {
                this.startFlight(11);
                return;
            }
            if (this.mapId == 5) {
                byte[][] route = this.warpPoints[this.warpActive];
                int targetX = route[this.warpIndex][this.warpSubIndex] * 16;
                int targetY = route[this.warpIndex][this.warpSubIndex + 1] * 16;
                int speed = 8;
                int dx = targetX - this.playerPixelX;
                int dy = targetY - this.playerPixelY;
                if (Math.abs(dx) >= 8 && Math.abs(dy) >= 8) {
                    speed = 6;
                }
                if (Math.abs(dx) >= speed) {
                    this.playerPixelX += dx / Math.abs(dx) * speed;
                }
                if (Math.abs(dy) >= speed) {
                    this.playerPixelY += dy / Math.abs(dy) * speed;
                }
                this.followCamera();
                if (dx == 0 && dy == 0 || Math.abs(dy) >= Math.abs(dx)) {
                    if (dy > 0) {
                        this.facing = 2;
                    } else {
                        this.facing = 1;
                    }
                } else if (dx > 0) {
                    this.facing = 4;
                } else {
                    this.facing = 3;
                }

                if (Math.abs(this.playerPixelX - targetX) < speed && Math.abs(this.playerPixelY - targetY) < speed) {
                    this.playerPixelX = targetX;
                    this.playerPixelY = targetY;
                    this.warpSubIndex += 2;
                    if (this.warpSubIndex >= route[this.warpIndex].length) {
                        this.warpSubIndex = 1;
                        ++this.warpIndex;
                        if (this.warpIndex >= route.length) {
                            this.warpActive = -1;
                            this.followCamera();
                            this.startFlight(12);
                            return;
                        }
                        if (route[this.warpIndex][0] != this.currentMap) {
                            this.teleport(route[this.warpIndex][0], route[this.warpIndex][this.warpSubIndex], route[this.warpIndex][this.warpSubIndex + 1], this.facing - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * mapmon.dat holds the tier parameters, then the home tiles per map, then the level range and
     * ids per map, read in that order. The tier follows the lead hero's stat 17: with levels 5 and
     * 8, a stat above 10 gives tier 0, below 5 tier 2, and otherwise tier 1.
     */
    private void loadMonsters() {                //  初始化怪物
        byte[] data = engine.loadBytes("/data/mapmon.dat");
        engine.readOffset = 0;
        this.monsterParams = engine.readByteTable(data);
        this.monsterPos = null;
        this.monsterLevels = null;
        this.mapMonsters = null;
        this.monsterPos = engine.readByteTable(data)[this.currentMap];
        if (this.monsterPos.length < 1) {
            return;
        }
        this.monsterLevels = engine.readByteTable(data)[this.currentMap];
        this.mapMonsters = new short[this.monsterPos.length / 2 * 5];
        int slot = 0;
        int pos = 0;
        // Each pair of home tile bytes fills one five-short slot, leaving mode and target at 0.
        while (slot < this.mapMonsters.length) {
            this.mapMonsters[slot + 1] = (short) (this.monsterPos[pos] * 16);
            this.mapMonsters[slot + 2] = (short) (this.monsterPos[pos + 1] * 16);
            slot += 5;
            pos += 2;
        }
        if (engine.heroes[0].stats[17] > this.monsterLevels[1] + 2) {
            this.monsterTier = 0;
        } else if (engine.heroes[0].stats[17] < this.monsterLevels[0]) {
            this.monsterTier = 2;
        } else {
            this.monsterTier = 1;
        }
        this.monsterSight = this.monsterParams[this.monsterTier][0];
        this.monsterLeash = this.monsterParams[this.monsterTier][1];
        this.monsterChase = this.monsterParams[this.monsterTier][2];
        this.monsterStep = this.monsterParams[this.monsterTier][3];
    }

    /**
     * Square test: both axes must be within range, so diagonal reach is larger than straight
     * reach.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        if (Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range) {
            return true;
        }
        return false;
    }

    /**
     * When both axes still differ, the speed drops by one, so diagonal chasing is not faster.
     */
    private void moveMonster(int slot, int targetX, int targetY, int speed) {
        if (speed > 1 && this.mapMonsters[slot + 1] != targetX && this.mapMonsters[slot + 2] != targetY) {
            --speed;
        }
        if (this.mapMonsters[slot + 1] - targetX >= speed) {
            this.mapMonsters[slot + 1] -= speed;
        } else if (this.mapMonsters[slot + 1] - targetX <= -speed) {
            this.mapMonsters[slot + 1] += speed;
        }
        if (this.mapMonsters[slot + 2] - targetY >= speed) {
            this.mapMonsters[slot + 2] -= speed;
            return;
        }
        if (this.mapMonsters[slot + 2] - targetY <= -speed) {
            this.mapMonsters[slot + 2] += speed;
        }
    }

    /**
     * Picks a point within monsterSight pixels of the home tile on each axis, using random(2 *
     * sight) - sight.
     */
    private void pickWanderTarget(int slot, int pos) {
        int x = (this.monsterPos[pos] << 4) + random(this.monsterSight << 1) - this.monsterSight;
        int y = (this.monsterPos[pos + 1] << 4) + random(this.monsterSight << 1) - this.monsterSight;
        this.mapMonsters[slot + 3] = (short) x;
        this.mapMonsters[slot + 4] = (short) y;
    }

    private void drawMonsters() {
        if (engine.popupOpen == 1) {
            return;
        }
        if (this.mapMonsters != null) {
            for (byte slot = 0; slot < this.mapMonsters.length; slot += 5) {
                if (this.mapMonsters[slot] >= 0) {
                    engine.drawSprite(96, 0, this.pixelScreenX(this.mapMonsters[slot + 1] + 8), this.pixelScreenY(this.mapMonsters[slot + 2] + 16), this.frameTick % 4);
                }
            }
        }
    }

    /**
     * Marking the slot -1 stops drawing and updating it until loadMonsters rebuilds the table.
     */
    public final void removeTargetMonster() {
        if (this.targetMonster >= 0 && this.targetMonster * 5 < this.mapMonsters.length) {
            this.mapMonsters[this.targetMonster * 5] = -1;
        }
    }

    /**
     * Wanderers drift to their target, and every 24 frames they pick a new one (70%) or stop. A
     * wanderer within leash range of a walking player starts chasing. Chasers follow only while
     * the player stays within chase range of the monster's home, and start a battle on contact
     * once the player's step has ended.
     */
    private void updateMonsters() {
        if (engine.popupOpen == 1) {
            return;
        }
        if (this.startDelay > 0) {
            --this.startDelay;
            return;
        }
        if (this.monsterPos.length < 1) {
            return;
        }
        byte slot = 0;
        byte pos = 0;
        while (slot < this.mapMonsters.length) {
            if (this.mapMonsters[slot] == 0) {
                // The chase starts only in mode 0, so other movement modes do not wake monsters.
                if (this.mapId == 0 && isNear(this.mapMonsters[slot + 1], this.mapMonsters[slot + 2], this.playerPixelX, this.playerPixelY, this.monsterLeash)) {
                    this.mapMonsters[slot] = (short) this.monsterParams[this.monsterTier][3];
                } else {
                    if (this.mapMonsters[slot + 3] >= 0) {
                        this.moveMonster(slot, this.mapMonsters[slot + 3], this.mapMonsters[slot + 4], 1);
                    }
                    if (this.frameTick % 24 == 0) {
                        if (GameEngine.rollPercent(70)) {
                            this.pickWanderTarget(slot, pos);
                        } else {
                            this.mapMonsters[slot + 3] = -1;
                        }
                    }
                }
            } else if (this.mapMonsters[slot] > 0 && this.state == 0 && this.mapId <= 1) {
                if (isNear(this.monsterPos[pos] << 4, this.monsterPos[pos + 1] << 4, this.playerPixelX, this.playerPixelY, this.monsterChase)) {
                    if (this.mapId > 1) {
                        return;
                    }
                    this.targetMonster = (byte) (pos / 2);
                    if (this.moveStep >= this.moveFrames && isNear(this.mapMonsters[slot + 1], this.mapMonsters[slot + 2], this.playerPixelX, this.playerPixelY, 10)) {
                        this.startEncounter();
                        return;
                    }
                    this.moveMonster(slot, this.playerPixelX, this.playerPixelY, this.monsterStep);
                } else {
                    this.mapMonsters[slot] = 0;
                    this.pickWanderTarget(slot, pos);
                }
            }
            slot += 5;
            pos += 2;
        }
    }

    /**
     * Lead heroes above stat 17 value 7 meet random(3) + 2 enemies, others random(2) + 2. Each
     * enemy takes an id from monsterLevels entries 2 on and a level within the range. With four
     * enemies one of the first two is made to copy another's id.
     */
    private void startEncounter() {
        byte count;
        if (engine.heroes[0].stats[17] > 7) {
            count = (byte) (random(3) + 2);
        } else {
            count = (byte) (random(2) + 2);
        }
        engine.enemyTable = new byte[count][2];
        for (int i = 0; i < engine.enemyTable.length; ++i) {
            engine.enemyTable[i][0] = this.monsterLevels[GameEngine.randomRange(2, this.monsterLevels.length)];
            engine.enemyTable[i][1] = (byte) GameEngine.randomRange(this.monsterLevels[0], this.monsterLevels[1] + 1);
        }
        if (count == 4) {
            engine.enemyTable[GameEngine.randomRange(0, 2)][0] = engine.enemyTable[GameEngine.randomRange(2, 4)][0];
        }
        engine.enterBattle();
        engine.enableCapture();
    }
}
