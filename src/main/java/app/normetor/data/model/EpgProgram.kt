package app.normetor.data.model

import java.io.Serializable

/** A single EPG programme entry. */
data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val start: Long, // epoch millis
    val end: Long,   // epoch millis
    val hasArchive: Boolean = false
) : Serializable {
    /** True if this program is currently airing. */
    fun isNowPlaying(now: Long = System.currentTimeMillis()): Boolean = now in start until end

    /** Program progress 0–100 at [now]. */
    fun progress(now: Long = System.currentTimeMillis()): Int {
        // At least 1, so a zero-length or reversed programme never divides by zero.
        val total = (end - start).coerceAtLeast(1)
        // Clamping keeps 0–100; e.g. start 0, end 200, now 50 gives 25.
        return (((now - start).coerceIn(0, total) * 100) / total).toInt()
    }
}
