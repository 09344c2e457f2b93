/*
 * Shows a movie or series catalogue as a category list beside a poster grid, with the content type
 * taken from the "type" intent extra. Every change of category, sort order or search text goes
 * through loadItems. loadItems asks the repository for the filtered, sorted list, swaps it into
 * the grid adapter and refreshes the favourite ids used when binding posters. Choosing a category
 * or opening an item asks for a PIN where adult categories are involved. D-pad and media keys are
 * routed in dispatchKeyEvent so focus moves between the search box, category list, sort button and
 * grid.
 */
package app.normetor.ui.vod

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.normetor.R
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.Movie
import app.normetor.data.model.Series
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.Dialogs
import app.normetor.ui.common.NavRail
import app.normetor.ui.common.SimpleAdapter
import app.normetor.ui.search.SearchActivity
import app.normetor.util.ImageLoader
import app.normetor.util.show
import app.normetor.util.toast

/** Movies / Series browse: categories + posters grid. */
class VodBrowseActivity : BaseActivity() {

    private lateinit var type: ContentType
    private lateinit var listCategory: ListView
    private lateinit var grid: GridView
    private lateinit var btnSort: Button
    private lateinit var txtCategory: TextView
    private lateinit var rail: NavRail
    private lateinit var etSearch: EditText

    /**
     * Order must match the integer sort codes stored in settings, because currentSort() indexes
     * this list directly; the stored value must stay within 0..4.
     */
    private val sortLabels by lazy {
        listOf(
            R.string.order_by_number, R.string.order_by_added, R.string.order_by_rating,
            R.string.sort_a_z, R.string.sort_z_a
        ).map { getString(it) }
    }

    private var categories: List<Category> = emptyList()
    /**
     * Starting value only; onCreate replaces it with firstNonEmptyCategory() before the first
     * load, and bound category rows compare against it to mark the active one.
     */
    private var categoryPos = 1
    private var movies: List<Movie> = emptyList()
    private var series: List<Series> = emptyList()
    /**
     * Ids of favourites for the current type, read by bindItem to show the heart; re-read in
     * onResume, loadItems and toggleFav so changes made elsewhere appear.
     */
    private var favIds: Set<String> = emptySet()

    private lateinit var catAdapter: SimpleAdapter<Category>
    private lateinit var gridAdapter: SimpleAdapter<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before the content view is set, so no view or field below is initialised in that
        // case.
        if (!requireCatalogOrRestart()) return
        setContentView(R.layout.activity_vod_browse)
        // A missing extra falls back to MOVIE; any other value must match a ContentType name
        // exactly, since valueOf throws otherwise.
        type = ContentType.valueOf(intent.getStringExtra("type") ?: "MOVIE")

        listCategory = findViewById(R.id.list_category)
        grid = findViewById(R.id.grid)
        btnSort = findViewById(R.id.btn_sort)
        txtCategory = findViewById(R.id.txt_category)
        findViewById<TextView>(R.id.txt_title).setText(if (type == ContentType.MOVIE) R.string.movies else R.string.series)
        rail = NavRail(this, findViewById(R.id.nav_rail),
            if (type == ContentType.MOVIE) NavRail.Section.MOVIES else NavRail.Section.SERIES)
        rail.setNextFocusRight(R.id.list_category)
        etSearch = findViewById(R.id.et_search)

        btnSort.setOnClickListener {
            Dialogs.singleChoice(this, getString(R.string.sort_label), sortLabels, currentSort()) { setSort(it) }
        }

        catAdapter = SimpleAdapter(emptyList(), { c, pos, cv -> bindCategory(c, pos, cv) })
        gridAdapter = SimpleAdapter(emptyList(), { item, _, cv -> bindItem(item, cv) })
        listCategory.adapter = catAdapter
        grid.adapter = gridAdapter
        listCategory.setOnItemClickListener { _, _, pos, _ -> selectCategory(pos) }
        grid.setOnItemClickListener { _, _, pos, _ -> onItemClick(pos) }
        // Returning true consumes the long press so it does not also fire the click listener.
        grid.setOnItemLongClickListener { _, _, pos, _ -> toggleFav(pos); true }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit, including the clear done in applyCategory, reloads the grid with the
            // current category and query.
            override fun afterTextChanged(s: Editable?) { loadItems() }
        })

        categories = repo.categories(type, this)
        catAdapter.items = categories
        categoryPos = firstNonEmptyCategory()
        listCategory.setSelection(categoryPos)
        btnSort.text = sortLabels[currentSort()]

        loadItems()
        grid.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Favourites may have changed on another screen; rebinding the visible posters refreshes
        // their hearts without reloading the list.
        favIds = repo.favorites(type)
        gridAdapter.notifyDataSetChanged()
    }

    private fun currentSort() =
        if (type == ContentType.MOVIE) settings.vodSort else settings.seriesSort

    /**
     * Persists the choice per content type, so movies and series keep separate sort orders.
     */
    private fun setSort(s: Int) {
        if (type == ContentType.MOVIE) settings.vodSort = s else settings.seriesSort = s
        btnSort.text = sortLabels[s]
        loadItems()
    }

    /**
     * Picks the first category that has items and is not adult, falling back to 0. Example: if
     * index 0 is empty and index 1 is adult, a category at index 2 with items is chosen.
     */
    private fun firstNonEmptyCategory(): Int {
        for (i in categories.indices)
            if (repo.countIn(categories[i]) > 0 && !repo.isAdultCategory(categories[i].id)) return i
        return 0
    }

    private fun bindCategory(c: Category, pos: Int, cv: View?): View {
        val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_live_category, listCategory, false)
        v.findViewById<TextView>(R.id.txt_name).text = c.name
        // The count column of the shared row layout is left blank here.
        v.findViewById<TextView>(R.id.txt_count).text = ""
        val icon = v.findViewById<ImageView>(R.id.image_cat)
        // A resource of 0 means no icon; the image view is then hidden instead of showing an image
        // left over from a recycled row.
        val res = when (c.id) {
            ContentRepository.CAT_ALL -> R.drawable.ic_grid
            ContentRepository.CAT_FAV -> R.drawable.ic_heart
            ContentRepository.CAT_RECENT -> R.drawable.ic_history
            else -> if (repo.isAdultCategory(c.id)) R.drawable.ic_lock_small else 0
        }
        icon.show(res != 0)
        if (res != 0) icon.setImageResource(res)
        // Highlights the active category, which is why applyCategory notifies this adapter after
        // moving categoryPos.
        v.isActivated = pos == categoryPos
        v.contentDescription = c.name
        return v
    }

    private fun bindItem(item: Any, cv: View?): View {
        val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_vod, grid, false)
        val name = v.findViewById<TextView>(R.id.txt_name)
        val img = v.findViewById<ImageView>(R.id.image_vod)
        val fav = v.findViewById<View>(R.id.image_fav)
        val rating = v.findViewById<TextView>(R.id.txt_rating)
        val progress = v.findViewById<ProgressBar>(R.id.progress_watch)
        val db = AppDatabase.get(this)
        when (item) {
            is Movie -> {
                v.contentDescription = item.name
                name.text = item.name
                ImageLoader.load(img, item.icon, R.drawable.poster_placeholder, 256)
                fav.show(favIds.contains(item.streamId))
                // Ratings that are blank or exactly "0" count as missing; the text is still set
                // but stays hidden.
                rating.show(item.rating.isNotBlank() && item.rating != "0")
                rating.text = "★ ${item.rating}"
                // Resume data is looked up only when a playlist is loaded, keyed by playlist id
                // and "movie:" plus the stream id.
                val rp = repo.playlist?.let { db.resume(it.id, "movie:${item.streamId}") }
                progress.show(rp != null && rp.durationMs > 0)
                // Percent watched, computed in milliseconds before converting: 30000 of 120000 ms
                // gives 30000*100/120000 = 25. The durationMs > 0 check keeps the division from
                // dividing by zero.
                if (rp != null && rp.durationMs > 0) progress.progress = (rp.positionMs * 100 / rp.durationMs).toInt()
            }
            is Series -> {
                v.contentDescription = item.name
                name.text = item.name
                ImageLoader.load(img, item.cover, R.drawable.poster_placeholder, 256)
                fav.show(favIds.contains(item.seriesId))
                // Prefers the five-point rating when positive, otherwise uses the text rating
                // under the same blank-or-"0" rule as movies.
                rating.show(item.rating5 > 0 || (item.rating.isNotBlank() && item.rating != "0"))
                rating.text = "★ ${if (item.rating5 > 0) item.rating5 else item.rating}"
                progress.show(false)
            }
        }
        return v
    }

    private fun selectCategory(pos: Int) {
        // Choosing the current category again only moves focus into the grid, without reloading.
        if (pos == categoryPos) { grid.requestFocus(); return }
        if (repo.isAdultCategory(categories[pos].id)) {
            // A wrong PIN leaves categoryPos unchanged and only shows a toast.
            Dialogs.pin(this) { pin -> if (settings.checkPin(pin)) applyCategory(pos) else toast(R.string.pin_incorrect) }
        } else applyCategory(pos)
    }

    private fun applyCategory(pos: Int) {
        categoryPos = pos
        // Runs after categoryPos is set, so the text watcher fired by this clear already loads the
        // new category; loadItems below then runs again with the same inputs.
        etSearch.setText("")
        catAdapter.notifyDataSetChanged()
        loadItems()
        grid.requestFocus()
        grid.setSelection(0)
    }

    private fun loadItems() {
        // Nothing is loaded when the position is out of range, for example when the repository
        // returned no categories.
        val cat = categories.getOrNull(categoryPos) ?: return
        val q = etSearch.text.toString()
        favIds = repo.favorites(type)
        val items: List<Any> = if (type == ContentType.MOVIE) {
            // The latest result is also kept in movies or series.
            repo.moviesIn(cat.id, q, settings.vodSort).also { movies = it }
        } else {
            repo.seriesIn(cat.id, q, settings.seriesSort).also { series = it }
        }
        gridAdapter.items = items
        txtCategory.text = getString(R.string.category_count, cat.name, items.size)
        findViewById<View>(R.id.ly_empty).show(items.isEmpty())
        // A non-blank query takes priority, so an empty search result shows the search hint rather
        // than the plain empty message.
        findViewById<TextView>(R.id.txt_empty).setText(when {
            q.isNotBlank() -> R.string.no_results_hint
            type == ContentType.MOVIE -> R.string.no_movies
            else -> R.string.no_series
        })
    }

    private fun onItemClick(pos: Int) {
        // Out-of-range positions are ignored.
        val item = gridAdapter.items.getOrNull(pos) ?: return
        val catId = categories[categoryPos].id
        val adult = when (item) {
            is Movie -> repo.isAdultCategory(item.categoryId)
            is Series -> repo.isAdultCategory(item.categoryId)
            else -> false
        }
        // From the recent list, a movie starts playback directly and a series opens its season
        // screen; elsewhere both open their info screens with the id as an extra.
        val open = {
            when (item) {
                is Movie -> if (catId == ContentRepository.CAT_RECENT)
                    MovieInfoActivity.play(this, item)
                else startActivity(Intent(this, MovieInfoActivity::class.java).putExtra("stream_id", item.streamId))
                is Series -> {
                    val cls = if (catId == ContentRepository.CAT_RECENT) SeasonActivity::class.java
                    else SeriesInfoActivity::class.java
                    startActivity(Intent(this, cls).putExtra("series_id", item.seriesId))
                }
                else -> Unit
            }
        }
        // Items opened from inside an adult category already passed the PIN on entry. Only the
        // mixed "all", "favourites" and "resume" lists ask for it per item.
        if ((catId == ContentRepository.CAT_ALL || catId == ContentRepository.CAT_FAV || catId == ContentRepository.CAT_RECENT) && adult)
            Dialogs.pin(this) { pin -> if (settings.checkPin(pin)) open() else toast(R.string.pin_incorrect) }
        else open()
    }

    private fun toggleFav(pos: Int) {
        val item = gridAdapter.items.getOrNull(pos) ?: return
        // Items that are neither Movie nor Series return without changing anything.
        val (t, id) = when (item) {
            is Movie -> ContentType.MOVIE to item.streamId
            is Series -> ContentType.SERIES to item.seriesId
            else -> return
        }
        val added = repo.toggleFavorite(t, id)
        toast(if (added) R.string.movie_is_added_to_fav else R.string.movie_is_removed_from_fav)
        favIds = repo.favorites(type)
        // Inside the favourites category the list is reloaded so an unfavourited item drops out;
        // elsewhere only the hearts are rebound.
        if (categories[categoryPos].id == ContentRepository.CAT_FAV) loadItems()
        else gridAdapter.notifyDataSetChanged()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // The first grid row means position < numColumns, e.g. 0..3 with 4 columns; up
                    // from there goes to the sort button. Up from the top category goes to the
                    // search box.
                    if (grid.hasFocus() && grid.selectedItemPosition < grid.numColumns) { btnSort.requestFocus(); return true }
                    if (listCategory.hasFocus() && listCategory.selectedItemPosition == 0) { etSearch.requestFocus(); return true }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (btnSort.hasFocus()) { grid.requestFocus(); return true }
                    if (etSearch.hasFocus()) { listCategory.requestFocus(); return true }
                }
                // First-column test: with 4 columns, position 8 gives 8 % 4 = 0, so left moves
                // focus to the category list.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (grid.hasFocus() && grid.selectedItemPosition % grid.numColumns == 0) {
                    listCategory.requestFocus(); return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (listCategory.hasFocus()) { grid.requestFocus(); return true }
                KeyEvent.KEYCODE_MEDIA_REWIND -> if (grid.hasFocus()) {
                    // Rewind jumps two rows back, clamped at 0: with 4 columns, position 5 minus 8
                    // gives -3, so 0 is selected.
                    grid.setSelection((grid.selectedItemPosition - grid.numColumns * 2).coerceAtLeast(0)); return true
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (grid.hasFocus()) {
                    // Fast forward jumps two rows ahead, clamped at the last item: with 4 columns
                    // and 10 items, position 5 plus 8 gives 13, capped to 9.
                    grid.setSelection((grid.selectedItemPosition + grid.numColumns * 2).coerceAtMost(gridAdapter.count - 1))
                    return true
                }
                // The search key opens the search screen for non-live content from anywhere on
                // this screen.
                KeyEvent.KEYCODE_SEARCH ->
                    { startActivity(Intent(this, SearchActivity::class.java).putExtra("is_live", false)); return true }
            }
        }
        // Unhandled keys and all key-up events fall through to default handling.
        return super.dispatchKeyEvent(event)
    }
}
