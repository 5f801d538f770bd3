/*
 * Background task that the adapter's loadImage posts to the IO pool. It asks BitmapUtils to load
 * the image asset at url and passes itself inside an ImageLoadCallback, so the result can later
 * reach imageView along with the isAttachment flag.
 */
package com.instabug.chat.ui.chat;

import android.widget.ImageView;

import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.BitmapUtils;

class ImageLoadRunnable implements Runnable {
    final MessagesListAdapter adapter;
    final ImageView imageView;
    final boolean isAttachment;
    final String url;

    ImageLoadRunnable(MessagesListAdapter adapter, String url, ImageView imageView, boolean isAttachment) {
        this.adapter = adapter;
        this.url = url;
        this.imageView = imageView;
        this.isAttachment = isAttachment;
    }

    @Override
    public void run() {
        BitmapUtils.loadBitmapForAsset(adapter.context, url, AssetEntity.AssetType.IMAGE, new ImageLoadCallback(this));
    }
}
