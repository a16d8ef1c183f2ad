package app.rentevia.android

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.core.Tree
import app.rentevia.android.core.defaultJson
import app.rentevia.android.store.SelfUpdateReceiver
import app.rentevia.android.store.SelfUpdater
import app.rentevia.android.store.checkStoreUpdate
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J3 (self-update against the stub server's update part) and J4 (fixture harness). */
@RunWith(AndroidJUnit4::class)
class StartExtrasTest {
    @get:Rule val compose = StubEnv.emptyRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val sessions get() = app.packageManager.packageInstaller.allSessions
    private val prefs get() = app.getSharedPreferences("updat", Context.MODE_PRIVATE)

    @Before fun setUp() {
        StubEnv.setUp()
        // The package manager makes its installer on first use, unguarded: made here first, the
        // updater's thread and this one share it.
        app.packageManager.packageInstaller
    }

    /** Polls [cond]; with [idle] false the main looper is left alone, so queued broadcasts wait. */
    private fun waitFor(what: String, idle: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag(SelfUpdater.TAG).any { text in it.msg }

    /** Runs the start-time check as MainActivity does and returns the id of the enqueued download. */
    private fun checkAndEnqueue(): Long {
        checkStoreUpdate(Robolectric.buildActivity(Activity::class.java).setup().get())
        waitFor("enqueue") { shadowOf(dm).requestCount == 1 }
        return dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
    }

    /** Plays the device's download service: fetches the URL into the destination, reports success. */
    private fun hostDownloads(id: Long): File {
        val request = shadowOf(shadowOf(dm).getRequest(id))
        val file = File(request.destination.path!!)
        file.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(app).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    // J3: a newer build is downloaded, verified and handed to a PackageInstaller session; the
    // installer's success drops the APK and the stored target. (Robolectric's session reports a
    // status-less result on the main looper, which is not run here, so the test reports it instead.)
    @Test fun newerBuildIsDownloadedVerifiedAndInstalled() {
        StubEnv.server.setUpdate(versionCode = 11, versionName = "1.1", bytes = ByteArray(3000) { it.toByte() })
        val id = checkAndEnqueue()
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).uri.toString().startsWith(StubEnv.server.base))
        val apk = hostDownloads(id)
        waitFor("install session", idle = false) { sessions.isNotEmpty() }
        assertEquals(app.packageName, sessions.single().appPackageName)
        assertTrue(apk.exists() && prefs.contains("ready_file"))
        // Declined: the next due check keeps the verified APK and downloads nothing again.
        SelfUpdateReceiver().onReceive(app, Intent(SelfUpdateReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        // Called directly: an activity's start would run the looper and with it the session's result.
        prefs.edit().remove("last_check").apply()
        SelfUpdater.forApp(app).checkInBackground()
        waitFor("second check", idle = false) { logged("already queued") }
        assertEquals(1, shadowOf(dm).requestCount)
        assertTrue(apk.exists() && prefs.contains("ready_file"))
        SelfUpdateReceiver().onReceive(app, Intent(SelfUpdateReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(SelfUpdateReceiver.EXTRA_APK_PATH, apk.absolutePath))
        assertFalse(apk.exists())
        assertFalse(prefs.contains("ready_file") || prefs.contains("target_sha256"))
    }

    @Test fun wrongDigestDeletesTheFileAndInstallsNothing() {
        StubEnv.server.setUpdate(versionCode = 11, versionName = "1.1", bytes = ByteArray(3000), sha256 = "0".repeat(64))
        val apk = hostDownloads(checkAndEnqueue())
        waitFor("checksum check") { logged("checksum mismatch") }
        assertFalse(apk.exists())
        assertTrue(sessions.isEmpty())
    }

    @Test fun sameVersionDoesNothing() {
        StubEnv.server.setUpdate(versionCode = 10, versionName = "1.0", bytes = ByteArray(3000))
        checkStoreUpdate(Robolectric.buildActivity(Activity::class.java).setup().get())
        waitFor("answer") { logged("up to date") }
        assertEquals(0, shadowOf(dm).requestCount)
    }

    private fun launchHarness(json: String, vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        File(app.filesDir, "harness-data.json").writeText(json)
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch(intent)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // J4: a fixture with format=classic shows its cards laid out by the engine, with generation bands.
    @Test fun harnessShowsClassicTreeWithBands() {
        launchHarness(FIXTURE, "format" to "classic")
        waitForText("Anna Petrova")
        compose.onNode(hasText("Ivan Petrov")).assertExists()
        compose.onNode(hasText("Olga Petrova")).assertExists()
        val bands = harnessLayout(defaultJson.decodeFromString(Tree.serializer(), FIXTURE), "classic").second
        assertTrue(bands.size >= 2)
        val b = bands.first()
        compose.onNode(hasText("${b.from}") or hasText("${b.from}–${b.to}")).assertExists()
    }

    @Test fun brokenFixtureShowsFailed() {
        launchHarness("{\"persons\": [")
        waitForText(app.getString(R.string.error_load_failed))
    }

    private companion object {
        val FIXTURE = """
            {"persons": [
              {"id": "p1", "display_name": "Ivan Petrov", "sex": "male"},
              {"id": "p2", "display_name": "Olga Petrova", "sex": "female"},
              {"id": "p3", "display_name": "Anna Petrova", "sex": "female"}],
             "unions": [{"id": "u1", "partner_a_id": "p1", "partner_b_id": "p2"}],
             "filiations": [{"id": "f1", "child_id": "p3", "union_id": "u1"}]}
        """.trimIndent()
    }
}
