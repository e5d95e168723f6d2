/*
 * Drives UpdateChecker against the stub UpdateServer, which serves a temporary folder. publish
 * writes an APK and the app-version.txt that describes it. The tests follow the offer dialog, the
 * unknown-sources settings detour and the install intent through the FileProvider. They also cover
 * old versions, repeated checks and bad download URLs. The check and download run off the main
 * thread, so dialog and nextStarted wait with await for the titled dialog or the next started
 * activity.
 */
package vip.kaipao.chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A known 4096-byte pattern, so the installed file can be compared byte for byte.
     */
    private val apk = ByteArray(4096) { it.toByte() }
    private lateinit var server: UpdateServer
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create()

    private fun publish(versionCode: Int, url: String = "/download/kaipao-chat.apk") {
        File(folder.root, "download").mkdirs()
        File(folder.root, "download/kaipao-chat.apk").writeBytes(apk)
        // A size of 2 × 1024 × 1024 bytes is what the offer shows as 2.0 MB.
        File(folder.root, "download/app-version.txt").writeText(JSONObject().put("versionCode", versionCode)
            .put("versionName", "1.2.0").put("size", 2 * 1024 * 1024).put("notes", "Faster sync").put("url", url)
            .toString())
    }

    private fun dialog(title: String): AlertDialog {
        var found: AlertDialog? = null
        await {
            found = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title.toString() == title }
            found != null
        }
        return found!!
    }

    private fun nextStarted(): Intent {
        var started: Intent? = null
        await { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    private fun checkUpdate() = activity.get().bridge().checkUpdate()

    @Before
    fun start() {
        server = UpdateServer(folder.root)
        shadowOf(app).clearNextStartedActivities() // the notification permission request
    }

    @After
    fun stop() = server.close()

    @Test
    fun newerVersionIsDownloadedAndInstalledOnceAllowed() {
        // The tests treat 26 as newer than the installed build, since it is offered, and 25 in
        // updateRules as not newer.
        publish(26)
        // Installs are not allowed yet, so accepting must first open the unknown-sources settings
        // for this package.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        activity.resume()
        val offer = dialog("发现新版本 v1.2.0")
        val message = shadowOf(offer).message.toString()
        assertTrue(message, message.contains("Faster sync") && message.contains("v1.2.0") && message.contains("2.0 MB"))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val settings = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:vip.kaipao.chat"), settings.data)
        // Two requests, the version file and the APK, were made before settings opened.
        assertEquals(2, server.requests)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Coming back from settings resumes the Activity. It then installs the file already
        // downloaded without fetching again, so the count stays at 2.
        activity.pause().resume()
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://vip.kaipao.chat.fileprovider/cache/update.apk"), install.data)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        assertEquals(2, server.requests)
    }

    @Test
    fun updateRules() {
        publish(25)
        activity.resume()
        // Version 25 is fetched once and nothing is offered.
        await { server.requests == 1 }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A quick pause and resume does not check again, so the count stays at 1.
        activity.pause().resume()
        Thread.sleep(300)
        assertEquals(1, server.requests)

        // A URL on another host fails without a download: only the version file is requested,
        // bringing the count to 2.
        publish(26, "http://updates.example/download/kaipao-chat.apk")
        checkUpdate()
        dialog("发现新版本 v1.2.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(2, server.requests)
        assertEquals("更新地址无效，稍后再试一次。", shadowOf(dialog("下载失败")).message.toString())

        // A missing APK ends in the failure dialog naming the HTTP status.
        publish(26, "/download/missing.apk")
        checkUpdate()
        dialog("发现新版本 v1.2.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(shadowOf(dialog("下载失败")).message.toString().contains("HTTP 404"))
    }
}
