/*
 * Checks the main menu and the text drawing it relies on. Menu tests press keys on the shared game
 * and wait for selectedIndex or subState to change. The render tests draw with TextMetrics over
 * black on an offscreen image and count any non-black pixel as drawn. The ScrollableMenu tests
 * build a standalone menu and paint it directly, without the game thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    @BeforeClass
    public static void start() {
        GameHarness.start(null);
    }

    @Test
    public void mainMenuShowsItsItemsAndMovesWithWrap() {
        assertEquals(0, Game.subState);
        // No MIDlet-Info-URL here, so no INFO item.
        assertArrayEquals(new byte[][]{Game.getText(107), Game.getText(101), Game.getText(103)}, Game.menu.items);
        assertSame(Game.getText(107), Game.menu.items[0]);
        // Test order is not fixed, so the selection is reset to 0 before the wrap checks.
        GameHarness.select(0);
        GameHarness.pressAction(Canvas.DOWN, () -> Game.menu.selectedIndex == 1);
        GameHarness.pressAction(Canvas.UP, () -> Game.menu.selectedIndex == 0);
        // UP on the first item wraps to the last (index 2), and DOWN on the last wraps back to 0.
        GameHarness.pressAction(Canvas.UP, () -> Game.menu.selectedIndex == 2);
        GameHarness.pressAction(Canvas.DOWN, () -> Game.menu.selectedIndex == 0);
    }

    @Test
    public void softKeysOpenAndLeaveTheOptionsPage() {
        GameHarness.select(1);
        // With item 1 selected, key -6 opens the four-item options page (subState 1), and -7
        // returns to the main page.
        GameHarness.press(-6, () -> Game.subState == 1);
        assertEquals(4, Game.menu.items.length);
        GameHarness.press(-7, () -> Game.subState == 0);
    }

    private static int[] render(int font, byte[] text) {
        Image image = Image.createImage(120, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // Black background, so any lit pixel in the result is text.
        g.fillRect(0, 0, 120, 30);
        TextMetrics.drawString(font, g, text, 10, 5, Graphics.LEFT | Graphics.TOP);
        int[] rgb = new int[120 * 30];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 30);
        return rgb;
    }

    @Test
    public void fontDrawsAStringOfItsMeasuredWidth() {
        byte[] text = "PLAY 12".getBytes();
        int[] rgb = render(0, text);
        int left = 120, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops alpha; i % 120 is the pixel's column, used to track the leftmost and
            // rightmost lit columns.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % 120);
                right = Math.max(right, i % 120);
            }
        }
        int width = TextMetrics.stringWidth(0, text);
        assertTrue(width > 20);
        // GenData draws each glyph one pixel inside its cell, so ink starts between x 10 and 12.
        assertTrue("starts at x", left >= 10 && left <= 12);
        // GenData adds 2 pixels to each glyph's width, so the last ink falls within the final 4
        // measured pixels. For example, with a width of 40 the right edge must lie between 46 and
        // 49.
        assertTrue("ends inside the measured width", right < 10 + width && right >= 10 + width - 4);
        // Measuring the whole string as a substring must give the same width.
        assertEquals(TextMetrics.substringWidth(0, text, 0, text.length), width);
    }

    private static int litColour(int[] rgb) {
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) != 0) {
                return pixel & 0xFFFFFF;
            }
        }
        return -1;
    }

    @Test
    public void paletteSwapRecoloursFontThreeOnly() {
        byte[] text = "A".getBytes();
        assertEquals(0xFFFFFF, litColour(render(0, text)));
        assertEquals(0xFFFFFF, litColour(render(1, text)));
        // Font 3 draws in yellow 0xFFDC00, the second colour (255, 220, 0) that GenData writes to
        // data/4.
        assertEquals(0xFFDC00, litColour(render(3, text)));
        // Font 2 draws with font 0's sheet.
        assertArrayEquals(render(0, text), render(2, text));
    }

    @Test
    public void pressedConfirmSideConfirmsTheSelection() {
        GameHarness.select(1);
        // setPressed(true) confirms the selected item without a key event; the game thread then
        // opens the options page as FIRE would.
        Game.menu.setPressed(true);
        GameHarness.waitFor(() -> Game.subState == 1);
        GameHarness.press(-7, () -> Game.subState == 0);
    }

    private static ScrollableMenu menu(byte[] text, byte[]... items) {
        ScrollableMenu m = new ScrollableMenu();
        m.items = items;
        // The count is updated after items is replaced, so it matches the new array.
        m.updateItemCount();
        m.text = text;
        return m;
    }

    /** The first and last rows with a lit pixel after painting m at y 40 in a 100 wide area. */
    private static int[] litRows(ScrollableMenu m) {
        Image image = Image.createImage(176, 200);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 200);
        // Painted at x 20, y 40 in a 100-by-160 area.
        m.paint(g, 20, 40, 100, 160, 0);
        int[] rgb = new int[176 * 200];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 200);
        int first = -1, last = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                // i / 176 is the pixel's row; first is kept from the first lit pixel, and last
                // moves on with every later one.
                last = i / 176;
                first = first < 0 ? last : first;
            }
        }
        return new int[]{first, last};
    }

    @Test
    public void wrappedTextStartsInsideItsAreaAndShorterTextIsMeasuredAgain() {
        // Text 124 wraps to two lines at width 100, with item 109 below it.
        ScrollableMenu m = menu(Game.getText(124), Game.getText(109));
        int[] wrapped = litRows(m);
        assertTrue("first line at y 40, not above: " + wrapped[0], wrapped[0] >= 40);
        int height = TextMetrics.fontHeight(0);
        // Two wrapped lines plus the item put the last lit row at least three font heights below
        // 40; with a font height of 12, that is row 76 or lower.
        assertTrue("two lines of text, then the item", wrapped[1] >= 40 + 3 * height);

        m.text = Game.getText(114);
        // Clearing initialized makes the next paint measure the shorter text 114. Its last row
        // must then match a fresh menu with the same text, so no layout is left over from the
        // longer text.
        m.initialized = false;
        assertEquals(litRows(menu(Game.getText(114), Game.getText(109)))[1], litRows(m)[1]);
    }

    @Test
    public void rowsAreMeasuredAgainFromTheFirstVisibleOne() {
        byte[] item = Game.getText(109);
        ScrollableMenu m = menu(null, item, item, item, item, item, item);
        // Six items, with three shown at a time.
        m.visibleRows = 3;
        litRows(m);
        // Flag 8 is DOWN (see SettingsTest's flag check) and 0 is no input, so this gives two
        // separate DOWN presses that scroll the list.
        for (int key : new int[]{8, 0, 0, 8, 0, 0}) {
            m.handleInput(key);
        }
        m.visibleRows = 0;
        // Clearing visibleRows and initialized makes the next paint count rows again from the
        // first visible item. Starting at item 1, five rows fit.
        m.initialized = false;
        litRows(m);
        assertEquals("items 1 to 5", 5, m.visibleRows);
    }
}
