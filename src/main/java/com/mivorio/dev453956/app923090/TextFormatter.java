/*
 * Static helpers only: the time formatters clamp to zero and use Locale.US digits, the size
 * formatters put Android's short file sizes into format strings the caller supplies, and
 * toProgressUnits scales bytes for ProgressBar.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Text for play times ("m:ss") and download sizes. */
public final class TextFormatter {

    /** Download sizes go to progress bars in KiB, so sizes up to 2 TiB fit in an int. */
    private static final int BYTES_PER_UNIT = 1024;

    private TextFormatter() {
    }

    /** "m:ss" for a time in milliseconds; negative times show as "0:00". */
    public static String formatMillis(int ms) {
        // Integer division truncates, so 1999 ms is 1 s, which shows as "0:01", and -500 ms
        // becomes 0.
        return formatSeconds(ms / 1000);
    }

    /** "m:ss" for a time in seconds; negative times show as "0:00". */
    public static String formatSeconds(int s) {
        int seconds = Math.max(s, 0);
        // 125 s prints "2:05"; minutes are not carried into hours, so 3600 s prints "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The format (two %s: done, total) filled with human-readable sizes. */
    public static String formatProgress(Context c, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(c, doneBytes),
                Formatter.formatShortFileSize(c, totalBytes));
    }

    /** The format (one %s) filled with a human-readable size. */
    public static String formatBytes(Context c, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(c, bytes));
    }

    /** Bytes scaled to ProgressBar units; use the same scale for progress and max. */
    public static int toProgressUnits(long bytes) {
        // 5,000,000 bytes give 4882 units; the min keeps larger values from wrapping when cast to
        // int.
        return (int) Math.min(bytes / BYTES_PER_UNIT, Integer.MAX_VALUE);
    }
}
