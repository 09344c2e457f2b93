package app.normetor.cache

/**
 * Constantes/predicados puros da manutenção de cache -- sem Android, testável.
 *
 * O app guarda no celular ~150 MB de posters (artes) e até 20 MB de cache
 * HTTP.
 */
object CachePolicy {

    /** Posters em disco (images/): evict por data primeiro, depois por tamanho. */
    const val IMAGE_CACHE_LIMIT_BYTES = 150L * 1024 * 1024

    /** Cache HTTP do OkHttp (http/), evictAll ao limpar. */
    const val HTTP_CACHE_LIMIT_BYTES = 20L * 1024 * 1024

    /** Poster não reutilizado há 30 dias some. */
    const val IMAGE_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    /** Arquivos .tmp (escrita atômica interrompida) com mais de 1 h são restos. */
    const val TEMP_MAX_AGE_MS = 60L * 60 * 1000

    /** Manutenção automática a cada ~3 dias (72 h). */
    const val MAINTENANCE_INTERVAL_MS = 72L * 60 * 60 * 1000

    /** Disparo por "app aberto" não pode rodar de novo tão cedo. */
    const val MIN_RUN_GAP_MS = 6L * 60 * 60 * 1000

    /** Está na hora de rodar? (nunca rodou, ou o intervalo venceu) */
    fun isOverdue(lastRun: Long, now: Long): Boolean =
        lastRun <= 0L || now - lastRun >= MAINTENANCE_INTERVAL_MS

    /** Disparo por "app abriu": muito perto da última execução? */
    fun tooSoon(lastRun: Long, now: Long): Boolean =
        lastRun > 0L && now - lastRun < MIN_RUN_GAP_MS

    /** Próxima execução prevista, contada a partir da última (ou de agora). */
    fun nextRunAt(lastRun: Long): Long =
        (if (lastRun <= 0L) System.currentTimeMillis() else lastRun) +
            MAINTENANCE_INTERVAL_MS

    /** Quantos bytes passam do limite (0 = dentro do limite). */
    fun bytesOverLimit(total: Long, limit: Long): Long =
        (total - limit).coerceAtLeast(0)
}
