/*
 * Robolectric tests that drive SplashActivity through first-run seeding of the default playlist,
 * the offline retry dialog, the route to the playlists screen when no list is left, and the
 * rewrite of the old default URL before Home opens. Each test first resets the app through
 * TestSupport.resetApp, then starts the splash with splash(), which waits until the activity
 * either finishes or shows an alert dialog.
 */
package app.normetor.ui.splash

import android.content.DialogInterface
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.waitFor
import app.normetor.core.AppConfig
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.ui.home.HomeActivity
import app.normetor.ui.playlist.PlaylistsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {

    /**
     * Builds and sets up the splash, then waits for one of its two end states: finishing after
     * starting the next screen, or showing the retry dialog.
     */
    private fun splash(): SplashActivity {
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { s.isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return s
    }

    @Test
    fun firstRunSeedsTheDefaultListOnceAndOffersRetryOrChange() {
        val app = TestSupport.resetApp()
        val db = AppDatabase.get(app)
        // With the network off, loading the seeded list fails, so the retry dialog is what the
        // splash ends on.
        TestSupport.setOnline(false)
        val first = splash()
        // single() fails if seeding made no list or more than one.
        val seeded = db.playlists().single()
        assertEquals(listOf(AppConfig.DEFAULT_PLAYLIST_NAME, AppConfig.DEFAULT_PLAYLIST_URL), listOf(seeded.name, seeded.url))
        assertEquals(seeded.id, Settings.get(app).currentPlaylistId)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.check_internet), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The negative button is the change-playlist choice, which finishes the splash and starts
        // PlaylistsActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { first.isFinishing }
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // The user deleted every list: no second seeding, Playlists opens.
        db.deletePlaylist(seeded.id)
        // Back online, so only the empty playlist table can send the splash to Playlists, and the
        // test checks that the list is not seeded again.
        TestSupport.setOnline(true)
        val again = splash()
        assertTrue(again.isFinishing && db.playlists().isEmpty())
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun migratesTheOldDefaultUrlAndLoadsTheCurrentListIntoHome() {
        val app = TestSupport.resetApp()
        val db = AppDatabase.get(app)
        // Marking the default as already seeded keeps the splash from adding it, so only the URL
        // migration acts on the old list.
        Settings.get(app).defaultPlaylistSeeded = true
        val old = db.insertPlaylist(Playlist(name = "Antiga", type = PlaylistType.M3U, url = AppConfig.OLD_DEFAULT_PLAYLIST_URL))
        // The current list is the TestSupport xtream fixture, which loads, so the splash goes on
        // to Home.
        Settings.get(app).currentPlaylistId = db.insertPlaylist(TestSupport.xtream())
        val s = splash()
        // The old list keeps its id; only its URL is rewritten to the current default.
        assertEquals(AppConfig.DEFAULT_PLAYLIST_URL, db.playlist(old)!!.url)
        assertTrue(s.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }
}
