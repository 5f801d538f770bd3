package com.instabug.library.core.plugin;

import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;

/**
 * A part of the SDK (bug reporting, crashes, APM, chat, surveys ...). The core creates each
 * part's plugin when the SDK is built, then drives it: init and start once, wake when a session
 * starts, sleep when it finishes, stop when the SDK is disabled; and hands it every core event.
 */
public abstract class Plugin {

    @Nullable
    protected Context appContext;

    public void init(Context context) {
        appContext = context;
    }

    @Nullable
    public Context getAppContext() {
        return appContext;
    }

    public abstract void start(Context context);

    public abstract void wake();

    public abstract void sleep();

    public abstract void stop();

    public void handleSDKCoreEvent(IBGSdkCoreEvent event) {
    }

    /** The entries this part offers in the SDK's prompt; none unless the part says otherwise. */
    public java.util.ArrayList<PluginPromptOption> getPromptOptions() {
        return new java.util.ArrayList<>();
    }
}
