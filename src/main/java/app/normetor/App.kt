/*
 * Sets up process-wide services once at startup: it stores the singleton instance, installs
 * diagnostics, cache directories, the repository and sync in sequence, then schedules periodic
 * work and checks for overdue runs.
 */
package app.normetor

import android.app.Application
import app.normetor.data.remote.HttpClientFactory
import app.normetor.data.repo.ContentRepository
import app.normetor.sync.SyncManager
import app.normetor.sync.SyncScheduler
import app.normetor.util.ExitDiagnostics
import app.normetor.util.ImageLoader
import java.io.File

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        ExitDiagnostics.install(this)
        // The http subfolder of cacheDir is created here before it is handed to the client
        // factory.
        HttpClientFactory.cacheDir = File(cacheDir, "http").apply { mkdirs() }
        ImageLoader.init(cacheDir)
        ContentRepository.init(this)
        SyncManager.init(this)
        SyncScheduler.scheduleAll(this)
        SyncScheduler.checkOverdueOnLaunch(this)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
