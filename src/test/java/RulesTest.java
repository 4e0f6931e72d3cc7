/*
 * Checks the engine's lower layers against a running canvas. It covers the binary pack format that
 * DataReader reads and Sprite draws, the record layout RecordStoreHelper saves, Actor movement
 * against a collision map, TileMap offsets and clipping, and TextLayout's '#' and '/' markers.
 * packAndSprite writes its own pack beside the compiled test class and loads it from the classpath
 * root. The actor test swaps scene fields on the shared canvas while it is paused, and restores
 * them in finally.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {
    /**
     * px drops the alpha byte, so these are plain RGB. MIDP mutable images start out white.
     */
    private static final int RED = 0xff0000, WHITE = 0xffffff;

    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static int px(Image img, int x, int y) {
        int[] a = new int[1];
        img.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0] & 0xffffff;
    }

    /**
     * One table holding a single row: row count 1, the row length, then each value as a short, the
     * same layout MakeResources.pack writes.
     */
    private static void table(DataOutputStream d, int... row) throws Exception {
        d.writeShort(1);
        d.writeShort(row.length);
        for (int v : row) {
            d.writeShort(v);
        }
    }

    @Test
    public void packAndSprite() throws Exception {
        BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, 3, 2, new int[] {RED, RED, RED, RED, RED, RED}, 0, 3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", png);
        // Written next to the test class, so reader.load("/rules.pack") finds it at the classpath
        // root.
        File dir = new File(RulesTest.class.getResource("/RulesTest.class").toURI()).getParentFile();
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, "rules.pack")))) {
            // The layout is the image count, then each PNG after its byte length, then the table
            // count and tables, then the string-table count and each table of UTF strings.
            d.writeInt(1);
            d.writeInt(png.size());
            png.writeTo(d);
            d.writeInt(3);
            table(d, 0);             // action 0 = frame 0
            table(d, 0, 0, -2, 0);   // frame 0: clip 0, left edge on the anchor, 2 px above it
            table(d, 0, 0, 3, 2);    // clip 0: the whole 3x2 image
            d.writeInt(1);
            d.writeShort(2);
            d.writeUTF("a");
            d.writeUTF("b");
        }
        DataReader reader = new DataReader();
        reader.load("/rules.pack");
        assertEquals(3, reader.getImage(0).getWidth());
        assertArrayEquals(new short[] {0, 0, 3, 2}, reader.readTable(2)[0]);
        assertArrayEquals(new String[] {"a", "b"}, reader.readStrings(0));
        Sprite s = new Sprite(reader, 0);

        Image img = Image.createImage(20, 10);
        Graphics g = img.getGraphics();
        // Action or frame indices one above or below the only entries draw nothing and do not
        // throw, so row 4 stays white across the image.
        int[][] bad = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int[] af : bad) {
            s.drawFrame(10, 5, af[0], af[1], 0, g);
        }
        for (int x = 0; x < 20; x++) {
            assertEquals(WHITE, px(img, x, 4));
        }
        // With anchor (10,5) and offset (0,-2), the 3x2 clip covers x 10-12 and y 3-4, leaving x 9
        // white.
        s.drawFrame(10, 5, 0, 0, 0, g);
        assertEquals(RED, px(img, 10, 3));
        assertEquals(RED, px(img, 12, 4));
        assertEquals(WHITE, px(img, 9, 4));
        img = Image.createImage(20, 10);
        // Transform 2 flips the frame about the anchor: the block moves to x 7-9 and x 10 stays
        // white.
        s.drawFrame(10, 5, 0, 0, 2, img.getGraphics());
        assertEquals(RED, px(img, 7, 4));
        assertEquals(RED, px(img, 9, 4));
        assertEquals(WHITE, px(img, 10, 4));

        // A missing resource leaves the reader with no tables or strings, so index 0 throws out of
        // bounds.
        reader.load("/no-such-pack");
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> reader.readTable(0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> reader.readStrings(0));
    }

    @Test
    public void saveLoadLayout() {
        RecordStoreHelper rs = new RecordStoreHelper("RulesTest");
        assertTrue(rs.isEmpty());
        int[][] party = new int[3][36];
        boolean[] flags = new boolean[50];
        int[] counters = {500, 501, 502, 503, 504};
        // Each value is 1000 plus its flat index, so member m slot k must come back at record
        // index 36*m+k.
        for (int i = 0; i < 108; i++) {
            party[i / 36][i % 36] = 1000 + i;
        }
        // Every third flag is set; flags come back as 1 or 0 from index 108.
        for (int i = 0; i < 50; i++) {
            flags[i] = i % 3 == 0;
        }
        rs.save(party, flags, counters, 7, 8, 9, 10, 11, 12, 13, 14, 15, true, false, 16);
        assertFalse(rs.isEmpty());
        int[] r = rs.load();
        for (int i = 0; i < 108; i++) {
            assertEquals(1000 + i, r[i]);
        }
        for (int i = 0; i < 50; i++) {
            assertEquals(i % 3 == 0 ? 1 : 0, r[108 + i]);
        }
        // From 158 come the five counters, the nine ints, the two booleans as 1 and 0, the last
        // int, and one slot left at 0.
        int[] tail = {500, 501, 502, 503, 504, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 0, 16, 0};
        for (int i = 0; i < tail.length; i++) {
            assertEquals("slot " + (158 + i), tail[i], r[158 + i]);
        }
        rs.delete();
        assertTrue(rs.isEmpty());
        // A second delete on the now-empty store must not throw.
        rs.delete();
    }

    @Test
    public void actorStopsAtBlockedCell() {
        GameCanvas c = Game.canvas;
        boolean paused = c.paused;
        byte state = c.screenState;
        Sprite[] roleSets = c.roleSets;
        TileMap camera = c.camera;
        Vector sprites = c.sprites;
        // Paused, the game thread neither updates nor draws the scene fields swapped in below.
        c.paused = true;
        Game.pause(200);
        try {
            c.screenState = 3;
            DataReader reader = new DataReader();
            reader.load("/Role_ManYouData/Man_ManYouData");
            c.roleSets = new Sprite[] {new Sprite(reader, 0)};
            // A 4x4 map of 16-pixel tiles; only the collision map set below decides where the
            // actor can step.
            c.camera = new TileMap(Image.createImage(16, 16), new short[4][4], 16, 16, 240, 320);
            c.sprites = new Vector();
            Actor hero = new Actor(new int[] {0, 0, 1, 2, 0, 7, 0, 0}, c);
            hero.setCollisionMap(new short[][] {{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 0, 1}, {1, 1, 1, 1}});
            hero.update();
            assertEquals(24, hero.posX);
            // The next step toward x 32 would enter column 2 of row 2, which the collision map
            // marks 0, so the hero stays at 24.
            hero.update();
            assertEquals("cell [2][2] is blocked", 24, hero.posX);
            // Anim state 6 walks the other way: one update takes x from 24 to 16 and leaves the
            // hero at y 32.
            hero.setAnimState(6);
            hero.update();
            assertEquals(16, hero.posX);
            assertEquals(32, hero.posY);
        } finally {
            c.roleSets = roleSets;
            c.camera = camera;
            c.sprites = sprites;
            c.screenState = state;
            c.paused = paused;
        }
    }

    @Test
    public void tileMapDrawBounds() {
        Image tiles = Image.createImage(32, 16);
        Graphics tg = tiles.getGraphics();
        tg.setColor(RED);
        tg.fillRect(0, 0, 16, 16);
        tg.setColor(0x0000ff);
        tg.fillRect(16, 0, 16, 16);
        // Tile -1 draws nothing; the view is 30x30 with 16-pixel tiles.
        TileMap map = new TileMap(tiles, new short[][] {{0, -1}, {1, 0}}, 16, 16, 30, 30);
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        map.setOffsetX(4);
        map.setOffsetY(4);
        // The caller's 2x2 clip does not limit drawing. draw leaves the clip at the 30x30 view, so
        // pixel 32 stays white and the clip reads (0,0,30,30).
        g.setClip(1, 1, 2, 2);
        map.draw(g);
        assertEquals(RED, px(img, 10, 10));
        assertEquals(WHITE, px(img, 25, 10));
        assertEquals(0x0000ff, px(img, 10, 25));
        assertEquals(RED, px(img, 25, 25));
        assertEquals("clipped to the 30x30 view", WHITE, px(img, 32, 32));
        assertArrayEquals(new int[] {0, 0, 30, 30},
                new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});

        img = Image.createImage(40, 40);
        // With offsets of -20, draw still paints what overlaps: (5,5) is red and (15,15) is white.
        map.setOffsetX(-20);
        map.setOffsetY(-20);
        map.draw(img.getGraphics());
        assertEquals(RED, px(img, 5, 5));
        assertEquals(WHITE, px(img, 15, 15));
        // Offsets far outside the map must draw without throwing; nothing is asserted.
        map.setOffsetX(100);
        map.setOffsetY(-100);
        map.draw(img.getGraphics());
    }

    @Test(timeout = 20000)
    public void textLayoutMarkers() {
        Font font = Font.getFont(0, 0, 8);
        TextLayout t = new TextLayout(font);
        // Each entry is {start index, length, x, row}. "ab" is plain at x 0 and "cd" is
        // highlighted after it. '/' breaks the row, "e" starts row 1, and "f" follows at x equal
        // to the width of "e".
        t.setText("ab#cd/e#f", 200, 0);
        assertEquals(2, t.rowCount);
        assertArrayEquals(new int[] {0, 2, 0, 0}, (int[]) t.lines.elementAt(0));
        assertArrayEquals(new int[] {8, 1, font.stringWidth("e"), 1}, (int[]) t.lines.elementAt(1));
        // '#' keeps the row going after the normal text; '/' keeps highlighting on the next row
        assertArrayEquals(new int[] {3, 2, font.stringWidth("ab"), 0}, (int[]) t.highlightLines.elementAt(0));
        assertArrayEquals(new int[] {6, 1, 0, 1}, (int[]) t.highlightLines.elementAt(1));

        t.setText("ab/", 200, 0);
        assertEquals("a trailing '/' still counts an empty row", 2, t.rowCount);
        // A width of exactly "ab" fits two glyphs, so "c" wraps to row 1 at index 2.
        t.setText("abc", font.stringWidth("ab"), 0);
        assertEquals(2, t.rowCount);
        assertArrayEquals(new int[] {2, 1, 0, 1}, (int[]) t.lines.elementAt(1));
        // At width 0 nothing fits, but each glyph still gets a row: "a" on row 0, and the
        // highlighted "b" at index 2 on row 1.
        t.setText("a#b", 0, 0);
        assertEquals("a glyph wider than the row stands alone", 2, t.rowCount);
        assertArrayEquals(new int[] {2, 1, 0, 1}, (int[]) t.highlightLines.elementAt(1));
    }
}
