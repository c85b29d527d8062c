/*
 * Gives wall-clock time in milliseconds since the Unix epoch under two method names.
 */
package util;

public class TimeUtil {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return getCurrentTime();
    }
}
