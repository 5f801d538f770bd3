package com.instabug.library.core.eventbus.coreeventbus

import com.instabug.library.core.eventbus.eventpublisher.AbstractEventPublisher
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.IBGEventSubscriber

/** The events the SDK's core sends to every part. */
sealed class IBGSdkCoreEvent {
    object NetworkActivated : IBGSdkCoreEvent()
    object SdkVersionChanged : IBGSdkCoreEvent()
    object EncryptionStateChanged : IBGSdkCoreEvent()
    object ForegroundAvailable : IBGSdkCoreEvent()

    sealed class Session : IBGSdkCoreEvent() {
        object SessionStarted : Session()
        object SessionFinished : Session()
    }

    sealed class V3Session : IBGSdkCoreEvent() {
        object V3SessionStarted : V3Session()
        object V3SessionFinished : V3Session()
    }

    sealed class User : IBGSdkCoreEvent() {
        object LoggedIn : User()
        object LoggedOut : User()
    }

    sealed class Features : IBGSdkCoreEvent() {
        /** The features' states changed (fetched, or set by the app). */
        object Updated : Features()
    }

    /** The feature config arrived from the backend, as its JSON text. */
    data class FeaturesFetched(val response: String) : IBGSdkCoreEvent()

    /** Repro steps modes by report type. */
    data class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent()

    override fun toString(): String = javaClass.simpleName
}

/** Posts core events to their subscribers. */
object IBGCoreEventPublisher : AbstractEventPublisher<IBGSdkCoreEvent>()

object IBGCoreEventSubscriber {
    @JvmStatic
    fun subscribe(subscriber: IBGEventSubscriber<IBGSdkCoreEvent>): IBGDisposable =
        IBGCoreEventPublisher.subscribe(subscriber)
}
