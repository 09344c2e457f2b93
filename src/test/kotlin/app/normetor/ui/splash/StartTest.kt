/*
 * Checks the launcher entry point: the package's launch intent resolves to SplashActivity, and
 * when that activity starts with no reachable list it shows a dialog offering retry and change
 * playlist.
 */
package app.normetor.ui.splash

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import app.normetor.App
import app.normetor.R
import app.normetor.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** The launcher starts Splash, which seeds the default list and, with it out of reach, offers retry / change playlist. */
    @Test
    fun startShowsRetryDialogWhenDefaultListIsOutOfReach() {
        val app = TestSupport.resetApp() // hosts other than 127.0.0.1 are out of reach
        assertTrue(app is App)
        // The launch intent comes from the manifest, so this fails if another activity is declared
        // as the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        // Starting with the launch intent itself makes the splash see the same intent as a
        // launcher start.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var dialog: AlertDialog? = null
        val until = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds, idling the main looper so posted UI work runs and sleeping
        // between rounds so background loading can move on.
        while (dialog == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            Thread.sleep(20)
        }
        assertNotNull("no dialog", dialog)
        assertEquals(splash.getString(R.string.retry), dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(splash.getString(R.string.change_playlist), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    }
}
