/*
 * Drives a newly booted phone through the screens before a stage and checks the main-menu scene's
 * state code after each key. Each test gets its phone from a GameHarness factory (boot, title or
 * mainMenu) and keeps it in g, so GameTest's @After stops it. Keys go through g.press, which waits
 * a frame after the release, so a value read right after a press already reflects it. The state
 * numbers and row indices asserted here are the codes the scene shows for each screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs before a stage: splash, title, main menu and its screens. */
public class MenuJobsTest extends GameTest {

    /**
     * Reads the scene afresh on every call, so until checks can poll it.
     */
    int state() {
        return g.intOf(g.gameScene(), "state");
    }

    int menuIndex() {
        return g.intOf(g.gameScene(), "menuIndex");
    }

    /** Moves the main-menu cursor down to item and confirms it. */
    void open(int item) {
        // Assumes the cursor is on row 0, as it is right after GameHarness.mainMenu: open(3)
        // presses DOWN three times and checks that menuIndex is 3 before firing.
        for (int i = 0; i < item; i++) {
            g.press(DOWN);
        }
        assertEquals(item, menuIndex());
        g.press(FIRE);
    }

    /**
     * Polls until state is 1 again, failing only after until's 30-second limit.
     */
    void backToMenu(int key) {
        g.press(key);
        g.until("main menu", () -> state() == 1);
    }

    @Test
    public void splashEndsOnTitle() throws Exception {
        g = GameHarness.boot();
        assertTrue(g.scene("SplashScreen"));
        // The splash runs to its own end here, unlike in GameHarness.title, which shortens it.
        g.until("title", () -> g.scene("MainMenu") && state() == 0);
    }

    @Test
    public void titleFireOpensMainMenu() throws Exception {
        g = GameHarness.title();
        g.press(FIRE);
        g.until("main menu", () -> state() == 1);
    }

    @Test
    public void mainMenuCursorWrapsBothWays() throws Exception {
        g = GameHarness.mainMenu();
        assertEquals(0, menuIndex());
        g.press(UP);
        // UP from the first row wraps to row 6, and DOWN from row 6 wraps back to 0.
        assertEquals(6, menuIndex());
        g.press(DOWN);
        assertEquals(0, menuIndex());
    }

    @Test
    public void continueWithoutSaveShowsMessageAndReturns() throws Exception {
        g = GameHarness.mainMenu();
        open(1);
        assertEquals(3, state());
        // The no-save text is read from DrawUtil's static message field. The scene then returns to
        // state 1 with no key pressed.
        assertEquals("\u65e0\u5b58\u6863", g.stat("DrawUtil", "message"));
        g.until("main menu", () -> state() == 1);
        assertTrue(g.scene("MainMenu"));
    }

    @Test
    public void moreGamesShowsLogosAndGoesBack() throws Exception {
        g = GameHarness.mainMenu();
        open(2);
        assertEquals(8, state());
        assertNotNull(g.get(g.gameScene(), "logoImageExit"));
        backToMenu(SOFT_LEFT);
    }

    @Test
    public void settingsStepSpeedAndSaveIt() throws Exception {
        g = GameHarness.mainMenu();
        open(3);
        assertEquals(4, state());
        // Each DOWN steps frameDelay through 80, 20 and 50. Each step is written at once to the
        // SoundMode store as one int, which DataInputStream reads back.
        int[] expected = { 80, 20, 50 };
        for (int delay : expected) {
            g.press(DOWN);
            assertEquals(delay, g.intOf(g.canvas, "frameDelay"));
            assertEquals(delay, new java.io.DataInputStream(new java.io.ByteArrayInputStream(g.record("SoundMode"))).readInt());
        }
        // Two UPs from 50 go back through 20 to 80.
        g.press(UP);
        g.press(UP);
        assertEquals(80, g.intOf(g.canvas, "frameDelay"));
        backToMenu(SOFT_RIGHT);

        // the saved speed holds when the game starts again
        g.call(g.canvas, "initGame");
        assertEquals(80, g.intOf(g.canvas, "frameDelay"));
    }

    @Test
    public void helpPagesWrap() throws Exception {
        g = GameHarness.mainMenu();
        open(4);
        assertEquals(5, state());
        g.press(LEFT);
        // LEFT from page 0 wraps to page 1, and RIGHT comes back to 0.
        assertEquals(1, g.intOf(g.gameScene(), "helpPage"));
        g.press(RIGHT);
        assertEquals(0, g.intOf(g.gameScene(), "helpPage"));
        backToMenu(SOFT_RIGHT);
    }

    @Test
    public void aboutPagesWrap() throws Exception {
        g = GameHarness.mainMenu();
        open(5);
        assertEquals(6, state());
        g.press(UP);
        // aboutPage is static on MainMenu. UP lands on page 5 and two DOWNs then reach page 2.
        // Leaving through the right soft key sets it back to 1.
        assertEquals(5, g.stat("MainMenu", "aboutPage"));
        g.press(DOWN);
        g.press(DOWN);
        assertEquals(2, g.stat("MainMenu", "aboutPage"));
        backToMenu(SOFT_RIGHT);
        assertEquals(1, g.stat("MainMenu", "aboutPage"));
    }

    @Test
    public void exitTakesTwoRightSoftKeysAndLeftGoesBack() throws Exception {
        g = GameHarness.mainMenu();
        // UP from row 0 wraps to the last row, which opens the exit prompt (state 7).
        g.press(UP);
        g.press(FIRE);
        assertEquals(7, state());
        backToMenu(SOFT_LEFT);
        g.press(FIRE);
        // The first right soft key only sets exitStep to 1, and the MIDlet keeps running until the
        // second.
        g.press(SOFT_RIGHT);
        assertEquals(1, g.intOf(g.gameScene(), "exitStep"));
        assertTrue(g.running());
        g.press(SOFT_RIGHT);
        // running() turns false once no MIDlet is current, or once the current one comes from
        // another class loader.
        g.until("MIDlet ended", () -> !g.running());
    }
}
