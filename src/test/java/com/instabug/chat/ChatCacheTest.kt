/*
 * Tests the chat cache's load and save round trip through chats.cache, which holds one chat as
 * JSON per line. prepareCache and dumpCache do their work on the "chats-cache-executor"
 * single-thread executor, so every test drains that thread with awaitCacheThread before reading
 * ChatsCacheManager or the files. The tests check which chats are loaded and saved, that preparing
 * again keeps the same Chat objects, and how synced messages are merged and counted.
 */
package com.instabug.chat

import com.instabug.chat.cache.CacheUtility
import com.instabug.chat.cache.ChatsCacheManager
import com.instabug.chat.model.Chat
import com.instabug.chat.model.Message
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class ChatCacheTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Queues an empty task on the same single-thread executor and blocks on its result; tasks run
     * in order, so everything queued before it has finished.
     */
    private fun awaitCacheThread() =
        FutureTask { }.also { PoolProvider.getSingleThreadExecutor("chats-cache-executor").execute(it) }.get()

    @Test
    fun preparedCachesLoadTheChatsAndDumpKeepsOnlyChatsWithMessages() {
        val reply = """{"id":"m1","body":"Hi","inbound":false,"read":false,"messages_state":"SENT"}"""
        File(context.cacheDir, "chats.cache").writeText(
            """{"id":"1","chat_state":"SENT","messages":[$reply]}""" + "\n" + """{"id":"2","chat_state":"SENT","messages":[]}""" + "\n"
        )
        CacheUtility.prepareCache(context)
        awaitCacheThread()
        // The one outbound, unread reply gives an unread count of 1.
        assertEquals(1, ChatsCacheManager.getUnreadCount())

        CacheUtility.cleanupChats()
        // The dump writes back only chat "1", since chat "2" has no messages, and also creates
        // read_queue.cache.
        CacheUtility.dumpCache()
        awaitCacheThread()
        val saved = File(context.cacheDir, "chats.cache").readLines()
        assertEquals(1, saved.size)
        assertTrue(saved[0].contains("\"id\":\"1\"") && saved[0].contains("Hi"))
        assertTrue(File(context.cacheDir, "read_queue.cache").exists())
    }

    @Test
    fun preparingTheCachesAgainKeepsTheChatsTheJobsChangeInPlace() {
        File(context.cacheDir, "chats.cache").writeText("""{"id":"local","chat_state":"READY_TO_BE_SENT","messages":[]}""" + "\n")
        CacheUtility.prepareCache(context)
        awaitCacheThread()
        val chat = ChatsCacheManager.getOfflineChats().single()
        // A second prepare must keep the loaded Chat instance, so changes made later to that
        // object still show through getChat.
        CacheUtility.prepareCache(context)
        awaitCacheThread()
        chat.setId("42")
        chat.setChatState(Chat.ChatState.SENT)
        assertSame(chat, ChatsCacheManager.getChat("42"))
        // Once the chat is SENT it no longer counts as offline.
        assertTrue(ChatsCacheManager.getOfflineChats().isEmpty())
    }

    @Test
    fun syncedMessagesSkipTheHeldOnesAndOnlyUnreadTeamRepliesAreNew() {
        CacheUtility.prepareCache(context)
        awaitCacheThread()
        fun msg(id: String, inbound: Boolean, read: Boolean = false) =
            Message.fromJsonObject(JSONObject().put("id", id).put("inbound", inbound).put("read", read).put("messaged_at", 5))
        // Of three messages for chat "9", only r1 is new: u1 is inbound and r0 is already read.
        // Adding r1 again returns nothing, and the chat keeps 3 messages rather than 4.
        assertEquals(listOf("r1"), ChatsCacheManager.addSyncedMessages("9", listOf(msg("r1", false), msg("u1", true), msg("r0", false, true))).map { it.id })
        assertTrue(ChatsCacheManager.addSyncedMessages("9", listOf(msg("r1", false))).isEmpty())
        assertEquals(3, ChatsCacheManager.getChat("9")!!.messages.size)
        // The messaged_at of 5 from the synced messages becomes the latest timestamp.
        assertEquals(5L, ChatsCacheManager.getLastMessageMessagedAt())
    }
}
