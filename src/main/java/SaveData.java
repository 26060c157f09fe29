/**
 * Plain save record. lastSlot starts at -1, while every other field starts at its zero or null
 * default.
 */
public class SaveData {
	public int intCount;
	public int longCount;
	public int charCount;
	public int caseCount;
	public int byteCount;
	public int kills;
	public int unit;
	public int lastSlot = -1;
	public int coins;
	public int bonus;
	public int energy;
	public int mapWidth;
	public int voidCount;
	public int ink;
	public int xPos;
	public int damage;
	public int power;
	public int doCount;
	public int lives;
	public int jumps;
	public int tryCount;
	public int health;
	public int elseCount;
	public int frames;
	public int nullCount;
	public int time;
	public int velocity;
	public int score;
	public int oxygen;
	public int armor;
	public int ifCount;
	public int newCount;
	public boolean locked;
	public int gold;
	public int gotoCount;
	public int forCount;
	public int quest;
	public int lastDamage;
	public String mapName;
}
