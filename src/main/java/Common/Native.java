/*
 * Works on fresh views, never on the passed buffers.
 */
package Common;

import java.nio.ByteBuffer;

/**
 * Copy and compare of direct buffers. Like native memory access, both work on the buffers' whole
 * capacity whatever their position and limit, and change neither.
 */
public class Native {
    private static ByteBuffer Range(ByteBuffer buffer, int offset, int length) {
        // clear() resets the duplicate's position and limit, so offsets count from byte 0; a range
        // past capacity throws IndexOutOfBoundsException.
        return buffer.duplicate().clear().slice(offset, length);
    }

    public static void CopyBuffer(ByteBuffer source, ByteBuffer target, int offset, int length) {
        Range(target, offset, length).put(Range(source, offset, length));
    }

    public static boolean CompareByteBuffers(ByteBuffer a, ByteBuffer b, int offsetA, int offsetB, int length) {
        // ByteBuffer.equals compares the remaining bytes, so equal lengths mean byte-for-byte
        // equality.
        return Range(a, offsetA, length).equals(Range(b, offsetB, length));
    }
}
