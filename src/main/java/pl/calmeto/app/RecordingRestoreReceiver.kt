/*
 * On a broadcast, runs RecordingScheduler.restore on the IO dispatcher. goAsync keeps the
 * broadcast open until restore returns or throws, and finish runs in either case.
 */
package pl.calmeto.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RecordingRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { RecordingScheduler(context).restore() } finally { pending.finish() }
        }
    }
}
