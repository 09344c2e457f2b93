package app.normetor.ui.search

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.normetor.R
import app.normetor.data.model.ContentType
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Movie
import app.normetor.data.model.Series
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.NavRail
import app.normetor.ui.home.HomeActivity
import app.normetor.ui.live.LiveActivity
import app.normetor.ui.vod.MovieInfoActivity
import app.normetor.ui.vod.SeriesInfoActivity
import app.normetor.util.ImageLoader
import app.normetor.util.hideKeyboard
import app.normetor.util.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Busca global por título: canais, filmes e séries em três filas.
 * O extra "is_live" (padrão true) diz de onde a busca veio: com false (aberta dos filmes/séries)
 * o foco vai primeiro para os resultados de VOD.
 */
class SearchActivity : BaseActivity() {

    private lateinit var etSearch: EditText
    private lateinit var txtEmpty: TextView
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!requireCatalogOrRestart()) return
        setContentView(R.layout.activity_search)

        NavRail(this, findViewById(R.id.nav_rail), NavRail.Section.SEARCH)
            .setNextFocusRight(R.id.et_search)
        etSearch = findViewById(R.id.et_search)
        txtEmpty = findViewById(R.id.txt_empty)

        findViewById<View>(R.id.btn_search).setOnClickListener { search() }
        etSearch.setOnEditorActionListener { _, actionId, event ->
            // The TV keyboard sends either the IME action or a plain Enter key.
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) { search(); true } else false
        }
        showResults("", emptyList(), emptyList(), emptyList())
        etSearch.requestFocus()
    }

    private fun search() {
        val q = etSearch.text.toString().trim()
        searchJob?.cancel()
        // Fewer than two characters: the repository would return nothing, so only the hint shows.
        if (q.length < 2) { showResults(q, emptyList(), emptyList(), emptyList()); return }
        hideKeyboard(this)
        searchJob = scope.launch {
            val found = withContext(Dispatchers.Default) {
                Triple(repo.searchChannels(q), repo.searchMovies(q), repo.searchSeries(q))
            }
            if (isFinishing || isDestroyed) return@launch
            showResults(q, found.first, found.second, found.third)
        }
    }

    private fun showResults(
        q: String,
        channels: List<LiveChannel>, movies: List<Movie>, series: List<Series>,
    ) {
        val inf = LayoutInflater.from(this)
        val rowLive = fillRow(R.id.row_live, R.id.str_live, R.id.scroll_live, channels) { parent, ch ->
            inf.inflate(R.layout.item_home_live, parent, false).apply {
                findViewById<TextView>(R.id.txt_name).text = ch.name
                val now = repo.nowPlaying(ch)?.title.orEmpty()
                findViewById<TextView>(R.id.txt_meta).text =
                    if (now.isNotBlank()) getString(R.string.now_on, now) else getString(R.string.live_tv)
                if (ch.icon.isNotBlank()) findViewById<ImageView>(R.id.image_channel).apply {
                    // A logo keeps its own colours; without one the tinted default icon stays.
                    imageTintList = null
                    ImageLoader.load(this, ch.icon, R.drawable.icon_live, 128)
                }
                contentDescription = ch.name
                setOnClickListener { openChannel(ch.streamId) }
            }
        }
        val rowMovies = fillRow(R.id.row_movies, R.id.str_movies, R.id.scroll_movies, movies) { parent, m ->
            HomeActivity.vodCard(inf, parent, m.name, m.icon, m.rating) {
                startActivity(Intent(this, MovieInfoActivity::class.java).putExtra("stream_id", m.streamId))
            }
        }
        val rowSeries = fillRow(R.id.row_series, R.id.str_series, R.id.scroll_series, series) { parent, s ->
            HomeActivity.vodCard(inf, parent, s.name, s.cover,
                if (s.rating5 > 0) "%.1f".format(s.rating5 * 2) else s.rating) {
                startActivity(Intent(this, SeriesInfoActivity::class.java).putExtra("series_id", s.seriesId))
            }
        }
        val none = channels.isEmpty() && movies.isEmpty() && series.isEmpty()
        txtEmpty.setText(if (q.length < 2) R.string.search_empty_hint else R.string.search_no_results)
        txtEmpty.show(none)
        if (none) return
        // Focus goes to the first card of the first row with results, VOD rows first when the
        // search was opened from movies/series.
        val order = if (intent.getBooleanExtra("is_live", true)) listOf(rowLive, rowMovies, rowSeries)
            else listOf(rowMovies, rowSeries, rowLive)
        order.firstOrNull { it.childCount > 0 }?.getChildAt(0)?.requestFocus()
    }

    private fun <T> fillRow(rowId: Int, titleId: Int, scrollId: Int, items: List<T>,
                            card: (LinearLayout, T) -> View): LinearLayout {
        val row = findViewById<LinearLayout>(rowId)
        row.removeAllViews()
        items.forEach { row.addView(card(row, it)) }
        findViewById<View>(titleId).show(items.isNotEmpty())
        findViewById<View>(scrollId).show(items.isNotEmpty())
        return row
    }

    /** Abre a TV ao vivo em tela cheia no canal, como a Home faz. */
    private fun openChannel(streamId: String) {
        val ch = repo.channelById(streamId) ?: return
        val catIdx = repo.categories(ContentType.LIVE, this).indexOfFirst { it.id == ch.categoryId }
        if (catIdx >= 0) settings.liveCategoryPos = catIdx
        settings.liveChannelId = ch.streamId
        startActivity(Intent(this, LiveActivity::class.java).putExtra("is_full", true))
    }
}
