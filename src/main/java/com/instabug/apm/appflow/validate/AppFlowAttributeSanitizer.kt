/*
 * Builds a new attribute. The name goes through the injected name sanitizer, and the key and value
 * are trimmed. A null key or value stays null.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.sanitization.Sanitizer

internal class AppFlowAttributeSanitizer(
        private val appFlowNameSanitizer: Sanitizer<String?>
) : Sanitizer<AppFlowAttribute> {
    override fun sanitize(item: AppFlowAttribute) = with(item) {
        AppFlowAttribute(
                name = appFlowNameSanitizer.sanitize(name),
                key = key?.trim(),
                value = value?.trim()
        )
    }
}
