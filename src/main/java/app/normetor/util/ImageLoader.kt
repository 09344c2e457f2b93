package app.normetor.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import app.normetor.data.remote.HttpClientFactory
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Carrega posters e logos em ImageViews: memória (LruCache), disco em `cacheDir/images`
 * (podado pelo CacheManager) e rede pelo cliente HTTP compartilhado.
 */
object ImageLoader {

    private var imagesDir: File? = null
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(3) { Thread(it, "stv-images").apply { isDaemon = true } }

    // One eighth of the heap, counted in bytes.
    private val memory = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // The URL each view waits for (main thread only); a recycled view drops older results.
    private val pending = WeakHashMap<ImageView, String>()

    /** Define a pasta do cache em disco (`cacheDir/images`). */
    fun init(cacheDir: File) {
        imagesDir = File(cacheDir, "images").apply { mkdirs() }
    }

    /**
     * Mostra [placeholderRes] (0 = nenhum) e depois a imagem de [url], reduzida para
     * cerca de [sizePx] no maior lado. Chamar na main thread.
     */
    fun load(view: ImageView, url: String?, placeholderRes: Int, sizePx: Int) {
        val key = "$sizePx|$url"
        if (url.isNullOrBlank()) {
            pending.remove(view)
            if (placeholderRes != 0) view.setImageResource(placeholderRes)
            return
        }
        memory.get(key)?.let { pending.remove(view); view.setImageBitmap(it); return }
        if (placeholderRes != 0) view.setImageResource(placeholderRes)
        pending[view] = key
        pool.execute {
            val bmp = runCatching { fetch(url, sizePx) }.getOrNull()
            if (bmp != null) memory.put(key, bmp)
            main.post {
                if (pending[view] != key) return@post
                pending.remove(view)
                if (bmp != null) view.setImageBitmap(bmp)
            }
        }
    }

    /** Libera os bitmaps em memória (o cache em disco fica). */
    fun evictMemory() {
        memory.evictAll()
    }

    private fun fetch(url: String, sizePx: Int): Bitmap? {
        val dir = imagesDir
        val file = dir?.let { File(it, md5(url)) }
        if (file != null && file.length() > 0) {
            // Use counts as freshness for the age-based trim.
            file.setLastModified(System.currentTimeMillis())
            return decode(file.readBytes(), sizePx)
        }
        val bytes = HttpClientFactory.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            resp.body?.bytes() ?: return null
        }
        val bmp = decode(bytes, sizePx) ?: return null
        if (file != null) runCatching {
            dir.mkdirs()
            // Written whole to a .tmp first, so a cut write never looks like an image.
            val tmp = File(dir, file.name + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) tmp.delete()
        }
        return bmp
    }

    private fun decode(bytes: ByteArray, sizePx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        val largest = maxOf(opts.outWidth, opts.outHeight)
        if (sizePx > 0) while (largest / (sample * 2) >= sizePx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
