package app.normetor.core

/**
 * Free edition: everything enabled (no lockdown).
 */
object FreeFeatureGate : FeatureGate {
    override fun isEnabled(feature: Feature): Boolean {
        return true
    }

    /**
     * Falls back to the interface default, null, which means no limit.
     */
    override fun limit(feature: Feature): Int? {
        // Free: sem limite.
        return super.limit(feature)
    }
}
