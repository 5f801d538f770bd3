/*
 * Covers three core building blocks. The first is typed preference delegates that return to their
 * default once cleared. The second is the distinctBy operator on the app-state bus. The third is
 * the ordered executor, which runs the tasks of one key in submission order. Only the first test
 * starts the SDK, and tearDown stops it after each test.
 */
package com.instabug.library.core

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.util.threading.PoolProvider
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun corePrefsKeepEachTypeAndClearBackToTheDefault() {
        SdkTestSupport.startSdk()
        val holder = object {
            // The default decides the kind of value kept: 3 makes an Int, the empty set a string
            // set.
            var count by corePref("test_count", 3)
            var names by corePref("test_names", setOf<String>())
        }
        assertEquals(3, holder.count)
        holder.count = 7
        holder.names = setOf("a", "b")
        assertEquals(7, holder.count)
        assertEquals(setOf("a", "b"), holder.names)
        // A new delegate with the same key clears the stored entry, so the holder reads the
        // default 3 again.
        corePref("test_count", 3).clear()
        assertEquals(3, holder.count)
    }

    @Test
    fun distinctByDropsRepeatedAppStatesOnly() {
        val received = CopyOnWriteArrayList<AppStateEvent>()
        // Keyed by event class, an event is dropped only when its class equals the one before it.
        // Timestamps 1, 2, 3, 4 give 1, 3, 4, since 2 repeats foreground.
        val subscription = AppStateEventBus.distinctBy { it?.let { event -> event::class } }.subscribe { received += it }
        AppStateEventBus.post(AppStateEvent.ForegroundAppStateEvent(1))
        AppStateEventBus.post(AppStateEvent.ForegroundAppStateEvent(2))
        AppStateEventBus.post(AppStateEvent.BackgroundAppStateEvent(3))
        AppStateEventBus.post(AppStateEvent.ForegroundAppStateEvent(4))
        subscription.dispose()
        // Posted after dispose, so it never reaches the list.
        AppStateEventBus.post(AppStateEvent.BackgroundAppStateEvent(5))
        assertEquals(listOf(1L, 3L, 4L), received.map { it.timeStampMillis })
    }

    @Test
    fun orderedExecutorRunsOneKeysTasksInOrderEvenAfterAFailure() {
        val executor = PoolProvider.getInstance().orderedExecutor
        val order = CopyOnWriteArrayList<Int>()
        for (i in 0 until 50) {
            executor.execute("key") {
                // Task 10 throws, and the tasks after it must still run.
                if (i == 10) throw IllegalStateException("task fails")
                // Sleeps of 0 to 2 ms differ from task to task, so any out-of-order running would
                // show in the list.
                Thread.sleep((50 - i) % 3L)
                order += i
            }
        }
        // Submitted on the same key, this runs after all 50, so waiting on it waits for them.
        executor.submit("key") { true }.get(5, TimeUnit.SECONDS)
        assertEquals((0 until 50).filter { it != 10 }, order)
    }
}
