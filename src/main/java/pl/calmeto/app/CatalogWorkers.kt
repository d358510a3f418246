package pl.calmeto.app

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared worker pool for catalog processing: maps large lists in contiguous chunks across a few
 * daemon threads, falling back to a plain serial map for small inputs or single-core devices.
 */
object CatalogWorkers {
    /**
     * One to four workers, whatever the core count.
     */
    private val size = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)

    // Priority of the calling thread, or null when it cannot be read.
    private fun priority(): Int? = try {
        android.os.Process.getThreadPriority(android.os.Process.myTid())
    } catch (_: Throwable) { null }

    private val pool: ExecutorService by lazy {
        Executors.newFixedThreadPool(size) { r ->
            Thread(r, "jankes-catalog").apply { isDaemon = true }
        }
    }

    fun <T, R> map(items: List<T>, build: (T) -> R): List<R> {
        if (size == 1 || items.size < 256) return items.map(build)
        // Read here on the calling thread; inside a task it would return the worker's priority.
        val priority = priority()
        // Ceiling division: 1000 items over 4 workers gives chunk 250 and starts 0, 250, 500, 750.
        val chunk = (items.size + size - 1) / size
        val starts = (0 until items.size step chunk).toList()
        val tasks = starts.map { start ->
            Callable {
                if (priority != null) {
                    // Workers run at the caller's priority; failures to set it are ignored.
                    try { android.os.Process.setThreadPriority(priority) } catch (_: Throwable) {}
                }
                val part = items.subList(start, minOf(start + chunk, items.size))
                part.map(build)
            }
        }
        val out = ArrayList<R>(items.size)
        try {
            // invokeAll returns futures in task order, so appending each result keeps the output
            // in input order.
            for (f in pool.invokeAll(tasks)) out.addAll(f.get())
        } catch (e: ExecutionException) {
            // Unwrap to the original throwable so callers see the same error as on the serial path.
            throw e.cause ?: e
        }
        return out
    }
}
