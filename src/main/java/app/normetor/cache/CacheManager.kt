package app.normetor.cache

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Faxina dos caches de arquivo do app. Roda FORA da thread principal (o
 * [MaintenanceRunner] chama em executor dedicado) e nunca apaga o necessário
 * para reproduzir: posters são recarregáveis pela rede, cache HTTP idem, e o
 * snapshot do catálogo + drafts pendentes NUNCA entram na poda (só seus .tmp).
 */
class CacheManager(
    private val cacheDir: File,
    private val snapshotDir: File,
) {
    /**
     * Guards one instance only; MaintenanceRunner builds a new CacheManager for each run.
     */
    private val running = AtomicBoolean(false)

    /** Bytes usados pelo cache de posters em disco. */
    fun imageBytes(): Long = dirSize(imagesDir)

    /** Bytes totais do cacheDir (posters + http + .tmp). */
    fun totalCacheBytes(): Long = dirSize(cacheDir)

    data class Result(
        val deletedFiles: Int,
        val freedBytes: Long,
        val imageBytesAfter: Long,
        val durationMs: Long,
        val error: String? = null,
        val skipped: Boolean = false,
    ) {
        override fun toString(): String = when {
            skipped -> "ignorada"
            else -> "arquivos=$deletedFiles liberado=${freedBytes / 1024} KB " +
                "imagens=${imageBytesAfter / 1024} KB em ${durationMs} ms" +
                (error?.let { " erro=$it" } ?: "")
        }
    }

    /**
     * Faxina completa: temporários, poster > prazo, limite de 150 MB,
     * cache HTTP inteiro, restos órfãos. Uma falha interrompe a faxina e
     * vai para [Result.error]. Bloqueia o chamador -- chame em background.
     */
    fun runMaintenance(now: Long = System.currentTimeMillis()): Result {
        // A call overlapping a run on this instance touches no files and returns a skipped result.
        if (!running.compareAndSet(false, true)) {
            return Result(0, 0, imageBytes(), 0, skipped = true)
        }
        val started = System.currentTimeMillis()
        var deleted = 0
        var freed = 0L
        var error: String? = null
        // Steps run in this order; an exception stops the remaining steps but keeps the counts
        // already added.
        try {
            deleteTemporaries(now).let { deleted += it.first; freed += it.second }
            trimImages(CachePolicy.IMAGE_CACHE_LIMIT_BYTES, CachePolicy.IMAGE_MAX_AGE_MS, now)
                .let { deleted += it.first; freed += it.second }
            deleteTree(httpDir).let { deleted += it.first; freed += it.second }
            deleteOldLoose(now).let { deleted += it.first; freed += it.second }
        } catch (t: Throwable) {
            error = "${t.javaClass.simpleName}: ${t.message}"
        } finally {
            // Cleared even after a failure, otherwise every later call would be skipped.
            running.set(false)
        }
        return Result(
            deletedFiles = deleted,
            freedBytes = freed,
            imageBytesAfter = imageBytes(),
            durationMs = System.currentTimeMillis() - started,
            error = error,
        )
    }

    /** Só a poda de posters (pode ser chamada após prefetch em massa). */
    fun enforceImageLimit(now: Long = System.currentTimeMillis()): Pair<Int, Long> =
        trimImages(CachePolicy.IMAGE_CACHE_LIMIT_BYTES, CachePolicy.IMAGE_MAX_AGE_MS, now)

    // ---- internos ---------------------------------------------------------

    val imagesDir: File get() = File(cacheDir, "images")
    val httpDir: File get() = File(cacheDir, "http")

    /** Apaga .tmp com mais de 1h e pastas tmp inteiras em qualquer ponto de escrita atômica. */
    internal fun deleteTemporaries(now: Long): Pair<Int, Long> {
        var deleted = 0
        var freed = 0L
        fun sweep(dir: File) {
            dir.listFiles()?.forEach { f ->
                when {
                    // Any folder named tmp, at any depth, is deleted whole whatever its age; other
                    // folders are searched recursively.
                    f.isDirectory -> if (f.name == "tmp") {
                        val (d, fr) = deleteTree(f)
                        deleted += d; freed += fr
                    } else sweep(f)
                    // Age counts from last modification: with the 1 h limit, a .tmp touched 61 min
                    // ago goes and one at 59 min stays.
                    f.name.endsWith(".tmp") &&
                        now - f.lastModified() > CachePolicy.TEMP_MAX_AGE_MS -> {
                        val size = f.length()
                        if (f.delete()) { deleted++; freed += size }
                    }
                }
            }
        }
        sweep(cacheDir)
        // Em filesDir só os .tmp/ restos de escrita atômica de snapshots --
        // nunca o snapshot nem os drafts pendentes em si.
        snapshotDir.listFiles()?.forEach { f ->
            if (f.name.endsWith(".tmp") &&
                now - f.lastModified() > CachePolicy.TEMP_MAX_AGE_MS
            ) {
                val size = f.length()
                if (f.delete()) { deleted++; freed += size }
            }
        }
        return deleted to freed
    }

    /** Poster com mais de 30 dias some; acima de 150 MB, mais antigos primeiro. */
    internal fun trimImages(limit: Long, maxAge: Long, now: Long): Pair<Int, Long> {
        val files = imagesDir.listFiles()?.filter { it.isFile } ?: return 0 to 0L
        var deleted = 0
        var freed = 0L
        var total = 0L

        // Devolve os bytes liberados (0 se o arquivo não pôde ser apagado).
        fun drop(f: File): Long {
            val size = f.length()
            // Size is read before deleting; a failed delete counts nothing.
            if (!f.delete()) return 0L
            deleted++; freed += size
            return size
        }

        val live = ArrayList<File>()
        files.forEach { f ->
            if (now - f.lastModified() > maxAge || f.length() == 0L) drop(f)
            else live.add(f)
        }
        live.forEach { total += it.length() }
        // Example: 160 MB left after the age pass, with a 150 MB limit, means deleting oldest
        // first until at most 150 MB remain; a failed delete frees 0 and the loop moves on.
        if (total > limit) {
            for (f in live.sortedBy { it.lastModified() }) {
                if (total <= limit) break
                total -= drop(f)
            }
        }
        return deleted to freed
    }

    /** Restos avulsos no cacheDir (não em subpastas conhecidas) com +30 dias. */
    private fun deleteOldLoose(now: Long): Pair<Int, Long> {
        var deleted = 0
        var freed = 0L
        // Top level only; subfolders are never entered here.
        cacheDir.listFiles()?.forEach { f ->
            if (f.isFile && now - f.lastModified() > CachePolicy.IMAGE_MAX_AGE_MS) {
                val size = f.length()
                if (f.delete()) { deleted++; freed += size }
            }
        }
        return deleted to freed
    }

    private fun deleteTree(dir: File): Pair<Int, Long> {
        var deleted = 0
        var freed = 0L
        // The bottom-up walk empties each folder before deleting it; the root itself is kept, and
        // a folder holding an undeletable file stays.
        dir.walkBottomUp().forEach { f ->
            if (f.isFile) {
                val size = f.length()
                if (f.delete()) { deleted++; freed += size }
            } else if (f != dir) f.delete()
        }
        return deleted to freed
    }

    private fun dirSize(dir: File): Long =
        if (!dir.exists()) 0L else dir.walk().filter { it.isFile }.sumOf { it.length() }
}
