/*
 * Robolectric tests that drive PlayerActivity and MovieInfoActivity as a user would: they click
 * buttons, send D-pad keys and answer dialogs, and advance the paused main looper by hand with
 * idle. Each test first calls loaded(), which resets the app, makes an Xtream playlist current and
 * loads its catalog, so the activities start with content. The player's engine is read out of
 * PlayerActivity by reflection so its time, playing state and current URL can be checked after
 * each action. Resume positions are read back from AppDatabase.
 */
package app.normetor.ui.player

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.ResumePosition
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.vod.ExternalPlayer
import app.normetor.ui.vod.MovieInfoActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {

    /**
     * Id of the playlist inserted by loaded(); resume rows are keyed by it together with the
     * content key such as movie:201.
     */
    private var pid = 0L
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    /**
     * Resets all app state, inserts the Xtream test playlist, makes it current and loads its
     * catalog synchronously with runBlocking. Every activity built afterwards therefore finds
     * content. Each test calls this first.
     */
    private fun loaded() {
        TestSupport.resetApp()
        val db = AppDatabase.get(app)
        pid = db.insertPlaylist(TestSupport.xtream())
        Settings.get(app).currentPlaylistId = pid
        runBlocking { ContentRepository.load(db.playlist(pid)!!) }
    }

    /**
     * Robolectric's main looper is paused, so delayed work such as hiding the controls or moving
     * to the next episode runs only when this advances the clock by ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialogButton(which: Int) {
        // The short idle lets work posted by the click, such as starting playback after the resume
        // choice, run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); idle(100)
    }
    /**
     * Reads PlayerActivity's private player field by reflection. Renaming that field, or giving it
     * a type other than VlcPlayer, breaks every test here at run time.
     */
    private fun engine(a: PlayerActivity) =
        PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as VlcPlayer

    /** The intent MovieInfoActivity.play gives for a movie (internal player). */
    private fun movieIntent(id: String): Intent {
        // Goes through MovieInfoActivity.play so the player receives exactly the extras the movie
        // screen builds, not a hand-made intent.
        val info = Robolectric.buildActivity(MovieInfoActivity::class.java,
            Intent(app, MovieInfoActivity::class.java).putExtra("stream_id", id)).setup().get()
        MovieInfoActivity.play(info, ContentRepository.movieById(id)!!)
        return shadowOf(info).nextStartedActivity
    }

    /** Resume dialog, seek buttons and D-pad, play/pause, tracks, saving on leave, clearing in the last minute, exit. */
    @Test
    fun movieResumesSeeksSavesAndExits() {
        loaded()
        val db = AppDatabase.get(app)
        // A saved position of 600 s into a 3,600 s movie makes the player ask whether to resume,
        // and the positive button accepts.
        db.saveResume(ResumePosition(pid, "movie:201", 600_000, 3_600_000, 0))
        val ctl = Robolectric.buildActivity(PlayerActivity::class.java, movieIntent("201")).setup()
        val a = ctl.get()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val p = engine(a)
        assertEquals(600_000L, p.getTime())
        a.findViewById<View>(R.id.btn_forward).performClick()
        // The forward button steps 10 s, so 600_000 becomes 610_000.
        assertEquals(610_000L, p.getTime())
        idle(11_000) // controls hide; D-pad left/right then seek
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // 611_000 works out as 610_000, plus the 11 s that played during idle, minus a 10 s step
        // back from the left key.
        assertEquals(611_000L, p.getTime())
        // Play toggles: the first click pauses and the second resumes.
        a.findViewById<View>(R.id.btn_play).performClick()
        assertFalse(p.isPlaying())
        a.findViewById<View>(R.id.btn_play).performClick()
        // The test movie has no subtitle tracks, so the subtitle button only shows a toast.
        a.findViewById<View>(R.id.btn_sub).performClick()
        assertEquals(a.getString(R.string.no_subtitle), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        // No looper time passes between the D-pad seek and this pause, so leaving the activity
        // saves 611_000 as the resume position.
        ctl.pause()
        assertEquals(611_000L, db.resume(pid, "movie:201")!!.positionMs)
        ctl.resume()
        assertTrue(p.isPlaying())
        // 3_570_000 leaves 30 s of the 3_600_000 ms movie, which is inside the last minute. The
        // pause that follows therefore deletes the resume row instead of saving it.
        p.seekTo(3_570_000); ctl.pause(); ctl.resume()
        assertNull(db.resume(pid, "movie:201"))

        idle(11_000)
        // Back pauses playback and shows an exit dialog; only confirming it finishes the activity.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertFalse(p.isPlaying())
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    /** Episodes: next with the handed-over queue, auto-next at the end, retries then the error dialog. */
    @Test
    fun episodesAdvanceAndErrorsEndInDialog() {
        loaded()
        val s = ContentRepository.series.first { it.seriesId == "301" }
        val eps = runBlocking { ContentRepository.seriesDetails(s) }.seasons[0].episodes
        ContentRepository.episodeQueue = eps
        Settings.get(app).autoPlayNextEpisode = true
        // The intent carries only index 0 and episodes_in_repo; the episode list itself is handed
        // over through ContentRepository.episodeQueue.
        val i = Intent(app, PlayerActivity::class.java).putExtra("mode", "episode")
            .putExtra("url", ContentRepository.episodeUrl(eps[0])).putExtra("key", "episode:${eps[0].id}")
            .putExtra("episodes_in_repo", true).putExtra("episode_index", 0).putExtra("series_name", s.name)
        val a = Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get()
        val p = engine(a)
        // Next moves from index 0 to eps[1]; the engine's currentUrl shows which stream was
        // opened.
        a.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(ContentRepository.episodeUrl(eps[1]), p.currentUrl)
        // Seeking to 3_599_000 and letting 3 s pass runs playback to its end. With
        // autoPlayNextEpisode on, the player then opens eps[2] by itself.
        p.seekTo(3_599_000); idle(3_000)
        assertEquals(ContentRepository.episodeUrl(eps[2]), p.currentUrl)

        // The provider answers 500 for eps[1]'s path. The set belongs to the shared TestSupport
        // provider, so finally empties it even when an assertion throws.
        TestSupport.provider.failing.add(java.net.URI(ContentRepository.episodeUrl(eps[1])).path)
        try {
            // Previous from eps[2] targets the failing eps[1]. The 10 s idle covers the retries,
            // four requests for that file each getting a 500, after which a dialog offers the next
            // episode.
            a.findViewById<View>(R.id.btn_previous).performClick()
            idle(10_000)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(a.getString(R.string.next_episode), d.getButton(DialogInterface.BUTTON_POSITIVE).text)
            assertEquals(4, TestSupport.provider.requests.count { it.endsWith("${eps[1].id}.${eps[1].containerExtension} -> 500") })
        } finally { TestSupport.provider.failing.clear() }
        // Choosing the next episode in the error dialog skips past the failing eps[1] to eps[2],
        // and the title then ends with eps[2]'s title.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.findViewById<TextView>(R.id.txt_title).text.endsWith(eps[2].title))
    }

    /** External players: MX Pro before the free one, VLC's own activity, the install offer when missing. */
    @Test
    fun externalPlayerIntents() {
        loaded()
        // The movie screen is built directly because play is called on it three times under
        // different settings.
        val info = Robolectric.buildActivity(MovieInfoActivity::class.java,
            Intent(app, MovieInfoActivity::class.java).putExtra("stream_id", "201")).setup().get()
        val m = ContentRepository.movieById("201")!!
        val st = Settings.get(app)
        // With the chosen package not installed, play shows the install offer and starts nothing.
        st.externalPlayerPackage = ExternalPlayer.MX_PRO
        MovieInfoActivity.play(info, m)
        assertEquals(info.getString(R.string.install_external_player),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Once the packages of both constants are installed, the started intent targets MX_PRO
        // rather than MX_AD.
        for (pkg in listOf(ExternalPlayer.MX_AD, ExternalPlayer.MX_PRO))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        MovieInfoActivity.play(info, m)
        assertEquals(ExternalPlayer.MX_PRO, shadowOf(info).nextStartedActivity.`package`)
        // For VLC the intent names the app's own video activity explicitly and carries the movie
        // URL as its data.
        st.externalPlayerPackage = ExternalPlayer.VLC
        MovieInfoActivity.play(info, m)
        val vlc = shadowOf(info).nextStartedActivity
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", vlc.component!!.className)
        assertEquals(ContentRepository.movieUrl(m), vlc.dataString)
    }
}
