/*
 * In-game pause menu drawn over a stage. onEnter sets GameCanvas.instance.hidden and loads the
 * popup images; when the menu is active it also starts on row 0 of the main list. onKey sends each
 * key to a handler picked by state, and onUpdate draws the matching panel every frame. The main
 * list can save progress or open the speed, help, return-to-title and quit screens; closing it
 * calls onLeave, which drops the images and clears hidden. GameCanvas.keyHeld makes one press act
 * once, while menuIndex, helpPage and GameCanvas.instance.frameDelay carry the choice from key
 * handling to drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu implements ScriptListener {
    public boolean active = false;
    public int focus = 1;
    public int tick = 0;
    public int menuIndex = -1;
    public byte state = 0;
    /**
     * State codes read by onKey and onUpdate; state starts at 0, which matches none of them, until
     * onEnter sets STATE_MAIN on an active menu.
     */
    private final byte STATE_MAIN = 10;
    private final byte STATE_HELP = 12;
    private final byte STATE_SPEED = 13;
    /**
     * onUpdate draws the menu only while phase is 6, and only onEnter sets it, when active is
     * true.
     */
    public byte phase = 0;
    /**
     * Rows wrap modulo ITEM_COUNT, so menuIndex stays in 0..5.
     */
    private final byte ITEM_COUNT = 6;
    public boolean pendingAction = false;
    public int playMode = 1;
    public int variant = 1;
    private byte imageCount = 23;
    /**
     * Indexed by the number in each popuMenu_ image name; slots that loadPopupImages skips stay
     * null.
     */
    private Image[] images = new Image[imageCount];
    private final byte STATE_RETURN = 16;
    private final byte STATE_QUIT = 17;
    int pendingKey = 0;
    int helpPage = 0;
    /**
     * Copied from GameCanvas when the menu is constructed, so the panel position is fixed from
     * then on.
     */
    int centerX = GameCanvas.centerX;
    int centerY = GameCanvas.centerY;
    int panelWidth = 176;
    int panelHeight = 220;
    /**
     * Centres the 176 by 220 panel; for a centerX of 120, panelX is 120 - 88 = 32.
     */
    int panelX = centerX - (panelWidth >> 1);
    int panelY = centerY - (panelHeight >> 1);

    public void drawReturnDialog() {
        // The box fits a six-character prompt: six character widths plus a 5-pixel margin on each
        // side, and one font height plus 10 pixels.
        int dialogX = GameCanvas.centerX - GameCanvas.charWidth * 3;
        int dialogY = GameCanvas.centerY - GameCanvas.fontHeight / 2;
        int borderX = GameCanvas.centerX - GameCanvas.charWidth * 3 - 5;
        int borderY = GameCanvas.centerY - GameCanvas.fontHeight / 2 - 5;
        int borderWidth = 10 + GameCanvas.charWidth * 6;
        int borderHeight = 10 + GameCanvas.fontHeight;
        Util.setColor(0x566575);
        GameCanvas.graphics.fillRoundRect(borderX, borderY, borderWidth, borderHeight, 5, 5);
        DrawUtil.drawBorder(0xC1F5E8, 0x416A47, borderX, borderY, borderWidth, borderHeight);
        Util.setColor(0xffffff);
        GameCanvas.graphics.drawString("返回主菜单吗", dialogX, dialogY, 0);
        drawConfirmButtons();
    }

    public void drawQuitDialog() {
        int dialogX = GameCanvas.centerX - GameCanvas.charWidth * 3;
        int dialogY = GameCanvas.centerY - GameCanvas.fontHeight / 2;
        int borderX = GameCanvas.centerX - GameCanvas.charWidth * 3 - 5;
        int borderY = GameCanvas.centerY - GameCanvas.fontHeight / 2 - 5;
        int borderWidth = 10 + GameCanvas.charWidth * 6;
        int borderHeight = 10 + GameCanvas.fontHeight;
        Util.setColor(0x566575);
        GameCanvas.graphics.fillRoundRect(borderX, borderY, borderWidth, borderHeight, 5, 5);
        DrawUtil.drawBorder(0xC1F5E8, 0x416A47, borderX, borderY, borderWidth, borderHeight);
        Util.setColor(0xffffff);
        GameCanvas.graphics.drawString("是否退出游戏", dialogX, dialogY, 0);
        drawConfirmButtons();
    }

    public GameMenu() {
    }

    /**
     * Runs while the quit dialog is shown: -7 goes back to the main list and -6 ends the
     * application through notifyDestroyed.
     */
    public void handleQuitKey(int key) {
        switch (key) {
        default:
            break;

        case -7:
            state = STATE_MAIN;
            break;

        case -6:
            GameCanvas.app.notifyDestroyed();
            break;
        }
    }

    /**
     * Runs while the return dialog is shown: -7 goes back to the main list and -6 leaves for the
     * title menu.
     */
    public void handleReturnKey(int key) {
        switch (key) {
        default:
            break;

        case -7:
            state = STATE_MAIN;
            key = 0;
            break;

        // Returns to the title menu. Index 1 is preselected when saveFlag is nonzero, otherwise
        // index 0.
        case -6:
            GameCanvas.instance.setScene(GameCanvas.instance.mainMenu);
            GameCanvas.instance.mainMenu.state = GameCanvas.instance.mainMenu.MAIN_MENU;
            if (GameCanvas.instance.saveFlag == 0) {
                GameCanvas.instance.mainMenu.menuIndex = 0;
            } else {
                GameCanvas.instance.mainMenu.menuIndex = 1;
            }
            key = 0;
            break;
        }
    }

    /**
     * Both branches set hidden and load the images, but only an active menu also sets phase, state
     * and selection, so an inactive one draws nothing but the tooltip in onUpdate.
     */
    public void onEnter() {
        if (active) {
            GameCanvas.instance.hidden = true;
            phase = 6;
            state = STATE_MAIN;
            resetMenu(STATE_MAIN);
            loadPopupImages();
        } else {
            GameCanvas.instance.hidden = true;
            loadPopupImages();
        }
    }

    /**
     * Loads only indices 2, 3, 4, 6, 7, 8 and 14, and skips any slot already filled, so a repeated
     * onEnter does not reload.
     */
    private void loadPopupImages() {
        for (int index = 0; index < imageCount; index++) {
            if (index != 12 && index != 13 && index != 20 && index != 21 && index != 22 && index != 15 && index != 16
                    && index != 17 && index != 18 && index != 19 && index != 0 && index != 1 && index != 5 && index != 9
                    && index != 10 && index != 11 && images[index] == null) {
                images[index] = Util.loadImage("popuMenu_" + index);
            }
        }
    }

    /**
     * Drops every image reference and then asks for collection, so the next onEnter loads them
     * again from scratch.
     */
    private void releaseImages() {
        for (int index = 0; index < imageCount; index++) {
            if (images[index] != null) {
                images[index] = null;
            }
        }
        System.gc();
    }

    public void onKey(int key) {
        pendingKey = key;
        // While a key is held, no handler runs; the key is only recorded in pendingKey.
        if (GameCanvas.keyHeld) {
            return;
        }
        switch (state) {
        case STATE_MAIN:
            handleMainKey(pendingKey);
            break;

        case STATE_HELP:
            handleHelpKey(pendingKey);
            break;

        case STATE_SPEED:
            handleSpeedKey(pendingKey);
            break;

        case STATE_RETURN:
            handleReturnKey(pendingKey);
            break;

        case STATE_QUIT:
            handleQuitKey(pendingKey);
            break;
        }
        // Any nonzero key sets keyHeld, so later keys are ignored until it is cleared elsewhere.
        if (pendingKey != 0 && !GameCanvas.keyHeld) {
            GameCanvas.keyHeld = true;
        }
    }

    public void onStep(int key) {
    }

    /**
     * Main list: -7 and 35 close an active menu, -6, -5 and 53 act on the row in menuIndex, and
     * the other two key groups move the selection with wrap-around.
     */
    public void handleMainKey(int key) {
        switch (key) {
        default:
            break;

        case -7:
        case 35:
            if (active) {
                StageScene.instance.menuOpen = false;
                onLeave();
            }
            break;

        case -6:
        case -5:
        case 53:
            switch (menuIndex) {
            default:
                break;

            case 0:
                // Reuses the close path while active is still true, so the recursive call reaches
                // onLeave; clearing active first would skip it.
                handleMainKey(35);
                active = false;
                key = 0;
                break;

            case 1:
                // && binds tighter than ||, so saving is refused on any mapKey 1 map, or on
                // exactly this first-map state.
                if (StageScene.instance.currentMapName == "stageMap001" && StageScene.instance.mapId == 0
                        && StageScene.instance.mapType == 1 && StageScene.instance.mapKey == 0
                        || StageScene.instance.mapKey == 1) {
                    DrawUtil.messageTimer = 8;
                    DrawUtil.message = "此处不可保存";
                } else {
                    StageScene.instance.hero.saveStats();
                    GameCanvas.instance.saveHeroInfo();
                    GameCanvas.instance.saveMapInfo();
                    GameCanvas.instance.saveOverNotes();
                    GameCanvas.instance.saveStageIndex();
                    DrawUtil.messageTimer = 8;
                    DrawUtil.message = "已保存";
                }
                key = 0;
                break;

            case 2:
                state = STATE_SPEED;
                key = 0;
                break;

            case 3:
                state = STATE_HELP;
                key = 0;
                break;

            case 4:
                state = STATE_RETURN;
                key = 0;
                break;

            case 5:
                state = STATE_QUIT;
                key = 0;
                break;
            }
            break;

        case -4:
        case -2:
        case 54:
        case 56:
            menuIndex++;
            // For example, row 5 steps to 6 and (6 + 6) % 6 gives 0. Going up from 0 gives (-1 +
            // 6) % 6 = 5.
            menuIndex = (menuIndex + ITEM_COUNT) % ITEM_COUNT;
            key = 0;
            break;

        case -3:
        case -1:
        case 50:
        case 52:
            menuIndex--;
            menuIndex = (menuIndex + ITEM_COUNT) % ITEM_COUNT;
            key = 0;
            break;
        }
    }

    public void handleHelpKey(int key) {
        // StageScene.helpPages must be non-empty, or the modulo below divides by zero.
        int pageCount = StageScene.helpPages.length;
        switch (key) {
        default:
            break;

        case -7:
        case 35:
            state = STATE_MAIN;
            helpPage = 0;
            key = 0;
            break;

        case -4:
        case -2:
        case 54:
        case 56:
            // With three pages, stepping forward from page 2 gives 3 % 3 = 0, and stepping back
            // from page 0 gives (-1 + 3) % 3 = 2.
            helpPage++;
            helpPage = (helpPage + pageCount) % pageCount;
            key = 0;
            break;

        case -3:
        case -1:
        case 50:
        case 52:
            helpPage--;
            helpPage = (helpPage + pageCount) % pageCount;
            key = 0;
            break;
        }
    }

    /**
     * frameDelay cycles through 20, 50 and 80 in steps of 30. Adding 30 to 80 gives 110, which
     * wraps to 20, and taking 30 from 20 gives -10, which wraps to 80. Each change is stored at
     * once through saveSpeed.
     */
    public void handleSpeedKey(int key) {
        switch (key) {
        default:
            break;

        case -7:
        case 35:
            state = STATE_MAIN;
            key = 0;
            break;

        case -2:
        case 56:
            GameCanvas.instance.frameDelay += 30;
            if (GameCanvas.instance.frameDelay > 80) {
                GameCanvas.instance.frameDelay = 20;
            }
            GameCanvas.instance.saveSpeed();
            key = 0;
            break;

        case -1:
        case 50:
            GameCanvas.instance.frameDelay -= 30;
            if (GameCanvas.instance.frameDelay < 20) {
                GameCanvas.instance.frameDelay = 80;
            }
            GameCanvas.instance.saveSpeed();
            key = 0;
            break;
        }
    }

    /**
     * Only STATE_MAIN has a reset. It selects row 0 in place of the initial -1, which would leave
     * drawMenuRows without a highlight.
     */
    public void resetMenu(int key) {
        switch (key) {
        default:
            break;

        case STATE_MAIN:
            menuIndex = 0;
            break;
        }
    }

    public void onSelect(int key) {
    }

    public void onTick() {
    }

    /**
     * Every active state draws the panel exactly once: the main, help and speed states before the
     * branches, and the return and quit dialogs inside their own branches. The tooltip is drawn
     * after the switch in every phase, so it lands on top.
     */
    public void onUpdate() {
        switch (phase) {
        default:
            break;

        case 6:
            if (active) {
                if (state != STATE_RETURN && state != STATE_QUIT) {
                    drawPanelBackground();
                }
                if (state == STATE_HELP) {
                    drawHelpPage(helpPage);
                    break;
                }

                if (state == STATE_SPEED) {
                    drawSpeedMenu();
                    break;
                }

                if (state == STATE_RETURN) {
                    drawPanelBackground();
                    drawReturnDialog();
                    break;
                }

                if (state == STATE_QUIT) {
                    drawPanelBackground();
                    drawQuitDialog();
                    break;
                }

                drawMenuRows(menuIndex);
            }
            break;
        }
        DrawUtil.drawTooltip();
    }

    /**
     * Draws one button in each bottom corner, two characters wide plus 10 pixels. A lighter
     * rectangle 1 pixel larger on each side goes behind the dark one to form an outline, and
     * drawAlignedText then places the two labels with positions 0 and 1.
     */
    private void drawConfirmButtons() {
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameCanvas.screenHeight;
        int charWidth = GameCanvas.charWidth;
        int fontHeight = GameCanvas.fontHeight;
        Util.setColor(0x498D8C);
        GameCanvas.graphics.fillRoundRect(-1, screenHeight - (fontHeight + 8) - 1, charWidth * 2 + 10 + 2,
                fontHeight + 8 + 2, 5, 5);
        GameCanvas.graphics.fillRoundRect(screenWidth - (charWidth * 2 + 10) - 1,
                screenHeight - (fontHeight + 8) - 1, charWidth * 2 + 10 + 2, fontHeight + 8 + 2, 5, 5);
        Util.setColor(0x112D29);
        GameCanvas.graphics.fillRoundRect(0, screenHeight - (fontHeight + 8), charWidth * 2 + 10, fontHeight + 8, 5,
                5);
        GameCanvas.graphics.fillRoundRect(screenWidth - (charWidth * 2 + 10), screenHeight - (fontHeight + 8),
                charWidth * 2 + 10, fontHeight + 8, 5, 5);
        GameCanvas.drawAlignedText("确认", 0xffffff, 0);
        GameCanvas.drawAlignedText("返回", 0xffffff, 1);
    }

    private void drawPanelBackground() {
        int panelX = this.panelX;
        int panelY = this.panelY;
        Util.setColor(0x2D353E);
        Util.fillRect(panelX, panelY, panelWidth, panelHeight);
        DrawUtil.drawBorder(0xD2D2D2, 0, panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * images[14] holds all six labels stacked in one image, so row i is cut out at source y i *
     * rowHeight. With the 220-pixel panel, rowSpacing is 202 / 7 = 28. The highlight for row 2
     * therefore sits at panelY + 43 + 56 - 3 and reaches 15 pixels past the label on each side.
     */
    private void drawMenuRows(int index) {
        int rowCount = 6;
        int rowWidth = images[14].getWidth();
        int rowHeight = images[14].getHeight() / rowCount;
        int rowSpacing = (panelHeight - 18) / (rowCount + 1);
        int rowX = panelX + (panelWidth - rowWidth) / 2;
        int i = 0;
        int barX = rowX - 15;
        int barY = panelY + 18 + 25 + index * rowSpacing - 3;
        int barWidth = rowWidth + 30;
        // An index of -1 means nothing is selected, so no bar is drawn.
        if (index != -1) {
            drawFrameBar(images[6], images[7], images[8], barX, barY, barWidth, -1, 0);
        }
        for (i = 0; i < rowCount; i++) {
            int rowY = panelY + 18 + 25;
            Util.drawImageClipped(images[14], rowX, rowY + i * rowSpacing, rowWidth, rowHeight, 0, i * rowHeight,
                    0);
        }
    }

    /**
     * Row 0 is the title line. The highlighted row is (frameDelay - 20) / 30 + 1, so a delay of 20
     * marks row 1, 50 marks row 2 and 80 marks row 3.
     */
    public void drawSpeedMenu() {
        int centerX = this.centerX;
        int y = panelY + 20 + 50;
        String[] speedLabels = new String[] { "<速度设置>", "快", "中", "慢" };
        int itemHeight = GameCanvas.fontHeight + 10;
        int img0Height = images[6].getHeight();
        int barWidth = 80;
        int barX = centerX - barWidth / 2;
        // Raises the bar by half the gap between its image height and the font height, so each
        // label sits in the middle of the bar.
        int barY = y - (img0Height - GameCanvas.fontHeight) / 2;
        for (int i = 0; i < speedLabels.length; i++) {
            if ((GameCanvas.instance.frameDelay - 20) / 30 + 1 == i) {
                drawFrameBar(images[6], images[7], images[8], barX, barY + i * itemHeight, barWidth, -1, 0);
            }
            Util.setColor(0xffffff);
            GameCanvas.graphics.drawString(speedLabels[i], centerX, y + i * itemHeight, 17);
        }
    }

    /**
     * The text gets the panel width less 20 pixels, which leaves a 10-pixel strip at its right for
     * a progress bar. That bar is 190 pixels high and shows page against helpPages.length.
     */
    public void drawHelpPage(int page) {
        int startX = panelX + 5;
        int startY = panelY + 25;
        int textWidth = panelWidth - 10 - 10;
        int barHeight = panelHeight - 25 - 5;
        GameCanvas.drawWrappedText(0xffffff, StageScene.helpPages[page], startX, startY, startX + textWidth, 0);
        // Sets the clip to the whole screen, so the bar is drawn under a full-screen clip whatever
        // clip the text drawing left in place.
        Util.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawProgressBar(GameCanvas.graphics, startX + textWidth, startY, 10, barHeight, page,
                StageScene.helpPages.length);
    }

    /**
     * Builds a bar from a start cap, repeated middle tiles and an end cap. For orientation 0 with
     * totalLength 100, 10-pixel caps and a 15-pixel middle, the inner 80 pixels leave a remainder
     * of 5, so 80 / 15 + 1 = 6 tiles are drawn; a 16-pixel middle fits evenly and gives exactly 5.
     * extraSize serves as the length for orientation 1 and is not read for orientation 0.
     */
    public void drawFrameBar(Image topImg, Image middleImg, Image bottomImg, int x, int y, int totalLength,
            int extraSize, int orientation) {
        int i = 0;
        int repeatCount = 0;
        int topWidth = topImg.getWidth();
        int topHeight = topImg.getHeight();
        int middleWidth = middleImg.getWidth();
        int middleHeight = middleImg.getHeight();
        int bottomWidth = bottomImg.getWidth();
        int bottomHeight = bottomImg.getHeight();
        switch (orientation) {
        case 0:
            i = 0;
            i = (totalLength - topWidth - bottomWidth) % middleWidth == 0 ? (totalLength - topWidth - bottomWidth)
                    % middleWidth : middleWidth / 2;
            repeatCount = i == 0 ? (totalLength - topWidth - bottomWidth) / middleWidth
                    : 1 + (totalLength - topWidth - bottomWidth) / middleWidth;
            break;

        case 1:
            i = 0;
            i = (extraSize - topHeight - bottomHeight) % middleHeight == 0
                    ? (extraSize - topHeight - bottomHeight) % middleHeight : middleWidth / 2;
            repeatCount = i == 0 ? (extraSize - topHeight - bottomHeight) / middleHeight
                    : 1 + (extraSize - topHeight - bottomHeight) / middleHeight;
            break;
        }
        for (i = 0; i < repeatCount; i++) {
            switch (orientation) {
            case 0:
                Util.drawImage(middleImg, x + topWidth + i * middleWidth, y, 0);
                break;

            case 1:
                Util.drawImage(middleImg, x, y + topHeight + i * middleHeight, 0);
                break;
            }
        }
        // The caps are drawn after the tiles, so they cover any part of the last tile that runs
        // past the inner length.
        switch (orientation) {
        case 0:
            Util.drawImage(topImg, x, y, 0);
            Util.drawImage(bottomImg, x + totalLength - bottomWidth, y, 0);
            break;

        case 1:
            Util.drawImage(topImg, x, y, 0);
            Util.drawImage(bottomImg, x, y + (extraSize - bottomHeight), 0);
            break;
        }
    }

    /**
     * Releases DrawUtil's memory and the popup images before clearing hidden; onEnter must run
     * again before the menu can be drawn.
     */
    public void onLeave() {
        DrawUtil.releaseMemory();
        releaseImages();
        GameCanvas.instance.hidden = false;
    }

    /**
     * Draws a cross in colour gold: energy and attack place it, hp is the vertical arm length,
     * defense the horizontal arm length and mp the thickness of both arms.
     */
    public void drawCross(Graphics graphics, Stats icon) {
        graphics.setColor(icon.gold);
        graphics.fillRect(icon.energy, icon.attack - (icon.hp >> 1), icon.mp, icon.hp);
        graphics.fillRect(icon.energy - (icon.defense >> 1), icon.attack, icon.defense, icon.mp);
    }

    /**
     * Bounces each arm length between 0 and the bound in frameSize. level steps defense and exp
     * steps hp, and a step's sign flips once its length reaches either end. For example, defense
     * 10 with level 4 and a bound of 12 becomes 14; the sign then flips and the next calls give
     * 10, 6, and so on.
     */
    public void animateCross(Graphics graphics, Stats icon, Stats frameSize) {
        if (icon.defense <= 0 || icon.defense >= frameSize.defense) {
            icon.level = -icon.level;
        }
        icon.defense += icon.level;
        if (icon.hp <= 0 || icon.hp >= frameSize.hp) {
            icon.exp = -icon.exp;
        }
        icon.hp += icon.exp;
        drawCross(graphics, icon);
    }
}
