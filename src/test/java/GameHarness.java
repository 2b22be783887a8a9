import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game as the host does (GameMIDlet under MicroEmulator's Headless), once per JVM, and
 * drives it through the Screen as the host does.
 */
final class GameHarness {
    static Screen screen;

    static synchronized void start(String jad) {
        if (screen != null) {
            return;
        }
        String[] args = jad == null ? new String[]{"--usesystemclassloader", "GameMIDlet"}
                : new String[]{"--usesystemclassloader", "--propertiesjad", jad, "GameMIDlet"};
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        waitFor(() -> Game.state == 4 && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        screen = (Screen) Display.getDisplay(GameMIDlet.instance).getCurrent();
        // Headless shows nothing, so paint the canvas as a display would.
        Thread painter = new Thread(() -> {
            Graphics g = Image.createImage(Screen.width, Screen.height).getGraphics();
            while (true) {
                screen.paint(g);
                sleep(50);
            }
        });
        painter.setDaemon(true);
        painter.start();
        waitFor(() -> Game.menu.initialized);
        // Game.init ends by starting the menu music, which can take a while on the game thread.
        sleep(1500);
        // A player closed while the null sound device still plays it stalls the game thread for
        // up to two seconds, and a short key press is lost then; tests of sound turn it on again.
        SoundManager.stopAll();
        SoundManager.setSoundEnabled(false);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key for a few frames, then lets the game see the release. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        sleep(100);
        screen.keyReleased(keyCode);
        sleep(250);
    }

    static void pressAction(int gameAction) {
        press(screen.getKeyCode(gameAction));
    }

    static void fire() {
        pressAction(Canvas.FIRE);
    }

    /** From the main menu: PLAY, then FIRE on the stage intro. */
    static void startStage(int stage) {
        Game.menu.selectedIndex = 0;
        fire();
        waitFor(() -> Game.state == 6);
        Game.stage = stage;
        fire();
        waitFor(() -> Game.state == 3 && Game.level != null);
    }
}
