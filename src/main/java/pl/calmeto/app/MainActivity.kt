/*
 * Hosts the app's Compose interface and routes remote keys, Back presses, search and background
 * playback through one shared TvModel. Every key goes through a wrapping window callback that
 * consumes pending Back key-ups, the search key, channel-digit confirm or cancel, filtered D-pad
 * repeats and the player and browser handlers before the original callback and then onKeyDown see
 * it. The digits typed during live playback build up in a string shared by onKeyDown, the window
 * callback and a delayed commit runnable. setContent derives TV mode, theme, font scale and
 * orientation from settings and wires voice search and Back. The lifecycle callbacks start
 * background audio or picture-in-picture when the user leaves, and take playback back on return
 * once the saved library has been restored.
 */
package pl.calmeto.app

import android.app.PictureInPictureParams
import android.app.SearchManager
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Rational
import android.view.KeyEvent
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same model outlives configuration changes and the
     * activity recreated for them.
     */
    private val model: TvModel by viewModels()
    /**
     * Channel number typed so far during live playback, at most five digits, mirrored into
     * model.channelDigits. It is emptied by commitNumber or by Back.
     */
    private var digits = ""
    /**
     * Set when the browser handler consumed a Back key-down, so that the matching key-up is
     * swallowed instead of reaching the original callback.
     */
    private var consumeBrowserBackUp = false
    /**
     * Compose state, so composables reading it recompose when onPictureInPictureModeChanged flips
     * it.
     */
    var inPictureInPicture by mutableStateOf(false)
        private set
    // Filters D-pad key repeats while something is playing.
    private val playerRepeats = TvDpadRepeats()
    /**
     * dispatchKeyEvent calls the player handler before this one; a true result from either
     * consumes the event.
     */
    var remoteBrowserKeyHandler: ((KeyEvent) -> Boolean)? = null
    var remotePlayerKeyHandler: ((KeyEvent) -> Boolean)? = null
    /**
     * When non-null, the Back handler calls this before any other back step.
     */
    var postPlaybackBack: (() -> Unit)? = null

    /**
     * Tunes only if live playback is still running when it fires. The typed digits "012" tune
     * channel 12, and an empty string parses to null and tunes nothing. Both digit fields are
     * always cleared afterwards.
     */
    private val commitNumber = Runnable {
        if (model.playing?.section == Section.LIVE) digits.toIntOrNull()?.let(model::channelNumber)
        digits = ""
        model.channelDigits = ""
    }

    /**
     * Returns false without trying when nothing is playing, during live preview or when the policy
     * refuses. runCatching turns an exception from the framework into false. The window is
     * requested at 16:9.
     */
    fun openPictureInPicture(): Boolean {
        if (model.playing == null || model.livePreview || !BackgroundPlaybackPolicy.canPip(this)) return false
        return runCatching {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        }.getOrDefault(false)
    }

    /**
     * For "pip", the window is opened only for a player that wants to play and is neither idle nor
     * ended: a paused player gets no window and no message. "audio" hands playback to the
     * background service. Any other value, including the default "stop", does nothing here.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (model.livePreview) return
        when (model.settings.string("backgroundPlayback", "stop")) {
            "pip" -> {
                val player = model.playerInstance
                val live = player != null && player.playWhenReady && player.playbackState !in setOf(Player.STATE_IDLE, Player.STATE_ENDED)
                if (live && !openPictureInPicture()) model.message = "Małe okno jest niedostępne. Włącz obraz w obrazie w ustawieniach uprawnień."
            }
            "audio" -> applicationContext.jankesApplication.backgroundPlayback.start(model)
        }
    }

    override fun onStart() {
        super.onStart()
        // Adopt background playback only after the saved library has been restored.
        lifecycleScope.launch {
            // first suspends until restoringLibrary is false and returns at once if it already is.
            // The state is checked again because the activity may have been stopped while waiting.
            snapshotFlow { model.restoringLibrary }.first { !it }
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                model.adoptBackgroundPlayback()
                applicationContext.jankesApplication.backgroundPlayback.returnToApp()
                applicationContext.jankesApplication.updates.checkDaily()
                model.syncCatalogIfDue()
            }
        }
    }

    override fun onResume() {
        // checkDaily runs on every resume, while adoption and the catalogue sync wait for the
        // restore.
        super.onResume()
        // While the library is still restoring, the coroutine started in onStart does this work.
        if (!model.restoringLibrary) {
            model.adoptBackgroundPlayback()
            applicationContext.jankesApplication.backgroundPlayback.returnToApp()
            model.syncCatalogIfDue()
        }
        applicationContext.jankesApplication.updates.checkDaily()
    }

    override fun onPause() {
        // Skipped during configuration changes, so a rotation does not start background audio. It
        // runs before super.onPause.
        if (!isChangingConfigurations && !model.livePreview && model.settings.string("backgroundPlayback", "stop") == "audio") {
            applicationContext.jankesApplication.backgroundPlayback.start(model)
        }
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPictureInPicture = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote keys are handled here before they reach the original window callback.
        val originalCallback = window.callback
        window.callback = object : Window.Callback by originalCallback {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Every key event is reported here first, whether or not it is consumed later.
                AutoOff.touched()
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && consumeBrowserBackUp) {
                    consumeBrowserBackUp = false
                    return true
                }
                // The search key is consumed whenever a search action is set,
                // but the action runs only on the first press.
                if (event.keyCode == KeyEvent.KEYCODE_SEARCH && remoteVoiceSearch != null) {
                    // Key-up and repeated key-downs are still consumed, so a held key triggers the
                    // action once.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        remoteVoiceSearch?.invoke()
                    }
                    return true
                }
                // Applies only while digits are pending during live playback. Enter or centre
                // commits at once; the delayed commit still posted later finds empty digits and
                // does nothing. Back cancels that delayed commit and discards the digits.
                if (digits.isNotBlank() && model.playing?.section == Section.LIVE && event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        commitNumber.run(); return true
                    }
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        window.decorView.removeCallbacks(commitNumber)
                        digits = ""; model.channelDigits = ""; return true
                    }
                }
                val playing = model.playing != null
                // The repeat filter is consulted only while something is playing. It judges each
                // event by key code, action, repeat count and event time.
                if (playing && playerRepeats.drop(event.keyCode, event.action, event.repeatCount, event.eventTime)) {
                    return true
                }
                if (remotePlayerKeyHandler?.invoke(event) == true) return true
                // When the browser handler takes a Back press, its matching key-up is consumed too.
                if (remoteBrowserKeyHandler?.invoke(event) == true) {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) consumeBrowserBackUp = true
                    return true
                }
                // Unconsumed events go to the activity's own dispatch, which leads to onKeyDown.
                return originalCallback.dispatchKeyEvent(event)
            }
        }
        handleAppIntent(intent)
        setContent {
            // A blank interface setting falls back to the system UI mode; otherwise only "tv"
            // counts as TV.
            val tvMode = model.settings.string("interface").let { mode ->
                if (mode.isBlank()) getSystemService(UiModeManager::class.java)!!.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION else mode == "tv"
            }
            // Unknown theme values fall back to dark, and unknown accents to the default. The
            // light scheme uses fixed colours, so the accent affects only the dark theme.
            val dark = when (model.settings.string("theme", "dark")) { "light" -> false; "system" -> isSystemInDarkTheme(); else -> true }
            val accent = Color(when (model.settings.string("accent", "lime")) { "blue" -> 0xFF8AC6FF; "orange" -> 0xFFFFBE83; else -> 0xFFB4EC68 })
            val scheme = if (dark) darkColorScheme(
                primary = accent,
                onPrimary = CinemaChrome,
                primaryContainer = accent,
                onPrimaryContainer = CinemaChrome,
                secondaryContainer = CinemaRaised,
                onSecondaryContainer = accent,
                tertiary = CinemaAlert,
                background = CinemaVoid,
                onBackground = CinemaText,
                surface = CinemaVoid,
                onSurface = CinemaText,
                surfaceVariant = CinemaHighest,
                onSurfaceVariant = CinemaMuted,
                error = Color(0xFFFFB4AB),
                errorContainer = Color(0xFF93000A),
                onErrorContainer = Color(0xFFFFDAD6),
                outline = CinemaOutline,
                outlineVariant = CinemaOutlineVariant,
                surfaceContainer = CinemaCard,
                surfaceContainerHigh = CinemaRaised,
                surfaceContainerHighest = CinemaHighest,
                surfaceContainerLow = FrogPanel,
                surfaceContainerLowest = CinemaChrome
            ) else lightColorScheme(primary = Color(0xFF426C1D), onPrimary = Color.White, primaryContainer = Color(0xFFD8EDC0), onPrimaryContainer = Color(0xFF17210D), background = Color(0xFFF4F5F1), surface = Color.White)
            val configuration = LocalConfiguration.current
            if (model.settings.string("interface") == "phone" && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
            val interfaceChoice = model.settings.string("interface")
            val playerVisible = model.playing != null
            // Outside playback, the phone layout is held in portrait.
            LaunchedEffect(interfaceChoice, playerVisible) {
                if (interfaceChoice.isBlank() || model.playing != null) return@LaunchedEffect
                // The effect is keyed on playback visibility, so it runs again when the player
                // closes. Nothing changes while playing or when no interface has been chosen.
                // Other choices release the lock.
                requestedOrientation = if (interfaceChoice == "phone")
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            val baseDensity = LocalDensity.current
            // True only on a fresh start with the animation setting on. rememberSaveable keeps the
            // value across recreation.
            val launching = rememberSaveable { mutableStateOf(savedInstanceState == null && model.settings.bool("animation")) }
            // Set when restoring the saved library takes longer than usual.
            val showSlowRestore = remember { mutableStateOf(false) }
            // Keyed on restoringLibrary, so restoreSlowly is relaunched each time the flag
            // changes.
            LaunchedEffect(model.restoringLibrary) { restoreSlowly(this@MainActivity, showSlowRestore) }
            // Typography is rebuilt only when the interface choice changes, with the tablet
            // variant for "tablet".
            val typography = remember(interfaceChoice) { cinemaTypography(interfaceChoice == "tablet") }
            MaterialTheme(colorScheme = scheme, shapes = CinemaShapes, typography = typography) {
                // The font setting scales the system font scale. An unparseable value counts as 1
                // and the factor is clamped to 0.85–1.3, so "2.0" gives 1.3. The interface-choice
                // action stops playback, closes details and opens the chooser with a return action
                // set.
                CompositionLocalProvider(
                    LocalTvMode provides tvMode,
                    LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * (model.settings.string("font", "1.0").toFloatOrNull() ?: 1f).coerceIn(0.85f, 1.3f)),
                    LocalChooseInterface provides { model.stop(); model.closeDetail(); model.settingsReturnAction = "action:Układ aplikacji"; model.choosingInterface = true }
                ) {
                    // Only a successful result passes its first transcript; cancellation passes
                    // null. finishVoiceSearch decides whether a query comes back to search.
                    val voiceSearch = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                        val spoken = if (result.resultCode == RESULT_OK) {
                            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
                        } else null
                        model.finishVoiceSearch(spoken)?.let(::searchCatalogue)
                    }
                    val startVoice = {
                        if (model.beginVoiceSearch()) {
                            // Launching runs only if beginVoiceSearch agreed. When no recogniser
                            // can take the intent, launch throws, so the voice-search state is
                            // closed with null and the user is told.
                            try {
                                voiceSearch.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
                                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL")
                                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Powiedz tytuł filmu, serialu lub nazwę kanału"))
                            } catch (e: Exception) {
                                model.finishVoiceSearch(null)
                                model.message = "Wyszukiwanie głosowe jest niedostępne na tym urządzeniu. Użyj pola tekstowego."
                            }
                        }
                    }
                    // Runs after each successful composition, so the search key and
                    // onSearchRequested follow the current TV mode.
                    SideEffect {
                        remoteVoiceSearch = if (tvMode) {
                            // On TV the search key reruns the current catalogue query.
                            { searchCatalogue(model.query) }
                        } else startVoice
                    }
                    Surface(Modifier.fillMaxSize()) { MainContent(launching, interfaceChoice, startVoice, showSlowRestore) }
                    // Back is intercepted only on phone or tablet layouts, with setup complete, no
                    // update panel or pending request, outside settings and sources, and with
                    // something to leave. Otherwise Back goes to other handlers or the system
                    // default.
                    val intercept = !applicationContext.jankesApplication.updates.showPanel &&
                        !model.setupRequested &&
                        model.settings.number("setupVersion", 0) >= SETUP_VERSION &&
                        model.subtitlePreferenceRequest == null &&
                        model.channelVersionRequest == null &&
                        model.mediaVersionRequest == null &&
                        interfaceChoice.isNotBlank() && !tvMode &&
                        model.screen !in listOf("settings", "sources") &&
                        (model.playing != null || model.selected != null || model.screen !in listOf("browse", "home"))
                    // Back steps out of the innermost open state first.
                    BackHandler(intercept) {
                        // Order matters: while playing locked in fullscreen, the first Back
                        // unlocks, the second leaves fullscreen and forces portrait, and the third
                        // stops playback.
                        when {
                            postPlaybackBack != null -> postPlaybackBack?.invoke()
                            model.playing != null && model.playerLocked -> model.playerLocked = false
                            model.playing != null && model.playerFullscreen -> { model.playerFullscreen = false; requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }
                            model.playing != null -> model.stop()
                            model.selected != null -> model.closeDetail()
                            model.screen == "programme-search" -> model.search(model.query)
                            else -> model.home()
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the interface setting that setContent reads for TV mode, typography and orientation.
     */
    fun chooseMode(mode: String) { model.settings.put("interface", mode) }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Reached only for keys the window callback passed on, and only during live playback that
        // is not a preview.
        if (model.playing?.section == Section.LIVE && !model.livePreview) {
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { model.change(1); return true }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { model.change(-1); return true }
            if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                // Keeps the last five digits, so "12345" followed by 6 becomes "23456". Each digit
                // restarts the 1.2-second commit timer.
                digits = (digits + (keyCode - KeyEvent.KEYCODE_0)).takeLast(5); model.channelDigits = digits
                window.decorView.removeCallbacks(commitNumber); window.decorView.postDelayed(commitNumber, 1_200); return true
            }
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && digits.isNotBlank()) {
                commitNumber.run(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later reads of intent see the new one.
        super.onNewIntent(intent); setIntent(intent); handleAppIntent(intent)
    }
    private fun handleAppIntent(intent: Intent) {
        // Called even when the extra is absent, passing null.
        model.requestTarget(intent.getStringExtra("watch_target"))
        // The recording notification opens the recordings list.
        if (intent.action == "pl.calmeto.RECORDINGS") model.whenRestored { model.closeDetail(); model.screen = "recordings" }
        if (intent.action == Intent.ACTION_SEARCH) {
            intent.getStringExtra(SearchManager.QUERY)?.takeIf { it.isNotBlank() }?.let { query ->
                // The search runs once the saved library has been restored.
                model.whenRestored { searchCatalogue(query) }
            }
        }
    }

    // Action for the remote search key, set from the composition.
    var remoteVoiceSearch: (() -> Unit)? = null
    /**
     * Stops any playback and closes details before searching, so results show on the browse
     * screens.
     */
    private fun searchCatalogue(query: String) {
        if (model.playing != null) model.stop()
        model.closeDetail(); model.search(query)
    }
    /**
     * Always reports the request as handled, even when no search action is set.
     */
    override fun onSearchRequested(): Boolean { remoteVoiceSearch?.invoke(); return true }
    /**
     * Clears the lambda set from the composition and cancels any pending channel commit.
     */
    override fun onDestroy() { remoteVoiceSearch = null; window.decorView.removeCallbacks(commitNumber); super.onDestroy() }
}
