/*
 * Tests the two countdown timers by starting each one and advancing the paused main looper through
 * virtual time. Listeners append each tick and finish to a shared events list, and the tests
 * compare that list in order. TickCountdownTimer reports whole seconds to ChatInputListener.
 * KeyedCountdownTimer reports milliseconds to ChatEventListener and keeps its key active until
 * deactivate is called.
 */
package app.chat.ui

import android.os.Looper
import listeners.ChatEventListener
import listeners.ChatInputListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountdownTimersTest {
    /**
     * JUnit makes a new instance for every test, so this list starts empty each time.
     */
    private val events = mutableListOf<String>()

    /**
     * Five virtual seconds is longer than any timer run here, so it reaches its finish.
     */
    private fun run(timer: android.os.CountDownTimer, seconds: Long = 5) {
        timer.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    private fun tickListener() = object : ChatInputListener {
        override fun onTick(secondsUntilFinished: Int) {
            events += "$secondsUntilFinished"
        }

        override fun onCountdownFinished() {
            events += "end"
        }
    }

    private fun eventListener(name: String) = object : ChatEventListener {
        override fun onTick(millisUntilFinished: Long) {
            events += "$name:$millisUntilFinished"
        }

        override fun onFinish() {
            events += "$name:end"
        }
    }

    @Test
    fun countdownReportsWholeSecondsAndItsEnd() {
        run(TickCountdownTimer(3000, 1000).apply { addListener(tickListener()) })
        // A 3000 ms timer with 1000 ms steps ticks at 3, 2 and 1 seconds, then ends.
        assertEquals(listOf("3", "2", "1", "end"), events)
    }

    @Test
    fun partSecondsAreCutSoTheLastTickCanBeZero() {
        run(TickCountdownTimer(2500, 1000).apply { addListener(tickListener()) })
        // The remaining time is cut to whole seconds: 2500, 1500 and 500 ms become 2, 1 and 0.
        assertEquals(listOf("2", "1", "0", "end"), events)
    }

    @Test
    fun keyedTimerTellsListenersInOrderAndKeepsItsKeyUntilDeactivated() {
        val a = eventListener("a")
        val timer = KeyedCountdownTimer("key1", 1000, 1000).apply {
            addListener(a)
            addListener(eventListener("b"))
            addListener(a)
        }
        run(timer)
        // A listener added twice is called twice for each event, and listeners are called in the
        // order they were added.
        assertEquals(listOf("a:1000", "b:1000", "a:1000", "a:end", "b:end", "a:end"), events)
        // Finishing alone does not free the key; only deactivate does.
        assertTrue(KeyedCountdownTimer.isActive("key1"))
        KeyedCountdownTimer.deactivate("key1")
        assertFalse(KeyedCountdownTimer.isActive("key1"))
    }

    @Test
    fun cancelledKeyedTimerNeverFinishes() {
        val timer = KeyedCountdownTimer("key2", 3000, 1000).apply { addListener(eventListener("a")) }
        timer.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        timer.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Cancelled at 1500 ms, after the ticks at 3000 and 2000 ms, so neither a later tick nor
        // an end is recorded.
        assertEquals(listOf("a:3000", "a:2000"), events)
    }
}
