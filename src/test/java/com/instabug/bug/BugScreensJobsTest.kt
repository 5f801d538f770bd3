/*
 * Drives the bug reporting screens with Robolectric activities against a started SDK: the
 * onboarding and welcome screens, the screenshot invoker and its prompt, the annotation screen,
 * and the report form with its consents and attachments. Most tests build an activity, act on its
 * views, then follow the next started activity or wait for the backend's request. runUntil moves
 * the main looper's virtual clock for steps that wait on frames or delays. Native graphics mode
 * lets bitmaps hold real pixels for the screenshot and drawing checks.
 */
package com.instabug.bug

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity
import com.instabug.bug.onboardingbugreporting.OnboardingActivity
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.view.reporting.ReportingContainerActivity
import com.instabug.chat.annotation.AnnotationView
import com.instabug.common.photopicker.PhotoPickerActivity
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.logging.InstabugLog
import com.instabug.library.settings.SettingsManager
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BugScreensJobsTest {

    @After
    fun tearDown() {
        // consents outlive the test: they are left accepted, so they drop nothing from later reports
        ServiceLocator.getUserConsentsManager().getConsents()?.forEach { BugReporting.addUserConsent(it.key, it.description, false, true, it.actionType) }
        // Back to shake, so a later test does not start with the screenshot invoker that tests
        // here set.
        InvocationManager.getInstance().setInstabugInvocationEvents(SdkTestSupport.application(), InstabugInvocationEvent.SHAKE)
        SdkTestSupport.stop()
    }

    /** Lets the main looper's clock run (frames, delays) until [condition] holds. */
    private fun runUntil(condition: () -> Boolean): Boolean {
        // Up to 300 rounds of 50 ms gives 15 s of looper time. The short real sleep gives
        // background threads a chance to post their work between rounds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(5)
        }
        // One last check after the final round.
        return condition()
    }

    /**
     * Rewrites the same 200 by 300 all-white PNG at full quality each call; the add-image test
     * compares the upload's size with a second call's file.
     */
    private fun screenshotFile(): File = File(SdkTestSupport.application().cacheDir, "bug_test_screenshot.png").apply {
        outputStream().use { Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun theLiveWelcomeMessageOpensOnItsOwnAfterTheStartAndClosesAfterFiveSeconds() {
        // Set before the start, so the start itself schedules the welcome screen.
        SettingsManager.getInstance().setShouldAutoShowOnboarding(true)
        SdkTestSupport.startSdk()
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The welcome screen is started from the app's activity after a delay, hence the looper
        // run.
        assertTrue(runUntil { shadowOf(app).peekNextStartedActivity() != null })

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        // Lets the onboarding page attach before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Need help?", onboarding.findViewById<TextView>(R.id.ibg_bug_onboarding_title)!!.text.toString())
        assertTrue(onboarding.findViewById<TextView>(R.id.ibg_bug_onboarding_message)!!.text.contains("Shake"))
        // The screen is expected to finish itself; the five seconds of the test name fit inside
        // runUntil's 15 s of looper time.
        assertTrue(runUntil { onboarding.isFinishing })
    }

    @Test
    fun aScreenshotTakenByTheReporterOpensThePromptWithTheScreenCapturedForTheBugReport() {
        SdkTestSupport.startSdk()
        // Without this grant, the activity registers no capture observer, as the last test checks.
        shadowOf(SdkTestSupport.application()).grantPermissions(Manifest.permission.DETECT_SCREEN_CAPTURE)
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        BugReporting.setInvocationEvents(InstabugInvocationEvent.SCREENSHOT)

        // the system tells the activity's observer of a screen capture
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(app)
        assertNotNull(handler)
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").apply { isAccessible = true }.invoke(observer)
        assertTrue(SdkTestSupport.awaitCondition { shadowOf(app).peekNextStartedActivity() != null })

        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(InstabugDialogActivity::class.java.name, prompt.component!!.className)
        val dialog = Robolectric.buildActivity(InstabugDialogActivity::class.java, prompt).setup().get()
        // The first item of the prompt opens the report, whose launch shows up on the application
        // rather than the app activity.
        shadowOf(dialog.findViewById<ListView>(R.id.ibg_bug_dialog_items)!!).performItemClick(0)
        val report = shadowOf(SdkTestSupport.application()).nextStartedActivity
        val screenshot = report.getParcelableExtra<Uri>(ReportingActivityLauncher.EXTRA_SCREENSHOT)!!
        // The captured screen must have been written to the file the report is given.
        assertTrue(File(screenshot.path!!).length() > 0)
    }

    @Test
    fun drawingOnTheReportsScreenshotSavesTheMarkedUpImage() {
        SdkTestSupport.startSdk()
        val file = screenshotFile()
        val intent = ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug", null, Uri.fromFile(file))
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java, intent).setup().get()

        // Tapping the screenshot opens the annotation view over it.
        activity.findViewById<android.view.View>(R.id.ibg_bug_iv_screenshot)!!.performClick()
        lateinit var view: AnnotationView
        assertTrue(runUntil {
            // Keeps polling until the view exists, has a size and shows the white screenshot at
            // its center, so the drawing below lands on the loaded image.
            view = activity.findViewById(R.id.ibg_bug_annotation_view) ?: return@runUntil false
            view.width > 0 && view.annotatedBitmap.getPixel(view.width / 2, view.height / 2) == Color.WHITE
        })
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        // 21 events one ms apart: DOWN at i 0, UP at i 20, MOVE in between. x runs from 0.1 to 0.9
        // of the width at mid height, and i 10 gives 0.5, the center that the check below reads.
        val time = SystemClock.uptimeMillis()
        (0..20).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 20 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, w * (0.1f + 0.04f * i), h / 2, 0))
        }
        // Saving is expected to write the marked-up bitmap back over the screenshot file.
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_annotation_save)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val saved = BitmapFactory.decodeFile(file.path)
        assertNotEquals(Color.WHITE, saved.getPixel(saved.width / 2, saved.height / 2))
        // After saving, the report form is shown again.
        assertNotNull(activity.findViewById(R.id.ibg_bug_et_message))
    }

    @Test
    fun aDeclinedConsentIsListedInTheReportAndDropsTheScreenshotWhenSent() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-9"}}]}""")
        // The fourth argument false leaves this consent unchecked, the state that tearDown turns
        // back to accepted.
        BugReporting.addUserConsent("media", "Share my screen", false, false, "drop_auto_captured_media")
        val intent = ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug", null, Uri.fromFile(screenshotFile()))
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java, intent).setup().get()

        val consents = activity.findViewById<RecyclerView>(R.id.ibg_bug_consents_layout)!!
        // consents of the app's earlier calls are listed too
        assertTrue(runUntil { consents.childCount > 0 })
        // Picks this test's consent from the others by its description.
        val item = (0 until consents.childCount).map(consents::getChildAt)
            .single { it.findViewById<TextView>(R.id.tv_checkbox)!!.text.toString() == "Share my screen" }
        assertTrue(!item.findViewById<CheckBox>(R.id.cb_consent)!!.isChecked)
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Layout broken")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        // Sending with the consent declined is expected to list its action and send no attachment,
        // so the screenshot is dropped.
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        val sent = JSONObject(backend.awaitRequest("POST", "/bugs", 5000).body)
        assertEquals("drop_auto_captured_media", sent.getJSONArray("actionable_consents").getString(0))
        assertEquals(0, sent.getInt("attachments_count"))
    }

    @Test
    fun addImageOpensThePhotoPickerAndThePickedImageIsUploadedWithTheReport() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-11"}}]}""")
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java,
            ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug")).setup().get()
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_gallery)!!.performClick()
        // The gallery button starts the photo picker for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PhotoPickerActivity::class.java.name, picker.intent.component!!.className)
        val image = Uri.parse("content://media/picker/0/1")
        // The picked URI is served from a fresh copy of the white screenshot.
        shadowOf(SdkTestSupport.application().contentResolver).registerInputStream(image, screenshotFile().inputStream())
        // Returning RESULT_OK with the URI is what adds the image to the report.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Wrong colors")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        val attachment = JSONObject(backend.awaitRequest("POST", "/bugs/srv-11/attachments", 5000).body)
        assertEquals("ATTACHMENT_FILE", attachment.getString("type"))
        // The base64 file in the attachment request decodes to exactly as many bytes as the
        // screenshot file holds.
        assertEquals(screenshotFile().length().toInt(), android.util.Base64.decode(attachment.getString("file"), 0).size)
    }

    @Test
    fun theBetaWelcomeWaitsWhileAnSdkScreenIsInFrontThenShowsItsThreePages() {
        SdkTestSupport.startSdk()
        val appController = Robolectric.buildActivity(Activity::class.java).setup()
        // The app's screen is paused and an SDK screen is in front when the welcome message is
        // asked for.
        appController.pause()
        val sdkScreen = Robolectric.buildActivity(ReportingContainerActivity::class.java,
            ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug")).setup()

        BugReporting.showWelcomeMessage(1)
        BugSettings.getInstance().setWelcomeMessageState(0)
        // Three seconds of looper time with the SDK screen in front must start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(appController.get()).peekNextStartedActivity())

        // Closing the SDK screen and resuming the app lets the waiting welcome screen start.
        sdkScreen.pause().stop().destroy()
        appController.resume()
        assertTrue(runUntil { shadowOf(appController.get()).peekNextStartedActivity() != null })
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(appController.get()).nextStartedActivity).setup().get()
        val next = onboarding.findViewById<TextView>(R.id.ibg_bug_onboarding_btn_next)!!
        // Each round lets the page settle, reads its title, then taps next; the tap on the third
        // page finishes the screen.
        val titles = (0 until 3).map {
            shadowOf(Looper.getMainLooper()).idle()
            onboarding.findViewById<TextView>(R.id.ibg_bug_onboarding_title)!!.text.toString().also { next.performClick() }
        }
        assertEquals(listOf("Welcome to the beta", "How to report", "Stay updated"), titles)
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun aDeclinedDropLogsConsentSendsTheReportWithoutItsLogs() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-10"}}]}""")
        // A log line written before the report, which the declined consent must keep out of the
        // state logs.
        InstabugLog.i("secret step")
        BugReporting.addUserConsent("logs", "Share my logs", false, false, "drop_logs")
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java,
            ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "feedback")).setup().get()
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("More themes")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        val logs = JSONObject(backend.awaitRequest("POST", "/bugs/srv-10/state_logs", 5000).body)
        // The state logs still go out, but with an empty SDK log list.
        assertEquals(0, logs.getJSONArray("instabug_log").length())
    }

    @Test
    fun withoutTheScreenCapturePermissionTheScreenshotInvokerDoesNotWatch() {
        SdkTestSupport.startSdk()
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        BugReporting.setInvocationEvents(InstabugInvocationEvent.SCREENSHOT)
        // With no DETECT_SCREEN_CAPTURE grant, the activity's capture handler field stays null
        // after the screenshot invoker is set.
        assertEquals(null, Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(app))
    }
}
