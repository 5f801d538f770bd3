/*
 * Downloads the icon images of the new features in an announcement's first item, records each
 * downloaded file path in the announcement cache, and then records an asset status for the
 * announcement. downloadAssets builds one Observable per feature through getDownloadingObservables
 * and getFeatureObservable, merges them and subscribes. Each source fetches its icon through
 * AssetsCacheManager, stores the file path on a background task, then emits and completes. Once
 * every source completes, status 1 is set on the object and written to the cache on an IO task. On
 * the first error, only the cache row is set to 2.
 */
package com.instabug.survey.announcements.cache;

import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.storage.cache.AssetsCacheManager;
import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.survey.announcements.models.Announcement;
import com.instabug.survey.announcements.models.AnnouncementItem;
import com.instabug.survey.announcements.models.NewFeature;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class NewFeaturesAssetsHelper {

    public static void downloadAssets(final Announcement announcement) {
        InstabugSDKLogger.d("IBG-Surveys", "downloading announcement assets for: " + announcement.getId());

        List<Observable<AssetEntity>> assetEntityObservable = null;
        // Only the first announcement item is used, even if the list holds several.
        if (announcement.getAnnouncementItems() != null && !announcement.getAnnouncementItems().isEmpty()) {
            assetEntityObservable = getDownloadingObservables(announcement.getId(), announcement.getAnnouncementItems().get(0));
        }
        // Null means there are no items or the first item has no feature list; nothing is
        // subscribed and the stored status is left as it was.
        if (assetEntityObservable == null) return;

        // Merge reports completion only after every source completes, and reports an error as soon
        // as one source fails. If no feature has an icon URL, the list is empty and the merge
        // completes at once, so the status becomes 1 with nothing downloaded.
        Observable.merge(assetEntityObservable).subscribe(new DisposableObserver<AssetEntity>() {
            @Override
            public void onNext(AssetEntity entity) {
                InstabugSDKLogger.d("IBG-Surveys", "downloading announcement " + announcement.getId() + " asset started");
            }

            @Override
            public void onError(Throwable e) {
                InstabugSDKLogger.e("IBG-Surveys", "downloading announcement " + announcement.getId() + " assets failed");
                PoolProvider.postIOTask(new Runnable() {
                    @Override
                    public void run() {
                        AnnouncementCacheManager.updateAssetStatus(announcement.getId(), 2);
                    }
                });
            }

            @Override
            public void onComplete() {
                InstabugSDKLogger.d("IBG-Surveys", "downloading announcement " + announcement.getId() + " assets completed");
                // The in-memory announcement is updated only on success; the error path changes
                // only the cached row.
                announcement.setAssetsStatus(1);
                PoolProvider.postIOTask(new Runnable() {
                    @Override
                    public void run() {
                        AnnouncementCacheManager.updateAssetStatus(announcement.getId(), 1);
                    }
                });
            }
        });
    }


    private static List<Observable<AssetEntity>> getDownloadingObservables(long announcementId, AnnouncementItem item) {
        if (item.getNewFeatures() == null) return null;
        List<Observable<AssetEntity>> assetsObservables = new ArrayList<>(item.getNewFeatures().size());

        for (int i = 0; i < item.getNewFeatures().size(); i++) {
            NewFeature newFeature = item.getNewFeatures().get(i);
            // Features with a null or empty icon URL get no download source.
            if (newFeature.getIconUrl() == null || newFeature.getIconUrl().equals("")) {
                continue;
            }
            assetsObservables.add(getFeatureObservable(announcementId, newFeature));
        }
        return assetsObservables;
    }

    private static Observable<AssetEntity> getFeatureObservable(final long announcementId, final NewFeature feature) {
        return Observable.create(new ObservableOnSubscribe<AssetEntity>() {
            @Override
            public void subscribe(final ObservableEmitter<AssetEntity> emitter) {
                if (Instabug.getApplicationContext() == null) return;
                if (feature.getIconUrl() != null) {
                    AssetEntity assetEntity = AssetsCacheManager.createEmptyEntity(Instabug.getApplicationContext(), feature.getIconUrl(), AssetEntity.AssetType.IMAGE);
                    AssetsCacheManager.getAssetEntity(assetEntity, new AssetsCacheManager.OnDownloadFinished() {
                        @Override
                        public void onSuccess(final AssetEntity assetEntity) {
                            // The cache row is inserted before the emit and complete calls.
                            // Completion therefore means every path is already stored.
                            InstabugCore.doOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    AnnouncementCacheManager.insertAnnouncementAsset(announcementId, feature.getId(), assetEntity.getFile().getPath());
                                    emitter.onNext(assetEntity);
                                    emitter.onComplete();
                                }
                            });
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            // Once the merged stream is disposed, for example after another source
                            // fails, the error is logged rather than sent to the emitter.
                            if (!emitter.isDisposed()) {
                                emitter.onError(throwable);
                            } else {
                                InstabugSDKLogger.e("IBG-Surveys", "Assets Request got error: " + throwable);
                            }
                        }
                    });
                }
            }
        });
    }
}
