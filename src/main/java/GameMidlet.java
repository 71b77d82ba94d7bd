/*
 * The MIDlet: shows the one GameScreen and starts its loop thread on the first startApp, shows it
 * again on later ones, and stops the game (which saves the options) when it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static Display display;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.thread.start();
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }

    /** Leaves the game for good. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
