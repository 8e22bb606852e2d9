/*
 * Formats milliseconds as elapsed time, adding the hour field only when it is needed.
 */
package quavonix.folk.radio.ws;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on; 61500 ms gives "1:01".
     */
    public static String format(int ms) {
        // Negative values clamp to 0 and milliseconds are truncated: 999 gives 0:00, and 3725000
        // gives 1:02:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
