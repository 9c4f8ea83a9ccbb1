/*
 * Static helpers for byte data: hex text for display and a per-sector LBA test pattern.
 */
package Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Helper {
    /**
     * Each byte as two uppercase hex digits, separated by spaces, 16 bytes a line.
     */
    public static String BytesToHexView(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("bytes");
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                // A separator precedes every byte but the first, with a newline before bytes 16,
                // 32 and so on. So 18 bytes give two lines and no trailing space.
                result.append(i % 16 == 0 ? CommonConstants.NEW_LINE : " ");
            }
            result.append(String.format("%02X", bytes[i]));
        }
        return result.toString();
    }

    /**
     * Fills sectorCount 512-byte sectors from byte 0: sector i holds lba + i repeated as 64-bit
     * little-endian values. Uses absolute puts, so the position is unchanged.
     */
    public static void FillByteDataWithLBANumber(ByteBuffer buffer, long lba, int sectorCount) {
        if (buffer == null) throw new IllegalArgumentException("buffer");
        // The duplicate shares content but has its own byte order, so the caller's order is
        // untouched.
        final ByteBuffer littleEndian = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int sector = 0; sector < sectorCount; sector++) {
            for (int offset = 0; offset < 512; offset += Long.BYTES) {
                // Example: lba 1000 with sector 2 writes 1002 at bytes 1024..1535. A buffer
                // shorter than sectorCount*512 bytes throws IndexOutOfBoundsException.
                littleEndian.putLong(sector * 512 + offset, lba + sector);
            }
        }
    }
}
