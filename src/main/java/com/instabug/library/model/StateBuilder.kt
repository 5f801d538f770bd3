package com.instabug.library.model

import android.content.Context

/** [State.Builder] with the choice of state logs made up front. */
class StateBuilder(context: Context) {
    private val builder = State.Builder(context)
    private var withStateLogs = true

    fun withStateLogs(withStateLogs: Boolean) = apply { this.withStateLogs = withStateLogs }
    fun build(): State = builder.build(withStateLogs)
    fun rebuildStateLogs(state: State) { if (withStateLogs) builder.rebuildStateLogs(state) }
}
