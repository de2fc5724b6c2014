/*
 * Drives the updates channel as the Dart side would, against an AppServer that serves
 * target/downloads over HTTPS, and checks the updates folder under the cache dir after each step.
 * A matching download leaves update.apk and update.json there, and any mismatch leaves the folder
 * empty. Install needs a verified download and the unknown-sources permission. A relaunch drops
 * the files once the installed version code reaches the offered build.
 */
package com.obsato.mifilial

import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val activity = launch()
    /**
     * Binds port 443 for each test instance, so stopServer must release it before the next test
     * builds another.
     */
    private val server = AppServer()
    private val apk = File("target/downloads/mifilial-2.apk")
    /**
     * Every field matches the served file, so only the field a test overrides can cause a refusal.
     */
    private val update = mapOf("url" to "https://app.example/downloads/mifilial-2.apk", "sha256" to sha256(apk), "build" to 2, "bytes" to apk.length())

    @After
    fun stopServer() = server.stop()

    private fun files() = File(activity.cacheDir, "updates").list()!!.sorted()

    @Test
    fun downloadVerifiesTheNewerBuildIsBusyMeanwhileAndReportsProgress() {
        val download = activity.send(UPDATES, "download", update)
        // send returns before the first download finishes, so this second request lands while the
        // first is still running and is answered busy.
        assertEquals("busy", activity.send(UPDATES, "download", update).error)
        waitFor { download.done }
        assertEquals(true, download.value)
        assertEquals(listOf("update.apk", "update.json"), files())
        assertEquals(mapOf("received" to apk.length(), "total" to apk.length()), activity.call(UPDATES, "progress").value)
    }

    @Test
    fun refusedDownloadsLeaveNoFiles() {
        // A verified download comes first, so the empty-folder check also shows that a refused
        // request removes what the earlier one left.
        activity.call(UPDATES, "download", update)
        // The overrides are, in order: another port, a malformed digest, a build of 1, a length
        // one byte over the file's, and a well-formed digest that differs from the file's.
        for (refused in listOf(
            update + ("url" to "https://app.example:8443/downloads/mifilial-2.apk"),
            update + ("sha256" to "mifilial"),
            update + ("build" to 1),
            update + ("bytes" to apk.length() + 1),
            update + ("sha256" to "0".repeat(64)),
        )) {
            assertEquals("download", activity.call(UPDATES, "download", refused).error)
            assertEquals(emptyList<String>(), files())
        }
    }

    @Test
    fun installOpensUnknownSourcesThenTheInstallerAfterAVerifiedDownload() {
        assertEquals("install", activity.call(UPDATES, "install").error)
        activity.call(UPDATES, "download", update)
        assertEquals("permission", activity.call(UPDATES, "install").value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("installer", activity.call(UPDATES, "install").value)
        val installer = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("com.obsato.mifilial.updates", installer.authority)
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(installer)!!.use { it.readBytes() })
    }

    @Test
    fun cleanupKeepsANewerBuildAndDropsACaughtUpOne() {
        activity.call(UPDATES, "download", update)
        launch()
        assertEquals(listOf("update.apk", "update.json"), files())
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = 2
        launch()
        assertEquals(emptyList<String>(), files())
    }
}
