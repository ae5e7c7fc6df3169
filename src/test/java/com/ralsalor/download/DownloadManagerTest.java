package com.ralsalor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The update download from its public call, with the SDK started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Holds listener calls in the order they arrive, so each test can check both what was called
     * and when.
     */
    private final List<String> events = new ArrayList<>();

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onStart(long totalSize) {
            events.add("start " + totalSize);
        }

        @Override
        public void onProgress(DownloadStatus status, long totalSize, long progress) {
            events.add(status + " " + progress);
        }

        @Override
        public void onFinished(DownloadStatus status) {
            events.add(status.name());
        }
    };

    /**
     * Too little space is answered at once. With room, the download needs the SDK's settings,
     * whose construction stops at hidden values under the stand-in string table (README, "The SDK
     * start"), so no download starts.
     */
    @Test
    public void tooLittleSpaceIsAnsweredAndADownloadNeedsTheSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the data folder 1000 blocks, with 100 free and 100 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);
        // The free bytes are the 100 available blocks times the shadow's block size.
        long free = 100L * ShadowStatFs.BLOCK_SIZE;

        // Asking for exactly the free space is refused: only the failure event arrives, with no
        // start before it.
        DownloadManager.getInstance().startDownload(context, "update.zip", 1, free, 1, listener);
        assertEquals(List.of("FAILURE_NOT_ENOUGH_SPACE"), events);

        events.clear();
        // Half the free space passes the check, so the call goes on to the settings and throws.
        assertThrows(IllegalStateException.class, () ->
                DownloadManager.getInstance().startDownload(context, "update.zip", 1, free / 2, 1, listener));
        // The throw comes before onStart, so nothing reaches the listener.
        assertTrue(events.isEmpty());
    }
}
