/*
 * Robolectric tests that open SettingsActivity on a playlist whose catalog is written straight
 * into a SyncManager snapshot and loaded with loadLocal. They then use each section by position: 0
 * playlist, 1 content, 2 playback, 3 sync and maintenance, 4 security, 5 about. click() selects a
 * section and the row whose rendered texts contain a label, and pick, ok and pin answer the latest
 * AlertDialog. The main looper is idled after each step so posted work runs. Results are checked
 * in Settings, AppDatabase, ContentRepository, toasts, the job scheduler and the player's subtitle
 * options.
 */
package app.normetor.ui.settings

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.normetor.TestSupport
import app.normetor.R
import app.normetor.cache.MaintenanceRunner
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.local.Settings
import app.normetor.data.model.*
import app.normetor.data.repo.ContentRepository
import app.normetor.sync.SyncManager
import app.normetor.ui.player.VlcPlayer
import app.normetor.ui.playlist.LoginActivity
import app.normetor.ui.playlist.PlaylistsActivity
import app.normetor.util.ExitDiagnostics
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** Each settings item used as a user would: open the screen, pick the row, answer the dialog. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.get(app)
    private val s get() = Settings.get(app)
    private var pid = 0L
    private lateinit var a: SettingsActivity

    /** A playlist whose catalog comes from a snapshot written here (no network). */
    private fun open(url: String = "http://127.0.0.1:9") {
        // The URL is only stored; the catalog comes from the snapshot written below.
        pid = db.insertPlaylist(Playlist(name = "Teste", type = PlaylistType.XTREAM, url = url, username = "u", password = "p"))
        s.currentPlaylistId = pid
        // The snapshot holds two live categories (ids 1 and 2), one movie category, one channel
        // with stream id 100 and one movie with stream id 500. The rows below refer to these ids.
        val snap = CatalogSnapshot(savedAt = System.currentTimeMillis(), account = null,
            liveCategories = listOf(Category("1", "Notícias", ContentType.LIVE), Category("2", "Esportes", ContentType.LIVE)),
            movieCategories = listOf(Category("10", "Ação", ContentType.MOVIE)), seriesCategories = emptyList(),
            live = listOf(LiveChannel("100", 1, "Canal 1", "", "1", "", false, 0)),
            movies = listOf(Movie("500", 1, "Filme A", "", "10", "7", "mp4", 0)), series = emptyList(), m3uEntries = emptyList())
        SyncManager.snapshots.write(pid, snap)
        // The activity is built only after the catalog has loaded from the snapshot.
        assertTrue(ContentRepository.loadLocal(db.playlist(pid)!!))
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Runs before each test: PIN 0000, syncs allowed on any network, and updatePeriod 1, which
     * syncRows relies on.
     */
    @Before fun reset() { TestSupport.resetApp(); ShadowToast.reset(); s.pin = "0000"; s.syncWifiOnly = false; s.updatePeriod = 1 }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Depth-first collection of the text of every TextView in v and its descendants, in child
     * order. Buttons count because they are TextViews.
     */
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    /** Shows section [sec] and clicks the row labelled [label]. */
    private fun click(sec: Int, label: Int) {
        // Sections and rows are both ListViews. Each click is followed by idle so the row list and
        // any dialog are in place.
        val sections = a.findViewById<ListView>(R.id.list_sections); val grid = a.findViewById<ListView>(R.id.list_items)
        sections.performItemClick(null, sec, 0L); idle()
        // Renders rows through the adapter to find the first whose texts contain the label; a
        // label that no row has throws.
        val row = (0 until grid.adapter.count).first { a.getString(label) in texts(grid.adapter.getView(it, null, grid)) }
        grid.performItemClick(null, row, 0L); idle()
    }
    private fun dlg(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun pick(i: Int) { shadowOf(dlg()).clickOnItem(i); idle() }
    private fun ok() { dlg().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * The PIN dialog's content view is the EditText, and after typing, the positive button
     * submits.
     */
    private fun pin(v: String) { (shadowOf(dlg()).view as EditText).setText(v); ok() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Opens the row and cancels its dialog so nothing changes. It then renders the rows again and
     * returns the texts of the labelled row, including its current value.
     */
    private fun rowValue(sec: Int, label: Int): List<String> {
        click(sec, label); dlg().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        val grid = a.findViewById<ListView>(R.id.list_items)
        return (0 until grid.adapter.count).map { texts(grid.adapter.getView(it, null, grid)) }.first { a.getString(label) in it }
    }

    @Test fun myPlaylistRows() {
        val silent = ServerSocket(0) // accepts and never answers, so the started sync stays running
        try {
            open("http://127.0.0.1:${silent.localPort}")
            // The active network is kept so it can be restored after simulating offline with null.
            val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            val net = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            cm.setActiveNetworkInfo(null)
            // Offline gives check_internet and online starts the sync. A second press while that
            // sync hangs on the silent server gives sync_not_needed.
            click(0, R.string.sync_now); assertEquals(a.getString(R.string.check_internet), toast())
            cm.setActiveNetworkInfo(net)
            click(0, R.string.sync_now); assertEquals(a.getString(R.string.sync_requested), toast())
            click(0, R.string.sync_now); assertEquals(a.getString(R.string.sync_not_needed), toast())
        } finally { silent.close() }
        // After the socket closes, waits up to 20 s for the sync to leave SYNCING so it does not
        // run into the rows below.
        val until = System.currentTimeMillis() + 20_000
        while (SyncManager.status.phase == SyncManager.Phase.SYNCING && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        click(0, R.string.add_playlist)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Changing playlist opens PlaylistsActivity and finishes the settings screen.
        click(0, R.string.change_playlist)
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun contentRows() {
        open()
        // pick(1) selects the second live category, id 2.
        click(1, R.string.hide_live_category); pick(1); ok()
        assertEquals(setOf("2"), db.hiddenCategories(pid, ContentType.LIVE))
        assertFalse(ContentRepository.categories(ContentType.LIVE, a).any { it.id == "2" })
        // The row then shows a hidden count of 1.
        assertTrue(a.getString(R.string.hidden_count, 1) in rowValue(1, R.string.hide_live_category))
        val epg = s.showEpgInList
        // The EPG row toggles directly, with no dialog.
        click(1, R.string.epg); assertEquals(!epg, s.showEpgInList)
        // Time format index 0 is 12-hour and index 1 is 24-hour.
        click(1, R.string.time_format); pick(0); assertFalse(s.timeFormat24h)
        click(1, R.string.time_format); pick(1); assertTrue(s.timeFormat24h)
    }

    @Test fun playbackRows() {
        open()
        // Index 1 in the external player list is VLC's package.
        click(2, R.string.external_player); pick(1); assertEquals("org.videolan.vlc", s.externalPlayerPackage)
        click(2, R.string.youtube_player); pick(2); assertEquals(2, s.youTubePlayer)
        // Stream format index 1 makes live URLs end in .m3u8, here /100.m3u8 for the channel with
        // stream id 100.
        click(2, R.string.stream_format); pick(1)
        assertTrue(ContentRepository.liveUrl(ContentRepository.live[0]).endsWith("/100.m3u8"))
        // Buffer level index 0 is 1500 ms.
        click(2, R.string.buffer_level); pick(0); assertEquals(1500, s.bufferMs)
        val next = s.autoPlayNextEpisode
        click(2, R.string.auto_play_next); assertEquals(!next, s.autoPlayNextEpisode)

        // Subtitles: size in steps of 2 within 10..60, colours from the palette, the player's options follow.
        s.subtitlesEnabled = true; s.subtitleSizeSp = 20
        // The subtitle settings open as a dialog, and find() walks its decor view for a TextView
        // with exactly the given text.
        click(2, R.string.subtitle_settings)
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        fun find(t: String, v: View = root): View? = if (v is TextView && v.text == t) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(t, g.getChildAt(it)) } }
        // From 20, + gives 22. Thirty more presses would reach 82 but stop at 60. Thirty presses
        // of − (a minus sign, not a hyphen) would reach 0 but stop at 10.
        find("+")!!.performClick(); assertEquals(22, s.subtitleSizeSp)
        repeat(30) { find("+")!!.performClick() }; assertEquals(60, s.subtitleSizeSp)
        repeat(30) { find("−")!!.performClick() }; assertEquals(10, s.subtitleSizeSp)
        (find(a.getString(R.string.subtitle_color))!!.parent as View).performClick(); idle(); pick(1)
        // The colour row is clicked through the label's parent, and index 1 is yellow. Masking
        // with 0xFFFFFF drops alpha, so the option carries only the RGB bits.
        assertEquals(a.getColor(R.color.subtitle_yellow), s.subtitleColor)
        assertTrue("--freetype-color=${a.getColor(R.color.subtitle_yellow) and 0xFFFFFF}" in VlcPlayer.subtitleStyleOptions(s))
        (find(a.getString(R.string.enable_subtitles))!!.parent as View).performClick()
        // Turning subtitles off reduces the options to --no-spu alone.
        assertEquals(listOf("--no-spu"), VlcPlayer.subtitleStyleOptions(s))

        // Clear history: movies also leave the recents.
        db.saveResume(ResumePosition(pid, "movie:500", 1000, 5000, 1)); db.touchRecent(pid, ContentType.MOVIE, "500")
        // The dialog lists the title of stream 500 from the catalog. Confirming removes its resume
        // row and its recents entry.
        click(2, R.string.clear_history_movies); assertEquals(listOf("Filme A"), shadowOf(dlg()).items.map { it.toString() }); ok()
        assertTrue(db.resumes(pid, "movie:").isEmpty()); assertTrue(db.recents(pid, ContentType.MOVIE).isEmpty())
        assertEquals(a.getString(R.string.history_cleared), toast())
    }

    @Test fun syncRows() {
        open()
        val now = System.currentTimeMillis()
        // A last success 7 hours ago is not stale under updatePeriod 1, as set in reset. Picking
        // index 0 sets the period to 0, after which the same time counts as stale.
        db.saveSyncState(db.syncState(pid).copy(lastSuccess = now - 7 * 3_600_000L))
        assertFalse(SyncManager.isStale(pid, now))
        click(3, R.string.refresh_playlist); pick(0)
        assertEquals(0, s.updatePeriod); assertTrue(SyncManager.isStale(pid, now))

        // Wi-Fi only: the sync job is scheduled again for unmetered networks, and a metered network skips syncs.
        click(3, R.string.sync_wifi_only); assertTrue(s.syncWifiOnly)
        // The pending job 1001 is read back to check that turning on Wi-Fi only rescheduled it
        // with NETWORK_TYPE_UNMETERED.
        val js = a.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, js.getPendingJob(1001)!!.networkType)
        // The test network counts as metered, so a periodic sync request is refused while Wi-Fi
        // only is on.
        assertTrue(SyncManager.connectivity.isMetered())
        assertFalse(SyncManager.requestSync(SyncManager.Trigger.PERIODIC))

        // Waits out the clean-up App.onCreate may have started, which would make this one skip.
        var free = false; var asked = false
        // A null result means the run was skipped, so asked is reset and the run is requested
        // again. A non-null result means a run completed and the runner is free.
        while (!free) { if (!asked) { asked = true; MaintenanceRunner.runAsync(app, "test", true) { if (it != null) free = true else asked = false } }; idle(); Thread.sleep(20) }
        // Counting the dialogs before the click lets the loading dialog be detected as a new one.
        val shown = ShadowDialog.getShownDialogs().size
        click(3, R.string.run_maintenance_now)
        assertTrue(ShadowDialog.getShownDialogs().size > shown) // loading
        val until = System.currentTimeMillis() + 10_000
        // Polls up to 10 s for the result toast. It is checked by prefix because the formatted
        // message continues after it.
        while (toast() == null && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertTrue(toast()!!.startsWith(a.getString(R.string.maintenance_done, "")))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("maintenance:manual", db.maintenanceLog(1)[0].kind)

        // A low-memory exit of 358400 kB, read by the scan a start runs.
        shadowOf(a.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(a.packageName).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setRss(358_400).setTimestamp(now).build())
        // install reads the recorded exits; 358400 kB divided by 1024 is the 350 MB the log shows.
        ExitDiagnostics.install(app)
        assertTrue(TestSupport.waitFor { "memória" in ExitDiagnostics.summary(app) })
        click(3, R.string.maintenance_log)
        val log = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        // The log dialog lists the manual run, the metered network state, the last app error and
        // the low-memory exit.
        assertTrue(log, "maintenance:manual" in log && "Rede: online (tarifada)" in log && "Último erro do app:" in log && "memória: 350 MB" in log)
    }

    @Test fun securityRows() {
        open()
        // A wrong current PIN stops at the first dialog.
        click(4, R.string.parent_control); pin("1111"); assertEquals(a.getString(R.string.pin_incorrect), toast())
        // The order is current PIN, new PIN, confirmation. Differing entries keep 0000, and
        // matching ones store 1234.
        click(4, R.string.parent_control); pin("0000"); pin("1234"); pin("9999")
        assertEquals(a.getString(R.string.pin_mismatch), toast()); assertEquals("0000", s.pin)
        click(4, R.string.parent_control); pin("0000"); pin("1234"); pin("1234")
        assertEquals(a.getString(R.string.pin_changed), toast()); assertEquals("1234", s.pin)

        // Locking asks for the PIN first, so after the change 0000 is refused.
        click(4, R.string.lock_categories); pin("0000"); assertEquals(a.getString(R.string.pin_incorrect), toast())
        // pick(1) locks the second live category, id 2, which then counts as an adult category.
        click(4, R.string.lock_categories); pin("1234"); pick(1); ok()
        assertEquals(setOf("2"), db.lockedCategories(pid, ContentType.LIVE))
        assertTrue(ContentRepository.isAdultCategory("2"))
    }

    @Test fun aboutRows() {
        open()
        // About shows a message dialog, and Account shows the playlist's username, u.
        click(5, R.string.about); assertEquals(a.getString(R.string.about_text), shadowOf(dlg()).message)
        click(5, R.string.account)
        assertTrue(shadowOf(dlg()).message.toString().contains("${a.getString(R.string.username)}: u"))
    }
}
