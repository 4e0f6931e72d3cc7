import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the game from its own thread, which the constructor starts once
 * setup is done.
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * Static, so these flags are shared by every canvas instance and outlive any one of them.
     */
    static boolean running = true;
    static boolean initialized = false;
    boolean loadingDone;
    Image[] menuImages;
    boolean loaded;
    int stage2;
    Image ballImage;
    MainMIDlet midlet;
    int offsetX;
    int offsetY;
    Font font;
    SoundPlayer soundPlayer;
    RecordStorage recordStorage;
    Vector actors;
    Vector sprites;
    Random random;
    int frameCounter = 0;
    int fadeColor = 0;
    int fadeStep;
    private boolean keyLocked;
    Image logoImage;
    Sprite[] roleSets;
    byte screenState = 18;
    byte previousState;
    byte nextState;
    private int introPhase;
    Image firstScreenImage;
    Image titleImage;
    private int menuIndex;
    Sprite mainMenu;
    private int animFrame2;
    private int animFrame;
    private boolean menuShown;
    private boolean helpShown;
    private boolean moreGameRequested;
    private boolean showBackButton;
    private boolean creditsRequested;
    private TextLayout backButton;
    private TextLayout doText;
    private TextLayout detailPanel;
    private boolean loadPending;
    private boolean boardOpen;
    private int scrollOffset;
    private int bubbleY;
    private TextLayout bubble;
    Image playBackground;
    Image sideBackground;
    Image baseBackground;
    private TextLayout choicePanel;
    private int buttonOffset;
    private Sprite activeSprite;
    TileMap camera;
    Image backgroundImage3;
    Sprite flowerData;
    private Sprite effectSprite;
    private int effectIndex;
    private TextLayout[] answerButtons;
    private boolean effectActive;
    private int answerIndex;
    private Image[] headImages;
    boolean dialogOpen;
    boolean exiting;
    private boolean hintShown;
    private int hintTimer;
    Sprite effectAnim;
    Image dialogImage;
    int cameraX;
    int cameraY;
    private int backdropFrameA;
    private int backdropFrameB;
    boolean autoScroll;
    private boolean actionDone;
    private boolean followCamera;
    private boolean hasItem;
    private boolean flipFilter;
    private boolean canSwing;
    private boolean swinging;
    private int maxRounds = 10;
    private Sprite currentSprite;
    private int effectFrame;
    boolean endRequested;
    private int[] scriptCodes;
    private int scriptIndex;
    private boolean lineAdvanced;
    private boolean checkpointReached;
    int selectedIndex = -1;
    boolean advanceRequested;
    int targetIndex;
    private boolean waitingInput;
    private boolean inputReady;
    boolean[] flags = new boolean[50];
    int[] values = new int[50];
    private int[] slots = new int[5];
    private int slotIndex;
    private boolean slotsFull;
    private int stepCounter;
    boolean soundOn;
    private int choice;
    private boolean inBattle;
    private int battleTimer;
    private Sprite cursorSprite;
    private boolean editMode;
    private boolean cheatOn;
    private int highScore;
    private int columnIndex;
    private boolean gridLayout;
    private String statusText;
    private int cursorCol;
    private int colIndex;
    private boolean statusVisible;
    boolean allowInput;
    private int drawMode;
    private int lastKey;
    private Sprite overlaySprite;
    private Sprite backdropSprite;
    private Sprite animationSprite;
    private int fadeFrame;
    private int cursor;
    private int animTarget;
    private int animIndex;
    private boolean awaitingSwap;
    private boolean bonusActive;
    private int comboTimer;
    private boolean flipped;
    private boolean dirtyMenu;
    private boolean dead;
    private boolean gameOver;
    private int[][] aiScript;
    private int[][] cardData;
    private boolean actionPending;
    private boolean attackPhase;
    private int activeUnit;
    private boolean actionTaken;
    private boolean moveBusy;
    private boolean cursorVisible;
    private int[] cursorRect;
    private int[] altEffectParams;
    private boolean autoAdvance;
    private int bonusPoints;
    private int effectType = -1;
    private int effectKind = -1;
    private boolean dragActive;
    private boolean busy;
    private int actionCounter;
    private Sprite digitSprite;
    private int[] banks;
    private boolean spriteLoaded;
    private int bonusPower;
    Image winImage;
    Image loseImage;
    private boolean[] orbFlags;
    int[] menuItemY = new int[3];
    Actor player;
    Actor companion1;
    Actor companion2;
    /**
     * Field initializers run before the constructor body, so GameData's stage table must be usable
     * this early. Entries are scaled by 16, so a stored 3 gives 48.
     */
    int spawnX = GameData.stageData[0][1][0][2] * 16;
    int spawnY = GameData.stageData[0][1][0][3] * 16;
    int spawnFacing = GameData.stageData[0][1][0][5];
    int viewX;
    int viewY;
    int levelIndex;
    Image[] logoImages;
    Image musicImage;
    Image splashImage;
    TextLayout[] balls;

    public GameCanvas(MainMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        random = new Random();
        // Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and
        // small size.
        font = Font.getFont(0, 0, 8);
        ResourcePack pack = new ResourcePack();
        logoImages = new Image[10];
        pack.load("/Data/LogoData");
        // Only the first nine slots come from the pack; slot 9 is loaded from its own PNG below.
        for (int i1 = 0; i1 < logoImages.length - 1; i1++) {
            logoImages[i1] = pack.getImage(i1);
        }
        logoImages[9] = ImageLoader.load("/png/009.png");
        musicImage = ImageLoader.load("/png/music.png");
        splashImage = ImageLoader.load("/png/006.png");
        firstScreenImage = ImageLoader.load("/png/firstScreen.png");
        ballImage = ImageLoader.load("/png/qiu.png");
        // Balls start spread around the lower right corner, alternating sides
        balls = new TextLayout[10];
        for (int i1 = 0; i1 < 10; i1++) {
            if (i1 % 2 == 0) {
                // For example, ball 4 starts at (224, 340) and ball 3 at (255, 311).
                balls[i1] = new TextLayout(ballImage, 13, 15, 240 - i1 * i1, 320 + i1 * 5);
            } else {
                balls[i1] = new TextLayout(ballImage, 13, 15, 240 + i1 * 5, 320 - i1 * i1);
            }
            // Frames are 13 pixels wide, so the start frame cycles through the frames in the
            // strip. The image must be at least 13 pixels wide, or the modulo divides by zero.
            balls[i1].frame = i1 % (ballImage.getWidth() / 13);
        }
        // The pack is reused, so the menu sprite is built here, before the pack is loaded with
        // HeadData.
        pack.load("/Data/MainMenuData");
        mainMenu = new Sprite(pack, 0);
        pack.load("/Data/HeadData");
        headImages = new Image[8];
        for (int i1 = 0; i1 < headImages.length; i1++) {
            headImages[i1] = pack.getImage(i1);
        }
        // Working copy of the static card table
        cardData = new int[GameData.cardTable.length][GameData.cardTable[0].length];
        // Sized from row 0, so every row of the card table must be at least that long. Longer rows
        // are cut off and shorter ones throw.
        for (int i1 = 0; i1 < GameData.cardTable.length; i1++) {
            for (int i2 = 0; i2 < GameData.cardTable[0].length; i2++) {
                cardData[i1][i2] = GameData.cardTable[i1][i2];
            }
        }
        for (int i1 = 0; i1 < 3; i1++) {
            // Gives 85, 55 and 25.
            menuItemY[i1] = 85 - i1 * 30;
        }
        backButton = new TextLayout(font);
        backButton.layout(Texts.HELP, 200, 0);
        doText = new TextLayout(font);
        doText.layout(Texts.ABOUT, 200, 0);
        recordStorage = new RecordStorage("MTQZ");
        soundPlayer = new SoundPlayer();
        soundPlayer.load("/music/tiger.mid", 1);
        // Started last so the game thread never sees a field that has not been set yet.
        new Thread(this).start();
    }

    /**
     * Drops references to images, sprites and per-game state so their memory can be reclaimed. The
     * sound player and random source also become null, so they must be created again before use.
     * Flags, values, slots, selectedIndex, screenState, the font, the record storage and the logo
     * images are kept. maxRounds, effectType and effectKind go back to their starting values of
     * 10, -1 and -1.
     */
    private void reset() {
        actors = null;
        sprites = null;
        frameCounter = 0;
        fadeStep = 0;
        roleSets = null;
        soundPlayer = null;
        bubbleY = 0;
        bubble = null;
        random = null;
        playBackground = null;
        sideBackground = null;
        baseBackground = null;
        balls = null;
        ballImage = null;
        menuImages = null;
        loaded = false;
        stage2 = 0;
        firstScreenImage = null;
        mainMenu = null;
        animFrame2 = 0;
        animFrame = 0;
        showBackButton = false;
        creditsRequested = false;
        moreGameRequested = false;
        backButton = null;
        doText = null;
        loadPending = false;
        boardOpen = false;
        choicePanel = null;
        detailPanel = null;
        buttonOffset = 0;
        activeSprite = null;
        camera = null;
        backgroundImage3 = null;
        effectSprite = null;
        effectIndex = 0;
        answerButtons = null;
        effectActive = false;
        answerIndex = 0;
        dialogOpen = false;
        player = null;
        companion1 = null;
        companion2 = null;
        introPhase = 0;
        autoScroll = false;
        actionDone = false;
        followCamera = false;
        canSwing = false;
        maxRounds = 10;
        effectAnim = null;
        dialogImage = null;
        cameraX = 0;
        cameraY = 0;
        choice = 0;
        backdropFrameB = 0;
        backdropFrameA = 0;
        inBattle = false;
        cursorSprite = null;
        editMode = false;
        cheatOn = false;
        highScore = 0;
        columnIndex = 0;
        gridLayout = false;
        statusText = null;
        colIndex = 0;
        cursorCol = 0;
        currentSprite = null;
        effectFrame = 0;
        endRequested = false;
        scriptCodes = null;
        scriptIndex = 0;
        lineAdvanced = false;
        checkpointReached = false;
        advanceRequested = false;
        hasItem = false;
        flipFilter = false;
        allowInput = false;
        drawMode = 0;
        lastKey = 0;
        overlaySprite = null;
        backdropSprite = null;
        animationSprite = null;
        fadeFrame = 0;
        cursor = 0;
        animTarget = 0;
        animIndex = 0;
        awaitingSwap = false;
        bonusActive = false;
        comboTimer = 0;
        flipped = false;
        dirtyMenu = false;
        dead = false;
        gameOver = false;
        aiScript = null;
        actionPending = false;
        attackPhase = false;
        activeUnit = 0;
        actionTaken = false;
        moveBusy = false;
        cursorVisible = false;
        cursorRect = null;
        altEffectParams = null;
        autoAdvance = false;
        bonusPoints = 0;
        effectType = -1;
        effectKind = -1;
        dragActive = false;
        busy = false;
        actionCounter = 0;
        digitSprite = null;
        banks = null;
        bonusPower = 0;
        winImage = null;
        loseImage = null;
        orbFlags = null;
        spriteLoaded = false;
    }
}
