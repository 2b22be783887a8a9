/*
 * Loads and animates layered sprites described by a binary .sg resource, falling back to one PNG
 * when that resource cannot be opened. loadFrames parses the resource into arrays of image
 * elements, per-frame layer offsets, hit boxes, anchors and timed sequences. Constructors cache
 * the first sprite loaded per path, and later sprites with that path share its arrays through
 * copyState. playSequence selects a sequence, update advances it by elapsed time, and paint draws
 * the current frame's layers. Static tables record which sprites use each separately loaded image,
 * and release drops those records and the path cache entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.lookup.Renderable;

/**
 * Composite sprite built from multiple bitmap frames.
 * Supports .sg packed images and individual PNG fallback.
 */
public final class Sprite2 implements Renderable {
    /**
     * Maps a path to the first sprite loaded from it; constructors copy from this entry instead of
     * parsing the resource again.
     */
    private static Hashtable instances = new Hashtable();
    /**
     * Entries here and in spritesByKey are always added together and removed together. loadFrames
     * relies on this when it finds a cached image and assumes its list exists.
     */
    private static Hashtable imagesByKey = new Hashtable();  // imageKey string -> Sprite
    private static Hashtable spritesByKey = new Hashtable(); // imageKey string -> Sprite2[] (sprites sharing the image)
    private String sourceName;
    private int[] frameKeys;         // ordered list of frame data file keys
    private Sprite[] images;         // composite image elements of the sprite
    private short[][] frameImageIndex;  // which image indices per frame
    private short[][] frameXOffset;     // x offset per image element
    private short[][] frameYOffset;     // y offset per image element
    private short[][] sequences;        // frame sequence indices
    private short[][] sequenceDurations;
    /**
     * Index into sequences of the active sequence; playSequence sets it together with
     * currentSequence.
     */
    public int sequence = 0;
    private short[] currentSequence;    // active frame sequence
    /**
     * Step within the active sequence, not a drawable frame index; currentSequence[frame] gives
     * the drawable frame.
     */
    public int frame;
    public int x;
    public int y;
    /**
     * Passes left to play; playSequence describes what each value means.
     */
    private int loops = 1;
    private boolean visible = true;
    /**
     * Set when a play-once sequence reaches its last step; only playSequence clears it.
     */
    public boolean sequenceEnded;
    private int frameTime;          // elapsed time in current frame

    /**
     * Indexed by drawable frame; a width and height of 0 means the frame has no box.
     */
    private short[][] frameBounds;       // per-frame bounding box (x, y, w, h)
    private short[] bounds;              // overall bounding box
    private short[] collisionBounds;     // overall bounding box, copied when requested
    public short[] anchorX;              // anchor point x values
    public short[] anchorY;              // anchor point y values

    /**
     * Parses the resource named by path, whose first two characters must be decimal digits or
     * parseInt throws NumberFormatException. Fields are read strictly in order: format, coordinate
     * flag, source images, elements, then, only when target is non-null, frames, anchors and
     * sequences. Skipping any read shifts every later field. Returns the composite elements; with
     * a null target only images are built and nothing is cached.
     */
    private static Sprite[] loadFrames(String path, Sprite2 target, boolean copyBounds) throws IOException {
        String subdir = path.substring(0, 2);
        String relativePath = path.substring(2);
        int dirIndex = Integer.parseInt(subdir);
        // With the literal shown the string does not end in "_paks", so group is 0 and pack 6 is
        // selected whatever the prefix.
        int group = ("small_reduced_176x220").endsWith("_paks") ? dirIndex : 0;

        ResourceLoader.selectPack(group + 6);
        InputStream resourceStream = null;
        DataInputStream data = null;
        try {
            // Any exception while opening is swallowed; resourceStream then stays null and the PNG
            // fallback below runs.
            resourceStream = ResourceLoader.getResourceAsStream(relativePath + ".sg");
            data = new DataInputStream(resourceStream);
        } catch (Exception e) {}

        if (resourceStream == null) {
            // Fallback: the whole PNG becomes one image drawn as one frame with one layer at 0,0,
            // and one sequence of that frame lasting 100. The box is the image size.
            Sprite[] frames = {new Sprite(relativePath + ".png")};
            if (target != null) {
                target.images = frames;
                target.frameImageIndex = new short[][]{{0}};
                target.frameXOffset = new short[][]{{0}};
                target.frameYOffset = new short[][]{{0}};
                target.sequences = new short[][]{{0}};
                target.sequenceDurations = new short[][]{{100}};
                target.currentSequence = target.sequences[0];
                target.bounds = new short[]{0, 0, frames[0].width, frames[0].height};
                target.frameBounds = new short[][]{target.bounds};
            }
            return frames;
        }

        // A format of 1 means one PNG cut into regions; any other value means each image is loaded
        // by integer key.
        int format = data.read();

        // When true, offsets, boxes and anchors are 16-bit signed values; otherwise they are
        // single bytes.
        boolean useShortCoords = data.readBoolean();

        short frameCount;
        Sprite[] sprites = new Sprite[frameCount = data.readShort()];

        if (format == 1) {
            // Packed: single PNG with region table
            if (frameCount > 0) {
                Sprite base = new Sprite(relativePath + ".png");
                for (int i = 0; i < frameCount; i++) {
                    int cx, cy, cw, ch;

                    // Regions are read as shorts when either sheet dimension is 255 or more, since
                    // a byte read gives only 0 to 255. For example, a 300x100 sheet takes four
                    // shorts per region, and a 128x128 sheet takes four unsigned bytes.
                    boolean useShortRegs = base.width >= 255 || base.height >= 255;

                    if (useShortRegs) {
                        cx = data.readShort();
                        cy = data.readShort();
                        cw = data.readShort();
                        ch = data.readShort();
                    } else {
                        cx = data.read();
                        cy = data.read();
                        cw = data.read();
                        ch = data.read();
                    }
                    sprites[i] = new Sprite(base, cx, cy, cw, ch);
                }
            }
        } else {
            // Individual files
            if (target != null) {
                target.frameKeys = new int[frameCount];
            }
            for (int i = 0; i < frameCount; i++) {
                int imgKey = data.readInt();
                if (target != null) {
                    target.frameKeys[i] = imgKey;
                }
                String keyStr = String.valueOf(imgKey);
                Sprite cached;

                // A key already in imagesByKey reuses that image and appends target to the key's
                // user list. The list is copied into an array one longer, so the array stored
                // before is left as it was.
                if ((cached = (Sprite) imagesByKey.get(keyStr)) != null) {
                    sprites[i] = cached;
                    if (target != null) {
                        Sprite2[] existing;
                        Sprite2[] newArr = new Sprite2[(existing = (Sprite2[]) spritesByKey.get(keyStr)).length + 1];
                        System.arraycopy(existing, 0, newArr, 0, existing.length);
                        newArr[existing.length] = target;
                        spritesByKey.put(keyStr, newArr);
                    }
                } else {
                    // A new image is cached only when there is a target to record as its user, so
                    // release can tell when the last user is gone.
                    sprites[i] = new Sprite(ResourceLoader.loadBytes(imgKey));
                    if (target != null) {
                        imagesByKey.put(keyStr, sprites[i]);
                        spritesByKey.put(keyStr, new Sprite2[]{target});
                    }
                }
            }
        }

        // Build composite image elements
        short elementCount;
        Sprite[] elements = new Sprite[elementCount = data.readShort()];
        for (int i = 0; i < elementCount; i++) {
            // Each element takes a source image index and a sub-index, both unsigned bytes;
            // srcInfo must be below frameCount.
            int srcInfo = data.read();
            int subIdx = data.read();
            elements[i] = new Sprite(sprites[srcInfo], subIdx);
        }

        if (target != null) {
            target.images = elements;
            // Number of drawable frames; sequences refer to these by index.
            int seqFrameCount = data.readInt();

            target.frameImageIndex = new short[seqFrameCount][];
            target.frameXOffset = new short[seqFrameCount][];
            target.frameYOffset = new short[seqFrameCount][];
            target.frameBounds = new short[seqFrameCount][4];
            target.bounds = new short[4];

            // The extremes start at the opposite limits so the first value seen replaces them.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            for (int fi = 0; fi < seqFrameCount; fi++) {
                // The layer count and each layer's image index are unsigned bytes read from the
                // stream beneath data. DataInputStream keeps no buffer of its own, so both readers
                // stay at the same position.
                int layerCount = resourceStream.read();

                target.frameImageIndex[fi] = new short[layerCount];
                target.frameXOffset[fi] = new short[layerCount];
                target.frameYOffset[fi] = new short[layerCount];

                int fx;
                int fy;
                for (int li = 0; li < layerCount; li++) {
                    int imgIdx = resourceStream.read();
                    if (useShortCoords) {
                        fx = data.readShort();
                        fy = data.readShort();
                    } else {
                        fx = data.readByte();
                        fy = data.readByte();
                    }

                    target.frameImageIndex[fi][li] = (short) imgIdx;
                    target.frameXOffset[fi][li] = (short) fx;
                    target.frameYOffset[fi][li] = (short) fy;

                    // Only frame 0 widens the overall box, using each layer's full extent. For
                    // example, a layer at fx -5 with image width 20 gives minX -5 and maxX 15. The
                    // += leaves fx and fy holding the layer's far edge.
                    if (fx < minX && fi == 0) minX = fx;
                    if ((fx += target.images[imgIdx].width) > maxX && fi == 0) maxX = fx;
                    if (fy < minY && fi == 0) minY = fy;
                    if ((fy += target.images[imgIdx].height) > maxY && fi == 0) maxY = fy;
                }

                // A true flag means the frame has its own hit box. In the byte form, x and y are
                // signed bytes while width and height are unsigned bytes.
                if (data.readBoolean()) {
                    target.frameBounds[fi] = new short[4];

                    if (useShortCoords) {
                        target.frameBounds[fi][0] = data.readShort();
                        target.frameBounds[fi][1] = data.readShort();
                        target.frameBounds[fi][2] = data.readShort();
                        target.frameBounds[fi][3] = data.readShort();
                    } else {
                        target.frameBounds[fi][0] = (short) data.readByte();
                        target.frameBounds[fi][1] = (short) data.readByte();
                        target.frameBounds[fi][2] = (short) data.read();
                        target.frameBounds[fi][3] = (short) data.read();
                    }

                    // A 1x1 box is stored as 0x0, which collidesWith treats as no box; such a box
                    // does not widen the overall bounds.
                    if (target.frameBounds[fi][2] == 1 && target.frameBounds[fi][3] == 1) {
                        target.frameBounds[fi][2] = 0;
                        target.frameBounds[fi][3] = 0;
                    } else {
                        // For frame 0 an explicit box also widens the overall bounds. For example,
                        // box 2,3,10,12 pushes maxX to at least 12 and maxY to at least 15.
                        if (target.frameBounds[fi][0] < minX && fi == 0) {
                            minX = target.frameBounds[fi][0];
                        }

                        if ((fx = target.frameBounds[fi][0] + target.frameBounds[fi][2]) > maxX && fi == 0) {
                            maxX = fx;
                        }

                        if (target.frameBounds[fi][1] < minY && fi == 0) {
                            minY = target.frameBounds[fi][1];
                        }

                        if ((fy = target.frameBounds[fi][1] + target.frameBounds[fi][3]) > maxY && fi == 0) {
                            maxY = fy;
                        }
                    }
                } else {
                    // Frames without a box share the bounds array. It is filled in only after this
                    // loop, so these frames end up with the overall box taken from frame 0.
                    target.frameBounds[fi] = target.bounds;
                }
            }

            // The overall box is stored as x, y, width, height; for example, minX -5 and maxX 15
            // give x -5 and width 20.
            target.bounds[0] = (short) minX;
            target.bounds[1] = (short) minY;
            target.bounds[2] = (short) (maxX - minX);
            target.bounds[3] = (short) (maxY - minY);

            // With copyBounds the collision box is a separate copy, so later writes to bounds, or
            // to frame boxes that alias it, do not reach it. Otherwise it is the same array.
            if (copyBounds) {
                target.collisionBounds = new short[4];
                for (int fi = 0; fi < 4; fi++) {
                    target.collisionBounds[fi] = target.bounds[fi];
                }
            } else {
                target.collisionBounds = target.bounds;
            }

            // Read anchor points
            int anchorCount = data.read();
            // The anchor count is an unsigned byte, and anchors use the same coordinate size as
            // layer offsets.
            target.anchorX = new short[anchorCount];
            target.anchorY = new short[anchorCount];

            for (int fi = 0; fi < anchorCount; fi++) {
                if (useShortCoords) {
                    target.anchorX[fi] = data.readShort();
                    target.anchorY[fi] = data.readShort();
                } else {
                    target.anchorX[fi] = (short) data.readByte();
                    target.anchorY[fi] = (short) data.readByte();
                }
            }

            // Read animation sequences
            int seqCount;
            // A sequence count of zero yields one default sequence that plays every frame in
            // order, each for 100.
            if ((seqCount = data.read()) == 0) {
                target.sequences = new short[1][seqFrameCount];
                target.sequenceDurations = new short[1][seqFrameCount];
                for (int fi = 0; fi < seqFrameCount; fi++) {
                    target.sequences[0][fi] = (short) fi;
                    target.sequenceDurations[0][fi] = 100;
                }
            } else {
                target.sequences = new short[seqCount][];
                target.sequenceDurations = new short[seqCount][];
                for (int fi = 0; fi < seqCount; fi++) {
                    // Each sequence gives its length as an unsigned byte, then a short frame index
                    // and a short duration for each step.
                    int frameEntries = data.read();

                    target.sequences[fi] = new short[frameEntries];
                    target.sequenceDurations[fi] = new short[frameEntries];

                    for (int ei = 0; ei < frameEntries; ei++) {
                        short frameIdx = data.readShort();
                        short duration = data.readShort();
                        target.sequences[fi][ei] = frameIdx;
                        target.sequenceDurations[fi][ei] = duration;
                    }
                }
            }

            // The first sequence starts active; sequence and frame keep their defaults of 0.
            target.currentSequence = target.sequences[0];
        }

        // The stream is closed only on this path; the PNG fallback has none to close.
        resourceStream.close();
        return elements;
    }

    /**
     * The first sprite built for a path parses the resource and is stored in instances. Later
     * sprites with the same path copy its state and share its arrays, so copyBounds matters only
     * for the first load. Only that first sprite gets sourceName, so only it can undo the caching
     * in release.
     */
    public Sprite2(String path, boolean copyBounds) throws IOException {
        Sprite2 existing;

        if ((existing = (Sprite2) instances.get(path)) != null) {
            copyState(existing);
        } else {
            loadFrames(path, this, copyBounds);
            this.sourceName = path;
            instances.put(path, this);
        }
    }

    public Sprite2(String path) throws IOException {
        this(path, false);
    }

    /**
     * Shares every array of source; afterwards only position, step, sequence, loop count and
     * visibility belong to this sprite alone.
     */
    public Sprite2(Sprite2 source) {
        copyState(source);
    }

    /**
     * Arrays are shared, not copied, so changing an element of anchorX or bounds through one
     * sprite changes it for every sprite sharing it. sourceName, frameKeys, frameTime and
     * sequenceEnded are not copied. A copy therefore starts its frame timer at 0, and its release
     * does nothing.
     */
    private void copyState(Sprite2 src) {
        images = src.images;
        frameImageIndex = src.frameImageIndex;
        frameXOffset = src.frameXOffset;
        frameYOffset = src.frameYOffset;
        sequences = src.sequences;
        sequenceDurations = src.sequenceDurations;
        currentSequence = src.currentSequence;
        sequence = src.sequence;
        frameBounds = src.frameBounds;
        bounds = src.bounds;
        collisionBounds = src.collisionBounds;
        frame = src.frame;
        x = src.x;
        y = src.y;
        loops = src.loops;
        visible = src.visible;
        anchorX = src.anchorX;
        anchorY = src.anchorY;
    }

    /**
     * Returns a new two-element array holding x then y; index must be below the anchor count.
     */
    public final short[] getAnchor(int index) {
        return new short[]{anchorX[index], anchorY[index]};
    }

    public final boolean collidesWith(Sprite2 other) {
        short[] boundsA;
        short[] boundsB;

        // Each sprite uses the box of the frame shown at its current step. A box whose width and
        // height are both at most 0 never collides.
        if ((boundsA = frameBounds[currentSequence[frame]])[2] <= 0 && boundsA[3] <= 0
                || (boundsB = other.frameBounds[other.currentSequence[other.frame]])[2] <= 0 && boundsB[3] <= 0) {
            return false;
        } else {
            int xA = x + boundsA[0];
            int yA = y + boundsA[1];
            int xB = other.x + boundsB[0];
            int yB = other.y + boundsB[1];

            // Edges are inclusive, so touching boxes collide. For example, A at x 10 with width 5
            // spans 10 to 15, and B starting at 15 gives 10 <= 15+wB and 15 >= 15, both true.
            return xA <= xB + boundsB[2] && xA + boundsA[2] >= xB
                    && yA <= yB + boundsB[3] && yA + boundsA[3] >= yB;
        }
    }

    /**
     * These box getters read the hit box of the frame at the current step, not the overall bounds.
     */
    public final int getBoundOffsetX() {
        return frameBounds[currentSequence[frame]][0];
    }

    public final int getBoundWidth() {
        return frameBounds[currentSequence[frame]][2];
    }

    public final int getBoundOffsetY() {
        return frameBounds[currentSequence[frame]][1];
    }

    public final int getBoundHeight() {
        return frameBounds[currentSequence[frame]][3];
    }

    public final int getLeft() {
        return x + getBoundOffsetX();
    }

    public final int getRight() {
        return getLeft() + getBoundWidth();
    }

    public final int getFrame() {
        return frame;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Unlike getLeft and getRight, this uses the overall bounds rather than the current frame's
     * box.
     */
    public final int getBottom() {
        return y + bounds[1] + bounds[3];
    }

    /**
     * Width and height are those of the overall bounds, taken from frame 0.
     */
    public final int getWidth() {
        return bounds[2];
    }

    public final int getHeight() {
        return bounds[3];
    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * Indices past the end of the active sequence are ignored, leaving the step unchanged;
     * frameTime is kept either way.
     */
    public final void setFrame(int frameIdx) {
        if (frameIdx >= currentSequence.length) {
            return;
        }
        frame = frameIdx;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * A loopCount above 1 plays that many passes, 1 plays once and holds the last step, and 0 or
     * less repeats forever. seqIdx must index sequences.
     */
    public final void playSequence(int seqIdx, int loopCount) {
        frame = 0;
        frameTime = 0;
        sequence = seqIdx;
        currentSequence = sequences[sequence];
        loops = loopCount;
        sequenceEnded = false;
    }

    public final void update(int deltaTime) {
        frameTime += deltaTime;

        // Each step's duration comes from the entry at the same position in sequenceDurations.
        short dur = sequenceDurations[sequence][frame];
        // One large delta can advance several frames, each timed by its own duration. Leftover
        // time carries over to the next call.
        while (frameTime >= dur) {
            frame++;
            // Example: durations 100,50, loops 1, frameTime 0, delta 170. Moving to step 1 leaves
            // 70. Stepping past the end then holds step 1, sets sequenceEnded and leaves 20.
            if (frame >= currentSequence.length) {
                // Each completed pass beyond the last allowed one uses up one loop; at loops 1 the
                // next pass end finishes the sequence.
                if (loops > 1) {
                    frame = 0;
                    loops--;
                } else if (loops <= 0) {
                    // Infinite loop (loops <= 0 means repeat forever)
                    frame = 0;
                } else {
                    // Single play: stay on last frame
                    frame = currentSequence.length - 1;
                    // Once ended, later updates still consume time but keep returning to the last
                    // step.
                    sequenceEnded = true;
                }
            }
            frameTime -= dur;
            dur = sequenceDurations[sequence][frame];
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // seq is the drawable frame index for the current step.
        short seq = currentSequence[frame];
        if (visible) {
            int baseX = offsetX + this.x;
            int baseY = offsetY + this.y;
            short[] idx = frameImageIndex[seq];
            short[] xOff = frameXOffset[seq];
            short[] yOff = frameYOffset[seq];

            // Layers are drawn from last to first, so layer 0 is painted last and appears on top;
            // null elements are skipped.
            for (int i = idx.length - 1; i >= 0; i--) {
                if (images[idx[i]] != null) {
                    images[idx[i]].drawAt(g, baseX + xOff[i], baseY + yOff[i]);
                }
            }
        }
    }

    /**
     * Only the sprite that loaded the resource has sourceName set, so calls on copies do nothing.
     * frameKeys is set only when images were loaded individually by key.
     */
    public final void release() {
        if (sourceName != null) {
            if (frameKeys != null) {
                for (int i = 0; i < frameKeys.length; i++) {
                    String keyStr = String.valueOf(frameKeys[i]);
                    Sprite2[] arr;

                    if ((arr = (Sprite2[]) spritesByKey.get(keyStr)) != null) {
                        int ii = 0;
                        // Removes the first occurrence of this sprite from the key's list by
                        // copying the entries before and after it into an array one shorter.
                        while (ii < arr.length) {
                            if (arr[ii] != this) {
                                ii++;
                                continue;
                            }

                            Sprite2[] newArr = new Sprite2[arr.length - 1];
                            System.arraycopy(arr, 0, newArr, 0, ii);
                            System.arraycopy(arr, ii + 1, newArr, ii, newArr.length - ii);
                            arr = newArr;
                            break;
                        }

                        // When no sprite uses the image any more, both tables drop the key
                        // together, keeping their entries paired.
                        if (arr.length == 0) {
                            imagesByKey.remove(keyStr);
                            spritesByKey.remove(keyStr);
                        } else {
                            spritesByKey.put(keyStr, arr);
                        }
                    }
                }
            }

            // Dropping the path entry makes the next constructor with this path parse the resource
            // again.
            instances.remove(sourceName);
        }
    }
}
