package app.normetor.sync

/**
 * Política PURA de sincronização (sem Android, sem rede, sem disco) — toda a
 * regra de "quando atualizar", "quando tentar de novo" e "o que aceitar" vive
 * aqui, incluindo a reconexão com 1h de carência e os resguardos contra
 * substituição por conteúdo vazio.
 */
object SyncPolicy {

    /**
     * Values are in milliseconds: MIN is one minute and HOUR is 3,600,000.
     */
    const val MIN = 60_000L
    const val HOUR = 60 * MIN

    /** Período em horas por configuração: 0=6, 2=40, demais=20. */
    fun refreshIntervalMs(updatePeriodSetting: Int): Long = when (updatePeriodSetting) {
        // Setting 0 gives 6 h, so isStale triggers after 6 h and isOutdated after 12 h.
        0 -> 6 * HOUR
        2 -> 40 * HOUR
        else -> 20 * HOUR
    }

    /** Dado com pelo menos um período sem atualização bem-sucedida → atualiza. */
    fun isStale(lastSuccess: Long, updatePeriodSetting: Int, now: Long): Boolean =
        lastSuccess <= 0 || now - lastSuccess >= refreshIntervalMs(updatePeriodSetting)

    /** Dado com DOIS ou mais períodos de atraso. */
    fun isOutdated(lastSuccess: Long, updatePeriodSetting: Int, now: Long): Boolean =
        lastSuccess <= 0 || now - lastSuccess >= 2 * refreshIntervalMs(updatePeriodSetting)

    /**
     * Espera antes de nova tentativa após falhas consecutivas: 1 minuto na
     * primeira, crescendo exponencialmente e limitada a 6 h.
     */
    fun backoffMs(failureCount: Int): Long {
        // A failure count of zero or less means no wait.
        if (failureCount <= 0) return 0
        // The exponent is capped at 9 so the shift stays small; 60,000 shl 9 is 30,720,000 ms,
        // already above the cap.
        val exp = (failureCount - 1).coerceAtMost(9)
        // Failures 1, 2, 3 wait 1, 2, 4 minutes; failure 9 waits 256 minutes, and from failure 10
        // on the wait is the 6 h cap.
        return (MIN shl exp).coerceAtMost(6 * HOUR)
    }

    /** Pode tentar agora? Respeita o backoff após falhas (forçado ignora). */
    fun canAttempt(lastAttempt: Long, failureCount: Int, now: Long, forced: Boolean): Boolean =
        forced || failureCount == 0 || now - lastAttempt >= backoffMs(failureCount)

    /**
     * Só confere de novo se passou pelo menos [minGapMs] (padrão: meia hora)
     * desde a última conferência.
     */
    fun shouldCheckOnResume(lastCheck: Long, now: Long, minGapMs: Long = 30 * MIN): Boolean =
        now - lastCheck >= minGapMs

    /**
     * Ao reconectar a rede, atualiza se faz pelo menos 1 h que o dado não é
     * atualizado.
     */
    fun shouldSyncOnReconnect(lastSuccess: Long, now: Long): Boolean =
        lastSuccess <= 0 || now - lastSuccess >= 1 * HOUR

    /**
     * Resguardo central: uma resposta vazia não pode substituir um cache
     * não-vazio. Live, categorias, filmes e séries passam todos por aqui.
     */
    fun acceptSection(newCount: Int, previousCount: Int): Boolean =
        newCount != 0 || previousCount <= 0
}
