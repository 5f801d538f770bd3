/*
 * Masks sensitive values in a NetworkLog in place, replacing a request or response header value,
 * or a URL query parameter value, with "*****" when its lowercased key is in the matching
 * configured set. sanitize masks headers first, then the URL, and returns the same instance it was
 * given.
 */
package com.instabug.library.networkinterception.sanitization

import android.net.Uri
import com.instabug.library.model.NetworkLog
import com.instabug.library.sanitize.Sanitizer
import com.instabug.library.util.collections.toQueryString
import com.instabug.library.util.extenstions.parseQueryParams
import com.instabug.library.util.extenstions.toJsonObject

internal class NetworkLogSanitizer(
    private val autoMaskingHeaderKeys: Set<String>,
    private val autoMaskingQueryKeys: Set<String>,
) : Sanitizer<NetworkLog> {

    private fun NetworkLog.maskHeaders() {
        val requestHeaderJson = requestHeaders.toJsonObject()
        val responseHeaderJson = responseHeaders.toJsonObject()

        requestHeaderJson?.keys()?.forEach {
            if (it.isHeaderKeyMasked()) requestHeaderJson.put(it, "*****")
        }
        responseHeaderJson?.keys()?.forEach {
            if (it.isHeaderKeyMasked()) responseHeaderJson.put(it, "*****")
        }

        // If a header string gives no JSON object, the safe-call chain leaves the field null.
        requestHeaders = requestHeaderJson?.toString()
        responseHeaders = responseHeaderJson?.toString()
    }

    private fun NetworkLog.maskUrlQuery() {
        val originalUrl = url ?: return
        val queryParams = originalUrl.parseQueryParams()?.toMutableMap()
        val updatedUrl = Uri.parse(originalUrl).buildUpon()
        queryParams?.keys?.forEach {
            if (it.isQueryKeyMasked()) queryParams[it] = "*****"
        }
        // A URL with no query parameters keeps its original text; only a non-empty map causes the
        // query to be re-encoded and the URL rebuilt.
        if (!queryParams.isNullOrEmpty()) {
            updatedUrl.encodedQuery(queryParams.toQueryString())
            url = updatedUrl.build().toString()
        }
    }

    override fun sanitize(item: NetworkLog): NetworkLog {
        return item.apply {
            maskHeaders()
            maskUrlQuery()
        }
    }

    /**
     * Keys are lowercased before the lookup, so the sets must hold lowercase entries: with
     * "authorization" in the set, a key "Authorization" is masked.
     */
    private fun String.isHeaderKeyMasked() = lowercase() in autoMaskingHeaderKeys

    private fun String.isQueryKeyMasked() = lowercase() in autoMaskingQueryKeys
}
