/*
 * Renders the app's settings as a two-level tree, with a group and then one of its subgroups, and
 * each subgroup shows its own list of setting rows. The current position lives in the `group` and
 * `sub` states, seeded once from `model.settingsCategory` and passed to `updateCategory` after
 * every composition. On TV, a frame-by-frame effect moves focus either to a pending return row
 * through the `SettingsTvFocus` registry or into the content column, then clears the pending
 * state. System back and the phone back row both go through `navigateUp`. Two document launchers
 * export and restore settings as JSON, and their outcome, like the clear-history confirmation,
 * appears in an `AlertDialog`.
 */
package pl.calmeto.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream

/**
 * Composable entry point for the settings page; `toMenu` is only handed on to `listFocusRequester`
 * when focus leaves the list on TV, and defaults to doing nothing.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SettingsScreen(model: TvModel, toMenu: () -> Unit = {}) {
    val context = LocalContext.current
    // Read once per `context`; `versionName` can be null, in which case an empty string is shown
    // wherever `appVersion` is used.
    val appVersion = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    val settings = model.settings
    val chooseInterface = LocalChooseInterface.current
    val tv = LocalTvMode.current
    // A non-blank `settingsReturnAction` means focus should land back on a specific row, so the
    // last page must be reopened even on a phone.
    val restoring = model.settingsReturnAction.isNotBlank()
    // Reopen the last page on TV or while a return action is pending;
    // otherwise start at the root.
    val initial = remember { if (tv || restoring) model.settingsCategory else "" }
    // Computed only once, since `remember` has no keys: the text before "›" becomes the group only
    // if some pair in `SettingsTree.groups` has that first value. For example, "A›B" yields "A"
    // when such a pair exists and "" otherwise, so an unknown or empty value falls back to the
    // root list.
    val group = remember {
        mutableStateOf(
            initial.substringBefore("›")
                .takeIf { item -> SettingsTree.groups.any { it.first == item } }
                .orEmpty(),
        )
    }
    // The text after "›" defaults to "" when there is no separator. It is kept only if it belongs
    // to the chosen group's subgroups, so a stale subgroup opens the group's list instead of an
    // empty page.
    val sub = remember {
        mutableStateOf(
            initial.substringAfter("›", "")
                .takeIf { item -> SettingsTree.subgroups(group.value).contains(item) }
                .orEmpty(),
        )
    }
    // `SideEffect` runs after each successful composition, so `updateCategory` always receives the
    // states as they were just drawn.
    SideEffect { updateCategory(model, group, sub) }
    val listFocus = remember { FocusRequester() }
    // Set by `onFocusChanged` on the content column and read by the focus effect to judge whether
    // `requestFocus` actually took hold.
    var listHasFocus by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Focus anchors of the visible rows, requested by key.
    val registry = remember { SettingsTvFocus() }
    // After returning from a system screen, focus goes back to the row with the given key.
    val systemReturn = rememberSystemReturn { registry.request(it) }
    // Used as an effect key so the focus attempt restarts when the window regains focus, for
    // example after a system screen opened through `systemReturn` closes.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Where to put focus once the current pane has composed.
    val pending = remember {
        // Holds the row key to refocus, or null when there is no return action.
        mutableStateOf(model.settingsReturnAction.takeIf(String::isNotBlank))
    }
    // Focus the list once the pane exists.
    val focusFirst = remember { mutableStateOf(tv && !restoring) }
    // Any key change cancels a running attempt and starts a new one, so a page switch never keeps
    // retrying for the old page.
    LaunchedEffect(group.value, sub.value, pending.value, focusFirst.value, windowFocused) {
        // Phones and unfocused windows skip the work entirely, and so does the case where nothing
        // is pending and no first focus is wanted.
        if (tv && windowFocused && (pending.value != null || focusFirst.value)) {
            run attempts@{
                // Up to 30 tries, each waiting one frame so the newly keyed pane can compose and
                // register its rows. The loop leaves early on the first success.
                repeat(30) {
                    withFrameNanos { }
                    // With a pending key, the registry reports whether the row was found and
                    // focused. Otherwise the list is asked for focus, and after one more frame
                    // `listHasFocus` shows whether that worked; `runCatching` swallows any
                    // exception from `requestFocus`.
                    val applied = pending.value?.let(registry::request) ?: run {
                        runCatching { listFocus.requestFocus() }
                        withFrameNanos { }
                        listHasFocus
                    }
                    if (applied) return@attempts
                }
            }
            // Runs after success or after 30 failed frames alike, so focus is never chased
            // forever. Setting these keys restarts the effect, but the guard above then finds
            // nothing to do.
            pending.value = null
            focusFirst.value = false
            // Clear the return action once it has been used.
            model.settingsReturnAction = ""
        }
    }
    // System back goes through the same `navigateUp` call as the phone back row and the account
    // screen's back action.
    BackHandler { navigateUp(model, tv, sub, pending, group) }
    val notice = remember { mutableStateOf("") }
    val clearHistory = remember { mutableStateOf(false) }
    // Creates a JSON document; a null `uri` means the picker was cancelled and nothing is shown. A
    // null stream or a write failure turns into the failure notice, and setting `notice` opens the
    // dialog below.
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            notice.value = runCatching {
                context.contentResolver.openOutputStream(uri)?.bufferedWriter()
                    ?.use { it.write(settings.export()) }
                    ?: error("No file")
                "Zapisano ustawienia. Kopia nie zawiera haseł ani list."
            }.getOrDefault("Nie udało się zapisać kopii.")
        }
    }
    // Opens a user-chosen document and restores settings from it; any exception while reading,
    // size checking or restoring becomes the failure notice.
    val restore = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            notice.value = runCatching {
                val json = context.contentResolver.openInputStream(uri)
                    ?.use { stream ->
                        // Backups larger than 64 KiB are rejected.
                        val out = ByteArrayOutputStream()
                        // Copies the stream in 4096-byte chunks. `require` throws before writing a
                        // chunk that would push the total past 65536 bytes, so a file of exactly
                        // 65536 bytes is accepted and one byte more is rejected.
                        val buffer = ByteArray(4096)
                        while (true) {
                            val n = stream.read(buffer)
                            if (n < 0) break
                            require(out.size() + n <= 65536)
                            out.write(buffer, 0, n)
                        }
                        // The collected bytes are decoded as UTF-8 before being passed to
                        // `settings.restore`.
                        out.toString("UTF-8")
                    }
                    ?: error("No file")
                // Exceptions thrown by `restore` also land in `getOrDefault`, so a malformed
                // backup shows the same failure message as an unreadable file.
                settings.restore(json)
                "Przywrócono ustawienia."
            }.getOrDefault("Nie udało się odczytać kopii ustawień.")
        }
    }
    // Blank levels are dropped, so a group "A" with no subgroup yields "Ustawienia › A", and the
    // root yields just "Ustawienia".
    val pathLabel = listOf("Ustawienia", group.value, sub.value).filter(String::isNotBlank)
        .joinToString(" › ")
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On TV the header shows a breadcrumb and title with the data-usage summary on the right;
        // there is no back row because the remote's back key is used instead.
        if (tv) {
            Row(
                Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(Modifier.weight(1f)) {
                    // The breadcrumb only appears below the root, where it adds information beyond
                    // the title.
                    if (group.value.isNotBlank()) {
                        Text(
                            pathLabel,
                            Modifier.testTag("settings-path"),
                            color = CinemaMuted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The title names the deepest open level: the subgroup if set, else the group,
                    // else the root label.
                    Text(
                        sub.value.ifBlank { group.value.ifBlank { "Ustawienia" } },
                        color = CinemaText,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 30.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                DataUsageHeader(model)
            }
        } else {
            // Phones show a back row with the current path.
            PageBack(pathLabel) { navigateUp(model, tv, sub, pending, group) }
            DataUsageHeader(model, Modifier.fillMaxWidth().padding(bottom = 10.dp))
        }
        // The content column takes all remaining height, with its width capped at 820 dp. It is
        // also the focus group that `listFocus` targets and whose focus state feeds
        // `listHasFocus`.
        Column(
            Modifier
                .weight(1f)
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .then(
                    if (tv) {
                        // Decide where focus goes when it leaves the list on TV.
                        Modifier.focusProperties {
                            // On TV the target for focus leaving the list is computed by
                            // `listFocusRequester`, which receives the navigation states and
                            // `toMenu`.
                            exit = { listFocusRequester(scope, toMenu, group, model, tv, sub, pending, it) }
                        }
                    } else {
                        // Phones keep default focus exit behaviour.
                        Modifier
                    },
                )
                .onFocusChanged { listHasFocus = it.hasFocus }
                .focusRequester(listFocus)
                .focusGroup()
                .testTag("settings-content"),
        ) {
            // Rows find the registry through this local only on TV; on phones they receive null
            // and register nothing.
            CompositionLocalProvider(LocalSettingsTvFocus provides if (tv) registry else null) {
                // Keying on the path discards remembered state, such as scroll position, whenever
                // the page changes, so a new page starts fresh.
                key(group.value, sub.value) {
                    // Three subgroups use their own layouts: the account screen with its own back
                    // action, and two plain scrolling columns. Every other value falls through to
                    // the lazy list.
                    when (sub.value) {
                        "Moje konto" -> ManagedAccountScreen(model, true) {
                            navigateUp(model, tv, sub, pending, group)
                        }
                        "Aktualizacje" -> Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .testTag("settings-scroll"),
                        ) {
                            UpdateSettings(settings)
                        }
                        "Uprawnienia aplikacji" -> Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .testTag("settings-scroll"),
                        ) {
                            PermissionSettings()
                        }
                        else -> LazyColumn(
                            Modifier
                                .weight(1f)
                                .testTag("settings-scroll"),
                            contentPadding = PaddingValues(bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // At the root the rows are the group titles, used as item keys.
                            // `LazyColumn` requires unique keys, so two groups with the same title
                            // would fail at runtime.
                            if (group.value.isBlank()) {
                                // Destructuring takes only the first element of each pair, the
                                // title.
                                for ((title) in SettingsTree.groups) {
                                    item(title) { SettingsGroupRow(title, model, group, sub, focusFirst) }
                                }
                            } else if (sub.value.isBlank()) {
                                // Inside a group, each subgroup title becomes a row keyed by its
                                // title, and the row receives `appVersion`.
                                for (title in SettingsTree.subgroups(group.value)) {
                                    item(title) {
                                        SettingsSubgroupRow(title, model, appVersion, group, sub, focusFirst)
                                    }
                                }
                            } else {
                                // Each subgroup maps to a fixed list of rows. A subgroup with no
                                // branch here leaves the list empty.
                                when (sub.value) {
                                    "Dźwięk" -> {
                                        item { SoundItem1(settings) }
                                        item { SoundItem2(settings) }
                                    }
                                    "Napisy" -> {
                                        item { SubtitlesItem1(settings) }
                                        item { SubtitlesItem2(settings) }
                                        item { SubtitlesItem3(settings) }
                                        item { SubtitlesItem4(settings) }
                                        item { SubtitlesItem5() }
                                    }
                                    "Ekran startowy i układ" -> {
                                        item { StartScreenItem1(settings) }
                                        item { StartScreenItem2(settings, chooseInterface) }
                                        // TV and phone variants differ here: TV adds three rows,
                                        // while phones get a single row of their own instead.
                                        if (tv) {
                                            item { StartScreenItem3(settings) }
                                            item { StartScreenItem4(settings) }
                                            item { StartScreenItem5() }
                                        } else {
                                            item { StartScreenItem6(settings) }
                                        }
                                    }
                                    "Podczas oglądania" -> {
                                        item { WhileWatchingItem1(settings) }
                                        item { WhileWatchingItem2(settings) }
                                        item { WhileWatchingItem3(settings) }
                                        item { WhileWatchingItem4(settings) }
                                    }
                                    "Odtwarzanie" -> {
                                        item { PlaybackItem1(settings) }
                                        item { PlaybackItem2(settings) }
                                        item { PlaybackItem3(settings) }
                                        item { PlaybackItem4(settings) }
                                        item { PlaybackItem5(settings) }
                                        item { PlaybackItem6(settings) }
                                        // The TV-only row sits between the sixth and seventh
                                        // shared rows, while the phone-only row comes last.
                                        if (tv) {
                                            item { PlaybackTvItem() }
                                        }
                                        item { PlaybackItem7(settings) }
                                        item { PlaybackItem8(settings) }
                                        if (!tv) {
                                            item { PlaybackPhoneItem(settings) }
                                        }
                                    }
                                    "Sterowanie" -> {
                                        item { ControlsItem(settings) }
                                        if (!tv) {
                                            item { ControlsPhoneItem1(settings) }
                                            item { ControlsPhoneItem2() }
                                        } else {
                                            item { ControlsTvItem() }
                                        }
                                    }
                                    "Historia" -> {
                                        item { HistoryItem1(settings) }
                                        item { HistoryItem2(clearHistory) }
                                        item { HistoryItem3() }
                                    }
                                    "Zużycie danych" -> {
                                        item { DataUsageItem(model) }
                                    }
                                    "Pobieranie" -> {
                                        item { DownloadsItem1(settings) }
                                        item { DownloadsItem2(tv, model) }
                                        item { DownloadsItem3() }
                                    }
                                    "Program TV i przypomnienia" -> {
                                        item { GuideItem1(settings) }
                                        item { GuideItem2(model) }
                                        item { GuideItem3(model) }
                                        item { GuideItem4(systemReturn, context, notice) }
                                    }
                                    "To urządzenie" -> {
                                        item { DeviceItem1() }
                                        item { DeviceItem2(settings, tv) }
                                    }
                                    "Problemy z odtwarzaniem" -> {
                                        item { PlaybackProblemsItem(model) }
                                    }
                                    "O aplikacji" -> {
                                        item { AboutItem1() }
                                        item { AboutItem2(appVersion) }
                                        item { AboutItem3() }
                                        item { AboutItem4() }
                                    }
                                    "Motyw i kolory" -> {
                                        item { ThemeItem1(settings) }
                                        item { ThemeItem2(settings) }
                                        item { ThemeItem3(settings) }
                                    }
                                    "Połączenie z dostawcą" -> {
                                        item { ProviderItem1(settings) }
                                        item { ProviderItem2() }
                                        item { ProviderItem3() }
                                    }
                                    "Transmisja komórkowa" -> {
                                        item { CellularItem1(settings) }
                                        item { CellularItem2(settings) }
                                        item { CellularItem3(settings) }
                                        item { CellularItem4(settings) }
                                        item { CellularItem5() }
                                    }
                                    "Pamięć i kopia ustawień" -> {
                                        // The export and restore rows receive the launchers built
                                        // above along with `systemReturn`, so leaving for the
                                        // system picker can bring focus back to the row
                                        // afterwards.
                                        item { StorageItem1(context, notice) }
                                        item { StorageItem2(systemReturn, export) }
                                        item { StorageItem3(systemReturn, restore) }
                                        item { StorageItem4(context) }
                                    }
                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Any non-blank `notice` shows this dialog. Both the button and an outside dismissal reset it
    // to "", which hides the dialog again.
    if (notice.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { notice.value = "" },
            confirmButton = { TextButton({ notice.value = "" }) { NoticeOkLabel() } },
            title = { NoticeTitle() },
            text = { Text(notice.value) },
        )
    }
    // Set by the history row. Cancel or dismissal only closes the dialog, while confirm clears the
    // history and then closes.
    if (clearHistory.value) {
        AlertDialog(
            onDismissRequest = { clearHistory.value = false },
            dismissButton = { TextButton({ clearHistory.value = false }) { ClearHistoryCancelLabel() } },
            confirmButton = {
                TextButton({
                    model.clearHistory()
                    clearHistory.value = false
                }) { ClearHistoryConfirmLabel() }
            },
            title = { ClearHistoryTitle() },
            text = { ClearHistoryText() },
        )
    }
}
