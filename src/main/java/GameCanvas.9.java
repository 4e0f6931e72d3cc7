import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, GameListener {

	static boolean altTheme = false;
	boolean paused;
	MainMIDlet midlet;
	int level;
	int stage;
	Font font;
	MusicPlayer musicPlayer;
	BoardRenderer boardRenderer;
	Random random;
	int frameCounter = 0;
	private boolean exiting;
	byte screenState = 18;
	byte difficulty;
	private int introPhase;
	Image backgroundImage2;
	private int blinkTimer;
	private int animFrame;
	private boolean resumeRequested;
	private boolean boardShown;
	private boolean moreGameRequested;
	private boolean showBackButton;
	private boolean creditsRequested;
	private boolean loadPending;
	private boolean boardOpen;
	private int gridXOff;
	private int tipIndex;
	private TextLayout labelTxt;
	Image backImage;
	Image barImage;
	Image footerImage;
	TileMap camera;
	private boolean effectActive;
	private int answerIndex;
	boolean dialogOpen;
	boolean guideActive;
	private boolean cursorActive;
	private int bonusTimer;
	boolean endRequested;
	private int[] scriptCodes;
	private int scriptIndex;
	boolean advanceRequested;
	int phase;
	private boolean awaitingConfirm;
	private boolean hardUnlocked;
	boolean[] flags = new boolean[50];
	private int[] counters = new int[5];
	private int choiceSlot;
	private int choice;
	private boolean inBattle;
	private boolean editMode;
	private boolean exitRequested;
	private int highScore;
	private int columnIndex;
	private boolean gridLayout;
	private String clockStr;
	private int cursorCol;
	private int colIndex;
	private boolean alternateInput;
	private int drawMode;
	private int cursor;
	private int animTarget;
	private boolean awaitingSwap;
	private boolean bonusRound;
	private int[][] cardData;
	Actor player;
	int bossIndex;
	Image[] frames;

	public void run() {
		while (true) {

			final long startMillis = System.currentTimeMillis();

			clockStr = formatClock();

			if (!paused) {

				frameCounter++;
				// The counter wraps to 0 after 1000. Checks for an exact value such as 40 fire
				// once per wrap.
				if (frameCounter > 1000) frameCounter = 0;

				// States not listed here, including the initial 18, only repaint.
				switch (screenState) {
				case 0:
					if (frameCounter == 40) {
						frames = null;
						frameCounter = 0;
						screenState = 1;
						altTheme = true;
						musicPlayer.play();
					}
					break;
				case 1:
					loadSave();
					break;
				case 2:
					gridXOff += 4;
					// Setup runs only on the first tick, when the offset has just become 4.
					if (gridXOff == 4) {
						labelTxt = new TextLayout(font);
						random = new Random();
						// The remainder lies in -8..8 before abs is applied, so tipIndex is always
						// 0..8.
						tipIndex = Math.abs(random.nextInt() % 9);
						labelTxt.setText(Constants.loadingTexts[tipIndex], 200, 0);
						labelTxt.textColor = 0xffffff;
						labelTxt.dimColor = 0xffffff;

						barImage = ImageLoader.loadImage("/png/load0.png");
						footerImage = ImageLoader.loadImage("/png/load1.png");
						if (difficulty == 4) {
							backImage = ImageLoader.loadImage("/png/loadBack1.png");
						} else {
							backImage = ImageLoader.loadImage("/png/loadBack0.png");
						}
					}
					// At 4 per 80 ms tick the offset passes 240 after 61 ticks, about 4.9 s,
					// before the scene loads.
					if (gridXOff > 240) {
						loadScene(difficulty);
					}
					break;
				case 3:
					updateIntro();
					break;
				case 4:
					updateBattle();
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					updateGame();
					break;
				}
			}

			long time = System.currentTimeMillis() - startMillis;

			// keep a steady frame time of 80 ms
			try {
				// A frame that runs longer than 80 ms skips the sleep entirely, so it is not
				// padded.
				if (time < 80) {
					Thread.sleep(80 - time);
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			super.repaint(0, 0, 240, 320);
			// This blocks until the repaint has been painted, so updates and painting never
			// overlap.
			super.serviceRepaints();
		}
	}

	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM4:
			case -3:
				animFrame--;
				if (animFrame < 0) {
					animFrame = 6;
				}
				break;
			case Canvas.KEY_NUM6:
			case -4:
				animFrame++;
				if (animFrame > 6) {
					animFrame = 0;
				}
				break;
			case Canvas.KEY_NUM5:
			case -5:

				switch (animFrame) {
				case 0:

					difficulty = 3;
					screenState = 2;
					musicPlayer.release();
					break;

				case 1:
					loadPending = true;
					break;
				case 2:
					try {
						((MIDlet) midlet)
								.platformRequest("http://games.example/gamecms/go/jpgd");

					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					// The app exits whether or not the platform request succeeded.
					midlet.exitApp();
					break;

				case 3:
					if (!altTheme) {
						altTheme = true;
						musicPlayer.play();
					} else if (altTheme) {
						altTheme = false;
						musicPlayer.stop();
					}
					break;


				case 4: {

					showBackButton = true;

				}
					break;
				case 5:
					creditsRequested = true;
					frameCounter = 0;
					blinkTimer = 0;
					break;
				case 6:
					moreGameRequested = true;

					break;
				}
				break;
			case -7:
				if (showBackButton) {
					showBackButton = false;
				}

				if (creditsRequested) {

					creditsRequested = false;
					frameCounter = 0;
					blinkTimer = 0;

				}
				if (moreGameRequested) {

					backgroundImage2 = ImageLoader.loadImage("/png/moreGame.png");

					moreGameRequested = false;
					screenState = 19;

				}

				break;
			case -6:
				if (moreGameRequested) {

					moreGameRequested = false;

				}

				break;

		}
	}

	private void handleStageKey(int keyCode) {
		switch (keyCode) {
		case -5:
		case Canvas.KEY_NUM5:
			// Outside dialogs, the answer index advances only up to steps 9 and 16 and stops
			// there.
			if (effectActive && !dialogOpen
					&& answerIndex != 9
					&& answerIndex != 16) {
				answerIndex++;
			}
			break;
		case -7:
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

	private void handleEndKey(int keyCode) {
		switch (keyCode) {

		case -6:
			// Edit mode and an exit request each block the other from being set.
			if (!exitRequested) {
				editMode = true;
				gridLayout = true;
				exiting = true;
			}
			break;
		case -7:
			if (!editMode) {
				exitRequested = true;
			}
			break;
		case Canvas.KEY_NUM5:
		case -5:
			if (bossIndex == 25) {
				// The confirm is one-shot, because awaitingConfirm is cleared when it is used.
				if (awaitingConfirm) {
					awaitingConfirm = false;
					phase = 14;
					endRequested = true;
					advanceRequested = true;
					cursorActive = true;
				}
			}
			break;
		case Canvas.KEY_NUM6:
		case -4:

			// The end screen uses animation states 4..7, and the controller screen uses 0..3.
			player.setAnimState(7);

			break;
		case Canvas.KEY_NUM4:
		case -3:

			player.setAnimState(6);

			break;

		case Canvas.KEY_NUM8:
		case -2:

			player.setAnimState(5);
			break;
		case Canvas.KEY_NUM2:
		case -1:

			player.setAnimState(4);

			break;

		}

	}

	private void handleControllerKey(int keyCode) {

		switch (keyCode) {

		case Canvas.KEY_NUM6:
		case -4:

			player.setAnimState(3);

			break;
		case Canvas.KEY_NUM4:
		case -3:

			player.setAnimState(2);

			break;

		case Canvas.KEY_NUM8:
		case -2:

			player.setAnimState(1);
			break;
		case Canvas.KEY_NUM2:
		case -1:

			player.setAnimState(0);

			break;

		}
	}

	private void handleBoardKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case -1:
			// While the back button is shown the cursor stays put, but the wrap checks still run.
			if (!showBackButton) {
				animFrame--;
			}
			if (animFrame < 0) {
				animFrame = 4;
			}
			break;
		case Canvas.KEY_NUM8:
		case -2:
			if (!showBackButton) {
				animFrame++;
			}
			if (animFrame > 4) {
				animFrame = 0;
			}
			break;
		case Canvas.KEY_NUM5:
		case -5:

			if (animFrame == 0) {

				exitRequested = false;
				animFrame = 0;
				break;
			}
			if (animFrame == 1) {
				boardOpen = true;
				if (altTheme) {
					musicPlayer.stop();
				}
				break;
			}
			if (animFrame == 2) {
				showBackButton = true;
				break;
			}
			if (animFrame == 3) {
				if (altTheme) {
					musicPlayer.stop();
					altTheme = false;
				} else if (!altTheme) {
					altTheme = true;
					musicPlayer.play();
				}
				break;
			}
			if (animFrame == 4) {
				resumeRequested = true;
				if (altTheme) {
					musicPlayer.stop();
				}
			}

			break;

		case -7:
			if (showBackButton && animFrame == 2) {
				showBackButton = false;
			}
			// Confirming item 4 restarts at difficulty 1 from stage and level 0, through the
			// loading state.
			if (resumeRequested && animFrame == 4) {

				difficulty = 1;
				screenState = 2;
				stage = 0;
				level = 0;
				resumeRequested = false;
				musicPlayer.release();
			}

			if (boardOpen && animFrame == 1) {
				// The first confirm saves and marks the board shown, and the second confirm closes
				// it. The renderer is initialised on first use.
				if (boardShown) {
					boardOpen = false;
					if (altTheme) {
						musicPlayer.play();
					}
					boardShown = false;
				} else {
					if (!boardRenderer.isReady()) {
						boardRenderer.init();
					}
					boardRenderer.save(cardData, flags, counters, level, stage,
							difficulty, player.y, player.x, camera
									.getOffsetX(), camera.getOffsetY(),
							player.state, choiceSlot,
							awaitingConfirm, hardUnlocked, phase);
					boardShown = true;
				}
			}

			break;
		case -6:
			if (resumeRequested && animFrame == 4) {
				resumeRequested = false;

				if (altTheme) {
					musicPlayer.play();
				}

			}

			if (boardOpen && animFrame == 1) {
				boardOpen = false;
				if (altTheme) {
					musicPlayer.play();
				}
			}

			break;
		}
	}

	private void handleSubMenuKey(int keyCode) {
		switch (keyCode) {
		case -7:
			if (gridLayout) {
				editMode = false;
				gridLayout = false;
				highScore = 0;
				columnIndex = 0;
			} else {
				gridLayout = true;
				highScore = 0;
			}

			break;
		case Canvas.KEY_NUM4:
		case -3:
			// The tab index has two values (0..1) in grid layout and three (0..2) otherwise.
			// Switching tabs resets the slot cursor.
			if (gridLayout) {
				highScore--;
				if (highScore < 0) {
					highScore = 1;
				}
			} else {

				highScore--;
				if (highScore < 0) {
					highScore = 2;
				}
				colIndex = 0;
				cursorCol = 0;

			}
			break;
		case Canvas.KEY_NUM6:
		case -4:
			if (gridLayout) {
				highScore++;
				if (highScore > 1) {
					highScore = 0;
				}
			} else {

				highScore++;
				if (highScore > 2) {
					highScore = 0;
				}
				colIndex = 0;
				cursorCol = 0;

			}
			break;
		case Canvas.KEY_NUM8:
		case -2:
			if (gridLayout) {
				columnIndex++;
				if (columnIndex > 2) {
					columnIndex = 0;
				}
			} else {
				// In tab 1, colIndex (0..2) carries into cursorCol (0..1) when it wraps, giving
				// six slots. Tab 2 has a single run of six (0..5).
				if (highScore == 1) {
					colIndex++;
					if (colIndex > 2) {
						colIndex = 0;
						cursorCol++;
					}
					if (cursorCol > 1) {
						cursorCol = 0;
					}
				}
				if (highScore == 2) {
					colIndex++;
					if (colIndex > 5) {
						colIndex = 0;
					}
				}
			}
			break;
		case Canvas.KEY_NUM2:
		case -1:
			if (gridLayout) {
				columnIndex--;
				if (columnIndex < 0) {
					columnIndex = 2;
				}
			} else {
				if (highScore == 1) {
					colIndex--;
					if (colIndex < 0) {
						colIndex = 2;
						cursorCol--;
					}
					if (cursorCol < 0) {
						cursorCol = 1;
					}
				}
				if (highScore == 2) {
					colIndex--;
					if (colIndex < 0) {
						colIndex = 5;
					}
				}
			}
			break;
		case Canvas.KEY_NUM5:
		case -5:
			// Leaving grid layout from tab 0 lets the block below run in the same press. With the
			// tab at 0 it does nothing.
			if (gridLayout && highScore == 0) {
				gridLayout = false;
				highScore = 0;
			}
			if (!gridLayout) {
				if (highScore == 1) {
					if (cursorCol == 0) {
						if (cardData[1][24 + colIndex] > 0 
								&& cardData[columnIndex][cursorCol] < cardData[columnIndex][32]) {
							// Each unit adds 250 × (slot + 1) to the value, so slot 2 adds 750.
							// The cap check runs before the add, so the value can overshoot and is
							// clamped below.
							cardData[columnIndex][cursorCol] += 250 * (colIndex + 1);
							cardData[1][24 + colIndex]--;
						}
						if (cardData[1][24 + colIndex] < 0) {
							cardData[1][24 + colIndex] = 0;
						}

					}
					if (cursorCol == 1) {
						if (cardData[1][27 + colIndex] > 0 
								&& cardData[columnIndex][cursorCol] < cardData[columnIndex][33]) {
							// The second value gets 200 × (slot + 1), so slot 2 adds 600, paid
							// from the counts at 27..29 of row 1.
							cardData[columnIndex][cursorCol] += 200 * (colIndex + 1);
							cardData[1][27 + colIndex]--;
						}
						if (cardData[1][27 + colIndex] < 0) {
							cardData[1][27 + colIndex] = 0;
						}
					}
					// clamp to the maximum stored at 32 + cursorCol
					if (cardData[columnIndex][cursorCol] > cardData[columnIndex][32 + cursorCol]) {
						cardData[columnIndex][cursorCol] = cardData[columnIndex][32 + cursorCol];
					}
				}
				else if (highScore == 2) {
					if (cardData[columnIndex][20] > 0) {
						// A point from slot 20 is spent only when the stat is below 10. At 10 the
						// increment below is clamped back, so nothing changes.
						if (cardData[columnIndex][14 + colIndex] != 10) {
							cardData[columnIndex][20]--;
						}
						if (cardData[columnIndex][20] < 0) {
							cardData[columnIndex][20] = 0;
						}
						cardData[columnIndex][14 + colIndex]++;
						if (cardData[columnIndex][14 + colIndex] > 10) {
							cardData[columnIndex][14 + colIndex] = 10;
						}
					}
				}
			}

			break;
		}
	}

	private void handleScriptKey(int keyCode) {
		switch (keyCode) {
		case -7:
			if (cursorActive) {

			    cursorActive = false;
			    answerIndex = 2;
			    scriptIndex = 1;
				cursorCol = 0;
				cursorCol = 0;
				bonusTimer = 0;
			}
			break;
		case -6: 
			if(cursorActive){
				if (cursorCol < 3) {

					// Items in slots 0..2 cost 50, 100 and 150 from the pool at 31 of row 1. Row 0
					// buys into counts 24..26 and row 1 into 27..29.
					if (cardData[1][31] >= 50 * (cursorCol + 1)) {

						if (colIndex == 0) {
							cardData[1][24 + cursorCol]++;
						}

						else if (colIndex == 1) {
							cardData[1][27 + cursorCol]++;
						}

						cardData[1][31] -= 50 * (cursorCol + 1);
						bonusTimer = 1;
					} else {

						bonusTimer = 2;

					}

				}

				// Slot 3 exists only in row 0 and costs a flat 200 for the count at 30.
				if (cursorCol == 3) {

					if (cardData[1][31] >= 200) {

						cardData[1][31] -= 200;
						cardData[1][30]++;
						bonusTimer = 1;
					} else {

						bonusTimer = 2;

					}

				}

			}
			// This reset happens on every press of this key, even when the shop cursor is
			// inactive.
			frameCounter = 0;
			break;
		case Canvas.KEY_NUM8:
		case -2:
			// Up and down switch rows only off slot 3, because row 1 has no slot 3.
			if (cursorActive && cursorCol != 3) {
				colIndex++;
				if (colIndex > 1) {
					colIndex = 0;
				}
			}
			if (inBattle) {
				choice++;
				if (choice > 2) {
					choice = 0;
				}

			}

			break;

		case Canvas.KEY_NUM2:
		case -1:
			if (cursorActive && cursorCol != 3) {
				colIndex--;
				if (colIndex < 0) {
					colIndex = 1;
				}
			}
			if (inBattle) {
				choice--;
				if (choice < 0) {
					choice = 2;
				}

			}
			break;
		case Canvas.KEY_NUM6:
		case -4: 

				// Row 0 has four slots (0..3) and row 1 has three (0..2). Stepping past the end of
				// a row wraps to the start of the other row.
				cursorCol++;
				if (colIndex == 0 && cursorCol > 3) {
						colIndex = 1;
						cursorCol = 0;
				}
				if (colIndex == 1 && cursorCol > 2) {
					colIndex = 0;
					cursorCol = 0;
				}

			break;
		case Canvas.KEY_NUM4:
		case -3: 
			if(cursorActive){
				cursorCol --;
				if(cursorCol<0 && colIndex == 0 ) {colIndex = 1;
					cursorCol = 2;
				}
				if(cursorCol<0 && colIndex == 1 ) {
					colIndex = 0;
					cursorCol = 3;
				}
			}

			break;
		case Canvas.KEY_NUM5:
		case -5:
			if (effectActive
					&& ((scriptCodes[scriptIndex] < 10) 
							|| (scriptCodes[scriptIndex] >= 80 
								&& scriptCodes[scriptIndex] < 100))) {

			if (scriptCodes[scriptIndex] != 100 && !cursorActive) {
				answerIndex++;
				scriptIndex++;
			}
			

				// These checks use the answer index after the increment above. When the shop
				// cursor blocks the advance, the current step's action runs again on each press.
				if (alternateInput) {
					
					if (answerIndex == 12) {
						drawMode = 1;
					}
					else if (answerIndex == 16) {
						cursor = 1;
					}
					else if (answerIndex == 18) {
						awaitingSwap = true;
						animTarget = 5;
					}
					else if (answerIndex == 21) {
						cursor = 2;
						awaitingSwap = false;
					}
					else if (answerIndex == 23) {
						bonusRound = true;
						animTarget = 6;
						
					}
					else if (answerIndex == 25) {
						animTarget = 7;
					}
					else if (answerIndex == 15) {
						animTarget = 8;
					}
					else if (answerIndex == 30) {
						bonusRound = false;
						animTarget = 0;
						cursor = 3;
					}
					else if (answerIndex == 32) {
						cursor = 4;
					}
					
					
				}

				// Guided steps drive the same editMode, gridLayout and tab index that the sub menu
				// keys change.
				if (guideActive) {
					if (answerIndex == 7) {
						editMode = true;
						gridLayout = true;

					} else if (answerIndex == 9) {

						gridLayout = false;
						highScore = 0;
					} else if (answerIndex == 14) {
						highScore = 1;
					} else if (answerIndex == 16) {
						highScore = 2;
					} else if (answerIndex == 26) {
						gridLayout = true;
						highScore = 0;
					} else if (answerIndex == 27) {
						highScore = 1;
					} else if (answerIndex == 28) {
						editMode = false;
						gridLayout = false;
						highScore = 0;

					}
				}

			}
			break;

		}
	
	}
	
}
