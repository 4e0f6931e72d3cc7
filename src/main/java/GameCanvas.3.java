import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the splash, menu, loading and story screens and keeps the actor lists and the
 * per-character stat table.
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {
    static boolean soundEnabled = false;
    Image leafImage;
    int state;
    GameController controller;
    Vector actors;
    Vector visibleActors;
    int frameCounter = 0;
    int fadeColor = 0;
    int fadeStep;
    private boolean fading;
    Image storyBackground;
    byte pendingState = 18;
    byte subState;
    private int storyPhase;
    Image menuBackground;
    private int creditsScroll;
    SpriteAnimation menuSprite;
    private int introFrame;
    private int menuFrame;
    private boolean exitConfirm;
    private boolean helpVisible;
    private boolean creditsVisible;
    private ScreenElement helpText;
    private ScreenElement creditsText;
    private int loadingProgress;
    private ScreenElement loadingTip;
    Image loadingLogo;
    Image progressBarFill;
    Image progressBarFrame;
    private ScreenElement storyText;
    private int storyTextScroll;
    private SpriteAnimation introBackground;
    GameMap gameMap;
    SpriteAnimation mapOverlay;
    private SpriteAnimation dialogSprite;
    private int dialogFrame;
    private ScreenElement[] dialogLines;
    private boolean dialogActive;
    private int dialogIndex;
    private Image[] portraits;
    boolean dialogFinished;
    boolean inputEnabled;
    boolean hudVisible;
    private int[][] characterStats;
    Image[] splashImages;
    /**
     * drawMenu and the story screen draw ten entries, but the story's leaf setup replaces only the
     * first five.
     */
    ScreenElement[] leaves;

    // Copies the stat table row of the actor's character into the actor and derives the computed stats.
    private void applyStats(Actor actor) {
        // Each row needs at least 36 entries and characterId must index a row. Derived stats (7 to
        // 13) are written back into the row, so the table stays in step with the actor.
        actor.health = characterStats[actor.characterId][0];
        actor.mana = characterStats[actor.characterId][1];
        actor.experience = characterStats[actor.characterId][2];
        actor.nextLevelExperience = characterStats[actor.characterId][3];
        actor.strength = characterStats[actor.characterId][4];
        actor.constitution = characterStats[actor.characterId][5];
        actor.spirit = characterStats[actor.characterId][6];
        // Example: level ([21]) 2, strength 10, constitution 5 gives 200 + 70 + 15 = 285.
        characterStats[actor.characterId][7] = characterStats[actor.characterId][21] * 100 + characterStats[actor.characterId][4] * 7 + characterStats[actor.characterId][5] * 3;
        actor.maxHealth = characterStats[actor.characterId][7];
        characterStats[actor.characterId][8] = characterStats[actor.characterId][21] * 30 + characterStats[actor.characterId][4] * 4 + characterStats[actor.characterId][5] * 3 + characterStats[actor.characterId][6] * 2;
        actor.attack = characterStats[actor.characterId][8];
        characterStats[actor.characterId][9] = characterStats[actor.characterId][21] * 60 + characterStats[actor.characterId][6] * 10;
        actor.maxMana = characterStats[actor.characterId][9];
        characterStats[actor.characterId][10] = characterStats[actor.characterId][21] * 40 + characterStats[actor.characterId][4] * 2 + characterStats[actor.characterId][5] * 2 + characterStats[actor.characterId][6] * 4;
        actor.defense = characterStats[actor.characterId][10];
        // Characters 0 and 2 cap at maxHealth + 500; every other character caps at maxMana + 1000.
        if (actor.characterId != 0 && actor.characterId != 2) {
            actor.statCap = actor.maxMana + 1000;
        } else {
            actor.statCap = actor.maxHealth + 500;
        }
        // Columns 14 to 19 hold skill levels and 24 to 29 hold equipment slots 0 to 5. Slot 6
        // comes from column 30.
        for (int i = 0; i < 6; i++) {
            actor.skillLevels[i] = characterStats[actor.characterId][14 + i];
            actor.equipment[i] = characterStats[actor.characterId][24 + i];
        }
        // Characters 0 and 1 keep a flat hit rate of 5. Others gain 3 per level of skill 4 (column
        // 18), e.g. level 2 gives 11.
        if (actor.characterId != 0 && actor.characterId != 1) {
            characterStats[actor.characterId][11] = 5 + 3 * characterStats[actor.characterId][18];
        } else {
            characterStats[actor.characterId][11] = 5;
        }
        actor.hitRate = characterStats[actor.characterId][11];
        // Same rule as hit rate, using skill 5 (column 19).
        if (actor.characterId != 0 && actor.characterId != 1) {
            characterStats[actor.characterId][12] = 5 + 3 * characterStats[actor.characterId][19];
        } else {
            characterStats[actor.characterId][12] = 5;
        }
        actor.dodgeRate = characterStats[actor.characterId][12];
        characterStats[actor.characterId][13] = characterStats[actor.characterId][21] * 6 + characterStats[actor.characterId][5] * 4;
        actor.speed = characterStats[actor.characterId][13];
        actor.equipment[6] = characterStats[actor.characterId][30];
        actor.skillPoints = characterStats[actor.characterId][20];
        actor.level = characterStats[actor.characterId][21];
        actor.attributePoints = characterStats[actor.characterId][22];
        actor.money = characterStats[actor.characterId][23];
        actor.fireResist = characterStats[actor.characterId][31];
        actor.iceResist = characterStats[actor.characterId][32];
        actor.thunderResist = characterStats[actor.characterId][33];
        actor.poisonResist = characterStats[actor.characterId][34];
        actor.statusFlags = characterStats[actor.characterId][35];
    }

    // Darkens the whole screen step by step with an increasingly opaque black overlay.
    private void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // Step 8 repeats step 7's colour, so the last two frames are equally dark. It then resets
        // the step and clears fading, which callers check to detect the end of the fade.
        switch (fadeStep) {
            case 0:
                fadeColor = 0;
                break;
            case 1:
                fadeColor = 570425344;
                break;
            case 2:
                fadeColor = 1140850688;
                break;
            case 3:
                fadeColor = 1711276032;
                break;
            case 4:
                fadeColor = -2013265920;
                break;
            case 5:
                fadeColor = -1442840576;
                break;
            case 6:
                fadeColor = -872415232;
                break;
            case 7:
                fadeColor = -301989888;
                break;
            case 8:
                fadeColor = -301989888;
                fadeStep = 0;
                fading = false;
                break;
            default:
                break;
        }
        // A fade takes nine calls, steps 0 to 8.
        if (fadeStep < 8) {
            fadeStep++;
        }
        GraphicsUtil.fillAlphaRect(graphics, 0, 0, 240, 320, fadeColor);
    }

    // Moves actors between the off-screen and on-screen lists and sorts the on-screen ones by depth.
    public void updateVisibleActors() {
        int depth1 = 0;
        int depth2 = 0;
        // Stops at index 1, so the actor at index 0 of actors is never moved to the visible list.
        // Walking backwards keeps removeElementAt from skipping elements.
        for (int i = actors.size() - 1; i >= 1; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            // frames[0][2] acts as a half-width. The sprite is anchored at its bottom, spanning
            // screenY - height to screenY.
            int width = Math.abs(actor.frames[0][2]) * 2;
            int height = Math.abs(actor.frames[0][3]);
            // The horizontal screen position comes from the y field and the vertical one from x.
            int screenX = actor.y + gameMap.getScrollX();
            int screenY = actor.x + gameMap.getScrollY();
            // Visible when either horizontal edge and either vertical edge fall inside the 240x320
            // screen.
            if ((screenX - width / 2 >= 0 && screenX - width / 2 <= 240 || screenX + width / 2 >= 0 && screenX + width / 2 <= 240)
                    && (screenY - height >= 0 && screenY - height <= 320 || screenY >= 0 && screenY <= 320) && !actor.removed) {
                visibleActors.addElement(actor);
                actors.removeElementAt(i);
            }
        }
        for (int i = visibleActors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) visibleActors.elementAt(i);
            int width = Math.abs(actor.frames[0][2]) * 2;
            int height = Math.abs(actor.frames[0][3]);
            int screenX = actor.y + gameMap.getScrollX();
            int screenY = actor.x + gameMap.getScrollY();
            // An actor leaves the visible list only when both edges are off the same side. Type 0
            // actors are never moved back.
            if ((screenX - width / 2 < 0 && screenX + width / 2 < 0 || screenX - width / 2 > 240 && screenX + width / 2 > 240 || screenY - height < 0 && screenY < 0
                    || screenY - height > 320 && screenY > 320) && actor.type != 0) {
                visibleActors.removeElementAt(i);
                actors.addElement(actor);
            }
        }
        // Exchange sort into ascending depth. Both elements are re-read on every inner pass
        // because a swap changes what sits at i.
        for (int i = visibleActors.size() - 1; i >= 0; i--) {
            for (int j = visibleActors.size() - 1; j >= i + 1; j--) {
                Actor actor = (Actor) visibleActors.elementAt(i);
                Actor other = (Actor) visibleActors.elementAt(j);
                // A type 0 actor's depth is offset by the map's vertical scroll before it is
                // compared with other actors.
                if (actor.type == 0 && other.type != 0) {
                    depth1 = actor.x - gameMap.getScrollY();
                    depth2 = other.x;
                } else if (other.type == 0 && actor.type != 0) {
                    depth1 = actor.x;
                    depth2 = other.x - gameMap.getScrollY();
                } else if (actor.type != 0 && other.type != 0) {
                    depth1 = actor.x;
                    depth2 = other.x;
                }
                if (depth1 > depth2) {
                    visibleActors.setElementAt(other, i);
                    visibleActors.setElementAt(actor, j);
                }
            }
        }
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        // Image 0 shows for frames 0 to 19 and image 1 for frames 20 to 39. After that only the
        // white background remains.
        if (frameCounter < 20) {
            graphics.drawImage(splashImages[0], 120, 160, 3);
        } else if (frameCounter >= 20 && frameCounter < 40) {
            graphics.drawImage(splashImages[1], 120, 160, 3);
        }
    }

    private void drawMenu(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(menuBackground, 0, 0, 0);
        // The sound icon uses action 2 when sound is off and action 1 when it is on.
        if (!soundEnabled) {
            menuSprite.drawFrame(120, 170, 2, menuFrame, 0, graphics);
        } else {
            menuSprite.drawFrame(120, 170, 1, menuFrame, 0, graphics);
        }
        // The help, credits and exit overlays each clear the screen, so a later one covers an
        // earlier one. The leaves are drawn over all of them.
        if (helpVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            menuSprite.drawAction(120, -120, 10, 0, graphics);
            helpText.color = 16777215;
            helpText.outlineColor = 16777215;
            helpText.drawText(graphics, 20, 40, 20, 40, 240, 0);
            graphics.setColor(16777215);
            graphics.drawString("\u8fd4\u56de", 236, 316, 40);
        }
        if (creditsVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            menuSprite.drawAction(120, -120, 11, 0, graphics);
            creditsText.color = 16777215;
            creditsText.outlineColor = 16777215;
            creditsText.drawText(graphics, 20, 40 + creditsScroll, 20, 40, 240, 0);
            // Credits scroll 2 pixels a frame after frame 10. Once the text has fully left the
            // top, it restarts at the bottom. Example: 15 lines wrap once the scroll falls below
            // -300.
            if (frameCounter > 10) {
                creditsScroll -= 2;
            }
            if (creditsScroll < -creditsText.lineCount * 20) {
                creditsScroll = 320;
            }
            graphics.setColor(16777215);
            graphics.drawString("\u8fd4\u56de", 236, 316, 40);
        }
        if (exitConfirm) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
            graphics.drawString("\u5426", 0, 316, 36);
            graphics.drawString("\u662f", 240, 316, 40);
        }
        for (int i = 0; i < 10; i++) {
            leaves[i].drawAnimated(graphics);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Nothing but the tip is drawn until the logo image exists.
        if (loadingLogo != null) {
            graphics.drawImage(loadingLogo, (240 - loadingLogo.getWidth()) / 2, 60, 0);
            graphics.drawImage(progressBarFrame, (240 - progressBarFrame.getWidth()) / 2, 300, 0);
            // Only the part of the bar up to the current progress is drawn.
            graphics.setClip((240 - loadingLogo.getWidth()) / 2, 301, (240 - loadingLogo.getWidth()) / 2 + loadingProgress, progressBarFill.getHeight());
            graphics.drawImage(progressBarFill, (240 - progressBarFill.getWidth()) / 2, 301, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (loadingTip != null) {
            loadingTip.drawText(graphics, 120, 250, 20, 250, 40, 1);
        }
    }

    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The story text and leaves stay up through phase 2 until frame 100.
        if (storyPhase == 0 || storyPhase == 1 || storyPhase == 2 && frameCounter < 100) {
            graphics.drawImage(storyBackground, 120, 160, 3);
            storyText.color = 16711680;
            storyText.outlineColor = 16711680;
            storyText.drawText(graphics, 120, 130 - storyTextScroll, 20, 130, 120, 1);
            for (int i = 0; i < 10; i++) {
                leaves[i].drawAnimated(graphics);
            }
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString("\u8df3\u8fc7", 236, 316, 40);
        }
        // The fade starts at frame 90. The name line below needs fading to be false again, so it
        // appears only after the fade has finished.
        if (frameCounter == 90 && storyPhase == 2) {
            fading = true;
        } else if (frameCounter > 90 && frameCounter < 110 && fading && storyPhase == 2) {
            drawFade(graphics);
        } else if (frameCounter > 110 && frameCounter < 130 && !fading && storyPhase == 2) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString("\u2014\u2014\u67f3\u5982\u7389\u2014\u2014", 120, 160, 17);
        }
        // At frame 121 the story images are released and five leaves are rebuilt, 10 pixels apart
        // horizontally and 50 pixels apart vertically. Each frame index wraps by the number of
        // 11-pixel frames in the strip.
        if (frameCounter == 121 && storyPhase == 2) {
            leafImage = GraphicsUtil.loadImage("/png/yezi.png");
            for (int i = 0; i < 5; i++) {
                leaves[i] = new ScreenElement(leafImage, 11, 13, 30 + i * 10, -i * 50);
                leaves[i].frame = i % (leafImage.getWidth() / 11);
            }
            storyBackground = null;
            storyText = null;
            storyTextScroll = 0;
            storyPhase = 3;
        } else if (frameCounter > 130 && storyPhase == 3) {
            graphics.setColor(8244207);
            graphics.fillRect(0, 0, 240, 320);
            introBackground.drawFrame(120, gameMap.getScrollY() - 160, 0, introFrame, 0, graphics);
            if (frameCounter < 150) {
                graphics.setColor(16711680);
                graphics.drawString("\u2014\u2014\u67f3\u5982\u7389\u2014\u2014", 120, 160, 17);
            }
            gameMap.draw(graphics);
            mapOverlay.drawFrame(120, gameMap.getScrollY() + 160, 0, 0, 0, graphics);
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).draw(graphics);
            }
            // Leaves are drawn only while the map is scrolled to the top.
            if (gameMap.getScrollY() == 0) {
                for (int i = 0; i < 5; i++) {
                    leaves[i].draw(graphics);
                }
            }
            if (dialogActive) {
                if (dialogFrame < dialogSprite.frames[0].length) {
                    // Dialog box opening animation.
                    dialogSprite.drawFrame(120, 160, 0, dialogFrame, 0, graphics);
                    dialogFrame++;
                } else if (dialogIndex != 9 && dialogIndex != 16) {
                    dialogSprite.drawAction(120, 160, 12, 0, graphics);
                    // Portrait 0 is used for lines 0, 3, 5, 8, 12 and 14, portrait 1 for lines 1,
                    // 2, 4, 6 and 11, and portrait 2 for lines 7, 10, 13 and 15. Each is placed
                    // using portraits[0]'s height, so its bottom sits at 245 only when it matches
                    // that height.
                    if (dialogIndex != 0 && dialogIndex != 3 && dialogIndex != 5 && dialogIndex != 8 && dialogIndex != 12 && dialogIndex != 14) {
                        if (dialogIndex != 1 && dialogIndex != 2 && dialogIndex != 4 && dialogIndex != 6 && dialogIndex != 11) {
                            if (dialogIndex == 7 || dialogIndex == 10 || dialogIndex == 13 || dialogIndex == 15) {
                                graphics.drawImage(portraits[2], 0, 245 - portraits[0].getHeight(), 0);
                            }
                        } else {
                            graphics.drawImage(portraits[1], 0, 245 - portraits[0].getHeight(), 0);
                        }
                    } else {
                        graphics.drawImage(portraits[0], 0, 245 - portraits[0].getHeight(), 0);
                    }
                    dialogLines[dialogIndex].drawText(graphics, 13, 250, 20, 250, 60, 0);
                } else {
                    // Dialog box closing animation.
                    dialogSprite.drawFrame(120, 160, 0, 7 - dialogFrame, 0, graphics);
                    dialogFrame++;
                    // The close ends when dialogFrame reaches 8. Dialog 16 also releases the third
                    // actor, so actors must then hold at least three entries.
                    if (dialogFrame == 8) {
                        dialogActive = false;
                        dialogFinished = true;
                        ((Actor) actors.elementAt(0)).setState(5);
                        ((Actor) actors.elementAt(1)).setState(5);
                        if (dialogIndex == 16) {
                            ((Actor) actors.elementAt(2)).setState(5);
                        }
                        // Returning skips the dialog-2 state change and the fade handling for this
                        // frame.
                        return;
                    }
                }
                if (dialogIndex == 2) {
                    ((Actor) actors.elementAt(1)).setState(1);
                }
            }
            if (fading) {
                drawFade(graphics);
                // Checked after drawFade because drawFade clears fading on its last step. The
                // switch to gameplay therefore runs once, on the frame the fade completes.
                if (!fading) {
                    state = 1;
                    subState = 5;
                    inputEnabled = true;
                    hudVisible = true;
                    pendingState = 2;
                    controller.advance();
                }
            }
        }
    }
}
