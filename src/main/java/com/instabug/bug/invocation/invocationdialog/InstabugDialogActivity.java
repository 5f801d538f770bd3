/*
 * Shows a list screen built from intent extras: a title and dialog items whose titles carry their
 * badge counts. Tapping an item with sub-items replaces the list with those sub-items. Tapping a
 * leaf looks for the prompt option with the same identifier among InvocationManager's available
 * options, invokes it with the screenshot from the intent, and finishes. An intent with the
 * dismiss flag finishes at once and shows nothing.
 */
package com.instabug.bug.invocation.invocationdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.instabug.bug.R;
import com.instabug.bug.invocation.InvocationManager;
import com.instabug.library.core.plugin.PluginPromptOption;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The prompt: the title and the parts' options; choosing one opens its sub-options or invokes it.
 * Items come by order, actions (order -1) after them.
 */
public class InstabugDialogActivity extends Activity implements com.instabug.library._InstabugActivity {

    /**
     * These keys are shared by getIntent and onCreate, so both read and write the same strings.
     */
    private static final String EXTRA_TITLE = "ibg_dialog_title";
    private static final String EXTRA_SCREENSHOT = "ibg_dialog_screenshot";
    private static final String EXTRA_ITEMS = "ibg_dialog_items";
    private static final String EXTRA_DISMISS = "ibg_dialog_dismiss";

    public static Intent getIntent(Context context, @Nullable String title, @Nullable Uri screenshotUri,
                                   @Nullable ArrayList<InstabugDialogItem> items, boolean dismissAtOnce) {
        // NEW_TASK lets a context that is not an activity start this screen; the ArrayList goes in
        // as a Serializable extra.
        return new Intent(context, InstabugDialogActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SCREENSHOT, screenshotUri)
                .putExtra(EXTRA_ITEMS, items)
                .putExtra(EXTRA_DISMISS, dismissAtOnce)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dismiss intent finishes before any layout is set, so nothing is drawn.
        if (getIntent().getBooleanExtra(EXTRA_DISMISS, false)) {
            finish();
            return;
        }
        setContentView(R.layout.ibg_bug_lyt_dialog);
        ((TextView) findViewById(R.id.ibg_bug_dialog_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        // Missing items give an empty list instead of a null.
        ArrayList<InstabugDialogItem> items = (ArrayList<InstabugDialogItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);
        show(items == null ? new ArrayList<>() : items);
    }

    private void show(ArrayList<InstabugDialogItem> items) {
        ArrayList<InstabugDialogItem> sorted = new ArrayList<>(items);
        // Actions rank as Integer.MAX_VALUE, so they sort after every item, while the others go by
        // getOrder; for example orders 2 and 0 plus an action give 0, 2, action. The sort is
        // stable, so equal orders keep their given order.
        Collections.sort(sorted, (a, b) -> Integer.compare(rank(a), rank(b)));
        ArrayList<String> titles = new ArrayList<>();
        for (InstabugDialogItem item : sorted) {
            // A badge of 0 or less shows the bare title; a badge of 3 gives "Title (3)".
            titles.add(item.getBadge() > 0 ? item.getTitle() + " (" + item.getBadge() + ")" : item.getTitle());
        }
        ListView list = findViewById(R.id.ibg_bug_dialog_items);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Positions line up with titles because both come from the same sorted list of this call.
        list.setOnItemClickListener((parent, view, position, id) -> choose(sorted.get(position)));
    }

    private static int rank(InstabugDialogItem item) {
        return item instanceof InstabugDialogAction ? Integer.MAX_VALUE : item.getOrder();
    }

    private void choose(InstabugDialogItem item) {
        if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
            // The same activity shows the sub-items, and the screenshot extra stays available for
            // when a leaf is chosen.
            show(item.getSubItems());
            return;
        }
        Uri screenshot = getIntent().getParcelableExtra(EXTRA_SCREENSHOT);
        for (PluginPromptOption option : InvocationManager.getInstance().getAvailablePromptOptions()) {
            // Options are matched by identifier; if none matches, nothing is invoked but the
            // screen still finishes.
            if (option.getPromptOptionIdentifier() == item.getIdentifier()) {
                option.invoke(screenshot);
                break;
            }
        }
        finish();
    }
}
