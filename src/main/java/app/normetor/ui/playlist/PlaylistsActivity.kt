/*
 * Lists the saved playlists in a grid, lets the user connect to, edit or delete each one, and
 * opens the home screen once a playlist is loaded. Every visit runs reload(), which reads the
 * playlists from the database into both items and the adapter, so a grid position indexes the same
 * list the adapter draws. Row taps, long-press actions and the retry dialog all go through
 * connect(), which loads the playlist with repo.load in a coroutine and records it as current only
 * on success. Back navigation returns home when something is already loaded and otherwise asks
 * before closing the app.
 */
package app.normetor.ui.playlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.normetor.R
import app.normetor.core.AppConfig
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.XtreamException
import app.normetor.sync.SyncManager
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.Dialogs
import app.normetor.ui.common.SimpleAdapter
import app.normetor.ui.home.HomeActivity
import app.normetor.util.AppLog
import app.normetor.util.TimeFmt
import app.normetor.util.deviceId
import app.normetor.util.show
import app.normetor.util.toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PlaylistsActivity : BaseActivity() {

    private val db by lazy { AppDatabase.get(this) }
    private lateinit var grid: GridView
    private lateinit var progress: ProgressBar
    private lateinit var adapter: SimpleAdapter<Playlist>
    private var items: List<Playlist> = emptyList()
    /**
     * Set from the "is_home" extra; together with repo.loaded it decides whether the back button
     * is shown.
     */
    private var isHome = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        isHome = intent.getBooleanExtra("is_home", false)

        grid = findViewById(R.id.grid_playlists)
        progress = findViewById(R.id.progress)
        findViewById<TextView>(R.id.txt_device_id).text = getString(R.string.device_privacy, deviceId(this))
        findViewById<TextView>(R.id.txt_version).text = "v${AppConfig.versionName}"
        findViewById<View>(R.id.btn_back).setOnClickListener { handleBack() }
        val add = View.OnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        findViewById<View>(R.id.btn_add).setOnClickListener(add)
        findViewById<View>(R.id.btn_add_empty).setOnClickListener(add)

        adapter = SimpleAdapter(emptyList()) { p, _, convert ->
            val v = convert ?: LayoutInflater.from(this).inflate(R.layout.item_portal, grid, false)
            v.findViewById<TextView>(R.id.txt_name).text = p.name
            v.findViewById<TextView>(R.id.txt_url).text =
                if (p.type == PlaylistType.XTREAM) "${p.baseUrl}  •  ${p.username}" else p.url
            v.findViewById<ImageView>(R.id.image_type)
                .setImageResource(if (p.type == PlaylistType.XTREAM) R.drawable.ic_person else R.drawable.ic_link)
            // A row is marked connected only when it is the saved current playlist and the loaded
            // repository holds that same playlist, so a saved id whose load never finished shows
            // no badge.
            val connected = p.id == settings.currentPlaylistId && repo.loaded && repo.playlist?.id == p.id
            v.findViewById<View>(R.id.txt_connected).show(connected)
            // The account belongs to whichever playlist is loaded, so its expiry date appears only
            // on that playlist's row.
            val expDate = repo.account?.expDate?.takeIf { repo.playlist?.id == p.id }
            val st = SyncManager.syncState(p.id)
            val parts = buildList {
                add(if (p.type == PlaylistType.XTREAM) getString(R.string.xtream_codes) else "M3U")
                expDate?.let { add(getString(R.string.expires_at, TimeFmt.epochSecToDate(it))) }
                // A lastSuccess of 0 is treated as never synced and adds nothing; an Xtream row
                // with expiry and a past sync reads like "Xtream · expires … · updated …".
                if (st.lastSuccess > 0) add(getString(R.string.sync_updated, TimeFmt.dateTime(st.lastSuccess)))
            }
            v.findViewById<TextView>(R.id.txt_expired).text = parts.joinToString("  ·  ")
            v.findViewById<View>(R.id.btn_connect).apply {
                setOnClickListener { connect(p) }
                contentDescription = "${getString(R.string.connect)} ${p.name}"
            }
            v.findViewById<View>(R.id.btn_edit).apply {
                setOnClickListener { startActivity(Intent(this@PlaylistsActivity, LoginActivity::class.java).putExtra("playlist_id", p.id)) }
                contentDescription = "${getString(R.string.edit)} ${p.name}"
            }
            v.findViewById<View>(R.id.btn_delete).apply {
                setOnClickListener { confirmDelete(p) }
                contentDescription = "${getString(R.string.delete)} ${p.name}"
            }
            v.contentDescription = p.name
            v.setOnClickListener { connect(p) }
            v
        }
        grid.adapter = adapter
        // items is the same list given to the adapter in reload(), so pos maps straight to the
        // drawn row.
        grid.setOnItemClickListener { _, _, pos, _ -> connect(items[pos]) }
        // Returning true consumes the long press so the regular item click does not also fire.
        grid.setOnItemLongClickListener { _, _, pos, _ -> showActions(items[pos]); true }
        reload()
    }

    /**
     * Reloading here picks up playlists added or edited in LoginActivity; on first start this runs
     * right after the reload in onCreate.
     */
    override fun onResume() { super.onResume(); reload() }

    private fun reload() {
        items = db.playlists()
        adapter.items = items
        findViewById<View>(R.id.empty).show(items.isEmpty())
        grid.show(items.isNotEmpty())
        findViewById<View>(R.id.btn_back).show(isHome || repo.loaded)
        if (items.isNotEmpty()) {
            grid.requestFocus()
            val cur = items.indexOfFirst { it.id == settings.currentPlaylistId }
            // Falls back to the first row when the saved id is not in the list, for example after
            // it was reset to -1.
            grid.setSelection(if (cur >= 0) cur else 0)
        } else findViewById<View>(R.id.btn_add_empty).requestFocus()
    }

    private fun showActions(p: Playlist) {
        Dialogs.singleChoice(this, p.name, listOf(
            getString(R.string.connect), getString(R.string.edit), getString(R.string.delete)
        ), -1) { i ->
            when (i) {
                0 -> connect(p)
                1 -> startActivity(Intent(this, LoginActivity::class.java).putExtra("playlist_id", p.id))
                else -> confirmDelete(p)
            }
        }
    }

    private fun confirmDelete(p: Playlist) {
        Dialogs.confirm(this, getString(R.string.delete_playlist),
            "${getString(R.string.want_delete_playlist)}\n${p.name}",
            getString(R.string.delete)) {
            // The row and its cache go first; the current selection is reset and the repository
            // cleared only when the deleted playlist was the active one.
            db.deletePlaylist(p.id)
            repo.invalidateCache(p)
            if (settings.currentPlaylistId == p.id) {
                settings.currentPlaylistId = -1
                repo.clear()
            }
            toast(R.string.history_cleared)
            reload()
        }
    }

    /**
     * force skips both shortcuts below so a retry always attempts a fresh load, even offline or
     * when the playlist is already loaded.
     */
    private fun connect(p: Playlist, force: Boolean = false) {
        // já conectada → vai direto pra home (a não ser que seja refresh forçado)
        if (!force && repo.loaded && repo.playlist?.id == p.id) { goHome(); return }
        // sem internet e sem cache local → avisa e não sai tentando conexão
        if (!force && !SyncManager.connectivity.isOnline() && !repo.hasLocal(p)) {
            toast(R.string.check_internet); return
        }
        progress.show(true)
        scope.launch {
            try {
                repo.load(p, force)
                // Saved only after load succeeds, so a failed attempt keeps the previous current
                // playlist.
                settings.currentPlaylistId = p.id
                goHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: XtreamException) {
            progress.show(false)
            // The exception message picks the text: "expired" and "disabled" get account-specific
            // messages, anything else is reported as an unreachable server.
            val msg = when (e.message) {
                "expired" -> getString(R.string.account_expired)
                "disabled" -> getString(R.string.user_incorrect)
                else -> getString(R.string.err_server_unreachable)
            }
            // Not cancelable, so the user must either retry, which reconnects with force set, or
            // dismiss it through its other button.
            Dialogs.confirm(this@PlaylistsActivity, getString(R.string.no_connection), msg, getString(R.string.retry), cancelable = false) { connect(p, true) }
            } catch (e: Exception) {
                AppLog.e("Playlists", "erro ao conectar", e)
                progress.show(false)
                // The progress bar is hidden only on failure; on success the activity finishes
                // instead.
                toast(e.message ?: getString(R.string.error))
            }
        }
    }

    private fun goHome() {
        // CLEAR_TOP drops any activities stacked above an existing HomeActivity, and finish()
        // removes this screen from the back stack.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * The system back key and the on-screen back button share handleBack.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { handleBack() }
    private fun handleBack() {
        // With a playlist loaded, back returns home; otherwise it asks for confirmation and
        // finishAffinity closes this task's activities.
        if (repo.loaded) { goHome(); return }
        Dialogs.confirm(this, getString(R.string.exit), getString(R.string.exit_description), onYes = { finishAffinity() })
    }
}
