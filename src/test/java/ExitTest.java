/*
 * Presses UP until item index 2 (text 103) is selected and fires it. It then checks that state 0
 * follows and that the game has released its menu and UI sprite.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndReleasesTheGame() {
        GameHarness.start(null);
        GameHarness.pressAction(Canvas.UP, () -> Game.menu.selectedIndex == 2);
        assertSame(Game.getText(103), Game.menu.items[Game.menu.selectedIndex]);
        GameHarness.fire(() -> Game.state == 0);
        assertNull(Game.uiSprite);
        assertNull(Game.menu);
    }
}
