/*
 * Full-screen story card chosen by the stage passed to the constructor. Stage 0 scrolls the intro
 * text upward between gray bands, stage 1 shows a game-over line, and any other value shows a
 * cleared line and sets the static allCleared flag. onUpdate redraws the card each frame. onKey
 * reacts only to -7, which moves stage 0 on to the stage screens and sends every other stage back
 * to the title menu.
 */
import javax.microedition.lcdui.Graphics;

public class StoryScreen implements ScriptListener {
	private int stage = 0;
	
	public StoryScreen(int stage) {
		this.stage = stage;
	}
	
	
	String introText = "东汉末年，有着400年历史的汉朝逐渐衰落，奸臣当道，经济萧条，恰又逢连年灾荒，百姓生活苦不堪言......";
	int scrollY = 208;
	/**
	 * Cuts src into fixed runs of width / fontWidth characters, so width 120 with fontWidth 12
	 * gives 10 characters per line, and lines step down by fontHeight + 3. A width of 0 or less
	 * prints an error and draws nothing.
	 */
	public void drawWrappedText(Graphics g, String src, int color, int x, int y, int width, int fontWidth, int fontHeight) {
        if (width <= 0) {
            System.out.println("Error: drawSubString-----绘制的宽度异常!");
            return;
        }
        int charsPerLine = width / fontWidth;
        for (int i =0; i < src.length(); i += charsPerLine) {
            String line;
            if (i + charsPerLine <=  src.length()) {
                line = src.substring(i, i + charsPerLine);
            } else {
                line = src.substring(i, src.length());
            }
            g.setColor(color);
            g.drawString(line, x, y, 0);
            y += fontHeight + 3;
        }
    }
	
	public void onUpdate() {
		if(stage == 0) {
			Util.setColor(0);
    		Util.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    	    drawWrappedText(GameCanvas.graphics, introText, 0xffffff, 8, scrollY, 120, GameCanvas.charWidth, GameCanvas.fontHeight);
            Util.setColor(0x727272);
            // The gray bands are drawn after the text, so the scrolling text passes out of sight
            // beneath them.
            Util.fillRect(0,0,GameCanvas.screenWidth, 20);
            Util.fillRect(0,GameCanvas.screenHeight-20,GameCanvas.screenWidth,20);
            Util.setColor(0xffffff);
            GameCanvas.graphics.drawString("继续", GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 20, 0);
            
            // Moves up 2 pixels per update. From 208 it reaches -200 after 204 updates and
            // restarts at 220; both start values are even, so the equality test is met each cycle.
            scrollY -= 2;
            if(scrollY == -200) {
            	scrollY = 220;
            }
		} else if(stage == 1) {
			Util.setColor(0x000000);
			Util.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			Util.setColor(0xffff00);
    		GameCanvas.graphics.drawString("游戏结束", GameCanvas.centerX - GameCanvas.charWidth * 2, GameCanvas.centerY - (GameCanvas.fontHeight >> 1), 0);
			
    		Util.setColor(0xffffff);
            GameCanvas.graphics.drawString("继续", GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 20, 0);
		} else {
			// allCleared is static, so once any stage other than 0 and 1 has been drawn it stays
			// true for every later screen.
			if (!allCleared) {
				allCleared = true;
				
			}
			Util.setColor(0x000000);
			Util.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			Util.setColor(0xffff00);
    		GameCanvas.graphics.drawString("恭喜通关", GameCanvas.centerX - GameCanvas.charWidth * 2, GameCanvas.centerY - (GameCanvas.fontHeight >> 1), 0);
			
            GameCanvas.graphics.drawString("继续", GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 20, 0);
		}
	}
	public static boolean allCleared = false;

	public void onStep(int key) {
		
	}

	public void onKey(int key) {
		if(stage == 0) {
			switch(key) {
			case -7:
				GameCanvas.instance.setScene(GameCanvas.instance.stageScreens);
				break;
			}
		} else {
		    switch(key) {
			case -7:
				GameCanvas.instance.setScene(GameCanvas.instance.mainMenu);
			    GameCanvas.instance.mainMenu.state = GameCanvas.instance.mainMenu.MAIN_MENU;
			    // Preselects index 1 when saveFlag is nonzero, otherwise index 0, in the same way
			    // the pause menu does when returning to the title.
			    if(GameCanvas.instance.saveFlag == 0) {
        		    GameCanvas.instance.mainMenu.menuIndex = 0;
        	    } else {
        		    GameCanvas.instance.mainMenu.menuIndex = 1;
        	    }
				break;
			}
		}
	}

	public void onSelect(int index) {
		
	}

	public void onTick() {
		
	}

	public void onEnter() {
	}

	public void onLeave() {
	}

}
