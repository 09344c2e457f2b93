package app.normetor.data.model

/** A saved playback position, so it can be resumed. */
data class ResumePosition(
    val playlistId: Long,
    val contentKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
