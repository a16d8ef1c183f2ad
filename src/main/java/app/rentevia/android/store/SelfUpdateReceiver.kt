/*
 * Reacts to package installer status broadcasts for a self-update session. When the user must act,
 * it opens the system confirmation. On success, or on any status other than pending or
 * user-aborted, it deletes the APK named in the extras and clears the stored target through
 * SelfUpdater. An abort leaves both in place, so a later installPendingIfAny offers the same APK
 * again.
 */
package app.rentevia.android.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

class SelfUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to failure, so such a broadcast takes the else branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    Log.w(SelfUpdater.TAG, "pending user action without an intent")
                    return
                }
                // Outside an activity the dialog needs its own task.
                runCatching {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Log.w(SelfUpdater.TAG, "could not show the install dialog", it) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(SelfUpdater.TAG, "update installed")
                intent.getStringExtra(EXTRA_APK_PATH)?.let {
                    SelfUpdater.forApp(context).forgetTarget(File(it))
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The user dismissed the dialog; the next check prompts again.
                Log.i(SelfUpdater.TAG, "install declined: $message")
            }
            else -> {
                Log.w(SelfUpdater.TAG, "install status $status: $message")
                intent.getStringExtra(EXTRA_APK_PATH)?.let {
                    SelfUpdater.forApp(context).forgetTarget(File(it))
                }
            }
        }
    }

    companion object {
        const val ACTION = "app.rentevia.android.store.SELF_UPDATE"
        const val EXTRA_APK_PATH = "apk_path"
    }
}
