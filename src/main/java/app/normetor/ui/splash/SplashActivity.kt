package app.normetor.ui.splash

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import app.normetor.R
import app.normetor.core.AppConfig
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.XtreamException
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.Dialogs
import app.normetor.ui.home.HomeActivity
import app.normetor.ui.playlist.PlaylistsActivity
import app.normetor.util.AppLog
import app.normetor.util.isOnline
import app.normetor.util.show
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Tela inicial: mostra a resolução, cadastra a playlist padrão na primeira
 * execução, carrega a playlist atual e decide para qual tela seguir
 * (Home ou Playlists).
 */
class SplashActivity : BaseActivity() {
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_splash)
        status = findViewById(R.id.txt_status)
        progress = findViewById(R.id.progress)

        // Mostra a resolução da tela
        findViewById<TextView>(R.id.txt_resolution).text =
            "${resources.displayMetrics.widthPixels}x${resources.displayMetrics.heightPixels}"

        start()
    }

    private fun start() {
        val db = AppDatabase.get(this)
        var lists = db.playlists()

        // Migra cadastros com a lista antiga (iptv-org) para a nova padrão,
        // reaproveitando o mesmo cadastro.
        val antiga = AppConfig.OLD_DEFAULT_PLAYLIST_URL
        val nova = AppConfig.DEFAULT_PLAYLIST_URL
        for (p in lists.filter { it.url == antiga }) {
            db.updatePlaylist(p.copy(url = nova))
            AppLog.i("Splash", "lista padrão migrada para $nova (id=${p.id})")
        }
        // The lists are reloaded only when some row was migrated, so the checks below see the new
        // URL.
        if (lists.any { it.url == antiga }) lists = db.playlists()

        // Primeira execução: cadastra a lista padrão
        if (lists.isEmpty() && !settings.defaultPlaylistSeeded) {
            // The flag is set before inserting, so the default list is added only once; if the
            // user later deletes every list, the app goes to Playlists instead of adding it again.
            settings.defaultPlaylistSeeded = true
            val id = db.insertPlaylist(
                Playlist(name = AppConfig.DEFAULT_PLAYLIST_NAME, type = PlaylistType.M3U, url = nova)
            )
            settings.currentPlaylistId = id
            AppLog.i("Splash", "lista padrão cadastrada (id=$id)")
            lists = db.playlists()
        }

        // Sem listas, abre a tela de playlists
        if (lists.isEmpty()) {
            goPlaylists()
            return
        }

        // Carrega a lista selecionada ou, se não houver, a primeira da lista
        val current = lists.firstOrNull { it.id == settings.currentPlaylistId }
            ?: lists.first().also { settings.currentPlaylistId = it.id }
        load(current)
    }

    /** Pré-carrega os canais da playlist antes de ir para a Home. */
    private fun load(p: Playlist) {
        progress.show(true)
        status.text = getString(R.string.loading)
        scope.launch {
            try {
                repo.load(p) { pr ->
                    status.post { status.text = getString(R.string.loading) + " " + pr.percent + "%" }
                }
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                // Finishing keeps Back from returning to the splash screen.
                finish()
            } catch (e: XtreamException) {
                AppLog.w("Splash", "falha ao carregar: ${e.message}")
                progress.show(false)
                val msg = when {
                    // A conta expirou
                    e.message == "expired" -> getString(R.string.account_expired)
                    // Conta desativada
                    e.message == "disabled" -> getString(R.string.user_incorrect)
                    // Online mas a playlist falhou: diz qual foi o erro real
                    isOnline(this@SplashActivity) ->
                        getString(R.string.playlist_is_not_working) + "\n" + (e.message ?: "")
                    // Sem internet de fato: pede pra verificar a conexão
                    else -> getString(R.string.check_internet)
                }
                Dialogs.confirm(
                    this@SplashActivity,
                    getString(R.string.no_connection),
                    msg,
                    getString(R.string.retry),
                    getString(R.string.change_playlist),
                    false,
                    { goPlaylists() },
                    { load(p) }
                )
            } catch (e: Exception) {
                // Kotlin's CancellationException is this same class on the JVM, so it must be
                // rethrown to let cancellation of the scope end the coroutine instead of opening
                // an error dialog.
                if (e is CancellationException) throw e
                AppLog.e("Splash", "erro inesperado", e)
                progress.show(false)
                Dialogs.confirm(
                    this@SplashActivity,
                    getString(R.string.error),
                    e.message ?: e.javaClass.simpleName,
                    getString(R.string.retry),
                    getString(R.string.change_playlist),
                    false,
                    { goPlaylists() },
                    { load(p) }
                )
            }
        }
    }

    private fun goPlaylists() {
        startActivity(Intent(this, PlaylistsActivity::class.java))
        finish()
    }
}
