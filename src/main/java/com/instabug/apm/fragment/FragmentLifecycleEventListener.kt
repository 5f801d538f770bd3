/*
 * Declares callbacks that come in pre/post pairs around each fragment lifecycle stage: attach,
 * create, view creation, view created, activity created, view state restore, start, resume and
 * detach. Each callback gets the fragment and an EventTimeMetricCapture for that moment. In this
 * module, the helper registers an implementation with FragmentEventDispatcher to start capture. To
 * stop, it calls cleanup and then removes the implementation.
 */
package com.instabug.apm.fragment

import androidx.fragment.app.Fragment

import com.instabug.apm.model.EventTimeMetricCapture

internal interface FragmentLifecycleEventListener {

    fun onFragmentPreAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreStart(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostStart(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreResume(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostResume(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    /**
     * The detach pair ends the lifecycle stages this interface covers.
     */
    fun onFragmentPreDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPostDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    /**
     * FragmentSpansHelperImpl calls this before unregistering the listener, so it runs while the
     * listener is still registered.
     */
    fun cleanup()
}
