package com.instabug.apm.lifecycle

import android.app.Application

/** Measures the app's launches (cold, warm and hot) from its activities' lifecycle. */
interface AppLaunchLifeCycleCallbacks : Application.ActivityLifecycleCallbacks
