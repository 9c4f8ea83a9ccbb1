/*
 * Tests how ShellHelper captures exit code, stdout and stderr for shell commands and for sh and
 * Python scripts. The tests need a Unix shell with printf, tr and seq.
 */
package Common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ShellHelperTest {
    @Test
    void RunShellCommandFullSeparatesStreams() {
        final ShellHelper.ShellResult result = ShellHelper.RunShellCommandFull("printf 'a\\n\\nb' | tr a-z A-Z; echo oops >&2; exit 3");
        assertEquals(3, result.ExitCode());
        // printf ends without a newline, yet the expected stdout ends with one and keeps the blank
        // line.
        assertEquals("A\n\nB\n", result.StdOut());
        assertEquals("oops\n", result.StdErr());
        // RunShellCommand joins stdout and then stderr into one string.
        assertEquals("A\n\nB\noops\n", ShellHelper.RunShellCommand("printf 'a\\n\\nb' | tr a-z A-Z; echo oops >&2"));
    }

    @Test
    void RunsShAndPythonScripts(@TempDir Path folder) throws Exception {
        final Path sh = Files.writeString(folder.resolve("a.sh"), "echo sh $1\nexit 2\n");
        // The path and its arguments share one string: x becomes $1, and exit 2 sets the exit
        // code.
        final ShellHelper.ShellResult shResult = ShellHelper.RunShScript(sh + " x");
        assertEquals("sh x\n", shResult.StdOut());
        assertEquals(2, shResult.ExitCode());
        final Path py = Files.writeString(folder.resolve("a.py"), "import sys\nprint('py', sys.argv[1])\n");
        assertEquals("py y\n", ShellHelper.RunPythonScript(py + " y").StdOut());
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void OutputLargerThanAPipeDoesNotHang(@TempDir Path folder) throws Exception {
        final ShellHelper.ShellResult result = ShellHelper.RunShellCommandFull("seq 20000 >&2; seq 20000; exit 4");
        assertEquals(4, result.ExitCode());
        // seq 20000 prints 108894 characters (9*2 + 90*3 + 900*4 + 9000*5 + 10001*6). That is far
        // beyond a pipe buffer, so both streams must be read while the process runs, or it blocks
        // until the timeout.
        assertEquals(108894, result.StdOut().length());
        assertEquals(108894, result.StdErr().length());
        final Path sh = Files.writeString(folder.resolve("b.sh"), "seq 20000 >&2\nseq 20000\n");
        final ShellHelper.ShellResult shResult = ShellHelper.RunShScript(sh.toString());
        assertEquals(108894, shResult.StdOut().length());
        assertEquals(108894, shResult.StdErr().length());
    }
}
