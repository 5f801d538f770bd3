/*
 * Receives the bitmap loaded for an ImageLoadRunnable and posts it, with this callback, to the
 * main thread as an ImageSetRunnable, because views may only be changed there.
 */
package com.instabug.chat.ui.chat;

import android.graphics.Bitmap;

import com.instabug.library.util.BitmapUtils;
import com.instabug.library.util.threading.PoolProvider;

class ImageLoadCallback implements BitmapUtils.OnBitmapReady {
    final ImageLoadRunnable runnable;

    ImageLoadCallback(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onBitmapFailedToLoad() {

    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        PoolProvider.postMainThreadTask(new ImageSetRunnable(this, bitmap));
    }
}
