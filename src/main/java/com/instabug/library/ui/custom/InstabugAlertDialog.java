package com.instabug.library.ui.custom;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/** The SDK's alert: a title, a message and up to two buttons. */
public final class InstabugAlertDialog {

    private InstabugAlertDialog() {
    }

    public static class Builder {
        private final Activity activity;
        @Nullable
        private String title;
        @Nullable
        private String message;
        private boolean cancellable = true;
        @Nullable
        private String positiveText;
        @Nullable
        private String negativeText;
        @Nullable
        private DialogInterface.OnClickListener positiveListener;
        @Nullable
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(@Nullable String message) {
            this.message = message;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        @Nullable
        public AlertDialog show() {
            if (activity.isFinishing()) return null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title).setMessage(message).setCancelable(cancellable);
            if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
            if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
            return builder.show();
        }
    }
}
