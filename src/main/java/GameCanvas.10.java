import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas: key handling for the menu, battle setup, stage and ending screens, plus a nested
// Strip class that draws one frame of a sprite sheet moving across the screen.
public class GameCanvas extends Canvas implements Runnable, GameListener {
	private static final int SCREEN_SELECT = 1;

	private static final int SCREEN_CHANGE = 2;

	private static final int SCREEN_STEP = 3;

	private static final int SCREEN_PLAY = 4;

	private static final int SCREEN_STAGE1 = 5;

	private static final int SCREEN_STAGE1_END = 6;

	private static final int SCREEN_STAGE2 = 7;

	private static final int SCREEN_STAGE2_END = 8;

	private static final int SCREEN_STAGE3 = 9;

	private static final int SCREEN_STAGE3_END = 10;

	private static final int SCREEN_DOTDIALOG = 11;

	private static final int SCREEN_TIGERDIALOG = 12;

	private static final int SCREEN_DRAGONDIALOG = 13;

	private static final int SCREEN_BOSS1 = 14;

	private static final int SCREEN_BOSSDIALOG = 15;

	private static final int SCREEN_BOSS_END = 16;

	private static final int SCREEN_GAMECMS1 = 17;

	private static final int SCREEN_GAMECMS2 = 18;

	private static final int SCREEN_ENDING = 19;

	private static final byte MAX_COMBO = 3;

	boolean paused;

	MainMIDlet midlet;

	MusicPlayer musicPlayer;

	Random random;

	int frameCounter = 0;

	byte screenState = SCREEN_GAMECMS2;

	Image backgroundImage;

	Image endingImage;

	TileMap camera;

	Vector actors;

	private Sprite effectSprite;

	private int phaseCounter;

	private int comboTimer;

	private boolean awaitingSwap;

	private boolean bonusRound;

	private int drawMode;

	boolean endRequested;

	boolean autoScroll;

	private boolean actionDone;

	private boolean flashKeep;

	private int[][] aiScript;

	private int animTarget;

	private boolean alternateInput;

	private boolean countdownActive;

	private boolean autoAdvance;

	private int animIndex;

	static boolean musicMuted = false;

	private boolean editMode;

	private boolean cheatOn;

	private int cursor;

	private int fadeFrame;

	// Draws one frame of a horizontal sprite sheet, clipped to a single column, while it moves.
	private class Strip {
		private int x;

		private int y;

		private int maxOffset;

		private int stripWidth;

		private int stripHeight;

		private int offset;

		private int fallY;
		private int columnIndex;

		private int speedX = 0;

		private int speedY = 0;

		Image image;

		public Strip(Image image, int stripWidth, int stripHeight, int pX, int pY) {
			this.image = image;
			this.stripHeight = stripHeight;
			this.stripWidth = stripWidth;
			this.y = pY;
			this.x = pX;
		}

		protected void drawRising(Graphics g) {
			// clipRect only narrows the current clip, so the clip is first reset to the full
			// 240x320 screen; without this each call would intersect with the clip left by the
			// previous strip.
			g.setClip(0, 00, 240, 320);
			offset += 2;
			if (offset > maxOffset) {
				// Flipping the sign and drawing with Math.abs makes a back-and-forth sway: with
				// maxOffset 10, offset jumps from 12 to -12 and abs(offset) then runs 12, 10, ...
				// 0, ... and back up.
				offset = -offset;
				maxOffset = (Math.abs(random.nextInt() % 100));
			}
			fallY += 1;
			if (y + fallY > 320) {
				y = 0;
				fallY = 0;
				// The image must be at least stripWidth wide, or the division gives zero and the
				// modulo throws ArithmeticException.
				columnIndex = (Math.abs(random.nextInt() % (image.getWidth() / stripWidth)));
				// x is stored relative to the camera, so adding getOffsetX() at draw time puts the
				// respawned strip 10 to 159 px from the screen's left edge, after which it moves
				// with the map.
				x = -camera.getOffsetX() + 10 + (Math.abs(random.nextInt() % 150));
			}
			// The whole sheet is drawn at its left edge and only column columnIndex shows, so the
			// visible frame sits stripWidth * columnIndex to the right of that edge; with
			// stripWidth 16 and column 2 it appears 32 to 48 px right.
			g.clipRect(camera.getOffsetX() + x + Math.abs(offset)
					+ stripWidth * columnIndex, y + fallY, stripWidth, stripHeight);
			g.drawImage(image, camera.getOffsetX() + x + Math.abs(offset),
					y + fallY, 0);
		}

		protected void drawFalling(Graphics g) {
			g.setClip(0, 00, 240, 320);
			// Both speeds start at 0, so the first call picks speeds from 2 to 9; equal picks are
			// rolled again on the next call.
			if (speedY - speedX == 0) {
				speedX = 2 + (Math.abs(random.nextInt() % 8));
				speedY = 2 + (Math.abs(random.nextInt() % 8));
			}
			offset -= speedX;
			fallY -= speedY;
			if (x + offset < -10 || y + fallY < -10) {
				fallY = 0;
				offset = 0;
				columnIndex = (Math.abs(random.nextInt() % (image.getWidth() / stripWidth)));
				// Only values 51 to 99 pass, so slightly under half the respawns enter from the
				// bottom edge and the rest from the right edge.
				if (Math.abs(random.nextInt() % 100) > 50) {
					x = 10 + (Math.abs(random.nextInt() % 200));
					y = 320;
				} else {
					y = 10 + (Math.abs(random.nextInt() % 300));
					x = 240;
				}
			}
			g.clipRect(x + offset + stripWidth * columnIndex, y + fallY,
					stripWidth, stripHeight);
			g.drawImage(image, x + offset, y + fallY, 0);
		}
	}

	boolean dialogOpen;

	boolean exiting;

	protected void hideNotify() {
		super.hideNotify();
		// Music stops and the game pauses whenever the canvas is hidden; fire in keyPressed
		// resumes it.
		musicPlayer.stop();
		paused = true;
	}

	/**
	 * While paused, every key except -5 is ignored.
	 */
	protected void keyPressed(int pY) {
		if (paused) {
			// fire key resumes and restarts the music of the current screen
			if (pY == -5) {
				paused = false;
				if (screenState == SCREEN_GAMECMS1 || screenState == SCREEN_GAMECMS2) {
					musicPlayer.play("/music/tiger.mid", 1);
				} else if (screenState == SCREEN_SELECT || screenState == SCREEN_ENDING) {
					musicPlayer.play("/music/MainMenu.mid", -1);
				} else if (screenState == SCREEN_STAGE1
						|| screenState == SCREEN_STAGE2
						|| screenState == SCREEN_STAGE3
						|| screenState == SCREEN_BOSS1
						|| screenState == SCREEN_STAGE1_END
						|| screenState == SCREEN_STAGE2_END
						|| screenState == SCREEN_STAGE3_END
						|| screenState == SCREEN_BOSS_END
						|| screenState == SCREEN_DOTDIALOG
						|| screenState == SCREEN_TIGERDIALOG
						|| screenState == SCREEN_DRAGONDIALOG
						|| screenState == SCREEN_BOSSDIALOG
						|| screenState == SCREEN_STEP) {
					musicPlayer.play("/music/ManYou.mid", -1);
				} else if (screenState == SCREEN_PLAY) {
					musicPlayer.play("/music/Fight.mid", -1);
				}
				// The mute choice is applied again after the track is started.
				if (musicMuted && screenState != SCREEN_CHANGE) {
					musicPlayer.mute();
				}
				return;
			}
		} else {
			switch (screenState) {
				case SCREEN_SELECT:
					handleMenuKey(pY);
					break;
				case SCREEN_STEP:
					handleStageKey(pY);
					break;
				case SCREEN_PLAY:
					if (alternateInput) {
						handleScriptKey(pY);
					} else {
						handleStepKey(pY);
					}
					break;
				case SCREEN_STAGE1:
				case SCREEN_STAGE1_END:
				case SCREEN_STAGE2:
				case SCREEN_STAGE2_END:
				case SCREEN_STAGE3:
				case SCREEN_STAGE3_END:
				case SCREEN_DOTDIALOG:
				case SCREEN_TIGERDIALOG:
				case SCREEN_DRAGONDIALOG:
				case SCREEN_BOSS1:
				case SCREEN_BOSSDIALOG:
				case SCREEN_BOSS_END:
					// When both editMode and cheatOn are set, presses are dropped; once
					// endRequested is set, only script keys are handled.
					if (!endRequested && !dialogOpen && !exiting && !autoScroll
							&& !actionDone) {
						if (!editMode && !cheatOn) {
							handleEndKey(pY);
						} else if (editMode && !cheatOn) {
							handleSubMenuKey(pY);
						} else if (!editMode && cheatOn) {
							handleBoardKey(pY);
						}
					} else if (endRequested && !dialogOpen && !autoScroll && !actionDone && !flashKeep) {
						handleScriptKey(pY);
					}
					break;
	
				case SCREEN_GAMECMS2:
					// left soft key: mute, right soft key: sound on
					if (pY == -6) {
						if (!musicMuted) {
							musicPlayer.mute();
							musicMuted = true;
						}
						backgroundImage = null;
						endingImage = null;
						frameCounter = 0;
						screenState = SCREEN_GAMECMS1;

					} else if (pY == -7) {
						if (musicMuted) {
							musicPlayer.unmute();
							musicMuted = false;
						}
						backgroundImage = null;
						endingImage = null;
						frameCounter = 0;
						screenState = SCREEN_GAMECMS1;
					}
					break;
				case SCREEN_ENDING:
					if (pY == -6) {
						try{
							((MIDlet) midlet)
							.platformRequest("http://portal.example/cms/go/game");
						} catch (ConnectionNotFoundException e){
							e.printStackTrace();
						}
						// The app exits whether or not the request succeeded.
						midlet.exitApp();
					} else if (pY == -7) {
						midlet.exitApp();
					}
					break;
	
			}
		}
	}

	protected void keyReleased(int pY) {
		if (!paused) {
			switch (screenState) {
				case SCREEN_STAGE1:
				case SCREEN_STAGE1_END:
				case SCREEN_STAGE2:
				case SCREEN_STAGE2_END:
				case SCREEN_STAGE3:
				case SCREEN_STAGE3_END:
				case SCREEN_DOTDIALOG:
				case SCREEN_TIGERDIALOG:
				case SCREEN_DRAGONDIALOG:
				case SCREEN_BOSS1:
				case SCREEN_BOSSDIALOG:
				case SCREEN_BOSS_END:
					if (!endRequested && !editMode && !cheatOn && !dialogOpen && !autoScroll && !actionDone) {
						handleControllerKey(pY);
					}
					break;
			}
		}
	}

	/**
	 * Keypad digits arrive as character codes (50, 52, 53, 54, 56 for 2, 4, 5, 6, 8); each case
	 * accepts a digit and a negative device key code.
	 */
	private void handleStepKey(int pY) {

		switch (pY) {

		case -7:
			// step back through the bonus setup
			if (drawMode == 1 && bonusRound == true) {
				if (animTarget == 6) {
					bonusRound = false;
					animTarget = 0;
				} else if (animTarget == 7) {
					animTarget = 6;
				} else if (animTarget == 8) {
					animTarget = 7;
				}
				animIndex = 0;
			}
			break;
		case -5:
		case 53:
			// During the countdown, fire sets autoAdvance and restarts phaseCounter.
			if (countdownActive) {
				autoAdvance = true;
				phaseCounter = 0;
			}
			if (drawMode == 1) {
				if (bonusRound == true) {
						
					if (animTarget == 8) {
						// Column 0 of each aiScript row holds the chosen command and columns 1 to
						// 3 hold the picks made at animTarget 6, 7 and 8, so rows need four
						// columns; the pick at 8 is stored one-based.
						aiScript[comboTimer][animTarget - 5] = animIndex + 1;
					} else {
						aiScript[comboTimer][animTarget - 5] = animIndex;
					}
					
					if (animTarget == 6) {
						// Only a pick whose statValues entry on actor 1 is positive moves on, so
						// at animTarget 8 that entry is at least 1 and the backward wrap there
						// never yields -1.
						if (((Actor)actors.elementAt(1)).statValues[animIndex] > 0) {
							animTarget++;
							animIndex = 0;
						}
					} else {
						animTarget++;
						animIndex = 0;
					}
					if (animTarget == 9) {
						aiScript[comboTimer][0] = cursor;
						comboTimer++;
						bonusRound = false;
						animTarget = 0;
						animIndex = 0;
					}
				} else if (awaitingSwap == true) {
					awaitingSwap = false;
					// swap the vertical positions of two actors
					if ((comboTimer == 0 && findExtremeIndex(animIndex) == 1)
							|| (comboTimer == 1 && findExtremeIndex(animIndex) == 0)) {
	
						((Actor) actors.elementAt(0)).posY = ((Actor) actors
								.elementAt(0)).posY
								+ ((Actor) actors.elementAt(1)).posY;
						((Actor) actors.elementAt(1)).posY = ((Actor) actors
								.elementAt(0)).posY
								- ((Actor) actors.elementAt(1)).posY;
						((Actor) actors.elementAt(0)).posY = ((Actor) actors
								.elementAt(0)).posY
								- ((Actor) actors.elementAt(1)).posY;
	
					} else if ((comboTimer == 0 && findExtremeIndex(animIndex) == 2)
							|| (comboTimer == 2 && findExtremeIndex(animIndex) == 0)) {
	
						((Actor) actors.elementAt(0)).posY = ((Actor) actors
								.elementAt(0)).posY
								+ ((Actor) actors.elementAt(2)).posY;
						((Actor) actors.elementAt(2)).posY = ((Actor) actors
								.elementAt(0)).posY
								- ((Actor) actors.elementAt(2)).posY;
						((Actor) actors.elementAt(0)).posY = ((Actor) actors
								.elementAt(0)).posY
								- ((Actor) actors.elementAt(2)).posY;
	
					} else if ((comboTimer == 1 && findExtremeIndex(animIndex) == 2)
							|| (comboTimer == 2 && findExtremeIndex(animIndex) == 1)) {
	
						((Actor) actors.elementAt(1)).posY = ((Actor) actors
								.elementAt(1)).posY
								+ ((Actor) actors.elementAt(2)).posY;
						((Actor) actors.elementAt(2)).posY = ((Actor) actors
								.elementAt(1)).posY
								- ((Actor) actors.elementAt(2)).posY;
						((Actor) actors.elementAt(1)).posY = ((Actor) actors
								.elementAt(1)).posY
								- ((Actor) actors.elementAt(2)).posY;
	
					}
					animTarget = 0;
					animIndex = 0;
				} else if (awaitingSwap == false && bonusRound == false) {
					switch (cursor) {
					case 0:
					case 3:
					case 4:
						aiScript[comboTimer][0] = cursor;
						comboTimer++;
						break;
					case 1:
						awaitingSwap = true;
						animTarget = 5;
						break;
					case 2:
						bonusRound = true;
						animTarget = 6;
						break;
					default:
						break;
					}
				}
				// After MAX_COMBO (3) commands the row index returns to 0 and drawMode -1 starts
				// the countdown.
				if (comboTimer > MAX_COMBO - 1) {
					comboTimer = 0;
					drawMode = -1;
					phaseCounter = 0;
						countdownActive = true;
					autoAdvance = false;
				}
			}
			if (drawMode == 0) {
				if (fadeFrame == 1) {
					// These modifiers touch the first three entries, so actors must hold at least
					// three Actor objects. Integer math: stepLimitX 50 becomes 40 and both spans
					// double.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).stepLimitX = ((Actor) actors
								.elementAt(i)).stepLimitX
								- (((Actor) actors.elementAt(i)).stepLimitX * 20) / 100;
						((Actor) actors.elementAt(i)).rowSpan = ((Actor) actors
								.elementAt(i)).rowSpan * 2;
						((Actor) actors.elementAt(i)).colSpan = ((Actor) actors
								.elementAt(i)).colSpan * 2;
					}
				} else if (fadeFrame == 2) {
					// stepLimitX 50 becomes 75 and a span of 10 becomes 2.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).stepLimitX = ((Actor) actors
								.elementAt(i)).stepLimitX
								+ (((Actor) actors.elementAt(i)).stepLimitX * 50) / 100;
						((Actor) actors.elementAt(i)).rowSpan = ((Actor) actors
								.elementAt(i)).rowSpan
								- (((Actor) actors.elementAt(i)).rowSpan * 80) / 100;
						((Actor) actors.elementAt(i)).colSpan = ((Actor) actors
								.elementAt(i)).colSpan
								- (((Actor) actors.elementAt(i)).colSpan * 80) / 100;
					}
				} else if (fadeFrame == 3) {
					// The 5 percent uses integer division, so values below 20 stay unchanged.
					// fadeFrame 0 changes nothing.
					for (int i = 0; i < 3; i++) {
						((Actor) actors.elementAt(i)).bonus = ((Actor) actors
								.elementAt(i)).bonus
								+ (((Actor) actors.elementAt(i)).bonus * 5) / 100;
						((Actor) actors.elementAt(i)).jumpCount = ((Actor) actors
								.elementAt(i)).jumpCount
								- (((Actor) actors.elementAt(i)).jumpCount * 5) / 100;
					}
				}
				// Fire in drawMode 0 always ends the setup, so the modifiers apply at most once
				// per setup.
				drawMode = 1;
			}
			break;
		case -4:
		case 54:
			if (drawMode == 1) {
				if (bonusRound == false && awaitingSwap == false) {
					cursor++;
					// The command cursor wraps within 0 to 4.
					if (cursor > 4) {
						cursor = 0;
					}
				} else {
					if (bonusRound == true) {
						if (animTarget == 6 || animTarget == 8) {
							animIndex++;
							if (animTarget == 6) {
								if (animIndex > effectSprite.frames[animTarget].length - 1) {
									animIndex = 0;
								}
							} else if (animTarget == 8) {
								// A stat below 4 caps the choices: a stat of 2 lets animIndex
								// cycle 0 and 1, stored as 1 and 2.
								if (((Actor) actors.elementAt(1)).statValues[aiScript[comboTimer][1]] < 4) {
									if (animIndex >= ((Actor) actors
											.elementAt(1)).statValues[aiScript[comboTimer][1]]) {
										animIndex = 0;
									}
								} else {
									if (animIndex > effectSprite.frames[animTarget].length - 1) {
										animIndex = 0;
									}
								}
							}
						}
					}
				}
			}
			break;
		case -3:
		case 52:
			if (drawMode == 1) {
				if (bonusRound == false && awaitingSwap == false) {
					cursor--;
					if (cursor < 0) {
						cursor = 4;
					}	
				} else {
					if (bonusRound == true) {
						if (animTarget == 6 || animTarget == 8) {
							animIndex--;
							if (animIndex < 0) {
								if (animTarget == 6) {
									animIndex = effectSprite.frames[animTarget].length - 1;
								} else if (animTarget == 8) {
									if (((Actor) actors.elementAt(1)).statValues[aiScript[comboTimer][1]] < 4) {
										animIndex = ((Actor) actors
												.elementAt(1)).statValues[aiScript[comboTimer][1]] - 1;
									} else {
										animIndex = effectSprite.frames[animTarget].length - 1;
									}
								}
							}
						}
					}
				}
			}
			break;
		case -2:
		case 56:
			if (drawMode == 00) {
				fadeFrame++;
				if (fadeFrame > 3) {
					fadeFrame = 0;
				}
			} else if (drawMode == 1) {
				// This reads as (bonusRound && animTarget == 7) || awaitingSwap; during a swap
				// animTarget is 5, so frames[5] bounds the choice.
				if (bonusRound == true && animTarget == 7 || awaitingSwap == true) {
					animIndex++;
					if (animIndex > effectSprite.frames[animTarget].length - 1) {
						animIndex = 0;
					}
				}
			}
			break;
		case -1:
		case 50:
			if (drawMode == 00) {
				fadeFrame--;
				if (fadeFrame < 0) {
					fadeFrame = 3;
				}
			} else if (drawMode == 1) {
				if (bonusRound == true && animTarget == 7 || awaitingSwap == true) {
					animIndex--;
					if (animIndex < 0) {
						animIndex = effectSprite.frames[animTarget].length - 1;
					}
				}
			}
			break;

		}

	}

}
