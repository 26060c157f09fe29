/*
 * Runs the game's single canvas. A thread started by App calls run, which repaints synchronously
 * and then sleeps to hold about frameDelay ms per frame. Each paint draws the loading bar or the
 * pause prompt, or else hands the latest key to the current ScriptListener scene and updates it.
 * Key callbacks only store keyCode, and paint passes it on. Static graphics, font and screen-size
 * fields let other classes and the static text helpers draw during paint. Settings and progress
 * persist in RMS record stores that keep one record with ID 1, overwritten on each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set in the constructor before initGame, so it refers to the most recently built canvas;
     * static helpers and other classes reach the canvas through it.
     */
    public static GameCanvas instance;
    /**
     * Static, though the constructor assigns it through this.app; run uses it for the platform
     * request and for notifyDestroyed.
     */
    public static App app;

    /**
     * Replaced at the start of every paint, so the static drawing helpers that use it must run
     * inside paint.
     */
    public static Graphics graphics;

    public static Font font;

    public static int fontHeight;

    public static int charWidth;

    /**
     * Target frame time in ms for run; loadSpeed may replace the default 50 with the stored value.
     */
    public int frameDelay;

    StoryScreen storyScreen;

	public static boolean invincible=false;

	/**
	 * Fixed at 176 by 208 in initGame, so centerX is 88 and centerY is 104.
	 */
	public static int screenWidth;

   public static int screenHeight;

   public static int centerX;

   public static int centerY;

   /**
    * Set equal to the screen size, which makes offsetX and offsetY both 0.
    */
   public static int fullWidth;

   public static int fullHeight;

   public int counter=0;
    
    public int offsetX;

    public int offsetY;

    public boolean inited=false;

    public boolean saveRequested=false;

    public static boolean debugMode=false;

    ScriptListener currentScene;

    private SplashScreen splashScreen;

	public MainMenu mainMenu;

	public ScreenManager stageScreens;

    public boolean hidden=false;

	public boolean ready = false;

	/**
	 * Read only by setScene; when false, a scene change also starts the loading bar.
	 */
	boolean running = true;

	/**
	 * Counts paints modulo 500, so System.gc runs once in every 500 frames, when the count wraps
	 * to 0.
	 */
	public static int gcCounter = 0;

	public static int tick = 0;

	public boolean paused = false;

	public boolean loading = false;

	/**
	 * Percent shown by drawLoading and also the bar's fill width in pixels; it rises by 8 per
	 * loading frame.
	 */
	public int loadProgress = 0;

    public Image[] images = new Image[3];

    public int menuIndex = 0;

    /**
     * Keeps run's loop going; cleared after the link request, which ends the loop and destroys the
     * MIDlet.
     */
    public boolean looping = true;

    /**
     * Setting this false makes the next pass of run issue the platform request and quit.
     */
    public boolean linkDone = true;

    public boolean replayMode = false;

    // 按键输入
    public int keyCode;

    // 状态
    public static boolean keyHeld = false;

    public static boolean pendingExit;

    public static boolean gameOver;

    /**
     * True between a hideNotify and the next showNotify, so only the first of several hide calls
     * records hideFlagSaved.
     */
    public static boolean hideFlag;

    /**
     * Holds hidden as it was at the first hide; while true, hiding and showing leave hidden alone
     * and the scene gets no -6.
     */
    public static boolean hideFlagSaved;
    
    // 调试
    private int fps = 0;

    /**
     * Incremented by each paint that is not a loading frame; drawDebugInfo turns it into frames
     * per second and resets it.
     */
    public static int frameCounter = 0;

    private long lastFpsTime = 0;

    public int currentMemory=0;

    public int baseMemory=0;

    /**
     * 1 once saveDataMode has run, 0 when the DataMode store has no record.
     */
    public int saveFlag=0;

	// 动画
    public int animPos;
    public int animCounter;
    public int animSpeed;
    /**
     * Step of the slide animations: 0 sets up, and 1 and 2 are the moving and waiting steps, in
     * opposite order for slide-in and slide-out.
     */
    public byte animState = 0;
    public boolean animActive;

	int rows=6, cols=6;

	/**
	 * 6 by 6 slots of the inner Sprite type; every entry starts null.
	 */
	Sprite grid[][] = new Sprite[rows][cols];

	int originX = 0;
	int originY = 0;
	/**
	 * Bounds for the wraparound in moveSprite, measured from originX and originY.
	 */
	int viewWidth=176;
	int viewHeight=205;
	
	
    public GameCanvas(App app)
    {
        // instance must be set before initGame, because loadSpeed writes through instance.
        instance = this;
        this.app = app;
        initGame();
    }

    public void initGame()
    {
        setFullScreenMode(true);

        screenWidth = 176;
        screenHeight = 208;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        fullWidth = 176;
        fullHeight = 208;
        offsetX = (fullWidth - screenWidth) / 2;
        offsetY = (fullHeight - screenHeight) / 2;

        setFrameDelay(50);
        // Runs after setFrameDelay(50), so a stored delay overrides that default.
        loadSpeed();
        // Each load opens its store with create set to true, so on a first run it finds an empty
        // store and takes the default branch.
        loadDataMode();

		splashScreen = new SplashScreen();
		// running is still true here, so the title scene gets onEnter at once; the other two
		// scenes are only built.
		setScene(splashScreen);
		mainMenu = new MainMenu();
		stageScreens = new ScreenManager();
    }

    /**
     * The old scene gets onLeave and a collection before the new one is stored and gets onEnter.
     * When running is false, the loading screen also restarts at 0%.
     */
    public void setScene(ScriptListener scene)
    {
        if (running)
        {
            if (currentScene != null)
            {
                currentScene.onLeave();
                Util.collectGarbage();
            }
			currentScene = scene;
			currentScene.onEnter();
		}
		else
		{
			// Only this branch turns on the loading bar, so paint shows it from 0% while the new
			// scene starts.
			GameCanvas.instance.loading = true;
            GameCanvas.instance.loadProgress = 0;
            if (currentScene != null)
            {
                currentScene.onLeave();
                Util.collectGarbage();
            }
			currentScene = scene;
			currentScene.onEnter();
        }
    }

    public void setFrameDelay(int delay)
    {
        this.frameDelay = delay;
    }

    public int getFrameDelay()
    {
        return frameDelay;
    }

	/**
	 * serviceRepaints blocks until paint returns, so the time that run measures covers the whole
	 * frame.
	 */
	public static void repaintNow()
	{
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
	}

    protected void paint(Graphics g)
    {
        gcCounter++;
		gcCounter %= 500;
		if (gcCounter == 0)
		{
			System.gc();
		}

		GameCanvas.graphics = g;
		// Font metrics are read again every frame; charWidth takes one wide CJK glyph as the unit
		// for placing text.
		GameCanvas.font = Font.getFont(0, 0, Font.SIZE_SMALL);
		GameCanvas.graphics.setFont(GameCanvas.font);
		GameCanvas.fontHeight = GameCanvas.font.getHeight();
		GameCanvas.charWidth = GameCanvas.font.stringWidth("国");
		try
		{
			// A loading frame returns early: the scene is neither sent keys nor updated, and
			// frameCounter does not advance.
			if (loading)
			{
				drawLoading();
				return;
			}
            else if(paused)
            {
                GameCanvas.graphics.setColor(0x00, 0x00, 0x00);
                // Fills 240 by 320, more than the 176 by 208 screen, so the whole canvas goes
                // black; the prompt is centered horizontally around y 110.
                GameCanvas.graphics.fillRect(0, 0, 240, 320);

                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawString("按确认键继续", (GameCanvas.screenWidth - GameCanvas.graphics.getFont().stringWidth("按确认键继续")) / 2, (110 - GameCanvas.graphics.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
			else
			{
   
				// keyCode stays set until the key is released, so a held key reaches the scene on
				// every frame.
				currentScene.onKey(keyCode);
				currentScene.onUpdate();
	
			}

			// Soft keys are cleared after one frame, so a single press reaches the scene once even
			// while the key is held.
			if (keyCode == Util.KEY_SOFT_LEFT || keyCode == Util.KEY_SOFT_RIGHT)
			{
				resetInput(keyCode);
			}
			
		}
		catch (Exception e)
		{
			if (Util.printErrors)
			{
				e.printStackTrace();
			}
		}
			
		frameCounter++;
		onFrameEnd();
	}

	/**
	 * Draws on a baseline 5 px above the bottom edge: align 0 puts the text left at x 5, 1 puts it
	 * right at 5 px from the right edge, 2 centers it; any other value draws nothing.
	 */
	public static void drawAlignedText(String str, int color, int align)
	{
		int tx=0, ty=0;
		switch (align)
		{
			case 0:
				tx = 5;
				ty = screenHeight - 5;
				graphics.setColor(color);
				graphics.drawString(str, tx, ty, Graphics.BOTTOM | Graphics.LEFT);
				return;
			case 1:
				tx = screenWidth - 5;
				ty = screenHeight - 5;
				graphics.setColor(color);
				graphics.drawString(str, tx, ty, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 2:
				tx = centerX;
				ty = screenHeight - 5;
				graphics.setColor(color);
				graphics.drawString(str, tx, ty, Graphics.BOTTOM | Graphics.HCENTER);
				return;
        }
    }

    /**
     * Each call draws one frame and then adds 8: the frames show 0, 8 and so on up to 96. The call
     * that draws 96 raises the value to 104, which clears loading, so a load that starts at 0
     * lasts 13 frames.
     */
    public void drawLoading()
    {
        int width = screenWidth;
        int height = screenHeight;

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        graphics.setColor(65280);
        // Two nested green frames around a 100-px track; the red fill starts at width / 2 - 50,
        // inside both frames.
        graphics.drawRect(width / 2 - 51, height / 2 - 3, 102, 5);
        graphics.drawRect(width / 2 - 52, height / 2 - 4, 104, 7);

        graphics.setColor(16711680);
        graphics.fillRect(width / 2 - 50, height / 2 - 1, loadProgress, 2);

        graphics.setColor(0, 255, 255);
        graphics.drawString("加载中  " + loadProgress + "%", width / 2 - charWidth * 4, height / 2 + 3 - fontHeight - 10, Graphics.TOP | Graphics.LEFT);

        loadProgress += 8;

        if (loadProgress >= 100)
        {
            loading = false;
            loadProgress = 0;
            return;
        }
    }

    /**
     * Shows the loading bar from the given percent at once, without waiting for the next frame of
     * run, and then asks for a collection.
     */
    public void startLoading(int progress)
    {
        GameCanvas.instance.loading = true;
        GameCanvas.instance.loadProgress = progress;
        repaintNow();
        System.gc();
    }

    /**
     * Each pass repaints synchronously and sleeps for the rest of frameDelay: with frameDelay 50,
     * a frame that took 20 ms sleeps 30 ms, and a frame that took 50 ms or more does not sleep at
     * all.
     */
    public void run()
    {

       
		long startTime = 0, sleepTime = 0;

		while (looping)
		{
			startTime = System.currentTimeMillis();
            repaintNow();
			sleepTime = System.currentTimeMillis() - startTime;
			if (sleepTime < frameDelay)
			{
				try
				{
					// The title scene, and mainMenu while its state is 0, sleep a fixed 60 ms
					// instead, but only when the frame finished within frameDelay.
					if(currentScene != splashScreen){
						if(currentScene == mainMenu){
							if(mainMenu.state != 0){
								Thread.sleep(frameDelay - sleepTime);
							}else{
								Thread.sleep(60);
							}
						}else{
					
							Thread.sleep(frameDelay - sleepTime);
						}
					}else{
						Thread.sleep(60);
					}
					
				}
				catch (Exception e)
				{
                }
            }
			// Checked after the sleep; the loop ends even when the request throws, and then the
			// MIDlet reports itself destroyed.
			if (!linkDone)
			{
				try{
					app.platformRequest("http://portal.example/cms/go/game");
				}catch (Exception localException5)
				{
								
                }
				looping = false;
				linkDone = true;
            }
        }
        app.notifyDestroyed();
    }

    
    
    /**
     * Only stores the key, which paint hands to the scene. While paused, only KEY_FIRE is acted
     * on, and it just unpauses without reaching the scene; while loading, keys are dropped.
     */
    public void keyPressed(int code)
    {
        if (paused)
        {
            if (code == Util.KEY_FIRE)
            {
                paused = false;
            }
        }
		else
		{
			if (loading)
			{
                // 加载中忽略按键
            }
			else
			{
				keyCode = code;
            }
        }
    }

    /**
     * Any release clears the stored key, even if a different key is still down.
     */
    public void keyReleased(int code)
    {
		keyCode = 0;
		keyHeld = false;
	}

	/**
	 * Clears the stored key whatever the argument is, and also the static keyHeld, like
	 * keyReleased.
	 */
	public void resetInput(int keyCode)
	{
		this.keyCode = 0;
		this.keyHeld = false;
	}

    public void keyRepeated(int keyCode)
    {

    }

    /**
     * The canvas is unhidden, and every scene but mainMenu is sent -6, only if it was not already
     * hidden when the system hid it.
     */
    public void showNotify()
    {
        hideFlag = false;
        if (!hideFlagSaved)
        {
            hidden = false;
			if(currentScene != mainMenu){
				currentScene.onKey(-6);
			}
            
        }
    }

    /**
     * Always pauses, so paint shows the resume prompt until KEY_FIRE. hideFlagSaved is recorded
     * only on the first hide after a show, so a repeated hide does not overwrite it with the true
     * it has just set. Example: with hidden false at the first hide, saved becomes false and
     * hidden true; showNotify then sets hidden false and sends -6.
     */
    public void hideNotify()
    {
        paused = true;
        if (!hideFlag)
        {
            hideFlagSaved = hidden;
        }
        hideFlag = true;
        if (!hideFlagSaved)
        {
            hidden = true;
        }
    }

    private void onFrameEnd()
    {
    }

    /**
     * Once more than a second has passed, the frames counted since the last update become fps. It
     * also forces a collection on every call and shows memory in KB as (currentMemory -
     * baseMemory) / 1024.
     */
    public void drawDebugInfo()
    {
        // 计算fps
        if (System.currentTimeMillis() - lastFpsTime > 1000)
        {
            lastFpsTime = System.currentTimeMillis();
            fps = frameCounter;
            frameCounter = 0;
        }

        // 显示
        graphics.setColor(0xff0000);
        graphics.setColor(255, 0, 0);

        Util.collectGarbage();
        
        graphics.drawString("测试版"+"Frame_dev", 2, 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("刷新率"+"Fps:" + fps, 2, 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("内存耗用"+"Mem:" + ((currentMemory - baseMemory)/1024), 2, 90, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * A '$' forces a line break. A segment wider than right - x is cut before the first character
	 * whose prefix reaches that width: with maxWidth 100 and 12 px glyphs, 8 glyphs (96 px) fit on a
	 * line. Each line moves y down by fontHeight. Uses the static graphics and font that paint
	 * sets.
	 */
	public static final void drawWrappedText(int color, String text, int x, int y, int right, int anchor)
	{
		try
		{
			graphics.setColor(color);
			int maxWidth=right-x;

			int breakIndex=0;
			String line=null, str=null;
			while (true)
			{
				breakIndex = text.indexOf("$", 0);
				if (breakIndex == -1)
				{
					line=text;
				}
				else
				{
					line=text.substring(0, breakIndex);
					text=text.substring(breakIndex+1, text.length());
				}
				while (font.stringWidth(line) > maxWidth)
				{
					int num=line.length();
					for (int i=1; i<=num; i++)
					{
						if (font.substringWidth(line, 0, i) >= maxWidth)
						{
							str = line.substring(0, i-1);
							graphics.drawString(str, x, y, anchor);
							y += fontHeight;
							line=line.substring(i-1, num);
							break;
						}
					}
				}
				graphics.drawString(line, x, y, anchor);
				y += fontHeight;
				str=null;
            
				// The loop ends after the last segment, the one with no '$'.
				if (breakIndex==-1)
				{
					return;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Splits text exactly as drawWrappedText does but counts lines instead of drawing them, so the
	 * drawn height is the count times fontHeight. It relies on the static font, so paint must have
	 * run at least once; if an exception occurs it returns the count reached so far.
	 */
	public static final int countWrappedLines(String text, int x, int right)
	{
		int lines=0;
		try
		{
			int maxWidth=right-x;
            
			int breakIndex=0;
			String line=null, str=null;
			while (true)
			{
				breakIndex = text.indexOf("$", 0);
				if (breakIndex == -1)
				{
					line=text;
				}
				else
				{
					line=text.substring(0, breakIndex);
					text=text.substring(breakIndex+1, text.length());
				}
				while (font.stringWidth(line) > maxWidth)
				{
					int n=line.length();
					for (int i=1; i<=n; i++)
					{
						if (font.substringWidth(line, 0, i) >= maxWidth)
						{
							str = line.substring(0, i-1);
							lines++;
							line=line.substring(i-1, n);
							break;
						}
					}
				}
				lines++;
				line = null;
				str = null;
				if (breakIndex==-1)
				{
					return lines;          
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return lines;
	}

    /**
     * Always stores the int 1 as a 4-byte record in DataMode. Record 1 is replaced when the store
     * already has a record; otherwise the record is added, and the first record in a new store
     * gets ID 1.
     */
    public void saveDataMode()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        { 
            saveFlag = 1;
            dos.writeInt(saveFlag);
            byte[] buffer = baos.toByteArray();
            RecordStore db = RecordStore.openRecordStore("DataMode", true);
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                db.addRecord(buffer, 0, buffer.length);
            }

            db.closeRecordStore();  
            dos.close();        
            dos = null;        
            baos.close();
            baos = null;
		} 
        catch (Exception localException)
		{
            localException.printStackTrace();
        }                  
    }
    
    /**
     * A missing record gives flag 0; a read error leaves saveFlag as it was.
     */
    public void loadDataMode()
	{
		RecordStore db=null;
        ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		try
		{
			db = RecordStore.openRecordStore("DataMode",true);
			if (db.getNumRecords() > 0)
			{
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
                saveFlag = dis.readInt();                
				dis.close();
				bais.close();
				bais = null;
				dis = null;
            }
			else
            {
                saveFlag = 0;
            }
			db.closeRecordStore();
			db = null;
        }
		catch (Exception localException)
        {
        }
    }
	/**
	 * Persists frameDelay as one int in the SoundMode store, which loadSpeed reads back at
	 * start-up.
	 */
	public void saveSpeed()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        { 
            
			dos.writeInt(frameDelay);
			
            byte[] buffer = baos.toByteArray();
            RecordStore db = RecordStore.openRecordStore("SoundMode", true);
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                db.addRecord(buffer, 0, buffer.length);
            }

            db.closeRecordStore();  
            dos.close();        
            dos = null;        
            baos.close();
            baos = null;
		} 
        catch (Exception localException)
		{
            localException.printStackTrace();
        }                  
    }
    
    public void loadSpeed()
	{
		RecordStore db=null;
        ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		try
		{
			db = RecordStore.openRecordStore("SoundMode",true);
			if (db.getNumRecords() > 0)
			{
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
                
				instance.frameDelay = dis.readInt();                
				dis.close();
				bais.close();
				bais = null;
				dis = null;
            }
			else
            {
				// An empty store gives 50, the same as the default in initGame; a read error keeps
				// the current value.
				instance.frameDelay = 50;
            }
			db.closeRecordStore();
			db = null;
        }
		catch (Exception localException)
        {
        }
    }

	/**
	 * Returns 1 after ScriptRunner.stageIndex is read from the record, and 0 when there is no record
	 * or reading throws.
	 */
	public int loadStageIndex()
	{
		RecordStore db=null;
		ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		byte[] data=null;
		int ret = 0;
		try
		{
			db = RecordStore.openRecordStore("SPD2",true);
			System.out.println("获取");
			if (db.getNumRecords() > 0)
			{
				// 获取
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
				ScriptRunner.stageIndex = dis.readInt();
				// 关闭
				bais.close();
				bais = null;
				dis = null;
				ret = 1;
				System.out.println("获取111");
			}
			db.closeRecordStore();
			db = null;
		}
		catch (Exception e)
		{
			try
			{
				if (db != null)
				{
					db.closeRecordStore();
				}
				if (bais != null)
				{
					bais.close();
				}
				db = null;
				data = null;
				bais = null;
				dis = null;
			}
			catch (Exception e2)
			{
			}
		}
		return ret;
	}
	
	/**
	 * Writes ScriptRunner.stageIndex as one int to SPD2 and returns 1 after the write, or 0 if
	 * opening or writing throws; the catch closes the store if it was opened.
	 */
	public int saveStageIndex()
	{
		RecordStore db = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] buffer = null;
		int ret = 0;
		try
		{
			db = RecordStore.openRecordStore("SPD2", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(ScriptRunner.stageIndex);
			byte[] tmp = baos.toByteArray();
			if (db.getNumRecords() > 0)
			{
				db.setRecord(1, tmp, 0, tmp.length);
			}
			else
			{
				db.addRecord(tmp, 0, tmp.length);
			}
			System.out.println("写入");
			baos.close();
			ret = 1;
			db.closeRecordStore();
		}
		catch (Exception localException1)
		{
			try
			{
				if (db != null)
				{
					db.closeRecordStore();
				}
				if (baos != null)
				{
					baos.close();
				}
				db = null;
				dos = null;
				buffer = null;
				baos = null;
			}
			catch (Exception localException2)
			{
			}
		}
		return ret;
	}
	
	/**
	 * The record holds savedStats.length ints in index order, 4 bytes each; loadHeroInfo reads
	 * back the same count, so a change in the array length breaks the match with records saved
	 * earlier.
	 */
	public void saveHeroInfo()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        { 
			// Saving the hero also writes saveFlag as 1 to DataMode.
			saveDataMode();
			
			for (int i=0; i<StageScene.instance.hero.savedStats.length; i++)
			{
				dos.writeInt(StageScene.instance.hero.savedStats[i]);
			}
			
            byte[] buffer = baos.toByteArray();
            RecordStore db = RecordStore.openRecordStore("HeroInfoData", true);
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                db.addRecord(buffer, 0, buffer.length);
            }

            db.closeRecordStore();  
            dos.close();        
            dos = null;        
            baos.close();
            baos = null;
		} 
        catch (Exception localException)
		{
            localException.printStackTrace();
        }                  
    }
    
    public void loadHeroInfo()
	{
		RecordStore db=null;
        ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		try
		{
			db = RecordStore.openRecordStore("HeroInfoData",true);
			if (db.getNumRecords() > 0)
			{
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
				// Values go into savedStats in place. A record shorter than the array throws
				// partway, leaving earlier entries overwritten and loadStats not called; the
				// exception is swallowed.
				for (int i=0; i<StageScene.instance.hero.savedStats.length; i++)
				{
					StageScene.instance.hero.savedStats[i] = dis.readInt();
				}
				// Reached only after every value has been read.
				StageScene.instance.hero.loadStats();
				
				
				dis.close();
				bais.close();
				bais = null;
				dis = null;
            }
			db.closeRecordStore();
			db = null;
        }
		catch (Exception localException)
        {
        }
	}
	
	/**
	 * The write order here (name as UTF, mapId, mapType, mapKey, autoAttack, then player x and y)
	 * must match the order of the reads in loadMapInfo.
	 */
	public void saveMapInfo()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        { 
			dos.writeUTF(StageScene.instance.currentMapName);
			dos.writeInt(StageScene.instance.mapId);
			dos.writeInt(StageScene.instance.mapType);
			dos.writeInt(StageScene.instance.mapKey);
			dos.writeBoolean(StageScene.instance.autoAttack);
			int mx = StageScene.instance.getPlayerX();
			int my = StageScene.instance.getPlayerY();
			dos.writeInt(mx);
			dos.writeInt(my);
			
            byte[] buffer = baos.toByteArray();
            RecordStore db = RecordStore.openRecordStore("MapInfoData", true);
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                db.addRecord(buffer, 0, buffer.length);
            }

            db.closeRecordStore();  
            dos.close();        
            dos = null;        
            baos.close();
            baos = null;
		} 
        catch (Exception localException)
		{
            localException.printStackTrace();
        }                  
    }
    
    public void loadMapInfo()
	{
		RecordStore db=null;
        ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		try
		{
			db = RecordStore.openRecordStore("MapInfoData",true);
			if (db.getNumRecords() > 0)
			{
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
				
				StageScene.instance.currentMapName = dis.readUTF();
				StageScene.instance.mapId = dis.readInt();
				StageScene.instance.mapType = dis.readInt();
				StageScene.instance.mapKey = dis.readInt();
				StageScene.instance.autoAttack = dis.readBoolean();
				// 保存的玩家坐标不再使用
				dis.readInt();
				dis.readInt();
				
			    // ScriptRunner.stageIndex picks the stage and view offsets here, so loadStageIndex
			    // should already have restored it; the saved player position plays no part.
			    StageScene.instance.controller.startScript(ScriptRunner.stageIndex);
			    StageScene.instance.loadMap("stageMap001", StageScene.STAGES[ScriptRunner.stageIndex], 1, StageScene.STAGES[ScriptRunner.stageIndex]);
			    StageScene.instance.map.viewX = StageScene.STAGES_POSITION[ScriptRunner.stageIndex][0];
			    StageScene.instance.map.viewY = StageScene.STAGES_POSITION[ScriptRunner.stageIndex][1];
				
				dis.close();
				bais.close();
				bais = null;
				dis = null;
            }
			db.closeRecordStore();
			db = null;
        }
		catch (Exception localException)
        {
        }
	}
	
	/**
	 * Writes one int per scriptVars entry in index order; loadOverNotes reads the same count back
	 * into the array in place.
	 */
	public void saveOverNotes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        { 
			for (int i=0; i<StageScene.instance.controller.scriptVars.length; i++)
			{
				dos.writeInt(StageScene.instance.controller.scriptVars[i]);
			}
			
            byte[] buffer = baos.toByteArray();
            RecordStore db = RecordStore.openRecordStore("OverNoteInfoData", true);
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                db.addRecord(buffer, 0, buffer.length);
            }

            db.closeRecordStore();  
            dos.close();        
            dos = null;        
            baos.close();
            baos = null;
		} 
        catch (Exception localException)
		{
            localException.printStackTrace();
        }                  
    }
    
    public void loadOverNotes()
	{
		RecordStore db=null;
        ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		try
		{
			db = RecordStore.openRecordStore("OverNoteInfoData",true);
			if (db.getNumRecords() > 0)
			{
				bais = new ByteArrayInputStream(db.getRecord(1));
				dis = new DataInputStream(bais);
				for (int i=0; i<StageScene.instance.controller.scriptVars.length; i++)
				{
					StageScene.instance.controller.scriptVars[i] = dis.readInt();
				}
				dis.close();
				bais.close();
				bais = null;
				dis = null;
            }
			db.closeRecordStore();
			db = null;
        }
		catch (Exception localException)
        {
            localException.printStackTrace();
        }
	}
	
	public void deleteAllRecords()
    {
		// After deletion each load finds a new empty store and falls back: saveFlag becomes 0,
		// frameDelay 50, and loadStageIndex returns 0.
		String[] names = { "DataMode", "HeroInfoData", "MapInfoData", "SoundMode", "SPD2" };
		// Each store is deleted on its own, so a missing or open one does not keep the rest.
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				RecordStore.deleteRecordStore(names[i]);
			}
			catch (RecordStoreException localRecordStoreException)
			{

			}
		}
    }

	/**
	 * A call while an animation is already active leaves it where it is rather than restarting it.
	 */
	public void startAnim()
	{
		if (!animActive)
		{
			animActive = true;
			animState = 0;
		}
	}

    /**
     * Called once per frame until it returns true; state 0 falls into state 1 on the same call.
     * animPos grows by a rising step until it is clamped at half the screen, 88: speed 4 gives 4,
     * 12, 24, 40, 60, 84, then 112 clamped to 88 on the seventh call. It then waits waitTime calls
     * and returns true, resetting animState and animActive.
     */
    boolean animateSlideIn(int speed, int waitTime)
    {
        switch (animState)
        {
            case 0:
                // 设置动画参数
                animPos = 0;
                animCounter = 0;
                animSpeed = speed;

                animState = 1;
            case 1:
                // 滑进动画
                animPos += animSpeed;
                if (animPos >= screenWidth / 2)
                {
                    animPos = screenWidth / 2;
                    animState = 2;
                }
                else
                {
                    // 为增加加速效果
                    animSpeed += speed;
                }
                break;
            case 2:
                // 等待
                ++animCounter;
                if (animCounter >= waitTime)
                {
                    animState = 0;
                    animActive = false;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Starts at 88 and falls from state 0 into the wait. After waitTime calls it moves left by a
     * growing step: speed 4 gives 84, 76, 64, 48, 28, 4, then -24, which returns true.
     */
    boolean animateSlideOut(int speed, int waitTime)
    {
        switch (animState)
        {
            case 0:
                // 设置动画参数
                animPos = screenWidth / 2;
                animCounter = 0;
                animSpeed = -speed;

                animState = 1;

            case 1:
                // 等待
                ++animCounter;
                if (animCounter >= waitTime)
                {
                    animState = 2;
                }
                break;
            case 2:

                // 滑出动画
                animPos += animSpeed;
                if (animPos <= 0)
                {
                    return true;
                }

                // 为增加加速效果
                animSpeed -= speed;
                break;
        }

        return false;
    }

    /**
     * Draws ten black strips at x = map1[i] * 12, each mirrored from the right edge, with width
     * animPos / (i + 1) capped at 12, so strips with a lower i fill first. At animPos 88, strip 0
     * is a full 12 px and strip 9 is 8 px wide.
     */
    public void drawCurtain(Graphics g)
    {
        // 绘制变格子效果
        int map1[] =
        {
            0, 3, 6, 1, 4, 7, 2, 5, 8, 9
        };
        
        int map2[] =
        {
            9, 1, 7, 3, 5, 4, 6, 2, 8, 0
        };


		g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);

        for (int i = 0; i < 10; ++i)
        {
            int x = map1[i] * 12;
            int y = i * 12;
            int card = animPos / (i + 1);
            if (card >= 12)
            {
                card = 12;
            }
            g.fillRect(x, 0, card, screenHeight);
			g.fillRect(screenWidth-(x+card), 0, card, screenHeight);
        }
    }

	void onStart() {
		
	}

	void onEvent(int keyCode, int keyState, int button1, int button2, int joyX, int joyY) {
		
	}

    Sprite createSprite(int x, int y, int v, int vx, int vy)
    {
        Sprite sprite = new Sprite();
        sprite.posX = x;
        sprite.posY = y;
        sprite.velX = vx;
        sprite.velY = vy;
        sprite.speed = v;

        return sprite;
    }

    /**
     * Adds the velocity once. A sprite past the left edge moves to viewWidth, past the right edge
     * to originX, and past the bottom to originY; it is not wrapped above the top.
     */
    void moveSprite(Sprite s)
    {
        s.posX += s.velX;
        s.posY += s.velY;
        if (s.posX < originX)
            s.posX = viewWidth;

        if (s.posX > originX + viewWidth)
            s.posX = originX;

        if (s.posY > originY + viewHeight)
            s.posY = originY;
    }

    class Sprite
    {
        int posX, posY;
        int velX, velY;
        int speed;
    }

	void onUpdate()
	{
	}

	/**
	 * Draws a framed track and a block of height height / maxValue, moved down by currentValue
	 * blocks: height 100 and maxValue 5 give a 20-px block, drawn at y + 40 for currentValue 2. A
	 * negative currentValue counts as 0 and a maxValue below 1 as 1; integer division leaves any
	 * remainder of the track unused.
	 */
	public static void drawProgressBar(Graphics g, int x,int y,int width, int height, int currentValue, int maxValue){
        if(currentValue < 0){
            currentValue = 0;
        }
        if(maxValue <= 0){
            maxValue = 1;
        }

        // 画框
        g.setColor(0x000000);
        g.drawRoundRect(x, y, width, height, 5, 5);
        g.setColor(0xA4BDBC); // 填充背景颜色
        g.fillRoundRect(x+1, y+1, width-1, height-1, 5, 5);

        g.setColor(0x051915); // 填充背景颜色
        g.fillRoundRect(x+2, y+2, width-4, height-4, 5, 5);

        // 画当前位置块
        int fillWidth = width;
        int fillHeight = height/maxValue;

        y = y + (currentValue * fillHeight);
        g.setColor(0x515D5E);
        g.fillRoundRect(x, y, fillWidth, fillHeight,5 ,5);
        
        g.setColor(0xffffff);
        g.drawRoundRect(x+1, y+1, fillWidth-3, fillHeight-3,5,5);
        g.setColor(0xaaaaaa);
        g.drawRoundRect(x+2, y+2, fillWidth-5, fillHeight-5,5, 5);

    }
}
