/*
 * Applies feature-flag add, remove, clear, trim and read requests to the flag database, submitting
 * each one to the ordered executor under the single key FF_EXECUTOR. Every task first reads the
 * configs provider's mode. When the mode equals the disabled value, the task logs a warning and
 * leaves storage untouched. Writes are fire-and-forget, while a read waits for its own task and
 * returns that task's result.
 */
package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.caching.FeaturesFlagDBManager
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.util.extenstions.logWarning
import com.instabug.library.util.threading.OrderedExecutorService

internal class FeatureFlagsManagerImpl(
    private val configsProvider: FeatureFlagsConfigsProvider,
    private val featuresFlagDBManager: FeaturesFlagDBManager,
    private val executor: OrderedExecutorService
) : FeatureFlagsManager {

    override fun addFeatureFlags(vararg ibgFeatureFlags: IBGFeatureFlag) {
        executor.execute(FF_EXECUTOR) {
            if (configsProvider.mode != MODE_DISABLED) {
                // Duplicates are dropped by set equality before trimming. Entries that differ only
                // in surrounding spaces therefore both survive and reach the database with the
                // same trimmed key.
                val filteredFF = ibgFeatureFlags.toSet().mapNotNull {
                    // Limits are checked on trimmed text, and a null value counts as length 0. For
                    // example, a 70-character key passes and a 71-character key is rejected.
                    if (it.key.trim().length > MAX_ITEM_LIMIT || it.value?.trim()?.length ?: 0 > MAX_ITEM_LIMIT) {
                        "Feature Flag ${it.key} wasn’t added. Max allowed key/value characters limit is $MAX_ITEM_LIMIT characters."
                            .logWarning()
                        return@mapNotNull null
                    }
                    if (it.key.trim().isEmpty()) {
                        "Feature Flag with empty key wasn’t added.".logWarning()
                        return@mapNotNull null
                    }
                    it.copy(
                        key = it.key.trim(),
                        value = it.value?.trim()
                    )
                }
                if (filteredFF.isNotEmpty()) {
                    featuresFlagDBManager.insert(*filteredFF.toTypedArray())
                    // After each insert, the trim runs with the provider's current store limit.
                    featuresFlagDBManager.trimToLimit(configsProvider.storeLimit)
                }
            } else {
                "Feature flags mode is disabled from BE".logWarning()
            }
        }
    }

    override fun trimFeatureFlags() {
        executor.execute(FF_EXECUTOR) {
            if (configsProvider.mode != MODE_DISABLED) {
                featuresFlagDBManager.trimToLimit(configsProvider.storeLimit)
            } else {
                "Feature flags mode is disabled from BE".logWarning()
            }
        }
    }

    override fun removeFeatureFlags(vararg featuresFlags: String) {
        executor.execute(FF_EXECUTOR) {
            if (configsProvider.mode != MODE_DISABLED) {
                // Keys are trimmed to match the form in which addFeatureFlags stores them.
                val keys = featuresFlags.map { it.trim() }
                featuresFlagDBManager.deleteByKeys(keys)
            } else {
                "Feature flags mode is disabled from BE".logWarning()
            }
        }
    }

    override fun clearFeatureFlags() {
        executor.execute(FF_EXECUTOR) {
            if (configsProvider.mode != MODE_DISABLED) {
                featuresFlagDBManager.deleteAll()
            } else {
                "Feature flags mode is disabled from BE".logWarning()
            }
        }
    }

    override fun getFeatureFlags(maxSession: Float): List<IBGFeatureFlag>? =
        executor.submit(FF_EXECUTOR) {
            if (configsProvider.mode != MODE_DISABLED) {
                featuresFlagDBManager.fetchFlags(maxSession)
            } else {
                "Feature flags mode is disabled from BE".logWarning()
                null
            }
        }.get()

    companion object {
        private const val FF_EXECUTOR = "ff_executor"
        private const val MODE_DISABLED = 0
        private const val MAX_ITEM_LIMIT = 70
    }
}
