/*
 * The block and the unmatched list are fixed at construction, and nulls are rejected; only the
 * error list grows afterwards, through AddError.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

/**
 * What a comparison found for one block: the runs of mismatching sectors, and the blocks that
 * could not be compared.
 */
public class BlockComparisonResult {
    private final Block __Block;
    private final List<Block> __UnmatchedBlocks;
    /**
     * Starts empty under both constructors.
     */
    private final List<Block> __ErrorBlocks = new ArrayList<>();

    public BlockComparisonResult(Block block) {
        this(block, new ArrayList<>());
    }

    public BlockComparisonResult(Block block, List<Block> unmatchedBlocks) {
        if (block == null) throw new IllegalArgumentException("block");
        if (unmatchedBlocks == null) throw new IllegalArgumentException("unmatchedBlocks");
        __Block = block;
        // Stores the caller's list itself rather than a copy, so later changes to it show through
        // UnmatchedBlocks.
        __UnmatchedBlocks = unmatchedBlocks;
    }

    public void AddError(Block block) {
        if (block == null) throw new IllegalArgumentException("block");
        __ErrorBlocks.add(block);
    }

    public Block Block() {
        return __Block;
    }

    public List<Block> UnmatchedBlocks() {
        return __UnmatchedBlocks;
    }

    /**
     * Returns the live error list rather than a copy.
     */
    public List<Block> ErrorBlocks() {
        return __ErrorBlocks;
    }
}
