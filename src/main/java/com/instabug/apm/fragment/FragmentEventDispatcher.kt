package com.instabug.apm.fragment

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.instabug.apm.common.concurrent.StampedEventDispatcher
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Fragment lifecycle events: taken from the fragment managers of the activities passed to
 * [register], stamped on the main thread and handed in order, on one background thread, to the
 * weakly held listeners. androidx reports only the pre- side of attach and create, and the post-
 * side of the rest.
 */
internal object FragmentEventDispatcher : FragmentManager.FragmentLifecycleCallbacks() {

    private val dispatcher = StampedEventDispatcher<FragmentLifecycleEventListener>("FragmentEventDispatcher")

    @JvmStatic
    fun addListener(listener: FragmentLifecycleEventListener) = dispatcher.add(listener)

    @JvmStatic
    fun removeListener(listener: FragmentLifecycleEventListener) = dispatcher.remove(listener)

    /** Follows the fragments of this activity, nested ones included. */
    @JvmStatic
    fun register(activity: Activity) = FragmentCallbacksRegistrar.register(activity, this)

    private fun dispatch(event: FragmentLifecycleEventListener.(EventTimeMetricCapture) -> Unit) = dispatcher.dispatch(event)

    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: android.content.Context) =
        dispatch { onFragmentPreAttach(f, it) }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: android.content.Context) =
        dispatch { onFragmentPostAttach(f, it) }

    override fun onFragmentPreCreated(fm: FragmentManager, f: Fragment, savedInstanceState: android.os.Bundle?) =
        dispatch { onFragmentPreCreate(f, it) }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: android.os.Bundle?) =
        dispatch { onFragmentPostCreate(f, it) }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: android.view.View, savedInstanceState: android.os.Bundle?) =
        dispatch { onFragmentPostViewCreated(f, it) }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = dispatch { onFragmentPostStart(f, it) }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = dispatch { onFragmentPostResume(f, it) }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) = dispatch { onFragmentPostDeAttach(f, it) }
}
