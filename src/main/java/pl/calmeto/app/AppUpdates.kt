/*
 * Checks a release manifest, downloads the APK it names into a cache folder, verifies it and hands
 * it to the platform installer, exposing progress as Compose state. Every network or file action
 * runs through operation, which refuses to start while busy, launches on the main-thread scope,
 * moves blocking work to IO and turns failures into message. A check must fill release before
 * download or install do anything. download writes download.part and replaces update.apk only
 * after verify passes, and install verifies that file again first. The shared call reference lets
 * cancel abort a blocking read, and close tears down the scope.
 */
package pl.calmeto.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Reads the public release manifest and downloads an APK into a private temporary file.
 * Installation is delegated to Android’s package installer; unknown-app source permission remains
 * an explicit platform-controlled step the first time it is needed.
 */
class AppUpdates(
    private val context: Context,
    // A debug build follows the test server override, as FrogAccess.server does.
    private val baseUrl: () -> String = { FrogAccess.testServer?.takeIf { BuildConfig.DEBUG } ?: "https://app-updates.example" },
    private val today: () -> String = { LocalDate.now().toString() },
    prefsName: String = "app-update-v1",
    private val installedCode: Long = 77L,
    private val downloadFolder: File = File(context.cacheDir, "app-updates"),
) {
    // Main.immediate keeps every Compose state write on the main thread; blocking work switches
    // away explicitly with withContext.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    // With redirects off, a 3xx answer is not isSuccessful, so the checks reject it instead of
    // following it to another host; callTimeout caps a whole download at three minutes.
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    // Set by execute and cleared in operation's finally; cancel swaps it to null so a call is
    // cancelled at most once.
    private val call = AtomicReference<Call?>(null)
    private val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    var prompt by mutableStateOf(false); private set
    var showPanel by mutableStateOf(false)
    var release by mutableStateOf<AppRelease?>(null); private set
    var busy by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    var bytes by mutableLongStateOf(0L); private set
    // True only while update.apk has passed verify against the current release.
    var ready by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set

    val installedVersion: String by lazy {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // Recreates the directory on each access; mkdirs simply returns false when it already exists.
    private val folder get() = downloadFolder.apply { mkdirs() }
    private val candidate get() = File(folder, "update.apk")

    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else
            @Suppress("DEPRECATION") info.versionCode.toLong()
    // Example: release code 78 with minSdk 26 on SDK 30 and installedCode 77 gives true; a null
    // release gives false.
    val available get() = release?.let { it.code > installedCode && it.minSdk <= Build.VERSION.SDK_INT } == true

    private fun url(path: String): String {
        val base = baseUrl().toHttpUrl()
        // Plain HTTP passes only when FrogAccess.isLocalTest accepts the base with trailing
        // slashes trimmed; otherwise check throws and operation shows its message.
        check(base.isHttps || FrogAccess.isLocalTest(Source(SourceType.XTREAM, base.toString().trimEnd('/')))) {
            "Aktualizacja wymaga HTTPS."
        }
        return base.newBuilder().encodedPath(path).query(null).fragment(null).build().toString()
    }

    private fun operation(block: suspend () -> Unit) {
        // A second request while one is running is ignored without any message.
        if (busy) return
        busy = true
        message = ""
        job = scope.launch {
            try {
                block()
            } catch (_: CancellationException) {
                message = "Pobieranie anulowane."
            } catch (error: Exception) {
                // Only IllegalStateException messages from check, error and checkNotNull reach the
                // user, and only when 1 to 240 characters long with no "://", which keeps URLs out
                // of the UI; anything else gets the generic text.
                message = if (error is IllegalStateException &&
                    !error.message.orEmpty().contains("://") && error.message.orEmpty().length in 1..240)
                    error.message.orEmpty()
                else "Nie udało się sprawdzić lub pobrać aktualizacji. Spróbuj ponownie."
            } finally {
                // Runs on success, failure and cancellation alike, so the UI never stays stuck in
                // a busy state.
                busy = false
                downloading = false
                call.set(null)
            }
        }
    }

    fun cancel() {
        // Cancelling the Call breaks the blocking execute or read on the IO thread, which
        // cancelling the coroutine alone would not interrupt.
        call.getAndSet(null)?.cancel()
        job?.cancel()
    }

    private fun execute(path: String): Response {
        val request = Request.Builder().url(url(path)).header("User-Agent", "JankesTV-updater").build()
        // The call is stored before execute blocks, so cancel can reach it mid-request.
        return client.newCall(request).also(call::set).execute()
    }

    private fun day() = today()

    // At most one automatic check per day string, and only with an active network; attemptDay is
    // written when the check starts, so a failed attempt still uses up the day.
    fun checkDaily() {
        if (!busy && prefs.getString("attemptDay", "") != day() &&
            context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork != null
        ) checkInternal(true)
    }

    fun dismissPrompt() {
        prompt = false
        prefs.edit().putString("promptDay", day()).apply()
    }

    fun check() = checkInternal(false)

    private fun checkInternal(daily: Boolean) {
        operation {
            // Runs before the request, so the day is recorded even if the check fails.
            if (daily) prefs.edit().putString("attemptDay", day()).apply()
            val latest = withContext(Dispatchers.IO) {
                execute("/jankes/app/manifest").use { response ->
                    check(response.isSuccessful) { "Serwer aktualizacji jest chwilowo niedostępny." }
                    // The manifest may not exceed 16 KiB.
                    val bytes = response.peekBody(16 * 1024 + 1).bytes()
                    // peekBody reads at most 16385 bytes, so a manifest of 16385 bytes or more
                    // fails here, while exactly 16384 is accepted.
                    check(bytes.size <= 16 * 1024)
                    AppRelease.decode(JSONObject(String(bytes)))
                }
            }
            release = latest
            ready = false
            if (latest.code <= installedCode) {
                // A leftover update.apk is removed once no newer version is offered.
                withContext(Dispatchers.IO) { candidate.delete() }
                message = "Masz aktualną wersję aplikacji."
                return@operation
            }
            if (latest.minSdk > Build.VERSION.SDK_INT) {
                message = "Nowa wersja wymaga nowszego Androida niż na tym urządzeniu."
                return@operation
            }
            ready = withContext(Dispatchers.IO) {
                // A previously downloaded file is reused if it still verifies; runCatching treats
                // any verify failure as not ready.
                candidate.exists() && runCatching { verify(candidate, latest) }.isSuccess
            }
            // The prompt appears only on automatic checks, and not again on a day that
            // dismissPrompt has recorded.
            if (daily && prefs.getString("promptDay", "") != day()) prompt = true
        }
    }

    fun download() {
        val latest = release ?: return
        // Same condition as available; anything else makes download a no-op.
        if (latest.code <= installedCode || latest.minSdk > Build.VERSION.SDK_INT) return
        operation {
            downloading = true
            ready = false
            bytes = 0L
            withContext(Dispatchers.IO) {
                val temporary = File(folder, "download.part")
                try {
                    // Requires the declared size plus 16 MiB free, so a 40 MiB package needs 56
                    // MiB usable.
                    check(folder.usableSpace >= latest.size + 16L * 1024 * 1024) {
                        "Za mało miejsca na aktualizację."
                    }
                    execute(latest.path).use { response ->
                        check(response.isSuccessful) { "Pakiet jest niedostępny. Sprawdź aktualizację ponownie." }
                        val input = response.body?.byteStream() ?: error("Brak pakietu aktualizacji.")
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var total = 0L
                            while (true) {
                                // Lets cancellation stop the loop between buffers.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // Stops as soon as the stream exceeds the declared size; a short
                                // stream is caught later by verify's length check.
                                check(total <= latest.size) { "Pakiet ma nieprawidłowy rozmiar." }
                                output.write(buffer, 0, read)
                                // Progress is published to the main thread once per buffer of up
                                // to 64 KiB.
                                withContext(Dispatchers.Main) { bytes = total }
                            }
                            // Flushes the data to disk before hashing and moving.
                            output.fd.sync()
                        }
                    }
                    verify(temporary, latest)
                    // Both files share one folder, so the atomic move swaps in a verified package
                    // without ever exposing a half-written update.apk.
                    Files.move(
                        temporary.toPath(),
                        candidate.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } finally {
                    // After a successful move this finds nothing to delete; after a failure it
                    // removes the partial file.
                    temporary.delete()
                }
            }
            ready = true
            message = "Pakiet sprawdzony. Możesz zainstalować aktualizację."
        }
    }

    // Checks in order: exact length, SHA-256, package name and version code read from the archive,
    // then the signer set. The first mismatch throws IllegalStateException.
    internal fun verify(file: File, release: AppRelease) {
        check(file.length() == release.size) { "Pakiet ma nieprawidłowy rozmiar." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats each byte as two lowercase hex digits, 64 characters in all, so the manifest
        // hash must use the same case.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        check(hash == release.sha256) { "Suma kontrolna pakietu się nie zgadza. Pobierz ponownie." }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)) {
            "Android nie rozpoznał pakietu APK."
        }
        check(archive.packageName == context.packageName && code(archive) == release.code) {
            "Pakiet nie jest właściwą aktualizacją Jankes TV."
        }
        val installedSigners = signatures(installed)
        // An empty installed signer set is rejected so that two empty sets cannot count as a
        // match.
        check(installedSigners.isNotEmpty() && signatures(archive) == installedSigners) {
            "Podpis aktualizacji nie zgadza się z zainstalowaną aplikacją."
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else info.signatures.orEmpty()
        // Signer lists become sets, so order and duplicates do not affect the comparison.
        return signers.map(Signature::toCharsString).toSet()
    }

    fun install(activity: Context) {
        val latest = release ?: return
        operation {
            // Without the unknown-sources grant the user is asked to enable it, and nothing is
            // verified or launched.
            check(context.packageManager.canRequestPackageInstalls()) {
                "Włącz zgodę na instalowanie aktualizacji dla Jankes TV."
            }
            // The file could have changed since the download, so it is verified again right before
            // launch.
            withContext(Dispatchers.IO) { verify(candidate, latest) }
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.updates",
                candidate,
            )
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .apply {
                            clipData = ClipData.newUri(context.contentResolver, "Aktualizacja Jankes TV", uri)
                            // NEW_TASK lets a non-activity Context start the installer, and the
                            // read grant together with clipData gives the installer access to the
                            // content URI.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                )
            } catch (_: Exception) {
                // Any failure to start the installer becomes a user-facing message that points to
                // manual installation.
                error("Android nie udostępnia instalatora APK. Użyj strony pobierania i menedżera plików.")
            }
        }
    }

    internal fun close() {
        cancel()
        // Cancels the coroutine scope itself, ending all work started by this instance.
        scope.cancel()
    }
}
