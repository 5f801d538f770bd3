/*
 * Opens the system picker for images and videos and hands the chosen item back to the caller as an
 * activity result. onCreate registers the launcher and launches it on a fresh start. onUriReady
 * then sets RESULT_OK with the URI as the intent data, or RESULT_CANCELED with null data when
 * nothing is picked, and finishes the activity.
 */
package com.instabug.common.photopicker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import com.instabug.library._InstabugActivity
import com.instabug.library.util.StatusBarUtils

class PhotoPickerActivity : ComponentActivity(), _InstabugActivity {

    private lateinit var pickMedia: ActivityResultLauncher<PickVisualMediaRequest>

    private fun initPicker() =
        registerForActivityResult(PickVisualMedia(), ::onUriReady)

    private fun onUriReady(uri: Uri?) {
        setResult(if (uri == null) RESULT_CANCELED else RESULT_OK, Intent().setData(uri))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarForDialog(this)
        // Registration happens in onCreate so the launcher exists before the activity starts,
        // which is also what lets a result reach it after recreation.
        pickMedia = initPicker()
        // After a recreation the picker launched before is still open and its result comes back.
        if (savedInstanceState == null) pickMedia.launch(PickVisualMediaRequest(ImageAndVideo))
    }

}
