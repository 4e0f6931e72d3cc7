/*
 * Holds one sprite on the map or in battle (the hero, a monster, an NPC and other typed objects),
 * built from an int record and bound to the GameCanvas for its role sets, camera, sprite list and
 * shared event flags. update dispatches by type: type 0 moves one step on the grid after a tile
 * check and a contact sweep, and type 6 patrols and chases the player. draw renders the current
 * frame through the role set and advances frameIndex. updateHitboxes rebuilds hitBox and attackBox
 * from the frame data. The overlap tests read those stored boxes, so the boxes must be refreshed
 * before any test. Contacts are reported by writing touchedType, bossIndex, talking, phase,
 * eventPending and battlePending on the canvas.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	int[] config;
	int spriteIndex, transform;
	int posX;
	int posY;
	/**
	 * Row index into frames. 4 to 7 are moving up (posY falls), down, left and right, and 0 to 3
	 * are the matching standing poses that resolveCollisions gives the hero when it bumps
	 * something.
	 */
	int state;
	int mode;
	int type;
	int hp;
	int mp;
	int maxHp;
	int maxMp;
	int exp;
	int level;
	int turnCounter;
	int strength, constitution;
	int spirit;
	int physicalAttack;
	int magicAttack;
	int defense;
	int magicDefense;
	int attack;
	int power;
	int evasion;
	int critRate;
	int skillPoints;
	int proficiency;
	int expToNext;
	int proficiencyToNext;
	int speed;
	int[] itemStock = new int[7];
	int[] skillLevels = new int[6];
	int gold;
	int shadowColor = 0x1a140f;
	GameCanvas world;
	int stepX, stepY;
	boolean blocked;
	boolean knockedOut;
	int rank;
	int flags;
	int frameIndex;
	/**
	 * Per state, the sequence of frame ids that draw steps through and that index spriteData.
	 */
	short frames[][];
	/**
	 * Body box as x1, y1, x2, y2, rebuilt by updateHitboxes; overlap probes widen one side by 8
	 * and then restore it.
	 */
	int hitBox[] = new int[4];
	int attackBox[] = new int[4];
	short frameMeta[][];
	/**
	 * Per frame id, a row whose entries 4 to 11 give the body and attack corners read by
	 * updateHitboxes.
	 */
	short spriteData[][];
	short collisionMap[][];
	boolean animEnded;
	int acted;
	int respawnTimer;
	boolean visible;
	boolean dirty;
	int variant;
	/**
	 * loadConfig reads world.roleSets, so world is set before it and the canvas must already hold
	 * its role sets.
	 */
	public Actor(int[] config,GameCanvas canvas) {
		this.config = config;
		world = canvas;
		loadConfig();
	}
	
	private void loadConfig(){
	    spriteIndex = config[0];//精灵组索引
	    type = config[1];//敌人类型、道具类型、门类型、NPC类型（对话外） 0:代表是角色属性
	    // Tile coordinates become pixels by multiplying by 16, e.g. config[2] = 3 gives posX = 48.
	    posX = config[2]*16;
	    posY = config[3] *16;//精灵的位置
	    mode = config[4];//精灵方向
	    state = config[5];//精灵动作
	    rank = config[6];
	    variant = config[7];
	    // The extended record needs at least 21 entries because config[20] is read. Entries 6 and
	    // 7 land both in rank/variant and in hp/mp.
	    if(config.length > 8 && type != 0){
	        hp = config[6];
	        mp = config[7];
	        exp = config[8];
	        strength = config[9];
	        constitution = config[10];
	        spirit = config[11];
	        // Strength scales by 30 and spirit by 40, e.g. config[9] = 2 gives 60 and config[11] = 3
	        // gives 120.
	        physicalAttack = config[9]*30;
	        defense = config[9]*30;
	        magicAttack = config[11]*40;
	        magicDefense = config[11]*40;
	        attack = physicalAttack;
	        // Speed is constitution times 4, e.g. config[10] = 5 gives 20.
	        speed = config[10] * 4;
	        acted = config[12];
	        // The seven item slots come from config[13] to config[19].
	        for(int x = 0;x <7;x++){
	            itemStock[x] = config[13+x];
	        }
	        gold = config[20];
	    }
	    // frameMeta is always taken from the base set, while frames and spriteData may be swapped
	    // just below.
	    frames = world.roleSets[spriteIndex].actionFrames;
	    spriteData = world.roleSets[spriteIndex].frameData;
	    frameMeta = world.roleSets[spriteIndex].frameMeta;
	    // In this scene change, non-hero actors take their frames from set spriteIndex + 3, the
	    // same set draw uses for them in battle, so frame lengths and boxes match what is drawn
	    // there.
	    if(world.screenState == 2 && world.nextScene == 4){
			if(type == 0){
				frames = world.roleSets[spriteIndex].actionFrames;
				spriteData = world.roleSets[spriteIndex].frameData;
			}else{
				frames = world.roleSets[spriteIndex + 3].actionFrames;
				spriteData = world.roleSets[spriteIndex + 3].frameData;
			}
		}
		
	}
	
	/**
	 * Picks the coordinate space by screenState: 4 draws everyone at raw positions, 3 offsets
	 * everyone by the camera, and any other state offsets everyone but the hero, whose position is
	 * kept on screen unless autoScroll is on.
	 */
	public void draw(Graphics g){
		updateHitboxes();//更新精灵碰撞框
		if(world.screenState != 4){
			if(world.screenState == 3){//浏览模式
				world.roleSets[spriteIndex].drawFrame(posX + world.camera.getOffsetX(),posY +world.camera.getOffsetY(),state,frameIndex,transform,g);
		    }
			else{//地图模式
				
				if(type == 0){//勇者
					if(world.autoScroll){
						world.roleSets[spriteIndex].drawFrame(posX + world.camera.getOffsetX(),posY +world.camera.getOffsetY(),state,frameIndex,transform,g);
					}else{
						world.roleSets[spriteIndex].drawFrame(posX,posY ,state,frameIndex,transform,g);
					}
				}else{
					world.roleSets[spriteIndex].drawFrame(posX + world.camera.getOffsetX(),posY +world.camera.getOffsetY(),state,frameIndex,transform,g);
				}
				
			}
		}
		else{//战斗模式
			if(type == 0){
				world.roleSets[spriteIndex].drawFrame(posX,posY,state,frameIndex,transform,g);
			}else{
				world.roleSets[spriteIndex + 3].drawFrame(posX,posY,state,frameIndex,transform,g);
			}
	    }
		// The frame advances after drawing, and wrapping sets animEnded, which stays true until
		// setAnimState clears it.
		frameIndex++;
		if(frameIndex >= frames[state].length){
			animEnded = true;
	        frameIndex = 0;
	    }
	}
		
	/**
	 * A probe result of true from isFloorClear (tile value 0) stops the hero, and any nonzero tile
	 * gives an 8 pixel step. The probe uses hitBox as left by the last updateHitboxes, because
	 * resolveCollisions refreshes it only afterwards.
	 */
	private void updateMovement(){//只对勇者才有用，勇者是一格地穿越
	    if(isFloorClear()){
	        stepY = 0;
	        stepX = 0;
	    }else{
	        stepY = 8;
	        stepX = 8;
	    }
	    // Runs after the tile check so that touching a sprite can still zero the step before the
	    // move is applied.
	    resolveCollisions();
	    switch(state){
	        case 0:case 1:case 2:case 3:stepX = 0;stepY = 0;break;
	        // At screen y 160 the camera scrolls instead of the hero, clamped to 0. The hero
	        // itself only moves while the camera sits at an edge, 0 or -(mapHeight - 320). For
	        // example, with a 640 pixel map the offset stays in -320 to 0.
	        case 4:if(posY == 160){world.camera.setOffsetY(world.camera.getOffsetY()+stepY);if(world.camera.getOffsetY() > 0){world.camera.setOffsetY(0);}
	                   }if((world.camera.getOffsetY() == 0)||(world.camera.getOffsetY() == -(world.camera.getMapHeight()-320))){posY -= stepY;}break;
	        case 5:if(posY == 160){world.camera.setOffsetY(world.camera.getOffsetY()-stepY);if(world.camera.getOffsetY() < -(world.camera.getMapHeight()-320)){world.camera.setOffsetY(-(world.camera.getMapHeight()-320));}
	                          }if((world.camera.getOffsetY() == 0)||(world.camera.getOffsetY() == -(world.camera.getMapHeight()-320))){posY += stepY;}break;
	        // The same scheme as the vertical cases, with the scroll point at screen x 120 and a
	        // 240 pixel wide screen.
	        case 6:if(posX == 120){world.camera.setOffsetX(world.camera.getOffsetX()+stepX);if(world.camera.getOffsetX() > 0){world.camera.setOffsetX(0);}
	                   }if((world.camera.getOffsetX() == 0)||(world.camera.getOffsetX() == -(world.camera.getMapWidth()-240))){posX -= stepX;}break;
	        case 7:if(posX == 120){world.camera.setOffsetX(world.camera.getOffsetX()-stepX);if(world.camera.getOffsetX() < -(world.camera.getMapWidth()-240)){world.camera.setOffsetX(-(world.camera.getMapWidth()-240));}
	                       }if((world.camera.getOffsetX() == 0)||(world.camera.getOffsetX() == -(world.camera.getMapWidth()-240))){posX += stepX;}break;
	    }
	    // Map coordinates come from removing the camera offset. Each zone sets eventPending only
	    // while its flag or gameFinished is still false, so a finished event does not fire again.
	    if(world.screenState == 5){//进入特定区域时打开对话
	        int mapX = world.player.posX - world.camera.getOffsetX();
	        int mapY = world.player.posY - world.camera.getOffsetY();
	        if(mapX == 504 && mapY >= 152 && mapY <= 220){
	            if(!world.flags[2]){
	            	world.eventPending =true;
	            }
	        }
	        if(mapX == 400 && mapY >= 360 && mapY <= 464){
	            if(!world.gameFinished){
	            	world.eventPending =true;
	            }
	        }
	        if(mapX == 216 && mapY >= 360 && mapY <= 432){
	            if(!world.flags[3]){
	            	world.eventPending =true;
	            }
	        }
	        if(mapY == 504 && mapX >= 320 && mapX <= 360){
	            if(!world.flags[18]){
	            	world.eventPending =true;
	            }
	        }
	    }
	}
	
	/**
	 * px and py are the monster's screen position, taken before it moves, and are compared with
	 * the player's on-screen position.
	 */
	private void chasePlayer(){//类型6，追踪勇者
		int px = posX + world.camera.getOffsetX();
		int py = posY + world.camera.getOffsetY();
		// Squared distance below 4900 means within 70 pixels, e.g. dx 40 and dy 50 give 1600 +
		// 2500 = 4100, so the monster uses the 16 pixel chase step.
		if((px - world.player.posX)*(px - world.player.posX) + (py - world.player.posY)*(py - world.player.posY) < 70*70){//70该怪物可察觉范围
			stepY = 16;
			stepX = 16;//移动步长
		}else{
			stepY = 8;//该怪物巡逻步长
		    stepX = 8;
		}
		// Both boxes are rebuilt so that the probe below compares positions from this call.
		world.player.updateHitboxes();//更新勇者的碰撞框
	    
	    this.updateHitboxes();//更新怪物碰撞框	
	    switch(state){
	        case 0:case 1:case 2:case 3:stepX = 0;stepY = 0;break;
	        // Extends the box 8 pixels toward the facing direction to catch the player just ahead,
	        // then restores it so later readers see the true box.
	        case 4:hitBox[1] = hitBox[1] - 8;
	                 if(overlapsBody(world.player)){
	                     world.touchedType = type;
	                     world.bossIndex = variant;
	                     world.battlePending = true;
	                 }
	                 hitBox[1] = hitBox[1] + 8;break;
	        case 5:hitBox[3] = hitBox[3] + 8;
	                      if(overlapsBody(world.player)){
	                          world.touchedType = type;
	                          world.bossIndex = variant;
	                          world.battlePending = true;
	                      }
	                      hitBox[3] = hitBox[3] - 8;break;
	        case 6:hitBox[0] = hitBox[0] - 8;
	                   if(overlapsBody(world.player)){
	                       world.touchedType = type;
	                       world.bossIndex = variant;
	                       world.battlePending = true;
	                   }
	                   hitBox[0] = hitBox[0] + 8;break;
	        case 7:hitBox[2] = hitBox[2] + 8;
	                   if(overlapsBody(world.player)){ 
	                       world.touchedType = type;
	                       world.bossIndex = variant;
	                       world.battlePending = true;
	                   }
	                   hitBox[2] = hitBox[2] - 8;break;
	    }
	    
	    switch(state){
	        case 0:case 1:case 2:case 3:stepX = 0;stepY = 0;break;
	        // Reverses when the coordinate lands on a multiple of 20. For example, moving down 8
	        // at a time from posY 40 passes 48, 56, 64 and 72 and turns at 80, which gives a
	        // patrol that bounces between two points.
	        case 4:posY -= stepY;if(Math.abs(posY)%20 == 0){this.setAnimState(5);}break;
	        case 5:posY += stepY;if(Math.abs(posY)%20 == 0){this.setAnimState(4);}break;
	        case 6:posX -= stepX;if(Math.abs(posX)%20 == 0){this.setAnimState(7);}break;
	        case 7:posX += stepX;if(Math.abs(posX)%20 == 0){this.setAnimState(6);}break;
	    }//怪物移动

	    // Inside the 70 pixel range the monster re-aims at the player along the larger axis, which
	    // overrides the patrol turn made just above. Equal distances go to the horizontal branch.
	    if((px - world.player.posX)*(px - world.player.posX) + (py - world.player.posY)*(py - world.player.posY) < 70*70){//70该怪物可察觉范围
	        if((px - world.player.posX)*(px - world.player.posX) >= (py - world.player.posY)*(py - world.player.posY)){
	            if(px > world.player.posX){
	                state = 6;
	            }else if(px < world.player.posX){
	                state = 7;
	            }else if(px == world.player.posX){
	                if(py > world.player.posY){
	                    state = 4;
	                }else{
	                    state = 5;
	                }
	            }
	        }
	        if((px - world.player.posX)*(px - world.player.posX) < (py - world.player.posY)*(py - world.player.posY)){
	            if(py > world.player.posY){
	                state = 4;
	            }else if(py < world.player.posY){
	                state = 5;
	            }else if(py == world.player.posY){
	                if(px > world.player.posX){
	                    state = 6;
	                }else{
	                    state = 7;
	                }
	            }
	        }
	    }
	}
	
	public void update() {
		switch(type){
	    case 0:updateMovement();break;
	    case 6:chasePlayer();break;
	    }
	}
	
	/**
	 * Compares the screen position with the tile's pixel corner plus the camera offset, and the
	 * horizontal direction wins unless the column matches exactly. For example, with col 5 and
	 * offset -32 the target is x 48, so posX 60 faces left (6).
	 */
	public void faceTile(int col,int row){
	    if(posX > col*16 + world.camera.getOffsetX()){
	        state = 6;
	    }else if(posX < col*16 + world.camera.getOffsetX()){
	        state = 7;
	    }else if(posX == col*16 + world.camera.getOffsetX()){
	        if(posY > row*16 + world.camera.getOffsetY()){
	            state = 4;
	        }else{
	            state = 5;
	        }
	    }
	}
	
	/**
	 * Draws a filled ellipse over the body box in shadowColor, with a height of at least 4 pixels.
	 */
	public void drawShadow(Graphics g) {
	    this.updateHitboxes();
	    int x = hitBox[0];
	    int y = hitBox[1];
	    int height = hitBox[3] - hitBox[1];
	    int width = hitBox[2] - hitBox[0];
	    if(height < 4){
	        height = 4;
	    }
	    g.setColor(shadowColor);
	    // Resets the clip to the full 240 by 320 screen, so an earlier clip on g does not cut the
	    // shadow.
	    g.setClip(0,0,240,320);
	    // The hit box is in screen coordinates for every actor, so it is drawn as it is.
	    g.fillArc(x,y,width,height < 3 ? 3:height,0,360);
	}

	/**
	 * Stores the reference, and isFloorClear indexes it on every hero move, so it must be set
	 * before update runs.
	 */
	public void setCollisionMap(short[][] map){
	    collisionMap = map;
	}
	/**
	 * Turns a probe point just ahead of the body into a tile cell. For example, moving up with
	 * posY 100, offset 0 and a box height of 16 gives row (100 - 8 - 16) / 16 = 4. In states 0 to
	 * 3 the probe is cell [0][0]. Integer division rounds toward zero, so points between -15 and
	 * -1 map to cell 0.
	 */
	public boolean isFloorClear(){
	    int col = 0;
	    int row = 0;
	    switch(state){
	        case 4:col = (posX - world.camera.getOffsetX())/16;
	                 row = (posY - world.camera.getOffsetY() - 8 - (hitBox[3]-hitBox[1]))/16;
	                 break;
	        case 5:col = (posX - world.camera.getOffsetX())/16;
	                      row = (posY - world.camera.getOffsetY())/16;
	                      break;
	        case 6:col = (posX - world.camera.getOffsetX() - 8 - (hitBox[2] - hitBox[0])/2)/16;
	                   row = (posY - world.camera.getOffsetY() - (hitBox[3]-hitBox[1])/2)/16;
	                   break;
	        case 7:col = (posX - world.camera.getOffsetX() + 8)/16;
	                   row = (posY - world.camera.getOffsetY() - (hitBox[3]-hitBox[1])/2)/16;
	                   break;
	    }
	        // The first index is the row (from posY) and the second the column. A probe off the
	        // map throws ArrayIndexOutOfBounds.
	        if(collisionMap[row][col] == 0){//碰撞-->不是道路
	            return true;
	        }else{//可以走
	            return false;
	        }
	}
	
	/**
	 * Tests contact only in moving states 4 to 7, with the box widened 8 pixels in the direction
	 * of travel. Any contact stops the step and clears eventPending. Types 3, 4 and 7 start a talk
	 * with phase set from the other sprite's rank. Types 5 and 6 request a battle.
	 */
	public void resolveCollisions(){//处理信息，精灵之间的碰撞交互。A的碰撞和谁，碰撞如何表现
	    Actor found;
	    // Every non-hero sprite is tested, and each contact overwrites touchedType and
	    // bossIndex, so the last contact in list order wins.
	    for(int x = 0;x < world.sprites.size();x++){
	        found = (Actor)world.sprites.elementAt(x);
	        if(found.type != 0){
	            found.updateHitboxes();
	            // Rebuilding the own box on each pass keeps the widen and restore below starting
	            // from the true box.
	            updateHitboxes();
	            switch(state){
	                case 4:hitBox[1] = hitBox[1] - 8;
	                         if(overlapsBody(found)){
	                             stepY = 0;
	                             stepX = 0;
	                             world.touchedType = found.type;
	                             world.eventPending = false;
	                             world.bossIndex = found.variant;
	                             if(found.type == 3 || found.type == 4 || found.type == 7){
	                                 world.talking = true;
	                                 world.talkLoadPending = true;
	                                 world.phase = found.rank;
	                                 world.player.setAnimState(0);
	                                 // Turns the other sprite toward the hero only when the hero
	                                 // stands below it, and type 7 sprites never turn.
	                                 if((world.player.posY - world.camera.getOffsetY()) > found.posY){//矫正姿势
	                                     if(found.type != 7){
	                                         found.setAnimState(1);
	                                     }
	                                 }
	                             }else if(found.type == 5 || found.type == 6){
	                                 world.battlePending = true;
	                             }
	                         }
	                         hitBox[1] = hitBox[1] + 8;break;
	                case 5:hitBox[3] = hitBox[3] + 8;
	                              if(overlapsBody(found)){
	                                  stepY = 0;
	                                  stepX = 0;
	                                  world.touchedType = found.type;
	                                  world.eventPending = false;
	                                  world.bossIndex = found.variant;
	                                  if(found.type == 3 || found.type == 4 || found.type == 7){
	                                      world.talking = true;
	                                      world.talkLoadPending = true;
	                                      world.phase = found.rank;
	                                      world.player.setAnimState(1);
	                                      if((world.player.posY - world.camera.getOffsetY()) < found.posY){
	                                          if(found.type != 7){
	                                              found.setAnimState(0);
	                                          }
	                                      }
	                                  }else if(found.type == 5 || found.type == 6){
	                                      world.battlePending = true;
	                                  }
	                              }
	                              hitBox[3] = hitBox[3] - 8;break;
	                case 6:hitBox[0] = hitBox[0] - 8;
	                           if(overlapsBody(found)){
	                               stepY = 0;
	                               stepX = 0;
	                               world.touchedType = found.type;
	                               world.eventPending = false;
	                               world.bossIndex = found.variant;
	                               // In the horizontal cases the hero's standing pose is set on
	                               // any contact, while in the vertical cases it is set only when
	                               // a talk starts.
	                               world.player.setAnimState(2);
	                               if(found.type == 3 || found.type == 4 || found.type == 7){
	                                   world.talking = true;
	                                   world.talkLoadPending = true;
	                                   world.phase = found.rank;
	                                   if((world.player.posX - world.camera.getOffsetX()) > found.posX){
	                                       if(found.type != 7){
	                                           found.setAnimState(3);
	                                       }
	                                   }
	                               }else if(found.type == 5 || found.type == 6){
	                                   world.battlePending = true;
	                               }
	                           }
	                           hitBox[0] = hitBox[0] + 8;break;
	                case 7:hitBox[2] = hitBox[2] + 8;
	                           if(overlapsBody(found)){
	                               stepY = 0;
	                               stepX = 0;
	                               world.touchedType = found.type;
	                               world.eventPending = false;
	                               world.bossIndex = found.variant;
	                               world.player.setAnimState(3);
	                               if(found.type == 3 || found.type == 4 || found.type == 7){
	                                   world.talking = true;
	                                   world.talkLoadPending = true;
	                                   world.phase = found.rank;
	                                   if((world.player.posX - world.camera.getOffsetX()) < found.posX){
	                                       if(found.type != 7){
	                                           found.setAnimState(2);
	                                       }
	                                   }
	                               }else if(found.type == 5 || found.type == 6){
	                                   world.battlePending = true;
	                               }
	                           }
	                           hitBox[2] = hitBox[2] - 8;break;
	            }
	        }
	    }
	}
	
	/**
	 * In battle the index is not wrapped here, so frameIndex must already be in range for the
	 * current state.
	 */
	public void updateHitboxes() {
		if(world.screenState != 4){
			if(frameIndex >= frames[state].length){
		        frameIndex = 0;
		    }
		}
	    short frameId = frames[state][frameIndex];
	    // Frame constitution hold the body box at entries 4 to 7 and the attack box at 8 to 11, as corners
	    // relative to the position. A shorter row zeroes the box, and a zero box never overlaps
	    // anything.
	    if(spriteData[frameId].length > 4){
	        if(world.screenState != 4){
	            // Outside battle the hero's box stays in its raw (screen) position and other
	            // actors add the camera offset, so the two kinds of box can be compared with each
	            // other.
	            if(type == 0){
	                hitBox[0] = posX + spriteData[frameId][4];
	                hitBox[1] = posY + spriteData[frameId][5];
	            }else{
	                hitBox[0] = posX + world.camera.getOffsetX() + spriteData[frameId][4];
	                hitBox[1] = posY + world.camera.getOffsetY() + spriteData[frameId][5];
	            }
	        }else{
	            hitBox[0] = posX + spriteData[frameId][4];
	            hitBox[1] = posY + spriteData[frameId][5];
	        }
	        // The far corner is the near corner plus the frame's width. For example, posX 50 and
	        // posY 50 with entries -8, -16, 8, 0 give a box of 42, 34, 58, 50.
	        hitBox[2] = hitBox[0] + spriteData[frameId][6] - spriteData[frameId][4];
	        hitBox[3] = hitBox[1] + spriteData[frameId][7] - spriteData[frameId][5];
	    }else{
	        for(int x = 0;x < hitBox.length;x++){
	            hitBox[x] = 0;
	        }
	    }
	    if(spriteData[frameId].length > 8){
	        if(world.screenState != 4){
	            if(type == 0){
	                attackBox[0] = posX + spriteData[frameId][8];
	                attackBox[1] = posY +  spriteData[frameId][9];
	            }else{
	                attackBox[0] = posX + world.camera.getOffsetX() + spriteData[frameId][8];
	                attackBox[1] = posY +  world.camera.getOffsetY() + spriteData[frameId][9];
	            }
	        }else{
	            attackBox[0] = posX + spriteData[frameId][8];
	            attackBox[1] = posY +  spriteData[frameId][9];
	        }
	        attackBox[2] = attackBox[0] + spriteData[frameId][10] - spriteData[frameId][8];
	        attackBox[3] = attackBox[1] +  spriteData[frameId][11] - spriteData[frameId][9];
	    }else{
	        for(int x = 0;x < attackBox.length;x++){
	            attackBox[x] = 0;
	        }
	    }
	}
	
	/**
	 * Use this to change the animation, because it restarts at frame 0. Direct writes to state, as
	 * in chasePlayer and faceTile, keep the old frameIndex, which updateHitboxes then wraps.
	 */
	public void setAnimState(int anim){
	    state = anim;
	    frameIndex = 0;
	    animEnded = false;
	}
	
	public void setMode(int newMode) {
		mode = newMode;
		if(mode == 0) {
			// transform goes straight to drawFrame, with 2 for mode 0 and 0 for every other
			// mode.
			transform = 2;
		}else {
			transform =0;
		}
	}
	
	/**
	 * Uses strict comparisons, so boxes that only share an edge do not count as overlapping.
	 */
	protected boolean overlaps(int ax1,int ay1,int ax2,int ay2,int bx1,int by1,int bx2,int by2){
	    return (bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1);
	}

	/**
	 * Tests this actor's attack box against the other actor's body box. Both are read as stored,
	 * so each actor needs updateHitboxes first.
	 */
	public boolean overlapsAttack(Actor another){
	    return overlaps(attackBox[0],attackBox[1],attackBox[2],attackBox[3],another.hitBox[0],another.hitBox[1],another.hitBox[2],another.hitBox[3]);
	}

	/**
	 * Tests the two body boxes as last stored, including any probe widening applied at the time of
	 * the call.
	 */
	public boolean overlapsBody(Actor another){
	    return overlaps(hitBox[0],hitBox[1],hitBox[2],hitBox[3],another.hitBox[0],another.hitBox[1],another.hitBox[2],another.hitBox[3]);
	}
}
