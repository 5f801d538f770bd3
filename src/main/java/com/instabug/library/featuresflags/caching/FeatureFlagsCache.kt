package com.instabug.library.featuresflags.caching

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.util.extenstions.logError
import kotlin.math.roundToInt

internal class FeatureFlagsCache(private val dbManager: IBGDbManager?) : FeaturesFlagDBManager {
    private fun buildInsertQuery(featureFlags: Array<out IBGFeatureFlag>): String =
        """
        INSERT INTO features_flags
        (features_flags_key,features_flags_value)
        Values ${featureFlags.joinToString(", ") { "(?, ?)" }}
        """.trimIndent()

    private fun toKeyValueArgs(featureFlags: Array<out IBGFeatureFlag>): Array<String> {
        return featureFlags.flatMap { flag ->
            listOf(flag.key, flag.value ?: "")
        }.toTypedArray()
    }

    /**
     * Insert [ibgFeatureFlags] in "features_flags" table.
     *
     * If attempting to insert duplicate feature flag keys, the old ones will be removed and replaced by the new versions.
     *
     * Nothing will happen if [dbManager] is `null`
     */
    override fun insert(vararg ibgFeatureFlags: IBGFeatureFlag) {
        val db = dbManager ?: return
        runCatching {
            deleteMatchingKeys(fetchFlags(1.0f), ibgFeatureFlags.toList())
            val query = buildInsertQuery(ibgFeatureFlags)
            db.execSQL(query, toKeyValueArgs(ibgFeatureFlags))
        }.logError("Inserting features flags to DataBase failed. ", tag = "IBG-Core")
    }

    /**
     * Delete all records from "features_flags" table.
     *
     * Nothing will happen if [dbManager] is `null`
     */
    override fun deleteAll() {
        dbManager?.delete("features_flags", null, null)
    }

    /**
     * Delete features flags old rows when number of rows reached the [limit].
     * @param limit to be keep in the DB
     * @return Number of rows deleted.
     */
    override fun trimToLimit(limit: Int) : Int {
        var numberOfRowsDeleted = 0
        runCatching {
            val args: MutableList<IBGWhereArg> = mutableListOf(
                IBGWhereArg("-1", true),
                IBGWhereArg(limit.toString(), true)
            )

            numberOfRowsDeleted = dbManager?.delete("features_flags",
                "features_flags_id IN (SELECT features_flags_id \nFROM features_flags\nORDER BY features_flags_id DESC LIMIT ? OFFSET ?)",
                args) ?: 0

        }.logError("Delete features flags from DataBase when reached limit failed", tag = "IBG-Core")
        return numberOfRowsDeleted
    }

    private fun deleteMatchingKeys(
        existingFeatureFlags: List<IBGFeatureFlag>,
        newFeatureFlags: List<IBGFeatureFlag>
    ) {
        if (existingFeatureFlags.isNotEmpty()) {
            val matchingFlags = newFeatureFlags.toSet().filter { newFlag ->
                existingFeatureFlags.any { it.key == newFlag.key }
            }
            if (matchingFlags.isNotEmpty()) {
                deleteByKeys(matchingFlags.map { it.key })
            }
        }
    }

    /**
     * Delete any features flags from "features_flags" table that matches the provided [featureFlagKeys].
     * @param featureFlagKeys list of keys to look for
     */
    override fun deleteByKeys(featureFlagKeys: List<String>) {
        featureFlagKeys.toSet().forEach { key ->
            val args = listOf((IBGWhereArg(key, false)))
            dbManager?.delete("features_flags", "features_flags_key = ?", args)
        }
    }

    /**
     * Fetch at most [percentage] of the configured store limit of feature flags.
     */
    override fun fetchFlags(percentage: Float): List<IBGFeatureFlag> {
        val flags = mutableListOf<IBGFeatureFlag>()
        val limit = FeaturesFlagServiceLocator.featuresFlagsConfigsProvider.storeLimit.times(percentage).roundToInt()
        var cursor: IBGCursor? = null
        try {

            cursor = dbManager?.query(
                "features_flags",
                null, null, null, null, null,
                null, limit.toString()
            )

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val featureFlagKey: String = cursor.getString(cursor.getColumnIndexOrThrow("features_flags_key"))
                    val value = cursor.getString(cursor.getColumnIndexOrThrow("features_flags_value"))
                    flags.add(IBGFeatureFlag(featureFlagKey, value))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatalAndLog(e,"Error while getting Features flags from DB:  ${e.message}", "IBG-Core")
        } finally {
            cursor?.close()
        }
        return flags
    }
}
