package pl.calmeto.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queues the entry's stream in DownloadManager, in app storage or in Download/JankesTV, and then
 * calls done with null, or with the text to show when it could not be queued.
 */
internal suspend fun downloadEntry(
    context: Context,
    model: TvModel,
    source: Source,
    entry: Entry,
    wifiOnly: Boolean,
    location: String,
    name: String,
    done: (String?) -> Unit,
) {
    done(withContext(Dispatchers.IO) {
        runCatching {
            // A managed account downloads through its current upstream, as playback does, and not
            // once it has expired.
            val snapshot = model.upstreamSnapshot.takeIf { FrogAccess.owns(source) }
            if (FrogAccess.owns(source) && UpstreamAccess.isExpired(snapshot)) return@runCatching "Konto jest nieaktywne lub wygasło."
            val stream = if (FrogAccess.owns(source)) UpstreamAccess.resolveEntry(entry, snapshot) else entry
            val fileName = "${name.trim().replace('/', '_')}.${entry.extension.ifBlank { "mp4" }}"
            val request = DownloadManager.Request(Uri.parse(stream.url)).setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(!wifiOnly)
            stream.headers.forEach { (header, value) -> request.addRequestHeader(header, value) }
            val file = if (location == "downloads") {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "JankesTV/$fileName")
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JankesTV/$fileName")
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, fileName)
                File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName)
            }
            val id = context.getSystemService(DownloadManager::class.java)!!.enqueue(request)
            Downloads(context, model.vault).add(SavedDownload(id, source.sourceKey, entry, Uri.fromFile(file).toString()))
            null
        }.getOrElse { "Nie udało się dodać pobierania. Sprawdź miejsce i dostęp do pamięci." }
    })
}
