/*
 * Robolectric tests for AppUpdater against a local MockWebServer that serves an update manifest
 * and an APK. channel() writes the manifest the server returns, checkAndTapUpdateNow() runs a
 * manual check and accepts the offered update, and settle() idles the main looper until the
 * coroutines in the test scope end. The tests cover download, hash check and commit to the package
 * installer, equal versions, failed checks, the silent launch check, a corrupt or missing APK, and
 * the unknown-sources permission prompt.
 */
package app.normetor.update

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.Settings
import app.normetor.R
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val server = MockWebServer()
    /**
     * 200,000 bytes in a fixed pattern (index times 31, cut to a byte), so the downloaded file and
     * its SHA-256 can be compared exactly.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }
    /**
     * The body served at /update.json; channel() sets it before each check.
     */
    private var json = ""
    /**
     * Children of this SupervisorJob are what settle() waits on, and a failing child does not
     * cancel the others.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private lateinit var activity: Activity

    @Before
    fun start() {
        // Routes the manifest and the APK paths; any other path gets 404, which the failure tests
        // use.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/update.json" -> MockResponse().setBody(json)
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        scope.cancel()
        server.shutdown()
    }

    /** The channel offers [code] (manifest has 10013) with the APK at [apkPath]. */
    private fun channel(code: Int, sha: String = sha256(apk), apkPath: String = "/app.apk"): UpdateInfo {
        // Builds the manifest with the APK URL, digest and size, and parses it back so tests can
        // use fields such as fileName.
        json = """{"versionCode":$code,"versionName":"1.0.14","url":"${server.url(apkPath)}",
            "sha256":"$sha","sizeBytes":${apk.size}}"""
        return UpdateInfo.parse(json)!!
    }

    /**
     * Lowercase hex, two digits per byte, so 64 characters for a SHA-256.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun url(path: String = "/update.json") = server.url(path).toString()

    /** Idles the main looper until every coroutine launched in [scope] has ended. */
    private fun settle() {
        // Bounded at 20 seconds; the loop stops early once no child of the job is active.
        val until = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (job.children.any { it.isActive } && System.currentTimeMillis() < until)
        // One last idle runs any UI work posted by the coroutine that ended last.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun checkAndTapUpdateNow() {
        AppUpdater.checkManually(activity, scope, url())
        settle()
        // The Update now button appears only when the served version is newer than the installed
        // one.
        val now = ShadowAlertDialog.getLatestAlertDialog()!!.getButton(BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.update_now), now.text)
        now.performClick()
        settle()
    }

    /**
     * Only broadcasts aimed at UpdateInstallReceiver count as installer status reports.
     */
    private fun statusBroadcasts() = shadowOf(activity.application).broadcastIntents
        .filter { it.component?.className == UpdateInstallReceiver::class.java.name }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun newerUpdateIsDownloadedVerifiedAndCommittedToPackageInstaller() {
        // Install permission is granted, so the updater goes straight to the download.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val info = channel(10014)
        checkAndTapUpdateNow()
        assertArrayEquals(apk, File(AppUpdater.updatesDir(activity), info.fileName).readBytes())
        assertEquals(activity.getString(R.string.update_installing), toast())
        // Robolectric's session sends its status to the receiver the commit named.
        assertEquals(1, statusBroadcasts().size)
    }

    @Test
    fun equalVersionIsUpToDateWhenAskedAndSilentOnLaunch() {
        channel(10013)
        AppUpdater.checkManually(activity, scope, url())
        settle()
        assertEquals(activity.getString(R.string.update_up_to_date), toast())
        AppUpdater.checkManually(activity, scope, url("/gone.json"))
        settle()
        assertEquals(activity.getString(R.string.update_check_failed), toast())

        // Clears the private launchChecked flag through reflection before the launch check; the
        // request count below shows that the launch check still fetched the manifest.
        AppUpdater::class.java.getDeclaredField("launchChecked").apply { isAccessible = true }.setBoolean(null, false)
        val toasts = ShadowToast.shownToastCount()
        AppUpdater.checkOnLaunch(activity, scope, url())
        settle()
        // Three requests: the up-to-date check, the 404 check and the launch check.
        assertEquals(3, server.requestCount)
        // The launch check shows no toast and no dialog when the version is not newer.
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun corruptOrMissingApkIsRefused() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With a digest that does not match the APK, the download is refused and its file is
        // deleted.
        val info = channel(10014, sha = "0".repeat(64))
        checkAndTapUpdateNow()
        assertEquals(activity.getString(R.string.update_corrupt), toast())
        assertFalse(File(AppUpdater.updatesDir(activity), info.fileName).exists())

        channel(10014, apkPath = "/gone.apk")
        checkAndTapUpdateNow()
        assertEquals(activity.getString(R.string.update_download_failed), toast())
        // No status broadcast means neither failure reached the package installer.
        assertTrue(statusBroadcasts().isEmpty())
    }

    @Test
    fun withoutUnknownSourcesPermissionAsksForItBeforeDownloading() {
        // Without the permission, accepting the update opens a prompt first.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        channel(10014)
        checkAndTapUpdateNow()
        val ask = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals(activity.getString(R.string.update_allow_unknown_sources), shadowOf(ask).message)
        ask.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Only the manifest was fetched, so the APK is not downloaded before permission is
        // granted.
        assertEquals(1, server.requestCount)
    }
}
