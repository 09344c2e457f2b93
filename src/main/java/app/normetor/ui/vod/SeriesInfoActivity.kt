/*
 * Shows the detail screen for one series, found by the "series_id" extra, filling in its text,
 * rating, poster and backdrop and wiring the season, favorite and trailer buttons. onCreate must
 * resolve the series before touching any view. After each toggle, updateFav reads the favorite
 * state back from repo so the icon and label match it. When the entry has no backdrop and the
 * source is not M3U, a coroutine fetches full details and loads the first backdrop found.
 */
package app.normetor.ui.vod

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.normetor.R
import app.normetor.data.model.ContentType
import app.normetor.data.model.Series
import app.normetor.ui.common.BaseActivity
import app.normetor.util.ImageLoader
import app.normetor.util.TimeFmt
import app.normetor.util.colorOf
import app.normetor.util.show
import app.normetor.util.toast
import kotlinx.coroutines.launch

class SeriesInfoActivity : BaseActivity() {
    private lateinit var series: Series

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves series unassigned, so nothing below may run in that case.
        if (!requireCatalogOrRestart()) return
        // A missing extra is looked up as an empty id; when no series matches, the activity
        // finishes before any layout is set.
        series = repo.seriesById(intent.getStringExtra("series_id") ?: "") ?: run { finish(); return }

        setContentView(R.layout.activity_info)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.txt_name).text = series.name
        findViewById<TextView>(R.id.txt_play).setText(R.string.watch_season)

        val desc = findViewById<TextView>(R.id.txt_description)
        desc.movementMethod = ScrollingMovementMethod()
        desc.text = series.plot.ifBlank { getString(R.string.no_information) }

        findViewById<TextView>(R.id.txt_year).text = series.releaseDate.take(4)
        findViewById<TextView>(R.id.txt_genre).text = series.genre
        findViewById<TextView>(R.id.txt_cast).text =
            if (series.cast.isNotBlank()) "${getString(R.string.cast)} ${series.cast}" else ""
        findViewById<TextView>(R.id.txt_director).text =
            if (series.director.isNotBlank()) "${getString(R.string.director)} ${series.director}" else ""
        findViewById<TextView>(R.id.txt_added).text =
            if (series.lastModified > 0) "${getString(R.string.date_added)}: ${TimeFmt.date(series.lastModified * 1000)}" else ""
        // Rating on a 10-point scale: the 5-point rating doubled, else the raw rating text
        val r10 = if (series.rating5 > 0) series.rating5 * 2 else series.rating.toDoubleOrNull() ?: 0.0
        // The bar shows half the 10-point value, e.g. rating5 3.5 gives r10 7.0, bar 3.5 and text
        // "7.0"; an unparsable rating gives 0, blank text and a hidden ly_rating.
        findViewById<RatingBar>(R.id.rating_bar).rating = (r10 / 2).toFloat()
        findViewById<TextView>(R.id.txt_rating).text = if (r10 > 0) "%.1f".format(r10) else ""

        ImageLoader.load(findViewById(R.id.image_poster), series.cover, R.drawable.poster_placeholder, 400)
        // Falls back to the cover when the list entry has no backdrop.
        ImageLoader.load(findViewById(R.id.image_backdrop), series.backdrop.firstOrNull() ?: series.cover, 0, 1024)

        updateFav()
        findViewById<View>(R.id.btn_play).setOnClickListener {
            startActivity(Intent(this, SeasonActivity::class.java).putExtra("series_id", series.seriesId))
        }
        findViewById<View>(R.id.btn_fav).setOnClickListener {
            // toggleFavorite returns the new state, which picks the toast message.
            val on = repo.toggleFavorite(ContentType.SERIES, series.seriesId)
            toast(if (on) R.string.movie_is_added_to_fav else R.string.movie_is_removed_from_fav)
            updateFav()
        }
        findViewById<View>(R.id.btn_trailer).apply {
            show(series.youtubeTrailer.isNotBlank())
            setOnClickListener { MovieInfoActivity.openTrailer(this@SeriesInfoActivity, series.youtubeTrailer) }
        }
        findViewById<View>(R.id.btn_play).requestFocus()
        // txt_duration is never set here, so its visibility depends on the text the layout gives
        // it.
        listOf(R.id.txt_year, R.id.txt_duration, R.id.txt_genre).forEach { findViewById<View>(it).show(findViewById<TextView>(it).text.isNotBlank()) }
        findViewById<View>(R.id.ly_rating).show(findViewById<TextView>(R.id.txt_rating).text.isNotBlank())

        // Without a backdrop in the list entry, fetch the full details to find one
        if (series.backdrop.isEmpty() && !repo.isM3u) scope.launch {
            runCatching { repo.seriesDetails(series) }.getOrNull()?.info?.backdrop?.firstOrNull()
                ?.let { ImageLoader.load(findViewById(R.id.image_backdrop), it, 0, 1024) }
        }
    }

    private fun updateFav() {
        val fav = repo.isFavorite(ContentType.SERIES, series.seriesId)
        findViewById<ImageView>(R.id.image_fav).apply {
            setImageResource(if (fav) R.drawable.ic_heart else R.drawable.ic_heart_outline)
            setColorFilter(this@SeriesInfoActivity.colorOf(if (fav) R.color.accent else R.color.on_surface))
        }
        findViewById<TextView>(R.id.txt_fav).setText(if (fav) R.string.in_favorites else R.string.favorite)
    }
}
