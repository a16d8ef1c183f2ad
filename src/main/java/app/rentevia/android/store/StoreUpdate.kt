package app.rentevia.android.store

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Asks the update server for a newer build; called once at start by MainActivity. */
fun checkStoreUpdate(activity: Activity) {
    SelfUpdater.forApp(activity).checkInBackground()
}

/**
 * Hands each finished DownloadManager download to [SelfUpdater.onDownloadFinished], which ignores
 * ids it did not enqueue. Declared in the manifest (only the download service may send to it), so
 * the end of a download is seen even after the process has gone.
 */
class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        SelfUpdater.forApp(context).onDownloadFinished(id)
    }
}
