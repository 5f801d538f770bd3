/*
 * Implements the screen-recording contract by handing each call straight to the
 * InternalAutoScreenRecorderHelper singleton. It keeps no state of its own apart from its single
 * lazily created instance.
 */
package com.instabug.bug.screenrecording;

import android.net.Uri;

import com.instabug.library.internal.video.InternalAutoScreenRecorderHelper;
import com.instabug.library.internal.video.ScreenRecordingContract;

public class ExternalAutoScreenRecordHelper implements ScreenRecordingContract {
    private static ExternalAutoScreenRecordHelper INSTANCE;

    private ExternalAutoScreenRecordHelper(){

    }

    public static ExternalAutoScreenRecordHelper getInstance(){
        // The instance is created on the first call and the same one is returned afterwards.
        if(INSTANCE == null){
            INSTANCE = new ExternalAutoScreenRecordHelper();
        }
        return INSTANCE;
    }

    @Override
    public void clear() {
        InternalAutoScreenRecorderHelper.getInstance().clear();
    }

    @Override
    public void delete() {
        InternalAutoScreenRecorderHelper.getInstance().delete();
    }

    @Override
    public Uri getAutoScreenRecordingFileUri() {
        return InternalAutoScreenRecorderHelper.getInstance().getAutoScreenRecordingFileUri();
    }

    @Override
    public boolean isEnabled() {
        return InternalAutoScreenRecorderHelper.getInstance().isEnabled();
    }
}
