/*
 * Exercises play in the shared game. Stage files are loaded into fresh Level objects while play is
 * paused. Other tests check hero and camera movement under a held DOWN key, damage and life loss
 * from harmful actors placed with GameHarness.touch, scoring from a peck, the stage-clear bonus
 * and replay, pausing with the right soft key, and game over. Two drawing checks, on
 * FullScreenCanvas.drawWipe and Sprite2, need no running stage.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
    @BeforeClass
    public static void start() {
        GameHarness.start(null);
    }

    @Test
    public void everyStageLoadsWithItsActorsAndStartPoint() {
        GameHarness.startStage(0);
        GameHarness.press(-7, () -> Game.paused);   // halted: the game thread leaves the stage alone
        Set<Integer> types = new HashSet<>();
        Set<Integer> bosses = new HashSet<>();
        // GenData writes stages 0 to 15.
        for (int s = 0; s < 16; s++) {
            Level level = new Level();
            level.init();
            level.load("/stages/" + s, 0);
            // A GenData stage is 64 rows of 16-pixel tiles, or 1024 pixels, which must exceed two
            // screen heights.
            assertTrue(level.getPixelHeight() > 2 * Screen.height);
            int[] start = level.findSpawnPoint();
            assertTrue(start[0] > 0 && start[1] > 0);
            // Updating over the whole level height brings in every placed actor. GenData places
            // the start actor and eight others, so at least nine appear.
            level.updateActors(50, 0, level.getPixelHeight());
            assertTrue(level.actors.size() >= 9);
            for (Object actor : level.actors) {
                types.add(((MenuButton) actor).type);
            }
            // Variable 0 is set by each stage's script to its boss kind, and 0 means no boss.
            bosses.add((int) level.variables[0]);
            level.dispose();
        }
        // Types 7 and 98 come from every stage; the other eleven are GenData's TYPES, each of
        // which shows up in at least one of the sixteen stages.
        assertEquals(Set.of(7, 8, 15, 16, 18, 19, 20, 22, 42, 55, 66, 98, 105), types);
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), bosses);
    }

    @Test
    public void holdingDownMovesTheHeroAndTheCameraAndSpawnsActors() {
        GameHarness.startStage(0);
        int y = Game.hero.getY();
        int scroll = Game.scrollY;
        int actors = Game.level.actors.size();
        GameHarness.screen.keyPressed(GameHarness.screen.getKeyCode(Canvas.DOWN));
        GameHarness.sleep(1500);
        // After 1.5 seconds of held DOWN, the hero's fall has reached its top speed.
        assertEquals(Woodpecker.maxRunSpeed, Game.hero.velocityY);
        GameHarness.screen.keyReleased(GameHarness.screen.getKeyCode(Canvas.DOWN));
        assertTrue(Game.hero.getY() > y + 60);
        assertTrue(Game.scrollY > scroll + 60);
        // The camera has followed, so the hero's top is below scrollY and its y lies inside the
        // screen.
        assertTrue(Game.hero.getTopY() > Game.scrollY && Game.hero.getY() < Game.scrollY + Screen.height);
        // Moving down brings more actors into the level's list.
        assertTrue(Game.level.actors.size() > actors);
    }

    @Test
    public void hurtingTouchLowersHealthAndAtZeroALife() throws Exception {
        GameHarness.startStage(1);
        Game.hero.health = 100;
        GameHarness.touch("05beetle", 15, a -> a.harmful = true, () -> Game.hero.health < 100);
        // A harmful type 15 actor takes 20 health at normal difficulty.
        assertEquals(100 - 20, Game.hero.health);
        int lives = Game.hero.lives;
        Game.hero.health = 20;
        // The second touch is made only once the hero is no longer busy from the first.
        GameHarness.waitFor(() -> !Game.hero.isBusy());
        GameHarness.touch("05beetle", 15, a -> a.harmful = true, () -> Game.hero.lives < lives);
        // A 20-point hit at 20 health costs a life and refills health to 100.
        assertEquals(100, Game.hero.health);
    }

    @Test
    public void peckingAPeckableActorDestroysItAndScores() throws Exception {
        GameHarness.startStage(2);
        int score = Game.score;
        int key = GameHarness.screen.getKeyCode(Canvas.FIRE);
        // FIRE is held through the touch so the hero pecks the peckable chest. A score rise of at
        // least 50 ends the wait, and the chest's state becomes 1.
        GameHarness.screen.keyPressed(key);
        MenuButton actor = GameHarness.touch("05chest", 15, a -> a.peckable = true, () -> Game.score >= score + 50);
        GameHarness.screen.keyReleased(key);
        assertEquals(1, actor.state);
    }

    @Test
    public void stageClearAtTheBottomGivesTheNoHitBonusAndTheNextIntro() {
        GameHarness.startStage(4);
        int score = Game.score;
        // Placing the hero 30 pixels above the stage bottom clears the stage, which leads to the
        // intro (state 6) of stage 5.
        Game.hero.setPosition(Game.hero.getX(), Game.level.getPixelHeight() - 30);
        GameHarness.waitFor(() -> Game.state == 6);
        assertEquals(5, Game.stage);
        // No hits were taken in the stage, so the bonus of at least 1000 is added.
        assertTrue(Game.score >= score + 1000);

        // With isReplay set, clearing stage 4 again leaves the stage at 5. The flag is reset
        // afterwards because the game is shared.
        Game.isReplay = true;
        GameHarness.fire(() -> Game.state == 3 && Game.level != null);
        Game.hero.setPosition(Game.hero.getX(), Game.level.getPixelHeight() - 30);
        GameHarness.waitFor(() -> Game.state == 6);
        assertEquals(5, Game.stage);
        Game.isReplay = false;
    }

    @Test
    public void rightSoftKeyHaltsPlayAndFireResumesIt() {
        GameHarness.startStage(0);
        GameHarness.press(-7, () -> Game.paused);
        // Pausing makes isReady true; y holding still for 300 ms shows that the game thread does
        // not move the hero.
        assertTrue(Game.isReady());
        int y = Game.hero.getY();
        GameHarness.sleep(300);
        assertEquals(y, Game.hero.getY());
        // FIRE resumes play, and the hero falls again.
        GameHarness.fire(() -> !Game.paused && Game.hero.getY() > y);
        assertFalse(Game.isReady());
    }

    @Test
    public void gameOverReturnsToTheMenu() {
        GameHarness.startStage(0);
        Game.hero.lives = 0;
        Game.hero.health = 10;
        GameHarness.waitFor(() -> !Game.hero.isBusy());
        // With no lives left, a hit that drains the remaining 10 health ends the game: state 2
        // with lastScene 4, and active cleared.
        Game.hero.takeDamage(10);
        GameHarness.waitFor(() -> Game.state == 2);
        assertEquals(4, Game.lastScene);
        assertFalse(Game.active);
        GameHarness.fire(() -> Game.state == 4);
    }

    /** A pixel of the first strip after a wipe of an 80x40 white rectangle. */
    private static int pixelAfterWipe(int elapsed, int direction) {
        Image image = Image.createImage(80, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 80, 40);
        // An 80-by-40 wipe with a duration of 500; the sampled pixel at (1, 20) lies in the first
        // strip.
        FullScreenCanvas.drawWipe(g, 0, elapsed, 500, direction, null, 0, 0, 80, 40);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 1, 20, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void wipeStripsFadeInAndTheRevealEndsClear() {
        // Half way through its time the first strip covers half its width at half alpha.
        int half = pixelAfterWipe(141, 0);
        // Partly covered, so the pixel lies between dark and light grey.
        assertTrue("grey, not black: " + Integer.toHexString(half), half > 0x404040 && half < 0xC0C0C0);
        // At the full time, direction 0 ends black and direction 1 ends showing the white below.
        assertEquals(0, pixelAfterWipe(500, 0));
        assertEquals(0xFFFFFF, pixelAfterWipe(500, 1));
    }

    @Test
    public void spriteWithOnlyAPngPlaysItsOneFrame() throws Exception {
        // A sprite with a PNG and no .sg file gets a single frame, so 250 ms ends its sequence
        // still at frame 0.
        Sprite2 sprite = new Sprite2("06plain");
        sprite.update(250);
        assertTrue(sprite.sequenceEnded);
        assertEquals(0, sprite.getFrame());
    }
}
