/*
 * NEW_LINE is the platform's line separator, which is not always a bare line feed.
 */
package Common;

public class CommonConstants {
    public static final String NEW_LINE = System.lineSeparator();
}
