public class ClickArea {
    boolean active;
    int x;
    int y;
    int width;
    int height;
    int speed;

    /**
     * When inactive, the previous geometry and speed are kept.
     */
    public void setRegion(boolean active, int x, int y, int width, int height, int speed) {
        this.active = active;
        if (this.active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.speed = speed;
        }
    }
}
