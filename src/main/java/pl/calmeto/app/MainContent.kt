package pl.calmeto.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

// The activity's screens in order: launch animation, interface choice, first-run setup, library
// restore, sign-in, then the browser with the player, details and the model's dialogs over it.
@Composable
fun MainContent(launching: MutableState<Boolean>, interfaceChoice: String, startVoice: () -> Unit, showSlowRestore: MutableState<Boolean>) {
    val model = viewModel<TvModel>()
    val activity = LocalContext.current as MainActivity
    when {
        launching.value -> LaunchScreen { launching.value = false }
        // Cancelling is offered only when a layout was already chosen, i.e. from the settings.
        interfaceChoice.isBlank() || model.choosingInterface -> InterfaceChooser(
            if (interfaceChoice.isBlank()) null else ({ model.choosingInterface = false })
        ) { activity.chooseMode(it); model.choosingInterface = false }
        model.settings.number("setupVersion", 0) < SETUP_VERSION || model.setupRequested ->
            InitialSetup(model.settings) { model.setupRequested = false }
        // A saved account shows the notice at once; otherwise it waits until the restore is slow.
        model.restoringLibrary -> if (LaunchPolicy.restoringNotice(model.restoringSavedAccount, showSlowRestore.value)) RestoringLibraryScreen()
        model.source == null -> FrogLogin(model)
        else -> Box(Modifier.fillMaxSize()) {
            Browser(model, startVoice)
            // A live preview plays inside its page; the full player stands in place of the page, whose
            // Back handler would otherwise take Back before the activity's player steps.
            val fullPlayer = model.playing != null && !model.livePreview
            model.selected?.takeIf { !fullPlayer }?.let { DetailDialog(model, it) }
            if (fullPlayer) PlayerScreen(model)
            SubtitlePreferenceDialog(model)
            ChannelVersionDialog(model)
            MediaVersionDialog(model)
            MeteredPlaybackDialog(model)
            DataLimitDialog(model)
            HeavyVersionDialog(model)
            AccountUsageDialog(model)
            WatchListDialog(model)
            ChannelActionsDialog(model)
            CatalogUpdateDialog(model)
        }
    }
    if (!launching.value) UpdateNotice(model.settings)
}

// Raises the flag when the saved library is still restoring after the usual time.
suspend fun restoreSlowly(activity: MainActivity, flag: MutableState<Boolean>) {
    val model = ViewModelProvider(activity)[TvModel::class.java]
    delay(LaunchPolicy.RESTORE_NOTICE_MS)
    flag.value = model.restoringLibrary
}
