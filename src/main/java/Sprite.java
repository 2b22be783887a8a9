import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper around a MIDP image, or a region of one, for simple sprite drawing.
 */
public final class Sprite {
    Image image;
    private int transform;
    private boolean subRegion;
    private int regionX;
    private int regionY;
    public short width;
    public short height;

    public Sprite(byte[] pngData) {
        this.transform = 0;
        this.loadImage(pngData);
    }

    public Sprite(int resourceIndex) {
        this.transform = 0;
        this.loadImage(ResourceLoader.loadBytes(resourceIndex));
    }

    public Sprite(String resourcePath) {
        this.transform = 0;
        this.loadImage(ResourceLoader.getResource(resourcePath));
    }

    public Sprite(Sprite source, int transform) {
        this.transform = 0;
        this.image = source.image;
        // Transforms 4 and above are the MIDP ones that rotate by 90 or 270 degrees. For these,
        // the drawn width and height are swapped relative to the source region, whose size is the
        // source's own with its rotation undone.
        this.transform = transform;
        this.regionX = source.regionX;
        this.regionY = source.regionY;
        // The copy keeps the source's region and its flag, so a sprite made from a sub-region
        // stays a sub-region.
        this.subRegion = source.subRegion;
        if ((transform >= 4) != (source.transform >= 4)) {
            this.width = source.height;
            this.height = source.width;
        } else {
            this.width = source.width;
            this.height = source.height;
        }
    }

    /**
     * Decodes the image data and records its size.
     */
    private void loadImage(byte[] data) {
        try {
            this.image = Image.createImage(data, 0, data.length);
            this.width = (short) this.image.getWidth();
            this.height = (short) this.image.getHeight();
        } catch (Exception e) {
            throw e;
        }
    }

    public Sprite(Sprite source, int regionX, int regionY, int width, int height) {
        this.transform = 0;
        // The size is cast to short, so values above 32767 wrap around.
        this.width = (short) width;
        this.height = (short) height;
        this.image = source.image;
        this.regionX = regionX;
        this.regionY = regionY;
        // The flag is set only when the region differs from the whole image. Only then does
        // drawing need drawRegion instead of drawImage.
        if (this.regionX != 0 || this.regionY != 0 || this.width != source.width || this.height != source.height) {
            this.subRegion = true;
        }
    }

    /**
     * Draws the sprite with the supplied MIDP anchor flags.
     */
    public final void drawWithAnchor(Graphics g, int x, int y, int anchor) {
        if (this.subRegion || this.transform != 0) {
            if (this.transform >= 4) {
                // For rotated transforms the stored size is swapped, so it is swapped back here to
                // pass the unrotated source size to drawRegion.
                g.drawRegion(this.image, this.regionX, this.regionY, this.height, this.width, this.transform, x, y, anchor);
            } else {
                g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, anchor);
            }
        } else {
            g.drawImage(this.image, x, y, anchor);
        }
    }

    /**
     * Draws the sprite using top-left anchor placement.
     */
    public final void drawAt(Graphics g, int x, int y) {
        if (this.subRegion || this.transform != 0) {
            if (this.transform >= 4) {
                g.drawRegion(this.image, this.regionX, this.regionY, this.height, this.width, this.transform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // In MIDP, an anchor of 0 is handled the same as TOP | LEFT.
            g.drawImage(this.image, x, y, 0);
        }
    }

    /**
     * Draws a custom region of the sprite using simplified anchor flags.
     */
    public final void drawRegion(Graphics g, int sourceX, int sourceY, int width, int height, int x, int y, int anchor) {
        // These bits match the MIDP RIGHT, BOTTOM, VCENTER and HCENTER constants. Here they shift
        // the top-left corner by hand, so a plain top-left draw can be used.
        if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 32) != 0) {
            y -= height;
        }
        if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        g.drawRegion(this.image, sourceX, sourceY, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
