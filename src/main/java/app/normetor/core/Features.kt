package app.normetor.core

/**
 * Ponto de acesso único ao portão de recursos.
 */
object Features {
    /**
     * Volatile so that a replaced gate is seen by all threads at once.
     */
    @Volatile
    var gate: FeatureGate = FreeFeatureGate

    fun isEnabled(f: Feature) = gate.isEnabled(f)

    fun limit(f: Feature) = gate.limit(f)
}
