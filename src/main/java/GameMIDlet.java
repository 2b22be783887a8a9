import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one game Screen, whose thread runs the game.
 */
public final class GameMIDlet extends MIDlet {
    static GameMIDlet instance;

    private Screen screen;

    protected void startApp() {
        instance = this;
        // startApp runs again after a pause; the Screen is kept, so the game goes on.
        if (screen == null) {
            screen = new Screen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
