/*
 * Extracts a video's first frame away from the main thread with MediaMetadataRetriever. It then
 * delivers the frame through an OnVideoFrameReady callback, posted to the main thread.
 */
package com.instabug.library.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.instabug.library.util.threading.PoolProvider;

public final class VideoManipulationUtils {

    private VideoManipulationUtils() {
    }

    /** Reads the video's first frame on the IO thread and hands it (or null) to the callback on the main thread. */
    public static void extractFirstVideoFrame(final String path, final OnVideoFrameReady callback) {
        PoolProvider.postIOTask(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // getFrameAtTime may give null, and that null reaches the callback the same way a
                // failed read does.
                frame = retriever.getFrameAtTime(0);
            } catch (RuntimeException e) {
                InstabugSDKLogger.e("IBG-Core", "can't read the first frame of " + path, e);
            } finally {
                try {
                    // Released in finally so the retriever's native resources go even when reading
                    // fails. A failing release is ignored so the callback still runs.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            final Bitmap result = frame;
            PoolProvider.postMainThreadTask(() -> callback.onReady(result));
        });
    }
}
