/*
 * Keeps one invoker per configured invocation event, and while listening keeps those invokers and
 * an activity-lifecycle subscription running. setInstabugInvocationEvents rebuilds the invokers,
 * and listen and sleep start and stop them. Each resumed activity's window gets a TouchForwarder
 * so its touches reach the swipe invokers. An invoker that fires records itself as lastUsedInvoker
 * and calls onInvocationRequested. That method runs the app's invoke callback, captures a
 * screenshot if any prompt option needs one, and then either invokes the single option or launches
 * the prompt options screen. The events, the invokers and the listening flag are changed under the
 * instance lock.
 */
package com.instabug.bug.invocation

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.view.Window
import androidx.appcompat.view.WindowCallbackWrapper
import com.instabug.bug.BugReporting
import com.instabug.bug.invocation.invoker.AbstractInvoker
import com.instabug.bug.invocation.invoker.ScreenshotInvoker
import com.instabug.bug.invocation.invoker.ShakeInvoker
import com.instabug.bug.invocation.invoker.ThreeFingerSwipeLeftInvoker
import com.instabug.bug.ui.promptoptions.PromptOptionsLauncher
import com.instabug.library.Instabug
import com.instabug.library._InstabugActivity
import com.instabug.library.core.eventbus.DefaultActivityLifeCycleEventHandler
import com.instabug.library.core.plugin.PluginPromptOption
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.InstabugSDKLogger
import java.io.File

/**
 * Runs the invokers of the configured invocation events while a session runs; an invocation tells
 * the app, then opens the parts' prompt options (or the only one there is).
 */
class InvocationManager private constructor() : InvocationListener, DefaultActivityLifeCycleEventHandler {

    /**
     * Shake is the default until the app sets events; currentInstabugInvocationEvents hands out a
     * copy, so changing the returned array leaves this one as it is.
     */
    @Volatile
    private var events = arrayOf(InstabugInvocationEvent.SHAKE)
    /**
     * Built from events and empty until setInstabugInvocationEvents runs; listen treats empty as
     * the cue to build them.
     */
    private var invokers: List<AbstractInvoker<*>> = emptyList()
    private var listening = false
    /**
     * Lazy, so the lifecycle subscriber is created only when listen or sleep first reaches it.
     */
    private val activities by lazy { CoreServiceLocator.createActivityLifecycleSubscriber(this) }

    @Volatile
    var lastUsedInvoker: AbstractInvoker<*>? = null
        private set

    val currentInstabugInvocationEvents: Array<InstabugInvocationEvent>
        get() = events.copyOf()

    /** Sets the events that invoke; listening invokers are replaced by those of the new events. */
    @Synchronized
    fun setInstabugInvocationEvents(context: Context, vararg newEvents: InstabugInvocationEvent) {
        // The old invokers are stopped before they are dropped, else they would stay registered
        // and keep invoking.
        invokers.forEach { it.sleep() }
        events = arrayOf(*newEvents)
        invokers = events.mapNotNull { event ->
            when (event) {
                InstabugInvocationEvent.SHAKE -> ShakeInvoker(context.applicationContext, this)
                // Screen capture callbacks need Android 14 (UPSIDE_DOWN_CAKE), so on older
                // versions the screenshot event gets no invoker and is ignored.
                InstabugInvocationEvent.SCREENSHOT -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ScreenshotInvoker(this) else null
                InstabugInvocationEvent.TWO_FINGER_SWIPE_LEFT -> ThreeFingerSwipeLeftInvoker(context.applicationContext, this)
                else -> null
            }
        }
        // New invokers start only when listen has been called and sleep has not run since.
        if (listening) invokers.forEach { it.listen() }
    }

    @Synchronized
    fun listen() {
        listening = true
        // If no invokers exist yet, they are built from the current events with the application
        // context; without a context they stay empty. Because listening is already true, that call
        // starts them as well, and the next line's listen calls return early for the shake and
        // screenshot invokers, which check isActive.
        if (invokers.isEmpty()) Instabug.getApplicationContext()?.let { setInstabugInvocationEvents(it, *events) }
        invokers.forEach { it.listen() }
        activities.subscribe()
        // The activity that is already resumed sends no resume event, so its window is wrapped
        // right away.
        handleActivityResumed()
    }

    @Synchronized
    fun sleep() {
        listening = false
        activities.unsubscribe()
        invokers.forEach { it.sleep() }
    }

    /** The touch events of the app's resumed activity reach the swipe invoker (its window is wrapped once). */
    override fun handleActivityResumed() {
        // Screens marked _InstabugActivity are skipped, so touches on them never reach the swipe
        // invoker.
        val window = InstabugInternalTrackingDelegate.getInstance().currentActivity?.takeUnless { it is _InstabugActivity }?.window ?: return
        // The type check keeps a window from being wrapped twice when the same activity resumes
        // again.
        if (window.callback !is TouchForwarder) window.callback = TouchForwarder(window.callback)
    }

    override fun handleActivityPaused() = Unit

    private inner class TouchForwarder(callback: Window.Callback) : WindowCallbackWrapper(callback) {
        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            // Only swipe invokers get touches, and the event then goes on unchanged to the wrapped
            // callback.
            invokers.filterIsInstance<ThreeFingerSwipeLeftInvoker>().forEach { it.handle(event) }
            return super.dispatchTouchEvent(event)
        }
    }

    fun setLastUsedInvoker(invoker: AbstractInvoker<*>) {
        lastUsedInvoker = invoker
    }

    /** The prompt options of all the parts. */
    fun getAvailablePromptOptions(): ArrayList<PluginPromptOption> =
        PluginsManager.getPlugins().flatMapTo(ArrayList()) { it.promptOptions }

    /** A part's options changed; the next invocation reads them afresh. */
    fun notifyInvocationOptionChanged() {
        // Only clears lastUsedInvoker; getAvailablePromptOptions reads the options anew on each
        // call anyway.
        lastUsedInvoker = null
    }

    override fun onInvocationRequested() {
        // With no current activity there is nothing to show a prompt on, so the invocation is
        // dropped before the app's callback runs.
        val activity = InstabugInternalTrackingDelegate.getInstance().currentActivity ?: return
        BugReporting.onInvokeCallback?.onInvoke()
        val options = getAvailablePromptOptions()
        // The screenshot is taken before any prompt opens, so it shows the app's screen; it is
        // null when no option needs it or the capture fails.
        val screenshot = if (options.any { it.isInitialScreenshotRequired }) captureScreenshot(activity) else null
        // Exactly one option skips the prompt screen; zero options or several (for example two)
        // open PromptOptionsLauncher instead.
        if (options.size == 1) options[0].invoke(screenshot) else PromptOptionsLauncher.getInstance().launchPromptOptionsActivity(activity, screenshot)
    }

    /** The activity's screen as a PNG in the SDK's directory (cleaned up with the initial screenshots). */
    private fun captureScreenshot(activity: Activity): Uri? = runCatching {
        val root = activity.window.decorView.rootView
        // A view that is not laid out yet has zero size and createBitmap would throw on it, so
        // this returns null from captureScreenshot without logging.
        if (root.width == 0 || root.height == 0) return null
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The millisecond timestamp keeps names apart, as in bug_<millis>_screenshot.png.
        val file = File(DiskUtils.getInstabugInternalDirectory(activity), "bug_${System.currentTimeMillis()}_screenshot.png")
        // PNG is lossless, so the quality 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }.onFailure { InstabugSDKLogger.e("IBG-BR", "Couldn't capture the screenshot", it) }.getOrNull()

    companion object {
        private val INSTANCE = InvocationManager()

        @JvmStatic
        fun getInstance(): InvocationManager = INSTANCE
    }
}
