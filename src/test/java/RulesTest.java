/*
 * Checks game rules by calling methods and setting fields on the live objects through GameHarness
 * reflection, not through keys. The @Before method boots into stage 1 with its opening script over
 * and keeps that stage. It then sets the canvas's paused flag and waits two frames so the loop has
 * taken it in. The map and monster tests build their own StageMap or MonsterManager with
 * newInstance, which leaves the stage's own untouched. The save test works on the live hero and
 * canvas.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game's own objects while its frame loop is
 * held on the pause screen, so that only the test moves them.
 */
public class RulesTest extends GameTest {
    /**
     * Captured once in play(). The save test reads g.stage() again after loadMapInfo instead of
     * relying on this.
     */
    Object stage;

    @Before
    public void play() throws Exception {
        g = GameHarness.playing();
        stage = g.stage();
        g.set(g.canvas, "paused", true);
        g.waitFrames(2);
    }

    Object runner() {
        return g.get(stage, "controller");
    }

    /** Runs one script line through ScriptRunner.runCurrentCommand. */
    void run(String line) {
        // A one-line array with lineIndex 0 makes runCurrentCommand execute exactly this line.
        // running is set so the test can read back whether the command ended the script.
        g.set(runner(), "scriptLines", new String[] { line });
        g.set(runner(), "lineIndex", 0);
        g.set(runner(), "running", true);
        g.call(runner(), "runCurrentCommand");
    }

    @Test
    public void scriptCommandsMatchBySuffixAndUnknownsEndTheScript() {
        // setViewXY sets the map view to 40, 56 and advances lineIndex from 0 to 1.
        run("setViewXY 40 56");
        assertEquals(40, g.intOf(stage, "map.viewX"));
        assertEquals(56, g.intOf(stage, "map.viewY"));
        assertEquals(1, g.intOf(runner(), "lineIndex"));

        // The test name treats xDYString as a suffix match. It sets DrawUtil.message to "done" but
        // leaves lineIndex at 0, so this command does not advance the script itself.
        run("xDYString done");
        assertEquals("done", g.stat("DrawUtil", "message"));
        assertEquals(0, g.intOf(runner(), "lineIndex"));

        // PlaySound also leaves lineIndex at 0 and keeps the runner running. An unknown name stops
        // it.
        run("PlaySound 1");
        assertEquals(0, g.intOf(runner(), "lineIndex"));
        assertEquals(true, g.get(runner(), "running"));

        run("NoSuchCommand");
        assertEquals(false, g.get(runner(), "running"));

        // getScript(11) returns null yet still records 11 as scriptId. getScript(99) gives a
        // seven-line script.
        assertNull(g.call(runner(), "getScript", 11));
        assertEquals(11, g.intOf(runner(), "scriptId"));
        assertEquals(7, ((String[]) g.call(runner(), "getScript", 99)).length);
    }

    @Test
    public void stageMapsLoadAndOnlyWallsBlock() throws Exception {
        // Loading stage 99 leaves tileData null. Stage 20 gives a map 640 pixels wide.
        Object map = g.cls("StageMap").newInstance();
        g.call(map, "loadStage", 99);
        assertNull(g.get(map, "tileData"));
        g.call(map, "loadStage", 20);
        assertEquals(640, g.intOf(map, "mapPixelWidth"));
        // On layer 3, reads off either edge (x -1, x 640) return 1, while x 40 inside returns 0.
        assertEquals(1, g.call(map, "getTile", 3, -1, 40));
        assertEquals(1, g.call(map, "getTile", 3, 640, 40));
        assertEquals(0, g.call(map, "getTile", 3, 40, 40));
        // x 8 near the left edge is not walkable, but 40, 40 is.
        assertEquals(false, g.call(map, "isWalkable", 8, 40));
        assertEquals(true, g.call(map, "isWalkable", 40, 40));
        int[][] collision = ((int[][][]) g.get(map, "tileData"))[3];
        // The asserts that follow show that cell [2][2] covers point 40, 40 and cell [2][3] covers
        // 56, 40. Value 3 there blocks and value 2 does not.
        collision[2][2] = 3;
        collision[2][3] = 2;
        assertEquals(false, g.call(map, "isWalkable", 40, 40));
        assertEquals(true, g.call(map, "isWalkable", 56, 40));
    }

    @Test
    public void monsterBlowsDamageCountDeathsAndTestPositions() throws Exception {
        Object mm = g.cls("MonsterManager").newInstance();
        g.call(mm, "spawnMonster", 0, 1, 300, 300, 2);
        g.call(mm, "spawnMonster", 0, 1, 330, 300, 2);
        Object[] ms = (Object[]) g.get(mm, "monsters");
        Object m = ms[0];
        // For a monster at 300, 300, hasMonsterAt covers x 300 to 309 and y 300 to 304, so x 310
        // and y 305 fall just outside.
        assertEquals(true, g.call(mm, "hasMonsterAt", 309, 304));
        assertEquals(false, g.call(mm, "hasMonsterAt", 310, 300));
        assertEquals(false, g.call(mm, "hasMonsterAt", 300, 305));
        // The second monster stands at x 330, so moving the first to x 325 overlaps it, while x
        // 305 is free.
        assertEquals(true, g.call(mm, "isPositionFree", m, 305, 300));
        assertEquals(false, g.call(mm, "isPositionFree", m, 325, 300));

        // attack 95 at level 1, spread 0 or 1, less the monster's 56: 39 or 40, doubled on a crit
        g.call(mm, "setState", m, 6);
        g.call(mm, "updateMonster", m);
        int damage = g.intOf(m, "lastDamage");
        assertTrue(damage == 39 || damage == 40 || damage == 78 || damage == 80);
        // The monster starts with 1025 hp, so hp drops by exactly the blow. killCount is the
        // class's static counter, still 10 after a blow that does not kill.
        assertEquals(1025 - damage, g.intOf(m, "hp"));
        assertEquals(10, g.stat("MonsterManager", "killCount"));

        // a blow lands on entering state 6 from another state; at most 1 it becomes 5
        g.call(mm, "setState", m, 1);
        g.call(mm, "updateMonster", m);
        // With defense 500 and hp 4, the floored blow of 5 kills. killCount drops from 10 to 9 and
        // state becomes 7.
        g.set(m, "defense", 500);
        g.set(m, "hp", 4);
        g.call(mm, "setState", m, 6);
        g.call(mm, "updateMonster", m);
        assertEquals(5, g.intOf(m, "lastDamage"));
        assertEquals(9, g.stat("MonsterManager", "killCount"));
        assertEquals(7, g.intOf(m, "state"));
        // checkMonsterDead on the living second monster returns false and leaves the count at 9.
        assertEquals(false, g.call(mm, "checkMonsterDead", ms[1]));
        assertEquals(9, g.stat("MonsterManager", "killCount"));
    }

    @Test
    public void walkingOrRetreatingMonstersStopBeyondTheirRange() throws Exception {
        Object mm = g.cls("MonsterManager").newInstance();
        g.call(mm, "spawnMonster", 0, 1, 300, 300, 2);
        Object m = ((Object[]) g.get(mm, "monsters"))[0];
        // range 144 around the spawn point; walking (0) and retreating (2) both stop outside it
        int[][] modeXAndState = { { 0, 400, 1 }, { 0, 445, 0 }, { 2, 300 - 145, 0 } };
        // Rows are aiMode, x and expected state. Walking at 400 (100 from home) keeps state 1.
        // Walking at 445 (145 out) drops to 0. Retreating at 155 (145 out on the other side) also
        // drops to 0.
        for (int[] t : modeXAndState) {
            // Each row forces state 1, enteredState, aiMode, stateTimer and position, so no row
            // depends on the previous row's outcome.
            g.call(mm, "setState", m, 1);
            g.set(m, "enteredState", 1);
            g.set(m, "aiMode", t[0]);
            g.set(m, "stateTimer", 100);
            g.call(mm, "setPosition", m, t[1], 300);
            g.call(mm, "updateMonster", m);
            assertEquals(t[2], g.intOf(m, "state"));
        }
    }

    @Test
    public void randomBelowStaysUnderItsBoundAtTheTopDraw() {
        Object random = g.stat("Util", "random");
        // nextInt() is overridden to return -1, the int with all bits set. The original generator
        // is put back in finally so the running game keeps a real one.
        g.setStat("Util", "random", new java.util.Random() {
            @Override
            public int nextInt() {
                return -1;
            }
        });
        try {
            assertTrue((Integer) g.call(g.cls("Util"), "randomBelow", 10) < 10);
        } finally {
            g.setStat("Util", "random", random);
        }
    }

    @Test
    public void heroGainsOneLevelPerCallAndExpByLevelGap() {
        Object hero = g.get(stage, "hero");
        // After 50 and then 100 exp, the hero is at level 2 with 90 left over. The level-up sets
        // both maxHp and hp to 885 and raises the stage's showLevelUp flag.
        g.call(hero, "gainExp", 50);
        g.call(hero, "gainExp", 100);
        assertEquals(2, g.stat("HeroSprite", "currentLevel"));
        assertEquals(90, g.intOf(hero, "currentExp"));
        assertEquals(true, g.get(stage, "showLevelUp"));
        assertEquals(885, g.intOf(hero, "maxHp"));
        assertEquals(885, g.intOf(hero, "hp"));

        // Rows are target level and expected exp, with the hero at level 2. The same level gives
        // 14, level 9 gives 4 and level 30 gives 2, so exp falls as the gap grows.
        int[][] targetAndExp = { { 2, 14 }, { 9, 4 }, { 30, 2 } };
        for (int[] t : targetAndExp) {
            g.set(hero, "currentExp", 0);
            g.call(hero, "gainExpByLevel", t[0]);
            assertEquals(t[1], g.intOf(hero, "currentExp"));
        }
    }

    @Test
    public void savesReadBackAndDeleteAllRecordsKeepsOverNotes() {
        Object hero = g.get(stage, "hero");
        g.setStat("ScriptRunner", "stageIndex", 3);
        // saveStageIndex returns 1. loadStageIndex returns 1 when a save is found and 0 after
        // deleteAllRecords.
        assertEquals(1, g.call(g.canvas, "saveStageIndex"));
        g.set(hero, "gold", 1234);
        g.call(hero, "saveStats");
        g.call(g.canvas, "saveHeroInfo");
        g.call(g.canvas, "saveMapInfo");
        ((int[]) g.stat("ScriptRunner", "scriptVars"))[7] = 42;
        g.call(g.canvas, "saveOverNotes");

        // The live values are cleared first, so each load has to write the saved ones back.
        g.setStat("ScriptRunner", "stageIndex", 0);
        g.set(hero, "gold", 0);
        ((int[]) g.stat("ScriptRunner", "scriptVars"))[7] = 0;
        assertEquals(1, g.call(g.canvas, "loadStageIndex"));
        assertEquals(3, g.stat("ScriptRunner", "stageIndex"));
        g.call(g.canvas, "loadHeroInfo");
        assertEquals(1234, g.intOf(hero, "gold"));
        // Monsters are cleared before loadMapInfo. The stage is then reread through g.stage(), and
        // its mapKey comes back as 12.
        g.call(stage, "clearMonsters");
        g.call(g.canvas, "loadMapInfo");
        assertEquals(12, g.intOf(g.stage(), "mapKey"));
        g.call(g.canvas, "loadOverNotes");
        assertEquals(42, ((int[]) g.stat("ScriptRunner", "scriptVars"))[7]);

        // deleteAllRecords removes the stage index and HeroInfoData but keeps OverNoteInfoData.
        // After it, loadDataMode reads saveFlag as 0.
        g.call(g.canvas, "deleteAllRecords");
        assertEquals(0, g.call(g.canvas, "loadStageIndex"));
        g.call(g.canvas, "loadDataMode");
        assertEquals(0, g.intOf(g.canvas, "saveFlag"));
        assertNull(g.record("HeroInfoData"));
        assertNotNull(g.record("OverNoteInfoData"));
    }
}
