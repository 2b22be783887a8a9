/*
 * Runs the shared game with the settings JAD and checks the effects of its settings. The key
 * settings turn raw key codes into input flags. Hiding the screen or a stalled frame pauses play,
 * and a rotated display shows a message. Typed digits and symbols unlock cheats and change the
 * intro options.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs with src/test/resources/settings.jad: cheats, swapped soft keys, key 7 read as FIRE, the
 * back key read as the right soft key, the right soft key replaced by FIRE, a 1000 ms stall limit.
 */
public class SettingsTest {
    @BeforeClass
    public static void start() {
        GameHarness.start("src/test/resources/settings.jad");
    }

    private static void assertFlags(int keyCode, int flags) {
        GameHarness.screen.keyPressed(keyCode);
        // The flag is checked while the key is still held, before the release clears it.
        assertTrue("key " + keyCode, Screen.isInputFlagSet(flags));
        GameHarness.screen.keyReleased(keyCode);
    }

    @Test
    public void jadKeySettingsGiveTheirInputFlags() {
        GameHarness.startStage(0);
        // Holding the actors list stops the game thread for a moment, so it sees none of these keys.
        synchronized (Game.level.actors) {
            // -6 and the codes for '7' (55) and the back key (-9997) all give flag 16, as the
            // settings map them, while -7 gives 64.
            assertFlags(-7, 64);
            assertFlags(-6, 16);
            assertFlags(55, 16);
            assertFlags(-9997, 16);
            assertFlags(GameHarness.screen.getKeyCode(Canvas.DOWN), 8);
        }
    }

    @Test
    public void hidingOrAStalledFrameHaltsPlayUntilShownOrFire() {
        GameHarness.startStage(0);
        GameHarness.screen.hideNotify();
        // hideNotify pauses play; the hero's y holding still for 300 ms shows that the game thread
        // does not move it, and showNotify resumes.
        GameHarness.waitFor(() -> Game.paused);
        int y = Game.hero.getY();
        GameHarness.sleep(300);
        assertEquals(y, Game.hero.getY());
        GameHarness.screen.showNotify();
        GameHarness.waitFor(() -> !Game.paused && Game.hero.getY() > y);

        // With ignoreShowHide set, hiding no longer pauses. The flag is reset because the game is
        // shared.
        Game.ignoreShowHide = true;
        GameHarness.screen.hideNotify();
        GameHarness.sleep(300);
        assertFalse(Game.paused);
        Game.ignoreShowHide = false;

        synchronized (Game.level.actors) {
            // Holding the actors lock for 1300 ms stalls a frame past the 1000 ms limit, so the
            // game pauses itself afterwards and FIRE resumes it.
            GameHarness.sleep(1300);
        }
        GameHarness.waitFor(() -> Game.paused);
        GameHarness.fire(() -> !Game.paused);
    }

    @Test
    public void turningTheDisplayShowsTheUprightMessageAndReturns() {
        GameHarness.startStage(0);
        // Width 220 and height 176 is the upright 176-by-220 screen turned sideways. It brings up
        // the message state 2 while paused; one FIRE returns to play and a second resumes it.
        GameHarness.screen.sizeChanged(220, 176);
        GameHarness.waitFor(() -> Game.state == 2);
        assertTrue(Game.paused);
        GameHarness.fire(() -> Game.state == 3);
        GameHarness.fire(() -> !Game.paused);
    }

    private static void type(char... keys) {
        for (char key : keys) {
            // A char works as a key code, so typing '9' sends the code for the '9' key.
            GameHarness.screen.keyPressed(key);
            GameHarness.screen.keyReleased(key);
        }
    }

    @Test
    public void cheatCodesAndIntroSwitchesChangePlay() throws Exception {
        GameHarness.startStage(0);
        // Before any cheat, a new game starts with 2 lives.
        assertEquals(2, Game.hero.lives);
        assertFalse(Game.hero.specialAnimActive);
        GameHarness.gameOver();

        // '9', '2', '9', '3' typed after game over unlock the second and third cheats but do not
        // turn on the first.
        type('9', '2', '9', '3');
        assertTrue(Game.secondCheatUnlocked && Game.thirdCheatUnlocked);
        assertFalse(Game.firstCheatActive);
        GameHarness.select(0);
        GameHarness.fire(() -> Game.state == 6);
        // On the intro, '#' and '*' set difficulty 1 and replay. After the further '*', the stage
        // starts with nine lives and specialAnimActive.
        type('#', '*');
        assertEquals(1, Game.difficulty);
        assertTrue(Game.isReplay);
        type('*');
        GameHarness.fire(() -> Game.state == 3 && Game.level != null);
        assertEquals(9, Game.hero.lives);
        assertTrue(Game.hero.specialAnimActive);
        GameHarness.waitFor(() -> Game.hero.bodySprite.sequence == 80);
        // Hard: damage doubles.
        GameHarness.touch("05beetle", 15, a -> a.harmful = true, () -> Game.hero.health < 100);
        // At difficulty 1 the 20-point hit costs 40, leaving 60.
        assertEquals(60, Game.hero.health);
        Game.difficulty = 0;
        GameHarness.gameOver();

        // '9', '1' turns on the first cheat.
        type('9', '1');
        assertTrue(Game.firstCheatActive);
        GameHarness.startStage(0);
        assertEquals("nine lives for the next new game only", 2, Game.hero.lives);
        long end = System.currentTimeMillis() + 1000;
        // A harmful actor is held on the hero for a second. Health stays at 100 and hitCount at 0,
        // so the first cheat blocks the damage.
        GameHarness.touch("05beetle", 15, a -> a.harmful = true, () -> System.currentTimeMillis() > end);
        assertEquals(100, Game.hero.health);
        assertEquals(0, Game.hitCount);
    }
}
