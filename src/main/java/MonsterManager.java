/*
 * Keeps up to ten monsters for the current stage in a fixed array. It creates them with stats
 * scaled by level, advances each one's state machine once per draw pass, and draws its sprite
 * frames and health bar. drawVisibleMonsters is the per-frame entry: for each active monster whose
 * anchor lies on screen it runs updateMonster, then drawMonster, then recordTrail, so in that pass
 * off-screen monsters neither move nor animate. Player attacks reach monsters through
 * checkPlayerHit, which only sets state 6 and a facing; damage, the hit effect, death and rewards
 * happen on later updateMonster ticks. Shared state includes the static killCount, critFlag, the
 * ring of hit effects and the per-type sprite sheets cached in monsterImages.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MonsterManager {
    /**
     * Static, so every MonsterManager shares one counter and clear() leaves it alone.
     * checkMonsterDead lowers it once for each monster it finds dead, so after ten such kills it
     * reaches 0, and nothing here stops it from going negative.
     */
    static int killCount = 10;
    /**
     * Sets the length of monsters, slotData and the effects ring through monsterCapacity and
     * effectCapacity. spawnMonster writes at monsters[monsterCount] without a bound test, so
     * callers must keep to at most this many spawns between calls to clear().
     */
    static final int MAX_MONSTERS = 10;
    int monsterCapacity = MAX_MONSTERS;
    /**
     * Counts the slots used since the last clear(), including dead monsters. Deactivation only
     * clears active, and spawnMonster always appends at this index, so a freed slot is not reused
     * before clear().
     */
    int monsterCount = 0;
    SaveData[] monsters = new SaveData[monsterCapacity];
    /**
     * One sheet array per monster type, indexed by type, so types 0 to 17 fit. spawnMonster fills
     * a row on the first spawn of its type, and drawMonster reads it by the frame's image index.
     */
    private Image[][] monsterImages = new Image[18][];
    public int effectCapacity = MAX_MONSTERS;
    ClickArea[] effects = new ClickArea[effectCapacity];
    /**
     * Points at the next effects slot to overwrite and wraps to 0 at effectCapacity, so the
     * eleventh hit reuses the first ClickArea.
     */
    public int effectIndex = 0;
    /**
     * Counts every hit effect ever placed. Unlike effectIndex it never wraps.
     */
    public int effectsSpawned = 0;
    public int resetDelay = 15;
    /**
     * Each hit in state 6 copies resetDelay into delayTimer.
     */
    public int delayTimer = 0;
    public int scanOffset = 0;
    public int defaultDelay = 5;
    public int frameCounter = 0;
    private int stageLimit = 3;
    /**
     * Holds the table that loadFrameData returned last. A type with no case there leaves the
     * previous table in place, so the result then belongs to whichever type loaded last.
     */
    public int[][] frameData;
    /**
     * Holds the last table built by loadAnimationData, with the same carry-over for types without
     * a case. getFrameCount and drawMonster rebuild it on each call.
     */
    public int[][][] animationFrames;
    /**
     * Set to 1 when a hit in state 6 rolls a crit, then passed to the hit effect and used to
     * double or scale that hit's damage. In this class it goes back to 0 only in checkPlayerHit,
     * once for each monster it tests.
     */
    public int critFlag = 0;
    /**
     * updateMonster and updateMonsterSimple switch on the literal numbers 0 to 8, not on these
     * fields, so changing a value here does not change their behaviour.
     */
    public final int stateIdle = 0;
    public final int stateWalk = 1;
    public final int stateAttack = 2;
    public final int stateHurt = 3;
    public final int stateDie = 4;
    public final int stateSpawn = 5;
    public final int stateFlee = 6;
    public final int stateStun = 7;
    public final int stateGuard = 8;
    int spawnIndex = 0;
    /**
     * One row per monster index: the shared slotCounter value and the monster's screen x and y
     * from its last draw, written by recordTrail.
     */
    int[][] slotData = new int[monsterCapacity][3];
    /**
     * Starts at -1. recordTrail advances it only while it is 0 or more.
     */
    int slotCounter = -1;
    // animation index for each state (row) and direction (column)
    private int[][] directionTable = new int[][]{
            {0, 1, 2, 3},
            {4, 5, 6, 7},
            {8, 9, 10, 11},
            {12, 13, 14, 15},
            {16, 17, 18, 19},
            {20, 21, 22, 23},
            {24, 25, 26, 27},
            {28, 29, 30, 31},
            {32, 33, 34, 35},
    };

    /**
     * Appends a monster at index monsterCount and fills its position, home point, per-type ranges
     * and speeds, and stats derived from level. health, speed and size each grow by 1 for each
     * level above 1, so level 1 gives 10, 8 and 3. A type without a case here gets only the common
     * fields, keeps the values a new SaveData starts with for everything else, and loads no sheet.
     */
    public void spawnMonster(int monsterType, int level, int spawnX, int spawnY, int facing){
        monsters[monsterCount] = new SaveData();
        // slot is the slot index. deactivateMonster and isPositionFree depend on it.
        monsters[monsterCount].slot = monsterCount;
        monsters[monsterCount].type = monsterType;
        monsters[monsterCount].level = level;
        // x and y hold the current position. homeX and homeY keep the spawn point for the
        // range test in state 1.
        monsters[monsterCount].x = spawnX;
        monsters[monsterCount].y = spawnY;
        monsters[monsterCount].homeX = spawnX;
        monsters[monsterCount].homeY = spawnY;
        monsters[monsterCount].facing = facing;
        monsters[monsterCount].active = true;
        monsters[monsterCount].voidCount = 30;
        // properties is fixed at 1, so each n * properties term below is just n.
        int properties = 1;
        // At level 5 these are health 14, speed 12 and size 7, which gives a type 0 monster maxHp
        // 14 * 80 + 225 = 1345, attack 62 and defense 64.
        int health = 10 + level- 1;
        int damage = 2 + level- 1;
        int speed = 8 + level- 1;
        int size = 3 + level- 1;
        switch (monsterType){
            case 0:
                monsters[monsterCount].bodySize = 10;
                monsters[monsterCount].roamRange = 144;
                monsters[monsterCount].sightRange = 96;
                monsters[monsterCount].attackRange = 20;
                // The attack box drawn by drawHitbox takes its width from the body size and its
                // reach from attackRange.
                monsters[monsterCount].attackWidth = monsters[monsterCount].bodySize;
                monsters[monsterCount].attackReach = monsters[monsterCount].attackRange;
                monsters[monsterCount].walkSpeed = 5;
                monsters[monsterCount].chaseSpeed = 5;
                monsters[monsterCount].attackDelay = 5;
                // Level 1 type 0 gives maxHp 10*80 + 200 + 25 = 1025, attack 58 and defense 56.
                monsters[monsterCount].maxHp = health*80 + 200 + 25*properties;
                monsters[monsterCount].hp = monsters[monsterCount].maxHp;
                monsters[monsterCount].attack = (speed+50)*properties;
                monsters[monsterCount].defense = 30+size*2+20*properties;
                // Type 0 releases a cached type 7 sheet before loading its own, and the type 7
                // case does the reverse, so those two sheets are not held together. A sheet is
                // loaded only when its row is null.
                if (monsterImages[7] != null){
                    monsterImages[7] = null;
                }
                if (monsterImages[monsterType] == null){
                    monsterImages[monsterType] = new Image[1];
                    monsterImages[monsterType][0] = Util.loadImage("monster_001");
                }
                break;
            case 1:
                monsters[monsterCount].bodySize = 10;
                monsters[monsterCount].roamRange = 144;
                monsters[monsterCount].sightRange = 96;
                monsters[monsterCount].attackRange = 20;
                monsters[monsterCount].attackWidth = monsters[monsterCount].bodySize;
                monsters[monsterCount].attackReach = monsters[monsterCount].attackRange;
                monsters[monsterCount].walkSpeed = 5;
                monsters[monsterCount].chaseSpeed = 5;
                monsters[monsterCount].attackDelay = 5;
                // Level 1 type 1 gives maxHp 570, attack 86 and defense 56. It loads the same sheet
                // as type 0 into its own slot.
                monsters[monsterCount].maxHp =  health*40 + 150 + 20*properties;
                monsters[monsterCount].hp = monsters[monsterCount].maxHp;
                monsters[monsterCount].attack = 2*speed + 50 + 20*properties;
                monsters[monsterCount].defense = 30 + size*2 + 20*properties;
                if (monsterImages[monsterType] == null){
                    monsterImages[monsterType] = new Image[1];
                    monsterImages[monsterType][0] = Util.loadImage("monster_001");
                }
                break;
            case 7:
                monsters[monsterCount].bodySize = 15;
                monsters[monsterCount].roamRange = 144;
                monsters[monsterCount].sightRange = 96;
                monsters[monsterCount].attackRange = 40;
                monsters[monsterCount].attackWidth = monsters[monsterCount].bodySize;
                monsters[monsterCount].attackReach = monsters[monsterCount].attackRange;
                monsters[monsterCount].walkSpeed = 3;
                monsters[monsterCount].chaseSpeed = 3;
                monsters[monsterCount].attackDelay = 5;
                // Level 1 type 7 gives maxHp 1625, attack 79 and defense 51.
                monsters[monsterCount].maxHp =  health*40 + 1200 + 25*properties;
                monsters[monsterCount].hp = monsters[monsterCount].maxHp;
                monsters[monsterCount].attack = 3*speed + 50 + 5*properties;
                monsters[monsterCount].defense = 30 + size*2 + 15*properties;
                // Dropping the type 0 sheet here means the next type 0 spawn loads it again from
                // the resource.
                if (monsterImages[0] != null){
                    monsterImages[0] = null;
                }
                if (monsterImages[monsterType] == null){
                    monsterImages[monsterType] = new Image[1];
                    monsterImages[monsterType][0] = Util.loadImage("monster_004");
                }
                break;
            }
        // Incremented last, so while the fields above are filled, monsterCount still indexes the
        // new monster.
        monsterCount++;
    }

    // each row: image, srcX, srcY, width, height, offsetX, offsetY
    public int[][] loadFrameData(int imageType) {
        // Types 0, 1 and 3 share one table, types 4 to 7 share another, and type 2 gets an empty
        // table. Each call allocates a new array, and drawMonster calls this once per monster per
        // frame.
        switch (imageType){
            case 0:
            case 1:
            case 3:
                // Row numbers are the frame indices listed in loadAnimationData's steps. offsetX
                // and offsetY place the frame's top-left corner relative to the monster's anchor.
                // In frame 0, for example, offsetY -32 with height 33 puts the frame's bottom edge
                // one pixel below the anchor.
                this.frameData = new int[][]{
                        {0, 260, 13, 23, 33, -14, -32},  // 0
                        {0, 288, 12, 23, 34, -14, -33},  // 1
                        {0, 20, 15, 19, 30, -5, -30},   // 2
                        {0, 48, 15, 20, 30, -6, -30},   // 3
                        {0, 131, 14, 23, 31, -13, -30},  // 4
                        {0, 160, 12, 22, 34, -14, -32},  // 5
                        {0, 260, 13, 23, 33, -14, -32},  // 6
                        {0, 288, 12, 23, 34, -14, -33},  // 7
                        {0, 316, 20, 26, 26, -17, -25},  // 8
                        {0, 260, 13, 23, 33, -14, -32},  // 9
                        {0, 20, 15, 19, 30, -5, -30},   // 10
                        {0, 48, 15, 20, 30, -6, -30},   // 11
                        {0, 77, 8, 20, 37, -5, -24},     // 12
                        {0, 20, 15, 19, 30, -5, -30},   // 13
                        {0, 131, 14, 23, 31, -13, -30},  // 14
                        {0, 160, 12, 22, 34, -14, -32},  // 15
                        {0, 189, 20, 42, 28, -29, -22},  // 16
                        {0, 131, 14, 23, 31, -13, -30},  // 17
                        {0, 350, 20, 18, 25, -8, -1},   // 18
                        {0, 105, 20, 18, 25, -7, -24},   // 19
                        {0, 234, 30, 24, 16, 2, -12}     // 20
                };
                break;
            case 2:
                this.frameData = new int[][]{
                };
            break;
            case 4:
            case 5:
            case 6:
            case 7:
                this.frameData = new int[][]{
                        {0, 284, 9, 13, 36, -5, -35},    // 0
                        {0, 271, 9, 13, 36, -5, -35},    // 1
                        {0, 124, 18, 12, 33, -5, -27},   // 2
                        {0, 137, 18, 13, 33, -5, -27},   // 3
                        {0, 150, 20, 32, 25, -22, -24},    // 4
                        {0, 182, 18, 32, 27, -23, -26},   // 5
                        {0, 284, 9, 13, 36, -5, -35},    // 6
                        {0, 271, 9, 13, 36, -5, -35},    // 7
                        {0, 74, 20, 31, 25, -7, -24},    // 8
                        {0, 284, 9, 13, 36, -5, -35},    // 9
                        {0, 124, 18, 12, 33, -5, -27},   // 10
                        {0, 137, 18, 13, 33, -5, -27},  // 11
                        {0, 1, 20, 31, 25, -23, -24},     // 12
                        {0, 124, 18, 12, 33, -5, -27},   // 13
                        {0, 150, 20, 32, 25, -22, -24},    // 14
                        {0, 182, 18, 32, 27, -23, -26},   // 15
                        {0, 34, 23, 39, 22, -27, -21},    // 16
                        {0, 150, 20, 32, 25, -22, -24},    // 17
                        {0, 314, 21, 17, 24, -6, -4}  ,// 18
                        {0, 106, 21, 17, 24, -7, -23},   // 19
                        {0, 247, 30, 24, 15, 2, -13}    // 20
                };
                break;
        }
        return this.frameData;
    }

    // four animations per state, one per direction, indexed through directionTable
    public int[][][] loadAnimationData(int imageType) {
        // Each table holds 32 animations, four per state for states 0 to 7, in directionTable
        // order, so row = 4 * state + facing. An animation is a list of steps, and each step lists
        // frame indices ended by -1. drawMonster draws one step per frame, and getFrameCount
        // returns the number of steps.
        switch (imageType){
            case 0:
            case 3:
                // Types 0 and 3 share this table, and the one for types 1 and 2 below is
                // identical. Rows 16 to 19 ({{-1}}) give state 4 a single step that draws no
                // frame. Rows 28 to 31 alternate two frames over six steps for state 7.
                this.animationFrames = new int[][][]{
                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},

                {{6, -1}, {6, -1}},
                {{10, -1}, {10, -1}},
                {{14, -1}, {14, -1}},
                {{14, -1}, {14, -1}},
                {{7, -1}, {8, -1}, {9, -1}},
                {{11, -1}, {12, -1}, {13, -1}},
                {{15, -1}, {16, -1}, {17, -1}},
                {{15, -1}, {16, -1}, {17, -1}},

                {{-1}},
                {{-1}},
                {{-1}},
                {{-1}},

                {{0, -1}, {0, -1}},
                {{2, -1}, {2, -1}},
                {{4, -1}, {4, -1}},
                {{4, -1}, {4, -1}},

                {{6, -1}, {18, -1}},
                {{3, -1}, {19, -1}},
                {{5, -1}, {20, -1}},
                {{5, -1}, {20, -1}},

                {{6, -1}, {18, -1}, {6, -1}, {18, -1}, {6, -1}, {18, -1}},
                {{3, -1}, {19, -1}, {3, -1}, {19, -1}, {3, -1}, {19, -1}},
                {{5, -1}, {20, -1}, {5, -1}, {20, -1}, {5, -1}, {20, -1}},
                {{5, -1}, {20, -1}, {5, -1}, {20, -1}, {5, -1}, {20, -1}}
                };
                break;
            case 1:
            case 2:
                 this.animationFrames = new int[][][]{
                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},

                {{6, -1}, {6, -1}},
                {{10, -1}, {10, -1}},
                {{14, -1}, {14, -1}},
                {{14, -1}, {14, -1}},
                {{7, -1}, {8, -1}, {9, -1}},
                {{11, -1}, {12, -1}, {13, -1}},
                {{15, -1}, {16, -1}, {17, -1}},
                {{15, -1}, {16, -1}, {17, -1}},

                {{-1}},
                {{-1}},
                {{-1}},
                {{-1}},

                {{0, -1}, {0, -1}},
                {{2, -1}, {2, -1}},
                {{4, -1}, {4, -1}},
                {{4, -1}, {4, -1}},

                {{6, -1}, {18, -1}},
                {{3, -1}, {19, -1}},
                {{5, -1}, {20, -1}},
                {{5, -1}, {20, -1}},

                {{6, -1}, {18, -1}, {6, -1}, {18, -1}, {6, -1}, {18, -1}},
                {{3, -1}, {19, -1}, {3, -1}, {19, -1}, {3, -1}, {19, -1}},
                {{5, -1}, {20, -1}, {5, -1}, {20, -1}, {5, -1}, {20, -1}},
                {{5, -1}, {20, -1}, {5, -1}, {20, -1}, {5, -1}, {20, -1}}
                     };
            break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Types 4 to 7 use the same layout with frame numbers that match the second
                // frameData table. For example, state 2 facing 1 uses frame 9 instead of 10, and
                // state 6 uses frames 0 and 17 instead of 6 and 18.
                this.animationFrames = new int[][][]{
                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},

                {{0, -1}, {0, -1},{1, -1}, {1, -1}},
                {{2, -1}, {2, -1}, {3, -1}, {3, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},
                {{4, -1}, {4, -1}, {5, -1}, {5, -1}},

                {{6, -1}, {6, -1}},
                {{9, -1}, {9, -1}},
                {{13, -1}, {13, -1}},
                {{13, -1}, {13, -1}},
                {{6, -1}, {7, -1}, {8, -1}},
                {{10, -1}, {11, -1}, {12, -1}},
                {{14, -1}, {15, -1}, {16, -1}},
                {{14, -1}, {15, -1}, {16, -1}},

                {{-1}},
                {{-1}},
                {{-1}},
                {{-1}},

                {{0, -1}, {0, -1}},
                {{2, -1}, {2, -1}},
                {{4, -1}, {4, -1}},
                {{4, -1}, {4, -1}},

                {{0, -1}, {17, -1}},
                {{2, -1}, {18, -1}},
                {{4, -1}, {19, -1}},
                {{4, -1}, {19, -1}},

                {{0, -1}, {17, -1}, {0, -1}, {17, -1}, {0, -1}, {17, -1}},
                {{2, -1}, {18, -1}, {2, -1}, {18, -1}, {2, -1}, {18, -1}},
                {{4, -1}, {19, -1}, {4, -1}, {19, -1}, {4, -1}, {19, -1}},
                {{4, -1}, {19, -1}, {4, -1}, {19, -1}, {4, -1}, {19, -1}}
                };
            break;
        }
        return this.animationFrames;
    }

    /**
     * Returns true at the first active monster whose body box strictly contains (x, y). Dying
     * monsters in state 7 still count until they are deactivated, and with no monsters it returns
     * false.
     */
    public boolean hasMonsterAt(int x, int y) {
        for (int idx = 0; idx < this.monsterCount; ++idx) {
            // The test box is 2 * bodySize wide and bodySize high around (x, y). The comparisons
            // are strict, so points on the edge do not count.
            if (this.monsters[idx].active && x > this.monsters[idx].x - this.monsters[idx].bodySize && x < this.monsters[idx].x + this.monsters[idx].bodySize && y > this.monsters[idx].y - this.monsters[idx].bodySize / 2 && y < this.monsters[idx].y + this.monsters[idx].bodySize / 2) {
                return true;
            }
        }
        return false;
    }

    public MonsterManager() {
    }

    /**
     * Tests each active monster that is not already in state 7 against a box beside the player. On
     * overlap it puts the monster in state 6, turned toward the player, and sets landedHit. yRange
     * is the reach along the side being tested and xRange the half-width across it. While the
     * player blocks or is dead all four sides are tested, otherwise only the side the player
     * faces, with 0 up, 1 down, 2 left and 3 right.
     */
    public void checkPlayerHit(HeroSprite player) {
        int facing = player.facing;
        int playerX = StageScene.instance.getPlayerX();
        int playerY = StageScene.instance.getPlayerY();
        int xRange = 15;
        int yRange = 20;
        // The facing sets base ranges, but the attack, block, dead and hit states below replace
        // both values, so in those states the facing choice has no effect on range.
        switch (facing) {
            case 0: 
                xRange = 15;
                yRange = 40;
                break;
            case 1: 
                xRange = 15;
                yRange = 25;
                break;
            case 2: 
                xRange = 15;
                yRange = 25;
                break;
            case 3: 
                xRange = 15;
                yRange = 25;
                break;
            default: 
                break;
        }
        if (player.state == player.ACTION_ATTACK) {
            yRange = 40;
            xRange = 15;
        } else if (player.state == player.ACTION_BLOCK) {
            yRange = 40;
            xRange = 40;
        } else if (player.state == player.ACTION_DEAD) {
            yRange = 40;
            xRange = 40;
        } else if (player.state == player.ACTION_HIT) {
            yRange = 45;
            xRange = 15;
        }


        // landedHit is cleared first so that it reports only hits from this call.
        player.landedHit = false;
        int idx = 0;
        while (idx < this.monsterCount) {
            // A monster already in state 6 is set to state 6 again: setState restarts its step at
            // 0, but enteredState stays 6, so the entry code does not run again and no second
            // damage is dealt.
            if (this.monsters[idx].active && this.monsters[idx].state != 7) {
                this.critFlag = 0;
                int spriteX = this.monsters[idx].x;
                int spriteY = this.monsters[idx].y;
                int spriteWidth = this.monsters[idx].bodySize;
                // The monster's box reaches bodySize to each side in x and bodySize / 2 above and
                // below, the same box hasMonsterAt uses.
                int spriteHeight = this.monsters[idx].bodySize / 2;
                // In these two states every side is tested, and a later matching test overrides
                // the facing set by an earlier one. A monster that overlaps both the top and left
                // boxes therefore ends up facing 3.
                if (player.state == player.ACTION_DEAD || player.state == player.ACTION_BLOCK) {
                    if (spriteY + spriteHeight > playerY - yRange && spriteY - spriteHeight < playerY && spriteX - spriteWidth < playerX + xRange && spriteX + spriteWidth > playerX - xRange) {
                        player.landedHit = true;
                        this.setState(this.monsters[idx], 6);
                        this.setDirection(this.monsters[idx], 1);
                    }
                    if (spriteY - spriteHeight < playerY + yRange && spriteY + spriteHeight > playerY && spriteX - spriteWidth < playerX + xRange && spriteX + spriteWidth > playerX - xRange) {
                        player.landedHit = true;
                        this.setState(this.monsters[idx], 6);
                        this.setDirection(this.monsters[idx], 0);
                    }
                    if (spriteX + spriteWidth > playerX - yRange && spriteX - spriteWidth < playerX && spriteY - spriteHeight < playerY + xRange && spriteY + spriteHeight > playerY - xRange) {
                        player.landedHit = true;
                        this.setState(this.monsters[idx], 6);
                        this.setDirection(this.monsters[idx], 3);
                    }
                    if (spriteX + spriteWidth > playerX && spriteX - spriteWidth < playerX + yRange && spriteY - spriteHeight < playerY + xRange && spriteY + spriteHeight > playerY - xRange) {
                        player.landedHit = true;
                        this.setState(this.monsters[idx], 6);
                        this.setDirection(this.monsters[idx], 2);
                    }
                } else {
                    if (facing == 0) {
                        // Facing 0 tests the strip above the player. For an attack at (100, 200)
                        // with yRange 40 and xRange 15, a monster with bodySize 10 at (110, 175)
                        // is hit, because 180 > 160, 170 < 200, 100 < 115 and 120 > 85.
                        if (spriteY + spriteHeight > playerY - yRange && spriteY - spriteHeight < playerY && spriteX - spriteWidth < playerX + xRange && spriteX + spriteWidth > playerX - xRange) {
                            player.landedHit = true;
                            this.setState(this.monsters[idx], 6);
                            this.setDirection(this.monsters[idx], 1);
                        }
                    } else if (facing == 1) {
                        if (spriteY - spriteHeight < playerY + yRange && spriteY + spriteHeight > playerY && spriteX - spriteWidth < playerX + xRange && spriteX + spriteWidth > playerX - xRange) {
                            player.landedHit = true;
                            this.setState(this.monsters[idx], 6);
                            this.setDirection(this.monsters[idx], 0);
                        }
                    } else if (facing == 2) {
                        // Sideways hits use xRange across the y axis. Here the band reaches 2 *
                        // xRange above the player but only xRange below, while the blocking branch
                        // uses xRange on both sides.
                        if (spriteX + spriteWidth > playerX - yRange && spriteX - spriteWidth < playerX && spriteY - spriteHeight < playerY + xRange && spriteY + spriteHeight > playerY - 2 * xRange) {
                            player.landedHit = true;
                            this.setState(this.monsters[idx], 6);
                            this.setDirection(this.monsters[idx], 3);
                        }
                    } else if (facing == 3) {
                        if (spriteX + spriteWidth > playerX && spriteX - spriteWidth < playerX + yRange && spriteY - spriteHeight < playerY + xRange && spriteY + spriteHeight > playerY - 2 * xRange) {
                            player.landedHit = true;
                            this.setState(this.monsters[idx], 6);
                            this.setDirection(this.monsters[idx], 2);
                        }
                    }

                }
            }
            ++idx;
        }
    }

    public boolean checkMonsterDead(SaveData monster) {
        // Prints the counter to standard output on every call, including calls for monsters that
        // are still alive.
        System.out.println("m_nMonsterNum88888888 ======" + killCount);
        // Each call that finds hp at or below 0 decrements the shared static killCount. The
        // callers move the monster to state 7 right away, so it is counted once. clear() does not
        // reset killCount.
        if (monster.hp <= 0) {
            killCount--;
            return true;
        }
        return false;
    }

    /**
     * Returns false when the target point falls strictly inside the body box of another active
     * monster, and true otherwise, including when no monsters exist.
     */
    public boolean isPositionFree(SaveData checkMonster, int targetX, int targetY) {
        for (int idx = 0; idx < this.monsterCount; ++idx) {
            // Unlike hasMonsterAt, this uses the full bodySize vertically. It skips the asking
            // monster by slot, not by reference.
            if (this.monsters[idx].active && this.monsters[idx].slot != checkMonster.slot && targetX > this.monsters[idx].x - this.monsters[idx].bodySize && targetX < this.monsters[idx].x + this.monsters[idx].bodySize && targetY > this.monsters[idx].y - this.monsters[idx].bodySize && targetY < this.monsters[idx].y + this.monsters[idx].bodySize) {
                return false;
            }
        }
        return true;
    }

    /**
     * monsters[slot] is the monster's own slot only because spawnMonster sets slot to its array
     * index.
     */
    public void deactivateMonster(SaveData monster) {
        if (monster.active) {
            // The monster object stays in the array and still counts in monsterCount, so the loops
            // keep visiting it and pass over it through the active test.
            this.monsters[monster.slot].active = false;
        }
    }

    /**
     * Drops every monster reference and resets monsterCount, so the next spawn starts at slot 0.
     * The cached sheets in monsterImages, the effects ring and its index, and slotData are left as
     * they are.
     */
    public void clear() {
        for (int monsterIdx = 0; monsterIdx < this.monsterCount; ++monsterIdx) {
            this.monsters[monsterIdx] = null;
        }
        this.monsterCount = 0;
        Util.collectGarbage();
    }

    /**
     * The update runs before the draw, so the frame shows the step and position reached on this
     * tick. A monster whose anchor is off screen skips the update too, so it keeps its state,
     * timers and position until it comes back into view.
     */
    public void drawVisibleMonsters() {
        for (int idx = 0; idx < this.monsterCount; ++idx) {

            // Screen position is the world position minus the map's view origin, and only the
            // anchor point is tested.
            if (monsters[idx].active && this.isOnScreen(this.monsters[idx].x - StageScene.instance.map.getViewX(), this.monsters[idx].y - StageScene.instance.map.getViewY())) {
                this.updateMonster(this.monsters[idx]);

                this.drawMonster(this.monsters[idx]);
                this.recordTrail(idx, this.monsters[idx].x - StageScene.instance.map.getViewX(), this.monsters[idx].y - StageScene.instance.map.getViewY());
            }
        }
    }

    /**
     * Draws the on-screen monsters whose y is at or below the player's y, without updating them.
     * When this runs after the player is drawn, those monsters appear over the player. recordTrail
     * runs again for each of them.
     */
    public void drawMonstersAboveGround() {
        for (int idx = 0; idx < this.monsterCount; ++idx) {
            if (this.monsters[idx].active && this.isOnScreen(this.monsters[idx].x - StageScene.instance.map.getViewX(), this.monsters[idx].y - StageScene.instance.map.getViewY()) && this.monsters[idx].y >= StageScene.instance.getPlayerY()) {
                this.drawMonster(this.monsters[idx]);
                this.recordTrail(idx, this.monsters[idx].x - StageScene.instance.map.getViewX(), this.monsters[idx].y - StageScene.instance.map.getViewY());
            }
        }
    }

    /**
     * The bounds are strict, so an anchor at x or y 0, or exactly at the screen width or height,
     * counts as off screen. A monster whose anchor is just outside is not drawn even if its sprite
     * would reach into view.
     */
    public boolean isOnScreen(int screenX, int screenY) {
        if (0 < screenX && screenX < GameCanvas.screenWidth && 0 < screenY && screenY < GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Draws the current step of the monster's animation at its screen position. It fetches the
     * frame and animation tables for the monster's type, draws the health bar, then draws each
     * listed frame up to the -1 marker. Each frame is drawn by clipping to the frame's rectangle
     * and placing the sheet so that only that region shows.
     */
    public void drawMonster(SaveData monster) {
        if (!monster.active) {
            return;
        }
        int screenX = monster.x - StageScene.instance.map.getViewX();
        int screenY = monster.y - StageScene.instance.map.getViewY();
        int[][] frameData = this.loadFrameData(monster.type);
        int[][][] animData = this.loadAnimationData(monster.type);
        // Indexed by enteredState, not state. Right after setState the old state's animation is still
        // shown until updateMonster runs the new state's entry. step must stay below that
        // animation's length, which the modulo in every state body keeps true.
        int animIndex = this.directionTable[monster.enteredState][monster.facing];
        // seqLength counts the entries of this step including the -1 marker. The loop below
        // returns at the marker, so it never reads past it.
        int seqLength = animData[animIndex][monster.step].length;

        // The bar starts 10 pixels left of the anchor and is 20 wide, so it is centred on x. Its
        // top uses the height of frame 1 plus 3: for types 0, 1 and 3 that height is 34, so the
        // bar sits 37 pixels above the anchor.
        int drawX = screenX - 10;
        int drawY = screenY - frameData[1][4] - 3;
        // Types 13, 14 and 17 are drawn without a health bar.
        if (monster.type != 13 && monster.type != 14 && monster.type != 17) {
            this.drawHpBar(monster, drawX, drawY);
        }

        for (int idx = 0; idx < seqLength; ++idx) {
            int frameIndex = animData[animIndex][monster.step][idx];
            if (frameIndex == -1) {
                return;
            }

            // Column 0 picks the image within the type's sheet array. spawnMonster creates a
            // one-image array, and every row in both tables uses 0.
            int imageIndex = frameData[frameIndex][0];
            int srcX = frameData[frameIndex][1];
            int srcY = frameData[frameIndex][2];
            int width = frameData[frameIndex][3];
            int height = frameData[frameIndex][4];
            int offsetX = frameData[frameIndex][5];
            int offsetY = frameData[frameIndex][6];

            // Facing 3 draws the same frames mirrored. The mirrored frame spans screenX - offsetX
            // - width to screenX - offsetX, the reflection of the normal span around the anchor.
            // Frame 2 of types 0, 1 and 3 (width 19, offsetX -5) covers x - 5 to x + 14 normally
            // and x - 14 to x + 5 mirrored.
            if (monster.facing == 3) {
                int clipX = 0;
                int clipY = 0;
                // With debugMode set, the whole sheet is drawn mirrored and shifted by srcX -
                // sheetWidth + width, so the flipped source region lands exactly under the clip.
                // This clip sits one pixel further left than in the other branch.
                if (GameCanvas.debugMode) {
                    clipX = screenX - (width + offsetX + 1);
                    clipY = screenY + offsetY;
                    Util.setClip(clipX, clipY, width, height);
                    clipX += srcX - monsterImages[monster.type][imageIndex].getWidth() + width;
                    clipY -= srcY;
                    Util.drawRegion(monsterImages[monster.type][imageIndex], 0, 0, monsterImages[monster.type][imageIndex].getWidth(), monsterImages[monster.type][imageIndex].getHeight(), Sprite.TRANS_MIRROR, clipX, clipY, 0);
                } else {
                    clipX = screenX - (width + offsetX);
                    clipY = screenY + offsetY;
                    Util.setClip(clipX, clipY, width, height);
                    // drawRegion copies only the source rectangle, mirrored, to the clip corner,
                    // and the clip limits it to that same rectangle.
                    Util.drawRegion(monsterImages[monster.type][imageIndex], srcX, srcY, width, height, Sprite.TRANS_MIRROR, clipX, clipY, 0);
                }
            } else {
                int drawPosX = screenX + offsetX;
                int drawPosY = screenY + offsetY;
                // The whole sheet is drawn offset by -srcX and -srcY, so the frame's source
                // rectangle falls on (drawPosX, drawPosY) and the clip hides the rest of the
                // sheet.
                int imgDrawX = drawPosX - srcX;
                int imgDrawY = drawPosY - srcY;
                Util.setClip(drawPosX, drawPosY, width, height);
                Util.drawImage(monsterImages[monster.type][imageIndex], imgDrawX, imgDrawY, 0);

            }
            // The clip is reset after each frame so that the next frame, and any later drawing, is
            // not cut to this rectangle.
            Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        }
    }

    /**
     * Draws a 20 by 4 dark red outline with two filled rows inside. Each row is as wide as the
     * monster's share of health out of 20 pixels, and the clip keeps the fill within the outline.
     */
    public void drawHpBar(SaveData monster, int screenX, int screenY) {

        // This local maxHp is the bar width in pixels, not the monster's maximum health.
        int maxHp = 20;
        int barHeight = 4;
        // hp is the current health and maxHp the maximum set at spawn. For example, 20 * 512 /
        // 1025 = 9 pixels, rounded down. Once hp drops to 0 or below, the width is 0 or less
        // and fillRect draws nothing.
        int currentLength = maxHp * monster.hp / monster.maxHp;
        Util.setClip(screenX, screenY, maxHp, barHeight);
        GameCanvas.graphics.setColor(0X880000);

        // drawRect with width 19 and height 3 covers 20 by 4 pixels, the same area as the clip.
        GameCanvas.graphics.drawRect(screenX, screenY, maxHp - 1, barHeight - 1);
        GameCanvas.graphics.setColor(0XFF0000);

        // The fill starts on the outline's left edge and uses rows 1 and 2 in two shades. At full
        // health it is 20 pixels wide and also covers the outline's right edge.
        GameCanvas.graphics.fillRect(screenX, screenY + 1, currentLength, 1);
        GameCanvas.graphics.setColor(0XDD0000);

        GameCanvas.graphics.fillRect(screenX, screenY + 2, currentLength, 1);
        Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    }

    /**
     * Asks StageScene.tryMove for a step of distance in the facing direction, with 0 up, 1 down, 2
     * left and 3 right, and picks a random new facing when tryMove reports failure. Unlike
     * stepMonster, this method does not change x or y itself. A negative distance, as in the
     * retreat branch, asks for a step the other way, and a facing outside 0 to 3 asks for nothing.
     */
    public void moveMonster(SaveData monster, int distance) {
        if (monster.facing == 0) {
            if (!StageScene.instance.tryMove(monster, 0, -distance, true)) {
                monster.facing = Util.randomBelow(4);
            }
        } else if (monster.facing == 1) {
            if (!StageScene.instance.tryMove(monster, 0, distance, true)) {
                monster.facing = Util.randomBelow(4);
            }
        } else if (monster.facing == 2) {
            if (!StageScene.instance.tryMove(monster, -distance, 0, true)) {
                monster.facing = Util.randomBelow(4);
            }
        } else if (monster.facing == 3 && !StageScene.instance.tryMove(monster, distance, 0, true)) {
            monster.facing = Util.randomBelow(4);
        }
    }


    /**
     * Drives one tick of a monster's state machine. state is the requested state and enteredState is
     * the state whose entry step has already run. setState only changes state, so the next tick
     * finds enteredState != state and takes that case's tail branch. That branch does the one-time
     * setup (copy the state into enteredState, seed stateTimer, apply damage or rewards) without advancing the
     * animation. Later ticks run the state body. Any new state needs the same pair of branches.
     */
    public void updateMonster(SaveData monster) {
        // While the controller runs or an action is pending, the reduced rules in
        // updateMonsterSimple apply instead. That path does not check active or hidden.
        if (StageScene.instance.controller.running || StageScene.instance.optionMenuOpen) {
            this.updateMonsterSimple(monster);
            return;
        }
        // Returning here leaves the state, step and timers untouched, so the monster resumes where
        // it stopped.
        if (GameCanvas.instance.hidden) {
            return;
        }
        if (monster.active) {
            switch (monster.state) {
                case 0: {
                    // In this one map situation, with the controller paused, an idle monster is
                    // sent straight to state 2, even before the idle entry has run.
                    if (StageScene.instance.currentMapName == "stageMap4" && StageScene.instance.mapId == 0 && StageScene.instance.mapType == 4 && StageScene.instance.mapKey == 0 && StageScene.instance.controller.paused) {
                        this.setState(monster, 2);
                        break;
                    }
                    if (monster.enteredState == 0) {
                        // stateTimer is tested before it is decremented, so a seed of k switches state on
                        // tick k + 2. For example, stateTimer 3 passes through 3, 2, 1, 0 and fires when
                        // it reads -1.
                        if (monster.stateTimer-- < 0) {
                            this.setState(monster, 1);
                        }
                        ++monster.step;
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        break;
                    }
                    // On the entry tick the timer gets a random seed below 15, and the step does
                    // not advance.
                    monster.enteredState = monster.state;
                    monster.stateTimer = Util.randomBelow(15);
                    break;
                }

                case 1: {
                    if (monster.enteredState == 1) {
                        // aiMode selects the walking behaviour in state 1: 0 wanders, 1 chases and
                        // 2 retreats. It stays on the monster across state changes, so a monster
                        // that leaves state 1 while chasing resumes the chase the next time it
                        // walks.
                        if (monster.aiMode == 0) {
                            // Leaving the square of half-side roamRange around the spawn point
                            // (144 pixels for the defined types) ends the walk with a random new
                            // facing. The monster is not moved back.
                            if (monster.x > (monster.homeX + monster.roamRange) || monster.x < (monster.homeX - monster.roamRange) || monster.y > (monster.homeY + monster.roamRange) || monster.y < (monster.homeY - monster.roamRange)) {
                                monster.facing = Util.randomBelow(4);
                                this.setState(monster, 0);
                            } else if (monster.stateTimer-- < 0) {
                                monster.facing = Util.randomBelow(4);
                                this.setState(monster, 0);
                            } else {
                                this.moveMonster(monster, monster.walkSpeed);
                                // The roll and the sight test run only after a move, and a switch
                                // to chase takes effect on the next tick.
                                if (StageScene.instance.checkHitMonster(monster, monster.sightRange) && Util.randomBelow(100) > 30) {
                                    monster.aiMode = 1;
                                }
                            }
                        } else if (monster.aiMode == 1) {
                            // The chase keeps the walk entry's timer, so it ends in idle once that
                            // seed below 30 runs out, with aiMode still 1.
                            monster.chaseTicks++;
                            // chaseTicks counts chase ticks. In 4 of every 10 ticks (remainder 6 to 9)
                            // X is tried first, otherwise Y. When the preferred axis is blocked
                            // the other is used.
                            if ((monster.chaseTicks % 10) > 5) {
                                // Only a false result from the preferred axis makes it try the
                                // other axis.
                                if (!StageScene.instance.moveMonsterX(monster, monster.chaseSpeed)) {
                                    StageScene.instance.moveMonsterY(monster, monster.chaseSpeed);
                                }
                            } else {
                                if (!StageScene.instance.moveMonsterY(monster, monster.chaseSpeed)) {
                                    StageScene.instance.moveMonsterX(monster, monster.chaseSpeed);
                                }
                            }
                            // The three tests below run in order, and the last setState wins: a
                            // timer expiry to idle is replaced by an attack when the hero is also
                            // within attackRange.
                            if (monster.stateTimer-- < 0) {
                                this.setState(monster, 0);
                            }
                            // Losing sight drops the monster back to wandering but keeps it in
                            // state 1.
                            if (!StageScene.instance.checkHitMonster(monster, monster.sightRange)) {
                                monster.aiMode = 0;
                            }
                            // Within attackRange the monster attacks, choosing state 3 or state 2
                            // evenly.
                            if (StageScene.instance.checkHitMonster(monster, monster.attackRange)) {
                                if (Util.randomBelow(100) < 50) {
                                    this.setState(monster, 3);
                                } else {
                                    this.setState(monster, 2);
                                }
                            }
                        } else if (monster.aiMode == 2) {
                            if (monster.x > (monster.homeX + monster.roamRange) || monster.x < (monster.homeX - monster.roamRange) || monster.y > (monster.homeY + monster.roamRange) || monster.y < (monster.homeY - monster.roamRange)) {
                                monster.facing = Util.randomBelow(4);
                                this.setState(monster, 0);
                            } else if (monster.stateTimer-- < 0) {
                                monster.aiMode = 0;
                                this.setState(monster, 0);
                            } else {
                                // Retreat moves backwards at half the walk speed. Integer division
                                // makes walkSpeed 5 a step of -2.
                                this.moveMonster(monster, -monster.walkSpeed / 2);
                            }
                        }
                        // The step advances in every mode, modulo the animation length, so the
                        // walk animates even when a move is blocked.
                        ++monster.step;
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        break;
                    }
                    monster.enteredState = monster.state;
                    // The walk entry seeds a random timer below 30, which all three modes use.
                    monster.stateTimer = Util.randomBelow(30);
                    break;
                }
                // State 2 is a wind-up. The body advances one step per tick and, on reaching the
                // last step, leaves for state 3, or for state 4 on some rolls for types 7 and 8.
                // For a two-step animation, such as type 0 facing 0, the first body tick already
                // reaches step 1 and switches.
                case 2: {
                    if (monster.enteredState == 2) {
                        ++monster.step;
                        monster.step %= this.getFrameCount(monster, monster.enteredState, monster.facing);
                        if (monster.step != this.getFrameCount(monster, monster.enteredState, monster.facing) - 1) {
                            break;
                        }
                        if (monster.type == 7 || monster.type == 8) {
                            if (Util.randomBelow(100) < 30) {
                                this.setState(monster, 4);
                                break;
                            }
                            this.setState(monster, 3);
                            break;
                        }
                        this.setState(monster, 3);
                        break;
                    }
                    monster.enteredState = monster.state;
                    monster.stateTimer = monster.attackDelay;
                    break;
                }
                case 3: {
                    if (monster.enteredState == 3) {
                        // setState has already set the step to 0, so on the first body tick the
                        // modulo leaves it at 0. With a three-step animation, monsterAttack fires
                        // on the second body tick (step 1), and the third body tick ends in state
                        // 5.
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        if (monster.type == 8) {
                            // Type 8 calls monsterAttack on every step, other types only on step 1.
                            StageScene.instance.monsterAttack(monster);
                        } else if (monster.step == 1) {
                            StageScene.instance.monsterAttack(monster);
                        }
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            this.setState(monster, 5);
                            // Types 16 and 18 also set the hero's pendingAction to 7 when the
                            // strike ends. updateMonsterSimple does this for types 7 and 18
                            // instead.
                            if (monster.type == 16 || monster.type == 18) {
                                StageScene.instance.hero.pendingAction = 7;
                            }
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
                case 4: {
                    if (monster.enteredState == 4) {
                        // State 4 runs like state 3, but only type 8 attacks here, on every step.
                        // In the animation tables above state 4 has one step, so it ends in state
                        // 5 on its first body tick.
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        if (monster.type == 8) {
                            StageScene.instance.monsterAttack(monster);
                        }
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            this.setState(monster, 5);
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
                case 5: {
                    if (monster.enteredState == 5) {
                        // State 5 is a pause after an attack, two steps long in the tables above.
                        // It ends when its step count is reached, not through stateTimer.
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            // After recovering, the monster attacks again half the time if the
                            // hero is within attackRange. Otherwise it walks with aiMode 2,
                            // which is the retreat branch.
                            if (Util.randomBelow(100) < 50 && StageScene.instance.checkHitMonster(monster, monster.attackRange)) {
                                this.setState(monster, 2);
                                break;
                            }
                            this.setState(monster, 1);
                            monster.aiMode = 2;
                            break;
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    monster.stateTimer = 10;
                    break;
                }
                case 6: {
                    // The body plays the hit animation and sets the hero's pendingAction to 7 on
                    // every tick. When the animation ends, the monster goes to state 7 if its hp
                    // is 0 or below, and otherwise back to walking.
                    if (monster.enteredState == 6) {
                        StageScene.instance.hero.pendingAction = 7;
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            if (this.checkMonsterDead(monster)) {
                                this.setState(monster, 7);
                                break;
                            }
                            this.setState(monster, 1);
                            break;
                        }
                        break;
                    }
                    // This is the entry tick of a hit. The crit threshold is luck / 10 + 5, so
                    // with luck 50 the threshold is 10.
                    if (Util.randomBelow(100) < StageScene.instance.hero.luck / 10 + 5) {
                        this.critFlag = 1;
                    }
                    monster.enteredState = monster.state;
                    // Damage is applied only while hp is above 0. When hp is already 0 or less,
                    // the effect below shows the previous lastDamage again.
                    if (monster.hp > 0) {
                        // Hit damage is attack + bonusAttack + random spread - defense, so defense works
                        // as this monster's defence. With attack 60, a roll of 10 and defense 56 this
                        // gives 14. A crit doubles it. Any result of 1 or less becomes 5, so a hit
                        // never deals 0 or negative damage.
                        monster.lastDamage = StageScene.instance.hero.attack + StageScene.instance.hero.bonusAttack + Util.randomBelow(HeroSprite.currentLevel * 2) - monster.defense;
                        if (this.critFlag == 1) {
                            monster.lastDamage *= 2;
                        }
                        monster.lastDamage = monster.lastDamage <= 1 ? 5 : monster.lastDamage;
                        monster.hp -= monster.lastDamage;
                    }
                    // The ring slot is created on first use and reused after that. setRegion
                    // receives the hit's screen position, the crit flag and the damage.
                    if (this.effects[this.effectIndex] == null) {
                        this.effects[this.effectIndex] = new ClickArea();
                    }
                    this.effects[this.effectIndex].setRegion(true, monster.x - StageScene.instance.map.getViewX(), monster.y - StageScene.instance.map.getViewY(), 0, this.critFlag, monster.lastDamage);
                    ++this.effectIndex;
                    if (this.effectIndex >= this.effectCapacity) {
                        this.effectIndex = 0;
                    }
                    ++this.effectsSpawned;
                    this.delayTimer = this.resetDelay;
                    // For types other than 13 and 14, a roll below 10 turns the hit into an
                    // immediate counter. The monster goes to state 3, and the hero is pushed by
                    // moveSpeed against the direction it faces, so facing 0 (up) moves it down.
                    // The hurt animation is skipped, because state is no longer 6.
                    if (monster.type != 13 && monster.type != 14 && Util.randomBelow(100) < 10) {
                        this.setState(monster, 3);
                        switch (StageScene.instance.hero.facing) {
                            case 0: {
                                StageScene.instance.hero.moveBy(0, StageScene.instance.hero.moveSpeed);
                                break;
                            }
                            case 1: {
                                StageScene.instance.hero.moveBy(0, -StageScene.instance.hero.moveSpeed);
                                break;
                            }
                            case 2: {
                                StageScene.instance.hero.moveBy(StageScene.instance.hero.moveSpeed, 0);
                                break;
                            }
                            case 3: {
                                StageScene.instance.hero.moveBy(-StageScene.instance.hero.moveSpeed, 0);
                                break;
                            }
                        }
                        StageScene.instance.hero.cycleStandFrame();
                    }
                    if (monster.step <= 3) {
                    }
                    // The death check runs after the counter roll, so a fatal hit still ends in
                    // state 7 even when state 3 was chosen.
                    if (this.checkMonsterDead(monster)) {
                        this.setState(monster, 7);
                        break;
                    }
                    // Other types are pushed 4 pixels in the direction the hero faces, through
                    // stepMonster.
                    if (monster.type == 13 || monster.type == 14 || monster.type == 18) break;
                    this.stepMonster(monster, 4);
                    break;
                }
                case 7: {
                    if (monster.type != 13 && monster.type != 14 && monster.type != 18) {
                        // The death slide moves 8, 4, 4, 4, 2, 2 pixels over the first six steps,
                        // 24 in all. moveAndStep moves against facing. checkPlayerHit set facing
                        // to face the hero, so the slide carries the monster away from the hero.
                        byte[][] knockback = new byte[][]{{8, 0}, {4, 0}, {4, 0}, {4, 0}, {2, 0}, {2, 0}};
                        // The slide runs before the entry test and reads the step before it
                        // advances, and setState left the step at 0. The entry tick and the first
                        // body tick therefore both take the first entry, giving moves of 8, 8, 4,
                        // 4, 4, 2, 2 when the death animation has six steps.
                        if (monster.step < knockback.length) {
                            this.moveAndStep(monster, knockback[monster.step][0], knockback[monster.step][1]);
                        }
                    }
                    if (monster.enteredState == 7) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            // Deactivation after the last step removes the monster from drawing,
                            // updates and the collision tests. The object stays in its slot until
                            // clear().
                            this.deactivateMonster(monster);
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    // On the entry tick of death, experience by level goes to the hero for every
                    // type except 13 and 14, plus gold of 10, 20, 30 or 40 for types 15 to 18.
                    if (monster.type != 13 && monster.type != 14) {
                        StageScene.instance.hero.gainExpByLevel(monster.level);
                        switch (monster.type) {
                            case 15: {
                                StageScene.instance.hero.addGold(10);
                                break;
                            }
                            case 16: {
                                StageScene.instance.hero.addGold(20);
                                break;
                            }
                            case 17: {
                                StageScene.instance.hero.addGold(30);
                                break;
                            }
                            case 18: {
                                StageScene.instance.hero.addGold(40);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 8: {
                    if (monster.enteredState == 8) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            // Once the animation has played, the monster walks again.
                            this.setState(monster, 1);
                            break;
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
            }

        }
    }

    /**
     * Runs the same state numbers with reduced rules while the stage controller runs or the option
     * menu is open. Idle never ends on its own. Walking calls moveMonsterX and moveMonsterY on
     * every tick with no timer, sight or range test. Recovery returns to idle. Hits use a separate
     * damage formula with no counter roll, and death grants no rewards.
     */
    public void updateMonsterSimple(SaveData monster) {
        switch (monster.state) {
            case 0: {
                if (monster.enteredState == 0) {
                    // A timer expiry calls setState(0), which only restarts the step and zeroes
                    // stateTimer. enteredState is already 0, so no new seed is drawn, and the
                    // expiry repeats every second tick.
                    if (monster.stateTimer-- < 0) {
                        this.setState(monster, 0);
                    }
                    ++monster.step;
                    monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                    break;
                }
                monster.enteredState = monster.state;
                monster.stateTimer = Util.randomBelow(15);
                break;
            }
            case 1: {
                if (monster.enteredState == 1) {
                    ++monster.step;
                    monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                    // chaseTicks is not incremented on this path, so the axis preference stays fixed
                    // while it runs.
                    if ((monster.chaseTicks % 10) > 5) {
                        if (!StageScene.instance.moveMonsterX(monster, monster.chaseSpeed)) {
                            StageScene.instance.moveMonsterY(monster, monster.chaseSpeed);
                        }
                    } else {
                        if (!StageScene.instance.moveMonsterY(monster, monster.chaseSpeed)) {
                            StageScene.instance.moveMonsterX(monster, monster.chaseSpeed);
                        }
                    }
                    break;
                }
                monster.enteredState = monster.state;
                break;
            }

            case 2: {
                if (monster.enteredState == 2) {
                    ++monster.step;
                    monster.step %= this.getFrameCount(monster, monster.enteredState, monster.facing);
                    if (monster.step != this.getFrameCount(monster, monster.enteredState, monster.facing) - 1) {
                        break;
                    }
                    // Unlike updateMonster, every type goes from the wind-up to state 3 here.
                    this.setState(monster, 3);
                    break;
                }
                monster.enteredState = monster.state;
                break;
                }
                case 3: {
                    if (monster.enteredState == 3) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        // On this path type 17 attacks on every step, where updateMonster does
                        // that for type 8.
                        switch (monster.type) {
                            case 17: {
                                StageScene.instance.monsterAttack(monster);
                                break;
                            }
                            default: {
                                if (monster.step == 1) {
                                    StageScene.instance.monsterAttack(monster);
                                }
                                break;
                            }
                        }
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            this.setState(monster, 5);
                            if (monster.type == 7 || monster.type == 18) {
                                StageScene.instance.hero.pendingAction = 7;
                            }
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
                case 4: {
                    if (monster.enteredState == 4) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        if (monster.type == 8) {
                            StageScene.instance.monsterAttack(monster);
                        }
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            this.setState(monster, 5);
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
                case 5: {
                    if (monster.enteredState == 5) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            // Recovery returns straight to idle here, with no follow-up attack or
                            // retreat.
                            this.setState(monster, 0);
                            break;
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
                case 6: {
                    if (monster.enteredState == 6) {
                        StageScene.instance.hero.pendingAction = 7;
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            if (this.checkMonsterDead(monster)) {
                                this.setState(monster, 7);
                                break;
                            }
                            this.setState(monster, 1);
                            break;
                        }
                        break;
                    }
                    // This path uses a different crit rule. The chance is luck + critBonus - level
                    // percent, and a crit scales attack by (100 + that) / 100. For example, attack
                    // 60 with a 20 percent chance gives 72. Neither defense nor the minimum of 5
                    // applies here.
                    if (Util.randomBelow(100) < StageScene.instance.hero.luck + HeroSprite.currentLevel - monster.level) {
                        this.critFlag = 1;
                    }
                    monster.enteredState = monster.state;
                    if (monster.hp > 0) {
                        if (this.critFlag == 1) {
                            monster.lastDamage = (StageScene.instance.hero.attack + StageScene.instance.hero.bonusAttack) * (100 + (StageScene.instance.hero.luck + HeroSprite.currentLevel - monster.level)) / 100;
                        } else if (this.critFlag == 0) {
                            monster.lastDamage = StageScene.instance.hero.attack + StageScene.instance.hero.bonusAttack;
                        }
                        monster.hp -= monster.lastDamage;
                    }
                    if (this.effects[this.effectIndex] == null) {
                        this.effects[this.effectIndex] = new ClickArea();
                    }
                    this.effects[this.effectIndex].setRegion(true, monster.x - StageScene.instance.map.getViewX(), monster.y - StageScene.instance.map.getViewY(), 0, this.critFlag, monster.lastDamage);
                    ++this.effectIndex;
                    if (this.effectIndex >= this.effectCapacity) {
                        this.effectIndex = 0;
                    }
                    ++this.effectsSpawned;
                    this.delayTimer = this.resetDelay;
                    // On this path there is no counter roll and no push of the hero.
                    if (this.checkMonsterDead(monster)) {
                        this.setState(monster, 7);
                        break;
                    }
                    if (monster.type == 13 || monster.type == 14 || monster.type == 18) break;
                    this.stepMonster(monster, 4);
                    break;
                }
                case 7: {
                    if (monster.type != 13 && monster.type != 14 && monster.type != 18) {
                        // The slide is the same as in updateMonster, and this local frameData
                        // array hides the field of the same name.
                        int[][] frameData = new int[][]{{8, 0}, {4, 0}, {4, 0}, {4, 0}, {2, 0}, {2, 0}};
                        if (monster.step < frameData.length) {
                            this.moveAndStep(monster, frameData[monster.step][0], frameData[monster.step][1]);
                        }
                    }
                    if (monster.enteredState == 7) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            this.deactivateMonster(monster);
                        }
                        break;
                    }
                    // The death entry on this path grants no experience or gold.
                    monster.enteredState = monster.state;
                    if (monster.type <= 12) break;
                    break;
                }
                case 8: {
                    if (monster.enteredState == 8) {
                        monster.step %= this.getFrameCount(monster, monster.state, monster.facing);
                        ++monster.step;
                        if (monster.step == this.getFrameCount(monster, monster.state, monster.facing)) {
                            // Type 17 restarts state 8 when the animation ends, so it stays in
                            // that state; other types walk again.
                            if (monster.type == 17) {
                                this.setState(monster, 8);
                                break;
                            }
                            this.setState(monster, 1);
                            break;
                        }
                        break;
                    }
                    monster.enteredState = monster.state;
                    break;
                }
            }
        }

        /**
         * setState does nothing for an inactive monster. It resets step and stateTimer so the new
         * state starts from step 0.
         */
        public void setState(SaveData monster, int state) {
        if (monster.active) {
            monster.state = state;
            monster.step = 0;
            monster.stateTimer = 0;
        }
    }

    /**
     * There is no range check here. getFrameCount rewrites a facing above 3 to 2 the next time it
     * runs.
     */
    public void setDirection(SaveData monster, int direction) {
        monster.facing = direction;
    }

    public void setPosition(SaveData monster, int x, int y) {
        monster.x = x;
        monster.y = y;
    }

    /**
     * Pushes the monster by distance in the hero's facing direction, not in its own, and changes x
     * or y itself when tryMove succeeds. On failure the monster stays where it is and keeps its
     * facing.
     */
    public void stepMonster(SaveData monster, int distance) {
            switch (StageScene.instance.hero.facing) {
                case 0: {
                    if (StageScene.instance.tryMove(monster, 0, -distance, true)) {
                        monster.y -= distance;
                    }
                    break;
                }

                case 1: {
                    if (StageScene.instance.tryMove(monster, 0, distance, true)) {
                        monster.y += distance;
                    }
                    break;
                }

                case 2: {
                    if (StageScene.instance.tryMove(monster, -distance, 0, true)) {
                        monster.x -= distance;
                    }
                    break;
                }

                case 3: {
                    if (StageScene.instance.tryMove(monster, distance, 0, true)) {
                        monster.x += distance;
                    }
                    break;
                }
            }
        }

    /**
     * Moves the monster by moveDistance against its own facing, then adds stepDistance to y in
     * every case. For facings 2 and 3 it changes x itself when tryMove succeeds. For facings 0 and
     * 1 this method changes nothing apart from stepDistance, which the death slide always passes
     * as 0.
     */
    public void moveAndStep(SaveData monster, int moveDistance, int stepDistance) {

            switch (monster.facing) {
                case 0: {
                    if (StageScene.instance.tryMove(monster, 0, moveDistance, true)) {
                    }
                    monster.y += stepDistance;
                    break;
                }
                case 1: {
                    if (StageScene.instance.tryMove(monster, 0, -moveDistance, true)) {
                    }
                    monster.y += stepDistance;
                    break;
                }
                case 2: {
                    if (StageScene.instance.tryMove(monster, moveDistance, 0, true)) {
                        monster.x += moveDistance;
                    }
                    monster.y += stepDistance;
                    break;
                }
                case 3: {
                    if (StageScene.instance.tryMove(monster, -moveDistance, 0, true)) {
                        monster.x -= moveDistance;
                    }
                    monster.y += stepDistance;
                    break;
                }
            }

        }
        /**
         * Stores the monster's screen position and the shared slotCounter in the monster's
         * slotData row. The && skips the increment while slotCounter is negative, so from -1 it
         * stays -1. From 0 it reads 1 on the next call and wraps to -1 on the call after that.
         */
        public void recordTrail(int idx, int screenX, int screenY) {
            if (this.slotCounter >= 0 && ++this.slotCounter >= 2) {
                this.slotCounter = -1;
            }
            this.slotData[idx][0] = this.slotCounter;
            this.slotData[idx][1] = screenX;
            this.slotData[idx][2] = screenY;
        }
        
        /**
         * The second argument picks the directionTable row, which is the state, and the direction
         * comes from monster.facing. Values of facing above 3 are rewritten to 2 on the monster
         * itself, so the four table columns stay in range. The result is the number of steps in
         * the animation. For example, state 6 facing 0 gives row 24, {{6,-1},{18,-1}}, so 2 steps.
         * State 7 gives row 28, with 6 steps.
         */
        public int getFrameCount(SaveData monster, int direction, int variant) {
            if (monster.facing > 3) {
                monster.facing = 2;
            }
            int animIndex = this.directionTable[direction][monster.facing];
            // Each call rebuilds the type's animation table, and the state bodies call this two or
            // three times per tick.
            return this.loadAnimationData(monster.type)[animIndex].length;
        }


    /**
     * The magenta box is the body used by hasMonsterAt. The red box is attackWidth by attackReach placed on
     * the facing side: 0 above, 1 below, 2 left, 3 right. For type 0 facing 0 it spans x - 5 to x
     * + 5 and y - 20 to y.
     */
    public void drawHitbox(SaveData monster, int x, int y) {
        int centerX = x;
        int centerY = y;

        int width = monster.bodySize;
        int height = monster.bodySize / 2;

        // drawRect draws one pixel wider and taller than the width and height it is given. For
        // bodySize 15 the box height is 14, since 15 / 2 is 7.
        int rectX = centerX - width;
        int rectY = centerY - height;
        int rectW = 2 * width;
        int rectH = 2 * height;

        Util.setColor(0xFF00FF);
        GameCanvas.graphics.drawRect(rectX, rectY, rectW, rectH);

        int attackWidth = monster.attackWidth;
        int attackReach = monster.attackReach;

        // A facing outside 0 to 3 leaves the red box the same as the magenta one.
        switch (monster.facing) {
            case 0:
                rectX = centerX - attackWidth / 2;
                rectY = centerY - attackReach;

                rectW = attackWidth;
                rectH = attackReach;
                break;
            case 1:
                rectX = centerX - attackWidth / 2;
                rectY = centerY;

                rectW = attackWidth;
                rectH = attackReach;
                break;
            case 2:
                rectX = centerX - attackReach;
                rectY = centerY - attackWidth / 2;

                rectW = attackReach;
                rectH = attackWidth;
                break;
            case 3:
                rectX = centerX;
                rectY = centerY - attackWidth / 2;

                rectW = attackReach;
                rectH = attackWidth;
                break;
        }

        Util.setColor(0xDD0000);
        GameCanvas.graphics.drawRect(rectX, rectY, rectW, rectH);

    }
}
