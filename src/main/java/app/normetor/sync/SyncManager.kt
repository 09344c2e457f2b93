package app.normetor.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.local.CatalogSnapshotStore
import app.normetor.data.local.Settings
import app.normetor.data.model.Playlist
import app.normetor.data.remote.XtreamException
import app.normetor.data.repo.ContentRepository
import app.normetor.net.ConnectivityMonitor
import app.normetor.util.AppLog
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Orquestra a sincronização em background:
 * - dispara em: startup, retorno ao app, mudança de rede (reconectar), periódico,
 *   manual e primeiro carregamento;
 * - respeita o período de atualização escolhido e o toggle "só Wi-Fi";
 * - deduplica (uma sincronização por vez) e faz backoff após falhas;
 * - atualiza o snapshot local E a sessão em memória sem travar a UI: tudo roda
 *   numa thread de fundo e a UI só é avisada via [Listener] (main thread).
 */
object SyncManager {

    enum class Phase {
        /** Nada em andamento. */
        IDLE,
        /** Sincronização em andamento (percent disponível em [Status.percent]). */
        SYNCING,
        /** Último sync concluiu completamente. */
        SUCCESS,
        /** Último sync concluiu com falhas parciais (ver [Status.message]). */
        PARTIAL,
        /** Última tentativa falhou. */
        FAILED,
        /** Sem rede. */
        OFFLINE,
        /** Sincronização pulada. */
        SKIPPED,
    }

    data class Status(
        val phase: Phase,
        val playlistId: Long,
        val lastSuccess: Long,          // 0 = nunca
        val message: String? = null,    // resumo legível (etapa, falhas parciais, erro)
        val percent: Int = 0,           // 0..100 durante SYNCING
        val online: Boolean = true,
    )

    /** Quem disparou a tentativa. */
    enum class Trigger { STARTUP, RESUME, PERIODIC, RECONNECT, MANUAL, FIRST_LOAD }

    interface Listener { fun onSyncStatus(status: Status) }

    /**
     * init must run before any other member is used; until then these lateinit fields throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var db: AppDatabase
    private lateinit var settings: Settings
    lateinit var snapshots: CatalogSnapshotStore
        private set
    lateinit var connectivity: ConnectivityMonitor
        private set

    /**
     * Lazy, so the engine and its fetcher are only built on the first sync.
     */
    private val engine: SyncEngine by lazy { SyncEngine(NetworkFetcher()) }

    /** Fila de sincronização: uma execução por vez (dedup). Daemon para não segurar o processo. */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "stv-sync").apply { isDaemon = true }
    }
    /**
     * This flag is what drops duplicate requests. The single-thread executor alone would queue
     * them, not drop them. requestSync and syncBlocking share it.
     */
    private val running = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * Written from the sync thread and from network callbacks, and read from any thread.
     */
    @Volatile
    var status: Status = Status(Phase.IDLE, playlistId = -1, lastSuccess = 0)
        private set

    fun init(context: Context) {
        ctx = context.applicationContext
        db = AppDatabase.get(ctx)
        settings = Settings.get(ctx)
        // Snapshots live in filesDir/catalog. The cleanup below only touches files directly in
        // filesDir, and does nothing if listFiles returns null.
        snapshots = CatalogSnapshotStore(File(ctx.filesDir, "catalog"))
        connectivity = ConnectivityMonitor(ctx).also { cm ->
            cm.start()
            // Mudança de rede: ao RECONECTAR, sincroniza só se o snapshot já venceu
            // (SyncPolicy.shouldSyncOnReconnect).
            cm.addListener { online, _ ->
                if (online) {
                    // Checks the current playlist only. requestSync still applies its own Wi-Fi,
                    // staleness, backoff and dedup rules.
                    val p = currentPlaylist() ?: return@addListener
                    val st = db.syncState(p.id)
                    val started = SyncPolicy.shouldSyncOnReconnect(st.lastSuccess, System.currentTimeMillis()) &&
                        requestSync(Trigger.RECONNECT)
                    // With no sync to publish its own states, the chip goes back to the idle state
                    // noteLoaded shows for a loaded list.
                    if (!started && !running.get()) publish(Status(Phase.IDLE, p.id, st.lastSuccess, online = true))
                } else {
                    // A running sync keeps SYNCING so its progress is not overwritten. Only the
                    // online flag changes.
                    publish(status.copy(phase = if (status.phase == Phase.SYNCING) Phase.SYNCING
                    else Phase.OFFLINE, online = false))
                }
            }
        }
        // Apaga arquivos catalog_*.json soltos em filesDir.
        ctx.filesDir.listFiles()
            ?.filter { it.name.startsWith("catalog_") && it.name.endsWith(".json") }
            ?.forEach { it.delete() }
    }

    /**
     * The new listener gets the current status at once, on the caller's thread, not via the main
     * handler.
     */
    fun addListener(l: Listener) { listeners.add(l); l.onSyncStatus(status) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    private fun publish(s: Status) {
        status = s
        // status is set before posting, so readers see it immediately. Each post delivers its own
        // captured s, so a later publish cannot change what an earlier one sends.
        main.post { listeners.forEach { it.onSyncStatus(s) } }
    }

    /** Sessão já carregada de uma playlist: publica o estado ocioso com a data do último sucesso. */
    fun noteLoaded(playlistId: Long) {
        val cur = status
        // A result phase (SUCCESS, FAILED, ...) for the same playlist is kept. The idle state is
        // republished only for a different playlist or one still IDLE.
        if (cur.phase != Phase.SYNCING && (cur.playlistId != playlistId || cur.phase == Phase.IDLE)) {
            publish(
                Status(
                    phase = Phase.IDLE,
                    playlistId = playlistId,
                    lastSuccess = db.syncState(playlistId).lastSuccess,
                    online = connectivity.isOnline(),
                ),
            )
        }
    }

    private fun currentPlaylist(): Playlist? = db.playlist(settings.currentPlaylistId)

    fun syncState(playlistId: Long): AppDatabase.SyncState = db.syncState(playlistId)

    fun isStale(playlistId: Long, now: Long = System.currentTimeMillis()): Boolean =
        SyncPolicy.isStale(db.syncState(playlistId).lastSuccess, settings.updatePeriod, now)

    /** Vencido segundo o período escolhido (ver SyncPolicy.isOutdated). */
    fun isOutdated(playlistId: Long, now: Long = System.currentTimeMillis()): Boolean =
        SyncPolicy.isOutdated(db.syncState(playlistId).lastSuccess, settings.updatePeriod, now)

    /**
     * Pede uma sincronização em background. Retorna imediatamente; o trabalho roda
     * numa thread única e o progresso chega via [Listener]. Regras aplicadas:
     * - sem rede: publica OFFLINE e não tenta;
     * - só Wi-Fi: ignora a tentativa em rede tarifada (salvo [force]);
     * - se o snapshot ainda está novo, não refaz (salvo [force] ou primeiro carregamento);
     * - backoff após falhas consecutivas;
     * - dedup: se já houver uma em andamento, o pedido é descartado.
     */
    fun requestSync(
        trigger: Trigger,
        force: Boolean = false,
        playlist: Playlist? = currentPlaylist(),
    ): Boolean {
        val p = playlist ?: return false
        val now = System.currentTimeMillis()
        // Recorded even when the request is rejected below.
        settings.lastSyncCheck = now

        if (!connectivity.isOnline()) {
            publish(
                Status(Phase.OFFLINE, p.id, db.syncState(p.id).lastSuccess, online = false),
            )
            return false
        }
        if (!force && settings.syncWifiOnly && connectivity.isMetered()) {
            AppLog.i("Sync", "ignorada: rede tarifada e ajuste só Wi-Fi")
            return false
        }
        val st = db.syncState(p.id)
        // FIRST_LOAD skips the freshness check but, without force, still goes through backoff.
        if (!force && trigger != Trigger.FIRST_LOAD && !isStale(p.id, now)) {
            AppLog.d("Sync", "ignorada ($trigger): snapshot recente")
            return false
        }
        if (!SyncPolicy.canAttempt(st.lastAttempt, st.failureCount, now, force)) {
            // Integer division, so 90000 ms logs as 1 min.
            AppLog.i("Sync", "ignorada: backoff ${SyncPolicy.backoffMs(st.failureCount) / SyncPolicy.MIN} min")
            return false
        }
        // Claimed last, so a request rejected by an earlier check never leaves the flag set.
        if (!running.compareAndSet(false, true)) {
            AppLog.d("Sync", "ignorada: já em andamento")
            return false
        }
        executor.execute {
            try {
                runSync(p, trigger, force)
            } catch (e: Exception) {
                AppLog.w("Sync", "encerrada com erro: ${e.message}")
            } finally {
                // Cleared even when runSync throws, e.g. on expired or disabled.
                running.set(false)
            }
        }
        return true
    }

    /**
     * Sincronização BLOQUEANTE para o primeiro carregamento (sem snapshot local).
     * Roda na thread chamadora e entrega o snapshot pronto. Se já houver um sync
     * em andamento, espera ele terminar e lê o snapshot que ele gravou.
     * @throws XtreamException quando não houve snapshot algum (UI mostra o estado
     *   vazio com retentar) ou o servidor recusou (conta vencida/desativada).
     */
    @Throws(XtreamException::class)
    fun syncBlocking(p: Playlist, onProgress: (SyncEngine.ProgressStep) -> Unit = {}): CatalogSnapshot {
        // Polls every 200 ms, blocking the calling thread, then reuses the snapshot the other run
        // wrote.
        if (!running.compareAndSet(false, true)) {
            while (running.get()) Thread.sleep(200)
            snapshots.readOrNull(p.id)?.let { return it }
            // O sync anterior não deixou snapshot: tenta rodar agora.
            if (!running.compareAndSet(false, true)) {
                throw XtreamException("sincronização em andamento")
            }
        }
        try {
            // With FIRST_LOAD, runSync rethrows any XtreamException. null means another exception,
            // whose text runSync already stored in lastError.
            return runSync(p, Trigger.FIRST_LOAD, force = true, onProgress) ?: run {
                val st = db.syncState(p.id)
                throw XtreamException(st.lastError ?: "falha na sincronização")
            }
        } finally {
            running.set(false)
        }
    }

    /**
     * Núcleo da sincronização (thread de fundo). Publica progresso, grava o
     * snapshot (com guard de espaço), atualiza a sessão em memória e registra o
     * resultado no sync_state + log de manutenção. Nunca apaga o snapshot anterior
     * em falha.
     */
    @Throws(IOException::class)
    private fun runSync(p: Playlist, trigger: Trigger, force: Boolean = false, onProgress: (SyncEngine.ProgressStep) -> Unit = {}): CatalogSnapshot? {
        val startedAt = System.currentTimeMillis()
        val st = db.syncState(p.id)
        AppLog.i("Sync", "início ($trigger, force=$force) playlist=${p.id}")
        // st is read once. Progress updates and both saveSyncState calls start from this copy.
        publish(Status(Phase.SYNCING, p.id, st.lastSuccess, percent = 0))

        val previous = snapshots.readOrNull(p.id)
        try {
            val outcome = engine.sync(p, previous = previous, onProgress = { step ->
                onProgress(step)
                publish(Status(Phase.SYNCING, p.id, st.lastSuccess, step.name, step.percent))
            })
            val snap = outcome.snapshot
            // Persistência local: se não houver espaço, o catálogo desta sessão
            // vale mesmo sem o snapshot novo em disco.
            var persistError: String? = null
            try {
                // Only lack of space is tolerated. Any other write error goes to the outer catch
                // and counts as a failed sync.
                snapshots.write(p.id, snap)
            } catch (e: CatalogSnapshotStore.InsufficientSpaceException) {
                persistError = e.message
                AppLog.w("Sync", "snapshot não gravado (pouco espaço); mantido só em memória")
            }
            // Atualiza a sessão em memória, só se for a playlist carregada.
            ContentRepository.playlist?.let { current ->
                if (current.id == p.id) ContentRepository.applySnapshot(p, snap)
            }

            // Example: partial with errors [a, b] and a persist error x gives "parcial: a; b · não
            // gravado: x".
            val resumo = when {
                outcome.partial -> "parcial: ${outcome.errors.joinToString("; ")}"
                !outcome.changed -> "sem alterações"
                else -> "atualizado (${snap.itemCount} itens)"
            } + (persistError?.let { " · não gravado: $it" } ?: "")

            // Example: failureCount 2 and partial gives 3, with lastSuccess kept if it was above
            // 0. A full result resets it to 0 and sets lastSuccess to startedAt. dataVersion grows
            // only when changed.
            db.saveSyncState(
                st.copy(
                    lastAttempt = startedAt,
                    // Parcial conta como falha para o backoff; lastSuccess só avança
                    // no parcial se nunca houve sucesso antes.
                    lastSuccess = if (outcome.partial && st.lastSuccess > 0) st.lastSuccess else startedAt,
                    failureCount = if (outcome.partial) st.failureCount + 1 else 0,
                    lastError = if (outcome.partial) outcome.errors.joinToString("; ") else null,
                    lastResult = resumo,
                    items = snap.itemCount,
                    dataVersion = st.dataVersion + if (outcome.changed) 1 else 0,
                    remoteTag = outcome.remoteTag,
                ),
            )
            db.logMaintenance(
                AppDatabase.MaintenanceEntry(
                    kind = "sync:$trigger",
                    startedAt = startedAt,
                    durationMs = System.currentTimeMillis() - startedAt,
                    success = !outcome.partial,
                    detail = resumo,
                ),
            )
            publish(
                Status(
                    phase = if (outcome.partial) Phase.PARTIAL else Phase.SUCCESS,
                    playlistId = p.id,
                    lastSuccess = db.syncState(p.id).lastSuccess,
                    message = resumo,
                    percent = 100,
                ),
            )
            AppLog.i("Sync", "fim: $resumo em ${System.currentTimeMillis() - startedAt} ms")
            return snap
        } catch (e: Exception) {
            val erro = e.message ?: e.javaClass.simpleName
            AppLog.w("Sync", "falhou: $erro")
            // lastSuccess, itemCount, dataVersion and remoteTag keep their values from st.
            db.saveSyncState(
                st.copy(
                    lastAttempt = startedAt,
                    failureCount = st.failureCount + 1,
                    lastError = erro,
                    lastResult = "falha: $erro",
                    // Não zera lastSuccess: um snapshot velho é melhor que nenhum.
                ),
            )
            db.logMaintenance(
                AppDatabase.MaintenanceEntry(
                    kind = "sync:$trigger",
                    startedAt = startedAt,
                    durationMs = System.currentTimeMillis() - startedAt,
                    success = false,
                    detail = erro,
                ),
            )
            publish(
                Status(
                    phase = if (connectivity.isOnline()) Phase.FAILED else Phase.OFFLINE,
                    playlistId = p.id,
                    lastSuccess = st.lastSuccess,
                    message = erro,
                    online = connectivity.isOnline(),
                ),
            )
            // Conta vencida/desativada ou primeiro carregamento: propaga o erro para a UI mostrar o motivo.
            if (e is XtreamException && (e.message == "expired" || e.message == "disabled" || trigger == Trigger.FIRST_LOAD)) {
                throw e
            }
            return null
        }
    }

    /** Esquecer playlist: apaga snapshot + estado de sync. */
    fun forget(playlistId: Long) {
        snapshots.delete(playlistId)
        // Every field but the id is zero or null, so this playlist reads as never synced.
        db.saveSyncState(AppDatabase.SyncState(playlistId, 0, 0, 0, null, null, 0, 0, null))
    }
}
