/*
 * Lets the user add or edit a playlist, either Xtream (server, username, password) or M3U (link
 * plus optional EPG link). onCreate binds the views and reads the "playlist_id" extra: with an id
 * it prefills the form for editing, otherwise it shows the type choice. showOptions and showForm
 * switch between the choice panel and the form card, and each one rebinds the back button. submit
 * validates and normalizes the input and builds a Playlist. A coroutine then checks the Xtream
 * account status, inserts or updates the row, force-loads it through repo, makes it the current
 * playlist and restarts HomeActivity as a new task. On failure a newly inserted row is deleted and
 * an error is shown.
 */
package app.normetor.ui.playlist

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.normetor.R
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.XtreamApi
import app.normetor.data.remote.XtreamException
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.home.HomeActivity
import app.normetor.util.AppLog
import app.normetor.util.deviceId
import app.normetor.util.hideKeyboard
import app.normetor.util.invisible
import app.normetor.util.isOnline
import app.normetor.util.show
import app.normetor.util.toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Configuração inicial: o usuário escolhe como conectar — usuário/senha
 * (Xtream) ou link M3U.
 */
class LoginActivity : BaseActivity() {

    private lateinit var etName: EditText
    private lateinit var etUrl: EditText
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var etEpg: EditText
    private lateinit var btnLogin: Button
    private lateinit var txtError: TextView
    private lateinit var options: View
    private lateinit var card: View
    private lateinit var back: View
    /**
     * Set only by showForm. It decides which fields submit reads and which PlaylistType is saved.
     */
    private var m3uMode = false
    /**
     * Non-null only while editing. It makes back finish instead of returning to the options, and
     * it supplies the id and createdAt that the save keeps.
     */
    private var editing: Playlist? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etName = findViewById(R.id.et_name)
        etUrl = findViewById(R.id.et_url)
        etUser = findViewById(R.id.et_username)
        etPass = findViewById(R.id.et_password)
        etEpg = findViewById(R.id.et_epg)
        btnLogin = findViewById(R.id.btn_login)
        txtError = findViewById(R.id.txt_error)
        options = findViewById(R.id.ly_options)
        card = findViewById(R.id.card)
        back = findViewById(R.id.btn_back)
        findViewById<TextView>(R.id.txt_device_id).text =
            getString(R.string.device_privacy, deviceId(this))

        findViewById<View>(R.id.btn_user).setOnClickListener { showForm(false) }
        findViewById<View>(R.id.btn_m3u).setOnClickListener { showForm(true) }
        back.setOnClickListener { onBackToOptions() }
        btnLogin.setOnClickListener { submit() }
        etPass.setOnEditorActionListener { _, _, _ -> submit(); true }
        etEpg.setOnEditorActionListener { _, _, _ -> submit(); true }

        // Recebendo um playlist_id, estamos editando uma lista existente.
        val editId = intent.getLongExtra("playlist_id", -1L)
        // Only used for new playlists: when some already exist, the titles switch to the "add new"
        // wording.
        val hasExisting = AppDatabase.get(this).playlists().isNotEmpty()
        // The default of -1, and also 0, means a new playlist.
        if (editId > 0L) {
            editing = AppDatabase.get(this).playlist(editId)
            editing?.let { p ->
                etName.setText(p.name)
                etUrl.setText(p.url)
                etUser.setText(p.username)
                etPass.setText(p.password)
                etEpg.setText(p.epgUrl)
                findViewById<TextView>(R.id.txt_title).setText(R.string.edit_playlist)
                findViewById<TextView>(R.id.txt_sub).text = p.name
                btnLogin.setText(R.string.save_changes)
                // Opens the form directly in the saved type's mode, so the options panel is never
                // shown while editing.
                showForm(p.type == PlaylistType.M3U)
            }
        } else {
            if (hasExisting) {
                findViewById<TextView>(R.id.txt_title).setText(R.string.add_new_playlist)
                findViewById<TextView>(R.id.txt_sub).setText(R.string.welcome_sub)
            }
            showOptions()
        }
    }

    /** Tela inicial: a escolha do tipo. */
    private fun showOptions() {
        options.show(true)
        card.show(false)
        // The condition is true only on first setup, when nothing is being edited and no playlist
        // is saved yet.
        back.invisible(editing == null && AppDatabase.get(this).playlists().isEmpty())
        // On the options panel, back closes the activity. showForm rebinds this listener, so its
        // action depends on which panel was shown last.
        back.setOnClickListener { finish() }
        findViewById<View>(R.id.btn_user).requestFocus()
    }

    private fun showForm(m3u: Boolean) {
        m3uMode = m3u
        options.show(false)
        card.show(true)
        back.invisible(false)
        // On the form, back goes to onBackToOptions, which returns to the options or finishes when
        // editing.
        back.setOnClickListener { onBackToOptions() }

        findViewById<View>(R.id.ly_user).show(!m3u)
        findViewById<View>(R.id.ly_m3u).show(m3u)
        findViewById<TextView>(R.id.lbl_url).setText(if (m3u) R.string.m3u_url else R.string.server_url)
        findViewById<TextView>(R.id.help_url).setText(if (m3u) R.string.m3u_help else R.string.server_help)
        findViewById<TextView>(R.id.txt_sub).setText(
            if (m3u) R.string.opt_m3u_title else R.string.opt_xtream_title
        )
        txtError.show(false)
        etUrl.requestFocus()
    }

    private fun onBackToOptions() {
        if (editing != null) finish() else showOptions()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back behaves like the on-screen back button.
        if (card.isShown && editing == null) showOptions() else finish()
    }

    private fun showError(msg: String, focus: EditText?) {
        txtError.text = msg
        txtError.show(true)
        focus?.requestFocus()
    }

    private fun submit() {
        // The keyboard actions also call this, so a save in progress (button disabled) is not repeated.
        if (!btnLogin.isEnabled) return
        hideKeyboard(this)
        txtError.show(false)
        val name = etName.text.toString().trim()
        var url = etUrl.text.toString().trim()

        if (url.isNotEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
        }
        // Se colou um link Xtream completo, quebra em servidor + usuário + senha.
        if (!m3uMode && url.contains("username=")) url = normalizeXtream(url)
        // Read after normalizeXtream, because that call may have just filled these fields from a
        // pasted link.
        val username = etUser.text.toString().trim()
        val password = etPass.text.toString().trim()

        // Checks run in order and the first failure wins, focusing its field. M3U mode skips the
        // username and password checks.
        if (url.isEmpty()) { showError(getString(if (m3uMode) R.string.put_m3u_link else R.string.put_url), etUrl); return }
        if (!m3uMode && username.isEmpty()) { showError(getString(R.string.put_username), etUser); return }
        if (!m3uMode && password.isEmpty()) { showError(getString(R.string.put_password), etPass); return }
        // Connectivity is checked last, so field errors are reported before network ones.
        if (!isOnline(this)) { showError(getString(R.string.check_internet), null); return }

        val existing = editing
        val playlist = Playlist(
            id = existing?.id ?: 0L,
            name = name.ifEmpty { if (m3uMode) "M3U" else username },
            type = if (m3uMode) PlaylistType.M3U else PlaylistType.XTREAM,
            url = if (m3uMode) url else url.trimEnd('/'),
            username = if (m3uMode) "" else username,
            password = if (m3uMode) "" else password,
            epgUrl = if (m3uMode) etEpg.text.toString().trim() else "",
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
        )

        // Disables the button so that a second tap or keyboard action cannot start a parallel save.
        setLoading(true)
        // A new playlist whose first load fails (e.g. an M3U list with no entries) is not kept.
        var added: Playlist? = null
        scope.launch {
            try {
                // Only Xtream credentials are checked before saving: an expired or disabled account
                // (auth 0 reads as disabled) is refused unsaved. M3U links are not checked here, so
                // their failures come from the forced load below.
                if (!m3uMode) withContext(Dispatchers.IO) { XtreamApi(playlist).login() }.status.let { st ->
                    if (st.equals("Expired", true)) throw XtreamException("expired")
                    if (st.equals("Disabled", true) || st.equals("Banned", true)) throw XtreamException("disabled")
                }
                val db = AppDatabase.get(this@LoginActivity)
                // The update path clears repo's cache for this playlist so the forced load does
                // not reuse old data. The insert path records the new row in added so the catches
                // can remove it.
                val saved = if (playlist.id > 0) {
                    db.updatePlaylist(playlist)
                    repo.invalidateCache(playlist)
                    playlist
                } else playlist.copy(id = db.insertPlaylist(playlist)).also { added = it }
                // Any failure here throws into the catches below, which roll back a fresh insert.
                repo.load(saved, force = true)
                settings.currentPlaylistId = saved.id
                toast(this@LoginActivity, R.string.playlist_added)
                // NEW_TASK plus CLEAR_TASK leaves HomeActivity as the only screen in the task.
                startActivity(
                    Intent(this@LoginActivity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: XtreamException) {
                // Only a newly inserted row is deleted. An edited row keeps the values that
                // updatePlaylist already wrote.
                added?.let { AppDatabase.get(this@LoginActivity).deletePlaylist(it.id); repo.invalidateCache(it) }
                setLoading(false)
                AppLog.w("Login", "falha: ${e.message}")
                // "expired" and "disabled" come from the status checks above. Messages containing
                // "Credenciais" come from XtreamException elsewhere. Anything else is reported by
                // mode.
                val msg = when {
                    e.message == "expired" -> getString(R.string.account_expired)
                    e.message == "disabled" -> getString(R.string.user_incorrect)
                    e.message?.contains("Credenciais") == true -> getString(R.string.err_invalid_credentials)
                    m3uMode -> getString(R.string.err_m3u_invalid)
                    else -> getString(R.string.err_server_unreachable)
                }
                // 'focus' destaca o campo mais provável da causa do erro.
                val focus = if (e.message?.contains("Credenciais") == true) etPass else etUrl
                showError(msg, focus)
            } catch (e: Exception) {
                added?.let { AppDatabase.get(this@LoginActivity).deletePlaylist(it.id); repo.invalidateCache(it) }
                setLoading(false)
                AppLog.e("Login", "erro", e)
                // Unexpected errors append their message, or the exception class name when there
                // is no message.
                showError(getString(R.string.err_server_unreachable) + "\n" + (e.message ?: e.javaClass.simpleName), null)
            }
        }
    }

    private fun normalizeXtream(url: String): String {
        // Ex.: http://dns:port/get.php?username=u&password=p → preenche os campos.
        val uri = Uri.parse(url)
        val u = uri.getQueryParameter("username")
        val p = uri.getQueryParameter("password")
        // Credentials are copied only when both are present, so a partial link leaves the typed
        // values alone.
        if (!u.isNullOrEmpty() && !p.isNullOrEmpty()) {
            etUser.setText(u); etPass.setText(p)
        }
        // Without a parsable host the URL is returned unchanged and the URL field is not
        // rewritten.
        val host = uri.host ?: return url
        // Uri.port is -1 when the URL has no port, so the port is then left out.
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val normalized = "${uri.scheme}://$host$port"
        etUrl.setText(normalized)
        return normalized
    }

    /**
     * The disabled button state is the guard that submit checks first, so this call must come
     * before the coroutine starts and be undone on every failure path.
     */
    private fun setLoading(b: Boolean) {
        findViewById<View>(R.id.loading).show(b)
        btnLogin.isEnabled = !b
    }
}
