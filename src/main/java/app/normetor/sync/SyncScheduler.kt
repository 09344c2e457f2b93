package app.normetor.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import app.normetor.cache.CachePolicy
import app.normetor.cache.MaintenanceRunner
import app.normetor.data.local.Settings
import app.normetor.util.AppLog
import java.util.concurrent.TimeUnit

/**
 * Agenda (JobScheduler — sem dependência do Google Play Services) a sincronização
 * a cada 12 horas e a **manutenção do cache a cada 3 dias** (janela aproximada).
 * Os jobs são persistidos (setPersisted sobrevive ao reboot). Adicionalmente, a cada
 * abertura verifica se o intervalo estourou e executa na hora (checkOverdueOnLaunch).
 */
object SyncScheduler {

    const val JOB_SYNC = 1001
    const val JOB_MAINTENANCE = 1002

    private const val SYNC_PERIOD_MS = 12L * 60 * 60 * 1000
    private const val FLEX_SYNC_MS = 4L * 60 * 60 * 1000
    private const val FLEX_MAINT_MS = 12L * 60 * 60 * 1000

    fun scheduleAll(ctx: Context) {
        val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val svc = ComponentName(ctx, SyncJobService::class.java)
        val wifiOnly = Settings.get(ctx).syncWifiOnly

        val syncJob = JobInfo.Builder(JOB_SYNC, svc)
            .setRequiredNetworkType(
                if (wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
            )
            .setPersisted(true)
            .setBackoffCriteria(TimeUnit.MINUTES.toMillis(15), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .apply {
                // From API 24 the job may run in the last 4 hours of each 12-hour period; older
                // versions take no flex window.
                if (Build.VERSION.SDK_INT >= 24) setPeriodic(SYNC_PERIOD_MS, FLEX_SYNC_MS)
                else setPeriodic(SYNC_PERIOD_MS)
            }
            .build()

        val maintJob = JobInfo.Builder(JOB_MAINTENANCE, svc)
            .setPersisted(true)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .apply {
                // Manutenção roda na bateria, mas não se estiver crítico (preserva o aparelho).
                if (Build.VERSION.SDK_INT >= 26) setRequiresBatteryNotLow(true)
                if (Build.VERSION.SDK_INT >= 24)
                    // Every 3 days, with a 12-hour flex window.
                    setPeriodic(CachePolicy.MAINTENANCE_INTERVAL_MS, FLEX_MAINT_MS)
                else setPeriodic(CachePolicy.MAINTENANCE_INTERVAL_MS)
            }
            .build()

        // Não re-agenda um job periódico que já está pendente (-1 no log).
        val pending = js.allPendingJobs
        // Counts as pending only if it is periodic and its network type matches the current
        // wifiOnly setting, so changing that setting schedules again, which replaces the job with
        // the same id.
        val syncPending = pending.any { it.id == JOB_SYNC
                && it.networkType == syncJob.networkType && it.isPeriodic }
        val sr = if (syncPending) -1 else js.schedule(syncJob)
        // Maintenance has no setting-dependent constraint, so any periodic job with this id is
        // kept and its running window is not restarted.
        val maintPending = pending.any { it.id == JOB_MAINTENANCE && it.isPeriodic }
        val mr = if (maintPending) -1 else js.schedule(maintJob)
        AppLog.i("Scheduler", "jobs agendados: sync=$sr manutenção=$mr " +
                "(wifiOnly=$wifiOnly; -1 = já pendente)")
    }

    /** Chamado na abertura do app: se a manutenção está atrasada, executa na hora
     *  em background. */
    fun checkOverdueOnLaunch(ctx: Context) {
        val s = Settings.get(ctx)
        // Only maintenance is checked here; sync waits for its periodic job.
        if (!CachePolicy.isOverdue(s.lastMaintenanceRun, System.currentTimeMillis())) return
        AppLog.i("Scheduler", "manutenção atrasada: executando na abertura")
        MaintenanceRunner.runAsync(ctx, "launch")
    }
}
