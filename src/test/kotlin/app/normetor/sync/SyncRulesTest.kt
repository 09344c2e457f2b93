package app.normetor.sync

import android.app.Activity
import android.app.job.JobParameters
import android.view.LayoutInflater
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.provider
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.Playlist
import app.normetor.data.repo.ContentRepository as repo
import app.normetor.data.remote.XtreamException
import app.normetor.sync.SyncManager.Phase
import app.normetor.sync.SyncManager.Status
import app.normetor.ui.common.NavRail
import app.normetor.ui.common.SyncStatusView
import app.normetor.util.TimeFmt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    /**
     * Runs at construction, before each test method, so every test begins with an empty database
     * and settings.
     */
    private val app = TestSupport.resetApp()
    private val db = AppDatabase.get(app)

    @After fun tearDown() { provider.failing.clear(); provider.emptied.clear() }

    /**
     * Stores p, returns a copy carrying the new id and makes it the current playlist.
     */
    private fun saved(p: Playlist) = p.copy(id = db.insertPlaylist(p)).also { Settings.get(app).currentPlaylistId = it.id }
    /**
     * Back-dates the last successful sync by the given hours; the tests use 48 and 30.
     */
    private fun age(p: Playlist, hours: Long) =
        db.saveSyncState(db.syncState(p.id).copy(lastSuccess = System.currentTimeMillis() - hours * 3_600_000L))

    @Test
    fun firstLoadBlocksThenSnapshotIsUsedAndSyncedInBackgroundOnlyWhenStale() {
        val p = saved(TestSupport.xtream())
        val steps = mutableListOf<Int>()
        // There is no snapshot yet, so this load goes to the network and reports progress up to
        // 100. It leaves a snapshot on disk for the playlist.
        runBlocking { repo.load(p) { steps += it.percent } }
        assertEquals(100, steps.last())
        assertTrue(SyncManager.snapshots.exists(p.id))

        repo.clear()
        // Records the request count first; an unchanged count after the next load shows it was
        // served from the snapshot.
        val n = provider.requests.size
        runBlocking { repo.load(p) }
        assertEquals(6, repo.live.size)
        assertEquals("fresh snapshot: no network", n, provider.requests.size)

        age(p, 48)
        runBlocking { repo.load(p) }
        // The load returns the snapshot. The background sync is detected by a SUCCESS phase
        // together with new provider requests, waited for on the main looper.
        assertTrue("${SyncManager.status}", waitFor { SyncManager.status.phase == Phase.SUCCESS && provider.requests.size > n })
    }

    @Test
    fun forcedReloadKeepsSnapshotOnProviderErrorButNotForExpiredAccount() {
        val p = saved(TestSupport.xtream())
        runBlocking { repo.load(p) }
        // Even with the API path failing, the forced reload still leaves the 6 live channels from
        // the earlier load.
        provider.failing += "/player_api.php"
        runBlocking { repo.load(p, force = true) }
        assertEquals(6, repo.live.size)
        provider.failing.clear()
        val expired = p.copy(username = "vencido", password = "vencido123")
        // For the expired account the error is not absorbed: an XtreamException with message
        // expired reaches the caller.
        val e = runCatching { runBlocking { repo.load(expired, force = true) } }.exceptionOrNull()
        assertEquals("expired", (e as XtreamException).message)
    }

    @Test
    fun failedSectionKeepsCacheAndMarksPartialAndEmptyAnswerNeverReplacesCache() {
        val p = saved(TestSupport.xtream())
        // The first sync fills every section, which gives the counts that later survive.
        SyncManager.syncBlocking(p)
        provider.failing += "get_vod_streams"
        provider.emptied += "get_live_streams"
        // Movies fail and live answers empty. The result still holds 6 live from cache, 6 movies
        // and 2 series, is marked partial, and the stored error names the rejected empty live
        // answer.
        val snap = SyncManager.syncBlocking(p)
        assertTrue(snap.partial)
        assertEquals(listOf(6, 6, 2), listOf(snap.live.size, snap.movies.size, snap.series.size))
        assertEquals(Phase.PARTIAL, SyncManager.status.phase)
        assertTrue(db.syncState(p.id).lastError!!.contains("live: resposta vazia rejeitada"))
    }

    @Test
    fun m3uEtagAnswers304AndAvoidsReparsing() {
        val p = saved(TestSupport.m3u())
        // A fetch without a tag returns the M3U body and a tag. Sending that tag back returns an
        // empty body with the same tag.
        val first = NetworkFetcher().m3u(p, null)
        assertTrue(first.body.startsWith("#EXTM3U") && first.tag != null)
        assertEquals(SyncEngine.Raw("", first.tag), NetworkFetcher().m3u(p, first.tag))

        SyncManager.syncBlocking(p)
        val st = db.syncState(p.id)
        assertEquals(first.tag, st.remoteTag)
        // The second sync sends the stored tag and the provider logs a 304. An unchanged
        // dataVersion shows nothing was parsed or stored again.
        SyncManager.syncBlocking(p)
        assertTrue(provider.requests.last().endsWith("/lista.m3u -> 304"))
        assertEquals(st.dataVersion, db.syncState(p.id).dataVersion)
    }

    @Test
    fun syncJobAndReconnectRequestSyncs() {
        val p = saved(TestSupport.xtream())
        val svc = Robolectric.buildService(SyncJobService::class.java).create().get()
        // Uses the same reflective JobParameters as the maintenance test: the first int gets 1001,
        // other ints 0, booleans false and the rest null.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        var firstInt = true
        val params = ctor.newInstance(*ctor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> if (firstInt) 1001.also { firstInt = false } else 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }.toTypedArray()) as JobParameters
        assertTrue(svc.onStartJob(params))
        assertTrue(waitFor { shadowOf(svc).isJobFinished })
        assertFalse(shadowOf(svc).isRescheduleNeeded)
        assertTrue(db.syncState(p.id).lastSuccess > 0)

        // The catalog is made 30 hours stale before the network drops, so coming back online has a
        // reason to sync; the sync is seen as SUCCESS plus new requests.
        age(p, 30)
        TestSupport.setOnline(false)
        assertTrue(waitFor { SyncManager.status.phase == Phase.OFFLINE })
        val n = provider.requests.size
        TestSupport.setOnline(true)
        assertTrue(waitFor { SyncManager.status.phase == Phase.SUCCESS && provider.requests.size > n })

        // Back online with a fresh catalog: no sync starts, and the status is no longer offline.
        waitFor(200) { false } // the finished sync releases its run flag just after publishing SUCCESS
        TestSupport.setOnline(false)
        assertTrue(waitFor { SyncManager.status.phase == Phase.OFFLINE })
        TestSupport.setOnline(true)
        // lastSuccess above zero shows that the published status still carries the earlier sync
        // time.
        assertTrue(waitFor { SyncManager.status.let { it.phase == Phase.IDLE && it.online && it.lastSuccess > 0 } })
    }

    @Test
    fun navRailAndStatusChipTextsFollowSyncStatus() {
        // A bare Activity hosts both views. The rail is inflated from view_nav_rail without a
        // parent.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chip = SyncStatusView(act)
        val root = LayoutInflater.from(act).inflate(R.layout.view_nav_rail, null)
        val rail = NavRail(act, root, NavRail.Section.NONE)
        val last = System.currentTimeMillis() - 5 * 60_000L
        // Feeds one status to both views and returns the chip's third child text and the rail's
        // sync text, in that order.
        fun texts(s: Status): List<String> {
            chip.onSyncStatus(s); rail.onSyncStatus(s)
            return listOf((chip.getChildAt(2) as TextView).text.toString(), root.findViewById<TextView>(R.id.nav_sync_text).text.toString())
        }
        // The last success was five minutes ago, so most texts embed minutes_ago. Offline is the
        // exception: there the chip shows a date and time instead.
        val ago = act.getString(R.string.minutes_ago, 5L)
        // SYNCING at 40 percent gives the same progress text in both views.
        assertEquals(List(2) { act.getString(R.string.sync_in_progress, 40) }, texts(Status(Phase.SYNCING, 0, last, percent = 40)))
        assertEquals(listOf(act.getString(R.string.sync_failed, ago), act.getString(R.string.sync_failed_short)), texts(Status(Phase.FAILED, 0, last)))
        assertEquals(listOf(act.getString(R.string.sync_partial, ago), act.getString(R.string.sync_partial_short)), texts(Status(Phase.PARTIAL, 0, last)))
        assertEquals(listOf(act.getString(R.string.sync_offline_with_data, TimeFmt.dateTime(last)), act.getString(R.string.no_connection)),
            texts(Status(Phase.OFFLINE, 0, last, online = false)))
        assertEquals(listOf(act.getString(R.string.sync_updated, ago), act.getString(R.string.sync_ok_short, ago)), texts(Status(Phase.SUCCESS, 0, last)))
    }
}
