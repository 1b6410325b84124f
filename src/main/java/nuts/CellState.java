/*
 * A mutable map-cell record: one type byte and four independent boolean flags.
 */
package nuts;

public final class CellState {
    public byte type;
    public boolean blocked;
    public boolean targeted;
    public boolean hidden;
    public boolean marked;
}
