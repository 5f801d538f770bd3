/*
 * Maps a log's type string to its numeric code through the locator's provider.
 */
package com.instabug.library.sessionreplay.model

import com.instabug.library.sessionreplay.di.SessionReplayLocator

internal fun SessionReplayLog.getLogTypeCode(): Int = SessionReplayLocator.logTypeCodeProvider.getCode(logType)
