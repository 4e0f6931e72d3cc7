import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Battle state for one screen. Actors 0..2 are the party, whose rows in cardData and aiScript
 * match their index; actors from 3 on are enemies.
 */
public class GameCanvas extends Canvas implements Runnable, GameListener {
    int level;
    int stage;
    MusicPlayer musicPlayer;
    Vector actors;
    Random random;
    int frameCounter = 0;
    byte screenState = 18;
    byte difficulty;
    byte bounceSpeed;
    private int effectIndex;
    private boolean effectActive;
    private int[] scriptCodes;
    private int scriptIndex;
    int phase;
    boolean[] flags = new boolean[50];
    private int drawMode;
    private Sprite animations;
    private boolean countdownActive;
    private boolean flipped;
    private boolean dirtyMenu;
    private boolean dead;
    private int[][] aiScript;
    private int[][] cardData;
    private boolean actionPending;
    private boolean attackPhase;
    private int activeUnit;
    private boolean actionTaken;
    private boolean moveBusy;
    private boolean cursorVisible;
    /**
     * Layout: [0] = posY, [1] = posX, [2] = index into animations.frames, [3] = frames played so
     * far. Clearing all four ends the effect.
     */
    private int[] cursorRect;
    /**
     * Same layout as cursorRect, for a second effect drawn with the all-target ability.
     */
    private int[] altEffectParams;
    private boolean autoAdvance;
    private int bonusPoints;
    private int effectType = -1;
    private int effectKind = -1;
    private boolean dragActive;
    private boolean busy;
    private int actionCounter;
    /**
     * One entry per actor, and it must be at least max(4, actors.size()) long because of the
     * clearing loops. -1 marks a dodge and -2 a waiting command.
     */
    private int[] damage;
    private boolean spriteLoaded;
    private int bonusPower;
    private boolean[] flagBits;
    int[] lanes = new int[3];
    int bossIndex;

    /**
     * Advances the battle by one frame: picks the next unit, plays its choice, resolves it, then
     * checks for victory or defeat and does the bookkeeping once.
     */
    private void updateBattle() {
        int handled = 0;
        if (this.countdownActive) {
            // -1 means every unit has acted this round.
            this.activeUnit = this.chooseMoveCode();
            if (this.activeUnit != -1) {
                Actor actor = (Actor)this.actors.elementAt(this.activeUnit);
                // active set to true marks a knocked-out actor; it is set when spawnLevel drops
                // below 0.
                if (actor.type == 0 && !actor.active) {
                    // itemId 0 means the unit has not finished acting this round; 1 means done.
                    if (!this.actionPending && actor.itemId == 0) {
                        if (!this.actionTaken) {
                            // aiScript[unit][0] is the command code. Each effectKind chosen below
                            // is later used as an index into animations.frames, so it must be a
                            // valid index.
                            switch (this.aiScript[this.activeUnit][0]) {
                                case 0: {
                                    if (this.activeUnit == 0) {
                                        // The roll Math.abs(nextInt() % 100) lies in 0..99, so the
                                        // chance is 40+2*[15] percent; for example, [15]=5 gives
                                        // 50%. The cost is 10+30*[14] tier, for example 70 at
                                        // [14]=2, and it is paid only when affordable.
                                        if (Math.abs(this.random.nextInt() % 100) < 40 + this.cardData[this.activeUnit][15] * 2 && actor.tier >= 10 + this.cardData[this.activeUnit][14] * 30) {
                                            this.effectType = 6;
                                            this.effectKind = 0;
                                            this.cursorRect[0] = actor.posY;
                                            this.cursorRect[1] = actor.posX;
                                            // Frame set 12 plays on the caster before its own
                                            // animation, which is effectType.
                                            this.cursorRect[2] = 12;
                                            this.cursorVisible = true;
                                            handled = 1;
                                            this.attackPhase = true;
                                            this.dragActive = true;
                                            // sightRange holds the attack power used when the
                                            // action resolves. For example, stepLimitX 200 and
                                            // [14]=2 give 200*14/100 = 28, plus bonusPower.
                                            actor.sightRange = actor.stepLimitX * (10 + 2 * this.cardData[this.activeUnit][14]) / 100 + this.bonusPower;
                                            actor.tier -= 10 + this.cardData[this.activeUnit][14] * 30;
                                        }
                                        // A unit uses at most one ability per turn; the second
                                        // ability is rolled only when the first was not taken.
                                        if (handled != 0) break;
                                        if (Math.abs(this.random.nextInt() % 100) < 30 + this.cardData[this.activeUnit][17] * 2 && actor.tier >= 10 + this.cardData[this.activeUnit][16] * 30) {
                                            this.effectType = 7;
                                            this.effectKind = 1;
                                            this.cursorRect[0] = actor.posY;
                                            this.cursorRect[1] = actor.posX;
                                            this.cursorRect[2] = 12;
                                            this.cursorVisible = true;
                                            actor.sightRange = actor.stepLimitX * (10 + 2 * this.cardData[this.activeUnit][16]) / 100 + this.bonusPower;
                                            actor.tier -= 10 + this.cardData[this.activeUnit][16] * 30;
                                            break;
                                        }
                                        actor.setAnimState(3);
                                        this.effectKind = 8;
                                        // Fallback plain attack with power stepLimitX/10, for
                                        // example 25 from 250, plus the party-wide bonusPower.
                                        actor.sightRange = actor.stepLimitX / 10 + this.bonusPower;
                                        break;
                                    }
                                    if (this.activeUnit == 1) {
                                        if (Math.abs(this.random.nextInt() % 100) < 15 && actor.tier >= 10 + this.cardData[this.activeUnit][14] * 30) {
                                            this.effectType = 6;
                                            this.effectKind = 3;
                                            this.cursorRect[0] = actor.posY;
                                            this.cursorRect[1] = actor.posX;
                                            this.cursorRect[2] = 12;
                                            this.cursorVisible = true;
                                            this.attackPhase = true;
                                            handled = 1;
                                            actor.tier -= 10 + this.cardData[this.activeUnit][14] * 30;
                                            // Adds [14]*200 spawnLevel to every party member not
                                            // knocked out. The cap against countdown further down
                                            // is applied to the acting unit only.
                                            for (int idx = 0; idx < 3; ++idx) {
                                                if (((Actor)this.actors.elementAt(idx)).active) continue;
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel + this.cardData[this.activeUnit][14] * 200;
                                            }
                                        }
                                        if (handled == 0 && Math.abs(this.random.nextInt() % 100) < 15 && actor.tier >= 10 + this.cardData[this.activeUnit][15] * 30) {
                                            this.effectType = 8;
                                            this.effectKind = 5;
                                            this.cursorRect[0] = actor.posY;
                                            this.cursorRect[1] = actor.posX;
                                            this.cursorRect[2] = 12;
                                            this.cursorVisible = true;
                                            this.attackPhase = true;
                                            handled = 1;
                                            // bonusPower accumulates for the rest of the battle.
                                            // It is added to party attack power and subtracted
                                            // from enemy damage, and it is reset only on victory
                                            // or defeat.
                                            this.bonusPower += this.cardData[this.activeUnit][15] * 10;
                                            actor.tier -= 10 + this.cardData[this.activeUnit][15] * 30;
                                        }
                                        if (handled != 0) break;
                                        if (Math.abs(this.random.nextInt() % 100) < 50 + this.cardData[this.activeUnit][17] * 2 && actor.tier >= 10 + this.cardData[this.activeUnit][16] * 30) {
                                            this.effectType = 7;
                                            this.effectKind = 4;
                                            this.cursorRect[0] = actor.posY;
                                            this.cursorRect[1] = actor.posX;
                                            this.cursorRect[2] = 12;
                                            this.cursorVisible = true;
                                            int idx = 1;
                                            this.attackPhase = true;
                                            this.dragActive = true;
                                            // Divides by 300 instead of 100, so this power is a
                                            // third of the single-target formula. For example,
                                            // stepLimitX 300 and [16]=0 give 10, plus bonusPower.
                                            actor.sightRange = actor.stepLimitX * (10 + 2 * this.cardData[this.activeUnit][16]) / 300 + this.bonusPower;
                                            actor.tier -= 10 + this.cardData[this.activeUnit][16] * 30;
                                            break;
                                        }
                                        actor.setAnimState(3);
                                        this.effectKind = 2;
                                        actor.sightRange = actor.stepLimitX / 10 + this.bonusPower;
                                        break;
                                    }
                                    if (this.activeUnit != 2) break;
                                    if (Math.abs(this.random.nextInt() % 100) < 15 + this.cardData[this.activeUnit][15] * 2 && actor.tier >= 10 + this.cardData[this.activeUnit][14] * 30) {
                                        this.effectType = 6;
                                        this.effectKind = 6;
                                        this.cursorRect[0] = actor.posY;
                                        this.cursorRect[1] = actor.posX;
                                        this.cursorRect[2] = 12;
                                        this.cursorVisible = true;
                                        handled = 1;
                                        actor.sightRange = actor.stepLimitX * (10 + 2 * this.cardData[this.activeUnit][14]) / 100 + this.bonusPower;
                                        actor.tier -= 10 + this.cardData[this.activeUnit][14] * 30;
                                    }
                                    if (handled != 0) break;
                                    if (Math.abs(this.random.nextInt() % 100) < 15 + this.cardData[this.activeUnit][17] * 2 && actor.tier >= 10 + this.cardData[this.activeUnit][16] * 30) {
                                        this.effectType = 7;
                                        this.effectKind = 7;
                                        this.cursorRect[0] = actor.posY;
                                        this.cursorRect[1] = actor.posX;
                                        this.cursorRect[2] = 12;
                                        this.cursorVisible = true;
                                        actor.sightRange = actor.stepLimitX * (10 + 2 * this.cardData[this.activeUnit][16]) / 100 + this.bonusPower;
                                        actor.tier -= 10 + this.cardData[this.activeUnit][16] * 30;
                                        break;
                                    }
                                    actor.setAnimState(3);
                                    this.effectKind = 8;
                                    actor.sightRange = actor.stepLimitX / 10 + this.bonusPower;
                                    break;
                                }
                                case 2: {
                                    // Item use needs stock above 0 in actor 1's statValues, and
                                    // the completed-round count modulo 4 below aiScript[3]. For
                                    // example, with aiScript[3]=2 only the first two rounds of
                                    // every four qualify.
                                    if (((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] <= 0 || this.bonusPoints % 4 >= this.aiScript[this.activeUnit][3]) break;
                                    actor.setAnimState(5);
                                    break;
                                }
                                case 3: {
                                    if (Math.abs(this.random.nextInt() % 100) < 5) {
                                        this.spriteLoaded = true;
                                    } else {
                                        this.spriteLoaded = false;
                                    }
                                    // Whatever the 5% roll gave, bossIndex 1, 2, 3 or 18 forces
                                    // spriteLoaded to false.
                                    if (this.bossIndex != 1 && this.bossIndex != 2 && this.bossIndex != 3 && this.bossIndex != 18) break;
                                    this.spriteLoaded = false;
                                    break;
                                }
                            }
                            // Keeps tier at 0 or above.
                            if (actor.tier < 0) {
                                actor.tier = 0;
                            }
                            // Healing never lifts the acting unit above countdown.
                            if (actor.spawnLevel > actor.countdown) {
                                actor.spawnLevel = actor.countdown;
                            }
                            // The choice is made once per turn; later frames only advance the
                            // animations.
                            this.actionTaken = true;
                        }
                        if (this.cursorVisible) {
                            this.cursorRect[3] = this.cursorRect[3] + 1;
                            // When the caster's effect finishes, its animation switches to
                            // effectType, which stays -1 when no ability was chosen.
                            if (this.cursorRect[3] >= this.animations.frames[this.cursorRect[2]].length) {
                                for (int idx = 0; idx < 4; ++idx) {
                                    this.cursorRect[idx] = 0;
                                }
                                this.cursorVisible = false;
                                actor.setAnimState(this.effectType);
                            }
                        } else if (actor.animEnded) {
                            this.actionPending = true;
                        }
                    }
                    if (this.actionPending && actor.itemId == 0) {
                        if (this.aiScript[this.activeUnit][0] == 0) {
                            if (!this.attackPhase) {
                                // Hit the first target still standing
                                for (int idx = 3; idx < this.actors.size(); ++idx) {
                                    // Knocked-out enemies are skipped; the break further down
                                    // limits the hit to the first standing enemy.
                                    if (((Actor)this.actors.elementAt(idx)).active) continue;

                                    // moveBusy makes damage apply once; the following frames only
                                    // advance the hit effect.
                                    if (!this.moveBusy) {
                                        ((Actor)this.actors.elementAt(idx)).setAnimState(1);

                                        // Unit 1's plain attack is reduced by the target's
                                        // colSpan, while units 0 and 2 are reduced by rowSpan.
                                        if (this.activeUnit != 0 && this.activeUnit != 2) {
                                            // Critical roll: a roll of 0..99 above jumpCount gives
                                            // normal damage, otherwise double. A jumpCount of 9
                                            // doubles on 10 of 100 rolls. Damage is power minus a
                                            // tenth of the target's defence, floored at 0. For
                                            // example, sightRange 30 against rowSpan 80 gives 22,
                                            // or 52 on a critical.
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).jumpCount) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange - ((Actor)this.actors.elementAt(idx)).colSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange * 2 - ((Actor)this.actors.elementAt(idx)).colSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            }
                                        } else {
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).jumpCount) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange - ((Actor)this.actors.elementAt(idx)).rowSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange * 2 - ((Actor)this.actors.elementAt(idx)).rowSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            }

                                            // Unit 2 regains a tenth of the damage dealt
                                            if (this.activeUnit == 2) {
                                                actor.spawnLevel += this.damage[idx] / 10;
                                                if (actor.spawnLevel >= actor.countdown) {
                                                    actor.spawnLevel = actor.countdown;
                                                }
                                            }
                                        }
                                        this.cursorRect[0] = ((Actor)this.actors.elementAt(idx)).posY;
                                        // The hit effect is drawn 20 left of the target.
                                        this.cursorRect[1] = ((Actor)this.actors.elementAt(idx)).posX - 20;
                                        this.cursorRect[2] = this.effectKind;
                                        this.cursorVisible = true;
                                        this.busy = true;
                                        this.moveBusy = true;
                                    }
                                    this.cursorRect[3] = this.cursorRect[3] + 1;
                                    ++this.actionCounter;
                                    // Waits for both the target's animation and the hit effect to
                                    // finish, one frame per call.
                                    if (!((Actor)this.actors.elementAt(idx)).animEnded || this.cursorRect[3] <= this.animations.frames[this.cursorRect[2]].length - 1) break;
                                    for (int idx2 = 0; idx2 < 4; ++idx2) {
                                        this.damage[idx2] = 0;
                                        this.cursorRect[idx2] = 0;
                                    }
                                    for (int idx2 = 4; idx2 < this.actors.size(); ++idx2) {
                                        this.damage[idx2] = 0;
                                    }
                                    this.cursorVisible = false;
                                    // A target below 0 spawnLevel is marked knocked out and
                                    // clamped to 0.
                                    if (((Actor)this.actors.elementAt(idx)).spawnLevel < 0) {
                                        ((Actor)this.actors.elementAt(idx)).active = true;
                                        ((Actor)this.actors.elementAt(idx)).spawnLevel = 0;
                                        ((Actor)this.actors.elementAt(idx)).setAnimState(4);
                                    }
                                    ((Actor)this.actors.elementAt(idx)).setAnimState(0);
                                    // Marks the unit done and clears every per-turn flag so the
                                    // next unit starts clean.
                                    actor.itemId = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.moveBusy = false;
                                    this.effectType = -1;
                                    this.effectKind = -1;
                                    this.busy = false;
                                    this.actionCounter = 0;
                                    break;
                                }
                            } else {
                                // Ability that hits every target at once
                                for (int idx = 3; idx < this.actors.size(); ++idx) {
                                    // moveBusy gates applying damage; it is cleared whenever a
                                    // scanned target's animation has ended.
                                    if (!((Actor)this.actors.elementAt(idx)).active && !this.moveBusy) {
                                        // Unit sprite 1 using effect 6 or 8 leaves the enemies'
                                        // animation unchanged.
                                        if (actor.spriteIndex != 1 || this.effectType != 6 && this.effectType != 8) {
                                            ((Actor)this.actors.elementAt(idx)).setAnimState(1);
                                        }
                                        if (this.activeUnit == 0) {
                                            if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).jumpCount) {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange - ((Actor)this.actors.elementAt(idx)).rowSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            } else {
                                                this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange * 2 - ((Actor)this.actors.elementAt(idx)).rowSpan / 10;
                                                if (this.damage[idx] < 0) {
                                                    this.damage[idx] = 0;
                                                }
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                            }
                                        } else if (this.activeUnit == 1) {
                                            if (this.effectType == 7) {
                                                if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(this.activeUnit)).jumpCount) {
                                                    this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange - ((Actor)this.actors.elementAt(idx)).colSpan / 10;
                                                    if (this.damage[idx] < 0) {
                                                        this.damage[idx] = 0;
                                                    }
                                                    ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                                } else {
                                                    this.damage[idx] = ((Actor)this.actors.elementAt(this.activeUnit)).sightRange * 2 - ((Actor)this.actors.elementAt(idx)).colSpan / 10;
                                                    if (this.damage[idx] < 0) {
                                                        this.damage[idx] = 0;
                                                    }
                                                    ((Actor)this.actors.elementAt(idx)).spawnLevel = ((Actor)this.actors.elementAt(idx)).spawnLevel - this.damage[idx];
                                                }
                                            } else if (this.effectType == 6) {
                                                // Enemies take no damage from this ability.
                                                // damage[0..2] receive the same amount the ability
                                                // added to each party member's spawnLevel.
                                                int[] nArray = this.damage;
                                                int[] nArray2 = this.damage;
                                                int[] nArray3 = this.damage;
                                                int n = this.cardData[this.activeUnit][14] * 200;
                                                nArray3[2] = n;
                                                nArray2[1] = n;
                                                nArray[0] = n;
                                            }
                                        }
                                        this.moveBusy = true;
                                    }
                                    if (((Actor)this.actors.elementAt(idx)).animEnded) {
                                        this.moveBusy = false;
                                    }
                                    // On the last index the effect is centred at fixed coordinates
                                    // so it covers every target. Only cursorRect[3] keeps
                                    // counting.
                                    if (idx == this.actors.size() - 1) {
                                        this.busy = true;
                                        this.cursorVisible = true;
                                        this.cursorRect[0] = 120;
                                        this.cursorRect[1] = 160;
                                        this.cursorRect[2] = this.effectKind;
                                        if (this.dragActive) {
                                            this.altEffectParams[0] = 120;
                                            this.altEffectParams[1] = 160;
                                            this.altEffectParams[2] = 13;
                                        }
                                    }
                                }
                                if (this.cursorVisible) {
                                    this.cursorRect[3] = this.cursorRect[3] + 1;
                                    ++this.actionCounter;
                                    if (this.dragActive) {
                                        this.altEffectParams[3] = this.altEffectParams[3] + 1;
                                    }
                                    // altEffectParams ends together with the main effect, whatever
                                    // its own frame count.
                                    if (this.cursorRect[3] >= this.animations.frames[this.cursorRect[2]].length) {
                                        this.cursorVisible = false;
                                        for (int idx = 0; idx < 4; ++idx) {
                                            this.cursorRect[idx] = 0;
                                            this.altEffectParams[idx] = 0;
                                            this.damage[idx] = 0;
                                        }
                                        // Every enemy below 0 is knocked out at once after the
                                        // all-target effect.
                                        for (int idx = 3; idx < this.actors.size(); ++idx) {
                                            if (((Actor)this.actors.elementAt(idx)).spawnLevel < 0) {
                                                ((Actor)this.actors.elementAt(idx)).spawnLevel = 0;
                                                ((Actor)this.actors.elementAt(idx)).active = true;
                                            }
                                            ((Actor)this.actors.elementAt(idx)).setAnimState(0);
                                            this.damage[idx] = 0;
                                        }
                                        this.moveBusy = false;
                                        this.actionTaken = false;
                                        actor.itemId = 1;
                                        this.actionPending = false;
                                        this.attackPhase = false;
                                        this.cursorVisible = false;
                                        this.effectType = -1;
                                        this.effectKind = -1;
                                        this.dragActive = false;
                                        this.busy = false;
                                        this.actionCounter = 0;
                                    }
                                }
                            }
                            // Runs every frame of resolution, keeping the acting unit in state 0
                            // while effects play.
                            actor.setAnimState(0);
                        } else if (this.aiScript[this.activeUnit][0] == 2) {
                            // Use an item on the scripted target
                            actor.setAnimState(0);
                            // Same condition as when the command was chosen. If it fails, the turn
                            // passes with nothing used.
                            if (((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] > 0 && this.bonusPoints % 4 < this.aiScript[this.activeUnit][3]) {
                                // Items 0 to 5 play frame set 10 and item 6 plays frame set 11.
                                if (this.aiScript[this.activeUnit][1] < 6) {
                                    this.cursorRect[2] = 10;
                                } else if (this.aiScript[this.activeUnit][1] == 6) {
                                    this.cursorRect[2] = 11;
                                }
                                this.cursorVisible = true;
                                this.cursorRect[0] = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).posY;
                                this.cursorRect[1] = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).posX;
                                this.cursorRect[3] = this.cursorRect[3] + 1;
                                if (this.cursorRect[3] >= this.animations.frames[this.cursorRect[2]].length) {
                                    switch (this.aiScript[this.activeUnit][1]) {
                                        case 0: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel + 250;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel + 500;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel + 1000;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier + 200;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier + 400;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) {
                                                ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier + 800;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            // Item 6 works only on a knocked-out target. It
                                            // restores spawnLevel to countdown and tier to
                                            // cachedCount and clears the knocked-out state. Items
                                            // 0 to 5 work only on standing targets.
                                            if (!((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active) break;
                                            ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).countdown;
                                            ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).cachedCount;
                                            ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).active = false;
                                            ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).setAnimState(0);
                                        }
                                    }
                                    // countdown is the ceiling for spawnLevel and cachedCount the
                                    // ceiling for tier after any item.
                                    if (((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel > ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).countdown) {
                                        ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).spawnLevel = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).countdown;
                                    }
                                    if (((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier > ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).cachedCount) {
                                        ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).tier = ((Actor)this.actors.elementAt(this.aiScript[this.activeUnit][2])).cachedCount;
                                    }
                                    this.cursorVisible = false;
                                    for (int idx = 0; idx < 4; ++idx) {
                                        this.cursorRect[idx] = 0;
                                    }
                                    ((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] = ((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] - 1;
                                    // Stock never goes below 0.
                                    if (((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] < 0) {
                                        ((Actor)this.actors.elementAt(1)).statValues[this.aiScript[this.activeUnit][1]] = 0;
                                    }
                                    actor.itemId = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.moveBusy = false;
                                }
                            } else {
                                actor.itemId = 1;
                                this.actionPending = false;
                                this.actionTaken = false;
                                this.moveBusy = false;
                            }
                        } else if (this.aiScript[this.activeUnit][0] == 3) {
                            // Result of the roll made when the command was chosen.
                            if (this.spriteLoaded) {
                                this.difficulty = this.bounceSpeed;
                                this.screenState = 2;
                                this.musicPlayer.reset();
                            } else {
                                this.busy = true;
                                // -2 in damage marks this unit while the command waits
                                // actionCounter past 5, which is six frames.
                                this.damage[this.activeUnit] = -2;
                                ++this.actionCounter;
                                if (this.actionCounter > 5) {
                                    actor.itemId = 1;
                                    this.actionPending = false;
                                    this.actionTaken = false;
                                    this.moveBusy = false;
                                    this.busy = false;
                                    this.damage[this.activeUnit] = 0;
                                    this.actionCounter = 0;
                                }
                            }
                        } else if (this.aiScript[this.activeUnit][0] == 4) {
                            // Command 4 ends the turn at once; its effect is applied when this
                            // unit is attacked.
                            actor.itemId = 1;
                            this.actionPending = false;
                            this.actionTaken = false;
                            this.moveBusy = false;
                        }
                    }
                } else if (actor.type != 0 && !actor.active) {
                    if (!this.actionPending && actor.itemId == 0) {
                        if (!this.actionTaken) {
                            // Types 3 to 5 always use state 3; type 6 uses state 3 on 60 of 100
                            // rolls and state 5 otherwise. Other types keep their animation.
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
                    if (this.actionPending && actor.itemId == 0) {
                        // With no free index the attack is not resolved.
                        int freeIndex = this.firstFreeIndex();
                        if (freeIndex != -1) {
                            if (!this.moveBusy) {
                                if (this.aiScript[freeIndex][0] == 4) {
                                    ((Actor)this.actors.elementAt(freeIndex)).setAnimState(4);
                                    if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(freeIndex)).bonus) {
                                        // Command 4 on the target halves the attacker's
                                        // stepLimitX. A roll of 0..99 at or below the target's
                                        // bonus sets damage to -1 and no spawnLevel is lost.
                                        this.damage[freeIndex] = actor.stepLimitX / 2 - ((Actor)this.actors.elementAt(freeIndex)).rowSpan / 10 - this.bonusPower;
                                        if (this.damage[freeIndex] < 0) {
                                            this.damage[freeIndex] = 0;
                                        }
                                        ((Actor)this.actors.elementAt(freeIndex)).spawnLevel = ((Actor)this.actors.elementAt(freeIndex)).spawnLevel - this.damage[freeIndex];
                                        if (freeIndex == 1) {
                                            // Unit 1 returns cardData[1][19]*5 percent of the
                                            // damage to the attacker. For example, [19]=4 and 50
                                            // damage give 4*50*5/100 = 10. The multiplication
                                            // comes first so integer division does not drop small
                                            // values to 0.
                                            actor.spawnLevel -= this.cardData[freeIndex][19] * this.damage[freeIndex] * 5 / 100;
                                        }
                                    } else {
                                        this.damage[freeIndex] = -1;
                                    }
                                    this.cursorRect[2] = 9;
                                } else {
                                    ((Actor)this.actors.elementAt(freeIndex)).setAnimState(1);
                                    // A roll of 0..99 at or below the target's bonus dodges.
                                    if (Math.abs(this.random.nextInt() % 100) > ((Actor)this.actors.elementAt(freeIndex)).bonus) {
                                        this.damage[freeIndex] = actor.stepLimitX - ((Actor)this.actors.elementAt(freeIndex)).rowSpan / 10 - this.bonusPower;
                                        if (this.damage[freeIndex] < 0) {
                                            this.damage[freeIndex] = 0;
                                        }
                                        ((Actor)this.actors.elementAt(freeIndex)).spawnLevel = ((Actor)this.actors.elementAt(freeIndex)).spawnLevel - this.damage[freeIndex];
                                    } else {
                                        this.damage[freeIndex] = -1;
                                    }
                                    this.cursorRect[2] = 8;
                                }
                                this.cursorRect[0] = ((Actor)this.actors.elementAt(freeIndex)).posY;
                                this.cursorRect[1] = ((Actor)this.actors.elementAt(freeIndex)).posX - 20;
                                this.busy = true;
                                this.cursorVisible = true;
                                this.moveBusy = true;
                            }
                            this.cursorRect[3] = this.cursorRect[3] + 1;
                            ++this.actionCounter;
                            // This check needs cursorRect[3] above the frame count, one frame more
                            // than the frames-length test used when the party attacks.
                            if (((Actor)this.actors.elementAt(freeIndex)).animEnded && this.cursorRect[3] > this.animations.frames[this.cursorRect[2]].length) {
                                for (int idx = 0; idx < 4; ++idx) {
                                    this.cursorRect[idx] = 0;
                                    this.damage[idx] = 0;
                                }
                                for (int idx = 4; idx < this.actors.size(); ++idx) {
                                    this.damage[idx] = 0;
                                }
                                this.cursorVisible = false;
                                if (((Actor)this.actors.elementAt(freeIndex)).spawnLevel < 0) {
                                    ((Actor)this.actors.elementAt(freeIndex)).spawnLevel = 0;
                                    ((Actor)this.actors.elementAt(freeIndex)).active = true;
                                }
                                ((Actor)this.actors.elementAt(freeIndex)).setAnimState(0);
                                actor.itemId = 1;
                                this.actionPending = false;
                                this.actionTaken = false;
                                this.moveBusy = false;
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
                    ((Actor)this.actors.elementAt(idx)).itemId = 0;
                }
                // Checked before bonusPoints is incremented. With bonusPoints at 3, (3+1)%4 is 0,
                // so the battle stops after the fourth round and every fourth round after.
                if (this.autoAdvance && (this.bonusPoints + 1) % 4 == 0) {
                    this.countdownActive = false;
                    this.drawMode = 1;
                }
                ++this.bonusPoints;
            }
            // Knocked-out enemies play state 4 through to its last frame, then stay in state 2;
            // state is assigned directly without calling setAnimState. Enemies need frames[4].
            for (int idx = 0; idx < this.actors.size(); ++idx) {
                if (!((Actor)this.actors.elementAt(idx)).active) continue;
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
            // Any other count never sets flipped here.
            if (this.actors.size() == 4 && ((Actor)this.actors.elementAt(3)).active || this.actors.size() == 5 && ((Actor)this.actors.elementAt(3)).active && ((Actor)this.actors.elementAt(4)).active || this.actors.size() == 6 && ((Actor)this.actors.elementAt(3)).active && ((Actor)this.actors.elementAt(4)).active && ((Actor)this.actors.elementAt(5)).active) {
                this.flipped = true;
                this.dirtyMenu = true;
                this.countdownActive = false;
                for (int idx = 3; idx < this.actors.size(); ++idx) {
                    ((Actor)this.actors.elementAt(idx)).setAnimState(2);
                }
            }
            // All three party members knocked out means defeat. The defeat branch also runs when
            // both victory and defeat are set.
            if (((Actor)this.actors.elementAt(0)).active && ((Actor)this.actors.elementAt(1)).active && ((Actor)this.actors.elementAt(2)).active) {
                this.bonusPower = 0;
                this.frameCounter = 0;
                this.dead = true;
                this.countdownActive = false;
            }
        }
        if (this.dirtyMenu) {
            this.bonusPower = 0;
            // Actor 3 is used as the accumulator: groupId, extraFlag and the seven statValues of
            // every other enemy are added into it. This mutates actor 3, so this block must run
            // only once; dirtyMenu is cleared at its end.
            for (int idx = 4; idx < this.actors.size(); ++idx) {
                ((Actor)this.actors.elementAt(3)).groupId = ((Actor)this.actors.elementAt(3)).groupId + ((Actor)this.actors.elementAt(idx)).groupId;
                ((Actor)this.actors.elementAt(3)).extraFlag = ((Actor)this.actors.elementAt(3)).extraFlag + ((Actor)this.actors.elementAt(idx)).extraFlag;
                for (int idx2 = 0; idx2 < 7; ++idx2) {
                    ((Actor)this.actors.elementAt(3)).statValues[idx2] = ((Actor)this.actors.elementAt(3)).statValues[idx2] + ((Actor)this.actors.elementAt(idx)).statValues[idx2];
                }
            }
            int[] nArray = this.cardData[1];
            // Adds actor 3's summed extraFlag into cardData[1][31].
            nArray[31] = nArray[31] + ((Actor)this.actors.elementAt(3)).extraFlag;
            for (int idx = 0; idx < 7; ++idx) {
                // Item stock is kept on actor 1 for the whole party. It is written back to
                // cardData[1][24..30] together with whatever actor 3 accumulated.
                this.cardData[1][24 + idx] = ((Actor)this.actors.elementAt(1)).statValues[idx] + ((Actor)this.actors.elementAt(3)).statValues[idx];
            }
            for (int idx = 0; idx < 3; ++idx) {
                // Saves remaining spawnLevel and tier, and adds the rounds fought to [22].
                this.cardData[idx][0] = ((Actor)this.actors.elementAt(idx)).spawnLevel;
                this.cardData[idx][1] = ((Actor)this.actors.elementAt(idx)).tier;
                int[] nArray2 = this.cardData[idx];
                // Each party member gets the enemies' summed groupId divided by the enemy count.
                // For example, 90 over 3 enemies gives +30 each. The divisor is at least 1 here
                // because victory needs at least 4 actors.
                nArray2[2] = nArray2[2] + ((Actor)this.actors.elementAt(3)).groupId / (this.actors.size() - 3);
                int[] nArray3 = this.cardData[idx];
                nArray3[22] = nArray3[22] + this.bonusPoints + 1;
                // Party members still knocked out at victory are revived with spawnLevel and tier
                // set to 1 in cardData.
                if (((Actor)this.actors.elementAt(idx)).active) {
                    ((Actor)this.actors.elementAt(idx)).active = false;
                    int[] nArray4 = this.cardData[idx];
                    this.cardData[idx][1] = 1;
                    nArray4[0] = 1;
                }
                // Level-up check: cardData[idx][2] is compared with threshold [34], which must be
                // non-zero because it is used as a divisor. Several levels can be gained at once
                // through the quotient, but the stat growth in [4], [5] and [6] is added only once
                // per check.
                if (this.cardData[idx][2] >= this.cardData[idx][34]) {
                    this.flagBits[idx] = true;
                    int[] nArray6 = this.cardData[idx];
                    nArray6[3] = nArray6[3] + this.cardData[idx][2] / this.cardData[idx][34];
                    // These values are computed before cardData[idx][2] is reduced by the modulo
                    // and before cardData[idx][34] grows, so they use the full gain ratio and the
                    // new level. For example, [2]=150, [34]=100 and [3]=1 give [3]=2,
                    // [32]=base*150/100+120, then [2]=50 and [34]=220.
                    this.cardData[idx][32] = GameConfigTables.baseSettings[idx][0] * this.cardData[idx][2] / this.cardData[idx][34] + 30 * this.cardData[idx][3] * this.cardData[idx][3];
                    this.cardData[idx][0] = this.cardData[idx][32];
                    this.cardData[idx][33] = GameConfigTables.baseSettings[idx][1] * this.cardData[idx][2] / this.cardData[idx][34] + 5 * this.cardData[idx][3] * this.cardData[idx][3];
                    this.cardData[idx][1] = this.cardData[idx][33];
                    this.cardData[idx][2] = this.cardData[idx][2] % this.cardData[idx][34];
                    int[] nArray7 = this.cardData[idx];
                    nArray7[34] = nArray7[34] + 30 * this.cardData[idx][3] * this.cardData[idx][3];
                    if (idx == 0) {
                        int[] nArray8 = this.cardData[idx];
                        nArray8[4] = nArray8[4] + 8;
                        int[] nArray9 = this.cardData[idx];
                        nArray9[5] = nArray9[5] + 4;
                        int[] nArray10 = this.cardData[idx];
                        nArray10[6] = nArray10[6] + 1;
                    } else if (idx == 1) {
                        int[] nArray11 = this.cardData[idx];
                        nArray11[4] = nArray11[4] + 2;
                        int[] nArray12 = this.cardData[idx];
                        nArray12[5] = nArray12[5] + 3;
                        int[] nArray13 = this.cardData[idx];
                        nArray13[6] = nArray13[6] + 8;
                    } else if (idx == 2) {
                        int[] nArray14 = this.cardData[idx];
                        nArray14[4] = nArray14[4] + 4;
                        int[] nArray15 = this.cardData[idx];
                        nArray15[5] = nArray15[5] + 8;
                        int[] nArray16 = this.cardData[idx];
                        nArray16[6] = nArray16[6] + 3;
                    }
                }
                // The cap on [21] is checked before adding, so [21] can end above 30 when the
                // quotient is more than 1. [35] must be non-zero, and [20] rises by one per check
                // whatever the quotient.
                if (this.cardData[idx][22] >= this.cardData[idx][35] && this.cardData[idx][21] < 30) {
                    int[] nArray17 = this.cardData[idx];
                    nArray17[21] = nArray17[21] + this.cardData[idx][22] / this.cardData[idx][35];
                    this.cardData[idx][22] = this.cardData[idx][22] % this.cardData[idx][35];
                    int[] nArray18 = this.cardData[idx];
                    ++nArray18[20];
                }
            }
            // flags has 50 entries, so bossIndex must stay below 50.
            this.flags[this.bossIndex] = true;
            if (this.bounceSpeed == 5) {
                if (this.flags[4]) {
                    boolean[] blArray = this.flags;
                    this.flags[6] = true;
                    blArray[5] = true;
                }
            } else if (this.bounceSpeed == 12) {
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
            // Restarts frameCounter from 0 for the check below.
            this.frameCounter = 0;
            this.dirtyMenu = false;
        }
        if (this.effectActive && this.scriptCodes[this.scriptIndex] == 100) {
            --this.effectIndex;
        }
        // Exact equality, so this fires only on the frame where frameCounter is exactly 30 after
        // being reset to 0.
        if (this.frameCounter == 30) {
            // On victory the party's posY values are copied into lanes, and difficulty takes
            // bounceSpeed.
            if (this.flipped) {
                if (this.bossIndex == 1 && this.bounceSpeed == 5) {
                    this.phase = 1;
                }
                this.difficulty = this.bounceSpeed;
                this.screenState = 2;
                this.musicPlayer.reset();
                for (int idx = 0; idx < 3; ++idx) {
                    this.lanes[idx] = ((Actor)this.actors.elementAt(idx)).posY;
                }
            }
            // Runs after the victory branch, so if both are set, difficulty 1 and the cleared
            // stage and level are what remain.
            if (this.dead) {
                this.difficulty = 1;
                this.screenState = 2;
                this.stage = 0;
                this.level = 0;
                this.musicPlayer.reset();
            }
        }
    }
}
