/*
 * Either hands an entry's URL to another app or builds the ExoPlayer that plays it.
 * createPlaybackPlayer reads model settings for HTTP headers, buffer length, renderer preference
 * and track preferences. It then sets the media item and an optional resume position. A listener
 * selects one Polish subtitle track automatically and reports play state for the reporting
 * account. The returned player is already preparing and set to play when ready.
 */
package pl.calmeto.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Returns false when the URL cannot be parsed or starting the chooser throws. Otherwise it returns
 * true once a chooser for video handlers is launched.
 */
internal fun openInExternalPlayer(context: Context, entry: Entry): Boolean {
    val uri = runCatching { Uri.parse(entry.url) }.getOrNull() ?: return false
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "video/*")
        putExtra("title", entry.displayTitle)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
        // Both intents carry NEW_TASK so the call also works from a non-activity context.
        context.startActivity(Intent.createChooser(intent, "Wybierz odtwarzacz").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}

@OptIn(UnstableApi::class)
internal fun createPlaybackPlayer(context: Context, model: TvModel, entry: Entry): ExoPlayer {
    // A "User-Agent" header from the entry wins over the fallback, and all entry headers are also
    // sent on every request. Redirects may switch between http and https.
    val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20_000)
        .setReadTimeoutMs(30_000)
        .setUserAgent(entry.headers["User-Agent"] ?: "VLC/3.0.21 LibVLC/3.0.21")
        .setDefaultRequestProperties(entry.headers)
    // The buffer setting is in seconds, clamped to 10..60, with 15 used when it is missing or not
    // a number. For example, "90" becomes 60 s, which is 60000 ms.
    val readAheadSeconds = model.settings.string("buffer", "15").toIntOrNull()?.coerceIn(10, 60) ?: 15
    val readAheadMs = readAheadSeconds * 1_000
    // Software is preferred when the engine setting is "exo-software" or preferSoftwareAudio is
    // on. This puts extension renderers ahead of platform decoders; otherwise they serve only as
    // alternatives.
    val softwarePreferred = model.settings.string("playerEngine", "exo-auto") == "exo-software" ||
        model.settings.bool("preferSoftwareAudio", false)
    val player = ExoPlayer.Builder(context.applicationContext)
        .setRenderersFactory(
            DefaultRenderersFactory(context.applicationContext)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(
                    if (softwarePreferred) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                    else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                ),
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSource.Factory(context.applicationContext, http),
                JankesExtractorsFactory(),
            ),
        )
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    readAheadMs,
                    maxOf(readAheadMs, 45_000),
                    800,
                    2_000,
                )
                .build(),
        )
        .build()
    // Passing true lets the player manage audio focus itself.
    player.setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        true,
    )
    // This flag is shared with the listener below and is never set back to true. Once a Polish
    // track is found or text gets disabled, automatic selection stops for good.
    var autoPolishSubtitles = SubtitleEditions.autoEnable(entry, model.editionOf(entry))
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setPreferredAudioLanguage(model.settings.string("audioLanguage", "pl"))
        .setPreferredTextLanguages("pl", "pol")
        .setSelectUndeterminedTextLanguage(false)
        .setTrackTypeDisabled(
            C.TRACK_TYPE_TEXT,
            !autoPolishSubtitles && !model.settings.bool("subtitles", false),
        )
        .build()
    player.setWakeMode(C.WAKE_MODE_NETWORK)
    player.setMediaItem(
        MediaItem.Builder()
            .setUri(entry.url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(entry.title).setArtist("Jankes TV").build())
            .build(),
    )
    // Live entries never seek. Other entries start at the stored resume position when the resume
    // setting is on.
    if (entry.section != Section.LIVE && model.settings.bool("resume")) player.seekTo(model.resume(entry))
    // The identity hash keys this player instance in the device reports.
    val playerId = "player-${System.identityHashCode(player)}"
    // This falls back to the source account. A null value means neither state reports nor progress
    // tracking are attached.
    val reportingAccount = model.playbackAccount ?: model.source
    player.addListener(
        object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                if (!autoPolishSubtitles) return
                tracks.groups.forEach { group ->
                    if (group.type != C.TRACK_TYPE_TEXT) return@forEach
                    // At the first supported text track whose language counts as Polish, the flag
                    // is cleared. If that track isn't already selected, text is enabled and an
                    // override forces it. The return skips every remaining group.
                    for (index in 0 until group.length) {
                        if (!group.isTrackSupported(index)) continue
                        val language = group.getTrackFormat(index).language.orEmpty()
                        if (!SubtitleEditions.polish(language)) continue
                        autoPolishSubtitles = false
                        if (!group.isTrackSelected(index)) {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                                .build()
                        }
                        return
                    }
                }
            }

            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
                // Once text tracks are disabled, stop auto-selecting Polish subtitles.
                if (parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                    autoPolishSubtitles = false
                }
            }

            override fun onEvents(player: Player, events: Player.Events) {
                if (reportingAccount == null) return
                // Idle, ended or errored counts as stopped; otherwise isPlaying decides between
                // playing and paused. Each event batch sends a fresh report.
                val state = if (player.playbackState in setOf(Player.STATE_IDLE, Player.STATE_ENDED) || player.playerError != null)
                    "stopped"
                else if (player.isPlaying) "playing" else "paused"
                context.jankesApplication.deviceReports.update(playerId, reportingAccount, state)
            }
        },
    )
    reportingAccount?.let { PlaybackProgress.attach(model, player, it, entry) }
    // The player is prepared only after the listener and the progress tracker are attached, so
    // both observe the states that prepare produces.
    player.prepare()
    player.playWhenReady = true
    return player
}
