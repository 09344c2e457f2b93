package app.normetor.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.remote.HttpClientFactory
import app.normetor.sync.SyncManager
import app.normetor.util.AppLog
import app.normetor.util.ImageLoader
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Única porta de entrada da manutenção: serializa execuções (em thread
 * própria, nunca na principal), suprime disparos colados, limpa a memória
 * viva do cache de posters, registra o resultado e marca o horário da última
 * execução em [Settings].
 */
object MaintenanceRunner {

    /**
     * One daemon thread: at most one run at a time, and it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor {
        Thread(it, "stv-maintenance").apply { isDaemon = true }
    }
    private val running = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    /** CacheManager real sobre os caminhos do app. */
    fun cacheManager(ctx: Context): CacheManager =
        CacheManager(ctx.cacheDir, File(ctx.filesDir, "catalog"))

    /**
     * Executa a faxina fora da main thread. [force]=false respeita
     * [CachePolicy.MIN_RUN_GAP_MS] (usado no disparo por "app abriu").
     * Chama [onDone] com o resultado (null = pulada ou falhou); depois de
     * rodar, a chamada acontece na main thread.
     */
    fun runAsync(
        ctx: Context,
        reason: String,
        force: Boolean = false,
        onDone: (CacheManager.Result?) -> Unit = {},
    ) {
        val app = ctx.applicationContext
        val settings = Settings.get(app)
        val now = System.currentTimeMillis()
        // tooSoon is false when lastRun is 0, so the first run is never throttled.
        if (!force && CachePolicy.tooSoon(settings.lastMaintenanceRun, now)) {
            // Skips call onDone at once on the caller's thread, not through the main handler.
            onDone(null)
            return
        }
        // A request while one is pending or running is dropped, not queued.
        if (!running.compareAndSet(false, true)) {
            onDone(null)
            return
        }
        executor.execute {
            val started = System.currentTimeMillis()
            var result: CacheManager.Result? = null
            try {
                // Cache HTTP (OkHttp Cache.evictAll é I/O de disco).
                runCatching { HttpClientFactory.client.cache?.evictAll() }
                // Cache de arquivos: posters, temporários, restos.
                val r = cacheManager(app).runMaintenance(now = started)
                // Set before the later steps, so if they throw, onDone still receives this result.
                result = r
                // Restos de escrita atômica de snapshots.
                SyncManager.snapshots.cleanTemporaries()
                // Libera os posters em memória (os posters em disco ficam).
                ImageLoader.evictMemory()
                // Só marca a execução quando a faxina rodou de fato e sem erro.
                if (r.error == null && !r.skipped) settings.lastMaintenanceRun = started
                AppDatabase.get(app).logMaintenance(AppDatabase.MaintenanceEntry(
                    "maintenance:$reason", started, r.durationMs, r.error == null,
                    r.toString(),
                ))
                AppLog.i("Maintenance", "($reason) $r")
            } catch (t: Throwable) {
                AppLog.e("Maintenance", "falhou", t)
                // A logging failure is swallowed so the finally block still resets the flag.
                runCatching {
                    AppDatabase.get(app).logMaintenance(AppDatabase.MaintenanceEntry(
                        "maintenance:$reason", started,
                        System.currentTimeMillis() - started, false, t.message,
                    ))
                }
            } finally {
                // Reset before posting, so onDone can start another run.
                running.set(false)
                val r = result
                main.post { onDone(r) }
            }
        }
    }
}
