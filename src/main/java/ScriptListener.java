/**
 * ScriptRunner's setListener takes a Settings, and the code shown never calls these methods.
 */
public interface ScriptListener {
    void startScript(int scriptId);
    void onStep(int stepId);
    void onSelect(int code);
    void onTick();
    void onUpdate();
    void onFinish();
    void onReset();
}
