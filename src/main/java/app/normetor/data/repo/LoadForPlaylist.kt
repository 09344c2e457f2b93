package app.normetor.data.repo

import app.normetor.data.model.Playlist
import app.normetor.data.remote.XtreamException
import app.normetor.data.repo.ContentRepository.LoadProgress
import app.normetor.sync.SyncManager
import app.normetor.util.AppLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline-first load. Without [force], a local snapshot of the playlist is used when one exists, and a
 * background sync is requested only when it is stale. With [force] and a local snapshot, a blocking
 * sync is run: an expired/disabled account is rethrown, any other provider failure keeps the local
 * snapshot. When no local snapshot exists, a blocking sync is made and its failures propagate.
 * [onProgress] reports progress only on the blocking paths.
 */
suspend fun ContentRepository.load(
    force: Boolean,
    p: Playlist,
    onProgress: (LoadProgress) -> Unit,
): Unit = withContext(Dispatchers.IO) {
    // With force, short-circuiting skips loadLocal here; it runs in the next check instead.
    if (!force && loadLocal(p)) {
        AppLog.i("Repo", "snapshot local da playlist ${p.id} aplicado")
        // The snapshot is already applied, so a stale one is refreshed in the background without
        // blocking.
        if (SyncManager.isStale(p.id)) SyncManager.requestSync(SyncManager.Trigger.STARTUP, playlist = p)
        return@withContext
    }
    // Forced reload with a local snapshot: sync now, but keep the snapshot on transient failures.
    if (force && loadLocal(p)) {
        // An expired/disabled account is rethrown so the caller can react to it.
        val snap = try {
            // Progress is forwarded as the stage name and its percent.
            SyncManager.syncBlocking(p) { onProgress(LoadProgress(it.name, it.percent)) }
        } catch (e: XtreamException) {
            // Only these two messages abort the load; other provider errors keep the snapshot.
            if (e.message == "expired" || e.message == "disabled") throw e
            AppLog.w("Repo", "recarga falhou (${e.message}); mantido o snapshot local da playlist ${p.id}")
            return@withContext
        }
        // The local snapshot is replaced only after a successful sync.
        applySnapshot(p, snap)
        return@withContext
    }
    // No local snapshot: block until the catalog is synced; failures propagate to the caller.
    applySnapshot(p, SyncManager.syncBlocking(p) { onProgress(LoadProgress(it.name, it.percent)) })
}
