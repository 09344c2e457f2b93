/*
 * Shows one series' seasons and episodes on a two-list screen built for D-pad navigation. The
 * series comes from the "series_id" extra, and its details load in a coroutine. Once loaded, the
 * season list drives the episode list through the shared seasonPos index, and starts on the season
 * saved for this series. Playing an episode saves that season, then opens a YouTube link in
 * YouTubeActivity or hands other URLs, with the episode queue, to ExternalPlayer. Episode rows
 * show a resume progress bar taken from the local database.
 */
package app.normetor.ui.vod

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.normetor.R
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.ContentType
import app.normetor.data.model.Episode
import app.normetor.data.model.Season
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.data.remote.YouTubeVod
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.SimpleAdapter
import app.normetor.ui.player.PlayerActivity
import app.normetor.ui.player.YouTubeActivity
import app.normetor.util.AppLog
import app.normetor.util.ImageLoader
import app.normetor.util.TimeFmt
import app.normetor.util.show
import app.normetor.util.toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SeasonActivity : BaseActivity() {

    private lateinit var series: Series
    /**
     * Stays null until load succeeds, and showSeason and playEpisode do nothing while it is null.
     */
    private var details: SeriesDetails? = null
    private lateinit var seasonAdapter: SimpleAdapter<Season>
    private lateinit var episodeAdapter: SimpleAdapter<Episode>
    private lateinit var listSeason: ListView
    private lateinit var listEpisode: ListView
    /**
     * Index into details.seasons of the season shown in the episode list. It also sets the season
     * highlight and the season saved on playback.
     */
    private var seasonPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setting up the screen when the check returns false.
        if (!requireCatalogOrRestart()) return
        // A missing extra is looked up as an empty id, and any id that finds no series closes the
        // screen.
        val s = repo.seriesById(intent.getStringExtra("series_id") ?: "")
        if (s == null) { finish(); return }
        series = s
        setContentView(R.layout.activity_season)
        listSeason = findViewById(R.id.list_season)
        listEpisode = findViewById(R.id.list_episode)
        findViewById<TextView>(R.id.txt_name).text = series.name
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Uses the first backdrop image, or the cover when there is no backdrop.
        ImageLoader.load(findViewById(R.id.image_bg), series.backdrop.firstOrNull() ?: series.cover, 0, 1024)

        seasonAdapter = SimpleAdapter(emptyList()) { s, _, cv ->
            val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_season, listSeason, false)
            (v as TextView).text = s.name
            // Marks the row of the season currently shown in the episode list.
            v.isActivated = isSelectedSeason(s)
            v
        }
        episodeAdapter = SimpleAdapter(emptyList()) { e, _, cv -> bindEpisode(e, cv) }
        listSeason.adapter = seasonAdapter
        listEpisode.adapter = episodeAdapter

        // Selection changes fire as D-pad focus moves, so the episode list follows the highlighted
        // season without a click.
        listSeason.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = showSeason(pos)
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        // A click also shows the season, then moves focus to its episodes.
        listSeason.setOnItemClickListener { _, _, pos, _ -> showSeason(pos); listEpisode.requestFocus() }
        listEpisode.setOnItemClickListener { _, _, pos, _ -> playEpisode(pos) }
        load()
    }

    override fun onResume() {
        super.onResume()
        episodeAdapter.notifyDataSetChanged()   // refresh barras de progresso
    }

    private fun load() {
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.show(true)
        scope.launch {
            try {
                val d = repo.seriesDetails(series)
                details = d
                seasonAdapter.items = d.seasons
                findViewById<TextView>(R.id.txt_sub).text =
                    getString(R.string.seasons_count, d.seasons.size) + " · " +
                    getString(R.string.episodes_count, d.seasons.sumOf { it.episodes.size })
                findViewById<View>(R.id.txt_empty).show(d.seasons.isEmpty())
                if (d.seasons.isEmpty()) return@launch
                // Clamps the saved season to the real range, so a saved index of 5 with 3 seasons
                // becomes 2.
                seasonPos = settings.lastSeason(series.seriesId).coerceIn(0, d.seasons.size - 1)
                listSeason.setSelection(seasonPos)
                showSeason(seasonPos)
                listSeason.requestFocus()
            } catch (e: Exception) {
                // Rethrows cancellation so the coroutine stops instead of showing the error toast.
                if (e is CancellationException) throw e
                AppLog.e("Season", "falha get_series_info", e)
                toast(R.string.playlist_is_not_working)
                findViewById<View>(R.id.txt_empty).show(true)
            } finally { progress.show(false) }
        }
    }

    /**
     * Compares by position, so a row is highlighted when indexOf finds it at seasonPos.
     */
    private fun isSelectedSeason(s: Season): Boolean = details?.seasons?.indexOf(s) == seasonPos

    private fun showSeason(pos: Int) {
        val d = details ?: return
        // Ignores positions outside the list, such as -1.
        if (pos !in d.seasons.indices) return
        seasonPos = pos
        episodeAdapter.items = d.seasons[pos].episodes
        // Redraws the season rows so the highlight moves to the new season.
        seasonAdapter.notifyDataSetChanged()
    }

    private fun bindEpisode(e: Episode, cv: View?): View {
        val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_episode, listEpisode, false)
        // YouTube episodes show only their number, like "#3". Others show season and episode, like
        // "S1.E3".
        v.findViewById<TextView>(R.id.txt_num).text =
            if (YouTubeVod.isYouTube(e.id)) "#${e.episodeNum}"
            else "S${e.season}.E${e.episodeNum}"
        v.findViewById<TextView>(R.id.txt_name).text = e.title
        v.findViewById<TextView>(R.id.txt_description).text = e.plot
        v.findViewById<TextView>(R.id.txt_duration).text =
            e.duration.ifBlank { if (e.durationSecs > 0) TimeFmt.duration(e.durationSecs * 1000L) else "" }
        ImageLoader.load(v.findViewById(R.id.image_logo), e.image.ifBlank { series.cover },
            R.drawable.poster_placeholder, 300)

        // barra de progresso se tiver continuar assistindo
        val bar = v.findViewById<ProgressBar>(R.id.seekbar)
        // Checked only when a playlist is loaded. The "episode:<id>" key matches EXTRA_KEY in
        // playEpisode.
        val resume = repo.playlist?.let { AppDatabase.get(this).resume(it.id, "episode:${e.id}") }
        bar.show(resume != null && resume.durationMs > 0)
        if (resume != null && resume.durationMs > 0)
            // Multiplies before dividing so integer math keeps the percent, e.g. 30000 * 100 /
            // 120000 = 25.
            bar.progress = (resume.positionMs * 100 / resume.durationMs).toInt()
        return v
    }

    private fun playEpisode(pos: Int) {
        val d = details ?: return
        // pos is a row in the season shown, so the episodes come from seasonPos.
        val eps = d.seasons[seasonPos].episodes
        val e = eps.getOrNull(pos) ?: return
        val url = repo.episodeUrl(e)
        if (url.isBlank()) { toast(R.string.play_back_error); return }
        // Recent and last season are saved before branching, so YouTube playback records them too.
        repo.markRecent(ContentType.SERIES, series.seriesId)
        settings.setLastSeason(series.seriesId, seasonPos)
        // A YouTube URL opens the in-app player and returns before the queue is set.
        YouTubeVod.videoId(url)?.let {
            YouTubeActivity.open(this, it); return
        }
        // Gives the player the whole season. EXTRA_EPISODES_IN_REPO and EXTRA_EPISODE_INDEX point
        // it at this list.
        repo.episodeQueue = eps
        ExternalPlayer.play(this,
            Intent().putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.MODE_EPISODE).putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_TITLE, "${series.name} - ${e.title}")
                .putExtra(PlayerActivity.EXTRA_KEY, "episode:${e.id}")
                .putExtra(PlayerActivity.EXTRA_IMAGE, e.image.ifBlank { series.cover })
                .putExtra(PlayerActivity.EXTRA_DESCRIPTION, e.plot)
                .putExtra(PlayerActivity.EXTRA_EPISODES_IN_REPO, true)
                .putExtra(PlayerActivity.EXTRA_EPISODE_INDEX, pos)
                .putExtra(PlayerActivity.EXTRA_SERIES_NAME, series.name),
            url,
            "${series.name} - ${e.title}")
    }

    /**
     * Up on the top row of either list moves focus to the back button. Right and left switch
     * between the lists. Returning true consumes the key, and other keys get default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if ((listSeason.hasFocus() && listSeason.selectedItemPosition == 0) ||
                (listEpisode.hasFocus() && listEpisode.selectedItemPosition == 0)) {
                findViewById<View>(R.id.btn_back).requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (listSeason.hasFocus()) { listEpisode.requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (listEpisode.hasFocus()) { listSeason.requestFocus(); return true }
        }
        return super.dispatchKeyEvent(event)
    }
}
