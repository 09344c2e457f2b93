/*
 * Robolectric tests for the movie and series screens: browsing with sort, search, favourites and
 * the PIN on locked categories, movie details from the provider, and M3U series grouped into
 * seasons and queued for the player. loaded() resets the app, stores a playlist as the current one
 * and loads its content into ContentRepository before any screen opens, and open() starts a screen
 * with string extras. The checks read adapters, dialogs, toasts and the next started intent
 * instead of any real navigation.
 */
package app.normetor.ui.vod

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.ContentType
import app.normetor.data.model.Movie
import app.normetor.data.model.Playlist
import app.normetor.data.repo.ContentRepository
import app.normetor.sync.SyncManager
import app.normetor.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VodJobsTest {

    /**
     * Loads inside runBlocking so the catalog is already in ContentRepository when the screen is
     * built; returns the new playlist id.
     */
    private fun loaded(p: Playlist): Long {
        val app = TestSupport.resetApp()
        val db = AppDatabase.get(app)
        val id = db.insertPlaylist(p)
        Settings.get(app).currentPlaylistId = id
        runBlocking { ContentRepository.load(db.playlist(id)!!) }
        return id
    }

    /**
     * Starts the activity with an explicit intent carrying each pair as a string extra, then runs
     * it through setup.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)
            .apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** Movies: sort by rating ("10" above "9", kept in Settings), search filter, favourite, PIN. */
    @Test
    fun browseSortsFiltersFavouritesAndAsksPin() {
        val id = loaded(TestSupport.xtream())
        val v = open(VodBrowseActivity::class.java, "type" to "MOVIE")
        val grid = v.findViewById<GridView>(R.id.grid)
        // Reads the grid adapter each time it is called, so the result reflects the current sort
        // and search filter.
        fun names() = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Movie).name }
        // The All category shows six movies.
        assertEquals(v.getString(R.string.category_count, v.getString(R.string.all), 6),
            v.findViewById<TextView>(R.id.txt_category).text.toString())

        v.findViewById<View>(R.id.btn_sort).performClick()
        // The sort dialog item at position 2 is the rating sort from the comment above; the
        // expected order needs "10" ranked above "9", and the choice is saved as vodSort 2.
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 2, 2) }
        assertEquals(listOf("Operação Final", "Fuga na Cidade", "O Último Verão"), names().take(3))
        assertEquals(2, Settings.get(v).vodSort)

        // "OPERA" matching "Operação Final" shows that the search ignores case.
        v.findViewById<EditText>(R.id.et_search).setText("OPERA")
        assertEquals(listOf("Operação Final"), names())
        // After filtering, position 0 is "Operação Final", whose stream id 202 is then checked as
        // a favourite.
        grid.onItemLongClickListener.onItemLongClick(grid, null, 0, 0)
        assertEquals(v.getString(R.string.movie_is_added_to_fav), ShadowToast.getTextOfLatestToast())
        assertTrue(ContentRepository.isFavorite(ContentType.MOVIE, "202"))

        // Category 13 is both locked for this playlist and marked adult; its index is looked up by
        // id, so the test does not depend on category order.
        AppDatabase.get(v).setLockedCategories(id, ContentType.MOVIE, listOf("13"))
        ContentRepository.adultCategoryIds.add("13")
        val locked = ContentRepository.categories(ContentType.MOVIE, v).indexOfFirst { it.id == "13" }
        v.findViewById<ListView>(R.id.list_category).performItemClick(null, locked, 0)
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        // The PIN field has no known id here, so it is found by walking the dialog's view tree;
        // 9999 is a wrong PIN.
        findEdit(pin.window!!.decorView)!!.setText("9999")
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the wrong-PIN toast post before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(v.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the All category selected.
        assertTrue(v.findViewById<TextView>(R.id.txt_category).text.startsWith(v.getString(R.string.all)))
        // A favourite from the locked category still asks for the PIN when opened from Favoritos.
        ContentRepository.toggleFavorite(ContentType.MOVIE, "205")
        v.findViewById<ListView>(R.id.list_category).performItemClick(null,
            ContentRepository.categories(ContentType.MOVIE, v).indexOfFirst { it.id == ContentRepository.CAT_FAV }, 0)
        grid.performItemClick(null, names().indexOf("O Último Verão"), 0)
        // A new dialog, not the earlier PIN one, appears and no activity starts, so opening the
        // favourite from Favoritos still asks for the PIN.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== pin)
        assertEquals(null, shadowOf(v).nextStartedActivity)
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    /** Movie details from get_vod_info, then play hands the movie URL and resume key to the player. */
    @Test
    fun movieDetailsLoadAndPlay() {
        val id = loaded(TestSupport.xtream())
        // The list gives no rating; the one in the details is shown.
        val snap = SyncManager.snapshots.readOrNull(id)!!
        ContentRepository.applySnapshot(ContentRepository.playlist!!,
            snap.copy(movies = snap.movies.map { if (it.streamId == "202") it.copy(rating = "") else it }))
        val m = open(MovieInfoActivity::class.java, "stream_id" to "202")
        // The year text fills only once the details have loaded.
        assertTrue(waitFor { m.findViewById<TextView>(R.id.txt_year).text.isNotEmpty() })
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.ly_rating).visibility)
        assertEquals("Uma equipe enfrenta a última missão.", m.findViewById<TextView>(R.id.txt_description).text.toString())
        assertEquals("Ação", m.findViewById<TextView>(R.id.txt_genre).text.toString())
        m.findViewById<View>(R.id.btn_play).performClick()
        val i = shadowOf(m).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The play intent carries the movie URL built from the provider address with the demo
        // credentials, the stream id and the mkv extension, plus the resume key movie:202.
        assertEquals("${TestSupport.provider.url}/movie/demo/demo123/202.mkv", i.getStringExtra("url"))
        assertEquals("movie:202", i.getStringExtra("key"))
    }

    /** M3U: no details; episodes grouped by SxxEyy, last season reopened, the queue goes to the player. */
    @Test
    fun m3uSeasonsGroupEpisodesAndQueueThem() {
        loaded(TestSupport.m3u())
        val s = ContentRepository.series.first { it.name == "Hospital Central" }
        val info = open(SeriesInfoActivity::class.java, "series_id" to s.seriesId)
        // An M3U series has no details, so the description shows the no-information text.
        assertEquals(info.getString(R.string.no_information), info.findViewById<TextView>(R.id.txt_description).text.toString())
        // With 1 stored as the last season, the episodes expected below all come from season 2,
        // out of the two seasons listed.
        Settings.get(info).setLastSeason(s.seriesId, 1)
        // Until its window is attached a view counts as in touch mode here (never so on a TV), and a
        // ListView then drops the season selected in it; so the screen's coroutines run once it is up.
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        val a = try {
            open(SeasonActivity::class.java, "series_id" to s.seriesId).also {
                // Each poll runs the queued coroutines, then checks that both seasons are listed.
                assertTrue(waitFor { main.scheduler.runCurrent(); it.findViewById<ListView>(R.id.list_season).adapter.count == 2 })
            }
        } finally { Dispatchers.resetMain() }
        val eps = a.findViewById<ListView>(R.id.list_episode)
        assertEquals(2, eps.adapter.count)
        // Clicking the second episode sends that episode's URL, and episodes_in_repo tells the
        // player that the queue is in ContentRepository.
        eps.performItemClick(null, 1, 1)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(ContentRepository.episodeQueue[1].directUrl, i.getStringExtra("url"))
        assertEquals(listOf(2, 2), ContentRepository.episodeQueue.map { it.season })
        assertTrue(i.getBooleanExtra("episodes_in_repo", false))
    }
}
