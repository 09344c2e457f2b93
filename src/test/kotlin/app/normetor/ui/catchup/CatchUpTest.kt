/*
 * Drives CatchUpActivity for channel 103 after LiveTest.loaded has stored the Xtream playlist and
 * loaded its catalog. The activity fills a date list and a programme list. A click on an archived
 * programme starts PlayerActivity in catch-up mode, and PlayerActivity is then built from that
 * started Intent to check its player. A programme that has not ended and has no archive only shows
 * a toast and starts nothing.
 */
package app.normetor.ui.catchup

import android.content.Intent
import android.widget.ListView
import app.normetor.R
import app.normetor.TestSupport.waitFor
import app.normetor.data.model.EpgProgram
import app.normetor.ui.live.LiveTest
import app.normetor.ui.player.PlayerActivity
import app.normetor.ui.player.VlcPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Catch-up of an archive channel: days, programmes, timeshift play through PlayerActivity. */
@RunWith(RobolectricTestRunner::class)
class CatchUpTest {

    @Test
    fun archiveProgrammePlaysInCatchUpModeAndFutureOneToasts() {
        LiveTest.loaded()
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildActivity(CatchUpActivity::class.java,
            Intent(app, CatchUpActivity::class.java).putExtra("stream_id", "103")).setup().get()
        val days = c.findViewById<ListView>(R.id.list_date)
        // Days may be filled after setup, so the main looper is idled until at least two are
        // listed.
        assertTrue(waitFor { days.adapter.count >= 2 })
        val programs = c.findViewById<ListView>(R.id.list_program)
        // Reads the programmes from the adapter on every call, since a day click replaces them.
        fun items() = (0 until programs.adapter.count).map { programs.adapter.getItem(it) as EpgProgram }
        // Opens on today (the last day): its first programme starts at or before now.
        assertTrue(items().first().start <= System.currentTimeMillis())

        // The day before today holds ended programmes with archive.
        LiveTest.click(days, days.adapter.count - 2)
        // Keeps the index of the first archived programme, so the click and the title check refer
        // to the same one.
        val i = items().indexOfFirst { it.hasArchive }
        val p = items()[i]
        LiveTest.click(programs, i)
        val play = shadowOf(c).nextStartedActivity
        assertEquals(PlayerActivity.MODE_CATCHUP, play.getStringExtra(PlayerActivity.EXTRA_MODE))
        val url = play.getStringExtra(PlayerActivity.EXTRA_URL)!!
        // The timeshift URL must carry the demo account, the 60 segment, and end with the stream
        // id and .ts.
        assertTrue(url, url.contains("/timeshift/demo/demo123/60/") && url.endsWith("/103.ts"))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        // Reads the private player field by reflection to see which URL the VlcPlayer was given.
        val vlc = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as VlcPlayer
        assertEquals(url, vlc.currentUrl)
        assertTrue(vlc.isPlaying())
        assertTrue(p.title in (play.getStringExtra(PlayerActivity.EXTRA_TITLE) ?: ""))

        // A programme that has not ended and has no archive only toasts.
        LiveTest.click(days, days.adapter.count - 1)
        // Picks the last programme of today that still ends in the future and has no archive.
        val j = items().indexOfLast { !it.hasArchive && it.end > System.currentTimeMillis() }
        LiveTest.click(programs, j)
        // nextStartedActivity removes what it returns, so null here means nothing started after
        // the player Intent was taken.
        assertNull(shadowOf(c).nextStartedActivity)
        assertEquals(c.getString(R.string.no_information), ShadowToast.getTextOfLatestToast())
    }
}
