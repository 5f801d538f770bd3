/*
 * Runs on the main thread to put a loaded bitmap into the ImageView of the originating
 * ImageLoadRunnable, reaching the adapter through callback.runnable.
 */
package com.instabug.chat.ui.chat;

import android.graphics.Bitmap;

class ImageSetRunnable implements Runnable {
    final Bitmap avatarBitmap;
    final ImageLoadCallback callback;

    ImageSetRunnable(ImageLoadCallback callback, Bitmap avatarBitmap) {
        this.callback = callback;
        this.avatarBitmap = avatarBitmap;
    }

    @Override
    public void run() {
        this.callback.runnable.imageView.setImageBitmap(avatarBitmap);
        // scroll to the end once the first attachment image has loaded
        if (this.callback.runnable.isAttachment && callback.runnable.adapter.isFirstImage) {
            this.callback.runnable.adapter.listView.setSelection(this.callback.runnable.adapter.getCount() - 1);
            // The flag is cleared on the shared adapter, so only the first attachment to finish
            // loading triggers the scroll, not the first one in the list.
            this.callback.runnable.adapter.isFirstImage = false;
        }
    }
}
