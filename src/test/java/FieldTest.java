import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class FieldTest {
    private static GameCanvas c;

    @Before
    public void start() {
        c = Game.start();
    }

    /** Loads a scene as its entry exit does: flags cleared, hero on node 0, camera at the origin. */
    private static void load(int level, int stage, int scene, int phase) {
        Arrays.fill(c.flags, false);
        c.phase = phase;
        int[] hero = LevelConfigTable.sceneNodes[level][stage][0];
        c.spawnX = hero[2] * 16;
        c.spawnY = hero[3] * 16;
        c.spawnFacing = hero[5];
        c.viewX = 0;
        c.viewY = 0;
        Game.load(level, stage, scene);
    }

    /** The village past its opening talk, with no talk, guide or shop pending. */
    private static void village() {
        c.gameFinished = false;
        c.guideActive = false;
        Game.set("permitGranted", false);
        Game.set("gateTalkDone", false);
        load(0, 1, 5, 1);
    }

    /** Puts the standing hero on map pixel (x, y), the camera clamped to the map as the game keeps it. */
    private static void place(int x, int y) {
        TileMap m = c.camera;
        int ox = Math.max(240 - m.getMapWidth(), Math.min(0, 120 - x));
        int oy = Math.max(320 - m.getMapHeight(), Math.min(0, 160 - y));
        m.setOffsetX(ox);
        m.setOffsetY(oy);
        c.player.posX = x + ox;
        c.player.posY = y + oy;
    }

    /** Holds a key down until the condition holds, then releases it. */
    private static void hold(int key, String what, BooleanSupplier until) {
        c.keyPressed(key);
        Game.waitFor(what, until);
        c.keyReleased(key);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int f = c.frameCounter;
            Game.waitFor("a frame", () -> c.frameCounter != f);
        }
    }

    private static int num(String field) {
        return (Integer) Game.get(field);
    }

    private static boolean is(String field) {
        return (Boolean) Game.get(field);
    }

    /** A text or choice line of the running talk is on screen, so 53 goes on. */
    private static boolean lineShown() {
        int[] codes = Game.get("scriptCodes");
        int i = num("scriptIndex");
        return is("dialogBoxOpen") && codes != null && i < codes.length
                && (codes[i] < 10 || codes[i] >= 80 && codes[i] < 100);
    }

    /** Presses 53 through the talk until the condition holds or the talk ends. */
    private static void talk(BooleanSupplier stop) {
        while (c.talking && !stop.getAsBoolean()) {
            Game.waitFor("a line", () -> !c.talking || lineShown());
            if (c.talking) {
                Game.press(53);
            }
        }
    }

    private static void skipLoading(int scene) {
        Game.waitFor("loading started", () -> num("loadingProgress") >= 8);
        Game.set("loadingProgress", 236);
        Game.waitFor("scene " + scene, () -> Game.state() == scene);
    }

    /** What paint and the game printed over a few frames (MicroEmulator prints paint's exceptions). */
    private static String errors() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            frames(3);
        } finally {
            System.setErr(err);
        }
        String s = out.toString();
        return s.contains("GameCanvas.paint") || s.contains("Exception in thread") ? s : "";
    }

    /** Job 8: holding right scrolls the camera, then walks the hero to the blocked border; release stands. */
    @Test
    public void walk() {
        village();
        place(400, 288);
        int ox = c.camera.getOffsetX();
        hold(54, "camera scroll", () -> c.camera.getOffsetX() <= ox - 16);
        assertEquals(120, c.player.posX);
        assertEquals(3, c.player.state);
        // The camera is at its right end: the hero walks to the blocked last column and stops.
        place(664, 288);
        c.keyPressed(54);
        Game.waitFor("hero at the border", () -> c.player.posX == 696 - 480);
        frames(4);
        c.keyReleased(54);
        assertEquals(696 - 480, c.player.posX);
        assertEquals(3, c.player.state);
    }

    /** Job 9: an NPC, a monster and an exit, each reached by walking into it. */
    @Test
    public void bump() {
        village();
        int[] girl = LevelConfigTable.sceneNodes[0][1][21];
        place(girl[2] * 16 - 32, girl[3] * 16);
        hold(54, "talk", () -> c.talking);
        frames(1);
        assertEquals(girl[6], c.phase);
        assertEquals(girl[7], c.bossIndex);
        talk(() -> false);

        int[] monster = LevelConfigTable.sceneNodes[0][1][10];
        place(monster[2] * 16 - 72, monster[3] * 16);
        hold(54, "battle loading", () -> Game.state() == 2);
        assertEquals(4, c.nextScene);
        assertEquals(monster[7], c.bossIndex);
        skipLoading(4);
        assertEquals(5, c.nextState);

        village();
        // Row 568: the exit marker (node 19) blocks rows 600-616 of the zone.
        place(656, 568);
        hold(54, "exit", () -> Game.state() == 2);
        assertEquals(6, c.nextScene);
        assertEquals(1, c.level);
        skipLoading(6);
    }

    /** Job 10: the first cave talk ends on a choice; the second answer leads to talk 3. */
    @Test
    public void choice() {
        load(2, 1, 9, 0);
        c.talking = true;
        c.talkLoadPending = true;
        talk(() -> is("choosing"));
        Game.press(56);
        Game.press(56);
        assertEquals(2, num("choice"));
        Game.press(50);
        assertEquals(1, num("choice"));
        Game.press(53);
        Game.waitFor("talk 3", () -> c.phase == 3);
        assertTrue(c.talking);
        Game.waitFor("talk 3 loaded", () -> !c.talkLoadPending);
        assertArrayEquals(Constants.talkScripts[2][1][3], (int[]) Game.get("scriptCodes"));
    }

    /** Job 11: the guide's talk opens the party menu and turns its pages. */
    @Test
    public void menuTutorial() {
        village();
        int[] guide = LevelConfigTable.sceneNodes[0][1][24];
        place(guide[2] * 16 - 32, guide[3] * 16);
        hold(54, "guide talk", () -> c.talking);
        frames(1);
        assertEquals(24, c.bossIndex);
        talk(() -> num("dialogIndex") == 7);
        assertTrue(c.guideActive);
        assertTrue(is("panelVisible"));
        assertTrue(is("overviewMode"));
        talk(() -> num("dialogIndex") == 16);
        assertFalse(is("overviewMode"));
        assertEquals(2, num("panelPage"));
        talk(() -> false);
        assertFalse(is("panelVisible"));
        assertFalse(c.guideActive);
        assertTrue(c.gameFinished);
    }

    /** Job 12: after the merchant's first talk, 53 next to him opens the shop. */
    @Test
    public void shop() {
        village();
        Game.set("gateTalkDone", true);
        int[] merchant = LevelConfigTable.sceneNodes[0][1][25];
        place(merchant[2] * 16 - 32, merchant[3] * 16);
        hold(54, "merchant", () -> c.talking);
        assertEquals(25, c.bossIndex);
        // With gateTalkDone his talk is dropped at once.
        Game.waitFor("talk dropped", () -> !c.talking);
        c.keyPressed(53);
        c.keyReleased(53);
        assertFalse(is("dialogBoxOpen"));
        c.keyPressed(-7);
        c.keyReleased(-7);
        assertTrue("-7 before the box opens leaves the shop open", is("showItemPanel"));
        Game.waitFor("shop box", () -> is("dialogBoxOpen"));
        int[][] card = Game.get("partyStats");
        card[1][31] = 60;
        int stock = card[1][24];
        Game.press(-6);
        assertEquals(stock + 1, card[1][24]);
        assertEquals(10, card[1][31]);
        c.keyPressed(-6);
        int feedback = num("panelFeedback");
        c.keyReleased(-6);
        assertEquals(2, feedback);
        assertEquals(stock + 1, card[1][24]);
        assertEquals(10, card[1][31]);
        Game.press(-7);
        Game.waitFor("shop closed", () -> !c.talking);
    }

    /** Job 13: the bucket quest giver's first talk starts the quest. */
    @Test
    public void sideQuest() {
        village();
        Game.set("questIndex", 0);
        int[] stages = Game.get("questStages");
        stages[0] = 0;
        int[] giver = LevelConfigTable.sceneNodes[0][1][23];
        place(giver[2] * 16 - 32, giver[3] * 16);
        hold(54, "quest talk", () -> c.talking);
        frames(1);
        assertEquals(23, c.bossIndex);
        talk(() -> false);
        assertEquals(1, stages[0]);
    }

    /** Section C: every map 5-16 loads with all its actors and paints. */
    @Test
    public void maps() {
        int[][] scenes = {{0, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}, {2, 2}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {4, 2}, {4, 3}};
        for (int s = 0; s < scenes.length; s++) {
            int scene = s + 5, level = scenes[s][0], stage = scenes[s][1];
            load(level, stage, scene, 0);
            assertEquals(scene, Game.state());
            assertNotNull(c.player);
            int nodes = LevelConfigTable.sceneNodes[level][stage].length;
            Game.waitFor("scene " + scene + " actors", () -> {
                // Paint moves actors between the two lists: copy each one atomically.
                Set<Object> all = new HashSet<>(Arrays.asList(c.actors.toArray()));
                all.addAll(Arrays.asList(c.sprites.toArray()));
                return all.size() == nodes;
            });
            assertEquals("scene " + scene, "", errors());
        }
    }

    /** Job 27: after the Demon King's battle the epilogue talk runs and ends on the main menu. */
    @Test
    public void ending() {
        c.touchedType = 5;
        Arrays.fill(c.flags, false);
        c.flags[3] = true;
        int[] hero = LevelConfigTable.sceneNodes[4][3][0];
        c.spawnX = 120;
        c.spawnY = hero[3] * 16;
        c.viewX = 0;
        c.viewY = 0;
        Game.load(4, 3, 16);
        assertEquals(2, c.phase);
        assertTrue(c.talking);
        talk(() -> Game.state() != 16);
        Game.waitFor("loading", () -> Game.state() == 2);
        assertEquals(1, c.nextScene);
        skipLoading(1);
    }
}
