package app.normetor.core

/**
 * Recursos que podem ser restringidos por edição.
 */
enum class Feature {
    /**
     * Each constant is a key passed to FeatureGate.isEnabled and limit.
     */
    MULTIPLE_PLAYLISTS,
    EPG_XMLTV,
    CATCH_UP,
    EXTERNAL_PLAYER,
    SUBTITLE_STYLE,
    BACKGROUND_SYNC,
    PARENTAL_CONTROL,
    FAVORITES,
    RESUME_PLAYBACK,
}
