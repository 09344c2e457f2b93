package app.normetor.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Estado da rede (online / tarifada) e aviso de mudanças. Depois de [start], os
 * [Listener]s são chamados na main thread sempre que um dos dois valores muda.
 */
class ConnectivityMonitor(ctx: Context) {

    fun interface Listener {
        fun onChanged(online: Boolean, metered: Boolean)
    }

    private val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var started = false

    // Last state told to the listeners (main thread only).
    private var lastOnline = false
    private var lastMetered = false

    /** Há rede conectada agora? */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = cm.activeNetworkInfo?.isConnected == true

    /** A rede ativa é tarifada (dados móveis, hotspot)? */
    fun isMetered(): Boolean = cm.isActiveNetworkMetered

    fun addListener(l: Listener) { listeners.add(l) }

    fun removeListener(l: Listener) { listeners.remove(l) }

    /** Passa a acompanhar a rede padrão do sistema. Chamadas repetidas não fazem nada. */
    fun start() {
        if (started) return
        started = true
        lastOnline = isOnline()
        lastMetered = isMetered()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { main.post(::check) }
            override fun onLost(network: Network) { main.post(::check) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { main.post(::check) }
        }
        if (Build.VERSION.SDK_INT >= 24) cm.registerDefaultNetworkCallback(cb)
        else cm.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
    }

    private fun check() {
        val online = isOnline()
        val metered = isMetered()
        if (online == lastOnline && metered == lastMetered) return
        lastOnline = online
        lastMetered = metered
        listeners.forEach { it.onChanged(online, metered) }
    }
}
