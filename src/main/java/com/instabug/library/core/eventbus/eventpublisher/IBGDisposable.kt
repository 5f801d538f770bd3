package com.instabug.library.core.eventbus.eventpublisher

/** A subscription that can be ended. */
fun interface IBGDisposable {
    fun dispose()
}

/** Holds several subscriptions and ends them together. */
class IBGCompositeDisposable : IBGDisposable {
    private val disposables = mutableListOf<IBGDisposable>()

    @Synchronized
    fun add(disposable: IBGDisposable) {
        disposables += disposable
    }

    @Synchronized
    override fun dispose() {
        disposables.forEach(IBGDisposable::dispose)
        disposables.clear()
    }
}

/** Receives the events of a publisher. */
fun interface IBGEventSubscriber<T> {
    fun onNewEvent(event: T)

    fun onError(throwable: Throwable) = Unit
}

/** Something one can subscribe to. */
interface IBGEventPublisher<T> {
    fun subscribe(subscriber: IBGEventSubscriber<T>): IBGDisposable
}

/** Hands each posted event, or error, to every current subscriber, on the posting thread. */
abstract class AbstractEventPublisher<T> : IBGEventPublisher<T> {
    private val subscribers = java.util.concurrent.CopyOnWriteArrayList<IBGEventSubscriber<T>>()

    override fun subscribe(subscriber: IBGEventSubscriber<T>): IBGDisposable {
        subscribers += subscriber
        return IBGDisposable { subscribers -= subscriber }
    }

    open fun post(event: T) = subscribers.forEach { it.onNewEvent(event) }

    open fun postError(throwable: Throwable) = subscribers.forEach { it.onError(throwable) }
}
