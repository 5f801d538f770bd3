/*
 * Turns a main-thread block reported by the watchdog base class into a FatalHang and passes it to
 * the callback. onBlocked is the hook the watchdog calls, and create builds the report. create
 * takes the main thread's current stack as the crashing error, collects the crash and thread
 * details through CrashDetailsParser, and adds the current activity, a foreground state and new
 * incident metadata.
 */
package com.instabug.fatalhangs

import android.os.Looper
import com.instabug.anr.MainThreadWatchdog
import com.instabug.anr.model.Anr
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

/**
 * Detects fatal hangs: a main thread blocked past the threshold gives a fatal hang built from it,
 * passed to [callback].
 */
class IBGFatalHangDetector @JvmOverloads constructor(
    private val callback: (FatalHang) -> Unit,
    thresholdMillis: Long = 2000,
    intervalMillis: Long = 500,
) : MainThreadWatchdog("IBG-fatal-hang-detector", thresholdMillis, intervalMillis) {
    override fun onBlocked(blockedForMillis: Long) {
        // Without an application context no State can be built, so the block is dropped and the
        // callback is not called.
        Instabug.getApplicationContext()?.let { ctx -> callback(create(ctx, blockedForMillis)) }
    }

    private fun create(ctx: android.content.Context, blockedFor: Long): FatalHang {
        // The stack is read while the block is reported, so the report shows where the main thread
        // is at that moment.
        val main = Looper.getMainLooper().thread
        val message = "Fatal hang: main thread blocked for at least $blockedFor ms."
        val parser = CrashDetailsParser(
            CrashDetailsParser.ThreadParsingStrategy.Main,
            CrashDetailsParser.ErrorParsingStrategy.Crashing(Anr.AnrError(message, main.stackTrace)), main
        )
        // The id is the current epoch time in milliseconds as text. The cache manager lists rows
        // by ascending id, so this places later hangs after earlier ones.
        return FatalHang(
            System.currentTimeMillis().toString(), message, parser.crashDetails.toString(), parser.threadsDetails?.toString(),
            InstabugInternalTrackingDelegate.getInstance().currentActivity?.javaClass?.name,
            com.instabug.library.model.State.getState(ctx).apply { setAppStatusToForeground() }, IncidentMetadata.Factory.create()
        )
    }
}
