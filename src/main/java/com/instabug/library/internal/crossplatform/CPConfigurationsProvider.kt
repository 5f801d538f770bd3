package com.instabug.library.internal.crossplatform

/** Told when the fetched feature config has been applied, so a cross-platform layer can read it again. */
interface CPConfigurationsProvider {
    fun onFeaturesUpdated()
}

/** The core's one: calls the listener the cross-platform layer set, if any. */
object CoreCPConfigurationsProvider : CPConfigurationsProvider {

    @Volatile
    @JvmStatic
    var featuresUpdatedListener: Runnable? = null

    override fun onFeaturesUpdated() {
        featuresUpdatedListener?.run()
    }
}
