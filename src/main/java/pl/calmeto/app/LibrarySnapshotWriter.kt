/*
 * Funnels deferred library work onto one lazily created background thread, so tasks passed to
 * later run one at a time, in the order they were submitted.
 */
package pl.calmeto.app

import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val libraryWriter: ExecutorService by lazy {
    Executors.newSingleThreadExecutor { task ->
        Thread(
            {
                // runCatching means a refused priority change cannot stop the task from running.
                runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
                task.run()
            },
            "jankes-library",
        ).apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
}

/**
 * Runs [task] on the single low-priority library writer thread.
 */
internal fun later(task: () -> Unit) {
    libraryWriter.execute { task() }
}
