/*
 * Builds and shows an app-rating dialog from a caller-supplied layout resource, filling in
 * whichever of its known views that layout contains. Builder keeps the activity through a weak
 * reference. Its build() passes the collected settings to show(), which inflates the layout, looks
 * up the optional views by ID, themes them, sets their texts and wires their clicks. Every button
 * click dismisses the dialog before reporting to the CustomDialogListener, so whatever the
 * listener shows next appears once this dialog is gone. Nothing is shown when the activity has
 * been collected or is finishing.
 */
package com.instabug.survey.ui.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.instabug.library.Feature;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.AccessibilityUtils;
import com.instabug.survey.R;

import java.lang.ref.WeakReference;

/**
 * Custom dialog that can be used in the existing app rating surveys.
 * you provide your own layout ( the content) like positive, negative and close button along the dialog layout,
 * but it works like a normal dialog, dismissing itself when positive and negative buttons are clicked and calling
 * the {@link CustomDialogListener} interface functions.
 */
public abstract class CustomQuestionDialog {

    /**
     * Interface to listen to the different states of the dialog action's.
     */
    interface CustomDialogListener {
        /**
         * Reported after the positive button has dismissed the dialog.
         */
        void onPositiveActionCalled();

        /**
         * Reported after the negative button has dismissed the dialog.
         */
        void onNegativeActionCalled();

        /**
         * Reported after the close button has dismissed the dialog.
         */
        void onDismissActionCalled();
    }

    // colors the buttons and the illustration according to the current Instabug theme (light or dark)
    private static void applyTheme(final Button positiveButton, final Button negativeButton, final AppCompatImageView illustrationImageView) {
        // Any theme other than InstabugColorThemeLight takes the dark branch, and the two branches
        // swap black and white so the positive button's text always contrasts with its background.
        final InstabugColorTheme theme = InstabugCore.getTheme();
        if (theme == InstabugColorTheme.InstabugColorThemeLight) { // light theme
            positiveButton.setTextColor(Color.WHITE);
            negativeButton.setTextColor(Color.BLACK);
            positiveButton.setBackgroundColor(Color.BLACK);
            negativeButton.setBackgroundResource(R.drawable.ib_survey_bg_apprating_negative);
            // Checked here even though show() only calls this method when all three views exist.
            if (illustrationImageView != null) {
                illustrationImageView.setImageResource(R.drawable.ib_ic_survey_apprating_light);
            }
        } else { // dark theme
            positiveButton.setTextColor(Color.BLACK);
            negativeButton.setTextColor(Color.WHITE);
            positiveButton.setBackgroundColor(Color.WHITE);
            negativeButton.setBackgroundResource(R.drawable.ib_survey_bg_apprating_negative_dark);
            if (illustrationImageView != null) {
                illustrationImageView.setImageResource(R.drawable.ib_ic_survey_apprating_dark);
            }
        }
    }

    /**
     * Looks the close button up on its own by ID, so a layout without it simply skips this step.
     */
    private static void handleOptionalCloseButtonAction(final Activity activity, final View dialogLayout) {
        ImageView closeBtn = dialogLayout.findViewById(R.id.survey_partial_close_btn);
        if (closeBtn != null) {
            if (AccessibilityUtils.isTalkbackEnabled()) {
                // With TalkBack on, asks accessibility services to visit the close button after
                // the view whose ID is the root view's ID.
                closeBtn.setAccessibilityTraversalAfter(closeBtn.getRootView().getId());
            }
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Null-tolerant, so a layout missing one of the buttons just gets no listener for it.
     */
    private static void setClickListener(View view, View.OnClickListener clickListener) {
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }

    private static void setListeners(Button positiveButton, Button negativeButton, ImageView closeButton,
                                     final AlertDialog confirmationDialog, final CustomDialogListener dialogListener) {
        setClickListener(positiveButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback, so any dialog or screen the
                // callback opens comes after this one has closed.
                confirmationDialog.dismiss();
                // A null listener is allowed, and then the click only dismisses the dialog.
                if (dialogListener != null)
                    dialogListener.onPositiveActionCalled();
            }
        });

        setClickListener(negativeButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationDialog.dismiss();
                if (dialogListener != null)
                    dialogListener.onNegativeActionCalled();
            }
        });

        setClickListener(closeButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationDialog.dismiss();
                if (dialogListener != null)
                    dialogListener.onDismissActionCalled();
            }
        });
    }

    /**
     * sets the dialog content and the positive & negative buttons content.
     * <p>
     * do nothing for any UNSET values for views or content
     */
    private static void setTexts(TextView dialogContent, String content,
                                 Button positiveButton, String positiveButtonContent,
                                 Button negativeButton, String negativeButtonContent) {
        // A null string keeps whatever text the layout XML defines. For example, a null
        // negativeButtonContent leaves the negative button with its layout label.
        if (dialogContent != null && content != null) {
            dialogContent.setText(content);
        }
        if (positiveButton != null && positiveButtonContent != null) {
            positiveButton.setText(positiveButtonContent);
        }
        if (negativeButton != null && negativeButtonContent != null) {
            negativeButton.setText(negativeButtonContent);
        }
    }

    private static void show(Activity activityWeakReference, int customLayout, String content, String positiveButtonContent, String negativeButtonContent, final CustomDialogListener dialogListener) {
        // A finishing activity gets no dialog, and no listener callback ever runs.
        if (activityWeakReference.isFinishing())
            return;

        // creating the alert dialog object
        final AlertDialog alertDialog = new AlertDialog.Builder(activityWeakReference, android.R.style.Theme_Translucent_NoTitleBar).create();
        LayoutInflater inflater = activityWeakReference.getLayoutInflater();
        // inflating the custom layout res as the dialog view
        View dialogLayout = inflater.inflate(customLayout, null);
        // Together with the translucent, title-less style passed to the builder, the inflated
        // layout makes up the whole visible dialog.
        alertDialog.setView(dialogLayout);
        // The back key does not cancel this dialog, so it closes through its buttons.
        alertDialog.setCancelable(false);

        /*
         * view IDs expected in the custom XML layout (each one is optional):
         * 1- dialog content text view
         * 2- positive button
         * 3- negative button
         * 4- illustration image view
         * 5- close button
         */
        TextView dialogContent = dialogLayout.findViewById(R.id.instabug_text_view_question);
        Button positiveButton = dialogLayout.findViewById(R.id.ib_survey_btn_yes);
        Button negativeButton = dialogLayout.findViewById(R.id.ib_survey_btn_no);
        AppCompatImageView illustrationImageView = dialogLayout.findViewById(R.id.ib_survey_custom_dialog_illustration);
        ImageView closeButton = dialogLayout.findViewById(R.id.survey_partial_close_btn);

        // the theme colors are applied only when both buttons and the illustration exist in the layout
        if (positiveButton != null && negativeButton != null && illustrationImageView != null) {
            applyTheme(positiveButton, negativeButton, illustrationImageView);
        }

        setTexts(dialogContent, content, positiveButton, positiveButtonContent, negativeButton, negativeButtonContent);
        handleOptionalCloseButtonAction(activityWeakReference, dialogLayout);
        // This runs after handleOptionalCloseButtonAction. Because a View holds one click
        // listener, the close button ends up dismissing the dialog and calling
        // onDismissActionCalled.
        setListeners(positiveButton, negativeButton, closeButton, alertDialog, dialogListener);

        // The footer is handled first. The call below recolors it with the dark and light footer
        // colors only when the WHITE_LABELING feature state is ENABLED.
        InstabugCore.handlePbiFooter(dialogLayout);

        if (InstabugCore.getFeatureState("WHITE_LABELING") == Feature.State.ENABLED) {
            InstabugCore.handlePbiFooterThemeColor(dialogLayout, R.color.pbi_footer_color_dark, R.color.pbi_footer_color_light);
        }

        alertDialog.show();
    }

    /**
     * Settings are collected with chained setters, and nothing appears until build(). Strings that
     * are never set stay null, which setTexts treats as keeping the layout's own text.
     */
    public static class Builder {

        /**
         * The activity is held weakly, so a builder does not keep it from being garbage collected.
         */
        private final WeakReference<Activity> activity;
        private int layoutRes;
        private CustomDialogListener dialogListener;
        private String message;
        private String positiveCTA;
        private String negativeCTA;

        public Builder(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Shows the dialog on the referenced activity. If that activity has been collected,
         * nothing happens and no callback runs. It returns void, so it ends the setter chain.
         */
        public void build() {
            Activity currentActivity = activity.get();

            if (currentActivity != null) {
                show(currentActivity, layoutRes, message, positiveCTA, negativeCTA, dialogListener);
            }
        }

        public Builder setDialogListener(CustomDialogListener dialogListener) {
            this.dialogListener = dialogListener;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeCTA(String negativeCTA) {
            this.negativeCTA = negativeCTA;
            return this;
        }

        public Builder setPositiveCTA(String positiveCTA) {
            this.positiveCTA = positiveCTA;
            return this;
        }
    }

}
