/*
 * Runs the whole game on one full-screen Canvas. A thread started by the constructor ticks at
 * least every 80 ms: it advances the logic for the current gameState and then repaints. paint
 * draws that same state, and keyPressed and keyReleased route input by it. Every screen change
 * goes through state 2, a wipe that calls startLevel(nextState) to rebuild that screen's
 * resources. playerStats, flags, counters, chapter, stage and the parked hero position and scroll
 * outlive each rebuild, so progress carries across maps, battles and saves. The logic thread and
 * the paint thread share all these fields without locking.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 游戏界面，含游戏循环、输入处理和绘制
public class GameScreen extends Canvas implements Runnable, KeyListener {
	static boolean initDone = true;
	/**
	 * Static, so it is shared by every instance. It is set to true whenever a menu starts the
	 * music, and most later play() calls check it first.
	 */
	static boolean musicOn;
	/**
	 * Set by hideNotify. While it is set, run skips all logic, paint shows only a prompt, and only
	 * key -5 clears it.
	 */
	boolean paused;
	MainMIDlet midlet;
	int chapter;
	int stage;
	Font font;
	MusicPlayer music;
	RecordStoreHelper saveManager;
	Vector sprites;
	Vector visibleSprites;
	Random random;
	int frameCounter = 0;
	SpriteSheet[] spriteSheets;
	/**
	 * Starts at 17, the title screen with the music icon. There keys -6 and -7 choose music on or
	 * off and move on to the intro, state 18.
	 */
	byte gameState = 17;
	/**
	 * The state the wipe (state 2) enters through startLevel. On a map, and after startLevel, it
	 * still equals gameState, so saving it records the current map.
	 */
	byte nextState;
	/**
	 * The map state a battle returns to. It is captured in updateGame just before the wipe into
	 * battle state 4.
	 */
	byte savedState;
	private int aboutScroll;
	private Image titleImage;
	private Image moreGameImage;
	SpriteSheet mainMenuSprites;
	private int menuAnim;
	private boolean confirmReturn;
	private boolean saveDone;
	private boolean confirmQuit;
	private int menuCursor;
	private boolean helpVisible;
	private boolean aboutVisible;
	private TextBox helpText;
	private TextBox aboutText;
	private boolean loadRequested;
	private boolean saveConfirm;
	/**
	 * Grows by 16 each tick in state 2. At exactly 224 (14 ticks from 0) startLevel runs and
	 * resets it to 0, so it must start at 0 and move only in steps of 16.
	 */
	private int wipeWidth;
	private TextBox storyText;
	private int textScroll;
	TileMap map;
	Image mapImage;
	private SpriteSheet dialogSprites;
	private int dialogFrame;
	private TextBox[] dialogLines;
	private boolean dialogDone;
	private int dialogLineIndex;
	boolean eventPending;
	private boolean transition;
	private boolean battleStarting;
	/**
	 * The front edge of the curtain in drawTransition. It advances 20 per draw from 10, so it
	 * equals 30 after the first draw; updateGame watches for that value. Past 560 the curtain ends
	 * and the value resets to 10.
	 */
	private int transitionY = 10;
	private SpriteSheet damageSprites;
	private int textCharIndex;
	boolean dialogActive;
	/**
	 * One code per dialog step. Codes 0-9 and 80-99 show a text line with speaker name code % 10;
	 * 10-79 play face animation code % 10 over an actor picked by the tens digit; -2 draws a
	 * bubble at the hero; 100 closes the dialog.
	 */
	private int[] dialogCodes;
	private int dialogCodeIndex;
	private boolean dialogStepDone;
	private boolean dialogSkip;
	int pendingAction = -1;
	boolean needDialogLoad;
	int scriptIndex;
	/**
	 * One flag per actor row of the current stage's data, and also one per battle eventIndex. A
	 * set flag keeps that actor off the map or marks it dead. Saved records hold these flags at
	 * indices 36-55.
	 */
	boolean[] flags = new boolean[20];
	/**
	 * Respawn ticks for each row whose type-6 actor is dead, kept so startLevel can resume the
	 * countdown after a battle or a reload.
	 */
	int[] counters = new int[20];
	private SpriteSheet battleUI;
	private boolean shopOpen;
	private boolean pauseOpen;
	private int shopCursor;
	boolean bossMapPending;
	private int battleMode;
	private int animFrame;
	private SpriteSheet battleHud;
	private SpriteSheet effectSprites;
	private int battleOption;
	private int battleSubOption;
	private int actionIndex;
	private boolean battleTurn;
	private boolean playerWon;
	private boolean battleEnded;
	private boolean playerLost;
	/**
	 * One row per battle participant index. Column 0 holds the chosen command (0, 3 or 4), and -1
	 * means none is set yet.
	 */
	private int[][] actionTable;
	/**
	 * Per-role working copy of GameData.roleStats that outlives every screen. Columns 0-6 are hp,
	 * mp, exp, level, power, stamina and spirit; 7-13 are rewritten by initRole; 32-35 are max hp,
	 * max mp, exp to level and rank exp needed. A save stores row 0, columns 0-35.
	 */
	private int[][] playerStats;
	private boolean waitingForTarget;
	private int targetIndex;
	private boolean actionStarted;
	private boolean hitPlaying;
	private boolean effectActive;
	private int[] effectPos;
	private boolean escapeRequested;
	private int turnCount;
	private int damageType = -1;
	private boolean showDamage;
	private int damageTimer;
	private SpriteSheet numberSprites;
	/**
	 * Indexed like sprites. A value above 0 is drawn as a number, -1 marks an evaded hit and -2
	 * marks the command-3 indicator; 0 draws nothing.
	 */
	private int[] damageValues;
	private boolean aiAttack;
	Image numberImage;
	Image hpBarImage;
	private boolean[] bonusFlags;
	Actor hero;
	Actor nearEnemy1;
	Actor nearEnemy2;
	/**
	 * Stage rows store tile coordinates, so multiplying by the 16-pixel tile size gives pixels.
	 * Column 2 feeds heroY and column 3 feeds heroX, matching how the rest of the class pairs
	 * them.
	 */
	int heroY = GameData.actors[0][1][0][2] * 16;
	int heroX = GameData.actors[0][1][0][3] * 16;
	int heroDir = GameData.actors[0][1][0][5];
	int mapScrollX;
	int mapScrollY;
	int eventIndex;
	boolean gameCleared;
	Image[] logoImages;
	Image musicIcon;
	Image titleLogo;

	/**
	 * Loads only what the title, intro and main menu need, builds the per-role stats copy and the
	 * save helper, and starts the game thread last, after every field run reads has been set.
	 */
	public GameScreen(MainMIDlet midlet) {
		((Canvas) this).setFullScreenMode(true);
		this.midlet = midlet;
		random = new Random();
		ResourceReader res = new ResourceReader();
		logoImages = new Image[10];
		res.open("/Data/LogoData");
		// Fills slots 0-8 from the packed logo data; slot 9 comes from its own image file on the
		// next line.
		for (int i = 0; i < logoImages.length - 1; i++) {
			logoImages[i] = res.getImage(i);
		}
		logoImages[9] = ImageLoader.load("/png/009.png");
		musicIcon = ImageLoader.load("/png/music.png");
		titleLogo = ImageLoader.load("/png/006.png");
		titleImage = ImageLoader.load("/png/firstScreen.png");
		res.open("/Data/MainMenuData");
		mainMenuSprites = new SpriteSheet(res, 0);
		font = Font.getFont(0, 0, 8);
		// Copies roleStats value by value, so later level-ups and shop use change only playerStats
		// and never GameData.
		playerStats = new int[GameData.roleStats.length][GameData.roleStats[0].length];
		for (int i = 0; i < GameData.roleStats.length; i++) {
			for (int j = 0; j < GameData.roleStats[0].length; j++) {
				playerStats[i][j] = GameData.roleStats[i][j];
			}
		}
		helpText = new TextBox(font);
		helpText.setText(GameText.helpText, 200, 0);
		aboutText = new TextBox(font);
		aboutText.setText(GameText.aboutText, 200, 0);
		saveManager = new RecordStoreHelper("MTQZ");
		music = new MusicPlayer();
		music.load("/music/tiger.mid", 1);
		// Starting the thread here means run() can tick before the constructor returns to the
		// MIDlet; state 17 needs only the images loaded above.
		new Thread(this).start();
	}

	/**
	 * Clears all per-screen resources, overlays and battle fields before startLevel loads new
	 * ones. It leaves playerStats, flags, counters, chapter, stage, scriptIndex, eventIndex and
	 * the parked hero position alone, because those carry progress across screens.
	 */
	private void resetState() {
		sprites = null;
		visibleSprites = null;
		frameCounter = 0;
		spriteSheets = null;
		// The player is dropped here without stop(), so each path that sets gameState to 2 calls
		// music.stop() first.
		music = null;
		random = null;
		titleImage = null;
		mainMenuSprites = null;
		menuAnim = 0;
		menuCursor = 0;
		helpVisible = false;
		aboutVisible = false;
		helpText = null;
		aboutText = null;
		confirmQuit = false;
		loadRequested = false;
		saveConfirm = false;
		storyText = null;
		textScroll = 0;
		map = null;
		mapImage = null;
		dialogSprites = null;
		dialogFrame = 0;
		dialogLines = null;
		dialogDone = false;
		dialogLineIndex = 0;
		eventPending = false;
		hero = null;
		nearEnemy1 = null;
		nearEnemy2 = null;
		transition = false;
		transitionY = 10;
		battleUI = null;
		shopOpen = false;
		pauseOpen = false;
		shopCursor = 0;
		damageSprites = null;
		textCharIndex = 0;
		dialogActive = false;
		dialogCodes = null;
		dialogCodeIndex = 0;
		dialogStepDone = false;
		dialogSkip = false;
		needDialogLoad = false;
		battleStarting = false;
		bossMapPending = false;
		battleMode = 1;
		animFrame = 0;
		battleHud = null;
		effectSprites = null;
		battleOption = 0;
		battleSubOption = 0;
		actionIndex = 0;
		battleTurn = false;
		playerWon = false;
		battleEnded = false;
		playerLost = false;
		actionTable = (int[][]) null;
		waitingForTarget = false;
		targetIndex = 0;
		actionStarted = false;
		hitPlaying = false;
		effectActive = false;
		effectPos = null;
		escapeRequested = false;
		turnCount = 0;
		damageType = -1;
		showDamage = false;
		damageTimer = 0;
		numberSprites = null;
		damageValues = null;
		numberImage = null;
		hpBarImage = null;
		bonusFlags = null;
		aiAttack = false;
	}

	/**
	 * Rebuilds the screen for a gameState value and then enters it. chapter, stage, eventIndex and
	 * the parked hero and scroll fields must be set before the call, because stageData and the
	 * battle tables are indexed by them.
	 */
	private void startLevel(int level) {
		resetState();
		int count = 0;
		ResourceReader res = new ResourceReader();
		// Each row is one actor. Row 0 is the hero and the rest are NPCs or enemies whose row
		// index doubles as their flags and counters index.
		int[][] stageData = GameData.actors[chapter][stage];
		sprites = new Vector();
		visibleSprites = new Vector();
		random = new Random();
		// The map states 5-9 and 14-16 all share the exploration music, the help and story boxes,
		// the menu, face and dialog sheets, and a sheet array sized from the stage rows.
		if (level == 5 || level == 6 || level == 7 || level == 8 || level == 9 || level == 14 || level == 15
				|| level == 16) {
			music = new MusicPlayer();
			music.load("/music/ManYou.mid", -1);
			if (musicOn) {
				music.play();
			}
			helpText = new TextBox(font);
			helpText.setText(GameText.helpText, 200, 0);
			storyText = new TextBox(font);
			res.open("/Data/GameMenuData");
			battleUI = new SpriteSheet(res, 0);
			res.open("/Data/FaceData");
			damageSprites = new SpriteSheet(res, 0);
			res.open("/Data/dialogData");
			dialogSprites = new SpriteSheet(res, 0);
			// Sums column 4 of every non-hero row and adds one for the hero. For example, three
			// rows holding 1 each give 4 sheet slots. The cases below fill fixed slots, so the sum
			// must cover them.
			for (int i = 1; i < stageData.length; i++) {
				count += stageData[i][4];
			}
			spriteSheets = new SpriteSheet[count + 1];
		}
		switch (level) {
		case 1:
			// The main-menu case wipes all run progress: stats back to roleStats, flags and
			// counters cleared, and the hero at the chapter 0 start. A later load overwrites these
			// from the record.
			pendingAction = -1;
			scriptIndex = 0;
			eventIndex = 0;
			heroY = GameData.actors[0][1][0][2] * 16;
			heroX = GameData.actors[0][1][0][3] * 16;
			heroDir = GameData.actors[0][1][0][5];
			mapScrollY = 0;
			mapScrollX = 0;
			for (int i = 0; i < GameData.roleStats.length; i++) {
				for (int j = 0; j < GameData.roleStats[0].length; j++) {
					playerStats[i][j] = GameData.roleStats[i][j];
				}
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = false;
				counters[i] = 0;
			}
			titleImage = ImageLoader.load("/png/firstScreen.png");
			ResourceReader menuRes = new ResourceReader();
			menuRes.open("/Data/MainMenuData");
			mainMenuSprites = new SpriteSheet(menuRes, 0);
			helpText = new TextBox(font);
			helpText.setText(GameText.helpText, 200, 0);
			aboutText = new TextBox(font);
			aboutText.setText(GameText.aboutText, 200, 0);
			music = new MusicPlayer();
			music.load("/music/MainMenu.mid", -1);
			if (musicOn) {
				music.play();
			}
			break;
		case 3:
			music = new MusicPlayer();
			music.load("/music/ManYou.mid", -1);
			if (musicOn) {
				music.play();
			}
			storyText = new TextBox(font);
			storyText.setText(GameText.storyText, 220, 0);
			storyText.textColor = 16777215;
			storyText.highlightColor = 16777215;
			break;
		case 4:
			// Battle setup. The hero (row 0 of chapter 0, stage 0) becomes sprites index 0 and the
			// enemy index 1. pickActor, damageValues and the reward code all rely on that order.
			battleMode = 1;
			music = new MusicPlayer();
			music.load("/music/Fight.mid", -1);
			if (musicOn) {
				music.play();
			}
			numberImage = ImageLoader.load("/png/number.png");
			hpBarImage = ImageLoader.load("/png/bloodBack.png");
			effectPos = new int[4];
			bonusFlags = new boolean[3];
			// All 3x4 commands start at -1 until handleBattleKey stores a choice, so a round
			// started by the AI reads -1 and does nothing for the hero.
			actionTable = new int[3][4];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					actionTable[i][j] = -1;
				}
			}
			res.open("/Data/TeXiaoData");
			effectSprites = new SpriteSheet(res, 0);
			res.open("/Data/HertNumData");
			numberSprites = new SpriteSheet(res, 0);
			res.open("/Data/dialogData");
			dialogSprites = new SpriteSheet(res, 0);
			res.open("/Data/FightUIData");
			battleHud = new SpriteSheet(res, 0);
			spriteSheets = new SpriteSheet[2];
			res.open("/Role_FightData/Man_FightData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			// In this class an actor's y field serves as the horizontal screen position and x as
			// the vertical one, so both fighters stand 210 pixels down, 40 and 180 pixels across.
			Actor fighter = new Actor(GameData.actors[0][0][0], this);
			fighter.y = 40;
			fighter.x = 210;
			fighter.direction = 0;
			initRole(fighter);
			sprites.addElement(fighter);
			// The enemy sheet is chosen from the battle entry's type code plus the chapter and
			// stage. eventIndex must be at least 1 here, because the entry read is eventIndex - 1.
			switch (GameData.battles[chapter][stage][eventIndex - 1][0][1]) {
			case 3:
				if (chapter == 0) {
					res.open("/Role_FightData/QiShi_FightData");
					break;
				}
				if (chapter == 1 && stage == 1) {
					res.open("/Role_FightData/QiShi_FightData");
					break;
				}
				if (chapter == 4 && stage == 3) {
					res.open("/Role_FightData/QiShi_FightData");
				}
				break;
			case 4:
				if (chapter == 0) {
					res.open("/Role_FightData/KuLou_FightData");
					break;
				}
				if (chapter == 1) {
					if (stage == 0) {
						res.open("/Role_FightData/NanGua_FightData");
						break;
					}
					if (stage == 1) {
						res.open("/Role_FightData/RuanNi_FightData");
					}
					break;
				}
				if (chapter == 2) {
					if (stage == 0) {
						res.open("/Role_FightData/QiShi_FightData");
						break;
					}
					if (stage == 1) {
						res.open("/Role_FightData/KuLou_FightData");
					}
					break;
				}
				if (chapter == 4) {
					if (stage == 1) {
						res.open("/Role_FightData/KuLou_FightData");
						break;
					}
					if (stage == 2) {
						res.open("/Role_FightData/RuanNi_FightData");
					}
				}
				break;
			default:
				break;
			}
			// If no branch above opened a file, the last file res opened is Man_FightData.
			spriteSheets[1] = new SpriteSheet(res, 0);
			Actor enemy = new Actor(GameData.battles[chapter][stage][eventIndex - 1][0], this);
			enemy.y = 180;
			enemy.x = 210;
			sprites.addElement(enemy);
			// One damage slot for each fighter, two in total.
			damageValues = new int[sprites.size()];
			break;
		case 5:
			// The first village map. Slot 0 holds the hero sheet, 1-2 hold NPC sheets and 3 holds
			// the exit marker; the other map cases use the same layout with fewer slots.
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/map0.png");
			res.open("/MapData/CunZiLi0");
			// The tile map uses 16x16 tiles in a 240x320 view. The scroll values are restored so a
			// return from battle or a load shows the same view.
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			// Block 1 of the same map file goes to the hero, not the map, so the hero must be
			// built after the map file is opened and before res moves on to the sprite files.
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			res.open("/Role_ManYouData/QiShi_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/BanRenMa_ManYouData");
			spriteSheets[2] = new SpriteSheet(res, 0);
			res.open("/Data/ExitData");
			spriteSheets[3] = new SpriteSheet(res, 0);
			// The hero is element 0 of both lists. sortSprites scans sprites only down to index 1
			// and never moves a type-0 actor, so the hero always stays drawable.
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			// Type -1 actors are always placed. Other actors are placed only while their row flag
			// is clear, except that a flagged type-6 actor is placed dead with its saved respawn
			// count, so its timer resumes in updateGame.
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else {
					if (!flags[i]) {
						sprites.addElement(npc);
					}
					if (flags[i] && npc.type == 6) {
						npc.dead = true;
						npc.respawnTimer = counters[i];
						sprites.addElement(npc);
					}
				}
			}
			break;
		case 6:
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/QiShi_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			res.open("/Data/ExitData");
			spriteSheets[2] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/map1.png");
			res.open("/MapData/CunZiLi1");
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else {
					if (!flags[i]) {
						sprites.addElement(npc);
					}
					if (flags[i] && npc.type == 6) {
						npc.dead = true;
						npc.respawnTimer = counters[i];
						sprites.addElement(npc);
					}
				}
			}
			break;
		case 8:
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/QiShi_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			res.open("/Data/ExitData");
			spriteSheets[2] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/shanDong.png");
			res.open("/MapData/ShanDong1");
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else {
					if (!flags[i]) {
						sprites.addElement(npc);
					}
					if (flags[i] && npc.type == 6) {
						npc.dead = true;
						npc.respawnTimer = counters[i];
						sprites.addElement(npc);
					}
				}
			}
			break;
		case 9:
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/QiShi_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			res.open("/Data/ExitData");
			spriteSheets[2] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/shanDong.png");
			res.open("/MapData/ShanDong2");
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else {
					if (!flags[i]) {
						sprites.addElement(npc);
					}
					if (flags[i] && npc.type == 6) {
						npc.dead = true;
						npc.respawnTimer = counters[i];
						sprites.addElement(npc);
					}
				}
			}
			break;
		case 15:
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/QiShi_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			res.open("/Data/ExitData");
			spriteSheets[2] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/map1.png");
			res.open("/MapData/CunZiLi5");
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else {
					if (!flags[i]) {
						sprites.addElement(npc);
					}
					if (flags[i] && npc.type == 6) {
						npc.dead = true;
						npc.respawnTimer = counters[i];
						sprites.addElement(npc);
					}
				}
			}
			break;
		case 16:
			res.open("/Role_ManYouData/Man_ManYouData");
			spriteSheets[0] = new SpriteSheet(res, 0);
			res.open("/Role_ManYouData/MoWang_ManYouData");
			spriteSheets[1] = new SpriteSheet(res, 0);
			mapImage = ImageLoader.load("/png/shenYuan.png");
			res.open("/MapData/ShenYuan");
			map = new TileMap(mapImage, res.readBlock(0), 16, 16, 240, 320);
			map.setScrollX(mapScrollX);
			map.setScrollY(mapScrollY);
			hero = new Actor(stageData[0], this);
			hero.setMapData(res.readBlock(1));
			initRole(hero);
			hero.y = heroY;
			hero.x = heroX;
			hero.setAction(heroDir);
			sprites.addElement(hero);
			visibleSprites.addElement(hero);
			for (int i = 1; i < stageData.length; i++) {
				Actor npc = new Actor(stageData[i], this);
				// The final map has no respawning actors: a set flag simply leaves the actor out.
				if (npc.type == -1) {
					sprites.addElement(npc);
				} else if (!flags[i]) {
					sprites.addElement(npc);
				}
			}
			// Flag 1 marks the final battle as won, so reaching this map again shows the cleared
			// screen. Otherwise eventPending makes updateGame walk the hero to row 1.
			if (flags[1]) {
				gameCleared = true;
				break;
			}
			eventPending = true;
			break;
		default:
			break;
		}
		// Entering the state here, after loading, means run and paint never see the new state with
		// missing resources; zeroing wipeWidth arms the next wipe.
		gameState = nextState;
		wipeWidth = 0;
	}

	/**
	 * Copies the stored base stats of the actor's role into the actor and recomputes the derived
	 * columns 7-13, writing each one back into playerStats first. A save taken later therefore
	 * holds the derived values too.
	 */
	private void initRole(Actor actor) {
		actor.hp = playerStats[actor.roleId][0];
		actor.mp = playerStats[actor.roleId][1];
		actor.exp = playerStats[actor.roleId][2];
		actor.level = playerStats[actor.roleId][3];
		actor.power = playerStats[actor.roleId][4];
		actor.stamina = playerStats[actor.roleId][5];
		actor.spirit = playerStats[actor.roleId][6];
		// Physical attack is rank*100 + power*7 + stamina*3. For example, rank 1, power 10 and
		// stamina 5 give 100 + 70 + 15 = 185.
		playerStats[actor.roleId][7] = playerStats[actor.roleId][21] * 100 + playerStats[actor.roleId][4] * 7
				+ playerStats[actor.roleId][5] * 3;
		actor.physicalAttack = playerStats[actor.roleId][7];
		playerStats[actor.roleId][8] = playerStats[actor.roleId][21] * 30 + playerStats[actor.roleId][4] * 4
				+ playerStats[actor.roleId][5] * 3 + playerStats[actor.roleId][6] * 2;
		actor.defense = playerStats[actor.roleId][8];
		playerStats[actor.roleId][9] = playerStats[actor.roleId][21] * 60 + playerStats[actor.roleId][6] * 10;
		actor.magicAttack = playerStats[actor.roleId][9];
		playerStats[actor.roleId][10] = playerStats[actor.roleId][21] * 40 + playerStats[actor.roleId][4] * 2
				+ playerStats[actor.roleId][5] * 2 + playerStats[actor.roleId][6] * 4;
		actor.magicDefense = playerStats[actor.roleId][10];
		// Roles 0 and 2 attack with physical attack + 500 (685 for the example above); every other
		// role uses magic attack + 1000.
		if (actor.roleId != 0 && actor.roleId != 2) {
			actor.attack = actor.magicAttack + 1000;
		} else {
			actor.attack = actor.physicalAttack + 500;
		}
		for (int i = 0; i < 6; i++) {
			actor.skills[i] = playerStats[actor.roleId][14 + i];
			actor.items[i] = playerStats[actor.roleId][24 + i];
		}
		// Roles 0 and 1 keep a flat 5 for evasion and crit rate. Other roles get 5 + 3 * column 18
		// (or column 19), so column 18 = 2 gives 11.
		if (actor.roleId != 0 && actor.roleId != 1) {
			playerStats[actor.roleId][11] = 5 + 3 * playerStats[actor.roleId][18];
		} else {
			playerStats[actor.roleId][11] = 5;
		}
		actor.evasion = playerStats[actor.roleId][11];
		if (actor.roleId != 0 && actor.roleId != 1) {
			playerStats[actor.roleId][12] = 5 + 3 * playerStats[actor.roleId][19];
		} else {
			playerStats[actor.roleId][12] = 5;
		}
		actor.critRate = playerStats[actor.roleId][12];
		// Speed is rank*6 + stamina*4; rank 1 with stamina 5 gives 26. pickActor orders turns by
		// this value.
		playerStats[actor.roleId][13] = playerStats[actor.roleId][21] * 6 + playerStats[actor.roleId][5] * 4;
		actor.speed = playerStats[actor.roleId][13];
		actor.items[6] = playerStats[actor.roleId][30];
		actor.promotions = playerStats[actor.roleId][20];
		actor.rank = playerStats[actor.roleId][21];
		actor.rankExp = playerStats[actor.roleId][22];
		actor.acted = playerStats[actor.roleId][23];
		actor.score = playerStats[actor.roleId][31];
		actor.maxHp = playerStats[actor.roleId][32];
		actor.maxMp = playerStats[actor.roleId][33];
		actor.expToLevel = playerStats[actor.roleId][34];
		actor.rankExpNeeded = playerStats[actor.roleId][35];
	}

	// 按屏幕范围在可见列表与其余列表之间移动角色，并按 x 排序可见角色
	public void sortSprites() {
		int leftX = 0;
		int rightX = 0;
		// Walks backwards from the end down to index 1, so removing element i never shifts an
		// unvisited index and the hero at index 0 is never touched. Non-hero actors keep map
		// coordinates, so adding the scroll gives screen coordinates.
		for (int i = sprites.size() - 1; i >= 1; i--) {
			Actor actor = (Actor) sprites.elementAt(i);
			// Twice the first frame's column-2 magnitude is used as the width around the anchor;
			// column 3's magnitude is the height above it.
			int size = Math.abs(actor.frames[0][2]) * 2;
			int extent = Math.abs(actor.frames[0][3]);
			int screenY = actor.y + map.getScrollX();
			int screenX = actor.x + map.getScrollY();
			// An actor becomes visible when its left or right edge lies within 0..240, its top or
			// anchor lies within 0..320, and it is not dead.
			if (((screenY - size / 2 >= 0 && screenY - size / 2 <= 240)
					|| (screenY + size / 2 >= 0 && screenY + size / 2 <= 240))
					&& ((screenX - extent >= 0 && screenX - extent <= 320) || (screenX >= 0 && screenX <= 320))
					&& !actor.dead) {
				visibleSprites.addElement(actor);
				sprites.removeElementAt(i);
			}
		}
		for (int i = visibleSprites.size() - 1; i >= 0; i--) {
			Actor actor = (Actor) visibleSprites.elementAt(i);
			int size = Math.abs(actor.frames[0][2]) * 2;
			int extent = Math.abs(actor.frames[0][3]);
			int screenY = actor.y + map.getScrollX();
			int screenX = actor.x + map.getScrollY();
			if ((screenY - size / 2 < 0 && screenY + size / 2 < 0)
					|| (screenY - size / 2 > 240 && screenY + size / 2 > 240)
					|| (screenX - extent < 0 && screenX < 0)
					|| (screenX - extent > 320 && screenX > 320)) {
				// Off-screen actors go back to sprites, except type 0, which stays in the visible
				// list.
				if (actor.type != 0) {
					visibleSprites.removeElementAt(i);
					sprites.addElement(actor);
				}
			}
		}
		// An exchange sort by the vertical position field, so actors lower on screen draw later
		// and overlap those above. The hero keeps screen coordinates, so its value has the scroll
		// subtracted to compare in map space.
		for (int i = visibleSprites.size() - 1; i >= 0; i--) {
			for (int j = visibleSprites.size() - 1; j >= i + 1; j--) {
				Actor actorA = (Actor) visibleSprites.elementAt(i);
				Actor actorB = (Actor) visibleSprites.elementAt(j);
				// Example: the hero at screen 150 with scroll -100 compares as 250. An NPC at map
				// 200 then sorts before the hero and is drawn under it.
				if (actorA.type == 0 && actorB.type != 0) {
					leftX = actorA.x - map.getScrollY();
					rightX = actorB.x;
				} else if (actorB.type == 0 && actorA.type != 0) {
					leftX = actorA.x;
					rightX = actorB.x - map.getScrollY();
				} else if (actorA.type != 0 && actorB.type != 0) {
					leftX = actorA.x;
					rightX = actorB.x;
				}
				if (leftX > rightX) {
					visibleSprites.setElementAt(actorB, i);
					visibleSprites.setElementAt(actorA, j);
				}
			}
		}
	}

	/**
	 * Shows logo 0 for the first 20 frames and logo 1 for frames 20-39. run leaves state 0 at
	 * frame 40.
	 */
	private void drawSplash(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		if (frameCounter < 20) {
			graphics.drawImage(logoImages[0], 120, 160, 3);
		} else if (frameCounter >= 20 && frameCounter < 40) {
			graphics.drawImage(logoImages[1], 120, 160, 3);
		}
	}

	/**
	 * Draws the title, the animated menu band and the item row for menuCursor. Help, About and
	 * quit confirmation each repaint the whole screen over the menu, in that order.
	 */
	private void drawMainMenu(Graphics graphics) {
		int top = 18;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(titleImage, 0, 0, 0);
		mainMenuSprites.drawAnimFrame(120, 320 - top, 0, menuAnim, 0, graphics);
		// The item row uses animation 1 while music is on and animation 2 while it is off, so the
		// music entry shows its current setting.
		if (!musicOn) {
			mainMenuSprites.drawAnimFrame(120, 320 - top + 8, 2, menuCursor, 0, graphics);
		} else {
			mainMenuSprites.drawAnimFrame(120, 320 - top + 8, 1, menuCursor, 0, graphics);
		}
		if (helpVisible) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			mainMenuSprites.drawFrame(120, 20, 4, 0, graphics);
			helpText.textColor = 16777215;
			helpText.highlightColor = 16777215;
			helpText.draw(graphics, 20, 40, 20, 40, 240, 0);
			graphics.setColor(16777215);
			graphics.drawString("返回", 236, 316, 40);
		}
		if (aboutVisible) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			mainMenuSprites.drawFrame(120, 20, 5, 0, graphics);
			aboutText.textColor = 16777215;
			aboutText.highlightColor = 16777215;
			aboutText.draw(graphics, 20, 40 + aboutScroll, 20, 40, 240, 0);
			// Ten frames after About opens, the text starts rising 2 pixels per frame.
			if (frameCounter > 10) {
				aboutScroll -= 2;
			}
			// Once the text has risen its full height (lineCount * 20) above its start, it
			// restarts from 320, the bottom edge. With 12 lines that happens below -240.
			if (aboutScroll < -aboutText.lineCount * 20) {
				aboutScroll = 320;
			}
			graphics.setColor(16777215);
			graphics.drawString("返回", 236, 316, 40);
		}
		if (confirmQuit) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("确认退出", 120, 160, 17);
			graphics.drawString("否", 0, 316, 36);
			graphics.drawString("是", 240, 316, 40);
		}
	}

	/**
	 * Draws a 10-pixel band at y 280-289 whose length is wipeWidth, with five colours running from
	 * the outer rows to the middle. Inner rows reach i pixels further, so at width 32 the rows end
	 * at 32..35.
	 */
	private void drawWipe(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				graphics.setColor(12675837);
			} else if (i == 1) {
				graphics.setColor(13663483);
			} else if (i == 2) {
				graphics.setColor(14591483);
			} else if (i == 3) {
				graphics.setColor(15453179);
			} else if (i == 4) {
				graphics.setColor(15783932);
			}
			if (i == 4) {
				graphics.drawLine(0, 280 + i, wipeWidth + 3, 280 + i);
				graphics.drawLine(0, 289 - i, wipeWidth + 3, 289 - i);
			} else {
				graphics.drawLine(0, 280 + i, wipeWidth + i, 280 + i);
				graphics.drawLine(0, 289 - i, wipeWidth + i, 289 - i);
			}
		}
	}

	/**
	 * The story scroll. Once textScroll passes every line (lineCount * 20), paint itself queues
	 * the first map (stage 1, state 5) with a dialog pending, the same as pressing -7 in state 3.
	 */
	private void drawSkipScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (textScroll < storyText.lineCount * 20) {
			storyText.draw(graphics, 120, 80 - textScroll, 20, 80, 100, 1);
			graphics.setColor(16777215);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("跳过", 236, 316, 40);
		} else {
			stage = 1;
			nextState = 5;
			dialogActive = true;
			needDialogLoad = true;
			gameState = 2;
			music.stop();
		}
	}

	/**
	 * Draws one frame of the scripted dialog and advances it. The text and codes are loaded lazily
	 * on the first call, then faces, the box animation, the text and the closing run in that
	 * order. Much of the advancing happens here in paint rather than in run.
	 */
	private void drawDialog(Graphics graphics) {
		if (needDialogLoad) {
			ResourceReader res = new ResourceReader();
			Object unusedRef = null;
			if (gameState == 5) {
				res.open("/StringData/CunZiLi0_String");
			} else if (gameState == 6) {
				res.open("/StringData/CunZiLi1_String");
			} else if (gameState == 7) {
				res.open("/StringData/CunZiLi2_String");
			} else if (gameState == 15 || gameState == 16) {
				res.open("/StringData/ShenYuan_String");
			}
			// The string set is chosen by gameState and scriptIndex, and the codes come from
			// GameText for the same chapter, stage and script. Both must list the text steps in
			// the same order, because dialogLineIndex and dialogCodeIndex advance together.
			String[] lines = res.readStrings(scriptIndex);
			dialogLines = new TextBox[lines.length];
			for (int i = 0; i < dialogLines.length; i++) {
				dialogLines[i] = new TextBox(font);
				dialogLines[i].setText(lines[i], 220, 0);
			}
			dialogCodes = new int[GameText.dialogScripts[chapter][stage][scriptIndex].length];
			for (int i = 0; i < GameText.dialogScripts[chapter][stage][scriptIndex].length; i++) {
				dialogCodes[i] = GameText.dialogScripts[chapter][stage][scriptIndex][i];
			}
			needDialogLoad = false;
		}
		// Face codes play only if the script starts with one or the box has already opened
		// (dialogSkip). Each face code shows its animation one frame per paint, then moves to the
		// next code.
		if ((dialogCodes[0] >= 10 && dialogCodes[0] < 80 || dialogSkip)
				&& dialogCodes[dialogCodeIndex] >= 10 && dialogCodes[dialogCodeIndex] < 80
				&& dialogCodes[dialogCodeIndex] != 100) {
			// Example: code 23 has tens digit 2, so it draws face animation 3 beside nearEnemy1
			// using map-to-screen offsets. Once textCharIndex passes that animation's length, the
			// code index moves on.
			if (textCharIndex < damageSprites.animations[dialogCodes[dialogCodeIndex] % 10].length) {
				if (dialogCodes[dialogCodeIndex] / 10 == 1) {
					damageSprites.drawAnimFrame(hero.y - 10, hero.x - 40, dialogCodes[dialogCodeIndex] % 10,
							textCharIndex, 0, graphics);
				} else if (dialogCodes[dialogCodeIndex] / 10 == 2) {
					damageSprites.drawAnimFrame(nearEnemy1.y + map.getScrollX() - 10,
							nearEnemy1.x + map.getScrollY() - 40, dialogCodes[dialogCodeIndex] % 10, textCharIndex, 0,
							graphics);
				} else if (dialogCodes[dialogCodeIndex] / 10 == 3) {
					damageSprites.drawAnimFrame(nearEnemy2.y + map.getScrollX() - 10,
							nearEnemy2.x + map.getScrollY() - 40, dialogCodes[dialogCodeIndex] % 10, textCharIndex, 0,
							graphics);
				} else if (dialogCodes[dialogCodeIndex] / 10 >= 4) {
					damageSprites.drawAnimFrame(hero.y + 10, hero.x - 80, dialogCodes[dialogCodeIndex] % 10,
							textCharIndex, 0, graphics);
				} else if (dialogCodes[dialogCodeIndex + 1] < 0) {
					if (hero.direction == 0 || hero.direction == 4) {
						damageSprites.drawAnimFrame(hero.y - 10, hero.x - 65, dialogCodes[dialogCodeIndex] % 10,
								textCharIndex, 0, graphics);
					}
					if (hero.direction == 1 || hero.direction == 5) {
						damageSprites.drawAnimFrame(hero.y - 10, hero.x, dialogCodes[dialogCodeIndex] % 10,
								textCharIndex, 0, graphics);
					}
					if (hero.direction == 2 || hero.direction == 6) {
						damageSprites.drawAnimFrame(hero.y - 20, hero.x - 40, dialogCodes[dialogCodeIndex] % 10,
								textCharIndex, 0, graphics);
					}
					if (hero.direction == 3 || hero.direction == 7) {
						damageSprites.drawAnimFrame(hero.y + 20, hero.x - 40, dialogCodes[dialogCodeIndex] % 10,
								textCharIndex, 0, graphics);
					}
				}
				textCharIndex++;
			} else {
				dialogCodeIndex++;
				dialogStepDone = true;
				textCharIndex = 0;
			}
		}
		// The box's opening animation runs when the script starts with a text code, or once a face
		// step has ended. After its last frame, dialogDone and dialogSkip stay set for the rest of
		// this dialog.
		if (dialogCodes[0] < 10 || dialogCodes[0] >= 80 && dialogCodes[0] < 100 || dialogStepDone) {
			if (dialogFrame < dialogSprites.animations[0].length) {
				dialogSprites.drawAnimFrame(0, 320, 0, dialogFrame, 0, graphics);
				dialogFrame++;
			} else {
				dialogDone = true;
				dialogSkip = true;
			}
		}
		if (dialogDone) {
			dialogSprites.drawAnimFrame(0, 320, 0, dialogFrame - 1, 0, graphics);
			// Speaker names come from code % 10, so both 3 and 83 show speakerNames[3].
			if (dialogCodes[dialogCodeIndex] >= 0 && dialogCodes[dialogCodeIndex] <= 9
					|| dialogCodes[dialogCodeIndex] >= 80 && dialogCodes[dialogCodeIndex] < 100) {
				graphics.setColor(16711680);
				graphics.drawString(GameText.speakerNames[dialogCodes[dialogCodeIndex] % 10], 25, 225, 0);
			}
			if (dialogCodes[dialogCodeIndex] < 10
					|| dialogCodes[dialogCodeIndex] >= 80 && dialogCodes[dialogCodeIndex] < 100) {
				// Code -2 draws the line in a bubble frame near the hero instead of the bottom
				// box.
				if (dialogCodes[dialogCodeIndex] != -2) {
					dialogLines[dialogLineIndex].draw(graphics, 13, 250, 20, 250, 60, 0);
				} else if (dialogCodes[dialogCodeIndex] == -2) {
					dialogSprites.drawFrame(hero.y, hero.x - 40, 0, 0, graphics);
					dialogLines[dialogLineIndex].draw(graphics, hero.y - 72, hero.x - 70, 20, hero.x - 70, 20, 0);
				}
			}
		}
		// Code 100 closes the box by counting dialogFrame down. updateGame also counts it down
		// each tick, and everything resets only when it reaches exactly 0.
		if (dialogCodes[dialogCodeIndex] == 100) {
			dialogFrame--;
			if (dialogFrame == 0) {
				dialogDone = false;
				dialogActive = false;
				needDialogLoad = false;
				dialogSkip = false;
				dialogStepDone = false;
				dialogLines = null;
				dialogCodes = null;
				dialogFrame = 0;
				dialogCodeIndex = 0;
				dialogLineIndex = 0;
				textCharIndex = 0;
				// After the first map's dialog for event 18, bossMapPending makes updateGame start
				// the battle.
				if (gameState == 5 && eventIndex == 18) {
					bossMapPending = true;
				}
				// Follow-ups that depend on the map and script: state 6 and script 0 of state 7
				// run the curtain transition, and state 6 advances to script 1.
				if (gameState == 6) {
					if (scriptIndex == 0) {
						transition = true;
						scriptIndex = 1;
					}
				} else if (gameState == 7) {
					if (scriptIndex == 0) {
						transition = true;
					}
				} else if (gameState == 15) {
					// Ending script 0 on state 15 moves straight to the final map (chapter 4,
					// stage 3) with the hero at row 0's tile column and 120 pixels across.
					if (scriptIndex == 0) {
						nextState = 16;
						gameState = 2;
						music.stop();
						chapter = 4;
						stage = 3;
						scriptIndex = 0;
						mapScrollX = 0;
						mapScrollY = 0;
						heroY = 120;
						heroX = GameData.actors[chapter][stage][0][3] * 16;
						heroDir = GameData.actors[chapter][stage][0][5];
					}
				} else if (gameState == 16) {
					// On the final map, script 1 starts the curtain and script 2 returns to the
					// main menu at chapter 0, stage 0.
					if (scriptIndex == 1) {
						transition = true;
					} else if (scriptIndex == 2) {
						nextState = 1;
						gameState = 2;
						stage = 0;
						chapter = 0;
						music.stop();
					}
				}
			}
		}
	}

	/**
	 * Draws the map, then the visible actors in sorted order, then the soft-key labels and any
	 * overlay. The cleared-game screen is drawn last so it covers everything.
	 */
	private void drawGame(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		map.draw(graphics);
		// Sorting here moves actors between sprites and visibleSprites from the paint thread;
		// updateGame reads both lists on the logic thread.
		sortSprites();
		for (int i = 0; i < visibleSprites.size(); i++) {
			((Actor) visibleSprites.elementAt(i)).draw(graphics);
		}
		graphics.setColor(16711680);
		graphics.drawString("菜单", 236, 316, 40);
		graphics.drawString("系统", 0, 316, 36);
		if (shopOpen) {
			drawShop(graphics);
		}
		if (pauseOpen) {
			drawPauseMenu(graphics);
		}
		if (dialogActive) {
			drawDialog(graphics);
		}
		if (transition) {
			drawTransition(graphics);
		}
		if (gameCleared) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("您已经通关", 120, 140, 17);
			graphics.drawString("请返回主菜单", 120, 180, 17);
			graphics.drawString("返回", 236, 316, 40);
		}
	}

	/**
	 * A falling curtain of 20 columns, each 16 pixels wide. Column c's solid edge sits 15*c pixels
	 * behind transitionY, so the front is diagonal. Seven shrinking squares above each edge form a
	 * tapered fringe.
	 */
	private void drawTransition(Graphics graphics) {
		graphics.setColor(0);
		// Example: at transitionY 110, column 0 is solid from y 110 down and column 2 from y 80
		// down.
		for (int col = 0; col < 20; col++) {
			int offset = 14;
			// Rows 1-7 draw squares of 14, 12, ... 2 pixels. offset piles each one above the last,
			// and rows 8 fills from the edge to the bottom of the screen.
			for (int row = 1; row < 9; row++) {
				if (row == 8) {
					graphics.fillRect(col * 16, transitionY - 15 * col, 16, 320 - (transitionY - 15 * col));
				} else {
					graphics.fillRect(col * 16 + row, transitionY - 15 * col - offset - row * row, 16 - row * 2,
							16 - row * 2);
					offset = offset + 16 - row * 2;
				}
			}
		}
		// Advancing here ties the curtain's speed to repaints; updateGame only reads the value.
		transitionY += 20;
		if (transitionY > 560) {
			transition = false;
			transitionY = 10;
		}
	}

	/**
	 * Draws value as sprite digits, using frame base + digit and spacing pixels between digits.
	 * Mode 0 starts at x and grows right; mode 1 ends at x and grows left. Values above 9999 show
	 * as 9999, and negative values draw nothing.
	 */
	private void drawNumber(int value, int x, int y, int mode, SpriteSheet sheet, int base, int spacing,
			Graphics graphics) {
		if (value > 9999) {
			value = 9999;
		}
		if (mode == 0) {
			if (value >= 0 && value <= 9) {
				sheet.drawFrame(x, y, base + value, 0, graphics);
			} else if (value >= 10 && value <= 99) {
				sheet.drawFrame(x, y, base + value / 10, 0, graphics);
				sheet.drawFrame(x + spacing, y, base + value % 10, 0, graphics);
			} else if (value >= 100 && value <= 999) {
				sheet.drawFrame(x, y, base + value / 100, 0, graphics);
				sheet.drawFrame(x + spacing, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x + spacing * 2, y, base + value % 10, 0, graphics);
			} else if (value >= 1000 && value <= 9999) {
				sheet.drawFrame(x, y, base + value / 1000, 0, graphics);
				sheet.drawFrame(x + spacing, y, base + value % 1000 / 100, 0, graphics);
				sheet.drawFrame(x + spacing * 2, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x + spacing * 3, y, base + value % 10, 0, graphics);
			} else if (value >= 10000 && value <= 99999) {
				sheet.drawFrame(x, y, base + value / 10000, 0, graphics);
				sheet.drawFrame(x + spacing, y, base + value % 10000 / 1000, 0, graphics);
				sheet.drawFrame(x + spacing * 2, y, base + value % 1000 / 100, 0, graphics);
				sheet.drawFrame(x + spacing * 3, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x + spacing * 4, y, base + value % 10, 0, graphics);
			}
		} else if (mode == 1) {
			// Right-aligned example: 345 at x 84 with spacing 6 puts 3 at 72, 4 at 78 and 5 at 84.
			if (value >= 0 && value <= 9) {
				sheet.drawFrame(x, y, base + value, 0, graphics);
			} else if (value >= 10 && value <= 99) {
				sheet.drawFrame(x - spacing, y, base + value / 10, 0, graphics);
				sheet.drawFrame(x, y, base + value % 10, 0, graphics);
			} else if (value >= 100 && value <= 999) {
				sheet.drawFrame(x - spacing * 2, y, base + value / 100, 0, graphics);
				sheet.drawFrame(x - spacing, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x, y, base + value % 10, 0, graphics);
			} else if (value >= 1000 && value <= 9999) {
				sheet.drawFrame(x - spacing * 3, y, base + value / 1000, 0, graphics);
				sheet.drawFrame(x - spacing * 2, y, base + value % 1000 / 100, 0, graphics);
				sheet.drawFrame(x - spacing, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x, y, base + value % 10, 0, graphics);
			} else if (value >= 10000 && value <= 99999) {
				sheet.drawFrame(x - spacing * 4, y, base + value / 10000, 0, graphics);
				sheet.drawFrame(x - spacing * 3, y, base + value % 10000 / 1000, 0, graphics);
				sheet.drawFrame(x - spacing * 2, y, base + value % 1000 / 100, 0, graphics);
				sheet.drawFrame(x - spacing, y, base + value % 100 / 10, 0, graphics);
				sheet.drawFrame(x, y, base + value % 10, 0, graphics);
			}
		}
	}

	/**
	 * The in-map system menu: five items 20 pixels apart. Anchor 33 centres each string with its
	 * bottom at the given y.
	 */
	private void drawPauseMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(70, 100, 100, 120);
		graphics.setColor(16711680);
		graphics.drawRect(69, 99, 101, 121);
		graphics.setColor(16777215);
		graphics.drawString("继续游戏", 120, 125, 33);
		graphics.drawString("存储游戏", 120, 145, 33);
		graphics.drawString("游戏帮助", 120, 165, 33);
		if (!musicOn) {
			graphics.drawString("音乐   关", 120, 185, 33);
		} else {
			graphics.drawString("音乐   开", 120, 185, 33);
		}
		graphics.drawString("返回主菜单", 120, 205, 33);
		graphics.setColor(16711680);
		// The selected item is drawn again in red over its white copy.
		switch (menuCursor) {
		case 0:
			graphics.drawString("继续游戏", 120, 125, 33);
			break;
		case 1:
			graphics.drawString("存储游戏", 120, 145, 33);
			break;
		case 2:
			graphics.drawString("游戏帮助", 120, 165, 33);
			break;
		case 3:
			if (!musicOn) {
				graphics.drawString("音乐   关", 120, 185, 33);
			} else {
				graphics.drawString("音乐   开", 120, 185, 33);
			}
			break;
		case 4:
			graphics.drawString("返回主菜单", 120, 205, 33);
			break;
		default:
			break;
		}
		if (helpVisible) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			helpText.textColor = 16777215;
			helpText.draw(graphics, 120, 20, 20, 20, 280, 1);
			graphics.setColor(16777215);
			graphics.drawString("帮   助", 120, 20, 33);
			graphics.drawString("返回", 236, 316, 40);
		}
		// The save prompt replaces the whole screen. saveDone switches it to the success message
		// until handleSaveKey clears both flags.
		if (saveConfirm) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			if (!saveDone) {
				graphics.drawString("是否存档", 120, 160, 17);
				graphics.drawString("否", 0, 316, 36);
				graphics.drawString("是", 240, 316, 40);
			} else {
				graphics.setColor(16711680);
				graphics.drawString("存储成功！", 120, 160, 17);
				graphics.setColor(16777215);
				graphics.drawString("返回", 240, 316, 40);
			}
		}
		// The return prompt shares saveDone with the save prompt.
		if (confirmReturn) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			if (!saveDone) {
				graphics.drawString("是否返回主菜单", 120, 160, 17);
				graphics.drawString("否", 0, 316, 36);
				graphics.drawString("是", 240, 316, 40);
			} else {
				graphics.drawString("存储成功！", 120, 160, 17);
				graphics.drawString("返回", 240, 316, 40);
			}
		}
	}

	/**
	 * A status panel for role 0: level, hp over max hp, exp over exp-to-level and the column-26
	 * count that handleShopKey spends.
	 */
	private void drawShop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		battleUI.drawFrame(120, 160, 0, 0, graphics);
		// The highlight moves 32 pixels per cursor step.
		battleUI.drawFrame(120 + 32 * shopCursor, 160, 11, 0, graphics);
		drawNumber(playerStats[0][3], 70, 87, 0, battleUI, 1, 6, graphics);
		drawNumber(playerStats[0][0], 84, 100, 1, battleUI, 1, 6, graphics);
		drawNumber(playerStats[0][32], 98, 100, 0, battleUI, 1, 6, graphics);
		drawNumber(playerStats[0][2], 84, 160, 1, battleUI, 1, 6, graphics);
		drawNumber(playerStats[0][34], 98, 160, 0, battleUI, 1, 6, graphics);
		drawNumber(playerStats[0][26], 56, 225, 0, battleUI, 1, 6, graphics);
		graphics.setColor(16777215);
		graphics.drawString("返回", 236, 316, 40);
	}

	// 返回本轮应行动角色的下标，全部行动完毕时返回 -1
	private int pickActor() {
		// Returns a sprites index rather than a role id: type 0 maps roleId to itself and other
		// types map to roleId + 1. So with hero role 0 and enemy role 0, the hero is index 0 and
		// the enemy index 1.
		int result = 0;
		Actor best = (Actor) sprites.elementAt(0);
		// The start is the first actor that is alive and has not acted.
		for (int i = 0; i < sprites.size(); i++) {
			if (!((Actor) sprites.elementAt(i)).dead && ((Actor) sprites.elementAt(i)).acted == 0) {
				best = (Actor) sprites.elementAt(i);
				break;
			}
		}
		// The scan stops at the first dead or acted actor. Among the actors before it, the highest
		// speed wins, and ties go to the later one.
		for (int i = 0; i < sprites.size(); i++) {
			Actor candidate = (Actor) sprites.elementAt(i);
			if (candidate.dead || candidate.acted == 1) {
				break;
			}
			if (candidate.speed >= best.speed) {
				best = candidate;
			}
		}
		int i;
		// If even the chosen actor has acted or is dead, the round is over and -1 tells
		// updateBattle to start a new one.
		if (best.acted == 0 && !best.dead) {
			if (best.type == 0) {
				i = best.roleId;
			} else {
				i = best.roleId + 1;
			}
		} else {
			i = -1;
		}
		return i;
	}

	/**
	 * Draws a damage number with the HP-number sheet, 10 pixels per digit, all animated by
	 * damageTimer. A frame is then laid over the first digit: 12 when damageType is 3 and
	 * targetIndex is 1, otherwise 11. Mode 1 (evaded) and mode 2 (the command-3 indicator) draw a
	 * single marker instead.
	 */
	private void drawDamage(int value, int x, int y, int mode, Graphics graphics) {
		if (value > 9999) {
			value = 9999;
		}
		if (mode == 0) {
			if (value >= 0 && value <= 9) {
				numberSprites.drawAnimFrame(x, y, value, damageTimer, 0, graphics);
			} else if (value >= 10 && value <= 99) {
				numberSprites.drawAnimFrame(x, y, value / 10, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 10, y, value % 10, damageTimer, 0, graphics);
			} else if (value >= 100 && value <= 999) {
				numberSprites.drawAnimFrame(x, y, value / 100, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 10, y, value % 100 / 10, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 20, y, value % 10, damageTimer, 0, graphics);
			} else if (value >= 1000 && value <= 9999) {
				numberSprites.drawAnimFrame(x, y, value / 1000, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 10, y, value % 1000 / 100, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 20, y, value % 100 / 10, damageTimer, 0, graphics);
				numberSprites.drawAnimFrame(x + 30, y, value % 10, damageTimer, 0, graphics);
			}
			if ((damageType == 3 & targetIndex == 1) != false) {
				numberSprites.drawAnimFrame(x, y, 12, damageTimer, 0, graphics);
			} else {
				numberSprites.drawAnimFrame(x, y, 11, damageTimer, 0, graphics);
			}
		} else if (mode == 1) {
			numberSprites.drawAnimFrame(x, y, 10, damageTimer, 0, graphics);
		} else if (mode == 2) {
			numberSprites.drawAnimFrame(x, y, 13, damageTimer, 0, graphics);
		}
	}

	/**
	 * Draws one battle frame: fighters, hit effect, damage numbers, command HUD or turn banner,
	 * turn counter, hero HP bar, and the result panels.
	 */
	private void drawBattle(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		// Enemies are drawn first and the hero, index 0, last, so the hero sits on top.
		for (int i = 1; i < sprites.size(); i++) {
			((Actor) sprites.elementAt(i)).draw(graphics);
		}
		((Actor) sprites.elementAt(0)).draw(graphics);
		if (effectActive) {
			effectSprites.drawAnimFrame(effectPos[0], effectPos[1], effectPos[2], effectPos[3], 0, graphics);
		}
		if (showDamage) {
			for (int i = 0; i < sprites.size(); i++) {
				Actor actor = (Actor) sprites.elementAt(i);
				if (damageValues[i] > 0) {
					drawDamage(damageValues[i], actor.y + 10, actor.x - 60, 0, graphics);
				} else if (damageValues[i] == -1) {
					drawDamage(0, actor.y + 10, actor.x - 60, 1, graphics);
				} else if (damageValues[i] == -2) {
					drawDamage(0, actor.y + 10, actor.x - 60, 2, graphics);
				}
			}
		}
		// Outside a turn, the command HUD plays its 7-frame opening once and then shows the frame
		// for battleSubOption. animFrame stops at 8, so the static frame stays up.
		if (!battleTurn) {
			int offset = 0;
			switch (battleMode) {
			case 0:
				dialogSprites.drawAnimFrame(120, 160, 3, battleOption, 0, graphics);
				break;
			case 1:
				if (animFrame < 7) {
					battleHud.drawAnimFrame(140, 160 + offset, 1, animFrame, 0, graphics);
				} else {
					battleHud.drawFrame(140, 160 + offset, 7 + battleSubOption, 0, graphics);
				}
				if (animFrame < 8) {
					animFrame++;
				}
				break;
			default:
				break;
			}
		} else {
			// During a turn the banner alternates between frames 0 and 1 of animation 3.
			battleHud.drawAnimFrame(120, 30, 3, animFrame++, 0, graphics);
			if (animFrame > 1) {
				animFrame = 0;
			}
		}
		battleHud.drawFrame(120, 330, 0, 0, graphics);
		// Shows turnCount + 1 as two digits by clipping 12x15 windows over a strip image and
		// shifting it 11 pixels per digit. Example: turn 12 shifts the tens copy to 129 and the
		// ones copy to 133.
		if (battleMode != 0) {
			int tens = (turnCount + 1) / 10;
			int ones = (turnCount + 1) % 10;
			battleHud.drawFrame(120, 30, 16, 0, graphics);
			graphics.setClip(140, 25, 12, 15);
			graphics.clipRect(140, 25, 12, 15);
			graphics.drawImage(numberImage, 140 - tens * 11, 25, 0);
			graphics.setClip(155, 25, 12, 15);
			graphics.clipRect(155, 25, 12, 15);
			graphics.drawImage(numberImage, 155 - ones * 11, 25, 0);
			graphics.setClip(0, 0, 240, 320);
		}
		// The missing share of hp sets the clip width, and that width grows leftwards from x 118.
		// Example: hp 300 of 400 is 75%, so an image 100 pixels wide shows 25 pixels starting at x
		// 93.
		int hpPercent = ((Actor) sprites.elementAt(0)).hp * 100 / ((Actor) sprites.elementAt(0)).maxHp;
		graphics.setClip(118 - (100 - hpPercent) * hpBarImage.getWidth() / 100, 298,
				(100 - hpPercent) * hpBarImage.getWidth() / 100, 10);
		graphics.drawImage(hpBarImage, 60, 300, 0);
		// The win panel shows the enemy's item-2 and exp rewards. bonusFlags[0], set on a level-up
		// in updateBattle, adds frame 14.
		if (playerWon) {
			dialogSprites.drawFrame(120, 160, 11, 0, graphics);
			dialogSprites.drawFrame(120, 160, 12, 0, graphics);
			if (bonusFlags[0]) {
				dialogSprites.drawFrame(120, 160, 14, 0, graphics);
			}
			drawNumber(((Actor) sprites.elementAt(1)).items[2], 100, 174, 1, dialogSprites, 15, 11, graphics);
			drawNumber(((Actor) sprites.elementAt(1)).exp, 82, 200, 0, dialogSprites, 15, 11, graphics);
		}
		if (playerLost) {
			dialogSprites.drawFrame(120, 160, 13, 0, graphics);
		}
	}

	/**
	 * Intro animation. After frame 10, the right slot cycles through logo images 3-5 and the
	 * middle and left slots follow one image behind. They settle on images 6, 7 and 8 at frames
	 * 32, 40 and 45.
	 */
	public void drawIntro(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.clipRect(0, 0, 241, 321);
		graphics.drawImage(logoImages[0], 120, 160, 3);
		int rightIdx = 2;
		int midIdx = 1;
		int leftIdx = 6;
		int leftY = 0;
		int midY = 0;
		int rightY = 0;
		// Example: at frame 14 the right slot shows 14%3+3 = 5, the middle wraps from 5 to 3, and
		// the left still shows 6.
		if (frameCounter > 10) {
			rightIdx = frameCounter % 3 + 3;
		}
		if (frameCounter > 13) {
			if (rightIdx == 5) {
				midIdx = 3;
			} else {
				midIdx = rightIdx + 1;
			}
		}
		if (frameCounter > 15) {
			if (midIdx == 5) {
				leftIdx = 3;
			} else {
				leftIdx = midIdx + 1;
			}
		}
		if (frameCounter > 32) {
			midIdx = 6;
		}
		if (frameCounter > 40) {
			rightIdx = 7;
		}
		if (frameCounter > 45) {
			leftIdx = 8;
		}
		graphics.drawImage(logoImages[leftIdx], 67, 160 + leftY, 3);
		graphics.drawImage(logoImages[midIdx], 119, 160 + midY, 3);
		graphics.drawImage(logoImages[rightIdx], 171, 160 + rightY, 3);
		// After frame 60 the logo images are released and the menu music is loaded. Because this
		// runs in paint, the menu starts on the next tick.
		if (frameCounter > 60) {
			logoImages = null;
			musicIcon = null;
			titleLogo = null;
			music.stop();
			music.load("/music/MainMenu.mid", -1);
			if (musicOn) {
				music.play();
			}
			gameState = 1;
		}
	}

	/**
	 * Draws according to the current state only; the paused prompt takes priority over every
	 * state.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		if (paused) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("按确定键继续！", 120, 160, 17);
			return;
		}
		switch (gameState) {
		case 0:
			drawSplash(graphics);
			break;
		case 1:
			drawMainMenu(graphics);
			break;
		case 2:
			drawWipe(graphics);
			break;
		case 3:
			drawSkipScreen(graphics);
			break;
		case 4:
			drawBattle(graphics);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 14:
		case 15:
		case 16:
			drawGame(graphics);
			break;
		// The title screen: the logo on top, the title image at three quarters of the free height,
		// and the music icon centred near the bottom.
		case 17:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(logoImages[9], (240 - logoImages[9].getWidth()) / 2, 20, 0);
			graphics.drawImage(titleLogo, (240 - titleLogo.getWidth()) / 2, (320 - titleLogo.getHeight()) * 3 / 4, 0);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(musicIcon, 120, 290, 3);
			break;
		case 18:
			drawIntro(graphics);
			break;
		case 19:
			graphics.drawImage(moreGameImage, 0, 0, 0);
			break;
		}
	}

	/**
	 * The main menu tick: it cycles the menu animation through 0-5 and serves a pending load.
	 */
	private void updateMenuLoad() {
		menuAnim++;
		if (menuAnim > 5) {
			menuAnim = 0;
		}
		// With no saved record, the request is dropped and the menu stays as it is.
		if (loadRequested) {
			if (!saveManager.isEmpty()) {
				int[] saved = new int[70];
				int[] data = saveManager.load();
				// Record layout as read here: 0-35 are stats row 0, 36-55 are flags (1 is true),
				// then chapter, stage, the state to enter, heroY, heroX, scroll X, scroll Y,
				// direction and scriptIndex at 56-64.
				for (int i = 0; i < 36; i++) {
					playerStats[0][i] = data[i];
				}
				for (int i = 0; i < 20; i++) {
					if (data[36 + i] == 1) {
						flags[i] = true;
					} else {
						flags[i] = false;
					}
				}
				// Loading works like a map change: the parked fields are set and the wipe runs
				// startLevel for the saved state. Counters are not in the record, so respawns are
				// not restored from a save.
				chapter = data[56];
				stage = data[57];
				nextState = (byte) data[58];
				heroY = data[59];
				heroX = data[60];
				mapScrollX = data[61];
				mapScrollY = data[62];
				heroDir = data[63];
				scriptIndex = data[64];
				gameState = 2;
				music.stop();
			}
			loadRequested = false;
		}
	}

	/**
	 * Scrolls the story up one pixel per tick after 10 ticks. drawSkipScreen ends the state once
	 * every line has passed.
	 */
	private void updateWait() {
		if (textScroll < storyText.lineCount * 20 && frameCounter > 10) {
			textScroll++;
		}
	}

	/**
	 * Map tick. It moves visible actors unless an overlay, dialog or transition is up, counts down
	 * respawns, starts the pending boss battle, and checks this map's trigger and exit areas.
	 */
	private void updateGame() {
		// Only visible actors run update(); off-screen ones stay frozen until sortSprites brings
		// them back.
		for (int i = 0; i < visibleSprites.size(); i++) {
			Actor actor = (Actor) visibleSprites.elementAt(i);
			if (!dialogActive && !shopOpen && !pauseOpen && !transition) {
				actor.update();
			}
		}
		// Dead type-6 actors come back after 400 ticks, at least 32 seconds at 80 ms per tick, and
		// their flag clears. counters mirrors the timer so that a rebuild of the map resumes the
		// countdown.
		for (int i = 0; i < sprites.size(); i++) {
			Actor actor = (Actor) sprites.elementAt(i);
			if (actor.dead && actor.type == 6) {
				actor.respawnTimer++;
				if (actor.respawnTimer >= 400) {
					actor.dead = false;
					flags[actor.slot] = false;
					actor.respawnTimer = 0;
				}
				counters[actor.slot] = actor.respawnTimer;
			}
		}
		// Parks the scroll and hero position for the return trip and wipes to battle state 4.
		// savedState lets the battle come back to this map.
		if (bossMapPending) {
			savedState = gameState;
			nextState = 4;
			gameState = 2;
			music.stop();
			mapScrollX = map.getScrollX();
			mapScrollY = map.getScrollY();
			heroY = hero.y;
			heroX = hero.x;
			// Directions 4-7 are the key-press actions and 0-3 their release actions for the same
			// four sides. Folding the direction to 0-3 makes the hero reappear facing the same
			// way.
			if (hero.direction >= 4) {
				hero.direction = hero.direction - 4;
			}
			heroDir = hero.direction;
		}
		// The hero keeps screen coordinates, so subtracting the scroll gives map pixels. Each map
		// compares them with fixed areas.
		if (gameState == 5) {
			if (hero.y - map.getScrollX() >= 552 && hero.x - map.getScrollY() >= 566
					&& hero.x - map.getScrollY() <= 672 && !flags[18]) {
				eventPending = true;
				hero.moveTo(GameData.actors[chapter][stage][18][2], GameData.actors[chapter][stage][18][3]);
			}
			// Each exit area clears all flags and counters for the new map, sets chapter, stage
			// and the hero start, and wipes onward in the order 5, 6, 8, 9, 15, 16.
			if (hero.y - map.getScrollX() == 696 && hero.x - map.getScrollY() >= 566
					&& hero.x - map.getScrollY() <= 672) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					counters[i] = 0;
				}
				nextState = 6;
				gameState = 2;
				music.stop();
				chapter = 1;
				stage = 0;
				mapScrollX = 0;
				mapScrollY = -160;
				scriptIndex = 0;
				heroY = GameData.actors[chapter][stage][0][2] * 16;
				heroX = GameData.actors[chapter][stage][0][3] * 16;
				heroDir = GameData.actors[chapter][stage][0][5];
			}
		} else if (gameState == 6) {
			if (hero.y - map.getScrollX() == 616 && hero.x - map.getScrollY() >= 288
					&& hero.x - map.getScrollY() <= 352) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					counters[i] = 0;
				}
				nextState = 8;
				gameState = 2;
				music.stop();
				chapter = 2;
				stage = 0;
				scriptIndex = 0;
				mapScrollX = -48;
				heroY = (GameData.actors[chapter][stage][0][2] + 2) * 16;
				mapScrollY = 0;
				heroX = GameData.actors[chapter][stage][0][3] * 16;
				heroDir = GameData.actors[chapter][stage][0][5];
			}
		} else if (gameState == 8) {
			if (hero.y - map.getScrollX() >= 584 && hero.y - map.getScrollX() <= 600
					&& hero.x - map.getScrollY() > 400 && hero.x - map.getScrollY() <= 412) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					counters[i] = 0;
				}
				nextState = 9;
				gameState = 2;
				music.stop();
				chapter = 2;
				stage = 1;
				scriptIndex = 0;
				mapScrollX = 0;
				mapScrollY = 0;
				heroY = GameData.actors[chapter][stage][0][2] * 16;
				heroX = GameData.actors[chapter][stage][0][3] * 16;
				heroDir = GameData.actors[chapter][stage][0][5];
			}
		} else if (gameState == 9) {
			if (hero.x - map.getScrollY() == 72 && hero.y - map.getScrollX() >= 352
					&& hero.y - map.getScrollX() <= 384) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					counters[i] = 0;
				}
				nextState = 15;
				gameState = 2;
				music.stop();
				chapter = 4;
				stage = 2;
				scriptIndex = 0;
				mapScrollX = 0;
				mapScrollY = 0;
				heroY = GameData.actors[chapter][stage][0][2] * 16;
				heroX = GameData.actors[chapter][stage][0][3] * 16;
				heroDir = GameData.actors[chapter][stage][0][5];
			}
		} else if (gameState == 15) {
			if (hero.y - map.getScrollX() >= 376 && hero.y - map.getScrollX() <= 432
					&& hero.x - map.getScrollY() >= 112 && hero.x - map.getScrollY() <= 136) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					counters[i] = 0;
				}
				nextState = 16;
				gameState = 2;
				music.stop();
				chapter = 4;
				stage = 3;
				scriptIndex = 0;
				mapScrollX = 0;
				mapScrollY = 0;
				heroY = GameData.actors[chapter][stage][0][2] * 16;
				heroX = GameData.actors[chapter][stage][0][3] * 16;
				heroDir = GameData.actors[chapter][stage][0][5];
			}
		} else if (gameState == 16 && eventPending && !flags[1]) {
			hero.moveTo(GameData.actors[chapter][stage][1][2], GameData.actors[chapter][stage][1][3]);
		}
		// A second countdown while the dialog closes, alongside the one in drawDialog, so the box
		// closes up to two frames per tick.
		if (dialogDone && dialogCodes[dialogCodeIndex] == 100) {
			dialogFrame--;
		}
		// transitionY equals 30 right after the curtain's first draw. That is when the map's
		// follow-up runs, such as turning the hero and moving to script 1 on state 7. On the final
		// map, script 1 sets eventPending once the curtain passes 480.
		if (transition) {
			if (transitionY == 30) {
				if (gameState == 6) {
					battleStarting = false;
				} else if (gameState == 7) {
					if (scriptIndex == 0) {
						battleStarting = false;
						hero.setAction(0);
						scriptIndex = 1;
					}
				} else if (gameState == 16 && scriptIndex == 1) {
					battleStarting = false;
				}
			}
			if (transitionY > 480 && gameState == 16 && scriptIndex == 1) {
				eventPending = true;
			}
		}
	}

	/**
	 * Battle tick. While a turn is running it resolves one fighter's action over several ticks:
	 * start the animation, wait for animationDone, apply the hit, then play the effect to its last
	 * frame. Between turns it only waits for the result timer.
	 */
	private void updateBattle() {
		if (battleTurn) {
			// With two fighters, index 0 is the hero and index 1 the enemy.
			targetIndex = pickActor();
			if (targetIndex != -1) {
				Actor actor = (Actor) sprites.elementAt(targetIndex);
				if (actor.type == 0 && !actor.dead) {
					if (!waitingForTarget && actor.acted == 0) {
						if (!actionStarted) {
							// Command 0 starts the attack animation and sets damage to a tenth of
							// attack (685 gives 68). Command 3 rolls 0-99 and sets aiAttack on
							// values below 15, a 15% chance.
							switch (actionTable[targetIndex][0]) {
							case 0:
								if (targetIndex == 0) {
									actor.setAction(3);
									damageType = 0;
									actor.damage = actor.attack / 10;
								}
								break;
							case 3:
								// Math.abs of nextInt() % 100 gives 0..99.
								if (Math.abs(random.nextInt() % 100) < 15) {
									aiAttack = true;
									break;
								}
								aiAttack = false;
								break;
							default:
								break;
							}
							if (actor.mp < 0) {
								actor.mp = 0;
							}
							if (actor.hp > actor.maxHp) {
								actor.hp = actor.maxHp;
							}
							actionStarted = true;
						}
						if (actor.animationDone) {
							waitingForTarget = true;
						}
					}
					// Once the animation ends, the hit is applied to the first enemy from index 1
					// on. A roll above critRate does normal damage and anything else doubles it.
					// Example: damage 68 against defense 120 gives 68 - 12 = 56, or 136 - 12 = 124
					// when doubled. Negative results become 0.
					if (waitingForTarget && actor.acted == 0) {
						if (actionTable[targetIndex][0] == 0) {
							int i = 1;
							while (i < sprites.size()) {
								if (((Actor) sprites.elementAt(1)).dead) {
									i++;
									continue;
								}
								if (!hitPlaying) {
									((Actor) sprites.elementAt(i)).setAction(1);
									if (targetIndex == 0) {
										if (Math.abs(random.nextInt() % 100) > ((Actor) sprites
												.elementAt(targetIndex)).critRate) {
											damageValues[i] = ((Actor) sprites.elementAt(targetIndex)).damage
													- ((Actor) sprites.elementAt(i)).defense / 10;
											if (damageValues[i] < 0) {
												damageValues[i] = 0;
											}
											((Actor) sprites.elementAt(i)).hp = ((Actor) sprites.elementAt(i)).hp
													- damageValues[i];
										} else {
											damageValues[i] = ((Actor) sprites.elementAt(targetIndex)).damage * 2
													- ((Actor) sprites.elementAt(i)).defense / 10;
											if (damageValues[i] < 0) {
												damageValues[i] = 0;
											}
											((Actor) sprites.elementAt(i)).hp = ((Actor) sprites.elementAt(i)).hp
													- damageValues[i];
										}
									}
									effectPos[0] = ((Actor) sprites.elementAt(i)).y;
									effectPos[1] = ((Actor) sprites.elementAt(i)).x - 20;
									effectPos[2] = damageType;
									effectActive = true;
									showDamage = true;
									hitPlaying = true;
								}
								effectPos[3]++;
								damageTimer++;
								// The effect advances one frame per tick. After its last frame
								// everything is reset and the hero is marked as having acted.
								if (effectPos[3] > effectSprites.animations[effectPos[2]].length - 1) {
									for (int n = 0; n < 4; n++) {
										effectPos[n] = 0;
									}
									for (int n = 0; n < sprites.size(); n++) {
										damageValues[n] = 0;
									}
									effectActive = false;
									// Only a negative hp marks death, and hp is then set back to
									// 0.
									if (((Actor) sprites.elementAt(i)).hp < 0) {
										((Actor) sprites.elementAt(i)).dead = true;
										((Actor) sprites.elementAt(i)).hp = 0;
										((Actor) sprites.elementAt(i)).setAction(4);
									}
									((Actor) sprites.elementAt(i)).setAction(0);
									actor.acted = 1;
									waitingForTarget = false;
									actionStarted = false;
									hitPlaying = false;
									damageType = -1;
									showDamage = false;
									damageTimer = 0;
								}
								break;
							}
							actor.setAction(0);
						} else if (actionTable[targetIndex][0] == 3) {
							if (aiAttack) {
								nextState = savedState;
								gameState = 2;
								music.stop();
							} else {
								showDamage = true;
								damageValues[targetIndex] = -2;
								damageTimer++;
								if (damageTimer > 5) {
									actor.acted = 1;
									waitingForTarget = false;
									actionStarted = false;
									hitPlaying = false;
									showDamage = false;
									damageValues[targetIndex] = 0;
									damageTimer = 0;
								}
							}
						} else if (actionTable[targetIndex][0] == 4) {
							actor.acted = 1;
							waitingForTarget = false;
							actionStarted = false;
							hitPlaying = false;
						}
					}
				} else if (actor.type != 0 && !actor.dead) {
					if (!waitingForTarget && actor.acted == 0) {
						if (!actionStarted) {
							actor.setAction(3);
							actionStarted = true;
						}
						if (actor.animationDone) {
							waitingForTarget = true;
						}
					}
					if (waitingForTarget && actor.acted == 0) {
						int i = 0;
						if (i != -1) {
							if (!hitPlaying) {
								if (actionTable[i][0] == 4) {
									((Actor) sprites.elementAt(i)).setAction(1);
									// A roll above the hero's evasion hits; otherwise -1 shows the
									// evaded marker. Example: enemy attack 200 against defense 150
									// does 185, or 85 when the hero chose command 4.
									if (Math.abs(random.nextInt() % 100) > ((Actor) sprites.elementAt(i)).evasion) {
										damageValues[i] = actor.attack / 2
												- ((Actor) sprites.elementAt(i)).defense / 10;
										if (damageValues[i] < 0) {
											damageValues[i] = 0;
										}
										((Actor) sprites.elementAt(i)).hp = ((Actor) sprites.elementAt(i)).hp
												- damageValues[i];
									} else {
										damageValues[i] = -1;
									}
									effectPos[2] = 1;
								} else {
									((Actor) sprites.elementAt(i)).setAction(1);
									if (Math.abs(random.nextInt() % 100) > ((Actor) sprites.elementAt(i)).evasion) {
										damageValues[i] = actor.attack
												- ((Actor) sprites.elementAt(i)).defense / 10;
										if (damageValues[i] < 0) {
											damageValues[i] = 0;
										}
										((Actor) sprites.elementAt(i)).hp = ((Actor) sprites.elementAt(i)).hp
												- damageValues[i];
									} else {
										damageValues[i] = -1;
									}
									effectPos[2] = 0;
								}
								effectPos[0] = ((Actor) sprites.elementAt(i)).y;
								effectPos[1] = ((Actor) sprites.elementAt(i)).x - 20;
								showDamage = true;
								effectActive = true;
								hitPlaying = true;
							}
							effectPos[3]++;
							damageTimer++;
							if (effectPos[3] > effectSprites.animations[effectPos[2]].length - 1) {
								for (int n = 0; n < 4; n++) {
									effectPos[n] = 0;
								}
								for (int n = 0; n < sprites.size(); n++) {
									damageValues[n] = 0;
								}
								effectActive = false;
								if (((Actor) sprites.elementAt(i)).hp < 0) {
									((Actor) sprites.elementAt(i)).hp = 0;
									((Actor) sprites.elementAt(i)).dead = true;
								}
								((Actor) sprites.elementAt(i)).setAction(0);
								actor.acted = 1;
								waitingForTarget = false;
								actionStarted = false;
								hitPlaying = false;
								showDamage = false;
								damageTimer = 0;
							}
						}
						actor.setAction(0);
					}
				}
			} else {
				// End of a round. Everyone may act again, and the same commands repeat in the next
				// round unless the player pressed confirm during the turn.
				for (int i = 0; i < sprites.size(); i++) {
					((Actor) sprites.elementAt(i)).acted = 0;
				}
				// After such a press, the command menu reopens only when turnCount + 1 is even.
				// From turnCount 1 it reopens; from 2 it waits one more round.
				if (escapeRequested && (turnCount + 1) % 2 == 0) {
					battleTurn = false;
					battleMode = 1;
				}
				turnCount++;
			}
			for (int i = 0; i < sprites.size(); i++) {
				if (((Actor) sprites.elementAt(i)).dead) {
					((Actor) sprites.elementAt(i)).setAction(2);
				}
			}
			// The result is checked every turn tick. Index 1 dying wins the battle; the hero dying
			// loses it and restarts the 20-tick timer.
			if (((Actor) sprites.elementAt(1)).dead) {
				playerWon = true;
				battleEnded = true;
				battleTurn = false;
			}
			if (((Actor) sprites.elementAt(0)).dead) {
				frameCounter = 0;
				playerLost = true;
				battleTurn = false;
			}
		}
		// Runs once after a win. The enemy's exp, score and item counts are added to the hero and
		// written to stats columns 2, 31, 26, 29 and 30, then hp and mp are saved, and turnCount
		// is added to rank exp.
		if (battleEnded) {
			playerStats[0][2] = ((Actor) sprites.elementAt(0)).exp = ((Actor) sprites.elementAt(0)).exp
					+ ((Actor) sprites.elementAt(1)).exp;
			playerStats[0][31] = ((Actor) sprites.elementAt(0)).score = ((Actor) sprites.elementAt(0)).score
					+ ((Actor) sprites.elementAt(1)).score;
			playerStats[0][26] = ((Actor) sprites.elementAt(0)).items[2] = ((Actor) sprites.elementAt(0)).items[2]
					+ ((Actor) sprites.elementAt(1)).items[2];
			playerStats[0][29] = ((Actor) sprites.elementAt(0)).items[5] = ((Actor) sprites.elementAt(0)).items[5]
					+ ((Actor) sprites.elementAt(1)).items[5];
			playerStats[0][30] = ((Actor) sprites.elementAt(0)).items[6] = ((Actor) sprites.elementAt(0)).items[6]
					+ ((Actor) sprites.elementAt(1)).items[6];
			playerStats[0][0] = ((Actor) sprites.elementAt(0)).hp;
			playerStats[0][1] = ((Actor) sprites.elementAt(0)).mp;
			playerStats[0][22] = playerStats[0][22] + turnCount;
			// A dead hero is stored with 1 hp and 1 mp.
			if (((Actor) sprites.elementAt(0)).dead) {
				((Actor) sprites.elementAt(0)).dead = false;
				int[] stats = playerStats[0];
				playerStats[0][1] = 1;
				stats[0] = 1;
			}
			// Level-up example: exp 130 with 100 needed at level 1 gives level 2 and exp 30. Max
			// hp rises by 200 and hp is refilled; max mp rises by 5 + 1 and mp is refilled; exp
			// needed rises by 30*2*2 to 220; power +8, stamina +4, spirit +1.
			if (playerStats[0][2] >= playerStats[0][34]) {
				bonusFlags[0] = true;
				playerStats[0][3] = playerStats[0][3] + playerStats[0][2] / playerStats[0][34];
				playerStats[0][2] = playerStats[0][2] % playerStats[0][34];
				playerStats[0][32] = playerStats[0][32] + 100 * playerStats[0][3];
				playerStats[0][0] = playerStats[0][32];
				playerStats[0][33] = playerStats[0][33] + 5 + playerStats[0][3] / 2;
				playerStats[0][1] = playerStats[0][33];
				playerStats[0][34] = playerStats[0][34] + 30 * playerStats[0][3] * playerStats[0][3];
				playerStats[0][4] = playerStats[0][4] + 8;
				playerStats[0][5] = playerStats[0][5] + 4;
				playerStats[0][6] = playerStats[0][6] + 1;
				// Rank can rise only together with a level-up and stops being raised once it
				// reaches 30. Rank exp carries over the same way exp does.
				if (playerStats[0][22] >= playerStats[0][35] && playerStats[0][21] < 30) {
					playerStats[0][21] = playerStats[0][21] + playerStats[0][22] / playerStats[0][35];
					playerStats[0][22] = playerStats[0][22] % playerStats[0][35];
					playerStats[0][20]++;
				}
			}
			// Marks this battle's map actor defeated, so startLevel leaves it out or places it
			// dead. Resetting frameCounter starts the 20-tick result screen.
			flags[eventIndex] = true;
			frameCounter = 0;
			battleEnded = false;
		}
		// Twenty ticks after the result, a win wipes back to the saved map and a loss wipes to the
		// main menu.
		if (frameCounter == 20) {
			if (playerWon) {
				nextState = savedState;
				gameState = 2;
				music.stop();
			}
			if (playerLost) {
				nextState = 1;
				gameState = 2;
				stage = 0;
				chapter = 0;
				music.stop();
			}
		}
	}

	/**
	 * The game loop. It advances the logic for the current state unless paused, sleeps the rest of
	 * an 80 ms frame, and always requests a full repaint, so the paused prompt still draws.
	 */
	public void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			if (!paused) {
				frameCounter++;
				// frameCounter wraps after 1000. The screens that time with it reset it to 0
				// before use.
				if (frameCounter > 1000) {
					frameCounter = 0;
				}
				switch (gameState) {
				case 0:
					if (frameCounter == 40) {
						logoImages = null;
						frameCounter = 0;
						gameState = 1;
						musicOn = true;
						music.play();
					}
					break;
				case 1:
					updateMenuLoad();
					break;
				case 2:
					// Step 16 from 0 hits 224 exactly, so startLevel runs once per wipe.
					wipeWidth += 16;
					if (wipeWidth == 224) {
						startLevel(nextState);
					}
					break;
				case 3:
					updateWait();
					break;
				case 4:
					updateBattle();
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 14:
				case 15:
				case 16:
					updateGame();
					break;
				}
			}
			long elapsed = System.currentTimeMillis() - startTime;
			try {
				// A frame that already took 80 ms or more is not slowed further. An interrupt only
				// cuts this sleep short.
				if (elapsed < 80L) {
					Thread.sleep(80L - elapsed);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			((Canvas) this).repaint(0, 0, 240, 320);
		}
	}

	/**
	 * Main menu keys. -7 closes Help or About or confirms quitting to state 19, -6 cancels
	 * quitting, confirm runs the item under menuCursor, and left and right move the cursor over
	 * items 0-6 with wrap-around.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case -7:
			if (helpVisible) {
				helpVisible = false;
			}
			if (aboutVisible) {
				aboutVisible = false;
				frameCounter = 0;
				aboutScroll = 0;
			}
			if (confirmQuit) {
				moreGameImage = ImageLoader.load("/png/moreGame.png");
				confirmQuit = false;
				gameState = 19;
			}
			break;
		case -6:
			if (confirmQuit) {
				confirmQuit = false;
			}
			break;
		case -5:
		case 53:
			// Item 0 starts a new game through the story screen, 1 requests a load, 3 toggles
			// music, 4 and 5 open Help and About, and 6 asks to quit.
			switch (menuCursor) {
			case 0:
				nextState = 3;
				gameState = 2;
				music.stop();
				break;
			case 1:
				loadRequested = true;
				break;
			// Item 2 calls platformRequest and then exits the app.
			case 2:
				try {
					((MIDlet) midlet).platformRequest("  ");
				} catch (ConnectionNotFoundException ex) {
					((Throwable) ex).printStackTrace();
				}
				midlet.exitApp();
				break;
			case 3:
				if (!musicOn) {
					musicOn = true;
					music.play();
					break;
				}
				if (musicOn) {
					musicOn = false;
					music.pause();
				}
				break;
			case 4:
				helpVisible = true;
				break;
			case 5:
				aboutVisible = true;
				frameCounter = 0;
				aboutScroll = 0;
				break;
			case 6:
				confirmQuit = true;
				break;
			default:
				break;
			}
			break;
		case -4:
		case 54:
			menuCursor++;
			if (menuCursor > 6) {
				menuCursor = 0;
			}
			break;
		case -3:
		case 52:
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 6;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Map keys when nothing is open. -7 opens the system menu, or after the game is cleared
	 * returns to the main menu. -6 opens the status panel. A direction press starts hero action
	 * 4-7.
	 */
	private void handlePauseKey(int keyCode) {
		switch (keyCode) {
		case -7:
			if (!shopOpen && !gameCleared) {
				pauseOpen = true;
			}
			if (gameCleared) {
				nextState = 1;
				gameState = 2;
				stage = 0;
				chapter = 0;
				music.stop();
				gameCleared = false;
				confirmReturn = false;
			}
			break;
		case -6:
			if (!pauseOpen) {
				shopOpen = true;
			}
			break;
		case -4:
		case 54:
			hero.setAction(7);
			break;
		case -3:
		case 52:
			hero.setAction(6);
			break;
		case -2:
		case 56:
			hero.setAction(5);
			break;
		case -1:
		case 50:
			hero.setAction(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Releasing a direction sets action 0-3, the release variant of the 4-7 started by the press.
	 */
	private void handleMoveKey(int keyCode) {
		switch (keyCode) {
		case -4:
		case 54:
			hero.setAction(3);
			break;
		case -3:
		case 52:
			hero.setAction(2);
			break;
		case -2:
		case 56:
			hero.setAction(1);
			break;
		case -1:
		case 50:
			hero.setAction(0);
			break;
		default:
			break;
		}
	}

	/**
	 * System-menu keys. The overlays shown by drawPauseMenu are tied to menuCursor, so each branch
	 * checks both the overlay flag and the cursor position.
	 */
	private void handleSaveKey(int keyCode) {
		switch (keyCode) {
		case -7:
			if (helpVisible && menuCursor == 2) {
				helpVisible = false;
			}
			if (confirmReturn && menuCursor == 4) {
				nextState = 1;
				gameState = 2;
				stage = 0;
				chapter = 0;
				music.stop();
				confirmReturn = false;
			}
			// The first -7 replaces any existing record with the current stats, flags, chapter,
			// stage, state, hero position, scroll, direction and scriptIndex, then shows success.
			// The second -7 closes the prompt and resumes music.
			if (saveConfirm && menuCursor == 1) {
				if (saveDone) {
					saveConfirm = false;
					if (musicOn) {
						music.play();
					}
					saveDone = false;
					break;
				}
				if (!saveManager.isEmpty()) {
					saveManager.delete();
				}
				// nextState still holds the map startLevel entered, so a load wipes back into this
				// same map.
				saveManager.save(playerStats, flags, chapter, stage, nextState, hero.y, hero.x, map.getScrollX(),
						map.getScrollY(), hero.direction, scriptIndex);
				saveDone = true;
			}
			break;
		case -6:
			if (confirmReturn && menuCursor == 4) {
				confirmReturn = false;
				if (musicOn) {
					music.play();
				}
			}
			if (saveConfirm && menuCursor == 1 && !saveDone) {
				saveConfirm = false;
				if (musicOn) {
					music.play();
				}
			}
			break;
		case -5:
		case 53:
			if (menuCursor == 0) {
				pauseOpen = false;
				menuCursor = 0;
				break;
			}
			if (menuCursor == 1) {
				saveConfirm = true;
				if (musicOn) {
					music.pause();
				}
				break;
			}
			if (menuCursor == 2) {
				helpVisible = true;
				break;
			}
			if (menuCursor == 3) {
				if (musicOn) {
					music.pause();
					musicOn = false;
					break;
				}
				if (!musicOn) {
					musicOn = true;
					music.play();
				}
				break;
			}
			if (menuCursor == 4) {
				confirmReturn = true;
				if (musicOn) {
					music.pause();
				}
			}
			break;
		case -2:
		case 56:
			// The cursor moves over items 0-4 with wrap-around, but not while Help or a save
			// prompt is shown.
			if (!helpVisible && !saveDone && !saveConfirm) {
				menuCursor++;
			}
			if (menuCursor > 4) {
				menuCursor = 0;
			}
			break;
		case -1:
		case 50:
			if (!helpVisible && !saveDone && !saveConfirm) {
				menuCursor--;
			}
			if (menuCursor < 0) {
				menuCursor = 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Status-panel keys: -7 closes it and confirm uses an item; the cursor is clamped back to 0 in
	 * both directions.
	 */
	private void handleShopKey(int keyCode) {
		switch (keyCode) {
		case -7:
			shopOpen = false;
			break;
		case -5:
		case 53:
			// Each use spends one column-26 item to add 100 hp while hp is below max. Column 29
			// does the same for mp at cursor 1.
			if (shopCursor == 0) {
				if (playerStats[0][26] > 0
						&& playerStats[0][shopCursor] < playerStats[0][32]) {
					playerStats[0][shopCursor] = playerStats[0][shopCursor] + 100;
					playerStats[0][26]--;
				}
				if (playerStats[0][26] < 0) {
					playerStats[0][26] = 0;
				}
			}
			if (shopCursor == 1) {
				if (playerStats[0][29] > 0
						&& playerStats[0][shopCursor] < playerStats[0][33]) {
					playerStats[0][shopCursor] = playerStats[0][shopCursor] + 100;
					playerStats[0][29]--;
				}
				if (playerStats[0][29] < 0) {
					playerStats[0][29] = 0;
				}
			}
			// Caps the stat at its maximum (column 32 or 33). Example: hp 350 of 400 becomes 450,
			// then 400, and still costs one item.
			if (playerStats[0][shopCursor] > playerStats[0][32 + shopCursor]) {
				playerStats[0][shopCursor] = playerStats[0][32 + shopCursor];
			}
			break;
		case -4:
		case 54:
			shopCursor++;
			if (shopCursor > 0) {
				shopCursor = 0;
			}
			break;
		case -3:
		case 52:
			shopCursor--;
			if (shopCursor < 0) {
				shopCursor = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm moves to the next text line only once the box is open and the current code is a text
	 * code. Face codes advance by themselves in drawDialog, and code 100 cannot be skipped.
	 */
	private void handleDialogKey(int keyCode) {
		switch (keyCode) {
		case -5:
		case 53:
			if (dialogDone && (dialogCodes[dialogCodeIndex] < 10
					|| dialogCodes[dialogCodeIndex] >= 80 && dialogCodes[dialogCodeIndex] < 100)
					&& dialogCodes[dialogCodeIndex] != 100) {
				dialogLineIndex++;
				dialogCodeIndex++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Battle keys. Confirm in the command HUD stores the selected command for actionIndex and
	 * starts a turn. Confirm during a turn requests the menu back at a later round end.
	 */
	private void handleBattleKey(int keyCode) {
		switch (keyCode) {
		case -5:
		case 53:
			// This runs before the mode check, and battleMode is -1 during a turn, so the press
			// only sets escapeRequested.
			if (battleTurn) {
				escapeRequested = true;
				animFrame = 0;
			}
			if (battleMode == 1) {
				switch (battleSubOption) {
				case 0:
				case 3:
				case 4:
					actionTable[actionIndex][0] = battleSubOption;
					break;
				default:
					break;
				}
				// battleMode -1 hides the HUD and blocks further command changes until the round
				// loop sets it back to 1.
				actionIndex = 0;
				battleMode = -1;
				animFrame = 0;
				battleTurn = true;
				escapeRequested = false;
			}
			if (battleMode == 0) {
				if (battleOption == 1) {
					((Actor) sprites.elementAt(0)).attack = ((Actor) sprites.elementAt(0)).attack
							- ((Actor) sprites.elementAt(0)).attack * 20 / 100;
					((Actor) sprites.elementAt(0)).defense = ((Actor) sprites.elementAt(0)).defense * 2;
					((Actor) sprites.elementAt(0)).magicDefense = ((Actor) sprites.elementAt(0)).magicDefense * 2;
				} else if (battleOption == 2) {
					((Actor) sprites.elementAt(0)).attack = ((Actor) sprites.elementAt(0)).attack
							+ ((Actor) sprites.elementAt(0)).attack * 50 / 100;
					((Actor) sprites.elementAt(0)).defense = ((Actor) sprites.elementAt(0)).defense
							- ((Actor) sprites.elementAt(0)).defense * 80 / 100;
					((Actor) sprites.elementAt(0)).magicDefense = ((Actor) sprites.elementAt(0)).magicDefense
							- ((Actor) sprites.elementAt(0)).magicDefense * 80 / 100;
				} else if (battleOption == 3) {
					((Actor) sprites.elementAt(0)).evasion = ((Actor) sprites.elementAt(0)).evasion
							+ ((Actor) sprites.elementAt(0)).evasion * 5 / 100;
					((Actor) sprites.elementAt(0)).critRate = ((Actor) sprites.elementAt(0)).critRate
							- ((Actor) sprites.elementAt(0)).critRate * 5 / 100;
				}
				battleMode = 1;
			}
			break;
		case -4:
		case 54:
			if (battleMode == 1) {
				// Left and right cycle the command over 0, 3 and 4 only, skipping 1 and 2: right
				// goes 0 to 3 to 4 to 0, and left goes the other way.
				battleSubOption++;
				if (battleSubOption == 1) {
					battleSubOption = 3;
				}
				if (battleSubOption > 4) {
					battleSubOption = 0;
				}
			}
			break;
		case -3:
		case 52:
			if (battleMode == 1) {
				battleSubOption--;
				if (battleSubOption == 2) {
					battleSubOption = 0;
				}
				if (battleSubOption < 0) {
					battleSubOption = 4;
				}
			}
			break;
		case -2:
		case 56:
			if (battleMode == 0) {
				battleOption++;
				if (battleOption > 3) {
					battleOption = 0;
				}
			}
			break;
		case -1:
		case 50:
			if (battleMode == 0) {
				battleOption--;
				if (battleOption < 0) {
					battleOption = 3;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Losing the screen stops the music and pauses the loop, so nothing advances until the player
	 * resumes.
	 */
	protected void hideNotify() {
		super.hideNotify();
		music.stop();
		paused = true;
	}

	/**
	 * While paused only -5 acts. It reloads the track for the current state (title, menu, map and
	 * story, or battle) and plays it if music is on, except during a wipe, where startLevel loads
	 * the next track.
	 */
	protected void keyPressed(int keyCode) {
		if (paused) {
			if (keyCode == -5) {
				paused = false;
				if (gameState == 17 || gameState == 18) {
					music.load("/music/tiger.mid", 1);
				}
				if (gameState != 1 && gameState != 19) {
					if (gameState != 5 && gameState != 6 && gameState != 7 && gameState != 14 && gameState != 15
							&& gameState != 8 && gameState != 9 && gameState != 16 && gameState != 3) {
						if (gameState == 4) {
							music.load("/music/Fight.mid", -1);
						}
					} else {
						music.load("/music/ManYou.mid", -1);
					}
				} else {
					music.load("/music/MainMenu.mid", -1);
				}
				if (musicOn && gameState != 2) {
					music.play();
				}
				return;
			}
		} else {
			switch (gameState) {
			case 1:
				handleMenuKey(keyCode);
				break;
			// Key -7 skips the story and enters the first map, the same as drawSkipScreen does
			// when the scroll ends.
			case 3:
				if (keyCode == -7) {
					stage = 1;
					nextState = 5;
					dialogActive = true;
					needDialogLoad = true;
					gameState = 2;
					music.stop();
				}
				break;
			case 4:
				handleBattleKey(keyCode);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 14:
			case 15:
			case 16:
				// Map keys are ignored during a scripted walk or a transition. An open dialog
				// takes only dialog keys; otherwise the key goes to the open overlay or to the map
				// itself.
				if (!dialogActive && !eventPending && !transition) {
					if (!shopOpen && !pauseOpen) {
						handlePauseKey(keyCode);
						break;
					}
					if (shopOpen && !pauseOpen) {
						handleShopKey(keyCode);
						break;
					}
					if (!shopOpen && pauseOpen) {
						handleSaveKey(keyCode);
					}
					break;
				}
				if (dialogActive && !eventPending && !transition) {
					handleDialogKey(keyCode);
				}
				break;
			// On the title screen, -6 turns music on and -7 turns it off. Both free the title
			// images and start the intro from frame 0, so its timing starts fresh.
			case 17:
				if (keyCode == -6) {
					if (!musicOn) {
						music.play();
						musicOn = true;
					}
					musicIcon = null;
					titleLogo = null;
					frameCounter = 0;
					gameState = 18;
					break;
				}
				if (keyCode == -7) {
					if (musicOn) {
						music.pause();
						musicOn = false;
					}
					musicIcon = null;
					titleLogo = null;
					frameCounter = 0;
					gameState = 18;
				}
				break;
			// The quit screen: -6 calls platformRequest before exiting, while -7 exits directly.
			case 19:
				if (keyCode == -6) {
					try {
						((MIDlet) midlet).platformRequest("  ");
					} catch (ConnectionNotFoundException ex) {
						((Throwable) ex).printStackTrace();
					}
					midlet.exitApp();
					break;
				}
				if (keyCode == -7) {
					midlet.exitApp();
				}
				break;
			default:
				break;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		switch (gameState) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 14:
		case 15:
		case 16:
			// Releases are ignored under the same conditions as presses, so an open overlay or
			// dialog cannot start or stop the hero's movement.
			if (!dialogActive && !shopOpen && !pauseOpen && !eventPending && !transition) {
				handleMoveKey(keyCode);
			}
			break;
		default:
			break;
		}
	}
}
