package app.normetor

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app in Robolectric, its host here, as Android would: the Application from the
 * manifest, then its launcher activity, following each activity it starts. Prints what the screen
 * shows (texts of the top activity and of an open dialog) and saves it as target/screen.png.
 *
 * It starts the provider stand-in (stubs/provider) on 127.0.0.1 first and prints its URL;
 * -Dstart.playlist=xtream|m3u adds the provider's demo account / M3U list as the current playlist.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=8] [-Dstart.playlist=xtream]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The provider stand-in beside the app; hosts other than 127.0.0.1 stay out of reach.
        println("Provider: ${TestSupport.provider.url}  (demo/demo123, vencido/vencido123, bloqueado/bloq123; M3U ${TestSupport.provider.url}/lista.m3u)")
        System.getProperty("start.playlist")?.takeIf { it.isNotBlank() }?.let { kind ->
            val p = if (kind == "m3u") TestSupport.m3u() else TestSupport.xtream()
            Settings.get(app).defaultPlaylistSeeded = true
            Settings.get(app).currentPlaylistId = AppDatabase.get(app).insertPlaylist(p)
            println("Playlist: ${p.name} ${p.url}")
        }
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        val until = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            if (intent != null) {
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                println("Activity: ${cls.name}")
                activity = Robolectric.buildActivity(cls, intent).setup().get()
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            intent = shadowOf(app).nextStartedActivity
        }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("Screen of ${activity!!.javaClass.simpleName}:")
        texts(activity.window.decorView).forEach { println("  $it") }
        if (dialog != null) {
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        val png = File("target/screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
