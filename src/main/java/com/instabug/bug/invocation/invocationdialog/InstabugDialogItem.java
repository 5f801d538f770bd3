package com.instabug.bug.invocation.invocationdialog;

import androidx.annotation.Nullable;

import com.instabug.library.core.plugin.PluginPromptOption;

import java.util.ArrayList;

/**
 * An entry of the prompt options dialog: a part's prompt option as the dialog shows it (icon,
 * badge and identifier under the dialog's names), with its place in the dialog's tree.
 */
public class InstabugDialogItem extends PluginPromptOption {

    @Nullable
    private InstabugDialogItem parent;
    @Nullable
    private ArrayList<InstabugDialogItem> subItems;

    public int getResDrawable() { return getIcon(); }

    public void setResDrawable(int resDrawable) { setIcon(resDrawable); }

    public int getBadge() { return getNotificationCount(); }

    public void setBadge(int badge) { setNotificationCount(badge); }

    public int getIdentifier() { return getPromptOptionIdentifier(); }

    public void setIdentifier(int identifier) { setPromptOptionIdentifier(identifier); }

    @Nullable
    public InstabugDialogItem getParent() { return parent; }

    public void setParent(@Nullable InstabugDialogItem parent) { this.parent = parent; }

    @Nullable
    public ArrayList<InstabugDialogItem> getSubItems() { return subItems; }

    public void setSubItems(@Nullable ArrayList<InstabugDialogItem> subItems) { this.subItems = subItems; }
}
