import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener
{
   private int animFrame2;
   private Sprite activeSprite;
   
   private Sprite effectSprite;
   private int effectIndex;
   
   private Image[] answerBgs;
   

   Font font;
   Image backgroundImage;
   Image backgroundImage2;
   Image backgroundImage3;
   Image endingImage;
   Image bloodBackImage;
   Image numberImage;

   private Sprite digitSprites;
   private Sprite effectSprites;
   private Sprite backdropSprites;
   private Sprite animations;
   MusicPlayer musicPlayer;
   BoardRenderer boardRenderer;
   TileMap camera;
   private int buttonOffset;
   private int introPhase;

   int frameCounter = 0;
   private boolean exitRequested;
   byte screenState = 18;
   byte difficulty;
   /**
    * Table values are tile indices; multiplying by 16 gives pixels, so tile 5 becomes 80.
    */
   int spawnY = GameConfigTables.nodeGraphs[0][1][0][2] * 16;
   int spawnX = GameConfigTables.nodeGraphs[0][1][0][3] * 16;
   int spawnFacing = GameConfigTables.nodeGraphs[0][1][0][5];
   int cameraY2;
   int cameraX2;
   private boolean loadPending;
   private int choiceSlot;
   /**
    * The sizes 50 and 5 match the flag and counter ranges in the save data.
    */
   boolean[] flags = new boolean[50];
   private int[] counters = new int[5];
   private boolean awaitingConfirm;
   private boolean hardUnlocked;
   int phase;
   Image[] frames;
   boolean paused;
   private boolean effectActive;
   private int answerIndex;
   int level;
   int stage;
   boolean gameFinished;
   boolean dialogOpen;
   
   private boolean busy;
   private int actionCounter;
   private int[][] cardData;
   private boolean actionPending;
   Vector actors;
   private int activeUnit;
   private int bonusPoints;
   private boolean countdownActive;
   private boolean alternateInput;
   private boolean cursorVisible;
   private int[] cursorRect;
   private int drawMode; 
   private int menuFrame;
   private boolean dragActive;
   private int cursor;
   private int fadeFrame;
   private int comboTimer;
   private boolean bonusRound;
   private boolean awaitingSwap;
   private int animIndex;
   private int animTarget;

   private int[] altEffectParams;
   private int effectKind = -1;
   private int[] damage;
   
   private boolean dead;
   private boolean flipped;
   private boolean[] flagBits;
   static boolean altTheme = false;
   
   /**
    * Compares posY of actors 0, 1 and 2, so at least three actors are needed. Mode 0 returns the
    * strictly largest, mode 1 the strictly middle value, and mode 2 the strictly smallest. Any tie
    * or other mode gives -1.
    */
   private int findExtremeIndex(int mode) {
      int peak;
      if (mode == 0) {
         if (((Actor)actors.elementAt(0)).posY > ((Actor)actors.elementAt(2)).posY &&
             ((Actor)actors.elementAt(0)).posY > ((Actor)actors.elementAt(1)).posY) {
            peak = 0;
         } else if (((Actor)actors.elementAt(1)).posY > ((Actor)actors.elementAt(0)).posY &&
                    ((Actor)actors.elementAt(1)).posY > ((Actor)actors.elementAt(2)).posY) {
            peak = 1;
         } else if (((Actor)actors.elementAt(2)).posY > ((Actor)actors.elementAt(0)).posY &&
                    ((Actor)actors.elementAt(2)).posY > ((Actor)actors.elementAt(1)).posY) {
            peak = 2;
         } else {
            peak = -1;
         }
      } else if (mode == 1) {
         if ((((Actor)actors.elementAt(0)).posY < ((Actor)actors.elementAt(2)).posY &&
              ((Actor)actors.elementAt(0)).posY > ((Actor)actors.elementAt(1)).posY) ||
             (((Actor)actors.elementAt(0)).posY > ((Actor)actors.elementAt(2)).posY &&
              ((Actor)actors.elementAt(0)).posY < ((Actor)actors.elementAt(1)).posY)) {
            peak = 0;
         } else if ((((Actor)actors.elementAt(1)).posY < ((Actor)actors.elementAt(0)).posY &&
                     ((Actor)actors.elementAt(1)).posY > ((Actor)actors.elementAt(2)).posY) ||
                    (((Actor)actors.elementAt(1)).posY > ((Actor)actors.elementAt(0)).posY &&
                     ((Actor)actors.elementAt(1)).posY < ((Actor)actors.elementAt(2)).posY)) {
            peak = 1;
         } else if ((((Actor)actors.elementAt(2)).posY < ((Actor)actors.elementAt(0)).posY &&
                     ((Actor)actors.elementAt(2)).posY > ((Actor)actors.elementAt(1)).posY) ||
                    (((Actor)actors.elementAt(2)).posY > ((Actor)actors.elementAt(0)).posY &&
                     ((Actor)actors.elementAt(2)).posY < ((Actor)actors.elementAt(1)).posY)) {
            peak = 2;
         } else {
            peak = -1;
         }
      } else if (mode == 2) {
         if (((Actor)actors.elementAt(0)).posY < ((Actor)actors.elementAt(2)).posY &&
             ((Actor)actors.elementAt(0)).posY < ((Actor)actors.elementAt(1)).posY) {
            peak = 0;
         } else if (((Actor)actors.elementAt(1)).posY < ((Actor)actors.elementAt(0)).posY &&
                    ((Actor)actors.elementAt(1)).posY < ((Actor)actors.elementAt(2)).posY) {
            peak = 1;
         } else if (((Actor)actors.elementAt(2)).posY < ((Actor)actors.elementAt(0)).posY &&
                    ((Actor)actors.elementAt(2)).posY < ((Actor)actors.elementAt(1)).posY) {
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
    * The start candidate is the first inactive actor with itemId 0, or actor 0 if there is none.
    * The scan stops at the first actor that is active or has itemId 1. Because of >=, a later
    * actor with an equal speedScale replaces the candidate.
    */
   private int chooseMoveCode() {
      int action = -1;
      Actor minActor = (Actor)actors.elementAt(0);
      int i;
      for (i = 0; i < actors.size(); i++) {
         if (((Actor)actors.elementAt(i)).active || ((Actor)actors.elementAt(i)).itemId != 0)
            continue;
         minActor = (Actor)actors.elementAt(i);
         break;
      }
      for (i = 0; i < actors.size(); i++) {
         if (((Actor)actors.elementAt(i)).active || ((Actor)actors.elementAt(i)).itemId == 1) {
            break;
         }
         if (((Actor)actors.elementAt(i)).speedScale >= minActor.speedScale) {
            minActor = (Actor)actors.elementAt(i);
         }
      }
      // The code is spriteIndex for type 0, otherwise spriteIndex + 3 (for example 2 becomes 5).
      // It is -1 if the candidate is active or carries an item.
      if ( minActor.itemId == 0 && !minActor.active ) {
         if (minActor.type == 0) {
            action = minActor.spriteIndex;
         } else {
            action = minActor.spriteIndex + 3;
         }
      }
      return action;
	}
   
   /**
    * Tries the actors in order of highest, middle and lowest posY, and returns the first inactive
    * one. Returns -1 when all three are active.
    */
   private int firstFreeIndex() {
      int hiY = findExtremeIndex(0);
      int midY = findExtremeIndex(1);
      int loY = findExtremeIndex(2);
      if ( !((Actor)actors.elementAt(hiY)).active ) {
         return hiY;
      } else if ( !((Actor)actors.elementAt(midY)).active ) {
         return midY;
      } else if ( !((Actor)actors.elementAt(loY)).active ) {
         return loY;
      }
      return -1;
   }
   
   /**
    * Draws a number of up to four digits (capped at 9999) with the digit sprites,
    * followed by a marker frame; modes 1 and 2 draw only a marker frame.
    */
   private void drawNumber(int frameIndex, int x, int y, int mode, Graphics g) {
      // Values above 9999 are capped so at most four digits are drawn, 10 px apart. A negative
      // value draws no digits, only the marker frame.
      if (frameIndex > 9999) {
         frameIndex = 9999;
      }
      if (mode == 0) {
         if (frameIndex >= 0 && frameIndex <= 9) {
            digitSprites.drawFrame(x, y, frameIndex, actionCounter, 0, g);
         } else if (frameIndex >= 10 && frameIndex <= 99) {
            digitSprites.drawFrame(x, y, frameIndex / 10, actionCounter, 0, g);
            digitSprites.drawFrame(x + 10, y, frameIndex % 10, actionCounter, 0, g);
         } else if (frameIndex >= 100 && frameIndex <= 999) {
            digitSprites.drawFrame(x, y, frameIndex / 100, actionCounter, 0, g);
            digitSprites.drawFrame(x + 10, y, frameIndex % 100 / 10, actionCounter, 0, g);
            digitSprites.drawFrame(x + 20, y, frameIndex % 10, actionCounter, 0, g);
         } else if (frameIndex >= 1000 && frameIndex <= 9999) {
            digitSprites.drawFrame(x, y, frameIndex / 1000, actionCounter, 0, g);
            digitSprites.drawFrame(x + 10, y, frameIndex % 1000 / 100, actionCounter, 0, g);
            digitSprites.drawFrame(x + 20, y, frameIndex % 100 / 10, actionCounter, 0, g);
            digitSprites.drawFrame(x + 30, y, frameIndex % 10, actionCounter, 0, g);
         }
         // The marker uses frame 12 instead of 11 only while effectKind is 3 and activeUnit is 1.
         byte yellowEffect = effectKind == 3 & activeUnit == 1 ? (byte)1 : (byte)0;
         if (yellowEffect != 0) {
            digitSprites.drawFrame(x, y, 12, actionCounter, 0, g);
         } else {
            digitSprites.drawFrame(x, y, 11, actionCounter, 0, g);
         }
      } else if (mode == 1) {
         digitSprites.drawFrame(x, y, 10, actionCounter, 0, g);
      } else if (mode == 2) {
         digitSprites.drawFrame(x, y, 13, actionCounter, 0, g);
      }
   }
   
   private void drawGame(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setClip(0, 0, 240, 320);
      g.drawImage(backgroundImage3, 0, 0, 0);
      drawCharacters(g);
      
      backdropSprites.drawFrame(120, 175, fadeFrame, 0, g);
      
      int i;
      for (i = 1; i < actors.size(); i++) {
         ((Actor)actors.elementAt(i)).draw(g);
      }
      ((Actor)actors.elementAt(0)).draw(g);
      if (cursorVisible) {
         animations.drawFrame(cursorRect[0], cursorRect[1], cursorRect[2], cursorRect[3], 0, g);
         if (dragActive && actionPending) {
            animations.drawFrame(altEffectParams[0], altEffectParams[1], altEffectParams[2],
                  altEffectParams[3], 0, g);
         }
      }
      if (busy) {
         for (i = 0; i < actors.size(); i++) {
            Actor unit = (Actor)actors.elementAt(i);
            // A value of 0 or more is shown only for units with nonzero state that are not active.
            // -1 and -2 draw the marker frames 10 and 13 instead. posY supplies the horizontal
            // position here.
            if (damage[i] >= 0 && unit.state != 0 && !unit.active) {
               drawNumber(damage[i], unit.posY + 10, unit.posX - 60, 0, g);
            } else if (damage[i] == -1) {
               drawNumber(0, unit.posY + 10, unit.posX - 60, 1, g);
            } else if (damage[i] == -2) {
               drawNumber(0, unit.posY + 10, unit.posX - 60, 2, g);
            }
         }
      }
      
      if (!countdownActive) {
         switch (drawMode) {
         case 0:
            effectSprite.drawFrame(120, 160, 4, fadeFrame, 0, g);
            break;
         case 1:
            if (menuFrame < 7) {
               effectSprites.drawFrame(120, 160, 1, menuFrame, 0, g);
            } else {
               effectSprites.drawFrame(120, 160, 6 + cursor, 0, g);
               effectSprites.drawFrame(50 + comboTimer * 80, 220, 11, 0, g);
               if (awaitingSwap || bonusRound) {
                  effectSprite.drawFrame(120, 160, animTarget, animIndex, 0, g);
                  if (bonusRound && animTarget == 6) {
                     // Stats 0..5 are drawn in a 3x2 grid on a 40 px pitch; stat 6 sits centred
                     // below at y 195.
                     for (int j = 0; j < 7; j++) {
                        if (j < 6) {
                           drawDigits(((Actor)actors.elementAt(1)).statValues[j], 76 + j % 3 * 40,
                                 125 + j / 3 * 40, 0, effectSprite, 40, 11, g);
                        }
                        if (j == 6) {
                           drawDigits(((Actor)actors.elementAt(1)).statValues[j], 116, 125 + j / 3 * 35,
                                 0, effectSprite, 40, 11, g);
                        }
                     }
                  }
               }
            }
            // menuFrame stops at 8. Values 0..6 play the opening frames, and from 7 on the menu
            // itself is drawn.
            if (menuFrame < 8) {
               menuFrame++;
            }
            break;
         }
      } else {
         // Post-increment followed by the reset makes menuFrame alternate between 0 and 1 while
         // the countdown runs.
         effectSprites.drawFrame(120, 160, 2, menuFrame++, 0, g);
         if (menuFrame > 1) {
            menuFrame = 0;
         }
         if (drawMode != 0) {
            // Shows bonusPoints + 1 as two digits cut from the numberImage strip, whose glyphs are
            // 11 px apart. Shifting the image left by digit * 11 puts that glyph inside the 12x15
            // clip. For example, bonusPoints 24 shows 25: the tens glyph is drawn at x 128 and the
            // ones glyph at x 110. Only two digits are drawn.
            int tens = (bonusPoints + 1) / 10;
            int ones = (bonusPoints + 1) % 10;
            effectSprites.drawFrame(120, 160, 14, 0, g);
            g.setClip(150, 25, 12, 15);
            g.clipRect(150, 25, 12, 15);
            g.drawImage(numberImage, 150 - tens * 11, 25, 0);
            g.setClip(165, 25, 12, 15);
            g.clipRect(165, 25, 12, 15);
            g.drawImage(numberImage, 165 - ones * 11, 25, 0);
         }
      }
      
      // Restores the full clip after the digit and bar clips.
      g.setClip(0, 0, 240, 320);
      for (i = 0; i < 3; i++) {
         g.drawImage(answerBgs[i], 10 + i * 80, 228, 0);
      }
      
      effectSprites.drawFrame(120, 160, 0, 0, g);
      for (i = 0; i < 3; i++) {
         // Bars are 70 px wide and end at x 79 + i * 78. The clip covers only the missing share,
         // so bloodBackImage hides that part. For example, tier 30 of cachedCount 60 gives 50%, a
         // 35 px clip from x 44 to 79 for actor 0. cachedCount must be nonzero, and the percentage
         // truncates.
         int hpPct = ((Actor)actors.elementAt(i)).tier * 100 / ((Actor)actors.elementAt(i)).cachedCount;
         g.setClip(79 + i * 78 - (100 - hpPct) * 70 / 100, 295, (100 - hpPct) * 70 / 100, 6);
         g.drawImage(bloodBackImage, 8 + i * 78, 295, 0);
         // Same bar rule for spawnLevel over countdown, one row lower; countdown must be nonzero.
         int mpPct = ((Actor)actors.elementAt(i)).spawnLevel * 100 / ((Actor)actors.elementAt(i)).countdown;
         g.setClip(79 + i * 78 - (100 - mpPct) * 70 / 100, 310, (100 - mpPct) * 70 / 100, 6);
         g.drawImage(bloodBackImage, 8 + i * 78, 310, 0);
      }
      
      if (flipped) {
         effectSprite.drawFrame(120, 160, 34, 0, g);
         if (flagBits[0] || flagBits[1] || flagBits[2]) {
            effectSprite.drawFrame(120, 120, 35, 0, g);
            if (flagBits[0]) {
               effectSprite.drawFrame(120, 160, 37, 0, g);
            }
            if (flagBits[1]) {
               effectSprite.drawFrame(120, 160, 38, 0, g);
            }
            if (flagBits[2]) {
               effectSprite.drawFrame(120, 160, 39, 0, g);
            }
         } else {
            effectSprite.drawFrame(120, 160, 35, 0, g);
         }
         
         // Stats of actor 3: 0..2 on the row at y 174, 3..5 on the row at y 200, and 6 at the
         // right end of the first row.
         for (i = 0; i < 7; i++) {
            if (i <= 2) {
               drawDigits(((Actor)actors.elementAt(3)).statValues[i], 60 + i * 43, 174, 1,
                     effectSprite, 40, 11, g);
            } else if (i > 2 && i < 6) {
               drawDigits(((Actor)actors.elementAt(3)).statValues[i], 60 + (i - 3) * 43, 200, 1,
                     effectSprite, 40, 11, g);
            } else if (i == 6) {
               drawDigits(((Actor)actors.elementAt(3)).statValues[i], 189, 174, 1, effectSprite,
                     40, 11, g);
            }
         }
         drawDigits(((Actor)actors.elementAt(3)).groupId, 82, 232, 0, effectSprite, 40, 11, g);
         drawDigits(((Actor)actors.elementAt(3)).extraFlag, 82, 256, 0, effectSprite, 40, 11, g);
         
         
      }
      if (dead) {
         effectSprite.drawFrame(120, 160, 36, 0, g);
      }
      // The scene overlay is painted last, over the whole game screen.
      if (alternateInput) {
         updateScene(g);
      }
   } 

   /**
    * The timeline follows frameCounter. After 10 the right image cycles through frames 3..5, the
    * middle one follows one step ahead after 13, and the left one after 15. They settle on 6, 7
    * and 8 at 32, 40 and 45. For example, at frameCounter 20 the frames are right 5, middle 3 and
    * left 4.
    */
   public void drawMenuAnim(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.clipRect(0, 0, 240+1, 320+1);
		g.drawImage(frames[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		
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
		
		g.drawImage(frames[leftFrame], 120 - 53, 160 + leftOffsetY, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(frames[middleFrame], 120 - 1, 160 + s, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(frames[rightFrame], 120 + 51, 160 + rightOffsetY, Graphics.VCENTER | Graphics.HCENTER);
		
		// Once frameCounter passes 60, the intro images are dropped and screenState moves to 1 in
		// the same call, so this method is not painted again. State 18 reads frames and
		// endingImage, so it must not be painted after this point.
		if (frameCounter > 60) {
			frames = null;
			backgroundImage = null;
			endingImage = null;
			musicPlayer.stop();
			musicPlayer.play("/music/MainMenu.mid", -1);
			if (altTheme) {
				musicPlayer.restart();
			}
			screenState = 1;
		}
     

	}
   protected void paint(Graphics g) {
      g.setFont(font);
      // While paused, only the prompt is drawn and every screen state is skipped.
      if (paused) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("按确定键继续！", 120, 160, Graphics.TOP|Graphics.HCENTER);
         return;
      }
      // States 5..16 share paintFrame, and any unlisted state draws nothing.
      switch (screenState) {
         case 0: drawSplash(g); break;
         case 1: drawMenu(g); break;
         case 2: drawIntro(g); break;
         case 3: drawScene(g); break;
         case 4: drawGame(g); break;
         case 17: drawMenuAnim(g); break;
         case 18: 
        	g.setColor(0);
     		g.fillRect(0, 0, 240, 320);
     		// State 18 needs frames[9], endingImage and backgroundImage to be loaded.
     		g.drawImage(frames[9], (240 -frames[9].getWidth()) / 2, 20 , 0);
     		g.drawImage(endingImage, (240 - endingImage.getWidth()) / 2,(320 -endingImage.getHeight()) * 3 / 4, 0);
     		g.setClip(0, 0, 240, 320);
     		g.drawImage(backgroundImage, 120, 290, Graphics.VCENTER | Graphics.HCENTER);
            break;

         case 19: g.drawImage(backgroundImage2, 0, 0, 0); break;
         case 5: case 6: case 7: case 8: case 9: case 10: case 11:
         case 12: case 13: case 14: case 15: case 16:
        	 paintFrame(g);
            break;
      }
   }
   
   /**
    * animFrame2 cycles through 0..5 on every call. loadPending is cleared whether or not the data
    * was read, so each request is handled at most once.
    */
   private void loadSave() {
      animFrame2++;
      if (animFrame2 > 5) {
         animFrame2 = 0;
      }
      if (loadPending) {
         if (!boardRenderer.isReady()) {
            int flagIndex;
            int counterIndex;
            int[] buffer = new int[200];
            // Data layout: 0..107 holds cardData as 3 rows of 36, row-major; 108..157 holds flags,
            // where only 1 means true; 158..162 holds counters; 163..174 holds single fields. The
            // array must hold at least 175 entries.
            int[] data = boardRenderer.readBoardData();
            
         
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 36; col++) {
                    cardData[row][col] = data[row * 36 + col];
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
               counters[counterIndex] = data[158 + counterIndex];
            }
            
            level = data[163];
            stage = data[164];
            difficulty = (byte)data[165];
            spawnY = data[166];
            spawnX = data[167];
            cameraY2 = data[168];
            cameraX2 = data[169];
            spawnFacing = data[170];
            choiceSlot = data[171];
            if (data[172] == 1) {
               awaitingConfirm = true;
            } else {
               awaitingConfirm = false;
            }
            if (data[173] == 1) {
               hardUnlocked = true;
            } else {
               hardUnlocked = false;
            }
            phase = data[174];
            screenState = 2;
            musicPlayer.stop();
            gameFinished = true;

         
         }
         loadPending = false;
      }
   }
   
   private void updateIntro() {
      if (introPhase == 1 && buttonOffset == 240) {
         System.out.println(new StringBuffer().append("count").append(frameCounter).toString());
         // At frameCounter 140 the count rewinds to 90 and phase 2 begins.
         if (frameCounter == 140) {
            frameCounter = 90;
            introPhase = 2;
         }
      }
      if (frameCounter > 10 && introPhase == 0) {
         // Moves 2 px per frame. buttonOffset must be even for the == 240 test to be hit and phase
         // 1 to start.
         if (buttonOffset < 240) {
            buttonOffset += 2;
         } else if (buttonOffset == 240) {
            introPhase = 1;
         }
      }
      
      if (frameCounter > 130 && introPhase == 3) {
         animFrame2++;
         // Wraps animFrame2 to the length of the first sequence of activeSprite.
         if (animFrame2 > activeSprite.sequences[0].length - 1) {
            animFrame2 = 0;
         }
      }
 
      if (frameCounter > 160 && introPhase == 3) {
         // Scrolls up 8 px per frame and clamps at 0. The effect starts only when answerIndex is
         // 0.
         camera.setOffsetY(camera.getOffsetY() - 8);
         if (camera.getOffsetY() < 0) {
            camera.setOffsetY(0);
            if (answerIndex == 0) {
               effectActive = true;
            }
         }
      }
      
      // Actors 0 and 1 advance 8 px per frame. At answerIndex 9 the dialog closes once actor 0
      // reaches 272. At 16 actor 2 moves too, and exit is requested once actor 1 reaches 352.
      if (dialogOpen) {
         ((Actor)actors.elementAt(0)).posX += 8;
         ((Actor)actors.elementAt(1)).posX += 8;
         
         if (answerIndex == 9 && ((Actor)actors.elementAt(0)).posX >= 272) {
            dialogOpen = false;
            effectActive = true;
            effectIndex = 0;
            answerIndex++;
            ((Actor)actors.elementAt(0)).setAnimState(1);
            ((Actor)actors.elementAt(1)).setAnimState(1);
         }
         if (answerIndex == 16) {
            ((Actor)actors.elementAt(2)).posX += 8;
            if (((Actor)actors.elementAt(1)).posX >= 352) {
               dialogOpen = false;
               exitRequested = true;
               effectActive = false;
               effectIndex = 0;
            }
         }
      }
   }
   
   
}
