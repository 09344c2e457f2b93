package app.normetor.sync

import android.app.job.JobParameters
import android.app.job.JobService

import app.normetor.cache.MaintenanceRunner
import app.normetor.util.AppLog

/**
 * Agendador do sync em segundo plano.
 * O job dispara a atualização pelo [SyncManager] e informa ao sistema quando
 * termina.
 */
class SyncJobService : JobService() {

    private var syncListener: SyncManager.Listener? = null

    override fun onStartJob(params: JobParameters): Boolean {
        AppLog.i("Scheduler", "job ${params.jobId} iniciado")
        return when (params.jobId) {
            // Returning true keeps the job running until the listener calls jobFinished; false
            // means requestSync started nothing.
            SyncScheduler.JOB_SYNC -> {
                // Aguarda o SyncManager concluir ANTES do jobFinished: sem
                // listener o job retornaria imediatamente.
                val started = SyncManager.requestSync(SyncManager.Trigger.PERIODIC)
                if (!started) return false // nada a rodar → fim imediato
                val l = object : SyncManager.Listener {
                    private var sawSyncing = false
                    override fun onSyncStatus(status: SyncManager.Status) {
                        if (status.phase == SyncManager.Phase.SYNCING) {
                            sawSyncing = true; return
                        }
                        // Statuses arriving before SYNCING is seen are ignored, as is IDLE, so
                        // only the end of an observed run finishes the job.
                        if (!sawSyncing || status.phase == SyncManager.Phase.IDLE) return
                        if (syncListener !== this) return // já concluído (anti-duplo-callback)
                        syncListener = null
                        SyncManager.removeListener(this)
                        // The system is asked to reschedule only when the sync ended in FAILED.
                        jobFinished(params, status.phase == SyncManager.Phase.FAILED)
                    }
                }
                syncListener = l
                SyncManager.addListener(l)
                true
            }
            SyncScheduler.JOB_MAINTENANCE -> {
                // jobFinished após a manutenção terminar.
                var done = false; var finishedSync = false
                MaintenanceRunner.runAsync(this, "job") {
                    if (done) {
                        jobFinished(params, false)
                    } else {
                        finishedSync = true
                    }
                }
                done = true
                // If the callback ran inside runAsync, done was still false, so finishedSync is
                // set and false tells the system the work is over; otherwise true, and the
                // callback calls jobFinished later.
                !finishedSync // se terminou síncrono, false; senão mantém a chamada assíncrona viva
            }
            else -> false
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Libera o listener do sync pendente.
        syncListener?.let { SyncManager.removeListener(it); syncListener = null }
        // Returning true asks the system to reschedule the interrupted job.
        return true
    }
}
