/*
 * Checks TextFormatter's time, byte-size and progress-unit conversions, with Robolectric supplying
 * the Context that the size strings need.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {

    @Test
    public void formatsTimesAndSizes() {
        assertEquals("0:00", TextFormatter.formatMillis(-1));
        // 65999 ms is 65 whole seconds, so milliseconds are truncated, not rounded, and negatives
        // show as 0:00.
        assertEquals("1:05", TextFormatter.formatMillis(65999));
        // 4500 s is 75 minutes; minutes are not rolled into hours.
        assertEquals("75:00", TextFormatter.formatSeconds(4500));

        Context c = RuntimeEnvironment.getApplication();
        // 1500000 gives 1.5 MB, so sizes here use steps of 1000.
        assertEquals("1.5 MB of 3.0 MB", TextFormatter.formatProgress(c, 1500000, 3000000, "%s of %s"));
        assertEquals("Got 512 B", TextFormatter.formatBytes(c, 512, "Got %s"));
        // A 5 GB download still fits the ProgressBar's int, with progress and max on one scale.
        assertEquals(5 * 1024 * 1024, TextFormatter.toProgressUnits(5L * 1024 * 1024 * 1024));
    }
}
