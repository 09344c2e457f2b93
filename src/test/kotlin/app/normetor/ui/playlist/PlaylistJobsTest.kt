/*
 * Robolectric tests for adding, editing, listing, connecting and deleting playlists through
 * LoginActivity and PlaylistsActivity, with TestSupport's provider serving the accounts and lists
 * at provider.url. Each test starts from a reset app, which setUp forces by touching the lazy app.
 * Most checks go through login(), which fills the form as a user does and waits for the outcome.
 * The tests then check the shown error text, the saved playlists, the current playlist in
 * Settings, the loaded ContentRepository and the SyncManager catalog snapshots.
 */
package app.normetor.ui.playlist

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.provider
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.repo.ContentRepository as repo
import app.normetor.sync.SyncManager
import app.normetor.ui.home.HomeActivity
import kotlinx.coroutines.runBlocking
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
class PlaylistJobsTest {
    /**
     * resetApp runs on first use and its result is the application. JUnit builds a new instance
     * for each test method, so each test resets once.
     */
    private val app by lazy { TestSupport.resetApp() }
    private val db get() = AppDatabase.get(app)
    private val u get() = provider.url

    /**
     * Touching app here makes the reset happen before the test body, not halfway through it at the
     * first use of db or u.
     */
    @Before fun setUp() { app }

    /** Opens LoginActivity (new, or editing [editId]), fills the given fields, submits and waits. */
    private fun login(m3u: Boolean, url: String?, user: String? = null, pass: String? = null,
                      epg: String? = null, name: String? = null, editId: Long = -1): LoginActivity {
        // A playlist_id of -1 opens an empty form for a new playlist. Any other id opens that
        // playlist for editing, where no type button is clicked.
        val a = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra("playlist_id", editId)).setup().get()
        if (editId < 0) a.findViewById<View>(if (m3u) R.id.btn_m3u else R.id.btn_user).performClick()
        // Only non-null values are typed, so a null leaves a field as the screen filled it; this
        // keeps an edited playlist's stored values.
        mapOf(R.id.et_url to url, R.id.et_username to user, R.id.et_password to pass, R.id.et_epg to epg, R.id.et_name to name)
            .forEach { (id, t) -> if (t != null) a.findViewById<EditText>(id).setText(t) }
        a.findViewById<View>(R.id.btn_login).performClick()
        // The wait ends when the activity finishes after accepting the playlist, or when its login
        // button is enabled again, which is the state after a refusal.
        waitFor { a.isFinishing || a.findViewById<View>(R.id.btn_login).isEnabled }
        return a
    }

    private fun LoginActivity.error() = findViewById<TextView>(R.id.txt_error).text.toString()

    @Test
    fun addXtreamPlaylist() {
        // Missing fields are reported one at a time: URL first, then username, then password.
        assertEquals(app.getString(R.string.put_url), login(false, "").error())
        assertEquals(app.getString(R.string.put_username), login(false, u).error())
        assertEquals(app.getString(R.string.put_password), login(false, u, "demo").error())
        // A pasted get.php link is split into its server, username and password fields. The x/y
        // account it carries is then refused.
        val pasted = login(false, "$u/get.php?username=x&password=y&type=m3u_plus")
        assertEquals(listOf(u, "x", "y"), listOf(R.id.et_url, R.id.et_username, R.id.et_password)
            .map { pasted.findViewById<EditText>(it).text.toString() })
        assertEquals(app.getString(R.string.user_incorrect), pasted.error())
        // The vencido and bloqueado accounts get the expired and user-incorrect errors, and going
        // offline gives check_internet. None of these refusals saves a playlist.
        assertEquals(app.getString(R.string.account_expired), login(false, u, "vencido", "vencido123").error())
        assertEquals(app.getString(R.string.user_incorrect), login(false, u, "bloqueado", "bloq123").error())
        TestSupport.setOnline(false)
        assertEquals(app.getString(R.string.check_internet), login(false, u, "demo", "demo123").error())
        TestSupport.setOnline(true)
        assertTrue("refused accounts are not saved", db.playlists().isEmpty())

        val ok = login(false, u.removePrefix("http://"), "demo", "demo123")
        assertTrue(ok.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(ok).nextStartedActivity.component!!.className)
        val saved = db.playlists().single()
        assertEquals(saved.id, Settings.get(app).currentPlaylistId)
        assertEquals(listOf(6, 6, 2), listOf(repo.live.size, repo.movies.size, repo.series.size))
        assertEquals("Active", repo.account!!.status)
        // An M3U list added next has no account, so the Xtream account's expiry is not shown for it.
        assertTrue(login(true, "$u/lista.m3u").isFinishing)
        assertNull(repo.account)
    }

    @Test
    fun addM3uPlaylistWithAndWithoutEpgUrl() {
        // An empty list is rejected with err_m3u_invalid.
        assertEquals(app.getString(R.string.err_m3u_invalid), login(true, "$u/vazia.m3u").error())
        assertTrue("a list with no entries is not kept", db.playlists().isEmpty())

        // The M3U list yields the same 6/6/2 counts, its movie groups become categories, and a
        // series is split into seasons of 3 and 2 episodes.
        assertTrue(login(true, "$u/lista.m3u").isFinishing)
        val plain = db.playlists().single()
        assertEquals(listOf(6, 6, 2), listOf(repo.live.size, repo.movies.size, repo.series.size))
        assertEquals(listOf("Ação", "Comédia", "Drama"), repo.movieCategories.map { it.name })
        assertEquals(listOf(3, 2), runBlocking { repo.seriesDetails(repo.series.first { it.name == "Hospital Central" }) }
            .seasons.map { it.episodes.size })
        // The snapshot records $u/epg.xml even though no EPG URL was typed.
        assertEquals("$u/epg.xml", SyncManager.snapshots.readOrNull(plain.id)!!.m3uEpgUrl)

        // A typed EPG URL is stored on the playlist and in its snapshot, in place of $u/epg.xml.
        val epg = "$u/xmltv.php?username=demo&password=demo123"
        assertTrue(login(true, "$u/lista.m3u", epg = epg).isFinishing)
        val withEpg = db.playlists().single { it.id != plain.id }
        assertEquals(epg, withEpg.epgUrl)
        assertEquals(epg, SyncManager.snapshots.readOrNull(withEpg.id)!!.m3uEpgUrl)
    }

    @Test
    fun editPlaylistUpdatesItAndDropsItsCachedCatalog() {
        // Loading the playlist also writes its snapshot, which readOrNull then finds.
        val id = db.insertPlaylist(TestSupport.xtream())
        runBlocking { repo.load(db.playlist(id)!!) }
        // A cached catalog that a sync keeping the cache would return unchanged (same hashes).
        val snap = SyncManager.snapshots.readOrNull(id)!!
        // One extra channel makes the cache hold 7 live entries against the provider's 6.
        SyncManager.snapshots.write(id, snap.copy(live = snap.live + snap.live[0].copy(streamId = "999")))

        // Passing editId means no type button is clicked and only the name is typed.
        assertTrue(login(false, null, name = "Editada", editId = id).isFinishing)
        assertEquals("Editada", db.playlist(id)!!.name)
        // The count is back to 6, so the edit dropped the 7-entry cache and the catalog was
        // fetched again.
        assertEquals(6, SyncManager.snapshots.readOrNull(id)!!.live.size)
    }

    @Test
    fun playlistsScreenListsConnectsAndDeletes() {
        // x is an Xtream playlist with a loaded catalog and is the current one; m is an M3U
        // playlist that was never loaded.
        val x = db.insertPlaylist(TestSupport.xtream())
        val m = db.insertPlaylist(TestSupport.m3u())
        Settings.get(app).currentPlaylistId = x
        runBlocking { repo.load(db.playlist(x)!!) }
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        val grid = a.findViewById<GridView>(R.id.grid_playlists)
        // Card 0 is x and card 1 is m, in insertion order.
        fun card(i: Int) = grid.getChildAt(i)
        // The Xtream card's info line starts with the type name and includes the expiry and
        // last-update parts; an M3U card shows only M3U.
        val info = card(0).findViewById<TextView>(R.id.txt_expired).text.toString()
        assertTrue(info, info.startsWith(app.getString(R.string.xtream_codes)) && "Expira em" in info && "Atualizado" in info)
        assertEquals("M3U", card(1).findViewById<TextView>(R.id.txt_expired).text.toString())

        // Offline with no local catalog: connect only toasts.
        TestSupport.setOnline(false)
        // m has no local catalog, so connecting offline cannot proceed and only shows
        // check_internet.
        card(1).findViewById<View>(R.id.btn_connect).performClick()
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast())
        TestSupport.setOnline(true)

        // Long-pressing a card opens a list offering connect, edit and delete, in that order.
        grid.onItemLongClickListener.onItemLongClick(grid, card(1), 1, 0)
        val actions = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf(R.string.connect, R.string.edit, R.string.delete).map { app.getString(it) },
            (0 until 3).map { actions.listView.adapter.getItem(it).toString() })
        actions.dismiss()

        // Deleting the current playlist, after confirming, clears the session.
        card(0).findViewById<View>(R.id.btn_delete).performClick()
        // waitFor polls until only m is left after the confirmed deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { db.playlists().size == 1 }
        // Deleting the current playlist leaves no current id (-1), unloads the repository and
        // removes x's snapshot.
        assertEquals(-1L, Settings.get(app).currentPlaylistId)
        assertFalse(repo.loaded)
        assertFalse(SyncManager.snapshots.exists(x))

        // Back with nothing loaded offers to exit.
        a.onBackPressed()
        assertTrue((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).isShowing)
        assertEquals(app.getString(R.string.exit_description),
            ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // After the deletion m is the only card, at index 0. Connecting to it online makes it
        // current, finishes this screen and opens HomeActivity.
        grid.getChildAt(0).findViewById<View>(R.id.btn_connect).performClick()
        waitFor { a.isFinishing }
        assertEquals(m, Settings.get(app).currentPlaylistId)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
