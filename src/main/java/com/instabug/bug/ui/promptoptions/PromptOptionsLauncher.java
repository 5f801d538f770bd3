/*
 * Turns plugin prompt options into a tree of dialog items and starts the dialog activity that
 * shows them. One launch path pulls the current options from InvocationManager, converts each one
 * recursively so every child item points at its parent, and takes its title from PlaceHolderUtils.
 * The other path takes a ready title and item list. Both start the activity through a task posted
 * to the main thread.
 */
package com.instabug.bug.ui.promptoptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.instabug.bug.invocation.InvocationManager;
import com.instabug.bug.invocation.invocationdialog.InstabugDialogAction;
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity;
import com.instabug.bug.invocation.invocationdialog.InstabugDialogItem;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.R;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.plugin.PluginPromptOption;
import com.instabug.library.util.LocaleUtils;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;

public class PromptOptionsLauncher {

    private static PromptOptionsLauncher INSTANCE;

    public static synchronized PromptOptionsLauncher getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PromptOptionsLauncher();
        }
        return INSTANCE;
    }


    private ArrayList<InstabugDialogItem> getItems() {
        // Reads the available options on every call, so each launch shows the options available at
        // that moment.
        return getItems(InvocationManager.getInstance().getAvailablePromptOptions());
    }

    @SuppressWarnings("deprecation")
    private String getPromptOptionTitle(Context context) {
        // The localized dialog title is passed to the placeholder lookup under the
        // INVOCATION_HEADER key.
        return PlaceHolderUtils.getPlaceHolder(
                InstabugCustomTextPlaceHolder.Key.INVOCATION_HEADER,
                LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), R.string.instabug_str_invocation_dialog_title, context));
    }

    private ArrayList<InstabugDialogItem> getSubItems(ArrayList<PluginPromptOption> subOptions, InstabugDialogItem parentDialogItem) {

        final ArrayList<InstabugDialogItem> subItemsList = new ArrayList<>();

        // A null sub-option list counts as empty, so the parent item gets an empty list rather
        // than null.
        final int subItemsSize = subOptions != null ? subOptions.size() : 0;
        for (int i = 0; i < subItemsSize; i++) {
            PluginPromptOption pluginPromptOption = subOptions.get(i);
            // Null entries are skipped, so the child list can be shorter than subOptions.
            if (pluginPromptOption != null)
                subItemsList.add(getItem(pluginPromptOption, parentDialogItem));
        }

        return subItemsList;
    }

    /**
     * convert PluginPromptOption to InstabugDialogItem
     */
    public InstabugDialogItem getItem(PluginPromptOption pluginPromptOption, InstabugDialogItem parent) {

        final InstabugDialogItem instabugDialogItem;
        // An order of -1 produces an InstabugDialogAction. Any other order, for example 2,
        // produces a plain InstabugDialogItem that keeps that order.
        if (pluginPromptOption.getOrder() == -1) {
            instabugDialogItem = new InstabugDialogAction();
            instabugDialogItem.setOrder(-1);
        } else {
            instabugDialogItem = new InstabugDialogItem();
            instabugDialogItem.setOrder(pluginPromptOption.getOrder());
        }
        instabugDialogItem.setResDrawable(pluginPromptOption.getIcon());
        instabugDialogItem.setTitle((pluginPromptOption.getTitle()));
        instabugDialogItem.setDescription(pluginPromptOption.getDescription());
        instabugDialogItem.setBadge(pluginPromptOption.getNotificationCount());
        instabugDialogItem.setInitialScreenshotRequired(pluginPromptOption.isInitialScreenshotRequired());
        instabugDialogItem.setParent(parent);

        // The item is built before its children so getSubItems can pass it as their parent. The
        // recursion goes as deep as the sub-option nesting.
        ArrayList<InstabugDialogItem> subItems = getSubItems(pluginPromptOption.getSubOptions(), instabugDialogItem);
        instabugDialogItem.setSubItems(subItems);

        instabugDialogItem.setIdentifier(pluginPromptOption.getPromptOptionIdentifier());
        return instabugDialogItem;
    }


    /**
     * launch the prompt options dialog with the currently available prompt options.
     */
    public void launchPromptOptionsActivity(Activity context, Uri screenshot) {

        // The title and items are built on the calling thread. Only startActivity is deferred to
        // the main thread.
        final Intent intent = InstabugDialogActivity.getIntent(context, getPromptOptionTitle(context),

                screenshot, getItems(), false);

        // Launch the extra Options activity.
        PoolProvider.postMainThreadTask(() -> context.startActivity(intent));
    }

    private ArrayList<InstabugDialogItem> getItems(ArrayList<PluginPromptOption> pluginPromptOption) {

        final ArrayList<InstabugDialogItem> instabugDialogItems = new ArrayList<>();

        // A null option list gives an empty item list. Top-level items get a null parent, which
        // separates them from sub-items.
        final int options = pluginPromptOption != null ? pluginPromptOption.size() : 0;

        for (int i = 0; i < options; i++) {
            instabugDialogItems.add(getItem(pluginPromptOption.get(i), null));
        }

        return instabugDialogItems;
    }

    /**
     * launch the prompt options dialog with the given title and dialog items.
     */
    public void launchPromptOptionsActivity(final Activity context, final Uri screenshot,
                                            final String title,
                                            final ArrayList<InstabugDialogItem> dialogItems) {

        // Here the intent is built inside the posted task, so title and dialogItems are read when
        // the task runs, not when this method is called.
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {

                final Intent intent = InstabugDialogActivity.getIntent(context, title,
                        screenshot, dialogItems, false);

                // Launch the extra Options activity.
                context.startActivity(intent);
            }
        });
    }
}
