package com.instabug.apm.webview.webview_trace.util

/**
 * Default implementation of [WebViewTraceUrlSanitizer].
 * Prefixes URLs that have no protocol with `https://`.
 */
internal class WebViewTraceUrlSanitizerImpl : WebViewTraceUrlSanitizer {

    companion object

    private fun sanitizeUrlProtocol(url: String): String {

        val protocolRegex = Regex("^[a-z][a-z0-9+.-]*://.*", RegexOption.IGNORE_CASE)
        return if (!protocolRegex.matches(url)) {
             "https://$url"
        } else {
            url
        }
    }

    override fun invoke(url: String?): String? {
        return url?.let { sanitizeUrlProtocol(it) }
    }
}
