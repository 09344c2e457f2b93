/*
 * Shows the current clock text in several TextViews, first right away and then every 10 seconds on
 * the main thread, until stopped.
 */
package app.normetor.util

import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * Atualiza relógios na tela a cada 10s.
 *
 * Usage:
 *   private val ticker = ClockTicker(::use24h, listOf(clockCenter, clock))
 *   override fun onResume() { ticker.start() }
 *   override fun onPause() { ticker.stop() }
 */
class ClockTicker(
    private val h24: () -> Boolean,
    private val views: List<TextView>
) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val txt = TimeFmt.clock(System.currentTimeMillis(), h24())
            views.forEach { it.text = txt }
            handler.postDelayed(this, 10_000)
        }
    }

    /**
     * stop comes first so that a repeated start never leaves two self-rescheduling chains. run
     * then paints at once and queues the next tick.
     */
    fun start() { stop(); tick.run() }
    fun stop() { handler.removeCallbacks(tick) }
}
