/*
 * Caches remote assets as files in the app cache dir's instabug_assets folder. createEmptyEntity
 * derives the file name from the URL's hash, so one URL maps to one file. getAssetEntity runs on
 * an IO pool thread and reports through the callback: it reuses a non-empty file, or downloads
 * into it. A failed download deletes what was written, so the next call tries again.
 */
package com.instabug.library.internal.storage.cache;

import android.content.Context;

import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads remote assets once into the app's cache and hands back the cached file. */
public final class AssetsCacheManager {

    private static final String TAG = "IBG-Core";

    private AssetsCacheManager() {
    }

    public interface OnDownloadFinished {
        void onSuccess(AssetEntity assetEntity);

        void onFailed(Throwable throwable);
    }

    public static AssetEntity createEmptyEntity(Context context, String url, AssetEntity.AssetType type) {
        // The key is the decimal string of the hash and may start with a minus sign; it names both
        // the entity and its file.
        String key = String.valueOf(url.hashCode());
        File directory = new File(context.getCacheDir(), "instabug_assets");
        return new AssetEntity(key, type, url, new File(directory, key));
    }

    /** Hands back the cached asset, downloading it on the IO thread when it isn't cached yet. */
    public static void getAssetEntity(final AssetEntity entity, final OnDownloadFinished callback) {
        PoolProvider.postIOTask(() -> {
            File file = entity.getFile();
            // An empty file counts as not cached, so a zero-byte leftover is downloaded again.
            if (file.exists() && file.length() > 0) {
                callback.onSuccess(entity);
                return;
            }
            try {
                download(entity.getUrl(), file);
                callback.onSuccess(entity);
            } catch (IOException e) {
                InstabugSDKLogger.e(TAG, "downloading asset " + entity.getUrl() + " failed", e);
                // Removes a partial file so the size check above won't later take it as cached.
                file.delete();
                callback.onFailed(e);
            }
        });
    }

    private static void download(String url, File file) throws IOException {
        File parent = file.getParentFile();
        // Creates instabug_assets on first use; failing to create it ends in the same onFailed
        // path as a network error.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("can't create " + parent);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status outside 200 to 299 fails, e.g. 304 / 100 gives 3.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("asset request got response code " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
        } finally {
            // Runs after success or any throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
