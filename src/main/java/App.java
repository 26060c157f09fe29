/*
 * Entry point: building the MIDlet creates GameCanvas, makes it the shown screen and starts a
 * thread running its loop; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    public App app = this;
    public GameCanvas canvas = new GameCanvas(this);
	Thread gameThread;
    public void startApp() {
       
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public App(){
        Display.getDisplay(this).setCurrent(canvas);
        gameThread = new Thread(canvas);
        gameThread.start();
    
    }
    
}
