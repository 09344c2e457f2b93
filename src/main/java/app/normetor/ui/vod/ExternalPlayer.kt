/*
 * Sends a video URL to whichever player the saved setting names. It builds a VIEW intent for VLC
 * or MX Player, or otherwise points the caller's own intent at the built-in player. Both external
 * paths start through launch, which shows the install prompt from offerInstall when the start
 * fails. The MX path also shows that prompt directly when neither package is found.
 */
package app.normetor.ui.vod

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import app.normetor.R
import app.normetor.data.local.Settings
import app.normetor.ui.common.Dialogs
import app.normetor.ui.player.PlayerActivity
import app.normetor.util.AppLog
import app.normetor.util.openPlayStore

/**
 * Envia um filme para o player escolhido nas configurações:
 *  - org.videolan.vlc                  → org.videolan.vlc.gui.video.VideoPlayerActivity
 *  - com.mxtech.videoplayer.pro / .ad  → MX Player (Pro na frente do Free)
 *  - qualquer outro valor              → PlayerActivity (player interno)
 *
 * Sem o app externo instalado, oferece o Play Store.
 */
object ExternalPlayer {

    const val VLC = "org.videolan.vlc"
    const val MX_PRO = "com.mxtech.videoplayer.pro"
    const val MX_AD = "com.mxtech.videoplayer.ad"

    fun play(
        activity: Activity,
        intentInternal: Intent,
        url: String,
        title: String,
    ) {
        // The setting is read on every call, so changing it takes effect on the next play.
        when (Settings.get(activity).externalPlayerPackage) {
            VLC -> {
                val vlc = Intent(Intent.ACTION_VIEW).apply {
                    setPackage(VLC)
                    // The explicit component set below means that if VLC is missing, startActivity
                    // throws ActivityNotFoundException, which launch catches.
                    setDataAndTypeAndNormalize(Uri.parse(url), "video/*")
                    // Abre direto a activity de vídeo do VLC
                    component = ComponentName(
                        VLC, "org.videolan.vlc.gui.video.VideoPlayerActivity"
                    )
                    putExtra("title", title)
                    putExtra("from_start", false)
                }
                launch(activity, vlc, VLC)
            }
            MX_PRO, MX_AD -> {
                val pm = activity.packageManager
                // Primeiro pacote do MX Player que estiver instalado
                val pkg = listOf(MX_PRO, MX_AD).firstOrNull {
                    // getPackageInfo throws when the package is absent, and runCatching turns that
                    // into a failure. So Pro wins when both are installed.
                    runCatching { pm.getPackageInfo(it, 0) }.isSuccess
                }
                if (pkg == null) {
                    // The install prompt always points at the free package.
                    offerInstall(activity, MX_AD)
                    return
                }
                val mx = Intent(Intent.ACTION_VIEW).apply {
                    setPackage(pkg)
                    // Unlike the VLC path, the URI and type are not normalized, and the HLS
                    // playlist type is sent whatever the URL is.
                    setDataAndType(Uri.parse(url), "application/x-mpegURL")
                    putExtra("title", title)
                }
                launch(activity, mx, pkg)
            }
            else -> {
                // setClass changes the caller's intent in place, so all its extras reach
                // PlayerActivity.
                activity.startActivity(intentInternal.setClass(activity, PlayerActivity::class.java))
            }
        }
    }

    private fun launch(activity: Activity, intent: Intent, pkg: String) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            AppLog.w("ExtPlayer", "não instalado: $pkg")
            offerInstall(activity, pkg)
        }
    }

    private fun offerInstall(activity: Activity, pkg: String) {
        // The dialog cannot be dismissed, and the Play Store opens only on a yes answer.
        Dialogs.confirm(
            context = activity,
            title = activity.getString(R.string.install_external_player),
            message = activity.getString(R.string.want_external_player),
            cancelable = false,
            onYes = { activity.openPlayStore(pkg) },
        )
    }
}
