/*
 * Checks the game's front end under the Game harness: the music prompt, the logo intro, every
 * main-menu entry, the loading screen, the prologue and pausing when the canvas is hidden. Tests
 * put the canvas into a screen by writing screenState directly, feed keys with Game.press and poll
 * with waitFor. A listener installed once collects the text of the emulator's info messages, which
 * is how opened links are detected. A quit is detected when MIDletBridge no longer holds the
 * MIDlet's context. Several tests end on a scene load, so the next test finds a running game.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

public class FrontEndTest {
    /**
     * Copy-on-write, so the listener can add while waitFor streams over the list without a
     * ConcurrentModificationException.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void listen() {
        // Headless shows platformRequest URLs as info messages.
        Message.addListener((level, title, text, e) -> messages.add(text));
    }

    @Before
    public void start() {
        Game.start();
    }

    /** The intro images, as the constructor loads them (the intro drops them at its end). */
    private static void logos() {
        // Nine images come from the logo pack and the tenth from its own PNG; since the intro
        // drops logoImages, every test that runs the intro sets them again.
        DataReader pack = new DataReader();
        pack.load("/Data/LogoData");
        Image[] logos = new Image[10];
        for (int i = 0; i < 9; i++) {
            logos[i] = pack.getImage(i);
        }
        logos[9] = ImageLoader.load("/png/009.png");
        Game.canvas.logoImages = logos;
        Game.canvas.musicImage = ImageLoader.load("/png/music.png");
        Game.canvas.splashImage = ImageLoader.load("/png/006.png");
    }

    /** Main menu (loaded as after a game), cursor moved to the entry, then fire. */
    private static void select(int entry) {
        Game.load(0, 0, 1);
        // Entries 0-3 take that many presses of -4 and entries 4-6 take 7 - entry presses of -3,
        // so the cursor wraps over 7 entries: entry 5 needs two presses of -3.
        for (int i = 0; i < (entry < 4 ? entry : 7 - entry); i++) {
            Game.press(entry < 4 ? -4 : -3);
        }
        assertEquals(entry, (int) Game.get("menuCursor"));
        Game.press(-5);
    }

    private static void skipLoading(int scene) {
        Game.waitFor("loading started", () -> (Integer) Game.get("loadingProgress") >= 8);
        Game.set("loadingProgress", 236);
        Game.waitFor("scene " + scene, () -> Game.state() == scene);
    }

    /** Job 28: MainMIDlet.exitApp destroyed the MIDlet (the emulator dropped its context). */
    private static void assertQuit(MainMIDlet midlet) {
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static void assertLinkOpened(String url) {
        // endsWith lets a message carry other text before the URL.
        Game.waitFor("platformRequest " + url, () -> messages.stream().anyMatch(m -> m.endsWith(url)));
    }

    @Test
    public void musicPrompt() {
        Game.load(0, 0, 1);
        // From state 18, -6 turns sound on and -7 off; both then go on to intro state 17.
        GameCanvas.soundEnabled = false;
        logos();
        Game.canvas.screenState = 18;
        Game.press(-6);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(17, Game.state());
        logos();
        Game.canvas.screenState = 18;
        Game.press(-7);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(17, Game.state());
        // Leaves the game on the menu instead of in the intro.
        Game.load(0, 0, 1);
    }

    @Test
    public void logoIntroEndsInMenu() {
        Game.load(0, 0, 1);
        logos();
        Game.canvas.frameCounter = 50;
        Game.canvas.screenState = 17;
        Game.waitFor("main menu", () -> Game.state() == 1);
        // The intro ends in the menu and drops its images.
        assertNull(Game.canvas.logoImages);
    }

    @Test
    public void newGame() {
        select(0);
        // Entry 0 goes straight to loading toward scene 3, the scene prologue loads.
        assertEquals(2, Game.state());
        assertEquals(3, Game.canvas.nextScene);
        skipLoading(3);
    }

    @Test
    public void continueGame() {
        // Emptied first so that entry 1 finds no save and leaves the game on the menu.
        RecordStoreHelper store = new RecordStoreHelper("MTQZ");
        if (!store.isEmpty()) {
            store.delete();
        }
        select(1);
        Game.waitFor("load request handled", () -> !(Boolean) Game.get("loadPending"));
        assertEquals(1, Game.state());

        int[] hero = LevelConfigTable.sceneNodes[0][1][0];
        // A save on the village scene with the hero at node 0's tile times 16; firing again on the
        // same entry loads it.
        store.save(LevelConfigTable.startingStats, new boolean[50], new int[5], 0, 1, 5,
                hero[2] * 16, hero[3] * 16, 0, 0, hero[5], 0, false, false, 0);
        Game.press(-5);
        Game.waitFor("loading", () -> Game.state() == 2);
        if (Game.canvas.nextScene != 5) {
            Game.canvas.screenState = 1; // nothing read: don't let the game load scene 0 and die
        }
        assertEquals(5, Game.canvas.nextScene);
        try {
            skipLoading(5);
        } finally {
            if (Game.state() != 5) {
                Game.canvas.midlet.exitApp(); // the load crashed the game thread: next start is fresh
            }
        }
        // The stage and hero x come back from the save.
        assertEquals(1, Game.canvas.stage);
        assertEquals(hero[2] * 16, Game.canvas.player.posX);
        store.delete();
    }

    @Test
    public void moreGamesLinkQuits() {
        // Kept so assertQuit can check this instance after the MIDlet is destroyed.
        MainMIDlet midlet = Game.canvas.midlet;
        select(2);
        assertLinkOpened("http://games.example/gamecms/go/jpgd");
        assertQuit(midlet);
    }

    @Test
    public void musicToggle() {
        // Each fire on entry 3 flips soundEnabled, so two fires restore the setting for later
        // tests.
        boolean on = GameCanvas.soundEnabled;
        select(3);
        assertEquals(!on, GameCanvas.soundEnabled);
        Game.press(-5);
        assertEquals(on, GameCanvas.soundEnabled);
    }

    @Test
    public void help() {
        select(4);
        assertTrue(Game.get("helpVisible"));
        Game.press(-7);
        assertFalse(Game.get("helpVisible"));
    }

    @Test
    public void credits() {
        select(5);
        assertTrue(Game.get("creditsRequested"));
        Game.press(-7);
        assertFalse(Game.get("creditsRequested"));
    }

    @Test
    public void exitConfirm() {
        // -6 cancels the confirm and stays on the menu; reopened, -7 accepts and shows page 19
        // with moreGameImage loaded.
        select(6);
        assertTrue(Game.get("exitConfirm"));
        Game.press(-6);
        assertFalse(Game.get("exitConfirm"));
        assertEquals(1, Game.state());
        Game.press(-5);
        Game.press(-7);
        assertEquals(19, Game.state());
        assertNotNull(Game.canvas.moreGameImage);
    }

    @Test
    public void exitPage() {
        // Both keys quit from page 19, each on a fresh MIDlet because the previous quit destroyed
        // it; messages is cleared every round, so the link checked after the loop came from the -6
        // round.
        for (int key : new int[] {-7, -6}) {
            Game.start();
            MainMIDlet midlet = Game.canvas.midlet;
            messages.clear();
            Game.canvas.paused = false;
            // Page 19 is entered directly here, so its image is loaded by hand.
            Game.canvas.moreGameImage = ImageLoader.load("/png/moreGame.png");
            Game.canvas.screenState = 19;
            Game.press(key);
            assertQuit(midlet);
        }
        assertLinkOpened("http://portal.example/cms/go/game");
    }

    @Test
    public void loadingScreen() {
        Game.canvas.paused = false;
        Game.canvas.nextScene = 1;
        Game.set("loadingProgress", 0);
        Game.canvas.screenState = 2;
        // By progress 8 the loader has picked tip index 0-8 and its text; finishing resets
        // progress to 0.
        Game.waitFor("tip", () -> (Integer) Game.get("loadingProgress") >= 8);
        int tip = Game.get("tipIndex");
        assertTrue(tip >= 0 && tip < 9);
        assertNotNull(Game.get("loadingTip"));
        skipLoading(1);
        assertEquals(0, (int) Game.get("loadingProgress"));
    }

    @Test
    public void prologue() {
        Game.load(0, 0, 3);
        // -7 moves introPhase to 2; after phase 3, frameCounter is set to 160 before the lake talk
        // is awaited.
        Game.press(-7);
        assertEquals(2, (int) Game.get("introPhase"));
        Game.waitFor("lake", () -> (Integer) Game.get("introPhase") == 3);
        Game.canvas.frameCounter = 160;
        Game.waitFor("lake talk", () -> Game.get("dialogBoxOpen"));
        // Fire through all lines; the walk-offs at lines 9 and 16 run on their own.
        Game.waitFor("fade to loading", () -> {
            Game.press(53);
            return Game.state() == 2;
        });
        // The prologue ends by loading village scene 5 on stage 1.
        assertEquals(5, Game.canvas.nextScene);
        assertEquals(1, Game.canvas.stage);
        Game.canvas.nextScene = 1; // the village itself is the continue test's
        skipLoading(1);
    }

    @Test
    public void pauseOnHide() {
        // While hidden, -4 and 53 change neither the pause, the menu cursor on entry 3, nor the
        // sound; only -5 resumes.
        Game.load(0, 0, 1);
        Game.set("menuCursor", 3);
        boolean on = GameCanvas.soundEnabled;
        Game.canvas.hideNotify();
        assertTrue(Game.canvas.paused);
        Game.press(-4);
        Game.press(53);
        assertTrue(Game.canvas.paused);
        Game.press(-5);
        assertFalse(Game.canvas.paused);
        assertEquals(3, (int) Game.get("menuCursor"));
        assertEquals(on, GameCanvas.soundEnabled);
    }
}
