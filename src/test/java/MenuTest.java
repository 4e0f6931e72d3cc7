/*
 * Drives the party panel and the system menu by key presses on a running GameCanvas, and checks
 * the canvas fields each key changes. Before each test, village() sets up the same village scene.
 * A test then opens a menu through party() or system(row) and reads or edits the game's party
 * stats, flags and save store through Game's accessors. The save tests empty the MTQZ store first
 * and delete it at the end. saveThenContinue chains a save, a return to the main menu and Continue
 * to check that the saved state comes back.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    /**
     * Static, but village() reassigns it before every test; paintErrors reads its frameCounter.
     */
    private static GameCanvas c;

    /** The village map (scene 5) past its opening talk, with both menus closed. */
    @Before
    public void village() {
        c = Game.start();
        Game.set("phase", 1);
        // save() expects these three arguments back as save slots 163-165, and backToMainMenu
        // expects state 5 until the return is confirmed.
        Game.load(0, 1, 5);
        // Cleared so that no fade, save notice, return prompt or help page is already showing when
        // a test presses its first key.
        for (String f : new String[] {"fading", "saveDone", "confirmReturnMenu", "helpVisible"}) {
            Game.set(f, false);
        }
    }

    private static int[][] stats() {
        return Game.get("partyStats");
    }

    private static boolean on(String field) {
        return Game.get(field);
    }

    private static void party() {
        // On the map, key -6 opens the panel in overview mode. Waiting for fading to clear means
        // callers press their keys on a settled panel.
        Game.press(-6);
        assertTrue(on("panelVisible"));
        assertTrue(on("overviewMode"));
        Game.waitFor("fade", () -> !on("fading"));
    }

    /** Opens the system menu and fires on the row. */
    private static void system(int row) {
        // Key -7 opens the pause menu with the cursor on row 0, and each 56 moves it down one row.
        // The cursor check confirms the row before 53 fires it.
        Game.press(-7);
        assertTrue(on("pauseVisible"));
        for (int i = 0; i < row; i++) {
            Game.press(56);
        }
        assertEquals(row, (int) Game.get("menuCursor"));
        Game.press(53);
    }

    private static void skipLoading(int scene) {
        // Waits until the progress shows loading has begun, jumps the progress to 236 to skip the
        // rest, then waits for the scene's state.
        Game.waitFor("loading started", () -> (Integer) Game.get("loadingProgress") >= 8);
        Game.set("loadingProgress", 236);
        Game.waitFor("scene " + scene, () -> Game.state() == scene);
    }

    private static RecordStoreHelper emptyStore() {
        // Deletes any record left in the MTQZ store, so the isEmpty checks start from nothing. The
        // same helper is returned for the later load and delete.
        RecordStoreHelper store = new RecordStoreHelper("MTQZ");
        if (!store.isEmpty()) {
            store.delete();
        }
        return store;
    }

    /** What paint printed over a few frames (MicroEmulator prints paint's exceptions to System.err). */
    private static String paintErrors() {
        // System.err is swapped for a buffer over three frame changes and restored in finally,
        // even if a wait fails. Only output that mentions GameCanvas.paint counts, so other stderr
        // text yields "".
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            for (int i = 0; i < 3; i++) {
                // Copied into a local each pass because the lambda needs a fixed value. The wait
                // ends once the game thread moves the counter.
                int f = c.frameCounter;
                Game.waitFor("a frame", () -> c.frameCounter != f);
            }
        } finally {
            System.setErr(err);
        }
        return out.toString().contains("GameCanvas.paint") ? out.toString() : "";
    }

    @Test
    public void partyOverview() {
        party();
        Game.press(56);
        assertEquals(1, (int) Game.get("panelIndex"));
        // From index 1, two presses of 50 land on 2 (1, 0, then wrap to 2), so moving up past the
        // first member wraps to the last.
        Game.press(50);
        Game.press(50);
        assertEquals(2, (int) Game.get("panelIndex"));
        Game.press(54);
        assertEquals(1, (int) Game.get("panelPage"));
        Game.press(52);
        // 53 leaves overview mode for the selected member's status view and keeps panelIndex.
        Game.press(53);
        assertFalse(on("overviewMode"));
        assertEquals(2, (int) Game.get("panelIndex"));
        // The first -7 returns from the status view to the overview, and the second closes the
        // panel.
        Game.press(-7);
        Game.press(-7);
        assertFalse(on("panelVisible"));
    }

    @Test
    public void questLog() {
        party();
        Game.press(54);
        assertEquals(1, (int) Game.get("panelPage"));
        int[] quests = Game.get("questStages");
        assertEquals("", paintErrors());
        // The end maps (states 14-16) are level 4, stages 1-3; the side quest at each of its stages.
        for (int s = 1; s <= 3; s++) {
            c.level = 4;
            c.stage = s;
            // Sets the side-quest entry for each stage, so every paint sees level, stage and quest
            // stage that match.
            quests[(Integer) Game.get("questIndex")] = s;
            assertEquals("", paintErrors());
        }
        // Left at 0 once the paint checks are done.
        quests[(Integer) Game.get("questIndex")] = 0;
    }

    @Test
    public void characterStatus() {
        party();
        Game.press(53);
        assertFalse(on("overviewMode"));
        // In the status view, 54 steps the page 0→1→2 and then wraps to 0; 52 steps backwards,
        // wrapping 0 to 2.
        int[] tabs = {1, 2, 0};
        for (int tab : tabs) {
            Game.press(54);
            assertEquals(tab, (int) Game.get("panelPage"));
        }
        Game.press(52);
        assertEquals(2, (int) Game.get("panelPage"));
        // -7 from the status view returns to the overview and resets the page to 0.
        Game.press(-7);
        assertTrue(on("overviewMode"));
        assertTrue(on("panelVisible"));
        assertEquals(0, (int) Game.get("panelPage"));
    }

    @Test
    public void useItem() {
        party();
        Game.press(56);
        Game.press(56);
        Game.press(53);
        Game.press(54);
        int[][] s = stats();
        // Member 2 sits 100 below its value at index 32, and member 1 holds 2 at index 24. One use
        // fills index 0 up to index 32 and lowers the count to 1.
        s[2][0] = s[2][32] - 100;
        s[1][24] = 2;
        Game.press(53);
        assertEquals(s[2][32], s[2][0]);
        assertEquals(1, s[1][24]);
        // With index 0 already equal to index 32, the use is refused and the count stays 1.
        Game.press(53);
        assertEquals("no potion used at full HP", 1, s[1][24]);
    }

    @Test
    public void spendSkillPoint() {
        party();
        Game.press(53);
        Game.press(54);
        Game.press(54);
        Game.press(56);
        int[][] s = stats();
        // Two points are available and the value is 9. The first press gives 10 and spends a
        // point; the second press changes nothing although a point remains, so 10 acts as the
        // limit here.
        s[0][20] = 2;
        s[0][15] = 9;
        Game.press(53);
        assertEquals(10, s[0][15]);
        assertEquals(1, s[0][20]);
        Game.press(53);
        assertEquals(10, s[0][15]);
        assertEquals(1, s[0][20]);
    }

    @Test
    public void continuePlaying() {
        system(0);
        assertFalse(on("pauseVisible"));
    }

    @Test
    public void save() {
        RecordStoreHelper store = emptyStore();
        stats()[1][31] = 1234;
        c.flags[40] = true;
        system(1);
        assertTrue(on("confirmSave"));
        // -6 at the save prompt cancels without writing, which the still-empty store confirms.
        Game.press(-6);
        assertFalse(on("confirmSave"));
        assertTrue(store.isEmpty());
        // 53 fires the save row again and -7 confirms the prompt, which writes the record and
        // shows saveDone.
        Game.press(53);
        Game.press(-7);
        assertTrue(on("saveDone"));
        // The record holds party stats at 36 per member (member 1 slot 31 → 67, member 2 slot 35 →
        // 107), flags from 108, and from 163 the three load arguments followed by the player's x
        // and y.
        int[] r = store.load();
        assertEquals(1234, r[36 + 31]);
        assertEquals(stats()[2][35], r[107]);
        assertEquals(1, r[108 + 40]);
        assertArrayEquals(new int[] {0, 1, 5, c.player.posX, c.player.posY},
                Arrays.copyOfRange(r, 163, 168));
        Game.press(-7);
        assertFalse(on("confirmSave"));
        assertFalse(on("saveDone"));
        store.delete();
    }

    @Test
    public void help() {
        system(2);
        assertTrue(on("helpVisible"));
        Game.press(-7);
        assertFalse(on("helpVisible"));
    }

    @Test
    public void musicToggle() {
        boolean sound = GameCanvas.soundEnabled;
        system(3);
        // Row 3 flips soundEnabled at once and the cursor stays on it, so 53 flips it back.
        assertEquals(!sound, GameCanvas.soundEnabled);
        Game.press(53);
        assertEquals(sound, GameCanvas.soundEnabled);
    }

    @Test
    public void backToMainMenu() {
        system(4);
        assertTrue(on("confirmReturnMenu"));
        // -6 declines and the game stays in state 5. 53 then re-fires the row, and -7 confirms it,
        // moving to state 2 while scene 1 loads.
        Game.press(-6);
        assertFalse(on("confirmReturnMenu"));
        assertEquals(5, Game.state());
        Game.press(53);
        Game.press(-7);
        assertEquals(2, Game.state());
        skipLoading(1);
    }

    /** The system menu's save is what Continue brings back. */
    @Test
    public void saveThenContinue() {
        RecordStoreHelper store = emptyStore();
        c.player.posX += 16;
        // Moving the player first means a restored position can't match the starting spot by
        // chance.
        c.player.posY += 32;
        int x = c.player.posX, y = c.player.posY;
        stats()[1][31] = 777;
        stats()[0][0] = 123;
        c.flags[40] = true;
        system(1);
        Game.press(-7);
        assertTrue(on("saveDone"));
        // This -7 closes the save notice. Three presses of 56 then take the cursor from row 1 to
        // row 4, the return row, which 53 and -7 confirm.
        Game.press(-7);
        for (int i = 0; i < 3; i++) {
            Game.press(56);
        }
        Game.press(53);
        Game.press(-7);
        skipLoading(1);
        // Flag 40 is false on the main menu, so the later true can only come from the loaded
        // record.
        assertFalse(c.flags[40]);
        // With the main-menu cursor on 0, -4 and 53 start Continue, which loads through state 2
        // back into scene 5.
        Game.set("menuCursor", 0);
        Game.press(-4);
        Game.press(53);
        Game.waitFor("loading", () -> Game.state() == 2);
        skipLoading(5);
        assertEquals(1, c.stage);
        assertEquals(x, c.player.posX);
        assertEquals(y, c.player.posY);
        assertEquals(777, stats()[1][31]);
        assertEquals(123, stats()[0][0]);
        assertTrue(c.flags[40]);
        store.delete();
    }
}
