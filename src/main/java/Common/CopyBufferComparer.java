/*
 * Compares disk data held in CopyBuffers sector by sector, in 512-byte steps, either against a
 * second buffer or against a pattern. Mismatching sectors are gathered into runs of consecutive
 * LBAs, and each run becomes one Block in a BlockComparisonResult. Compare and
 * CompareBlockWithPattern first check the stored disk results. When a read did not return Ok, they
 * record the whole block as an error without looking at any bytes. Both comparison loops open a
 * run at the first differing sector, close it at the next matching one, and close any run still
 * open at the block end.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CopyBufferComparer extends BlockComparer {
    /**
     * Allocated zero-filled; for a logical sector size larger than 512 in LBA-pattern mode, it
     * stands in as the expected content of every sector that does not start a logical sector.
     */
    private final ByteBuffer __Zero512Bytes = ByteBuffer.allocateDirect(512);

    /**
     * Byte-array form, returning false at the first differing byte in [offset, offset +
     * sectorSize) of both arrays.
     */
    private boolean CompareTwoSectors(  int offset,
                                        int sectorSize,
                                        byte[] arrayA,
                                        byte[] arrayB) {
        boolean areEqualSectors = true;
        int lastByte = offset+sectorSize;
        for (
            int i = offset;
            i < lastByte;
            ++i
        ) {
            if (GetByteFromArray(arrayA,i) != GetByteFromArray(arrayB,i)) {
                areEqualSectors = false;
                break;
            }
        }
        return areEqualSectors;
    }

    private byte GetByteFromArray(byte[] array,
                                  int i) {
        return array[i];
    }

    /**
     * Compares the same offset in both buffers.
     */
    private boolean CompareTwoSectors(int offset,
                                      int sectorSize,
                                      ByteBuffer byteBufferA,
                                      ByteBuffer byteBufferB) {
        return Native.CompareByteBuffers(byteBufferA, byteBufferB, offset, offset, sectorSize);
    }

    /**
     * Takes separate offsets, so a one-sector pattern read at offset 0 can be checked against any
     * sector of the source.
     */
    private boolean CompareTwoSectors(int offsetA,
                                      int offsetB,
                                      int sectorSize,
                                      ByteBuffer byteBufferA,
                                      ByteBuffer byteBufferB) {
        return Native.CompareByteBuffers(byteBufferA, byteBufferB, offsetA, offsetB, sectorSize);
    }

    /**
     * For example, with a block at LBA 100, Count 4 and only sectors 1 and 2 differing, a run
     * opens at LBA 101 and closes at sector 3, giving Block(101, 2). If instead sectors 2 and 3
     * differ, the run is closed after the loop as Block(102, 100 + 4 - 102) = Block(102, 2).
     */
    protected BlockComparisonResult CompareByteBuffers(Block block, CopyBuffer copyBufferA, CopyBuffer copyBufferB) {
        ArrayList<Block> unmatchedBlocks = new ArrayList<>();
        int sectorSize = 512;
        long lastIndex = block.Count() * sectorSize;
        ByteBuffer byteBufferA = copyBufferA.Buffer();
        ByteBuffer byteBufferB = copyBufferB.Buffer();

        // Only the positions are reset; the sector comparisons pass explicit offsets.
        if (byteBufferA != null){
            byteBufferA.position(0);
            byteBufferB.position(0);
        }

        long firstWrongLBA = -1;

        boolean areEqualSectors;
        for (
                int offset = 0;
                offset < lastIndex;
                offset+=sectorSize) {

            areEqualSectors = CompareTwoSectors(offset, sectorSize, byteBufferA, byteBufferB);

            if (areEqualSectors) {
                if (firstWrongLBA >= 0) {
                    // close
                    long lastLBA = block.LBA() + offset/sectorSize;
                    unmatchedBlocks.add(new Block(firstWrongLBA, (int)(lastLBA-firstWrongLBA)));
                    firstWrongLBA = -1;
                }
            } else {
                if (firstWrongLBA < 0) {
                    // open
                    firstWrongLBA = block.LBA()+offset/sectorSize;
                }
            }

        }
        if (firstWrongLBA >= 0) {
            // close
            unmatchedBlocks.add(new Block(firstWrongLBA, (int)(block.LBA()+block.Count()-firstWrongLBA)));
        }

        return unmatchedBlocks.size() > 0
                ? new BlockComparisonResult(block, unmatchedBlocks)
                : new BlockComparisonResult(block);
    }

    /**
     * A null or non-Ok result on either side skips the byte comparison.
     */
    public BlockComparisonResult Compare(CopyBuffer copyBufferA,
                                         CopyBuffer copyBufferB,
                                         Block block) {
        if (copyBufferA == null) throw new IllegalArgumentException("copyBufferA");
        if (copyBufferB == null) throw new IllegalArgumentException("copyBufferB");

        if (    copyBufferA.Result() == null ||
                copyBufferB.Result() == null ||
                copyBufferA.Result().DiskResult() != DiskResult.Ok ||
                copyBufferB.Result().DiskResult() != DiskResult.Ok ) {
            // A failed read marks the whole block as an error
            final BlockComparisonResult result = new BlockComparisonResult(block);
            result.AddError(block);

            return result;
        }

        return CompareByteBuffers(block, copyBufferA, copyBufferB);
    }

    /**
     * When isLBAPattern is false, the pattern buffer is compared at offset 0 for every sector, so
     * it holds the expected content of a single 512-byte sector.
     */
    public BlockComparisonResult CompareBlockWithPattern(CopyBuffer copyBuffer,
                                                         CopyBuffer patternBuffer,
                                                         boolean isLBAPattern,
                                                         Block block,
                                                         int logicalSectorSize) {
        if (copyBuffer == null) throw new IllegalArgumentException("copyBuffer");
        if (patternBuffer == null) throw new IllegalArgumentException("patternBuffer");

        if (    copyBuffer.Result() == null ||
                copyBuffer.Result().DiskResult() != DiskResult.Ok) {
            // A failed read marks the whole block as an error
            final BlockComparisonResult result = new BlockComparisonResult(block);
            result.AddError(block);

            return result;
        }

        ArrayList<Block> unmatchedBlocks = new ArrayList<>();
        int sectorSize = 512;
        long lastIndex = block.Count() * sectorSize;
        ByteBuffer sourceByteBuffer = copyBuffer.Buffer();
        ByteBuffer patternByteBuffer = patternBuffer.Buffer();

        if (sourceByteBuffer == null) {
            throw new IllegalArgumentException("sourceByteBuffer == null");
        }
        if (patternByteBuffer == null) {
            throw new IllegalArgumentException("patternByteBuffer == null");
        }

        sourceByteBuffer.position(0);
        patternByteBuffer.position(0);

        long firstWrongLBA = -1;

        boolean areEqualSectors;
        // For a 4096-byte logical sector this is 8, and for 512 it is 1 with isStandardSectorSize
        // true.
        final int sectorsPerLogicalSector = logicalSectorSize / sectorSize;
        boolean isStandardSectorSize = sectorSize == logicalSectorSize;
        for (
            int offset = 0;
            offset < lastIndex;
            offset+=sectorSize) {
            // The current sector's LBA also starts or ends a run.
            final long currentLBA = block.LBA() + offset/sectorSize;

            if (isLBAPattern) {
                // With 4096-byte logical sectors, LBA 17 gives 17 % 8 = 1, so that sector is
                // compared with zeroes. LBA 16 fills the pattern with logical LBA 16 / 8 = 2.
                if (!isStandardSectorSize && (currentLBA % sectorsPerLogicalSector) != 0) {
                    // clear resets position and limit only; the bytes stay zero because nothing
                    // here writes to this buffer.
                    __Zero512Bytes.clear();
                    patternByteBuffer = __Zero512Bytes;
                } else {
                    // The pattern is rewritten for each sector that starts a logical sector, since
                    // the expected LBA number changes from one sector to the next.
                    patternByteBuffer = patternBuffer.Buffer();
                    final long lbaToFill = isStandardSectorSize ?
                            currentLBA :
                            currentLBA / sectorsPerLogicalSector;
                    Helper.FillByteDataWithLBANumber(patternByteBuffer, lbaToFill, 1);
                }
            }
            areEqualSectors = CompareTwoSectors(offset, 0, sectorSize, sourceByteBuffer, patternByteBuffer);

            if (areEqualSectors) {
                if (firstWrongLBA >= 0) {
                    // close
                    unmatchedBlocks.add(new Block(firstWrongLBA, (int)(currentLBA-firstWrongLBA)));
                    firstWrongLBA = -1;
                }
            } else {
                if (firstWrongLBA < 0) {
                    // open
                    firstWrongLBA = currentLBA;
                }
            }

        }
        if (firstWrongLBA >= 0) {
            // close
            unmatchedBlocks.add(new Block(firstWrongLBA, (int)(block.LBA()+block.Count()-firstWrongLBA)));
        }

        return unmatchedBlocks.size() > 0
                ? new BlockComparisonResult(block, unmatchedBlocks)
                : new BlockComparisonResult(block);
    }
}
