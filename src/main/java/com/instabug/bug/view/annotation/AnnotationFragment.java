/*
 * Loads the image at the path given to newInstance into an annotation view. The file is decoded on
 * an IO thread, and the bitmap is passed to the presenter's loadViewData on the main thread.
 * setAnnotationBitmap and showToastError are the contract's calls back from the presenter. Save
 * compresses the marked-up bitmap as a PNG over the same path and pops back; cancel pops back
 * without writing anything.
 */
package com.instabug.bug.view.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.bug.R;
import com.instabug.chat.annotation.AnnotationView;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.io.FileOutputStream;
import java.io.IOException;

/** Draws on a report's screenshot; saving writes the marked-up image over the screenshot's file. */
public class AnnotationFragment extends Fragment implements AnnotationContract.View {

    private static final String KEY_PATH = "image_path";

    /**
     * Built at field initialization with this fragment as its view.
     */
    private final AnnotationPresenter presenter = new AnnotationPresenter(this);
    private AnnotationView annotationView;

    public AnnotationFragment() {
        super(R.layout.ibg_bug_lyt_annotation);
    }

    public static AnnotationFragment newInstance(String imagePath) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_PATH, imagePath);
        AnnotationFragment fragment = new AnnotationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        annotationView = view.findViewById(R.id.ibg_bug_annotation_view);
        view.findViewById(R.id.ibg_bug_btn_annotation_save).setOnClickListener(v -> save());
        view.findViewById(R.id.ibg_bug_btn_annotation_cancel).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        String path = requireArguments().getString(KEY_PATH);
        PoolProvider.postIOTask(() -> {
            // A null path skips decoding and passes null on to the presenter.
            Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
            PoolProvider.postMainThreadTask(() -> {
                // isAdded skips the hand-off if the fragment was removed while decoding ran.
                if (isAdded()) presenter.loadViewData(bitmap);
            });
        });
    }

    private void save() {
        String path = requireArguments().getString(KEY_PATH);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            annotationView.getAnnotatedBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            InstabugSDKLogger.e("IBG-BR", "Couldn't save the annotated screenshot", e);
        }
        // The screen closes whether or not the write succeeded; a failure only reaches the log.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void setAnnotationBitmap(Bitmap result) {
        annotationView.setBitmap(result);
    }

    @Override
    public void showToastError() {
        Toast.makeText(requireContext(), R.string.ibg_bug_annotation_error, Toast.LENGTH_SHORT).show();
        // After the toast the screen closes, returning to the report.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }
}
