package app.normetor.core

/**
 * Portão de recursos.
 */
interface FeatureGate {
    /**
     * Must answer for every Feature; Features forwards each call here unchanged.
     */
    fun isEnabled(feature: Feature): Boolean

    /** Limite numérico (ex.: nº de playlists) ou null = ilimitado. */
    fun limit(feature: Feature): Int? = null
}
