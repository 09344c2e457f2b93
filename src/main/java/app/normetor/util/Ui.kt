/*
 * Small top-level helpers for screens: colours, visibility, toasts, device id, keyboard,
 * network state and the store page. Each comes in the forms the screens call.
 */
package app.normetor.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes

/** Cor de um recurso, já resolvida com o tema. */
@Suppress("DEPRECATION")
fun colorOf(ctx: Context, @ColorRes res: Int): Int =
    if (Build.VERSION.SDK_INT >= 23) ctx.getColor(res) else ctx.resources.getColor(res)

@JvmName("colorOfExt")
fun Context.colorOf(@ColorRes res: Int): Int = colorOf(this, res)

/** Mostra (VISIBLE) ou tira do layout (GONE). */
fun show(view: View, b: Boolean) { view.visibility = if (b) View.VISIBLE else View.GONE }

@JvmName("showExt")
fun View.show(b: Boolean) = show(this, b)

/** Esconde mantendo o espaço (INVISIBLE) ou mostra. */
fun View.invisible(b: Boolean) { visibility = if (b) View.INVISIBLE else View.VISIBLE }

fun toast(ctx: Context, @StringRes res: Int) = toast(ctx, ctx.getString(res))

fun toast(ctx: Context, text: CharSequence) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

@JvmName("toastExt")
fun Context.toast(@StringRes res: Int) = toast(this, res)

@JvmName("toastExt")
fun Context.toast(text: CharSequence) = toast(this, text)

/** Identificador do aparelho (ANDROID_ID), vazio se o sistema não informar. */
fun deviceId(ctx: Context): String =
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

/** Fecha o teclado virtual da tela. */
fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    val token = (activity.currentFocus ?: activity.window.decorView).windowToken
    imm.hideSoftInputFromWindow(token, 0)
}

/** Há rede conectada agora? */
@Suppress("DEPRECATION")
fun isOnline(ctx: Context): Boolean =
    (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.activeNetworkInfo?.isConnected == true

/** Abre a página do app [pkg] na loja; sem loja, no navegador; sem nenhum, não faz nada. */
fun Activity.openPlayStore(pkg: String) {
    for (uri in listOf("market://details?id=$pkg", "https://play.google.com/store/apps/details?id=$pkg")) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            return
        } catch (_: ActivityNotFoundException) {
            // Try the next address.
        }
    }
}
