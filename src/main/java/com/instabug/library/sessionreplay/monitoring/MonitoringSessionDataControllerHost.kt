/*
 * Exposes the given monitoring session data controller through the host interface, with no
 * behavior of its own.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost

internal class MonitoringSessionDataControllerHost(
    override val sessionDataController: FeatureSessionDataController
) : FeatureSessionDataControllerHost
