package app.rentevia.android.store

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Keeps the app current by asking the update server for its latest build.
 *
 * When a newer build exists and is downloadable, it is pulled in the
 * background through [DownloadManager], checked against the digest published
 * in the same answer, and handed to the system installer.
 *
 * A build behind a login is reported but never downloaded from here.
 */
class SelfUpdater(
    private val context: Context,
    private val latestUrl: String,
) {

    /**
     * Update state lives here so that it survives process restarts between download, verification
     * and install.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Installs a finished download, then asks the server for a newer build
     * unless it was asked recently by this same build.
     */
    fun checkInBackground() {
        // Runs before the throttle, so a ready APK is offered even when no check is due.
        installPendingIfAny()

        val now = System.currentTimeMillis()
        // A new build re-runs the check at once instead of waiting for a
        // timer armed by an older one.
        val sameAsLast = prefs.getInt(KEY_LAST_CHECK_VERSION, 0) == VERSION_CODE
        // The first run stores 0, so it always checks. Otherwise, with the 6 h interval
        // (21,600,000 ms), a check 5 h after the last one is skipped.
        if (sameAsLast && now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return
        prefs.edit().putLong(KEY_LAST_CHECK, now).putInt(KEY_LAST_CHECK_VERSION, VERSION_CODE).apply()

        // Network I/O must not run on the calling thread. Any exception from check ends up in this
        // log.
        thread(isDaemon = true, name = "updat-check") {
            runCatching { check() }
                .onFailure { Log.w(TAG, "update check failed", it) }
        }
    }

    private fun check() {
        val latest = fetchLatest() ?: return
        if (latest.versionCode <= VERSION_CODE) {
            Log.i(TAG, "up to date: $VERSION_CODE, server ${latest.versionCode}")
            return
        }
        if (latest.downloadUrl == null) {
            Log.i(TAG, "newer build ${latest.versionCode} exists but downloads are private; open ${latest.pageUrl}")
            return
        }
        // Without a digest, verification would reject the file anyway.
        if (latest.sha256.isEmpty()) {
            Log.w(TAG, "newer build ${latest.versionCode} has no published digest; not downloading")
            return
        }
        // Skips a second enqueue while a download for this version is still recorded, or its
        // verified APK waits for the install. onDownloadFinished clears the id, so a failed
        // download is retried.
        if (prefs.getInt(KEY_TARGET_VERSION, 0) == latest.versionCode &&
            (prefs.getLong(KEY_DOWNLOAD_ID, -1L) >= 0 || File(prefs.getString(KEY_READY_FILE, "").orEmpty()).isFile)
        ) {
            Log.i(TAG, "download of ${latest.versionCode} already queued")
            return
        }
        enqueue(latest)
    }

    private fun fetchLatest(): Latest? {
        val connection = URL(latestUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            when (connection.responseCode) {
                200 -> Unit
                else -> {
                    Log.i(TAG, "latest answered ${connection.responseCode}")
                    return null
                }
            }
            val body = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            // Rejects an answer meant for another package.
            if (json.optString("packageName") != context.packageName) {
                Log.w(TAG, "latest is for ${json.optString("packageName")}, not ${context.packageName}")
                return null
            }
            // A missing versionCode throws. A missing downloadUrl becomes null. The digest is
            // lowercased to match the output of sha256.
            return Latest(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName"),
                pageUrl = json.optString("url"),
                downloadUrl = json.optString("downloadUrl").ifEmpty { null },
                sha256 = json.optString("sha256").lowercase(Locale.ROOT),
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun enqueue(latest: Latest) {
        val dir = File(context.getExternalFilesDir(null), DOWNLOAD_DIR)
        dir.mkdirs()
        val file = File(dir, "update-${latest.versionCode}.apk")
        // A leftover file from an earlier attempt at this version is removed before the download
        // reuses its name.
        file.delete()

        val request = DownloadManager.Request(Uri.parse(latest.downloadUrl))
            .setTitle("${appLabel()} ${latest.versionName}")
            .setDescription("update")
            .setMimeType(APK_MIME)
            .setDestinationUri(Uri.fromFile(file))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val id = downloadManager().enqueue(request)

        // The ready entry is cleared because installPendingIfAny would otherwise pair an old APK
        // with the new target version.
        prefs.edit()
            .putLong(KEY_DOWNLOAD_ID, id)
            .putInt(KEY_TARGET_VERSION, latest.versionCode)
            .putString(KEY_TARGET_NAME, latest.versionName)
            .putString(KEY_TARGET_SHA256, latest.sha256)
            .putString(KEY_TARGET_FILE, file.absolutePath)
            .remove(KEY_READY_FILE)
            .apply()
        Log.i(TAG, "downloading ${latest.versionName} (${latest.versionCode}), download $id")
    }

    /**
     * Called when a download finishes. Verifies the file against the
     * published digest before handing it to the installer.
     */
    fun onDownloadFinished(downloadId: Long) {
        // Ignores downloads this updater did not start, and repeats for an id already handled.
        if (downloadId != prefs.getLong(KEY_DOWNLOAD_ID, -1L)) return
        val expected = prefs.getString(KEY_TARGET_SHA256, "").orEmpty()
        val file = File(prefs.getString(KEY_TARGET_FILE, "").orEmpty())
        // The id is cleared first, so even a failed download lets the next check enqueue again.
        prefs.edit().remove(KEY_DOWNLOAD_ID).apply()

        val status = downloadStatus(downloadId)
        if (status != DownloadManager.STATUS_SUCCESSFUL || !file.isFile) {
            Log.w(TAG, "download $downloadId ended with status $status")
            file.delete()
            return
        }
        // Hashing and installing run off the calling thread.
        thread(isDaemon = true, name = "updat-verify") {
            runCatching {
                // An empty expected digest never passes.
                if (expected.isEmpty() || sha256(file) != expected) {
                    Log.w(TAG, "checksum mismatch for ${file.name}")
                    file.delete()
                    return@thread
                }
                // Marked ready before installing, so an aborted session can be offered again on a
                // later checkInBackground.
                prefs.edit().putString(KEY_READY_FILE, file.absolutePath).apply()
                install(file)
            }.onFailure { Log.w(TAG, "install failed", it) }
        }
    }

    /**
     * Hands a downloaded APK to the installer, unless the running build is
     * already as new; in that case the APK is dropped.
     */
    fun installPendingIfAny() {
        val file = File(prefs.getString(KEY_READY_FILE, "").orEmpty())
        if (!file.isFile) return
        // The running build already has this version or a newer one.
        if (prefs.getInt(KEY_TARGET_VERSION, 0) <= VERSION_CODE) {
            forgetTarget(file)
            return
        }
        thread(isDaemon = true, name = "updat-install") {
            runCatching { install(file) }
                .onFailure { Log.w(TAG, "install failed", it) }
        }
    }

    /** Deletes the APK and forgets the pending update. */
    fun forgetTarget(file: File) {
        file.delete()
        prefs.edit()
            .remove(KEY_READY_FILE)
            .remove(KEY_TARGET_FILE)
            .remove(KEY_TARGET_SHA256)
            .apply()
    }

    /**
     * The APK is copied into a session, synced and committed. The result arrives at
     * SelfUpdateReceiver.
     */
    private fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            // Lets the system skip the confirmation where it allows that.
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        // An earlier session (a failed copy, or one still awaiting the user) is dropped first.
        installer.mySessions.forEach { installer.abandonSession(it.sessionId) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The path lets the receiver delete the APK once the outcome is known.
            val callback = Intent(context, SelfUpdateReceiver::class.java)
                .setAction(SelfUpdateReceiver.ACTION)
                .putExtra(SelfUpdateReceiver.EXTRA_APK_PATH, apk.absolutePath)
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            // Must be mutable because the installer adds the status extras. From API 31 a
            // mutability flag is required.
            if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
            // Using sessionId as request code keeps different sessions' intents apart; otherwise
            // FLAG_UPDATE_CURRENT would overwrite their extras.
            val pending = PendingIntent.getBroadcast(context, sessionId, callback, flags)
            Log.i(TAG, "installing ${prefs.getString(KEY_TARGET_NAME, "")} (${prefs.getInt(KEY_TARGET_VERSION, 0)}), session $sessionId")
            session.commit(pending.intentSender)
        }
    }

    private fun downloadStatus(id: Long): Int {
        downloadManager().query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (!cursor.moveToFirst()) return DownloadManager.STATUS_FAILED
            val column = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            return cursor.getInt(column)
        }
    }

    private fun downloadManager(): DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun appLabel(): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Gives lowercase two-digit hex per byte: 32 bytes become 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private class Latest(
        val versionCode: Int,
        val versionName: String,
        val pageUrl: String,
        val downloadUrl: String?,
        val sha256: String,
    )

    companion object {
        const val TAG = "Updat"

        private const val PREFS = "updat"
        private const val DOWNLOAD_DIR = "updat"
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_LAST_CHECK_VERSION = "last_check_version"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_TARGET_VERSION = "target_version"
        private const val KEY_TARGET_NAME = "target_name"
        private const val KEY_TARGET_SHA256 = "target_sha256"
        private const val KEY_TARGET_FILE = "target_file"
        private const val KEY_READY_FILE = "ready_file"

        private const val TIMEOUT_MS = 30_000
        // Version code of the running build.
        private const val VERSION_CODE = 10
        // At most four times a day.
        private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

        /** An updater bound to the application context. */
        fun forApp(context: Context): SelfUpdater {
            // Only the application context is kept, so no activity is held by the updater.
            val app = context.applicationContext
            return SelfUpdater(app, latestUrl)
        }

        /** Where [forApp] asks for the latest build; a setting, so a local server can stand in. */
        @Volatile
        var latestUrl: String = "https://updat.ru/api/v1/apps/rentevia/latest"
    }
}
