/*
 * Robolectric tests for SearchActivity. Each test builds the screen after LiveTest.loaded(), types
 * a query, presses search and polls with waitFor until the result rows fill. Live channels, movies
 * and series land in separate rows, which names() reads back from each card's txt_name.
 * emptyText() reports the hint or the no-results message only while it is visible. Clicking a card
 * is checked through the intent it starts.
 */
package app.normetor.ui.search

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.normetor.R
import app.normetor.TestSupport.waitFor
import app.normetor.data.local.Settings
import app.normetor.ui.live.LiveActivity
import app.normetor.ui.live.LiveTest
import app.normetor.ui.vod.MovieInfoActivity
import app.normetor.ui.vod.SeriesInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Global search against the provider stand-in's synced Xtream catalog. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun open(): SearchActivity {
        // LiveTest.loaded() runs before SearchActivity is built.
        LiveTest.loaded()
        return Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    /**
     * Types the query and presses the search button as a user would. Results arrive later, hence
     * the waitFor after each search.
     */
    private fun SearchActivity.search(q: String) {
        findViewById<EditText>(R.id.et_search).setText(q)
        findViewById<View>(R.id.btn_search).performClick()
    }

    /**
     * Names of all cards currently in the given row, in order; the list is empty when the row has
     * no children.
     */
    private fun SearchActivity.names(row: Int) = findViewById<LinearLayout>(row).let { r ->
        (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.txt_name).text.toString() }
    }

    /**
     * Null unless txt_empty is visible, so hidden leftover text never counts.
     */
    private fun SearchActivity.emptyText() =
        findViewById<TextView>(R.id.txt_empty).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Query typed and searched: three rows, accent-insensitive; each kind opens its screen. */
    @Test
    fun searchFillsTheRowsAndOpensEachKind() {
        val a = open()
        // Upper case without accents still finds Operação Final. The live row's scroll is GONE
        // because no channel matches.
        a.search("OPERACAO")
        assertTrue(waitFor { a.names(R.id.row_movies).isNotEmpty() })
        assertEquals(listOf("Operação Final"), a.names(R.id.row_movies))
        assertEquals(View.GONE, a.findViewById<View>(R.id.scroll_live).visibility)

        // ra matches in all three kinds, so one query fills the live and series rows and no empty
        // message shows.
        a.search("ra")
        assertTrue(waitFor { a.names(R.id.row_live).isNotEmpty() })
        assertTrue(a.names(R.id.row_live).contains("Notícias Brasil"))
        assertTrue(a.names(R.id.row_series).contains("Hospital Central"))
        assertEquals(null, a.emptyText())

        val sa = shadowOf(a)
        // Each card is found by the index of its name in the row. A live card opens LiveActivity
        // full screen and stores the channel id 102 as the current live channel.
        a.findViewById<LinearLayout>(R.id.row_live).getChildAt(a.names(R.id.row_live).indexOf("Notícias Brasil")).performClick()
        val live = sa.nextStartedActivity
        assertEquals(LiveActivity::class.java.name, live.component!!.className)
        assertTrue(live.getBooleanExtra("is_full", false))
        assertEquals("102", Settings.get(a).liveChannelId)

        // Movie cards open MovieInfoActivity with stream_id, and series cards open
        // SeriesInfoActivity with series_id.
        a.findViewById<LinearLayout>(R.id.row_movies).getChildAt(a.names(R.id.row_movies).indexOf("Operação Final")).performClick()
        sa.nextStartedActivity.let {
            assertEquals(MovieInfoActivity::class.java.name, it.component!!.className)
            assertEquals("202", it.getStringExtra("stream_id"))
        }
        a.findViewById<LinearLayout>(R.id.row_series).getChildAt(a.names(R.id.row_series).indexOf("Hospital Central")).performClick()
        sa.nextStartedActivity.let {
            assertEquals(SeriesInfoActivity::class.java.name, it.component!!.className)
            assertEquals("301", it.getStringExtra("series_id"))
        }
    }

    /** One letter shows the hint and no rows; a query that only an adult channel matches shows "no results". */
    @Test
    fun shortQueryShowsHintAndAdultOnlyMatchShowsNoResults() {
        val a = open()
        // A first search fills the rows, so the later check shows they were emptied and not merely
        // never filled.
        a.search("ra")
        assertTrue(waitFor { a.names(R.id.row_live).isNotEmpty() })
        // After the spaces, the query is a single letter, which gets the hint instead of results.
        a.search(" a ")
        // The condition never holds, so this only lets time pass for pending search work before
        // the rows are checked.
        waitFor(300) { false }
        assertEquals(a.getString(R.string.search_empty_hint), a.emptyText())
        for (row in listOf(R.id.row_live, R.id.row_movies, R.id.row_series)) assertTrue(a.names(row).isEmpty())

        // adulta matches only an adult channel, which search leaves out. The no-results text
        // therefore shows and the live row stays hidden.
        a.search("adulta")
        assertTrue(waitFor { a.emptyText() == a.getString(R.string.search_no_results) })
        assertFalse(a.findViewById<View>(R.id.scroll_live).visibility == View.VISIBLE)
    }
}
