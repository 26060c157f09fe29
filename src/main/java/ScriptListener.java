/**
 * A screen of the game. GameCanvas and ScreenManager hand the current screen its key and a frame
 * each tick, call onLeave on the screen they leave and onEnter on the one they switch to.
 */
public interface ScriptListener {
    void onKey(int keyCode);
    void onStep(int stepId);
    void onSelect(int code);
    void onTick();
    void onUpdate();
    void onEnter();
    void onLeave();
}
