/*
 * Shows one movie's detail screen for the catalog entry named by the "stream_id" extra. It first
 * fills title, images, date and rating from that entry, then fetches richer metadata in a
 * coroutine that overwrites or adds fields. The favorite button toggles state through the
 * repository, and updateFav redraws the heart from that stored state after each change. Playback
 * and trailer launching are companion functions that take any Activity, so they need no instance
 * of this screen.
 */
package app.normetor.ui.vod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.normetor.R
import app.normetor.data.model.ContentType
import app.normetor.data.model.Movie
import app.normetor.data.model.MovieDetails
import app.normetor.data.remote.YouTubeVod
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.player.PlayerActivity
import app.normetor.ui.player.YouTubeActivity
import app.normetor.util.ImageLoader
import app.normetor.util.TimeFmt
import app.normetor.util.colorOf
import app.normetor.util.show
import app.normetor.util.toast
import kotlinx.coroutines.launch

/** Movie detail page: plot, cast, rating, trailer, play, favorite. */
class MovieInfoActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any view is touched; if the lookup fails the activity finishes
     * instead.
     */
    private lateinit var movie: Movie
    /**
     * Stays null until the details coroutine succeeds, so the play button passes plot and cover to
     * the player only after they have loaded.
     */
    private var details: MovieDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns false, onCreate stops before any layout is inflated.
        if (!requireCatalogOrRestart()) return
        val streamId = intent.getStringExtra("stream_id") ?: ""
        // A missing extra becomes an empty id; an unknown id finishes the screen and returns
        // before setContentView.
        movie = repo.movieById(streamId) ?: run { finish(); return }
        setContentView(R.layout.activity_info)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.txt_name).text = movie.name
        findViewById<TextView>(R.id.txt_play).setText(R.string.play)
        findViewById<TextView>(R.id.txt_description).movementMethod =
            ScrollingMovementMethod()
        ImageLoader.load(findViewById(R.id.image_poster), movie.icon, R.drawable.poster_placeholder, 400)
        ImageLoader.load(findViewById(R.id.image_backdrop), movie.icon, 0, 800)
        // added is multiplied by 1000 before formatting, so it is seconds (1700000000 becomes
        // 1700000000000 ms); zero or less leaves the label empty.
        findViewById<TextView>(R.id.txt_added).text =
            if (movie.added > 0) getString(R.string.date_added) + ": " + TimeFmt.date(movie.added * 1000) else ""
        setRating(movie.rating)
        updateFav()

        findViewById<View>(R.id.btn_play).setOnClickListener { play(this, movie, details) }
        findViewById<View>(R.id.btn_fav).setOnClickListener {
            // Adult-category movies get the "added" toast without toggleFavorite being called, so
            // their stored favorite state never changes.
            if (repo.isAdultCategory(movie.categoryId)) { toast(R.string.movie_is_added_to_fav); return@setOnClickListener }
            val nowFav = repo.toggleFavorite(ContentType.MOVIE, movie.streamId)
            toast(if (nowFav) R.string.movie_is_added_to_fav else R.string.movie_is_removed_from_fav)
            updateFav()
        }
        findViewById<View>(R.id.btn_play).requestFocus()
        // hide metadata labels until details load
        hideEmptyChips()
        loadDetails()
    }

    /** Hides metadata chips and the rating row while they have no text. */
    private fun hideEmptyChips() {
        listOf(R.id.txt_year, R.id.txt_duration, R.id.txt_genre).forEach {
            val chip = findViewById<TextView>(it)
            chip.show(chip.text.isNotBlank())
        }
        findViewById<View>(R.id.ly_rating).show(findViewById<TextView>(R.id.txt_rating).text.isNotBlank())
    }

    private fun updateFav() {
        val icon = findViewById<ImageView>(R.id.image_fav)
        val fav = repo.isFavorite(ContentType.MOVIE, movie.streamId)
        icon.setImageResource(if (fav) R.drawable.ic_heart else R.drawable.ic_heart_outline)
        icon.setColorFilter(colorOf(this, if (fav) R.color.accent else R.color.on_surface))
        findViewById<TextView>(R.id.txt_fav).setText(if (fav) R.string.in_favorites else R.string.favorite)
    }

    private fun setRating(r: String) {
        // Unparseable text counts as 0; the value is read as a 0–10 score halved onto the bar, so
        // "7.4" gives 3.7 stars and label "7.4", while 0 leaves the label empty and the rating row
        // hidden.
        val v = r.toDoubleOrNull() ?: 0.0
        findViewById<RatingBar>(R.id.rating_bar).rating = (v / 2.0).toFloat()
        findViewById<TextView>(R.id.txt_rating).text = if (v > 0) "%.1f".format(v) else ""
    }

    private fun loadDetails() {
        // Sources are tried in order: a stored YouTube plot, then a fixed no-information text for
        // M3U catalogs, then a network fetch; both early returns leave details null and the
        // trailer button untouched.
        repo.youTubeMoviePlot(movie.streamId)?.let { plot ->
            findViewById<TextView>(R.id.txt_description).text = plot
            return
        }
        if (repo.isM3u) {
            findViewById<TextView>(R.id.txt_description).setText(R.string.no_information)
            return
        }
        val progress = findViewById<View>(R.id.progress)
        progress.show(true)
        scope.launch {
            val d = repo.movieDetails(movie)
            // The progress view is hidden before the null check, so it also disappears when the
            // fetch returns nothing.
            progress.show(false)
            d ?: return@launch
            details = d
            findViewById<TextView>(R.id.txt_description).text =
                d.plot.ifBlank { getString(R.string.no_information) }
            // Keeps the leading year, so "2014-05-01" becomes "2014"; shorter strings are kept
            // whole.
            findViewById<TextView>(R.id.txt_year).text = d.releaseDate.take(4)
            findViewById<TextView>(R.id.txt_genre).text = d.genre
            findViewById<TextView>(R.id.txt_duration).text =
                d.duration.ifBlank { if (d.durationSecs > 0) TimeFmt.duration(d.durationSecs * 1000L) else "" }
            findViewById<TextView>(R.id.txt_cast).text =
                if (d.cast.isNotBlank()) getString(R.string.cast) + " " + d.cast else ""
            // A blank detail rating keeps the catalog rating set in onCreate.
            if (d.rating.isNotBlank()) setRating(d.rating)
            // Runs again now that the chips and the rating have text, so filled ones become visible.
            hideEmptyChips()
            findViewById<TextView>(R.id.txt_director).text =
                if (d.director.isNotBlank()) getString(R.string.director) + " " + d.director else ""
            if (d.cover.isNotBlank()) ImageLoader.load(findViewById(R.id.image_poster), d.cover, R.drawable.poster_placeholder, 400)
            // Uses the first backdrop, else the cover; it loads at width 1024, wider than the 800
            // used in onCreate.
            val back = d.backdrop.firstOrNull() ?: d.cover
            if (back.isNotBlank()) ImageLoader.load(findViewById(R.id.image_backdrop), back, 0, 1024)
            findViewById<View>(R.id.btn_trailer).apply {
                show(d.youtubeTrailer.isNotBlank())
                // The listener is attached even when the button is hidden.
                setOnClickListener { openTrailer(this@MovieInfoActivity, d.youtubeTrailer) }
            }
        }
    }

    companion object {
        /** Play a movie. */
        fun play(activity: Activity, m: Movie, d: MovieDetails? = null) {
            // A blank URL stops playback with an error toast.
            val url = ContentRepository.movieUrl(m)
            if (url.isBlank()) { activity.toast(R.string.play_back_error); return }
            // A YouTube URL marks the movie recent and opens YouTubeActivity, and the return skips
            // the external player.
            YouTubeVod.videoId(url)?.let { id ->  // YouTube-backed VOD
                ContentRepository.markRecent(ContentType.MOVIE, m.streamId)
                YouTubeActivity.open(activity, id)
                return
            }
            // The key "movie:<id>" identifies the item to the player; without details the
            // description is empty and the image falls back to the catalog icon.
            val base = Intent().putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.MODE_MOVIE).putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_TITLE, m.name).putExtra(PlayerActivity.EXTRA_KEY, "movie:${m.streamId}")
                .putExtra(PlayerActivity.EXTRA_DESCRIPTION, d?.plot ?: "").putExtra(PlayerActivity.EXTRA_IMAGE, d?.cover ?: m.icon)
                .putExtra("stream_id", m.streamId)
            ExternalPlayer.play(activity, base, url, m.name)
        }

        /** Open a YouTube trailer by id/url via the YouTube app or browser. */
        fun openTrailer(activity: Activity, id: String) {
            val vid = if (id.contains("youtu")) Uri.parse(id).getQueryParameter("v") ?: id.substringAfterLast('/') else id
            // Tried in order: the YouTube TV app package, the vnd.youtube scheme, then the plain
            // watch URL.
            val attempts = listOf(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$vid"))
                    .setPackage("com.google.android.youtube.tv"),
                Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$vid")),
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$vid")),
            )
            for (i in attempts) {
                // Any exception from startActivity moves on to the next intent; the first success
                // returns, and the toast appears only if all three fail.
                try { activity.startActivity(i); return } catch (_: Exception) { /* next */ }
            }
            activity.toast(R.string.no_trailer)
        }
    }
}
