package pl.calmeto.app

import java.io.File

import kotlin.text.Charsets

/**
 * Xtream: kanały z zapisanego katalogu albo po zalogowaniu z serwera (wraz z danymi
 * konta). Plik M3U jest czytany lokalnie, pozostałe źródła przez repozytorium.
 */
internal suspend fun TvModel.loadPlaylist(normal: Source, cached: Map<Section, List<Entry>>): Pair<Playlist, AccountUsage?> = if (normal.type == SourceType.XTREAM) {
    // A cached LIVE list skips login, so account usage is null in that case.
    cached[Section.LIVE]?.let { Playlist(it) to null } ?: repository.authenticate(normal)
        .let { Playlist(repository.catalog(normal, Section.LIVE)) to it }
} else if (normal.type == SourceType.M3U_FILE) {
    // The file is read as UTF-8, and use closes the reader after parsing.
    File(normal.address).inputStream().reader(Charsets.UTF_8).use { M3uParser.parse(it) } to null
} else repository.playlist(normal) to null
