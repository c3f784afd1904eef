package pro.dradedex.app.service

/**
 * Генерации teardown-lease.
 * Не owner lock; только защита gate’ов от смешения epoch connect/disconnect.
 */
object TeardownLeaseGenerationPolicy {
    /** Нет активного lease. */
    const val NO_LEASE_GENERATION: Long = -1L

    /**
     * `ServiceStopped(connectInFlight=true)` не arm'ит lease для текущего in-flight connect epoch.
     */
    fun refuseServiceStoppedArm(connectInFlight: Boolean): Boolean = connectInFlight

    /**
     * Tip/surface — только если lease арм'ился в текущем connect epoch.
     * [NO_LEASE_GENERATION] допускает tip без привязки к epoch.
     */
    fun tipAllowedForGeneration(leaseArmGeneration: Long, currentGeneration: Long): Boolean =
        leaseArmGeneration == NO_LEASE_GENERATION || leaseArmGeneration == currentGeneration
}
