/*
 * Shows the sync state as a small chip holding either a spinner or a tinted dot, plus a line of
 * text. The view listens to SyncManager only while attached: it registers in onAttachedToWindow
 * and unregisters in onDetachedFromWindow. Each status callback picks the visibility, message and
 * dot tint from three inputs: the phase, the last success timestamp and, for other phases, whether
 * the playlist is outdated. The companion formatter turns a timestamp into "just now", minutes,
 * hours or a full date-time.
 */
package app.normetor.ui.common

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.normetor.R
import app.normetor.sync.SyncManager
import app.normetor.sync.SyncPolicy
import app.normetor.util.TimeFmt
import app.normetor.util.colorOf

/**
 * Compact status chip showing last sync time and state. Subscribes to [SyncManager] and renders:
 *  • the relative time of the last success when idle / up-to-date, or an outdated notice
 *  • a small spinner + percentage when syncing
 *  • an offline notice, with the last update time when data exists
 *  • a failed / partial notice with an error or warning tint
 */
class SyncStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), SyncManager.Listener {

    private val progress = ProgressBar(context)
    private val text = TextView(context)
    private val dot = View(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // One sdp1 dimension in pixels, multiplied below for padding, sizes and margins.
        val dp = resources.getDimensionPixelSize(R.dimen.sdp1)

        setBackgroundResource(R.drawable.status_chip_bg)
        setPadding(dp * 6, dp * 2, dp * 8, dp * 2)

        val pLp = LayoutParams(dp * 10, dp * 10)
        pLp.marginEnd = dp * 4
        progress.layoutParams = pLp
        progress.indeterminateTintList =
            ColorStateList.valueOf(context.colorOf(R.color.primary))

        val dLp = LayoutParams(dp * 6, dp * 6)
        dLp.marginEnd = dp * 4
        dot.layoutParams = dLp
        dot.setBackgroundResource(R.drawable.circle)

        text.setTextColor(context.colorOf(R.color.on_surface_variant))
        text.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.txt_live_item_font)
        )

        addView(progress)
        addView(dot)
        addView(text)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SyncManager.addListener(this)
    }

    override fun onDetachedFromWindow() {
        // Unregistering happens before the superclass detach runs.
        SyncManager.removeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onSyncStatus(status: SyncManager.Status) {
        val syncing = status.phase == SyncManager.Phase.SYNCING
        progress.visibility = if (syncing) VISIBLE else GONE
        // Exactly one of the spinner and the dot is visible at any time.
        dot.visibility = if (!syncing) VISIBLE else GONE

        val last = status.lastSuccess
        // A lastSuccess of zero or less means there has been no successful sync, so "—" fills the
        // message placeholder.
        val lastTxt = if (last > 0) relative(last) else "—"
        val (txt, tint) = when (status.phase) {
            SyncManager.Phase.SYNCING -> context.getString(R.string.sync_in_progress, status.percent) to R.color.primary
            SyncManager.Phase.OFFLINE -> {
                // With previously synced data, show when it was last updated
                if (last > 0) {
                    context.getString(
                        R.string.sync_offline_with_data,
                        TimeFmt.dateTime(last)
                    ) to R.color.warning
                } else {
                    context.getString(R.string.no_connection) to R.color.warning
                }
            }
            SyncManager.Phase.FAILED -> context.getString(R.string.sync_failed, lastTxt) to R.color.error
            SyncManager.Phase.PARTIAL -> context.getString(R.string.sync_partial, lastTxt) to R.color.warning
            else -> {
                // The outdated check only runs for a positive playlistId; otherwise the chip is
                // treated as up to date.
                val outdated = status.playlistId > 0 &&
                    SyncManager.isOutdated(status.playlistId)
                // When the playlist is outdated but there has never been a success, the "updated"
                // text with "—" is shown, still with the warning tint.
                if (outdated && last > 0) {
                    context.getString(R.string.sync_outdated, lastTxt) to R.color.warning
                } else {
                    context.getString(R.string.sync_updated, lastTxt) to
                        (if (outdated) R.color.warning else R.color.secondary)
                }
            }
        }
        text.text = txt
        dot.backgroundTintList = ColorStateList.valueOf(context.colorOf(tint))
    }

    private fun relative(ts: Long): String = relative(context, ts)

    companion object {
        fun relative(context: Context, ts: Long): String {
            val now = System.currentTimeMillis()
            // If ts is in the future, diff is negative, so m < 1 and the result is "just now".
            val diff = now - ts
            // Long division truncates, so m counts whole SyncPolicy.MIN intervals.
            val m = diff / SyncPolicy.MIN
            return when {
                m < 1 -> context.getString(R.string.just_now)
                m < 60 -> context.getString(R.string.minutes_ago, m)
                // Anything under 2880 (48 × 60) is shown in whole hours, for example m = 150 gives
                // 2; larger values fall back to the full date-time.
                m < 60 * 48 -> context.getString(R.string.hours_ago, m / 60)
                else -> TimeFmt.dateTime(ts)
            }
        }
    }
}
