/*
 * Holds one prompt entry as serializable data (order, mode, icon, texts, badge count, nested
 * entries, identifier). Its action is kept in a transient listener that invoke() calls.
 */
package com.instabug.library.core.plugin;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

/** An entry a part offers in the SDK's prompt (report a bug, talk to us ...), and what choosing it does. */
public class PluginPromptOption implements Serializable {

    /**
     * The action an entry runs when chosen, given the screenshot if there is one and any draft
     * messages.
     */
    public interface OnInvocationListener {
        void onInvoke(@Nullable Uri screenshotUri, String... firstDraftMessages);
    }

    private int order;
    private int invocationMode;
    private int icon;
    @Nullable
    private String title;
    @Nullable
    private String description;
    /**
     * Stored as given, with no range enforced here, so zero or negative values pass through.
     */
    private int notificationCount;
    private boolean initialScreenshotRequired;
    /**
     * May be null or empty, and callers must handle both.
     */
    @Nullable
    private ArrayList<PluginPromptOption> subOptions;
    /**
     * A plain int set by the owning part, and this class gives it no meaning.
     */
    private int promptOptionIdentifier;
    // what choosing does stays with the part: the dialog's items travel without it
    @Nullable
    private transient OnInvocationListener onInvocationListener;

    /**
     * Does nothing when no listener is set. That includes any copy that went through
     * serialization, since the transient listener is not written.
     */
    public void invoke(@Nullable Uri screenshotUri, String... firstDraftMessages) {
        if (onInvocationListener != null) onInvocationListener.onInvoke(screenshotUri, firstDraftMessages);
    }

    public int getOrder() { return order; }

    public void setOrder(int order) { this.order = order; }

    public int getInvocationMode() { return invocationMode; }

    public void setInvocationMode(int invocationMode) { this.invocationMode = invocationMode; }

    public int getIcon() { return icon; }

    public void setIcon(int icon) { this.icon = icon; }

    @Nullable
    public String getTitle() { return title; }

    public void setTitle(@Nullable String title) { this.title = title; }

    @Nullable
    public String getDescription() { return description; }

    public void setDescription(@Nullable String description) { this.description = description; }

    public int getNotificationCount() { return notificationCount; }

    public void setNotificationCount(int notificationCount) { this.notificationCount = notificationCount; }

    public boolean isInitialScreenshotRequired() { return initialScreenshotRequired; }

    public void setInitialScreenshotRequired(boolean required) { this.initialScreenshotRequired = required; }

    @Nullable
    public ArrayList<PluginPromptOption> getSubOptions() { return subOptions; }

    public void setSubOptions(@Nullable ArrayList<PluginPromptOption> subOptions) { this.subOptions = subOptions; }

    public int getPromptOptionIdentifier() { return promptOptionIdentifier; }

    public void setPromptOptionIdentifier(int identifier) { this.promptOptionIdentifier = identifier; }

    /**
     * Passing null removes the action, after which invoke() does nothing.
     */
    public void setOnInvocationListener(@Nullable OnInvocationListener listener) { this.onInvocationListener = listener; }
}
