/*
 * Default sanitization keyword set, used as the stored property default and by resets.
 */
package com.instabug.apm.networkinterception.configuration

val DEFAULT_IBG_SANITIZATION_KEYWORDS = setOf("application_token", "uuid");
