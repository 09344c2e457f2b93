package app.normetor

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.Settings
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.repo.ContentRepository
import app.normetor.sync.SyncManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import provider.ProviderServer

/** Shared test helpers: the provider stand-in, a fresh app state and a wait loop. */
object TestSupport {

    /** The provider stand-in on 127.0.0.1, one per JVM (per Robolectric sandbox), started on first use. */
    val provider: ProviderServer by lazy { ProviderServer() }

    /**
     * A fresh app for the current test: empty database and settings (the singletons of an earlier
     * test are dropped), nothing loaded, no sync running. Returns the Application.
     */
    fun resetApp(): Application {
        val app = RuntimeEnvironment.getApplication()
        val running = SyncManager::class.java.getDeclaredField("running").apply { isAccessible = true }.get(SyncManager)
        waitFor(60_000) { !(running as java.util.concurrent.atomic.AtomicBoolean).get() }
        for (cls in listOf(AppDatabase::class.java, Settings::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ContentRepository.clear()
        ContentRepository.init(app)
        SyncManager.init(app)
        return app
    }

    /** Idles the main looper until [cond] holds or [timeoutMs] passes; returns the last cond(). */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return cond()
    }

    /**
     * Switches the device's network on or off (the active network and the callbacks that
     * ConnectivityMonitor registered); main-looper work it posts runs on the next idle/waitFor.
     */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, state))
        val net = ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(net) else it.onLost(net) }
    }

    /** An Xtream playlist of the provider (accounts: demo/demo123, vencido/vencido123, bloqueado/bloq123). */
    fun xtream(user: String = "demo", pass: String = "demo123") =
        Playlist(name = "Provedor $user", type = PlaylistType.XTREAM, url = provider.url, username = user, password = pass)

    /** An M3U playlist of the provider ("/lista.m3u", or "/vazia.m3u" with no entries). */
    fun m3u(path: String = "/lista.m3u", epgUrl: String = "") =
        Playlist(name = "Lista M3U", type = PlaylistType.M3U, url = provider.url + path, epgUrl = epgUrl)
}
