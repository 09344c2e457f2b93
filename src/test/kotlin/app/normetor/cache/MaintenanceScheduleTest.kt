/*
 * Covers when maintenance runs: the periodic jobs SyncScheduler registers, the overdue check at
 * launch, the refusal of a launch run right after another, and the job service path that ends in a
 * logged run. Both tests share the Robolectric Application and its Settings. Each test calls
 * settle before setting lastMaintenanceRun by hand, so any run already under way has finished
 * first.
 */
package app.normetor.cache

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.sync.SyncJobService
import app.normetor.sync.SyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintenanceScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = Settings.get(app)

    /**
     * Idles the main looper every 20 ms until what holds, for at most 10 s, and then asserts it.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    /** Waits out any run App.onCreate started, so the runs below are not dropped as overlapping. */
    private fun settle() {
        var r: CacheManager.Result? = null; var asked = false
        waitFor {
            // Asks for one run tagged test. A null result clears asked, so the next pass asks
            // again; this repeats until a run hands back a Result.
            if (!asked) { asked = true; MaintenanceRunner.runAsync(app, "test", true) { if (it != null) r = it else asked = false } }
            r != null
        }
    }

    @Test fun scheduledJobsAndLaunchCheck() {
        s.syncWifiOnly = true
        SyncScheduler.scheduleAll(app)
        val js = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Both pending jobs must exist, hence the !!. Because syncWifiOnly was set just before
        // scheduling, the sync job requires an unmetered network.
        val sync = js.getPendingJob(SyncScheduler.JOB_SYNC)!!; val maint = js.getPendingJob(SyncScheduler.JOB_MAINTENANCE)!!
        assertTrue(sync.isPersisted && maint.isPersisted && sync.isPeriodic && maint.isPeriodic)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, sync.networkType)
        s.syncWifiOnly = false

        settle()
        val now = System.currentTimeMillis()
        // Makes the last run 73 hours old. The launch check then starts a run logged with kind
        // maintenance:launch, and that run moves lastMaintenanceRun to at least now.
        s.lastMaintenanceRun = now - 73 * 3_600_000L
        SyncScheduler.checkOverdueOnLaunch(app)
        waitFor { AppDatabase.get(app).maintenanceLog(1)[0].kind == "maintenance:launch" }
        assertTrue(s.lastMaintenanceRun >= now)
        // Within 6 h a launch-triggered run is refused.
        settle()
        val last = s.lastMaintenanceRun
        var skipped = false
        // skipped is read as soon as runAsync returns, so the refusal must reach the callback
        // before runAsync returns. A null result also leaves lastMaintenanceRun unchanged.
        MaintenanceRunner.runAsync(app, "launch") { skipped = it == null }
        assertTrue(skipped); assertEquals(last, s.lastMaintenanceRun)
    }

    @Test fun maintenanceJobRunsAndFinishes() {
        settle()
        // Clears the record of the last run before the job starts.
        s.lastMaintenanceRun = 0
        val svc = Robolectric.buildService(SyncJobService::class.java).create().get()
        // JobParameters is built by reflection. Its widest declared constructor is made accessible
        // and filled by parameter type: the first int gets JOB_MAINTENANCE, later ints 0, booleans
        // false and everything else null.
        val ctor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!.apply { isAccessible = true }
        var firstInt = true
        val params = ctor.newInstance(*ctor.parameterTypes.map {
            when (it) {
                Int::class.java -> if (firstInt) { firstInt = false; SyncScheduler.JOB_MAINTENANCE } else 0
                Boolean::class.java -> false
                else -> null
            }
        }.toTypedArray()) as JobParameters
        // true means the work goes on after onStartJob returns. Its end is then seen through the
        // shadow's isJobFinished, with no reschedule requested.
        assertTrue(svc.onStartJob(params))
        waitFor { shadowOf(svc).isJobFinished }
        assertFalse(shadowOf(svc).isRescheduleNeeded)
        assertEquals("maintenance:job", AppDatabase.get(app).maintenanceLog(1)[0].kind)
    }
}
