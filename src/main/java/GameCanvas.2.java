import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布。
 * 作为 Canvas 子类，直接在手机屏幕上绘制游戏内容。
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {

    // 为真时在加载音乐后立即播放
    static boolean altTheme = false;

    Image[] characterFrames;
    Image ballImage;
    // 当前关卡索引
    int level;
    // 当前关卡内的阶段索引
    int stage;
    // 游戏字体
    Font font;

    // 音乐播放器
    MusicPlayer musicPlayer;
    Vector actors;
    Vector sprites;

    Random random;
    // 帧计数器
    int frameCounter = 0;
    // 开始前画面图片
    Image logoImage;

    /**
     * Slot 0 is always the player's sprite. In fight scenes, slots 0 to 2 are the party and slot 3
     * onward the enemies.
     */
    Sprite[] roleSets;
    // 当前屏幕/游戏阶段
    byte screenState = 18;

    byte difficulty;
    // 首屏图片
    Image firstScreenImage;

    Sprite mainMenu;

    private TextLayout backButton;

    private TextLayout doText;

    private TextLayout detailPanel;

    private int cursorX;

    private TextLayout choicePanel;

    private Sprite activeSprite;

    TileMap camera;

    Image backgroundImage3;

    Sprite flowerData;

    private Sprite effectSprite;

    private TextLayout[] answerButtons;

    boolean dialogOpen;

    boolean exiting;

    Sprite backdropSprite;

    Image dialogImage;

    int cameraX;
    int cameraY;

    boolean autoScroll;

    private boolean followCamera;

    private boolean hasItem;

    private Sprite faceSprite;

    boolean endRequested;

    /**
     * -1 means no exit, and only 3 and 5 are tested when loading scenes.
     */
    int exitDirection = -1;

    boolean advanceRequested;
    // 剧情进度阶段
    int phase;

    /**
     * Indexed by node index within a scene. flagValues[i] holds the cooldown restored for a
     * flagged type 6 node.
     */
    boolean[] flags = new boolean[50];

    int[] flagValues = new int[50];

    private int[] counters = new int[5];

    boolean gameFinished;

    private int ballSpeed;

    private Sprite cursorSprite;

    private boolean alternateInput;

    private Sprite fightUiSprite;

    private Sprite fightSprite;

    private Sprite flashSprite;

    private int[][] aiScript;

    private int[][] cardData;

    private int[] cursorRect;

    private int[] altEffectParams;

    private Sprite digitSprite;

    private int[] damage;

    Image numberSprite;

    Image skull;

    private boolean[] flagBits;

    /**
     * These are the y positions of the three party members in fight scenes, zeros until set.
     */
    int[] lanes = new int[3];

    Actor player;

    Actor companion1;

    Actor companion2;
    // 主角出生位置与朝向
    int spawnY = (GameConfigTables.nodeGraphs[0][1][0][2] * 16);
    /**
     * Node table columns are in tiles of 16 pixels: column 2 feeds spawnY and column 3 feeds
     * spawnX, so a column value of 5 gives pixel 80.
     */
    int spawnX = (GameConfigTables.nodeGraphs[0][1][0][3] * 16);
    int spawnFacing = GameConfigTables.nodeGraphs[0][1][0][5];
    // 地图偏移
    int cameraY2;
    int cameraX2;
    /**
     * In fight scenes this is one-based: upgradeCosts is read at bossIndex - 1.
     */
    int bossIndex;

    TextLayout[] ballPool;

    /**
     * 加载指定ID的游戏场景。
     * 根据场景ID从游戏数据表读取地图配置、角色配置，
     * 并初始化所有场景变量。
     *
     * @param sceneId 场景ID
     */
    private void loadScene(int sceneId) {
        reset();
        // 角色精灵总数
        int totalRoleSprites = 0;
        DataReader reader = new DataReader();

        // 从游戏数据表获取当前场景的地图配置
        int[][] nodes = GameConfigTables.nodeGraphs[this.level][this.stage];
        // Actors and sprites are replaced on every load, so nothing from the previous scene
        // survives in them.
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
            // Music starts on load only when altTheme is true. Otherwise it is loaded but not
            // played.
            if (GameCanvas.altTheme) {
                this.musicPlayer.play();
            }

            // 创建标准UI文本组件
            this.backButton = new TextLayout(this.font);
            this.backButton.setText(Constants.backLabel, 200, 0);
            this.choicePanel = new TextLayout(this.font);
            this.detailPanel = new TextLayout(this.font);

            // 加载游戏菜单精灵
            reader.load("/Data/GameMenuData");
            this.cursorSprite = new Sprite(reader, 0);

            // 加载面部精灵
            reader.load("/Data/FaceData");
            this.faceSprite = new Sprite(reader, 0);

            // 加载对话框精灵
            reader.load("/Data/dialogData");
            this.effectSprite = new Sprite(reader, 0);

            // 计算场景中所有角色的总需求数
            for (int i = 1; i < nodes.length; i++) {
                // Summing starts at node 1 because node 0 is the player, who always takes slot 0.
                totalRoleSprites += nodes[i][4];
            }
            // Slot 0 is for the player and the rest come from column 4 of nodes 1 and up. Column
            // values 3, 2 and 2 give 8 slots. Each scene below writes fixed indices into this
            // array, so the table sum must reach the highest index it writes: scene 5 writes index
            // 8 and needs a sum of at least 8.
            this.roleSets = new Sprite[totalRoleSprites + 1];
        }

        // 叶子动画图片（场景5-7,11-15 需要加载）
        if (sceneId == 5 || sceneId == 6 || sceneId == 7 || sceneId == 12
                || sceneId == 11 || sceneId == 13 || sceneId == 14 || sceneId == 15) {
            this.ballImage = ImageLoader.load("/png/yezi.png");
            this.ballPool = new TextLayout[5];
            for (int m = 0; m < 5; m++) {
                // Each leaf starts 10 pixels further right and 50 pixels higher than the last: m =
                // 4 gives x 70 and y -200.
                this.ballPool[m] = new TextLayout(this.ballImage, 11, 13, 30 + m * 10, -m * 50);
                // The image width divided by 11 is the number of 11-pixel columns in it. A
                // 44-pixel image gives 4 columns, so m = 0 to 4 starts on columns 0, 1, 2, 3, 0.
                // An image narrower than 11 pixels makes this a division by zero.
                this.ballPool[m].wrappedLines = m % (this.ballImage.getWidth() / 11);
            }
        }

        // 根据场景ID加载对应的特定资源
        switch (sceneId) {
            case 1 -> {
                this.firstScreenImage = ImageLoader.load("/png/firstScreen.png");
                this.ballImage = ImageLoader.load("/png/qiu.png");
                this.ballPool = new TextLayout[10];
                for (int m = 0; m < 10; m++) {
                    if (m % 2 == 0) {
                        // Even and odd balls start on two diverging lines from the corner 240,320,
                        // which matches the 240 by 320 viewport used for the tile maps. m = 4
                        // gives 224,340 and m = 3 gives 255,311.
                        this.ballPool[m] = new TextLayout(this.ballImage, 13, 15, 240 - m * m, 320 + m * 5);
                    } else {
                        this.ballPool[m] = new TextLayout(this.ballImage, 13, 15, 240 + m * 5, 320 - m * m);
                    }
                    // The divisor is the number of 13-pixel columns in the ball image. An image
                    // narrower than 13 pixels makes this a division by zero.
                    this.ballPool[m].wrappedLines = m % (this.ballImage.getWidth() / 13);
                }

                // 重置游戏状态标志
                this.exitDirection = -1;
                this.phase = 0;
                this.bossIndex = 0;
                this.gameFinished = false;
                this.exiting = false;

                // 重置主角出生位置
                this.spawnY = (GameConfigTables.nodeGraphs[0][1][0][2] * 16);
                this.spawnX = (GameConfigTables.nodeGraphs[0][1][0][3] * 16);
                this.spawnFacing = GameConfigTables.nodeGraphs[0][1][0][5];
                // A zero map offset means the next scene starts unscrolled.
                this.cameraX2 = 0;
                this.cameraY2 = 0;

                // 从基础设置表复制数据
                for (int j = 0; j < GameConfigTables.baseSettings.length; j++) {
                    for (int i = 0; i < GameConfigTables.baseSettings[0].length; i++) {
                        // Every row is copied with the width of row 0, so baseSettings must be
                        // rectangular. cardData must already be at least that large in both
                        // dimensions.
                        this.cardData[j][i] = GameConfigTables.baseSettings[j][i];
                    }
                }

                // 清除所有剧情标志和计数器
                for (int i = 0; i < this.flags.length; i++) {
                    this.flags[i] = false;
                    this.flagValues[i] = 0;
                }
                for (int i = 0; i < this.counters.length; i++) {
                    this.counters[i] = 0;
                }

                DataReader menuReader = new DataReader();
                menuReader.load("/Data/MainMenuData");
                this.mainMenu = new Sprite(menuReader, 0);

                this.backButton = new TextLayout(this.font);
                this.backButton.setText(Constants.backLabel, 200, 0);
                this.doText = new TextLayout(this.font);
                this.doText.setText(Constants.menuLabel, 200, 0);

                // Scene 1 is not in the shared block above, so this is the only music player it
                // gets.
                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/MainMenu.mid", -1);
                if (GameCanvas.altTheme) {
                    this.musicPlayer.play();
                }
            }

            case 3 -> {
                this.ballImage = ImageLoader.load("/png/qiu.png");
                this.ballPool = new TextLayout[10];
                for (int m = 0; m < 10; m++) {
                    if (m % 2 == 0) {
                        this.ballPool[m] = new TextLayout(this.ballImage, 13, 15, 240 - m * m, 320 + m * 5);
                    } else {
                        this.ballPool[m] = new TextLayout(this.ballImage, 13, 15, 240 + m * 5, 320 - m * m);
                    }
                    this.ballPool[m].wrappedLines = m % (this.ballImage.getWidth() / 13);
                }

                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/ManYou.mid", -1);
                if (GameCanvas.altTheme) {
                    this.musicPlayer.play();
                }
                this.logoImage = ImageLoader.load("/png/preStart.png");
                this.choicePanel = new TextLayout(this.font);
                this.choicePanel.setText(Constants.preStartLabel, 220, 0);
                // Both colours get the same value, 0xFFFFFF, so the panel's text colour is
                // identical in either state.
                this.choicePanel.textColor = 16777215;
                this.choicePanel.dimColor = 16777215;
                reader.load("/StringData/CunZiLi0_String");
                String[] choices = reader.readStrings(0);
                // One answer button is made per string in table 0, so an empty table gives no
                // buttons.
                this.answerButtons = new TextLayout[choices.length];
                for (int i = 0; i < this.answerButtons.length; i++) {
                    this.answerButtons[i] = new TextLayout(this.font);
                    this.answerButtons[i].setText(choices[i], 220, 0);
                }

                this.backgroundImage3 = ImageLoader.load("/png/map0.png");
                reader.load("/MapData/Lake");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                // The lake map starts one full viewport height, 320 pixels, away from zero.
                this.camera.setOffsetY(320);

                reader.load("/Data/lakeData");
                this.activeSprite = new Sprite(reader, 0);
                reader.load("/Data/Flower1Data");
                this.flowerData = new Sprite(reader, 0);
                reader.load("/Data/dialogData");
                this.effectSprite = new Sprite(reader, 0);
                // Scene 3 sizes roleSets to exactly the six sprites below and ignores the column-4
                // sum.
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

                // Scene 3 builds actors from every node, including node 0, and applies no flag
                // filtering.
                for (int i = 0; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    this.actors.addElement(actor);
                }
            }

            case 4 -> {
                this.musicPlayer = new MusicPlayer();
                this.musicPlayer.load("/music/Fight.mid", -1);
                if (GameCanvas.altTheme) {
                    this.musicPlayer.play();
                }
                this.backgroundImage3 = ImageLoader.load("/png/fightBackGround.png");
                this.numberSprite = ImageLoader.load("/png/number.png");
                this.skull = ImageLoader.load("/png/bloodBack.png");
                this.characterFrames = new Image[1];
                this.characterFrames[0] = ImageLoader.load("/png/yangGuang.png");
                this.cursorRect = new int[4];
                this.altEffectParams = new int[4];
                this.flagBits = new boolean[3];
                this.aiScript = new int[3][4];
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 4; n++) {
                        this.aiScript[m][n] = -1;
                    }
                }

                reader.load("/Data/TeXiaoData");
                this.flashSprite = new Sprite(reader, 0);
                reader.load("/Data/HertNumData");
                this.digitSprite = new Sprite(reader, 0);
                reader.load("/Data/MoFaZhenData");
                this.fightSprite = new Sprite(reader, 0);
                reader.load("/Data/dialogData");
                this.effectSprite = new Sprite(reader, 0);
                reader.load("/Data/FightUIData");
                this.fightUiSprite = new Sprite(reader, 0);

                // bossIndex is used one-based here, so it must be at least 1 before scene 4 loads;
                // scene 1 sets it to 0, and 0 would index row -1. Slots 0 to 2 hold the three
                // party sprites and slot i+3 holds the sprite for enemy row i, so two enemy rows
                // give 5 slots.
                this.roleSets = new Sprite[GameConfigTables.upgradeCosts[this.level][this.stage][this.bossIndex - 1].length + 3];
                reader.load("/Role_FightData/Man_FightData");
                this.roleSets[0] = new Sprite(reader, 0);
                reader.load("/Role_FightData/JieJie_FightData");
                this.roleSets[1] = new Sprite(reader, 0);
                reader.load("/Role_FightData/MeiMei_FightData");
                this.roleSets[2] = new Sprite(reader, 0);

                for (int i = 0; i < 3; i++) {
                    // The party always comes from nodeGraphs[0][0], whatever the current level and
                    // stage.
                    Actor actor = new Actor(GameConfigTables.nodeGraphs[0][0][i], this);
                    actor.posY = 85 - i * 30;
                    actor.posX = 193;
                    // posY ends up as lanes[i], and all three party members share x 193. lanes
                    // starts as all zeros.
                    actor.posY = this.lanes[i];
                    actor.state = 0;
                    // initSprite runs after state is set to 0.
                    initSprite(actor);
                    this.actors.addElement(actor);
                }

                for (int i = 0; i < (GameConfigTables.upgradeCosts[this.level][this.stage][this.bossIndex - 1]).length; i++) {
                    // Column 1 of an enemy row picks the sprite family, and level and stage pick
                    // the file. Enemy row i, sprite slot i+3 and actor index i+3 must stay
                    // aligned, because the three party actors are added first. In cases 3 and 6,
                    // and for any kind value outside 3 to 6, a level and stage pair with no
                    // matching branch leaves the slot null.
                    switch (GameConfigTables.upgradeCosts[this.level][this.stage][this.bossIndex - 1][i][1]) {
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
                    Actor actor = new Actor(GameConfigTables.upgradeCosts[this.level][this.stage][this.bossIndex - 1][i], this);
                    this.actors.addElement(actor);
                }

                // damage has one entry per actor, party first, so three party members and two
                // enemies give 5. It must be sized only after every actor is added.
                this.damage = new int[this.actors.size()];
                // On this path the fight scene begins at phase 12, with the end and advance
                // requests already set.
                if (this.alternateInput) {
                    reader.load("/Data/dialogData");
                    this.effectSprite = new Sprite(reader, 0);
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.phase = 12;
                }
            }

            case 5 -> {
                reader.load("/MapData/map0DJData");
                this.backdropSprite = new Sprite(reader, 0);

                reader.load("/Role_ManYouData/Man_ManYouData");
                this.roleSets[0] = new Sprite(reader, 0);
                this.backgroundImage3 = ImageLoader.load("/png/map0.png");
                reader.load("/MapData/CunZiLi0");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                // cameraY2 feeds the X offset and cameraX2 feeds the Y offset. Code that saves
                // these two fields before a scene change has to use the same pairing, or the map
                // comes back shifted.
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                // Table 1 comes from the map file loaded just above. This call must stay before
                // the next reader.load, which replaces the reader's contents.
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                // Column 2 of the node table feeds posY here and column 3 feeds posX, which is the
                // same pairing as the field initializers.
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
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

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                // Node index i doubles as the flag index, so every node index must be below 50,
                // the length of flags and flagValues. Nodes of type -1 are always added. Other
                // nodes are added only while their flag is clear, except type 6, which comes back
                // active with the cooldown saved in flagValues[i].
                for (int i = 1; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }

                // The phase advances by exactly one each time the scene is entered through exit 3
                // or 5 while any of flags 1, 2, 3 or 18 is set. Scene 1 resets exitDirection to
                // -1, so the first entry after it never matches.
                if ((this.flags[1] || this.flags[2] || this.flags[3] || this.flags[18])
                        && (this.exitDirection == 3 || this.exitDirection == 5)) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.phase++;
                }
                // Flag 4 opens the dialog only when phase is exactly 10.
                if (this.flags[4] && this.phase == 10) {
                    this.dialogOpen = true;
                }

                // A dialog opens on entry only at phase 0 and only before gameFinished is set.
                if (this.phase == 0 && !this.gameFinished) {
                    this.dialogOpen = true;
                }
            }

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
                this.backgroundImage3 = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi1");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
                // On the first visit, autoScroll starts from frame 0 and x 320 replaces the saved
                // spawnX.
                if (this.phase == 0) {
                    this.autoScroll = true;
                    this.frameCounter = 0;
                    this.hasItem = true;
                    this.player.posX = 320;
                }
            }

            case 7 -> {
                this.dialogImage = ImageLoader.load("/png/fire.png");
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
                this.backgroundImage3 = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi2");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                if (this.phase == 0) {
                }
                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // flags[16] is cleared so this re-entry setup runs only once. Because phase
                // becomes 3 here, the phase 0 block below does not also fire.
                if (this.flags[16] && this.exitDirection == 3) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.phase = 3;
                    this.companion1.state = 0;
                    this.companion1.posY = 400;
                    this.companion1.posX = 464;

                    this.companion2.state = 0;
                    this.companion2.posY = 432;
                    this.companion2.posX = 464;

                    this.hasItem = true;
                    this.flags[16] = false;
                }

                if (this.phase == 0) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.followCamera = true;
                    this.cameraX = 64;
                    this.cameraY = 150;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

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
                this.backgroundImage3 = ImageLoader.load("/png/shanDong.png");
                reader.load("/MapData/ShanDong1");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                if (this.phase == 0) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.hasItem = true;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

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
                this.backgroundImage3 = ImageLoader.load("/png/shanDong.png");
                reader.load("/MapData/ShanDong2");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            case 10 -> {
                this.characterFrames = new Image[4];
                for (int i = 0; i < 4; i++) {
                    // Loads fuHao0.png to fuHao3.png into slots 0 to 3.
                    this.characterFrames[i] = ImageLoader.load(new StringBuffer().append("/png/fuHao").append(String.valueOf(i)).append(".png").toString());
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
                this.backgroundImage3 = ImageLoader.load("/png/shenDian.png");
                reader.load("/MapData/ShenDian");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);
                // setMode runs after setAnimState in this scene, but still before any other file
                // is loaded into the reader.
                this.player.setMode(reader.readTable(1));
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // flags[3] is cleared so this setup runs only on the first entry through exit 5.
                if (this.flags[3] && this.exitDirection == 5) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    // The offset is the map height less one 320-pixel viewport, negated. An
                    // 800-pixel map gives -480.
                    this.camera.setOffsetY(-(this.camera.getMapHeight() - 320));
                    this.phase = 4;
                    // Column 3 of node 0, times 16, gives the player's pixel x, so column 3 value
                    // 10 gives 160.
                    this.player.posX = (GameConfigTables.nodeGraphs[this.level][this.stage][0][3]
                            * 16);

                    this.hasItem = true;
                    this.flags[3] = false;
                }
                if (this.flags[4] && this.exitDirection == 5) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    // Only ballSpeed 3, 4 or 5 changes the phase, to 8, 11 or 13. Any other value
                    // keeps the current phase but still sets the end and advance requests.
                    if (this.ballSpeed == 3) {
                        this.phase = 8;
                    } else if (this.ballSpeed == 4) {
                        this.phase = 11;
                    } else if (this.ballSpeed == 5) {
                        this.phase = 13;
                    }
                    this.player.posX = 160;
                    this.camera.setOffsetY(-208);
                    // These offsets mix the player's x with the map's Y offset. With posX 160 and
                    // offset -208, both companions get 160 + 208 + 16 = 384.
                    this.companion1.posX = this.player.posX - this.camera.getOffsetY() + 16;
                    this.companion2.posX = this.player.posX - this.camera.getOffsetY() + 16;
                    this.hasItem = true;
                    this.flags[4] = false;
                }
                // This runs after both exit checks, so it only fires when neither of them moved
                // the phase off 0.
                if (this.phase == 0) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.hasItem = true;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

            case 11 -> {
                this.dialogImage = ImageLoader.load("/png/fire.png");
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
                this.backgroundImage3 = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi1");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);
                if (this.phase == 0) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.followCamera = true;
                    this.cameraX = 70;
                    this.cameraY = 55;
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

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
                this.backgroundImage3 = ImageLoader.load("/png/map0.png");

                reader.load("/MapData/CunZiLi0");
                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);

                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                if ((this.flags[6] || this.flags[7]) && this.exitDirection == 5) {
                    // Phase follows bossIndex, so bossIndex 5 gives phase 1. Flags 6 and 7 are not
                    // cleared, so this runs again on every entry through exit 5.
                    this.phase = this.bossIndex - 4;
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.hasItem = true;
                }
                // flags[9] is cleared so phase 4 is set only once. This check runs after the flags
                // 6 and 7 check and overrides its phase when both match.
                if (this.flags[9] && this.exitDirection == 5) {
                    this.phase = 4;
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.flags[9] = false;
                    this.hasItem = true;
                }
                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            // In phase 1, variant 9 starts in state 2. In phases 0 and 1, actors
                            // on sprite slot 3 start in state 4 for even variants and state 5 for
                            // odd ones.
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
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
                // Companions get fixed positions in phases 2 to 4 once hasItem is set, and in
                // phase 1 only while it is not set.
                if ((this.phase > 1
                        && this.phase < 5
                        && this.hasItem)
                        || (this.phase == 1 && !this.hasItem)) {
                    this.companion1.posY = 384;
                    this.companion1.posX = 160;
                    this.companion2.posY = 400;
                    this.companion2.posX = 192;
                }
                // This check comes after the exit checks, so it fires only when neither of them
                // set the phase.
                if (this.phase == 0) {
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.hasItem = true;
                }
            }

            // Scenes 13 to 15 fill only slots 0 to 2 and add no companions, so node 1 and later
            // are ordinary actors. Scene 15 loads a character sprite into slot 2 where the other
            // two load the exit sprite.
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

                this.backgroundImage3 = ImageLoader.load("/png/map1.png");

                if (sceneId == 13) {
                    reader.load("/MapData/CunZiLi3");
                } else if (sceneId == 14) {
                    reader.load("/MapData/CunZiLi4");
                } else if (sceneId == 15) {
                    reader.load("/MapData/CunZiLi5");
                }

                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                // spawnFacing is not applied in these three scenes.
                this.player.posX = this.spawnX;

                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                // This loop starts at node 1 because the scene has no companions.
                for (int i = 1; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else {
                        if (!this.flags[i]) {
                            this.actors.addElement(actor);
                        }
                        if (this.flags[i] && actor.type == 6) {
                            actor.active = true;
                            actor.cooldown = this.flagValues[i];
                            this.actors.addElement(actor);
                        }
                    }
                }
            }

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
                this.backgroundImage3 = ImageLoader.load("/png/shenYuan.png");
                reader.load("/MapData/ShenYuan");

                this.camera = new TileMap(this.backgroundImage3, reader.readTable(0), 16, 16,
                        240, 320);
                this.camera.setOffsetX(this.cameraY2);
                this.camera.setOffsetY(this.cameraX2);

                this.player = new Actor(nodes[0], this);
                this.player.setMode(reader.readTable(1));
                initSprite(this.player);
                this.player.posY = this.spawnY;
                this.player.posX = this.spawnX;
                this.player.setAnimState(this.spawnFacing);
                this.actors.addElement(this.player);
                this.sprites.addElement(this.player);

                this.companion1 = new Actor(nodes[1], this);
                this.actors.addElement(this.companion1);

                this.companion2 = new Actor(nodes[2], this);
                this.actors.addElement(this.companion2);

                // flags[3] is cleared so phase 2 is forced only once. Both companions start 32
                // pixels right of the player.
                if (this.flags[3] && this.exitDirection == 5) {
                    this.phase = 2;
                    this.endRequested = true;
                    this.advanceRequested = true;
                    this.hasItem = true;
                    this.flags[3] = false;
                    this.companion1.posX = this.player.posX + 32;
                    this.companion2.posX = this.player.posX + 32;
                }
                // Phase 0 is moved to 1 on entry, so this scene never runs at phase 0.
                if (this.phase == 0) {
                    this.phase = 1;
                    this.hasItem = true;
                    this.endRequested = true;
                    this.advanceRequested = true;
                }

                // Unlike the other scenes, a flagged type 6 node is not restored here; every
                // flagged node that is not type -1 stays out.
                for (int i = 3; i < nodes.length; i++) {
                    Actor actor = new Actor(nodes[i], this);
                    if (actor.type == -1) {
                        this.actors.addElement(actor);
                    } else if (!this.flags[i]) {
                        this.actors.addElement(actor);
                    }
                }
            }

            // Ids outside the listed cases load nothing scene-specific, but scenes 5 to 16 still
            // got the shared resources above.
            default -> {
            }
        }

        // Every scene id, including unknown ones, leaves the canvas with screenState set to the
        // stored difficulty value and the cursor back at 0.
        this.screenState = this.difficulty;
        this.cursorX = 0;
    }
}
