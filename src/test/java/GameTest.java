import org.junit.After;

/** The phone a test drives, ended after each test, and the keys it presses. */
public abstract class GameTest {
    static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    GameHarness g;

    @After
    public void stop() {
        if (g != null) {
            g.stop();
        }
    }
}
