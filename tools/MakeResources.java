import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's resources (packed files and placeholder pictures) into the folder named by its argument.
public class MakeResources {

    // Font sheet order. In a text a glyph is written as its index here + 4; 2 is a space, 1 a line
    // break and 0 the end.
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+*/()<>=%&#@_";
    /**
     * The advance is one pixel more than the glyph width, which leaves a blank column between
     * glyphs.
     */
    static final int GLYPH_WIDTH = 5;
    static final int GLYPH_ADVANCE = 6;
    static final int GLYPH_HEIGHT = 7;
    static final int SPACE_WIDTH = 4;
    /**
     * This order sets entry numbers: language i gets "l" entries 3 + i, 8 + i and 13 + i and "t"
     * entry i, and its name is start text 1 + i.
     */
    static final String[] LANGUAGES = {"EN", "DE", "FR", "IT", "ES"};
    static final String[] LANGUAGE_NAMES = {"ENGLISH", "DEUTSCH", "FRANCAIS", "ITALIANO", "ESPANOL"};

    public static void main(String[] args) throws IOException {
        // The folder must be given as the first argument; mkdirs leaves an existing folder as it
        // is.
        File dir = new File(args[0]);
        dir.mkdirs();
        // Entry 0 is the font, 1 the start texts and 2 the help, then five each for menus, endings
        // and labels: 3 + 5 * 3 = 18.
        byte[][] l = new byte[18][];
        byte[][] t = new byte[5][];
        l[0] = fontLayout();
        l[1] = textBank(startTexts());
        l[2] = textBank(helpTexts());
        for (int i = 0; i < 5; i++) {
            l[3 + i] = textBank(menuTexts(LANGUAGES[i]));
            l[8 + i] = textBank(endingTexts(LANGUAGES[i]));
            l[13 + i] = textBank(labelTexts(LANGUAGES[i]));
            t[i] = textBank(playTexts(LANGUAGES[i]));
        }
        writePacked(dir, "l", l);
        writePacked(dir, "t", t);
        // The font picture is exactly as wide as the layout's x offsets need: 58 glyphs of 5 give
        // 290.
        writePicture(dir, "f", GLYPH_WIDTH * GLYPHS.length(), GLYPH_HEIGHT, 0xffffff);
        writePicture(dir, "x", 96, 16, 0xd02010);
        writePicture(dir, "2", 64, 16, 0xffc000);
        writePicture(dir, "h", 88, 18, 0x2040a0);
        writePicture(dir, "q", 96, 64, 0xffe080);
        writePlayResources(dir);
    }

    /**
     * A packed file: int entry count, one int offset per entry counted from the start of the file,
     * then each entry as an int length followed by its data.
     */
    static void writePacked(File dir, String name, byte[][] entries) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.writeInt(entries.length);
            // Offsets point at each entry's length int. The header is the count plus one int per
            // entry, so entries of 3 and 5 bytes get offsets 12 and 19.
            int offset = 4 + 4 * entries.length;
            for (byte[] entry : entries) {
                out.writeInt(offset);
                offset += 4 + entry.length;
            }
            for (byte[] entry : entries) {
                out.writeInt(entry.length);
                out.write(entry);
            }
        }
    }

    /**
     * A text bank: 4 unused bytes, short code count, short text count, the codes of all texts, then
     * one short start offset per text.
     */
    static byte[] textBank(String[] texts) throws IOException {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        short[] starts = new short[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // The cast can wrap on a long bank, but the size check below then rejects the whole
            // bank.
            starts[i] = (short) codes.size();
            codes.write(codes(texts[i]));
        }
        // The code count and every start are written as shorts, so the codes may take at most
        // 32767 bytes.
        if (codes.size() > Short.MAX_VALUE) {
            throw new IllegalArgumentException("text bank too long: " + codes.size());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(codes.size());
        out.writeShort(texts.length);
        codes.writeTo(out);
        for (short start : starts) {
            out.writeShort(start);
        }
        return bytes.toByteArray();
    }

    // The glyph codes of a text, ended by 0.
    static byte[] codes(String text) {
        // One byte longer than the text; the last byte stays 0 and ends it, so "AB" gives 4, 5, 0.
        byte[] codes = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                codes[i] = 1;
            } else if (c == ' ') {
                codes[i] = 2;
            } else if (GLYPHS.indexOf(c) >= 0) {
                // Codes 0-3 stay apart from glyphs: 'A' is 4. Lower case has no glyph and throws.
                codes[i] = (byte) (GLYPHS.indexOf(c) + 4);
            } else {
                throw new IllegalArgumentException("no glyph for '" + c + "' in \"" + text + "\"");
            }
        }
        return codes;
    }

    /**
     * Font layout: offset count, sheet y offset, clip width count, height, advance count, space
     * width, code of the digit 0, one unused byte, then per glyph its sheet x offset (short), clip
     * width and advance.
     */
    static byte[] fontLayout() throws IOException {
        int count = GLYPHS.length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Counts and sizes are single bytes, so the glyph set must stay below 256.
        out.writeByte(count);
        out.writeByte(0);
        out.writeByte(count);
        out.writeByte(GLYPH_HEIGHT);
        out.writeByte(count);
        out.writeByte(SPACE_WIDTH);
        // '0' is at index 26, so this writes 30; the other digits follow it in order.
        out.writeByte(GLYPHS.indexOf('0') + 4);
        out.writeByte(0);
        for (int i = 0; i < count; i++) {
            // X offsets are pixels in picture "f"; the second byte above puts every glyph at y 0.
            out.writeShort(i * GLYPH_WIDTH);
        }
        for (int i = 0; i < count; i++) {
            out.writeByte(GLYPH_WIDTH);
        }
        for (int i = 0; i < count; i++) {
            out.writeByte(GLYPH_ADVANCE);
        }
        return bytes.toByteArray();
    }

    // "TAG 0", "TAG 1", ... for ids that must exist, so later ids can be looked up.
    static String[] numbered(String tag, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            // numbered("EN", 2) gives "EN 0" and "EN 1"; callers replace some of these afterwards.
            texts[i] = tag + " " + i;
        }
        return texts;
    }

    // "WORD 1\nWORD 2\n..." for a text that runs over several lines.
    static String lines(String word, int count) {
        // lines("HELP", 2) is "HELP 1\nHELP 2", with no line break at the end.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            if (i > 1) {
                text.append('\n');
            }
            text.append(word).append(' ').append(i);
        }
        return text.toString();
    }

    // "l" entry 1, read at start: the splash (state 11) and the language names (state 26).
    static String[] startTexts() {
        String[] texts = new String[6];
        texts[0] = "RF2\n\nSPLASH";
        for (int i = 0; i < 5; i++) {
            texts[1 + i] = LANGUAGE_NAMES[i];
        }
        return texts;
    }

    // "l" entry 2: the help body (state 6). It starts with an empty line, which leaves room for
    // the header row at y 16, and runs over two pages of 8 lines.
    static String[] helpTexts() {
        // One empty line plus 14 gives 15 lines: a full first page and 7 lines on the second.
        return new String[] {"\n" + lines("HELP", 14)};
    }

    // "l" entries 3-7: the menus, help headers and about text, and the loading line drawn before the
    // play bank is read when a saved game continues.
    static String[] menuTexts(String tag) {
        // 102 entries so that ids 100 and 101 exist; ids not set below keep their numbered text.
        String[] texts = numbered(tag, 102);
        texts[0] = tag + " CONTINUE";
        texts[1] = tag + " NEW GAME";
        texts[3] = tag + " HELP";
        texts[4] = tag + " ABOUT";
        texts[7] = lines(tag + " ABOUT", 12);
        texts[8] = tag + " EXIT\nTHE GAME?";
        texts[9] = tag + " DIFFICULTY";
        texts[10] = tag + " EASY";
        texts[11] = tag + " NORMAL";
        texts[12] = tag + " HARD";
        texts[13] = tag + " NEW GAME?\nTHE SAVED GAME\nWILL BE LOST";
        // The help header row is 14, digit, 15, digit, 15, digit, centred as six glyphs wide.
        texts[14] = "V";
        texts[15] = ".";
        texts[16] = "*";
        texts[17] = tag + " RF2";
        texts[18] = tag + " EXIT";
        texts[100] = tag + " MOVING ON";
        texts[101] = tag + " GOING BACK";
        return texts;
    }

    // "l" entries 8-12: the story before a new game (state 29) and the three ending pages (state 30).
    static String[] endingTexts(String tag) {
        String[] texts = new String[4];
        texts[0] = lines(tag + " STORY", 10);
        for (int i = 1; i <= 3; i++) {
            texts[i] = tag + " ENDING " + i + "\nPLACEHOLDER";
        }
        return texts;
    }

    // "l" entries 13-17: the soft-key labels.
    static String[] labelTexts(String tag) {
        String[] texts = numbered(tag, 11);
        texts[2] = tag + " NEXT";
        texts[3] = tag + " BACK";
        texts[4] = tag + " NO";
        texts[5] = tag + " YES";
        texts[8] = tag + " SELECT";
        texts[10] = tag + " QUIT";
        return texts;
    }

    // "t" entries 0-4: everything drawn in play.
    static String[] playTexts(String tag) {
        String[] texts = numbered(tag, 103);
        // This loop must run first; texts 0 and 7 are replaced after it and would be lost if set
        // earlier.
        for (int i = 0; i <= 55; i++) {
            texts[i] = tag + " DIALOG " + i;
        }
        // Dialog panels hold 4 lines, so this one pages.
        texts[0] = lines(tag + " DIALOG 0 LINE", 6);
        // The left soft-key label in play.
        texts[7] = tag + " MENU";
        for (int level = 1; level <= 15; level++) {
            // Level n's intro is text 55 + n: level 1 is 56, level 15 is 70.
            texts[55 + level] = tag + " LEVEL " + level + "\nINTRO TEXT";
        }
        texts[80] = tag + " RESUME";
        texts[81] = tag + " MISSION";
        texts[82] = tag + " MAP";
        texts[83] = tag + " QUIT";
        texts[84] = tag + " QUIT\nTO THE MENU?";
        for (int i = 85; i <= 99; i++) {
            texts[i] = tag + " POPUP " + i;
        }
        texts[100] = tag + " MOVING ON";
        texts[101] = tag + " GOING BACK";
        texts[102] = tag + " LEVEL NOT\nCLEARED";
        return texts;
    }

    static void writePicture(File dir, String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        // ImageIO.write returns false rather than throwing when no writer takes the format. The
        // file name has no extension.
        if (!ImageIO.write(image, "png", new File(dir, name))) {
            throw new IOException("no PNG writer");
        }
    }

    // The sprite sheet is eight 16x16 blocks of plain colour side by side; palette index 0 is
    // transparent.
    static final int[] SHEET_COLOURS = {0x000000, 0xffffff, 0xe02020, 0xf0e020, 0x3050f0, 0x20c040, 0xd040d0,
            0xff8000, 0x20e0e0};
    static final int WHITE = 1, RED = 2, YELLOW = 3, BLUE = 4, GREEN = 5, MAGENTA = 6, ORANGE = 7, CYAN = 8;

    static ShortArray modules = new ShortArray();
    static ShortArray frameRects = new ShortArray();
    static ShortArray frameDefs = new ShortArray();
    static ShortArray frameRectRefs = new ShortArray();
    static ShortArray anims = new ShortArray();

    static void writePlayResources(File dir) throws IOException {
        writeSheet(dir);
        writeSpriteData(dir);
        byte[][] levels = new byte[15][];
        for (int level = 1; level <= 15; level++) {
            levels[level - 1] = level(level);
        }
        writePacked(dir, "m", levels);
    }

    static void writeSheet(File dir) throws IOException {
        // Eight blocks for the eight colours after the transparent one: 16 * 8 = 128 pixels wide.
        int width = 16 * (SHEET_COLOURS.length - 1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "a")))) {
            out.writeInt(width);
            out.writeInt(16);
            out.writeInt(width * 16);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < width; x++) {
                    // Each pixel is a palette index: x 16-31 gives 2, RED. Index 0 is never
                    // written, so no sheet pixel is transparent.
                    out.writeByte(1 + x / 16);
                }
            }
            // The palette length is counted in bytes, three per colour: 27.
            out.writeInt(SHEET_COLOURS.length * 3);
            for (int colour : SHEET_COLOURS) {
                // writeByte keeps the low 8 bits, so the shifts give red, green and blue.
                out.writeByte(colour >> 16);
                out.writeByte(colour >> 8);
                out.writeByte(colour);
            }
            out.writeInt(SHEET_COLOURS.length);
            for (int i = 0; i < SHEET_COLOURS.length; i++) {
                // One alpha per palette entry; 0 makes index 0 transparent.
                out.writeByte(i == 0 ? 0 : 255);
            }
        }
    }

    // a w x h block of one colour: a module of the sheet and the rectangle of image 0 it is copied to
    static int[] block(int colour, int w, int h) {
        // The block of colour c starts at 16 * (c - 1): RED (2) at 16, CYAN (8) at 112. x sits in
        // the high byte, so x << 8 fits a short only below 128.
        int x = 16 * (colour - 1);
        // Module and rectangle hold the same box at y 0, with w and h a byte each. Every call adds
        // new ones; none are shared.
        int module = modules.add(0, x << 8, w << 8 | h);
        int rect = frameRects.add(0, x << 8, w << 8 | h);
        return new int[] {module, rect};
    }

    // a frame of blocks, each {colour, w, h, dx, dy}; returns its offset in frameDefs
    static int frame(int[]... parts) {
        // frameRectRefs gets a header of the same size and two shorts per part, so an offset in
        // frameDefs is the same offset in frameRectRefs.
        int offset = frameDefs.add(parts.length, 0, 0);
        frameRectRefs.add(0, 0, 0);
        for (int[] part : parts) {
            int[] b = block(part[0], part[1], part[2]);
            // dx and dy keep one byte each, so negatives pack as two's complement: dx -2, dy -2
            // gives 0xfefe.
            frameDefs.add(b[0], (part[3] & 0xff) << 8 | part[4] & 0xff);
            frameRectRefs.add(b[1], 0);
        }
        return offset;
    }

    static int[] part(int colour, int w, int h, int dx, int dy) {
        return new int[] {colour, w, h, dx, dy};
    }

    // an animation: id, steps per frame, frame count, frames
    static void anim(int id, int delay, int... frames) {
        // Frames are frameDefs offsets as returned by frame.
        anims.add(id, delay, frames.length);
        for (int f : frames) {
            anims.add(f);
        }
    }

    static void writeSpriteData(File dir) throws IOException {
        // the player faces up, right, down, left: an orange mark on a white body
        int[][] noses = {{4, 0}, {8, 4}, {4, 8}, {0, 4}};
        int[] player = new int[4];
        for (int i = 0; i < 4; i++) {
            player[i] = frame(part(WHITE, 12, 12, 0, 0), part(ORANGE, 4, 4, noses[i][0], noses[i][1]));
        }
        anim(1, 1, player);
        anim(28, 1, frame(part(WHITE, 12, 12, 0, 0)));
        anim(2, 4, frame(part(RED, 12, 12, 0, 0)), frame(part(RED, 10, 10, 1, 1)));
        anim(3, 1, frame(part(YELLOW, 8, 8, 0, 0)));
        anim(4, 1, frame(part(BLUE, 12, 12, 0, 0)));
        anim(5, 1, frame(part(CYAN, 12, 12, 0, 0)));
        anim(6, 1, frame(part(GREEN, 8, 8, 0, 0)));
        anim(7, 1, frame(part(YELLOW, 6, 6, 1, 1)));
        anim(8, 1, frame(part(MAGENTA, 8, 8, 0, 0)));
        // effects: sparks that grow, the swing, the player hurt, the hit mark
        anim(501, 2, frame(part(ORANGE, 2, 2, -1, -1)), frame(part(ORANGE, 4, 4, -2, -2)),
                frame(part(ORANGE, 6, 6, -3, -3)));
        anim(493, 2, frame(part(YELLOW, 2, 2, -1, -1)), frame(part(YELLOW, 4, 4, -2, -2)));
        anim(552, 2, frame(part(WHITE, 4, 4, -2, -2)), frame(part(WHITE, 2, 2, -1, -1)));
        for (int side = 0; side < 4; side++) {
            anim(10 + side, 2, frame(part(ORANGE, 4, 4, 0, 0)), frame(part(ORANGE, 6, 6, -1, -1)));
            anim(14 + side, 2, frame(part(RED, 8, 8, 0, 0)), frame(part(WHITE, 8, 8, 0, 0)));
            anim(18 + side, 2, frame(part(YELLOW, 4, 4, 0, 0)));
        }
        // the HUD's slot marks: frames 4-9 for slots 0-5
        int[] hud = new int[10];
        for (int i = 0; i < 10; i++) {
            // Frames 0-3 are white; frames 4-9 take colours 2 to 7, RED through ORANGE.
            hud[i] = frame(part(i < 4 ? WHITE : 2 + (i - 4) % 7, 10, 10, 0, 0));
        }
        anim(765, 1, hud);
        // Entries this code does not set stay 0: 8-15, 39-75 and 84-87.
        short[] table = new short[92];
        // 0-15: segment and barrier lengths by frame
        short[] lengths = {16, 24, 32, 48, 64, 96, 128, 8};
        // Frame 6 is 128 long and frame 0 is 16, the lengths the level walls are built from.
        System.arraycopy(lengths, 0, table, 0, lengths.length);
        // 16-23: player, enemy, switch, unit, hit points, bonus points, slot item and pad animations
        short[] objects = {1, 2, 3, 4, 6, 7, 8, 5};
        System.arraycopy(objects, 0, table, 16, objects.length);
        // 24-38: the looks a unit's monster id picks
        for (int i = 0; i < 15; i++) {
            // Even slots get animation 4 (blue), odd ones animation 2 (red).
            table[24 + i] = (short) (i % 2 == 0 ? 4 : 2);
        }
        // 76-79 swing, 80-83 hurt, 88-91 hit mark, one per side
        for (int side = 0; side < 4; side++) {
            table[76 + side] = (short) (10 + side);
            table[80 + side] = (short) (14 + side);
            table[88 + side] = (short) (18 + side);
        }
        ByteArrayOutputStream sprites = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sprites);
        // These five arrays, in this order and each as a short count and then its shorts, form
        // entry 0 of "z"; the animations form entry 1.
        for (short[] array : new short[][] {modules.toArray(), frameRects.toArray(), frameDefs.toArray(),
                frameRectRefs.toArray(), table}) {
            writeShorts(out, array);
        }
        ByteArrayOutputStream animData = new ByteArrayOutputStream();
        writeShorts(new DataOutputStream(animData), anims.toArray());
        writePacked(dir, "z", new byte[][] {sprites.toByteArray(), animData.toByteArray()});
    }

    static void writeShorts(DataOutputStream out, short[] array) throws IOException {
        out.writeShort(array.length);
        for (short s : array) {
            out.writeShort(s);
        }
    }

    static class ShortArray {
        short[] data = new short[64];
        int size;

        /**
         * Returns where the first value went, which callers keep as an offset. Each value keeps
         * only its low 16 bits; the array doubles when full.
         */
        int add(int... values) {
            int at = size;
            for (int v : values) {
                if (size == data.length) {
                    data = java.util.Arrays.copyOf(data, size * 2);
                }
                data[size++] = (short) v;
            }
            return at;
        }

        short[] toArray() {
            return java.util.Arrays.copyOf(data, size);
        }
    }

    // Positions and sizes are given in screen pixels; the file holds them half as large again.
    static int file(int px) {
        // Integer division rounds down: 5 px gives 7, and ROOM gives 384.
        return px * 3 / 2;
    }

    static final int ROOM = 256;

    /**
     * A level in the format loadLevelData reads: the script chains, the map size, five start
     * positions, the waypoints and the object groups of types 0 to 11.
     */
    static class Level {
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        int entries;
        int chains;
        /**
         * Five starts; level 1 moves start 1. The default 40, 40 is 60, 60 in the file.
         */
        int[][] starts = {{40, 40}, {40, 40}, {40, 40}, {40, 40}, {40, 40}};
        int[][] waypoints = {};
        /**
         * Counts are written as one byte, so each type holds at most 255 objects.
         */
        ByteArrayOutputStream[] groups = new ByteArrayOutputStream[12];
        int[] counts = new int[12];

        Level() {
            for (int i = 0; i < 12; i++) {
                groups[i] = new ByteArrayOutputStream();
            }
            // the room's walls; each blocks with a strip 4 px thick inside it
            wall(0, 8, 0, 6, 2);
            wall(0, ROOM - 4, 4, 6, 2);
            wall(8, 0, 1, 6, 2);
            wall(ROOM - 4, 0, 5, 6, 2);
        }

        // a chain of script entries, each {type, arg1, arg2}; returns its number
        int chain(int[]... steps) {
            // Each step is one type byte and two shorts, 5 bytes, and 0xff closes the chain.
            // entries counts steps only and is written as one byte; chains are numbered from 0 in
            // the order they are made.
            DataOutputStream out = new DataOutputStream(scripts);
            for (int[] step : steps) {
                bytes(out, step[0]);
                shorts(out, step[1], step[2]);
                entries++;
            }
            bytes(out, 0xff);
            return chains++;
        }

        DataOutputStream entry(int type, int x, int y) {
            counts[type]++;
            // Types 6 and 10 are moved by 128 file units on both axes.
            x = file(x) + (type == 6 || type == 10 ? 128 : 0);
            y = file(y) + (type == 6 || type == 10 ? 128 : 0);
            DataOutputStream out = new DataOutputStream(groups[type]);
            try {
                // A coordinate takes 12 bits: x 40 px is 60 in the file, written as 3, with 12 in
                // the high nibble of the third byte. Values past 4095 lose their high bits.
                out.writeByte(x >> 4);
                out.writeByte(y >> 4);
                out.writeByte((x & 0xf) << 4 | y & 0xf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out;
        }

        // a run of count segments of frame's length; direction 0/4 across, 1/5 down
        void wall(int x, int y, int direction, int frame, int count) {
            // Count and direction take 4 bits each and frame the high byte: frame 0, direction 5,
            // count 7 gives 0x0057.
            shorts(entry(0, x, y), frame << 8 | direction << 4 | count);
        }

        // kind 0 hit points, 1 bonus points, 2-7 slot items
        void pickUp(int x, int y, int kind) {
            shorts(entry(1, x, y), kind);
        }

        // roles: 0x1000 hostile, 0x2000 fragile, 0x4000 talking
        void unit(int x, int y, int movement, int speed, int roles, int chain) {
            DataOutputStream out = entry(7, x, y);
            // Bits: movement 0-5, speed 6-7, a fixed 15 in 8-11 and roles 12-15; 0x3000 is hostile
            // and fragile.
            shorts(out, roles | 15 << 8 | speed << 6 | movement);
            // The chain is one byte, so -1 is written as 0xff.
            bytes(out, chain);
        }

        // kind 0 a switch with targets {handle, state}, 1 an enemy with value hit points
        void button(int x, int y, int kind, int range, int value, int chain, int[]... targets) {
            DataOutputStream out = entry(4, x, y);
            // The target count comes before the {handle, state} pairs.
            shorts(out, kind, range, value, targets.length);
            for (int[] target : targets) {
                shorts(out, target[0], target[1]);
            }
            bytes(out, chain);
        }

        void barrier(int x, int y, int frame, boolean across) {
            shorts(entry(3, x, y), frame << 8 | (across ? 0 : 4));
        }

        void door(int x, int y, int w, int h, int mode, int speed, boolean open, int... chains) {
            DataOutputStream out = entry(8, x, y);
            // chains needs four values: opening and open before the open flag, closing and closed
            // after it.
            shorts(out, file(w), file(h), mode, speed, chains[0], chains[1]);
            bytes(out, open ? 1 : 0);
            shorts(out, chains[2], chains[3]);
        }

        // kind 0 blocks, 1 floor under everything, 2 + variant floor in layer 7 or 8, 5/6 block and can be hit
        void area(int x, int y, int w, int h, int kind, int variant) {
            shorts(entry(5, x, y), file(w), file(h), kind, variant);
        }

        // type 6 lies under the objects, type 10 over them
        void edge(int type, int x, int y, int w, int h) {
            shorts(entry(type, x, y), file(w), file(h));
        }

        // the exit: a pad that runs its chain when stepped on
        void exit(int x, int y, int chain) {
            unit(x, y, 0, 0, 0, chain);
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: byte 0, step count, script bytes, map width and height (384 each), byte 0,
            // five starts, waypoint count and waypoints, then one counted group per type.
            out.writeByte(0);
            out.writeByte(entries);
            out.write(scripts.toByteArray());
            out.writeShort(file(ROOM));
            out.writeShort(file(ROOM));
            out.writeByte(0);
            for (int[] start : starts) {
                out.writeShort(file(start[0]));
                out.writeShort(file(start[1]));
            }
            out.writeByte(waypoints.length);
            for (int[] waypoint : waypoints) {
                out.writeShort(file(waypoint[0]));
                out.writeShort(file(waypoint[1]));
            }
            for (int type = 0; type < 12; type++) {
                if (type == 2) {
                    // type 2 is read in four counted groups
                    out.write(new byte[4]);
                    continue;
                }
                out.writeByte(counts[type]);
                out.write(groups[type].toByteArray());
            }
            return bytes.toByteArray();
        }
    }

    static void shorts(DataOutputStream out, int... values) {
        try {
            for (int v : values) {
                out.writeShort(v);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void bytes(DataOutputStream out, int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] level(int level) throws IOException {
        Level l = new Level();
        // the exit leads to the next level; past level 15 to the ending
        int next = level < 15 ? l.chain(new int[] {5, level + 1, 0}) : l.chain(new int[] {8, -2, 0}, new int[] {6, 16, 0});
        // The one default waypoint sits by the exit at 216, 216; level 1 replaces it.
        l.waypoints = new int[][] {{222, 222}};
        if (level == 1) {
            levelOne(l);
        } else if (level == 2) {
            // the exit is refused while the two enemies remain
            l.button(120, 150, 1, 10, 2, -1);
            l.button(60, 200, 1, 10, 3, -1);
            l.unit(200, 64, 0, 0, 0x1000, -1);
            l.unit(180, 120, 0, 0, 0x2000, -1);
            l.pickUp(100, 200, 0);
        } else if (level == 3) {
            // a unit that walks up and down, and one that follows the player; both can be destroyed
            l.unit(120, 60, 2, 1, 0x3000, -1);
            l.unit(200, 120, 3, 0, 0x3000, -1);
        }
        l.exit(216, 216, next);
        return l.toBytes();
    }

    /**
     * Level 1 holds one of everything. A wall splits the room; its door opens when the player has
     * talked to the unit on the left. On the right an enemy waits, and a switch opens the barrier
     * in front of the exit. The marker leads to the unit, then the switch, then the exit.
     */
    static void levelOne(Level l) {
        l.starts[1] = new int[] {180, 140};
        l.waypoints = new int[][] {{60, 100}, {224, 44}, {222, 222}};
        int talk = l.chain(new int[] {2, 0, -1}, new int[] {4, 0, 1}, new int[] {8, 1, 0});
        int opened = l.chain(new int[] {0, 0, 0}, new int[] {2, 30, -1}, new int[] {8, 2, 0});
        int doorOpening = l.chain(new int[] {7, 1, 1});
        int doorOpen = l.chain(new int[] {8, -1, 0});
        int doorClosing = l.chain(new int[] {3, 0, 0});
        int doorClosed = l.chain(new int[] {2, 48, -1});
        int enemyGone = l.chain(new int[] {2, 31, -1});
        // The dividing wall: 7 segments of 16 reach y 112, the 32-pixel door fills 112-144, and
        // the second run covers 144-256.
        l.wall(128, 0, 5, 0, 7);
        l.wall(128, 144, 5, 0, 7);
        l.door(124, 112, 8, 32, 1, 2, false, doorOpening, doorOpen, doorClosing, doorClosed);
        l.wall(132, 176, 4, 0, 4);
        l.wall(228, 176, 4, 0, 2);
        // This barrier is frame 2, 32 long, and fills the gap from 196 to 228 left by the wall run
        // from 132.
        l.barrier(196, 172, 2, true);
        l.barrier(16, 60, 2, false);
        l.unit(60, 100, 0, 0, 0x4000, talk);
        l.button(220, 40, 0, 0, 0, opened, new int[] {0xb000, 0});
        l.button(170, 100, 1, 0, 2, enemyGone);
        l.pickUp(40, 200, 0);
        l.pickUp(80, 200, 1);
        l.pickUp(40, 150, 2);
        l.area(140, 8, 100, 60, 1, 0);
        l.area(20, 20, 40, 20, 2, 0);
        l.area(100, 150, 16, 16, 5, 0);
        l.edge(6, 20, 228, 30, 16);
        l.edge(10, 90, 20, 24, 24);
    }
}
