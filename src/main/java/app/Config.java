package app;

/**
 * Build constants of the small 176x220 build.
 */
public interface Config {

    /**
     * Size of one map tile in pixels.
     */
    public static final int tileSize = 16;

    /**
     * Same value as tileSize; GenData draws every tile 16 by 16 pixels.
     */
    public static final int tileWidth = 16;

    public static final int tileHeight = 16;
}
