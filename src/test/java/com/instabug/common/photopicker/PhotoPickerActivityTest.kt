/*
 * Tests the photo picker activity under Robolectric. On creation, the activity launches the system
 * image-pick intent for a result, then returns whatever that picker answers as its own result and
 * finishes. pickAndAnswer drives that round trip for the first two tests, and the third checks
 * that recreating the activity does not launch the picker again.
 */
package com.instabug.common.photopicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoPickerActivityTest {

    /**
     * Builds and fully starts the activity, checks that the intent it started is the image-pick
     * action, then feeds that same intent back with the given result code and data.
     */
    private fun pickAndAnswer(resultCode: Int, data: Intent?): Activity {
        val activity = Robolectric.buildActivity(PhotoPickerActivity::class.java).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        return activity
    }

    @Test
    fun returnsThePickedImage() {
        val image = Uri.parse("content://media/picker/0/1")
        val activity = pickAndAnswer(Activity.RESULT_OK, Intent().setData(image))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(image, shadowOf(activity).resultIntent.data)
    }

    @Test
    fun aClosedPickerReturnsCanceled() {
        val activity = pickAndAnswer(Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent.data)
    }

    @Test
    fun aRecreatedPickerDoesNotOpenASecondPicker() {
        val controller = Robolectric.buildActivity(PhotoPickerActivity::class.java).setup()
        // Consumes the first started intent, so the check below sees only what the recreated
        // activity starts.
        shadowOf(controller.get()).nextStartedActivityForResult
        controller.recreate()
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }
}
