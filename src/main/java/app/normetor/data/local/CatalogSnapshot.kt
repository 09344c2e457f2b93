/*
 * Holds one saved copy of a catalog: account, categories and items per content type, raw M3U
 * entries with their EPG link, plus save time and format version.
 */
package app.normetor.data.local

import app.normetor.data.model.AccountInfo
import app.normetor.data.model.Category
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Movie
import app.normetor.data.model.Series
import app.normetor.data.remote.M3uParser

data class CatalogSnapshot(
    val formatVersion: Int = FORMAT_VERSION,
    val savedAt: Long,
    val account: AccountInfo?,
    val liveCategories: List<Category>,
    val movieCategories: List<Category>,
    val seriesCategories: List<Category>,
    val live: List<LiveChannel>,
    val movies: List<Movie>,
    val series: List<Series>,
    val m3uEntries: List<M3uParser.Entry>,
    val m3uEpgUrl: String? = null,
    val sectionHashes: Map<String, String> = emptyMap(),
    /** Snapshot incompleto. */
    val partial: Boolean = false,
) : java.io.Serializable {
    /**
     * True when all three item lists are empty, even if categories or M3U entries remain.
     */
    val isEmpty: Boolean
        get() = live.isEmpty() && movies.isEmpty() && series.isEmpty()

    /**
     * Sums only the item lists: 10 live, 5 movies and 2 series give 17.
     */
    val itemCount: Int
        get() = live.size + movies.size + series.size

    companion object {
        /**
         * Default for formatVersion, so every snapshot built without one records 3.
         */
        const val FORMAT_VERSION = 3

        const val SECTION_LIVE_CATEGORIES = "live_categories"
        const val SECTION_MOVIE_CATEGORIES = "movie_categories"
        const val SECTION_SERIES_CATEGORIES = "series_categories"
        const val SECTION_LIVE = "live"
        const val SECTION_MOVIES = "movies"
        const val SECTION_SERIES = "series"
        const val SECTION_M3U = "m3u"
    }
}
