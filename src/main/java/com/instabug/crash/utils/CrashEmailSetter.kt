package com.instabug.crash.utils

import android.util.Patterns
import com.instabug.library.model.State

object CrashEmailSetter {
    /** Keeps the state's email only when it is a valid address. */
    @JvmStatic
    fun updateStateEmailIfNeeded(state: State): State = state.apply {
        if (email != null && !Patterns.EMAIL_ADDRESS.matcher(email!!).matches()) email = null
    }
}
