package com.instabug.library.visualusersteps

/** Lets each reporting part switch repro capturing on or off for itself. */
interface ReproCapturingProxy {
    fun evaluate(configurationsProvider: ReproConfigurationsProvider)
}

/**
 * Keeps which parts want repro steps and screenshots captured: capturing is on while any part wants it.
 */
object ReproCapturingAuthorizations : ReproCapturingProxy {
    private val steps = mutableSetOf<Int>()
    private val screenshots = mutableSetOf<Int>()

    @Synchronized
    override fun evaluate(configurationsProvider: ReproConfigurationsProvider) = with(configurationsProvider) {
        if (isReproStepsEnabled) steps += reproProxyAuthId else steps -= reproProxyAuthId
        if (isReproScreenshotsEnabled) screenshots += reproProxyAuthId else screenshots -= reproProxyAuthId
    }

    @JvmStatic
    @Synchronized
    fun isStepsCapturingAuthorized(): Boolean = steps.isNotEmpty()

    @JvmStatic
    @Synchronized
    fun isScreenshotsCapturingAuthorized(): Boolean = screenshots.isNotEmpty()
}
