/*
 * Plays stages through keys on the running game and checks the stage objects, scenes and RMS
 * records after each job. The helpers read the stage and its monster manager anew on every call,
 * so a value read after a stage change comes from the current stage. Combat helpers use
 * setPosition to stand a monster beside the hero before each FIRE, so hits do not depend on where
 * it walks. Tests that cross stages lower the static MonsterManager.killCount to 1, so that a
 * single kill clears the stage.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The jobs inside a stage: dialog, play, clear, death, pause, the in-game menu, save and continue. */
public class StageJobsTest extends GameTest {

    Object stage() {
        return g.stage();
    }

    /**
     * The stage keeps its monster manager in a field named monster.
     */
    Object monsters() {
        return g.get(stage(), "monster");
    }

    Object monster(int i) {
        return ((Object[]) g.get(monsters(), "monsters"))[i];
    }

    /**
     * The position comes from the stage's getters, not from hero fields.
     */
    int playerX() {
        return (Integer) g.call(stage(), "getPlayerX");
    }

    int playerY() {
        return (Integer) g.call(stage(), "getPlayerY");
    }

    /** Turns the hero left and stands monster i just in front of him. */
    Object faceMonster(int i) {
        // LEFT turns the hero to face left. The monster is then put 20 pixels to his left and 5
        // up, the spot every strike in these tests aims at.
        g.press(LEFT);
        Object m = monster(i);
        g.call(monsters(), "setPosition", m, playerX() - 20, playerY() - 5);
        return m;
    }

    /** Strikes until monster m falls; its life is set low so one blow is enough. */
    void kill(Object m) {
        // With hp 1, any blow kills. Before every swing the monster is put back in front of the
        // hero, and each swing waits 6 frames. State 7 is the fallen state, as RulesTest's monster
        // test also shows.
        g.set(m, "hp", 1);
        g.until("monster down", () -> {
            if (g.intOf(m, "state") == 7) {
                return true;
            }
            g.call(monsters(), "setPosition", m, playerX() - 20, playerY() - 5);
            g.press(FIRE);
            g.waitFrames(6);
            return false;
        });
    }

    int stageKey() {
        return g.intOf(stage(), "mapKey");
    }

    int menuState() {
        // The tests observe 10 for the open menu, 12 for help, 13 for speed, 16 for the quit
        // prompt and 17 for the screen opened from row 5.
        return g.intOf(stage(), "menuHandler.state");
    }

    /** Opens the in-game menu and confirms row, counted down from the first. */
    void menuRow(int row) {
        // The left soft key is sent only when the menu is closed.
        if (!g.get(stage(), "menuOpen").equals(true)) {
            g.press(SOFT_LEFT);
            assertEquals(true, g.get(stage(), "menuOpen"));
        }
        // Moves with DOWN only, relying on the cursor wrapping to reach rows above it.
        while (g.intOf(stage(), "menuHandler.menuIndex") != row) {
            g.press(DOWN);
        }
        g.press(FIRE);
    }

    /** Saves from the in-game menu, then leaves for the main menu through its last row. */
    void saveAndQuit() {
        // Row 1 saves and sets the message. Row 4 opens the quit prompt (state 16), which the left
        // soft key confirms. The 8 frames let the main menu accept keys again.
        menuRow(1);
        assertEquals("\u5df2\u4fdd\u5b58", g.stat("DrawUtil", "message"));
        menuRow(4);
        assertEquals(16, menuState());
        g.press(SOFT_LEFT);
        untilMainMenu();
        g.waitFrames(8);
    }

    void untilMainMenu() {
        g.until("main menu", () -> g.scene("MainMenu") && g.intOf(g.gameScene(), "state") == 1);
    }

    int intRecord(String store) throws Exception {
        // Reads the first int of record 1. A missing store gives null here, and
        // ByteArrayInputStream then throws NullPointerException.
        return new DataInputStream(new ByteArrayInputStream(g.record(store))).readInt();
    }

    @Test
    public void newGameRunsIntroThenStageOneScript() throws Exception {
        g = GameHarness.stageOne();
        // Stage 1 is index 0, with map key 10, script 0 and ten monsters. The clear tests below
        // expect these to change.
        assertEquals(0, g.stat("ScriptRunner", "stageIndex"));
        assertEquals(10, stageKey());
        assertEquals(0, g.intOf(stage(), "controller.scriptId"));
        assertEquals(10, g.intOf(monsters(), "monsterCount"));
        // dialogName is a char array, compared as a String with the expected speaker name.
        assertEquals("\u5173\u7fbd", new String((char[]) g.get(stage(), "dialogName")));
    }

    @Test
    public void fireTurnsDialogPagesThenClosesIt() throws Exception {
        g = GameHarness.stageOne();
        // The script waits on its first dialog at lineIndex 6. Each FIRE either moves pageStart to
        // the nextPageStart read before the press, or closes the dialog.
        assertEquals(6, g.intOf(stage(), "controller.lineIndex"));
        while (g.get(stage(), "dialogOpen").equals(true)) {
            int next = g.intOf(stage(), "nextPageStart");
            g.press(FIRE);
            if (g.get(stage(), "dialogOpen").equals(true)) {
                assertEquals(next, g.intOf(stage(), "pageStart"));
            }
        }
        assertTrue(g.intOf(stage(), "controller.lineIndex") >= 7);
        g.until("script end", () -> g.get(stage(), "controller.running").equals(false));
        // Once the script ends, DrawUtil.message holds the text it left.
        assertEquals("\u76ee\u6807:\u8083\u6e05\uff01", g.stat("DrawUtil", "message"));
    }

    @Test
    public void arrowsMoveTheHeroAndWallsStopHim() throws Exception {
        g = GameHarness.playing();
        // Three frames of RIGHT move both the hero and the view. Eighty frames of LEFT reach the
        // wall, which stops him between x 16 and 48, and five more frames leave x unchanged.
        int x = playerX(), viewX = g.intOf(stage(), "map.viewX");
        g.hold(RIGHT, 3);
        assertTrue(playerX() > x);
        assertTrue(g.intOf(stage(), "map.viewX") > viewX);
        g.hold(LEFT, 80);
        int atWall = playerX();
        assertTrue(atWall > 16 && atWall < 48);
        g.hold(LEFT, 5);
        assertEquals(atWall, playerX());
    }

    @Test
    public void fireHitsAndAKillCountsDownAndGivesExp() throws Exception {
        g = GameHarness.playing();
        // The test first strikes until hp drops at all, then kill finishes the monster. Starting
        // from 10, one kill leaves killCount at 9.
        Object m = faceMonster(0);
        int life = g.intOf(m, "hp");
        g.until("hit", () -> {
            g.call(monsters(), "setPosition", m, playerX() - 20, playerY() - 5);
            g.press(FIRE);
            g.waitFrames(6);
            return g.intOf(m, "hp") < life;
        });
        kill(m);
        assertEquals(9, g.stat("MonsterManager", "killCount"));
        // Exp is checked only after active turns false, once the fallen monster has been removed.
        g.until("monster removed", () -> g.get(m, "active").equals(false));
        assertEquals(14, g.intOf(stage(), "hero.currentExp"));
    }

    @Test
    public void lastKillClearsTheStageAndStartsTheNext() throws Exception {
        g = GameHarness.playing();
        // With killCount at 1, this kill is the last. Stage index 1 then loads with map key 16,
        // script 1, ten monsters and killCount back at 10.
        g.setStat("MonsterManager", "killCount", 1);
        kill(faceMonster(0));
        g.until("stage 2", () -> g.stat("ScriptRunner", "stageIndex").equals(1));
        assertEquals(16, stageKey());
        assertEquals(1, g.intOf(stage(), "controller.scriptId"));
        assertEquals(10, g.intOf(monsters(), "monsterCount"));
        assertEquals(10, g.stat("MonsterManager", "killCount"));
    }

    @Test
    public void clearingTheSixthStageShowsTheEnding() throws Exception {
        g = GameHarness.playing();
        // At stageIndex 5, a last kill opens StoryScreen with its stage field at 2, and the right
        // soft key leads to the main menu.
        g.setStat("ScriptRunner", "stageIndex", 5);
        g.setStat("MonsterManager", "killCount", 1);
        kill(faceMonster(0));
        g.until("ending", () -> g.scene("StoryScreen"));
        assertEquals(2, g.intOf(g.get(g.canvas, "currentScene"), "stage"));
        g.press(SOFT_RIGHT);
        untilMainMenu();
    }

    @Test
    public void heroDeathRunsGameOverThenMainMenu() throws Exception {
        g = GameHarness.playing();
        // The hero has 1 hp, and the monster is kept 5 pixels left and 10 up of him until
        // hero.state reaches 13. Polling ends once the current scene is no longer ScreenManager.
        g.set(g.get(stage(), "hero"), "hp", 1);
        Object m = monster(0);
        // its spawn point moves to the hero too, as a monster walks only within its range of it
        g.set(m, "homeX", playerX());
        g.set(m, "homeY", playerY());
        g.until("game over", () -> {
            if (!g.scene("ScreenManager")) {
                return true;
            }
            if (g.intOf(stage(), "hero.state") != 13) {
                g.call(monsters(), "setPosition", m, playerX() - 5, playerY() - 10);
            }
            g.waitFrames(2);
            return false;
        });
        // Death runs script 100, then StoryScreen opens with stage 1.
        assertEquals(100, g.intOf(stage(), "controller.scriptId"));
        assertTrue(g.scene("StoryScreen"));
        assertEquals(1, g.intOf(g.get(g.canvas, "currentScene"), "stage"));
        g.press(SOFT_RIGHT);
        untilMainMenu();
    }

    @Test
    public void rightSoftKeyPausesAndResumes() throws Exception {
        g = GameHarness.playing();
        // The right soft key sets the canvas's hidden flag. While it is set, ten frames of held
        // RIGHT move neither the hero nor monster 0.
        g.press(SOFT_RIGHT);
        assertEquals(true, g.get(g.canvas, "hidden"));
        int x = playerX(), mx = g.intOf(monster(0), "x"), my = g.intOf(monster(0), "y");
        g.hold(RIGHT, 10);
        assertEquals(x, playerX());
        assertEquals(mx, g.intOf(monster(0), "x"));
        assertEquals(my, g.intOf(monster(0), "y"));
        g.press(SOFT_RIGHT);
        assertEquals(false, g.get(g.canvas, "hidden"));
        g.hold(RIGHT, 3);
        assertTrue(playerX() > x);
    }

    @Test
    public void inGameMenuSavesSetsSpeedShowsHelpAndReturnsToMainMenu() throws Exception {
        g = GameHarness.playing();
        g.press(SOFT_LEFT);
        // The menu opens in state 10 on row 0. UP wraps to row 5, which opens state 17 until the
        // right soft key goes back.
        assertEquals(10, menuState());
        assertEquals(0, g.intOf(stage(), "menuHandler.menuIndex"));
        g.press(UP);
        assertEquals(5, g.intOf(stage(), "menuHandler.menuIndex"));
        g.press(FIRE);
        assertEquals(17, menuState());
        g.press(SOFT_RIGHT);
        assertEquals(10, menuState());
        menuRow(1);
        // Saving writes DataMode 1, SPD2 0, a 92-byte HeroInfoData record (23 four-byte values)
        // and a MapInfoData record.
        assertEquals(1, intRecord("DataMode"));
        assertEquals(0, intRecord("SPD2"));
        assertEquals(23 * 4, g.record("HeroInfoData").length);
        assertNotNull(g.record("MapInfoData"));
        menuRow(2);
        assertEquals(13, menuState());
        // One DOWN in the speed screen writes 80 to SoundMode, the same first step as the
        // main-menu settings test.
        g.press(DOWN);
        assertEquals(80, intRecord("SoundMode"));
        g.press(SOFT_RIGHT);
        menuRow(3);
        assertEquals(12, menuState());
        g.press(RIGHT);
        assertEquals(1, g.intOf(stage(), "menuHandler.helpPage"));
        g.press(SOFT_RIGHT);
        // Row 0 only closes the menu.
        menuRow(0);
        assertEquals(false, g.get(stage(), "menuOpen"));
        menuRow(4);
        g.press(SOFT_LEFT);
        untilMainMenu();
        // Back at the main menu, the cursor rests on row 1, the continue row that MenuJobsTest
        // opens with open(1).
        assertEquals(1, g.intOf(g.gameScene(), "menuIndex"));
    }

    @Test
    public void continueBringsBackSavedStageHeroAndMap() throws Exception {
        g = GameHarness.playing();
        // Killing monster 0 gives 14 exp, and a forced last kill of monster 1 moves on to stage 2.
        // After saving and quitting, stageIndex is reset to 0, so continue must restore index 1,
        // key 16, exp 14 and script 1.
        kill(faceMonster(0));
        g.until("exp", () -> g.intOf(stage(), "hero.currentExp") == 14);
        g.setStat("MonsterManager", "killCount", 1);
        kill(faceMonster(1));
        g.until("stage 2", () -> g.stat("ScriptRunner", "stageIndex").equals(1));
        g.finishScript();
        saveAndQuit();
        g.setStat("ScriptRunner", "stageIndex", 0);
        assertEquals(1, g.intOf(g.gameScene(), "menuIndex"));
        g.press(FIRE);
        g.until("stage", () -> g.scene("ScreenManager") && g.get(stage(), "controller.running").equals(true));
        assertEquals(1, g.stat("ScriptRunner", "stageIndex"));
        assertEquals(16, stageKey());
        assertEquals(14, g.intOf(stage(), "hero.currentExp"));
        assertEquals(1, g.intOf(stage(), "controller.scriptId"));
    }

    /** From the main menu after a save: new game, confirmed in its dialog, deletes the save. */
    void newGameOverTheSave() {
        // UP moves from continue to row 0, new game. With a save present, it opens a confirm
        // dialog (state 2) on index 1, and UP then FIRE confirms.
        g.press(UP);
        g.press(FIRE);
        assertEquals(2, g.intOf(g.gameScene(), "state"));
        assertEquals(1, g.intOf(g.gameScene(), "dialogIndex"));
        g.press(UP);
        g.press(FIRE);
        g.until("intro", () -> g.scene("StoryScreen"));
        assertEquals(0, g.intOf(g.canvas, "saveFlag"));
        // Each save store is gone, but OverNoteInfoData stays.
        for (String store : new String[] { "DataMode", "HeroInfoData", "MapInfoData", "SPD2" }) {
            assertNull(store, g.record(store));
        }
        assertNotNull(g.record("OverNoteInfoData"));
    }

    @Test
    public void newGameOverASaveAsksThenDeletesTheRecords() throws Exception {
        g = GameHarness.playing();
        saveAndQuit();
        newGameOverTheSave();
        // once more: the first reset took SoundMode too, and no store missing keeps the others
        g.press(SOFT_RIGHT);
        g.until("stage 1", () -> g.scene("ScreenManager") && g.get(stage(), "dialogOpen").equals(true));
        g.finishScript();
        saveAndQuit();
        newGameOverTheSave();
    }
}
