package pl.calmeto.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives a reminder's alarm and posts its notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("id")?.let { ReminderScheduler(context).deliver(it) }
    }
}
