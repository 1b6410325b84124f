package nuts;

/**
 * All three arrays share one length, one entry per update tick.
 */
public final class FrameSequence
{
    public int[] frameIndices;
    public int[] moveX;   // delta-x per frame
    public int[] moveY;   // delta-y per frame
}
