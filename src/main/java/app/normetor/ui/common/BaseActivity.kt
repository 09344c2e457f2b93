package app.normetor.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.normetor.data.local.Settings
import app.normetor.data.repo.ContentRepository
import app.normetor.ui.player.YouTubeActivity
import app.normetor.ui.splash.SplashActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base de todas as telas: locale pt-BR, tela sempre ligada e modo imersivo
 * reaplicado ao retomar a tela e ao recuperar o foco da janela.
 */
abstract class BaseActivity : Activity() {

    val repo get() = ContentRepository
    protected val settings by lazy { Settings.get(this) }
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; all of them run
     * on the main thread.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Jobs do ciclo de vida de UI registrados pelas telas. */
    protected val uiJobs = mutableListOf<Job>()

    /** Força o locale pt-BR em todas as telas. */
    override fun attachBaseContext(newBase: Context) {
        val ptBr = Locale("pt", "BR")
        // Copies the current configuration so only the locale changes on the context this Activity
        // uses.
        val cfg = Configuration(newBase.resources.configuration).apply { setLocale(ptBr) }
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém a tela ligada enquanto a Activity estiver visível.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // The system can clear the immersive flags while the screen is away, so they are set again
        // here and on focus gain.
        hideSystemUi()
        // Ao voltar do app do YouTube, o YouTubeActivity decide o retorno.
        YouTubeActivity.checkReturn(this)
    }

    /**
     * Tinge os compound drawables com a cor do texto da view.
     * Só é aplicado abaixo da API 23.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Walks the view tree once, right after inflation; views added later are not tinted.
        if (Build.VERSION.SDK_INT < 23) {
            tintCompoundDrawables(window.decorView)
        }
    }

    private fun tintCompoundDrawables(root: View) {
        when (root) {
            is TextView -> {
                val color = root.currentTextColor
                val drawables = root.compoundDrawablesRelative
                for (d in drawables) {
                    // mutate() keeps the filter off other users of the same drawable resource.
                    d?.mutate()?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
                }
                // Sets the drawables again, at their intrinsic size, so the view picks up the
                // tinted versions.
                root.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawables[0], drawables[1], drawables[2], drawables[3]
                )
            }
            is ViewGroup -> {
                for (i in 0 until root.childCount) tintCompoundDrawables(root.getChildAt(i))
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    protected fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onDestroy() {
        // Cancels every coroutine started in scope before the Activity is torn down.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Se o [ContentRepository] não tem o catálogo carregado, volta ao Splash em uma
     * nova tarefa. Retorna true quando pode continuar montando a UI.
     */
    protected fun requireCatalogOrRestart(): Boolean {
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot reach
        // screens that lack the catalog.
        if (repo.loaded) return true
        startActivity(
            Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
        return false
    }
}
