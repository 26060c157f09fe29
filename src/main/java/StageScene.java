/*
 * Runs the in-game stage screen: each onUpdate call moves the hero, then draws the map layers,
 * monsters, hero, HUD, hit effects, dialog and option menu in back-to-front order, and ends by
 * checking kill counts and stage changes. onKey hands each key to exactly one receiver, checked in
 * this order: a running script, the option menu, the person menu, the pause toggle, a teleport the
 * hero faces, and finally the hero. Stage progress depends on the static STAGES tables,
 * ScriptRunner.stageIndex and the isNewMap trigger, which advanceStage consumes. The newest
 * StageScene is also reachable through the static instance field, and many methods use it in place
 * of this. All drawing goes to the shared GameCanvas.graphics, so drawDialog undoes its
 * translations before returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ScriptListener so that showScene can store any listener in screen, including
 * menuHandler.
 */
public class StageScene implements ScriptListener {

	int tickCount = 0;

	/** 菜单处理 */
	public GameMenu menuHandler;
	/** 地图 */
	public StageMap map;
	/** 主角 */
	public HeroSprite hero;
	/** 当前主画面指针 */
	public ScriptListener screen;
	/** 怪物管理器 */
	public MonsterManager monster;
	/** 菜单选择后的状态，1、2、4、5 时不处理按键 */
	public byte menuState = 0;
	public int frames = 0;

	/**
	 * The constructor sets this to the newest StageScene. advanceStage, enterMap, drawHud and
	 * others reach map, hero and monster through it, so they act on that object even when called
	 * on another one.
	 */
	public static StageScene instance;

	/** 是否打开菜单 */
	public boolean menuOpen = false;
	public ScriptRunner controller;
	/** 通用边框和背景 */
	public Image[] images = null;
	/** 是否显示选项菜单 */
	public boolean optionMenuOpen = false;
	public boolean flag = false;
	public boolean menuOff = false;
	/** 选项菜单的编号 */
	int menuId = 0;
	/** 选项菜单当前选中的项 */
	int menuIndex = 0;
	// 主角自动攻击
	public boolean autoAttack = false;
	/** 是否显示等级提升 */
	public boolean showLevelUp = false;
	public boolean paused = false;

	/** 是否为新地图 */
	static boolean isNewMap = false;
	/**
	 * Map keys in play order, indexed by ScriptRunner.stageIndex. STAGES_POSITION holds each stage's
	 * starting view and must have the same length.
	 */
	static int[] STAGES = { 10, 16, 11, 12, 20, 18 };
	static int[][] STAGES_POSITION = { { 208, 432 }, { 208, 426 }, { 208, 426 }, { 208, 426 }, { 208, 426 },
			{ 208, 426 } };
	/** 所有按键的提示语句 */
	private String note = "按0键显示人物菜单，9键是技能键，*键使用补血药,#键使用内力药。";
	/**
	 * Field initializers run before the constructor body, so GameCanvas.font must already be set
	 * when a StageScene is built. The width is measured once and kept for the life of the object.
	 */
	private int noteSize = GameCanvas.font.stringWidth(note);
	/**
	 * The note starts just past the right edge, and scrollNote moves it left.
	 */
	private int noteX = GameCanvas.screenWidth;
	/** 背景变暗的程度 */
	int dimAlpha = 0;
	/** 背景变暗的方式，0 为不变暗 */
	int dimType = 0;
	/** 传送点的朝向 */
	int teleportFacing = -1;

	char[] dialogName;

	char[] dialogText;

	boolean dialogOpen;
	int dialogType;
	/**
	 * pageStart is the index in dialogText of the first char on the current page. drawDialog sets
	 * nextPageStart to where drawing stopped, and updateDialogScroll copies it into pageStart on
	 * confirm.
	 */
	int pageStart;
	int nextPageStart;
	/**
	 * Counts down once per updateDialogScroll call; confirm is read only after it drops below 0.
	 */
	int pageDelay;
	/**
	 * Climbs by one per frame while the dialog is open until it equals dialogSlideSteps.
	 * drawDialog divides by it, so it must stay above 0.
	 */
	int dialogSlideStep = 1;
	int dialogSlideSteps = 5;
	public Image dialogPortrait = null;
	/**
	 * Type of the previous dialog; setDialog drops dialogPortrait when the type changes.
	 */
	int lastDialogType;

	/** 当前地图名 */
	String currentMapName = "stageMap001";
	// 地图ID
	int mapId = 1;
	int mapType = 1;
	int mapKey = 0;
	/**
	 * drawPulseRing flips this between 0 and 1 on each call.
	 */
	int pulseToggle = 0;

	/** 暂停的按钮 ***/
	private Image pause = null;

	public static String[] helpPages = {
			"游戏操作：$人物移动：上下左右(2,8,4,6)键；$暂停：右软键；$普通攻击：确认(5)键；",
			"游戏操作：$菜单项：左软键；$返回：右软键。" };

	public Image spareImage = null;

	/**
	 * Static count of level-up frames, which drawLevelUp steps up to 10; nothing in this class
	 * sets it back to 0.
	 */
	static byte levelUpTimer = 0;
	/**
	 * Each row is source x, source y, width, height, then clip offset x and y from the effect
	 * anchor. Rows 0 to 2 serve plain hits and rows 3 to 5 critical ones, indexed by frame.
	 */
	public int[][] effectFrames = { { 84, 0, 62, 54, -31, -27 }, { 0, 0, 40, 44, -20, -22 },
			{ 40, 0, 44, 48, -22, -24 }, { 84, 0, 62, 54, -31, -27 }, { 0, 0, 40, 44, -20, -22 },
			{ 40, 0, 44, 48, -22, -24 } };

	public Image effectImage = null;
	int effectX = 0;
	int effectY = 0;
	byte[] offsets = { 4, -4, 8, -8, 2, -2, 0, 0 };
	int spreIndex = 0;
	int spreNum = 0;
	int count = 0;
	int changeSpre = 1;
	public byte shock1 = 0;
	public byte shockMax = 8;
	public int shockTime = 0;

	public Image overOwm;

	/** 构造函数 */

	public StageScene() {

		// Each new StageScene replaces the static instance.
		instance = this;
	}

	/**
	 * The old screen is reset before the new one's onEnter runs.
	 */
	public void showScene(ScriptListener scene) {
		// screen is null on the first call, so there is nothing to leave.
		if (screen != null)
			screen.onLeave();
		screen = scene;
		screen.onEnter();
	}

	/**
	 * Every call rebuilds menu, hero, monsters, map and script runner. saveFlag 0 starts stage 0
	 * at map 10, matching STAGES[0]; otherwise saved data is loaded.
	 */
	public void onEnter() {
		GameCanvas.instance.storyScreen = null;
		GameCanvas.gameOver = true;
		menuHandler = new GameMenu();
		hero = new HeroSprite();
		monster = new MonsterManager();
		map = new StageMap();

		controller = new ScriptRunner();

		// Three empty slots. onLeave nulls each one, so onLeave needs this array to exist.
		images = new Image[3];

		// Loaded once and kept until onLeave clears it, so an onEnter after onLeave loads it
		// again.
		if(effectImage == null){
			effectImage = Util.loadImage("Eff1");
		}
		// Every script variable is zeroed before a new or loaded game, so values from an earlier
		// run do not carry over.
		for (int i = 0; i < ScriptRunner.scriptVars.length; i++) {
			ScriptRunner.scriptVars[i] = 0;
		}

		// A new game runs opening script 0 and loads map 10. The view is set from
		// STAGES_POSITION[0] only after enterStage and spawnStageMonsters have run.
		if (GameCanvas.instance.saveFlag == 0) {
			controller.startScript(0);
			if (controller != null) {
				ScriptRunner.stageIndex = 0;
			}
			map.enterStage("stageMap001", 10);
			map.spawnStageMonsters(1, 10);

			map.viewX = STAGES_POSITION[0][0];
			System.out.println("m_nViewX ==== " + map.viewX);

			map.viewY = STAGES_POSITION[0][1];
			System.out.println("m_nViewY ==== " + map.viewY);

		} else {
			// A loaded game restores stage index, speed, hero, map and notes from GameCanvas, in
			// that order.
			GameCanvas.instance.loadStageIndex();
			GameCanvas.instance.loadSpeed();
			GameCanvas.instance.loadHeroInfo();
			GameCanvas.instance.loadMapInfo();
			GameCanvas.instance.loadOverNotes();
		}
	}

	/** 下次切换的地图 */
	public void loadMap(String nextMap, int key, int pre, int index) {
		// The same two-step load as onEnter and advanceStage: first the stage named by nextMap and
		// key, then the monsters for pre and index.
		map.enterStage(nextMap, key);
		map.spawnStageMonsters(pre, index);
	}

	public void createStartEffect() {
		// enterMap reads mapName, mapKey, mapType and targetId from this filled Settings.
		Settings settings = new Settings();
		settings.set(0, 112, 240, 16, 16, 1, "stageMap0", 0, 3, 100, 1);
		if (settings != null) {
			instance.enterMap(settings);
		}
		enterMap(settings);

		// enterMap has already placed the hero through centerCamera; the hero is then shifted 8
		// left and 60 down and set to facing 1.
		hero.translate(-8, 60);
		hero.setFacing(1);
	}

	/**
	 * Key priority: loading, running script, option menu, held key, person menu, then menuState
	 * 1, 2, 4 and 5 each swallow the key. After that comes the pause toggle, then teleports, then
	 * the hero.
	 */
	public void onKey(int keyCode) {
		// While a map loads, every key is dropped.
		if (GameCanvas.instance.loading)
			return;

		// 脚本中
		if (controller.running) {
			return;
		}

		// 选项菜单
		if (optionMenuOpen) {
			// The option menu takes the key before the held-key check, because handleMenuKey does
			// its own held check.
			handleMenuKey(keyCode);
			return;
		}

		// A key still marked held is ignored until it is cleared elsewhere.
		if (GameCanvas.keyHeld) {
			return;
		}

		if (menuOpen) {
			menuHandler.onKey(keyCode);
			return;
		}

		if (this.menuState == 1) {
			return;
		}

		if (this.menuState == 2) {
			return;
		}

		if (this.menuState == 4) {
			return;
		}

		if (this.menuState == 5) {
			return;
		}

		// The pause toggle only works once animateSlideOut(2, 0) returns true. Key -7 flips
		// hidden, copies it into ready and marks the key held. keyCode then becomes 0, so the same
		// press cannot also move the hero or trigger a teleport.
		if (GameCanvas.instance.animateSlideOut(2, 0)) {
			if (keyCode == -7 && !GameCanvas.instance.hidden) {
				System.out.println("11111111111111111");
				GameCanvas.instance.hidden = true;
				GameCanvas.instance.ready = GameCanvas.instance.hidden;
				if (!GameCanvas.instance.hidden) {
					GameCanvas.instance.loadSpeed();
				}

				if (keyCode != 0 && !GameCanvas.keyHeld) {
					GameCanvas.keyHeld = true;
				}

				keyCode = 0;
			} else if (keyCode == -7 && GameCanvas.instance.hidden) {
				GameCanvas.instance.hidden = false;
				GameCanvas.instance.ready = GameCanvas.instance.hidden;
				if (!GameCanvas.instance.hidden) {
					GameCanvas.instance.loadSpeed();
				}

				if (keyCode != 0 && !GameCanvas.keyHeld) {
					GameCanvas.keyHeld = true;
				}

				keyCode = 0;
			}
		}
		// While paused, nothing past this point runs, so neither teleports nor the hero get keys.
		if (GameCanvas.instance.hidden) {
			return;
		}

		// keyCode 0 skips the teleport check but still reaches hero.handleKey.
		if (keyCode != 0) {

			// 当前面向目标的格子

			int facing = -1;
			switch (keyCode) {
			case -4:
			case '6':
				facing = 3;
				break;
			case -3:
			case '4':
				facing = 2;
				break;
			case -2:
			case '8':
				facing = 1;
				break;
			case -1:
			case '2':
				facing = 0;
				break;
			}
			// 是否找到地图传送ID
			Settings settings = map.findTeleportAt(getPlayerX(), getPlayerY(), facing);
			// A teleport in the faced direction starts its script, numbered by settings.scriptId, and
			// the hero does not get the key.
			if (settings != null) {
				controller.setListener(settings);
				controller.startScript(settings.scriptId);
				return;
			}

		}
		hero.handleKey(keyCode);
	}

	public int setMenuId(int index) {
		return menuId = index;
	}

	public void handleMenuKey(int keyCode) {
		if (GameCanvas.keyHeld) {
			return;
		}

		int itemCount = 0;

		// itemCount must match the row count drawMenu uses for the same id. An id outside these
		// five leaves it at 0, and the modulo on the navigation keys would then throw
		// ArithmeticException.
		switch (menuId) {
		case 0x23:
			itemCount = 2;
			break;
		case 0x12b:
			itemCount = 2;
			break;
		case 0x12e:
			itemCount = 3;
			break;
		case 0x12f:
			itemCount = 2;
			break;
		case 0x136:
			itemCount = 3;
			break;

		}

		// Keys -7 and 35 (the '#' character code) close the menu and reset the selection to 0.
		switch (keyCode) {
		case -7:
		case 35:
			optionMenuOpen = false;
			menuIndex = 0;
			break;
		// For most ids, confirm (-6, -5 or 53, the '5' character code) only starts the slide
		// animation; onUpdate applies the chosen entry once animateSlideIn finishes. Id 0x12f acts
		// at once instead.
		case -6:
		case -5:
		case 53:
			switch (menuId) {
			case 0x23:
				GameCanvas.instance.startAnim();
				break;
			case 0x12b:
			case 0x12e:
				GameCanvas.instance.startAnim();
				break;
			case 0x12f:
				switch (menuIndex) {
				case 0:
					// In replayMode the first entry runs script 10 instead of 200.
					if (GameCanvas.instance.replayMode) {
						controller.startScript(10);
						break;
					}
					controller.startScript(200);
					break;
				case 1:
					optionMenuOpen = false;
					break;
				}
				break;
			case 0x136:
				GameCanvas.instance.startAnim();
				break;
			}
			break;
		// Wrap-around example with itemCount 3: down at index 2 gives 3, and (3 + 3) % 3 = 0. Up
		// at index 0 gives -1, and (-1 + 3) % 3 = 2.
		case -4:
		case -2:
		case 54:
		case 56:
			menuIndex++;
			menuIndex = (menuIndex + itemCount) % itemCount;
			break;
		case -3:
		case -1:
		case 50:
		case 52:
			menuIndex--;
			menuIndex = (menuIndex + itemCount) % itemCount;
			break;
		}

		// Marking the key held makes one press move one row; keyHeld must be cleared elsewhere
		// before the next key is handled.
		if (keyCode != 0 && !GameCanvas.keyHeld) {
			GameCanvas.keyHeld = true;
		}
	}

	public void onUpdate() {

		// 是否为新地图
		if (GameCanvas.instance.loading) {
			// While a map is loading, the whole frame is skipped, including drawing.
			return;
		}

		// nLength drops every frame and jumps back to -1 once it falls below -500, so after going
		// negative it cycles between -1 and -500.
		hero.nLength--;
		if (hero.nLength < -500) {
			hero.nLength = -1;
		}
		if (hero.maValues1 > 0) {
			hero.maValues1--;
		}
		// With autoAttack on, maValues1 restarts at 7 whenever it reaches 0, giving an 8-frame
		// cycle.
		if (autoAttack && hero.maValues1 <= 0) {
			hero.maValues1 = 7;
		}

		// applyAttackMove runs before the dash and hit pushes below in the same frame.
		hero.applyAttackMove();

		// A dash pushes the hero 5 forward each frame, and the first three frames of a hit push it
		// 4 back.
		if (hero.state == hero.ACTION_DASH) {
			hero.moveForward(5);
		} else if (hero.state == hero.ACTION_HIT && hero.frameIndex < 3) {
			hero.moveBackward(4);
		}

		// 更新缓冲区画面
		map.drawTiles(0, hero.maValues1);
		map.drawTiles(1, hero.maValues1);

		// 画可以显示的怪物
		monster.drawVisibleMonsters();

		hero.update();

		monster.drawMonstersAboveGround();

		drawDimBackground(dimAlpha, dimType);
		drawLevelUp(showLevelUp, getPlayerX(), getPlayerY());

		drawHud();

		// 技能动画
		updateEffects(monster.effects);

		onSelect(hero.selectCode);

		// 是否属于脚本状态
		if (controller.running) {
			// 画面板
			if (dialogOpen) {
				if (dialogSlideStep < dialogSlideSteps) {
					dialogSlideStep++;
				}

				updateDialogScroll();
				drawDialog();
			} else {
				// 如果面板没开启，一直执行脚本
				controller.runCurrentCommand();
			}
		}

		// 当进入菜单时 按下面板切换应该做的事

		if (optionMenuOpen) {
			// The menu is drawn every frame it is open, before the slide check, so the curtain
			// drawn at the end of this block lies over it.
			drawMenu(menuId, menuIndex);
			if (GameCanvas.instance.animActive) {
				// Commits the selected entry when the slide-in finishes, then closes the menu for
				// every id. menuState 2, 4 and 5 block keys in onKey; 3 goes with opening
				// menuHandler.
				if (GameCanvas.instance.animateSlideIn(2, 4)) {
					Settings settings = new Settings();
					switch (menuId) {
					case 0x23:
						// cycleStandFrame runs before the heal, and again after the move for entry
						// 0.
						hero.cycleStandFrame();

						if (hero.roundCount >= 7) {
							hero.restoreHpAndMp();
						} else {
							// Below 7 rounds, the hero regains a quarter of maxHp by integer
							// division; for example, maxHp 120 heals 30.
							hero.healAmount = hero.maxHp / 4;
							hero.heal();
						}

						switch (menuIndex) {
						case 0:
							// Entry 0 moves to stageMap001 with the view fixed at 0,0 and the hero
							// at 108,150, facing 1.
							settings.set(0, 105, 105, 40, 40, 1, "stageMap001", 0x1, 4, 100, 0);
							if (settings != null) {
								instance.enterMap(settings);
								map.setPosition(0, 0);
								hero.setPositionRaw(108, 150);
								hero.setFacing(1);
								hero.cycleStandFrame();

								// If the new map has a pending action, that script starts from its
								// first line.
								if (instance.map.pendingAction != -1) {
									instance.controller.lineIndex = 0;
									instance.controller.startScript(instance.map.pendingAction);
								}
							}
							break;
						case 1: {
							// Entry 1 switches to the main menu and sets its state to 1.
							GameCanvas.instance.setScene(GameCanvas.instance.mainMenu);
							GameCanvas.instance.mainMenu.state = 1;

						}

							break;

						}

						break;
					case 0x12b:
						// 合成装备
						switch (menuIndex) {
						case 0:
							menuState = 5;
							break;
						case 1:
							// The cancel entries ask the VM for a collection and close the menu.
							System.gc();
							optionMenuOpen = false;
							break;
						}
						break;
					case 0x12e:
						switch (menuIndex) {
						case 0:
							menuState = 4;
							break;
						case 1:
							menuState = 3;
							menuOpen = true;
							showScene(menuHandler);
							break;
						case 2:
							System.gc();
							optionMenuOpen = false;
							break;
						}

						break;
					case 0x136:
						switch (menuIndex) {
						case 0:
							menuState = 2;
							break;
						case 1:
							menuState = 3;
							menuOpen = true;

							showScene(menuHandler);
							break;
						case 2:
							System.gc();
							optionMenuOpen = false;
							break;
						}
						break;

					}
					// Runs for every id after the switch, so the selection resets to 0 even for
					// ids the switch does not list.
					optionMenuOpen = false;
					menuIndex = 0;
				}
				GameCanvas.instance.drawCurtain(GameCanvas.graphics);
			}
		}

		DrawUtil.drawTooltip();

		// The curtain is also drawn whenever animateSlideOut(2, 0) is false; the same call gates
		// the pause toggle in onKey.
		if (!GameCanvas.instance.animateSlideOut(2, 0)) {
			GameCanvas.instance.drawCurtain(GameCanvas.graphics);
		}

		drawPauseText();

		if (menuOpen) {
			menuHandler.onUpdate();
		}

		if (menuState == 1 || menuState == 2 || menuState == 4 || menuState == 5) {
		}

		// Moves the key note 2 px left per frame.
		scrollNote(true);

		checkMonsterCount();

		// Runs after everything else. A stage load therefore starts at the end of a complete
		// frame, and the loading flag it raises makes the next onUpdate return early.
		advanceStage(ScriptRunner.stageIndex);
	}

	public void clearMonsters() {

		// Each slot is nulled before the array is dropped. A fresh array of monsterCapacity slots
		// then replaces it, with the count at 0.
		for (int i = 0; i < monster.monsters.length; i++) {
			monster.monsters[i] = null;
		}
		this.monster.monsters = null;

		monster.monsterCount = 0;

		monster.monsters = new SaveData[monster.monsterCapacity];

	}

	/**
	 * Acts only while isNewMap is set. ScriptRunner.stageIndex is both the stage index into STAGES
	 * and the script id. If there is no next stage (stageIndex + 1 >= 6), the story screen 2 takes
	 * over. If allCleared, the current stage is reloaded. Otherwise the next one is: stageIndex 2
	 * enters map STAGES[3] = 12 with view STAGES_POSITION[3], and stageIndex becomes 3.
	 */
	public void advanceStage(int currentStage) {
		if (isNewMap) {
			// Monsters are cleared in every branch before the stage choice.
			clearMonsters();
			if ((currentStage + 1) >= STAGES.length) {
				GameCanvas.instance.storyScreen = new StoryScreen(2);
				GameCanvas.instance.setScene(GameCanvas.instance.storyScreen);

				// On the last stage, the script moves to its next line and the story screen takes
				// over the scene.
				controller.lineIndex++;
			} else if (StoryScreen.allCleared) {
				instance.map.enterStage("stageMap001", STAGES[currentStage]);
				instance.map.spawnStageMonsters(1, STAGES[currentStage]);

				map.viewX = STAGES_POSITION[currentStage][0];
				map.viewY = STAGES_POSITION[currentStage][1];

				// loading makes onUpdate and onKey return early until it is cleared.
				GameCanvas.instance.loading = true;

				// The reloaded stage runs its own script again, because stageIndex is unchanged.
				controller.startScript(ScriptRunner.stageIndex);

				isNewMap = false;

				StoryScreen.allCleared = false;
			} else {
				instance.map.enterStage("stageMap001", STAGES[currentStage + 1]);
				instance.map.spawnStageMonsters(1, STAGES[currentStage + 1]);

				map.viewX = STAGES_POSITION[currentStage + 1][0];
				map.viewY = STAGES_POSITION[currentStage + 1][1];

				GameCanvas.instance.loading = true;
				ScriptRunner.stageIndex++;
				controller.startScript(ScriptRunner.stageIndex);

				isNewMap = false;
			}
		}

	}

	public void checkMonsterCount() {
		// killCount reaching 0 starts one script: 101 when mapKey is 21, 99 on any other map.
		// Resetting the count to 10 keeps the same script from starting again on the next frame.
		if (instance.mapKey == 21) {
			System.out.println("m_monSprite.m_nMonsterNum========" + MonsterManager.killCount);
			if (MonsterManager.killCount == 0) {
				controller.startScript(101);
				MonsterManager.killCount = 10;
			}
		} else if (MonsterManager.killCount == 0) {
			controller.startScript(99);
			MonsterManager.killCount = 10;
		}
	}

	/** 滚动按键提示语句 */
	private void scrollNote(boolean scrolling) {

		if (!scrolling) {
			return;
		}

		// Example: with screenWidth 240 and noteSize 300, the note reaches -302 after 271 calls
		// and restarts at 240.
		noteX -= 2;

		if (noteX < -noteSize) {
			noteX = GameCanvas.screenWidth;
		}
	}

	public void drawDimBackground(int alpha, int type) {
		if (type == 0) {
			return;
		}

		int alphaColor = 0;
		// The top byte of each colour is its alpha. Level 4 (0x60) is the lightest, level 3 (0xff)
		// is opaque, and an alpha outside 0 to 4 leaves the colour at 0.
		switch (alpha) {
		case 0:
			alphaColor = 0x99000000;
			break;
		case 1:
			alphaColor = 0xbb000000;
			break;
		case 2:
			alphaColor = 0xdd000000;
			break;
		case 3:
			alphaColor = 0xff000000;
			break;
		case 4:
			alphaColor = 0x60000000;
			break;

		}

		// Only type 1 draws. The clip keeps the fill to the top 320 rows even when screenHeight is
		// taller.
		switch (type) {
		case 1:
			// 创建矩形的剪辑区域
			GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, 320);
			// 填充矩形
			DrawUtil.fillRectRgb(alphaColor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;

		}

	}

	/**
	 * images is created in onEnter, so onLeave needs onEnter to have run first.
	 */
	public void onLeave() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		if (effectImage != null) {
			effectImage = null;
		}
		// gameOver returns to false here, after onEnter set it to true.
		GameCanvas.gameOver = false;

		Util.collectGarbage();
	}

	/**
	 * mapId and mapKey both take settings.mapKey. The entry teleport named by settings.targetId sets
	 * teleportFacing and positions the camera.
	 */
	public void enterMap(Settings settings) {
		// loading is raised first; onUpdate and onKey return early until something clears it.
		GameCanvas.instance.loading = true;
		GameCanvas.instance.loadProgress = 0;
		// The last teleport and all monsters are removed before the new map is loaded.
		map.removeLastTeleport();
		monster.clear();

		currentMapName = settings.mapName;
		mapId = settings.mapKey;
		mapType = settings.mapType;
		mapKey = settings.mapKey;

		map.enterStage(settings.mapName, settings.mapKey);
		map.spawnStageMonsters(settings.mapType, settings.mapKey);

		if ((instance.currentMapName != "stageMap1") || (instance.mapId != 0) || (instance.mapType != 1)
				|| (instance.mapKey != 0)) {

			// The result of findTeleportById is used without a null check, so targetId must name a
			// teleport on the map just loaded.
			Settings teleport = map.findTeleportById(settings.targetId);
			teleportFacing = teleport.facing;
			centerCamera(teleport.posX, teleport.posY, map.mapPixelWidth, map.mapPixelHeight, map.screenWidth,
					map.screenHeight);
		}

		System.gc();
	}

	public void centerCamera(int targetX, int targetY, int mapWidth, int mapHeight, int screenWidth, int screenHeight) {
		int offsetX = 0;
		int playerScreenX = 0;
		int playerScreenY = 0;
		int startY = 0;
		// Clamps the view to the map and keeps the target in screen coordinates. Example with
		// screenWidth 240 and mapWidth 640: targetX 100 gives offset 0 and screen x 100; 300 gives
		// offset 180 and screen x 120; 600 gives offset 400 and screen x 200.
		if (targetX < screenWidth / 2) {
			offsetX = 0;
			playerScreenX = targetX;
		} else if (targetX > mapWidth - screenWidth / 2) {
			offsetX = mapWidth - screenWidth;
			playerScreenX = targetX - offsetX;
		} else {
			offsetX = targetX - screenWidth / 2;
			playerScreenX = screenWidth / 2;
		}
		// Applies the same clamp on the vertical axis, using mapHeight and screenHeight.
		if (targetY < screenHeight / 2) {
			startY = 0;
			playerScreenY = targetY;
		} else if (targetY > mapHeight - screenHeight / 2) {
			startY = mapHeight - screenHeight;
			playerScreenY = targetY - startY;
		} else {
			startY = targetY - screenHeight / 2;
			playerScreenY = screenHeight / 2;
		}
		map.setPosition(offsetX, startY);

		// teleportFacing comes from the teleport's facing and nudges the hero off the teleport. 0 moves
		// it 35 down, or 5 up on mapType 0 with mapKey 3 or 5. 1 moves it 20 up, 2 moves it 20
		// right, 3 moves it 20 left, and any other value leaves it unchanged.
		switch (teleportFacing) {
		case 0:
			if (instance.mapType == 0) {
				if ((instance.mapKey == 5) || (instance.mapKey == 3)) {
					playerScreenY = playerScreenY - 5;
				} else {
					playerScreenY = playerScreenY + 20 + 15;
				}
			} else {
				playerScreenY = playerScreenY + 20 + 15;
			}
			break;
		case 1:
			playerScreenY = playerScreenY - 20;
			break;
		case 2:
			playerScreenX = playerScreenX + 20;
			break;
		case 3:
			playerScreenX = playerScreenX - 20;
			break;
		}

		// The hero is placed in screen coordinates; getPlayerX and getPlayerY add the view back.
		hero.setPosition(playerScreenX, playerScreenY);
	}

	public void onSelect(int selectCode) {
	}

	/**
	 * Each new text starts on page one. dialogSlideStep is left as it is.
	 */
	public void setDialog(int type, String name, String text) {
		this.dialogType = type;
		// 标题名
		this.dialogName = name.toCharArray();
		this.dialogText = text.toCharArray();
		this.pageStart = 0;
		this.nextPageStart = 0;
		this.dialogOpen = true;
		// A change of dialog type drops the cached portrait.
		if (this.lastDialogType != this.dialogType) {
			if (this.dialogPortrait != null) {
				this.dialogPortrait = null;
			}

			this.lastDialogType = this.dialogType;
		}
		if ((this.dialogType != -1) && (this.dialogPortrait == null)) {
		}
	}

	/** 画对话框 */
	public void drawDialog() {

		Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int c = 0x20 | 8;

		int nameWidth = GameCanvas.font.charsWidth(dialogName, 0, dialogName.length);
		int fontHeight = GameCanvas.fontHeight;
		int barHeight = 45;

		// The name box is the name's pixel width plus a 10 px margin on each side, and the name is
		// drawn 10 px in.
		int nWidth = nameWidth + 20;

		// Slide-in offset shrinks as dialogSlideStep climbs to dialogSlideSteps. With fontHeight 12, dialogSlideStep 2, 3 and
		// 4 give 18, 12 and 9 pixels. At 5 there is no shift.
		int moveValue = (fontHeight * 3) / dialogSlideStep;
		if (dialogSlideStep < dialogSlideSteps) {
			GameCanvas.graphics.translate(0, moveValue);
		}
		Util.setColor(0x000000);
		// 画最底下的黑条
		Util.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight);

		// After this shift, every y below lands barHeight lower. The text panel, placed at
		// screenHeight - barHeight - (fontHeight * 2 + 16), therefore ends at the screen bottom
		// once the slide is done.
		GameCanvas.graphics.translate(0, barHeight);
		// Type 0 puts the name box at the right edge; any other type puts it at the left.
		if (dialogType == 0) {
			// 画人名框
			this.drawFrame(GameCanvas.screenWidth - nWidth, GameCanvas.screenHeight - barHeight - fontHeight * 3 - 7 * 3,
					nWidth, fontHeight + 4 * 2);
		} else {
			this.drawFrame(0, GameCanvas.screenHeight - barHeight - fontHeight * 3 - 7 * 3, nWidth, fontHeight + 4 * 2);
		}

		// 画介绍面板
		this.drawFrame(0, GameCanvas.screenHeight - barHeight - fontHeight * 2 - 8 * 2, GameCanvas.screenWidth,
				fontHeight * 2 + 8 * 2);

		// The pulse ring sits 10 px in from the panel's bottom-right corner.
		drawPulseRing(GameCanvas.screenWidth - 10,
				GameCanvas.screenHeight - barHeight - fontHeight * 2 - 8 * 2 + fontHeight * 2 + 8 * 2 - 10);

		Util.setColor(0xffffff);
		if (dialogType == 0) {
			// 画出名字
			Util.drawChars(dialogName, 0, dialogName.length, GameCanvas.screenWidth - nWidth + 10,
					GameCanvas.screenHeight - barHeight - fontHeight * 3 - 7 * 3 + 4, 0);
		} else {
			Util.drawChars(dialogName, 0, dialogName.length, 10,
					GameCanvas.screenHeight - barHeight - fontHeight * 3 - 7 * 3 + 4, 0);
		}

		// 画介绍

		nextPageStart = pageStart + Util.drawWrappedText(GameCanvas.graphics, GameCanvas.font, dialogText, pageStart, 10,
				GameCanvas.screenHeight - barHeight - fontHeight * 2 - 8 * 2 + 8, GameCanvas.screenWidth - 10 * 2, 2,
				true);

		int panelRight = GameCanvas.screenWidth;
		int panelTop = GameCanvas.screenHeight - barHeight - fontHeight * 2 - 8 * 2;

		// Both translations must be undone in reverse order, because graphics is shared and
		// anything drawn later would be shifted. dialogSlideStep does not change in between, so this test
		// matches the one above.
		if (dialogSlideStep < dialogSlideSteps) {
			GameCanvas.graphics.translate(0, -moveValue);
		}

		GameCanvas.graphics.translate(0, -barHeight);

	}

	/** 确认键翻页或结束对话 */
	public void updateDialogScroll() {
		// pageDelay-- < 0 debounces paging. After a confirm sets pageDelay to 0, the next call only
		// drops it to -1, so one frame passes before confirm works again. Confirm closes the
		// dialog and advances the script line when all text is shown, or when the last page drew
		// nothing (nextPageStart <= pageStart). Otherwise the next page starts at nextPageStart.
		if (pageDelay-- < 0) {
			switch (GameCanvas.instance.keyCode) {
			case -5:
			case 53:
				pageDelay = 0;
				if ((nextPageStart >= dialogText.length) || (nextPageStart <= pageStart)) {
					dialogOpen = false;
					controller.lineIndex++;
					controller.runCurrentCommand();
				} else {
					pageStart = nextPageStart;
				}
				break;
			}
		}
	}

	public void drawFrame(int x, int y, int width, int height) {

		final int CUT = 3;
		final int FRA_COLOR = 1189927;
		final int INNER_COLOR = 12121074;
		// 内外线框
		Util.setColor(FRA_COLOR);
		// Each pair of fills makes a rectangle with 3 px cut corners: one band at full width and
		// one at full height. Three layers, each inset by 1 px, give an outer FRA_COLOR edge, a 1
		// px INNER_COLOR line and an FRA_COLOR body.
		Util.fillRect(x, y + CUT, width, height - CUT * 2);
		Util.fillRect(x + CUT, y, width - CUT * 2, height);
		Util.setColor(INNER_COLOR);
		Util.fillRect(x + 1, y + 1 + CUT, width - 2, height - 2 - CUT * 2);
		Util.fillRect(x + 1 + CUT, y + 1, width - 2 - CUT * 2, height - 2);

		Util.setColor(FRA_COLOR);
		Util.fillRect(x + 2, y + 2 + CUT, width - 4, height - 4 - CUT * 2);
		Util.fillRect(x + 2 + CUT, y + 2, width - 4 - CUT * 2, height - 4);

	}

	public void drawMenu(int id, int selected) {
		String[] menu = null;
		int rowCount = 0;
		// Row counts here must match itemCount in handleMenuKey. An unknown id leaves menu null
		// and rowCount 0, so no rows are drawn.
		switch (id) {
		case 0x23:
			rowCount = 2;
			menu = new String[rowCount];
			menu[0] = "\u53bb\u725b\u5bb6\u6751\u517b\u4f24";
			menu[1] = "\u8fd4  \u56de  \u83dc  \u5355";
			break;
		case 0x12b:
			rowCount = 2;
			menu = new String[rowCount];
			menu[0] = "\u5408\u6210\u88c5\u5907";
			menu[1] = "\u53d6    \u6d88";
			break;
		case 0x12e:
			rowCount = 3;
			menu = new String[rowCount];
			menu[0] = "\u8d2d\u4e70\u5546\u54c1";
			menu[1] = "\u5356\u51fa\u5546\u54c1";
			menu[2] = "\u53d6    \u6d88";
			break;
		case 0x136:
			rowCount = 3;
			menu = new String[rowCount];
			menu[0] = "\u8d2d\u4e70\u5546\u54c1";
			menu[1] = "\u5356\u51fa\u5546\u54c1";
			menu[2] = "\u53d6    \u6d88";
			break;

		}

		int w1 = GameCanvas.charWidth;
		int h1 = GameCanvas.fontHeight;
		int nStartX = GameCanvas.centerX;

		final int wall = 20;

		// The box is eight character widths plus 20 wide.
		int nWidth = w1 * 8 + wall;// 宽
		final int space = 8;// 框间隔
		int nHeight = h1 + space;// 高

		int nStartX1 = nStartX - nWidth / 2;

		// Rows are centred vertically: with fontHeight 12 each row is 20 high, so 3 rows on a
		// 320-high screen start at (320 - 60) / 2 = 130.
		int nStartY1 = (GameCanvas.screenHeight - nHeight * rowCount) / 2;

		int nStartY = nStartY1 + space / 2;
		// 画边
		Util.setColor(0x000000);
		Util.tileImage(instance.images[0], nStartX1, nStartY1, nWidth, nHeight * rowCount);

		// 画框
		for (int i = 0; i < rowCount; i++) {
			DrawUtil.drawBorder(0x498f8e, 0x071715, nStartX1, nStartY1 + nHeight * i, nWidth, nHeight);

			// The selected row is drawn twice, the second copy 2 px left and 1 px up in the
			// highlight colour; other rows are drawn once in grey.
			if ((menu[i] != null) && (selected == i)) {

				int color = 0x00aa00;

				int light = 0x00fff4;

				DrawUtil.drawColoredText(color, 0, menu[i], nStartX, nStartY + nHeight * i,
						Graphics.HCENTER | Graphics.TOP);
				DrawUtil.drawColoredText(color, light, menu[i], nStartX - 2, nStartY + nHeight * i - 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				int frcolor = 0x444444;

				int light = 0xaaaaaa;
				DrawUtil.drawColoredText(frcolor, light, menu[i], nStartX, nStartY + nHeight * i,
						Graphics.HCENTER | Graphics.TOP);
			}
		}

	}

	public void drawPulseRing(final int centerX, int centerY) {
		// Three 12 by 4 ellipses, each 1 px lower than the last, form the outer ring.
		for (int i = 0; i < 3; i++) {
			int cR = centerX;
			int cC = centerY;

			int R = 6, C = 2;

			Util.setColor(0xc88e50);
			GameCanvas.graphics.drawArc(cR - R, cC - C + i, R * 2, C * 2, 0, 360);
		}

		pulseToggle++;
		pulseToggle = pulseToggle % 2;

		// pulseToggle flips 0 and 1 each call. At 0 the two highlight arcs overlap; at 1 four arcs
		// step upward, so the centre blinks.
		for (int i = 0; i < 2 + 2 * pulseToggle; i++) {
			int cR = centerX;
			int cC = centerY;

			int R = 4, C = 1;

			Util.setColor(0xf8f8c8);
			// 画中间亮的部分
			GameCanvas.graphics.drawArc(cR - R, cC - C + (i - 3) * pulseToggle, R * 2, C * 2, 0, 360);
		}
	}

	public void drawPauseText() {
		// Drawn only while paused and ready is also true; onKey keeps ready equal to hidden.
		if (GameCanvas.instance.hidden) {

			if (!GameCanvas.instance.ready)
				return;

			if (pause == null) {
			}

			String str = "暂停";
			// gcCounter % 8 picks one of eight strings whose dots grow from 1 to 5 on each side
			// and shrink back, one step per count.
			switch (GameCanvas.gcCounter % 8) {
			case 0:
				str = ".暂停(右软键返回).";
				break;
			case 1:
				str = "..暂停(右软键返回)..";
				break;
			case 2:
				str = "...暂停(右软键返回)...";
				break;
			case 3:
				str = "....暂停(右软键返回)....";
				break;
			case 4:
				str = ".....暂停(右软键返回).....";
				break;
			case 5:
				str = "....暂停(右软键返回)....";
				break;
			case 6:
				str = "...暂停(右软键返回)...";
				break;
			case 7:
				str = "..暂停(右软键返回)..";
				break;
			}

			// The box is the text width plus 8 by the font height plus 8, centred on centerX and
			// starting 20 px above centerY. The text is drawn 4 px below its top.
			int nWidth = GameCanvas.font.stringWidth(str) + 8;
			int nHeight = GameCanvas.fontHeight + 8;
			int nStartX = GameCanvas.centerX - (nWidth >> 1);
			int nStartY = GameCanvas.centerY - 20;

			int nFontX = GameCanvas.centerX;
			int nFontY = nStartY + 4;

			Util.tileImage(instance.images[0], nStartX, nStartY, nWidth, nHeight);

			DrawUtil.drawBorder(0x498f8e, 0x071715, nStartX, nStartY, nWidth, nHeight);
			GameCanvas.graphics.setColor(0x00ffff00);
			GameCanvas.graphics.drawString(str, nFontX, nFontY, Graphics.HCENTER | Graphics.TOP);

			pause = null;
		}
	}

	/**
	 * The HUD is 176 wide and 24 high at the bottom; the minimap fills the rest of the width. Bars
	 * take an integer percent and then scale to 100 pixels, so 37 of 120 gives 30 pixels.
	 * hero.maxHp and nextLevelExp must not be 0, and values above them overrun 100.
	 */
	public void drawHud() {
		// 矩形长度大小，矩形左上角的坐标
		final int WIDTH = 176, HEIGHT = 24, x = 0, y = GameCanvas.screenHeight - HEIGHT;

		// 画矩形
		GameCanvas.graphics.setColor(0x000000);
		GameCanvas.graphics.fillRect(x, y, WIDTH, HEIGHT);
		GameCanvas.graphics.setColor(0xffff00);
		GameCanvas.graphics.drawRect(x, y, WIDTH - 2, HEIGHT - 2);

		// 画等级
		GameCanvas.graphics.drawString("等级" + HeroSprite.currentLevel, 16, GameCanvas.screenHeight - 13 - 10, 0);

		// Bars start 71 px right of the HUD's left edge; the HP bar is 5 px down and the EXP bar
		// 14 px down.
		int x1 = x + 71;
		int y1 = y + 5;

		int w3 = 100;
		int h3 = 3;
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// 进度值
		int barLength = (w3 * (100 * instance.hero.hp / instance.hero.maxHp)) / 100;

		// 边框进度条
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawRect(x1 - 1, y1 - 1, w3 + 2, h3 + 2);

		GameCanvas.graphics.setColor(0x9a0d49);

		// Three fills of the same length and heights 3, 2 and 1 leave a three-tone stripe.
		GameCanvas.graphics.fillRect(x1, y1, barLength, h3);
		// 上亮部面板
		GameCanvas.graphics.setColor(0xf25cc6);

		GameCanvas.graphics.fillRect(x1, y1, barLength, h3 - 1);

		GameCanvas.graphics.setColor(0xe80063);

		GameCanvas.graphics.fillRect(x1, y1, barLength, h3 - 2);

		x1 = x + 71;
		y1 = y + 14;

		// 宽度
		int w2 = 100;
		int h2 = 3;

		// Uses the same percent-then-scale rule: currentExp 50 of 200 gives 25 pixels.
		barLength = (w2 * (100 * instance.hero.currentExp / instance.hero.nextLevelExp)) / 100;

		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// 边框进度条

		GameCanvas.graphics.setColor(0xffffff);

		GameCanvas.graphics.drawRect(x1 - 1, y1 - 1, w2 + 2, h2 + 2);

		GameCanvas.graphics.setColor(0x04b3c9);

		GameCanvas.graphics.fillRect(x1, y1, barLength, h2);

		// 上亮部面板
		GameCanvas.graphics.setColor(0x84d2fa);

		GameCanvas.graphics.fillRect(x1, y1, barLength, h2 - 1);

		GameCanvas.graphics.setColor(0x04a6c9);

		GameCanvas.graphics.fillRect(x1, y1, barLength, h2 - 2);

		// The minimap fills the rest of the bar, starting at x 177 with width screenWidth - 178
		// and height 21.
		instance.map.drawMinimap(x + WIDTH + 1, GameCanvas.screenHeight - HEIGHT + 1,
				(GameCanvas.screenWidth - (x + WIDTH) - 2), HEIGHT - 3);
	}

	public void drawLevelUp(boolean show, int heroX, int heroY) {
		if (!show) {
			return;
		}

		String str = "等级提升";

		// The text is centred on the hero's screen x by subtracting the view and half the text
		// width.
		int x = heroX - instance.map.getViewX() - GameCanvas.font.stringWidth(str) / 2;
		int y = heroY - instance.map.getViewY();

		// Each of the first 10 calls raises the text 3 px more, from 13 to 40 px above the hero.
		if (levelUpTimer < 10) {
			levelUpTimer++;

			// 向上移动
			y = heroY - 10 - instance.map.getViewY() - levelUpTimer * 3;
		}

		// Reaching 10 clears showLevelUp, so later calls return at once. The timer stays at 10.
		if (levelUpTimer == 10) {
			instance.showLevelUp = false;
		}
		// Both colours grow with levelUpTimer, so the text changes shade as it rises.
		DrawUtil.drawColoredText(0x000000 + levelUpTimer * 0xa0a0a0, 0xaaaa00 + levelUpTimer * 0x101010, str, x, y,
				0);
	}

	/**
	 * An effect's frame counts up, and the effect ends at 5. Frames 0 to 2 draw a clip
	 * of effectImage, and frames 0 to 4 draw the damage number 1 pixel higher each frame. Loops to
	 * effectCapacity, so effects must have at least that many slots.
	 */
	public void updateEffects(ClickArea[] effects) {

		boolean flag = true;

		for (int i = 0; i < instance.monster.effectCapacity; i++) {
			if ((effects[i] != null) && (effects[i].active) && (effects[i].frame < 3)) {
				flag = false;
				int srcX = 0;
				int srcY = 0;
				int width = 0;
				int height = 0;
				int offsetX = 0;
				int offsetY = 0;
				// critical 0 reads rows 0 to 2, and critical 1 reads rows 3 to 5. Any other value
				// leaves all six numbers at 0, giving a 0 by 0 clip.
				switch (effects[i].critical) {
				case 0:
					srcX = effectFrames[effects[i].frame][0];
					srcY = effectFrames[effects[i].frame][1];
					width = effectFrames[effects[i].frame][2];
					height = effectFrames[effects[i].frame][3];
					offsetX = effectFrames[effects[i].frame][4];
					offsetY = effectFrames[effects[i].frame][5];
					break;
				case 1:
					srcX = effectFrames[effects[i].frame + 3][0];
					srcY = effectFrames[effects[i].frame + 3][1];
					width = effectFrames[effects[i].frame + 3][2];
					height = effectFrames[effects[i].frame + 3][3];
					offsetX = effectFrames[effects[i].frame + 3][4];
					offsetY = effectFrames[effects[i].frame + 3][5];
					break;
				}

				this.effectX = effects[i].x;
				this.effectY = effects[i].y;
				// The clip is the frame's rectangle placed around the anchor, and the image is
				// shifted so its source rectangle lands in that clip. Example, frame 0 of a plain
				// hit at (100, 80): row {84, 0, 62, 54, -31, -27} gives clip (69, 53), 62 by 54,
				// with the image at (-15, 53).
				int clipX = this.effectX + offsetX;
				int clipY = this.effectY + offsetY;

				int x = clipX - srcX;
				int y = clipY - srcY;

				if (effects[i].critical == 1) {
					int ImageMoW = 0;
					if ((instance.monster.effects[i] != null) && (instance.monster.effects[i].active)
							&& (instance.monster.effects[i].frame < 3)) {
						// Critical hits pass 3, 2 or 1 for frames 0, 1 and 2, multiplied by
						// changeSpre, to drawEmpty.
						if (instance.monster.effects[i].frame == 0) {
							ImageMoW = 3;
						} else if (instance.monster.effects[i].frame == 1) {
							ImageMoW = 2;
						} else {
							ImageMoW = 1;
						}
						drawEmpty(instance.hero.flags, this.effectX, this.effectY, ImageMoW * changeSpre);
					}

				}

				// 画出技能图片
				Util.setClip(clipX, clipY, width, height);
				Util.drawImage(this.effectImage, x, y, 0);
				// The full-screen clip is restored so later drawing is not cut.
				Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				if (effects[i].critical == 1) {

				}

			}

			if ((effects[i] != null) && (effects[i].active) && (effects[i].frame < 6)) {

				// 战斗数字的变化
				if (effects[i].damage != 0) {
					switch (effects[i].critical) {
					case 0: {
						// The number rises 1 px per frame from 40 px above the hit point.
						drawNumber(effects[i].damage, effects[i].x - 10, effects[i].y - 40 - effects[i].frame);
					}
						break;
					case 1: {
						drawNumber(effects[i].damage, effects[i].x - 10, effects[i].y - 40 - effects[i].frame);
					}
						break;
					}

				}

				// The frame advances only while the effect is active and below 6. Setting active
				// to false at 5 ends it, so frames 3 and 4 show only the number.
				effects[i].frame++;
				if (effects[i].frame == 5) {
					effects[i].active = false;
				}
			}
		}

	}

	private void drawEmpty(int hit, int x, int y, int ImageMoW) {
	}

	public void onKeyRepeat(int keyCode, int count) {
	}

	public void onTick() {
	}

	public void drawNumber(int number, int x, int y) {
		// Digits are drawn one at a time, 11 px apart, with the row shifted left 2 px per pair of
		// digits. For 123, length 3 gives a shift of 2, so the digits start at x - 2, x + 9 and x
		// + 20.
		char[] to = Integer.toString(number).toCharArray();
		int sp = 0;
		for (int j = 0; j < to.length; j++) {
			if (to != null) {
				String num = Integer.toString(to[j] - '0');
				GameCanvas.graphics.setColor(255, 0, 0);
				GameCanvas.graphics.drawString(num, x + j * 11 - (to.length >> 1) * 2, y, 0);

			}
		}
	}

	public void onStep(int nRealDelta) {
	}

	/**
	 * Tests a one-axis step for a monster. bodySize is the
	 * half-size, so both corners of the leading edge must be walkable and free of other monsters.
	 * dx is checked first, and dy only counts when dx is 0. With moveIfPossible false, nothing
	 * moves and only the result is returned.
	 */
	public boolean tryMove(SaveData monster, int dx, int dy, boolean moveIfPossible) {
		boolean canMove = false;

		if (dx > 0) {
			// Example: bodySize 8 at x 100 with dx 4 tests x 112 at y - 8 and y + 8, both on the
			// map and against other monsters.
			if ((map.isWalkable(monster.x + dx + monster.bodySize, monster.y - monster.bodySize))
					&& (map.isWalkable(monster.x + dx + monster.bodySize,
							monster.y + monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + dx + monster.bodySize,
							monster.y - monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + dx + monster.bodySize,
							monster.y + monster.bodySize))) {
				if (moveIfPossible) {
					monster.x += dx;
				}
				canMove = true;
			}
		} else if (dx < 0) {
			if ((map.isWalkable(monster.x + dx - monster.bodySize, monster.y - monster.bodySize))
					&& (map.isWalkable(monster.x + dx - monster.bodySize,
							monster.y + monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + dx - monster.bodySize,
							monster.y - monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + dx - monster.bodySize,
							monster.y + monster.bodySize))) {
				if (moveIfPossible) {
					monster.x += dx;
				}
				canMove = true;
			}
		} else if (dy > 0) {
			if ((map.isWalkable(monster.x - monster.bodySize, monster.y + dy + monster.bodySize))
					&& (map.isWalkable(monster.x + monster.bodySize,
							monster.y + dy + monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x - monster.bodySize,
							monster.y + dy + monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + monster.bodySize,
							monster.y + dy + monster.bodySize))) {
				if (moveIfPossible) {
					monster.y += dy;
				}
				canMove = true;
			}
		} else if (dy < 0) {
			if ((map.isWalkable(monster.x - monster.bodySize, monster.y + dy - monster.bodySize))
					&& (map.isWalkable(monster.x + monster.bodySize,
							monster.y + dy - monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x - monster.bodySize,
							monster.y + dy - monster.bodySize))
					&& (this.monster.isPositionFree(monster, monster.x + monster.bodySize,
							monster.y + dy - monster.bodySize))) {
				if (moveIfPossible) {
					monster.y += dy;
				}
				canMove = true;
			}
		}

		return canMove;
	}

	public void heroAttack() {
		// heroAttack has the monster manager test the hero's hit; monsterAttack below has the hero
		// test one monster's hit.
		monster.checkPlayerHit(hero);
	}

	public void monsterAttack(SaveData monster) {
		hero.checkMonsterHit(monster);
	}

	public boolean checkHitMonster(SaveData monster, int index) {
		if (monster == null) {
			return false;
		}

		// index is the half-size of a square around the monster, with strict bounds: index 20 and
		// monster x 100 accept player x from 81 to 119.
		if ((getPlayerX() > monster.x - index) && (getPlayerX() < monster.x + index)
				&& (getPlayerY() > monster.y - index) && (getPlayerY() < monster.y + index)) {
			// A hit also turns the monster: direction 1 when the player is to its right, 0
			// otherwise.
			if (getPlayerX() > monster.x) {
				this.monster.setDirection(monster, 1);
			} else {
				this.monster.setDirection(monster, 0);
			}
			return true;
		}

		return false;
	}

	/**
	 * Steps the monster toward the player only when the gap is at least the step. facing becomes
	 * 2 for left and 3 for right, and homeX moves with x.
	 */
	public boolean moveMonsterX(SaveData monster, int step) {
		boolean farEnough = false;
		int x = getPlayerX();
		int monsterX = monster.x;
		int direction = 0;

		// Equal x counts as left.
		direction = x - monsterX > 0 ? 3 : 2;

		// Example: player at 100, monster at 110, step 4: the gap of 10 passes, so the monster
		// moves to 106. A gap of 3 leaves it in place and returns false.
		farEnough = Util.abs(x - monsterX) >= Util.abs(step);
		if ((farEnough) && (direction == 2)) {
			// tryMove only tests here (false is passed). The move is applied below so homeX shifts
			// by the same amount.
			if (tryMove(monster, -step, 0, false)) {
				monster.facing = 2;
				monster.x = monster.x + -step;
				monster.homeX += -step;
				return true;
			}

		} else if ((farEnough) && (direction == 3)) {
			if (tryMove(monster, step, 0, false)) {
				monster.facing = 3;
				monster.x = monster.x + step;
				monster.homeX += step;
				return true;
			}
		}

		return false;
	}

	/**
	 * facing becomes 0 for up and 1 for down, and homeY moves with y.
	 */
	public boolean moveMonsterY(SaveData monster, int step) {
		boolean farEnough = false;
		int y = getPlayerY();
		int monsterY = monster.y;
		int direction = 0;

		// Direction 1 when the player has the larger y; equal y counts as 0.
		direction = y - monsterY > 0 ? 1 : 0;
		farEnough = Util.abs(y - monsterY) >= Util.abs(step);
		if ((farEnough) && (direction == 0)) {
			if (tryMove(monster, 0, -step, false)) {
				monster.facing = 0;
				monster.y = monster.y + -step;
				monster.homeY = monster.homeY + -step;
				return true;
			}

		} else if ((farEnough) && (direction == 1)) {
			if (tryMove(monster, 0, step, false)) {
				monster.facing = 1;
				monster.y = monster.y + step;
				monster.homeY = monster.homeY + step;
				return true;
			}

		}

		return false;
	}

	public void moveAndCollide(int x, int y) {
		// Works in world coordinates, the view plus the hero's screen position. Only one axis is
		// used: x when it is non-zero, otherwise y.
		int heroX = hero.getPosX();
		int heroY = hero.getPosY();
		int mx = map.getViewX();
		int my = map.getViewY();
		int half = hero.hitHalf;
		int sidestep = hero.moveSpeed;

		// Moving right probes both corners of the leading edge. If either is not walkable, it
		// tries to slide down by moveSpeed, then up, turning the hero to face the slide.
		if (x > 0) {
			if ((map.isWalkable(mx + heroX + x + half, my + heroY + y - half))
					&& (map.isWalkable(mx + heroX + x + half, my + heroY + y + half))) {
				// The step is refused only when both probe points hold a monster.
				if (this.monster.hasMonsterAt(mx + heroX + x + half, my + heroY + y - half)
						&& this.monster.hasMonsterAt(mx + heroX + x + half, my + heroY + y + half)) {
					return;
				}
				System.out.println("mx =========" + mx);
				// Past the screen middle, the view scrolls instead of the hero moving, unless
				// map.isBlocked reports the shifted view blocked; then the hero moves.
				if (heroX + x > this.map.screenWidth / 2) {
					System.out.println("mx1 =========" + mx);
					System.out.println("x =========" + x);
					if (map.isBlocked(mx + x, my + y)) {
						System.out.println("mx2 =========" + mx);
						hero.translate(x, y);
					} else {
						System.out.println("mx3 =========" + mx);
						map.scrollView(x, y);
					}
				} else {
					System.out.println("mx4 =========" + mx);
					hero.translate(x, y);
				}
			} else if ((map.isWalkable(mx + heroX + half, my + heroY + half + sidestep))
					&& (map.isWalkable(mx + heroX + half + x, my + heroY + half + sidestep))) {
				if (this.monster.hasMonsterAt(mx + heroX + half, my + heroY + half + sidestep)
						&& this.monster.hasMonsterAt(mx + heroX + half + x, my + heroY + half + sidestep)) {
					return;
				}
				hero.setFacing(hero.DIR_DOWN);

				if (heroY + sidestep > this.map.screenHeight / 2) {
					if (map.isBlocked(mx + 0, my + sidestep)) {
						hero.translate(0, sidestep);
					} else {
						map.scrollView(0, sidestep);
					}
				} else {
					hero.translate(0, sidestep);
				}
			} else if ((map.isWalkable(mx + heroX + half, my + heroY - half - sidestep))
					&& (map.isWalkable(mx + heroX + half + x, my + heroY - half - sidestep))) {
				if (this.monster.hasMonsterAt(mx + heroX + half, my + heroY - half - sidestep)
						&& this.monster.hasMonsterAt(mx + heroX + half + x, my + heroY - half - sidestep)) {
					return;
				}
				hero.setFacing(hero.DIR_UP);
				if (heroY - sidestep < this.map.screenHeight / 2) {
					if (map.isBlocked(mx + 0, my - sidestep)) {
						hero.translate(0, -sidestep);
					} else {
						map.scrollView(0, -sidestep);
					}
				} else {
					hero.translate(0, -sidestep);
				}
			}

		} else if (x < 0) {
			// Left mirrors right, but the slide tries up before down.
			if ((map.isWalkable(mx + heroX + x - half, my + heroY + y - half))
					&& (map.isWalkable(mx + heroX + x - half, my + heroY + y + half))) {
				if (this.monster.hasMonsterAt(mx + heroX + x - half, my + heroY + y - half)
						&& this.monster.hasMonsterAt(mx + heroX + x - half, my + heroY + y + half)) {
					return;
				}

				if (heroX + x < this.map.screenWidth / 2) {
					if (map.isBlocked(mx + x, my + y)) {
						hero.translate(x, y);
					} else {
						map.scrollView(x, y);
					}
				} else {
					hero.translate(x, y);
				}
			} else if ((map.isWalkable(mx + heroX - half, my + heroY - half - sidestep))
					&& (map.isWalkable(mx + heroX - half + x, my + heroY - half - sidestep))) {
				if (this.monster.hasMonsterAt(mx + heroX - half, my + heroY - half - sidestep)
						&& this.monster.hasMonsterAt(mx + heroX - half + x, my + heroY - half - sidestep)) {
					return;
				}
				hero.setFacing(hero.DIR_UP);
				if (heroY - sidestep < this.map.screenHeight / 2) {
					if (map.isBlocked(mx + 0, my - sidestep)) {
						hero.translate(0, -sidestep);
					} else {
						map.scrollView(0, -sidestep);
					}
				} else {
					hero.translate(0, -sidestep);
				}
			} else if ((map.isWalkable(mx + heroX - half, my + heroY + half + sidestep))
					&& (map.isWalkable(mx + heroX - half + x, my + heroY + half + sidestep))) {
				if (this.monster.hasMonsterAt(mx + heroX - half, my + heroY + half + sidestep)
						&& this.monster.hasMonsterAt(mx + heroX - half + x, my + heroY + half + sidestep)) {
					return;
				}
				hero.setFacing(hero.DIR_DOWN);
				if (heroY + sidestep > this.map.screenHeight / 2) {
					if (map.isBlocked(mx + 0, my + sidestep)) {
						hero.translate(0, sidestep);
					} else {
						map.scrollView(0, sidestep);
					}
				} else {
					hero.translate(0, sidestep);
				}
			}

		} else if (y > 0) {
			// Down slides left, then right; up, in the last branch, slides right, then left.
			if ((map.isWalkable(mx + heroX + x - half, my + heroY + y + half))
					&& (map.isWalkable(mx + heroX + x + half, my + heroY + y + half))) {
				if (this.monster.hasMonsterAt(mx + heroX + x - half, my + heroY + y + half)
						&& this.monster.hasMonsterAt(mx + heroX + x + half, my + heroY + y + half)) {
					return;
				}
				if (heroY + y > this.map.screenHeight / 2) {
					if (map.isBlocked(mx + x, my + y)) {
						hero.translate(x, y);
					} else {
						map.scrollView(x, y);
					}
				} else {
					hero.translate(x, y);
				}
			} else if ((map.isWalkable(mx + heroX - sidestep - half, my + heroY + half))
					&& (map.isWalkable(mx + heroX - sidestep - half, my + heroY + half + y))) {
				if (this.monster.hasMonsterAt(mx + heroX - sidestep - half, my + heroY + half)
						&& this.monster.hasMonsterAt(mx + heroX - sidestep - half, my + heroY + half + y)) {
					return;
				}
				hero.setFacing(hero.DIR_LEFT);
				if (heroX - sidestep < this.map.screenWidth / 2) {
					if (map.isBlocked(mx - sidestep, my + 0)) {
						hero.translate(-sidestep, 0);
					} else {
						map.scrollView(-sidestep, 0);
					}
				} else {
					hero.translate(-sidestep, 0);
				}
			} else if ((map.isWalkable(mx + heroX + sidestep + half, my + heroY + half))
					&& (map.isWalkable(mx + heroX + sidestep + half, my + heroY + half + y))) {
				if (this.monster.hasMonsterAt(mx + heroX + sidestep + half, my + heroY + half)
						&& this.monster.hasMonsterAt(mx + heroX + sidestep + half, my + heroY + half + y)) {
					return;
				}
				hero.setFacing(hero.DIR_RIGHT);
				if (heroX + sidestep > this.map.screenWidth / 2) {
					if (map.isBlocked(mx + sidestep, my + 0)) {
						hero.translate(sidestep, 0);
					} else {
						map.scrollView(sidestep, 0);
					}
				} else {
					hero.translate(sidestep, 0);
				}
			}

		} else if (y < 0) {
			if ((map.isWalkable(mx + heroX + x - half, my + heroY + y - half))
					&& (map.isWalkable(mx + heroX + x + half, my + heroY + y - half))) {
				if (this.monster.hasMonsterAt(mx + heroX + x - half, my + heroY + y - half)
						&& this.monster.hasMonsterAt(mx + heroX + x + half, my + heroY + y - half)) {
					return;
				}

				if (heroY + y < this.map.screenHeight / 2) {
					if (map.isBlocked(mx + x, my + y)) {
						hero.translate(x, y);
					} else {
						map.scrollView(x, y);
					}
				} else {
					hero.translate(x, y);
				}
			} else if ((map.isWalkable(mx + heroX + sidestep + half, my + heroY - half))
					&& (map.isWalkable(mx + heroX + sidestep + half, my + heroY - half + y))) {
				if (this.monster.hasMonsterAt(mx + heroX + sidestep + half, my + heroY - half)
						&& this.monster.hasMonsterAt(mx + heroX + sidestep + half, my + heroY - half + y)) {
					return;
				}
				hero.setFacing(hero.DIR_RIGHT);
				if (heroX + sidestep > this.map.screenWidth / 2) {
					if (map.isBlocked(mx + sidestep, my + 0)) {
						hero.translate(sidestep, 0);
					} else {
						map.scrollView(sidestep, 0);
					}
				} else {
					hero.translate(sidestep, 0);
				}
			} else if ((map.isWalkable(mx + heroX - sidestep - half, my + heroY - half))
					&& (map.isWalkable(mx + heroX - sidestep - half, my + heroY - half + y))) {
				if (this.monster.hasMonsterAt(mx + heroX - sidestep - half, my + heroY - half)
						&& this.monster.hasMonsterAt(mx + heroX - sidestep - half, my + heroY - half + y)) {
					return;
				}
				hero.setFacing(hero.DIR_LEFT);
				if (heroX - sidestep < this.map.screenWidth / 2) {
					if (map.isBlocked(mx - sidestep, my + 0)) {
						hero.translate(-sidestep, 0);
					} else {
						map.scrollView(-sidestep, 0);
					}
				} else {
					hero.translate(-sidestep, 0);
				}
			}
		}
	}

	public static void drawRoundFrame(int innerColor, int frameColor, int x, int y, int width, int height) {

		// 画出游戏框
		GameCanvas.graphics.setColor(0x000000);
		// Four round rectangles, each inset by 1 px: black, innerColor, frameColor, black, all
		// with arcs 5 wide and 3 high.
		GameCanvas.graphics.drawRoundRect(x, y, width, height, 5, 3);

		GameCanvas.graphics.setColor(innerColor);
		// 外面框的线1
		GameCanvas.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 3);

		GameCanvas.graphics.setColor(frameColor);
		// 外面框的线2
		GameCanvas.graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 5, 3);

		GameCanvas.graphics.setColor(0x000000);
		// 最里面的框
		GameCanvas.graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 5, 3);

	}

	public int getPlayerX() {
		// World x is the view offset plus the hero's screen x; monster hit and chase checks use
		// this space.
		return map.getViewX() + hero.getPosX();
	}

	public int getPlayerY() {
		return map.getViewY() + hero.getPosY();
	}

}
