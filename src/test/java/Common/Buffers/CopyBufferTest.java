/*
 * Tests CopyBuffer's reference-counted allocation, filling, reading, hex dumps, offset copies,
 * shifts, result-only buffers, wrapped direct buffers and slices. Counting makes byte i equal i
 * mod 256, so each expected value follows from its offset.
 */
package Common.Buffers;

import Common.Enums.DiskResult;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class CopyBufferTest {
    private static CopyBuffer Counting(int size) {
        final CopyBuffer buffer = new CopyBuffer(size);
        final byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        buffer.FillBuffer(bytes);
        return buffer;
    }

    @Test
    void AllocateAndFreeCountReferences() {
        final CopyBuffer buffer = new CopyBuffer(512, "A");
        final Object owner = new Object();
        // A count of 2 needs two Free calls. After the first the owner is kept; after both, Owner
        // is null while LastOwner still returns it.
        buffer.Allocate(2, owner);
        assertEquals(CopyBufferState.Allocated, buffer.State());
        buffer.Free();
        assertFalse(buffer.IsFree());
        assertSame(owner, buffer.Owner());
        buffer.Free();
        assertTrue(buffer.IsFree());
        assertNull(buffer.Owner());
        assertSame(owner, buffer.LastOwner());
    }

    @Test
    void FillReadBackAndDump() {
        final CopyBuffer buffer = Counting(32);
        final byte[] read = new byte[3];
        buffer.Get(read, 5);
        assertArrayEquals(new byte[]{5, 6, 7}, read);
        // Bytes 14..31 hold 0x0E..0x1F and wrap after the sixteenth byte; the expected text
        // assumes a \n line separator.
        assertEquals("0E 0F 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D\n1E 1F", buffer.DumpBytes(14, 18));

        final CopyBuffer copy = new CopyBuffer(64);
        // Filling a 64-byte buffer from a 32-byte one copies 32 bytes and leaves byte 32 at zero.
        copy.FillBuffer(buffer.Buffer());
        assertEquals(31, copy.Buffer().get(31));
        assertEquals(0, copy.Buffer().get(32));
    }

    @Test
    void CopyWithTargetOffsetAndShiftData() {
        final CopyBuffer source = Counting(16);
        final CopyBuffer target = new CopyBuffer(32);
        source.CopyWithTargetOffset(target, 8, 4);
        // Four source bytes land at target offset 8, so bytes 8..11 read 00 01 02 03 and byte 12
        // stays 00.
        assertEquals("00 00 00 00 00 00 00 00 00 01 02 03 00", target.DumpBytes(0, 13));

        final CopyBuffer shifted = Counting(8);
        shifted.ShiftData(2, 4);
        // The 4 bytes at offset 2 (02..05) move to the front, while bytes 4..7 keep 04..07.
        assertEquals("02 03 04 05 04 05 06 07", shifted.DumpBytes(0, 8));
    }

    @Test
    void ResultOnlyBufferReportsItsResult() {
        final CopyBuffer timeout = new CopyBuffer(DiskResult.Timeout);
        assertNull(timeout.Buffer());
        assertEquals(DiskResult.Timeout, timeout.DiskResult());
        assertTrue(timeout.IsErrorDiskResult());
        assertFalse(new CopyBuffer(DiskResult.Ok).IsErrorDiskResult());
        // A size-only buffer with no disk result set still counts as an error result.
        assertTrue(new CopyBuffer(16).IsErrorDiskResult());
    }

    @Test
    void WrapsExternalBuffer() {
        final ByteBuffer external = ByteBuffer.allocateDirect(64);
        final CopyBuffer buffer = new CopyBuffer(external, 3);
        assertTrue(buffer.IsNative());
        assertEquals("N3", buffer.AliasName());
        assertEquals(64, buffer.Size());
        assertSame(external, buffer.Buffer());
        assertFalse(new CopyBuffer(64).IsNative());
    }

    @Test
    void SliceSizeIsWhatItHolds() {
        final CopyBuffer slice = new CopyBuffer(Counting(0x4000), 0x100, 0x200);
        // The size is 0x200 - 0x100. Byte 0xFF is source byte 0x1FF, whose low byte is 0xFF.
        assertEquals(0x100, slice.Size());
        final byte[] read = new byte[slice.Size()];
        slice.Get(read, 0);
        assertEquals((byte) 0xFF, read[0xFF]);
    }

    @Test
    void CopyWithThisOffsetChecksThisBuffer() {
        final CopyBuffer source = Counting(0x4000);
        final CopyBuffer target = new CopyBuffer(0x1000);
        source.CopyWithThisOffset(target, 0x2001, 0x1000);
        // Target byte i comes from source byte 0x2001 + i, so byte 0 reads 01. Byte 0xFFF maps to
        // 0x3000, whose low byte is 00.
        assertEquals("01 02", target.DumpBytes(0, 2));
        assertEquals("00", target.DumpBytes(0xFFF, 1));
    }
}
