/*
 * Runs one flow from SplashActivity to HomeActivity for a synced Xtream playlist stored as
 * current. The catalog is loaded, a resume point and two favourites are saved, Splash is left to
 * start Home, and Home is built from the Intent Splash started. The checks walk the header, sync
 * chip, counts, segments, continue and favourite rows, the PIN prompt, the menu key and the
 * confirmed exit. Started activities are read from Robolectric shadows rather than launched, and
 * each nextStartedActivity call takes one Intent off the queue.
 */
package app.normetor.ui.home

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.ContentType
import app.normetor.data.model.ResumePosition
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.common.SyncStatusView
import app.normetor.ui.settings.SettingsActivity
import app.normetor.ui.splash.SplashActivity
import app.normetor.ui.vod.MovieInfoActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    /** Splash opens Home for a synced Xtream list: header, sync chip, counts, segments, rows, keys, exit. */
    @Test
    fun homeShowsSyncedPlaylistFromStart() {
        val app = TestSupport.resetApp()
        val db = AppDatabase.get(app)
        val id = db.insertPlaylist(TestSupport.xtream())
        Settings.get(app).currentPlaylistId = id
        runBlocking { ContentRepository.load(db.playlist(id)!!) }
        // Saves movie 201 as resumed at 1,800,000 of 3,600,000 ms, which puts it in the continue
        // row.
        db.saveResume(ResumePosition(id, "movie:201", 1_800_000, 3_600_000, System.currentTimeMillis()))
        db.toggleFavorite(id, ContentType.MOVIE, "202")
        db.toggleFavorite(id, ContentType.LIVE, "106") // in the adult category

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // peek leaves the Intent in place, so nextStartedActivity on the next line still returns
        // it.
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val next = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

        assertEquals("Provedor demo", text(R.id.txt_playlist_name))
        assertTrue(text(R.id.txt_playlist_info).startsWith("Expira em"))
        // The three counts come from the catalog loaded above.
        assertEquals(home.getString(R.string.items_summary, 6, 6, 2), text(R.id.txt_expire))
        val chip = home.findViewById<View>(R.id.sync_status)
        assertTrue(chip is SyncStatusView && chip.isAttachedToWindow)
        assertEquals(home.getString(R.string.items_count, 6),
            home.findViewById<View>(R.id.card_movies).findViewById<TextView>(R.id.qc_sub).text.toString())
        // Notícias and Esportes are known segments with channels; the adult one is left out.
        assertEquals(2, (home.findViewById<LinearLayout>(R.id.grid_segments).getChildAt(0) as LinearLayout)
            .let { r -> (0 until r.childCount).count { r.getChildAt(it).findViewById<View>(R.id.seg_name) != null } })
        // The continue row's first entry is the resumed movie 201, found by its name.
        val cont = home.findViewById<LinearLayout>(R.id.row_continue).getChildAt(0)
        assertEquals("Fuga na Cidade", cont.findViewById<TextView>(R.id.txt_name).text.toString())
        val fav = home.findViewById<LinearLayout>(R.id.row_fav)
        // The first favourite is the adult channel 106: clicking it shows a PIN dialog and starts
        // no activity.
        fav.getChildAt(0).performClick()
        assertTrue("the adult channel asks for the PIN", ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The second favourite is movie 202, which opens MovieInfoActivity with its stream_id.
        fav.getChildAt(1).performClick()
        val info = shadowOf(home).nextStartedActivity
        assertEquals(MovieInfoActivity::class.java.name, info.component!!.className)
        assertEquals("202", info.getStringExtra("stream_id"))

        // The MENU key opens SettingsActivity.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Back asks for confirmation. The positive click plus an idle main looper is what makes
        // Home finish.
        @Suppress("DEPRECATION") home.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
        splash.finish()
    }
}
