/*
 * An immutable sector run made of a start LBA and a count; neither value is checked, so a zero or
 * negative count is kept.
 */
package Common;

/**
 * A run of sectors: Count sectors from LBA.
 */
public class Block {
    private final long __LBA;
    private final int __Count;

    public Block(long lba, int count) {
        __LBA = lba;
        __Count = count;
    }

    public long LBA() {
        return __LBA;
    }

    public int Count() {
        return __Count;
    }
}
