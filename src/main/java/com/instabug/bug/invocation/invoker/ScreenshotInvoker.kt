/*
 * Invokes when the system reports a screenshot of the resumed app activity, which needs Android 14
 * or later. listen subscribes to activity lifecycle events and registers the current activity with
 * the capture registry. Each resume moves the registration to the new activity and each pause
 * drops it, so one activity is watched at a time. The capture callback posts to the main thread
 * and calls handle with the watched activity, which marks this invoker as last used and tells the
 * listener.
 */
package com.instabug.bug.invocation.invoker

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.bug.invocation.InvocationListener
import com.instabug.bug.invocation.InvocationManager
import com.instabug.library._InstabugActivity
import com.instabug.library.core.eventbus.ActivityLifecycleSubscriber
import com.instabug.library.core.eventbus.DefaultActivityLifeCycleEventHandler
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference

/** Invokes when the reporter takes a screenshot: the resumed activity watches for screen captures. */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
internal class ScreenshotInvoker(private val invocationListener: InvocationListener) :
    AbstractInvoker<Activity>, DefaultActivityLifeCycleEventHandler {

    /**
     * Posting keeps handle on the main thread, and reading watched when the task runs skips
     * captures once the activity is gone or no longer watched.
     */
    private val registry: ScreenshotCaptorRegistry = ScreenshotCaptorRegistryImp(IBGRegistryScreenCaptureCallback {
        PoolProvider.postMainThreadTask { watched?.get()?.let(::handle) }
    })
    private val lifecycle: ActivityLifecycleSubscriber = CoreServiceLocator.createActivityLifecycleSubscriber(this)
    /**
     * A weak reference, so a watched activity can still be collected once it is destroyed.
     */
    private var watched: WeakReference<Activity>? = null

    @Volatile
    override var isActive = false
        private set

    @Synchronized
    override fun listen() {
        // Repeated listen calls do not subscribe twice.
        if (isActive) return
        isActive = true
        lifecycle.subscribe()
        handleActivityResumed()
    }

    @Synchronized
    override fun sleep() {
        lifecycle.unsubscribe()
        // Also unregisters the watched activity, since no pause event will come to do it after
        // unsubscribing.
        handleActivityPaused()
        isActive = false
    }

    override fun handle(event: Activity) {
        InvocationManager.getInstance().setLastUsedInvoker(this)
        invocationListener.onInvocationRequested()
    }

    @Synchronized
    override fun handleActivityResumed() {
        // the SDK's own screens don't invoke
        val activity = InstabugInternalTrackingDelegate.getInstance().currentActivity?.takeUnless { it is _InstabugActivity } ?: return
        // The same activity resuming again is already registered, so registering it again is
        // skipped.
        if (watched?.get() === activity) return
        // Stops the previous activity first, so at most one is registered.
        handleActivityPaused()
        watched = WeakReference(activity)
        registry.startSdkCaptureScreenShot(activity)
    }

    @Synchronized
    override fun handleActivityPaused() {
        watched?.get()?.let(registry::stopSdkCaptureScreenShot)
        watched = null
    }
}
