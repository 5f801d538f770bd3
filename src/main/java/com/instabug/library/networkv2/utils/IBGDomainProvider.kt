package com.instabug.library.networkv2.utils

import com.instabug.library.networkv2.NetworkManager
import java.net.URI

/**
 * The host the SDK's own requests go to, read from the base URL. APM shares that base URL.
 */
object IBGDomainProvider {
    fun getInstabugDomain(): String = runCatching { URI(NetworkManager.getBaseUrl()).host }.getOrNull().orEmpty()

    fun getAPMDomain(): String = getInstabugDomain()
}
