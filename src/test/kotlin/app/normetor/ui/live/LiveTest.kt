package app.normetor.ui.live

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Playlist
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.catchup.CatchUpActivity
import app.normetor.ui.player.VlcPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Live TV against the provider stand-in: browse and play, full screen from Home, EPG now/next. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {

    companion object {
        /** Fresh app with [p0] stored as the current playlist and its catalog loaded. */
        fun loaded(p0: Playlist = TestSupport.xtream()): Playlist {
            // Because resetApp drops the earlier singletons, calling loaded a second time in one
            // test, as the M3U checks do, starts over.
            val app = TestSupport.resetApp()
            // The playlist is copied with its new database id, which both the current-playlist
            // setting and the load use.
            val p = p0.copy(id = AppDatabase.get(app).insertPlaylist(p0))
            Settings.get(app).currentPlaylistId = p.id
            runBlocking { ContentRepository.load(p) }
            return p
        }

        /**
         * Reads the private player field of LiveActivity by reflection.
         */
        fun player(a: Activity) =
            LiveActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as VlcPlayer

        fun click(list: ListView, pos: Int) {
            // Builds the row view through the adapter and passes it to performItemClick, then
            // idles for 300 ms on a condition that never holds.
            list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
            waitFor(300) { false }
        }
    }

    /**
     * Reads every adapter item, including rows that are not laid out.
     */
    private fun ListView.items() = (0 until adapter.count).map { adapter.getItem(it) }

    @Test
    fun browseCategoryAndPlayChannelInPreview() {
        loaded()
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val cats = a.findViewById<ListView>(R.id.list_category)
        // Esportes is found by name, so the test does not depend on the order of the categories.
        val sport = cats.items().indexOfFirst { (it as Category).name == "Esportes" }
        // Counts come from the catalog: 2 sports channels, 5 in "Todos" (the adult one left out).
        val row = cats.adapter.getView(sport, null, cats)
        assertEquals("2", row.findViewById<TextView>(R.id.txt_count).text.toString())
        click(cats, sport)
        val chs = a.findViewById<ListView>(R.id.list_channel)
        assertEquals(listOf("Esporte Total", "Arena Sports"), chs.items().map { (it as LiveChannel).name })
        click(chs, 0)
        // Channel 103 is the first of Esportes, and its live URL carries the demo account.
        assertTrue(player(a).currentUrl.endsWith("/live/demo/demo123/103.ts"))
        assertTrue(player(a).isPlaying())
        // Playing a channel saves its id and the category position, and adds it to the recent
        // channels.
        assertEquals("103", Settings.get(a).liveChannelId)
        assertEquals(sport, Settings.get(a).liveCategoryPos)
        assertEquals(listOf("103"), ContentRepository.channelsIn(ContentRepository.CAT_RECENT, "").map { it.streamId })
        // Archive channel: the catch-up button opens CatchUpActivity for it.
        a.findViewById<View>(R.id.btn_catch_up).apply { assertEquals(View.VISIBLE, visibility); performClick() }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CatchUpActivity::class.java.name, next.component!!.className)
        assertEquals("103", next.getStringExtra("stream_id"))
        // A favourite from the adult category asks for the PIN when played from Favoritos.
        ContentRepository.toggleFavorite(ContentType.LIVE, "106")
        click(cats, cats.items().indexOfFirst { (it as Category).id == ContentRepository.CAT_FAV })
        click(chs, chs.items().indexOfFirst { (it as LiveChannel).streamId == "106" })
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The PIN prompt holds back the switch, so the player still plays 103.
        assertTrue(player(a).currentUrl.endsWith("/103.ts"))

        // An M3U list cannot build a catch-up URL, so its archive channel offers none.
        loaded(TestSupport.m3u())
        val m = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        click(m.findViewById(R.id.list_category), 1)
        // The first channel of category 1 is checked to have tvArchive. The GONE button therefore
        // reflects the M3U list rather than a channel without archive.
        click(m.findViewById(R.id.list_channel), 0)
        assertTrue(ContentRepository.channelById(Settings.get(m).liveChannelId)!!.tvArchive)
        assertEquals(View.GONE, m.findViewById<View>(R.id.btn_catch_up).visibility)
    }

    @Test
    fun fullScreenFromHomeZapsAndBackReturnsToList() {
        loaded()
        val app = RuntimeEnvironment.getApplication()
        val s = Settings.get(app)
        s.liveCategoryPos = 3 // Notícias: 101, 102
        s.liveChannelId = "101"
        // The is_full extra opens the activity in full screen on the saved channel 101, with the
        // channel panel hidden and the controls shown.
        val ctl = Robolectric.buildActivity(LiveActivity::class.java,
            Intent(app, LiveActivity::class.java).putExtra("is_full", true)).setup()
        val a = ctl.get()
        assertTrue(player(a).currentUrl.endsWith("/101.ts"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.panel_channel).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ly_control).visibility)
        // DPAD_UP moves from 101 to 102 in the two-channel Notícias category.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(player(a).currentUrl.endsWith("/102.ts"))
        key(a, KeyEvent.KEYCODE_DPAD_UP) // wraps to the first channel
        assertTrue(player(a).currentUrl.endsWith("/101.ts"))
        // BACK in full screen shows the channel panel again instead of finishing.
        key(a, KeyEvent.KEYCODE_BACK)
        assertFalse(a.isFinishing)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panel_channel).visibility)
        // Running the activity through pause, stop and destroy stops the player.
        ctl.pause().stop().destroy()
        assertFalse(player(a).isPlaying())
    }

    @Test
    fun epgShowsNowAndNextOfThePlayingChannel() {
        loaded()
        // The XMLTV is loaded before the activity is built, so nowPlaying has data for channel
        // 101.
        runBlocking { ContentRepository.loadXmltvIfNeeded() }
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        click(a.findViewById(R.id.list_category), 1) // Todos
        click(a.findViewById(R.id.list_channel), 0) // Jornal 24h
        val ch = ContentRepository.channelById("101")!!
        val now = ContentRepository.nowPlaying(ch)!!
        // The next programme is the one that starts when the current one ends.
        val next = ContentRepository.epgByChannel[ch.epgChannelId]!!.first { it.start == now.end }
        assertEquals(now.title, a.findViewById<TextView>(R.id.txt_current_program).text.toString())
        // The current title is already set when the click returns. The next title may arrive
        // later, so it is waited for.
        assertTrue(waitFor { a.findViewById<TextView>(R.id.txt_next_program).text.toString() == next.title })
        val epg = a.findViewById<ListView>(R.id.list_epg)
        assertTrue(epg.adapter.count > 1)
        // The first EPG row is the current programme and shows the now marker.
        assertEquals(View.VISIBLE, epg.adapter.getView(0, null, epg).findViewById<View>(R.id.txt_now).visibility)
    }

    /** Without the XMLTV (EPG in list off) the short EPG comes from get_short_epg. */
    @Test
    fun shortEpgFallsBackToTheApiAndM3uTakesTheListsEpgUrl() {
        loaded()
        // With showEpgInList off, loadXmltvIfNeeded loads nothing, as the empty epgByChannel
        // confirms.
        Settings.get(RuntimeEnvironment.getApplication()).showEpgInList = false
        runBlocking { ContentRepository.loadXmltvIfNeeded() }
        assertTrue(ContentRepository.epgByChannel.isEmpty())
        val ch = ContentRepository.channelById("101")!!
        // shortEpg then asks the API instead: its first entry is on now, and the provider logged a
        // get_short_epg request for 101.
        val epg = runBlocking { ContentRepository.shortEpg(ch) }
        assertTrue(epg.first().isNowPlaying())
        assertTrue(TestSupport.provider.requests.any { "get_short_epg&stream_id=101" in it })

        // M3U: the list's own url-tvg gives the XMLTV.
        loaded(TestSupport.m3u())
        runBlocking { ContentRepository.loadXmltvIfNeeded() }
        val m = ContentRepository.live.first()
        // The first M3U channel has a current programme only if the XMLTV named by the list was
        // loaded.
        assertNotNull(ContentRepository.nowPlaying(m))
    }

    @Test
    fun adultCategoryAsksPinAndFavouriteToggles() {
        loaded()
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val cats = a.findViewById<ListView>(R.id.list_category)
        // The adult category is located through isAdultCategory rather than by its name.
        val adult = cats.items().indexOfFirst { ContentRepository.isAdultCategory((it as Category).id) }
        click(cats, adult)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
        // The PIN dialog holds back the selection, so the saved position stays 0.
        assertEquals(0, Settings.get(a).liveCategoryPos)
        ShadowAlertDialog.getLatestAlertDialog()!!.dismiss()

        // Category 1 is selected, whose first channel is 101.
        click(cats, 1)
        val chs = a.findViewById<ListView>(R.id.list_channel)
        // A long click on row 0 toggles the favourite: the first adds 101 and the second removes
        // it, each with its own toast.
        chs.onItemLongClickListener.onItemLongClick(chs, null, 0, 0)
        assertEquals(a.getString(R.string.channel_added_to_fav), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("101"), ContentRepository.favorites(ContentType.LIVE))
        chs.onItemLongClickListener.onItemLongClick(chs, null, 0, 0)
        assertEquals(a.getString(R.string.channel_removed_from_fav), ShadowToast.getTextOfLatestToast())
        assertTrue(ContentRepository.favorites(ContentType.LIVE).isEmpty())
    }

    /**
     * Sends a key down and a key up, as a remote would, then idles the main looper for 200 ms.
     */
    private fun key(a: Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        waitFor(200) { false }
    }
}
