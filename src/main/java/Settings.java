/**
 * Plain value holder filled by set; set does not touch description.
 */
public class Settings
{
    public int level;
    
    public int count;
    
    public int speed;
    
    public int posX;
    
    public int posY;
    
    public int color;
    
    public String description;
    
    public String title;
    
    public int cost;
    
    public int rank;
    
    public int delay;
    
    public int reward;
    
    /**
     * The parameter order differs from the field order: the positions come before count and speed.
     */
    public void set(final int level, final int posx, final int posy, final int count, final int speed, final int color, final String title, final int cost, final int rank, final int delay, final int reward) {
        this.level = level;
        this.posX = posx;
        this.posY = posy;
        this.count = count;
        this.speed = speed;
        this.color = color;
        this.title = title;
        this.cost = cost;
        this.rank = rank;
        this.delay = delay;
        this.reward = reward;
    }
    
    /**
     * Only requests garbage collection; the fields keep their values.
     */
    public void releaseMemory() {
        Util.collectGarbage();
    }
}
