/*
 * Holds key and default pairs for crash preferences, passed to crashPref.
 */
package com.instabug.commons.preferences

internal object PrefSpecs {

    val reproAttachmentsAvailability = "crashes_rsa_availability" to false

}
