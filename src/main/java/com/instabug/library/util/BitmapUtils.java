package com.instabug.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.instabug.library.internal.storage.cache.AssetsCacheManager;
import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.threading.PoolProvider;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    public interface OnBitmapReady {
        void onBitmapReady(Bitmap bitmap);

        void onBitmapFailedToLoad();
    }

    /** Decodes the image at the path on the IO thread and sets it on the view on the main thread. */
    public static void loadBitmap(final String path, final ImageView imageView) {
        PoolProvider.postIOTask(() -> {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) PoolProvider.postMainThreadTask(() -> imageView.setImageBitmap(bitmap));
        });
    }

    /** Downloads (or takes from the assets cache) the image at the URL and decodes it. */
    public static void loadBitmapForAsset(Context context, String url, AssetEntity.AssetType type, final OnBitmapReady callback) {
        AssetsCacheManager.getAssetEntity(AssetsCacheManager.createEmptyEntity(context, url, type), new AssetsCacheManager.OnDownloadFinished() {
            @Override
            public void onSuccess(AssetEntity assetEntity) {
                Bitmap bitmap = BitmapFactory.decodeFile(assetEntity.getFile().getPath());
                if (bitmap != null) callback.onBitmapReady(bitmap);
                else callback.onBitmapFailedToLoad();
            }

            @Override
            public void onFailed(Throwable throwable) {
                callback.onBitmapFailedToLoad();
            }
        });
    }
}
