/*
 * Creates, lists and cancels programme reminders through ReminderScheduler. Every path that adds
 * or removes a reminder bumps model.remindersVersion, and RemindersScreen reloads its list
 * whenever that number changes. Scheduling goes through the private remind function, which writes
 * either a confirmation or the error text into model.message. rememberReminderAction gives program
 * cards a callback that uses the lead time from the settings. CustomReminderButton lets the user
 * pick an exact time with no lead.
 */
package pl.calmeto.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId

/** Schedules a reminder for the entry and reports the outcome in the model's message. */
private fun remind(context: Context, model: TvModel, entry: Entry, title: String, start: Long, minutesBefore: Int, daily: Boolean = false) {
    // With no source, nothing is scheduled and the message is left unchanged.
    val source = model.source ?: return
    // Only IllegalArgumentException and IllegalStateException become the message, and a null
    // exception message turns into an empty string. Any other exception propagates.
    model.message = try {
        val scheduler = ReminderScheduler(context)
        // The version is bumped only after schedule returns, so a failed schedule never reloads
        // the reminder list.
        scheduler.schedule(scheduler.create(source, entry, title, start, minutesBefore, daily))
        model.remindersVersion += 1
        "Przypomnienie ustawione: $title, ${if (daily) "codziennie o ${clock(start)}" else dateTime(start)}."
    } catch (e: IllegalArgumentException) {
        e.message.orEmpty()
    } catch (e: IllegalStateException) {
        e.message.orEmpty()
    }
}

/** A reminder for a programme on a channel, [lead] minutes from the settings before its start. */
@Composable
fun rememberReminderAction(model: TvModel): (Entry, Programme) -> Unit {
    val context = LocalContext.current
    // The lead is read from the settings at each call, not when the callback is remembered. A
    // changed setting therefore applies without building a new callback. Examples: "15" gives 15
    // minutes, while a missing value or "abc" gives 0.
    return remember(model, context) {
        { channel, programme ->
            remind(context, model, channel, programme.title, programme.start, model.settings.string("lead", "0").toIntOrNull() ?: 0)
        }
    }
}

/** A reminder at a time the user picks (the next such time from now), once or every day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomReminderButton(entry: Entry, model: TvModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    CinemaSecondaryButton({ open = true }, modifier.heightIn(min = 44.dp).focusOutline().testTag("detail-reminder")) { Text("Przypomnij") }
    // Returning early drops the picker and the daily flag from composition. Each time the dialog
    // opens, it starts again at 20:00 with daily unchecked.
    if (!open) return
    val time = rememberTimePickerState(20, 0, is24Hour = true)
    var daily by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton({
                // The dialog closes before scheduling, so an error shows in the message and not in
                // the dialog.
                open = false
                val zone = ZoneId.systemDefault()
                val today = LocalDate.now(zone).atTime(time.hour, time.minute).atZone(zone).toEpochSecond()
                // A time that is not strictly after now moves to the next day. Example: at 21:00,
                // picking 20:00 gives tomorrow at 20:00, while picking 22:00 gives today.
                val start = if (today > System.currentTimeMillis() / 1000) today else LocalDate.now(zone).plusDays(1).atTime(time.hour, time.minute).atZone(zone).toEpochSecond()
                // Custom reminders always use a lead of 0 and take the entry's display title as
                // their title.
                remind(context, model, entry, entry.displayTitle, start, 0, daily)
            }, Modifier.focusOutline().testTag("reminder-save")) { Text("Zapisz") }
        },
        dismissButton = { TextButton({ open = false }, Modifier.focusOutline()) { Text("Anuluj") } },
        title = { Text("Przypomnij o: ${entry.displayTitle}") },
        text = {
            Column {
                TimeInput(time)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(daily, { daily = it }, Modifier.focusOutline())
                    Text("Codziennie")
                }
            }
        },
    )
}

@Composable
fun RemindersScreen(model: TvModel) {
    val context = LocalContext.current
    // One scheduler is kept for each context and is shared by the list and the cancel buttons.
    val scheduler = remember(context) { ReminderScheduler(context) }
    // remindersVersion is bumped whenever the list may have changed.
    val items = remember(model.remindersVersion) { scheduler.all() }
    LazyColumn(
        Modifier.fillMaxSize().testTag("reminders"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        if (items.isEmpty()) item { Text("Brak zapisanych przypomnień.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Rows are keyed by reminder id, so ids must be unique or LazyColumn throws.
        items(items, key = { it.id }) { item ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CinemaCard)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(item.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        // The subtitle is shown only when it differs from the title, and the lead
                        // only when it is above 0. A daily reminder with a matching subtitle and
                        // no lead shows just its time text.
                        Text(
                            listOfNotNull(
                                item.subtitle.takeIf { it != item.title },
                                if (item.daily) "codziennie o ${clock(item.start)}" else dateTime(item.start),
                                "${item.leadMinutes} min wcześniej".takeIf { item.leadMinutes > 0 },
                            ).joinToString(" · "),
                            color = CinemaMuted, fontSize = 12.sp,
                        )
                    }
                    // Bumping the version after cancel makes the list above reload without the
                    // removed reminder.
                    TextButton(
                        { scheduler.cancel(item.id); model.remindersVersion += 1 },
                        Modifier.focusOutline().testTag("reminder-cancel-${item.id}"),
                    ) { Text("Usuń") }
                }
            }
        }
    }
}
