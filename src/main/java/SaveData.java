/**
 * One monster's record, filled by MonsterManager.spawnMonster. lastSlot starts at -1, while every
 * other field starts at its zero or null default.
 */
public class SaveData {
	public int aiMode;
	public int longCount;
	public int chaseSpeed;
	public int caseCount;
	public int byteCount;
	public int hp;
	public int attackReach;
	public int lastSlot = -1;
	public int level;
	public int bodySize;
	public int attackRange;
	public int state;
	public int voidCount;
	public int stateTimer;
	public int homeY;
	public int sightRange;
	public int power;
	public int facing;
	public int chaseTicks;
	public int maxHp;
	public int tryCount;
	public int attackDelay;
	public int walkSpeed;
	public int enteredState;
	public int step;
	public int x;
	public int roamRange;
	public int y;
	public int attack;
	public int homeX;
	public int type;
	public int newCount;
	public boolean active;
	public int defense;
	public int attackWidth;
	public int forCount;
	public int slot;
	public int lastDamage;
	public String mapName;
}
