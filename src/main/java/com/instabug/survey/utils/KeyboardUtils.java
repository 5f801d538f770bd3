/*
 * Shows and hides the soft keyboard for an activity through the system input method service; each
 * call does nothing when that service isn't available.
 */
package com.instabug.survey.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hide(Activity activity) {
        View focused = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the focused view's window token, so with no focused view nothing is
        // hidden.
        if (focused != null && manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
