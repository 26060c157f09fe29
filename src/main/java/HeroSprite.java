/*
 * Models the player hero: its level-based stats, experience and gold, an animation state machine
 * driven by key input and repeated updates, and the drawing of the current frame from packed
 * sprite tables. update dispatches on state to updateAction, updateDash or updateDeath, or only
 * loads images when standing or walking, and then calls drawFrame. drawFrame maps state and facing
 * through actionFrameMap to an action id, whose sequence table lists part rows of a paired
 * frame-data table. handleKey turns key codes into steps, facing changes and a four-slot combo
 * buffer that updateAction reads to pick the next animation. Many methods read and write
 * StageScene.instance.hero rather than this object, and currentLevel is static, so stats are
 * shared with whatever hero the scene holds; the constructor calls reset, which reads
 * GameCanvas.instance, so that object has to exist first.
 */
import javax.microedition.lcdui.Image;

public class HeroSprite {

	boolean paused = false;
	int tickCount = 0;
	/**
	 * The shown methods set it to STAND, WALK, JUMP, FALL, HIT, DASH or SPECIAL. It is both the
	 * switch key of update and a row index of actionFrameMap, which has rows for values 0 through
	 * 13.
	 */
	public int state; // 状态
	public final int ACTION_STAND = 0; // 站立
	public final int ACTION_WALK = 1;
	public final int ACTION_RUN = 2;
	public final int ACTION_JUMP = 3;
	public final int ACTION_FALL = 4;
	public final int ACTION_HIT = 5;
	public final int ACTION_DASH = 6;
	public final int ACTION_ATTACK = 7;
	public final int ACTION_COMBO = 8;
	public final int ACTION_SKILL = 9;
	public final int ACTION_BLOCK = 10;
	public final int ACTION_DEAD = 11;
	public final int ACTION_CAST = 12;
	public final int ACTION_SPECIAL = 13;
	public final int ACTION_ULTIMATE = 15;

	public final int MAX_HEALTH = 30;
	public final int MAX_ENERGY = 40;
	public int hitEffectCapacity = 10;
	/**
	 * Sized once from hitEffectCapacity. takeHit wraps its index against hitEffectCapacity, so
	 * changing that field later without reallocating this array would run past its end.
	 */
	ClickArea[] hitEffects = new ClickArea[hitEffectCapacity];
	public int nextHitEffect = 0;
	/**
	 * Nine image slots, indexed by the first column of each frame-data row. Slot 0 holds the
	 * stand-and-move sheet, slot 1 the attack sheet for the current facing and slot 6 the death
	 * sheet. update releases most slots while the hero stands, and the other methods reload a slot
	 * when they find it null.
	 */
	private Image[] frameImages = new Image[9];
	public int frameIndex;
	/**
	 * Also the column index of actionFrameMap, so it has to stay within 0..3. handleKey pairs
	 * DIR_UP (0) with a negative y step and DIR_LEFT (2) with a negative x step.
	 */
	public int facing;
	public int posX = 0;
	public int posY = 0;
	public int DIR_UP = 0;
	public int DIR_DOWN = 1;
	public int DIR_LEFT = 2;
	public int DIR_RIGHT = 3;
	public int DIR_NONE = 4;
	/**
	 * Pixels moved per direction-key press in handleKey and per attack step in applyAttackMove.
	 */
	public int moveSpeed = 8;
	public int hitHalf = 8;
	public int nLength;
	public int maValues1;
	public int selectCode;
	public int flags;
	public int luck;
	public int bonusAttack;
	public int attackCooldown;
	public int stepCounter;
	public int jumpHeight;
	public int fallSpeed;
	public int gainedGold;
	public int shieldValue;
	public int scrollFlag = 0;
	public int messageTimer = 15;
	public int stateFlag = 0;
	public int bonusTime;
	public int strength;
	public int vitality;
	public int spirit;
	public int agility;
	public int dexterity;
	public int nextLevelExp;
	public int currentExp;
	public int rageValue;
	public int maxHp;
	public int maxMp;
	public int hp;
	public int mp;
	public int healAmount;
	public int damageTaken;
	public int hitCount;
	public int gridRows;
	public int menuChoice;
	public int attack;
	public int defense;
	public int gridX;
	public int gridY;
	public int gridZ;
	public int gridW;
	public int maxLevel;
	/**
	 * Static, so every HeroSprite shares one level, and reset, gainExp and loadStats change it for
	 * all of them. getTableValue divides it by 10 to pick a table column.
	 */
	public static int currentLevel;
	public int gold;
	public final int MAX_GOLD = 9999999;
	public int attackFrames;
	public String[] heroNames = { "\u5e73\u6c11", "\u52cb\u7235", "\u7537\u7235", "\u5b50\u7235", "\u4f2f\u7235",
			"\u4faf\u7235", "\u516c\u7235", "\u738b\u7235" };
	public int[] frameCounts = { 0, 2, 3, 3, 2, 2, 3, 5 };
	public int roundCount;
	public int[] expTable = { 0, 150, 300, 600, 1200, 2400, 4800, 9600, 10400 };
	/**
	 * One slot per stat, written by saveStats and read back by loadStats in the same index order.
	 * A new stat needs a new slot in both methods and a larger array.
	 */
	public int[] savedStats = new int[23];
	public boolean isSaved = false;
	/**
	 * Read through getTableValue, which picks the column from the level band: at level 25 the
	 * column is 2, so row 1 gives 81.
	 */
	public int[][] damageTable = {
			{ 25, 50, 75, 100, 125, 150, 175, 200, 225, 250 },
			{ 27, 54, 81, 108, 135, 162, 189, 216, 243, 270 },
			{ 30, 60, 90, 120, 150, 180, 210, 240, 270, 300 },
			{ 34, 68, 102, 136, 170, 204, 238, 272, 306, 340 }
	};
	/**
	 * Read like damageTable, and each row holds its first entry times 1 to 10. Row 4 at level 42
	 * reads column 4 and gives 145.
	 */
	public int[][] statTable = {
			{ 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 },
			{ 20, 40, 60, 80, 100, 120, 140, 160, 180, 200 },
			{ 22, 44, 66, 88, 110, 132, 154, 176, 198, 220 },
			{ 25, 50, 75, 100, 125, 150, 175, 200, 225, 250 },
			{ 29, 58, 87, 116, 145, 174, 203, 232, 261, 290 },
			{ 34, 68, 102, 136, 170, 204, 238, 272, 306, 340 },
			{ 40, 80, 120, 160, 200, 240, 280, 320, 360, 400 },
			{ 47, 94, 141, 188, 235, 282, 329, 376, 423, 470 },
			{ 55, 110, 165, 220, 275, 330, 385, 440, 495, 550 },
			{ 64, 128, 192, 256, 320, 384, 448, 512, 576, 640 }
	};
	ClickArea effect;
	public boolean landedHit = false;
	public int pendingAction = 0;
	public boolean inputPressed = false;
	/**
	 * startLanding picks JUMP while this is true and FALL when it is false; it starts true.
	 */
	private boolean preferRight = true;
	/**
	 * Set by the call that starts a dash and cleared when the dash finishes and the hero returns
	 * to standing.
	 */
	public boolean dashing = false;
	/**
	 * The last key passed to handleKey. clearPendingKey resets it only when the released key
	 * matches.
	 */
	int pendingKey = 0;
	int comboSize = 4;
	/**
	 * handleKey writes 53 into successive slots, and isComboComplete reads them. comboIndex is the
	 * last filled slot, or -1 when the buffer is empty.
	 */
	int[] comboKeys = new int[comboSize];
	int comboIndex = -1;
	final int comboTimerMax = 15;
	/**
	 * Refilled to comboTimerMax on each attack press. handleKey clears the whole buffer once this
	 * is below zero.
	 */
	public int comboTimer = 15;
	/**
	 * update compares this with facing, so the facing-dependent attack sheet is swapped only when
	 * facing actually changes.
	 */
	int lastFacing = 0;
	private final int KEY_NONE = 0x0;
	private final int KEY_ONE = 0x1;
	private final int KEY_TWO = 0x2;
	private final int KEY_THREE = 0x3;
	private final int KEY_FOUR = 0x4;
	private final int KEY_FIVE = 0x5;
	private final int KEY_SIX = 0x6;
	private final int KEY_SEVEN = 0x7;
	private final int KEY_EIGHT = 0x8;
	private final int KEY_NINE = 0x9;
	private final int KEY_TEN = 0xa;
	private final int KEY_ELEVEN = 0xb;
	private final int KEY_TWELVE = 0xc;
	private final int KEY_SIXTEEN = 0x10;
	private final int KEY_SEVENTEEN = 0x11;
	private final int KEY_EIGHTEEN = 0x12;
	private final int KEY_NINETEEN = 0x13;
	private final int KEY_TWENTY = 0x14;
	private final int KEY_TWENTY_ONE = 0x15;
	/**
	 * drawFrame reads each frame-data row as image slot, source x, source y, width, height, and
	 * the x and y offsets from the hero position. A part that names slot 7 ends the drawing of
	 * that frame.
	 */
	private int[][] frameDataStand = {
			{ 0, 0, 0, 22, 48, -8, -48 }, { 0, 23, 0, 22, 48, -7, -48 }
	};
	private int[][] frameDataWalk = {
			{ 0, 95, 2, 23, 46, -13, -46 }, { 0, 118, 5, 23, 43, -12, -43 }
	};
	private int[][] frameDataRun = {
			{ 0, 46, 2, 23, 46, -13, -46 }, { 0, 70, 2, 24, 46, -14, -46 }
	};
	private int[][] frameDataJump = {
			{ 0, 38, 51, 46, 26, -7, -26 }, { 0, 86, 53, 38, 24, -7, -25 },
			{ 0, 124, 51, 45, 26, -9, -26 }, { 0, 86, 53, 38, 24, -7, -25 }
	};
	private int[][] frameDataFall = {
			{ 0, 191, 23, 45, 26, -33, -24 }, { 0, 170, 50, 43, 27, -31, -24 },
			{ 0, 213, 50, 44, 27, -34, -23 }, { 0, 170, 50, 43, 27, -31, -24 }
	};
	private int[][] frameDataHit = {
			{ 0, 142, 1, 24, 48, -12, -48 }, { 0, 166, 2, 25, 47, -14, -47 },
			{ 0, 241, 22, 35, 24, -8, -25 }, { 0, 0, 52, 38, 25, -7, -26 }
	};
	private int[][] frameDataDash = {
			{ 1, 0, 0, 27, 45, -19, -24 }, { 1, 83, 10, 46, 26, -5, -40 },
			{ 1, 27, 0, 55, 45, -7, -45 }, { 1, 83, 10, 46, 26, -5, -40 }
	};
	private int[][] frameDataAttack = {
			{ 1, 0, 0, 26, 53, -7, -53 }, { 1, 82, 13, 47, 32, -40, -19 },
			{ 1, 25, 16, 56, 28, -46, -28 }, { 1, 82, 13, 47, 32, -40, -19 }
	};
	private int[][] frameDataCombo = {
			{ 1, 0, 0, 19, 63, -9, -63 }, { 1, 68, 14, 36, 41, -31, -40 },
			{ 1, 20, 35, 45, 28, -7, -25 }, { 1, 68, 14, 36, 41, -31, -40 }
	};
	private int[][] frameDataSkill = {
			{ 1, 0, 0, 27, 45, -19, -24 }, { 1, 83, 10, 46, 26, -5, -40 },
			{ 1, 27, 0, 55, 45, -7, -45 }, { 1, 83, 10, 46, 26, -5, -40 }
	};
	private int[][] frameDataGuard = {
			{ 1, 0, 0, 26, 53, -7, -53 }, { 1, 82, 13, 47, 32, -40, -19 },
			{ 1, 25, 16, 56, 28, -46, -28 }, { 1, 82, 13, 47, 32, -40, -19 }
	};
	private int[][] frameDataCast = {
			{ 1, 0, 0, 19, 63, -9, -63 }, { 1, 68, 14, 36, 41, -31, -40 },
			{ 1, 20, 35, 45, 28, -7, -25 }, { 1, 68, 14, 36, 41, -31, -40 }
	};
	private int[][] frameDataDead = {
			{ 0, 0, 0, 22, 48, -8, -48 }, { 0, 0, 0, 22, 48, -8, -48 }
	};
	private int[][] frameDataSpecial = {
			{ 0, 95, 2, 23, 46, -13, -46 }, { 0, 95, 2, 23, 46, -13, -46 },
			{ 0, 95, 2, 23, 46, -13, -46 }
	};
	private int[][] frameDataUltimate = {
			{ 0, 46, 2, 23, 46, -13, -46 }, { 0, 46, 2, 23, 46, -13, -46 }
	};
	private int[][] frameDataBlock = {
			{ 6, 0, 1, 49, 49, -25, -18 }, { 6, 51, 1, 49, 49, -25, -18 }
	};
	/**
	 * Each sequence row is one animation frame and lists part indexes into the paired frame-data
	 * table, with -1 ending the list. The number of rows is the frame count that getFrameCount
	 * reports.
	 */
	private int[][] actionSeqStand = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 }
	};
	private int[][] actionSeqWalk = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 }
	};
	private int[][] actionSeqRun = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 }
	};
	private int[][] actionSeqJump = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 2, -1 }, { 2, -1 }, { 2, -1 }
	};
	private int[][] actionSeqFall = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 2, -1 }, { 2, -1 }, { 2, -1 }
	};
	private int[][] actionSeqHit = {
			{ 0, -1 }, { 0, -1 }, { 1, -1 }, { 1, -1 }, { 2, -1 }, { 2, -1 }, { 2, -1 },
			{ 3, -1 }, { 3, -1 }, { 3, -1 }
	};
	private int[][] actionSeqDash = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqAttack = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqCombo = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqSkill = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqBlock = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqCast = {
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 1, 2, -1 }, { 1, 2, -1 }, { 1, 2, -1 },
			{ 2, 1 }, { 2, 1 }
	};
	private int[][] actionSeqIdle = {
			{ 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }
	};
	private int[][] actionSeqSpecial = {
			{ 0, 1, 2, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, -1 }
	};
	private int[][] actionSeqUltimate = {
			{ 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, -1 }
	};
	private int[][] actionSeqExtra = {
			{ 0, -1 }, { 1, -1 }, { 0, -1 }, { 1, -1 }, { 0, -1 }, { 1, -1 }, { 0, -1 }
	};
	// row: state, column: facing -> action id
	private int[][] actionFrameMap = {
			{ 0, 1, 2, 2 }, { 3, 4, 5, 5 }, { 8, 9, 10, 11 }, { 6, 7, 8, 8 }, { 16, 17, 18, 18 }, { 16, 17, 18, 18 },
			{ 9, 10, 11, 11 }, { 28, 29, 30, 31 }, { 32, 32, 32, 32 }, { 33, 33, 33, 33 },
			{ 36, 37, 38, 38 }, { 34, 34, 34, 34 }, { 32, 32, 32, 32 }, { 12, 12, 12, 12 }
	};

	/**
	 * Places the hero at (104, 104) before reset fills in the stats. reset reads
	 * GameCanvas.instance, so that object must already be set.
	 */
	public HeroSprite() {
		setPosition(104, 104);
		reset();
	}

	/**
	 * Drops every sheet. update, updateAction and updateDeath load the ones they need again when
	 * they find a slot null.
	 */
	public void releaseImages() {
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = null;
		}
	}

	public void updateStats() {
		// Rebuilds the derived fields from the level alone. It sets agility to 0, so
		// earlier change* adjustments to the grid values are dropped. At level 2: strength 17,
		// vitality 21, spirit 8, dexterity 10, maxHp 885, maxMp 120.
		strength = 12 + currentLevel * 3 - 1;
		vitality = 12 + currentLevel * 5 - 1;
		spirit = 7 + currentLevel - 1;
		agility = 0;
		dexterity = 9 + currentLevel - 1;
		maxHp = 150 + vitality * 35;
		maxMp = 80 + spirit * 5;
		// hp is refilled to the new maxHp and mp is emptied here; gainExp fills mp right after
		// calling this.
		hp = maxHp;
		mp = 0;
		// Strength counts times 4 here but times 3 in reset, so at level 2 attack is 118 and
		// defense is 50.
		attack = 0 + strength * 4 + 50;
		defense = 0 + dexterity * 2 + 30;
		gridX = spirit / 2 + agility / 5;
		gridY = dexterity * 2;
		gridZ = dexterity * 3;
		gridW = strength * 3 + dexterity;
	}

	public void reset() {
		maxLevel = 99;
		currentLevel = 1;
		// This gives 41 at level 1. gainExp overwrites it with 40 plus 20 per level before
		// comparing, which is 60 at level 1.
		nextLevelExp = 40 + 1 * currentLevel;
		currentExp = 0;
		// At level 1 this gives strength 15, vitality 16, spirit 7, dexterity 9, maxHp
		// 4150, maxMp 115, attack 95, defense 48, gridX 3, gridY 18, gridZ 27 and
		// gridW 54.
		strength = 12 + currentLevel * 2 - 1 + 2;
		vitality = 12 + currentLevel * 5 - 1;
		spirit = 7 + currentLevel - 1;
		agility = 0;
		dexterity = 9 + currentLevel - 1;
		maxHp = 150 + vitality * 10 * 25;
		maxMp = 80 + spirit * 5;
		hp = maxHp;
		mp = 0;
		// attackFrames is 2 when a save was requested and 5 otherwise.
		if (GameCanvas.instance.saveRequested) {
			attackFrames = 2;
		} else {
			attackFrames = 5;
		}
		roundCount = 0;
		attack = 0 + strength * 3 + 50;
		defense = 0 + dexterity * 2 + 30;
		gridX = spirit / 2 + agility / 5;
		gridY = dexterity * 2;
		gridZ = dexterity * 3;
		gridW = strength * 3 + dexterity;
		gold = 1000;
		rageValue = 0;
		// These loads run after every default above is set, so nothing they write to this object
		// is reset afterwards.
		if (GameCanvas.instance.saveFlag == 1) {
			GameCanvas.instance.loadHeroInfo();
			GameCanvas.instance.loadOverNotes();
		}
	}

	/**
	 * Reads from StageScene.instance.hero, not from this object. On another instance it snapshots
	 * the scene's hero into this object's array.
	 */
	public void saveStats() {
		savedStats[0] = StageScene.instance.hero.maxLevel;
		savedStats[1] = StageScene.instance.hero.currentLevel;
		savedStats[2] = StageScene.instance.hero.nextLevelExp;
		savedStats[3] = StageScene.instance.hero.currentExp;
		savedStats[4] = StageScene.instance.hero.strength;
		savedStats[5] = StageScene.instance.hero.vitality;
		savedStats[6] = StageScene.instance.hero.spirit;
		savedStats[7] = StageScene.instance.hero.agility;
		savedStats[8] = StageScene.instance.hero.dexterity;
		savedStats[9] = StageScene.instance.hero.maxHp;
		savedStats[10] = StageScene.instance.hero.maxMp;
		savedStats[11] = StageScene.instance.hero.hp;
		savedStats[12] = StageScene.instance.hero.mp;
		savedStats[13] = StageScene.instance.hero.attackFrames;
		savedStats[14] = StageScene.instance.hero.roundCount;
		savedStats[15] = StageScene.instance.hero.attack;
		savedStats[16] = StageScene.instance.hero.defense;
		savedStats[17] = StageScene.instance.hero.gridX;
		savedStats[18] = StageScene.instance.hero.gridY;
		savedStats[19] = StageScene.instance.hero.gridZ;
		savedStats[20] = StageScene.instance.hero.gridW;
		savedStats[21] = StageScene.instance.hero.gold;
		savedStats[22] = StageScene.instance.hero.rageValue;
	}

	/**
	 * Writes into the scene's hero, including the static currentLevel. Derived values come back
	 * exactly as saved and are not recomputed.
	 */
	public void loadStats() {
		StageScene.instance.hero.maxLevel = savedStats[0];
		StageScene.instance.hero.currentLevel = savedStats[1];
		StageScene.instance.hero.nextLevelExp = savedStats[2];
		StageScene.instance.hero.currentExp = savedStats[3];
		StageScene.instance.hero.strength = savedStats[4];
		StageScene.instance.hero.vitality = savedStats[5];
		StageScene.instance.hero.spirit = savedStats[6];
		StageScene.instance.hero.agility = savedStats[7];
		StageScene.instance.hero.dexterity = savedStats[8];
		StageScene.instance.hero.maxHp = savedStats[9];
		StageScene.instance.hero.maxMp = savedStats[10];
		StageScene.instance.hero.hp = savedStats[11];
		StageScene.instance.hero.mp = savedStats[12];
		StageScene.instance.hero.attackFrames = savedStats[13];
		StageScene.instance.hero.roundCount = savedStats[14];
		StageScene.instance.hero.attack = savedStats[15];
		StageScene.instance.hero.defense = savedStats[16];
		StageScene.instance.hero.gridX = savedStats[17];
		StageScene.instance.hero.gridY = savedStats[18];
		StageScene.instance.hero.gridZ = savedStats[19];
		StageScene.instance.hero.gridW = savedStats[20];
		StageScene.instance.hero.gold = savedStats[21];
		StageScene.instance.hero.rageValue = savedStats[22];
	}

	/**
	 * The change methods subtract the old field's share of each derived value, apply the delta,
	 * then add the new share back. That keeps integer division consistent. With strength going
	 * from 13 to 14, attack drops by 6 and gains 7. Changing the field before the subtraction
	 * would leave the derived values off.
	 */
	public void changeStrength(int delta) {
		attack -= strength / 2;
		strength += delta;
		attack += strength / 2;
	}

	/**
	 * With vitality going from 16 to 17, maxHp drops 128 and gains 136, a net rise of 8. Defense
	 * loses 8 and regains 8, so it stays the same.
	 */
	public void changeVitality(int i) {
		maxHp -= vitality * 8;
		defense -= vitality / 2;
		vitality += i;
		maxHp += vitality * 8;
		defense += vitality / 2;
	}

	/**
	 * With spirit going from 7 to 8, maxMp rises by a net 5, and gridX drops 3 and gains 4.
	 */
	public void changeSpirit(int i) {
		maxMp -= spirit * 5;
		gridX -= spirit / 2;
		spirit += i;
		maxMp += spirit * 5;
		gridX += spirit / 2;
	}

	/**
	 * With agility going from 0 to 5, gridX and gridY each gain 1 and gridZ gains 2. gridW gains
	 * nothing until agility reaches 20.
	 */
	public void changeAgility(int i) {
		gridX -= agility / 5;
		gridY -= agility / 5;
		gridZ -= agility / 2;
		gridW -= agility / 20;

		agility += i;

		gridX += agility / 5;
		gridY += agility / 5;
		gridZ += agility / 2;
		gridW += agility / 20;
	}

	/**
	 * With dexterity going from 9 to 10, gridY drops 4 and gains 5, and gridW drops 0 and gains 1.
	 */
	public void changeDexterity(int delta) {
		gridY -= dexterity / 2;
		gridW -= dexterity / 10;
		dexterity += delta;
		gridY += dexterity / 2;
		gridW += dexterity / 10;
	}

	/**
	 * Only the upper bound is clamped: 9999990 plus 20 gives 9999999.
	 */
	public void addGold(int amount) {
		gold += amount;
		if (gold > MAX_GOLD) {
			gold = MAX_GOLD;
		}
	}

	public void changeAttack(int delta) {
		attack += delta;
	}

	/**
	 * Unlike changeAttack, which changes this object, this changes the scene's hero.
	 */
	public void changeDefense(int delta) {
		StageScene.instance.hero.defense += delta;
	}

	public void changeGridZ(int i) {
		gridZ += i;
	}

	public void changeGridW(int i) {
		gridW += i;
	}

	public void restoreHpAndMp() {
		StageScene.instance.hero.hp = StageScene.instance.hero.maxHp;
		StageScene.instance.hero.mp = StageScene.instance.hero.maxMp;
	}

	/**
	 * The threshold is recomputed as 40 plus 20 per level, and each call also restores 30 hp up to
	 * maxHp. One call raises at most one level and carries the surplus over. At level 1 with 50
	 * exp, gaining 20 crosses 60, so the level becomes 2, currentExp becomes 10 and rage rises by
	 * 3.
	 */
	public void gainExp(int exp) {
		StageScene.instance.hero.nextLevelExp = 40 + 20 * currentLevel;
		hp += 30;
		if (hp > maxHp) {
			hp = maxHp;
		}
		if (StageScene.instance.hero.currentExp + exp >= StageScene.instance.hero.nextLevelExp) {
			currentLevel++;
			StageScene.instance.hero.rageValue += 3;
			StageScene.instance.hero.currentExp = StageScene.instance.hero.currentExp + exp
					- StageScene.instance.hero.nextLevelExp;
			// showLevelUp is set just before the test, so every level-up recomputes the stats and
			// refills hp and mp.
			StageScene.instance.showLevelUp = true;
			if (StageScene.instance.showLevelUp) {
				updateStats();
				StageScene.instance.hero.hp = StageScene.instance.hero.maxHp;
				StageScene.instance.hero.mp = StageScene.instance.hero.maxMp;
			}
			StageScene.levelUpTimer = 0;
		} else
			StageScene.instance.hero.currentExp += exp;
	}

	/**
	 * gap equals targetLevel minus the hero's level, plus 7. A gap of 3 to 10 grants gap times 2,
	 * a gap of 11 to 14 grants 16 minus gap times 2, and any other gap grants 2. At equal levels
	 * the gap is 7 and 14 exp is granted. A target 5 levels higher gives gap 12 and 8 exp.
	 */
	public void gainExpByLevel(int targetLevel) {
		int heroLevel = StageScene.instance.hero.currentLevel;
		int multiplier = 2;
		int gap = 10 + (targetLevel - (heroLevel + 3));

		if (gap >= 3 && 14 >= gap) {
			if (gap <= 10) {
				gainExp(gap * multiplier);
			} else
				gainExp((16 - gap) * multiplier);
		} else {
			gainExp(1 * multiplier);
		}
	}

	public void setFacing(int i) {
		facing = i;
	}

	/**
	 * While standing, this advances the stand loop. From any other state it restarts at frame 0 of
	 * the stand, which is how finished animations return to idle, and it clears the scene hero's
	 * menuChoice. Stand sequences have 6 rows for every facing, so frameIndex wraps from 5 to 0.
	 */
	public void cycleStandFrame() {
		if (state == ACTION_STAND) {
			frameIndex = frameIndex + 1;
			frameIndex = frameIndex % getFrameCount(ACTION_STAND, facing);
		} else {
			frameIndex = 0;
			state = ACTION_STAND;
			StageScene.instance.hero.menuChoice = 0;
		}
	}

	/**
	 * Row 1 of actionFrameMap maps facings 0 and 1 to 6-frame sequences and facings 2 and 3 to the
	 * 10-frame hit sequence, so the wrap point depends on facing.
	 */
	public void cycleWalkFrame() {
		if (state == ACTION_WALK) {
			frameIndex++;
			frameIndex %= getFrameCount(ACTION_WALK, facing);
		} else {
			state = ACTION_WALK;
			frameIndex = 0;
		}
	}

	/**
	 * Returns 0 for a null table or a row past the end. The column is the level divided by 10, so
	 * levels 0 to 9 read column 0 and level 37 reads column 3.
	 */
	public int getTableValue(int[][] table, int row) {
		if (table == null) {
			return 0;
		}
		int value = 0;
		int column = currentLevel / 10;
		if (row < table.length) {
			value = table[row][column];
		}
		return value;
	}

	/**
	 * Keeps the scene hero's hp between 0 and maxHp. With maxHp 885 and hp 880, a change of +20
	 * gives 885 and a change of -900 gives 0.
	 */
	public void changeHp(int i) {
		StageScene.instance.hero.hp += i;
		if (StageScene.instance.hero.hp < 0)
			StageScene.instance.hero.hp = 0;
		if (StageScene.instance.hero.hp > StageScene.instance.hero.maxHp)
			StageScene.instance.hero.hp = StageScene.instance.hero.maxHp;
	}

	/**
	 * Adds healAmount to the scene hero's hp and caps the result only at maxHp.
	 */
	public void heal() {
		int step = StageScene.instance.hero.healAmount;
		StageScene.instance.hero.hp += step;
		if (StageScene.instance.hero.hp > StageScene.instance.hero.maxHp)
			StageScene.instance.hero.hp = StageScene.instance.hero.maxHp;
	}

	/**
	 * Drives the attack animations in JUMP, FALL and HIT. From a grounded state it picks the next
	 * animation from the combo buffer: four buffered presses start HIT, three start JUMP, two
	 * start FALL, and one goes through startLanding. Once airborne, each call advances a frame,
	 * calls heroAttack on frame 1 and returns to standing after the last frame.
	 */
	public void updateAction() {
		if (StageScene.instance.mapType != 0) {
			// Outside map type 0 the attack sheet for the current facing is loaded on demand.
			// Facings 2 and 3 share one sheet because drawFrame mirrors the right-facing parts.
			if (frameImages[1] == null) {
				switch (facing) {
					case 0:
						frameImages[1] = Util.loadImage("Hero_Attack0");
						break;
					case 1:
						frameImages[1] = Util.loadImage("Hero_Attack1");
						break;
					case 2:
						frameImages[1] = Util.loadImage("Hero_Attack2");
						break;
					case 3:
						frameImages[1] = Util.loadImage("Hero_Attack2");
						break;
				}
			}
			if (frameImages[7] == null) {
			}
		}
		// A grounded press first steps 4 pixels through moveBackward, whose direction matches
		// facing, and only then reads the buffer.
		if (!isAirborne()) {
			if (state != ACTION_HIT) {
				moveBackward(4);
			}
			// Indexes 3, 2 and 1 are tested from the longest combo down, so a full buffer wins
			// over shorter matches.
			if (isComboComplete(comboSize - 1)) {
				frameIndex = 0;
				state = ACTION_HIT;
			} else if (isComboComplete(comboSize - 2)) {
				frameIndex = 0;
				state = ACTION_JUMP;
			} else if (isComboComplete(comboSize - 3)) {
				frameIndex = 0;
				state = ACTION_FALL;
			} else {
				startLanding();
			}
			return;
		}

		// The modulo brings frameIndex back into range after a switch from a longer animation.
		// JUMP, FALL and HIT map to 8-frame sequences for every facing.
		frameIndex = frameIndex % getFrameCount(state, facing);
		if (frameIndex == 1) {
			StageScene.instance.heroAttack();
			if (inputPressed) {
			}

			if (isComboComplete(2) && inputPressed) {
			}
		}
		if (state == ACTION_HIT) {
			// In HIT, a press held on frame 3 queues ACTION_ATTACK in pendingAction.
			if (frameIndex == 3 && inputPressed) {
				pendingAction = ACTION_ATTACK;
			}
		}
		// Because the increment comes before the test, the last frame drawn is the count minus 1;
		// reaching the count hands over to cycleStandFrame.
		frameIndex++;
		if (frameIndex == getFrameCount(state, facing)) {
			cycleStandFrame();
		}
	}

	/**
	 * Returns true exactly when slot 0 and slot index both hold 53. The first pass decides, unless
	 * slot 0 holds 53 and slot index does not; then the scan ends false. Because handleKey fills
	 * slots in order, this is true once at least index plus 1 presses are buffered.
	 */
	public boolean isComboComplete(int index) {
		for (int i = 0; i < comboSize; i++) {
			if (comboKeys[i] != 53) {
				return false;
			} else if (comboKeys[index] == 53) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts at frame 0 of JUMP, or of FALL when preferRight is false.
	 */
	public void startLanding() {
		frameIndex = 0;
		if (preferRight) {
			state = ACTION_JUMP;
		} else {
			state = ACTION_FALL;
		}
	}

	/**
	 * The first call enters SPECIAL at frame 0 and loads the death sheet into slot 6, unless the
	 * scene controller is running; in that case nothing happens. Later calls advance one frame
	 * each, start script 100 once on reaching the last frame, and then hold there. SPECIAL maps to
	 * a 7-row sequence for every facing, so the script starts when frameIndex becomes 6.
	 */
	public void updateDeath() {
		if (state == ACTION_SPECIAL) {
			frameIndex = frameIndex % getFrameCount(ACTION_SPECIAL, facing);
			if (frameIndex < getFrameCount(state, facing) - 1) {
				frameIndex = frameIndex + 1;
				if (frameIndex == getFrameCount(state, facing) - 1) {
					StageScene.instance.controller.startScript(100);
				}
			}
		} else if (StageScene.instance.controller.running) {
		} else {
			frameIndex = 0;
			state = ACTION_SPECIAL;
			if (this.frameImages[6] == null) {
				this.frameImages[6] = Util.loadImage("HeroDead");
			}
		}
	}

	public void updateDash() {
		// The first call starts the dash and the following calls advance it.
		if (state == ACTION_DASH) {
			// Row 6 of actionFrameMap maps every facing to a 5-row sequence, so a dash ends on the
			// fifth call after the one that started it.
			frameIndex = frameIndex % getFrameCount(ACTION_DASH, facing);
			frameIndex++;
			if (frameIndex == getFrameCount(state, facing)) {
				// When mapKey is at most 3, hp is raised to at least half of maxHp
				// when the dash ends. On other maps it is checked for zero, which leads into the
				// death state.
				if (StageScene.instance.mapKey <= 3) {
					if (hp <= maxHp / 2) {
						hp = maxHp / 2;
					}
					cycleStandFrame();
					dashing = false;
				} else {
					if (StageScene.instance.hero.hp <= 0) {
						StageScene.instance.hero.hp = 0;
						updateDeath();
					} else {
						cycleStandFrame();
						dashing = false;
					}
				}
			}
		} else {
			frameIndex = 0;
			state = ACTION_DASH;
			dashing = true;
		}
	}

	/**
	 * The hero reacts only if the player stands within attackReach of monster on the side named by facing,
	 * and within attackWidth of it on the other axis. For dir 0 with y 100 and attackReach 30, playerY
	 * must fall between 70 and 100. The margin is 0 and has no effect.
	 */
	public void checkMonsterHit(SaveData monster) {
		// No damage is taken in SPECIAL, BLOCK or DEAD.
		if (state == ACTION_SPECIAL || state == ACTION_BLOCK || state == ACTION_DEAD) {
		} else {
			// This local facing is the monster's and shadows the field. setFacing below turns the
			// hero toward the monster: DIR_DOWN when the hero is above it, DIR_UP when below,
			// DIR_RIGHT when to its left.
			int facing = monster.facing;
			int margin = 0;
			int playerX = StageScene.instance.getPlayerX();
			int playerY = StageScene.instance.getPlayerY();
			int attackWidth = monster.attackWidth;
			int attackReach = monster.attackReach;

			if (facing == 0) {
				if (playerY > monster.y + margin - attackReach
						&& monster.y > playerY
						&& playerX < monster.x + attackWidth
						&& playerX > monster.x - attackWidth) {
					setFacing(DIR_DOWN);
					takeHit(monster.attack);
				}
			} else if (facing == 1) {
				if (playerY < monster.y - margin + attackReach
						&& monster.y < playerY
						&& playerX < monster.x + attackWidth
						&& playerX > monster.x - attackWidth) {
					setFacing(DIR_UP);
					takeHit(monster.attack);
				}
			} else if (facing == 2) {
				if (playerX > monster.x + margin - attackReach
						&& monster.x > playerX
						&& playerY < monster.y + attackWidth
						&& playerY > monster.y - attackWidth) {
					setFacing(DIR_RIGHT);
					takeHit(monster.attack);
				}
			} else if (facing == 3) {
				// For facing 3, both sides of the monster count. The two x tests exclude each
				// other, so one call deals at most one hit. For facing 2, only the side with the
				// lower x counts.
				if (playerX > monster.x + margin - attackReach
						&& monster.x > playerX
						&& playerY < monster.y + attackWidth
						&& playerY > monster.y - attackWidth) {
					setFacing(DIR_RIGHT);
					takeHit(monster.attack);
				}

				if (monster.x < playerX
						&& playerX < monster.x - margin + attackReach
						&& playerY < monster.y + attackWidth
						&& playerY > monster.y - attackWidth) {
					setFacing(DIR_LEFT);
					takeHit(monster.attack);
				}
			}
		}
	}

	/**
	 * Computes damage from the given attack, records it in the next hit-effect slot, subtracts it
	 * from the scene hero's hp and advances the dash reaction through updateDash.
	 */
	public void takeHit(int attack) {
		StageScene.instance.hero.damageTaken = 0;
		// With attack 60, defense 48 and level 1, the base damage is 12 plus the random term. It
		// is doubled on a critical hit.
		StageScene.instance.hero.damageTaken = attack + -StageScene.instance.hero.defense
				+ Util.randomBelow(currentLevel * 2);

		// Slots are created on first use and then reused round-robin across hitEffectCapacity
		// entries.
		if (hitEffects[nextHitEffect] == null) {
			hitEffects[nextHitEffect] = new ClickArea();
		}

		// 30% chance of a critical hit with doubled damage
		if (Util.randomBelow(100) < 30) {

			StageScene.instance.hero.damageTaken = StageScene.instance.hero.damageTaken * 2;
			// The fifth setRegion argument is 1 for a critical hit and 0 for a normal one.
			hitEffects[nextHitEffect].setRegion(true, posX,
					posY, 0,
					1, StageScene.instance.hero.damageTaken);
		} else {

			hitEffects[nextHitEffect].setRegion(true, posX,
					posY, 0, 0,
					StageScene.instance.hero.damageTaken);
		}
		nextHitEffect++;
		if (nextHitEffect >= hitEffectCapacity) {
			nextHitEffect = 0;
		}
		// This runs after setRegion, so it changes only what is subtracted from hp below.
		if (StageScene.instance.hero.damageTaken < 0) {
			// Only negative damage is replaced; a result of exactly 0 stays 0.
			StageScene.instance.hero.damageTaken = 5 + Util.randomBelow(currentLevel / 2);
		}
		// With GameCanvas.invincible set, every hit costs exactly 1 hp. hp is not clamped at 0
		// here; updateDash checks it once the dash ends.
		if (!GameCanvas.invincible) {
			StageScene.instance.hero.hp -= StageScene.instance.hero.damageTaken;
		} else {
			StageScene.instance.hero.hp--;
		}
		// The first hit starts a dash, and each hit during the dash advances it by one frame.
		updateDash();
		// damageTaken holds a value only during this call.
		StageScene.instance.hero.damageTaken = 0;
	}

	/**
	 * Delegates to the scene's moveAndCollide; posX and posY are not changed here.
	 */
	public void moveBy(int x, int y) {
		StageScene.instance.moveAndCollide(x, y);
	}

	/**
	 * Steps in the facing direction as handleKey uses it: facing 0 moves y by minus distance and
	 * facing 3 moves x by plus distance. A facing outside 0..3 does nothing.
	 */
	public void moveBackward(int distance) {
		switch (StageScene.instance.hero.facing) {
			case 0:
				StageScene.instance.moveAndCollide(0, -distance);
				break;
			case 1:
				StageScene.instance.moveAndCollide(0, distance);
				break;
			case 2:
				StageScene.instance.moveAndCollide(-distance, 0);
				break;
			case 3:
				StageScene.instance.moveAndCollide(distance, 0);
				break;
		}
	}

	/**
	 * Steps opposite to the facing. During a dash on frame 0 it adds a further 8-pixel step the
	 * same way, so moveForward(4) there moves 12 pixels in total.
	 */
	public void moveForward(int distance) {
		switch (StageScene.instance.hero.facing) {
			case 0:
				StageScene.instance.moveAndCollide(0, distance);
				break;
			case 1:
				StageScene.instance.moveAndCollide(0, -distance);
				break;
			case 2:
				StageScene.instance.moveAndCollide(distance, 0);
				break;
			case 3:
				StageScene.instance.moveAndCollide(-distance, 0);
				break;
		}
		if (state == ACTION_DASH) {
			if (frameIndex == 0) {
				switch (facing) {
					case 0:
						moveBy(0, 8);
						break;
					case 1:
						moveBy(0, -8);
						break;
					case 2:
						moveBy(8, 0);
						break;
					case 3:
						moveBy(-8, 0);
						break;
				}
			}
		}
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public void translate(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	public void setPositionRaw(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	/**
	 * Counts the sequence rows for the action id at actionFrameMap[state][facing].
	 */
	public int getFrameCount(int state, int facing) {
		return getActionSeq(actionFrameMap[state][facing]).length;
	}

	public void update() {
		switch (state) {
			case ACTION_STAND:
				if (StageScene.instance.mapType == 0) {
					if (frameImages[1] != null) {
						frameImages[1] = null;
					}
					if (frameImages[7] != null) {
						frameImages[7] = null;
					}
				}
				if (frameImages[4] != null) {
					frameImages[4] = null;
				}
				if (frameImages[2] != null) {
					frameImages[2] = null;
				}
				if (frameImages[3] != null) {
					frameImages[3] = null;
				}
				if (frameImages[5] != null) {
					frameImages[5] = null;
				}
				if (frameImages[6] != null) {
					frameImages[6] = null;
				}
				if (frameImages[8] != null) {
					frameImages[8] = null;
				}
				// Standing keeps only slot 0, plus slots 1 and 7 when mapType is not 0. Every
				// other slot is released.
				if (frameImages[0] == null) {
					frameImages[0] = Util.loadImage("Hero_Stand&Move");
				}
				break;
			case ACTION_WALK:
				if (frameImages[0] == null) {
					frameImages[0] = Util.loadImage("Hero_Stand&Move");
				}
				break;
			// JUMP, FALL and HIT share updateAction. States with no case here, such as ATTACK, are
			// only drawn.
			case ACTION_JUMP:
				updateAction();
				break;
			case ACTION_FALL:
				updateAction();
				break;
			case ACTION_HIT:
				updateAction();
				break;
			case ACTION_DASH:
				updateDash();
				break;
			case ACTION_SPECIAL:
				updateDeath();
				break;
		}
		// The scene receives the position on every update, whatever the state.
		StageScene.instance.onKeyRepeat(posX, posY);
		// The sheet is swapped only if one is loaded, since facings 0, 1, and 2 or 3 use different
		// sheets. An empty slot is left for updateAction to fill.
		if (lastFacing != facing) {
			lastFacing = facing;
			if (frameImages[1] != null) {
				frameImages[1] = null;
				switch (facing) {
					case 0:
						frameImages[1] = Util.loadImage("Hero_Attack0");
						break;
					case 1:
						frameImages[1] = Util.loadImage("Hero_Attack1");
						break;
					case 2:
						frameImages[1] = Util.loadImage("Hero_Attack2");
						break;
					case 3:
						frameImages[1] = Util.loadImage("Hero_Attack2");
						break;
				}
			}
		}
		// Drawing comes last, so the frame drawn reflects this update's state and sheet changes.
		drawFrame(state, frameIndex, posX, posY, facing);
	}

	/**
	 * In ATTACK on frames 5 and 6 this steps moveSpeed in the facing direction, with the same
	 * signs handleKey uses. Calls on both frames move 16 pixels.
	 */
	public void applyAttackMove() {
		if (state == ACTION_ATTACK) {
			if (frameIndex == 5 || frameIndex == 6) {
				switch (facing) {
					case 0:
						moveBy(0, -moveSpeed);
						break;
					case 1:
						moveBy(0, moveSpeed);
						break;
					case 2:
						moveBy(-moveSpeed, 0);
						break;
					case 3:
						moveBy(moveSpeed, 0);
						break;
				}
			}
		}
	}

	/**
	 * handleKey and updateAction treat these three states as mid-attack, and new attack presses
	 * are ignored in them.
	 */
	private boolean isAirborne() {
		if (state != ACTION_JUMP && state != ACTION_FALL && state != ACTION_HIT) {
			return false;
		}
		return true;
	}

	/**
	 * Releasing a key other than the last one pressed leaves pendingKey as it is.
	 */
	public void clearPendingKey(int key) {
		if (key == pendingKey)
			pendingKey = KEY_NONE;
	}

	/**
	 * Records the key, then drops it when the scene controller is paused or the hero is dashing or
	 * dying. The combo buffer is cleared when comboTimer is negative or the hero is in HIT, before
	 * the key is read.
	 */
	public void handleKey(int key) {
		pendingKey = key;
		if (StageScene.instance.controller.paused) {
			return;
		}
		if (state == ACTION_DASH || state == ACTION_SPECIAL) {
			return;
		}
		if (comboTimer < 0 || state == ACTION_HIT) {
			comboIndex = -1;
			for (int i = 0; i < comboSize; i++) {
				comboKeys[i] = KEY_NONE;
			}
		}
		// A zero key returns the hero to standing, unless the hero is mid-attack or in one of the
		// busy states.
		if (pendingKey == KEY_NONE) {
			if (!isAirborne()) {
				if (state != ACTION_DASH && state != ACTION_ATTACK && state != ACTION_COMBO
						&& state != ACTION_SKILL && state != ACTION_BLOCK
						&& state != ACTION_DEAD && state != ACTION_CAST) {
					cycleStandFrame();
				}
			}
			return;
		}
		// The busy states ignore every key.
		boolean busy = false;
		switch (state) {
			case ACTION_ATTACK:
			case ACTION_COMBO:
			case ACTION_SKILL:
			case ACTION_BLOCK:
			case ACTION_DEAD:
			case ACTION_CAST:
				busy = true;
				break;
		}
		if (busy == true) {
			return;
		}
		switch (pendingKey) {
			case -6:
				StageScene.instance.menuOpen = true;
				StageScene.instance.menuHandler.active = true;
				StageScene.instance.showScene(StageScene.instance.menuHandler);
				break;
			// 53 is MIDP's Canvas.KEY_NUM5; 50, 52, 54 and 56 below are the 2, 4, 6 and 8 number
			// keys.
			case -5: // Num5
			case 53:
				// Attack presses are ignored while airborne, on map type 0 or while the scene is
				// paused, so the buffer only grows between attacks.
				if (isAirborne()
						|| StageScene.instance.mapType == 0
						|| StageScene.instance.paused) {
					return;
				}
				if (pendingKey == 53 || pendingKey == -5) {
					// With the buffer full at comboIndex 3, the next press resets comboIndex to -1
					// but leaves the slots filled, so updateAction still sees four presses.
					if (comboIndex < comboSize - 1) {
						comboIndex++;
						comboKeys[comboIndex] = 53;
						comboTimer = comboTimerMax;
					} else {
						comboIndex = -1;
					}
				}
				// The new press is acted on at once rather than on a later update.
				updateAction();
				break;
			case -4:
			case 54:
				if (state == ACTION_JUMP) {
					return;
				}
				// Direction keys act only in STAND or WALK. Each press turns the hero, advances
				// the walk frame and moves moveSpeed pixels through moveBy.
				switch (state) {
					case ACTION_STAND:
						setFacing(DIR_RIGHT);
						cycleWalkFrame();
						moveBy(moveSpeed, 0);
						break;
					case ACTION_WALK:
						setFacing(DIR_RIGHT);
						cycleWalkFrame();
						moveBy(moveSpeed, 0);
						break;

				}
				break;
			case -3:
			case 52:
				if (state == ACTION_JUMP) {
					return;
				}
				switch (state) {
					case ACTION_STAND:
						setFacing(DIR_LEFT);
						cycleWalkFrame();
						moveBy(-moveSpeed, 0);
						break;
					case ACTION_WALK:
						setFacing(DIR_LEFT);
						cycleWalkFrame();
						moveBy(-moveSpeed, 0);
						break;

				}
				break;
			case -2:
			case 56:
				if (state == ACTION_JUMP) {
					return;
				}
				switch (state) {
					case ACTION_STAND:
						setFacing(DIR_DOWN);
						cycleWalkFrame();
						moveBy(0, moveSpeed);
						break;
					case ACTION_WALK:
						setFacing(DIR_DOWN);
						cycleWalkFrame();
						moveBy(0, moveSpeed);
						break;

				}
				break;
			case -1:
			case 50:
				if (state == ACTION_JUMP) {
					return;
				}
				switch (state) {
					case ACTION_STAND:
						setFacing(DIR_UP);
						cycleWalkFrame();
						moveBy(0, -moveSpeed);
						break;
					case ACTION_WALK:
						setFacing(DIR_UP);
						cycleWalkFrame();
						moveBy(0, -moveSpeed);
						break;

				}
				break;
		}
	}

	/**
	 * Draws each part listed in the frame's sequence row until it meets -1 or a part that uses
	 * slot 7. Each part is clipped to its own w by h box, and the clip is restored to the full
	 * screen afterwards so later drawing is not cut off.
	 */
	private void drawFrame(int state, int frame, int x, int y, int facing) {
		int actionId = actionFrameMap[state][facing];
		int[][] seq = getActionSeq(actionId);
		System.out.println("action================" + actionId);
		int[][] parts = getPartTable(actionId);
		System.out.println("frame============" + frame);
		// frames 6..9 reuse the sequence rows 1..4
		if (frame == 7 || frame == 8 || frame == 6 || frame == 9) {
			switch (frame) {
				case 6: frame = 1; break;
				case 7: frame = 2; break;
				case 8: frame = 3; break;
				case 9: frame = 4; break;
			}
		}
		int length = seq[frame].length;
		for (int k = 0; k < length; k++) {
			int partIndex;
			int imageIndex, srcX, srcY, w, h, offX, offY;
			partIndex = seq[frame][k];
			if (partIndex == -1) {
				return;
			}
			imageIndex = parts[partIndex][0];
			srcX = parts[partIndex][1];
			srcY = parts[partIndex][2];
			w = parts[partIndex][3];
			h = parts[partIndex][4];
			offX = parts[partIndex][5];
			offY = parts[partIndex][6];
			if (imageIndex == 7) {
				return;
			}
			// Right-facing parts are mirrored about x: Stand part 0 at x 100 covers 92 to 114 when
			// facing left and 86 to 108 when facing right.
			if (facing == DIR_RIGHT) {
				// In debug mode the whole sheet is drawn mirrored and shifted so the clip exposes
				// only the part.
				if (GameCanvas.debugMode) {
					int drawX = x - (w + offX + 1);
					int drawY = y + offY;
					Util.setClip(drawX, drawY, w, h);
					int hitX = drawX + srcX - frameImages[imageIndex].getWidth() + w;
					int hitY = drawY - srcY;
					Util.drawRegion(frameImages[imageIndex], 0, 0, frameImages[imageIndex].getWidth(), frameImages[imageIndex].getHeight(), 2, hitX, hitY, 0);
				} else {
					// mirrored draw for the right-facing direction
					int drawX = x - (w + offX);
					int drawY = y + offY;
					Util.setClip(drawX, drawY, w, h);
					Util.drawRegion(frameImages[imageIndex], srcX, srcY, w, h, 2, drawX, drawY, 0);
				}
			} else {
				// The whole sheet is drawn shifted by the source corner, and the clip exposes only
				// the part. Walk part 0 at (100, 100) clips (87, 54, 23, 46) and draws the sheet
				// at (-8, 52).
				int baseX = x + offX;
				int baseY = y + offY;
				int drawX = baseX - srcX;
				int drawY = baseY - srcY;
				Util.setClip(baseX, baseY, w, h);
				Util.drawImage(frameImages[imageIndex], drawX, drawY, 0);

			}
			Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	/**
	 * Pairs with getActionSeq: every part index in a sequence must be a row of the table returned
	 * here for the same id. For id 10 the sequence uses parts 0 to 2 and this table has 3 rows. An
	 * unknown id gets a fresh 1-by-1 array of zeros.
	 */
	int[][] getPartTable(int actionId) {
		int[][] seq = new int[1][1];
		switch (actionId) {
			case 0: seq = frameDataStand; break;
			case 1: seq = frameDataWalk; break;
			case 2: seq = frameDataRun; break;
			case 3: seq = frameDataJump; break;
			case 4: seq = frameDataFall; break;
			case 5: seq = frameDataHit; break;
			case 6: seq = frameDataDash; break;
			case 7: seq = frameDataAttack; break;
			case 8: seq = frameDataCombo; break;
			case 9: seq = frameDataDead; break;
			case 10: seq = frameDataSpecial; break;
			case 11: seq = frameDataUltimate; break;
			case 12: seq = frameDataBlock; break;
			case 16: seq = frameDataSkill;System.out.println("fa");break;
			case 17: seq = frameDataGuard; break;
			case 18: seq = frameDataCast; break;
		}
		return seq;
	}

	/**
	 * An id with no case returns a fresh 1-by-1 array, so getFrameCount gives 1 for it.
	 */
	int[][] getActionSeq(int actionId) {
		int[][] seq = new int[1][1];
		switch (actionId) {
			case 0: seq = actionSeqStand; break;
			case 1: seq = actionSeqWalk; break;
			case 2: seq = actionSeqRun; break;
			case 3: seq = actionSeqJump; break;
			case 4: seq = actionSeqFall; break;
			case 5: seq = actionSeqHit; break;
			case 6: seq = actionSeqDash; break;
			case 7: seq = actionSeqAttack; break;
			case 8: seq = actionSeqCombo; break;
			case 9: seq = actionSeqIdle; break;
			case 10: seq = actionSeqSpecial; break;
			case 11: seq = actionSeqUltimate; break;
			case 12: seq = actionSeqExtra; break;
			case 16: seq = actionSeqSkill; break;
			case 17: seq = actionSeqBlock; break;
			case 18: seq = actionSeqCast; break;
		}

		return seq;
	}

	/**
	 * Draws an outline of the hero's box. The size comes from facing, is overridden in ATTACK,
	 * DEAD or HIT, and is then placed by facing. Standing at (100, 100) with facing 0 gives (75,
	 * 60, 50, 40); attacking with facing 3 gives (100, 70, 45, 45).
	 */
	public void drawHitbox(int i, int j) {
		int px = posX;
		int py = posY;
		int halfWidth = 15;
		int halfHeight = 25;
		int rectX = 0;
		int rectY = 0;
		int rectW = 0;
		int rectH = 0;
		switch (facing) {
			case 1:
				halfWidth = 25;
				halfHeight = 23;
				break;
			case 0:
				halfWidth = 25;
				halfHeight = 40;
				break;
			case 3:
				halfWidth = 15;
				halfHeight = 25;
				break;
			case 2:
				halfWidth = 15;
				halfHeight = 25;
				break;
		}
		if (state == ACTION_ATTACK) {
			halfWidth = 15;
			halfHeight = 45;
		} else if (state == ACTION_DEAD) {
			halfWidth = 30;
			halfHeight = 30;
		} else if (state == ACTION_HIT) {
			halfWidth = 15;
			halfHeight = 50;
		}
		// Up boxes sit above the position and down boxes below it. Left and right boxes swap the
		// two sizes and start two halfWidths above the position.
		switch (facing) {
			case 0:
				rectX = px - halfWidth;
				rectY = py - halfHeight;
				rectW = 2 * halfWidth;
				rectH = halfHeight;
				break;
			case 1:
				rectX = px - halfWidth;
				rectY = py;
				rectW = 2 * halfWidth;
				rectH = halfHeight;
				break;
			case 2:
				rectX = px - halfHeight;
				rectY = py - 2 * halfWidth;
				rectW = halfHeight;
				rectH = 3 * halfWidth;
				break;
			case 3:
				rectX = px;
				rectY = py - 2 * halfWidth;
				rectW = halfHeight;
				rectH = 3 * halfWidth;
				break;
		}
		Util.setColor(16711935);
		GameCanvas.graphics.drawRect(rectX, rectY, rectW, rectH);
	}
}
