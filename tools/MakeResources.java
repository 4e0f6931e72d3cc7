// MakeResources: writes every resource file the game loads (107 distinct paths) as blank placeholders:
// flat-colour PNGs, sprite/map/string packs in the DataReader format, and silent MIDI files.
// Sizes and counts are what GameCanvas, Actor and TileMap read; string tables are sized from Constants.talkScripts.
//
// Run from the project root once the classes are compiled (Constants is read by reflection):
//   java -cp target/classes tools/MakeResources.java src/main/resources

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeResources {
    // One flat colour per part, so the parts can be told apart on screen.
    static final int HERO = 0x2E5BFF, JIEJIE = 0xFF5FB4, MEIMEI = 0xFFA020, NPC = 0x3CB44B, ENEMY = 0xD01C1C,
            EXIT = 0xFFE600, SCENERY = 0x7A9A3A, WALL = 0x5A4632, FLOOR = 0xD8C89A, DIALOG = 0xB8C8F0, MENU = 0x7B4FC0,
            FIGHT_UI = 0xB04FC0, EFFECT = 0x30E0E0, NUMBER = 0xFFFFFF, BACKDROP = 0x2F5F4F, FACE = 0xF0F0A0,
            HEAD = 0xE0A880, LOGO = 0x204060, SCREEN = 0x303848, STRIP = 0xFF8040;

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        java.lang.reflect.Field f = Class.forName("Constants").getDeclaredField("talkScripts");
        f.setAccessible(true); // package-private, and the source launcher uses its own class loader
        int[][][][] stages = (int[][][][]) f.get(null);

        // Role sprites: one 16x24 block drawn at (-8,-24), body box (-8,-16,8,0), anims 0..8.
        String[] npcs = {"Boy", "Girl", "CunMin", "ShangRen", "XiangDao", "XianZhe", "DiaoXiang", "TianShi",
                "CunMin1", "CunZhang"};
        String[] foes = {"QiShi", "BanRenMa", "MoWang"};
        String[] fighters = {"BanRenMa", "MoFaSW", "KuLou", "HuoJu", "RuanNi", "QiShi", "NanGua", "HanBing", "MoWang",
                "CunZhang"};
        for (String set : new String[] {"ManYou", "Fight"}) {
            role("/Role_" + set + "Data/Man_" + set + "Data", HERO);
            role("/Role_" + set + "Data/JieJie_" + set + "Data", JIEJIE);
            role("/Role_" + set + "Data/MeiMei_" + set + "Data", MEIMEI);
        }
        for (String n : npcs) role("/Role_ManYouData/" + n + "_ManYouData", NPC);
        for (String n : foes) role("/Role_ManYouData/" + n + "_ManYouData", ENEMY);
        for (String n : fighters) role("/Role_FightData/" + n + "_FightData", ENEMY);
        role("/Data/ExitData", EXIT);
        for (String n : new String[] {"TreeData", "HuDieData", "LuoYeData"}) role("/Data/" + n, SCENERY);

        // UI sprites: small boxes centred on the anchor; the anim lengths are the contract's minimums.
        // dialogData and FightUIData get the union of both requirement lists.
        int[] dialogAnims = {4, 7, 2, 4, 4, 3, 7, 3, 4}; // anim 0 EXACTLY 4; 5/6/7 = 3/7/3
        short[][] dialog = anims(dialogAnims);
        Arrays.fill(dialog[0], (short) 12); // the box opens, holds and closes on frame id 12
        short[][] dialogFrames = rows(51, box(0, 12, 12));
        dialogFrames[12] = new short[] {1, -110, 85, 0, -110, 85, 110, 155}; // 220x70 box, text at y 250
        sprite("/Data/dialogData", png(220, 70, DIALOG), new short[][] {{0, 0, 12, 12}, {0, 0, 220, 70}}, dialogFrames, dialog);
        ui("/Data/FightUIData", FIGHT_UI, 51, dialogAnims);
        ui("/Data/MainMenuData", MENU, 12, 1, 7, 7);
        ui("/Data/GameMenuData", MENU, 31, 2, 5);
        ui("/Data/FaceData", FACE, 10, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
        ui("/Data/TeXiaoData", EFFECT, 4, fill(14, 4));
        ui("/Data/HertNumData", NUMBER, 4, fill(14, 6)); // 6 > every TeXiao / fight anim length
        ui("/Data/MoFaZhenData", EFFECT, 4, 4);
        ui("/Data/lakeData", SCENERY, 1, 1);
        ui("/Data/Flower1Data", SCENERY, 1, 1);
        // DJ backdrops: frame ids 0..5, anims 0 and 1, drawn at the map's bottom-centre.
        for (String n : new String[] {"map0", "map1", "map2", "map3", "map4", "map5", "shanDong1", "shanDong2",
                "shenDian", "shenYuan"})
            ui("/MapData/" + n + "DJData", BACKDROP, 6, 4, 4);

        // Image packs.
        byte[][] logos = new byte[9][];
        for (int i = 0; i < 9; i++) logos[i] = i == 0 ? png(240, 320, LOGO) : png(48, 48, LOGO + 0x202020);
        pack("/Data/LogoData", logos, new short[0][][], new String[0][]);
        byte[][] heads = new byte[8][];
        Arrays.fill(heads, png(48, 64, HEAD));
        pack("/Data/HeadData", heads, new short[0][][], new String[0][]);

        // Maps: cols x rows; wall tile 1 / blocked 0 on the border, floor tile 0 / walkable 1 inside.
        // CunZiLi4 is 25 wide, not 24: its exit needs the hero on column 23 (x == 376, GC.7:405).
        Object[][] maps = {{"CunZiLi0", 45, 45}, {"CunZiLi1", 40, 30}, {"CunZiLi2", 40, 30}, {"ShanDong1", 38, 30},
                {"ShanDong2", 28, 40}, {"ShenDian", 19, 40}, {"CunZiLi3", 25, 35}, {"CunZiLi4", 25, 29},
                {"CunZiLi5", 31, 22}, {"ShenYuan", 15, 20}, {"Lake", 15, 20}};
        for (Object[] m : maps) map((String) m[0], (Integer) m[1], (Integer) m[2]);

        // String packs: file -> the stages {level, stage} whose scripts it serves, table = talk id.
        Object[][] texts = {{"CunZiLi0", 17, new int[][] {{0, 1}}}, {"CunZiLi1", 0, new int[][] {{1, 0}}},
                {"CunZiLi2", 0, new int[][] {{1, 1}}}, {"ShanDong1", 0, new int[][] {{2, 0}}},
                {"ShanDong2", 0, new int[][] {{2, 1}}}, {"ShenDian", 0, new int[][] {{2, 2}}},
                {"ReCunZiLi1", 0, new int[][] {{3, 0}}}, {"ReCunZiLi0", 0, new int[][] {{3, 1}}},
                {"ShenYuan", 0, new int[][] {{4, 2}, {4, 3}}}};
        for (Object[] t : texts) strings(stages, (String) t[0], (Integer) t[1], (int[][]) t[2]);

        // Plain PNGs: name, width, height, colour. Strips are whole numbers of cells.
        Object[][] pngs = {{"009", 64, 32, LOGO}, {"music", 64, 16, MENU}, {"006", 128, 64, LOGO},
                {"firstScreen", 240, 320, SCREEN}, {"fightBackGround", 240, 320, SCREEN}, {"moreGame", 240, 320, SCREEN},
                {"preStart", 240, 320, SCREEN}, {"qiu", 13, 15, EFFECT}, {"yezi", 11, 13, SCENERY},
                {"number", 111, 15, NUMBER}, {"bloodBack", 71, 6, FIGHT_UI}, {"yangGuang", 64, 16, STRIP},
                {"fuHao0", 64, 16, STRIP}, {"fuHao1", 64, 16, STRIP}, {"fuHao2", 64, 16, STRIP}, {"fuHao3", 64, 16, STRIP},
                {"fire", 48, 16, STRIP}, {"chuanSongZhen", 176, 16, STRIP}, {"tanHao", 16, 16, EXIT},
                {"load0", 200, 8, MENU}, {"load1", 200, 6, EFFECT}, {"loadBack0", 120, 80, LOGO},
                {"loadBack1", 120, 80, LOGO}};
        for (Object[] p : pngs) write("/png/" + p[0] + ".png", png((Integer) p[1], (Integer) p[2], (Integer) p[3]));
        for (String t : new String[] {"map0", "map1", "shanDong", "shenDian", "shenYuan"}) write("/png/" + t + ".png", tiles());

        // Music: format 0, one track holding only end-of-track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (String m : new String[] {"tiger", "MainMenu", "ManYou", "Fight"}) write("/music/" + m + ".mid", midi);
    }

    /** Role sprite: anims 0..8 of 4 frames each, all frame id 0; frameMeta[0] = {0,0,16,24} doubles as the culling size. */
    static void role(String path, int color) throws IOException {
        sprite(path, png(16, 24, color), new short[][] {{0, 0, 16, 24}},
                new short[][] {{0, -8, -24, 0, -8, -16, 8, 0}}, anims(fill(9, 4)));
    }

    /** UI sprite: one 12x12 box centred on the anchor, repeated as frame ids 0..rows-1; each anim is all frame 0. */
    static void ui(String path, int color, int rows, int... animLengths) throws IOException {
        sprite(path, png(12, 12, color), new short[][] {{0, 0, 12, 12}}, rows(rows, box(0, 12, 12)), anims(animLengths));
    }

    static short[] box(int clip, int w, int h) {
        return new short[] {(short) clip, (short) (-w / 2), (short) (-h / 2), 0, (short) (-w / 2), (short) (-h / 2),
                (short) (w / 2), (short) (h / 2)};
    }

    static short[][] rows(int n, short[] row) {
        short[][] t = new short[n][];
        for (int i = 0; i < n; i++) t[i] = row.clone();
        return t;
    }

    static short[][] anims(int... lengths) {
        short[][] t = new short[lengths.length][];
        for (int i = 0; i < lengths.length; i++) t[i] = new short[lengths[i]];
        return t;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    /** Sprite pack as Sprite(reader, 0) reads it: image 0, tables actionFrames, frameData, frameMeta. */
    static void sprite(String path, byte[] png, short[][] meta, short[][] frames, short[][] anims) throws IOException {
        pack(path, new byte[][] {png}, new short[][][] {anims, frames, meta}, new String[0][]);
    }

    static void map(String name, int cols, int rows) throws IOException {
        short[][] tiles = new short[rows][cols], walk = new short[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                boolean edge = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                // CunZiLi3's exit (hero y 24, x 232..288) is a gap in the top wall.
                if (name.equals("CunZiLi3") && r == 0 && c >= 15 && c <= 17) edge = false;
                tiles[r][c] = (short) (edge ? 1 : 0);
                walk[r][c] = (short) (edge ? 0 : 1);
            }
        pack("/MapData/" + name, new byte[0][], new short[][][] {tiles, walk}, new String[0][]);
    }

    /** One table per talk id: as many strings as the longest script's pages (codes < 10 or 80..99), plus 2 spare. */
    static void strings(int[][][][] data, String name, int minFirst, int[][] stages) throws IOException {
        List<String[]> tables = new ArrayList<>();
        for (int talk = 0; ; talk++) {
            int pages = -1;
            for (int[] ls : stages) {
                int[][] scripts = data[ls[0]][ls[1]];
                if (talk < scripts.length) {
                    pages = Math.max(pages, 0);
                    for (int code : scripts[talk]) if (code < 10 || code >= 80 && code < 100) pages++;
                }
            }
            if (pages < 0) break;
            if (talk == 0) pages = Math.max(pages, minFirst); // CunZiLi0 table 0 also holds the lake lines 0..16
            String[] t = new String[pages + 2];
            for (int p = 0; p < t.length; p++) t[p] = name + " " + talk + "-" + p;
            tables.add(t);
        }
        pack("/StringData/" + name + "_String", new byte[0][], new short[0][][], tables.toArray(new String[0][]));
    }

    static void pack(String path, byte[][] images, short[][][] tables, String[][] strings) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeInt(images.length);
        for (byte[] png : images) {
            o.writeInt(png.length);
            o.write(png);
        }
        o.writeInt(tables.length);
        for (short[][] t : tables) {
            o.writeShort(t.length);
            for (short[] row : t) {
                o.writeShort(row.length);
                for (short v : row) o.writeShort(v);
            }
        }
        o.writeInt(strings.length);
        for (String[] s : strings) {
            o.writeShort(s.length);
            for (String v : s) o.writeUTF(v);
        }
        write(path, buf.toByteArray());
    }

    /** Tileset 32x16: tile 0 floor, tile 1 wall. */
    static byte[] tiles() throws IOException {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 32; x++) img.setRGB(x, y, x < 16 ? FLOOR : WALL);
        return encode(img);
    }

    static byte[] png(int w, int h, int color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, color);
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(out, path.substring(1));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
