package com.instabug.bug.invocation.invocationdialog;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

/** An entry of the prompt options dialog, made from a part's prompt option. */
public class InstabugDialogItem implements Serializable {

    private int order;
    private int resDrawable;
    @Nullable
    private String title;
    @Nullable
    private String description;
    private int badge;
    private boolean initialScreenshotRequired;
    @Nullable
    private InstabugDialogItem parent;
    @Nullable
    private ArrayList<InstabugDialogItem> subItems;
    private int identifier;

    public int getOrder() { return order; }

    public void setOrder(int order) { this.order = order; }

    public int getResDrawable() { return resDrawable; }

    public void setResDrawable(int resDrawable) { this.resDrawable = resDrawable; }

    @Nullable
    public String getTitle() { return title; }

    public void setTitle(@Nullable String title) { this.title = title; }

    @Nullable
    public String getDescription() { return description; }

    public void setDescription(@Nullable String description) { this.description = description; }

    public int getBadge() { return badge; }

    public void setBadge(int badge) { this.badge = badge; }

    public boolean isInitialScreenshotRequired() { return initialScreenshotRequired; }

    public void setInitialScreenshotRequired(boolean required) { this.initialScreenshotRequired = required; }

    @Nullable
    public InstabugDialogItem getParent() { return parent; }

    public void setParent(@Nullable InstabugDialogItem parent) { this.parent = parent; }

    @Nullable
    public ArrayList<InstabugDialogItem> getSubItems() { return subItems; }

    public void setSubItems(@Nullable ArrayList<InstabugDialogItem> subItems) { this.subItems = subItems; }

    public int getIdentifier() { return identifier; }

    public void setIdentifier(int identifier) { this.identifier = identifier; }
}
