package pl.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class TvModel(application: Application) : AndroidViewModel(application) {
    var generation = 0
        private set

    private val guideCheckedAt = mutableMapOf<String, Long>()
    private val visibleGuideLimit = Semaphore(1)

    suspend fun ensureChannelGuide(entry: Entry, force: Boolean = false) {
        val current = source ?: return
        val entryGeneration = generation
            // One permit serialises guide loads, so source and generation are checked again here
            // after a possible wait.
            visibleGuideLimit.withPermit {
                if (
                    current != source ||
                    entryGeneration != generation ||
                    entry.section != Section.LIVE
                ) {
                    return
                }
                // Halving the default keeps the subtraction from overflowing a Long.
                val now = SystemClock.elapsedRealtime()
                // A channel that was never checked counts as checked long ago.
                val retryAfter = now - (guideCheckedAt[entry.id] ?: (Long.MIN_VALUE / 2))
                if (!force) {
                    if (guideFresh(entry.id)) return
                    // Don't retry a failed channel within a minute of the failure.
                    if (
                        guideStates[entry.id] == "error" &&
                        retryAfter in 0..<60_001
                    ) {
                        return
                    }
                }
                // Even a forced load never starts a second one for a channel already loading.
                if (guideStates[entry.id] == "loading") return
                val day = guideDay()
                guideStates = guideStates + (entry.id to "loading")
                var output = emptyList<Programme>()
                var success = false
                try {
                    // False sorts before true, so the entry itself goes first, then at most one
                    // other variant.
                    for (variant in channelVariants(entry)
                        .sortedBy { it != entry }
                        .take(GUIDE_PROVIDER_CANDIDATES)
                    ) {
                        try {
                            output = programmeRows(current, variant, force)
                            // An empty result still counts as success; the next variant is tried,
                            // and the last empty list is stored if all are empty.
                            success = true
                            if (output.isNotEmpty()) break
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Try the next variant.
                        }
                    }
                    if (entryGeneration != generation) return
                    if (success) {
                        storeGuide(entry, output, day)
                    } else {
                        guideStates = guideStates + (entry.id to "error")
                        guideCheckedAt[entry.id] = SystemClock.elapsedRealtime()
                    }
                } finally {
                    // Runs on early return or exception too, and leaves state alone after a
                    // generation change.
                    if (entryGeneration == generation && guideStates[entry.id] == "loading") {
                        guideStates = guideStates - entry.id
                    }
                }
            }
    }

    fun refreshGuideChannel(entry: Entry) {
        val current = source ?: return
        val entryGeneration = generation
        if (guideStates[entry.id] == "loading") return
        // Marked before launching so a repeated call returns at once.
        guideStates = guideStates + (entry.id to "loading")
        viewModelScope.launch {
            try {
                val day = guideDay()
                val output = programmeRows(current, entry, true)
                if (entryGeneration == generation) storeGuide(entry, output, day)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (entryGeneration == generation) {
                    guideStates = guideStates + (entry.id to "error")
                }
            }
        }
    }

    companion object {
        private const val GUIDE_PROVIDER_CANDIDATES = 2
    }
}
