/**
 * Plain holder of a character's numeric stats; score starts at zero.
 */
public class Stats
{
	int energy;
	int attack;
	int defense;
	int hp;
	int level;
   int exp;
   int gold;
   int mp;

   int score=0;

}
