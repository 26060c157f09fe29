/**
 * A teleport: its box around posX and posY, the facing that uses it, the map it leads to, the
 * script it starts and the teleport it arrives at. set fills it and does not touch description.
 */
public class Settings
{
    public int id;
    
    public int halfWidth;
    
    public int halfHeight;
    
    public int posX;
    
    public int posY;
    
    public int facing;
    
    public String description;
    
    public String mapName;
    
    public int mapType;
    
    public int mapKey;
    
    public int scriptId;
    
    public int targetId;
    
    /**
     * The parameter order differs from the field order: the positions come before halfWidth and halfHeight.
     */
    public void set(final int id, final int posx, final int posy, final int halfWidth, final int halfHeight, final int facing, final String mapName, final int mapType, final int mapKey, final int scriptId, final int targetId) {
        this.id = id;
        this.posX = posx;
        this.posY = posy;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.facing = facing;
        this.mapName = mapName;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.scriptId = scriptId;
        this.targetId = targetId;
    }
    
    /**
     * Only requests garbage collection; the fields keep their values.
     */
    public void releaseMemory() {
        Util.collectGarbage();
    }
}
