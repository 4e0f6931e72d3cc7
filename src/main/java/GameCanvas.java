/*
 * Runs the whole game on one full-screen canvas. A background thread ticks about every 80 ms: it
 * advances the logic for the current screenState, then repaints, and paint and keyPressed dispatch
 * on the same state to per-screen draw and key methods. A screen change sets nextScene and parks
 * screenState at SCREEN_LOADING; the loading tick then calls loadScene, which calls reset,
 * rebuilds the scene's images, sprites, map and actors, and finally copies nextScene into
 * screenState. Story progress is kept in fields that reset leaves alone (flags, respawnTimers,
 * questStages, partyStats, phase, level, stage), and talking, talkLoadPending, phase and
 * scriptCodes drive the dialog scripts that drawDialog plays and handleScriptKey advances. Battles
 * keep the three party members at actors indices 0 to 2 and enemies from index 3 on, and write
 * their results back into partyStats before returning to the map state saved in nextState.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, GameListener {
	/**
	 * Values stored in screenState and nextScene, and the same numbers are used as scene ids by
	 * loadScene. States 5 to 16 are twelve map scenes that share drawMap, updateMap and the map
	 * key handlers. State 0, which shows two logos and then moves to the menu, has no named
	 * constant but is handled in both paint and run.
	 */
	private static final int SCREEN_MENU = 1;

	private static final int SCREEN_LOADING = 2;

	private static final int SCREEN_STORY = 3;

	private static final int SCREEN_BATTLE = 4;

	private static final int SCREEN_MAP1 = 5;

	private static final int SCREEN_MAP2 = 6;

	private static final int SCREEN_MAP3 = 7;

	private static final int SCREEN_MAP4 = 8;

	private static final int SCREEN_MAP5 = 9;

	private static final int SCREEN_MAP6 = 10;

	private static final int SCREEN_MAP7 = 11;

	private static final int SCREEN_MAP8 = 12;

	private static final int SCREEN_MAP9 = 13;

	private static final int SCREEN_MAP10 = 14;

	private static final int SCREEN_MAP11 = 15;

	private static final int SCREEN_MAP12 = 16;

	/**
	 * Animated logo screen reached from SCREEN_MUSIC after either soft key; drawLogoIntro stops
	 * the intro track, starts the menu track and moves on to SCREEN_MENU once frameCounter passes
	 * 60.
	 */
	private static final int SCREEN_LOGO = 17;

	/**
	 * Starting screen, set as the initial value of screenState. It asks whether music should play;
	 * the left soft key turns sound on, the right soft key turns it off, and both drop the prompt
	 * images and move to SCREEN_LOGO with frameCounter at 0.
	 */
	private static final int SCREEN_MUSIC = 18;

	/**
	 * Reached when the exit question on the main menu is confirmed. Its left soft key makes a
	 * platform request and then exits the app; its right soft key exits at once.
	 */
	private static final int SCREEN_MORE_GAMES = 19;

	/**
	 * Number of party commands collected in the battle command menu before choosingMember wraps
	 * back to 0 and the round countdown starts.
	 */
	private static final byte PARTY_SIZE = 3;

    static boolean running = true;
    /**
     * Static, so the setting survives every scene reload. It decides whether a freshly loaded
     * track is started, which main-menu and pause-menu frame is drawn, and whether resuming from
     * the pause prompt restarts the music.
     */
    static boolean soundEnabled = false;
    /**
     * Set by hideNotify. While set, run skips every state update, paint draws only the resume
     * prompt, and keyPressed ignores all keys except fire, which clears it and reloads the current
     * screen's track.
     */
    boolean paused;
    /**
     * Each image is a strip of four frames side by side. Map state 10 loads four of them for the
     * animated symbols and battle loads one for the sky effect; drawTileAnimation clips to a
     * quarter of the width so one frame shows at a time.
     */
    Image[] animImages;
    boolean animReverse;
    /**
     * Ping-pong counter for drawTileAnimation paired with animReverse. The frame shown is
     * animFrame / 2, so each of the four frames stays up for about two paints before the next.
     */
    int animFrame;
    Image ballImage;
    MainMIDlet midlet;
    /**
     * level and stage together index LevelConfigTable.sceneNodes, LevelConfigTable.battleRows,
     * Constants.talkScripts and Constants.questTitles, so one pair selects the node table, enemy
     * rows, dialog scripts and quest title of one map. Each map exit sets both before switching to
     * the loading screen.
     */
    int level;
    int stage;
    Font font;
    MusicPlayer musicPlayer;
    RecordStoreHelper recordStorage;
    /**
     * On map screens actors holds actors that are off screen and sprites holds those being drawn;
     * updateVisibleActors moves them between the two lists on every paint, and never moves element
     * 0 of actors. In battle and in the intro every actor stays in actors and sprites stays empty.
     */
    Vector actors;
    Vector sprites;
    Random random;
    /**
     * Incremented once per tick by run and wrapped to 0 after 1000. Many steps reset it to 0 and
     * use it as a short timer, for example the 30-tick wait after a battle result, the ten-tick
     * camera shake and the intro timeline.
     */
    int frameCounter = 0;
    int fadeColor = 0;
    /**
     * fadeStep is the darkness level 0 to 8 used by drawFade, and fading stays true while a fade
     * is running. drawFade clears fading itself when it reaches step 8, which is how callers learn
     * the fade has ended.
     */
    int fadeStep;
    private boolean fading;
    Image eventImage;
    /**
     * Sprite sets for the roles of the current scene, filled by loadScene. Map scenes size it from
     * the node table, the intro uses six entries, and battle uses three party slots plus one per
     * enemy row, with enemy row i at index i + 3 like its actor.
     */
    Sprite[] roleSets;
    /**
     * Selects what run updates, what paint draws and which key handler keyPressed calls.
     */
    byte screenState = SCREEN_MUSIC;
    /**
     * nextScene is both the state loadScene switches to and the scene id it loads. nextState
     * remembers the map state that was left for a battle, so a victory or a successful escape can
     * load it again.
     */
    byte nextScene;
    byte nextState;
    /**
     * Stage of the story intro: 0 scrolls the verse text, 1 waits for tick 140, 2 fades and shows
     * the title, 3 plays the lake scene with its dialog pages.
     */
    private int introPhase;
    Image firstScreenImage;
    Image moreGameImage;
    private int creditsScroll;
    Sprite mainMenu;
    private int animFrame2;
    /**
     * Cursor of the main menu (0 to 6) and of the pause menu (0 to 4). The field is shared, and
     * each handler wraps it in its own range, so entering one menu can find it at a value left by
     * the other.
     */
    private int menuCursor;
    private boolean confirmReturnMenu;
    private boolean saveDone;
    private boolean exitConfirm;
    private boolean helpVisible;
    private boolean creditsRequested;
    private TextLayout helpText;
    private TextLayout creditsText;
    private TextLayout detailPanel;
    private boolean loadPending;
    private boolean confirmSave;
    /**
     * Raised by 4 each loading tick; once it passes 240 the scene is loaded and loadScene puts it
     * back to 0. drawLoading also uses it as the growing width of the progress bar clip.
     */
    private int loadingProgress;
    private int tipIndex;
    private TextLayout loadingTip;
    Image backImage;
    Image progressBarFill;
    Image progressBarFrame;
    private TextLayout storyText;
    private int storyTextScroll;
    private Sprite lakeSprite;
    /**
     * Offsets of this map are zero or negative, so a screen position is the map position plus the
     * offset, and map code subtracts the offset to turn the player's screen position into a map
     * position.
     */
    TileMap camera;
    Image tileImage;
    Sprite flowerSprite;
    private Sprite dialogSprite;
    /**
     * Frame of the dialog box animation. While opening it counts up to the frame count of
     * dialogSprite action 0; while the script sits on code 100 it counts down, and the talk is
     * torn down when it reaches 0.
     */
    private int dialogFrame;
    /**
     * One TextLayout per string of the current phase's string table, built when talkLoadPending is
     * handled; dialogIndex selects the page drawn, so it must stay below the table's length.
     */
    private TextLayout[] dialogPages;
    private boolean dialogBoxOpen;
    private int dialogIndex;
    private Image[] headImages;
    /**
     * Set when a scripted walk or follow-up event should run. Map key presses and releases are
     * ignored while it is set, and updateMap, updateIntro or drawDialog clear it or change it as
     * each event finishes.
     */
    boolean eventPending;
    /**
     * Set during the party-menu tutorial; handleScriptKey then opens the party panel, switches its
     * tabs and closes it as the dialog pages advance. It is cleared when a talk in state 5 or
     * battle ends.
     */
    boolean guideActive;
    /**
     * Shop panel drawn inside a talk. handleScriptKey buys with the left soft key and closes it
     * with the right soft key once the box is open; handleMapKey opens it with the gate talk.
     */
    private boolean showItemPanel;
    /**
     * Shop result drawn over the panel: 1 after a purchase, 2 when gold is short, 0 for nothing.
     */
    private int panelFeedback;
    Sprite backdropSprite;
    Image fireImage;
    int markerX;
    int markerY;
    private int backdropFrameA;
    private int backdropFrameB;
    /**
     * While set, updateMap pans the camera along a fixed path instead of updating actors,
     * drawDialog draws nothing, and map keys are ignored.
     */
    boolean autoScroll;
    /**
     * Starts drawSlideTransition. updateMap runs scene actions when transitionOffset is exactly 30
     * and again while it is above 480, so a transition can both hide and reveal a change of scene
     * layout.
     */
    private boolean transitionActive;
    private boolean overlayActive;
    private boolean showCompanions;
    private boolean showMarked;
    private boolean flashVisible;
    private boolean flashKeep;
    private int transitionOffset = 10;
    private Sprite emoteSprite;
    private int emoteFrame;
    boolean talking;
    /**
     * Working copy of Constants.talkScripts for the current level, stage and phase. Codes 0 to 9
     * show a line with that portrait, 10 to 79 show an emote bubble (tens digit chooses who, ones
     * digit the emote), 80 to 99 show a line with a three-way choice, -2 shows a bubble line over
     * the player, and 100 ends the talk.
     */
    private int[] scriptCodes;
    /**
     * Position in scriptCodes. On each confirm it moves together with dialogIndex, but a finished
     * emote advances only scriptIndex, so the two can differ by the number of emotes already
     * played.
     */
    private int scriptIndex;
    private boolean emoteDone;
    private boolean boxOpened;
    /**
     * Compared with 3, 4 and 5 when a scene loads and when a talk ends, to choose a re-entry event
     * or to start a battle; scene 1 resets it to -1.
     */
    int touchedType = -1;
    boolean talkLoadPending;
    /**
     * Script phase of the current map. It picks the string table read for dialog pages and the row
     * of Constants.talkScripts, and many entry events, triggers and talk endings test or change
     * it.
     */
    int phase;
    private boolean gateTalkDone;
    private boolean permitGranted;
    /**
     * Story flags indexed by node index, bossIndex and actor variant, so each of those must stay
     * below 50. Most stage exits clear all of them together with respawnTimers.
     */
    boolean[] flags = new boolean[50];
    /**
     * Saved respawn count per node index, so a knocked-out type-6 actor resumes its countdown when
     * loadScene rebuilds it instead of starting over.
     */
    int[] respawnTimers = new int[50];
    /**
     * Stage 0 to 3 of up to five quests, with questIndex choosing the active one; stage 3 is the
     * last stage and is what opens the state 12 exit for quest 1.
     */
    private int[] questStages = new int[5];
    private int questIndex;
    private boolean questUpdated;
    /**
     * Frame of the quest banner animation played by drawMap while questUpdated is set.
     */
    private int questBannerFrame;
    boolean gameFinished;
    /**
     * Selected option 0 to 2 of a choice line. It is not reset when a talk ends, so the follow-up
     * code in drawDialog and updateMap reads the answer of the talk that just closed.
     */
    private int choice;
    private boolean choosing;
    /**
     * Progress through the temple questions in state 10. loadScene reads values 3, 4 and 5 to
     * choose the phase to resume after a battle there, and phase 16 ending sets it back to 0.
     */
    private int templeStep;
    private Sprite panelSprite;
    private boolean panelVisible;
    private boolean pauseVisible;
    /**
     * panelPage is the party panel tab, panelIndex the member row 0 to 2, and overviewMode
     * switches between the overview (tabs 0 and 1) and the member view (tabs 0 to 2).
     */
    private int panelPage;
    private int panelIndex;
    private boolean overviewMode;
    /**
     * Refreshed every tick by run through formatClock and drawn on the party panel.
     */
    private String clockStr;
    /**
     * Grid cursor shared by the party item tab, the skill tab and the shop panel; each handler
     * wraps cursorCol and panelRow in its own range.
     */
    private int cursorCol;
    private int panelRow;
    /**
     * Set when a talk with bossIndex 1 ends outside battle, so the next battle loads the tutorial
     * script, routes keys to handleScriptKey, and lets drawBattle call drawDialog.
     */
    private boolean battleTutorial;
    boolean battlePending;
    /**
     * Battle HUD mode: 0 shows the formation picker, 1 the command menu, -1 the countdown. In
     * state 7 drawMap also stores a sprites index here, which updateMap reads in the phase 3
     * transition.
     */
    private int drawMode;
    private int hudFrame;
    private Sprite battleHudSprite;
    private Sprite formationSprite;
    private Sprite hitEffectSprite;
    /**
     * Chosen formation 0 to 3; handleBattleKey applies its stat change once, when the picker is
     * confirmed.
     */
    private int formation;
    /**
     * Command cursor 0 to 4: 0 attack, 1 swap places, 2 item, 3 escape, and 4 the command that
     * enemies check to halve their attack against that member.
     */
    private int cursor;
    /**
     * Open submenu of the command menu: 5 swap slot, 6 item type, 7 item target, 8 a one-based
     * count. It is also the dialogSprite action drawn for that submenu, and animIndex is the frame
     * picked inside it.
     */
    private int animTarget;
    private int animIndex;
    private boolean awaitingSwap;
    private boolean itemMenuOpen;
    /**
     * Party member 0 to 2 whose command is being chosen; it is also the queuedCommands row written
     * by every pick.
     */
    private int choosingMember;
    /**
     * While set, updateBattle resolves one acting unit at a time. It is cleared by victory,
     * defeat, or the stop at the end of every fourth round once autoAdvance is set.
     */
    private boolean countdownActive;
    private boolean victory;
    private boolean victoryPending;
    private boolean dead;
    private boolean gameOver;
    /**
     * Per party member: [0] command, [1] item, [2] target actor index, [3] one-based count
     * compared with the round number inside each group of four. Every entry starts at -1 when a
     * battle loads.
     */
    private int[][] queuedCommands;
    /**
     * Working copy of LevelConfigTable.startingStats, one row per party member, saved and loaded
     * as 3 rows of 36. Columns follow applyStats: 0 hp, 1 mp, 2 exp, 3 level, 4 to 6 base stats, 7
     * to 13 derived stats, 14 to 19 skill levels, 20 skill points, 21 rank, 22 proficiency, 24 to
     * 30 item stock, 31 gold, 32 maxHp, 33 maxMp, 34 exp to next, 35 proficiency to next. Gold and
     * item stock are read from row 1 for the whole party.
     */
    private int[][] partyStats;
    private boolean actionPending;
    private boolean attackPhase;
    /**
     * actors index of the unit resolving this tick, taken from nextActingUnit, or -1 once every
     * unit has acted this round.
     */
    private int activeUnit;
    private boolean actionTaken;
    private boolean damageApplied;
    private boolean hitEffectVisible;
    /**
     * hitEffect holds x, y, hitEffectSprite action and frame of the effect being shown;
     * altEffectParams is a second layer with the same four slots, drawn over area attacks while
     * altEffectVisible is set.
     */
    private int[] hitEffect;
    private int[] altEffectParams;
    private boolean autoAdvance;
    private int roundCount;
    /**
     * effectType is the animation state the attacker switches to once its cast effect finishes (6,
     * 7 or 8), and effectKind is the hit effect action. Both go back to -1 after each action.
     */
    private int effectType = -1;
    private int effectKind = -1;
    private boolean altEffectVisible;
    private boolean busy;
    /**
     * Counts ticks of the current resolution. drawDamageNumber uses it as the frame of each digit
     * action, and a failed escape uses it to hold its marker for six ticks.
     */
    private int actionCounter;
    private Sprite digitSprite;
    /**
     * Number shown above each actor while busy is set, one slot per actor. A value of -1 draws the
     * miss marker and -2 the failed-escape marker.
     */
    private int[] damage;
    private boolean escaped;
    /**
     * Party buff raised by unit 1's skill. It is added to party attack power and subtracted from
     * enemy damage for the rest of the battle, and is set back to 0 on victory or defeat.
     */
    private int attackBonus;
    Image numberImage;
    Image bloodBackImage;
    private boolean[] levelUpFlags;
    /**
     * Battle x position of each party member. A victory copies the members' posX back in, so an
     * order changed with the swap command carries into the next battle.
     */
    int[] lanes = new int[3];
    Actor player;
    Actor companion1;
    Actor companion2;
    /**
     * Field initializers run before the constructor body, so LevelConfigTable.sceneNodes must be usable
     * this early. Entries are scaled by 16, so a stored 3 gives 48.
     */
    int spawnX = LevelConfigTable.sceneNodes[0][1][0][2] * 16;
    int spawnY = LevelConfigTable.sceneNodes[0][1][0][3] * 16;
    int spawnFacing = LevelConfigTable.sceneNodes[0][1][0][5];
    int viewX;
    int viewY;
    /**
     * Identifies the current talk or battle target. Battle rows are read at bossIndex - 1, so it
     * must be at least 1 when a battle loads, and it also indexes flags.
     */
    int bossIndex;
    Image[] logoImages;
    Image musicImage;
    Image splashImage;
    /**
     * Particle strips drawn by the inner class: rising balls on the menu and story intro, falling
     * leaves on most maps.
     */
    Strip[] balls;

    /**
     * Loads the startup screens' images, the menu sprite and portraits, copies the starting stats,
     * lays out the help and credits text, opens the record store and loads the first track, then
     * starts the tick thread. Starting the thread last means run never sees these fields unset.
     */
    public GameCanvas(MainMIDlet midlet) {
        // Full-screen mode lets all drawing use the whole 240 by 320 area that every fixed
        // coordinate in this class assumes.
        setFullScreenMode(true);
        this.midlet = midlet;
        random = new Random();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        DataReader pack = new DataReader();
        logoImages = new Image[10];
        pack.load("/Data/LogoData");
        // The first nine logos come from the packed logo data; slot 9, drawn on the music prompt,
        // is loaded from its own file.
        for (int i1 = 0; i1 < logoImages.length - 1; i1++) {
            logoImages[i1] = pack.getImage(i1);
        }
        logoImages[9] = ImageLoader.load("/png/009.png");
        musicImage = ImageLoader.load("/png/music.png");
        splashImage = ImageLoader.load("/png/006.png");
        firstScreenImage = ImageLoader.load("/png/firstScreen.png");
        ballImage = ImageLoader.load("/png/qiu.png");
        // Balls start spread around the lower right corner, alternating sides
        balls = new Strip[10];
        // Even balls start left of x 240 and below y 320 (ball 2 at 236, 330) and odd balls start
        // right of 240 and above 320 (ball 3 at 255, 311), so all enter from around the
        // bottom-right corner and spread as they rise.
        for (int i1 = 0; i1 < 10; i1++) {
            if (i1 % 2 == 0) {
                balls[i1] = new Strip(ballImage, 13, 15, 240 - i1 * i1, 320 + i1 * 5);
            } else {
                balls[i1] = new Strip(ballImage, 13, 15, 240 + i1 * 5, 320 - i1 * i1);
            }
            // Each ball shows frame i modulo the number of 13-pixel frames in the sheet; with a
            // 52-pixel sheet that is 4 frames, so ball 5 shows frame 1.
            balls[i1].columnIndex = i1 % (ballImage.getWidth() / 13);
        }
        pack.load("/Data/MainMenuData");
        mainMenu = new Sprite(pack, 0);
        pack.load("/Data/HeadData");
        headImages = new Image[8];
        for (int i1 = 0; i1 < headImages.length; i1++) {
            headImages[i1] = pack.getImage(i1);
        }
        // Working copy of the static card table
        partyStats = new int[LevelConfigTable.startingStats.length][LevelConfigTable.startingStats[0].length];
        for (int i1 = 0; i1 < LevelConfigTable.startingStats.length; i1++) {
            for (int i2 = 0; i2 < LevelConfigTable.startingStats[0].length; i2++) {
                partyStats[i1][i2] = LevelConfigTable.startingStats[i1][i2];
            }
        }
        // Battle x slots 85, 55 and 25 for party members 0, 1 and 2, used when a battle places the
        // party.
        for (int i1 = 0; i1 < 3; i1++) {
            lanes[i1] = 85 - i1 * 30;
        }
        helpText = new TextLayout(font);
        helpText.setText(Constants.controlHints, 200, 0);
        creditsText = new TextLayout(font);
        creditsText.setText(Constants.credits, 200, 0);
        // The store backs both the save item of the pause menu and the load item of the main menu.
        recordStorage = new RecordStoreHelper("MTQZ");
        musicPlayer = new MusicPlayer();
        musicPlayer.load("/music/tiger.mid", 1);
        new Thread(this).start();
    }

    /**
     * Drops references to images, sprites and per-game state so their memory can be reclaimed. The
     * sound player and random source also become null, so they must be created again before use.
     * Flags, respawnTimers, questStages, touchedType, screenState, the font, the record storage and the logo
     * images are kept. transitionOffset, effectType and effectKind go back to their starting values of
     * 10, -1 and -1.
     */
    private void reset() {
        actors = null;
        sprites = null;
        frameCounter = 0;
        fadeStep = 0;
        roleSets = null;
        musicPlayer = null;
        tipIndex = 0;
        loadingTip = null;
        random = null;
        backImage = null;
        progressBarFill = null;
        progressBarFrame = null;
        balls = null;
        ballImage = null;
        animImages = null;
        animReverse = false;
        animFrame = 0;
        firstScreenImage = null;
        mainMenu = null;
        animFrame2 = 0;
        menuCursor = 0;
        helpVisible = false;
        creditsRequested = false;
        exitConfirm = false;
        helpText = null;
        creditsText = null;
        loadPending = false;
        confirmSave = false;
        storyText = null;
        detailPanel = null;
        storyTextScroll = 0;
        lakeSprite = null;
        camera = null;
        tileImage = null;
        dialogSprite = null;
        dialogFrame = 0;
        dialogPages = null;
        dialogBoxOpen = false;
        dialogIndex = 0;
        eventPending = false;
        player = null;
        companion1 = null;
        companion2 = null;
        introPhase = 0;
        autoScroll = false;
        transitionActive = false;
        overlayActive = false;
        flashVisible = false;
        transitionOffset = 10;
        backdropSprite = null;
        fireImage = null;
        markerX = 0;
        markerY = 0;
        choice = 0;
        backdropFrameB = 0;
        backdropFrameA = 0;
        choosing = false;
        panelSprite = null;
        panelVisible = false;
        pauseVisible = false;
        panelPage = 0;
        panelIndex = 0;
        overviewMode = false;
        clockStr = null;
        panelRow = 0;
        cursorCol = 0;
        emoteSprite = null;
        emoteFrame = 0;
        talking = false;
        scriptCodes = null;
        scriptIndex = 0;
        emoteDone = false;
        boxOpened = false;
        talkLoadPending = false;
        showCompanions = false;
        showMarked = false;
        battlePending = false;
        drawMode = 0;
        hudFrame = 0;
        battleHudSprite = null;
        formationSprite = null;
        hitEffectSprite = null;
        formation = 0;
        cursor = 0;
        animTarget = 0;
        animIndex = 0;
        awaitingSwap = false;
        itemMenuOpen = false;
        choosingMember = 0;
        countdownActive = false;
        victory = false;
        victoryPending = false;
        dead = false;
        gameOver = false;
        queuedCommands = null;
        actionPending = false;
        attackPhase = false;
        activeUnit = 0;
        actionTaken = false;
        damageApplied = false;
        hitEffectVisible = false;
        hitEffect = null;
        altEffectParams = null;
        autoAdvance = false;
        roundCount = 0;
        effectType = -1;
        effectKind = -1;
        altEffectVisible = false;
        busy = false;
        actionCounter = 0;
        digitSprite = null;
        damage = null;
        attackBonus = 0;
        numberImage = null;
        bloodBackImage = null;
        levelUpFlags = null;
        escaped = false;
    }

    /**
     * 加载指定ID的游戏场景。
     * 根据场景ID从游戏数据表读取地图配置、角色配置，
     * 并初始化所有场景变量。
     *
     * @param sceneId 场景ID
     */
    private void loadScene(int sceneId) {
        // Clearing first drops the previous scene's images and sprites before the new ones load,
        // while story fields such as flags, phase, level, stage and partyStats stay for the code
        // below.
        reset();
        // 角色精灵总数
        int totalRoleSprites = 0;
        DataReader reader = new DataReader();

        // 从游戏数据表获取当前场景的地图配置
        int[][] nodes = LevelConfigTable.sceneNodes[this.level][this.stage];
        this.actors = new Vector();
        this.sprites = new Vector();
        this.random = new Random();

        // 大多数游戏场景都需要加载音乐和UI组件
        if (sceneId == 5 || sceneId == 6 || sceneId == 7 || sceneId == 8 || sceneId == 9
                || sceneId == 10 || sceneId == 12 || sceneId == 11 || sceneId == 13
                || sceneId == 14 || sceneId == 15 || sceneId == 16) {
            // 初始化音乐播放器并加载场景音乐
            this.musicPlayer = new MusicPlayer();
            this.musicPlayer.load("/music/ManYou.mid", -1);
            // Music starts on load only when soundEnabled is true. Otherwise it is loaded but not
            // played.
            if (GameCanvas.soundEnabled) {
                this.musicPlayer.play();
            }

            // 创建标准UI文本组件
            this.helpText = new TextLayout(this.font);
            this.helpText.setText(Constants.controlHints, 200, 0);
            this.storyText = new TextLayout(this.font);
            this.detailPanel = new TextLayout(this.font);

            // 加载游戏菜单精灵
            reader.load("/Data/GameMenuData");
            this.panelSprite = new Sprite(reader, 0);

            // 加载面部精灵
            reader.load("/Data/FaceData");
            this.emoteSprite = new Sprite(reader, 0);

            // 加载对话框精灵
            reader.load("/Data/dialogData");
            this.dialogSprite = new Sprite(reader, 0);

            // 计算场景中所有角色的总需求数
            for (int i = 1; i < nodes.length; i++) {
                totalRoleSprites += nodes[i][4];
            }
            this.roleSets = new Sprite[totalRoleSprites + 1];
        }

        // 叶子动画图片（场景5-7,11-15 需要加载）
        if (sceneId == 5 || sceneId == 6 || sceneId == 7 || sceneId == 12
                || sceneId == 11 || sceneId == 13 || sceneId == 14 || sceneId == 15) {
            this.ballImage = ImageLoader.load("/png/yezi.png");
            this.balls = new Strip[5];
            // Leaves start 10 px apart horizontally at y 0, -50, -100, -150 and -200, so they fall
            // into view one after another.
            for (int m = 0; m < 5; m++) {
                this.balls[m] = new Strip(this.ballImage, 11, 13, 30 + m * 10, -m * 50);
                this.balls[m].columnIndex = m % (this.ballImage.getWidth() / 11);
            }
        }

        // 根据场景ID加载对应的特定资源
        switch (sceneId) {
            // Main menu. Entering it here restarts the whole game state: script fields, spawn
            // point, camera, party stats, flags, respawn counts and quests all return to their
            // starting values, and the menu track is loaded.
            case 1 -> {
                this.firstScreenImage = ImageLoader.load("/png/firstScreen.png");
                this.ballImage = ImageLoader.load("/png/qiu.png");
                this.balls = new Strip[10];
                for (int m = 0; m < 10; m++) {
                    if (m % 2 == 0) {
                        this.balls[m] = new Strip(this.ballImage, 13, 15, 240 - m * m, 320 + m * 5);
                    } else {
                        this.balls[m] = new Strip(this.ballImage, 13, 15, 240 + m * 5, 320 - m * m);
                    }
                    this.balls[m].columnIndex = m % (this.ballImage.getWidth() / 13);
                }

                // 重置游戏状态标志
                this.touchedType = -1;
                this.phase = 0;
                this.bossIndex = 0;
                this.gameFinished = false;
                this.guideActive = false;

                // 重置主角出生位置
                this.spawnX = (LevelConfigTable.sceneNodes[0][1][0][2] * 16);
                this.spawnY = (LevelConfigTable.sceneNodes[0][1][0][3] * 16);
                this.spawnFacing = LevelConfigTable.sceneNodes[0][1][0][5];
                this.viewY = 0;
                this.viewX = 0;

                // 从基础设置表复制数据
                for (int j = 0; j < LevelConfigTable.startingStats.length; j++) {
                    for (int i = 0; i < LevelConfigTable.startingStats[0].length; i++) {
                        // Every row is copied with the width of row 0, so startingStats must be
                        // rectangular. partyStats must already be at least that large in both
                        // dimensions.
                        this.partyStats[j][i] = LevelConfigTable.startingStats[j][i];
                    }
                }

                // 清除所有剧情标志和计数器
                for (int i = 0; i < this.flags.length; i++) {
                    this.flags[i] = false;
                    this.respawnTimers[i] = 0;
                }
                for (int i = 0; i < this.questStages.length; i++) {
                    this.questStages[i] = 0;
                }

                DataReader menuReader = new DataReader();
                menuReader.load("/Data/MainMenuData");
                this.mainMenu = new Sprite(menuReader, 0);

                this.helpText = new TextLayout(this.font);
                this.helpText.setText(Constants.controlHints, 200, 0);
                this.creditsText = new TextLayout(this.font);
                this.creditsText.setText(Constants.credits, 200, 0);

                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/MainMenu.mid", -1);
                if (GameCanvas.soundEnabled) {
                    this.musicPlayer.play();
                }
            }

            // Story intro: verse text, the first village talk pages, the lake map pushed 320 px
            // below the screen and the intro actors; updateIntro and drawStory then run it by
            // introPhase and frameCounter.
            case 3 -> {
                this.ballImage = ImageLoader.load("/png/qiu.png");
                this.balls = new Strip[10];
                for (int m = 0; m < 10; m++) {
                    if (m % 2 == 0) {
                        this.balls[m] = new Strip(this.ballImage, 13, 15, 240 - m * m, 320 + m * 5);
                    } else {
                        this.balls[m] = new Strip(this.ballImage, 13, 15, 240 + m * 5, 320 - m * m);
                    }
                    this.balls[m].columnIndex = m % (this.ballImage.getWidth() / 13);
                }

                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/ManYou.mid", -1);
                if (GameCanvas.soundEnabled) {
                    this.musicPlayer.play();
                }
                this.eventImage = ImageLoader.load("/png/preStart.png");
                this.storyText = new TextLayout(this.font);
                this.storyText.setText(Constants.verses, 220, 0);
                this.storyText.textColor = 0xFFFFFF;
                this.storyText.dimColor = 0xFFFFFF;
                // The intro talk uses table 0 of the first village string file, the same file the
                // first map and battles read.
                reader.load("/StringData/CunZiLi0_String");
                String[] choices = reader.readStrings(0);
                // One dialog page is made per string in table 0, so an empty table gives no
                // pages.
                this.dialogPages = new TextLayout[choices.length];
                for (int i = 0; i < this.dialogPages.length; i++) {
                    this.dialogPages[i] = new TextLayout(this.font);
                    this.dialogPages[i].setText(choices[i], 220, 0);
                }

                this.tileImage = ImageLoader.load("/png/map0.png");
                reader.load("/MapData/Lake");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                // updateIntro raises this offset 8 px per tick until it reaches 0, which also
                // opens the first dialog page.
                this.camera.setOffsetY(320);

                reader.load("/Data/lakeData");
                this.lakeSprite = new Sprite(reader, 0);
                reader.load("/Data/Flower1Data");
                this.flowerSprite = new Sprite(reader, 0);
                reader.load("/Data/dialogData");
                this.dialogSprite = new Sprite(reader, 0);
                this.roleSets = new Sprite[6];
                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Data/TreeData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Data/HuDieData");
                this.roleSets[4] = new Sprite(reader, 0);
                reader.load("/Data/LuoYeData");
                this.roleSets[5] = new Sprite(reader, 0);

                // Here node 0 is not a separate player: every node, row 0 included, becomes a
                // plain actor, and drawStory and updateIntro move them by their index in actors.
                for (int i = 0; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    this.actors.addElement(actor);
                }
            }

            // Battle: the party from the fixed party nodes, then one actor per enemy row of
            // battleRows[level][stage][bossIndex - 1].
            case 4 -> {
                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/Fight.mid", -1);
                if (GameCanvas.soundEnabled) {
                    this.musicPlayer.play();
                }
                this.tileImage = ImageLoader.load("/png/fightBackGround.png");
                this.numberImage = ImageLoader.load("/png/number.png");
                this.bloodBackImage = ImageLoader.load("/png/bloodBack.png");
                this.animImages = new Image[1];
                this.animImages[0] = ImageLoader.load("/png/yangGuang.png");
                // Effect arrays start at 0, which is the same idle state updateBattle returns them
                // to after each action.
                this.hitEffect = new int[4];
                this.altEffectParams = new int[4];
                this.levelUpFlags = new boolean[3];
                // -1 marks a command not chosen yet.
                this.queuedCommands = new int[3][4];
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 4; n++) {
                        this.queuedCommands[m][n] = -1;
                    }
                }

                reader.load("/Data/TeXiaoData");
                this.hitEffectSprite = new Sprite(reader, 0);
                reader.load("/Data/HertNumData");
                this.digitSprite = new Sprite(reader, 0);
                reader.load("/Data/MoFaZhenData");
                this.formationSprite = new Sprite(reader, 0);
                reader.load("/Data/dialogData");
                this.dialogSprite = new Sprite(reader, 0);
                reader.load("/Data/FightUIData");
                this.battleHudSprite = new Sprite(reader, 0);

                // Three party sprite slots followed by one slot per enemy row, matching the actor
                // index each enemy gets below.
                this.roleSets = new Sprite[LevelConfigTable.battleRows[this.level][this.stage][this.bossIndex - 1].length + 3];
                reader.load("/Role_FightData/Man_FightData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_FightData/JieJie_FightData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_FightData/MeiMei_FightData");
                this.roleSets[2] = new Sprite(reader, 0);

                for (int i = 0; i < 3; i++) {
                    // The party always comes from sceneNodes[0][0], whatever the current level and
                    // stage.
                    Actor actor = new Actor(LevelConfigTable.sceneNodes[0][0][i], this);
                    actor.posX = 85 - i * 30;
                    actor.posY = 193;
                    // posX ends up as lanes[i], and all three party members share y 193. The
                    // constructor sets lanes to 85, 55 and 25.
                    actor.posX = this.lanes[i];
                    actor.state = 0;
                    // applyStats runs after state is set to 0.
                    applyStats(actor);
                    this.actors.addElement(actor);
                }

                // Column 1 of an enemy row selects the enemy kind 3 to 6, and the sprite file
                // loaded for that kind then depends on level and stage.
                for (int i = 0; i < (LevelConfigTable.battleRows[this.level][this.stage][this.bossIndex - 1]).length; i++) {
                    switch (LevelConfigTable.battleRows[this.level][this.stage][this.bossIndex - 1][i][1]) {
                        case 3 -> { // 按关卡加载敌人战斗动画资源
                            if (this.level == 0) {
                                reader.load("/Role_FightData/BanRenMa_FightData");
                                this.roleSets[i + 3] = new Sprite(reader, 0);
                            } else if (this.level == 1 && this.stage == 1) {
                                reader.load("/Role_FightData/MoFaSW_FightData");
                                this.roleSets[i + 3] = new Sprite(reader, 0);
                            }
                        }
                        case 4 -> { // 按关卡加载敌人战斗动画资源
                            if (this.level == 0) {
                                reader.load("/Role_FightData/KuLou_FightData");
                            } else if (this.level == 1) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/HuoJu_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/RuanNi_FightData");
                                }
                            } else if (this.level == 2 || this.level == 3) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/RuanNi_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/KuLou_FightData");
                                }
                            } else if (this.level == 4) {
                                if (this.stage == 0 || this.stage == 2) {
                                    reader.load("/Role_FightData/QiShi_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/RuanNi_FightData");
                                }
                            }
                            this.roleSets[i + 3] = new Sprite(reader, 0);
                        }
                        case 5 -> { // 按关卡加载敌人战斗动画资源
                            if (this.level == 0) {
                                reader.load("/Role_FightData/NanGua_FightData");
                            } else if (this.level == 1) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/NanGua_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/KuLou_FightData");
                                }
                            } else if (this.level == 2) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/HuoJu_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/NanGua_FightData");
                                }
                            } else if (this.level == 3) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/QiShi_FightData");
                                } else if (this.stage == 1) {
                                    reader.load("/Role_FightData/HuoJu_FightData");
                                }
                            } else if (this.level == 4) {
                                if (this.stage == 0) {
                                    reader.load("/Role_FightData/NanGua_FightData");
                                } else if (this.stage == 1 || this.stage == 2) {
                                    reader.load("/Role_FightData/HuoJu_FightData");
                                }
                            }
                            this.roleSets[i + 3] = new Sprite(reader, 0);
                        }
                        case 6 -> { // 按关卡加载首领战斗动画资源
                            if (this.level == 2 && this.stage == 2) {
                                reader.load("/Role_FightData/HanBing_FightData");
                                this.roleSets[i + 3] = new Sprite(reader, 0);
                            } else if (this.level == 4 && this.stage == 3) {
                                reader.load("/Role_FightData/MoWang_FightData");
                                this.roleSets[i + 3] = new Sprite(reader, 0);
                            } else if (this.level == 3 && this.stage == 1) {
                                reader.load("/Role_FightData/CunZhang_FightData");
                                this.roleSets[i + 3] = new Sprite(reader, 0);
                            }
                        }
                    }
                    // Each enemy actor is built from its row, so its stats come from battleRows
                    // rather than partyStats.
                    Actor actor = new Actor(LevelConfigTable.battleRows[this.level][this.stage][this.bossIndex - 1][i], this);
                    this.actors.addElement(actor);
                }

                // damage gets one slot per actor, indexed the same way as actors.
                this.damage = new int[this.actors.size()];
                // The tutorial battle opens phase 12 of the first string table straight away;
                // drawBattle calls drawDialog while battleTutorial is set.
                if (this.battleTutorial) {
                    reader.load("/Data/dialogData");
                    this.dialogSprite = new Sprite(reader, 0);
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.phase = 12;
                }
            }

            // First village map: player, villagers and the exit marker, with roleSets sized from
            // the node table above.
            case 5 -> {
                reader.load("/MapData/map0DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/map0.png");
                reader.load("/MapData/CunZiLi0");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                // viewX feeds the X offset and viewY feeds the Y offset. Code that saves
                // these two fields before a scene change has to use the same pairing, or the map
                // comes back shifted.
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                // The player is built from row 0 and gets its collision table from table 1 of the
                // map file, which has to be read before the reader loads another file.
                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                // Column 2 of the node table feeds posX here and column 3 feeds posY, which is the
                // same pairing as the field initializers.
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);

                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/BanRenMa_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/Boy_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/Girl_ManYouData");
                this.roleSets[4] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/CunMin_ManYouData");
                this.roleSets[5] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/XiangDao_ManYouData");
                this.roleSets[6] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/ShangRen_ManYouData");
                this.roleSets[7] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[8] = new Sprite(reader, 0);

                // The player is put in both lists. updateVisibleActors never moves element 0 of
                // actors, so the player is always drawn.
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                // Node index i doubles as the flag index, so every node index must be below 50,
                // the length of flags and respawnTimers. Nodes of type -1 are always added. Other
                // nodes are added only while their flag is clear, except type 6, which comes back
                // knocked out with the respawnTimer saved in respawnTimers[i].
                for (int i = 1; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }

                // The phase advances by exactly one each time the scene is entered through exit 3
                // or 5 while any of flags 1, 2, 3 or 18 is set. Scene 1 resets touchedType to
                // -1, so the first entry after it never matches.
                if ((this.flags[1] || this.flags[2] || this.flags[3] || this.flags[18])
                        && (this.touchedType == 3 || this.touchedType == 5)) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.phase++;
                }
                // Flag 4 together with phase 10 starts the scripted walk that updateMap handles
                // for phase 10.
                if (this.flags[4] && this.phase == 10) {
                    this.eventPending = true;
                }

                // On a fresh game (phase 0, gameFinished false) the opening walk starts; loadSave
                // sets gameFinished, so a loaded game skips it.
                if (this.phase == 0 && !this.gameFinished) {
                    this.eventPending = true;
                }
            }

            // Second village map. The first three nodes are the player and two companions, so the
            // flag-driven loop below starts at index 3.
            case 6 -> {
                reader.load("/MapData/map1DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[4] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi1");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                // Companions are added to actors only; updateVisibleActors moves them into sprites
                // once they are on screen.
                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
                // On the first visit, autoScroll starts from frame 0 and x 320 replaces the saved
                // spawnY.
                if (this.phase == 0) {
                    this.autoScroll = true;
                    this.frameCounter = 0;
                    this.showCompanions = true;
                    this.player.posY = 320;
                }
            }

            // Third village map with the fire overlay; companions and the marker are placed below
            // according to phase and flags.
            case 7 -> {
                this.fireImage = ImageLoader.load("/png/fire.png");
                reader.load("/MapData/map2DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/XianZhe_ManYouData");
                this.roleSets[4] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi2");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                if (this.phase == 0) {
                }
                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // Coming back after flag 16 through a type-3 touch resumes at phase 3, with the
                // companions at fixed map spots; clearing the flag makes this happen once.
                if (this.flags[16] && this.touchedType == 3) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.phase = 3;
                    this.companion1.state = 0;
                    this.companion1.posX = 400;
                    this.companion1.posY = 464;

                    this.companion2.state = 0;
                    this.companion2.posX = 432;
                    this.companion2.posY = 464;

                    this.showCompanions = true;
                    this.flags[16] = false;
                }

                // On the first visit a talk starts with the dark overlay and the fire marker at
                // screen 64, 150.
                if (this.phase == 0) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.overlayActive = true;
                    this.markerX = 64;
                    this.markerY = 150;
                }

                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // First cave map; phase 0 starts the opening talk with companions shown.
            case 8 -> {
                reader.load("/MapData/shanDong1DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[4] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/shanDong.png");
                reader.load("/MapData/ShanDong1");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                if (this.phase == 0) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.showCompanions = true;
                }


                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // Second cave map; no entry talk is started here, so its talks begin from updateMap
            // triggers.
            case 9 -> {
                reader.load("/MapData/shanDong2DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[4] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/shanDong.png");
                reader.load("/MapData/ShanDong2");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);
                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // Temple map with four animated symbol strips, drawn by drawTileAnimation from
            // drawMap.
            case 10 -> {
                this.animImages = new Image[4];
                for (int i = 0; i < 4; i++) {
                    this.animImages[i] = ImageLoader.load("/png/fuHao" + i + ".png");
                }
                reader.load("/MapData/shenDianDJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/DiaoXiang_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/TianShi_ManYouData");
                this.roleSets[4] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/shenDian.png");
                reader.load("/MapData/ShenDian");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                // setCollisionMap runs after setAnimState in this scene, but still before any other file
                // is loaded into the reader.
                this.player.setCollisionMap(reader.readTable(1));
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // Coming back through a type-5 touch with flag 3 resumes at phase 4, with the
                // camera at the bottom of the map and the player at its node row.
                if (this.flags[3] && this.touchedType == 5) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.camera.setOffsetY(-(this.camera.getMapHeight() - 320));
                    this.phase = 4;
                    this.player.posY = (LevelConfigTable.sceneNodes[this.level][this.stage][0][3]
                            * 16);

                    this.showCompanions = true;
                    this.flags[3] = false;
                }
                // Coming back with flag 4 resumes the temple questions at the step recorded in
                // templeStep.
                if (this.flags[4] && this.touchedType == 5) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    // Only templeStep 3, 4 or 5 changes the phase, to 8, 11 or 13. Any other value
                    // keeps the current phase but still sets the end and advance requests.
                    if (this.templeStep == 3) {
                        this.phase = 8;
                    } else if (this.templeStep == 4) {
                        this.phase = 11;
                    } else if (this.templeStep == 5) {
                        this.phase = 13;
                    }
                    this.player.posY = 160;
                    this.camera.setOffsetY(-208);
                    // The companions go 16 px below the player in map coordinates. With posY 160
                    // and offset -208, both get 160 + 208 + 16 = 384.
                    this.companion1.posY = this.player.posY - this.camera.getOffsetY() + 16;
                    this.companion2.posY = this.player.posY - this.camera.getOffsetY() + 16;
                    this.showCompanions = true;
                    this.flags[4] = false;
                }
                if (this.phase == 0) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.showCompanions = true;
                }

                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // Burning village map, reusing the second village layout; the first visit starts a
            // talk with the fire marker at 70, 55.
            case 11 -> {
                this.fireImage = ImageLoader.load("/png/fire.png");
                reader.load("/MapData/map1DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/XiangDao_ManYouData");
                this.roleSets[4] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[5] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi1");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);
                if (this.phase == 0) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.overlayActive = true;
                    this.markerX = 70;
                    this.markerY = 55;
                }


                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // Village map revisited; phases and actor states depend on flags 6, 7 and 9, which
            // earlier battles and talks set.
            case 12 -> {
                reader.load("/MapData/map0DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/CunMin1_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/CunZhang_ManYouData");
                this.roleSets[4] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/QiShi_ManYouData");
                this.roleSets[5] = new Sprite(reader, 0);
                reader.load("/Data/ExitData");
                this.roleSets[6] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi0");
                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);

                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                if ((this.flags[6] || this.flags[7]) && this.touchedType == 5) {
                    // phase is derived from bossIndex, so bossIndex 5 gives phase 1 and 6 gives
                    // phase 2.
                    this.phase = this.bossIndex - 4;
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.showCompanions = true;
                }
                if (this.flags[9] && this.touchedType == 5) {
                    this.phase = 4;
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.flags[9] = false;
                    this.showCompanions = true;
                }
                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            // Variant 9 gets state 2 only in phase 1, and spriteIndex 3 actors get
                            // state 4 for an even variant and 5 for an odd one in phases 0 and 1.
                            if (actor.variant == 9 && this.phase == 1) {
                                actor.state = 2;
                            }
                            if ((this.phase == 0 || this.phase == 1) && actor.spriteIndex == 3) {
                                if (actor.variant % 2 == 0) {
                                    actor.state = 4;
                                } else {
                                    actor.state = 5;
                                }
                            }
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
                // Companions get fixed positions in phases 2 to 4 once showCompanions is set, and in
                // phase 1 only while it is not set.
                if ((this.phase > 1
                        && this.phase < 5
                        && this.showCompanions)
                        || (this.phase == 1 && !this.showCompanions)) {
                    this.companion1.posX = 384;
                    this.companion1.posY = 160;
                    this.companion2.posX = 400;
                    this.companion2.posY = 192;
                }
                if (this.phase == 0) {
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.showCompanions = true;
                }
            }

            // Three forest maps sharing one tile image. Each loads its own backdrop and roles, and
            // only the player is fixed, so the node loop starts at 1.
            case 13, 14, 15 -> {
                // 游戏主角
                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);

                // 场景数据与角色
                if (sceneId == 13) {
                    reader.load("/MapData/map3DJData");
                    this.backdropSprite = new Sprite(reader, 0);

                    reader.load("/Role_ManYouData/QiShi_ManYouData");
                    this.roleSets[1] = new Sprite(reader, 0);

                    reader.load("/Data/ExitData");
                    this.roleSets[2] = new Sprite(reader, 0);
                } else if (sceneId == 14) {
                    reader.load("/MapData/map4DJData");
                    this.backdropSprite = new Sprite(reader, 0);

                    reader.load("/Role_ManYouData/QiShi_ManYouData");
                    this.roleSets[1] = new Sprite(reader, 0);

                    reader.load("/Data/ExitData");
                    this.roleSets[2] = new Sprite(reader, 0);
                } else if (sceneId == 15) {
                    reader.load("/MapData/map5DJData");
                    this.backdropSprite = new Sprite(reader, 0);

                    reader.load("/Role_ManYouData/QiShi_ManYouData");
                    this.roleSets[1] = new Sprite(reader, 0);

                    reader.load("/Role_ManYouData/XianZhe_ManYouData");
                    this.roleSets[2] = new Sprite(reader, 0);
                }

                this.tileImage = ImageLoader.load("/png/map1.png");

                if (sceneId == 13) {
                    reader.load("/MapData/CunZiLi3");
                } else if (sceneId == 14) {
                    reader.load("/MapData/CunZiLi4");
                } else if (sceneId == 15) {
                    reader.load("/MapData/CunZiLi5");
                }

                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                for (int i = 1; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.knockedOut = true;
                            actor.respawnTimer = this.respawnTimers[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            // Final map. Its loop has no respawn branch, so flagged nodes are simply left out.
            case 16 -> {
                reader.load("/MapData/shenYuanDJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/JieJie_ManYouData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MeiMei_ManYouData");
                this.roleSets[2] = new Sprite(reader, 0);
                reader.load("/Role_ManYouData/MoWang_ManYouData");
                this.roleSets[3] = new Sprite(reader, 0);
                this.tileImage = ImageLoader.load("/png/shenYuan.png");
                reader.load("/MapData/ShenYuan");

                this.camera = new TileMap(this.tileImage, reader.readTable(0), 16, 16,
                        SCREEN_WIDTH, SCREEN_HEIGHT);
                this.camera.setOffsetX(this.viewX);
                this.camera.setOffsetY(this.viewY);

                this.player = new Actor(nodes[0], this);
                this.player.setCollisionMap(reader.readTable(1));
                applyStats(this.player);
                this.player.posX = this.spawnX;
                this.player.posY = this.spawnY;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // flags[3] is cleared so phase 2 is forced only once. Both companions start 32
                // pixels below the player.
                if (this.flags[3] && this.touchedType == 5) {
                    this.phase = 2;
                    this.talking = true;
                    this.talkLoadPending = true;
                    this.showCompanions = true;
                    this.flags[3] = false;
                    this.companion1.posY = this.player.posY + 32;
                    this.companion2.posY = this.player.posY + 32;
                }
                // The first visit starts at phase 1 rather than 0.
                if (this.phase == 0) {
                    this.phase = 1;
                    this.showCompanions = true;
                    this.talking = true;
                    this.talkLoadPending = true;
                }

                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else if (!this.flags[i]) {
                        this.actors.addElement(actor);
                    }
                }
            }

            default -> {
            }
        }

        // Every scene id, including unknown ones, leaves the canvas with screenState set to the
        // stored nextScene value and the loading progress back at 0.
        this.screenState = this.nextScene;
        this.loadingProgress = 0;
    }

    // Copies the stat table row of the actor's character into the actor and derives the computed stats.
    private void applyStats(Actor actor) {
        // Each row needs at least 36 entries and spriteIndex must index a row. Derived stats (7 to
        // 13) are written back into the row, so the table stays in step with the actor.
        actor.hp = partyStats[actor.spriteIndex][0];
        actor.mp = partyStats[actor.spriteIndex][1];
        actor.exp = partyStats[actor.spriteIndex][2];
        actor.level = partyStats[actor.spriteIndex][3];
        actor.strength = partyStats[actor.spriteIndex][4];
        actor.constitution = partyStats[actor.spriteIndex][5];
        actor.spirit = partyStats[actor.spriteIndex][6];
        // Example: weapon level ([21]) 2, strength 10, constitution 5 gives 200 + 70 + 15 = 285.
        partyStats[actor.spriteIndex][7] = partyStats[actor.spriteIndex][21] * 100 + partyStats[actor.spriteIndex][4] * 7 + partyStats[actor.spriteIndex][5] * 3;
        actor.physicalAttack = partyStats[actor.spriteIndex][7];
        partyStats[actor.spriteIndex][8] = partyStats[actor.spriteIndex][21] * 30 + partyStats[actor.spriteIndex][4] * 4 + partyStats[actor.spriteIndex][5] * 3 + partyStats[actor.spriteIndex][6] * 2;
        actor.defense = partyStats[actor.spriteIndex][8];
        // Example: rank 2 and spirit 10 give 120 + 100 = 220.
        partyStats[actor.spriteIndex][9] = partyStats[actor.spriteIndex][21] * 60 + partyStats[actor.spriteIndex][6] * 10;
        actor.magicAttack = partyStats[actor.spriteIndex][9];
        // Example: rank 1, strength 10, constitution 5 and spirit 8 give 40 + 20 + 10 + 32 = 102.
        partyStats[actor.spriteIndex][10] = partyStats[actor.spriteIndex][21] * 40 + partyStats[actor.spriteIndex][4] * 2 + partyStats[actor.spriteIndex][5] * 2 + partyStats[actor.spriteIndex][6] * 4;
        actor.magicDefense = partyStats[actor.spriteIndex][10];
        // Characters 0 and 2 cap at physicalAttack + 500; every other character caps at magicAttack + 1000.
        if (actor.spriteIndex != 0 && actor.spriteIndex != 2) {
            actor.attack = actor.magicAttack + 1000;
        } else {
            actor.attack = actor.physicalAttack + 500;
        }
        // Columns 14 to 19 hold skill levels and 24 to 29 hold item stock slots 0 to 5. Slot 6
        // comes from column 30.
        for (int i = 0; i < 6; i++) {
            actor.skillLevels[i] = partyStats[actor.spriteIndex][14 + i];
            actor.itemStock[i] = partyStats[actor.spriteIndex][24 + i];
        }
        // Characters 0 and 1 keep a flat evasion of 5. Others gain 3 per level of skill 4 (column
        // 18), e.g. level 2 gives 11.
        if (actor.spriteIndex != 0 && actor.spriteIndex != 1) {
            partyStats[actor.spriteIndex][11] = 5 + 3 * partyStats[actor.spriteIndex][18];
        } else {
            partyStats[actor.spriteIndex][11] = 5;
        }
        actor.evasion = partyStats[actor.spriteIndex][11];
        // Same rule as evasion, using skill 5 (column 19).
        if (actor.spriteIndex != 0 && actor.spriteIndex != 1) {
            partyStats[actor.spriteIndex][12] = 5 + 3 * partyStats[actor.spriteIndex][19];
        } else {
            partyStats[actor.spriteIndex][12] = 5;
        }
        actor.critRate = partyStats[actor.spriteIndex][12];
        // Example: rank 2 and constitution 5 give 12 + 20 = 32.
        partyStats[actor.spriteIndex][13] = partyStats[actor.spriteIndex][21] * 6 + partyStats[actor.spriteIndex][5] * 4;
        actor.speed = partyStats[actor.spriteIndex][13];
        // Item slot 6 comes from column 30; column 23 becomes acted, which the battle turn order
        // reads.
        actor.itemStock[6] = partyStats[actor.spriteIndex][30];
        actor.skillPoints = partyStats[actor.spriteIndex][20];
        actor.rank = partyStats[actor.spriteIndex][21];
        actor.proficiency = partyStats[actor.spriteIndex][22];
        actor.acted = partyStats[actor.spriteIndex][23];
        actor.gold = partyStats[actor.spriteIndex][31];
        actor.maxHp = partyStats[actor.spriteIndex][32];
        actor.maxMp = partyStats[actor.spriteIndex][33];
        actor.expToNext = partyStats[actor.spriteIndex][34];
        actor.proficiencyToNext = partyStats[actor.spriteIndex][35];
    }

    // Darkens the whole screen step by step with an increasingly opaque black overlay.
    private void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Each step raises alpha by 0x22, from transparent at step 0 to 0xEE at step 7. Step 8
        // keeps 0xEE, sets fadeStep to 0 and clears fading, and the increment below then leaves
        // fadeStep at 1, so a later fade starts at 0x22.
        switch (fadeStep) {
            case 0:
                fadeColor = 0;
                break;
            case 1:
                fadeColor = 0x22000000;
                break;
            case 2:
                fadeColor = 0x44000000;
                break;
            case 3:
                fadeColor = 0x66000000;
                break;
            case 4:
                fadeColor = 0x88000000;
                break;
            case 5:
                fadeColor = 0xAA000000;
                break;
            case 6:
                fadeColor = 0xCC000000;
                break;
            case 7:
                fadeColor = 0xEE000000;
                break;
            case 8:
                fadeColor = 0xEE000000;
                fadeStep = 0;
                fading = false;
                break;
            default:
                break;
        }
        if (fadeStep < 8) {
            fadeStep++;
        }
        // The overlay is drawn after the switch, so the paint that ends the fade still shows the
        // darkest level.
        ImageLoader.fillAlphaRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, fadeColor);
    }

    // Moves actors between the off-screen and on-screen lists and sorts the on-screen ones by depth.
    public void updateVisibleActors() {
        // Runs on every map paint: it moves actors that came on screen into sprites, moves those
        // that left back to actors, then sorts sprites by depth for drawing.
        int depth1 = 0;
        int depth2 = 0;
        // Walking backwards keeps removals from shifting indexes not yet visited, and stopping at
        // 1 leaves element 0 in actors for good.
        for (int i = actors.size() - 1; i >= 1; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            // frameMeta[0][2] acts as a half-width. The sprite is anchored at its bottom, spanning
            // screenY - height to screenY.
            int width = Math.abs(actor.frameMeta[0][2]) * 2;
            int height = Math.abs(actor.frameMeta[0][3]);
            int screenX = actor.posX + camera.getOffsetX();
            int screenY = actor.posY + camera.getOffsetY();
            // An actor counts as on screen when either horizontal edge lies within 0..240 and its
            // top or foot lies within 0..320. For example, a 32-wide actor at screen x 250 has its
            // left edge at 234, so it enters.
            if ((screenX - width / 2 >= 0 && screenX - width / 2 <= 240 || screenX + width / 2 >= 0 && screenX + width / 2 <= 240)
                    && (screenY - height >= 0 && screenY - height <= 320 || screenY >= 0 && screenY <= 320) && !actor.knockedOut) {
                sprites.addElement(actor);
                actors.removeElementAt(i);
            }
        }
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) sprites.elementAt(i);
            int width = Math.abs(actor.frameMeta[0][2]) * 2;
            int height = Math.abs(actor.frameMeta[0][3]);
            int screenX = actor.posX + camera.getOffsetX();
            int screenY = actor.posY + camera.getOffsetY();
            // An actor leaves only when both edges are past the same side, so one straddling the
            // border stays drawn; type-0 actors never leave.
            if ((screenX - width / 2 < 0 && screenX + width / 2 < 0 || screenX - width / 2 > 240 && screenX + width / 2 > 240 || screenY - height < 0 && screenY < 0
                    || screenY - height > 320 && screenY > 320) && actor.type != 0) {
                sprites.removeElementAt(i);
                actors.addElement(actor);
            }
        }
        // Exchange sort: a pair is swapped when the earlier one is deeper, so lower y ends up
        // first and is drawn behind. A type-0 actor's posY has the camera offset subtracted before
        // comparing with other types; two type-0 actors reuse the depths left from the previous
        // pair.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            for (int j = sprites.size() - 1; j >= i + 1; j--) {
                Actor actor = (Actor) sprites.elementAt(i);
                Actor other = (Actor) sprites.elementAt(j);
                if (actor.type == 0 && other.type != 0) {
                    depth1 = actor.posY - camera.getOffsetY();
                    depth2 = other.posY;
                } else if (other.type == 0 && actor.type != 0) {
                    depth1 = actor.posY;
                    depth2 = other.posY - camera.getOffsetY();
                } else if (actor.type != 0 && other.type != 0) {
                    depth1 = actor.posY;
                    depth2 = other.posY;
                }
                if (depth1 > depth2) {
                    sprites.setElementAt(other, i);
                    sprites.setElementAt(actor, j);
                }
            }
        }
    }

    /**
     * State 0 logos: the first until tick 20, the second until tick 40, when run switches to the
     * menu.
     */
    private void drawLogos(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (frameCounter < 20) {
            graphics.drawImage(logoImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        } else if (frameCounter >= 20 && frameCounter < 40) {
            graphics.drawImage(logoImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the title screen and the menu strip, then any overlay the menu keys opened, then the
     * rising balls on top of everything.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(firstScreenImage, 0, 0, 0);
        // Action 2 is drawn while sound is off and action 1 while it is on, and the frame follows
        // menuCursor, so the sound item shows the current setting.
        if (!soundEnabled) {
            mainMenu.drawFrame(120, 170, 2, menuCursor, 0, graphics);
        } else {
            mainMenu.drawFrame(120, 170, 1, menuCursor, 0, graphics);
        }
        // The help, credits and exit overlays each clear the screen, so a later one covers an
        // earlier one. The balls are drawn over all of them.
        if (helpVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            mainMenu.drawFrame(120, -120, 10, 0, graphics);
            helpText.textColor = 0xFFFFFF;
            helpText.dimColor = 0xFFFFFF;
            helpText.drawWithClipAligned(graphics, 20, 40, 20, 40, 240, 0);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u8fd4\u56de", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (creditsRequested) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            mainMenu.drawFrame(120, -120, 11, 0, graphics);
            creditsText.textColor = 0xFFFFFF;
            creditsText.dimColor = 0xFFFFFF;
            creditsText.drawWithClipAligned(graphics, 20, 40 + creditsScroll, 20, 40, 240, 0);
            // Credits scroll 2 px per tick after a 10-tick pause. Once the text has fully left the
            // top, for example 30 rows past -600, it restarts from y 360.
            if (frameCounter > 10) {
                creditsScroll -= 2;
            }
            if (creditsScroll < -creditsText.rowCount * 20) {
                creditsScroll = 320;
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u8fd4\u56de", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (exitConfirm) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u5426", 0, 316, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u662f", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }
        for (int i = 0; i < 10; i++) {
            balls[i].drawRising(graphics);
        }
    }

    /**
     * Draws the background and bar once the first loading tick has loaded them, then the tip
     * below.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Nothing but the tip is drawn until backImage exists.
        if (backImage != null) {
            graphics.drawImage(backImage, (240 - backImage.getWidth()) / 2, 60, 0);
            graphics.drawImage(progressBarFrame, (240 - progressBarFrame.getWidth()) / 2, 300, 0);
            // Only the part of the bar up to the current progress is drawn.
            graphics.setClip((240 - backImage.getWidth()) / 2, 301, (240 - backImage.getWidth()) / 2 + loadingProgress, progressBarFill.getHeight());
            graphics.drawImage(progressBarFill, (240 - progressBarFill.getWidth()) / 2, 301, 0);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (loadingTip != null) {
            loadingTip.drawWithClipAligned(graphics, 120, 250, 20, 250, 40, 1);
        }
    }

    /**
     * Intro timeline by introPhase and frameCounter: text and balls, a fade starting at tick 90,
     * the title between ticks 111 and 129, and the lake scene with its dialog pages after tick
     * 130.
     */
    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The story text and balls stay up through phase 2 until frame 100.
        if (introPhase == 0 || introPhase == 1 || introPhase == 2 && frameCounter < 100) {
            graphics.drawImage(eventImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            storyText.textColor = 0xFF0000;
            storyText.dimColor = 0xFF0000;
            storyText.drawWithClipAligned(graphics, 120, 130 - storyTextScroll, 20, 130, 120, 1);
            for (int i = 0; i < 10; i++) {
                balls[i].drawRising(graphics);
            }
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.drawString("\u8df3\u8fc7", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The fade starts at tick 90 of phase 2 and runs while fading stays set; the title shows
        // only after drawFade has cleared fading.
        if (frameCounter == 90 && introPhase == 2) {
            fading = true;
        } else if (frameCounter > 90 && frameCounter < 110 && fading && introPhase == 2) {
            drawFade(graphics);
        } else if (frameCounter > 110 && frameCounter < 130 && !fading && introPhase == 2) {
            graphics.setColor(0xFF0000);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.drawString("\u2014\u2014\u67f3\u5982\u7389\u2014\u2014", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
        // At frame 121 the story images are released and five leaves are rebuilt, 10 pixels apart
        // horizontally and 50 pixels apart vertically. Each column index wraps by the number of
        // 11-pixel frames in the strip.
        if (frameCounter == 121 && introPhase == 2) {
            ballImage = ImageLoader.load("/png/yezi.png");
            for (int i = 0; i < 5; i++) {
                balls[i] = new Strip(ballImage, 11, 13, 30 + i * 10, -i * 50);
                balls[i].columnIndex = i % (ballImage.getWidth() / 11);
            }
            eventImage = null;
            storyText = null;
            storyTextScroll = 0;
            introPhase = 3;
        } else if (frameCounter > 130 && introPhase == 3) {
            graphics.setColor(0x7DCBEF);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Lake and flower are placed relative to the camera offset, so they scroll up with the
            // map.
            lakeSprite.drawFrame(120, camera.getOffsetY() - 160, 0, animFrame2, 0, graphics);
            if (frameCounter < 150) {
                graphics.setColor(0xFF0000);
                graphics.drawString("\u2014\u2014\u67f3\u5982\u7389\u2014\u2014", 120, 160, Graphics.TOP | Graphics.HCENTER);
            }
            camera.draw(graphics);
            flowerSprite.drawFrame(120, camera.getOffsetY() + 160, 0, 0, 0, graphics);
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).draw(graphics);
            }
            // Leaves fall only after the map has finished scrolling to offset 0.
            if (camera.getOffsetY() == 0) {
                for (int i = 0; i < 5; i++) {
                    balls[i].drawFalling(graphics);
                }
            }
            // Pages 9 and 16 go through the closing branch: the box closes and the actors walk,
            // then updateIntro reopens the box at page 10 or starts the final fade.
            if (dialogBoxOpen) {
                if (dialogFrame < dialogSprite.actionFrames[0].length) {
                    // Dialog box opening animation.
                    dialogSprite.drawFrame(120, 160, 0, dialogFrame, 0, graphics);
                    dialogFrame++;
                } else if (dialogIndex != 9 && dialogIndex != 16) {
                    dialogSprite.drawFrame(120, 160, 12, 0, graphics);
                    // Portrait 0 is used for lines 0, 3, 5, 8, 12 and 14, portrait 1 for lines 1,
                    // 2, 4, 6 and 11, and portrait 2 for lines 7, 10, 13 and 15. Each is placed
                    // using headImages[0]'s height, so its bottom sits at 245 only when it matches
                    // that height.
                    if (dialogIndex != 0 && dialogIndex != 3 && dialogIndex != 5 && dialogIndex != 8 && dialogIndex != 12 && dialogIndex != 14) {
                        if (dialogIndex != 1 && dialogIndex != 2 && dialogIndex != 4 && dialogIndex != 6 && dialogIndex != 11) {
                            if (dialogIndex == 7 || dialogIndex == 10 || dialogIndex == 13 || dialogIndex == 15) {
                                graphics.drawImage(headImages[2], 0, 245 - headImages[0].getHeight(), 0);
                            }
                        } else {
                            graphics.drawImage(headImages[1], 0, 245 - headImages[0].getHeight(), 0);
                        }
                    } else {
                        graphics.drawImage(headImages[0], 0, 245 - headImages[0].getHeight(), 0);
                    }
                    dialogPages[dialogIndex].drawWithClipAligned(graphics, 13, 250, 20, 250, 60, 0);
                } else {
                    // Dialog box closing animation.
                    dialogSprite.drawFrame(120, 160, 0, 7 - dialogFrame, 0, graphics);
                    dialogFrame++;
                    if (dialogFrame == 8) {
                        dialogBoxOpen = false;
                        eventPending = true;
                        ((Actor) actors.elementAt(0)).setAnimState(5);
                        ((Actor) actors.elementAt(1)).setAnimState(5);
                        // At page 16 the third actor also switches to animation 5 and walks, and
                        // updateIntro starts the fade once actor 1 passes y 352.
                        if (dialogIndex == 16) {
                            ((Actor) actors.elementAt(2)).setAnimState(5);
                        }
                        return;
                    }
                }
                // Page 2 switches actor 1 to animation 1 on each paint while it is shown.
                if (dialogIndex == 2) {
                    ((Actor) actors.elementAt(1)).setAnimState(1);
                }
            }
            // When drawFade finishes, the intro hands over to the first village map through the
            // loading screen, with stage 1 and a talk queued.
            if (fading) {
                drawFade(graphics);
                if (!fading) {
                    stage = 1;
                    nextScene = SCREEN_MAP1;
                    talking = true;
                    talkLoadPending = true;
                    screenState = SCREEN_LOADING;
                    musicPlayer.stop();
                }
            }
        }
    }

    /**
     * 处理并绘制对话：加载脚本、表情气泡、对话框以及对话结束后的事件
     *
     * @param graphics 图形绘制对象
     */
    private void drawDialog(Graphics graphics) {
        // Scene cues tied to dialog pages, checked on every paint of a talk in map states other
        // than 5.
        if (screenState != SCREEN_MAP1 && screenState != SCREEN_BATTLE) {
            if (screenState == SCREEN_MAP3) {
                // In state 7 with bossIndex 16, page 34 sets the three actors to states 1, 2 and
                // 3, and page 37 sets them back to 0.
                if (bossIndex == 16) {
                    if (dialogIndex == 34) {
                        player.state = 1;
                        companion1.state = 2;
                        companion2.state = 3;
                    } else if (dialogIndex == 37) {
                        player.state = 0;
                        companion1.state = 0;
                        companion2.state = 0;
                    }
                }
                // Phase 4 page 3 starts the portal animation at 140, 205, and frameCounter
                // restarts so drawMap plays the strip from its first cell.
                if (phase == 4 && dialogIndex == 3 && !flashVisible) {
                    flashVisible = true;
                    markerX = 140;
                    markerY = 205;
                    frameCounter = 0;
                }
            } else if (screenState == SCREEN_MAP4 && phase == 0 && dialogIndex == 8) {
                // Page 8 of the first cave talk starts the screen shake. frameCounter is reset
                // only on the first paint, so updateMap counts its ten ticks from there.
                if (!flashKeep) {
                    frameCounter = 0;
                }
                flashKeep = true;
                flashVisible = true;
            }
        } else {
            // Once the gate talk is done, any talk with bossIndex 25 in state 5 is torn down on
            // its first paint without drawing.
            if (gateTalkDone && bossIndex == 25) {
                talking = false;
                dialogBoxOpen = false;
                talkLoadPending = false;
                boxOpened = false;
                emoteDone = false;
                dialogPages = null;
                scriptCodes = null;
                dialogFrame = 0;
                scriptIndex = 0;
                dialogIndex = 0;
                emoteFrame = 0;
                return;
            }
            // These redirects run every frame until the box opens, and before the loading step
            // below. A phase changed here, as in case 23, is the one whose strings and script get
            // loaded.
            switch (bossIndex) {
                case 20:
                    // Quest stages 0, 2 and 3 jump straight to page 8 near the end of the script.
                    if (!dialogBoxOpen && (questStages[questIndex] == 0 || questStages[questIndex] == 2 || questStages[questIndex] == 3)) {
                        dialogIndex = 8;
                        // scriptIndex is taken from the script of the phase in use when the talk
                        // started and points at its second-to-last entry, which skips to the tail
                        // of that script. The script needs at least two entries.
                        scriptIndex = Constants.talkScripts[level][stage][phase].length - 2;
                    }
                    break;
                case 23:
                    if (!dialogBoxOpen) {
                        if (questStages[questIndex] == 1) {
                            dialogIndex = 17;
                            scriptIndex = Constants.talkScripts[level][stage][phase].length - 2;
                        }
                        if (questStages[questIndex] == 2) {
                            phase = 16;
                            dialogIndex = 0;
                            scriptIndex = 0;
                        }
                        if (questStages[questIndex] == 3) {
                            phase = 16;
                            dialogIndex = 6;
                            scriptIndex = 6;
                        }
                    }
                    break;
                // With the permit granted, the talk jumps to page 28 of phase 13 and marks the
                // game finished.
                case 24:
                    if (permitGranted && !dialogBoxOpen) {
                        phase = 13;
                        dialogIndex = 28;
                        scriptIndex = 28;
                        gameFinished = true;
                    }
                    // guideActive stays set while the permit is missing. It is cleared only when a
                    // talk in state 4 or 5 ends.
                    if (!permitGranted) {
                        guideActive = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // 按场景载入对话文本和脚本
        if (talkLoadPending) {
            // Each map state has its own string file; state 5 and battle share the first village
            // file. The file is read again for every talk.
            DataReader reader = new DataReader();
            if (screenState != SCREEN_MAP1 && screenState != SCREEN_BATTLE) {
                if (screenState == SCREEN_MAP2) {
                    reader.load("/StringData/CunZiLi1_String");
                } else if (screenState == SCREEN_MAP3) {
                    reader.load("/StringData/CunZiLi2_String");
                    // Phase 4 of state 7 loads the portal strip that drawMap animates.
                    if (phase == 4) {
                        eventImage = ImageLoader.load("/png/chuanSongZhen.png");
                    }
                } else if (screenState == SCREEN_MAP4) {
                    reader.load("/StringData/ShanDong1_String");
                    // Phase 0 of state 8 loads the image flashed during the shake.
                    if (phase == 0) {
                        eventImage = ImageLoader.load("/png/tanHao.png");
                    }
                } else if (screenState == SCREEN_MAP5) {
                    reader.load("/StringData/ShanDong2_String");
                } else if (screenState == SCREEN_MAP6) {
                    reader.load("/StringData/ShenDian_String");
                } else if (screenState == SCREEN_MAP7) {
                    reader.load("/StringData/ReCunZiLi1_String");
                } else if (screenState == SCREEN_MAP8) {
                    reader.load("/StringData/ReCunZiLi0_String");
                } else if (screenState == SCREEN_MAP11 || screenState == SCREEN_MAP12) {
                    reader.load("/StringData/ShenYuan_String");
                }
            } else {
                reader.load("/StringData/CunZiLi0_String");
            }
            String[] recordStrings = reader.readStrings(phase);
            dialogPages = new TextLayout[recordStrings.length];
            for (int i = 0; i < dialogPages.length; i++) {
                dialogPages[i] = new TextLayout(font);
                dialogPages[i].setText(recordStrings[i], 220, 0);
            }
            scriptCodes = new int[Constants.talkScripts[level][stage][phase].length];
            for (int i = 0; i < Constants.talkScripts[level][stage][phase].length; i++) {
                scriptCodes[i] = Constants.talkScripts[level][stage][phase][i];
            }
            talkLoadPending = false;
        }
        if (!autoScroll) {
            // 10~79：角色头顶的表情气泡，十位表示角色，个位表示表情
            if ((scriptCodes[0] >= 10 && scriptCodes[0] < 80 || boxOpened) && scriptCodes[scriptIndex] >= 10 && scriptCodes[scriptIndex] < 80 && scriptCodes[scriptIndex] != 100) {
                if (emoteFrame < emoteSprite.actionFrames[scriptCodes[scriptIndex] % 10].length) {
                    if (scriptCodes[scriptIndex] / 10 == 1) {
                        // The player's position is used as is while companions add the camera
                        // offset, because the player is kept in screen coordinates.
                        emoteSprite.drawFrame(player.posX - 10, player.posY - 40, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                    } else if (scriptCodes[scriptIndex] / 10 == 2) {
                        emoteSprite.drawFrame(companion1.posX + camera.getOffsetX() - 10, companion1.posY + camera.getOffsetY() - 40, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                    } else if (scriptCodes[scriptIndex] / 10 == 3) {
                        emoteSprite.drawFrame(companion2.posX + camera.getOffsetX() - 10, companion2.posY + camera.getOffsetY() - 40, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                    } else if (scriptCodes[scriptIndex] / 10 >= 4) {
                        emoteSprite.drawFrame(player.posX + 10, player.posY - 80, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                    } else if (scriptCodes[scriptIndex + 1] < 0) {
                        if (player.state == 0 || player.state == 4) {
                            emoteSprite.drawFrame(player.posX - 10, player.posY - 65, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.state == 1 || player.state == 5) {
                            emoteSprite.drawFrame(player.posX - 10, player.posY, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.state == 2 || player.state == 6) {
                            emoteSprite.drawFrame(player.posX - 20, player.posY - 40, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.state == 3 || player.state == 7) {
                            emoteSprite.drawFrame(player.posX + 20, player.posY - 40, scriptCodes[scriptIndex] % 10, emoteFrame, 0, graphics);
                        }
                    }
                    emoteFrame++;
                } else {
                    // When the emote action runs out, the script moves to the next code and
                    // emoteDone lets the box open.
                    scriptIndex++;
                    emoteDone = true;
                    emoteFrame = 0;
                }
            }
            // 对话框展开动画
            if (scriptCodes[0] < 10 || scriptCodes[0] >= 80 && scriptCodes[0] < 100 || emoteDone) {
                if (dialogFrame < dialogSprite.actionFrames[0].length) {
                    dialogSprite.drawFrame(120, 160, 0, dialogFrame, 0, graphics);
                    dialogFrame++;
                } else {
                    dialogBoxOpen = true;
                    boxOpened = true;
                }
            }
            if (dialogBoxOpen) {
                // 80~99：带选项的对话
                if (scriptCodes[scriptIndex] >= 80 && scriptCodes[scriptIndex] < 100) {
                    choosing = true;
                } else {
                    choosing = false;
                }
                if (scriptCodes[scriptIndex] < 10 && scriptCodes[scriptIndex] != -2 || scriptCodes[scriptIndex] >= 80) {
                    // Once open, the box is held on its last frame (dialogFrame - 1). Code -2 has no
                    // box because it uses the bubble drawn below instead.
                    dialogSprite.drawFrame(120, 160, 0, dialogFrame - 1, 0, graphics);
                }
                if (scriptCodes[scriptIndex] >= 0 && scriptCodes[scriptIndex] <= 9 || scriptCodes[scriptIndex] >= 80 && scriptCodes[scriptIndex] < 100) {
                    // The portrait index is the ones digit of the code. Every portrait is aligned
                    // by the height of headImages[0], with its bottom at y 245.
                    graphics.drawImage(headImages[scriptCodes[scriptIndex] % 10], 0, 245 - headImages[0].getHeight(), 0);
                }
                if (scriptCodes[scriptIndex] < 10 || scriptCodes[scriptIndex] >= 80 && scriptCodes[scriptIndex] < 100) {
                    if (scriptCodes[scriptIndex] != -2) {
                        dialogPages[dialogIndex].drawWithClipAligned(graphics, 13, 250, 20, 250, 60, 0);
                    } else if (scriptCodes[scriptIndex] == -2) {
                        // -2：在角色头顶显示的气泡对话
                        dialogSprite.drawFrame(player.posX, player.posY - 40, 0, 0, graphics);
                        dialogPages[dialogIndex].drawWithClipAligned(graphics, player.posX - 72, player.posY - 70, 20, player.posY - 70, 20, 0);
                    }
                    if (scriptCodes[scriptIndex] >= 80 && scriptCodes[scriptIndex] < 100) {
                        // Marker beside the chosen option, on rows at y 258, 278 and 298.
                        dialogSprite.drawFrame(216, 258 + 20 * choice, 50, 0, graphics);
                    }
                }
                // Shop panel: the highlight moves 40 px per column and 30 px per row, and the gold
                // total from partyStats[1][31] is drawn at the top.
                if (showItemPanel) {
                    panelSprite.drawFrame(120, 160, 25, 0, graphics);
                    panelSprite.drawFrame(45 + 40 * cursorCol, 132 + 30 * panelRow, 26, 0, graphics);
                    drawDigits(partyStats[1][31], 120, 100, 0, panelSprite, 12, 6, graphics);
                    if (panelFeedback == 1) {
                        panelSprite.drawFrame(120, 160, 29, 0, graphics);
                    }
                    if (panelFeedback == 2) {
                        panelSprite.drawFrame(120, 160, 30, 0, graphics);
                    }
                    // Feedback stays up until a paint where frameCounter is a multiple of 15; the
                    // buy key sets frameCounter to 0 when it is pressed.
                    if ((panelFeedback == 1 || panelFeedback == 2) && frameCounter % 15 == 0) {
                        panelFeedback = 0;
                    }
                }
            }
        }
        // 100：对话结束，收起对话框后触发后续事件
        if (scriptCodes[scriptIndex] == 100) {
            // Closing plays the box animation backwards; updateMap and updateBattle also decrement
            // dialogFrame while the box is open on code 100.
            dialogFrame--;
            if (dialogFrame == 0) {
                dialogBoxOpen = false;
                talking = false;
                talkLoadPending = false;
                boxOpened = false;
                emoteDone = false;
                dialogPages = null;
                scriptCodes = null;
                dialogFrame = 0;
                scriptIndex = 0;
                dialogIndex = 0;
                emoteFrame = 0;
                choosing = false;
                // Follow-up of the finished talk, chosen by screen state and phase: a slide
                // transition, a scripted walk, a battle, a chained talk or a scene change.
                if (screenState != SCREEN_MAP1 && screenState != SCREEN_BATTLE) {
                    if (screenState == SCREEN_MAP2) {
                        if (phase == 0 || phase == 1 || phase == 2) {
                            eventPending = true;
                        }
                        if (phase == 3) {
                            transitionActive = true;
                        }
                    } else if (screenState == SCREEN_MAP3) {
                        if (phase == 0) {
                            overlayActive = false;
                            transitionActive = true;
                        } else if (phase == 1) {
                            transitionActive = true;
                        } else if (phase == 2) {
                            battlePending = true;
                        } else if (phase == 3) {
                            transitionActive = true;
                        } else if (phase == 4) {
                            eventPending = true;
                        }
                    } else if (screenState == SCREEN_MAP4) {
                        if (phase == 0) {
                            transitionActive = true;
                        }
                    } else if (screenState == SCREEN_MAP5) {
                        // A chained talk sets talking and talkLoadPending again with a new phase, so it
                        // is loaded on the next call. choice carries over from the talk that just
                        // ended.
                        if (phase == 0 && choice == 0) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 1;
                        } else if (phase == 1 && choice == 0 || phase == 3 && choice == 1) {
                            player.posX = player.posX - camera.getOffsetX();
                            player.posY = player.posY - camera.getOffsetY();
                            autoScroll = true;
                            frameCounter = 0;
                        } else if (phase == 2 && choice == 0) {
                            transitionActive = true;
                        } else if (phase == 0 && choice == 1) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 3;
                        } else if (phase == 4 && choice == 1) {
                            transitionActive = true;
                        } else if (phase == 0 && choice == 2) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 5;
                        } else if (phase == 5 && choice == 2) {
                            transitionActive = true;
                        }
                    } else if (screenState == SCREEN_MAP6) {
                        // Temple questions: choice 1 at phase 1, 2 at phase 5, 0 at phase 8 and 2
                        // at phase 11 lead on, while the other answers lead to phase 3 or 10,
                        // whose end sets eventPending. templeStep records the step reached for
                        // loadScene.
                        if (phase == 0) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 1;
                            templeStep = 1;
                        } else if (phase == 1 && (choice == 0 || choice == 2)) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 3;
                        } else if (phase == 1 && choice == 1) {
                            talking = true;
                            talkLoadPending = true;
                            phase = 2;
                        } else if (phase != 3 && phase != 10 && phase != 12) {
                            if (phase == 4) {
                                talking = true;
                                talkLoadPending = true;
                                if (templeStep == 1) {
                                    phase = 1;
                                } else {
                                    phase = 5;
                                }
                            } else if (phase == 2) {
                                talking = true;
                                talkLoadPending = true;
                                choice = 0;
                                phase = 5;
                                templeStep = 2;
                            } else if (phase == 5 && (choice == 0 || choice == 1)) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 3;
                            } else if (phase == 5 && choice == 2) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 6;
                            } else if (phase == 6) {
                                transitionActive = true;
                                choice = 0;
                            } else if (phase == 7) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 8;
                                templeStep = 3;
                            } else if (phase == 8 && (choice == 1 || choice == 2)) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 10;
                            } else if (phase == 8 && choice == 0) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 9;
                            } else if (phase == 9) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 11;
                                templeStep = 4;
                            } else if (phase == 11 && (choice == 0 || choice == 1)) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 10;
                            } else if (phase == 11 && choice == 2) {
                                talking = true;
                                talkLoadPending = true;
                                phase = 12;
                                templeStep = 5;
                            } else if (phase == 13) {
                                transitionActive = true;
                            } else if (phase == 14) {
                                showMarked = true;
                                talking = true;
                                talkLoadPending = true;
                                phase = 15;
                            } else if (phase == 15) {
                                transitionActive = true;
                            } else if (phase == 16) {
                                // This only records phase 17. Nothing is reloaded because talking
                                // and talkLoadPending stay false.
                                templeStep = 0;
                                phase = 17;
                            }
                        } else {
                            // Talks 3, 10 and 12 in state 10 end by setting eventPending.
                            eventPending = true;
                        }
                    } else if (screenState == SCREEN_MAP7) {
                        if (phase == 0 || phase == 1 || phase == 2) {
                            transitionActive = true;
                        }
                    } else if (screenState == SCREEN_MAP8) {
                        // In state 12, phases 1 to 3 end in a scripted walk, and phase 4 removes
                        // the sprite recorded by updateMap and completes the active quest.
                        if (phase == 0) {
                            transitionActive = true;
                        } else if (phase != 1 && phase != 2 && phase != 3) {
                            if (phase == 4) {
                                // bossIndex is used as an index into sprites. Removing it shifts
                                // every later sprite down by one.
                                sprites.removeElementAt(bossIndex);
                                flags[9] = true;
                                phase = 5;
                                showCompanions = false;
                                questUpdated = true;
                                questStages[questIndex] = 3;
                            }
                        } else {
                            eventPending = true;
                        }
                    } else if (screenState == SCREEN_MAP11) {
                        // Ending phase 0 of state 15 leads straight to state 16 at level 4 stage
                        // 3, with every flag cleared and the camera at 0, 0.
                        if (phase == 0) {
                            for (int i = 0; i < flags.length; i++) {
                                flags[i] = false;
                                respawnTimers[i] = 0;
                            }
                            nextScene = SCREEN_MAP12;
                            screenState = SCREEN_LOADING;
                            musicPlayer.stop();
                            level = 4;
                            stage = 3;
                            phase = 0;
                            viewX = 0;
                            viewY = 0;
                            spawnX = 120;
                            spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                            spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
                        }
                    } else if (screenState == SCREEN_MAP12) {
                        // Phase 2 of the final map returns to the main menu at level 0 stage 0.
                        if (phase == 1) {
                            transitionActive = true;
                        } else if (phase == 2) {
                            nextScene = SCREEN_MENU;
                            screenState = SCREEN_LOADING;
                            stage = 0;
                            level = 0;
                            musicPlayer.stop();
                        }
                    }
                } else {
                    // State 5 and battle: the tutorial resets the battle menu fields, and the
                    // other checks advance quests or queue a battle.
                    if (battleTutorial) {
                        battleTutorial = false;
                        drawMode = 0;
                        animTarget = 0;
                        formation = 0;
                        cursor = 0;
                        animTarget = 0;
                        choosingMember = 0;
                        animIndex = 0;
                    }
                    if (guideActive) {
                        guideActive = false;
                    }
                    if (phase == 9) {
                        eventPending = true;
                    }
                    if (phase == 11 || phase == 14) {
                        gateTalkDone = true;
                    }
                    if (phase == 13) {
                        gameFinished = true;
                        permitGranted = true;
                    }
                    // Quest 0 moves to stage 1 after talk 3 and to stage 2 after talk 15, each
                    // raising the quest banner.
                    if (phase == 3 && questStages[questIndex] == 0) {
                        questStages[0] = 1;
                        questUpdated = true;
                    }
                    if (phase == 15 && questStages[questIndex] == 1) {
                        questStages[0] = 2;
                        questUpdated = true;
                    }
                    // Finishing talk 16 at stage 2 moves the quest to stage 3 and adds 5 to
                    // partyStats[1][30]. This runs once, because the stage check fails
                    // afterwards.
                    if (phase == 16 && questStages[questIndex] == 2) {
                        questUpdated = true;
                        questStages[questIndex] = 3;
                        partyStats[1][30] = partyStats[1][30] + 5;
                    }
                    // bossIndex also indexes flags, so it must stay below 50. A reward is
                    // offered only while that target's flag is unset.
                    if ((touchedType == 3 || touchedType == 4) && !flags[bossIndex]) {
                        battlePending = true;
                        if (bossIndex == 1 && screenState != SCREEN_BATTLE) {
                            battleTutorial = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * 绘制场景中循环播放的动画图块（每张图4帧，来回播放）
     *
     * @param graphics 图形绘制对象
     */
    private void drawTileAnimation(Graphics graphics) {
        // On maps four symbol strips sit at fixed map spots (x 64 and 259 at y 108, then 121, 166
        // and 208, 171) and move with the camera. In battle one strip is drawn at the top-left
        // corner.
        if (screenState != SCREEN_BATTLE) {
            for (int i = 0; i < 4; i++) {
                if (i <= 1) {
                    graphics.setClip(64 + i * 195 + camera.getOffsetX(), 108 + camera.getOffsetY(), animImages[i].getWidth() / 4,
                            animImages[i].getHeight());
                    // Drawing the image shifted left by animFrame / 2 quarter-widths puts that
                    // frame under the clip; animFrame 5 shows frame 2.
                    graphics.drawImage(animImages[i], 64 + i * 195 + camera.getOffsetX() - animFrame / 2 * animImages[i].getWidth() / 4,
                            108 + camera.getOffsetY(), 0);
                } else if (i == 2) {
                    graphics.setClip(121 + camera.getOffsetX(), 166 + camera.getOffsetY(), animImages[i].getWidth() / 4, animImages[i].getHeight());
                    graphics.drawImage(animImages[i], 121 + camera.getOffsetX() - animFrame / 2 * animImages[i].getWidth() / 4, 166 + camera.getOffsetY(), 0);
                } else if (i == 3) {
                    graphics.setClip(208 + camera.getOffsetX(), 171 + camera.getOffsetY(), animImages[i].getWidth() / 4, animImages[i].getHeight());
                    graphics.drawImage(animImages[i], 208 + camera.getOffsetX() - animFrame / 2 * animImages[i].getWidth() / 4, 171 + camera.getOffsetY(), 0);
                }
            }
        } else {
            graphics.setClip(0, 0, animImages[0].getWidth() / 4, animImages[0].getHeight());
            graphics.drawImage(animImages[0], -animFrame / 2 * animImages[0].getWidth() / 4, 0, 0);
        }
        // animFrame climbs to 8, is set to 7 and reversed in the same call, falls to 1 and climbs
        // again, so the shown frame runs 0 to 3 and back.
        if (!animReverse) {
            animFrame++;
            if (animFrame / 2 > 3) {
                animFrame = 7;
                animReverse = true;
            }
        }
        if (animReverse) {
            animFrame--;
            if (animFrame / 2 <= 0) {
                animFrame = 1;
                animReverse = false;
            }
        }
    }

  /**
   * Paints one full frame in this order: map, backdrop base, actors, backdrop top, balls (leaf strips),
   * HUD corners, overlay, panel, pause dialogs, popup, effect, logo, transition. It also advances
   * several animation counters, so each call moves those animations on by one step.
   */
  private void drawMap(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    camera.draw(g);
    // State 10 draws a fixed base frame and two looping backdrop actions, then the symbol strips;
    // each counter restarts once it passes its action's frame count.
    if (screenState == SCREEN_MAP6)
    {
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 5, 0, g);
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, backdropFrameA, 0, g);
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 1, backdropFrameB, 0, g);
      backdropFrameA += 1;
      backdropFrameB += 1;
      if (backdropFrameA > backdropSprite.actionFrames[0].length) {
        backdropFrameA = 0;
      }
      if (backdropFrameB > backdropSprite.actionFrames[1].length) {
        backdropFrameB = 0;
      }
      drawTileAnimation(g);
    }
    else if (screenState == SCREEN_MAP12)
    {
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, backdropFrameA, 0, g);
      backdropFrameA += 1;
      if (backdropFrameA > backdropSprite.actionFrames[0].length) {
        backdropFrameA = 0;
      }
    }
    else
    {
      // Other maps draw backdrop action 1 behind the actors here and action 0 over them further
      // down.
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 1, 0, g);
    }
    if ((screenState == SCREEN_MAP3) && (phase == 4) && (flashVisible))
    {
      if (frameCounter > 10) {
        frameCounter = 10;
      }
      // strip image of 11 frames, plus a mirrored copy below
      g.clipRect(markerX, markerY, eventImage.getWidth() / 11, 2 * eventImage.getHeight());
      // Shifting the image left by frameCounter cells puts that cell under the clip. With a
      // 220-pixel-wide image each cell is 20 px, so frameCounter 3 draws the image at markerX - 60.
      g.drawImage(eventImage, markerX - frameCounter % 11 * eventImage.getWidth() / 11, markerY, 0);
      ImageLoader.drawRegion(g, eventImage, markerX + (frameCounter % 11 + 1) * eventImage.getWidth() / 11, markerY + 2 * eventImage.getHeight(), 0, 0, eventImage.getWidth(), eventImage.getHeight(), 3);
    }
    // Lists are refreshed on every paint, so actors entering or leaving the view are drawn from
    // this paint on.
    updateVisibleActors();
    for (int i = 0; i < sprites.size(); i++)
    {
      Actor actor = (Actor)sprites.elementAt(i);
      if (screenState == SCREEN_MAP1)
      {
        // In state 5 the active quest's stage resets these animations on every frame, for every
        // actor with variant 20 or 23.
        if ((questStages[questIndex] == 1) && (actor.variant == 20)) {
          actor.setAnimState(8);
        }
        if ((questStages[questIndex] == 2) && (actor.variant == 20)) {
          actor.setAnimState(0);
        }
        if ((questStages[questIndex] == 3) && (actor.variant == 23)) {
          actor.setAnimState(4);
        }
      }
      if ((screenState == SCREEN_MAP2) || (screenState == SCREEN_MAP4) || (screenState == SCREEN_MAP5) || (screenState == SCREEN_MAP8) || (screenState == SCREEN_MAP12))
      {
        // Actors with spriteIndex 1 and 2 are drawn only while showCompanions is set.
        if (showCompanions) {
          actor.draw(g);
        } else if ((actor.spriteIndex != 1) && (actor.spriteIndex != 2)) {
          actor.draw(g);
        }
      }
      else if (screenState == SCREEN_MAP3)
      {
        if (!overlayActive) {
          if (showCompanions) {
            actor.draw(g);
          } else if ((actor.spriteIndex != 1) && (actor.spriteIndex != 2)) {
            actor.draw(g);
          }
        }
        // drawMode ends up holding the index of the last spriteIndex-4 actor in the Vector. It
        // is recorded even when overlayActive stops actors from being drawn.
        if ((actor.spriteIndex == 4) && (phase == 3)) {
          drawMode = i;
        }
      }
      else if (screenState == SCREEN_MAP6)
      {
        // In state 10, showCompanions adds spriteIndex 1 and 2 and showMarked adds spriteIndex 4. Actors
        // with any other spriteIndex are always drawn.
        if ((showCompanions) && (showMarked)) {
          actor.draw(g);
        } else if ((showCompanions) && (!showMarked)) {
          if (actor.spriteIndex != 4) {
            actor.draw(g);
          }
        } else if ((!showCompanions) && (showMarked)) {
          if ((actor.spriteIndex != 1) && (actor.spriteIndex != 2)) {
            actor.draw(g);
          }
        } else if ((!showCompanions) && (!showMarked) && (actor.spriteIndex != 1) && (actor.spriteIndex != 2) && (actor.spriteIndex != 4)) {
          actor.draw(g);
        }
      }
      else if (screenState == SCREEN_MAP7) {
        if (!overlayActive) {
          if (showCompanions) {
            actor.draw(g);
          } else if ((actor.spriteIndex != 1) && (actor.spriteIndex != 2)) {
            actor.draw(g);
          }
        }
      } else {
        actor.draw(g);
      }
    }
    if ((screenState != SCREEN_MAP6) && (screenState != SCREEN_MAP12)) {
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, 0, g);
    }
    if ((screenState == SCREEN_MAP1) || (screenState == SCREEN_MAP2) || (screenState == SCREEN_MAP3) || (screenState == SCREEN_MAP9) || (screenState == SCREEN_MAP10) || (screenState == SCREEN_MAP11) || (screenState == SCREEN_MAP8) || (screenState == SCREEN_MAP7)) {
      // balls must hold at least 5 entries whenever one of these states is active.
      for (int i = 0; i < 5; i++) {
        balls[i].drawFalling(g);
      }
    }
    // HUD corner frames at the bottom-left and bottom-right.
    panelSprite.drawFrame(0, 320, 27, 0, g);
    panelSprite.drawFrame(240, 320, 11, 0, g);
    if (overlayActive)
    {
      // Dims the whole screen with translucent black at alpha 0x55. It then shows one of three
      // cells of fireImage, chosen by frameCounter % 3.
      ImageLoader.fillAlphaRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x55000000);
      g.clipRect(markerX, markerY, fireImage.getWidth() / 3, fireImage.getHeight());
      g.drawImage(fireImage, markerX - frameCounter % 3 * fireImage.getWidth() / 3, markerY, 0);
    }
    // The party panel opens with a fade started by handleMapKey and is drawn on the paints after
    // it ends.
    if (panelVisible) {
      if (fading) {
        drawFade(g);
      } else {
        drawPartyMenu(g);
      }
    }
    if (pauseVisible) {
      drawSystemMenu(g);
    }
    if (talking) {
      drawDialog(g);
    }
    if (questUpdated)
    {
      // The banner plays once. After the last frame of animation 3, the counter resets and the
      // banner switches off.
      dialogSprite.drawFrame(120, 160, 3, questBannerFrame, 0, g);
      questBannerFrame += 1;
      if (questBannerFrame >= dialogSprite.actionFrames[3].length)
      {
        questBannerFrame = 0;
        questUpdated = false;
      }
    }
    // With flashKeep cleared the image shows for one paint only; during the shake it stays up.
    if ((screenState == SCREEN_MAP4) && (flashVisible))
    {
      g.drawImage(eventImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      if (!flashKeep) {
        flashVisible = false;
      }
    }
    if (transitionActive) {
      drawSlideTransition(g);
    }
  }
  
  /**
   * Blacks out the screen from the top with 20 columns of 16 px, each 15 px behind the previous
   * one, with a trail of seven shrinking squares above each column's solid block.
   */
  private void drawSlideTransition(Graphics g)
  {
    g.setColor(0);
    for (int j = 0; j < 20; j++)
    {
      int i = 14;
      // k 1 to 7 draw squares shrinking by 2 px per step, spaced by the running sum i; k 8 fills
      // from the column's front edge to the bottom.
      for (int k = 1; k < 9; k++)
      {
        if (k == 8) {
          g.fillRect(j * 16, transitionOffset - 15 * j, 16, 320 - (transitionOffset - 15 * j));
        } else {
          g.fillRect(j * 16 + k, transitionOffset - 15 * j - i - k * k, 16 - k * 2, 16 - k * 2);
          i = i + 16 - k * 2;
        }
      }
    }
    // Moves 20 px per paint from 10; the first paint leaves it at 30, and after 28 paints it
    // passes 560 and goes back to 10.
    transitionOffset += 20;
    if (transitionOffset > 560)
    {
      transitionActive = false;
      transitionOffset = 10;
    }
  }
  
  /**
   * Returns the local time as 24-hour HH:MM:SS. Single digits get a leading zero, so 9:5:7
   * becomes "09:05:07".
   */
  private String formatClock()
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    String hours = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
    String seconds = String.valueOf(calendar.get(Calendar.SECOND));
    if (hours.length() < 2) {
      hours = "0" + hours;
    }
    if (minutes.length() < 2) {
      minutes = "0" + minutes;
    }
    if (seconds.length() < 2) {
      seconds = "0" + seconds;
    }
    return hours + ":" + minutes + ":" + seconds;
  }
  
  // align 0 draws digits rightwards from x, align 1 ends the number at x
  private void drawDigits(int value, int x, int y, int align, Sprite sprite, int base, int spacing, Graphics g)
  {
    // Values above 999999 show as 999999. Negative values match no range and draw nothing. Any
    // align other than 0 or 1 also draws nothing. base is the sprite frame for digit 0, so
    // digit d uses frame base + d, and spacing is the step between digits. For example, 345 with align
    // 1 at x 98 and spacing 6 draws 3, 4, 5 at x 86, 92, 98.
    if (value > 999999) {
      value = 999999;
    }
    if (align == 0)
    {
      if ((value >= 0) && (value <= 9))
      {
        sprite.drawFrame(x, y, base + value, 0, g);
      }
      else if ((value >= 10) && (value <= 99))
      {
        sprite.drawFrame(x, y, base + value / 10, 0, g);
        sprite.drawFrame(x + spacing, y, base + value % 10, 0, g);
      }
      else if ((value >= 100) && (value <= 999))
      {
        // value / 100 is the hundreds, value % 100 / 10 the tens and value % 10 the ones, so 345
        // gives 3, 4, 5; longer ranges add one leading digit the same way.
        sprite.drawFrame(x, y, base + value / 100, 0, g);
        sprite.drawFrame(x + spacing, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x + spacing * 2, y, base + value % 10, 0, g);
      }
      else if ((value >= 1000) && (value <= 9999))
      {
        sprite.drawFrame(x, y, base + value / 1000, 0, g);
        sprite.drawFrame(x + spacing, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x + spacing * 2, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x + spacing * 3, y, base + value % 10, 0, g);
      }
      else if ((value >= 10000) && (value <= 99999))
      {
        sprite.drawFrame(x, y, base + value / 10000, 0, g);
        sprite.drawFrame(x + spacing, y, base + value % 10000 / 1000, 0, g);
        sprite.drawFrame(x + spacing * 2, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x + spacing * 3, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x + spacing * 4, y, base + value % 10, 0, g);
      }
      else if ((value >= 100000) && (value <= 999999))
      {
        sprite.drawFrame(x, y, base + value / 100000, 0, g);
        sprite.drawFrame(x + spacing, y, base + value % 100000 / 10000, 0, g);
        sprite.drawFrame(x + spacing * 2, y, base + value % 10000 / 1000, 0, g);
        sprite.drawFrame(x + spacing * 3, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x + spacing * 4, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x + spacing * 5, y, base + value % 10, 0, g);
      }
    }
    else if (align == 1) {
      if ((value >= 0) && (value <= 9))
      {
        sprite.drawFrame(x, y, base + value, 0, g);
      }
      else if ((value >= 10) && (value <= 99))
      {
        sprite.drawFrame(x - spacing, y, base + value / 10, 0, g);
        sprite.drawFrame(x, y, base + value % 10, 0, g);
      }
      else if ((value >= 100) && (value <= 999))
      {
        sprite.drawFrame(x - spacing * 2, y, base + value / 100, 0, g);
        sprite.drawFrame(x - spacing, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x, y, base + value % 10, 0, g);
      }
      else if ((value >= 1000) && (value <= 9999))
      {
        sprite.drawFrame(x - spacing * 3, y, base + value / 1000, 0, g);
        sprite.drawFrame(x - spacing * 2, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x - spacing, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x, y, base + value % 10, 0, g);
      }
      else if ((value >= 10000) && (value <= 99999))
      {
        sprite.drawFrame(x - spacing * 4, y, base + value / 10000, 0, g);
        sprite.drawFrame(x - spacing * 3, y, base + value % 10000 / 1000, 0, g);
        sprite.drawFrame(x - spacing * 2, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x - spacing, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x, y, base + value % 10, 0, g);
      }
      else if ((value >= 100000) && (value <= 999999))
      {
        sprite.drawFrame(x - spacing * 5, y, base + value / 100000, 0, g);
        sprite.drawFrame(x - spacing * 4, y, base + value % 100000 / 10000, 0, g);
        sprite.drawFrame(x - spacing * 3, y, base + value % 10000 / 1000, 0, g);
        sprite.drawFrame(x - spacing * 2, y, base + value % 1000 / 100, 0, g);
        sprite.drawFrame(x - spacing, y, base + value % 100 / 10, 0, g);
        sprite.drawFrame(x, y, base + value % 10, 0, g);
      }
    }
  }
  
  private void drawPartyPage(int page, int member, Graphics g)
  {
    // Overview: three member rows 87 px apart with level, current hp and mp right-aligned ending
    // at x 98, and their maxima left-aligned from x 110.
    if (overviewMode)
    {
      if (panelPage == 0) {
        for (int i = 0; i < 3; i++)
        {
          drawDigits(partyStats[i][3], 80, 70 + i * 87, 0, panelSprite, 12, 6, g);
          drawDigits(partyStats[i][0], 98, 80 + i * 87, 1, panelSprite, 12, 6, g);
          drawDigits(partyStats[i][32], 110, 80 + i * 87, 0, panelSprite, 12, 6, g);
          drawDigits(partyStats[i][1], 98, 92 + i * 87, 1, panelSprite, 12, 6, g);
          drawDigits(partyStats[i][33], 110, 92 + i * 87, 0, panelSprite, 12, 6, g);
        }
      }
    }
    else
    {
      // partyStats rows need at least 36 columns, since index 35 is read here.
      if ((panelPage == 0) || (panelPage == 1))
      {
        drawDigits(partyStats[member][3], 80, 70, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][0], 98, 80, 1, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][32], 110, 80, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][1], 98, 92, 1, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][33], 110, 92, 0, panelSprite, 12, 6, g);
      }
      // Status tab: base stats 4 to 6 in rows 37 px apart, derived stats 7 to 10 and 13 in rows 18
      // px apart, then exp over exp to next.
      if (panelPage == 0)
      {
        for (int i = 0; i < 3; i++)
        {
          drawDigits(partyStats[member][4 + i], 48, 150 + i * 37, 0, panelSprite, 12, 6, g);
          drawDigits(partyStats[member][7 + i], 110, 150 + i * 18, 0, panelSprite, 12, 6, g);
        }
        drawDigits(partyStats[member][10], 110, 204, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][13], 110, 222, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][2], 98, 274, 1, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][34], 110, 274, 0, panelSprite, 12, 6, g);
      }
      // Item tab: the member's rank and proficiency, then the shared stock from row 1 in two
      // columns of three (hp items 24 to 26, mp items 27 to 29) and slot 30; the highlight moves
      // 44 px per column and 22 px per row.
      if (panelPage == 1)
      {
        panelSprite.drawFrame(35, 157, 7 + member, 0, g);
        drawDigits(partyStats[member][21], 80, 160, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][22], 98, 176, 1, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][35], 110, 176, 0, panelSprite, 12, 6, g);
        for (int i = 0; i < 3; i++)
        {
          drawDigits(partyStats[1][24 + i], 45, 235 + i * 22, 0, panelSprite, 12, 6, g);
          drawDigits(partyStats[1][27 + i], 89, 235 + i * 22, 0, panelSprite, 12, 6, g);
        }
        drawDigits(partyStats[1][30], 132, 257, 0, panelSprite, 12, 6, g);
        panelSprite.drawFrame(14 + cursorCol * 44, 232 + panelRow * 22, 22, 0, g);
      }
      // Skill tab: rank, proficiency, skill points and six skill levels; the description of the
      // highlighted skill is laid out again on every paint.
      if (panelPage == 2)
      {
        drawDigits(partyStats[member][21], 98, 66, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][22], 98, 80, 1, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][35], 110, 80, 0, panelSprite, 12, 6, g);
        drawDigits(partyStats[member][20], 34, 112, 0, panelSprite, 12, 6, g);
        for (int i = 0; i < 6; i++) {
          // Six item rows 18 px apart. panelRow chooses both the highlighted row and the description
          // below, so it must stay within 0..5 and within skillDescriptions[member].
          drawDigits(partyStats[member][14 + i], 118, 128 + i * 18, 0, panelSprite, 12, 6, g);
        }
        panelSprite.drawFrame(18, 128 + panelRow * 18, 22, 0, g);
        detailPanel.setText(Constants.skillDescriptions[member][panelRow], 120, 0);
        detailPanel.textColor = 0xFFFF00;
        detailPanel.dimColor = 0xFFFF00;
        detailPanel.drawWithClipAligned(g, 20, 245, 20, 250, 32, 0);
      }
    }
  }
  
  /**
   * Pause menu background depends on soundEnabled. Two markers flank the row at menuCursor, with
   * rows 20 px apart. Each confirmation screen fills the screen with black, hiding the menu. Its
   * labels are anchored bottom-left and bottom-right at the softkey corners. saveDone
   * switches to the second message.
   */
  private void drawSystemMenu(Graphics g)
  {
    if (!soundEnabled) {
      panelSprite.drawFrame(120, 160, 24, 0, g);
    } else {
      panelSprite.drawFrame(120, 160, 23, 0, g);
    }
    panelSprite.drawFrame(152, 147 + 20 * menuCursor, 26, 2, g);
    panelSprite.drawFrame(88, 147 + 20 * menuCursor, 26, 0, g);
    if (helpVisible)
    {
      panelSprite.drawFrame(120, 160, 28, 0, g);
      helpText.drawWithClipAligned(g, 20, 70, 20, 70, 240, 0);
      g.setColor(0);
      g.drawString("\u8fd4\u56de", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if (confirmSave)
    {
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0xFFFFFF);
      if (!saveDone)
      {
        g.drawString("\u662f\u5426\u5b58\u6863", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u5426", 0, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u662f", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
      }
      else
      {
        g.setColor(0xFF0000);
        g.drawString("\u5b58\u50a8\u6210\u529f\uff01", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("\u8fd4\u56de", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
    if (confirmReturnMenu)
    {
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0xFFFFFF);
      if (!saveDone)
      {
        g.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u5426", 0, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u662f", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
      }
      else
      {
        g.drawString("\u5b58\u50a8\u6210\u529f\uff01", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u8fd4\u56de", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }
  
  private void drawPartyMenu(Graphics g)
  {
    if (overviewMode)
    {
      // Overview background frame follows the tab: tab 0 shows the member list, tab 1 the quest
      // list.
      panelSprite.drawFrame(0, 160, 0, panelPage, 0, g);
      if (panelPage == 0)
      {
        // Member marker at y 85, 170 or 255 for rows 0 to 2, with that member's portrait on the
        // right.
        panelSprite.drawFrame(15, (panelIndex + 1) * 85, 10, 0, g);
        g.drawImage(headImages[panelIndex], 240 - headImages[panelIndex].getWidth() - 10, 64, 0);
        drawPartyPage(panelPage, panelIndex, g);
      }
      else if (panelPage == 1)
      {
        // Quest stages 1 to 3 show a description: stage 1 in white from entry 0, stages 2 and 3 in
        // red from entry 3. The list line uses the entry matching the stage, except stage 3, which
        // uses entry 2. Quest rows start 21 px below the title and are 21 px apart.
        if ((questStages[questIndex] == 1) || (questStages[questIndex] == 2) || (questStages[questIndex] == 3))
        {
          if (questStages[questIndex] == 1)
          {
            g.setColor(0xFFFFFF);
            storyText.setText(Constants.villageQuests[questIndex][0], 120, 0);
          }
          else if ((questStages[questIndex] == 2) || (questStages[questIndex] == 3))
          {
            g.setColor(0xFF0000);
            storyText.setText(Constants.villageQuests[questIndex][3], 120, 0);
          }
          if (questStages[questIndex] == 3) {
            g.drawString(Constants.villageQuests[questIndex][2], 29, 63 + (questIndex + 1) * 21, 0);
          } else {
            g.drawString(Constants.villageQuests[questIndex][questStages[questIndex]], 29, 63 + (questIndex + 1) * 21, 0);
          }
          storyText.drawWithClipAligned(g, 25, 180, 20, 180, 130, 0);
        }
        g.setColor(0);
        g.drawString(Constants.questTitles[level][stage], 29, 63, 0);
      }
    }
    else
    {
      // Tab 2's background frame is 2 plus the member index, so each member has their own skill
      // page.
      if (panelPage == 2) {
        panelSprite.drawFrame(0, 160, 1, panelPage + panelIndex, 0, g);
      } else {
        panelSprite.drawFrame(0, 160, 1, panelPage, 0, g);
      }
      if (panelPage < 3) {
        g.drawImage(headImages[panelIndex], 240 - headImages[panelIndex].getWidth() - 10, 64, 0);
      }
      drawPartyPage(panelPage, panelIndex, g);
    }
    g.setColor(0);
    // Clock text and partyStats[1][31] are drawn on every page, centred on x 200.
    g.drawString(clockStr, 200, 205, Graphics.TOP | Graphics.HCENTER);
    g.drawString(String.valueOf(partyStats[1][31]), 200, 260, Graphics.TOP | Graphics.HCENTER);
  }

   /**
    * Compares posX of actors 0, 1 and 2, so at least three actors are needed. Mode 0 returns the
    * strictly largest, mode 1 the strictly middle value, and mode 2 the strictly smallest. Any tie
    * or other mode gives -1.
    */
   private int findExtremeIndex(int mode) {
      int peak;
      // Example: posX 85, 55 and 25 give 0 for mode 0, 1 for mode 1 and 2 for mode 2; after
      // swapping members 0 and 1, mode 0 returns 1.
      if (mode == 0) {
         if (((Actor)actors.elementAt(0)).posX > ((Actor)actors.elementAt(2)).posX &&
             ((Actor)actors.elementAt(0)).posX > ((Actor)actors.elementAt(1)).posX) {
            peak = 0;
         } else if (((Actor)actors.elementAt(1)).posX > ((Actor)actors.elementAt(0)).posX &&
                    ((Actor)actors.elementAt(1)).posX > ((Actor)actors.elementAt(2)).posX) {
            peak = 1;
         } else if (((Actor)actors.elementAt(2)).posX > ((Actor)actors.elementAt(0)).posX &&
                    ((Actor)actors.elementAt(2)).posX > ((Actor)actors.elementAt(1)).posX) {
            peak = 2;
         } else {
            peak = -1;
         }
      } else if (mode == 1) {
         if ((((Actor)actors.elementAt(0)).posX < ((Actor)actors.elementAt(2)).posX &&
              ((Actor)actors.elementAt(0)).posX > ((Actor)actors.elementAt(1)).posX) ||
             (((Actor)actors.elementAt(0)).posX > ((Actor)actors.elementAt(2)).posX &&
              ((Actor)actors.elementAt(0)).posX < ((Actor)actors.elementAt(1)).posX)) {
            peak = 0;
         } else if ((((Actor)actors.elementAt(1)).posX < ((Actor)actors.elementAt(0)).posX &&
                     ((Actor)actors.elementAt(1)).posX > ((Actor)actors.elementAt(2)).posX) ||
                    (((Actor)actors.elementAt(1)).posX > ((Actor)actors.elementAt(0)).posX &&
                     ((Actor)actors.elementAt(1)).posX < ((Actor)actors.elementAt(2)).posX)) {
            peak = 1;
         } else if ((((Actor)actors.elementAt(2)).posX < ((Actor)actors.elementAt(0)).posX &&
                     ((Actor)actors.elementAt(2)).posX > ((Actor)actors.elementAt(1)).posX) ||
                    (((Actor)actors.elementAt(2)).posX > ((Actor)actors.elementAt(0)).posX &&
                     ((Actor)actors.elementAt(2)).posX < ((Actor)actors.elementAt(1)).posX)) {
            peak = 2;
         } else {
            peak = -1;
         }
      } else if (mode == 2) {
         if (((Actor)actors.elementAt(0)).posX < ((Actor)actors.elementAt(2)).posX &&
             ((Actor)actors.elementAt(0)).posX < ((Actor)actors.elementAt(1)).posX) {
            peak = 0;
         } else if (((Actor)actors.elementAt(1)).posX < ((Actor)actors.elementAt(0)).posX &&
                    ((Actor)actors.elementAt(1)).posX < ((Actor)actors.elementAt(2)).posX) {
            peak = 1;
         } else if (((Actor)actors.elementAt(2)).posX < ((Actor)actors.elementAt(0)).posX &&
                    ((Actor)actors.elementAt(2)).posX < ((Actor)actors.elementAt(1)).posX) {
            peak = 2;
         } else {
            peak = -1;
         }
      } else {
         peak = -1;
      }
      return peak;
   } 
   
   /**
    * The start candidate is the first actor not knocked out with acted 0, or actor 0 if there is
    * none. The scan stops at the first actor that is knocked out or has acted 1. Because of >=, a later
    * actor with an equal speed replaces the candidate.
    */
   private int nextActingUnit() {
      int action = -1;
      Actor minActor = (Actor)actors.elementAt(0);
      int i;
      for (i = 0; i < actors.size(); i++) {
         if (((Actor)actors.elementAt(i)).knockedOut || ((Actor)actors.elementAt(i)).acted != 0)
            continue;
         minActor = (Actor)actors.elementAt(i);
         break;
      }
      for (i = 0; i < actors.size(); i++) {
         if (((Actor)actors.elementAt(i)).knockedOut || ((Actor)actors.elementAt(i)).acted == 1) {
            break;
         }
         if (((Actor)actors.elementAt(i)).speed >= minActor.speed) {
            minActor = (Actor)actors.elementAt(i);
         }
      }
      // The code is spriteIndex for type 0, otherwise spriteIndex + 3 (for example 2 becomes 5).
      // It is -1 if the candidate is knocked out or carries an item.
      if ( minActor.acted == 0 && !minActor.knockedOut ) {
         if (minActor.type == 0) {
            action = minActor.spriteIndex;
         } else {
            action = minActor.spriteIndex + 3;
         }
      }
      return action;
	}
   
   /**
    * Tries the actors in order of highest, middle and lowest posX, and returns the first one not
    * knocked out. Returns -1 when all three are knocked out.
    */
   private int firstFreeIndex() {
      // The enemy target order is the party member with the largest posX first, then the middle
      // one, then the smallest.
      int hiY = findExtremeIndex(0);
      int midY = findExtremeIndex(1);
      int loY = findExtremeIndex(2);
      if ( !((Actor)actors.elementAt(hiY)).knockedOut ) {
         return hiY;
      } else if ( !((Actor)actors.elementAt(midY)).knockedOut ) {
         return midY;
      } else if ( !((Actor)actors.elementAt(loY)).knockedOut ) {
         return loY;
      }
      return -1;
   }
   
   /**
    * Draws a number of up to four digits (capped at 9999) with the digit sprites,
    * followed by a marker frame; modes 1 and 2 draw only a marker frame.
    */
   private void drawDamageNumber(int frameIndex, int x, int y, int mode, Graphics g) {
      if (frameIndex > 9999) {
         frameIndex = 9999;
      }
      if (mode == 0) {
         // Digits are 10 px apart and use frame actionCounter of each digit action, so the number
         // animates while the action resolves.
         if (frameIndex >= 0 && frameIndex <= 9) {
            digitSprite.drawFrame(x, y, frameIndex, actionCounter, 0, g);
         } else if (frameIndex >= 10 && frameIndex <= 99) {
            digitSprite.drawFrame(x, y, frameIndex / 10, actionCounter, 0, g);
            digitSprite.drawFrame(x + 10, y, frameIndex % 10, actionCounter, 0, g);
         } else if (frameIndex >= 100 && frameIndex <= 999) {
            digitSprite.drawFrame(x, y, frameIndex / 100, actionCounter, 0, g);
            digitSprite.drawFrame(x + 10, y, frameIndex % 100 / 10, actionCounter, 0, g);
            digitSprite.drawFrame(x + 20, y, frameIndex % 10, actionCounter, 0, g);
         } else if (frameIndex >= 1000 && frameIndex <= 9999) {
            digitSprite.drawFrame(x, y, frameIndex / 1000, actionCounter, 0, g);
            digitSprite.drawFrame(x + 10, y, frameIndex % 1000 / 100, actionCounter, 0, g);
            digitSprite.drawFrame(x + 20, y, frameIndex % 100 / 10, actionCounter, 0, g);
            digitSprite.drawFrame(x + 30, y, frameIndex % 10, actionCounter, 0, g);
         }
         // The trailing frame is 12 while effectKind is 3 and unit 1 acts, which is unit 1's
         // hp-restoring skill, and 11 otherwise.
         byte yellowEffect = effectKind == 3 & activeUnit == 1 ? (byte)1 : (byte)0;
         if (yellowEffect != 0) {
            digitSprite.drawFrame(x, y, 12, actionCounter, 0, g);
         } else {
            digitSprite.drawFrame(x, y, 11, actionCounter, 0, g);
         }
      } else if (mode == 1) {
         digitSprite.drawFrame(x, y, 10, actionCounter, 0, g);
      } else if (mode == 2) {
         digitSprite.drawFrame(x, y, 13, actionCounter, 0, g);
      }
   }
   
   /**
    * Paints one battle frame: background, sky strip, formation circle, actors, effects, damage
    * numbers, the HUD for the current drawMode, portraits, bars and result panels.
    */
   private void drawBattle(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.drawImage(tileImage, 0, 0, 0);
      drawTileAnimation(g);
      
      formationSprite.drawFrame(120, 175, formation, 0, g);
      
      int i;
      // Actors from index 1 are drawn first and actor 0 last, so party member 0 is on top.
      for (i = 1; i < actors.size(); i++) {
         ((Actor)actors.elementAt(i)).draw(g);
      }
      ((Actor)actors.elementAt(0)).draw(g);
      if (hitEffectVisible) {
         hitEffectSprite.drawFrame(hitEffect[0], hitEffect[1], hitEffect[2], hitEffect[3], 0, g);
         if (altEffectVisible && actionPending) {
            hitEffectSprite.drawFrame(altEffectParams[0], altEffectParams[1], altEffectParams[2],
                  altEffectParams[3], 0, g);
         }
      }
      if (busy) {
         for (i = 0; i < actors.size(); i++) {
            Actor unit = (Actor)actors.elementAt(i);
            // A value of 0 or more is shown only for units with nonzero state that are not knocked out.
            // -1 and -2 draw the marker frames 10 and 13 instead. posX supplies the horizontal
            // position here.
            if (damage[i] >= 0 && unit.state != 0 && !unit.knockedOut) {
               drawDamageNumber(damage[i], unit.posX + 10, unit.posY - 60, 0, g);
            } else if (damage[i] == -1) {
               drawDamageNumber(0, unit.posX + 10, unit.posY - 60, 1, g);
            } else if (damage[i] == -2) {
               drawDamageNumber(0, unit.posX + 10, unit.posY - 60, 2, g);
            }
         }
      }
      
      if (!countdownActive) {
         switch (drawMode) {
         // Formation picker: dialog action 4 at frame formation.
         case 0:
            dialogSprite.drawFrame(120, 160, 4, formation, 0, g);
            break;
         case 1:
            // The command menu opens over seven frames, then shows command frame 6 + cursor and a
            // marker over the choosing member, 80 px apart.
            if (hudFrame < 7) {
               battleHudSprite.drawFrame(120, 160, 1, hudFrame, 0, g);
            } else {
               battleHudSprite.drawFrame(120, 160, 6 + cursor, 0, g);
               battleHudSprite.drawFrame(50 + choosingMember * 80, 220, 11, 0, g);
               if (awaitingSwap || itemMenuOpen) {
                  dialogSprite.drawFrame(120, 160, animTarget, animIndex, 0, g);
                  if (itemMenuOpen && animTarget == 6) {
                     // Item picker: six counts from actor 1's stock in a three-by-two grid 40 px
                     // apart, and slot 6 at x 116.
                     for (int j = 0; j < 7; j++) {
                        if (j < 6) {
                           drawDigits(((Actor)actors.elementAt(1)).itemStock[j], 76 + j % 3 * 40,
                                 125 + j / 3 * 40, 0, dialogSprite, 40, 11, g);
                        }
                        if (j == 6) {
                           drawDigits(((Actor)actors.elementAt(1)).itemStock[j], 116, 125 + j / 3 * 35,
                                 0, dialogSprite, 40, 11, g);
                        }
                     }
                  }
               }
            }
            // hudFrame stops at 8. Values 0..6 play the opening frames, and from 7 on the menu
            // itself is drawn.
            if (hudFrame < 8) {
               hudFrame++;
            }
            break;
         }
      } else {
         // Post-increment followed by the reset makes hudFrame alternate between 0 and 1 while
         // the countdown runs.
         battleHudSprite.drawFrame(120, 160, 2, hudFrame++, 0, g);
         if (hudFrame > 1) {
            hudFrame = 0;
         }
         if (drawMode != 0) {
            // Shows roundCount + 1 as two digits cut from the numberImage strip, whose glyphs are
            // 11 px apart. Shifting the image left by digit * 11 puts that glyph inside the 12x15
            // clip. For example, roundCount 24 shows 25: the tens glyph is drawn at x 128 and the
            // ones glyph at x 110. Only two digits are drawn.
            int tens = (roundCount + 1) / 10;
            int ones = (roundCount + 1) % 10;
            battleHudSprite.drawFrame(120, 160, 14, 0, g);
            g.setClip(150, 25, 12, 15);
            g.clipRect(150, 25, 12, 15);
            g.drawImage(numberImage, 150 - tens * 11, 25, 0);
            g.setClip(165, 25, 12, 15);
            g.clipRect(165, 25, 12, 15);
            g.drawImage(numberImage, 165 - ones * 11, 25, 0);
         }
      }
      
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Portraits 80 px apart along the bottom.
      for (i = 0; i < 3; i++) {
         g.drawImage(headImages[i], 10 + i * 80, 228, 0);
      }
      
      battleHudSprite.drawFrame(120, 160, 0, 0, g);
      for (i = 0; i < 3; i++) {
         // Bars are 70 px wide and end at x 79 + i * 78. The clip covers only the missing share,
         // so bloodBackImage hides that part. For example, mp 30 of maxMp 60 gives 50%, a
         // 35 px clip from x 44 to 79 for actor 0. maxMp must be nonzero, and the percentage
         // truncates.
         int mpPct = ((Actor)actors.elementAt(i)).mp * 100 / ((Actor)actors.elementAt(i)).maxMp;
         g.setClip(79 + i * 78 - (100 - mpPct) * 70 / 100, 295, (100 - mpPct) * 70 / 100, 6);
         g.drawImage(bloodBackImage, 8 + i * 78, 295, 0);
         // Same bar rule for hp over maxHp, one row lower; maxHp must be nonzero.
         int hpPct = ((Actor)actors.elementAt(i)).hp * 100 / ((Actor)actors.elementAt(i)).maxHp;
         g.setClip(79 + i * 78 - (100 - hpPct) * 70 / 100, 310, (100 - hpPct) * 70 / 100, 6);
         g.drawImage(bloodBackImage, 8 + i * 78, 310, 0);
      }
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      
      // Victory panel: actor 3 has collected every enemy's exp, gold and items, so its values are
      // the totals shown.
      if (victory) {
         dialogSprite.drawFrame(120, 160, 34, 0, g);
         // Any level-up draws action 35 at y 120, plus one frame for each member that levelled.
         if (levelUpFlags[0] || levelUpFlags[1] || levelUpFlags[2]) {
            dialogSprite.drawFrame(120, 120, 35, 0, g);
            if (levelUpFlags[0]) {
               dialogSprite.drawFrame(120, 160, 37, 0, g);
            }
            if (levelUpFlags[1]) {
               dialogSprite.drawFrame(120, 160, 38, 0, g);
            }
            if (levelUpFlags[2]) {
               dialogSprite.drawFrame(120, 160, 39, 0, g);
            }
         } else {
            dialogSprite.drawFrame(120, 160, 35, 0, g);
         }
         
         for (i = 0; i < 7; i++) {
            if (i <= 2) {
               drawDigits(((Actor)actors.elementAt(3)).itemStock[i], 60 + i * 43, 174, 1,
                     dialogSprite, 40, 11, g);
            } else if (i > 2 && i < 6) {
               drawDigits(((Actor)actors.elementAt(3)).itemStock[i], 60 + (i - 3) * 43, 200, 1,
                     dialogSprite, 40, 11, g);
            } else if (i == 6) {
               drawDigits(((Actor)actors.elementAt(3)).itemStock[i], 189, 174, 1, dialogSprite,
                     40, 11, g);
            }
         }
         drawDigits(((Actor)actors.elementAt(3)).exp, 82, 232, 0, dialogSprite, 40, 11, g);
         drawDigits(((Actor)actors.elementAt(3)).gold, 82, 256, 0, dialogSprite, 40, 11, g);
         
         
      }
      if (dead) {
         dialogSprite.drawFrame(120, 160, 36, 0, g);
      }
      if (battleTutorial) {
         drawDialog(g);
      }
   } 

   public void drawLogoIntro(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.clipRect(0, 0, 240+1, 320+1);
		g.drawImage(logoImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		
		// Three logo pieces roll through frames 3 to 5, then settle on frames 6, 7 and 8 at ticks
		// 33, 41 and 46. For example at tick 16, 16 % 3 = 1 gives the right piece 4, the middle 5
		// and the left 3.
		int rightFrame = 2;
		int middleFrame = 1;
		int leftFrame = 6;
		int leftOffsetY = 0;
		int s = 0;
		int rightOffsetY = 0;
		if (frameCounter > 10) {
			rightFrame = frameCounter % 3 + 3;
		}
		if (frameCounter > 13) {
			if (rightFrame == 5) {
				middleFrame = 3;
			} else {
				middleFrame = rightFrame + 1;
			}
		}
		if (frameCounter > 15) {
			if (middleFrame == 5) {
				leftFrame = 3;
			} else {
				leftFrame = middleFrame + 1;
			}
		}
		if (frameCounter > 32) {
			middleFrame = 6;
		}
		if (frameCounter > 40) {
			rightFrame = 7;
		}
		if (frameCounter > 45) {
			leftFrame = 8;
		}
		
		g.drawImage(logoImages[leftFrame], 120 - 53, 160 + leftOffsetY, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(logoImages[middleFrame], 120 - 1, 160 + s, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(logoImages[rightFrame], 120 + 51, 160 + rightOffsetY, Graphics.VCENTER | Graphics.HCENTER);
		
		// Once frameCounter passes 60, the intro images are dropped and screenState moves to 1 in
		// the same call, so this method is not painted again. State 18 reads logoImages and
		// splashImage, so it must not be painted after this point.
		if (frameCounter > 60) {
			logoImages = null;
			musicImage = null;
			splashImage = null;
			musicPlayer.stop();
			musicPlayer.load("/music/MainMenu.mid", -1);
			if (soundEnabled) {
				musicPlayer.play();
			}
			screenState = SCREEN_MENU;
		}
     

	}
   /**
    * Draws the frame for screenState, or only the resume prompt while paused.
    */
   protected void paint(Graphics g) {
      g.setFont(font);
      if (paused) {
         g.setColor(0);
         g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.setColor(0xFFFFFF);
         g.drawString("按确定键继续！", 120, 160, Graphics.TOP|Graphics.HCENTER);
         return;
      }
      // States 5..16 share drawMap, and any unlisted state draws nothing.
      switch (screenState) {
         case 0: drawLogos(g); break;
         case SCREEN_MENU: drawMenu(g); break;
         case SCREEN_LOADING: drawLoading(g); break;
         case SCREEN_STORY: drawStory(g); break;
         case SCREEN_BATTLE: drawBattle(g); break;
         case SCREEN_LOGO: drawLogoIntro(g); break;
         case SCREEN_MUSIC: 
        	g.setColor(0);
     		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
     		// State 18 needs logoImages[9], splashImage and musicImage to be loaded.
     		g.drawImage(logoImages[9], (240 -logoImages[9].getWidth()) / 2, 20 , 0);
     		g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2,(320 -splashImage.getHeight()) * 3 / 4, 0);
     		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
     		g.drawImage(musicImage, 120, 290, Graphics.VCENTER | Graphics.HCENTER);
            break;

         case SCREEN_MORE_GAMES: g.drawImage(moreGameImage, 0, 0, 0); break;
         case SCREEN_MAP1: case SCREEN_MAP2: case SCREEN_MAP3: case SCREEN_MAP4: case SCREEN_MAP5: case SCREEN_MAP6: case SCREEN_MAP7:
         case SCREEN_MAP8: case SCREEN_MAP9: case SCREEN_MAP10: case SCREEN_MAP11: case SCREEN_MAP12:
        	 drawMap(g);
            break;
      }
   }
   
   /**
    * Menu tick: advances animFrame2 through 0 to 5 and, when the load item was chosen, restores a
    * save and goes to the loading screen.
    */
   private void loadSave() {
      animFrame2++;
      if (animFrame2 > 5) {
         animFrame2 = 0;
      }
      // An empty store leaves everything unchanged; loadPending is cleared either way.
      if (loadPending) {
         if (!recordStorage.isEmpty()) {
            int flagIndex;
            int counterIndex;
            int[] buffer = new int[200];
            // Data layout: 0..107 holds partyStats as 3 rows of 36, row-major; 108..157 holds flags,
            // where only 1 means true; 158..162 holds questStages; 163..174 holds single fields. The
            // array must hold at least 175 entries.
            int[] data = recordStorage.load();
            
         
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 36; col++) {
                    partyStats[row][col] = data[row * 36 + col];
                }
            }
         
            for (flagIndex = 0; flagIndex < 50; flagIndex++) {
               if (data[108 + flagIndex] == 1) {
                  flags[flagIndex] = true;
               } else {
                  flags[flagIndex] = false;
               }
            }
            for (counterIndex = 0; counterIndex < 5; counterIndex++) {
               questStages[counterIndex] = data[158 + counterIndex];
            }
            
            // Positions and offsets were stored as the player's screen position and camera
            // offsets, and loadScene applies them through spawnX, spawnY, viewX and viewY.
            level = data[163];
            stage = data[164];
            // When saving from a map, nextScene still holds that map's state, because loadScene
            // copied it into screenState, so loading returns there.
            nextScene = (byte)data[165];
            spawnX = data[166];
            spawnY = data[167];
            viewX = data[168];
            viewY = data[169];
            spawnFacing = data[170];
            questIndex = data[171];
            if (data[172] == 1) {
               gateTalkDone = true;
            } else {
               gateTalkDone = false;
            }
            if (data[173] == 1) {
               permitGranted = true;
            } else {
               permitGranted = false;
            }
            phase = data[174];
            screenState = SCREEN_LOADING;
            musicPlayer.stop();
            // gameFinished stops the opening walk of the first village from starting again.
            gameFinished = true;

         
         }
         loadPending = false;
      }
   }
   
   private void updateIntro() {
      // Phase 1 waits until tick 140, then rewinds frameCounter to 90 and enters phase 2, which
      // drawStory uses for the fade and title.
      if (introPhase == 1 && storyTextScroll == 240) {
         System.out.println("count" + frameCounter);
         if (frameCounter == 140) {
            frameCounter = 90;
            introPhase = 2;
         }
      }
      if (frameCounter > 10 && introPhase == 0) {
         // Moves 2 px per frame. storyTextScroll must be even for the == 240 test to be hit and phase
         // 1 to start.
         if (storyTextScroll < 240) {
            storyTextScroll += 2;
         } else if (storyTextScroll == 240) {
            introPhase = 1;
         }
      }
      
      if (frameCounter > 130 && introPhase == 3) {
         animFrame2++;
         // Wraps animFrame2 to the length of the first sequence of lakeSprite.
         if (animFrame2 > lakeSprite.actionFrames[0].length - 1) {
            animFrame2 = 0;
         }
      }
 
      // From tick 161 the map scrolls up 8 px per tick until its offset reaches 0.
      if (frameCounter > 160 && introPhase == 3) {
         // Scrolls up 8 px per frame and clamps at 0. The dialog box opens only when dialogIndex
         // is 0.
         camera.setOffsetY(camera.getOffsetY() - 8);
         if (camera.getOffsetY() < 0) {
            camera.setOffsetY(0);
            if (dialogIndex == 0) {
               dialogBoxOpen = true;
            }
         }
      }
      
      // Actors 0 and 1 advance 8 px per frame. At dialogIndex 9 the dialog closes once actor 0
      // reaches 272. At 16 actor 2 moves too, and fading starts once actor 1 reaches 352.
      if (eventPending) {
         ((Actor)actors.elementAt(0)).posY += 8;
         ((Actor)actors.elementAt(1)).posY += 8;
         
         // Page 9 ends once actor 0 reaches y 272: the box reopens on page 10 and both actors
         // switch to animation 1.
         if (dialogIndex == 9 && ((Actor)actors.elementAt(0)).posY >= 272) {
            eventPending = false;
            dialogBoxOpen = true;
            dialogFrame = 0;
            dialogIndex++;
            ((Actor)actors.elementAt(0)).setAnimState(1);
            ((Actor)actors.elementAt(1)).setAnimState(1);
         }
         if (dialogIndex == 16) {
            ((Actor)actors.elementAt(2)).posY += 8;
            if (((Actor)actors.elementAt(1)).posY >= 352) {
               eventPending = false;
               fading = true;
               dialogBoxOpen = false;
               dialogFrame = 0;
            }
         }
      }
   }

        /**
         * One map tick: actor updates, respawns, battle hand-off, per-state triggers and exits,
         * dialog closing, transition milestones, the shake and the auto pan.
         */
        private void updateMap() {
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            // actor.update is skipped while a talk, a panel, the pan or a transition is active.
            if (!talking && !panelVisible && !pauseVisible && !autoScroll && !transitionActive) {
                actor.update();
            }
            // These checks apply only while a screen 12 script runs. In phase 1 a sprite gets
            // state 3 when its spriteIndex matches dialogIndex (4 with 1, 3 with 11). In phase 4,
            // bossIndex ends on the last sprite whose spriteIndex is 4.
            if (screenState == SCREEN_MAP8 && talking) {
                if (phase == 1 && ((actor.spriteIndex == 4 && dialogIndex == 1) | (actor.spriteIndex == 3 & dialogIndex == 11))) {
                    actor.state = 3;
                }
                if (phase == 4 && actor.spriteIndex == 4) {
                    bossIndex = i;
                }
            }
        }
        // A knocked-out type-6 actor comes back after 200 frames: knockedOut and its flag are
        // cleared and the count restarts. Its variant indexes flags, so the variant must stay below 50.
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.knockedOut && actor.type == 6) {
                actor.respawnTimer++;
                if (actor.respawnTimer >= 200) {
                    actor.knockedOut = false;
                    flags[actor.variant] = false;
                    actor.respawnTimer = 0;
                }
                respawnTimers[actor.variant] = actor.respawnTimer;
            }
        }
        // Remember the current screen and position before switching to screen 2
        if (battlePending) {
            // nextState keeps the screen being left, and nextScene 4 is the screen to enter
            // through screen 2. viewX takes getOffsetX() and viewY takes getOffsetY(),
            // matching the x/y pairing used below. battlePending is not cleared here, so this block
            // repeats every frame it stays true.
            nextState = screenState;
            nextScene = SCREEN_BATTLE;
            screenState = SCREEN_LOADING;
            musicPlayer.stop();
            viewX = camera.getOffsetX();
            viewY = camera.getOffsetY();
            spawnX = player.posX;
            spawnY = player.posY;
            // Walking states 4 to 7 are stored as standing states 0 to 3, the same pairs
            // handleMapKey and handleMapKeyRelease use.
            if (player.state >= 4) {
                player.state = player.state - 4;
            }
            spawnFacing = player.state;
        }
        // The offsets set in this method are zero or negative, so subtracting them turns the
        // player's position into a map position. For example, player.posY 288 with getOffsetY() of
        // -160 gives dy 448.
        int dy = player.posY - camera.getOffsetY();
        int dx = player.posX - camera.getOffsetX();
        // State 5: while eventPending, faceTile is called with the tile of each story target whose
        // condition holds.
        if (screenState == SCREEN_MAP1) {
            if (eventPending) {
                if (phase == 0) {
                    player.faceTile(7, 10);
                }
                if (dx >= 504 && dy >= 152 && dy <= 220 && !flags[2]) {
                    player.faceTile(34, 11);
                }
                if (dx <= 400 && dy >= 360 && dy <= 464 && !gameFinished) {
                    player.faceTile(23, 23);
                }
                if (dx <= 216 && dy >= 344 && dy <= 460 && !flags[3]) {
                    player.faceTile(11, 25);
                }
                if (dy >= 504 && dx >= 320 && dx <= 360 && !flags[18]) {
                    player.faceTile(21, 38);
                }
                if (phase == 9) {
                    player.faceTile(13, 38);
                }
                if (phase == 10) {
                    player.faceTile(12, 35);
                }
            }
            if (player.posX - camera.getOffsetX() == 696 && player.posY - camera.getOffsetY() >= 566 && player.posY - camera.getOffsetY() <= 672) {
                // All 50 flags and their respawnTimers are wiped before the new stage starts, so no story
                // state carries across.
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                // Every exit sets nextScene to the current screen number plus one and parks
                // screenState at 2. Here screen 5 leads to 6, screen 6 to 7, and so on up to 14 to
                // 15.
                nextScene = SCREEN_MAP2;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 1;
                stage = 0;
                viewX = 0;
                viewY = 0;
                phase = 0;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP2) {
            // State 6 opening: while the player is left of x 48 + phase * 32 it gets state 7 and
            // the companions move 8 px per tick; at exactly that x they turn and the next talk
            // starts, so phases 0, 1 and 2 stop at 48, 80 and 112.
            if (eventPending && (phase == 0 || phase == 1 || phase == 2)) {
                if (player.posX < 48 + phase * 32) {
                    player.state = 7;
                    companion2.state = 7;
                    companion2.posX += 8;
                    companion1.state = 7;
                    companion1.posX += 8;
                }
                // This is an exact match. The phase only advances if player.posX lands on 48 + phase
                // * 32, not if it passes over that row.
                if (player.posX == 48 + phase * 32) {
                    companion1.setAnimState(2);
                    player.setAnimState(3);
                    companion2.setAnimState(2);
                    if (phase == 2) {
                        phase = 3;
                    }
                    if (phase == 1) {
                        phase = 2;
                    }
                    if (phase == 0) {
                        phase = 1;
                    }
                    talking = true;
                    talkLoadPending = true;
                    eventPending = false;
                }
            }
            // Exit of state 6 to state 7 at level 1 stage 1, with the camera starting 160 px down.
            if (player.posX - camera.getOffsetX() == 616 && player.posY - camera.getOffsetY() >= 288 && player.posY - camera.getOffsetY() <= 352) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP3;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 1;
                stage = 1;
                phase = 0;
                viewX = 0;
                viewY = -160;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP3) {
            if (eventPending) {
                if (phase == 1 && !transitionActive) {
                    player.faceTile(26, 26);
                } else if (phase == 4 && flashVisible) {
                    // While player.posY is above 217, all three actors get state 4 and the companions
                    // move 8 pixels up per frame. On the first frame player.posY is 217 or less,
                    // the next stage starts.
                    if (player.posY > 217) {
                        player.state = 4;
                        companion2.state = 4;
                        companion2.posY -= 8;
                        companion1.state = 4;
                        companion1.posY -= 8;
                    } else {
                        for (int k = 0; k < flags.length; k++) {
                            flags[k] = false;
                            respawnTimers[k] = 0;
                        }
                        nextScene = SCREEN_MAP4;
                        screenState = SCREEN_LOADING;
                        musicPlayer.stop();
                        level = 2;
                        stage = 0;
                        phase = 0;
                        viewX = 0;
                        viewY = 0;
                        spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                        spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                        spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
                    }
                }
            }
            // Phase -1 is set by the phase 0 transition; entering this area afterwards starts the
            // phase 1 talk.
            if (player.posX - camera.getOffsetX() >= 488 && player.posX - camera.getOffsetX() <= 568 && player.posY - camera.getOffsetY() >= 320 && phase == -1) {
                talking = true;
                talkLoadPending = true;
                phase = 1;
                player.setAnimState(1);
            }
        } else if (screenState == SCREEN_MAP4) {
            // Exit of state 8 to state 9 at level 2 stage 1.
            if (player.posX - camera.getOffsetX() >= 584 && player.posX - camera.getOffsetX() <= 600 && player.posY - camera.getOffsetY() == 408) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP5;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 2;
                stage = 1;
                phase = 0;
                viewX = 0;
                viewY = 0;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP5) {
            // In phase 0, reaching map x 200 starts the transition whose milestone begins the
            // phase 0 talk.
            if (phase == 0 && player.posX - camera.getOffsetX() == 200 && !autoScroll) {
                transitionActive = true;
            }
            if (player.posY - camera.getOffsetY() == 72 && player.posX - camera.getOffsetX() >= 352 && player.posX - camera.getOffsetX() <= 384) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP6;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 2;
                stage = 2;
                phase = 0;
                // This exit uses fixed camera offsets and a fixed spawnX of 120 instead of node
                // field 2.
                viewX = -56;
                viewY = -320;
                spawnX = 120;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP6) {
            if (eventPending) {
                if (phase == 3) {
                    player.faceTile(11, 33);
                } else if (phase == 10 || phase == 12) {
                    player.faceTile(11, 20);
                }
            }
            // Phase 17 is set when the last temple talk ends, and this moves to state 11 on the
            // next tick.
            if (phase == 17) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP7;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 3;
                stage = 0;
                phase = 0;
                viewX = -296;
                viewY = 0;
                spawnX = 120;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP7) {
            // Exit of state 11 to state 12 at level 3 stage 1.
            if (player.posX - camera.getOffsetX() == 24 && player.posY - camera.getOffsetY() >= 264 && player.posY - camera.getOffsetY() <= 380) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP8;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 3;
                stage = 1;
                phase = 0;
                viewX = -480;
                viewY = -400;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP8) {
            // Moving the camera offset by 16 as soon as transitionActive is set changes dx from 376 to
            // 360. That way this trigger no longer matches on the next frame.
            if (player.posX - camera.getOffsetX() == 376 && player.posY - camera.getOffsetY() >= 120 && player.posY - camera.getOffsetY() <= 208 && phase == 1) {
                transitionActive = true;
                player.setAnimState(2);
                camera.setOffsetX(camera.getOffsetX() + 16);
            }
            if (eventPending && (phase == 1 || phase == 2 || phase == 3)) {
                player.faceTile(20, 11);
            }
            // questStages[1] is set to 1 by the screen 12 phase 0 action below and to 3 when the
            // phase 4 talk ends; the exit opens at 3.
            if (player.posX - camera.getOffsetX() == 24 && player.posY - camera.getOffsetY() >= 600 && player.posY - camera.getOffsetY() <= 704 && questStages[1] == 3) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP9;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 4;
                stage = 0;
                phase = 0;
                viewX = -160;
                viewY = -240;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP9) {
            // Exit of state 13 to state 14 at level 4 stage 1.
            if (player.posY - camera.getOffsetY() == 24 && player.posX - camera.getOffsetX() >= 232 && player.posX - camera.getOffsetX() <= 288) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP10;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 4;
                stage = 1;
                phase = 0;
                viewX = 0;
                viewY = 0;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP10) {
            // Exit of state 14 to state 15 at level 4 stage 2.
            if (player.posX - camera.getOffsetX() == 376 && player.posY - camera.getOffsetY() >= 408 && player.posY - camera.getOffsetY() <= 464) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    respawnTimers[k] = 0;
                }
                nextScene = SCREEN_MAP11;
                screenState = SCREEN_LOADING;
                musicPlayer.stop();
                level = 4;
                stage = 2;
                phase = 0;
                viewX = 0;
                viewY = 0;
                spawnX = LevelConfigTable.sceneNodes[level][stage][0][2] * 16;
                spawnY = LevelConfigTable.sceneNodes[level][stage][0][3] * 16;
                spawnFacing = LevelConfigTable.sceneNodes[level][stage][0][5];
            }
        } else if (screenState == SCREEN_MAP12) {
            // Phase 1 of the final map: the scripted walk started by the transition.
            if (eventPending && phase == 1) {
                player.faceTile(7, 8);
            }
        }
        // dialogBoxOpen is tested first, so scriptCodes is only read while the box is open. During
        // that time scriptIndex must be inside scriptCodes.
        if (dialogBoxOpen && scriptCodes[scriptIndex] == 100) {
            dialogFrame--;
        }
        if (transitionActive) {
            // transitionOffset starts at 10. This group needs it to be exactly 30 and the next needs it
            // above 480, so at most one group runs per frame.
            if (transitionOffset == 30) {
                if (screenState == SCREEN_MAP2 && phase == 3) {
                    showCompanions = false;
                } else if (screenState == SCREEN_MAP3) {
                    // Phase 0 places the player at 32, 256 and sets phase -1, which the area check
                    // above waits for.
                    if (phase == 0) {
                        player.state = 3;
                        player.posX = 32;
                        player.posY = 256;
                        phase = -1;
                    } else if (phase == 1) {
                        camera.setOffsetX(-296);
                        camera.setOffsetY(-160);
                        player.state = 0;
                        player.posX = 120;
                        player.posY = 288;
                        companion1.state = 0;
                        companion1.posX = 400;
                        companion1.posY = 464;
                        companion2.state = 0;
                        companion2.posX = 432;
                        companion2.posY = 464;
                        showCompanions = true;
                        eventPending = true;
                    } else if (phase == 3) {
                        camera.setOffsetX(-400);
                        camera.setOffsetY(-160);
                        player.state = 0;
                        player.posX = 160;
                        player.posY = 288;
                        companion1.state = 0;
                        companion1.posX = 528;
                        companion1.posY = 448;
                        companion2.state = 0;
                        companion2.posX = 592;
                        companion2.posY = 448;
                        showCompanions = true;
                        ((Actor) sprites.elementAt(drawMode)).posX = 560;
                        ((Actor) sprites.elementAt(drawMode)).posY = 352;
                        talking = true;
                        talkLoadPending = true;
                        phase = 4;
                    }
                } else if (screenState == SCREEN_MAP4) {
                    if (phase == 0) {
                        showCompanions = false;
                        eventImage = null;
                        phase = 1;
                    }
                } else if (screenState == SCREEN_MAP5) {
                    // State 9 branches: each path places the actors, starts the next talk or
                    // raises one member's skill points.
                    if (phase == 0) {
                        showCompanions = true;
                        talking = true;
                        talkLoadPending = true;
                        player.setAnimState(1);
                        player.posX = 120;
                        player.posY = 160;
                        camera.setOffsetX(-64);
                        camera.setOffsetY(-256);
                    } else if (phase == 1 && choice == 0) {
                        talking = true;
                        talkLoadPending = true;
                        phase = 2;
                        player.setAnimState(2);
                        player.posX = 96;
                        player.posY = 288;
                        companion1.setAnimState(1);
                        companion1.posX = 128;
                        companion1.posY = 576;
                        companion2.setAnimState(2);
                        companion2.posX = 80;
                        companion2.posY = 624;
                    } else if (phase == 2 && choice == 0) {
                        showCompanions = false;
                        player.setAnimState(3);
                        // Column 20 of a partyStats row is raised according to the choice: rows 2
                        // and 1 gain 2, and row 0 gains 1.
                        partyStats[2][20] = partyStats[2][20] + 2;
                    } else if (phase == 3 && choice == 1) {
                        talking = true;
                        talkLoadPending = true;
                        phase = 4;
                        player.setAnimState(3);
                        player.posX = 128;
                        player.posY = 272;
                        companion1.setAnimState(3);
                        companion1.posX = 368;
                        companion1.posY = 576;
                        companion2.setAnimState(3);
                        companion2.posX = 320;
                        companion2.posY = 576;
                    } else if (phase == 4 && choice == 1) {
                        showCompanions = false;
                        player.setAnimState(2);
                        partyStats[1][20] = partyStats[1][20] + 2;
                    } else if (phase == 5 && choice == 2) {
                        showCompanions = false;
                        partyStats[0][20] = partyStats[0][20] + 1;
                    }
                } else if (screenState == SCREEN_MAP6) {
                    if (phase == 6) {
                        player.posY = 160;
                        camera.setOffsetY(-208);
                        // Companions are placed 16 pixels below the player's map y. For
                        // example, 160 minus the offset of -208, plus 16, gives 384.
                        companion1.posY = (player.posY - camera.getOffsetY()) + 16;
                        companion2.posY = (player.posY - camera.getOffsetY()) + 16;
                        phase = 7;
                        talking = true;
                        talkLoadPending = true;
                    } else if (phase == 13) {
                        player.posY = 160;
                        camera.setOffsetY(-64);
                        companion1.posY = (player.posY - camera.getOffsetY()) + 16;
                        companion2.posY = (player.posY - camera.getOffsetY()) + 16;
                        phase = 14;
                        talking = true;
                        talkLoadPending = true;
                    } else if (phase == 15) {
                        phase = 16;
                        talking = true;
                        talkLoadPending = true;
                    }
                } else if (screenState == SCREEN_MAP7) {
                    if (phase == 0) {
                        phase = 1;
                        talking = true;
                        talkLoadPending = true;
                        overlayActive = false;
                        showCompanions = true;
                        fireImage = null;
                    } else if (phase == 1) {
                        phase = 2;
                        talking = true;
                        talkLoadPending = true;
                        camera.setOffsetX(-400);
                        camera.setOffsetY(-152);
                        player.posX = 128;
                        player.posY = 160;
                        player.setAnimState(0);
                        companion1.posX = 488;
                        companion1.posY = 320;
                        companion1.setAnimState(0);
                        companion2.posX = 566;
                        companion2.posY = 320;
                        companion2.setAnimState(0);
                    } else if (phase == 2) {
                        showCompanions = false;
                    }
                } else if (screenState == SCREEN_MAP8) {
                    if (phase == 0) {
                        player.setAnimState(2);
                        questIndex = 1;
                        questStages[questIndex] = 1;
                        showCompanions = false;
                    } else if (phase == 1) {
                        showCompanions = true;
                        player.posY = 160;
                        camera.setOffsetY(-16);
                        talking = true;
                        talkLoadPending = true;
                    }
                } else if (screenState == SCREEN_MAP12 && phase == 1) {
                    showCompanions = false;
                }
            }
            if (transitionOffset > 480) {
                if (screenState == SCREEN_MAP8) {
                    if (phase == 0) {
                        questUpdated = true;
                        phase = 1;
                        companion1.posX = 384;
                        companion1.posY = 160;
                        companion2.posX = 400;
                        companion2.posY = 192;
                    }
                } else if (screenState == SCREEN_MAP12 && phase == 1) {
                    eventPending = true;
                }
            }
        }
        // Shake the camera back and forth for ten frames
        if (flashKeep) {
            if (frameCounter % 2 == 0) {
                camera.setOffsetY(camera.getOffsetY() + 5);
            } else {
                camera.setOffsetY(camera.getOffsetY() - 5);
            }
            // After ten ticks the shake ends, and scriptIndex moves past the script code that
            // waited for it.
            if (frameCounter == 10) {
                flashKeep = false;
                if (screenState == SCREEN_MAP4 && phase == 0 && dialogIndex == 8) {
                    dialogIndex++;
                }
                scriptIndex++;
                frameCounter = 0;
            }
        }
        if (autoScroll && frameCounter > 5) {
            if (screenState == SCREEN_MAP2 && phase == 0) {
                // Pans 10 px per tick along the top, down the right side and back along the
                // bottom, then starts the talk at offset 0. The equality tests are reached only
                // when map width minus 240 and height minus 320 are multiples of 10.
                if (camera.getOffsetX() > (-(camera.getMapWidth() - 240)) && camera.getOffsetY() > (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetX(camera.getOffsetX() - 10);
                } else if (camera.getOffsetX() == (-(camera.getMapWidth() - 240)) && camera.getOffsetY() > (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetY(camera.getOffsetY() - 10);
                } else if (camera.getOffsetX() < 0 && camera.getOffsetY() == (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetX(camera.getOffsetX() + 10);
                } else if (camera.getOffsetX() == 0 && camera.getOffsetY() == (-(camera.getMapHeight() - 320))) {
                    // Finishing returns player.posY to spawnY and hands control back to the script.
                    talking = true;
                    talkLoadPending = true;
                    autoScroll = false;
                    frameCounter = 0;
                    player.posY = spawnY;
                }
            } else if (screenState == SCREEN_MAP5) {
                // State 9 pans clamp to the edge when less than 10 px remain, so these paths reach
                // the edge for any map size.
                if (phase == 1 && choice == 0) {
                    if (camera.getOffsetY() > (-(camera.getMapHeight() - 320)) && camera.getOffsetX() < 0) {
                        camera.setOffsetY(camera.getOffsetY() - 10);
                        if (((camera.getMapHeight() - 320) + camera.getOffsetY()) < 10) {
                            camera.setOffsetY(-(camera.getMapHeight() - 320));
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() < 0) {
                        camera.setOffsetX(camera.getOffsetX() + 10);
                        if (camera.getOffsetX() > -10) {
                            camera.setOffsetX(0);
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() == 0) {
                        // Setting transitionActive here lets the matching screen 9 action above run on a
                        // later frame, provided transitionOffset is 30.
                        transitionActive = true;
                        autoScroll = false;
                        frameCounter = 0;
                    }
                } else if (phase == 3 && choice == 1) {
                    if (camera.getOffsetY() > (-(camera.getMapHeight() - 320)) && camera.getOffsetX() > (-(camera.getMapWidth() - 240))) {
                        camera.setOffsetY(camera.getOffsetY() - 10);
                        if (((camera.getMapHeight() - 320) + camera.getOffsetY()) < 10) {
                            camera.setOffsetY(-(camera.getMapHeight() - 320));
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() > (-(camera.getMapWidth() - 240))) {
                        camera.setOffsetX(camera.getOffsetX() - 10);
                        if (((camera.getMapWidth() - 240) + camera.getOffsetX()) < 10) {
                            camera.setOffsetX(-(camera.getMapWidth() - 240));
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() == (-(camera.getMapWidth() - 240))) {
                        transitionActive = true;
                        autoScroll = false;
                        frameCounter = 0;
                    }
                }
            }
        }
    }

    /**
     * One battle tick: resolves the next unit's action during the countdown, checks round end,
     * victory and defeat, writes victory rewards once, and leaves the battle 30 ticks after the
     * result.
     */
    private void updateBattle() {
        int handled = 0;
        if (this.countdownActive) {
            this.activeUnit = this.nextActingUnit();
            if (this.activeUnit != -1) {
                Actor actor = (Actor)this.actors.elementAt(this.activeUnit);
                // knockedOut is set when hp drops below 0.
                if (actor.type == 0 && !actor.knockedOut) {
                    // acted 0 means the unit has not finished acting this round; 1 means done.
                    if (!this.actionPending && actor.acted == 0) {
                        if (!this.actionTaken) {
                            // queuedCommands[unit][0] is the command code. Each effectKind chosen below
                            // is later used as an index into hitEffectSprite.actionFrames, so it must
                            // be a valid index.
                            switch (this.queuedCommands[this.activeUnit][0]) {
                                // Command 0: each member rolls for up to two skills, each needing
                                // enough mp, and falls back to a plain attack; handled skips later
                                // rolls once a skill fired.
                                case 0: {
                                    if (this.activeUnit == 0) {
                                        // The roll Math.abs(nextInt() % 100) lies in 0..99, so the
                                        // chance is 40+2*[15] percent; for example, [15]=5 gives
                                        // 50%. The cost is 10+30*[14] mp, for example 70 at
                                        // [14]=2, and it is paid only when affordable.
                                        if (Math.abs(this.random.nextInt() % 100) < 40 + this.partyStats[this.activeUnit][15] * 2 && actor.mp >= 10 + this.partyStats[this.activeUnit][14] * 30) {
                                            this.effectType = 6;
                                            this.effectKind = 0;
                                            this.hitEffect[0] = actor.posX;
                                            this.hitEffect[1] = actor.posY;
                                            this.hitEffect[2] = 12;
                                            this.hitEffectVisible = true;
                                            handled = 1;
                                            this.attackPhase = true;
                                            this.altEffectVisible = true;
                                            // power holds the attack power used when the
                                            // action resolves. For example, attack 200 and
                                            // [14]=2 give 200*14/100 = 28, plus attackBonus.
                                            actor.power = actor.attack * (10 + 2 * this.partyStats[this.activeUnit][14]) / 100 + this.attackBonus;
                                            actor.mp -= 10 + this.partyStats[this.activeUnit][14] * 30;
                                        }
                                        // break leaves the command switch, so the later rolls are
                                        // skipped.
                                        if (handled != 0) break;
                                        if (Math.abs(this.random.nextInt() % 100) < 30 + this.partyStats[this.activeUnit][17] * 2 && actor.mp >= 10 + this.partyStats[this.activeUnit][16] * 30) {
                                            this.effectType = 7;
                                            this.effectKind = 1;
                                            this.hitEffect[0] = actor.posX;
                                            this.hitEffect[1] = actor.posY;
                                            this.hitEffect[2] = 12;
                                            this.hitEffectVisible = true;
                                            actor.power = actor.attack * (10 + 2 * this.partyStats[this.activeUnit][16]) / 100 + this.attackBonus;
                                            actor.mp -= 10 + this.partyStats[this.activeUnit][16] * 30;
                                            break;
                                        }
                                        actor.setAnimState(3);
                                        this.effectKind = 8;
                                        // Fallback plain attack with power attack/10, for
                                        // example 25 from 250, plus the party-wide attackBonus.
                                        actor.power = actor.attack / 10 + this.attackBonus;
                                        break;
                                    }
                                    if (this.activeUnit == 1) {
                                        // Unit 1's skills: a 15% heal, a 15% party buff, then a
                                        // magic attack at 50 + 2 * [17] percent.
                                        if (Math.abs(this.random.nextInt() % 100) < 15 && actor.mp >= 10 + this.partyStats[this.activeUnit][14] * 30) {
                                            this.effectType = 6;
                                            this.effectKind = 3;
                                            this.hitEffect[0] = actor.posX;
                                            this.hitEffect[1] = actor.posY;
                                            this.hitEffect[2] = 12;
                                            this.hitEffectVisible = true;
                                            this.attackPhase = true;
                                            handled = 1;
                                            actor.mp -= 10 + this.partyStats[this.activeUnit][14] * 30;
                                            // Adds [14]*200 hp to every party member not
                                            // knocked out. The cap against maxHp further down
                                            // is applied to the acting unit only.
                                            for (int idx = 0; idx < 3; ++idx) {
                                                if (((Actor)this.actors.elementAt(idx)).knockedOut) continue;
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp + this.partyStats[this.activeUnit][14] * 200;
                                            }
                                        }
                                        if (handled == 0 && Math.abs(this.random.nextInt() % 100) < 15 && actor.mp >= 10 + this.partyStats[this.activeUnit][15] * 30) {
                                            this.effectType = 8;
                                            this.effectKind = 5;
                                            this.hitEffect[0] = actor.posX;
                                            this.hitEffect[1] = actor.posY;
                                            this.hitEffect[2] = 12;
                                            this.hitEffectVisible = true;
                                            this.attackPhase = true;
                                            handled = 1;
                                            // attackBonus accumulates for the rest of the battle.
                                            // It is added to party attack power and subtracted
                                            // from enemy damage, and it is reset only on victory
                                            // or defeat.
                                            this.attackBonus += this.partyStats[this.activeUnit][15] * 10;
                                            actor.mp -= 10 + this.partyStats[this.activeUnit][15] * 30;
                                        }
                                        if (handled != 0) break;
                                        if (Math.abs(this.random.nextInt() % 100) < 50 + this.partyStats[this.activeUnit][17] * 2 && actor.mp >= 10 + this.partyStats[this.activeUnit][16] * 30) {
                                            this.effectType = 7;
                                            this.effectKind = 4;
                                            this.hitEffect[0] = actor.posX;
                                            this.hitEffect[1] = actor.posY;
                                            this.hitEffect[2] = 12;
                                            this.hitEffectVisible = true;
                                            int idx = 1;
                                            this.attackPhase = true;
                                            this.altEffectVisible = true;
                                            // Divides by 300 instead of 100, so this power is a
                                            // third of the single-target formula. For example,
                                            // attack 300 and [16]=0 give 10, plus attackBonus.
                                            actor.power = actor.attack * (10 + 2 * this.partyStats[this.activeUnit][16]) / 300 + this.attackBonus;
                                            actor.mp -= 10 + this.partyStats[this.activeUnit][16] * 30;
                                            break;
                                        }
                                        actor.setAnimState(3);
                                        this.effectKind = 2;
                                        actor.power = actor.attack / 10 + this.attackBonus;
                                        break;
                                    }
                                    // Unit 2's skills roll at 15 + 2 * [15] and 15 + 2 * [17]
                                    // percent.
                                    if (this.activeUnit != 2) break;
                                    if (Math.abs(this.random.nextInt() % 100) < 15 + this.partyStats[this.activeUnit][15] * 2 && actor.mp >= 10 + this.partyStats[this.activeUnit][14] * 30) {
                                        this.effectType = 6;
                                        this.effectKind = 6;
                                        this.hitEffect[0] = actor.posX;
                                        this.hitEffect[1] = actor.posY;
                                        this.hitEffect[2] = 12;
                                        this.hitEffectVisible = true;
                                        handled = 1;
                                        actor.power = actor.attack * (10 + 2 * this.partyStats[this.activeUnit][14]) / 100 + this.attackBonus;
                                        actor.mp -= 10 + this.partyStats[this.activeUnit][14] * 30;
                                    }
                                    if (handled != 0) break;
                                    if (Math.abs(this.random.nextInt() % 100) < 15 + this.partyStats[this.activeUnit][17] * 2 && actor.mp >= 10 + this.partyStats[this.activeUnit][16] * 30) {
                                        this.effectType = 7;
                                        this.effectKind = 7;
                                        this.hitEffect[0] = actor.posX;
                                        this.hitEffect[1] = actor.posY;
                                        this.hitEffect[2] = 12;
                                        this.hitEffectVisible = true;
                                        actor.power = actor.attack * (10 + 2 * this.partyStats[this.activeUnit][16]) / 100 + this.attackBonus;
                                        actor.mp -= 10 + this.partyStats[this.activeUnit][16] * 30;
                                        break;
                                    }
                                    actor.setAnimState(3);
                                    this.effectKind = 8;
                                    actor.power = actor.attack / 10 + this.attackBonus;
                                    break;
                                }
                                case 2: {
                                    // Item use needs stock above 0 in actor 1's itemStock, and
                                    // the completed-round count modulo 4 below queuedCommands[3]. For
                                    // example, with queuedCommands[3]=2 only the first two rounds of
                                    // every four qualify.
                                    if (((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] <= 0 || this.roundCount % 4 >= this.queuedCommands[this.activeUnit][3]) break;
                                    actor.setAnimState(5);
                                    break;
                                }
                                case 3: {
                                    if (Math.abs(this.random.nextInt() % 100) < 5) {
                                        this.escaped = true;
                                    } else {
                                        this.escaped = false;
                                    }
                                    // Whatever the 5% roll gave, bossIndex 1, 2, 3 or 18 forces
                                    // escaped to false.
                                    if (this.bossIndex != 1 && this.bossIndex != 2 && this.bossIndex != 3 && this.bossIndex != 18) break;
                                    this.escaped = false;
                                    break;
                                }
                            }
                            // Keeps mp at 0 or above.
                            if (actor.mp < 0) {
                                actor.mp = 0;
                            }
                            // Healing never lifts the acting unit above maxHp.
                            if (actor.hp > actor.maxHp) {
                                actor.hp = actor.maxHp;
                            }
                            this.actionTaken = true;
                        }
                        // The cast effect plays at the actor, then the actor switches to
                        // effectType; without an effect, the action resolves once the actor's
                        // animation ends.
                        if (this.hitEffectVisible) {
                            this.hitEffect[3] = this.hitEffect[3] + 1;
                            if (this.hitEffect[3] >= this.hitEffectSprite.actionFrames[this.hitEffect[2]].length) {
                                for (int idx = 0; idx < 4; ++idx) {
                                    this.hitEffect[idx] = 0;
                                }
                                this.hitEffectVisible = false;
                                actor.setAnimState(this.effectType);
                            }
                        } else if (actor.animEnded) {
                            this.actionPending = true;
                        }
                    }
                    if (this.actionPending && actor.acted == 0) {
                        if (this.queuedCommands[this.activeUnit][0] == 0) {
                            if (!this.attackPhase) {
                                // Hit the first target still standing
                                for (int idx = 3; idx < this.actors.size(); ++idx) {
                                    if (((Actor)this.actors.elementAt(idx)).knockedOut) continue;

                                    // damageApplied makes damage apply once; the following frames only
                                    // advance the hit effect.
                                    if (!this.damageApplied) {
                                        ((Actor)this.actors.elementAt(idx)).setAnimState(1);

                                        // Unit 1's plain attack is reduced by the target's
                                        // magicDefense, while units 0 and 2 are reduced by defense.
                                        if (this.activeUnit != 0 && this.activeUnit != 2) {
                                            // Critical roll: a roll of 0..99 above critRate gives
                                            // normal damage, otherwise double. A critRate of 9
                                            // doubles on 10 of 100 rolls. Damage is power minus a
                                            // tenth of the target's defence, floored at 0. For
                                            // example, power 30 against defense 80 gives 22,
                                            // or 52 on a critical.
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).critRate) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power - ((Actor)this.actors.elementAt(idx)).magicDefense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power * 2 - ((Actor)this.actors.elementAt(idx)).magicDefense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            }
                                        } else {
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).critRate) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power - ((Actor)this.actors.elementAt(idx)).defense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power * 2 - ((Actor)this.actors.elementAt(idx)).defense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            }

                                            // Unit 2 regains a tenth of the damage dealt
                                            if (this.activeUnit == 2) {
                                                actor.hp += this.damage[idx] / 10;
                                                if (actor.hp >= actor.maxHp) {
                                                    actor.hp = actor.maxHp;
                                                }
                                            }
                                        }
                                        this.hitEffect[0] = ((Actor)this.actors.elementAt(idx)).posX;
                                        this.hitEffect[1] = ((Actor)this.actors.elementAt(idx)).posY - 20;
                                        this.hitEffect[2] = this.effectKind;
                                        this.hitEffectVisible = true;
                                        this.busy = true;
                                        this.damageApplied = true;
                                    }
                                    this.hitEffect[3] = this.hitEffect[3] + 1;
                                    ++this.actionCounter;
                                    // The action ends only when both the target's animation and
                                    // the hit effect have finished; until then this break keeps
                                    // the loop on the same target.
                                    if (!((Actor)this.actors.elementAt(idx)).animEnded || this.hitEffect[3] <= this.hitEffectSprite.actionFrames[this.hitEffect[2]].length - 1) break;
                                    for (int idx2 = 0; idx2 < 4; ++idx2) {
                                        this.damage[idx2] = 0;
                                        this.hitEffect[idx2] = 0;
                                    }
                                    // Slots 0 to 3 are cleared above, so this loop starts at 4.
                                    for (int idx2 = 4; idx2 < this.actors.size(); ++idx2) {
                                        this.damage[idx2] = 0;
                                    }
                                    this.hitEffectVisible = false;
                                    // A target below 0 hp is marked knocked out and
                                    // clamped to 0.
                                    if (((Actor)this.actors.elementAt(idx)).hp < 0) {
                                        ((Actor)this.actors.elementAt(idx)).knockedOut = true;
                                        ((Actor)this.actors.elementAt(idx)).hp = 0;
                                        ((Actor)this.actors.elementAt(idx)).setAnimState(4);
                                    }
                                    ((Actor)this.actors.elementAt(idx)).setAnimState(0);
                                    // acted 1 hands the turn to the next unit on the next tick.
                                    actor.acted = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.damageApplied = false;
                                    this.effectType = -1;
                                    this.effectKind = -1;
                                    this.busy = false;
                                    this.actionCounter = 0;
                                    break;
                                }
                            } else {
                                // Ability that hits every target at once
                                for (int idx = 3; idx < this.actors.size(); ++idx) {
                                    // damageApplied gates applying damage; it is cleared whenever a
                                    // scanned target's animation has ended.
                                    if (!((Actor)this.actors.elementAt(idx)).knockedOut && !this.damageApplied) {
                                        // The target's hurt animation is skipped for unit 1's heal
                                        // and buff.
                                        if (actor.spriteIndex != 1 || this.effectType != 6 && this.effectType != 8) {
                                            ((Actor)this.actors.elementAt(idx)).setAnimState(1);
                                        }
                                        if (this.activeUnit == 0) {
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).critRate) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power - ((Actor)this.actors.elementAt(idx)).defense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power * 2 - ((Actor)this.actors.elementAt(idx)).defense / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                            }
                                        } else if (this.activeUnit == 1) {
                                            if (this.effectType == 7) {
                                                if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).critRate) {
                                                    this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power - ((Actor)this.actors.elementAt(idx)).magicDefense / 10;
                                                    if (this.damage[idx] < 0) {
                                                        this.damage[idx] = 0;
                                                    }
                                                    ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                                } else {
                                                    this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).power * 2 - ((Actor)this.actors.elementAt(idx)).magicDefense / 10;
                                                    if (this.damage[idx] < 0) {
                                                        this.damage[idx] = 0;
                                                    }
                                                    ((Actor)this.actors.elementAt(idx)).hp = ((Actor)this.actors.elementAt(idx)).hp - this.damage[idx];
                                                }
                                            } else if (this.effectType == 6) {
                                                // Enemies take no damage from this ability.
                                                // damage[0..2] receive the same amount the ability
                                                // added to each party member's hp.
                                                int[] nArray = this.damage;
                                                int[] nArray2 = this.damage;
                                                int[] nArray3 = this.damage;
                                                int n = this.partyStats[this.activeUnit][14] * 200;
                                                nArray3[2] = n;
                                                nArray2[1] = n;
                                                nArray[0] = n;
                                            }
                                        }
                                        this.damageApplied = true;
                                    }
                                    if (((Actor)this.actors.elementAt(idx)).animEnded) {
                                        this.damageApplied = false;
                                    }
                                    // On the last index the effect is centred at fixed coordinates
                                    // so it covers every target. Only hitEffect[3] keeps
                                    // counting.
                                    if (idx == this.actors.size() - 1) {
                                        this.busy = true;
                                        this.hitEffectVisible = true;
                                        this.hitEffect[0] = 120;
                                        this.hitEffect[1] = 160;
                                        this.hitEffect[2] = this.effectKind;
                                        if (this.altEffectVisible) {
                                            this.altEffectParams[0] = 120;
                                            this.altEffectParams[1] = 160;
                                            this.altEffectParams[2] = 13;
                                        }
                                    }
                                }
                                if (this.hitEffectVisible) {
                                    this.hitEffect[3] = this.hitEffect[3] + 1;
                                    ++this.actionCounter;
                                    if (this.altEffectVisible) {
                                        this.altEffectParams[3] = this.altEffectParams[3] + 1;
                                    }
                                    if (this.hitEffect[3] >= this.hitEffectSprite.actionFrames[this.hitEffect[2]].length) {
                                        this.hitEffectVisible = false;
                                        for (int idx = 0; idx < 4; ++idx) {
                                            this.hitEffect[idx] = 0;
                                            this.altEffectParams[idx] = 0;
                                            this.damage[idx] = 0;
                                        }
                                        for (int idx = 3; idx < this.actors.size(); ++idx) {
                                            if (((Actor)this.actors.elementAt(idx)).hp < 0) {
                                                ((Actor)this.actors.elementAt(idx)).hp = 0;
                                                ((Actor)this.actors.elementAt(idx)).knockedOut = true;
                                            }
                                            ((Actor)this.actors.elementAt(idx)).setAnimState(0);
                                            this.damage[idx] = 0;
                                        }
                                        this.damageApplied = false;
                                        this.actionTaken = false;
                                        actor.acted = 1;
                                        this.actionPending = false;
                                        this.attackPhase = false;
                                        this.hitEffectVisible = false;
                                        this.effectType = -1;
                                        this.effectKind = -1;
                                        this.altEffectVisible = false;
                                        this.busy = false;
                                        this.actionCounter = 0;
                                    }
                                }
                            }
                            // Called on every resolving tick, so the actor stays idle while
                            // effects play.
                            actor.setAnimState(0);
                        } else if (this.queuedCommands[this.activeUnit][0] == 2) {
                            // Use an item on the scripted target
                            actor.setAnimState(0);
                            // The item is checked again at use time with the selection rules; a
                            // failed check ends the turn without effect.
                            if (((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] > 0 && this.roundCount % 4 < this.queuedCommands[this.activeUnit][3]) {
                                // Items 0 to 5 use effect 10 and item 6 effect 11, shown on the
                                // target.
                                if (this.queuedCommands[this.activeUnit][1] < 6) {
                                    this.hitEffect[2] = 10;
                                } else if (this.queuedCommands[this.activeUnit][1] == 6) {
                                    this.hitEffect[2] = 11;
                                }
                                this.hitEffectVisible = true;
                                this.hitEffect[0] = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).posX;
                                this.hitEffect[1] = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).posY;
                                this.hitEffect[3] = this.hitEffect[3] + 1;
                                if (this.hitEffect[3] >= this.hitEffectSprite.actionFrames[this.hitEffect[2]].length) {
                                    // Items 0 to 2 add 250, 500 or 1000 hp; items 3 to 5 add 200,
                                    // 400 or 800 mp.
                                    switch (this.queuedCommands[this.activeUnit][1]) {
                                        case 0: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp + 250;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp + 500;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp + 1000;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp + 200;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp + 400;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) {
                                                ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp + 800;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            // Item 6 works only on a knocked-out target. It
                                            // restores hp to maxHp and mp to
                                            // maxMp and clears the knocked-out state. Items
                                            // 0 to 5 work only on standing targets.
                                            if (!((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut) break;
                                            ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxHp;
                                            ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxMp;
                                            ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).knockedOut = false;
                                            ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).setAnimState(0);
                                        }
                                    }
                                    // maxHp is the ceiling for hp and maxMp the
                                    // ceiling for mp after any item.
                                    if (((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp > ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxHp) {
                                        ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).hp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxHp;
                                    }
                                    if (((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp > ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxMp) {
                                        ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).mp = ((Actor)this.actors.elementAt(this.queuedCommands[this.activeUnit][2])).maxMp;
                                    }
                                    this.hitEffectVisible = false;
                                    for (int idx = 0; idx < 4; ++idx) {
                                        this.hitEffect[idx] = 0;
                                    }
                                    ((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] = ((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] - 1;
                                    // The stock entry just reduced is floored at 0; it reaches
                                    // partyStats only when a victory writes stock back.
                                    if (((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] < 0) {
                                        ((Actor)this.actors.elementAt(1)).itemStock[this.queuedCommands[this.activeUnit][1]] = 0;
                                    }
                                    actor.acted = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.damageApplied = false;
                                }
                            } else {
                                actor.acted = 1;
                                this.actionPending = false;
                                this.actionTaken = false;
                                this.damageApplied = false;
                            }
                        } else if (this.queuedCommands[this.activeUnit][0] == 3) {
                            // A successful escape returns to the map in nextState through the
                            // loading screen.
                            if (this.escaped) {
                                this.nextScene = this.nextState;
                                this.screenState = SCREEN_LOADING;
                                this.musicPlayer.stop();
                            } else {
                                // A failed escape shows marker -2 over the unit for six ticks,
                                // then ends the turn.
                                this.busy = true;
                                this.damage[this.activeUnit] = -2;
                                ++this.actionCounter;
                                if (this.actionCounter > 5) {
                                    actor.acted = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.damageApplied = false;
                                    this.busy = false;
                                    this.damage[this.activeUnit] = 0;
                                    this.actionCounter = 0;
                                }
                            }
                        } else if (this.queuedCommands[this.activeUnit][0] == 4) {
                            // Command 4 ends the turn at once; enemies attacking this member use
                            // half their attack.
                            actor.acted = 1;
                            this.actionPending = false;
                            this.actionTaken = false;
                            this.damageApplied = false;
                        }
                    }
                } else if (actor.type != 0 && !actor.knockedOut) {
                    if (!this.actionPending && actor.acted == 0) {
                        if (!this.actionTaken) {
                            // Enemy types 3 to 5 always use animation 3; type 6 uses 3 on 60 of
                            // 100 rolls and 5 otherwise.
                            if (actor.type == 3 || actor.type == 4 || actor.type == 5) {
                                actor.setAnimState(3);
                            } else if (actor.type == 6) {
                                if (Math.abs(this.random.nextInt() % 100) < 60) {
                                    actor.setAnimState(3);
                                } else {
                                    actor.setAnimState(5);
                                }
                            }
                            this.actionTaken = true;
                        }
                        if (actor.animEnded) {
                            this.actionPending = true;
                        }
                    }
                    if (this.actionPending && actor.acted == 0) {
                        // The enemy hits the standing party member with the largest posX first.
                        int freeIndex = this.firstFreeIndex();
                        if (freeIndex != -1) {
                            if (!this.damageApplied) {
                                if (this.queuedCommands[freeIndex][0] == 4) {
                                    ((Actor)this.actors.elementAt(freeIndex)).setAnimState(4);
                                    if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(freeIndex)).evasion) {
                                        // Command 4 on the target halves the attacker's
                                        // attack. A roll of 0..99 at or below the target's
                                        // evasion sets damage to -1 and no hp is lost.
                                        this.damage[freeIndex] = actor.attack / 2 - ((Actor)this.actors.elementAt(freeIndex)).defense / 10 - this.attackBonus;
                                        if (this.damage[freeIndex] < 0) {
                                            this.damage[freeIndex] = 0;
                                        }
                                        ((Actor)this.actors.elementAt(freeIndex)).hp = ((Actor)this.actors.elementAt(freeIndex)).hp - this.damage[freeIndex];
                                        if (freeIndex == 1) {
                                            // Unit 1 returns partyStats[1][19]*5 percent of the
                                            // damage to the attacker. For example, [19]=4 and 50
                                            // damage give 4*50*5/100 = 10. The multiplication
                                            // comes first so integer division does not drop small
                                            // values to 0.
                                            actor.hp -= this.partyStats[freeIndex][19] * this.damage[freeIndex] * 5 / 100;
                                        }
                                    } else {
                                        this.damage[freeIndex] = -1;
                                    }
                                    this.hitEffect[2] = 9;
                                } else {
                                    ((Actor)this.actors.elementAt(freeIndex)).setAnimState(1);
                                    // A roll of 0..99 at or below the target's evasion dodges.
                                    if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(freeIndex)).evasion) {
                                        this.damage[freeIndex] = actor.attack - ((Actor)this.actors.elementAt(freeIndex)).defense / 10 - this.attackBonus;
                                        if (this.damage[freeIndex] < 0) {
                                            this.damage[freeIndex] = 0;
                                        }
                                        ((Actor)this.actors.elementAt(freeIndex)).hp = ((Actor)this.actors.elementAt(freeIndex)).hp - this.damage[freeIndex];
                                    } else {
                                        this.damage[freeIndex] = -1;
                                    }
                                    this.hitEffect[2] = 8;
                                }
                                this.hitEffect[0] = ((Actor)this.actors.elementAt(freeIndex)).posX;
                                this.hitEffect[1] = ((Actor)this.actors.elementAt(freeIndex)).posY - 20;
                                this.busy = true;
                                this.hitEffectVisible = true;
                                this.damageApplied = true;
                            }
                            this.hitEffect[3] = this.hitEffect[3] + 1;
                            ++this.actionCounter;
                            // This check needs hitEffect[3] above the frame count, one frame more
                            // than the frames-length test used when the party attacks.
                            if (((Actor)this.actors.elementAt(freeIndex)).animEnded && this.hitEffect[3] > this.hitEffectSprite.actionFrames[this.hitEffect[2]].length) {
                                for (int idx = 0; idx < 4; ++idx) {
                                    this.hitEffect[idx] = 0;
                                    this.damage[idx] = 0;
                                }
                                for (int idx = 4; idx < this.actors.size(); ++idx) {
                                    this.damage[idx] = 0;
                                }
                                this.hitEffectVisible = false;
                                if (((Actor)this.actors.elementAt(freeIndex)).hp < 0) {
                                    ((Actor)this.actors.elementAt(freeIndex)).hp = 0;
                                    ((Actor)this.actors.elementAt(freeIndex)).knockedOut = true;
                                }
                                ((Actor)this.actors.elementAt(freeIndex)).setAnimState(0);
                                actor.acted = 1;
                                this.actionPending = false;
                                this.actionTaken = false;
                                this.damageApplied = false;
                                this.busy = false;
                                this.actionCounter = 0;
                            }
                        }
                        actor.setAnimState(0);
                    }
                }
            } else {
                // Every unit has acted: start the next round
                for (int idx = 0; idx < this.actors.size(); ++idx) {
                    ((Actor)this.actors.elementAt(idx)).acted = 0;
                }
                // Checked before roundCount is incremented. With roundCount at 3, (3+1)%4 is 0,
                // so the battle stops after the fourth round and every fourth round after.
                if (this.autoAdvance && (this.roundCount + 1) % 4 == 0) {
                    this.countdownActive = false;
                    this.drawMode = 1;
                }
                ++this.roundCount;
            }
            // Knocked-out enemies hold state 4 until the last frame of frames[4], then switch to
            // animation 2; knocked-out party members switch to animation 2 at once.
            for (int idx = 0; idx < this.actors.size(); ++idx) {
                if (!((Actor)this.actors.elementAt(idx)).knockedOut) continue;
                if (((Actor)this.actors.elementAt(idx)).type != 0) {
                    if (((Actor)this.actors.elementAt(idx)).frameIndex == ((Actor)this.actors.elementAt(idx)).frames[4].length - 1) {
                        ((Actor)this.actors.elementAt(idx)).dirty = true;
                    }
                    if (!((Actor)this.actors.elementAt(idx)).dirty) {
                        ((Actor)this.actors.elementAt(idx)).state = 4;
                    }
                    if (!((Actor)this.actors.elementAt(idx)).dirty) continue;
                    ((Actor)this.actors.elementAt(idx)).setAnimState(2);
                    continue;
                }
                ((Actor)this.actors.elementAt(idx)).setAnimState(2);
            }
            // Victory covers only 4 to 6 actors, which is one to three enemies at indices 3..5.
            // Any other count never sets victory here.
            if (this.actors.size() == 4 && ((Actor)this.actors.elementAt(3)).knockedOut || this.actors.size() == 5 && ((Actor)this.actors.elementAt(3)).knockedOut && ((Actor)this.actors.elementAt(4)).knockedOut || this.actors.size() == 6 && ((Actor)this.actors.elementAt(3)).knockedOut && ((Actor)this.actors.elementAt(4)).knockedOut && ((Actor)this.actors.elementAt(5)).knockedOut) {
                this.victory = true;
                this.victoryPending = true;
                this.countdownActive = false;
                for (int idx = 3; idx < this.actors.size(); ++idx) {
                    ((Actor)this.actors.elementAt(idx)).setAnimState(2);
                }
            }
            // All three party members down means defeat, acted on 30 ticks later.
            if (((Actor)this.actors.elementAt(0)).knockedOut && ((Actor)this.actors.elementAt(1)).knockedOut && ((Actor)this.actors.elementAt(2)).knockedOut) {
                this.attackBonus = 0;
                this.frameCounter = 0;
                this.dead = true;
                this.countdownActive = false;
            }
        }
        if (this.victoryPending) {
            this.attackBonus = 0;
            // Actor 3 is used as the accumulator: exp, gold and the seven itemStock of
            // every other enemy are added into it. This mutates actor 3, so this block must run
            // only once; victoryPending is cleared at its end.
            for (int idx = 4; idx < this.actors.size(); ++idx) {
                ((Actor)this.actors.elementAt(3)).exp = ((Actor)this.actors.elementAt(3)).exp + ((Actor)this.actors.elementAt(idx)).exp;
                ((Actor)this.actors.elementAt(3)).gold = ((Actor)this.actors.elementAt(3)).gold + ((Actor)this.actors.elementAt(idx)).gold;
                for (int idx2 = 0; idx2 < 7; ++idx2) {
                    ((Actor)this.actors.elementAt(3)).itemStock[idx2] = ((Actor)this.actors.elementAt(3)).itemStock[idx2] + ((Actor)this.actors.elementAt(idx)).itemStock[idx2];
                }
            }
            int[] nArray = this.partyStats[1];
            // Adds actor 3's summed gold into partyStats[1][31].
            nArray[31] = nArray[31] + ((Actor)this.actors.elementAt(3)).gold;
            for (int idx = 0; idx < 7; ++idx) {
                // Item stock is kept on actor 1 for the whole party. It is written back to
                // partyStats[1][24..30] together with whatever actor 3 accumulated.
                this.partyStats[1][24 + idx] = ((Actor)this.actors.elementAt(1)).itemStock[idx] + ((Actor)this.actors.elementAt(3)).itemStock[idx];
            }
            for (int idx = 0; idx < 3; ++idx) {
                // Saves remaining hp and mp, and adds the rounds fought to [22].
                this.partyStats[idx][0] = ((Actor)this.actors.elementAt(idx)).hp;
                this.partyStats[idx][1] = ((Actor)this.actors.elementAt(idx)).mp;
                int[] nArray2 = this.partyStats[idx];
                // Each party member gets the enemies' summed exp divided by the enemy count.
                // For example, 90 over 3 enemies gives +30 each. The divisor is at least 1 here
                // because victory needs at least 4 actors.
                nArray2[2] = nArray2[2] + ((Actor)this.actors.elementAt(3)).exp / (this.actors.size() - 3);
                int[] nArray3 = this.partyStats[idx];
                nArray3[22] = nArray3[22] + this.roundCount + 1;
                // Party members still knocked out at victory are revived with hp and mp
                // set to 1 in partyStats.
                if (((Actor)this.actors.elementAt(idx)).knockedOut) {
                    ((Actor)this.actors.elementAt(idx)).knockedOut = false;
                    int[] nArray4 = this.partyStats[idx];
                    this.partyStats[idx][1] = 1;
                    nArray4[0] = 1;
                }
                // Level-up check: partyStats[idx][2] is compared with threshold [34], which must be
                // non-zero because it is used as a divisor. Several levels can be gained at once
                // through the quotient, but the stat growth in [4], [5] and [6] is added only once
                // per check.
                if (this.partyStats[idx][2] >= this.partyStats[idx][34]) {
                    this.levelUpFlags[idx] = true;
                    int[] nArray6 = this.partyStats[idx];
                    nArray6[3] = nArray6[3] + this.partyStats[idx][2] / this.partyStats[idx][34];
                    // These values are computed before partyStats[idx][2] is reduced by the modulo
                    // and before partyStats[idx][34] grows, so they use the full gain ratio and the
                    // new level. For example, [2]=150, [34]=100 and [3]=1 give [3]=2,
                    // [32]=base*150/100+120, then [2]=50 and [34]=220.
                    this.partyStats[idx][32] = LevelConfigTable.startingStats[idx][0] * this.partyStats[idx][2] / this.partyStats[idx][34] + 30 * this.partyStats[idx][3] * this.partyStats[idx][3];
                    this.partyStats[idx][0] = this.partyStats[idx][32];
                    this.partyStats[idx][33] = LevelConfigTable.startingStats[idx][1] * this.partyStats[idx][2] / this.partyStats[idx][34] + 5 * this.partyStats[idx][3] * this.partyStats[idx][3];
                    this.partyStats[idx][1] = this.partyStats[idx][33];
                    this.partyStats[idx][2] = this.partyStats[idx][2] % this.partyStats[idx][34];
                    int[] nArray7 = this.partyStats[idx];
                    nArray7[34] = nArray7[34] + 30 * this.partyStats[idx][3] * this.partyStats[idx][3];
                    if (idx == 0) {
                        int[] nArray8 = this.partyStats[idx];
                        nArray8[4] = nArray8[4] + 8;
                        int[] nArray9 = this.partyStats[idx];
                        nArray9[5] = nArray9[5] + 4;
                        int[] nArray10 = this.partyStats[idx];
                        nArray10[6] = nArray10[6] + 1;
                    } else if (idx == 1) {
                        int[] nArray11 = this.partyStats[idx];
                        nArray11[4] = nArray11[4] + 2;
                        int[] nArray12 = this.partyStats[idx];
                        nArray12[5] = nArray12[5] + 3;
                        int[] nArray13 = this.partyStats[idx];
                        nArray13[6] = nArray13[6] + 8;
                    } else if (idx == 2) {
                        int[] nArray14 = this.partyStats[idx];
                        nArray14[4] = nArray14[4] + 4;
                        int[] nArray15 = this.partyStats[idx];
                        nArray15[5] = nArray15[5] + 8;
                        int[] nArray16 = this.partyStats[idx];
                        nArray16[6] = nArray16[6] + 3;
                    }
                }
                // Rank-up while rank is below 30: rank rises by the quotient, proficiency keeps
                // the remainder, and one skill point is added. For example 25 against a threshold
                // of 10 gives rank +2 with 5 left.
                if (this.partyStats[idx][22] >= this.partyStats[idx][35] && this.partyStats[idx][21] < 30) {
                    int[] nArray17 = this.partyStats[idx];
                    nArray17[21] = nArray17[21] + this.partyStats[idx][22] / this.partyStats[idx][35];
                    this.partyStats[idx][22] = this.partyStats[idx][22] % this.partyStats[idx][35];
                    int[] nArray18 = this.partyStats[idx];
                    ++nArray18[20];
                }
            }
            // loadScene skips flagged nodes, so the node with this index is left out on return.
            this.flags[this.bossIndex] = true;
            // Wins returning to state 5 or 12 set further flags when flag 4, 6 or 7 is set.
            if (this.nextState == SCREEN_MAP1) {
                if (this.flags[4]) {
                    boolean[] blArray = this.flags;
                    this.flags[6] = true;
                    blArray[5] = true;
                }
            } else if (this.nextState == SCREEN_MAP8) {
                if (this.flags[6]) {
                    boolean[] blArray = this.flags;
                    this.flags[4] = true;
                    blArray[3] = true;
                }
                if (this.flags[7]) {
                    boolean[] blArray = this.flags;
                    this.flags[8] = true;
                    blArray[5] = true;
                }
            }
            this.frameCounter = 0;
            this.victoryPending = false;
        }
        if (this.dialogBoxOpen && this.scriptCodes[this.scriptIndex] == 100) {
            --this.dialogFrame;
        }
        // frameCounter was set to 0 at the result, so this runs about 30 ticks after it.
        if (this.frameCounter == 30) {
            // On victory the party's posX values are copied into lanes, and nextScene takes
            // nextState.
            if (this.victory) {
                // Winning the first battle (bossIndex 1) in state 5 moves that map to phase 1.
                if (this.bossIndex == 1 && this.nextState == SCREEN_MAP1) {
                    this.phase = 1;
                }
                this.nextScene = this.nextState;
                this.screenState = SCREEN_LOADING;
                this.musicPlayer.stop();
                for (int idx = 0; idx < 3; ++idx) {
                    this.lanes[idx] = ((Actor)this.actors.elementAt(idx)).posX;
                }
            }
            // Runs after the victory branch, so if both are set, nextScene 1 and the cleared
            // stage and level are what remain.
            if (this.dead) {
                this.nextScene = SCREEN_MENU;
                this.screenState = SCREEN_LOADING;
                this.stage = 0;
                this.level = 0;
                this.musicPlayer.stop();
            }
        }
    }

	/**
	 * Game loop: refresh the clock, update the current state unless paused, sleep to fill 80 ms,
	 * then repaint and wait for paint, so each tick is drawn once.
	 */
	public void run() {
		while (true) {

			final long startMillis = System.currentTimeMillis();

			clockStr = formatClock();

			if (!paused) {

				frameCounter++;
				if (frameCounter > 1000) frameCounter = 0;

				switch (screenState) {
				case 0:
					// State 0 leaves for the menu after 40 ticks with sound turned on.
					if (frameCounter == 40) {
						logoImages = null;
						frameCounter = 0;
						screenState = SCREEN_MENU;
						soundEnabled = true;
						musicPlayer.play();
					}
					break;
				case SCREEN_MENU:
					loadSave();
					break;
				case SCREEN_LOADING:
					loadingProgress += 4;
					// The first loading tick picks one of nine tips and loads the bar and a
					// background, a different one for battles.
					if (loadingProgress == 4) {
						loadingTip = new TextLayout(font);
						random = new Random();
						tipIndex = Math.abs(random.nextInt() % 9);
						loadingTip.setText(Constants.loadingTips[tipIndex], 200, 0);
						loadingTip.textColor = 0xffffff;
						loadingTip.dimColor = 0xffffff;

						progressBarFill = ImageLoader.load("/png/load0.png");
						progressBarFrame = ImageLoader.load("/png/load1.png");
						if (nextScene == SCREEN_BATTLE) {
							backImage = ImageLoader.load("/png/loadBack1.png");
						} else {
							backImage = ImageLoader.load("/png/loadBack0.png");
						}
					}
					// 61 ticks take progress to 244, about 4.9 s at 80 ms per tick; loadScene sets
					// it back to 0.
					if (loadingProgress > 240) {
						loadScene(nextScene);
					}
					break;
				case SCREEN_STORY:
					updateIntro();
					break;
				case SCREEN_BATTLE:
					updateBattle();
					break;
				case SCREEN_MAP1:
				case SCREEN_MAP2:
				case SCREEN_MAP3:
				case SCREEN_MAP4:
				case SCREEN_MAP5:
				case SCREEN_MAP6:
				case SCREEN_MAP7:
				case SCREEN_MAP8:
				case SCREEN_MAP9:
				case SCREEN_MAP10:
				case SCREEN_MAP11:
				case SCREEN_MAP12:
					updateMap();
					break;
				}
			}

			long time = System.currentTimeMillis() - startMillis;

			// keep a steady frame time of 80 ms
			try {
				// A tick that took 80 ms or more goes straight on without sleeping.
				if (time < 80) {
					Thread.sleep(80 - time);
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			super.repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			super.serviceRepaints();
		}
	}

	/**
	 * Main menu keys: left and right move over seven items with wrap-around, fire runs the item,
	 * and the soft keys close overlays or answer the exit question.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM4:
			case KEY_LEFT:
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 6;
				}
				break;
			case Canvas.KEY_NUM6:
			case KEY_RIGHT:
				menuCursor++;
				if (menuCursor > 6) {
					menuCursor = 0;
				}
				break;
			case Canvas.KEY_NUM5:
			case KEY_FIRE:

				switch (menuCursor) {
				// New game goes through the loading screen to the story intro, scene 3.
				case 0:

					nextScene = SCREEN_STORY;
					screenState = SCREEN_LOADING;
					musicPlayer.stop();
					break;

				case 1:
					// loadSave acts on this flag on the next menu tick.
					loadPending = true;
					break;
				case 2:
					// Opens a page through the platform, then exits whether or not the request
					// succeeded.
					try {
						((MIDlet) midlet)
								.platformRequest("http://games.example/gamecms/go/jpgd");

					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					midlet.exitApp();
					break;

				case 3:
					if (!soundEnabled) {
						soundEnabled = true;
						musicPlayer.play();
					} else if (soundEnabled) {
						soundEnabled = false;
						musicPlayer.pause();
					}
					break;


				case 4: {

					helpVisible = true;

				}
					break;
				case 5:
					creditsRequested = true;
					frameCounter = 0;
					creditsScroll = 0;
					break;
				case 6:
					exitConfirm = true;

					break;
				}
				break;
			// The right soft key closes help or credits, or confirms exit by showing the
			// more-games screen.
			case KEY_SOFT_RIGHT:
				if (helpVisible) {
					helpVisible = false;
				}

				if (creditsRequested) {

					creditsRequested = false;
					frameCounter = 0;
					creditsScroll = 0;

				}
				if (exitConfirm) {

					moreGameImage = ImageLoader.load("/png/moreGame.png");

					exitConfirm = false;
					screenState = SCREEN_MORE_GAMES;

				}

				break;
			// The left soft key answers no to the exit question.
			case KEY_SOFT_LEFT:
				if (exitConfirm) {

					exitConfirm = false;

				}

				break;

		}
	}

	private void handleStoryKey(int keyCode) {
		switch (keyCode) {
		case KEY_FIRE:
		case Canvas.KEY_NUM5:
			// Outside dialogs, the dialog index advances only up to steps 9 and 16 and stops
			// there.
			if (dialogBoxOpen && !eventPending
					&& dialogIndex != 9
					&& dialogIndex != 16) {
				dialogIndex++;
			}
			break;
		case KEY_SOFT_RIGHT:
			// skip ahead to the second intro phase
			if (frameCounter < 90) {
				frameCounter = 90;
				introPhase = 2;
			}

			break;

		default:
			break;
		}
	}

	private void handleMapKey(int keyCode) {
		switch (keyCode) {

		case KEY_SOFT_LEFT:
			// The party menu and the system menu each block the other from being opened.
			if (!pauseVisible) {
				panelVisible = true;
				overviewMode = true;
				fading = true;
			}
			break;
		case KEY_SOFT_RIGHT:
			if (!panelVisible) {
				pauseVisible = true;
			}
			break;
		case Canvas.KEY_NUM5:
		case KEY_FIRE:
			if (bossIndex == 25) {
				// The confirm is one-shot, because gateTalkDone is cleared when it is used.
				if (gateTalkDone) {
					gateTalkDone = false;
					phase = 14;
					talking = true;
					talkLoadPending = true;
					showItemPanel = true;
				}
			}
			break;
		// Direction keys set walking states 4 to 7; releasing them sets the matching standing
		// states.
		case Canvas.KEY_NUM6:
		case KEY_RIGHT:

			player.setAnimState(7);

			break;
		case Canvas.KEY_NUM4:
		case KEY_LEFT:

			player.setAnimState(6);

			break;

		case Canvas.KEY_NUM8:
		case KEY_DOWN:

			player.setAnimState(5);
			break;
		case Canvas.KEY_NUM2:
		case KEY_UP:

			player.setAnimState(4);

			break;

		}

	}

	/**
	 * Sets the standing state of the released direction: up 0, down 1, left 2, right 3.
	 */
	private void handleMapKeyRelease(int keyCode) {

		switch (keyCode) {

		case Canvas.KEY_NUM6:
		case KEY_RIGHT:

			player.setAnimState(3);

			break;
		case Canvas.KEY_NUM4:
		case KEY_LEFT:

			player.setAnimState(2);

			break;

		case Canvas.KEY_NUM8:
		case KEY_DOWN:

			player.setAnimState(1);
			break;
		case Canvas.KEY_NUM2:
		case KEY_UP:

			player.setAnimState(0);

			break;

		}
	}

	/**
	 * Pause menu keys: up and down move over five items, fire opens one, and the soft keys answer
	 * the save and return questions or close help.
	 */
	private void handleSystemMenuKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case KEY_UP:
			// While the help overlay is shown the cursor stays put, but the wrap checks still run.
			if (!helpVisible) {
				menuCursor--;
			}
			if (menuCursor < 0) {
				menuCursor = 4;
			}
			break;
		case Canvas.KEY_NUM8:
		case KEY_DOWN:
			if (!helpVisible) {
				menuCursor++;
			}
			if (menuCursor > 4) {
				menuCursor = 0;
			}
			break;
		case Canvas.KEY_NUM5:
		case KEY_FIRE:

			// Items: 0 resume, 1 save, 2 help, 3 sound, 4 return to the main menu. Save and return
			// pause the music while their question is up.
			if (menuCursor == 0) {

				pauseVisible = false;
				menuCursor = 0;
				break;
			}
			if (menuCursor == 1) {
				confirmSave = true;
				if (soundEnabled) {
					musicPlayer.pause();
				}
				break;
			}
			if (menuCursor == 2) {
				helpVisible = true;
				break;
			}
			if (menuCursor == 3) {
				if (soundEnabled) {
					musicPlayer.pause();
					soundEnabled = false;
				} else if (!soundEnabled) {
					soundEnabled = true;
					musicPlayer.play();
				}
				break;
			}
			if (menuCursor == 4) {
				confirmReturnMenu = true;
				if (soundEnabled) {
					musicPlayer.pause();
				}
			}

			break;

		case KEY_SOFT_RIGHT:
			if (helpVisible && menuCursor == 2) {
				helpVisible = false;
			}
			// Confirming item 4 restarts at nextScene 1 from stage and level 0, through the
			// loading state.
			if (confirmReturnMenu && menuCursor == 4) {

				nextScene = SCREEN_MENU;
				screenState = SCREEN_LOADING;
				stage = 0;
				level = 0;
				confirmReturnMenu = false;
				musicPlayer.stop();
			}

			if (confirmSave && menuCursor == 1) {
				// The first confirm saves and marks the save done, and the second confirm closes
				// it. A store that is not empty is deleted before the save.
				if (saveDone) {
					confirmSave = false;
					if (soundEnabled) {
						musicPlayer.play();
					}
					saveDone = false;
				} else {
					if (!recordStorage.isEmpty()) {
						recordStorage.delete();
					}
					// Stores the player's screen position and camera offsets, which loadSave
					// restores as spawnX, spawnY, viewX and viewY.
					recordStorage.save(partyStats, flags, questStages, level, stage,
							nextScene, player.posX, player.posY, camera
									.getOffsetX(), camera.getOffsetY(),
							player.state, questIndex,
							gateTalkDone, permitGranted, phase);
					saveDone = true;
				}
			}

			break;
		case KEY_SOFT_LEFT:
			if (confirmReturnMenu && menuCursor == 4) {
				confirmReturnMenu = false;

				if (soundEnabled) {
					musicPlayer.play();
				}

			}

			if (confirmSave && menuCursor == 1) {
				confirmSave = false;
				if (soundEnabled) {
					musicPlayer.play();
				}
			}

			break;
		}
	}

	/**
	 * Party panel keys: the right soft key returns from member view to the overview or closes it,
	 * arrows change tab, member or slot, and fire uses an item or spends a skill point.
	 */
	private void handlePartyMenuKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			if (overviewMode) {
				panelVisible = false;
				overviewMode = false;
				panelPage = 0;
				panelIndex = 0;
			} else {
				overviewMode = true;
				panelPage = 0;
			}

			break;
		case Canvas.KEY_NUM4:
		case KEY_LEFT:
			// The tab index has two values (0..1) in overview mode and three (0..2) otherwise.
			// Switching tabs resets the slot cursor.
			if (overviewMode) {
				panelPage--;
				if (panelPage < 0) {
					panelPage = 1;
				}
			} else {

				panelPage--;
				if (panelPage < 0) {
					panelPage = 2;
				}
				panelRow = 0;
				cursorCol = 0;

			}
			break;
		case Canvas.KEY_NUM6:
		case KEY_RIGHT:
			if (overviewMode) {
				panelPage++;
				if (panelPage > 1) {
					panelPage = 0;
				}
			} else {

				panelPage++;
				if (panelPage > 2) {
					panelPage = 0;
				}
				panelRow = 0;
				cursorCol = 0;

			}
			break;
		case Canvas.KEY_NUM8:
		case KEY_DOWN:
			if (overviewMode) {
				panelIndex++;
				if (panelIndex > 2) {
					panelIndex = 0;
				}
			} else {
				// In tab 1, panelRow (0..2) carries into cursorCol (0..1) when it wraps, giving
				// six slots. Tab 2 has a single run of six (0..5).
				if (panelPage == 1) {
					panelRow++;
					if (panelRow > 2) {
						panelRow = 0;
						cursorCol++;
					}
					if (cursorCol > 1) {
						cursorCol = 0;
					}
				}
				if (panelPage == 2) {
					panelRow++;
					if (panelRow > 5) {
						panelRow = 0;
					}
				}
			}
			break;
		case Canvas.KEY_NUM2:
		case KEY_UP:
			if (overviewMode) {
				panelIndex--;
				if (panelIndex < 0) {
					panelIndex = 2;
				}
			} else {
				if (panelPage == 1) {
					panelRow--;
					if (panelRow < 0) {
						panelRow = 2;
						cursorCol--;
					}
					if (cursorCol < 0) {
						cursorCol = 1;
					}
				}
				if (panelPage == 2) {
					panelRow--;
					if (panelRow < 0) {
						panelRow = 5;
					}
				}
			}
			break;
		case Canvas.KEY_NUM5:
		case KEY_FIRE:
			// Leaving overview mode from tab 0 lets the block below run in the same press. With the
			// tab at 0 it does nothing.
			if (overviewMode && panelPage == 0) {
				overviewMode = false;
				panelPage = 0;
			}
			// Item tab: cursorCol is both the item column and the stat column, 0 hp and 1 mp. Hp
			// item row r adds 250 * (r + 1), 750 for row 2, only while hp is below maxHp; the
			// result is then clamped to column 32 or 33.
			if (!overviewMode) {
				if (panelPage == 1) {
					if (cursorCol == 0) {
						if (partyStats[1][24 + panelRow] > 0 
								&& partyStats[panelIndex][cursorCol] < partyStats[panelIndex][32]) {
							partyStats[panelIndex][cursorCol] += 250 * (panelRow + 1);
							partyStats[1][24 + panelRow]--;
						}
						if (partyStats[1][24 + panelRow] < 0) {
							partyStats[1][24 + panelRow] = 0;
						}

					}
					if (cursorCol == 1) {
						if (partyStats[1][27 + panelRow] > 0 
								&& partyStats[panelIndex][cursorCol] < partyStats[panelIndex][33]) {
							partyStats[panelIndex][cursorCol] += 200 * (panelRow + 1);
							partyStats[1][27 + panelRow]--;
						}
						if (partyStats[1][27 + panelRow] < 0) {
							partyStats[1][27 + panelRow] = 0;
						}
					}
					// clamp to the maximum stored at 32 + cursorCol
					if (partyStats[panelIndex][cursorCol] > partyStats[panelIndex][32 + cursorCol]) {
						partyStats[panelIndex][cursorCol] = partyStats[panelIndex][32 + cursorCol];
					}
				}
				else if (panelPage == 2) {
					// Skill tab: one point raises the highlighted skill up to level 10; a skill
					// already at 10 costs no point.
					if (partyStats[panelIndex][20] > 0) {
						if (partyStats[panelIndex][14 + panelRow] != 10) {
							partyStats[panelIndex][20]--;
						}
						if (partyStats[panelIndex][20] < 0) {
							partyStats[panelIndex][20] = 0;
						}
						partyStats[panelIndex][14 + panelRow]++;
						if (partyStats[panelIndex][14 + panelRow] > 10) {
							partyStats[panelIndex][14 + panelRow] = 10;
						}
					}
				}
			}

			break;
		}
	}

	/**
	 * Talk keys: fire advances lines and runs tutorial steps, up and down change the choice or
	 * shop row, left and right move the shop cursor, and the soft keys buy or leave the shop.
	 */
	private void handleScriptKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			// Like KEY_NUM5, leaving waits until the talk box has opened.
			if (showItemPanel && dialogBoxOpen) {

			    showItemPanel = false;
			    dialogIndex = 2;
			    scriptIndex = 1;
				cursorCol = 0;
				cursorCol = 0;
				panelFeedback = 0;
			}
			break;
		case KEY_SOFT_LEFT: 
			// Columns 0 to 2 cost 50, 100 and 150 gold and add one hp item (row 0) or mp item (row
			// 1) of that column; column 3 buys item 6 for 200. For example, 120 gold buys column 1
			// and leaves 20.
			if(showItemPanel){
				if (cursorCol < 3) {

					if (partyStats[1][31] >= 50 * (cursorCol + 1)) {

						if (panelRow == 0) {
							partyStats[1][24 + cursorCol]++;
						}

						else if (panelRow == 1) {
							partyStats[1][27 + cursorCol]++;
						}

						partyStats[1][31] -= 50 * (cursorCol + 1);
						panelFeedback = 1;
					} else {

						panelFeedback = 2;

					}

				}

				if (cursorCol == 3) {

					if (partyStats[1][31] >= 200) {

						partyStats[1][31] -= 200;
						partyStats[1][30]++;
						panelFeedback = 1;
					} else {

						panelFeedback = 2;

					}

				}

			}
			// This reset happens on every press of this key, even when the shop panel is
			// closed.
			frameCounter = 0;
			break;
		case Canvas.KEY_NUM8:
		case KEY_DOWN:
			if (showItemPanel && cursorCol != 3) {
				panelRow++;
				if (panelRow > 1) {
					panelRow = 0;
				}
			}
			if (choosing) {
				choice++;
				if (choice > 2) {
					choice = 0;
				}

			}

			break;

		case Canvas.KEY_NUM2:
		case KEY_UP:
			if (showItemPanel && cursorCol != 3) {
				panelRow--;
				if (panelRow < 0) {
					panelRow = 1;
				}
			}
			if (choosing) {
				choice--;
				if (choice < 0) {
					choice = 2;
				}

			}
			break;
		// The cursor runs over four slots in row 0 and three in row 1, wrapping into the other
		// row.
		case Canvas.KEY_NUM6:
		case KEY_RIGHT: 

				cursorCol++;
				if (panelRow == 0 && cursorCol > 3) {
						panelRow = 1;
						cursorCol = 0;
				}
				if (panelRow == 1 && cursorCol > 2) {
					panelRow = 0;
					cursorCol = 0;
				}

			break;
		case Canvas.KEY_NUM4:
		case KEY_LEFT: 
			if(showItemPanel){
				cursorCol --;
				if(cursorCol<0 && panelRow == 0 ) {panelRow = 1;
					cursorCol = 2;
				}
				if(cursorCol<0 && panelRow == 1 ) {
					panelRow = 0;
					cursorCol = 3;
				}
			}

			break;
		case Canvas.KEY_NUM5:
		case KEY_FIRE:
			// Fire works only on line and choice codes with the box open; emotes and code 100
			// ignore it.
			if (dialogBoxOpen
					&& ((scriptCodes[scriptIndex] < 10) 
							|| (scriptCodes[scriptIndex] >= 80 
								&& scriptCodes[scriptIndex] < 100))) {

			if (scriptCodes[scriptIndex] != 100 && !showItemPanel) {
				dialogIndex++;
				scriptIndex++;
			}
			

				// These checks use the dialog index after the increment above. When the shop
				// panel blocks the advance, the current step's action runs again on each press.
				if (battleTutorial) {
					
					if (dialogIndex == 12) {
						drawMode = 1;
					}
					else if (dialogIndex == 16) {
						cursor = 1;
					}
					else if (dialogIndex == 18) {
						awaitingSwap = true;
						animTarget = 5;
					}
					else if (dialogIndex == 21) {
						cursor = 2;
						awaitingSwap = false;
					}
					else if (dialogIndex == 23) {
						itemMenuOpen = true;
						animTarget = 6;
						
					}
					else if (dialogIndex == 25) {
						animTarget = 7;
					}
					else if (dialogIndex == 15) {
						animTarget = 8;
					}
					else if (dialogIndex == 30) {
						itemMenuOpen = false;
						animTarget = 0;
						cursor = 3;
					}
					else if (dialogIndex == 32) {
						cursor = 4;
					}
					
					
				}

				// Guided steps drive the same panelVisible, overviewMode and tab index that the sub
				// menu keys change.
				if (guideActive) {
					if (dialogIndex == 7) {
						panelVisible = true;
						overviewMode = true;

					} else if (dialogIndex == 9) {

						overviewMode = false;
						panelPage = 0;
					} else if (dialogIndex == 14) {
						panelPage = 1;
					} else if (dialogIndex == 16) {
						panelPage = 2;
					} else if (dialogIndex == 26) {
						overviewMode = true;
						panelPage = 0;
					} else if (dialogIndex == 27) {
						panelPage = 1;
					} else if (dialogIndex == 28) {
						panelVisible = false;
						overviewMode = false;
						panelPage = 0;

					}
				}

			}
			break;

		}
	
	}


	/**
	 * Called when the canvas is hidden: music stops and paused stays set until fire is pressed.
	 */
	protected void hideNotify() {
		super.hideNotify();
		musicPlayer.stop();
		paused = true;
	}

	protected void keyPressed(int keyCode) {
		if (paused) {
			// fire key resumes and restarts the music of the current screen
			if (keyCode == KEY_FIRE) {
				paused = false;
				// Each state group reloads its own track, since hideNotify stopped the player.
				if (screenState == SCREEN_LOGO || screenState == SCREEN_MUSIC) {
					musicPlayer.load("/music/tiger.mid", 1);
				} else if (screenState == SCREEN_MENU || screenState == SCREEN_MORE_GAMES) {
					musicPlayer.load("/music/MainMenu.mid", -1);
				} else if (screenState == SCREEN_MAP1
						|| screenState == SCREEN_MAP3
						|| screenState == SCREEN_MAP5
						|| screenState == SCREEN_MAP10
						|| screenState == SCREEN_MAP2
						|| screenState == SCREEN_MAP4
						|| screenState == SCREEN_MAP6
						|| screenState == SCREEN_MAP12
						|| screenState == SCREEN_MAP7
						|| screenState == SCREEN_MAP8
						|| screenState == SCREEN_MAP9
						|| screenState == SCREEN_MAP11
						|| screenState == SCREEN_STORY) {
					musicPlayer.load("/music/ManYou.mid", -1);
				} else if (screenState == SCREEN_BATTLE) {
					musicPlayer.load("/music/Fight.mid", -1);
				}
				// load only prepares the track; it starts here only when music is on.
				if (soundEnabled && screenState != SCREEN_LOADING) {
					musicPlayer.play();
				}
				return;
			}
		} else {
			// Outside the pause, keys go to the handler of the current state.
			switch (screenState) {
				case SCREEN_MENU:
					handleMenuKey(keyCode);
					break;
				case SCREEN_STORY:
					handleStoryKey(keyCode);
					break;
				case SCREEN_BATTLE:
					if (battleTutorial) {
						handleScriptKey(keyCode);
					} else {
						handleBattleKey(keyCode);
					}
					break;
				case SCREEN_MAP1:
				case SCREEN_MAP2:
				case SCREEN_MAP3:
				case SCREEN_MAP4:
				case SCREEN_MAP5:
				case SCREEN_MAP6:
				case SCREEN_MAP7:
				case SCREEN_MAP8:
				case SCREEN_MAP9:
				case SCREEN_MAP10:
				case SCREEN_MAP11:
				case SCREEN_MAP12:
					// When both panelVisible and pauseVisible are set, presses are dropped; once
					// talking is set, only script keys are handled.
					if (!talking && !eventPending && !guideActive && !autoScroll
							&& !transitionActive) {
						if (!panelVisible && !pauseVisible) {
							handleMapKey(keyCode);
						} else if (panelVisible && !pauseVisible) {
							handlePartyMenuKey(keyCode);
						} else if (!panelVisible && pauseVisible) {
							handleSystemMenuKey(keyCode);
						}
					} else if (talking && !eventPending && !autoScroll && !transitionActive && !flashKeep) {
						handleScriptKey(keyCode);
					}
					break;
	
				case SCREEN_MUSIC:
					// left soft key: music on, right soft key: music off
					if (keyCode == KEY_SOFT_LEFT) {
						if (!soundEnabled) {
							musicPlayer.play();
							soundEnabled = true;
						}
						musicImage = null;
						splashImage = null;
						frameCounter = 0;
						screenState = SCREEN_LOGO;

					} else if (keyCode == KEY_SOFT_RIGHT) {
						if (soundEnabled) {
							musicPlayer.pause();
							soundEnabled = false;
						}
						musicImage = null;
						splashImage = null;
						frameCounter = 0;
						screenState = SCREEN_LOGO;
					}
					break;
				case SCREEN_MORE_GAMES:
					// Left soft key opens a page through the platform then exits; right soft key
					// just exits.
					if (keyCode == KEY_SOFT_LEFT) {
						try{
							((MIDlet) midlet)
							.platformRequest("http://portal.example/cms/go/game");
						} catch (ConnectionNotFoundException e){
							e.printStackTrace();
						}
						midlet.exitApp();
					} else if (keyCode == KEY_SOFT_RIGHT) {
						midlet.exitApp();
					}
					break;
	
			}
		}
	}

	/**
	 * Only map states react to releases, and only when no talk, panel, event, pan or transition is
	 * active.
	 */
	protected void keyReleased(int keyCode) {
		if (!paused) {
			switch (screenState) {
				case SCREEN_MAP1:
				case SCREEN_MAP2:
				case SCREEN_MAP3:
				case SCREEN_MAP4:
				case SCREEN_MAP5:
				case SCREEN_MAP6:
				case SCREEN_MAP7:
				case SCREEN_MAP8:
				case SCREEN_MAP9:
				case SCREEN_MAP10:
				case SCREEN_MAP11:
				case SCREEN_MAP12:
					if (!talking && !panelVisible && !pauseVisible && !eventPending && !autoScroll && !transitionActive) {
						handleMapKeyRelease(keyCode);
					}
					break;
			}
		}
	}

	/**
	 * Battle keys: pick a formation, then choose each member's command and submenu picks; fire
	 * during the countdown sets autoAdvance.
	 */
	private void handleBattleKey(int keyCode) {

		switch (keyCode) {

		case KEY_SOFT_RIGHT:
			// step back through the bonus setup
			if (drawMode == 1 && itemMenuOpen == true) {
				if (animTarget == 6) {
					itemMenuOpen = false;
					animTarget = 0;
				} else if (animTarget == 7) {
					animTarget = 6;
				} else if (animTarget == 8) {
					animTarget = 7;
				}
				animIndex = 0;
			}
			break;
		case KEY_FIRE:
		case Canvas.KEY_NUM5:
			// During the countdown, fire sets autoAdvance and restarts hudFrame.
			if (countdownActive) {
				autoAdvance = true;
				hudFrame = 0;
			}
			// Command menu: fire confirms the current submenu pick or opens the submenu of the
			// highlighted command.
			if (drawMode == 1) {
				if (itemMenuOpen == true) {
						
					if (animTarget == 8) {
						// Column 0 of each queuedCommands row holds the chosen command and columns 1 to
						// 3 hold the picks made at animTarget 6, 7 and 8, so rows need four
						// columns; the pick at 8 is stored one-based.
						queuedCommands[choosingMember][animTarget - 5] = animIndex + 1;
					} else {
						queuedCommands[choosingMember][animTarget - 5] = animIndex;
					}
					
					if (animTarget == 6) {
						// Only a pick whose itemStock entry on actor 1 is positive moves on, so
						// at animTarget 8 that entry is at least 1 and the backward wrap there
						// never yields -1.
						if (((Actor)actors.elementAt(1)).itemStock[animIndex] > 0) {
							animTarget++;
							animIndex = 0;
						}
					} else {
						animTarget++;
						animIndex = 0;
					}
					// Passing the count pick finishes the item command: command 2 is queued and
					// the next member chooses.
					if (animTarget == 9) {
						queuedCommands[choosingMember][0] = cursor;
						choosingMember++;
						itemMenuOpen = false;
						animTarget = 0;
						animIndex = 0;
					}
				} else if (awaitingSwap == true) {
					// The swap below exchanges posX of the choosing member and the member at the
					// picked slot by add and subtract: 85 and 55 become 140 and 85, then 55 and
					// 85.
					awaitingSwap = false;
					// swap the horizontal positions of two actors
					if ((choosingMember == 0 && findExtremeIndex(animIndex) == 1)
							|| (choosingMember == 1 && findExtremeIndex(animIndex) == 0)) {
	
						((Actor) actors.elementAt(0)).posX = ((Actor) actors
								.elementAt(0)).posX
								+ ((Actor) actors.elementAt(1)).posX;
						((Actor) actors.elementAt(1)).posX = ((Actor) actors
								.elementAt(0)).posX
								- ((Actor) actors.elementAt(1)).posX;
						((Actor) actors.elementAt(0)).posX = ((Actor) actors
								.elementAt(0)).posX
								- ((Actor) actors.elementAt(1)).posX;
	
					} else if ((choosingMember == 0 && findExtremeIndex(animIndex) == 2)
							|| (choosingMember == 2 && findExtremeIndex(animIndex) == 0)) {
	
						((Actor) actors.elementAt(0)).posX = ((Actor) actors
								.elementAt(0)).posX
								+ ((Actor) actors.elementAt(2)).posX;
						((Actor) actors.elementAt(2)).posX = ((Actor) actors
								.elementAt(0)).posX
								- ((Actor) actors.elementAt(2)).posX;
						((Actor) actors.elementAt(0)).posX = ((Actor) actors
								.elementAt(0)).posX
								- ((Actor) actors.elementAt(2)).posX;
	
					} else if ((choosingMember == 1 && findExtremeIndex(animIndex) == 2)
							|| (choosingMember == 2 && findExtremeIndex(animIndex) == 1)) {
	
						((Actor) actors.elementAt(1)).posX = ((Actor) actors
								.elementAt(1)).posX
								+ ((Actor) actors.elementAt(2)).posX;
						((Actor) actors.elementAt(2)).posX = ((Actor) actors
								.elementAt(1)).posX
								- ((Actor) actors.elementAt(2)).posX;
						((Actor) actors.elementAt(1)).posX = ((Actor) actors
								.elementAt(1)).posX
								- ((Actor) actors.elementAt(2)).posX;
	
					}
					animTarget = 0;
					animIndex = 0;
				} else if (awaitingSwap == false && itemMenuOpen == false) {
					// Commands 0, 3 and 4 are queued at once; 1 and 2 open their submenu first.
					switch (cursor) {
					case 0:
					case 3:
					case 4:
						queuedCommands[choosingMember][0] = cursor;
						choosingMember++;
						break;
					case 1:
						awaitingSwap = true;
						animTarget = 5;
						break;
					case 2:
						itemMenuOpen = true;
						animTarget = 6;
						break;
					default:
						break;
					}
				}
				// After PARTY_SIZE (3) commands the row index returns to 0 and drawMode -1 starts
				// the countdown.
				if (choosingMember > PARTY_SIZE - 1) {
					choosingMember = 0;
					drawMode = -1;
					hudFrame = 0;
						countdownActive = true;
					autoAdvance = false;
				}
			}
			// Formation modifiers are applied once, as the picker is confirmed, and the command
			// menu opens.
			if (drawMode == 0) {
				if (formation == 1) {
					// These modifiers touch the first three entries, so actors must hold at least
					// three Actor objects. Integer math: attack 50 becomes 40 and both defenses
					// double.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).attack = ((Actor) actors
								.elementAt(i)).attack
								- (((Actor) actors.elementAt(i)).attack * 20) / 100;
						((Actor) actors.elementAt(i)).defense = ((Actor) actors
								.elementAt(i)).defense * 2;
						((Actor) actors.elementAt(i)).magicDefense = ((Actor) actors
								.elementAt(i)).magicDefense * 2;
					}
				} else if (formation == 2) {
					// attack 50 becomes 75 and a defense of 10 becomes 2.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).attack = ((Actor) actors
								.elementAt(i)).attack
								+ (((Actor) actors.elementAt(i)).attack * 50) / 100;
						((Actor) actors.elementAt(i)).defense = ((Actor) actors
								.elementAt(i)).defense
								- (((Actor) actors.elementAt(i)).defense * 80) / 100;
						((Actor) actors.elementAt(i)).magicDefense = ((Actor) actors
								.elementAt(i)).magicDefense
								- (((Actor) actors.elementAt(i)).magicDefense * 80) / 100;
					}
				} else if (formation == 3) {
					// The 5 percent uses integer division, so values below 20 stay unchanged.
					// formation 0 changes nothing.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).evasion = ((Actor) actors
								.elementAt(i)).evasion
								+ (((Actor) actors.elementAt(i)).evasion * 5) / 100;
						((Actor) actors.elementAt(i)).critRate = ((Actor) actors
								.elementAt(i)).critRate
								- (((Actor) actors.elementAt(i)).critRate * 5) / 100;
					}
				}
				drawMode = 1;
			}
			break;
		case KEY_RIGHT:
		case Canvas.KEY_NUM6:
			if (drawMode == 1) {
				if (itemMenuOpen == false && awaitingSwap == false) {
					cursor++;
					if (cursor > 4) {
						cursor = 0;
					}
				} else {
					if (itemMenuOpen == true) {
						// Right cycles the item type over the frames of action 6, and the count up
						// to the stock while fewer than four remain.
						if (animTarget == 6 || animTarget == 8) {
							animIndex++;
							if (animTarget == 6) {
								if (animIndex > dialogSprite.actionFrames[animTarget].length - 1) {
									animIndex = 0;
								}
							} else if (animTarget == 8) {
								if (((Actor) actors.elementAt(1)).itemStock[queuedCommands[choosingMember][1]] < 4) {
									if (animIndex >= ((Actor) actors
											.elementAt(1)).itemStock[queuedCommands[choosingMember][1]]) {
										animIndex = 0;
									}
								} else {
									if (animIndex > dialogSprite.actionFrames[animTarget].length - 1) {
										animIndex = 0;
									}
								}
							}
						}
					}
				}
			}
			break;
		case KEY_LEFT:
		case Canvas.KEY_NUM4:
			if (drawMode == 1) {
				if (itemMenuOpen == false && awaitingSwap == false) {
					cursor--;
					if (cursor < 0) {
						cursor = 4;
					}	
				} else {
					if (itemMenuOpen == true) {
						if (animTarget == 6 || animTarget == 8) {
							animIndex--;
							if (animIndex < 0) {
								if (animTarget == 6) {
									animIndex = dialogSprite.actionFrames[animTarget].length - 1;
								} else if (animTarget == 8) {
									if (((Actor) actors.elementAt(1)).itemStock[queuedCommands[choosingMember][1]] < 4) {
										animIndex = ((Actor) actors
												.elementAt(1)).itemStock[queuedCommands[choosingMember][1]] - 1;
									} else {
										animIndex = dialogSprite.actionFrames[animTarget].length - 1;
									}
								}
							}
						}
					}
				}
			}
			break;
		case KEY_DOWN:
		case Canvas.KEY_NUM8:
			// In the formation picker, up and down cycle formations 0 to 3.
			if (drawMode == 00) {
				formation++;
				if (formation > 3) {
					formation = 0;
				}
			} else if (drawMode == 1) {
				// This reads as (itemMenuOpen && animTarget == 7) || awaitingSwap; during a swap
				// animTarget is 5, so actionFrames[5] bounds the choice.
				if (itemMenuOpen == true && animTarget == 7 || awaitingSwap == true) {
					animIndex++;
					if (animIndex > dialogSprite.actionFrames[animTarget].length - 1) {
						animIndex = 0;
					}
				}
			}
			break;
		case KEY_UP:
		case Canvas.KEY_NUM2:
			if (drawMode == 00) {
				formation--;
				if (formation < 0) {
					formation = 3;
				}
			} else if (drawMode == 1) {
				if (itemMenuOpen == true && animTarget == 7 || awaitingSwap == true) {
					animIndex--;
					if (animIndex < 0) {
						animIndex = dialogSprite.actionFrames[animTarget].length - 1;
					}
				}
			}
			break;

		}

	}


	// Draws one frame of a horizontal sprite sheet, clipped to a single column, while it moves.
	private class Strip {
		private int x;

		private int y;

		/**
		 * Sway limit; starts at 0 and is re-rolled to 0..99 each time the sway flips.
		 */
		private int maxOffsetX;

		private int stripWidth;

		private int stripHeight;

		/**
		 * Drift from x and y, set back to 0 when the strip restarts.
		 */
		private int offsetX;

		private int offsetY;
		/**
		 * Which frame of the sheet is visible.
		 */
		private int columnIndex;

		/**
		 * Rising speeds 2 to 9 px per tick, 0 until drawRising first rolls them.
		 */
		private int speedX = 0;

		private int speedY = 0;

		Image image;

		/**
		 * Starts with no offset and frame 0; callers set columnIndex after building.
		 */
		public Strip(Image image, int stripWidth, int stripHeight, int pX, int pY) {
			this.image = image;
			this.stripHeight = stripHeight;
			this.stripWidth = stripWidth;
			this.y = pY;
			this.x = pX;
		}

		/**
		 * Leaf fall in map space: 1 px down per tick with a sideways sway; past the bottom it
		 * restarts at the top with a random frame and an x 10 to 159 px inside the current view.
		 */
		protected void drawFalling(Graphics g) {
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			offsetX += 2;
			if (offsetX > maxOffsetX) {
				// Flipping the sign and drawing with Math.abs makes a back-and-forth sway: with
				// maxOffsetX 10, offsetX jumps from 12 to -12 and abs(offsetX) then runs 12, 10, ...
				// 0, ... and back up.
				offsetX = -offsetX;
				maxOffsetX = (Math.abs(random.nextInt() % 100));
			}
			offsetY += 1;
			// x and the clip both add the camera offset, so x is a map position and the leaf
			// scrolls with the map.
			if (y + offsetY > 320) {
				y = 0;
				offsetY = 0;
				columnIndex = (Math.abs(random.nextInt() % (image.getWidth() / stripWidth)));
				x = -camera.getOffsetX() + 10 + (Math.abs(random.nextInt() % 150));
			}
			// The clip sits stripWidth * columnIndex to the right of the image position, so that
			// frame of the sheet shows.
			g.clipRect(camera.getOffsetX() + x + Math.abs(offsetX)
					+ stripWidth * columnIndex, y + offsetY, stripWidth, stripHeight);
			g.drawImage(image, camera.getOffsetX() + x + Math.abs(offsetX),
					y + offsetY, 0);
		}

		/**
		 * Ball flight up and left at random speeds; past 10 px beyond the top or left edge it
		 * restarts from the bottom or right edge.
		 */
		protected void drawRising(Graphics g) {
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Speeds are re-rolled while they are equal, which includes the starting 0 and 0.
			if (speedY - speedX == 0) {
				speedX = 2 + (Math.abs(random.nextInt() % 8));
				speedY = 2 + (Math.abs(random.nextInt() % 8));
			}
			offsetX -= speedX;
			offsetY -= speedY;
			if (x + offsetX < -10 || y + offsetY < -10) {
				offsetY = 0;
				offsetX = 0;
				columnIndex = (Math.abs(random.nextInt() % (image.getWidth() / stripWidth)));
				// Rolls above 50 (49 of 100) restart at the bottom at x 10 to 209; the rest
				// restart at the right edge at y 10 to 309.
				if (Math.abs(random.nextInt() % 100) > 50) {
					x = 10 + (Math.abs(random.nextInt() % 200));
					y = 320;
				} else {
					y = 10 + (Math.abs(random.nextInt() % 300));
					x = 240;
				}
			}
			g.clipRect(x + offsetX + stripWidth * columnIndex, y + offsetY,
					stripWidth, stripHeight);
			g.drawImage(image, x + offsetX, y + offsetY, 0);
		}
	}
}
