package com.instabug.apm.fragment;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Registers fragment callbacks on an activity's fragment manager, when it has one. */
final class FragmentCallbacksRegistrar {

    private FragmentCallbacksRegistrar() {
    }

    static void register(Activity activity, FragmentManager.FragmentLifecycleCallbacks callbacks) {
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, true);
        }
    }
}
