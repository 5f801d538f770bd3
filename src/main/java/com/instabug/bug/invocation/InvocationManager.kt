package com.instabug.bug.invocation

import android.content.Context
import com.instabug.bug.BugReporting
import com.instabug.bug.invocation.invoker.AbstractInvoker
import com.instabug.bug.invocation.invoker.ShakeInvoker
import com.instabug.bug.ui.promptoptions.PromptOptionsLauncher
import com.instabug.library.Instabug
import com.instabug.library.core.plugin.PluginPromptOption
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

/**
 * Runs the invokers of the configured invocation events while a session runs; an invocation tells
 * the app, then opens the parts' prompt options (or the only one there is).
 */
class InvocationManager private constructor() : InvocationListener {

    @Volatile
    private var events = arrayOf(InstabugInvocationEvent.SHAKE)
    private var invokers: List<AbstractInvoker<*>> = emptyList()

    @Volatile
    var lastUsedInvoker: AbstractInvoker<*>? = null
        private set

    fun getCurrentInstabugInvocationEvents(): Array<InstabugInvocationEvent> = events.copyOf()

    /** Sets the events that invoke; listening invokers are replaced by those of the new events. */
    @Synchronized
    fun setInstabugInvocationEvents(context: Context, vararg newEvents: InstabugInvocationEvent) {
        val wasListening = invokers.any { it.isActive }
        sleep()
        events = arrayOf(*newEvents)
        invokers = events.mapNotNull { event ->
            when (event) {
                InstabugInvocationEvent.SHAKE -> ShakeInvoker(context.applicationContext, this)
                else -> null
            }
        }
        if (wasListening) listen()
    }

    @Synchronized
    fun listen() {
        if (invokers.isEmpty()) Instabug.getApplicationContext()?.let { setInstabugInvocationEvents(it, *events) }
        invokers.forEach { it.listen() }
    }

    @Synchronized
    fun sleep() = invokers.forEach { it.sleep() }

    fun setLastUsedInvoker(invoker: AbstractInvoker<*>) {
        lastUsedInvoker = invoker
    }

    /** The prompt options of all the parts. */
    fun getAvailablePromptOptions(): ArrayList<PluginPromptOption> =
        PluginsManager.getPlugins().flatMapTo(ArrayList()) { it.promptOptions }

    /** A part's options changed; the next invocation reads them afresh. */
    fun notifyInvocationOptionChanged() {
        lastUsedInvoker = null
    }

    override fun onInvocationRequested() {
        val activity = InstabugInternalTrackingDelegate.getInstance().currentActivity ?: return
        BugReporting.onInvokeCallback?.onInvoke()
        val options = getAvailablePromptOptions()
        if (options.size == 1) options[0].invoke(null) else PromptOptionsLauncher.getInstance().launchPromptOptionsActivity(activity, null)
    }

    companion object {
        private val INSTANCE = InvocationManager()

        @JvmStatic
        fun getInstance(): InvocationManager = INSTANCE
    }
}
