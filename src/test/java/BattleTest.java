/*
 * Drives battles on the village map through the shared Game harness. Each test forces a battle by
 * setting the canvas fields a monster contact would, skips the loading screen by jumping
 * loadingProgress to 236, then presses keys and edits actors or fields to steer the outcome.
 * Results are read from screen states, reflected canvas fields and the party stats card, with
 * waitFor polling the running game thread between steps. The tests treat the three party members
 * as actors 0-2 and the enemy as actor 3.
 */
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class BattleTest {
    @Before
    public void start() {
        // Reuses a still-running MIDlet, so canvas state can carry over from an earlier test; each
        // helper sets the fields it depends on.
        Game.start();
    }

    /** On the village map, sets what a monster contact (or the end of NPC 1's talk) sets. */
    private static void battle(int boss, boolean tutorial) {
        // bossIndex picks the foe and battlePending makes the game start loading scene 4 by
        // itself.
        Game.load(0, 1, 5);
        Game.canvas.bossIndex = boss;
        Game.set("battleTutorial", tutorial);
        Game.canvas.battlePending = true;
        // The loader must have begun (progress at least 8) before progress is forced to 236, which
        // finishes it at once.
        Game.waitFor("battle loading", () -> Game.state() == 2 && (Integer) Game.get("loadingProgress") >= 8);
        assertEquals(4, Game.canvas.nextScene);
        Game.set("loadingProgress", 236);
        Game.waitFor("battle", () -> Game.state() == 4);
        assertEquals(5, Game.canvas.nextState);
        // drawMode 0 is the mode in which key 56 cycles the formation, as the tests below rely on.
        assertEquals(0, (int) Game.get("drawMode"));
    }

    private static Actor actor(int i) {
        // elementAt returns Object, hence the cast.
        return (Actor) Game.canvas.actors.elementAt(i);
    }

    private static int num(String field) {
        // Both unboxing helpers throw a ClassCastException if the field has another type.
        return (Integer) Game.get(field);
    }

    private static boolean is(String field) {
        return (Boolean) Game.get(field);
    }

    private static void skipLoading(int scene) {
        Game.waitFor("loading started", () -> num("loadingProgress") >= 8);
        Game.set("loadingProgress", 236);
        Game.waitFor("scene " + scene, () -> Game.state() == scene);
    }

    /** Confirms the current command for the 3 members; the rounds then start. */
    private static void commandAll() {
        // Each 53 confirms one member and moves choosingMember through 0, 1, 2; afterwards
        // drawMode -1 means the rounds are running.
        for (int i = 0; i < 3; i++) {
            assertEquals(i, num("choosingMember"));
            Game.press(53);
        }
        assertEquals(-1, num("drawMode"));
    }

    @Test
    public void battleWon() {
        battle(5, false);
        // Column 20 of this row is the gold and column 8 the experience the win must add.
        int[] enemy = LevelConfigTable.battleRows[0][1][4][0];
        int[][] card = Game.get("partyStats");
        int gold = card[1][31], exp = card[0][2], lvl = card[0][3];
        int power = actor(0).attack;
        // Two presses of 56 take the formation from 0 to 2; 53 applies it, and the first member's
        // attack grows by half with integer division: 41 becomes 41 + 20 = 61.
        Game.press(56);
        Game.press(56);
        assertEquals(2, num("formation"));
        Game.press(53);
        assertEquals(1, num("drawMode"));
        assertEquals(power + power / 2, actor(0).attack);
        // An enemy at 1 hp lets the first round end the fight.
        actor(3).hp = 1;
        assertEquals(0, num("cursor"));
        commandAll();
        assertTrue(is("countdownActive") || is("victory"));
        Game.waitFor("victory", () -> is("victory"));
        assertFalse(is("dead"));
        Game.waitFor("back to the map", () -> Game.state() == 2);
        card = Game.get("partyStats");
        assertEquals(gold + enemy[20], card[1][31]);
        // A level-up changes card[0][2] beyond the plain sum, so a higher level also passes.
        assertTrue(card[0][2] == exp + enemy[8] || card[0][3] > lvl);
        assertEquals(5, Game.canvas.nextScene);
        skipLoading(5);
    }

    @Test
    public void battleLost() {
        battle(5, false);
        // After 53 and 52 the cursor is on command 4, which all three members then confirm.
        Game.press(53);
        Game.press(52);
        assertEquals(4, num("cursor"));
        // An enemy that cannot fall, against members at 1 hp, makes the round end in defeat.
        actor(3).hp = 1000000;
        actor(3).attack = 10000;
        for (int i = 0; i < 3; i++) {
            actor(i).hp = 1;
        }
        commandAll();
        Game.waitFor("defeat", () -> is("dead"));
        assertFalse(is("victory"));
        Game.waitFor("loading", () -> Game.state() == 2);
        assertEquals(1, Game.canvas.nextScene);
        skipLoading(1);
        // Defeat goes back to scene 1 and the first stats row is reset to startingStats[0].
        assertArrayEquals(LevelConfigTable.startingStats[0], ((int[][]) Game.get("partyStats"))[0]);
    }

    @Test
    public void tutorialBattle() {
        battle(1, true);
        // The tutorial flag sets phase 12, whose talk script drives the lesson.
        assertEquals(12, Game.canvas.phase);
        Game.press(56);
        assertEquals(0, num("formation"));
        Game.waitFor("talk box", () -> is("dialogBoxOpen"));
        int lines = Constants.talkScripts[0][1][12].length - 1;
        for (int i = 1; i <= lines; i++) {
            Game.press(53);
            assertEquals(i, num("dialogIndex"));
            if (i == 12) {
                assertEquals(1, num("drawMode"));
            } else if (i == 16) {
                assertEquals(1, num("cursor"));
            }
        }
        Game.waitFor("talk end", () -> !is("battleTutorial"));
        assertEquals(0, num("drawMode"));
        assertEquals(0, num("cursor"));
        Game.press(56);
        assertEquals(1, num("formation"));
        Game.press(53);
        assertEquals(1, num("drawMode"));
    }

    @Test
    public void escapeFailsOnlyAgainstBosses() {
        // Boss index 1 must keep the party in battle; index 5 must let it escape.
        for (int boss : new int[] {1, 5}) {
            battle(boss, false);
            // Every roll is 0: escape passes its 5% roll, enemy hits are dodged.
            Game.set("random", new Random() {
                @Override
                public int nextInt() {
                    return 0;
                }
            });
            // 53 and two presses of 52 leave the cursor on command 3, which all members confirm.
            Game.press(53);
            Game.press(52);
            Game.press(52);
            assertEquals(3, num("cursor"));
            commandAll();
            if (boss == 1) {
                Game.waitFor("a whole round", () -> num("roundCount") >= 1);
                assertEquals(4, Game.state());
            } else {
                Game.waitFor("escaped", () -> Game.state() == 2);
                assertEquals(5, Game.canvas.nextScene);
                skipLoading(5);
            }
        }
    }
}
