package com.instabug.fatalhangs

import android.os.Handler
import android.os.Looper
import com.instabug.anr.model.Anr
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

/**
 * Watches the main thread: when a tick posted to it hasn't run after [thresholdMillis], a fatal
 * hang is built from the main thread and passed to [callback], once per blocking.
 */
class IBGFatalHangDetector @JvmOverloads constructor(
    private val callback: (FatalHang) -> Unit,
    private val thresholdMillis: Long = 2000,
    private val intervalMillis: Long = 500,
) : Thread("IBG-fatal-hang-detector") {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var lastTick = System.currentTimeMillis()

    override fun run() {
        var reported = false
        while (!isInterrupted) {
            mainHandler.post { lastTick = System.currentTimeMillis() }
            try {
                sleep(intervalMillis)
            } catch (e: InterruptedException) {
                return
            }
            val blockedFor = System.currentTimeMillis() - lastTick
            if (blockedFor < thresholdMillis) reported = false
            else if (!reported) {
                reported = true
                Instabug.getApplicationContext()?.let { ctx -> callback(create(ctx, blockedFor)) }
            }
        }
    }

    private fun create(ctx: android.content.Context, blockedFor: Long): FatalHang {
        val main = Looper.getMainLooper().thread
        val message = "Fatal hang: main thread blocked for at least $blockedFor ms."
        val parser = CrashDetailsParser(
            CrashDetailsParser.ThreadParsingStrategy.Main,
            CrashDetailsParser.ErrorParsingStrategy.Crashing(Anr.AnrError(message, main.stackTrace)), main
        )
        return FatalHang(
            System.currentTimeMillis().toString(), message, parser.crashDetails.toString(), parser.threadsDetails?.toString(),
            InstabugInternalTrackingDelegate.getInstance().currentActivity?.javaClass?.name,
            com.instabug.library.model.State.getState(ctx).apply { setAppStatusToForeground() }, IncidentMetadata.Factory.create()
        )
    }
}
