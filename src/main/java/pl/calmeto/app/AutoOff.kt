package pl.calmeto.app

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Switching the TV off when a film ends and nobody touches the remote. */
object AutoOff {
    const val KEY = "autoOff"
    val options = listOf(
        "0" to "Nigdy",
        "10" to "Po 10 minutach",
        "20" to "Po 20 minutach",
        "30" to "Po 30 minutach",
        "60" to "Po godzinie",
        "120" to "Po 2 godzinach",
    )
    const val COUNTDOWN_S = 60

    /** Elapsed realtime of the last recorded input. */
    @Volatile var lastInput = 0L

    fun touched() {
        // Uses the elapsed-realtime clock, so due() must be given a now from the same clock.
        // Changes to the wall clock do not shift it.
        lastInput = SystemClock.elapsedRealtime()
    }

    fun component(context: Context) = ComponentName(context, JankesDeviceAdmin::class.java)

    fun canSwitchOff(context: Context): Boolean = runCatching {
        context.getSystemService(DevicePolicyManager::class.java)!!.isAdminActive(component(context))
    }.getOrDefault(false)

    /**
     * Asks to enable the device administrator. Returns false when the request could not be
     * started.
     */
    fun requestPermission(activity: Activity): Boolean = runCatching {
        // Returns true once the settings screen opens, not when the user grants admin rights.
        // Check canSwitchOff afterwards.
        activity.startActivity(
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(activity))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Jankes TV wyłączy ekran telewizora, gdy film się skończy i nikt nie korzysta " +
                        "z pilota. Aplikacja nie zarządza niczym innym.",
                ),
        )
        true
    }.getOrDefault(false)

    fun revokePermission(context: Context) {
        runCatching {
            context.getSystemService(DevicePolicyManager::class.java)!!
                .removeActiveAdmin(component(context))
        }
    }

    /**
     * Whether the screen is due for switch-off: the given minutes have passed since the later of
     * the inactivity start and the last input. Zero or fewer minutes means never.
     */
    fun due(now: Long, inactiveSince: Long, lastInput: Long, minutes: Long): Boolean {
        if (minutes <= 0) return false
        // The later of the two marks restarts the wait. For example, 10 minutes is 600,000 ms, so
        // with inactivity from 2,000 and input at 5,000, it is due at 605,000.
        return now - maxOf(inactiveSince, lastInput) >= minutes * 60_000L
    }

    /** Locks the screen when the app is an active device administrator. */
    fun switchOff(activity: Activity) {
        // lockNow throws a SecurityException without active admin rights, so check that first.
        if (!canSwitchOff(activity)) return
        runCatching { activity.getSystemService(DevicePolicyManager::class.java)!!.lockNow() }
    }
}
