import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is the main game screen. flags and flagValues hold 50 slots of story state, indexed by flag
 * number.
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {
    int level;
    int stage;
    MusicPlayer musicPlayer;
    Vector actors;
    Vector sprites;
    int frameCounter = 0;
    Image logoImage;
    byte screenState = 18;
    byte difficulty;
    byte bounceSpeed;
    TileMap camera;
    private int effectIndex;
    private boolean effectActive;
    private int answerIndex;
    boolean dialogOpen;
    Image dialogImage;
    boolean autoScroll;
    private boolean actionDone;
    private boolean followCamera;
    private boolean hasItem;
    private boolean canSwing;
    private boolean flashKeep;
    private int maxRounds = 10;
    boolean endRequested;
    private int[] scriptCodes;
    private int scriptIndex;
    boolean advanceRequested;
    int phase;
    boolean[] flags = new boolean[50];
    int[] flagValues = new int[50];
    private int[] counters = new int[5];
    private int choiceSlot;
    private boolean bossActive;
    boolean gameFinished;
    private int choice;
    private boolean editMode;
    private boolean cheatOn;
    boolean allowInput;
    private int drawMode;
    private int[][] cardData;
    Actor player;
    Actor companion1;
    Actor companion2;
    /**
     * The initial spawn uses level 0, stage 1, node 0. Fields 2 and 3 are tiles scaled by 16, and
     * field 5 becomes spawnFacing.
     */
    int spawnY = GameConfigTables.nodeGraphs[0][1][0][2] * 16;
    int spawnX = GameConfigTables.nodeGraphs[0][1][0][3] * 16;
    int spawnFacing = GameConfigTables.nodeGraphs[0][1][0][5];
    int cameraY2;
    int cameraX2;
    int bossIndex;

        /**
         * This is the per-frame game logic. It updates sprites and timed actors, then handles the
         * current screen's triggers and exits, then the pending actions, the camera shake and the
         * auto-scroll. Every stage exit goes through screenState 2.
         */
        private void updateGame() {
        for (int i = 0; i < sprites.size(); i++) {
            Actor obj = (Actor) sprites.elementAt(i);
            // Sprites freeze while a script, scroll or cutscene action is pending or either mode
            // flag is set. The screen checks further on still run.
            if (!endRequested && !editMode && !cheatOn && !autoScroll && !actionDone) {
                obj.update();
            }
            // These checks apply only while a screen 12 script runs. In phase 1 a sprite gets
            // state 3 when its spriteIndex matches answerIndex (4 with 1, 3 with 11). In phase 4,
            // bossIndex ends on the last sprite whose spriteIndex is 4.
            if (screenState == 12 && endRequested) {
                if (phase == 1 && ((obj.spriteIndex == 4 && answerIndex == 1) | (obj.spriteIndex == 3 & answerIndex == 11))) {
                    obj.state = 3;
                }
                if (phase == 4 && obj.spriteIndex == 4) {
                    bossIndex = i;
                }
            }
        }
        // A type-6 actor times out after 200 frames: it goes inactive, clears its flag and
        // restarts the count. Its variant indexes flags, so the variant must stay below 50.
        for (int i = 0; i < actors.size(); i++) {
            Actor obj = (Actor) actors.elementAt(i);
            if (obj.active && obj.type == 6) {
                obj.cooldown++;
                if (obj.cooldown >= 200) {
                    obj.active = false;
                    flags[obj.variant] = false;
                    obj.cooldown = 0;
                }
                // This is written after the reset, so a timed-out actor leaves 0 here, not 200.
                flagValues[obj.variant] = obj.cooldown;
            }
        }
        // Remember the current screen and position before switching to screen 2
        if (allowInput) {
            // bounceSpeed keeps the screen being left, and difficulty 4 is the screen to enter
            // through screen 2. cameraY2 takes getOffsetX() and cameraX2 takes getOffsetY(),
            // matching the x/y pairing used below. allowInput is not cleared here, so this block
            // repeats every frame it stays true.
            bounceSpeed = screenState;
            difficulty = 4;
            screenState = 2;
            musicPlayer.stop();
            cameraY2 = camera.getOffsetX();
            cameraX2 = camera.getOffsetY();
            spawnY = player.y;
            spawnX = player.x;
            // Only one subtraction of 4 is made before the state is saved as the facing. State 6
            // becomes 2, but a state of 8 or more stays at 4 or more.
            if (player.state >= 4) {
                player.state = player.state - 4;
            }
            spawnFacing = player.state;
        }
        // The offsets set in this method are zero or negative, so subtracting them turns the
        // player's position into a map position. For example, player.x 288 with getOffsetY() of
        // -160 gives dx 448. Throughout the method, x pairs with getOffsetY() and y pairs with
        // getOffsetX().
        int dx = player.x - camera.getOffsetY();
        int dy = player.y - camera.getOffsetX();
        if (screenState == 5) {
            if (dialogOpen) {
                if (phase == 0) {
                    player.faceTile(7, 10);
                }
                if (dy >= 504 && dx >= 152 && dx <= 220 && !flags[2]) {
                    player.faceTile(34, 11);
                }
                if (dy <= 400 && dx >= 360 && dx <= 464 && !gameFinished) {
                    player.faceTile(23, 23);
                }
                if (dy <= 216 && dx >= 344 && dx <= 460 && !flags[3]) {
                    player.faceTile(11, 25);
                }
                if (dx >= 504 && dy >= 320 && dy <= 360 && !flags[18]) {
                    player.faceTile(21, 38);
                }
                if (phase == 9) {
                    player.faceTile(13, 38);
                }
                if (phase == 10) {
                    player.faceTile(12, 35);
                }
            }
            if (player.y - camera.getOffsetX() == 696 && player.x - camera.getOffsetY() >= 566 && player.x - camera.getOffsetY() <= 672) {
                // All 50 flags and their values are wiped before the new stage starts, so no story
                // state carries across.
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                // Every exit sets difficulty to the current screen number plus one and parks
                // screenState at 2. Here screen 5 leads to 6, screen 6 to 7, and so on up to 14 to
                // 15.
                difficulty = 6;
                screenState = 2;
                musicPlayer.stop();
                level = 1;
                stage = 0;
                cameraY2 = 0;
                cameraX2 = 0;
                phase = 0;
                // The spawn comes from node 0 of the new level and stage. Fields 2 and 3 are tile
                // coordinates multiplied by 16, so tile 7 becomes pixel 112.
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 6) {
            if (dialogOpen && (phase == 0 || phase == 1 || phase == 2)) {
                // While the player is above its target row (48, 80 or 112 for phases 0, 1 and 2),
                // all three actors get state 7 and each companion moves 8 pixels down per frame.
                if (player.y < 48 + phase * 32) {
                    player.state = 7;
                    companion2.state = 7;
                    companion2.y += 8;
                    companion1.state = 7;
                    companion1.y += 8;
                }
                // This is an exact match. The phase only advances if player.y lands on 48 + phase
                // * 32, not if it passes over that row.
                if (player.y == 48 + phase * 32) {
                    companion1.setAnimState(2);
                    player.setAnimState(3);
                    companion2.setAnimState(2);
                    // Phases are tested from highest to lowest, so one arrival advances phase by
                    // exactly one. In ascending order, phase 0 would cascade straight to 3 in a
                    // single frame.
                    if (phase == 2) {
                        phase = 3;
                    }
                    if (phase == 1) {
                        phase = 2;
                    }
                    if (phase == 0) {
                        phase = 1;
                    }
                    endRequested = true;
                    advanceRequested = true;
                    dialogOpen = false;
                }
            }
            if (player.y - camera.getOffsetX() == 616 && player.x - camera.getOffsetY() >= 288 && player.x - camera.getOffsetY() <= 352) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 7;
                screenState = 2;
                musicPlayer.stop();
                level = 1;
                stage = 1;
                phase = 0;
                cameraY2 = 0;
                cameraX2 = -160;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 7) {
            if (dialogOpen) {
                if (phase == 1 && !actionDone) {
                    player.faceTile(26, 26);
                } else if (phase == 4 && canSwing) {
                    // While player.x is above 217, all three actors get state 4 and the companions
                    // move 8 pixels left per frame. On the first frame player.x is 217 or less,
                    // the next stage starts.
                    if (player.x > 217) {
                        player.state = 4;
                        companion2.state = 4;
                        companion2.x -= 8;
                        companion1.state = 4;
                        companion1.x -= 8;
                    } else {
                        for (int k = 0; k < flags.length; k++) {
                            flags[k] = false;
                            flagValues[k] = 0;
                        }
                        difficulty = 8;
                        screenState = 2;
                        musicPlayer.stop();
                        level = 2;
                        stage = 0;
                        phase = 0;
                        cameraY2 = 0;
                        cameraX2 = 0;
                        spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                        spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                        spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
                    }
                }
            }
            // Phase -1 is set by the screen 7 action below. Reaching this band starts the phase 1
            // script.
            if (player.y - camera.getOffsetX() >= 488 && player.y - camera.getOffsetX() <= 568 && player.x - camera.getOffsetY() >= 320 && phase == -1) {
                endRequested = true;
                advanceRequested = true;
                phase = 1;
                player.setAnimState(1);
            }
        } else if (screenState == 8) {
            if (player.y - camera.getOffsetX() >= 584 && player.y - camera.getOffsetX() <= 600 && player.x - camera.getOffsetY() == 408) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 9;
                screenState = 2;
                musicPlayer.stop();
                level = 2;
                stage = 1;
                phase = 0;
                cameraY2 = 0;
                cameraX2 = 0;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 9) {
            // This trigger is ignored while autoScroll is on.
            if (phase == 0 && player.y - camera.getOffsetX() == 200 && !autoScroll) {
                actionDone = true;
            }
            if (player.x - camera.getOffsetY() == 72 && player.y - camera.getOffsetX() >= 352 && player.y - camera.getOffsetX() <= 384) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 10;
                screenState = 2;
                musicPlayer.stop();
                level = 2;
                stage = 2;
                phase = 0;
                // This exit uses fixed camera offsets and a fixed spawnY of 120 instead of node
                // field 2.
                cameraY2 = -56;
                cameraX2 = -320;
                spawnY = 120;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 10) {
            if (dialogOpen) {
                if (phase == 3) {
                    player.faceTile(11, 33);
                } else if (phase == 10 || phase == 12) {
                    player.faceTile(11, 20);
                }
            }
            if (phase == 17) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 11;
                screenState = 2;
                musicPlayer.stop();
                level = 3;
                stage = 0;
                phase = 0;
                cameraY2 = -296;
                cameraX2 = 0;
                spawnY = 120;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 11) {
            if (player.y - camera.getOffsetX() == 24 && player.x - camera.getOffsetY() >= 264 && player.x - camera.getOffsetY() <= 380) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 12;
                screenState = 2;
                musicPlayer.stop();
                level = 3;
                stage = 1;
                phase = 0;
                cameraY2 = -480;
                cameraX2 = -400;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 12) {
            // Moving the camera offset by 16 as soon as actionDone is set changes dy from 376 to
            // 360. That way this trigger no longer matches on the next frame.
            if (player.y - camera.getOffsetX() == 376 && player.x - camera.getOffsetY() >= 120 && player.x - camera.getOffsetY() <= 208 && phase == 1) {
                actionDone = true;
                player.setAnimState(2);
                camera.setOffsetX(camera.getOffsetX() + 16);
            }
            if (dialogOpen && (phase == 1 || phase == 2 || phase == 3)) {
                player.faceTile(20, 11);
            }
            // counters[1] is set to 1 by the screen 12 phase 0 action below, but the exit needs it
            // to be 3.
            if (player.y - camera.getOffsetX() == 24 && player.x - camera.getOffsetY() >= 600 && player.x - camera.getOffsetY() <= 704 && counters[1] == 3) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 13;
                screenState = 2;
                musicPlayer.stop();
                level = 4;
                stage = 0;
                phase = 0;
                cameraY2 = -160;
                cameraX2 = -240;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 13) {
            if (player.x - camera.getOffsetY() == 24 && player.y - camera.getOffsetX() >= 232 && player.y - camera.getOffsetX() <= 288) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 14;
                screenState = 2;
                musicPlayer.stop();
                level = 4;
                stage = 1;
                phase = 0;
                cameraY2 = 0;
                cameraX2 = 0;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 14) {
            if (player.y - camera.getOffsetX() == 376 && player.x - camera.getOffsetY() >= 408 && player.x - camera.getOffsetY() <= 464) {
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = false;
                    flagValues[k] = 0;
                }
                difficulty = 15;
                screenState = 2;
                musicPlayer.stop();
                level = 4;
                stage = 2;
                phase = 0;
                cameraY2 = 0;
                cameraX2 = 0;
                spawnY = GameConfigTables.nodeGraphs[level][stage][0][2] * 16;
                spawnX = GameConfigTables.nodeGraphs[level][stage][0][3] * 16;
                spawnFacing = GameConfigTables.nodeGraphs[level][stage][0][5];
            }
        } else if (screenState == 16) {
            if (dialogOpen && phase == 1) {
                player.faceTile(7, 8);
            }
        }
        // effectActive is tested first, so scriptCodes is only read while an effect runs. During
        // that time scriptIndex must be inside scriptCodes.
        if (effectActive && scriptCodes[scriptIndex] == 100) {
            effectIndex--;
        }
        if (actionDone) {
            // maxRounds starts at 10. This group needs it to be exactly 30 and the next needs it
            // above 480, so at most one group runs per frame.
            if (maxRounds == 30) {
                if (screenState == 6 && phase == 3) {
                    hasItem = false;
                } else if (screenState == 7) {
                    if (phase == 0) {
                        player.state = 3;
                        player.y = 32;
                        player.x = 256;
                        phase = -1;
                    } else if (phase == 1) {
                        camera.setOffsetX(-296);
                        camera.setOffsetY(-160);
                        player.state = 0;
                        player.y = 120;
                        player.x = 288;
                        companion1.state = 0;
                        companion1.y = 400;
                        companion1.x = 464;
                        companion2.state = 0;
                        companion2.y = 432;
                        companion2.x = 464;
                        hasItem = true;
                        dialogOpen = true;
                    } else if (phase == 3) {
                        camera.setOffsetX(-400);
                        camera.setOffsetY(-160);
                        player.state = 0;
                        player.y = 160;
                        player.x = 288;
                        companion1.state = 0;
                        companion1.y = 528;
                        companion1.x = 448;
                        companion2.state = 0;
                        companion2.y = 592;
                        companion2.x = 448;
                        // drawMode is used as an index into sprites just below, so it must be
                        // within the size of sprites at this point.
                        hasItem = true;
                        ((Actor) sprites.elementAt(drawMode)).y = 560;
                        ((Actor) sprites.elementAt(drawMode)).x = 352;
                        endRequested = true;
                        advanceRequested = true;
                        phase = 4;
                    }
                } else if (screenState == 8) {
                    if (phase == 0) {
                        hasItem = false;
                        logoImage = null;
                        phase = 1;
                    }
                } else if (screenState == 9) {
                    if (phase == 0) {
                        hasItem = true;
                        endRequested = true;
                        advanceRequested = true;
                        player.setAnimState(1);
                        player.y = 120;
                        player.x = 160;
                        camera.setOffsetX(-64);
                        camera.setOffsetY(-256);
                    } else if (phase == 1 && choice == 0) {
                        endRequested = true;
                        advanceRequested = true;
                        phase = 2;
                        player.setAnimState(2);
                        player.y = 96;
                        player.x = 288;
                        companion1.setAnimState(1);
                        companion1.y = 128;
                        companion1.x = 576;
                        companion2.setAnimState(2);
                        companion2.y = 80;
                        companion2.x = 624;
                    } else if (phase == 2 && choice == 0) {
                        hasItem = false;
                        player.setAnimState(3);
                        // Column 20 of a cardData row is raised according to the choice: rows 2
                        // and 1 gain 2, and row 0 gains 1.
                        cardData[2][20] = cardData[2][20] + 2;
                    } else if (phase == 3 && choice == 1) {
                        endRequested = true;
                        advanceRequested = true;
                        phase = 4;
                        player.setAnimState(3);
                        player.y = 128;
                        player.x = 272;
                        companion1.setAnimState(3);
                        companion1.y = 368;
                        companion1.x = 576;
                        companion2.setAnimState(3);
                        companion2.y = 320;
                        companion2.x = 576;
                    } else if (phase == 4 && choice == 1) {
                        hasItem = false;
                        player.setAnimState(2);
                        cardData[1][20] = cardData[1][20] + 2;
                    } else if (phase == 5 && choice == 2) {
                        hasItem = false;
                        cardData[0][20] = cardData[0][20] + 1;
                    }
                } else if (screenState == 10) {
                    if (phase == 6) {
                        player.x = 160;
                        camera.setOffsetY(-208);
                        // Companions are placed 16 pixels to the right of the player's map x. For
                        // example, 160 minus the offset of -208, plus 16, gives 384.
                        companion1.x = (player.x - camera.getOffsetY()) + 16;
                        companion2.x = (player.x - camera.getOffsetY()) + 16;
                        phase = 7;
                        endRequested = true;
                        advanceRequested = true;
                    } else if (phase == 13) {
                        player.x = 160;
                        camera.setOffsetY(-64);
                        companion1.x = (player.x - camera.getOffsetY()) + 16;
                        companion2.x = (player.x - camera.getOffsetY()) + 16;
                        phase = 14;
                        endRequested = true;
                        advanceRequested = true;
                    } else if (phase == 15) {
                        phase = 16;
                        endRequested = true;
                        advanceRequested = true;
                    }
                } else if (screenState == 11) {
                    if (phase == 0) {
                        phase = 1;
                        endRequested = true;
                        advanceRequested = true;
                        followCamera = false;
                        hasItem = true;
                        dialogImage = null;
                    } else if (phase == 1) {
                        phase = 2;
                        endRequested = true;
                        advanceRequested = true;
                        camera.setOffsetX(-400);
                        camera.setOffsetY(-152);
                        player.y = 128;
                        player.x = 160;
                        player.setAnimState(0);
                        companion1.y = 488;
                        companion1.x = 320;
                        companion1.setAnimState(0);
                        companion2.y = 566;
                        companion2.x = 320;
                        companion2.setAnimState(0);
                    } else if (phase == 2) {
                        hasItem = false;
                    }
                } else if (screenState == 12) {
                    if (phase == 0) {
                        player.setAnimState(2);
                        choiceSlot = 1;
                        counters[choiceSlot] = 1;
                        hasItem = false;
                    } else if (phase == 1) {
                        hasItem = true;
                        player.x = 160;
                        camera.setOffsetY(-16);
                        endRequested = true;
                        advanceRequested = true;
                    }
                } else if (screenState == 16 && phase == 1) {
                    hasItem = false;
                }
            }
            if (maxRounds > 480) {
                if (screenState == 12) {
                    if (phase == 0) {
                        bossActive = true;
                        phase = 1;
                        companion1.y = 384;
                        companion1.x = 160;
                        companion2.y = 400;
                        companion2.x = 192;
                    }
                } else if (screenState == 16 && phase == 1) {
                    dialogOpen = true;
                }
            }
        }
        // Shake the camera back and forth for ten frames
        if (flashKeep) {
            // The offset alternates between +5 and -5 by frame parity, so the view jitters around
            // its start point.
            if (frameCounter % 2 == 0) {
                camera.setOffsetY(camera.getOffsetY() + 5);
            } else {
                camera.setOffsetY(camera.getOffsetY() - 5);
            }
            // The shake ends only when frameCounter equals 10 exactly. The script then moves to
            // its next code and the counter restarts from 0.
            if (frameCounter == 10) {
                flashKeep = false;
                if (screenState == 8 && phase == 0 && answerIndex == 8) {
                    answerIndex++;
                }
                scriptIndex++;
                frameCounter = 0;
            }
        }
        // Panning moves in steps of 10 once frameCounter passes 5. The view is 240 by 320, so the
        // far bounds are -(mapWidth - 240) and -(mapHeight - 320). A map 480 wide gives -240.
        if (autoScroll && frameCounter > 5) {
            if (screenState == 6 && phase == 0) {
                // The tour lowers offsetX to its bound, then lowers offsetY to its bound, then
                // raises offsetX back to 0, and then finishes. There is no snapping, so each leg
                // ends only when its distance is a multiple of 10.
                if (camera.getOffsetX() > (-(camera.getMapWidth() - 240)) && camera.getOffsetY() > (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetX(camera.getOffsetX() - 10);
                } else if (camera.getOffsetX() == (-(camera.getMapWidth() - 240)) && camera.getOffsetY() > (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetY(camera.getOffsetY() - 10);
                } else if (camera.getOffsetX() < 0 && camera.getOffsetY() == (-(camera.getMapHeight() - 320))) {
                    camera.setOffsetX(camera.getOffsetX() + 10);
                } else if (camera.getOffsetX() == 0 && camera.getOffsetY() == (-(camera.getMapHeight() - 320))) {
                    // Finishing returns player.x to spawnX and hands control back to the script.
                    endRequested = true;
                    advanceRequested = true;
                    autoScroll = false;
                    frameCounter = 0;
                    player.x = spawnX;
                }
            } else if (screenState == 9) {
                if (phase == 1 && choice == 0) {
                    if (camera.getOffsetY() > (-(camera.getMapHeight() - 320)) && camera.getOffsetX() < 0) {
                        camera.setOffsetY(camera.getOffsetY() - 10);
                        // If fewer than 10 pixels remain, the offset jumps to the bound so the
                        // equality tests below can match. For example, with a bound of -320 and an
                        // offset of -315, 5 remain, so the offset becomes -320.
                        if (((camera.getMapHeight() - 320) + camera.getOffsetY()) < 10) {
                            camera.setOffsetY(-(camera.getMapHeight() - 320));
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() < 0) {
                        camera.setOffsetX(camera.getOffsetX() + 10);
                        // This is the same snap toward 0, so an offset of -5 becomes 0.
                        if (camera.getOffsetX() > -10) {
                            camera.setOffsetX(0);
                        }
                    } else if (camera.getOffsetY() == (-(camera.getMapHeight() - 320)) && camera.getOffsetX() == 0) {
                        // Setting actionDone here lets the matching screen 9 action above run on a
                        // later frame, provided maxRounds is 30.
                        actionDone = true;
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
                        actionDone = true;
                        autoScroll = false;
                        frameCounter = 0;
                    }
                }
            }
        }
    }
}
