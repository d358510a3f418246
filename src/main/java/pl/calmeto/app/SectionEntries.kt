/*
 * Loads a section's catalog entries and warms the vault's history with them, optionally at
 * background thread priority.
 */
package pl.calmeto.app

import android.os.Process

internal suspend fun TvModel.sectionEntries(background: Boolean, account: Source, next: Section): List<Entry> {
            // Background loads run at lowered priority; the original priority is restored afterwards.
            val thread = Process.myTid()
            // A null here means the priority could not be read, so it is neither lowered nor
            // restored.
            val before = runCatching { Process.getThreadPriority(thread) }.getOrNull()
            if (background) before?.let { previous ->
                if (runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }.isSuccess) backgroundLoadThread = thread
            }
            try {
                return repository.catalog(account, next).also { loaded -> vault.warmHistory(account, loaded) }
            } finally {
                if (background && before != null) {
                    // Clears the shared marker only if it still names this thread.
                    if (backgroundLoadThread == thread) backgroundLoadThread = -1
                    runCatching { Process.setThreadPriority(thread, before) }
                }
            }
        }
