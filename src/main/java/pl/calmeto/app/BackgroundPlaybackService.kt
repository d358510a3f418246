/*
 * Foreground media service that exposes the player held by BackgroundPlayback as a Media3 session
 * with a notification. onCreate takes the session from the bridge, posts a placeholder foreground
 * notification, builds the MediaSession and registers itself with connected. The media
 * notification provider uses the same id, so its notification replaces the placeholder. The
 * callback restricts controllers, gates resuming on metered-data consent, stops the player when a
 * controller pauses it and prepares it again on play. detach releases the session, and removal of
 * the task or destruction of the service hands teardown back to the bridge.
 */
package pl.calmeto.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Process

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class BackgroundPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private val stopCommand = SessionCommand("pl.calmeto.STOP_PLAYBACK", Bundle.EMPTY)

    override fun onCreate() {
        super.onCreate()
        val bridge = applicationContext.jankesApplication.backgroundPlayback
        // When started with no session recorded on the bridge, the service has nothing to play and
        // stops at once.
        val playback = bridge.session ?: return stopSelf()
        // Reopens MainActivity with a resume action, and serves as both the notification tap
        // target and the session activity.
        val resume = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setAction("pl.calmeto.RESUME_PLAYBACK"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                "background-playback",
                "Odtwarzanie w tle",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Uses the same notification id and channel as the placeholder below, so the media
        // notification takes its place.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(17031)
                .setChannelId("background-playback")
                .build()
        )
        // startForeground is called straight away because a service launched through
        // startForegroundService must enter the foreground promptly. If the system refuses, the
        // bridge session is cleared without releasing the player.
        try {
            ServiceCompat.startForeground(
                this,
                17031,
                NotificationCompat.Builder(this, "background-playback")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(playback.entry.title)
                    .setContentText("Jankes TV · odtwarzanie w tle")
                    .setContentIntent(resume)
                    .setOngoing(true)
                    .setSilent(true)
                    .build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } catch (_: Exception) {
            bridge.stop(release = false)
            stopSelf()
            return
        }
        mediaSession = MediaSession.Builder(this, playback.player)
            .setSessionActivity(resume)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Controllers from another uid are accepted only if the system marks them
                    // trusted.
                    if (controller.uid != Process.myUid() && !controller.isTrusted) return MediaSession.ConnectionResult.reject()
                    // Controllers may control playback but may not replace the media items, and
                    // they gain the custom stop command.
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailablePlayerCommands(
                            MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                                .remove(Player.COMMAND_SET_MEDIA_ITEM)
                                .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                                .build()
                        )
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                                .add(stopCommand)
                                .build()
                        )
                        .build()
                }

                override fun onPlayerCommandRequest(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: Int
                ): Int {
                    // A resume request is checked against metered-data consent for the current
                    // entry, and is denied when consent is still required.
                    if (command == Player.COMMAND_PLAY_PAUSE && !playback.player.playWhenReady) {
                        if (playback.model.requiresMeteredConsent(
                                playback.entry,
                                NetworkDataPolicy.isMetered(this@BackgroundPlaybackService)
                            )
                        ) return SessionError.ERROR_PERMISSION_DENIED
                        // onPlayerInteractionFinished may have stopped the player, leaving it
                        // idle, so it is prepared again before playing.
                        if (playback.player.playbackState == Player.STATE_IDLE) playback.player.prepare()
                    }
                    return SessionResult.RESULT_SUCCESS
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    // Only the stop command is handled; any other custom action is reported as not
                    // supported.
                    if (command.customAction != stopCommand.customAction) return Futures.immediateFuture(
                        SessionResult(SessionError.ERROR_NOT_SUPPORTED)
                    )
                    // Stops the player without releasing it, so the model can still use it.
                    bridge.stop(release = false)
                    stopSelf()
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                override fun onPlayerInteractionFinished(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    playerCommands: Player.Commands
                ) {
                    // After a controller pauses playback, progress is flushed and the player is
                    // stopped, which moves it to the idle state that onPlayerCommandRequest later
                    // checks.
                    if (playerCommands.contains(Player.COMMAND_PLAY_PAUSE) && !playback.player.playWhenReady) {
                        PlaybackProgress.flush(playback.player)
                        playback.player.stop()
                    }
                }
            })
            .build()
        addSession(mediaSession!!)
        // Adds a stop button, bound to the custom command, to the media controls.
        mediaSession?.setCustomLayout(
            listOf(
                CommandButton.Builder(CommandButton.ICON_STOP)
                    .setSessionCommand(stopCommand)
                    .setDisplayName("Zatrzymaj")
                    .build()
            )
        )
        bridge.connected(this)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    /**
     * Called by the bridge and by onDestroy. Because the field is nulled after the session is
     * removed and released, a second call does nothing.
     */
    internal fun detach() {
        mediaSession?.let {
            removeSession(it)
            it.release()
        }
        mediaSession = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away ends background playback and releases the player.
        applicationContext.jankesApplication.backgroundPlayback.stop(release = true)
        stopSelf()
    }

    override fun onDestroy() {
        // serviceDestroyed then skips its own teardown if the bridge already dropped this service
        // in stop or returnToApp.
        detach()
        applicationContext.jankesApplication.backgroundPlayback.serviceDestroyed(this)
        super.onDestroy()
    }
}
