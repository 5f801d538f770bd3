/*
 * Passes a loaded bitmap to the annotation view: a non-null bitmap is set for annotation, a null
 * one shows an error toast instead.
 */
package com.instabug.bug.view.annotation;

import android.graphics.Bitmap;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;

class AnnotationPresenter extends BasePresenter<AnnotationContract.View> implements BaseContract.Presenter {
    AnnotationPresenter(AnnotationContract.View view) {
        super(view);
    }

    void loadViewData(Bitmap bitmap) {
        // The view is held through a reference that may be unset or cleared; then the result is
        // dropped.
        if (view != null) {
            AnnotationContract.View viewReference = view.get();
            if (viewReference != null) {
                if (bitmap != null) {
                    viewReference.setAnnotationBitmap(bitmap);
                } else {
                    viewReference.showToastError();
                }
            }
        }
    }
}
