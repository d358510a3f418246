/*
 * Turns per-owner playback and recording states into numbered session events for one installation.
 * update, rotate and rename change shared state and wake a single background loop through a
 * conflated channel. The loop picks the most important report, opens a session on that report's
 * source when needed and posts its state. It ends the session when the source or device name
 * changes. While something plays or records, the state is repeated every heartbeatMs.
 */
package pl.calmeto.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

class DeviceReports(
    private val context: Context,
    private val api: ManagedApi,
    private val heartbeatMs: Long = 90_000
) {
    /**
     * Keyed by owner and locked on itself, since the IO loop reads it while callers write it.
     */
    private val reports = LinkedHashMap<String, Report>()
    /**
     * Conflated, so several wakes before the loop runs collapse into one pass over the latest
     * state.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = context.getSharedPreferences("device-report-v1", Context.MODE_PRIVATE)
    /**
     * Created once and stored, so every session reuses the same installation id.
     */
    private val installation = prefs.getString("installation", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation", it).apply() }
    private val settings = AppSettings(context)

    init {
        scope.launch {
            var active: Report? = null
            var session: String? = null
            var previousName = ""
            // Reset to 0 when a session starts, so the first event sends 1 and the stop event
            // takes the next number.
            var sequence = 0L
            // Reports the end of the running session, if any, and forgets it.
            suspend fun stop() {
                val before = active
                val current = session
                if (before != null && current != null)
                    runCatching {
                        api.call(before.source, "/jankes/devices/event", JSONObject().put("installation", installation)
                            .put("session", current).put("sequence", ++sequence).put("state", "stopped"))
                    }
                session = null
                active = null
            }
            while (isActive) {
                // Active playback or recording sends a heartbeat; otherwise wait for a change.
                if (current()?.state in setOf("playing", "recording"))
                    // On timeout this yields null and the unchanged state is re-sent, by default
                    // every 90 000 ms.
                    withTimeoutOrNull(heartbeatMs) { wake.receive() }
                else wake.receive()
                val report = current()
                if (report == null) { stop(); continue }
                // Ending the old session here makes the branch below open a fresh one for the new
                // source or name.
                if (active?.source != report.source || previousName != name()) stop()
                try {
                    if (!FrogAccess.owns(report.source)) continue
                    if (!api.capabilities(report.source).optBoolean("device_reports_v1")) continue
                    if (session == null) {
                        val message = api.call(report.source, "/jankes/devices/start", JSONObject()
                            .put("installation", installation).put("name", name()).put("kind", kind))
                        session = message.json.getString("session")
                        sequence = 0
                        previousName = name()
                    }
                    active = report
                    api.call(report.source, "/jankes/devices/event", JSONObject().put("installation", installation)
                        .put("session", session).put("sequence", ++sequence).put("state", report.state))
                } catch (e: CancellationException) { throw e
                } catch (e: ManagedApiFailure) {
                    // These codes forget the session without sending a stop event, so the next
                    // pass starts a new one.
                    if (e.code in setOf("network_changed", "unknown_session", "authentication_failed")) {
                        session = null; active = null
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * TV mode wins; otherwise a smallest width of 600 dp or more is a tablet, e.g. 411 dp gives
     * phone.
     */
    val kind: String get() = if ((context.getSystemService(UiModeManager::class.java)!!).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "tv" else if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    fun defaultName(): String { val device = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" "); val role = when (kind) { "tv" -> "TV"; "tablet" -> "Tablet"; else -> "Telefon" }; return "$device · $role".take(64) }
    fun name(): String = settings.string("deviceName", defaultName()).take(64)
    /**
     * Blank input stores the default name; the wake lets the loop see the new name and restart any
     * open session.
     */
    fun rename(name: String) { val value = name.trim().take(64); settings.put("deviceName", value.ifBlank { defaultName() }); wake.trySend(Unit) }
    fun update(owner: String, source: Source?, state: String = "stopped") {
        require(state in setOf("playing", "paused", "recording", "stopped"))
        val next = if (source == null || state == "stopped") null else Report(source, state)
        // Equal reports leave the map untouched and skip the wake, so repeated identical updates
        // send nothing.
        val changed = synchronized(reports) { if (reports[owner] == next) false else { if (next == null) reports.remove(owner) else reports[owner] = next; true } }
        if (changed) wake.trySend(Unit)
    }
    /**
     * The loop then sees a new source, ends the session on old and starts one on updated.
     */
    fun rotate(old: Source, updated: Source) { synchronized(reports) { reports.replaceAll { _, report -> if (report.source == old) report.copy(source = updated) else report } }; wake.trySend(Unit) }
    internal fun close() { scope.cancel(); wake.close() }
    /**
     * Recording beats playing, which beats paused; ties go to the earliest-inserted owner.
     */
    private fun current(): Report? = synchronized(reports) { reports.values.firstOrNull { it.state == "recording" } ?: reports.values.firstOrNull { it.state == "playing" } ?: reports.values.firstOrNull() }
    private data class Report(val source: Source, val state: String)
}
