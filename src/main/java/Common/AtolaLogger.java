/*
 * Sends all log text to one java.util.logging logger: typed messages at FINE, and both errors and
 * critical messages at SEVERE.
 */
package Common;

import Common.Enums.AtolaLogType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger(AtolaLogger.class.getName());

    public static void Write(AtolaLogType type, String format, Object... args) {
        // The supplier defers String.format until FINE is enabled.
        __Logger.log(Level.FINE, () -> type.name() + " " + String.format(format, args));
    }

    public static void WriteError(String message) {
        __Logger.severe(message);
    }

    public static void WriteCritical(String message) {
        __Logger.severe(message);
    }
}
