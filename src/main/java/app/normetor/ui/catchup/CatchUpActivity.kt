/*
 * Shows one channel's programme guide split into calendar days, so the user can pick a programme
 * and play it back. onCreate resolves the channel from the "stream_id" extra, wires the day and
 * programme ListViews to SimpleAdapters, and then calls load. load fetches the whole guide in a
 * coroutine, groups it into Day entries and fills the left column. Selecting a day swaps the
 * programme adapter's items, selecting a programme records its row so bindProgram expands only
 * that description, and clicking a programme sends a catch-up URL to PlayerActivity.
 * dispatchKeyEvent moves D-pad focus between the two columns and the back button.
 */
package app.normetor.ui.catchup

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import app.normetor.R
import app.normetor.data.model.EpgProgram
import app.normetor.data.model.LiveChannel
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.SimpleAdapter
import app.normetor.ui.player.PlayerActivity
import app.normetor.util.ImageLoader
import app.normetor.util.TimeFmt
import app.normetor.util.show
import app.normetor.util.toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Catch-up: left column lists days, right lists that day's programmes.
 */
class CatchUpActivity : BaseActivity() {

    private lateinit var channel: LiveChannel
    private lateinit var listDate: ListView
    private lateinit var listProgram: ListView
    private lateinit var dateAdapter: SimpleAdapter<Day>
    private lateinit var programAdapter: SimpleAdapter<EpgProgram>

    private var days: List<Day> = emptyList()
    /**
     * Row index of the highlighted programme, or -1 before any selection; bindProgram compares
     * each row's position against it.
     */
    private var focusedProgram = -1

    /**
     * start is the local-midnight epoch millis used as the grouping key in load; programs are
     * already sorted by start time.
     */
    private data class Day(
        val start: Long,
        val label: String,
        val weekday: String,
        val programs: List<EpgProgram>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!requireCatalogOrRestart()) return
        /**
         * An absent extra becomes an empty id, and an unknown id ends the activity before any view
         * is set up.
         */
        channel = repo.channelById(intent.getStringExtra("stream_id").orEmpty())
            ?: return finish()

        setContentView(R.layout.activity_catch_up)
        listDate = findViewById(R.id.list_date)
        listProgram = findViewById(R.id.list_program)

        findViewById<TextView>(R.id.channel_name).text = "${channel.num}  ${channel.name}"
        ImageLoader.load(findViewById(R.id.channel_image),
            channel.icon, R.drawable.icon_live, 128)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        dateAdapter = SimpleAdapter(emptyList()) { day, _, cv ->
            val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_date, listDate, false)
            v.findViewById<TextView>(R.id.txt_week).text = day.weekday
            v.findViewById<TextView>(R.id.txt_date).text = day.label
            v
        }
        programAdapter = SimpleAdapter(emptyList()) { program, pos, cv -> bindProgram(program, pos, cv) }

        listDate.adapter = dateAdapter
        listProgram.adapter = programAdapter

        /**
         * Moving the highlight over a day previews its programmes without moving focus; a click
         * also moves focus to the programme list.
         */
        listDate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Indexing days by the adapter position works because load assigns days and
                // dateAdapter.items the same list.
                programAdapter.items = days[pos].programs
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        listDate.setOnItemClickListener { _, _, pos, _ ->
            programAdapter.items = days[pos].programs
            listProgram.requestFocus()
        }
        listProgram.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                focusedProgram = pos
                // Rebinds every visible row so the previously expanded description collapses and
                // the new one opens.
                programAdapter.notifyDataSetChanged()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        listProgram.setOnItemClickListener { _, _, pos, _ -> play(programAdapter.items[pos]) }

        load()
    }

    private fun load() {
        val progress = findViewById<View>(R.id.progress)
        progress.show(true)
        scope.launch {
            val all = repo.fullEpg(channel)
            progress.show(false)

            // Dates and weekday names always use Brazilian Portuguese, whatever the device locale.
            val dateFmt = SimpleDateFormat("d MMM", Locale("pt", "BR"))
            val weekFmt = SimpleDateFormat("EEEE", Locale("pt", "BR"))

            days = all
                .groupBy { program ->
                    Calendar.getInstance().apply {
                        // Truncates each start to 00:00:00.000 in the default time zone, so
                        // programmes starting at 23:30 and at 00:15 the next morning fall into two
                        // different days; toSortedMap then orders the days oldest first.
                        timeInMillis = program.start
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                }
                .toSortedMap()
                .map { (start, programs) ->
                    Day(
                        start,
                        dateFmt.format(Date(start)),
                        weekFmt.format(Date(start)).replaceFirstChar { it.uppercase() },
                        programs.sortedBy { it.start },
                    )
                }

            dateAdapter.items = days
            findViewById<View>(R.id.txt_empty).show(days.isEmpty())

            if (days.isNotEmpty()) {
                // Start at today.
                val today = days.indexOfLast { it.start <= System.currentTimeMillis() }
                    .coerceAtLeast(0)
                listDate.setSelection(today)
                // Fills the right column for the chosen day directly, without relying on the
                // selection listener.
                programAdapter.items = days[today].programs
                listDate.requestFocus()
            }
        }
    }

    private fun bindProgram(p: EpgProgram, pos: Int, cv: View?): View {
        val v = cv ?: LayoutInflater.from(this).inflate(R.layout.item_program, listProgram, false)
        // The clock uses 12- or 24-hour time according to the user setting.
        v.findViewById<TextView>(R.id.txt_time).text = TimeFmt.clock(p.start, settings.timeFormat24h)
        v.findViewById<TextView>(R.id.txt_program).text = p.title
        v.findViewById<View>(R.id.catch_image).show(p.hasArchive)
        v.findViewById<View>(R.id.txt_live).show(p.isNowPlaying())
        v.findViewById<TextView>(R.id.txt_program_description).apply {
            text = p.description
            // A description shows only on the highlighted row and only when it has text.
            show(pos == focusedProgram && p.description.isNotBlank())
        }
        return v
    }

    private fun play(p: EpgProgram) {
        // Refuses only programmes that lack an archive and have not ended. One ending ten minutes
        // from now with hasArchive false gets a toast, while a finished one without the flag still
        // goes on to catchUpUrl.
        if (!p.hasArchive && p.end > System.currentTimeMillis()) {
            toast(R.string.no_information); return
        }
        val url = repo.catchUpUrl(channel, p)
        // A blank URL from the repository is reported instead of launching the player.
        if (url.isBlank()) { toast(R.string.play_back_error); return }
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.MODE_CATCHUP)
            .putExtra(PlayerActivity.EXTRA_URL, url)
            .putExtra(PlayerActivity.EXTRA_TITLE, "${channel.name} • ${p.title}")
            .putExtra(PlayerActivity.EXTRA_DESCRIPTION, p.description))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; returning true consumes them, and every other key
        // falls through to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT ->
                if (listProgram.hasFocus()) { listDate.requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (listDate.hasFocus()) { listProgram.requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Pressing up on the first row of either list jumps to the back button.
                if (listDate.hasFocus() && listDate.selectedItemPosition == 0) {
                    findViewById<View>(R.id.btn_back).requestFocus(); return true
                }
                if (listProgram.hasFocus() && listProgram.selectedItemPosition == 0) {
                    findViewById<View>(R.id.btn_back).requestFocus(); return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun finish() {
        // Every exit reports RESULT_OK with an "is_changed" extra, including the early finish in
        // onCreate.
        setResult(RESULT_OK, Intent().putExtra("is_changed", ""))
        super.finish()
    }
}
