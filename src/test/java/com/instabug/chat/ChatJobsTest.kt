/*
 * Tests the chat plugin across a started SDK session. It checks that cached chats are loaded and
 * offered through a "talk to us" prompt option, that a synced reply shows the in-app notification
 * bar whose reply button opens the chat, and that an offline chat is created and its message sent.
 * It also checks that the push token is uploaded and that the chat screen binds each message kind.
 * ChatsCacheManager and the read queue are process-wide, so they are cleared around every test.
 * startSession starts the SDK with a GET /features route that returns an empty object, adds any
 * extra routes after it, and builds a plain activity to serve as the foreground screen.
 */
package com.instabug.chat

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.instabug.bug.R
import com.instabug.chat.cache.ChatsCacheManager
import com.instabug.chat.cache.ReadQueueCacheManager
import com.instabug.chat.model.Chat
import com.instabug.chat.ui.chat.ChatActivity
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.internal.storage.cache.CacheManager
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = SdkTestSupport.application()

    @Before
    fun setUp() = ChatsCacheManager.clear()

    @After
    fun tearDown() {
        SdkTestSupport.stop()
        ChatsCacheManager.clear()
        ReadQueueCacheManager.removeAll(ReadQueueCacheManager.getAll())
    }

    /**
     * Writes one chat per line, with newlines stripped from the raw strings and a trailing
     * newline, matching the one-line-per-chat cache format.
     */
    private fun cacheChats(vararg chats: String) = File(app.cacheDir, "chats.cache").writeText(chats.joinToString("\n", postfix = "\n") { it.replace("\n", "") })

    private fun startSession(routes: String = ""): Pair<com.instabug.stubs.backend.BackendStandIn, Activity> {
        // Extra routes must begin with a comma, because they are spliced in after the features
        // route.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{}}$routes]}""")
        return backend to Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun theStartCreatesTheChatPluginWhoseWakeLoadsTheCachedChatsAndOffersTalkToUs() {
        cacheChats("""{"id":"3","chat_state":"SENT","messages":[{"id":"m1","body":"Hi","inbound":false}]}""")
        startSession()
        assertTrue(PluginsManager.getPlugins().any { it is ChatPlugin })
        // Waits for the chats disk cache to be registered; the read-queue cache is then checked
        // once, without waiting.
        assertTrue(awaitCondition { CacheManager.getInstance().getCache<Chat>("chats_disk_cache") != null })
        assertNotNull(CacheManager.getInstance().getCache<Chat>("read_queue_disk_cache_key"))
        // The cached outbound reply is unread, so the count becomes 1.
        assertTrue(awaitCondition { ChatsCacheManager.getUnreadCount() == 1 })
        // with chats held, the plugin offers "talk to us" carrying the unread count
        val talkToUs = PluginsManager.getPlugins().first { it is ChatPlugin }.promptOptions.single()
        assertEquals(1, talkToUs.notificationCount)
        assertEquals(R.drawable.ibg_core_ic_talk_to_us, talkToUs.icon)
    }

    @Test
    fun aSyncedReplyShowsTheNotificationBarAndReplyOpensItsChat() {
        val reply = """{"id":"r1","body":"We fixed it","sender_name":"Sam","messaged_at":100,"inbound":false,
            "sender_avatar_url":"http://127.0.0.1:9/sam.png"}"""
        // The sync route returns chat "5" with the reply.
        val (backend, activity) = startSession(""",{"method":"POST","path":"/chats/sync","body":{"ttl":60,"chats":[{"id":"5","messages":[$reply]}]}}""")
        assertNotNull(backend.awaitRequest("POST", "/chats/sync", 5000))
        // the avatar fails to load: the bar still slides in, its views touched on the main thread
        assertTrue(awaitCondition {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the bar is laid out 100 ms after it is added
            activity.findViewById<View>(R.id.instabug_in_app_notification)?.visibility == View.VISIBLE
        })
        // The sender name and message body come from the synced reply.
        assertEquals("Sam", activity.findViewById<TextView>(R.id.senderNameTextView)!!.text.toString())
        assertEquals("We fixed it", activity.findViewById<TextView>(R.id.senderMessageTextView)!!.text.toString())

        // The reply button starts ChatActivity through the application's start queue.
        activity.findViewById<Button>(R.id.replyButton)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, started).setup().get()
        // The chat screen's list is the first child of the content root.
        val list = chat.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        assertEquals(1, list.adapter.count)
        // Opening the chat marks the reply as read: the unread count drops to 0 and r1 is queued
        // in the read queue.
        assertEquals(0, ChatsCacheManager.getUnreadCount())
        assertEquals("r1", ReadQueueCacheManager.getAll().single().messageId)
    }

    @Test
    fun aReplyWithNoAvatarShowsTheBarToo() {
        // A reply without an avatar URL or timestamp, to show the bar does not depend on either.
        val reply = """{"id":"r2","body":"Done","sender_name":"Kim","inbound":false}"""
        val (_, activity) = startSession(""",{"method":"POST","path":"/chats/sync","body":{"chats":[{"id":"6","messages":[$reply]}]}}""")
        assertTrue(awaitCondition {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.findViewById<View>(R.id.instabug_in_app_notification)?.visibility == View.VISIBLE
        })
        assertEquals("Done", activity.findViewById<TextView>(R.id.senderMessageTextView)!!.text.toString())
    }

    @Test
    fun aChatWrittenOfflineIsCreatedAndItsMessageSentWhenTheNetworkIsUp() {
        // A chat with the local id "local" and one message, both waiting to be sent.
        cacheChats("""{"id":"local","chat_state":"READY_TO_BE_SENT","messages":[{"id":"l1","body":"Help","inbound":true,"messages_state":"READY_TO_BE_SENT"}]}""")
        // The stub gives the new chat the number "42" and the message the id "m42", so the message
        // must be posted under the number the server assigned.
        val (backend, _) = startSession(""",{"method":"POST","path":"/chats","body":{"chat_number":"42"}},
            {"method":"POST","path":"/chats/42/messages","body":{"message_id":"m42"}}""")
        assertTrue(backend.awaitRequest("POST", "/chats/42/messages", 5000)!!.body.contains("Help"))
        // The cached chat is found under "42", and its only message now carries the server's id.
        assertTrue(awaitCondition { ChatsCacheManager.getChat("42")?.messages?.single()?.id == "m42" })
        assertTrue(ChatsCacheManager.getOfflineChats().isEmpty() && ChatsCacheManager.getOfflineMessages().isEmpty())
    }

    @Test
    fun aSessionSendsThePushTokenTheAppGave() {
        val backend = SdkTestSupport.startSdk()
        // The token is set before the activity starts, and the session sends it to /push_token.
        InstabugCore.setPushNotificationToken("token-1")
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(backend.awaitRequest("POST", "/push_token", 5000)!!.body.contains("token-1"))
        // Waits for the SDK to record the token as sent after the upload.
        assertTrue(awaitCondition { InstabugCore.isPushNotificationTokenSent() })
    }

    @Test
    fun theChatScreenBindsTextImageAudioAndVideoMessages() {
        // A real 4×4 PNG, so the image row has a file it can decode.
        val image = File(app.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // An empty file, enough for the video row to point at a local path.
        val video = File(app.cacheDir, "clip.mp4").apply { writeText("") }
        val attachments = """[{"type":"image","local_path":"${image.path}"},{"type":"audio","url":"http://127.0.0.1:9/a.mp3"},
            {"type":"video","local_path":"${video.path}"}]"""
        // Two messages give five rows: u1's text, one row for each of its three attachments, and
        // t1 with its action.
        cacheChats("""{"id":"7","chat_state":"SENT","messages":[{"id":"u1","body":"Look","inbound":true,"attachments":$attachments},
            {"id":"t1","body":"Thanks","inbound":false,"actions":[{"title":"Open","url":"https://example.com"}]}]}""")
        startSession()
        assertTrue(awaitCondition { ChatsCacheManager.getChat("7") != null })
        val screen = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, "7")).setup().get()
        val list = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        // getView builds each row directly, without waiting for the list to lay itself out.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(5, rows.size)
        assertEquals("Look", rows[0].findViewById<TextView>(R.id.instabug_txt_message_body)!!.text.toString())
        val shot = rows[1].findViewById<ImageView>(R.id.instabug_img_attachment)!!
        // The image loads off the click path, so the test polls until the drawable is set.
        assertTrue(awaitCondition { shot.drawable != null })
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.instabug_btn_play_audio)!!.visibility)
        assertEquals(View.GONE, rows[3].findViewById<View>(R.id.instabug_video_attachment_progress_bar)!!.visibility)
        assertEquals("Thanks", rows[4].findViewById<TextView>(R.id.instabug_txt_message_body)!!.text.toString())
        val action = rows[4].findViewById<ViewGroup>(R.id.instabug_message_actions_container)!!.getChildAt(0) as Button
        assertEquals("Open", action.text.toString())
        // Clicking the action starts an activity whose data is the action's URL.
        action.performClick()
        assertEquals("https://example.com", shadowOf(screen).nextStartedActivity.dataString)
    }
}
