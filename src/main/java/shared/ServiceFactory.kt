package shared

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Creates a shared service and closes it when it is no longer used. */
interface ServiceFactory {
    fun create(): Any

    fun close(instance: Any)
}

object ThreadFactories {
    /** Threads named by format and a counter from 0, e.g. "worker-%d" gives worker-0, worker-1, … */
    fun named(format: String): ThreadFactory {
        val counter = AtomicInteger()
        return ThreadFactory { Thread(it, String.format(format, counter.getAndIncrement())) }
    }
}
