/*
 * Describes one captured screen for session replay. The Builder gathers fields, rejects incomplete
 * input and fills in defaults before creating the log. The log writes its metadata to JSON; the
 * bitmap and the visible flag are not part of that JSON. The bitmap is held separately and can be
 * swapped for a scaled version or dropped once it is no longer needed. copyFrom lets a builder
 * start from an existing log, so a changed copy can be built.
 */
package com.instabug.library.sessionreplay.model

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.bitmap.BitmapProcessor
import org.json.JSONException
import org.json.JSONObject

internal class ScreenshotLog private constructor(
    bitmap: Bitmap?,
    val screenshotIdentifier: String,
    val screenName: String,
    val screenLongName: String,
    val flagSecure: Boolean,
    val orientation: String,
    override val timestamp: Long,
    val visible: Boolean,
    private val manuallyCaptured: Boolean
) : SessionReplayLog {

    override val logType: String = "SCREENSHOT"

    /**
     * Only clearBitmap and scaleBitmap can replace this after construction.
     */
    var bitmap: Bitmap? = bitmap
        private set

    @Throws(JSONException::class)
    override fun getSrJsonRep(): JSONObject = JSONObject().apply {
        put("timestamp", timestamp)
        put("log_type", logType)
        put("screenshot_identifier", screenshotIdentifier)
        put("screen_name", screenName)
        put("screen_long_name", screenLongName)
        put("orientation", orientation)
        put("is_flag_secure", flagSecure)
        // The key is written only when true, so it is absent for logs that were not manually
        // captured.
        if (manuallyCaptured)
            put("manually_captured", manuallyCaptured)
    }

    fun clearBitmap() {
        bitmap = null
    }

    fun scaleBitmap(scaler: BitmapProcessor) {
        // A null bitmap stays null; otherwise the processor's result replaces the stored bitmap.
        bitmap = bitmap?.let { scaler.process(it) }
    }

    class Builder {
        private var bitmap: Bitmap? = null
        private var screenshotIdentifier: String? = null
        private var screenName: String? = null
        private var screenLongName: String? = null
        private var flagSecure: Boolean = false
        private var orientation: String? = null
        private var timestamp: Long = 0
        private var visible: Boolean = false
        private var manuallyCaptured: Boolean = false

        fun setBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }

        fun setManuallyCaptured(manuallyCaptured: Boolean) = apply { this.manuallyCaptured = manuallyCaptured }

        fun setOrientation(viewOrientation: String) = apply { this.orientation = viewOrientation }

        fun setFlagSecure(secure: Boolean) = apply { this.flagSecure = secure }

        fun setScreenLongName(screenLongName: String?) = apply { this.screenLongName = screenLongName }

        fun setVisible(visible: Boolean) = apply { this.visible = visible }

        fun setTimestamp(timestamp: Long) = apply { this.timestamp = timestamp }

        /**
         * This is the only way to set screenshotIdentifier and screenName, since no setters exist
         * for them. It copies the bitmap reference rather than the pixels, and setters called
         * afterwards override single fields.
         */
        fun copyFrom(origin: ScreenshotLog) = apply {
            bitmap = origin.bitmap
            visible = origin.visible
            timestamp = origin.timestamp
            screenLongName = origin.screenLongName
            orientation = origin.orientation
            screenshotIdentifier = origin.screenshotIdentifier
            screenName = origin.screenName
            flagSecure = origin.flagSecure
            manuallyCaptured = origin.manuallyCaptured
        }

        /**
         * Returns null instead of throwing when validation fails. For example, timestamp 42 with
         * no identifier gives "sr_42.jpeg", and long name "a.b.Main" with no screen name gives
         * "Main".
         */
        fun build(): ScreenshotLog? {
            if (!isValid()) return null

            // Without an explicit screen name, the last dot-separated part of the long name is used
            return ScreenshotLog(
                bitmap,
                screenshotIdentifier ?: "sr_%s.jpeg".format(timestamp),
                screenName ?: screenLongName?.split(".")?.lastOrNull() ?: "NA",
                screenLongName ?: "NA",
                flagSecure,
                orientation!!,
                timestamp,
                visible,
                manuallyCaptured
            )
        }

        /**
         * A timestamp of 0 equals the builder default, so it counts as unset. Identifier and
         * screen name may be missing because build supplies fallbacks, and orientation is checked
         * here so that its non-null assertion in build holds.
         */
        private fun isValid() = !(screenLongName == null || orientation == null || timestamp == 0L)
    }
}
