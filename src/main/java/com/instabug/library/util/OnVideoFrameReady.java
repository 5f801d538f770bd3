/*
 * Callback that receives an extracted video frame, or null when none could be read.
 */
package com.instabug.library.util;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface OnVideoFrameReady {
    void onReady(@Nullable Bitmap bitmap);
}
