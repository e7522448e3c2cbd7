/*
 * Drives the game's timing: the constructor stores itself in the static instance and starts a
 * thread that, each frame, advances frameCount and throwTimer, sleeps sleepMillis milliseconds,
 * asks MainCanvas to repaint and requests garbage collection. startApp puts that canvas on the
 * display, and exitApp ends the MIDlet through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Pause in milliseconds between repaint requests, which sets the frame pace.
     */
    static short sleepMillis = 100;

    static GameMIDlet instance;

    MainCanvas canvas = new MainCanvas();
    Thread thread;
    public static int frameCount;
    public static short throwTimer;

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public GameMIDlet() {
        instance = this;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run() {
        while (true) {
            try {
                frameCount++;
                // throwTimer goes up by one per frame and stays at 6 from the sixth frame on.
                if (throwTimer < 6) {
                    throwTimer++;
                }
                // Any exception from these steps is swallowed and the loop carries on with the
                // next frame.
                this.thread.sleep(sleepMillis);
                this.canvas.repaint();
                
                System.gc();
            } catch (Exception exception) {}
        }
    }
}
