/*
 * Splash scene that plays a fixed timed sequence and then hands over to the main menu. onEnter
 * loads the images, and onUpdate, called once per frame, raises frameTick and picks a 30-tick
 * phase: the menu background with a splash picture, a three-part logo, three cycling sparks, a
 * second logo layout, then a loading message. From tick 180 it switches GameCanvas to its mainMenu
 * scene. onKey counts presses of fire or 5, and five of them set GameCanvas.invincible; onLeave
 * drops every image between visits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
  implements ScriptListener
{
  Image logoFrames[];
  Image sparkFrames[];
  Image background;
  Image menuImage, splashImage;
  final boolean ready = true;
  int fireCount = 0;

  /**
   * Starts at 0 and is raised before any drawing, so the first phase covers ticks 1 to 29 and
   * lasts one frame less than the others.
   */
  private int frameTick;
  int centerX;
  int centerY;
  /**
   * These start at 0, 1 and 2 and all step by one each frame, so the three sparks always show
   * different frames.
   */
  int sparkIndex1, sparkIndex2, sparkIndex3;

  public SplashScreen()
  {
    sparkIndex1 = 0;
    sparkIndex2 = 1;
    sparkIndex3 = 2;
    // Taken once from the screen size here, while the loading text below centers on
    // GameCanvas.centerX instead.
    centerX = GameCanvas.screenWidth / 2;
    centerY = GameCanvas.screenHeight / 2;
  }

  /**
   * Must run before onUpdate, which draws these images without null checks. Logo and spark frames
   * are loaded only while logoFrames[0] is null, so they are reused until onLeave clears them. The
   * menu and splash images are reloaded on every call.
   */
  public void onEnter()
  {
    if (sparkFrames == null)
      sparkFrames = new Image[3];

    if (logoFrames == null)
      logoFrames = new Image[8];

    if (logoFrames[0] == null)
    {
      for (int i = 0; i < logoFrames.length; i++)
      {
        logoFrames[i] = Util.loadImage("logo/" + i);
      }
      sparkFrames[0] = Util.loadImage("logo/5");
      sparkFrames[1] = Util.loadImage("logo/6");
      sparkFrames[2] = Util.loadImage("logo/7");
      background = Util.loadImage("logo/bg");
    }

    menuImage = Util.loadImage("imgMenu2");
    splashImage = Util.loadImage("logo/s1");
  }

  public void onKey(int value) {
    // Both KEY_FIRE and KEY_5 count; fireCount is not reset anywhere in this class, not even by
    // onLeave.
    if ((value == Util.KEY_FIRE) || (value == Util.KEY_5)) {
      fireCount++;
    }
  }

  public void onStep(int step)
  {
  }
  public void onSelect(int index)
  {
  }

  public void onTick()
  {
  }

    public void onUpdate() {
        this.frameTick += 1;

        // Ticks 150 to 179 match no branch, so during them this method paints nothing.
        if ((this.frameTick >= 0) && (this.frameTick < 30)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawImage(this.menuImage, 0, 0, 0);
            // Centered horizontally with its bottom edge 15 pixels above the screen bottom: a 100
            // by 40 image on a 240 by 320 screen lands at 70, 265.
            GameCanvas.graphics.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) / 2, GameCanvas.screenHeight - this.splashImage.getHeight() - 15, 0);

        } else if ((this.frameTick >= 30) && (this.frameTick < 60)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Anchor 3 is HCENTER plus VCENTER, so these images are centered on the given point.
            // The logo row sits 3 pixels above center, with frames 0, 1 and 2 at left, middle and
            // right.
            GameCanvas.graphics.drawImage(this.background, this.centerX + 1, this.centerY - 5, 3);
            GameCanvas.graphics.drawImage(this.logoFrames[0], this.centerX - this.logoFrames[0].getWidth() - 2, this.centerY + 12 - 15, 3);

            GameCanvas.graphics.drawImage(this.logoFrames[1], this.centerX + 1, this.centerY + 12 - 15, 3);

            GameCanvas.graphics.drawImage(this.logoFrames[2], this.centerX + this.logoFrames[2].getWidth() + 5, this.centerY + 12 - 15, 3);

        } else if ((this.frameTick >= 60) && (this.frameTick < 90)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawImage(this.background, this.centerX + 1, this.centerY - 5, 3);
            // Sparks sit 6 pixels above center and are spaced by the width of the first logo
            // frame, not by their own width.
            GameCanvas.graphics.drawImage(this.sparkFrames[this.sparkIndex1], this.centerX - this.logoFrames[0].getWidth() - 4, this.centerY + 12 - 18, 3);

            GameCanvas.graphics.drawImage(this.sparkFrames[this.sparkIndex2], this.centerX, this.centerY + 12 - 18, 3);

            GameCanvas.graphics.drawImage(this.sparkFrames[this.sparkIndex3], this.centerX + 3 + this.logoFrames[0].getWidth() + 1, this.centerY + 12 - 18, 3);

            // advance each spark to its next frame after drawing
            this.sparkIndex1 = (this.sparkIndex1 + 1) % 3;
            if (this.sparkIndex1 == 0) {
                this.sparkIndex1 = 0;
            }
            // The modulo wraps each index from 2 back to 0.
            this.sparkIndex2 = (this.sparkIndex2 + 1) % 3;
            if (this.sparkIndex2 == 0) {
                this.sparkIndex2 = 0;
            }
            this.sparkIndex3 = (this.sparkIndex3 + 1) % 3;
            if (this.sparkIndex3 == 0) {
                this.sparkIndex3 = 0;
            }

        } else if ((this.frameTick >= 90) && (this.frameTick < 120)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawImage(this.background, this.centerX + 1, this.centerY - 5, 3);
            // Here logo frames 3 and 4 flank frame 0, each placed two of its own widths minus 5
            // pixels from center.
            GameCanvas.graphics.drawImage(this.logoFrames[3], this.centerX - this.logoFrames[3].getWidth() * 2 + 5, this.centerY + 12 - 15, 3);

            GameCanvas.graphics.drawImage(this.logoFrames[0], this.centerX + 1, this.centerY + 12 - 15, 3);

            GameCanvas.graphics.drawImage(this.logoFrames[4], this.centerX + this.logoFrames[4].getWidth() * 2 - 5, this.centerY + 12 - 15, 3);

        } else if ((this.frameTick >= 120) && (this.frameTick < 150)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString("资料加载……",GameCanvas.centerX, GameCanvas.centerY-5, Graphics.TOP|Graphics.HCENTER);

        } else if (this.frameTick >= 180) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Reached on every frame from tick 180 on; the screen is cleared before the switch.
            GameCanvas.instance.setScene(GameCanvas.instance.mainMenu);
        }

        // Checked on every frame whatever the phase, so the presses can come at any point in the
        // sequence.
        if (this.fireCount >= 5) {
            GameCanvas.invincible = true;
            GameCanvas.graphics.setColor(16711680);
        }

    }



    /**
     * With logoFrames null, the next onEnter reloads every image.
     */
    public void onLeave() {
      this.logoFrames = null;
      this.sparkFrames = null;
      this.background = null;
      this.menuImage = null;
      this.splashImage = null;
    }
}
