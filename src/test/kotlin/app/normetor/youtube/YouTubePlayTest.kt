/*
 * Drives the app's YouTube playback paths under Robolectric and checks which Intent each one
 * starts. Before every test, loadCatalog puts an empty Xtream snapshot and a YouTube catalog
 * parsed from YouTubeCatalogTest.VOD_JSON into ContentRepository. Each test then opens a screen,
 * clicks, and takes the next started Intent. An Intent that targets YouTubeActivity is verified by
 * building that activity and reading the page its WebView loaded. An ACTION_VIEW Intent for a
 * watch URL counts as a hand-off to the YouTube app. settings.youTubePlayer picks the mode, and
 * loadCatalog resets it together with YouTubeActivity's static pending field, because neither is
 * rebuilt between tests.
 */
package app.normetor.youtube

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import app.normetor.R
import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.local.Settings
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.YouTubeLiveItem
import app.normetor.data.remote.YouTubeVod
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.player.YouTubeActivity
import app.normetor.ui.vod.MovieInfoActivity
import app.normetor.ui.vod.SeasonActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Filme, episódio e card ao vivo do YouTube abertos em cada modo do player do YouTube. */
@RunWith(RobolectricTestRunner::class)
class YouTubePlayTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)

    @Before
    fun loadCatalog() {
        settings.youTubePlayer = 0   // Settings outlives the test's Application
        // The field is set with a null receiver, so it must be static. Clearing it stops a value
        // left by an earlier test from leaking into this one.
        YouTubeActivity::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(null, null)
        // The snapshot has every list empty, so the repository holds no Xtream entries. Only the
        // YouTube entries applied below can be found.
        ContentRepository.applySnapshot(Playlist(id = 1, name = "t", type = PlaylistType.XTREAM, url = "http://127.0.0.1:9"),
            CatalogSnapshot(savedAt = 0, account = null, liveCategories = emptyList(), movieCategories = emptyList(),
                seriesCategories = emptyList(), live = emptyList(), movies = emptyList(), series = emptyList(), m3uEntries = emptyList()))
        // Thumbnails dropped, so no screen asks the image host for them.
        val c = YouTubeVod.parse(YouTubeCatalogTest.VOD_JSON)
        val s = c.series.map { it.copy(cover = "", backdrop = emptyList()) }
        // The episodes are keyed by "yt:c2", the series id that seriesEpisodeOpensFromSeasonScreen
        // opens. The plot is keyed by "yt:AAAAAAAAAA1", the movie id the MovieInfoActivity tests
        // open. The `!!` makes setup fail at once if the parsed catalog has no plot for that id.
        ContentRepository.applyYouTube(YouTubeVod.Catalog(c.movieCategories, c.movies.map { it.copy(icon = "") },
            c.seriesCategories, s,
            mapOf("yt:c2" to c.details(c.series[0]).seasons.flatMap { it.episodes }.map { it.copy(image = "") }),
            mapOf("yt:AAAAAAAAAA1" to c.moviePlot("yt:AAAAAAAAAA1")!!)))
    }

    /**
     * Runs the main-looper tasks that are already due without moving the looper clock. Clicks
     * whose effects are posted need this before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Removes and returns the oldest recorded started Intent, or null when none is left. Each call
     * therefore consumes one Intent.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    private fun assertApp(i: Intent, id: String) {
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.youtube.com/watch?v=$id", i.dataString)
    }
    private fun assertInApp(i: Intent, id: String) {
        assertEquals(YouTubeActivity::class.java.name, i.component?.className)
        // setup() runs the activity through onCreate, onStart and onResume, so its WebView has
        // already been given its page.
        val yt = Robolectric.buildActivity(YouTubeActivity::class.java, i).setup().get()
        val page = shadowOf(webOf(yt)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("videoId:'$id'"))
        assertEquals("https://www.youtube.com", page.baseUrl)
    }
    /**
     * Expects the WebView to be the first child of the content view; any other layout makes this
     * cast throw.
     */
    private fun webOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * Gives the most recently shown dialog, or null when none has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun movieOpensInAppOrInYouTubeAppByMode() {
        // Mode 0 and mode 1 both open the movie in YouTubeActivity; only mode 2 hands it to the
        // YouTube app.
        for (mode in 0..2) {
            settings.youTubePlayer = mode
            val info = Robolectric.buildActivity(MovieInfoActivity::class.java,
                Intent(app, MovieInfoActivity::class.java).putExtra("stream_id", "yt:AAAAAAAAAA1")).setup().get()
            info.findViewById<View>(R.id.btn_play).performClick()
            if (mode == 2) assertApp(next(info), "AAAAAAAAAA1") else assertInApp(next(info), "AAAAAAAAAA1")
        }
    }

    @Test
    fun seriesEpisodeOpensFromSeasonScreen() {
        val season = Robolectric.buildActivity(SeasonActivity::class.java,
            Intent(app, SeasonActivity::class.java).putExtra("series_id", "yt:c2")).setup().get()
        val list = season.findViewById<ListView>(R.id.list_episode)
        val until = System.currentTimeMillis() + 10_000
        // The episode adapter starts empty and fills only after the looper runs. The loop idles
        // and sleeps 20 ms at a time until the count is above zero or 10 s have passed.
        while (list.adapter.count == 0 && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        list.performItemClick(null, 0, 0)   // latest year first: "Ep 2024"
        assertInApp(next(season), "BBBBBBBBBB2")
    }

    @Test
    fun liveCardNotEmbeddableGoesToAppOrAsksFirst() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = YouTubeLiveItem("B", "", "LLLLLLLLLL2", "t", embeddable = false, thumb = "")
        // Here youTubePlayer is still 0 from loadCatalog, and a live item with embeddable = false
        // goes straight to the app.
        YouTubeActivity.open(host, item)
        assertApp(next(host), "LLLLLLLLLL2")
        settings.youTubePlayer = 1
        // In mode 1 nothing starts yet: a dialog asks first, and the app opens only after its
        // positive button is pressed.
        YouTubeActivity.open(host, item)
        assertNull(shadowOf(host).nextStartedActivity)
        val d = dialog()!!
        assertEquals(host.getString(R.string.youtube_open_app), d.getButton(DialogInterface.BUTTON_POSITIVE).text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertApp(next(host), "LLLLLLLLLL2")
    }

    @Test
    fun failedEmbedOffersAppAndMissingAppSaysUnavailable() {
        val yt = Robolectric.buildActivity(YouTubeActivity::class.java,
            Intent(app, YouTubeActivity::class.java).putExtra("video_id", "AAAAAAAAAA1")).setup().get()
        val bridge = shadowOf(webOf(yt)).getJavascriptInterface("Host")
        // Reports error code 150 through the JavaScript interface registered as "Host", as the
        // embedded page would. The method is reached by reflection.
        bridge.javaClass.getMethod("onError", Int::class.java).apply { isAccessible = true }.invoke(bridge, 150)
        idle()
        val d = dialog()!!
        shadowOf(app).checkActivities(true)   // no app answers the YouTube link
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(yt.getString(R.string.youtube_unavailable), ShadowToast.getTextOfLatestToast())
        // After the unavailable toast, the player activity finishes instead of staying open on the
        // failed page.
        assertTrue(yt.isFinishing)
    }

    @Test
    fun quickReturnFromYouTubeAppOffersInAppPlayer() {
        settings.youTubePlayer = 2
        val c = Robolectric.buildActivity(MovieInfoActivity::class.java,
            Intent(app, MovieInfoActivity::class.java).putExtra("stream_id", "yt:AAAAAAAAAA1")).setup()
        val play = c.get().findViewById<View>(R.id.btn_play)
        play.performClick()
        idle()
        assertApp(next(c.get()), "AAAAAAAAAA1")
        // Pausing and resuming right after the hand-off, with no clock advance, counts as a quick
        // return, and the screen offers the in-app player.
        c.pause().resume()
        val d = dialog()!!
        assertEquals(c.get().getString(R.string.youtube_failed_yes), d.getButton(DialogInterface.BUTTON_POSITIVE).text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(YouTubeActivity::class.java.name, next(c.get()).component?.className)

        // Watched for a while: coming back asks nothing.
        play.performClick()
        idle()
        next(c.get())
        // Moves the looper clock 30 s forward before the return. The resume then shows no new
        // dialog, so the latest dialog is still d.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        c.pause().resume()
        assertEquals(d, dialog())
    }
}
