package handle

import config.Options
import config.Scheduler

interface InstallerCallback

interface TimeoutHandle {
    fun createOutline(size: Long, scheduler: Scheduler, options: Options): InstallerCallback
}

/** A timeout over the given span of time. */
class DelayedTimeout(val span: LongRange) : InstallerCallback
