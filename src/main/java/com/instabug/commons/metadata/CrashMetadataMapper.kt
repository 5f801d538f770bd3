/*
 * Converts both crash and ANR records into the same CrashMetadata shape.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.Anr
import com.instabug.crash.models.Crash
import com.instabug.crash.models.CrashMetadata

internal interface CrashMetadataMapper {
    fun toMetadata(crash: Crash): CrashMetadata
    fun toMetadata(anr: Anr): CrashMetadata
}
