/*
 * Starts with game.jad, whose info URL adds text 102 at index 2 of the main menu. Firing that item
 * must take the host off this MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class InfoTest {
    @Test
    public void infoOpensTheJadUrlAndLeavesTheGame() {
        GameHarness.start("game.jad");
        assertArrayEquals(new byte[][]{Game.getText(107), Game.getText(101), Game.getText(102), Game.getText(103)},
                Game.menu.items);
        GameHarness.select(2);
        GameHarness.fire(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
