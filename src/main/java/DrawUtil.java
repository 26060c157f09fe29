/**
 * Static drawing helpers that all paint through GameCanvas.graphics: a solid block built from an
 * RGB array, rounded frames made of nested outlines, a square badge, plain text and a centered
 * tooltip. The tooltip runs on shared state: a caller puts text in message and a positive count in
 * messageTimer, and each drawTooltip call paints the box and lowers the count by one, so the text
 * stays up for that many calls. Helpers that set a color leave it in place, so later drawing must
 * set its own.
 */
public class DrawUtil
{
    static byte messageTimer;
    static final byte padding = 8;
    static String message;
    
    public static void releaseMemory() {
        Util.collectGarbage();
    }
    
    public static final void fillRectRgb(final int color, final int x, final int y, final int width, final int height) {
        // drawRGB is called with alpha processing on, so the top byte of color acts as alpha and a
        // color whose top byte is 0 paints nothing. The array holds one entry per pixel, so its
        // size grows with width times height.
        int[] rgbData = new int[width * height];
        for (int i = 0; i < rgbData.length; ++i) {
            rgbData[i] = color;
        }
        GameCanvas.graphics.drawRGB(rgbData, 0, width, x, y, width, height, true);
        rgbData = null;
    }
    
    public static final void drawBadge(final int x, final int y, final int scale) {
        // A scale of 1 or less draws the full badge: a 29 by 29 fill inset 3 pixels inside a 35 by
        // 35 frame at x, y. Larger scales draw only the frame, shrunk to 29 / scale and moved in
        // by half that; for scale 2 that is a 14 by 14 frame at x + 7, y + 7.
        if (scale <= 1) {
            GameCanvas.graphics.setColor(4340017);
            GameCanvas.graphics.fillRect(x + 3, y + 3, 32 - 3, 32 - 3);
            drawFramedRect(16178620, 8086330, x, y, 35, 35);
        }
        else {
            drawFramedRect(16178620, 8086330, x + (32 - 3) / scale / 2, y + (32 - 3) / scale / 2, (32 - 3) / scale, (32 - 3) / scale);
        }
    }
    
    public static final void drawFramedRect(final int outerColor, final int innerColor, final int x, final int y, final int width, final int height) {
        // Four outlines, each 1 pixel further in and 2 pixels smaller: color 0, outerColor,
        // innerColor, then color 0 again. drawBorder below is the same without the fourth.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRoundRect(x, y, width, height, 5, 5);
        GameCanvas.graphics.setColor(outerColor);
        GameCanvas.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        GameCanvas.graphics.setColor(innerColor);
        GameCanvas.graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 5, 5);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 5, 5);
    }
    
    public static final void drawBorder(final int outerColor, final int innerColor, final int x, final int y, final int width, final int height) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRoundRect(x, y, width, height, 5, 5);
        GameCanvas.graphics.setColor(outerColor);
        GameCanvas.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        GameCanvas.graphics.setColor(innerColor);
        GameCanvas.graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 5, 5);
    }
    
    public static final void drawColoredText(final int lineColor, final int textColor, final String text, final int textPosX, final int textPosY, final int textAnchor) {
        GameCanvas.graphics.setColor(textColor);
        GameCanvas.graphics.drawString(text, textPosX, textPosY, textAnchor);
    }
    
    public static final void drawTooltip() {
        if (DrawUtil.messageTimer > 0) {
            final int tooltipWidth = GameCanvas.font.stringWidth(DrawUtil.message);
            final int tooltipHeight = GameCanvas.fontHeight;
            // Text is centered on GameCanvas.centerX and sits 30 pixels above the vertical center;
            // the box adds 10 pixels on each side and 5 above and below. With text width 60, font
            // height 12 and center 120, 160, the text starts at 90, 124 and the box is 80 by 22 at
            // 80, 119.
            final int textX = GameCanvas.centerX - tooltipWidth / 2;
            final int textY = GameCanvas.centerY - tooltipHeight / 2 - 30;
            final int boxWidth = tooltipWidth + 20;
            final int boxHeight = tooltipHeight + 10;
            final int boxX = textX - 10;
            final int boxY = textY - 5;
            // The first stage image is tiled behind the box when a stage scene exists and has that
            // image; otherwise the box is filled with color 0.
            if (StageScene.instance != null) {
                if (StageScene.instance.images[0] != null) {
                    Util.tileImage(StageScene.instance.images[0], boxX, boxY, boxWidth, boxHeight);
                }
                else {
                    Util.setColor(0);
                    GameCanvas.graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                }
            }
            else {
                Util.setColor(0);
                GameCanvas.graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            }
            drawBorder(4820878, 464661, boxX, boxY, boxWidth, boxHeight);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(DrawUtil.message, textX, textY, 0);
            --DrawUtil.messageTimer;
        }
    }
    
    static {
        DrawUtil.messageTimer = 0;
        DrawUtil.message = "";
    }
}
