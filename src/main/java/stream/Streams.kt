package stream

import okio.Buffer
import okio.Path
import okio.Timeout
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

typealias FilePath = Path

typealias TextBuffer = Buffer

/** A timeout in the watchdog's queue, ordered by time left. state 2 means it timed out. */
open class TimeoutNode : Timeout() {
    var timeoutAt = 0L
    var next: TimeoutNode? = null
    var state = 0

    open fun timedOut() {}

    companion object {
        var head: TimeoutNode? = null
        val lock = ReentrantLock()
        val condition: Condition = lock.newCondition()
        const val IDLE_TIMEOUT_MILLIS = 1000L
        val IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MILLIS)
    }
}
