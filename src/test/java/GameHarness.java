import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

    /**
     * Only the first call starts the game. Later calls return at once, whatever their jad, so a
     * test class that needs another jad has to be the first to start in its JVM.
     */
    static synchronized void start(String jad) {
        if (screen != null) {
            return;
        }
        // With the system class loader the MIDlet runs on the same Game and Screen classes that
        // the tests read.
        String[] args = jad == null ? new String[]{"--usesystemclassloader", "GameMIDlet"}
                : new String[]{"--usesystemclassloader", "--propertiesjad", jad, "GameMIDlet"};
        Thread host = new Thread(() -> Headless.main(args));
        // A daemon thread, so the JVM can exit when the tests end although the host keeps running.
        host.setDaemon(true);
        host.start();
        // State 4 is the main menu. The Screen is taken only once the display has one.
        waitFor(() -> Game.state == 4 && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        screen = (Screen) Display.getDisplay(GameMIDlet.instance).getCurrent();
        // Headless shows nothing, so paint the canvas as a display would.
        Thread painter = new Thread(() -> {
            // One offscreen image the size of the screen is reused for every paint.
            Graphics g = Image.createImage(Screen.width, Screen.height).getGraphics();
            while (true) {
                screen.paint(g);
                sleep(50);
            }
        });
        painter.setDaemon(true);
        painter.start();
        // Keys pressed before the menu has initialized would be lost.
        waitFor(() -> Game.menu != null && Game.menu.initialized);
        // Game.init ends by starting the menu music, which can take a while on the game thread.
        sleep(1500);
        // A player closed while the null sound device still plays it stalls the game thread for
        // up to two seconds, and a short key press is lost then; tests of sound turn it on again.
        SoundManager.stopAll();
        SoundManager.setSoundEnabled(false);
    }

    static void waitFor(BooleanSupplier condition) {
        // Every wait fails after 15 seconds.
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

    /**
     * Presses a key for two frames until the game shows the result. With sound on, a release
     * clears all input (Screen.keyReleased), so a press made while the game thread is busy is
     * lost and made again.
     */
    static void press(int keyCode, BooleanSupplier result) {
        // Up to five tries, each held 100 ms and then watched for 2.5 seconds, so a lost press
        // costs at most about 13 seconds.
        for (int i = 0; i < 5; i++) {
            screen.keyPressed(keyCode);
            sleep(100);
            screen.keyReleased(keyCode);
            long end = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < end) {
                if (result.getAsBoolean()) {
                    return;
                }
                sleep(20);
            }
        }
        fail("no result from key " + keyCode);
    }

    static void pressAction(int gameAction, BooleanSupplier result) {
        press(screen.getKeyCode(gameAction), result);
    }

    static void fire(BooleanSupplier result) {
        pressAction(Canvas.FIRE, result);
    }

    /** Moves the menu selection to index. */
    static void select(int index) {
        // index must be a valid item. DOWN wraps, so an index out of range would loop forever.
        while (Game.menu.selectedIndex != index) {
            int from = Game.menu.selectedIndex;
            pressAction(Canvas.DOWN, () -> Game.menu.selectedIndex != from);
        }
    }

    /** Loses the last life of the running stage, then leaves the game-over message for the menu. */
    static void gameOver() {
        // With no lives and no health, a hit of 1 ends the last life and shows the game-over
        // message (state 2).
        Game.hero.lives = 0;
        Game.hero.health = 0;
        Game.hero.takeDamage(1);
        waitFor(() -> Game.state == 2);
        fire(() -> Game.state == 4);
    }

    /** From wherever the game is: back to the main menu, PLAY, then FIRE on the intro of stage. */
    static void startStage(int stage) {
        // State 3 is play. A paused game is resumed first, since FIRE there resumes rather than
        // reaching the message.
        if (Game.state == 3) {
            if (Game.paused) {
                fire(() -> !Game.paused);
            }
            gameOver();
        }
        // The message, the main menu or a stage intro: the only states from which the rest can go
        // on.
        waitFor(() -> Game.state == 2 || Game.state == 4 || Game.state == 6);
        if (Game.state == 2) {
            fire(() -> Game.state != 2);
        }
        if (Game.state == 4) {
            select(0);
            fire(() -> Game.state == 6);
        }
        // Set on the intro before FIRE, which loads the stage held in Game.stage.
        Game.stage = stage;
        fire(() -> Game.state == 3 && Game.level != null);
        // Waits for the stage's actors, so callers can use Game.level at once.
        waitFor(() -> Game.level.actors.size() > 0);
    }

    /** An actor put in the stage, kept on the hero until the game shows the result. */
    static MenuButton touch(String sprite, int type, Consumer<MenuButton> setup, BooleanSupplier result) throws Exception {
        MenuButton actor = new MenuButton(new Sprite2(sprite), type);
        actor.view.playSequence(0, 0);
        setup.accept(actor);
        Game.level.queueActor(actor);
        long end = System.currentTimeMillis() + 5000;
        while (!result.getAsBoolean()) {
            // Moved onto the hero on every round, since the actor may move or the hero may be
            // pushed away.
            actor.view.setPosition(Game.hero.getX(), Game.hero.getY());
            if (System.currentTimeMillis() > end) {
                fail("no result from the touch");
            }
            sleep(10);
        }
        return actor;
    }
}
