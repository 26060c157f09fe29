public class ScreenManager implements ScriptListener {
	public  int lastEvent = -1;
	
	public  final int firstScreen = 0;
	public  final int secondScreen = 1;

	private StageScene menuScreen;
	public ScriptListener currentScreen;
	
	/**
	 * The old screen is reset and garbage collected before the new one's onFinish runs.
	 */
	public void setScreen(ScriptListener screen) {
		if(currentScreen != null) {
			currentScreen.onReset();
			Util.collectGarbage();
		}
		currentScreen = screen;
		currentScreen.onFinish();
	}
	
	public void onFinish() {
		menuScreen = new StageScene();
		setScreen(menuScreen);
	}
	
	/**
	 * onFinish must run first, otherwise currentScreen is null.
	 */
	public void startScript(int key) {
		currentScreen.startScript(key);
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

	public void onReset() {
		currentScreen.onReset();
	}
}
