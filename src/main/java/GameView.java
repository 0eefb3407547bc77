/*
 * Shared helpers for a 240x320 MIDP game screen. It reads resource packs and packed binary tables
 * through one shared cursor, draws bitmap digit strips and floating numbers, lays out tagged text
 * into colour and position runs and draws them, runs timed shake, flash and blink effects, moves
 * menu cursors, and manages a RecordStore save with a fixed record layout. Every binary reader and
 * writer advances readOffset, so callers reset it before each new buffer and call readers in the
 * order the data was written. Drawing uses the static graphics and directGraphics fields, which
 * must be set before any draw call.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Resource loading, number and text rendering, cursor and save helpers.
 */
public class GameView {
    /**
     * Nokia extension handle; in this class only applyFlashEffect uses it, for its translucent
     * ARGB fill.
     */
    public static DirectGraphics directGraphics;

    /**
     * Target of every static and instance draw helper here; nothing in this class assigns it.
     */
    public static Graphics graphics;

    /**
     * Width of one wide ideographic character in the shared font, used as the unit for text gaps
     * and for the reveal speed of drawScrollingText.
     */
    public final byte cjkCharWidth;
    /**
     * Sequential read cursor for binary data loaders.
     */
    public int readOffset;
    /**
     * Previous nextRandom result, kept across calls so that an immediate repeat can be altered.
     */
    public static int lastRandom = 0;
    public static Random random = new Random();

    /**
     * Cell width and height for each number size, indexed by the size or digitGroup argument; each
     * number image is a horizontal strip of such cells.
     */
    public final byte[] glyphWidths;
    public final byte[] glyphHeights;
    /**
     * One image per size from num.dat: cells 0-9 hold digits, 10 and 11 are the sign cells used
     * for centred numbers, 12 and 13 flank size 3 numbers, and 12 is also drawn by drawElement;
     * images 7 and 8 are drawn whole.
     */
    public Image[] numberImages;
    private String numberText;
    /**
     * Caller's clip rectangle, saved at the start of each number draw and put back afterwards.
     */
    public int[] clipBackup;
    private int glyphWidth;
    private int glyphHeight;
    private int currentSize;
    public byte effectCount;
    /**
     * Pool of floating numbers; each row is addressed by the OFFSET_* constants, and OFFSET_ACTIVE
     * 0 marks a free row.
     */
    private int[][] particles;
    /**
     * Settings per colour index; this class reads only column 2, the lifetime in ticks.
     */
    public byte[][] particleParams;
    /**
     * Maps a flip code 0-7 to the Sprite transform given to drawRegion.
     */
    public final int[] regionOrder;
    /**
     * Row 0 keeps a part's flip code; row 1, the opposite facing, swaps codes 0-3 with their
     * mirrored forms 4-7.
     */
    public final byte[][] flipTable;
    /**
     * Anchor per facing: facing 1 anchors parts on their right edge so that mirrored parts extend
     * leftward from the negated offset.
     */
    public final int[] offsets;
    public final byte[] directions;
    /**
     * First row of textRuns to draw; -1 until layoutText fills the main buffer.
     */
    public short firstRow;
    public String[] textLines;
    public short[][] textRuns;
    /**
     * Row index into popupRuns: drawPopupRun treats it as the first visible row, and
     * drawScrollingText as the row currently being revealed.
     */
    public short scrollLine;
    public String[] popupLines;
    public short[][] popupRuns;
    /**
     * Pixels of the scrollLine row already revealed by drawScrollingText.
     */
    public short scrollClip;
    /**
     * Colours chosen by the colour tags 0-7 and by -1 pairs in a run array.
     */
    public final int[] palette;
    /**
     * Characters that may follow '<' in layoutText input: indices 0-7 choose a colour, 8 inserts a
     * gap, 9 breaks the line, and 10 centres text.
     */
    public final char[] tagChars;
    /**
     * Run arrays for each visual line, filled during layoutText and released at its end.
     */
    private short[][] runBuffer;
    private byte lineIndex;
    /**
     * Remaining ticks of the current screen effect, -1 when idle; effectType picks shake (1),
     * blink (2) or flash (3).
     */
    public byte effectTicks;
    public byte effectType;
    /**
     * Read by drawPanel to pulse the highlight colour.
     */
    public short tickCounter;
    /**
     * Shadow and text colour pairs for drawShadowText; rows 4 and 5 are empty, so only indices 0-3
     * can be passed.
     */
    private final int[][] shadowColors;
    public byte selection;
    public byte cursorX;
    public byte cursorY;
    public byte scrollOffset;
    public byte savedCursorX;
    public byte savedCursorY;
    public byte statusMember;
    public byte statusTab;
    public byte teamPosition;
    public byte teamCount;
    /**
     * The grid has 3 rows of 4 cells; moveCursor uses gridColumns to find row edges.
     */
    public byte gridRows;
    public byte gridColumns;
    public byte cellCount;
    /**
     * Set by moveCursor when the cursor crosses to another page: moveStep is 1 for a left crossing
     * and -1 for a right one, and moved becomes 1.
     */
    public int moveStep;
    public int moved;
    /**
     * Cursor and page recorded just before a leftward page change.
     */
    public byte slideCursor;
    public byte slidePage;
    public byte dirty;
    /**
     * Key code checked by the cursor methods: -1 lowers cursorY, -2 raises it, -3 lowers the
     * horizontal index and -4 raises it.
     */
    public int lastKey;
    public RecordStore saveStore;
    public final String[] elementNames;
    public final int[] elementColors;

    public GameView() {
        // Measured once, so GameScreen2.font must be set before this constructor runs.
        this.cjkCharWidth = (byte) GameScreen2.font.charWidth('国');
        this.glyphWidths = new byte[]{4, 4, 4, 9, 7, 7, 7};
        this.glyphHeights = new byte[]{7, 7, 7, 21, 11, 11, 11};
        this.clipBackup = new int[4];
        this.effectCount = 0;
        // 20 particle slots, each with the 8 OFFSET_* fields.
        this.particles = new int[20][8];
        this.particleParams = new byte[][]{{1, 1, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}};
        this.regionOrder = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
                Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
        this.flipTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
        this.offsets = new int[]{Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT};
        this.directions = new byte[]{1, -1};
        this.firstRow = -1;
        this.textLines = null;
        this.textRuns = null;
        this.scrollLine = -1;
        this.popupLines = null;
        this.popupRuns = null;
        this.scrollClip = -1;
        this.palette = new int[]{13693175, 16126520, 16277797, 3128851, 2586878, 12132089, 16777215, 0x000000};
        this.tagChars = new char[]{'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中'};
        this.lineIndex = 0;
        this.effectTicks = -1;
        this.tickCounter = 0;
        this.shadowColors = new int[][]{{4466451, 65490}, {4466451, 16777193}, {6819840, 14352223}, {5203829, 16777157}, new int[0], new int[0]};
        this.selection = -1;
        this.gridRows = 3;
        this.gridColumns = 4;
        // Computed once here; changing gridRows or gridColumns later does not update it.
        this.cellCount = (byte) (this.gridRows * this.gridColumns);
        this.moveStep = 0;
        this.moved = 0;
        this.dirty = 1;
        this.elementNames = new String[]{"金", "木", "水", "火", "土"};
        this.elementColors = new int[]{16777215, 3128851, 2586878, 12132089};
    }

    /**
     * Loads an indexed image pack where image ids are slot positions.
     */
    public final Image[] loadImages(String path) {
        // Layout: one signed count byte, then for each image a big-endian short length followed by
        // that many encoded image bytes.
        Image[] images = null;
        try {
            DataInputStream stream;
            // A missing resource gives a null stream, so the DataInputStream read throws
            // NullPointerException, which the IOException handler does not catch; an IOException
            // leaves the remaining slots null.
            images = new Image[(stream = new DataInputStream(getClass().getResourceAsStream("/" + path))).readByte()];
            byte[] bytes = null;
            for (byte b = 0; b < images.length; b++) {
                bytes = new byte[stream.readShort()];
                stream.readFully(bytes);
                images[b] = Image.createImage(bytes, 0, bytes.length);
            }
            stream.close();
        } catch (IOException e) {
        }
        return images;
    }

    /**
     * Decodes one entry of the same pack format without reading the others; if loadImageBytes
     * returns null, file.length throws NullPointerException.
     */
    public final Image loadImage(String path, int frame) {
        byte[] file;
        return Image.createImage(file = loadImageBytes(path, frame), 0, file.length);
    }

    /**
     * Reads length big-endian UTF-16 code units from offset; b << 1 is the byte position of unit
     * b, so bytes 0x00, 0x41 give 'A'.
     */
    public static String decodeString(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int b = 0; b < length; b++) {
            buffer.append((char) (((data[offset + (b << 1)]) << 8) | ((0xFF) & data[offset + (b << 1) + 1])));
        }
        return buffer.toString();
    }

    public final String[] readStrings(byte[] data) {
        // The count is 100 plus a signed byte, so a stored -100 means no strings and 27 means 127.
        // Each string has an unbiased signed length byte and two bytes per char, so the cursor
        // skips 1 + 2 * length.
        String[] strings = new String[100 + data[readOffset++]];
        for (int b = 0; b < strings.length; b++) {
            strings[b] = decodeString(data, readOffset + 1, data[readOffset]);
            readOffset = readOffset + 1 + (data[readOffset]) * 2;
        }
        return strings;
    }

    public final String[][] readStringTable(byte[] data) {
        // An outer count, biased by 100, then that many readStrings blocks back to back.
        String[][] table = new String[data[readOffset++] + 100][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readStrings(data);
        }
        return table;
    }

    public final byte[][][] readByteCube(byte[] data) {
        // A count biased by 100, then that many readByteTable blocks.
        byte[][][] array = new byte[100 + data[readOffset++]][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = readByteTable(data);
        }
        return array;
    }

    public final byte[][] readByteTable(byte[] data) {
        // A row count biased by 100, then for each row a length biased by 100 and the raw bytes.
        // Example: bytes -99, -98, 5, 6 give one row {5, 6}.
        byte[][] matrix = new byte[100 + data[readOffset++]][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new byte[100 + data[readOffset++]];
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = data[readOffset++];
            }
        }
        return matrix;
    }

    public final byte[] readBytes(byte[] data) {
        // A length biased by 100, then the raw bytes.
        byte[] array = new byte[100 + data[readOffset++]];
        for (int i = 0; i < array.length; i++) {
            array[i] = data[readOffset++];
        }
        return array;
    }

    public final short[] readValues(byte[] data) {
        // The count is biased by 100, like the other fixed-size readers.
        short[] array = new short[100 + data[readOffset++]];
        for (int i = 0; i < array.length; i++) {
            // These shorts are little-endian (low byte first), unlike readShort, which is
            // big-endian. Java evaluates the left operand first, so the first byte read is the low
            // byte.
            array[i] = (short) ((data[readOffset++] & 0xFF) | (((data[readOffset++]) & 0xFF) << 8));
        }
        return array;
    }

    public final short[][] readShortTable(byte[] data) {
        // Counts are biased by 100; values are little-endian shorts, as in readValues.
        short[][] matrix = new short[100 + data[readOffset++]][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new short[100 + data[readOffset++]];
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = (short) ((data[readOffset++] & 0xFF) | (((data[readOffset++]) & 0xFF) << 8));
            }
        }
        return matrix;
    }

    public final short[][][] readShortCube(byte[] data) {
        // A count biased by 100, then that many readShortTable blocks.
        short[][][] array = new short[100 + data[readOffset++]][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = readShortTable(data);
        }
        return array;
    }

    public final short[][] readShortMatrixVar(byte[] data) {
        // Counts and values here are big-endian shorts with no bias, unlike readShortTable.
        short[][] matrix = new short[readShort(data)][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new short[readShort(data)];
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = readShort(data);
            }
        }
        return matrix;
    }

    public final short readShort(byte[] data) {
        // Big-endian; the cast to short sign-extends, so 0xFF, 0xFF gives -1.
        return (short) (((data[readOffset++] & 0xFF) << 8) | (data[readOffset++] & 0xFF));
    }

    public final short[][][] readShortCubeVar(byte[] data) {
        // The outer count is a big-endian short with no bias, then that many readShortMatrixVar
        // blocks.
        short[][][] array = new short[readShort(data)][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = readShortMatrixVar(data);
        }
        return array;
    }

    /**
     * Resources store an entry count followed by length-prefixed entries.
     */
    public static byte[] extractEntry(byte[] data, int index) {
        // pos starts at 1 to skip the count byte. Each entry is an unsigned big-endian 16-bit
        // length plus its payload, and readOffset is not used. Example: data {2, 0,1, 9, 0,2, 7,8}
        // with index 1 skips the first entry to pos 4 and returns {7, 8}.
        int pos = 1;
        for (int i = 0; i < index; i++) {
            int entryLength = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            pos += entryLength;
        }
        byte[] result = new byte[(((data[pos++]) & 0xFF) << 8) | (data[pos++] & 0xFF)];
        System.arraycopy(data, pos, result, 0, result.length);
        return result;
    }

    public final String[] loadTextLines(String path) {
        String data = "";
        try {
            InputStream stream;
            // The buffer holds available() bytes, but the 2-byte header is skipped first, so the
            // last two slots stay zero and decode to the trailing NUL the split below relies on.
            byte[] bytes = new byte[(stream = getClass().getResourceAsStream("/data/doc/" + path)).available()];
            stream.skip(2L);
            stream.read(bytes);
            stream.close();
            StringBuffer buffer = new StringBuffer("");
            // Each pair of bytes forms one char, low byte first; the ternaries map signed bytes to
            // 0-255. An odd byte count makes bytes[i++] run past the end, and that exception
            // escapes the IOException handler.
            for (int i = 0; i < bytes.length; ) {
                int octet;
                buffer.append((char) (((octet = bytes[i++]) < 0 ? octet + 256 : octet)
                        + (((octet = bytes[i++]) < 0 ? octet + 256 : octet) << 8)));
            }
            data = buffer.toString();
        } catch (IOException e) {
        }
        Vector<String> vec = new Vector<String>();
        try {
            int pos = 0;
            for (int x = 0; x <= data.length(); x++) {
                // The end of the text closes the last line too, unless only the trailing NUL is
                // left after the last newline.
                if (x == data.length() ? x - 1 > pos : data.charAt(x) == '\n') {
                    // x - 1 drops the character just before the newline, matching CR LF line
                    // endings, or the trailing NUL at the end of the text; a line that ends in a
                    // bare LF loses its last character.
                    vec.addElement(data.substring(pos, x - 1));
                    pos = x + 1;
                }
            }
            // Copies the Vector into an array of the same order.
            String[] docs = new String[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                docs[i] = vec.elementAt(i);
            }
            return docs;
        } catch (Exception e) {
            // Any exception while splitting gives null rather than a partial array.
            return null;
        }
    }

    public final short[] bytesToShorts(byte[] data) {
        // Resets the shared cursor, so a parse that is in progress is lost; an odd last byte is
        // ignored.
        readOffset = 0;
        int length;
        short[] result = new short[length = (data.length) >> 1];
        for (int i = 0; i < length; i++) {
            result[i] = readShort(data);
        }
        return result;
    }

    public final byte[] shortsToBytes(short[] data) {
        // Big-endian inverse of bytesToShorts, for example {258} becomes {1, 2}; it also resets
        // readOffset.
        readOffset = 0;
        int length;
        byte[] result = new byte[(length = data.length) << 1];
        for (int i = 0; i < length; i++) {
            writeShort(result, data[i]);
        }
        return result;
    }

    public final int readInt(byte[] data) {
        // Big-endian, most significant byte first.
        return (((data[readOffset++] & 0xFF) << 24) | ((data[readOffset++] & 0xFF) << 16) | ((data[readOffset++] & 0xFF) << 8) | (data[readOffset++] & 0xFF));
    }

    public final void writeInt(byte[] buffer, int value) {
        // Writes at readOffset, the same cursor the readers advance.
        buffer[readOffset++] = (byte) ((value >> 24) & 0xFF);
        buffer[readOffset++] = (byte) ((value >> 16) & 0xFF);
        buffer[readOffset++] = (byte) ((value >> 8) & 0xFF);
        buffer[readOffset++] = (byte) ((value >> 0) & 0xFF);
    }

    public final void writeShort(byte[] buffer, int value) {
        buffer[readOffset++] = (byte) ((value >> 8) & 0xFF);
        buffer[readOffset++] = (byte) ((value >> 0) & 0xFF);
    }

    public final byte readByte(byte[] data) {
        return data[readOffset++];
    }

    public final void writeByte(byte[] buffer, int value) {
        buffer[readOffset++] = (byte) value;
    }

    /**
     * Decodes little-endian UTF-16 text after a two-byte header and splits it into lines.
     */
    public static String[] decodeTextLines(byte[] data) {
        try {
            String s = null;
            StringBuffer buffer = new StringBuffer("");
            // i starts at 2 to skip the header.
            for (int i = 2; i < data.length; ) {
                int octet;
                buffer.append((char) (((octet = data[i++]) < 0 ? octet + 256 : octet)
                        + (((octet = data[i++]) < 0 ? octet + 256 : octet) << 8)));
            }
            s = buffer.toString();
            Vector<String> vec = new Vector<String>();
            int pos = 0;
            for (int i = 0; i <= s.length(); i++) {
                // Unlike loadTextLines, the slice keeps every character up to the newline, so any
                // carriage return stays in the line; text after the last newline is a line too.
                if (i == s.length() ? i > pos : s.charAt(i) == '\n') {
                    vec.addElement(s.substring(pos, i));
                    pos = i + 1;
                }
            }
            String[] parts = new String[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                parts[i] = vec.elementAt(i);
            }
            return parts;
        } catch (Exception e) {
            // Any failure, including an odd byte count, gives null.
            return null;
        }
    }

    public static boolean rollPercent(int percent) {
        // nextRandom(100) yields 0-99, so percent 0 never succeeds and 100 or more always does.
        if (nextRandom(100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Returns a random value below maxExclusive, altering it when it repeats the previous result.
     */
    public static int nextRandom(int maxExclusive) {
        int value;
        // Masking the sign bit keeps the remainder non-negative. On a repeat it returns (value *
        // 2) % maxExclusive instead; for a value of 0 that is 0 again. Example with maxExclusive
        // 10: previous 3 and a fresh 3 give 6. maxExclusive 0 throws ArithmeticException.
        if ((value = (random.nextInt() & Integer.MAX_VALUE) % maxExclusive) == lastRandom) {
            lastRandom = ((value << 1) % maxExclusive);
            return lastRandom;
        }
        lastRandom = value;
        return value;
    }

    public static int randomRange(int start, int end) {
        // Equal bounds return start without drawing; otherwise the result lies from start to end -
        // 1.
        if (start == end) {
            return start;
        }
        return start + nextRandom(end - start);
    }

    public static int pickWeightedIndex(byte[] weights) {
        // weights are cumulative thresholds out of 100, checked in order, and the first one above
        // the roll wins. Example {30, 80, 100} with roll 50 gives index 1. If no threshold exceeds
        // the roll, index 0 is returned.
        int roll = nextRandom(100);
        for (int b = 0; b < weights.length; b++) {
            if (roll < weights[b]) {
                return b;
            }
        }
        return 0;
    }

    public final byte[] loadImageBytes(String path, int frame) {
        byte[] bytes = null;
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass().getResourceAsStream("/" + path))).readByte();
            // Skips the count byte and the first frame entries by their short lengths; any
            // exception, including a missing resource, leaves the result null.
            for (byte b = 0; b < frame; b++) {
                stream.skipBytes(stream.readShort());
            }
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            stream.close();
        } catch (Exception localException) {
        }
        return bytes;
    }

    public final byte[] loadBytes(String path) {
        byte[] bytes = null;
        try {
            DataInputStream stream;
            // path is used as given, without the leading slash the image loaders add. A length of
            // 32768 or more reads as negative, the allocation throws, and null is returned.
            bytes = new byte[(stream = new DataInputStream(getClass().getResourceAsStream(path))).readShort()];
            stream.readFully(bytes);
            stream.close();
        } catch (Exception localException) {
        }
        return bytes;
    }

    public final void loadNumberImages() {
        // Must run before drawNumber, drawNumberSimple or drawElement, which index numberImages.
        this.numberImages = loadImages("data/ui/num.dat");
    }

    public final void drawNumber(int rawValue, int x, int y, int alignment, int digitGroup) {
        switch (digitGroup) {
            // Sizes 7 and 8 are single images centred on x, not digit strips.
            case 7:
            case 8:
                graphics.drawImage(this.numberImages[digitGroup], x, y, Graphics.TOP | Graphics.HCENTER);
                return;
            default:
                this.clipBackup[0] = graphics.getClipX();
                this.clipBackup[1] = graphics.getClipY();
                this.clipBackup[2] = graphics.getClipWidth();
                this.clipBackup[3] = graphics.getClipHeight();
                this.glyphWidth = this.glyphWidths[digitGroup];
                this.glyphHeight = this.glyphHeights[digitGroup];
                this.currentSize = digitGroup;
                // Only the magnitude is drawn as digits; the sign shows only through the cell
                // added for alignment 2.
                this.numberText = String.valueOf(Math.abs(rawValue));
                int length = this.numberText.length();
                int startX = 0;
                // 0 starts at x, 1 ends at x, and 2 centres on x; any other value starts at screen
                // x 0. Example: x 100 with 3 digits of width 4 gives ((200 - 12) >> 1) = 94.
                switch (alignment) {
                    case 0:
                        startX = x;
                        break;
                    case 1:
                        startX = x - length * this.glyphWidth;
                        break;
                    case 2:
                        startX = ((x << 1) - length * this.glyphWidth) >> 1;
                        break;
                }
                int drawX = 0;
                for (byte b = 0; b < length; b++) {
                    drawX = startX + b * this.glyphWidth;
                    // clipRect intersects with the caller's clip, and the strip is shifted left by
                    // digit times width so only that digit's cell falls inside.
                    graphics.clipRect(drawX, y, this.glyphWidth, this.glyphHeight);
                    graphics.drawImage(this.numberImages[this.currentSize], drawX - (this.numberText.charAt(b) - '0') * this.glyphWidth, y, 0);
                    // Restored after each digit, because clipRect only narrows the clip.
                    graphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2], this.clipBackup[3]);
                }
                // Size 3 numbers get cell 12 two cells before the first digit and cell 13 right
                // after the last; these use setClip, so the caller's clip does not limit them.
                if (digitGroup == 3) {
                    for (byte b = 0; b < 2; b++) {
                        drawX = startX + ((b == 0) ? -2 : length) * this.glyphWidth;
                        graphics.setClip(drawX, y, this.glyphWidth, this.glyphHeight);
                        graphics.drawImage(this.numberImages[this.currentSize], drawX - ((b + 12) * this.glyphWidth), y, 0);
                    }
                }
                // A centred number gets a sign cell just left of its digits: cell 10 for positive
                // values and cell 11 for zero or negative.
                if (alignment == 2) {
                    graphics.setClip(startX - this.glyphWidth, y, this.glyphWidth, this.glyphHeight);
                    graphics.drawImage(this.numberImages[this.currentSize], startX - this.glyphWidth - ((rawValue > 0) ? 10 : 11) * this.glyphWidth, y, 0);
                }
                graphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2], this.clipBackup[3]);
                return;
        }
    }

    /**
     * Draws String.valueOf(value) digit by digit with no sign cell or frame cells; alignment 2 is
     * not handled and starts at 0, and setClip replaces the caller's clip for each digit.
     */
    public final void drawNumberSimple(int value, int x, int y, int alignment, int digitGroup) {
        this.clipBackup[0] = graphics.getClipX();
        this.clipBackup[1] = graphics.getClipY();
        this.clipBackup[2] = graphics.getClipWidth();
        this.clipBackup[3] = graphics.getClipHeight();
        this.glyphWidth = this.glyphWidths[digitGroup];
        this.glyphHeight = this.glyphHeights[digitGroup];
        this.currentSize = digitGroup;
        this.numberText = String.valueOf(value);
        int width = this.numberText.length();
        int startX = 0;
        switch (alignment) {
            case 0:
                startX = x;
                break;
            case 1:
                startX = x - width * this.glyphWidth;
                break;
        }
        int drawX = 0;
        for (byte b = 0; b < width; b++) {
            drawX = startX + b * ((digitGroup == 3) ? 9 : this.glyphWidth);
            graphics.setClip(drawX, y, this.glyphWidth, this.glyphHeight);
            graphics.drawImage(this.numberImages[this.currentSize], drawX - (this.numberText.charAt(b) - '0') * this.glyphWidth, y, 0);
        }
        graphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2], this.clipBackup[3]);
    }

    /**
     * Column indices into each particle row.
     */
    private static final int OFFSET_VALUE = 0;
    private static final int OFFSET_TICK = 1;
    private static final int OFFSET_X = 2;
    private static final int OFFSET_Y = 3;
    private static final int OFFSET_ALIGN = 4;
    private static final int OFFSET_SIZE = 5;
    private static final int OFFSET_COLOR = 6;
    private static final int OFFSET_ACTIVE = 7;

    public final void spawnParticle(int value, int x, int y, int alignment, int size, int colorIndex) {
        // Sizes 3 and 4 are forced negative, so a centred one draws the non-positive sign cell.
        if (size == 3 || size == 4) {
            value = -Math.abs(value);
        }

        // Takes the highest free slot; when all 20 are busy the number is dropped.
        for (int b = this.particles.length - 1; b >= 0; b--) {
            if (this.particles[b][OFFSET_ACTIVE] == 0) {
                this.particles[b][OFFSET_ACTIVE] = 1;
                this.particles[b][OFFSET_VALUE] = value;
                this.particles[b][OFFSET_TICK] = 0;
                this.particles[b][OFFSET_X] = x;
                this.particles[b][OFFSET_Y] = y;
                this.particles[b][OFFSET_ALIGN] = alignment;
                this.particles[b][OFFSET_SIZE] = size;
                this.particles[b][OFFSET_COLOR] = colorIndex;
                break;
            }
        }
    }

    public final void clearParticles() {
        for (int b = this.particles.length - 1; b >= 0; b--) {
            this.particles[b][OFFSET_ACTIVE] = 0;
        }
    }

    public final void updateParticles() {
        // effectCount ends as the number of particles that were active when this frame began,
        // including any that expire during it.
        this.effectCount = 0;
        for (int i = this.particles.length - 1; i >= 0; i--) {
            if (this.particles[i][OFFSET_ACTIVE] == 1) {
                this.stepParticle(this.particles[i]);

                // rise quickly during the first frames
                if (this.particles[i][OFFSET_TICK] <= 7) {
                    // The rise shrinks by one pixel per tick: 6 at tick 1 down to 0 at tick 7, 21
                    // pixels in all.
                    this.particles[i][OFFSET_Y] -= 7 - this.particles[i][OFFSET_TICK];
                }

                // Even slots drift right and odd slots left by one pixel per frame; consecutive
                // spawns take adjacent slots, so they drift apart.
                if (i % 2 == 0) {
                    this.particles[i][OFFSET_X]++;
                } else {
                    this.particles[i][OFFSET_X]--;
                }
                this.effectCount++;
            }
        }
    }

    public final void stepParticle(int[] particle) {
        // The tick advances before drawing, so a particle is drawn at ticks 1 to its lifetime and
        // freed on the frame it reaches it; the lifetime is 10 for every particleParams row, and
        // the colour index must be 0-5.
        particle[OFFSET_TICK]++;

        this.drawNumber(particle[OFFSET_VALUE], particle[OFFSET_X], particle[OFFSET_Y], particle[OFFSET_ALIGN], particle[OFFSET_SIZE]);

        if (particle[OFFSET_TICK] >= this.particleParams[particle[OFFSET_COLOR]][2]) {
            particle[OFFSET_ACTIVE] = 0;
        }

    }

    public final void drawElement(int x, int y, int digitGroup) {
        // Draws cell 12 of the chosen strip, then clears the clip to the whole screen instead of
        // restoring the previous one.
        graphics.setClip(x, y, this.glyphWidths[digitGroup], this.glyphHeights[digitGroup]);
        graphics.drawImage(this.numberImages[digitGroup], x - 12 * this.glyphWidths[digitGroup], y, 0);
        resetClip();
    }

    public static void resetClip() {
        // Sets the full 240x320 screen; any clip set earlier is discarded.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void resetTranslate() {
        // Subtracts the current translation, returning the origin to 0,0.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Converts CMYK percentages to an RGB colour.
     */
    public static int blendColor(int cyan, int magenta, int yellow, int black) {
        // Each percentage maps to 0-255 by integer division, and each channel is (255 - ink)(255 -
        // k) / 255. Example: 0, 0, 100, 0 gives red 255, green 255 and blue 0.
        int c = cyan * 255 / 100;
        int m = magenta * 255 / 100;
        int y = yellow * 255 / 100;
        int k = black * 255 / 100;
        return ((255 - c) * (255 - k) / 255 << 16) + ((255 - m) * (255 - k) / 255 << 8)
                + (255 - y) * (255 - k) / 255;
    }

    public final void drawSprite(Graphics g, Image image, short[][] region, short[][][] shape, int regionId, int x, int y, int facing) {
        // Each part in shape[regionId] is {region index, x offset, y offset, flip code}, and each
        // region row is {source x, source y, width, height}. For facing 1 the x offset is negated,
        // the anchor becomes top-right and the flip codes are mirrored, so the whole sprite
        // reflects about x; facing must be 0 or 1.
        for (int i = 0; i < shape[regionId].length; i++) {
            this.drawRegionTile(image, region[shape[regionId][i][0]][0], region[shape[regionId][i][0]][1], region[shape[regionId][i][0]][2], region[shape[regionId][i][0]][3], x + shape[regionId][i][1] * this.directions[facing], shape[regionId][i][2] + y, this.offsets[facing], this.flipTable[facing][shape[regionId][i][3]], g);
        }
    }

    public final void drawRegionTile(Image image, int sx, int sy, int width, int height, int x, int y, int anchor, int flip, Graphics g) {
        g.drawRegion(image, sx, sy, width, height, this.regionOrder[flip], x, y, anchor);
    }

    public static long bytesToLong(byte[] data) {
        // Bytes are little-endian, and for lengths 1 and 2 each term is cast down before adding.
        long result = 0;

        int length = data.length;

        // Lengths other than 1, 2, 4 and 8 match no case and return 0. Example: {1, 2} gives 1 +
        // 512 = 513.
        for (int b = 0; b < length; b++) {
            switch (length) {
                case 1:
                    result += (byte) ((data[b] & 255) << b * 8);
                    break;
                case 2:
                    result += (short) ((data[b] & 255) << b * 8);
                    break;
                case 4:
                    result += (data[b] & 255) << b * 8;
                    break;
                case 8:
                    result = result + ((long) (data[b] & 255) << b * 8);
                    break;
            }
        }
        return result;
    }

    public final void drawTextRun(int x, int y, int height) {
        int start = this.firstRow;

        int length = this.textRuns.length;

        // Draws at most height rows from firstRow, 20 pixels apart. A -1 pair sets the colour from
        // palette; any other pair draws textLines at that index, offset from x. layoutText with
        // target 0 must run first.
        for (int row = start, baseline = y; row < this.firstRow + height && row < length; row++, baseline += 20) {
            for (int run = 0; run < this.textRuns[row].length; run += 2) {
                if (this.textRuns[row][run] == -1) {
                    graphics.setColor(this.palette[this.textRuns[row][run + 1]]);
                } else {
                    graphics.drawString(this.textLines[this.textRuns[row][run]], this.textRuns[row][run + 1] + x, baseline, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void drawPopupRun(int x, int y, int height) {
        int start = this.scrollLine;

        int length = this.popupRuns.length;

        // Same as drawTextRun but for the popup buffers, starting at scrollLine; layoutText with
        // target 1 must run first.
        for (int row = start, baseline = y; row < this.scrollLine + height && row < length; row++, baseline += 20) {
            for (int run = 0; run < this.popupRuns[row].length; run += 2) {
                if (this.popupRuns[row][run] == -1) {
                    graphics.setColor(this.palette[this.popupRuns[row][run + 1]]);
                } else {
                    graphics.drawString(this.popupLines[this.popupRuns[row][run]], this.popupRuns[row][run + 1] + x, baseline, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void drawScrollingText(int x, int y) {
        int start = 0;

        // Rows before scrollLine are drawn whole, 22 pixels apart; the scrollLine row is clipped
        // to a width of x + scrollClip, so it appears gradually.
        for (int row = start, baseline = y; row <= this.scrollLine && row < this.popupRuns.length; row++, baseline += 22) {
            if (row == this.scrollLine) {
                graphics.setClip(0, 0, x + this.scrollClip, 320);
            }
            for (int run = 0; run < this.popupRuns[row].length; run += 2) {
                if (this.popupRuns[row][run] == -1) {
                    graphics.setColor(this.palette[this.popupRuns[row][run + 1]]);
                } else {
                    graphics.drawString(this.popupLines[this.popupRuns[row][run]], this.popupRuns[row][run + 1] + x, baseline, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Called after every row, so the clip is the full screen again after the partly shown
            // row.
            resetClip();
        }

        // Each call widens the reveal by half a wide character; past 240 it starts the next row.
        // With a 16-pixel character that is 8 pixels per call, so 31 calls per row.
        if (this.scrollLine < this.popupRuns.length) {
            this.scrollClip += this.cjkCharWidth / 2;
            if (this.scrollClip > 240) {
                this.scrollClip = 0;

                this.scrollLine++;
            }
        } else {

            // Once every row is shown, the prompt to continue is drawn at the bottom centre
            // instead.
            graphics.setColor(this.palette[0]);

            graphics.drawString("按0键继续", 120, 312, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Wraps tagged text to maxWidth, building up to 40 text rows and 20 visual lines. A text row
     * is a piece of one colour on one line; a line's run array alternates (-1, colour) and (row,
     * x) pairs. Target 0 fills textLines and textRuns and resets firstRow; target 1 fills the
     * popup buffers and resets scrollLine. Going past either limit throws.
     */
    public final void layoutText(String text, int maxWidth, int targetBuffer) {
        this.dirty = 0;

        this.runBuffer = new short[20][];

        StringBuffer[] lines = new StringBuffer[40];

        // 1 when characters were added to the current row since the last tag, so a tag first
        // closes that row as its own run.
        int pendingText = 0;

        this.lineIndex = 0;

        short row = 0;
        short col = 0;

        short len = (short) text.length();

        int width = 0;
        short color = 0;

        // Each visual line begins with a colour pair, so it draws in the right colour on its own.
        this.appendRunElement(-1, color, this.runBuffer[this.lineIndex]);

        for (int b = 0; b < len; ) {
            // A tag is '<', one tag character, then anything up to '>'; the whole tag is skipped
            // whether or not its character matches.
            if (text.charAt(b) == '<') {
                if (pendingText != 0) {
                    this.appendRunElement(row, col, this.runBuffer[this.lineIndex]);
                    row++;
                    // The next piece starts right after the closed one on the same line.
                    col += width;
                }

                int tagEnd = text.indexOf('>', b);

                for (byte tagIndex = 0; tagIndex < this.tagChars.length; tagIndex++) {
                    if (this.tagChars[tagIndex] != text.charAt(b + 1)) {
                        continue;
                    }
                    if (tagIndex >= 0 && tagIndex <= 7) {
                        // Colour tags add a colour pair now and keep the colour for later lines.
                        this.appendRunElement(-1, tagIndex, this.runBuffer[this.lineIndex]);
                        color = tagIndex;
                    } else if (tagIndex == 8) {
                        // The gap tag advances col by one wide character; on overflow a new visual
                        // line starts with col already one character in.
                        if ((col += this.cjkCharWidth) > maxWidth) {
                            col = this.cjkCharWidth;
                            this.lineIndex++;
                        }

                    } else if (tagIndex == 9) {
                        // The line-break tag starts the next visual line at col 0 and repeats the
                        // current colour there.
                        this.lineIndex++;
                        col = 0;
                        this.appendRunElement(-1, color, this.runBuffer[this.lineIndex]);

                    } else if (tagIndex == 10) {

                        // Measures the text after the three-character tag up to the next "<回" and
                        // sets col to half the spare width; maxWidth 200 and 80 pixels of text
                        // give col 60.
                        col = (short) (maxWidth - GameScreen2.font.stringWidth(text.substring(b + 3, text.indexOf("<回", b + 3))) >> 1);
                    }
                    break;
                }
                b = tagEnd + 1;
                pendingText = 0;
                continue;
            }
            if (lines[row] == null) {
                // A new text row starts its measured width at 0.
                width = 0;
                lines[row] = new StringBuffer();
            }

            lines[row].append(text.charAt(b));
            width += GameScreen2.font.charWidth(text.charAt(b));
            // On overflow the character is removed and b is not advanced; the row is closed as a
            // run and the next visual line starts at col 0 with the current colour, so the same
            // character is tried again on the new row.
            if (col + width > maxWidth) {
                lines[row].deleteCharAt(lines[row].length() - 1);
                width -= GameScreen2.font.charWidth(text.charAt(b));
                this.appendRunElement(row, col, this.runBuffer[this.lineIndex]);
                row++;
                this.lineIndex++;
                col = 0;
                this.appendRunElement(-1, color, this.runBuffer[this.lineIndex]);
            } else {
                // The last character closes the final row and moves lineIndex past that line.
                if (b >= len - 1) {
                    this.appendRunElement(row, col, this.runBuffer[this.lineIndex]);
                    row++;
                    this.lineIndex++;
                }

                b++;
            }

            pendingText = 1;
        }

        short[][] runs = new short[this.lineIndex][];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = this.runBuffer[i];
        }

        // row counts every closed text row, so each of these indices was filled.
        String[] built = new String[row];
        for (int i = 0; i < built.length; i++) {
            built[i] = lines[i].toString();
        }

        // The work buffer is released; only the trimmed copies are kept.
        this.runBuffer = null;
        if (targetBuffer == 0) {
            this.textLines = null;
            this.textRuns = null;

            this.textLines = built;
            this.textRuns = runs;

            this.firstRow = 0;
        } else if (targetBuffer == 1) {
            this.popupLines = null;
            this.popupRuns = null;

            this.popupLines = built;
            this.popupRuns = runs;

            this.scrollLine = 0;
        }
    }

    /**
     * Grows the array by one pair, copying the old contents, and stores the result in
     * runBuffer[lineIndex]; callers pass that same line's array. Row -1 marks a colour pair whose
     * second value is a palette index.
     */
    private void appendRunElement(int row, short col, short[] current) {
        short[] run;

        if (current == null) {
            run = new short[2];

            run[0] = (short) row;
            run[1] = col;
        } else {
            int length = current.length;

            run = new short[length + 2];

            System.arraycopy(current, 0, run, 0, length);

            run[length] = (short) row;
            run[length + 1] = col;
        }

        this.runBuffer[this.lineIndex] = run;
    }

    public final void startScreenEffect(int type, int ticks) {
        // Only one effect is active: a new call replaces the type and count. ticks is cast to
        // byte, so values above 127 wrap negative.
        this.effectType = (byte) type;
        this.effectTicks = (byte) ticks;
    }

    public final void applyFlashEffect() {
        // Runs for effectTicks + 1 frames, counting down to -1.
        if (this.effectTicks > -1 && this.effectType == 3) {
            this.effectTicks--;

            // Integer.MIN_VALUE as ARGB has alpha 0x80 and black RGB, giving a half-transparent
            // dark fill.
            directGraphics.setARGBColor(Integer.MIN_VALUE);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public final void applyShakeEffect() {
        if (this.effectTicks >= 0 && this.effectType == 1) {
            // Even ticks move down one pixel and odd ticks move up one. Because translate
            // accumulates, the view alternates between its origin and one pixel off until
            // resetTranslate clears it after the last tick.
            byte[][] pattern = {{0, 1}, {0, -1}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};

            graphics.translate(pattern[this.effectTicks % 6][0], pattern[this.effectTicks % 6][1]);
            this.effectTicks--;
            if (this.effectTicks < 0) {
                resetTranslate();
            }
        }
    }

    public final void applyBlinkEffect() {
        if (this.effectTicks >= 0 && this.effectType == 2) {
            // Only even ticks draw the fill; GameScreen2.pause(80) is called on every tick.
            if (this.effectTicks % 2 < 1) {
                graphics.setColor(15658734);
                graphics.fillRect(0, 0, 240, 320);
            }

            GameScreen2.pause(80);

            this.effectTicks--;
        }
    }

    public final void drawPanel(boolean isActive, int x, int y, int width, int height) {
        // Fills the panel and draws two inset borders; width and height are reduced by 1 first
        // because drawRect covers one pixel more than its size.
        graphics.setColor(3217671);
        graphics.fillRect(x, y, width, height);
        width--;
        height--;
        graphics.setColor(16766333);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(6896388);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        if (isActive) {
            // For a non-negative tickCounter this runs 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, so black goes
            // from 0 to 40 percent and the outer and inner highlight pulse.
            int count = Math.abs(this.tickCounter % 10 - 5);
            int base = blendColor(5, 13, 94, count * 8);
            graphics.setColor(base);

            graphics.drawRect(x - 1, y - 1, width + 2, height + 2);

            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        }
    }

    public static void drawBox(int x, int y, int width, int height) {
        // A black fill 2 pixels larger shows on the right and bottom; the inner fill, one pixel
        // in, leaves the second colour as a one-pixel line along the top and left.
        graphics.setColor(0);
        graphics.fillRect(x, y, width + 2, height + 2);
        graphics.setColor(9861993);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(5652787);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    public static void drawRoundButton(boolean isActive, int y) {
        // A 44-pixel rounded square at x 9 and y + 6; the 43-pixel face leaves a black edge on the
        // right and bottom, and active buttons get two outlines.
        graphics.setColor(0);
        graphics.fillRoundRect(9, 6 + y, 44, 44, 4, 4);
        graphics.setColor(14132583);
        graphics.fillRoundRect(9, 6 + y, 43, 43, 4, 4);

        if (isActive) {
            graphics.setColor(65490);
            graphics.drawRoundRect(9, 6 + y, 43, 43, 4, 4);
            graphics.setColor(180896);
            graphics.drawRoundRect(10, 7 + y, 41, 41, 4, 4);
        }
    }

    public static void drawBar(boolean isActive, int y, int height) {
        // A full-width bar from x 3 to 237, starting 14 pixels below y: one-pixel top line, then
        // height pixels of body; active bars get three outlines.
        graphics.setColor(0);
        graphics.fillRect(3, 14 + y, 234, height + 4);
        graphics.setColor(9861993);
        graphics.fillRect(4, 15 + y, 232, 1);
        graphics.setColor(5652787);
        graphics.fillRect(4, 16 + y, 232, height);
        if (isActive) {
            graphics.setColor(65490);
            graphics.drawRect(3, 14 + y, 234, height + 3);
            graphics.setColor(180896);
            graphics.drawRect(4, 15 + y, 232, height + 2);
            graphics.setColor(96355);
            graphics.drawRect(4, 16 + y, 232, height);
        }
    }

    public final void drawShadowText(int index, String text, int x, int y, int anchor) {
        // The shadow is drawn one pixel down and right, then the text on top.
        graphics.setColor(this.shadowColors[index][0]);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(this.shadowColors[index][1]);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(int outlineColor, int textColor, String text, int x, int y, int anchor) {
        // Four copies one pixel off in each direction form the outline, then the text is drawn on
        // top.
        graphics.setColor(outlineColor);

        graphics.drawString(text, x - 1, y, anchor);

        graphics.drawString(text, x, y - 1, anchor);

        graphics.drawString(text, x + 1, y, anchor);

        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(textColor);

        graphics.drawString(text, x, y, anchor);
    }

    public final void saveCursor() {
        // Also resets scrollOffset, so restoreCursor brings back the position but not the scroll.
        this.scrollOffset = 0;

        this.savedCursorX = this.cursorX;
        this.savedCursorY = this.cursorY;
    }

    public final void restoreCursor() {
        this.cursorX = this.savedCursorX;
        this.cursorY = this.savedCursorY;
    }

    public final byte handleKey(int cols, int rows, int mask, int wrap, int mode) {
        // Mask bit 16 enables left and right, bit 1 up and down; wrap 1 wraps at the edges. It
        // returns 0 for an enabled direction key even if the cursor could not move, and -1 for any
        // other key or a disabled axis.
        if (this.lastKey == -4 && (mask & 16) > 0) {
            if (this.cursorX < cols - 1) {
                this.cursorX++;

                this.resetCursorX(mode);
            } else if (wrap == 1) {
                this.cursorX = 0;

                this.resetCursorX(mode);
            }
        } else if (this.lastKey == -3 && (mask & 16) > 0) {
            if (this.cursorX > 0) {
                this.cursorX--;

                this.resetCursorX(mode);
            } else if (wrap == 1) {
                this.cursorX = (byte) (cols - 1);

                this.resetCursorX(mode);
            }
        } else if (this.lastKey == -1 && (mask & 0x1) > 0) {
            if (this.cursorY > 0) {
                this.cursorY--;
            } else if (wrap == 1) {
                this.cursorY = (byte) (rows - 1);
            }
        } else if (this.lastKey == -2 && (mask & 0x1) > 0) {
            if (this.cursorY < rows - 1) {
                this.cursorY++;
            } else if (wrap == 1) {
                this.cursorY = 0;
            }
        } else {
            return -1;
        }
        return 0;
    }

    public final void adjustCursor(int count, int visible) {
        // cursorY is an absolute index into count items and scrollOffset the first of visible rows
        // shown. Moving past the top or bottom visible row scrolls by one. Example: count 10,
        // visible 4, offset 0, cursor 3 and down give offset 1, cursor 4.
        if (this.lastKey == -1) {
            if (this.scrollOffset > 0) {
                if (this.cursorY > this.scrollOffset) {
                    this.cursorY--;
                } else {
                    this.scrollOffset--;
                    this.cursorY--;
                }
            } else if (this.cursorY > 0) {
                this.cursorY--;
            }
        } else if (this.lastKey == -2) {
            if (this.scrollOffset + visible < count) {
                if (this.cursorY < this.scrollOffset + visible - 1) {
                    this.cursorY++;
                } else {
                    this.scrollOffset++;

                    this.cursorY++;
                }
            } else if (this.cursorY < count - 1) {
                this.cursorY++;
            }

            if (this.cursorY >= count) {
                this.cursorY = (byte) count;
                this.scrollOffset = (byte) (count - visible);
            }
        }
    }

    private void resetCursorX(int mode) {
        // Mode 0 sends cursorY to 0 on every horizontal move; other modes keep it.
        if (mode == 0) {
            this.cursorY = 0;
        }
    }

    public final void moveCursor(int pageCount, int lines, int step) {
        this.dirty = 1;

        // cursorY is an absolute cell index and scrollOffset the page; each page has lines * step
        // cells. Up and down move by step only within the current page.
        int pageSize = lines * step;

        if (this.lastKey == -1) {
            if (this.cursorY - step >= this.scrollOffset * pageSize) {
                this.cursorY -= step;
            }
        } else if (this.lastKey == -2) {
            if (this.cursorY + step < (this.scrollOffset + 1) * pageSize) {
                this.cursorY += step;
            }
        } else if (this.lastKey == -3) {
            // Left and right move within a row of gridColumns cells; at a row edge they jump to
            // the opposite end of the same row on the neighbouring page, wrapping between the
            // first and last page.
            if (this.cursorY % this.gridColumns != 0) {
                this.cursorY--;
            } else {

                // Recorded only for leftward page changes.
                this.slideCursor = this.cursorY;
                this.slidePage = this.scrollOffset;

                this.moveStep = 1;
                this.moved = 1;

                if (this.scrollOffset > 0) {

                    this.scrollOffset--;
                    this.cursorY -= pageSize;
                    this.cursorY += this.gridColumns - 1;
                } else {
                    this.scrollOffset = (byte) (pageCount - 1);
                    this.cursorY += (pageCount - 1) * pageSize;
                    this.cursorY += this.gridColumns - 1;
                }
            }
        } else if (this.lastKey == -4) {
            // Example: 3 pages of 3 lines by 4, page 0, cursor 3 and right give page 1 and cursor
            // 3 + 12 - 3 = 12, the first cell of its top row.
            if ((this.cursorY + 1) % this.gridColumns != 0) {
                this.cursorY++;
            } else {
                if (this.scrollOffset < pageCount - 1) {
                    this.scrollOffset++;

                    this.cursorY += pageSize;
                    this.cursorY -= this.gridColumns - 1;
                } else {
                    this.scrollOffset = 0;

                    this.cursorY -= (pageCount - 1) * pageSize;
                    this.cursorY -= this.gridColumns - 1;
                }
                this.moved = 1;

                this.moveStep = -1;
            }
        }
    }

    public static int approach(int source, int dest, int target) {
        // Moves source toward dest by at most target and lands exactly on dest when closer.
        // Example: 10 toward 3 by 5 gives 5, then 3.
        if (dest > source) {
            if (dest - source < target) {
                source = dest;
            } else {
                source += target;
            }
        } else if (dest < source) {
            if (source - dest < target) {
                source = dest;
            } else {
                source -= target;
            }
        }
        return source;
    }

    public final byte[] accessRecordStore(int recordId, byte[] buffer, int mode) {
        try {
            // Mode 4 closes, 3 closes and deletes, 0 only opens, 1 reads recordId and 2 writes
            // buffer to recordId; the store stays open between calls.
            if (mode == 4) {
                if (this.saveStore != null) {
                    this.saveStore.closeRecordStore();
                    this.saveStore = null;
                }
                return null;
            }
            if (mode == 3) {
                if (this.saveStore != null) {
                    this.saveStore.closeRecordStore();
                    this.saveStore = null;
                }

                RecordStore.deleteRecordStore("sword");
                return null;
            }
            if (this.saveStore == null) {
                this.saveStore = RecordStore.openRecordStore("sword", true);
            }
            // An empty store is seeded with 112 records of 204 bytes with first byte -1, except
            // the eighth added, normally record id 8 since ids start at 1, which has 408 bytes.
            if (this.saveStore.getNumRecords() == 0) {
                byte[] blankRecord = new byte[204];
                blankRecord[0] = -1;

                byte[] largeRecord = new byte[408];
                largeRecord[0] = -1;
                for (int k = 0; k < 112; k++) {
                    if (k == 7) {
                        this.saveStore.addRecord(largeRecord, 0, largeRecord.length);
                    } else {
                        this.saveStore.addRecord(blankRecord, 0, blankRecord.length);
                    }
                }
            }
            if (mode == 0) {
                return null;
            }
            if (mode == 1) {
                return this.saveStore.getRecord(recordId);
            }
            if (mode == 2) {
                this.saveStore.setRecord(recordId, buffer, 0, buffer.length);
                return null;
            }
            return null;
        } catch (Exception e) {
            // Any failure returns null, the same as a successful close or write.
            return null;
        }
    }

    public static int percentOf(int total, int percent) {
        // Truncating integer percentage: 250 at 15 gives 37.
        return total * percent / 100;
    }

    public static void drawFrame(int x, int y, int w, int h) {
        // The body starts one pixel in and is w - 1 wide, and the side lines at x and x + w are
        // one pixel shorter at each end, which cuts the corners.
        graphics.setColor(5203829);
        graphics.fillRect(x + 1, y, w - 1, h);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.drawLine(x + w, y + 1, x + w, y + h - 2);
    }

    public static void drawText(Graphics g, String string, int x, int y, int anchor) {
        // Draws on the Graphics passed in rather than the static graphics field.
        g.drawString(string, x, y, anchor);
    }

}
