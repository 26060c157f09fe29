public class ClickArea {
    boolean active;
    int x;
    int y;
    int frame;
    int critical;
    int damage;

    /**
     * When inactive, the previous position, frame, critical flag and damage are kept.
     */
    public void setRegion(boolean active, int x, int y, int frame, int critical, int damage) {
        this.active = active;
        if (this.active) {
            this.x = x;
            this.y = y;
            this.frame = frame;
            this.critical = critical;
            this.damage = damage;
        }
    }
}
