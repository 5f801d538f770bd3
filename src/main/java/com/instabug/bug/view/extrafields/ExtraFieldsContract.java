package com.instabug.bug.view.extrafields;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;

/** The extra fields screen, as its presenter drives it (fields by position). */
interface ExtraFieldsContract {

    interface View extends BaseContract.View<Fragment> {

        void clearError(int position);

        void focusAndSetError(int position);
    }
}
