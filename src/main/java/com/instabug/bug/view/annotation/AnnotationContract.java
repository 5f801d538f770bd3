/*
 * Contract the annotation presenter drives: it gets a bitmap to annotate or an error-toast
 * request.
 */
package com.instabug.bug.view.annotation;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;

interface AnnotationContract {

    interface View extends BaseContract.View<Fragment> {

        void showToastError();

        void setAnnotationBitmap(Bitmap result);
    }
}
