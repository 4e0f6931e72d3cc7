import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the scenes and runs the scripted talks. The state field selects the current
 * scene.
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {
    Image[] animImages;
    boolean animReverse;
    int animFrame;
    int chapter;
    int scene;
    Font font;
    MusicPlayer musicPlayer;
    Vector sprites;
    int frameCounter = 0;
    Image eventImage;
    byte state = 18;
    byte nextState;
    Camera camera;
    private Animation uiSprite;
    private int boxFrame;
    private TextLayout[] dialogPages;
    private boolean dialogOpen;
    private int page;
    private Image[] portraits;
    boolean transitionPending;
    boolean lockedTalk;
    private boolean showItemPanel;
    private int panelFeedback;
    int markerX;
    int markerY;
    boolean playerMoving;
    private boolean talkFinished;
    private boolean guideActive;
    private boolean questActive;
    private boolean templeEventSeen;
    private boolean markerShown;
    private boolean alertShown;
    private Animation emoteSprite;
    private int emoteFrame;
    boolean talking;
    private int[] script;
    private int scriptPos;
    private boolean emoteDone;
    private boolean boxOpened;
    int talkType = -1;
    boolean loadTalk;
    int talkId;
    private boolean gateTalkDone;
    private boolean permitGranted;
    /**
     * Both arrays are indexed by talk target and cleared together when leaving state 15.
     */
    boolean[] eventFlags = new boolean[50];
    int[] eventCounters = new int[50];
    private int[] questStages = new int[5];
    private int questIndex;
    private boolean questUpdated;
    boolean questNotice;
    private int choice;
    private boolean choosing;
    private int templeStep;
    private Animation panelSprite;
    private int panelCol;
    private int panelRow;
    private boolean resetMiniGame;
    boolean rewardPending;
    private int miniGameTimer;
    private int miniGameScore;
    private int miniGameHits;
    private int miniGameRound;
    private int miniGameBonus;
    private int miniGameCombo;
    private int[][] playerStats;
    Actor player;
    Actor leftNpc;
    Actor rightNpc;
    /**
     * Spawn values come from the node graph in 16 px tiles.
     */
    int spawnX = GameConfigTables.nodeGraphs[0][1][0][2] * 16;
    int spawnY = GameConfigTables.nodeGraphs[0][1][0][3] * 16;
    int spawnDir = GameConfigTables.nodeGraphs[0][1][0][5];
    int mapOffsetX;
    int mapOffsetY;
    int talkTarget;

    /**
     * 处理并绘制对话：加载脚本、表情气泡、对话框以及对话结束后的事件
     *
     * @param graphics 图形绘制对象
     */
    private void drawDialog(Graphics graphics) {
        if (state != 5 && state != 4) {
            if (state == 7) {
                if (talkTarget == 16) {
                    // On pages 34 and 37 of talk target 16, the three actors are turned to face
                    // set directions.
                    if (page == 34) {
                        player.direction = 1;
                        leftNpc.direction = 2;
                        rightNpc.direction = 3;
                    } else if (page == 37) {
                        player.direction = 0;
                        leftNpc.direction = 0;
                        rightNpc.direction = 0;
                    }
                }
                // The marker is placed once per talk, and frameCounter restarts so that its timing
                // counts from this page.
                if (talkId == 4 && page == 3 && !markerShown) {
                    markerShown = true;
                    markerX = 140;
                    markerY = 205;
                    frameCounter = 0;
                }
            } else if (state == 8 && talkId == 0 && page == 8) {
                // frameCounter is reset only on the first frame at page 8, so staying on the page
                // does not keep restarting it.
                if (!alertShown) {
                    frameCounter = 0;
                }
                alertShown = true;
                markerShown = true;
            }
        } else {
            // Once gateTalkDone is set, a talk with target 25 is dropped on its first frame by
            // clearing every dialog field, so it never shows again.
            if (gateTalkDone && talkTarget == 25) {
                talking = false;
                dialogOpen = false;
                loadTalk = false;
                boxOpened = false;
                emoteDone = false;
                dialogPages = null;
                script = null;
                boxFrame = 0;
                scriptPos = 0;
                page = 0;
                emoteFrame = 0;
                return;
            }
            // These redirects run every frame until the box opens, and before the loading step
            // below. A talkId changed here, as in case 23, is the one whose strings and script get
            // loaded.
            switch (talkTarget) {
                case 20:
                    if (!dialogOpen && (questStages[questIndex] == 0 || questStages[questIndex] == 2 || questStages[questIndex] == 3)) {
                        page = 8;
                        // scriptPos is taken from the script of the talkId in use when the talk
                        // started and points at its second-to-last entry, which skips to the tail
                        // of that script. The script needs at least two entries.
                        scriptPos = Constants.scripts[chapter][scene][talkId].length - 2;
                    }
                    break;
                case 23:
                    if (!dialogOpen) {
                        if (questStages[questIndex] == 1) {
                            page = 17;
                            scriptPos = Constants.scripts[chapter][scene][talkId].length - 2;
                        }
                        if (questStages[questIndex] == 2) {
                            talkId = 16;
                            page = 0;
                            scriptPos = 0;
                        }
                        if (questStages[questIndex] == 3) {
                            talkId = 16;
                            page = 6;
                            scriptPos = 6;
                        }
                    }
                    break;
                case 24:
                    if (permitGranted && !dialogOpen) {
                        talkId = 13;
                        page = 28;
                        scriptPos = 28;
                        questNotice = true;
                    }
                    // lockedTalk stays set while the permit is missing. It is cleared only when a
                    // talk in state 4 or 5 ends.
                    if (!permitGranted) {
                        lockedTalk = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // 按场景载入对话文本和脚本
        if (loadTalk) {
            DataReader reader = new DataReader();
            if (state != 5 && state != 4) {
                if (state == 6) {
                    reader.open("/StringData/CunZiLi1_String");
                } else if (state == 7) {
                    reader.open("/StringData/CunZiLi2_String");
                    if (talkId == 4) {
                        eventImage = ImageLoader.load("/png/chuanSongZhen.png");
                    }
                } else if (state == 8) {
                    reader.open("/StringData/ShanDong1_String");
                    if (talkId == 0) {
                        eventImage = ImageLoader.load("/png/tanHao.png");
                    }
                } else if (state == 9) {
                    reader.open("/StringData/ShanDong2_String");
                } else if (state == 10) {
                    reader.open("/StringData/ShenDian_String");
                } else if (state == 11) {
                    reader.open("/StringData/ReCunZiLi1_String");
                } else if (state == 12) {
                    reader.open("/StringData/ReCunZiLi0_String");
                } else if (state == 15 || state == 16) {
                    reader.open("/StringData/ShenYuan_String");
                }
            } else {
                reader.open("/StringData/CunZiLi0_String");
            }
            // Each string becomes one page, laid out 220 px wide.
            String[] recordStrings = reader.readStrings(talkId);
            dialogPages = new TextLayout[recordStrings.length];
            for (int i = 0; i < dialogPages.length; i++) {
                dialogPages[i] = new TextLayout(font);
                dialogPages[i].setText(recordStrings[i], 220, 0);
            }
            // The script is copied into a new array for this talk.
            script = new int[Constants.scripts[chapter][scene][talkId].length];
            for (int i = 0; i < Constants.scripts[chapter][scene][talkId].length; i++) {
                script[i] = Constants.scripts[chapter][scene][talkId][i];
            }
            // Clearing the flag keeps the load to one time per talk.
            loadTalk = false;
        }
        // While the player is moving, nothing is drawn, but the end-of-script check below still
        // runs.
        if (!playerMoving) {
            // 10~79：角色头顶的表情气泡，十位表示角色，个位表示表情
            if ((script[0] >= 10 && script[0] < 80 || boxOpened) && script[scriptPos] >= 10 && script[scriptPos] < 80 && script[scriptPos] != 100) {
                if (emoteFrame < emoteSprite.frames[script[scriptPos] % 10].length) {
                    if (script[scriptPos] / 10 == 1) {
                        emoteSprite.drawFrame(player.y - 10, player.x - 40, script[scriptPos] % 10, emoteFrame, 0, graphics);
                    } else if (script[scriptPos] / 10 == 2) {
                        // NPC positions are shifted by the camera offset, while the player's
                        // position is used as is.
                        emoteSprite.drawFrame(leftNpc.y + camera.getOffsetX() - 10, leftNpc.x + camera.getOffsetY() - 40, script[scriptPos] % 10, emoteFrame, 0, graphics);
                    } else if (script[scriptPos] / 10 == 3) {
                        emoteSprite.drawFrame(rightNpc.y + camera.getOffsetX() - 10, rightNpc.x + camera.getOffsetY() - 40, script[scriptPos] % 10, emoteFrame, 0, graphics);
                    } else if (script[scriptPos] / 10 >= 4) {
                        emoteSprite.drawFrame(player.y + 10, player.x - 80, script[scriptPos] % 10, emoteFrame, 0, graphics);
                    } else if (script[scriptPos + 1] < 0) {
                        if (player.direction == 0 || player.direction == 4) {
                            emoteSprite.drawFrame(player.y - 10, player.x - 65, script[scriptPos] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.direction == 1 || player.direction == 5) {
                            emoteSprite.drawFrame(player.y - 10, player.x, script[scriptPos] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.direction == 2 || player.direction == 6) {
                            emoteSprite.drawFrame(player.y - 20, player.x - 40, script[scriptPos] % 10, emoteFrame, 0, graphics);
                        }
                        if (player.direction == 3 || player.direction == 7) {
                            emoteSprite.drawFrame(player.y + 20, player.x - 40, script[scriptPos] % 10, emoteFrame, 0, graphics);
                        }
                    }
                    emoteFrame++;
                } else {
                    // After the last emote frame, the script moves to the next entry, and
                    // emoteDone lets the box animation below start.
                    scriptPos++;
                    emoteDone = true;
                    emoteFrame = 0;
                }
            }
            // 对话框展开动画
            if (script[0] < 10 || script[0] >= 80 && script[0] < 100 || emoteDone) {
                if (boxFrame < uiSprite.frames[0].length) {
                    uiSprite.drawFrame(120, 160, 0, boxFrame, 0, graphics);
                    boxFrame++;
                } else {
                    dialogOpen = true;
                    boxOpened = true;
                }
            }
            if (dialogOpen) {
                // 80~99：带选项的对话
                if (script[scriptPos] >= 80 && script[scriptPos] < 100) {
                    choosing = true;
                } else {
                    choosing = false;
                }
                if (script[scriptPos] < 10 && script[scriptPos] != -2 || script[scriptPos] >= 80) {
                    // Once open, the box is held on its last frame (boxFrame - 1). Code -2 has no
                    // box because it uses the bubble drawn below instead.
                    uiSprite.drawFrame(120, 160, 0, boxFrame - 1, 0, graphics);
                }
                if (script[scriptPos] >= 0 && script[scriptPos] <= 9 || script[scriptPos] >= 80 && script[scriptPos] < 100) {
                    // The portrait index is the ones digit of the code. Every portrait is aligned
                    // by the height of portraits[0], with its bottom at y 245.
                    graphics.drawImage(portraits[script[scriptPos] % 10], 0, 245 - portraits[0].getHeight(), 0);
                }
                if (script[scriptPos] < 10 || script[scriptPos] >= 80 && script[scriptPos] < 100) {
                    if (script[scriptPos] != -2) {
                        dialogPages[page].draw(graphics, 13, 250, 20, 250, 60, 0);
                    } else if (script[scriptPos] == -2) {
                        // -2：在角色头顶显示的气泡对话
                        uiSprite.drawPart(player.y, player.x - 40, 0, 0, graphics);
                        dialogPages[page].draw(graphics, player.y - 72, player.x - 70, 20, player.x - 70, 20, 0);
                    }
                    if (script[scriptPos] >= 80 && script[scriptPos] < 100) {
                        // The choice cursor moves 20 px per option, starting at y 258.
                        uiSprite.drawPart(216, 258 + 20 * choice, 50, 0, graphics);
                    }
                }
                if (showItemPanel) {
                    panelSprite.drawPart(120, 160, 25, 0, graphics);
                    panelSprite.drawPart(45 + 40 * panelCol, 132 + 30 * panelRow, 26, 0, graphics);
                    drawNumber(playerStats[1][31], 120, 100, 0, panelSprite, 12, 6, graphics);
                    if (panelFeedback == 1) {
                        panelSprite.drawPart(120, 160, 29, 0, graphics);
                    }
                    if (panelFeedback == 2) {
                        panelSprite.drawPart(120, 160, 30, 0, graphics);
                    }
                    // A feedback overlay is cleared on the next frame where frameCounter is a
                    // multiple of 15, so it lasts at most 15 frames.
                    if ((panelFeedback == 1 || panelFeedback == 2) && frameCounter % 15 == 0) {
                        panelFeedback = 0;
                    }
                }
            }
        }
        // 100：对话结束，收起对话框后触发后续事件
        if (script[scriptPos] == 100) {
            boxFrame--;
            if (boxFrame == 0) {
                dialogOpen = false;
                talking = false;
                loadTalk = false;
                boxOpened = false;
                emoteDone = false;
                dialogPages = null;
                script = null;
                boxFrame = 0;
                scriptPos = 0;
                page = 0;
                emoteFrame = 0;
                choosing = false;
                if (state != 5 && state != 4) {
                    if (state == 6) {
                        if (talkId == 0 || talkId == 1 || talkId == 2) {
                            transitionPending = true;
                        }
                        if (talkId == 3) {
                            talkFinished = true;
                        }
                    } else if (state == 7) {
                        if (talkId == 0) {
                            guideActive = false;
                            talkFinished = true;
                        } else if (talkId == 1) {
                            talkFinished = true;
                        } else if (talkId == 2) {
                            rewardPending = true;
                        } else if (talkId == 3) {
                            talkFinished = true;
                        } else if (talkId == 4) {
                            transitionPending = true;
                        }
                    } else if (state == 8) {
                        if (talkId == 0) {
                            talkFinished = true;
                        }
                    } else if (state == 9) {
                        // A chained talk sets talking and loadTalk again with a new talkId, so it
                        // is loaded on the next call. choice carries over from the talk that just
                        // ended.
                        if (talkId == 0 && choice == 0) {
                            talking = true;
                            loadTalk = true;
                            talkId = 1;
                        } else if (talkId == 1 && choice == 0 || talkId == 3 && choice == 1) {
                            // The player position is converted by removing the camera offset
                            // before movement starts.
                            player.y = player.y - camera.getOffsetX();
                            player.x = player.x - camera.getOffsetY();
                            playerMoving = true;
                            frameCounter = 0;
                        } else if (talkId == 2 && choice == 0) {
                            talkFinished = true;
                        } else if (talkId == 0 && choice == 1) {
                            talking = true;
                            loadTalk = true;
                            talkId = 3;
                        } else if (talkId == 4 && choice == 1) {
                            talkFinished = true;
                        } else if (talkId == 0 && choice == 2) {
                            talking = true;
                            loadTalk = true;
                            talkId = 5;
                        } else if (talkId == 5 && choice == 2) {
                            talkFinished = true;
                        }
                    } else if (state == 10) {
                        if (talkId == 0) {
                            talking = true;
                            loadTalk = true;
                            talkId = 1;
                            templeStep = 1;
                        } else if (talkId == 1 && (choice == 0 || choice == 2)) {
                            talking = true;
                            loadTalk = true;
                            talkId = 3;
                        } else if (talkId == 1 && choice == 1) {
                            talking = true;
                            loadTalk = true;
                            talkId = 2;
                        } else if (talkId != 3 && talkId != 10 && talkId != 12) {
                            if (talkId == 4) {
                                talking = true;
                                loadTalk = true;
                                // Talk 4 goes back to talk 1 only while templeStep is still 1;
                                // otherwise it goes to talk 5.
                                if (templeStep == 1) {
                                    talkId = 1;
                                } else {
                                    talkId = 5;
                                }
                            } else if (talkId == 2) {
                                talking = true;
                                loadTalk = true;
                                // choice is reset here so that talk 5 is not branched on the
                                // option picked earlier.
                                choice = 0;
                                talkId = 5;
                                templeStep = 2;
                            } else if (talkId == 5 && (choice == 0 || choice == 1)) {
                                talking = true;
                                loadTalk = true;
                                talkId = 3;
                            } else if (talkId == 5 && choice == 2) {
                                talking = true;
                                loadTalk = true;
                                talkId = 6;
                            } else if (talkId == 6) {
                                talkFinished = true;
                                choice = 0;
                            } else if (talkId == 7) {
                                talking = true;
                                loadTalk = true;
                                talkId = 8;
                                templeStep = 3;
                            } else if (talkId == 8 && (choice == 1 || choice == 2)) {
                                talking = true;
                                loadTalk = true;
                                talkId = 10;
                            } else if (talkId == 8 && choice == 0) {
                                talking = true;
                                loadTalk = true;
                                talkId = 9;
                            } else if (talkId == 9) {
                                talking = true;
                                loadTalk = true;
                                talkId = 11;
                                templeStep = 4;
                            } else if (talkId == 11 && (choice == 0 || choice == 1)) {
                                talking = true;
                                loadTalk = true;
                                talkId = 10;
                            } else if (talkId == 11 && choice == 2) {
                                talking = true;
                                loadTalk = true;
                                talkId = 12;
                                templeStep = 5;
                            } else if (talkId == 13) {
                                talkFinished = true;
                            } else if (talkId == 14) {
                                templeEventSeen = true;
                                talking = true;
                                loadTalk = true;
                                talkId = 15;
                            } else if (talkId == 15) {
                                talkFinished = true;
                            } else if (talkId == 16) {
                                // This only records talkId 17. Nothing is reloaded because talking
                                // and loadTalk stay false.
                                templeStep = 0;
                                talkId = 17;
                            }
                        } else {
                            // Talks 3, 10 and 12 in state 10 end by setting transitionPending.
                            transitionPending = true;
                        }
                    } else if (state == 11) {
                        if (talkId == 0 || talkId == 1 || talkId == 2) {
                            talkFinished = true;
                        }
                    } else if (state == 12) {
                        if (talkId == 0) {
                            talkFinished = true;
                        } else if (talkId != 1 && talkId != 2 && talkId != 3) {
                            if (talkId == 4) {
                                // talkTarget is used as an index into sprites. Removing it shifts
                                // every later sprite down by one.
                                sprites.removeElementAt(talkTarget);
                                eventFlags[9] = true;
                                talkId = 5;
                                questActive = false;
                                questUpdated = true;
                                questStages[questIndex] = 3;
                            }
                        } else {
                            transitionPending = true;
                        }
                    } else if (state == 15) {
                        if (talkId == 0) {
                            // Both arrays hold 50 entries, so one loop clears every flag and
                            // counter.
                            for (int i = 0; i < eventFlags.length; i++) {
                                eventFlags[i] = false;
                                eventCounters[i] = 0;
                            }
                            nextState = 16;
                            state = 2;
                            musicPlayer.stop();
                            chapter = 4;
                            scene = 3;
                            talkId = 0;
                            mapOffsetX = 0;
                            mapOffsetY = 0;
                            spawnX = 120;
                            // Node graph positions are in 16 px tiles. For example, row 10 gives
                            // spawnY 160.
                            spawnY = GameConfigTables.nodeGraphs[chapter][scene][0][3] * 16;
                            spawnDir = GameConfigTables.nodeGraphs[chapter][scene][0][5];
                        }
                    } else if (state == 16) {
                        if (talkId == 1) {
                            talkFinished = true;
                        } else if (talkId == 2) {
                            // Leaving state 16 returns to chapter 0, scene 0 through state 2. The
                            // event flags are kept.
                            nextState = 1;
                            state = 2;
                            scene = 0;
                            chapter = 0;
                            musicPlayer.stop();
                        }
                    }
                } else {
                    // A reset requested at the end of one talk is applied at the end of the next
                    // talk in state 4 or 5, because the check runs before the request below can be
                    // set.
                    if (resetMiniGame) {
                        resetMiniGame = false;
                        miniGameTimer = 0;
                        miniGameRound = 0;
                        miniGameScore = 0;
                        miniGameHits = 0;
                        miniGameRound = 0;
                        miniGameCombo = 0;
                        miniGameBonus = 0;
                    }
                    if (lockedTalk) {
                        lockedTalk = false;
                    }
                    if (talkId == 9) {
                        transitionPending = true;
                    }
                    if (talkId == 11 || talkId == 14) {
                        gateTalkDone = true;
                    }
                    if (talkId == 13) {
                        questNotice = true;
                        permitGranted = true;
                    }
                    if (talkId == 3 && questStages[questIndex] == 0) {
                        questStages[0] = 1;
                        questUpdated = true;
                    }
                    if (talkId == 15 && questStages[questIndex] == 1) {
                        questStages[0] = 2;
                        questUpdated = true;
                    }
                    // Finishing talk 16 at stage 2 moves the quest to stage 3 and adds 5 to
                    // playerStats[1][30]. This runs once, because the stage check fails
                    // afterwards.
                    if (talkId == 16 && questStages[questIndex] == 2) {
                        questUpdated = true;
                        questStages[questIndex] = 3;
                        playerStats[1][30] = playerStats[1][30] + 5;
                    }
                    // talkTarget also indexes eventFlags, so it must stay below 50. A reward is
                    // offered only while that target's flag is unset.
                    if ((talkType == 3 || talkType == 4) && !eventFlags[talkTarget]) {
                        rewardPending = true;
                        if (talkTarget == 1 && state != 4) {
                            resetMiniGame = true;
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
        if (state != 4) {
            for (int i = 0; i < 4; i++) {
                if (i <= 1) {
                    graphics.setClip(64 + i * 195 + camera.getOffsetX(), 108 + camera.getOffsetY(), animImages[i].getWidth() / 4,
                            animImages[i].getHeight());
                    // The strip is shifted left by column * width / 4 so that only one frame shows
                    // inside the clip. For a 128 px wide strip at animFrame 5, the column is 2 and
                    // the image is drawn 64 px to the left.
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
            // State 4 draws only the first strip, at the screen origin and without the camera
            // offset. Every other state needs at least four entries in animImages.
            graphics.setClip(0, 0, animImages[0].getWidth() / 4, animImages[0].getHeight());
            graphics.drawImage(animImages[0], -animFrame / 2 * animImages[0].getWidth() / 4, 0, 0);
        }
        // animFrame counts ticks and each column is shown for two of them, so the column is
        // animFrame / 2 (0 to 3). Both blocks can run in one call. Going forward, reaching 8 sets
        // the frame to 7, flips the direction, and the reverse block then steps it to 6. Going
        // back, reaching 1 turns the direction forward again. The drawn values run 0..7, 6..1,
        // 2..7, and so on.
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
}
