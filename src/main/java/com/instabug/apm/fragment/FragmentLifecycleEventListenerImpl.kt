/*
 * Keeps one in-progress record per fragment, keyed by the fragment's identity hash, so the map
 * holds only an Int and the gathered spans, never the fragment itself. Pre- events open a record
 * or move its stage start, and post- events append one span event each. onFragmentPostResume takes
 * the record out and hands it to the spans handler, tagged with the running APM session id.
 * Post-detach and cleanup discard records instead. The map has no locking of its own, so every
 * event for it is expected to arrive on one thread, as FragmentEventDispatcher delivers them.
 */
package com.instabug.apm.fragment

import androidx.fragment.app.Fragment
import com.instabug.apm.di.Provider
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.handler.fragment.FragmentSpansHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Collects a fragment's stages from attach to resume and saves them as its spans on resume. A
 * stage runs from its pre- event, or when there is none from the end of the stage before, to its
 * post- event. A fragment detached before resuming is dropped.
 */
internal class FragmentLifecycleEventListenerImpl(
    private val fragmentSpansHandlerProvider: Provider<FragmentSpansHandler>,
    private val sessionHandler: SessionHandler,
) : FragmentLifecycleEventListener {

    /**
     * stageStart is set by every pre- event and again by every post- event, so a stage that gets
     * no pre- event starts where the previous stage ended.
     */
    private class Pending(val spans: FragmentSpans, var stageStart: EventTimeMetricCapture? = null)

    private val pending = HashMap<Int, Pending>()

    private fun Fragment.key() = System.identityHashCode(this)

    private fun pre(fragment: Fragment, time: EventTimeMetricCapture) {
        /**
         * The record is created by the first pre- event (pre-attach from FragmentEventDispatcher)
         * and reused afterwards; a later pre- event only moves stageStart forward.
         */
        val entry = pending.getOrPut(fragment.key()) { Pending(FragmentSpans(fragment.javaClass.simpleName)) }
        entry.stageStart = time
    }

    private fun post(fragment: Fragment, stage: String, time: EventTimeMetricCapture) {
        // No record means no pre- event was seen, or the fragment was already saved or dropped, so
        // the stage is ignored.
        val entry = pending[fragment.key()] ?: return
        val start = entry.stageStart ?: time
        // Example: pre-create captured at time t and post-create 400 µs later add an onCreate
        // event that starts at t's timestamp with a 400 µs duration.
        entry.spans.events.add(
            FragmentSpansEvent(stage, start.timeStampMicro, time.getDurationMicroStartingFrom(start), start.nanoTime)
        )
        // FragmentEventDispatcher sends no pre- event for view-created, start or resume, so those
        // stages begin at this post- time.
        entry.stageStart = time
    }

    override fun onFragmentPreAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onAttach", timeCapture)
    override fun onFragmentPreCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onCreate", timeCapture)
    override fun onFragmentPreCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onCreateView", timeCapture)
    override fun onFragmentPreViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onViewCreated", timeCapture)
    override fun onFragmentPreActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onActivityCreated", timeCapture)
    override fun onFragmentPreViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onViewStateRestored", timeCapture)
    override fun onFragmentPreStart(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)
    override fun onFragmentPostStart(fragment: Fragment, timeCapture: EventTimeMetricCapture) = post(fragment, "onStart", timeCapture)
    override fun onFragmentPreResume(fragment: Fragment, timeCapture: EventTimeMetricCapture) = pre(fragment, timeCapture)

    override fun onFragmentPostResume(fragment: Fragment, timeCapture: EventTimeMetricCapture) {
        // post runs first so the onResume span is in the record before it is removed; a second
        // resume without a new pre- event finds no record and saves nothing.
        post(fragment, "onResume", timeCapture)
        val spans = pending.remove(fragment.key())?.spans ?: return
        // Null when no APM session runs; the spans are still handed on.
        spans.sessionId = sessionHandler.currentSession?.id
        // When the provider yields null, the finished spans are discarded.
        fragmentSpansHandlerProvider()?.saveFragment(spans)
    }

    /**
     * Detach has no pre- side, so it neither opens nor restamps a record.
     */
    override fun onFragmentPreDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) = Unit

    override fun onFragmentPostDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) {
        // After a saved resume there is nothing left to remove.
        pending.remove(fragment.key())
    }

    /**
     * Fragments mid-way lose their spans, and their later post- events are ignored until a new
     * pre- event.
     */
    override fun cleanup() = pending.clear()
}
