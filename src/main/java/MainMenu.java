/*
 * Runs the front-end menu as a state machine kept in state, with values 0 to 8 plus -1 before
 * entry. onEnter loads the menu images and sets state 0. onKey sends each new key press to the
 * handler for the current state, and onUpdate draws that state's screen every frame and then calls
 * GameCanvas.instance.onUpdate. Handlers move between screens by assigning state, and they start
 * the move to the story or stage scene with startAnim; onUpdate finishes that move once
 * animateSlideIn reports the slide has ended. menuIndex, dialogIndex, helpPage, exitStep, the
 * static aboutPage and the logo images are shared between the key handlers and the drawing code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu implements ScriptListener
{
    /**
     * Filled by onEnter from imgMenu0 to imgMenu2 and emptied by onLeave. Index 0 is drawn full
     * screen at the top-left and index 1 blinks on the state 0 screen.
     */
    Image[] menuImages = new Image[3];
    Image tempImage = null;
    /**
     * One slot, which onLeave sets to null.
     */
    public Image[] backgroundImages;
    public int animState;
    public int lastKey;
    public int scrollOffset;
    public int menuWidth;
    public int menuHeight;
    public int cursorX;
    public int cursorY;
    public int flashTimer;
    /**
     * Read by both onKey and onUpdate to pick the screen. The values in use are 0 (entry screen),
     * 1 (main list), 2 (confirm dialog), 3 (timed message), 4 (speed), 5 (help), 6 (about), 7
     * (two-step exit) and 8 (logo page).
     */
    public byte state;
    public final byte STATE_MAIN = 0x0;
    public final byte STATE_SHOP = 0x1;
    public final byte STATE_LOAD = 0x2;
    public final byte STATE_SETTINGS = 0x3;
    public final byte STATE_HELP = 0x4;
    public final byte STATE_ABOUT = 0x5;
    public final byte STATE_EXIT = 0x6;
    public final byte STATE_LOGO = 0x7;
    public final byte STATE_CONFIRM = 0x8;
    public final byte MAIN_MENU = 0x1;
    Image speedImage;
    Graphics screenGraphics;
    Image logoImage00;
    Image logoImage01;
    Image logoImageExit;
    Image logoImage02;
    Image logoImage03;
    /**
     * Row of menuItems that is highlighted and acted on. It is kept in 0..menuItems.length-1 by
     * modular wrapping, and state 1 onUpdate also reads it to choose the next scene.
     */
    int menuIndex;
    /**
     * Choice in the two-line confirm dialog, either 0 or 1. onUpdate highlights dialog line
     * dialogIndex + 1.
     */
    int dialogIndex;
    /**
     * Zero-based index into StageScene.helpPages. Leaving help does not reset it, so reopening
     * help shows the page last viewed.
     */
    int helpPage;
    int speedIndex;
    int itemHeight;
    int itemSpacing;
    int yOffset;
    int helpIndex;
    /**
     * Grows by 10 on each frame of state 0 until it reaches screenWidth - 6.
     */
    int dropOffset;
    int menuFlags;
    /**
     * The position of each entry, 0 to 6, selects the action in handleMainKey, and drawMenuItems
     * gives row 2 its own colours.
     */
    String[] menuItems;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    /**
     * 0 shows the exit confirmation page and 1 shows the final logo page. handleExitKey and the
     * state 7 drawing both branch on it.
     */
    int exitStep;
    /**
     * One-based page number, from 1 to aboutLines.length. onUpdate subtracts 1 before it indexes
     * aboutLines, and every way out of states 6, 7 and 8 sets it back to 1.
     */
    public static int aboutPage;
    /**
     * Five pages of six lines each. Each line is drawn centred on its own row in state 6.
     */
    private String[][] aboutLines;

    /**
     * Sets the defaults. dialogIndex starts at 1, so the confirm dialog opens on its second
     * choice.
     */
    public MainMenu() {
        this.animState = 1;
        this.backgroundImages = new Image[1];
        // -1 matches no state case, so nothing is drawn or handled until onEnter sets state 0.
        this.state = -1;
        this.speedImage = null;
        this.screenGraphics = null;
        this.menuIndex = 0;
        this.dialogIndex = 1;
        this.helpPage = 0;
        this.speedIndex = 0;
        this.itemHeight = 10;
        this.itemSpacing = 10;
        this.yOffset = -5;
        this.helpIndex = 0;
        this.dropOffset = 0;
        this.menuFlags = (0x8 | 0x10);
        this.menuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "    \u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        this.dialogX = 0;
        this.dialogY = 0;
        this.dialogWidth = 0;
        this.dialogHeight = 0;
        this.aboutLines = new String[][] { { "\u5173\u4e8e", "-------------------------", "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "\u7f51\u5740\uff1a" }, { "\u5173\u4e8e", "-------------------------", "www.game-studio.example ", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@game-studio.example", "\u5ba2\u670d\u7535\u8bdd\uff1a" }, { "\u5173\u4e8e", "-------------------------", "010-55501234", "-100", "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4\u4e3a\u771f\u00b7" }, { "\u5173\u4e8e", "-------------------------", "\u4e09\u56fd\u6740\u65e0\u53cc-\u5996", "\u9b54\u4e71\u4e16\u7684\u8f6f\u4ef6\u8457", "\u4f5c\u6743\u4eba,\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4\u540c" }, { "\u5173\u4e8e", "-------------------------", "\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38", "\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2", "\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f", "\u6301" } };
    }

    /**
     * Clears the storyScreen, releases memory and resets the stage menu and map tiles before imgMenu0
     * to imgMenu2 are loaded. This way the release happens before the new images are allocated.
     */
    public void onEnter() {
        if (GameCanvas.instance.storyScreen != null) {
            GameCanvas.instance.storyScreen = null;
        }
        GameCanvas.instance.inited = true;
        DrawUtil.releaseMemory();
        if (StageScene.instance != null && StageScene.instance.menuHandler != null) {
            StageScene.instance.menuHandler.onLeave();
            if (StageScene.instance.map != null) {
                StageScene.instance.map.onReset();
            }
        }
        this.state = 0;
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = null;
            this.menuImages[i] = Util.loadImage("imgMenu" + i);
        }
    }

    /**
     * Handles one press per key. While keyHeld is set, every call returns at once, and this method
     * sets keyHeld after any nonzero key.
     */
    public void onKey(final int key) {
        if (GameCanvas.instance.keyHeld) {
            return;
        }
        switch (this.state) {
            case 0: {
                // In state 0 only key -5 does anything. It sets menuIndex from saveFlag (0 with no
                // save, 1 otherwise) and starts the animation. The state 0 drawing then moves to
                // state 1 when the slide-in ends.
                if (key == -5) {
                    if (GameCanvas.instance.saveFlag == 0) {
                        this.menuIndex = 0;
                    }
                    else {
                        this.menuIndex = 1;
                    }
                    GameCanvas.instance.startAnim();
                    break;
                }
                break;
            }
            case 1: {
                // Keys reach handleMainKey only when animateSlideOut(4, 0) returns true. While it
                // returns false the key is dropped, although keyHeld is still set below. State 3
                // has no case, so keys are ignored while the timed message shows.
                if (GameCanvas.instance.animateSlideOut(4, 0)) {
                    this.handleMainKey(key);
                }
                break;
            }
            case 2: {
                this.handleDialogKey(key);
                break;
            }
            case 4: {
                this.handleSpeedKey(key);
                break;
            }
            case 5: {
                this.handleHelpKey(key);
                break;
            }
            case 6: {
                this.handleAboutKey(key);
                break;
            }
            case 7: {
                this.handleExitKey(key);
                break;
            }
            case 8: {
                this.handleLogoKey(key);
                break;
            }
        }
        // This runs even when the current state ignored the key, so the press is used up whether
        // or not it had an effect.
        if (key != 0 && !GameCanvas.instance.keyHeld) {
            GameCanvas.instance.keyHeld = true;
        }
    }

    /**
     * Key handling for the logo page in state 8. Key -7 clears linkDone. Key -6 drops the three
     * logo images loaded for this page and goes back to the main list with aboutPage at 1.
     */
    public void handleLogoKey(final int key) {
        switch (key) {
            case -7: {
                GameCanvas.instance.linkDone = false;
                break;
            }
            case -6: {
                this.logoImage00 = null;
                this.logoImage01 = null;
                this.logoImageExit = null;
                MainMenu.aboutPage = 1;
                this.state = 1;
                break;
            }
        }
    }

    public void handleMainKey(final int key) {
        // Seven entries. Moving up from index 0 gives -1, and (-1 + 7) % 7 = 6. Moving down from 6
        // gives 7, and (7 + 7) % 7 = 0, so the cursor wraps at both ends.
        final int length = this.menuItems.length;
        switch (key) {
            case -3:
            case -1:
            case 50:
            case 52: {
                --this.menuIndex;
                this.menuIndex = (this.menuIndex + length) % length;
                break;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                ++this.menuIndex;
                this.menuIndex = (this.menuIndex + length) % length;
                break;
            }
            case -6:
            case -5:
            case 53: {
                // Item 2 and item 6 load their logo images before changing state, because onUpdate
                // states 8 and 7 call getWidth and getHeight on those images on the next frame.
                // Items 3, 4 and 5 only switch to the speed, help and about screens.
                switch (this.menuIndex) {
                    case 0: {
                        // With saveFlag 0 the first item starts at once. Otherwise the confirm
                        // dialog opens with dialogIndex 1, so the second choice is preselected.
                        if (GameCanvas.instance.saveFlag == 0) {
                            GameCanvas.instance.startAnim();
                            MonsterManager.killCount=10;
                            break;
                        }
                        this.state = 2;
                        this.dialogIndex = 1;
                        break;
                    }
                    case 1: {
                        // With saveFlag 0 this item only shows a timed message (state 3). onUpdate
                        // returns to the menu once DrawUtil.messageTimer reaches 0.
                        if (GameCanvas.instance.saveFlag == 0) {
                            this.state = 3;
                            DrawUtil.messageTimer = 8;
                            DrawUtil.message = "\u65e0\u5b58\u6863";
                            break;
                        }
                        // With a save present, state stays 1 and menuIndex is 1. When the slide-in
                        // ends, onUpdate state 1 therefore takes the non-zero branch and sets the
                        // scene to stageScreens.
                        System.out.println("MonsterSprite.m_nMonsterNumMax_start==========10");
                        System.out.println("MonsterSprite.m_nMonsterNum_start =========" + MonsterManager.killCount);
                        MonsterManager.killCount=10;
                        System.out.println("MonsterSprite.m_nMonsterNum_end =========" + MonsterManager.killCount);
                        GameCanvas.instance.startAnim();
                        break;
                    }
                    case 2: {
                        this.logoImage00 = Util.loadImage("logo/00");
                        this.logoImage01 = Util.loadImage("logo/01");
                        this.logoImageExit = Util.loadImage("logo/exit");
                        this.state = 8;
                        break;
                    }
                    case 3: {
                        this.state = 4;
                        break;
                    }
                    case 4: {
                        this.state = 5;
                        // Called on entry to help.
                        this.resetSelection();
                        break;
                    }
                    case 5: {
                        this.state = 6;
                        break;
                    }
                    case 6: {
                        this.logoImage00 = Util.loadImage("logo/00");
                        this.logoImage01 = Util.loadImage("logo/01");
                        this.logoImageExit = Util.loadImage("logo/exit");
                        this.logoImage02 = Util.loadImage("logo/02");
                        this.logoImage03 = Util.loadImage("logo/03");
                        this.state = 7;
                        break;
                    }
                }
                break;
            }
        }
    }

    public void handleDialogKey(final int key) {
        // Two choices. Moving up from 0 gives -1, and (-1 + 2) % 2 = 1; moving down from 1 gives 2
        // % 2 = 0.
        final int choiceCount = 2;
        switch (key) {
            case -3:
            case -1:
            case 50:
            case 52: {
                --this.dialogIndex;
                this.dialogIndex = (this.dialogIndex + choiceCount) % choiceCount;
                break;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                ++this.dialogIndex;
                this.dialogIndex = (this.dialogIndex + choiceCount) % choiceCount;
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (this.dialogIndex) {
                    // Choice 0 leaves state at 2, so the onUpdate state 2 branch waits for the
                    // slide-in to end. It then deletes all records, clears saveFlag, resets
                    // stageIndex and killCount, and opens StoryScreen(0).
                    case 0: {
                        GameCanvas.instance.startAnim();
                        break;
                    }
                    // Choice 1 and key -7 both return to the main list. They put dialogIndex back
                    // to 1 so the dialog opens the same way next time.
                    case 1: {
                        this.state = 1;
                        this.dialogIndex = 1;
                        break;
                    }
                }
                break;
            }
            case -7: {
                this.state = 1;
                this.dialogIndex = 1;
                break;
            }
        }
    }

    public void handleSpeedKey(final int key) {
        switch (key) {
            case -3:
            case -1:
            case 50:
            case 52: {
                // frameDelay cycles through 20, 50 and 80 in steps of 30. Stepping down from 20
                // gives -10, which wraps to 80, and stepping up from 80 gives 110, which wraps to
                // 20. onUpdate state 4 indexes its rows with (frameDelay - 20) / 30, so frameDelay
                // must stay one of those three values. saveSpeed is called after every change.
                GameCanvas.instance.frameDelay -= 30;
                if (GameCanvas.instance.frameDelay < 20) {
                    GameCanvas.instance.frameDelay = 80;
                }
                GameCanvas.instance.saveSpeed();
                break;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                // Mirror of the step down: 20 goes to 50, 50 goes to 80, and 80 goes to 110, which
                // wraps to 20.
                GameCanvas.instance.frameDelay += 30;
                if (GameCanvas.instance.frameDelay > 80) {
                    GameCanvas.instance.frameDelay = 20;
                }
                GameCanvas.instance.saveSpeed();
                break;
            }
            // frameDelay has already been saved at each change, so leaving only switches the
            // screen.
            case -7: {
                this.state = 1;
                break;
            }
        }
    }

    public void handleHelpKey(final int key) {
        // helpPages must not be empty, because the modulo below would throw ArithmeticException
        // when length is zero.
        final int length = StageScene.helpPages.length;
        switch (key) {
            case -3:
            case 52: {
                // Wraps over StageScene.helpPages the same way as the main menu. Only horizontal
                // keys page; vertical keys do nothing here.
                --this.helpPage;
                this.helpPage = (this.helpPage + length) % length;
                this.resetSelection();
                break;
            }
            case -4:
            case 54: {
                ++this.helpPage;
                this.helpPage = (this.helpPage + length) % length;
                this.resetSelection();
                break;
            }
            // speedImage is released on the way back to the main list.
            case -7: {
                this.speedImage = null;
                this.state = 1;
                break;
            }
        }
    }

    /**
     * Key handling for the two-step exit in state 7. At step 0, key -7 moves to step 1 and key -6
     * drops all five logo images and returns to the main list. At step 1, key -7 clears
     * GameCanvas.instance.looping and key -6 clears linkDone.
     */
    public void handleExitKey(final int key) {
        switch (key) {
            case -7: {
                switch (this.exitStep) {
                    case 0: {
                        this.exitStep = 1;
                        break;
                    }
                    case 1: {
                        GameCanvas.instance.looping = false;
                        break;
                    }
                }
                break;
            }
            case -6: {
                switch (this.exitStep) {
                    case 0: {
                        this.logoImage00 = null;
                        this.logoImage01 = null;
                        this.logoImageExit = null;
                        this.logoImage02 = null;
                        this.logoImage03 = null;
                        MainMenu.aboutPage = 1;
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        GameCanvas.instance.linkDone = false;
                        break;
                    }
                }
                break;
            }
        }
    }

    public void handleAboutKey(final int key) {
        // The wrap below is one-based. With five pages, stepping back from page 1 gives 0, which
        // becomes 5, and stepping forward from page 5 gives 6, which becomes 1.
        final int length = this.aboutLines.length;
        switch (key) {
            case -3:
            case -1:
            case 50:
            case 52: {
                --MainMenu.aboutPage;
                if (MainMenu.aboutPage < 1) {
                    MainMenu.aboutPage = length;
                    break;
                }
                break;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                ++MainMenu.aboutPage;
                if (MainMenu.aboutPage > length) {
                    MainMenu.aboutPage = 1;
                    break;
                }
                break;
            }
            // Resetting to page 1 here means the about screen always reopens on its first page.
            case -7: {
                MainMenu.aboutPage = 1;
                this.state = 1;
                break;
            }
        }
    }

    /**
     * These three callbacks have empty bodies, so the menu does nothing when they are called.
     */
    public void onStep(final int step) {
    }

    public void onSelect(final int index) {
    }

    public void onTick() {
    }

    /**
     * Fills a white (0xFFFFFF) rectangle 2 pixels larger on every side, then fills black inside
     * the given bounds, which leaves a 2-pixel white frame. For left 10 and right 30, the white
     * fill starts at x = 8 with width 24 and the black fill starts at x = 10 with width 20.
     */
    void drawWhiteBorderRect(final int left, final int top, final int right, final int bottom) {
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(left - 2, top - 2, right - left + 4, bottom - top + 4);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(left, top, right - left, bottom - top);
    }

    /**
     * Works inward instead: white over the given area, then black inset by 2 on each side. For
     * width 40 the black part is 36 wide, so the frame sits inside x..x+width.
     */
    void drawFilledRect(final int x, final int y, final int width, final int height) {
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(x, y, width, height);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Background for state 0. Image 1 is skipped on every third value of gcCounter, which makes it
     * blink. Its anchor 0x1 | 0x10 (HCENTER | TOP) centres it on centerX with its bottom edge 30
     * pixels above the bottom of the screen.
     */
    private void drawLogoBackground() {
        GameCanvas.graphics.drawImage(this.menuImages[0], 0, 0, 0x0 | 0x0);
        if (GameCanvas.instance.gcCounter % 3 != 0) {
            GameCanvas.graphics.drawImage(this.menuImages[1], GameCanvas.instance.centerX, GameCanvas.instance.screenHeight - this.menuImages[1].getHeight() - 30, 0x1 | 0x10);
        }
        if (this.dropOffset < GameCanvas.instance.screenWidth - 6) {
            this.dropOffset += 10;
        }
    }

    public void onResume() {
    }

    /**
     * Uses Util.drawImage, while drawLogoBackground draws on GameCanvas.graphics directly.
     */
    public void drawBackground() {
        Util.drawImage(this.menuImages[0], 0, 0, 0x0 | 0x0);
    }

    /**
     * Rows are fontHeight + 5 apart, and the first row is three rows above centerY, so row 3 of 7
     * lands on centerY. For fontHeight 12, firstRowY is centerY - 51 and row 3 is at centerY. Each
     * box starts 12 pixels above its row and the text 10 above, so the text sits 2 pixels inside
     * the box.
     */
    public void drawMenuItems() {
        final int textX = GameCanvas.instance.centerX - GameCanvas.instance.charWidth * 2;
        final int firstRowY = GameCanvas.instance.centerY - (GameCanvas.instance.fontHeight + 5) * 3;
        for (int i = 0; i < this.menuItems.length; ++i) {
            // The box spans 6 character widths plus 4 pixels and starts 3 character widths plus 2
            // pixels left of centerX, so it is centred. The text starts 2 character widths left of
            // centre.
            final int boxX = GameCanvas.instance.centerX - GameCanvas.instance.charWidth * 3 - 2;
            final int boxY = firstRowY + (GameCanvas.instance.fontHeight + 5) * i - 12;
            final int boxWidth = 4 + GameCanvas.instance.charWidth * 6;
            final int boxHeight = 4 + GameCanvas.instance.fontHeight;
            Util.setColor(5662069);
            GameCanvas.graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
            DrawUtil.drawBorder(12711400, 4287047, boxX, boxY, boxWidth, boxHeight);
            // The selected row is yellow, or red when it is row 2. Unselected rows are green for
            // row 2, and setColor(255), which is blue as an RGB int, for the rest.
            if (i == this.menuIndex) {
                if (i == 2) {
                    GameCanvas.graphics.setColor(255, 0, 0);
                }
                else {
                    GameCanvas.graphics.setColor(255, 255, 0);
                }
            }
            else if (i == 2) {
                GameCanvas.graphics.setColor(0, 255, 0);
            }
            else {
                GameCanvas.graphics.setColor(255);
            }
            GameCanvas.graphics.drawString(this.menuItems[i], textX, firstRowY + (GameCanvas.instance.fontHeight + 5) * i - 10, 0x0 | 0x0);
        }
    }

    /**
     * Draws five nested outlines in a coordinate space shifted by x and y. The closing
     * translate(-x, -y) is needed so that later drawing on the shared GameCanvas.graphics is not
     * shifted too.
     */
    public void drawFrame(final int x, final int y, final int width, final int height) {
        GameCanvas.graphics.translate(x, y);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(0, 0, width, height);
        GameCanvas.graphics.setColor(15516504);
        GameCanvas.graphics.drawRect(1, 1, width - 2, height - 3);
        GameCanvas.graphics.setColor(11350297);
        GameCanvas.graphics.drawRect(2, 2, width - 4, height - 5);
        GameCanvas.graphics.setColor(15516504);
        GameCanvas.graphics.drawRect(3, 2, width - 6, height - 5);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(4, 2, width - 8, height - 5);
        GameCanvas.graphics.translate(-x, -y);
    }

    /**
     * Draws the screen for the current state once per frame. Apart from the state 7 branch, which
     * returns after its own call, every state ends at the same GameCanvas.instance.onUpdate call
     * below.
     */
    public void onUpdate() {
        switch (this.state) {
            case 0: {
                this.drawLogoBackground();
                if (GameCanvas.instance.animActive) {
                    // When the slide-in started by key -5 ends, the menu moves to the main list.
                    // The curtain is drawn over the background on every frame of the animation.
                    if (GameCanvas.instance.animateSlideIn(2, 4)) {
                        this.state = 1;
                    }
                    GameCanvas.instance.drawCurtain(GameCanvas.graphics);
                    break;
                }
                break;
            }
            case 1: {
                this.drawBackground();
                this.drawMenuItems();
                if (GameCanvas.instance.animActive) {
                    if (GameCanvas.instance.animateSlideIn(2, 4)) {
                        // When the slide-in ends, index 0 opens a new StoryScreen and any other
                        // index goes to the map scene. In state 0, fire sets menuIndex from
                        // saveFlag before starting this animation.
                        if (this.menuIndex == 0) {
                            GameCanvas.instance.storyScreen = new StoryScreen(0);
                            GameCanvas.instance.setScene(GameCanvas.instance.storyScreen);
                        }
                        else {
                            GameCanvas.instance.setScene(GameCanvas.instance.stageScreens);
                        }
                    }
                    GameCanvas.instance.drawCurtain(GameCanvas.graphics);
                    break;
                }
                // With no animation active, the curtain is drawn each frame until
                // animateSlideOut(4, 0) returns true. onKey uses the same call to decide whether
                // keys reach handleMainKey.
                if (!GameCanvas.instance.animateSlideOut(4, 0)) {
                    GameCanvas.instance.drawCurtain(GameCanvas.graphics);
                    break;
                }
                break;
            }
            case 2: {
                this.drawBackground();
                this.drawMenuItems();
                final String[] dialogLines = { "\u5220\u9664\u5b58\u6863\u5e76\u5f00\u59cb", "\u662f", "\u5426" };
                // The dialog is sized from its first line and three rows of fontHeight + 5, and it
                // is centred horizontally on centerX and vertically on the screen.
                this.dialogWidth = GameCanvas.font.stringWidth(dialogLines[0]) + 20 / 2;
                this.dialogHeight = (GameCanvas.instance.fontHeight + 5) * dialogLines.length;
                this.dialogX = GameCanvas.instance.centerX - this.dialogWidth / 2;
                this.dialogY = (GameCanvas.instance.screenHeight - this.dialogHeight) / 2;
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
                DrawUtil.drawBorder(4820878, 464661, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
                // pulse runs from 0 to 19 as gcCounter counts up. The selected choice's colour is
                // 43520 + pulse * 4112, so it steps from 43520 at pulse 0 to 121648 at pulse 19
                // and then starts again.
                final int pulse = GameCanvas.instance.gcCounter % 20;
                final int centerX = GameCanvas.instance.centerX;
                final int textY = this.dialogY + 5;
                final int lineHeight = GameCanvas.instance.fontHeight + 3;
                DrawUtil.drawColoredText(5592405, 16776960, dialogLines[0], centerX, textY + lineHeight * 0, 0x1 | 0x10);
                for (int i = 1; i < dialogLines.length; ++i) {
                    int shadowColor;
                    int textColor;
                    // Line i = 1 is choice 0 and line i = 2 is choice 1, hence the + 1.
                    if (this.dialogIndex + 1 == i) {
                        shadowColor = 5592405;
                        textColor = 43520 + pulse * 4112;
                    }
                    else {
                        shadowColor = 13027014;
                        textColor = 13027014;
                    }
                    DrawUtil.drawColoredText(shadowColor, textColor, dialogLines[i], centerX, textY + lineHeight * i, 0x1 | 0x10);
                }
                // The animation here comes only from choice 0 in handleDialogKey, so the saved
                // data is cleared only after the player confirms.
                if (GameCanvas.instance.animActive) {
                    if (GameCanvas.instance.animateSlideIn(2, 4)) {
                        GameCanvas.instance.deleteAllRecords();
                        GameCanvas.instance.saveFlag = 0;
                        ScriptRunner.stageIndex = 0;
                        MonsterManager.killCount = 10;
                        GameCanvas.instance.storyScreen = new StoryScreen(0);
                        GameCanvas.instance.setScene(GameCanvas.instance.storyScreen);
                    }
                    GameCanvas.instance.drawCurtain(GameCanvas.graphics);
                    break;
                }
                break;
            }
            case 3: {
                // The message branch ends once DrawUtil.messageTimer has counted down to 0.
                // Otherwise the branch waits for an active slide-in to end and then sets the scene
                // to stageScreens.
                if (GameCanvas.instance.saveFlag == 0) {
                    this.drawBackground();
                    this.drawMenuItems();
                    DrawUtil.drawTooltip();
                    if (DrawUtil.messageTimer <= 0) {
                        this.state = 1;
                    }
                    break;
                }
                if (GameCanvas.instance.animActive) {
                    if (GameCanvas.instance.animateSlideIn(2, 4)) {
                        GameCanvas.instance.setScene(GameCanvas.instance.stageScreens);
                    }
                    GameCanvas.instance.drawCurtain(GameCanvas.graphics);
                }
                break;
            }
            case 4: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                GameCanvas.graphics.setColor(16777215);
                final String[][] speedLines = { { "<\u901f\u5ea6\u8bbe\u7f6e>", "> \u5feb <", "\u4e2d", "\u6162" }, { "<\u901f\u5ea6\u8bbe\u7f6e>", "\u5feb", "> \u4e2d <", "\u6162" }, { "<\u901f\u5ea6\u8bbe\u7f6e>", "\u5feb", "\u4e2d", "> \u6162 <" } };
                final int centerX2 = GameCanvas.instance.centerX;
                // Centres the title and three choices around centerY. Each entry is drawn twice:
                // first shifted 1 pixel right and down as a shadow, then at its place.
                final int top = GameCanvas.instance.centerY - GameCanvas.instance.fontHeight * speedLines.length / 2;
                final int rowHeight = GameCanvas.instance.fontHeight + 5;
                DrawUtil.drawColoredText(5592405, 6710886, speedLines[0][0], centerX2 + 1, top + rowHeight * 0 + 1, 0x1 | 0x10);
                DrawUtil.drawColoredText(5592405, 255, speedLines[0][0], centerX2, top + rowHeight * 0, 0x1 | 0x10);
                final int speedPulse = GameCanvas.instance.gcCounter % 10;
                for (int j = 1; j < speedLines[0].length; ++j) {
                    int rowShadowColor;
                    int rowColor;
                    // frame delays 20, 50 and 80 map to rows 0, 1 and 2
                    if ((GameCanvas.instance.frameDelay - 20) / 30 + 1 == j) {
                        rowShadowColor = 5592405;
                        rowColor = 43520 + speedPulse * 4112;
                    }
                    else {
                        rowShadowColor = 5592405;
                        rowColor = 12976128;
                    }
                    // The label set is chosen with the same index as the highlighted row, and each
                    // set marks its own row, so the marked entry and the pulsing colour always
                    // fall on the same line.
                    DrawUtil.drawColoredText(0, 6710886, speedLines[(GameCanvas.instance.frameDelay - 20) / 30][j], centerX2 + 1, top + rowHeight * j + 1, 0x1 | 0x10);
                    DrawUtil.drawColoredText(rowShadowColor, rowColor, speedLines[(GameCanvas.instance.frameDelay - 20) / 30][j], centerX2, top + rowHeight * j, 0x1 | 0x10);
                }
                GameCanvas.drawAlignedText("\u8fd4\u56de", 65280, 1);
                break;
            }
            case 5: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                GameCanvas.graphics.setColor(16777215);
                final int left = 20;
                final int right = GameCanvas.instance.screenWidth - left;
                // The block height is the number of wrapped lines times fontHeight plus 10.
                // Subtraction binds tighter than the shift, so the top is (screenHeight -
                // textHeight) / 2. For screenHeight 208 and five lines of 12, the top is (208 -
                // 70) >> 1 = 69.
                final int textHeight = GameCanvas.instance.fontHeight * GameCanvas.instance.countWrappedLines(StageScene.helpPages[this.helpPage], left, right) + 10;
                final int textTop = GameCanvas.instance.screenHeight - textHeight >> 1;
                GameCanvas.instance.drawWrappedText(16777215, StageScene.helpPages[this.helpPage], left, textTop, right, 0);
                // The page indicator switches between two spacings of its arrows depending on
                // gcCounter % 3, which makes it move. The page number is shown one-based.
                final int blink = GameCanvas.instance.gcCounter % 3;
                final int pageNumber = this.helpPage + 1;
                if (blink == 0) {
                    GameCanvas.drawAlignedText("<<  " + pageNumber + "/" + StageScene.helpPages.length + "  >>", 16777215, 2);
                }
                else {
                    GameCanvas.drawAlignedText(" << " + pageNumber + "/" + StageScene.helpPages.length + " >> ", 16777215, 2);
                }
                GameCanvas.drawAlignedText("\u8fd4\u56de", 65280, 1);
                break;
            }
            case 6: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                GameCanvas.graphics.setColor(16777215);
                // aboutPage is one-based, so page 1 reads aboutLines[0]. Six lines at fontHeight
                // 12 give a height of 82, centred like the help text.
                final int aboutHeight = GameCanvas.instance.fontHeight * this.aboutLines[MainMenu.aboutPage - 1].length + 10;
                final int aboutTop = GameCanvas.instance.screenHeight - aboutHeight >> 1;
                GameCanvas.graphics.setColor(16777215);
                for (int k = 0; k < this.aboutLines[MainMenu.aboutPage - 1].length; ++k) {
                    GameCanvas.graphics.drawString(this.aboutLines[MainMenu.aboutPage - 1][k], GameCanvas.instance.centerX, aboutTop + k * GameCanvas.instance.fontHeight, 0x1 | 0x10);
                }
                GameCanvas.graphics.setColor(16777215);
                final int aboutBlink = GameCanvas.instance.gcCounter % 3;
                final int aboutPage = MainMenu.aboutPage;
                if (aboutBlink == 0) {
                    GameCanvas.drawAlignedText("<<  " + aboutPage + "/" + this.aboutLines.length + "  >>", 16777215, 2);
                }
                else {
                    GameCanvas.drawAlignedText(" << " + aboutPage + "/" + this.aboutLines.length + " >> ", 16777215, 2);
                }
                GameCanvas.drawAlignedText("\u8fd4\u56de", 65280, 1);
                break;
            }
            case 8: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                // The three logo images loaded by item 2 of handleMainKey are drawn: the exit
                // image centred, 00 at bottom-left and 01 at bottom-right.
                GameCanvas.graphics.drawImage(this.logoImageExit, (GameCanvas.instance.screenWidth - this.logoImageExit.getWidth()) / 2, (GameCanvas.instance.screenHeight - this.logoImageExit.getHeight()) / 2, 0x0 | 0x0);
                GameCanvas.graphics.drawImage(this.logoImage00, 0, GameCanvas.instance.screenHeight - this.logoImage00.getHeight(), 0x0 | 0x0);
                GameCanvas.graphics.drawImage(this.logoImage01, GameCanvas.instance.screenWidth - this.logoImage01.getWidth(), GameCanvas.instance.screenHeight - this.logoImage01.getHeight(), 0x0 | 0x0);
                break;
            }
            case 7: {
                switch (this.exitStep) {
                    case 0: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        GameCanvas.graphics.setColor(16777215);
                        // Step 0 shows the confirmation text over a black screen with the same two
                        // corner images as state 8.
                        GameCanvas.graphics.drawString("\u786e\u8ba4\u9000\u51fa", (GameCanvas.instance.screenWidth - 55) / 2, GameCanvas.instance.screenHeight / 2 - 10, 0x0 | 0x0);
                        GameCanvas.graphics.drawImage(this.logoImage00, 0, GameCanvas.instance.screenHeight - this.logoImage00.getHeight(), 0x0 | 0x0);
                        GameCanvas.graphics.drawImage(this.logoImage01, GameCanvas.instance.screenWidth - this.logoImage01.getWidth(), GameCanvas.instance.screenHeight - this.logoImage01.getHeight(), 0x0 | 0x0);
                        break;
                    }
                    case 1: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        // Step 1 shows the centred exit image, with 03 at bottom-left and 02 at
                        // bottom-right in place of 00 and 01.
                        GameCanvas.graphics.drawImage(this.logoImageExit, (GameCanvas.instance.screenWidth - this.logoImageExit.getWidth()) / 2, (GameCanvas.instance.screenHeight - this.logoImageExit.getHeight()) / 2, 0x0 | 0x0);
                        GameCanvas.graphics.drawImage(this.logoImage03, 0, GameCanvas.instance.screenHeight - this.logoImage03.getHeight(), 0x0 | 0x0);
                        GameCanvas.graphics.drawImage(this.logoImage02, GameCanvas.instance.screenWidth - this.logoImage02.getWidth(), GameCanvas.instance.screenHeight - this.logoImage02.getHeight(), 0x0 | 0x0);
                        GameCanvas.instance.onUpdate();
                        return;
                    }
                }
                GameCanvas.instance.onUpdate();
                return;
            }
        }
        // States with no case, such as the -1 set in the constructor, still reach this call.
        GameCanvas.instance.onUpdate();
    }

    /**
     * Drops menu image references and calls onStart before System.gc(). inited is cleared last;
     * onEnter sets it again.
     */
    public void onLeave() {
        for (int i = 0; i < this.menuImages.length; ++i) {
            if (this.menuImages[i] != null) {
                this.menuImages[i] = null;
            }
        }
        this.tempImage = null;
        // Only the slot is cleared; the array itself is kept.
        this.backgroundImages[0] = null;
        GameCanvas.instance.onStart();
        System.gc();
        GameCanvas.instance.inited = false;
    }

    private void drawBox(final int centerX, final int y, int width, final int height) {
        // Width is clamped to at least 9 so that the narrowest fill, width - 8, stays positive. The
        // box is centred on centerX; for example, width = 20 gives a half width of 10 and the outer dark
        // fill spans centerX - 7 to centerX + 7.
        if (width < 9) {
            width = 9;
        }
        final int halfWidth = width >> 1;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(centerX - halfWidth + 3, y - 3, width - 6, height + 6);
        GameCanvas.graphics.setColor(10040166);
        GameCanvas.graphics.fillRect(centerX - halfWidth + 4, y - 2, width - 8, height + 4);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(centerX - halfWidth, y, width, height);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(centerX - halfWidth + 1, y - 1, width - 2, height + 2);
        GameCanvas.graphics.setColor(7894944);
        GameCanvas.graphics.fillRect(centerX - halfWidth + 2, y, width - 4, height);
        GameCanvas.graphics.setColor(10533329);
        GameCanvas.graphics.fillRect(centerX - halfWidth + 3, y, width - 6, height);
    }

    /**
     * Draws the same layered box as drawBox, but onto the Graphics passed in instead of
     * GameCanvas.graphics. Each later fill covers part of the one before, so the innermost visible
     * band is width - 6 wide.
     */
    private void drawBorderBox(final Graphics graphics, final int centerX, final int y, int width, final int height) {
        if (width < 9) {
            width = 9;
        }
        final int halfWidth = width >> 1;
        graphics.setColor(0);
        graphics.fillRect(centerX - halfWidth + 3, y - 3, width - 6, height + 6);
        graphics.setColor(10040166);
        graphics.fillRect(centerX - halfWidth + 4, y - 2, width - 8, height + 4);
        graphics.setColor(16777215);
        graphics.fillRect(centerX - halfWidth, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(centerX - halfWidth + 1, y - 1, width - 2, height + 2);
        graphics.setColor(7894944);
        graphics.fillRect(centerX - halfWidth + 2, y, width - 4, height);
        graphics.setColor(10533329);
        graphics.fillRect(centerX - halfWidth + 3, y, width - 6, height);
    }

    // '$' marks a forced line break; longer lines are wrapped to fit between x and right
    public void drawWrappedText(final Graphics graphics, final int color, String text, final int x, int y, final int right, final int anchor) {
        try {
            graphics.setColor(color);
            // right is the right edge, so the available width is right - x. For example, x = 20 and right =
            // 220 give 200 pixels.
            final int maxWidth = right - x;
            // Each pass takes the text up to the next '$' as one piece. When no '$' is left, the
            // whole remaining text is the last piece, and the method returns once that piece is
            // fully drawn.
            while (true) {
                final int breakIndex = text.indexOf("$", 0);
                String line;
                if (breakIndex == -1) {
                    line = text;
                }
                else {
                    line = text.substring(0, breakIndex);
                    text = text.substring(breakIndex + 1, text.length());
                }
                while (true) {
                    if (GameCanvas.font.stringWidth(line) <= maxWidth) {
                        graphics.drawString(line, x, y, anchor);
                        y += GameCanvas.instance.fontHeight;
                        if (breakIndex == -1) {
                            return;
                        }
                        break;
                    }
                    // Finds the first prefix of i characters whose width reaches maxWidth, draws
                    // the i - 1 characters before it and carries on with the rest. For maxWidth
                    // 200, if 15 characters measure 190 and 16 measure 205, it draws 15 and
                    // continues from the 16th. A prefix exactly maxWidth wide is also split one
                    // character earlier.
                    final int length = line.length();
                    for (int i = 1; i <= length; ++i) {
                        if (GameCanvas.font.substringWidth(line, 0, i) >= maxWidth) {
                            graphics.drawString(line.substring(0, i - 1), x, y, anchor);
                            y += GameCanvas.instance.fontHeight;
                            line = line.substring(i - 1, length);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resetSelection() {
    }

    // repeats the image over the given area, clipped to it
    public void tileImage(final Image image, final int x, final int y, final int w, final int h) {
        if (image == null) {
            return;
        }
        if (w == 0 || h == 0) {
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        int rows;
        if (h <= height) {
            rows = 1;
        }
        else {
            // Number of tiles, rounded up. For h = 50 and a 16-pixel-high image, 50 / 16 = 3 with
            // a remainder, which gives 4 rows covering 64 pixels.
            rows = h / height + ((h % height == 0) ? 0 : 1);
        }
        int cols;
        if (w <= width) {
            cols = 1;
        }
        else {
            cols = w / width + ((w % width == 0) ? 0 : 1);
        }
        // The clip trims the last row and column to the requested area. It is then reset to the
        // full screen so that later drawing is not cut off.
        this.screenGraphics.setClip(x, y, w, h);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                this.screenGraphics.drawImage(image, x + j * width, y + i * height, 0x0 | 0x0);
            }
        }
        this.screenGraphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }

    static {
        // Starts at 1 because aboutPage is one-based.
        MainMenu.aboutPage = 1;
    }
}
