public class ScreenManager implements ScriptListener {
	public  int lastEvent = -1;
	
	public  final int firstScreen = 0;
	public  final int secondScreen = 1;

	private StageScene stage;
	public ScriptListener currentScreen;
	
	/**
	 * The old screen is reset and garbage collected before the new one's onEnter runs.
	 */
	public void setScreen(ScriptListener screen) {
		if(currentScreen != null) {
			currentScreen.onLeave();
			Util.collectGarbage();
		}
		currentScreen = screen;
		currentScreen.onEnter();
	}
	
	public void onEnter() {
		stage = new StageScene();
		setScreen(stage);
	}
	
	/**
	 * onEnter must run first, otherwise currentScreen is null.
	 */
	public void onKey(int key) {
		currentScreen.onKey(key);
	}

	public void onStep(int key) {
	}

	public void onSelect(int index) {
	}

	public void onTick() {
	}

	public void onUpdate() {
		currentScreen.onUpdate();
	}

	public void onLeave() {
		currentScreen.onLeave();
	}
}
