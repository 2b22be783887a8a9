/*
 * Turns sound back on, because the harness turned it off, and opens the options page. It then
 * checks that the volume is saved, that a sound table row without a resource creates no player,
 * and that sound off blocks effects. The private sfxPlayer field is read by reflection to see
 * whether playSfx made a player.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest {
    @BeforeClass
    public static void start() {
        GameHarness.start(null);
        SoundManager.setSoundEnabled(true);
        GameHarness.select(1);
        GameHarness.fire(() -> Game.subState == 1);
    }

    private static Object sfxPlayer() throws Exception {
        Field field = SoundManager.class.getDeclaredField("sfxPlayer");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void volumeSetOnTheOptionsPageIsSavedAndReadByTheNextStart() {
        GameHarness.select(0);
        int volume = SoundManager.sfxVolume;
        // LEFT on item 0 lowers the volume by 10, and the item's first byte shows the new value.
        GameHarness.pressAction(Canvas.LEFT, () -> SoundManager.sfxVolume == volume - 10);
        assertEquals(volume - 10, Game.menu.items[0][0]);
        GameHarness.press(-7, () -> Game.subState == 0);
        // Leaving the page stores the volume in savedVolume.
        assertEquals(volume - 10, Game.savedVolume);

        SoundManager.setSfxVolume((byte) 100);
        Game.savedVolume = 0;
        // The volume and savedVolume are overwritten first, so matching values afterwards can only
        // come from init reading the saved setting.
        Game.init();
        assertEquals(volume - 10, Game.savedVolume);
        assertEquals(volume - 10, SoundManager.sfxVolume);
        GameHarness.select(1);
        GameHarness.fire(() -> Game.subState == 1);
    }

    @Test
    public void rowWithoutAResourcePlaysNothing() throws Exception {
        SoundManager.stopAll();
        // Row 7 of sfxTable has resource -1, so no player is made; row 1 has resource 21, so one
        // is.
        SoundManager.playSfx(7);
        assertNull(sfxPlayer());
        SoundManager.playSfx(1);
        assertNotNull(sfxPlayer());
        SoundManager.stopAll();
    }

    @Test
    public void soundOffStopsEffects() throws Exception {
        GameHarness.select(1);
        // LEFT on item 1 turns music off and drops the effects volume to 0, so playSfx makes no
        // player.
        GameHarness.pressAction(Canvas.LEFT, () -> !Game.musicOn);
        assertEquals(0, Game.menu.items[1][0]);
        assertEquals(0, SoundManager.sfxVolume);
        SoundManager.stopAll();
        SoundManager.playSfx(1);
        assertNull(sfxPlayer());
        GameHarness.pressAction(Canvas.RIGHT, () -> Game.musicOn);
        // Sound on restores a volume and switches vibration off.
        assertEquals(50, Game.menu.items[0][0]);
        assertEquals(0, Game.menu.items[2][0]);
        SoundManager.stopAll();
        SoundManager.playSfx(1);
        assertNotNull(sfxPlayer());
        SoundManager.stopAll();
    }
}
