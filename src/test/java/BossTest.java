/*
 * Drives boss fights through the shared running game. reachBoss starts a stage with GameHarness
 * and drops the hero near the stage bottom until Game.boss appears. The tests then check several
 * things: the boss kind each stage builds, that the camera holds while the boss moves, that
 * repeated FIRE presses with the hero lined up clear the stage, that a shot placed on the hero
 * hurts and is removed, and that the partner sprite alternates poses. The game is started once per
 * class, so each test begins wherever the last one left it, and startStage has to recover from
 * that.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class BossTest {
    @BeforeClass
    public static void start() {
        // With no JAD file; a second start call in the same JVM returns at once.
        GameHarness.start(null);
    }

    /** Starts stage, dives to its end and waits for the boss fight. */
    private static CharacterController reachBoss(int stage) {
        GameHarness.startStage(stage);
        // Puts the hero close to the stage bottom, so the dive reaches the boss within waitFor's
        // 15-second limit.
        Game.hero.setPosition(Game.hero.getX(), Game.level.getPixelHeight() - 420);
        GameHarness.waitFor(() -> Game.boss != null);
        assertTrue(Game.bossFight);
        // The boss handed back is already active, not stopped.
        assertFalse(Game.boss.stopped);
        return Game.boss;
    }

    @Test
    public void everyKindIsBuiltFromItsStageMovesAndIsPeckedToAClear() {
        // Pairs of {stage, expected kind}; they match GenData's BOSSES table, where stages 1, 3,
        // 7, 11 and 15 hold kinds 5, 1, 2, 3 and 4.
        int[][] stagesAndKinds = {{1, 5}, {3, 1}, {7, 2}, {11, 3}, {15, 4}};
        int key = GameHarness.screen.getKeyCode(Canvas.FIRE);
        for (int[] stageAndKind : stagesAndKinds) {
            CharacterController boss = reachBoss(stageAndKind[0]);
            assertEquals(stageAndKind[1], boss.kind);
            // scrollY is read before the hero is moved, so the later assertion shows the camera
            // stayed put while the boss moved.
            int scroll = Game.scrollY;
            int x = boss.getX(), y = boss.getY();
            Game.hero.setPosition(Game.scrollX + 20, Game.hero.getY());
            GameHarness.waitFor(() -> boss.getX() != x || boss.getY() != y);
            assertEquals("the camera stops", scroll, Game.scrollY);

            // Lowering health to 20 keeps the fight short; the loop fails if the boss is not gone
            // within 30 seconds.
            boss.health = 20;
            int stageNow = Game.stage;
            long end = System.currentTimeMillis() + 30000;
            while (Game.boss != null) {
                assertTrue("kind " + boss.kind + " is pecked to a clear", System.currentTimeMillis() < end);
                // Bosses live in view coordinates; Wallace is met on the floor leg of his patrol.
                int heroX = boss.getY() >= Screen.height - 30 ? boss.getX() : Screen.width / 2;
                // Hero x is given in view terms and then shifted by scrollX into level terms. For
                // example, with a 220-pixel screen a boss at y 195 counts as on the floor (195 >=
                // 190), so the hero goes to the boss's x; otherwise it goes to the centre.
                Game.hero.setPosition(Game.scrollX + heroX, Game.hero.getY());
                // Each pass holds FIRE for 40 ms and releases it for 40 ms, so every pass is one
                // separate peck.
                GameHarness.screen.keyPressed(key);
                GameHarness.sleep(40);
                GameHarness.screen.keyReleased(key);
                GameHarness.sleep(40);
            }
            assertTrue(boss.health <= 0);
            assertFalse(Game.bossFight);
            // After the last stage, the main menu.
            GameHarness.waitFor(() -> Game.state == (stageNow == 15 ? 4 : 6));
            // A clear always moves the game one stage on, including from 15 to 16.
            assertEquals(stageNow + 1, Game.stage);
        }
    }

    @Test
    public void wallaceShotThatReachesTheHeroHurtsAndVanishes() {
        // Stage 15 holds kind 4, the boss whose shots this test uses.
        CharacterController boss = reachBoss(15);
        GameHarness.waitFor(() -> !Game.hero.isBusy());
        int health = Game.hero.health;
        // GenData marks sequence 22 of wally_walrus as one that shows the shot frame.
        Sprite2 shot = new Sprite2(boss.mainSprite);
        shot.playSequence(22, 0);
        // Projectiles use view coordinates, so the hero's level position has scroll subtracted.
        shot.setPosition(Game.hero.getX() - Game.scrollX, Game.hero.getY() - Game.scrollY);
        // The velocity {0, 0} keeps the shot on the hero. It is added before the shot, so the
        // shot's velocity is already at the matching index when the shot appears.
        boss.projectileVelocities.addElement(new int[]{0, 0});
        boss.projectiles.addElement(shot);
        GameHarness.waitFor(() -> Game.hero.health < health);
        // A shot that hits must be removed from the list, not left to hit again.
        assertFalse(boss.projectiles.contains(shot));
    }

    @Test
    public void partnerSwingsBetweenItsPunchPosesWhileJumping() throws Exception {
        // Built directly, outside the running game, so update is driven by hand.
        CharacterController boss = new CharacterController(1, new Sprite2("00barrels_water"));
        boss.attack(40);    // health 60: damage offset 2
        // A vertical speed one above Woodpecker.walkSpeed, which this test uses to put the boss
        // into its jump.
        boss.velY = Woodpecker.walkSpeed + 1;
        boss.update(50);
        // The first 50 ms update shows pose 12 and the second shows pose 16, each shifted by the
        // damage offset of 2.
        assertEquals(12 + 2, boss.partner.getSequence());
        boss.update(50);
        assertEquals(16 + 2, boss.partner.getSequence());
    }
}
