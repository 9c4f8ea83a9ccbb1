/*
 * Categories whose names prefix messages logged through AtolaLogger.Write.
 */
package Common.Enums;

public enum AtolaLogType {
    Buffers
}
