/*
 * Checks that downloading an announcement's assets fetches each option's icon and stores its file
 * path and a status of 1 in the surveys preferences. When the icon's URL has no route, status 2 is
 * stored instead.
 */
package com.instabug.survey.announcements

import android.content.SharedPreferences
import com.instabug.survey.announcements.cache.NewFeaturesAssetsHelper
import com.instabug.survey.announcements.models.Announcement
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnouncementAssetsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    /**
     * The preferences getter is a static method, hence the null receiver passed to invoke.
     */
    private val prefs
        get() = Class.forName("com.instabug.survey.preferences.PreferencesKt")
            .getMethod("getSurveysPreferences").invoke(null) as SharedPreferences

    /**
     * The option id is set to the announcement id, so for 31 the stored path key below repeats 31.
     */
    private fun announcement(id: Int, iconUrl: String) = Announcement().apply {
        fromJson("""{"id":$id,"type":100,"announcement_items":[{"id":1,"options":[{"id":$id,"title":"Dark mode","icon_url":"$iconUrl"}]}]}""")
    }

    @Test
    fun iconsAreDownloadedAndRecordedOrTheFailureIsRecorded() {
        // The served body is the JSON text {"png":1}, which the check on the saved file looks for.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/icons/dark.png","body":{"png":1}}]}""")
        val done = announcement(31, backend.baseUrl() + "/icons/dark.png")
        NewFeaturesAssetsHelper.downloadAssets(done)
        assertTrue(SdkTestSupport.awaitCondition { prefs.getInt("announcement_assets_status_31", 0) == 1 })
        assertEquals(1, done.assetsStatus)
        assertTrue(java.io.File(prefs.getString("announcement_asset_31_31", null)!!).readText().contains("png"))

        NewFeaturesAssetsHelper.downloadAssets(announcement(32, backend.baseUrl() + "/icons/missing.png"))
        assertTrue(SdkTestSupport.awaitCondition { prefs.getInt("announcement_assets_status_32", 0) == 2 })
    }
}
