/*
 * Integration tests that run MainActivity against a local site process, started once for the class
 * and stopped afterward. The tests talk to the site only through files in target/stub: writing
 * app-version.txt sets the version it serves, while access.log and track.log are read to count the
 * requests the app made. Network results arrive off the main thread, so waitFor polls in real time
 * while draining the main looper so that posted callbacks run. The tests check the update dialog,
 * the APK download and install, and launch tracking.
 */
package ir.drarebex.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import java.util.UUID

/** Jobs 8 and 9, against the site's stand-in (stubs/learnhub_site.py), which this class starts and stops. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {

    companion object {
        private val dir = File("target/stub")
        private lateinit var site: Process

        @BeforeClass
        @JvmStatic
        fun startSite() {
            // Removes any version file left from an earlier run so that none is served at startup.
            File(dir, "app-version.txt").delete()
            site = ProcessBuilder("python3", "stubs/learnhub_site.py", dir.path)
                .redirectErrorStream(true).redirectOutput(File(dir, "site.out")).start()
            // Polls local port 443 for up to 10 s. The check fails with the site's captured output
            // if the process dies or time runs out.
            val until = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
                check(site.isAlive && System.currentTimeMillis() < until) { File(dir, "site.out").readText() }
                Thread.sleep(100)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopSite() {
            // Waiting after destroy ensures the process has exited before the runner moves on.
            site.destroy()
            site.waitFor()
        }
    }

    @After
    fun serveNoVersion() {
        File(dir, "app-version.txt").delete()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sleeps 20 ms and drains the looper per round. It returns the final evaluation of done, so
     * callers can assert on it or ignore a timeout.
     */
    private fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle()
        }
        return done()
    }

    /**
     * Counts matching log lines, or 0 while the log does not exist yet.
     */
    private fun count(log: String, line: (String) -> Boolean) =
        File(dir, log).takeIf { it.exists() }?.readLines()?.count(line) ?: 0

    private fun versionChecks() = count("access.log") { "GET /app-version.txt" in it }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Serves the given version, launches, and requires a new version request within 10 s. It then
     * waits up to waitMs for a dialog other than the one latest before the launch, because the
     * shadow keeps the latest dialog across launches; it returns null if none appears.
     */
    private fun dialogFor(version: String, waitMs: Long): AlertDialog? {
        File(dir, "app-version.txt").writeText("$version\n")
        val checks = versionChecks()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        launch()
        assertTrue(waitFor(10_000) { versionChecks() > checks })
        waitFor(waitMs) { ShadowAlertDialog.getLatestAlertDialog() !== before }
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndInstalled() {
        val dialog = dialogFor("1.2.0", 10_000)!!
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "نسخه فعلی: 1.0" in message && "نسخه جدید: 1.2.0" in message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("دانلود نسخه جدید آغاز شد", ShadowToast.getTextOfLatestToast())

        val downloads = app.getSystemService(DownloadManager::class.java)!!
        // Takes the ID of the first row, the download enqueued by the dialog's positive button.
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals("https://learnhub.example/learnhub.apk", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/Download/learnhub.apk"))

        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        // Before its status is set, the download does not count as successful: the app shows the
        // failure toast and starts no install.
        app.sendBroadcast(done)
        idle()
        assertEquals("دانلود APK کامل نشد", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Once marked successful, the same broadcast starts an APK install view that grants read
        // permission on its URI.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(done)
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun onlyANewerVersionShowsTheDialog() {
        // Equal, older and empty versions must show no dialog. The shorter 1 s wait suffices
        // because absence cannot be awaited anyway.
        for (version in listOf("1.0", "0.9.9", "")) assertNull(version, dialogFor(version, 1_000))
        assertNotNull(dialogFor("1.0.1", 10_000))
    }

    @Test
    fun everyLaunchPostsTheKeptDeviceId() {
        val prefs = app.getSharedPreferences("a24_app_stats_prefs", Context.MODE_PRIVATE)
        // A launch is logged as the device ID and the app version separated by a tab.
        val launches = { id: String? -> count("track.log") { it == "$id\t1.0" } }
        launch()
        assertTrue(waitFor(10_000) { launches(prefs.getString("device_id", null)) == 1 })
        val id = prefs.getString("device_id", null)!!
        // Throws unless the stored ID parses as a UUID.
        UUID.fromString(id)
        // A second launch must post the same kept ID, bringing its count to 2.
        launch()
        assertTrue(waitFor(10_000) { launches(id) == 2 })
    }
}
