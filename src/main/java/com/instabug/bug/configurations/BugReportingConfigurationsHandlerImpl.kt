package com.instabug.bug.configurations

import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigHandlerImpl
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the bug reporting sections of the fetched feature config:
 * `{"bug_reporting": {"user_consent": true, "rsa": true, "user_consents_limit": 6, "usage_exceeded": false},
 *   "proactive_reporting": {"enabled": true, ...}}`; a missing section leaves its values as they were.
 */
internal object BugReportingConfigurationsHandlerImpl : BugReportingConfigurationsHandler {

    private const val REPRO_MODE_KEY_BUG = 1

    private val provider get() = ServiceLocator.getConfigurationsProvider()

    override fun handleConfigurations(configs: String?): Boolean {
        val root = try {
            JSONObject(configs ?: return false)
        } catch (e: JSONException) {
            InstabugSDKLogger.e("IBG-BR", "Couldn't parse the bug reporting configurations", e)
            return false
        }
        root.optJSONObject("bug_reporting")?.let { section ->
            provider.isUserConsentAvailable = section.optBoolean("user_consent", true)
            provider.isReproScreenshotsAvailable = section.optBoolean("rsa", true)
            provider.consentsLimit = section.optInt("user_consents_limit", 6)
            provider.isBugReportingUsageExceeded = section.optBoolean("usage_exceeded", false)
        }
        ProactiveReportingConfigHandlerImpl.handle(root.optJSONObject("proactive_reporting"))
        return true
    }

    /** The bug's mode: 0 captures nothing, 1 repro steps, 2 steps and their screenshots. */
    override fun handle(modesMap: Map<Int, Int>) {
        modesMap[REPRO_MODE_KEY_BUG]?.let { mode ->
            provider.isReproStepsEnabledSDK = mode > 0
            provider.isReproScreenShotsEnabledSDK = mode > 1
        }
    }
}
