package com.instabug.chat

import com.instabug.chat.cache.CacheUtility
import com.instabug.chat.cache.ChatsCacheManager
import com.instabug.library.util.threading.PoolProvider
import org.junit.Assert.assertEquals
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
        assertEquals(1, ChatsCacheManager.getUnreadCount())

        CacheUtility.cleanupChats()
        CacheUtility.dumpCache()
        awaitCacheThread()
        val saved = File(context.cacheDir, "chats.cache").readLines()
        assertEquals(1, saved.size)
        assertTrue(saved[0].contains("\"id\":\"1\"") && saved[0].contains("Hi"))
        assertTrue(File(context.cacheDir, "read_queue.cache").exists())
    }
}
