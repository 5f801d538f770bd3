/*
 * Connects the chat feature to the core's plugin lifecycle by delegating to ChatPluginWrapper and
 * ChatCoreEventHandler. start wakes it and sets the prompt option's default availability, and wake
 * repeats the wake with the stored app context. stop releases it, and sleep does nothing.
 */
package com.instabug.chat;

import android.content.Context;

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.core.plugin.Plugin;
import com.instabug.library.core.plugin.PluginPromptOption;

import java.util.ArrayList;

/** The chats' part: caches and sync while a session runs, the core's events, the "talk to us" prompt. */
public class ChatPlugin extends Plugin {

    @Override
    public void start(Context context) {
        ChatPluginWrapper.wake(context);
        ChatPluginWrapper.initDefaultPromptOptionAvailabilityState();
    }

    @Override
    public void wake() {
        Context context = getAppContext();
        if (context != null) ChatPluginWrapper.wake(context);
    }

    @Override
    public void sleep() {
    }

    @Override
    public void stop() {
        ChatPluginWrapper.release();
    }

    @Override
    public void handleSDKCoreEvent(IBGSdkCoreEvent event) {
        ChatCoreEventHandler.handleCoreEvents(getAppContext(), event);
    }

    @Override
    public ArrayList<PluginPromptOption> getPromptOptions() {
        Context context = getAppContext();
        // Without an app context there is nothing to offer, so an empty list is returned rather
        // than null.
        return context == null ? new ArrayList<>() : ChatPluginWrapper.getPromptOptions(context);
    }
}
