/*
 * Generates every binary resource the game loads: font sheets and glyph tables, a palette, UI and
 * icon images, tile strips, beep WAVs, MIDI tunes, sprites with their .sg files, and sixteen stage
 * files. main creates the folders, then each helper builds its bytes in memory and writes them
 * under src/main/resources. The ids must stay in step with their readers: sounds 20 to 28 match
 * Renderable's tables, and the sprite and stage paths match what Level and the tests load.
 * Renumbering here means changing those readers too.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary data files (placeholder art, fonts, sounds, stages) into
 * src/main/resources. Run from the project root: java tools/GenData.java
 */
public class GenData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        // The folders are made first, because FileOutputStream fails when a parent folder is
        // missing.
        new File(OUT + "data").mkdirs();
        new File(OUT + "pack6").mkdirs();
        new File(OUT + "stages").mkdirs();
        // font(id) writes data/id and data/id+1, so these two calls fill data/0 to data/3.
        font(0, new Font("DejaVu Sans", Font.BOLD, 10));
        font(2, new Font("DejaVu Sans", Font.BOLD, 16));
        // Two RGB colours, black and then (255, 220, 0), which MenuTest reads back as 0xFFDC00 for
        // font 3.
        write("data/4", new byte[]{0, 0, 0, (byte) 255, (byte) 220, 0});   // font 3 palette: yellow
        ui();
        icons();
        // Four tile strips, data/10 to 13, one base colour each.
        for (int level = 0; level < 4; level++) {
            tiles(10 + level, new Color[]{new Color(0x6B4423), new Color(0x5A5A64), new Color(0x2E6B2E), new Color(0x6B2E5A)}[level]);
        }
        // Six beeps as data/20 to 25, the ids sfxTable uses.
        int[] tones = {880, 660, 990, 220, 440, 150};
        for (int i = 0; i < tones.length; i++) {
            wav(20 + i, tones[i]);
        }
        // data/26 to 28 are the MIDI tunes in midiTable's rows 1 to 3; sfxTable row 5 also plays
        // 26 as MIDI.
        midi(26, new int[]{72, 76, 79, 84});
        midi(27, new int[]{60, 64, 67, 64, 60, 67});
        midi(28, new int[]{48, 51, 48, 55, 54, 53});

        // Sprites: name, width, height, colour, sequences, anchors (x, y pairs), sequences that show the shot frame
        sprite("woody_woodpecker", 16, 24, 0x3060D0, 88, new int[]{0, 26, 0, 26, 0, 26, 0, 26, 0, 26, 0, 26, 0, 26}, new int[0], 0, false);
        // An offsetY of -18 raises both body frames 18 pixels above their centred position.
        sprite("barrels_water", 12, 12, 0xE02020, 37, new int[0], new int[0], -18, false);
        // Blank: the PNG stays transparent and each frame gets a 1-by-1 rectangle.
        sprite("marker", 8, 8, -1, 2, new int[0], new int[0], 0, true);
        sprite("bird", 16, 12, 0x202020, 4, new int[0], new int[0], 0, false);
        sprite("shooter", 18, 22, 0x8B5A2B, 7, new int[]{10, -4, -10, -4}, new int[]{6}, 0, false);
        sprite("cannon", 20, 16, 0x505050, 8, new int[]{12, 0, -12, 0}, new int[]{2, 3, 6, 7}, 0, false);
        String[] others = {"chest", "beetle", "spider", "bat", "snail", "branch", "leaves"};
        int[] colours = {0xD4A017, 0x2E8B57, 0x6A0DAD, 0x404040, 0xC0A080, 0x7B4B1A, 0x50C050};
        for (int i = 0; i < others.length; i++) {
            // The branch is 40 wide and the others are 18; each gets 8 sequences and two anchor
            // pairs.
            sprite(others[i], others[i].equals("branch") ? 40 : 18, 16, colours[i], 8, new int[]{0, 0, 0, 0}, new int[0], 0, false);
        }
        sprite("minnie_ranheta", 30, 30, 0xFF69B4, 5, new int[0], new int[0], 0, false);
        sprite("guard", 30, 30, 0xE07020, 7, new int[]{0, -70}, new int[]{6}, 0, false);
        sprite("dooley", 30, 30, 0xF0F0F0, 27, new int[0], new int[0], 0, false);
        // Six anchor pairs; sequences 22 to 27 show the shot frame.
        sprite("wally_walrus", 34, 34, 0x806040, 28, new int[]{-16, 10, -16, 0, -16, 16, 16, 10, 16, 0, 16, 16},
                new int[]{22, 23, 24, 25, 26, 27}, 0, false);
        sprite("buzz", 26, 30, 0xF0D000, 5, new int[0], new int[0], 0, false);

        for (int s = 0; s < 16; s++) {
            stage(s);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(OUT + name));
    }

    /** Font sheet (two-colour indexed PNG, at most 254 pixels wide) at data/id and its glyph table at data/id+1. */
    static void font(int id, Font font) throws IOException {
        // A 1-by-1 image only supplies FontMetrics, since the sheet's size depends on them.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int cellH = fm.getAscent() + fm.getDescent();
        // 'W' is the widest cell, plus 2 pixels because each glyph is drawn one pixel in from its
        // cell's left edge.
        int cellW = fm.charWidth('W') + 2;
        // Index 0 is black and index 1 is white; the last argument makes index 0 transparent.
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{0, (byte) 255}, new byte[]{0, (byte) 255},
                new byte[]{0, (byte) 255}, 0);
        // Cells per row are chosen so the sheet stays at most 254 wide and every x fits in one
        // byte. For example, a cell width of 12 gives 21 cells and a sheet 252 wide.
        int perRow = 254 / cellW;
        // The 94 printable characters from 33 to 126 take ceil(94 / perRow) rows; with 21 per row,
        // that is 5.
        BufferedImage sheet = new BufferedImage(perRow * cellW, (94 + perRow - 1) / perRow * cellH,
                BufferedImage.TYPE_BYTE_INDEXED, palette);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // Table header: cell height, then the glyph count of 94.
        table.write(cellH);
        table.write(126 - 33 + 1);
        for (int c = 33; c <= 126; c++) {
            // For example, 'A' (65) is index 32; with 21 per row it sits at column 11, row 1, so x
            // is 132 and y is cellH for a 12-wide cell.
            int x = (c - 33) % perRow * cellW, y = (c - 33) / perRow * cellH;
            g.drawString(String.valueOf((char) c), x + 1, y + fm.getAscent());
            int w = fm.charWidth(c) + 2;
            // Eight bytes per glyph, with x, y, width and height at offsets 0, 1, 3 and 5 and the
            // character code last.
            table.write(new byte[]{(byte) x, (byte) y, 0, (byte) w, 0, (byte) cellH, 1, (byte) c});
        }
        png("data/" + id, sheet);
        write("data/" + (id + 1), table.toByteArray());
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void arrow(Graphics2D g, int x, int y, int size, int dir, Color colour) {
        g.setColor(colour);
        int m = size / 2;
        // Each row holds three x values and then three y values for a triangle, in the order left,
        // up, down, right, so dir picks the row.
        int[][] points = {
                {x + size - 2, x + 2, x + size - 2, y + 1, y + m, y + size - 1},   // left
                {x + 1, x + m, x + size - 1, y + size - 2, y + 2, y + size - 2},   // up
                {x + 1, x + m, x + size - 1, y + 2, y + size - 2, y + 2},          // down
                {x + 2, x + size - 2, x + 2, y + 1, y + m, y + size - 1}};         // right
        g.fillPolygon(new int[]{points[dir][0], points[dir][1], points[dir][2]},
                new int[]{points[dir][3], points[dir][4], points[dir][5]}, 3);
    }

    /** Menu arrows (left, up, down, right; normal row 0, pressed row 11) and the checkbox knob at 24,37. */
    static void ui() throws IOException {
        BufferedImage img = image(44, 44);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 4; i++) {
            // 11-pixel arrows in four columns: yellow at y 0 for normal, orange at y 11 for
            // pressed.
            arrow(g, i * 11, 0, 11, i, new Color(0xFFD400));
            arrow(g, i * 11, 11, 11, i, new Color(0xFF7600));
        }
        g.setColor(new Color(0xFFD400));
        g.fillRect(24, 37, 14, 7);
        png("data/6", img);
    }

    /** The flinch icons: left and right arrows, lit and dim, at y 60. */
    static void icons() throws IOException {
        // The image is 70 by 75, but only the strip at y 60 is drawn; the rest stays transparent.
        BufferedImage img = image(70, 75);
        Graphics2D g = img.createGraphics();
        // dir 3 points right and dir 0 points left; grey copies of the same pair sit at x 40 and
        // 55.
        arrow(g, 10, 60, 15, 3, Color.YELLOW);
        arrow(g, 25, 60, 15, 0, Color.YELLOW);
        arrow(g, 40, 60, 15, 3, Color.GRAY);
        arrow(g, 55, 60, 15, 0, Color.GRAY);
        png("data/7", img);
    }

    /** A strip of four 16x16 tiles: bark, bark, branch, knot. */
    static void tiles(int id, Color colour) throws IOException {
        BufferedImage img = image(64, 16);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 4; i++) {
            // Tile 1 uses the darker colour, and tiles 2 and 3 then get their marks drawn on top.
            g.setColor(i == 1 ? colour.darker() : colour);
            g.fillRect(i * 16, 0, 16, 16);
        }
        g.setColor(colour.brighter());
        // A brighter band across tile 2 (x 32 to 47), then an oval in tile 3 (x 48 to 63).
        g.fillRect(32, 6, 16, 4);
        g.fillOval(52, 4, 8, 8);
        png("data/" + id, img);
    }

    /** A short square-wave beep, 8 kHz 8-bit mono. */
    static void wav(int id, int hz) throws IOException {
        // 1200 samples at 8000 Hz last 0.15 seconds.
        int n = 1200;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        // DataOutputStream writes big-endian, so every WAV number is byte-reversed to
        // little-endian; the RIFF size is 36 header bytes plus the data.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        // PCM, mono, 8000 samples per second, 8000 bytes per second, 1 byte per block, 8 bits per
        // sample.
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // i * 2 * hz / 8000 counts half periods, so even halves play 160 and odd halves 96, on
            // either side of the unsigned centre of 128. For example, at 880 Hz, sample 5 gives
            // 1760 * 5 / 8000 = 1, so it plays 96.
            d.write((i * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        }
        write("data/" + id, b.toByteArray());
    }

    /** A one-track MIDI tune, one note a beat. */
    static void midi(int id, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Note-on at delta 0 with velocity 100, then note-off after 96 ticks, which is one
            // beat at the header's 96 ticks per beat.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track event, which a track must finish with.
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The chunk length must come before the events, so the track is built first in its own
        // buffer.
        d.writeInt(track.size());
        track.writeTo(d);
        write("data/" + id, b.toByteArray());
    }

    /**
     * A sprite in .sg format 1 with its PNG in pack 6: frames 0 and 1 are the body (a filled oval,
     * then a lighter one), frame 2 a small shot. Every sequence plays four frames.
     */
    static void sprite(String name, int w, int h, int rgb, int sequences, int[] anchors, int[] shotSequences,
                       int offsetY, boolean blank) throws IOException {
        // Width 2w + 8 holds two body frames side by side plus the 8-by-8 shot.
        BufferedImage img = image(2 * w + 8, h);
        Graphics2D g = img.createGraphics();
        if (!blank) {
            g.setColor(new Color(rgb));
            g.fillOval(0, 0, w, h);
            g.setColor(new Color(rgb).brighter());
            g.fillOval(w, 0, w, h);
            g.setColor(new Color(rgb).darker());
            g.fillOval(2 * w, 0, 8, 8);
        }
        png("pack6/" + name + ".png", img);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(1);                 // format: one PNG with a region table
        d.writeBoolean(false);      // byte coordinates
        d.writeShort(3);
        // Three regions of x, y, w and h, each a single byte, matching the byte-coordinate flag
        // just written. Sizes must stay under 128; the widest here is the branch at 2w = 80.
        d.write(new byte[]{0, 0, (byte) w, (byte) h, (byte) w, 0, (byte) w, (byte) h, (byte) (2 * w), 0, 8, 8});
        d.writeShort(3);            // elements: frame, transform
        // Three elements, each a region index followed by transform 0.
        d.write(new byte[]{0, 0, 1, 0, 2, 0});
        d.writeInt(3);
        for (int f = 0; f < 3; f++) {
            d.write(1);             // one layer
            d.write(f);
            // Body frames are centred on their anchor, and the shot at -4 centres its 8-by-8 box.
            // For example, barrels with h 12 and offsetY -18 give y -6 - 18 = -24.
            d.writeByte(f == 2 ? -4 : -w / 2);
            d.writeByte(f == 2 ? -4 : -h / 2 + offsetY);
            // When the flag is true, a four-byte rectangle follows: -4, -4, 8, 8 for the shot, or
            // 0, 0, 1, 1 for a blank sprite.
            d.writeBoolean(f == 2 || blank);
            if (f == 2 || blank) {
                d.write(f == 2 ? new byte[]{-4, -4, 8, 8} : new byte[]{0, 0, 1, 1});
            }
        }
        // The count of anchor pairs, followed by each coordinate as a signed byte.
        d.write(anchors.length / 2);
        for (int a : anchors) {
            d.writeByte(a);
        }
        // The sequence count is one byte, so it cannot exceed 255; the woodpecker uses 88.
        d.write(sequences);
        for (int s = 0; s < sequences; s++) {
            boolean shot = false;
            for (int t : shotSequences) {
                shot |= t == s;
            }
            d.write(4);
            for (int e = 0; e < 4; e++) {
                // Shot sequences repeat element 2, and the others alternate elements 0 and 1. Each
                // step lasts 80 ms, so a sequence runs for 320 ms.
                d.writeShort(shot ? 2 : e % 2);
                d.writeShort(80);
            }
        }
        write("pack6/" + name + ".sg", b.toByteArray());
    }

    /**
     * TYPES and TYPE_SPRITES are parallel: index k gives an actor type and the sprite it is drawn
     * with.
     */
    static final int[] TYPES = {8, 15, 16, 18, 19, 20, 22, 42, 55, 66, 105};
    static final String[] TYPE_SPRITES = {"05chest", "05beetle", "05spider", "05bat", "05snail", "03shooter", "02bird",
            "05branch", "05leaves", "04cannon", "00marker"};
    /** Per type: mode, then the params Level reads. */
    static final int[][] TYPE_PARAMS = {
            {2, 0, 0, 0, 0, 0},
            {2, 0, 0, 1, 0, 0, 2},
            {1, 0, 0, 0, 1, 0, 0},
            {2, 0, 0, 0, 0, 1, 0, 1},
            {2, 1, 0, 1, 0, 0},
            {2, 0, 2, 0, 0, 0, 0},
            {1, 0, 0, 1, 0, 0},
            {0, 0, 0, 0, 0, 0, 100, 100},
            {0, 0},
            {2, 1, 0, 1, 0, 0},
            {0}};
    /**
     * The boss kind for each stage, where 0 means no boss; the script writes it to variable 0.
     */
    static final int[] BOSSES = {0, 5, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4};

    /** Stage s in Level.load's format: a 12x64 map with bark walls, the hero's start and five kinds of actor. */
    static void stage(int s) throws IOException {
        // 12 by 64 tiles of 16 pixels, or 192 by 1024 pixels.
        int cols = 12, rows = 64;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBoolean(false);      // no layer
        d.write(0);                 // no geometry entries
        d.write(cols);
        d.write(rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean wall = c == 0 || c == cols - 1;
                // A branch every nine rows, at r % 9 == 4, with the side set by row parity. For
                // example, row 4 (even) puts it at column 1, and row 13 (odd) at column 10.
                boolean branch = r % 9 == 4 && (c == 1 && r % 2 == 0 || c == cols - 2 && r % 2 == 1);
                // Wall cells use tile 3 when r % 7 == 3 and otherwise alternate tiles 0 and 1;
                // branches use tile 2, and every other cell is written as 254.
                d.write(wall ? (r % 7 == 3 ? 3 : r % 2) : branch ? 2 : 254);
            }
        }
        d.write(1);                 // actors and script follow
        d.writeInt(0);
        d.writeShort(0);            // no tile overrides
        int[] types = new int[5];
        d.write(types.length + 1);
        d.writeUTF("00marker");
        for (int k = 0; k < types.length; k++) {
            // Each stage takes five types at steps of three through the eleven. For example, stage
            // 2 takes indexes 2, 5, 8, 0 and 3, which are types 16, 20, 55, 8 and 18.
            types[k] = (s + k * 3) % TYPES.length;
            d.writeUTF(TYPE_SPRITES[types[k]]);
        }
        // Seven kinds: kind 0 is type 7 and kind 1 is type 98, both drawn with image 0, the
        // marker; kinds 2 to 6 use images 1 to 5.
        d.write(types.length + 2);  // actor kinds: start (7), focus (98), then the five
        actor(d, 7, 0, new int[]{0});
        actor(d, 98, 0, new int[]{0});
        for (int k = 0; k < types.length; k++) {
            actor(d, TYPES[types[k]], k + 1, TYPE_PARAMS[types[k]]);
        }
        int count = 8;
        // Placements: one start, eight actors, and one boss placement on stages with a boss.
        d.writeShort(1 + count + (BOSSES[s] != 0 ? 1 : 0));
        // Kind 0, the start, at (96, 40).
        d.write(0);
        d.writeShort(96);
        d.writeShort(40);
        for (int i = 0; i < count; i++) {
            int k = i % types.length;
            d.write(2 + k);
            // Type 66 is placed at x 30; the others are spread between 40 and 159. For example, i
            // 1 on stage 0 gives x 93. Rows run down from y 240 in steps of 90, reaching 870.
            d.writeShort(TYPES[types[k]] == 66 ? 30 : 40 + (i * 53 + s * 17) % 120);
            d.writeShort(240 + i * 90);
        }
        if (BOSSES[s] != 0) {
            // Kind 1 (type 98) at x 96, 120 pixels above the 1024-pixel bottom, at y 904.
            d.write(1);
            d.writeShort(96);
            d.writeShort(rows * 16 - 120);
        }
        // One script entry that sets variable 0 to BOSSES[s], which PlayTest reads back as
        // level.variables[0].
        d.writeShort(1);            // script: variable 0 = boss kind
        d.write(1);
        d.write(0);
        d.writeShort(BOSSES[s]);
        write("stages/" + s, b.toByteArray());
    }

    static void actor(DataOutputStream d, int type, int image, int[] modeAndParams) throws IOException {
        d.write(type);
        d.write(image);
        d.write(0);                             // priority
        // The params after the mode, plus the four fixed bytes that follow: flag, mode, width and
        // lift offset.
        d.write(modeAndParams.length - 1 + 4);  // params length plus the four fixed bytes
        d.write(0);                             // flag
        d.write(modeAndParams[0]);              // mode
        d.write(0);                             // width: the image's
        d.write(0);                             // lift offset
        for (int i = 1; i < modeAndParams.length; i++) {
            d.write(modeAndParams[i]);
        }
    }
}
