/*
 * Decides whether playback may continue outside the foreground: keepPlaying is true in
 * picture-in-picture, or in audio mode once the service is ready, since && binds before ||. canPip
 * needs both the system feature and the picture-in-picture app op to be allowed.
 */
package pl.calmeto.app

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

object BackgroundPlaybackPolicy {
    fun keepPlaying(mode: String, pip: Boolean, serviceReady: Boolean): Boolean =
        pip || mode == "audio" && serviceReady

    fun canPip(context: Context): Boolean {
        val pm = context.packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        val ops = context.getSystemService(AppOpsManager::class.java)!!
        return ops.checkOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            Process.myUid(),
            context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }
}
