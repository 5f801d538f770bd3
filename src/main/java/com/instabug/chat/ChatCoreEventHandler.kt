/*
 * Routes SDK core events to chat cache, sync and upload work, and ignores every event unless the
 * IN_APP_MESSAGING feature is ENABLED. Network activation and session finish both dump the cache
 * and post an IO check that starts the message uploader when offline data exists; the first then
 * resumes sync and the second stops it. Session start prepares the cache, syncs and sends the push
 * token. Login forces a sync, logout resets the last chat time, and an encryption change migrates
 * the chat cache.
 */
package com.instabug.chat

import android.content.Context
import com.instabug.chat.cache.CacheUtility
import com.instabug.chat.cache.ChatsCacheManager
import com.instabug.chat.network.InstabugMessageUploaderJob
import com.instabug.chat.settings.ChatSettings
import com.instabug.chat.synchronization.SynchronizationManager
import com.instabug.library.Feature
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

public object ChatCoreEventHandler {

    private fun isChatFeatureEnabled(): Boolean {
        return InstabugCore.getFeatureState("IN_APP_MESSAGING") == Feature.State.ENABLED
    }

    @JvmStatic
    public fun handleCoreEvents(context: Context?, coreEvent: IBGSdkCoreEvent) {
        // The feature check runs before the event is inspected, so a disabled feature drops every
        // event, including logout and encryption changes.
        if (!isChatFeatureEnabled()) {
            return
        }

        when (coreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> handleNetworkActivated()
            IBGSdkCoreEvent.Session.SessionStarted -> handleSessionStart(context)
            IBGSdkCoreEvent.Session.SessionFinished -> handleSessionFinished()
            IBGSdkCoreEvent.User.LoggedIn -> handleUserLogin()
            IBGSdkCoreEvent.User.LoggedOut -> handleUserLogout()

            IBGSdkCoreEvent.EncryptionStateChanged -> handleEncryptionStateChange()
            else -> Unit
        }
    }

    private fun handleEncryptionStateChange() {
        ChatsCacheManager.migrateOnEncryptionStateChange()
    }

    private fun handleNetworkActivated() {
        // The cache is dumped first, then the upload check is only posted; it runs later on an IO
        // thread, not before sync.
        CacheUtility.dumpCache()
        startBackgroundTasks()
        SynchronizationManager.getInstance().sync(false)
    }

    private fun handleSessionFinished() {
        CacheUtility.dumpCache()
        startBackgroundTasks()
        SynchronizationManager.getInstance().stop()
    }

    private fun handleSessionStart(context: Context?) {
        // With a null context, cache preparation is skipped, but sync and the push token send
        // still run.
        context?.let { CacheUtility.prepareCache(it) }
        SynchronizationManager.getInstance().sync(false)
        ChatPluginWrapper.sendPushNotificationToken(false)
    }

    private fun handleUserLogin() {
        SynchronizationManager.getInstance().sync(true)
    }

    private fun handleUserLogout() {
        // Logout only resets the stored last chat time to 0; it does not touch the cache or sync.
        ChatSettings.setLastChatTime(0L)
    }

    private fun startBackgroundTasks() {
        // The cache reads run on the IO pool rather than the calling thread. The uploader starts
        // if either list is non-empty, so 0 chats with 2 messages still starts it.
        PoolProvider.postIOTask {
            val offlineChats = ChatsCacheManager.getOfflineChats()
            val offlineMessages = ChatsCacheManager.getOfflineMessages()

            if (offlineChats.isNotEmpty() || offlineMessages.isNotEmpty()) {
                InstabugMessageUploaderJob.getInstance()
                    .start()
            }
        }
    }
}
