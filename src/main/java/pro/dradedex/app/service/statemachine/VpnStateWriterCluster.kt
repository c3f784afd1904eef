package pro.dradedex.app.service.statemachine

/**
 * Кластеры VPN-state writer'ов.
 */
internal enum class VpnStateWriterCluster(
    val clusterId: Int,
    val metricsKey: String,
    val remainingDirectWrites: Int,
    /** true — миграция write-cutover к FSM заблокирована до завершения P0 soak. */
    val migrationBlockedUntilP0Soak: Boolean,
) {
    /** 1) Service lifecycle */
    ServiceLifecycle(1, "serviceLifecycle", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /** 2) Health / watchdog */
    HealthWatchdog(2, "healthWatchdog", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /** 3) Geo / server mutation */
    GeoServerMutation(3, "geoServerMutation", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /** 4) Network restore / recovery */
    NetworkRecovery(4, "networkRecovery", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /** 5) Reconnect escalation */
    ReconnectEscalation(5, "reconnectEscalation", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = true),
    /** 6) Connect path */
    ConnectPath(6, "connectPath", remainingDirectWrites = 6, migrationBlockedUntilP0Soak = true),
    /** 7) Disconnect / teardown */
    DisconnectPath(7, "disconnectPath", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = true),
    /** 8) Error path */
    ErrorPath(8, "errorPath", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /** 9) Teardown pause */
    TeardownPause(9, "teardownPause", remainingDirectWrites = 0, migrationBlockedUntilP0Soak = false),
    /**
     * The semicolon ends the entry list so that members can follow the constants.
     */
    ;

    /** Тег источника записи: `metricsKey/detail`. */
    fun source(detail: String): String = "$metricsKey/$detail"

    /**
     * With the values shown, the total is 6, all from ConnectPath; a cluster that reaches 0 adds
     * nothing.
     */
    companion object {
        /** Сумма remainingDirectWrites по всем кластерам. */
        fun inventoryDirectWriteTotal(): Int = entries.sumOf { it.remainingDirectWrites }
    }
}
