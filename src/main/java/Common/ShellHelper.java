/*
 * Runs external commands as child processes and gathers their exit code, stdout, stderr and the
 * two outputs joined. RunShellCommandFull passes the command string to bash -c, while RunScript
 * hands the runner and command to Runtime.exec. Both read all output before waiting for the
 * process. On an I/O failure both log the error and return a result with its defaults, exit code 0
 * and empty strings. The shorter helpers return only one field of that result.
 */
package Common;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ShellHelper {
    /**
     * Its fields are written only by ShellHelper, and a result that was never filled keeps exit
     * code 0 and empty strings.
     */
    public static class ShellResult {
        private int __ExitCode = 0;
        private String __Output = "";
        private String __StdOut = "";
        private String __StdErr = "";

        private ShellResult() {
        }

        public String Output() {
            return __Output;
        }

        public String TrimmedOutput() {
            return __Output.trim();
        }

        public String StdOut() {
            return __StdOut;
        }

        public String StdErr() {
            return __StdErr;
        }

        public int ExitCode() {
            return __ExitCode;
        }
    }

    private static Process GetShellProcess(String command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        builder.command("/bin/bash","-c",command);
        return builder.start();
    }

    /**
     * readLine strips the line terminator, so each line is re-ended with NEW_LINE. Windows line
     * endings come out as NEW_LINE, and a final line without a newline gains one.
     */
    private static String ExhaustStream(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                break;
            }
            // An empty line is kept as a bare line break, so blank lines in the output survive.
            if (line.equals("")){
                sb.append(CommonConstants.NEW_LINE);
            }else{
                sb.append(line).append(CommonConstants.NEW_LINE);
            }
        }
        return sb.toString();
    }

    /**
     * Stderr is drained on its own thread while stdout is read, so neither pipe fills and blocks
     * the process; Output is stdout followed by stderr, not interleaved.
     */
    private static void SetShellResultStringOutputs(Process p, ShellResult res) throws IOException {
        try(
            BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))
        ) {
            FutureTask<String> stdErrTask = new FutureTask<>(() -> ExhaustStream(stdErrReader));
            new Thread(stdErrTask).start();
            // Stdout is read on the calling thread while the task reads stderr; getUninterruptibly
            // then waits for the task even if this thread is interrupted.
            String stdOut = ExhaustStream(stdOutReader);
            String stdErr;
            try {
                stdErr = Uninterruptibles.getUninterruptibly(stdErrTask);
            } catch (ExecutionException ex) {
                // A failure on the stderr thread is rethrown as an IOException and handled by the
                // callers' IOException branch.
                throw new IOException(ex.getCause());
            }

            res.__Output = stdOut + stdErr;
            res.__StdOut = stdOut;
            res.__StdErr = stdErr;
        }

    }

    public static ShellResult RunShellCommandFull(String command) {
        // A null or empty command is rejected before any process starts.
        if (command == null || command.length()==0) throw new IllegalArgumentException("command");

        final ShellResult res = new ShellResult();

        try {
            Process p = GetShellProcess(command);
            // The output is read before waiting, so a full pipe can't block the process.
            SetShellResultStringOutputs(p,res);
            try {
                // On interruption the exit code is -1, the interrupt status is kept and the
                // output is still collected.
                res.__ExitCode = p.waitFor();
            } catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunShellCommand: " + command + " - " + ex.toString());
                res.__ExitCode = -1;
                Thread.currentThread().interrupt();
            }

        } catch (IOException ex) {
            // The process may already have produced output when this is reached, but the result
            // keeps whatever was set before the failure.
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        return res;
    }

    public static String RunShellCommand(String command) {
        // Output places all of stdout before all of stderr.
        return RunShellCommandFull(command).Output();
    }

    public static String RunShellCommandStdOut(String command) {
        return RunShellCommandFull(command).StdOut();
    }

    public static ShellResult RunScript(String runner, String command) {
        if (command == null || command.length()==0) throw new IllegalArgumentException("command");

        final ShellResult result = new ShellResult();
        try {
            // Runtime.exec(String) splits the joined string at whitespace and does not interpret
            // quotes, so arguments containing spaces reach the runner as separate words.
            Process p = Runtime.getRuntime().exec(runner + " " + command);
            SetShellResultStringOutputs(p,result);
            try {
                // Interruption is handled as in RunShellCommandFull: exit code -1 with the
                // interrupt status restored.
                result.__ExitCode = p.waitFor();
            } catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunScript: " + command + " - " + ex.toString());
                result.__ExitCode = -1;
                Thread.currentThread().interrupt();
            }

        } catch (IOException ex) {
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        return result;
    }

    public static ShellResult RunShScript(String command) {
        // The command string is passed to /bin/sh as separate words, starting with the script
        // path.
        return RunScript("/bin/sh",command);
    }

    public static ShellResult RunPythonScript(String command) {
        // Runs /usr/bin/python with the words of the command string as its arguments.
        return RunScript("/usr/bin/python",command);
    }
}
