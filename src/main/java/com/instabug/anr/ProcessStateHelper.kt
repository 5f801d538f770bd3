package com.instabug.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/** Reads the OS's view of this process: whether it is reported as not responding. */
class ProcessStateHelper {
    fun isProcessInAnrState(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.processesInErrorState.orEmpty().any {
            it.pid == Process.myPid() && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
        }
    }
}
