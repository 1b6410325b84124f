/*
 * Describes one sprite kind: a frame image, frame size, origin and six movement sequences read
 * from a text resource, plus behaviour flags that packFlags folds into a bit mask. The constructor
 * first loads four images shared by all instances, each only while its static field is still null,
 * and then calls load on the resource under resourcePath. Frog uses the shared images and the
 * directions table directly.
 */
package nuts;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LevelData {
    /**
     * Gives the step for each sequence index, and Frog matches them: sequences[i] plays while
     * moving by directions[i].
     */
    public static final int[][] directions = {{0, 0}, {1, 0}, {-1, 0}, {0, -1}, {0, 1}};

    /**
     * The first constructor call loads these. An IOException stops loading the rest for that call,
     * and any that are still null are retried by the next instance.
     */
    public static Image frogImage = null;
    public static Image splashImage = null;
    public static Image dustImage = null;
    public static Image mapImage = null;

    public boolean flagSolid = false;
    public boolean flagSlippery = false;
    public boolean flagSticky = false;
    public boolean flagDeadly = false;
    public boolean flagBurning = false;
    public boolean flagHidden = false;
    public boolean flagLocked = false;
    public boolean flagOpen = false;
    public boolean flagMoving = false;
    public boolean flagFrozen = false;
    public boolean flagSpecial = false;

    /**
     * These are distinct powers of two, so solid plus locked packs to 1 + 64 = 65.
     */
    public static int BIT_SOLID = 1;
    public static int BIT_SLIPPERY = 2;
    public static int BIT_STICKY = 4;
    public static int BIT_DEADLY = 8;
    public static int BIT_BURNING = 16;
    public static int BIT_HIDDEN = 32;
    public static int BIT_LOCKED = 64;
    public static int BIT_OPEN = 128;
    public static int BIT_MOVING = 256;
    public static int BIT_FROZEN = 512;
    public static int BIT_SPECIAL = 1024;

    public int flags;
    public int mode = 0;

    public Image image = null;
    /**
     * Slot 0 is idle, slots 1 to 4 hold one sequence per directions entry, and slot 5 is the death
     * sequence Frog.die plays.
     */
    public FrameSequence[] sequences;

    public int width;
    public int height;
    /**
     * Frog adds this offset when placing the sprite on a cell's pixel position and subtracts it
     * when converting back.
     */
    public int originX;
    public int originY;

    public LevelData(String resource) {
        try {
            if (frogImage == null) {
                frogImage = Image.createImage(new StringBuffer().append(Utils.imagePath).append("frog_de").toString());
            }
            if (splashImage == null) {
                splashImage = Image.createImage(new StringBuffer().append(Utils.imagePath).append("splash").toString());
            }
            if (dustImage == null) {
                dustImage = Image.createImage(new StringBuffer().append(Utils.imagePath).append("dust").toString());
            }
            if (mapImage == null) {
                mapImage = Image.createImage(new StringBuffer().append(Utils.imagePath).append("map_o").toString());
            }
        } catch (IOException e) {
        }
        load(new StringBuffer().append(Utils.resourcePath).append(resource).toString());
    }

    /**
     * Reads a skipped integer, the quoted image name, width, height, originX, originY, a sequence
     * count and exactly six sequences. The count sizes the array, so it must be at least 6, and
     * slots past 5 stay null. A failed image load leaves image as it was.
     */
    public final void load(String resource) {
        InputStream stream = this.getClass().getResourceAsStream(resource);
        Utils.readInt(stream);
        String imageName = Utils.readString(stream);
        String fullPath = new StringBuffer().append(Utils.imagePath).append(imageName).toString();
        try {
            if (imageName != "") {
                this.image = Image.createImage(fullPath);
            } else {
                this.image = null;
            }
        } catch (IOException e) {
        }
        this.width = Utils.readInt(stream);
        this.height = Utils.readInt(stream);
        this.originX = Utils.readInt(stream);
        this.originY = Utils.readInt(stream);
        int count = Utils.readInt(stream);
        this.sequences = new FrameSequence[count];
        this.sequences[0] = Utils.readSequence(stream);
        this.sequences[1] = Utils.readSequence(stream);
        this.sequences[2] = Utils.readSequence(stream);
        this.sequences[3] = Utils.readSequence(stream);
        this.sequences[4] = Utils.readSequence(stream);
        this.sequences[5] = Utils.readSequence(stream);
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Only sets bits and never clears them, so a flag turned off after packing keeps its bit.
     * flagSolid with flagDeadly gives 1 | 8 = 9.
     */
    public final void packFlags() {
        if (this.flagSolid) {
            this.flags |= BIT_SOLID;
        }
        if (this.flagSlippery) {
            this.flags |= BIT_SLIPPERY;
        }
        if (this.flagSticky) {
            this.flags |= BIT_STICKY;
        }
        if (this.flagDeadly) {
            this.flags |= BIT_DEADLY;
        }
        if (this.flagBurning) {
            this.flags |= BIT_BURNING;
        }
        if (this.flagHidden) {
            this.flags |= BIT_HIDDEN;
        }
        if (this.flagLocked) {
            this.flags |= BIT_LOCKED;
        }
        if (this.flagOpen) {
            this.flags |= BIT_OPEN;
        }
        if (this.flagMoving) {
            this.flags |= BIT_MOVING;
        }
        if (this.flagFrozen) {
            this.flags |= BIT_FROZEN;
        }
        if (this.flagSpecial) {
            this.flags |= BIT_SPECIAL;
        }
    }
}
