/**
 * Static lookup tables with no behaviour of their own. Each field is final, but that only fixes
 * the array reference. Java arrays stay writable, so any code that assigns an element changes the
 * value for every later reader in the process. sceneNodes and battleRows are parallel by
 * [level][stage]: levels 0-4 with stages {0,1}, {0,1}, {0,1,2}, {0,1}, {0,1,2,3}, the screens
 * 3 and 5-16 that GameCanvas.loadScene builds. battleRows[0][0] is empty (no fights at the lake).
 */
public class LevelConfigTable {
   /**
    * Holds three rows of 36 ints each, and nothing in this class names their columns, so read them
    * by position. In every row, columns 0 and 1 repeat as columns 32 and 33; row 0, for example,
    * has 500,200 at both places. A change to one pair that is not made to the other breaks this
    * match. Columns 34 and 35 are 100 and 50 in all three rows. Columns 3, 14 to 19 and 21 are 1
    * in every row. Row 1 also has 1 in columns 26, 29 and 30, where the other rows have 0. Column
    * 13 differs in each row: 74, 62 and 106.
    */
   static final int[][] startingStats = {
      new int[]{500,200,0,1,5,17,10,0,0,0,0,0,0,74,1,1,1,1,1,1,0,1,0,0,0,0,0,0,0,0,0,0,500,200,100,50},
      new int[]{300,500,0,1,9,14,28,0,0,0,0,0,0,62,1,1,1,1,1,1,0,1,0,0,0,0,1,0,0,1,1,0,300,500,100,50},
      new int[]{400,300,0,1,6,25,15,0,0,0,0,0,0,106,1,1,1,1,1,1,0,1,0,0,0,0,0,0,0,0,0,0,400,300,100,50}
   };
   /**
    * Node rows, [level][stage][node][column], 8 ints: 0 sprite slot (loadScene's roleSets index),
    * 1 type, 2 tile column, 3 tile row, 4 roleSets count (loadScene sizes roleSets to 1 + the sum of
    * column 4 over nodes 1..; here 1 on the first node of each slot), 5 start animation, 6 talk id
    * (Constants.talkScripts[level][stage] index, read on contact by types 3, 4 and 7, else -1),
    * 7 variant (talk target and battle row + 1; also the flag a won battle sets).
    * Types: 0 hero (node 0 only); 1 scenery or companion (blocks, does nothing); 3 talk, then in
    * screen 5 a battle and the next talk; 4 talk, then in screen 5 a battle; 5 battle on contact;
    * 6 chasing monster (respawns); 7 talk only; -1 exit marker. Nodes are hidden on load while
    * flags[node index], so battle nodes keep variant == index. Screens 6-12 and 16 take nodes 1 and 2
    * as the companions JieJie and MeiMei (slots 1 and 2), screens 13-15 use nodes 1.. as actors.
    * Positions are inside the one-cell blocked border of each map; screens 10-12 and 16 place the
    * hero by code, and node 0's row (and facing) is what they read.
    */
   static final int[][][][] sceneNodes = {
      new int[][][]{
         new int[][]{
            new int[]{0,0,7,6,1,0,-1,0},
            new int[]{1,0,8,3,1,0,-1,1},
            new int[]{2,0,7,18,1,0,-1,2}
         },
         new int[][]{
            new int[]{0,0,2,5,1,3,-1,0},
            new int[]{1,3,7,10,1,6,1,1}, // first monster, opening walk faceTile(7,10); talk 1, tutorial battle
            new int[]{1,3,34,11,0,4,4,2}, // area trigger x504 -> faceTile(34,11); talk 4 (+5 after)
            new int[]{1,3,11,25,0,4,6,3}, // area trigger x216 -> faceTile(11,25); talk 6 (+7 after)
            new int[]{1,4,13,38,0,4,10,4}, // phase 9 faceTile(13,38); talk 10, battle; flags 5,6 follow
            new int[]{1,6,4,33,0,6,-1,5},
            new int[]{1,6,35,40,0,4,-1,6},
            new int[]{1,6,40,28,0,4,-1,7},
            new int[]{1,6,21,8,0,4,-1,8},
            new int[]{1,6,42,3,0,4,-1,9},
            new int[]{1,6,37,22,0,6,-1,10},
            new int[]{1,6,33,32,0,4,-1,11},
            new int[]{1,6,14,8,0,4,-1,12},
            new int[]{1,6,3,25,0,7,-1,13},
            new int[]{1,6,30,42,0,6,-1,14},
            new int[]{1,6,22,3,0,6,-1,15},
            new int[]{1,6,2,39,0,4,-1,16},
            new int[]{1,6,7,42,0,4,-1,17},
            new int[]{2,3,21,38,1,0,8,18}, // centaur: trigger y504 -> faceTile(21,38); talk 8, battle row 17, talk 9 after
            new int[]{8,-1,43,38,1,0,-1,19},
            new int[]{3,7,6,16,1,0,15,20}, // Boy: bucket holder (target 20, talk 15)
            new int[]{4,7,18,16,1,1,5,21}, // Girl (talk 5)
            new int[]{5,7,13,39,1,0,7,22}, // villager (talk 7) behind monster 4: ends the phase-9 walk if monster 4 is already beaten
            new int[]{5,7,16,30,0,1,3,23}, // bucket quest giver (target 23, talk 3/16)
            new int[]{6,7,23,23,1,1,13,24}, // guide: trigger x400 -> faceTile(23,23); talk 13 menu tutorial
            new int[]{7,7,12,35,1,1,11,25} // merchant: faceTile(12,35); talk 11 then shop talk 14
         }
      },
      new int[][][]{
         new int[][]{
            new int[]{0,0,3,7,1,3,-1,0},
            new int[]{1,1,2,16,1,3,-1,1},
            new int[]{2,1,2,18,1,3,-1,2},
            new int[]{3,6,22,23,1,6,-1,3},
            new int[]{3,6,25,17,0,4,-1,4},
            new int[]{3,6,25,9,0,6,-1,5},
            new int[]{3,6,31,21,0,4,-1,6},
            new int[]{4,-1,38,20,1,0,-1,7}
         },
         new int[][]{
            new int[]{0,0,1,8,1,3,-1,0},
            new int[]{1,1,2,17,1,3,-1,1},
            new int[]{2,1,2,19,1,3,-1,2},
            new int[]{3,6,8,25,1,4,-1,3},
            new int[]{3,6,4,3,0,7,-1,4},
            new int[]{3,6,10,3,0,6,-1,5},
            new int[]{3,6,34,3,0,6,-1,6},
            new int[]{3,6,36,10,0,6,-1,7},
            new int[]{3,6,30,12,0,4,-1,8},
            new int[]{3,6,12,24,0,4,-1,9},
            new int[]{3,6,29,18,0,6,-1,10},
            new int[]{3,6,27,15,0,6,-1,11},
            new int[]{3,6,21,2,0,6,-1,12},
            new int[]{3,6,32,16,0,4,-1,13},
            new int[]{4,3,26,27,1,0,2,16} // sage: phase 1 faceTile(26,26); talk 2, battle bossIndex 16 (row 15); index 14 keeps it after the battle
         }
      },
      new int[][][]{
         new int[][]{
            new int[]{0,0,6,3,1,1,-1,0},
            new int[]{1,1,5,2,1,1,-1,1},
            new int[]{2,1,7,2,1,1,-1,2},
            new int[]{3,6,4,9,1,6,-1,3},
            new int[]{3,6,32,12,0,4,-1,4},
            new int[]{3,6,33,16,0,6,-1,5},
            new int[]{3,6,7,24,0,6,-1,6},
            new int[]{3,6,12,25,0,6,-1,7},
            new int[]{3,6,17,25,0,6,-1,8},
            new int[]{3,6,22,25,0,7,-1,9},
            new int[]{3,6,29,15,0,4,-1,10},
            new int[]{3,6,25,23,0,4,-1,11},
            new int[]{3,6,32,28,0,6,-1,12},
            new int[]{4,-1,36,27,1,0,-1,13}
         },
         new int[][]{
            new int[]{0,0,3,5,1,1,-1,0},
            new int[]{1,1,10,27,1,0,-1,1},
            new int[]{2,1,13,27,1,0,-1,2},
            new int[]{3,6,11,29,1,4,-1,3},
            new int[]{3,6,15,25,0,6,-1,4},
            new int[]{3,6,18,37,0,6,-1,5},
            new int[]{3,6,21,6,0,6,-1,6},
            new int[]{3,6,22,10,0,6,-1,7},
            new int[]{3,6,11,35,0,6,-1,8},
            new int[]{3,6,23,37,0,6,-1,9},
            new int[]{3,6,26,18,0,4,-1,10},
            new int[]{3,6,22,24,0,6,-1,11},
            new int[]{3,6,26,22,0,5,-1,12},
            new int[]{4,-1,23,3,1,0,-1,13}
         },
         new int[][]{
            new int[]{0,0,11,10,1,0,-1,0},
            new int[]{1,1,10,31,1,0,-1,1},
            new int[]{2,1,12,31,1,0,-1,2},
            new int[]{3,5,11,33,1,1,-1,3}, // statue: phase 3 faceTile(11,33); battle -> flags[3] re-entry
            new int[]{3,5,11,20,0,1,-1,4}, // statue: phase 10/12 faceTile(11,20); battle -> flags[4] re-entry
            new int[]{4,1,11,10,1,1,-1,5} // angel, drawn once showMarked
         }
      },
      new int[][][]{
         new int[][]{
            new int[]{0,0,26,10,1,1,-1,0},
            new int[]{1,1,25,9,1,1,-1,1},
            new int[]{2,1,27,9,1,1,-1,2},
            new int[]{3,6,20,18,1,6,-1,3},
            new int[]{3,6,12,22,0,4,-1,4},
            new int[]{3,6,8,14,0,6,-1,5},
            new int[]{3,6,15,7,0,4,-1,6},
            new int[]{4,7,33,17,1,1,3,7}, // guide, talk 3
            new int[]{5,-1,1,25,1,0,-1,8}
         },
         new int[][]{
            new int[]{0,0,13,12,1,2,-1,0},
            new int[]{1,1,42,36,1,2,-1,1},
            new int[]{2,1,42,38,1,2,-1,2},
            new int[]{3,1,22,9,1,0,-1,3},
            new int[]{3,1,22,13,0,0,-1,4},
            new int[]{3,1,19,9,0,0,-1,5},
            new int[]{3,5,21,11,0,0,-1,6}, // villager group 3,4,6: battle -> talk 2
            new int[]{3,5,20,11,0,0,-1,7}, // villager group 5,7,8: battle -> talk 3
            new int[]{3,1,19,14,0,0,-1,8},
            new int[]{4,5,20,12,1,2,-1,9}, // chief: battle -> talk 4, quest stage 3
            new int[]{5,6,10,30,1,4,-1,10},
            new int[]{5,6,6,24,0,6,-1,11},
            new int[]{5,6,28,33,0,4,-1,12},
            new int[]{5,6,15,40,0,6,-1,13},
            new int[]{6,-1,1,36,1,0,-1,14}
         }
      },
      new int[][][]{
         new int[][]{
            new int[]{0,0,8,16,1,0,-1,0},
            new int[]{1,6,5,25,1,4,-1,1},
            new int[]{1,6,18,22,0,6,-1,2},
            new int[]{1,6,10,12,0,4,-1,3},
            new int[]{1,6,20,8,0,6,-1,4},
            new int[]{1,6,6,5,0,6,-1,5},
            new int[]{1,6,14,17,0,4,-1,6},
            new int[]{2,-1,13,2,1,0,-1,7}
         },
         new int[][]{
            new int[]{0,0,4,3,1,1,-1,0},
            new int[]{1,6,5,24,1,4,-1,1},
            new int[]{1,6,8,16,0,4,-1,2},
            new int[]{1,6,4,27,0,6,-1,3},
            new int[]{1,6,11,27,0,7,-1,4},
            new int[]{1,6,23,7,0,5,-1,5},
            new int[]{1,6,20,6,0,4,-1,6},
            new int[]{1,6,16,27,0,7,-1,7},
            new int[]{1,6,21,23,0,6,-1,8},
            new int[]{1,6,21,12,0,7,-1,9},
            new int[]{1,6,19,17,0,5,-1,10},
            new int[]{1,6,6,7,0,6,-1,11},
            new int[]{2,-1,23,27,1,0,-1,12}
         },
         new int[][]{
            new int[]{0,0,2,3,1,3,-1,0},
            new int[]{1,6,4,13,1,7,-1,1},
            new int[]{1,6,3,20,0,4,-1,2},
            new int[]{1,6,4,9,0,6,-1,3},
            new int[]{1,6,13,18,0,7,-1,4},
            new int[]{1,6,8,20,0,6,-1,5},
            new int[]{1,6,19,20,0,6,-1,6},
            new int[]{1,6,29,12,0,7,-1,7},
            new int[]{1,6,28,17,0,7,-1,8},
            new int[]{2,7,25,8,1,0,0,9} // sage, talk 0 -> state 16
         },
         new int[][]{
            new int[]{0,0,6,12,1,0,-1,0},
            new int[]{1,1,5,12,1,0,-1,1},
            new int[]{2,1,9,12,1,0,-1,2},
            new int[]{3,5,7,8,1,1,-1,3} // demon king: phase 1 faceTile(7,8); battle -> flags[3] -> talk 2
         }
      }
   };
   /**
    * Battle rows, [level][stage][bossIndex - 1][enemy][column], 21 ints: 0 sprite slot (+3), 1 kind
    * (3-6; loadScene picks the fight sprite by kind, level and stage), 2-3 battle tile position,
    * 6 HP, 7 MP, 8 exp, 9-11 stat factors (x30, x4, x40), 13-19 item drops, 20 gold.
    * Each stage has a row for every variant its nodes can fight with.
    */
   static final int[][][][][] battleRows = {
      new int[][][][]{
         new int[0][][],
         new int[][][]{
            new int[][]{
               new int[]{0,4,8,8,1,0,100,100,12,1,1,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,100,100,12,1,1,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,10,1,1,1,0,0,0,2,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,11,1,1,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,11,1,1,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,10,1,1,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,13,1,1,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,100,100,10,1,1,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,100,100,12,1,1,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,11,1,1,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,15,1,1,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,100,100,13,1,1,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,150,100,15,1,1,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,14,1,1,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,12,1,1,1,0,0,0,2,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,15,1,1,1,0,0,0,1,0,0,2,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,250,100,11,1,1,1,0,0,0,0,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,3,9,9,1,0,600,100,50,2,1,1,0,0,0,2,0,0,2,1,100}
            }
         }
      },
      new int[][][][]{
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,300,100,36,2,1,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,310,100,31,2,1,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,330,100,32,1,2,1,0,0,0,2,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,330,100,34,1,2,1,0,0,0,1,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,350,100,38,2,1,1,0,0,0,2,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,350,100,35,2,1,2,0,0,0,1,0,0,2,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,500,100,55,2,2,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,550,100,56,2,3,3,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,570,100,58,1,2,3,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,590,100,55,2,1,1,0,0,0,1,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,530,100,50,2,3,3,0,0,0,0,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,580,100,56,3,4,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,600,100,55,2,3,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,620,100,54,2,1,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,550,100,53,2,2,1,0,0,0,1,0,0,2,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,570,100,50,1,2,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,590,100,52,2,3,1,0,0,0,3,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,580,100,51,3,2,1,0,0,0,0,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,600,100,56,2,3,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,3,9,9,1,0,2000,100,55,4,4,4,0,0,1,3,0,0,3,1,30}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,600,100,56,2,3,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,3,9,9,1,0,2000,100,55,4,4,4,0,0,1,3,0,0,3,1,30}
            }
         }
      },
      new int[][][][]{
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,650,100,75,3,2,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,650,100,78,2,3,1,0,0,0,2,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,620,100,79,3,3,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,640,100,70,2,1,1,0,0,0,2,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,650,100,78,2,1,1,0,0,0,0,0,0,2,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,630,100,76,3,2,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,640,100,75,3,3,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,620,100,75,3,2,1,0,0,0,2,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,650,100,73,4,4,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,670,100,78,5,4,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,680,100,79,5,3,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,650,100,75,2,5,1,0,0,0,0,0,0,0,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,90,3,1,1,0,0,0,3,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,820,100,95,3,4,1,0,0,0,0,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,830,100,98,5,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,99,5,6,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,880,100,100,6,5,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,880,100,85,4,8,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,890,100,92,4,7,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,95,5,6,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,88,5,5,1,0,0,0,2,0,0,2,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,820,100,85,2,7,1,0,0,0,2,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,810,100,95,7,1,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,85,5,1,1,0,0,0,3,0,0,0,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,6,9,9,1,0,2500,100,90,5,5,4,0,0,1,3,0,0,3,1,50}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,2500,100,90,5,5,4,0,0,1,3,0,0,3,1,50}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,2500,100,90,5,5,4,0,0,1,3,0,0,3,1,50}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,2500,100,90,5,5,4,0,0,1,3,0,0,3,1,50}
            }
         }
      },
      new int[][][][]{
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,90,3,1,1,0,0,0,3,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,820,100,95,3,4,1,0,0,0,0,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,830,100,98,5,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,99,5,6,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,880,100,100,6,5,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,880,100,85,4,8,1,0,0,0,1,0,0,1,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,90,3,1,1,0,0,0,3,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,820,100,95,3,4,1,0,0,0,0,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,830,100,98,5,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,99,5,6,1,0,0,0,0,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,880,100,100,6,5,1,0,0,0,0,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,5,9,7,1,0,880,100,85,4,8,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,5,9,7,1,0,890,100,92,4,7,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,850,100,95,5,6,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,3000,100,110,6,5,4,0,0,1,3,0,0,3,1,60}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,820,100,85,2,7,1,0,0,0,2,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,810,100,95,7,1,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,85,5,1,1,0,0,0,3,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,800,100,90,3,1,1,0,0,0,3,0,0,1,0,14}
            }
         }
      },
      new int[][][][]{
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,110,7,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,910,100,120,8,5,1,0,0,0,3,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,115,9,2,1,0,0,0,4,0,0,3,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,960,100,130,8,5,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,910,100,135,7,6,1,0,0,0,2,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,115,5,4,1,0,0,0,0,0,0,2,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,110,7,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,910,100,120,8,5,1,0,0,0,3,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,115,9,2,1,0,0,0,4,0,0,3,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,960,100,130,8,5,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,910,100,135,7,6,1,0,0,0,2,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,115,5,4,1,0,0,0,0,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,980,100,125,6,5,1,0,0,0,0,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,900,100,100,7,8,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,950,100,110,9,5,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,970,100,130,5,3,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,990,100,130,7,4,1,0,0,0,0,0,0,0,0,14}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,4,9,7,1,0,990,100,210,10,2,1,0,0,0,0,0,0,2,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,980,100,220,12,3,1,0,0,0,1,0,0,2,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1000,100,210,9,7,1,0,0,0,1,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1500,100,250,8,10,1,0,0,0,1,0,0,0,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1100,100,260,12,15,1,0,0,0,2,0,0,0,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1300,100,270,15,9,1,0,0,0,1,0,0,1,0,11}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1200,100,290,8,10,1,0,0,0,1,0,0,1,0,14}
            },
            new int[][]{
               new int[]{0,4,9,7,1,0,1100,100,260,12,11,1,0,0,0,1,0,0,0,0,11}
            }
         },
         new int[][][]{
            new int[][]{
               new int[]{0,6,9,9,1,0,7000,100,500,20,22,1,0,0,0,0,5,0,5,2,500}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,7000,100,500,20,22,1,0,0,0,0,5,0,5,2,500}
            },
            new int[][]{
               new int[]{0,6,9,9,1,0,7000,100,500,20,22,1,0,0,0,0,5,0,5,2,500}
            }
         }
      }
   };
}
