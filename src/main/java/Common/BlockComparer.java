/*
 * Contract for comparing one block held in two copy buffers.
 */
package Common;

import Common.Buffers.CopyBuffer;

public abstract class BlockComparer {
    protected abstract BlockComparisonResult CompareByteBuffers(Block block, CopyBuffer copyBufferA, CopyBuffer copyBufferB);
}
