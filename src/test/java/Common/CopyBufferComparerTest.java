/*
 * Tests CopyBufferComparer's merging of mismatching sectors into runs, its recording of failed
 * reads as error blocks, and its checks against a plain or an LBA pattern. Read sets a buffer up
 * as a read with the given result, and Runs prints each run as lba+count.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CopyBufferComparerTest {
    private final CopyBufferComparer __Comparer = new CopyBufferComparer();

    private static CopyBuffer Read(int sectors, DiskResult result) {
        final CopyBuffer buffer = new CopyBuffer(sectors * 512);
        buffer.Setup(DiskResultWithData.Create(result, 0), sectors * 512);
        return buffer;
    }

    private static String Runs(List<Block> blocks) {
        final StringBuilder runs = new StringBuilder();
        for (Block block : blocks) runs.append(block.LBA()).append('+').append(block.Count()).append(' ');
        return runs.toString().trim();
    }

    @Test
    void CompareMergesAdjacentMismatchesAndClosesOpenRun() {
        final CopyBuffer a = Read(8, DiskResult.Ok);
        final CopyBuffer b = Read(8, DiskResult.Ok);
        // This Fill spans bytes 1031..2054, which is sectors 2 to 4. Byte 4*512+511 is also in
        // sector 4, and 7*512 starts sector 7. So runs 102+3 and 107+1 are expected, the last
        // closed at the block's end.
        b.Fill(2 * 512 + 7, 2 * 512, (byte) 1);
        b.Fill(4 * 512 + 511, 1, (byte) 1);
        b.Fill(7 * 512, 1, (byte) 1);
        final BlockComparisonResult result = __Comparer.Compare(a, b, new Block(100, 8));
        assertEquals("102+3 107+1", Runs(result.UnmatchedBlocks()));
        assertTrue(result.ErrorBlocks().isEmpty());
        // A buffer compared with itself gives no runs.
        assertEquals("", Runs(__Comparer.Compare(a, a, new Block(100, 8)).UnmatchedBlocks()));
    }

    @Test
    void CompareMarksBlockAsErrorOnFailedRead() {
        final Block block = new Block(100, 8);
        // One failed read puts the whole block in ErrorBlocks and yields no runs.
        final BlockComparisonResult result = __Comparer.Compare(Read(8, DiskResult.Ok), new CopyBuffer(DiskResult.Error), block);
        assertEquals(List.of(block), result.ErrorBlocks());
        assertTrue(result.UnmatchedBlocks().isEmpty());
    }

    @Test
    void CompareWithPlainPattern() {
        final CopyBuffer source = Read(4, DiskResult.Ok);
        source.Fill(0, 4 * 512, (byte) 0xAA);
        source.Fill(512 + 100, 1, (byte) 0);
        final CopyBuffer pattern = new CopyBuffer(512);
        pattern.Fill(0, 512, (byte) 0xAA);
        // Each sector is expected to equal the 512-byte pattern, so the zero at byte 100 of sector
        // 1 gives run 41+1.
        final BlockComparisonResult result = __Comparer.CompareBlockWithPattern(source, pattern, false, new Block(40, 4), 512);
        assertEquals("41+1", Runs(result.UnmatchedBlocks()));
    }

    private static void PutLBA(CopyBuffer buffer, int sector, long lba) {
        final ByteBuffer littleEndian = buffer.Buffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Same layout as Helper.FillByteDataWithLBANumber: the LBA as a little-endian long, 64
        // times per 512-byte sector.
        for (int i = 0; i < 512; i += 8) littleEndian.putLong(sector * 512 + i, lba);
    }

    @Test
    void CompareWithLBAPattern() {
        final CopyBuffer source = Read(4, DiskResult.Ok);
        for (int sector = 0; sector < 4; sector++) PutLBA(source, sector, 0x1_0000_0010L + sector);
        // The LBAs go past 32 bits. Writing 0x11 at byte 8 of sector 2 replaces 0x12, the low byte
        // of that sector's second long.
        source.Fill(2 * 512 + 8, 1, (byte) 0x11);
        final BlockComparisonResult result = __Comparer.CompareBlockWithPattern(source, new CopyBuffer(512), true, new Block(0x1_0000_0010L, 4), 512);
        // The long concatenates in decimal, as 4294967314+1.
        assertEquals(0x1_0000_0012L + "+1", Runs(result.UnmatchedBlocks()));
    }

    @Test
    void CompareWithLBAPatternOfLargeLogicalSectors() {
        final CopyBuffer source = Read(16, DiskResult.Ok);
        PutLBA(source, 0, 2);
        PutLBA(source, 8, 3);
        source.Fill(3 * 512, 1, (byte) 3);
        final BlockComparisonResult result = __Comparer.CompareBlockWithPattern(source, new CopyBuffer(512), true, new Block(16, 16), 4096);
        // With 4096-byte logical sectors the logical LBAs are 2 (16 / 8) and 3, written only to
        // sectors 0 and 8. Only sector 3's stray byte is expected to mismatch, as run 19+1.
        assertEquals("19+1", Runs(result.UnmatchedBlocks()));
    }
}
