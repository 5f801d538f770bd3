/*
 * Exercises the report screen, ReportingContainerActivity, against a stub backend built from the
 * JSON route list passed to startSdk. Each route names a method, a path and the body the stub
 * answers with, and awaitRequest returns the request the stub captured. The tests cover a bug sent
 * with message and email, a frustrating-experience external id synced before or while its report
 * is open, a missing email blocking send, a finished screen recording attached to the live bug,
 * and required extended fields. State is shared through the LiveBugManager and BugSettings
 * singletons, and any BugSettings a test changes is restored in a finally block.
 */
package com.instabug.bug

import android.app.Activity
import android.net.Uri
import android.widget.EditText
import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.screenrecording.ExternalScreenRecordHelper
import com.instabug.bug.view.reporting.ReportingContainerActivity
import com.instabug.library.OnSdkDismissCallback
import com.instabug.library.core.eventbus.ScreenRecordingEventBus
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus
import com.instabug.library.internal.video.ScreenRecordingEvent
import com.instabug.library.model.Attachment
import com.instabug.library.util.threading.PoolProvider
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportScreenTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun aBugReportTypedAndSentReachesTheBackendAndEndsTheFlow() {
        // The stub answers POST /bugs with id "srv-2"; the returned backend records each request
        // for the assertions below.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-2"}}]}""")
        var dismissed: Pair<OnSdkDismissCallback.DismissType, OnSdkDismissCallback.ReportType>? = null
        // Holds the last dismiss type and report type given to the callback; it stays null if the
        // callback never fires.
        BugReporting.setOnDismissCallback { type, report -> dismissed = type to report }
        val intent = ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug")
        val controller = Robolectric.buildActivity(ReportingContainerActivity::class.java, intent).setup()
        val activity = controller.get()

        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Checkout button is dead")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        // With both message and email filled, the send click is expected to finish the activity
        // synchronously, as the next assertion requires.
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        assertTrue(activity.isFinishing)
        // The callback result is checked only after pause, stop and destroy, so the test allows
        // the dismissal to be reported at any point up to destroy rather than on the click itself.
        controller.pause().stop().destroy()
        assertEquals(OnSdkDismissCallback.DismissType.SUBMIT to OnSdkDismissCallback.ReportType.BUG, dismissed)
        // Waits up to 5000 ms for the upload; the message text is sent as the title field and the
        // typed email as the email field.
        val report = backend.awaitRequest("POST", "/bugs", 5000)
        assertEquals("Checkout button is dead", JSONObject(report.body).getString("title"))
        assertEquals("me@example.com", JSONObject(report.body).getString("email"))
    }

    @Test
    fun aFrustratingExperienceReportSyncedBeforeItWasSavedIsUploadedWithTheExperiencesId() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-4"}}]}""")
        // the experience is synced before its report is chosen: its id waits for the saved report
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(7L, "fe-7"))
        val io = PoolProvider.getInstance().ioExecutor
        // Waits until the io pool has finished every task it was given, so handling of the sync
        // event has run before the bug is created.
        SdkTestSupport.awaitCondition { io.completedTaskCount == io.taskCount }
        // The live bug carries only internal id 7; the upload must fill in "fe-7" from the earlier
        // sync.
        LiveBugManager.getInstance().bug = Bug().apply { type = "Frustrating experience"; frustratingExperienceInternalId = 7L }
        // The screen is opened with the hanging-bug intent, so the send below acts on the live bug
        // just set instead of a new one.
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java,
            ReportingActivityLauncher.newHangingBugIntent(SdkTestSupport.application())).setup().get()
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Froze on scroll")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        val report = JSONObject(backend.awaitRequest("POST", "/bugs", 5000).body)
        // The external id is sent as frustrating_experience_id.
        assertEquals("fe-7", report.getString("frustrating_experience_id"))
    }

    @Test
    fun aFrustratingExperienceSyncedWhileItsReportIsOpenIsUploadedWhenTheReportIsSent() {
        // Feature flags the stub serves: proactive reporting on, no delay after a detection, and a
        // one-second minimum gap between dialogs.
        val features = """{"proactive_reporting":{"enabled":true,"modal_delay_after_detection_seconds":0,"gap_between_modals_seconds":1}}"""
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features},
            {"method":"POST","path":"/bugs","body":{"id":"srv-5"}}]}""")
        // Proactive reporting is also enabled on the client, so both the served flags and the
        // local configuration say it is on.
        BugReporting.setProactiveReportingConfigurations(ProactiveReportingConfigs.Builder().isEnabled(true).build())
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        // awaitCondition returns whether the condition became true, so the assertion fails if the
        // provider never reports enabled.
        assertTrue(SdkTestSupport.awaitCondition { ServiceLocator.getProactiveReportingConfigProvider().isEnabled() })
        // 1100 ms is just past the one-second gap served above.
        Thread.sleep(1100) // the gap since an earlier dialog
        // A detection with internal id 8, which is expected to open the proactive reporting dialog
        // from the foreground activity.
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Detected("ui_hang", 8L))
        lateinit var dialogIntent: android.content.Intent
        // nextStartedActivity removes the intent from the queue, so it is kept the moment the poll
        // finds it.
        assertTrue(SdkTestSupport.awaitCondition { shadowOf(app).nextStartedActivity?.also { dialogIntent = it } != null })
        val dialog = Robolectric.buildActivity(ProactiveReportingDialogActivity::class.java, dialogIntent).setup().get()
        // Accepting the alert's positive button starts the report screen from the dialog activity.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()

        // the experience syncs while the reporter writes
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(8L, "fe-8"))
        // Waits until the open report's live bug holds "fe-8", so the send below cannot race the
        // sync.
        assertTrue(SdkTestSupport.awaitCondition { LiveBugManager.getInstance().bug?.frustratingExperienceExternalId == "fe-8" })
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Hung on checkout")
        activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.setText("me@example.com")
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()

        val report = JSONObject(backend.awaitRequest("POST", "/bugs", 5000).body)
        assertEquals("fe-8", report.getString("frustrating_experience_id"))
        // After the bug upload, state logs go to a path built from the id the stub returned,
        // "srv-5".
        assertTrue(backend.awaitRequest("POST", "/bugs/srv-5/state_logs", 5000) != null)
    }

    @Test
    fun aMissingEmailKeepsTheReportOpen() {
        SdkTestSupport.startSdk()
        // A feedback report with a message but no email, which must not be sent.
        val intent = ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "feedback")
        val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("More dark mode")
        activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()
        // The screen stays open and marks the email field with an error instead.
        assertTrue(!activity.isFinishing)
        assertTrue(activity.findViewById<EditText>(R.id.ibg_bug_et_email)!!.error != null)
    }

    @Test
    fun aFinishedScreenRecordingIsAttachedToTheLiveBugAndTheReportReopens() {
        SdkTestSupport.startSdk()
        // A plain foreground activity, used to observe the report screen being started again.
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The live bug that the recording is expected to attach to.
        LiveBugManager.getInstance().bug = Bug().apply { type = "bug" }
        // The helper is started before the event is posted; the test relies on this order for the
        // event to be taken up as the helper's recording.
        ExternalScreenRecordHelper.getInstance().start()
        // A recording event carrying the video file's uri; the recorder itself never runs.
        ScreenRecordingEventBus.getInstance().post(ScreenRecordingEvent(2, Uri.parse("file:///data/video.mp4")))

        // single() fails unless the bug has exactly one attachment, which must be an EXTRA_VIDEO.
        assertEquals(Attachment.Type.EXTRA_VIDEO, LiveBugManager.getInstance().bug!!.attachments.single().type)
        val next = shadowOf(current).nextStartedActivity
        assertEquals(ReportingContainerActivity::class.java.name, next.component!!.className)
        // The report is reopened with EXTRA_HANGING true, so it resumes the live bug that now
        // holds the video.
        assertTrue(next.getBooleanExtra(ReportingActivityLauncher.EXTRA_HANGING, false))
    }

    @Test
    fun requiredExtraFieldsAreAskedAfterTheMessageAndSentInItAsJson() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","body":{"id":"srv-3"}}]}""")
        // Required extended fields are turned on and the email field is hidden, so the send below
        // is not held back by a missing email.
        BugSettings.getInstance().setExtendedBugReportState(ExtendedBugReport.State.ENABLED_WITH_REQUIRED_FIELDS)
        BugSettings.getInstance().setEmailFieldVisibility(false)
        // BugSettings is a singleton, so finally restores both settings even when an assertion
        // fails.
        try {
            val intent = ReportingActivityLauncher.newIntent(SdkTestSupport.application(), "bug")
            val activity = Robolectric.buildActivity(ReportingContainerActivity::class.java, intent).setup().get()
            activity.findViewById<EditText>(R.id.ibg_bug_et_message)!!.setText("Crash on pay")
            activity.findViewById<android.view.View>(R.id.ibg_bug_btn_send)!!.performClick()
            // Idles the main looper so the extra-fields page shown after the first send is built
            // before it is inspected.
            shadowOf(android.os.Looper.getMainLooper()).idle()

            val fields = activity.findViewById<android.view.ViewGroup>(R.id.ibg_bug_extra_fields_container)!!
            assertEquals(3, fields.childCount)
            activity.findViewById<android.view.View>(R.id.ibg_bug_btn_extra_send)!!.performClick()
            // Sending with the fields empty puts an error on the first one and keeps the screen
            // open.
            assertTrue((fields.getChildAt(0) as EditText).error != null)
            assertTrue(!activity.isFinishing)

            (0 until 3).forEach { (fields.getChildAt(it) as EditText).setText("v$it") }
            activity.findViewById<android.view.View>(R.id.ibg_bug_btn_extra_send)!!.performClick()
            assertTrue(activity.isFinishing)
            // The title becomes a JSON array string: entry 0 holds the message and entries 1 to 3
            // hold the three fields, so "v2" lands at index 3.
            val title = org.json.JSONArray(JSONObject(backend.awaitRequest("POST", "/bugs", 5000).body).getString("title"))
            assertEquals("Crash on pay", title.getJSONObject(0).getString("value"))
            assertEquals("v2", title.getJSONObject(3).getString("value"))
        } finally {
            BugSettings.getInstance().setExtendedBugReportState(ExtendedBugReport.State.DISABLED)
            BugSettings.getInstance().setEmailFieldVisibility(true)
        }
    }
}
