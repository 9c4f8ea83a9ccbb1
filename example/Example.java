/*
 * Builds two 16-sector buffers for LBA 1000 and plants differences in the second. It prints the
 * mismatch runs the comparer reports, then checks the first buffer against the LBA pattern and
 * echoes a shell command's output.
 */
import Common.Block;
import Common.BlockComparisonResult;
import Common.CopyBufferComparer;
import Common.DiskResultWithData;
import Common.Helper;
import Common.ShellHelper;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

/**
 * Compares two buffers read from sectors 1000..1015, checks a buffer against the LBA pattern and
 * runs a shell command.
 */
public class Example {
    public static void main(String[] args) {
        final Block block = new Block(1000, 16);
        final CopyBuffer first = new CopyBuffer(16 * 512, "first");
        final CopyBuffer second = new CopyBuffer(16 * 512, "second");
        first.Setup(DiskResultWithData.Create(DiskResult.Ok, 120), 16 * 512);
        second.Setup(DiskResultWithData.Create(DiskResult.Ok, 95), 16 * 512);
        // Bytes 1536..2559 are sectors 3 and 4 (LBA 1003-1004), and the next Fill touches byte 40
        // of sector 15 (LBA 1015).
        second.Fill(3 * 512, 2 * 512, (byte) 0xFF);
        second.Fill(15 * 512 + 40, 1, (byte) 0x01);

        final CopyBufferComparer comparer = new CopyBufferComparer();
        Print("first vs second", comparer.Compare(first, second, block));

        Helper.FillByteDataWithLBANumber(first.Buffer(), block.LBA(), block.Count());
        // Zeroes byte 0 of sector 7, which holds 0xEF, the low byte of 1007 (0x3EF), so LBA 1007
        // should be reported.
        first.Fill(7 * 512, 1, (byte) 0);
        Print("first vs LBA pattern", comparer.CompareBlockWithPattern(first, new CopyBuffer(512), true, block, 512));

        System.out.print(ShellHelper.RunShellCommand("echo 'shell:' $(echo sector 1000 | tr a-z A-Z)"));
    }

    private static void Print(String title, BlockComparisonResult result) {
        System.out.println(title + ":");
        for (Block run : result.UnmatchedBlocks()) {
            System.out.println("  mismatch at LBA " + run.LBA() + ", " + run.Count() + " sector(s)");
        }
    }
}
