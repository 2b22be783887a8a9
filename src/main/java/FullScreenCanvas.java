import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.lookup.Renderable;

/**
 * Full-screen canvas that delegates painting to drawContent.
 */
public abstract class FullScreenCanvas extends Canvas implements Renderable {
    public FullScreenCanvas() {
        setFullScreenMode(true);
    }

    public abstract void drawContent(Graphics g);

    public void paint(Graphics g) {
        drawContent(g);
    }

    public int getWidth() {
        return super.getWidth();
    }

    public int getHeight() {
        return super.getHeight();
    }

    /**
     * Draws a striped fade transition over a rectangle; once elapsed reaches 500 the rectangle is
     * filled black (directions 0 and 2) or left clear (directions 1 and 3).
     */
    public static final void drawWipe(Graphics g, int startTime, int elapsed, int endTime,
                                      int direction, Image image, int x, int y, int width, int height) {
        // From 500 on, every strip has reached full size, so the whole rectangle is filled in one
        // call instead of drawing eight strips. Directions 1 and 3 have shrunk to nothing then.
        if (elapsed >= 500 && direction != 1 && direction != 3) {
            g.setColor(0);
            g.fillRect(x, y, width, height);
            return;
        }

        int stripSize;
        if (direction == 0 || direction == 1) {
            // Eight strips, rounded up by one so they cover the edge. A width of 100 gives strips
            // of 13, which is 104 in total.
            stripSize = width / 8 + 1;
        } else {
            stripSize = height / 8 + 1;
        }

        for (int i = 0; i < 8; ++i) {
            // Each strip starts 31 later than the one before it. The last strip starts at 217 and
            // takes 283 to finish, so it ends exactly at 500.
            int local = elapsed - i * 31;
            if (local < 0) {
                local = 0;
            }

            int visibleSize;
            if (local >= 283) {
                visibleSize = stripSize;
            } else {
                // This grows in proportion to the time. For example, a local time of 141 with a
                // strip of 13 gives 6.
                visibleSize = stripSize * local / 283;
            }

            int stripStart;
            // Directions 1 and 3 draw the part of the strip that is left over, so the strip
            // shrinks from its start edge instead of growing.
            if (direction == 1 || direction == 3) {
                stripStart = i * stripSize + visibleSize;
                visibleSize = stripSize - visibleSize;
            } else {
                stripStart = i * stripSize;
            }

            // The alpha follows the fraction of the strip covered. It goes into the top byte, and
            // the RGB part is zero.
            int alpha = 255 * visibleSize / stripSize;
            int color = alpha << 24;
            if (direction == 0 || direction == 1) {
                fillAlphaRect(g, color, x + stripStart, y, visibleSize, height);
            } else {
                fillAlphaRect(g, color, x, y + stripStart, width, visibleSize);
            }
        }
    }

    /**
     * Fills a rectangle with an ARGB color blended by its alpha, which Graphics.setColor drops.
     */
    private static void fillAlphaRect(Graphics g, int argb, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle in the canvas using an opaque RGB color.
     */
    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color & 0xFFFFFF);
        g.fillRect(x, y, width, height);
    }

    /**
     * Blends two 24-bit RGB colors.
     */
    public static int blendColor(int a, int b, int t, int total) {
        // Clamping keeps t inside 0..total, so the interpolation below never overshoots either
        // color.
        if (t <= 0) {
            return a;
        }
        if (t >= total) {
            return b;
        }
        int ar = a >> 16 & 255;
        int ag = a >> 8 & 255;
        int ab = a & 255;
        int br = b >> 16 & 255;
        int bg = b >> 8 & 255;
        int bb = b & 255;
        // Each channel is interpolated on its own, so no carry spreads into its neighbour.
        // Blending 0x000000 toward 0xFF0000 with t=1 and total=2 gives red 127.
        int r = ar + (br - ar) * t / total;
        int g = ag + (bg - ag) * t / total;
        int bl = ab + (bb - ab) * t / total;
        return r << 16 | g << 8 | bl;
    }
}
