/*
 * Snapshot of one connection attempt: step, server, IP, attempt count and start time, from which
 * elapsed time and a multi-line status text are derived.
 */
package pro.dradedex.app.domain.model

/**
 * Detailed connection progress information
 */
data class ConnectionProgress(
    val step: ConnectionStep = ConnectionStep.INITIALIZING,
    val server: Server? = null,
    val serverIp: String? = null,
    val geoCode: String? = null,
    val attemptNumber: Int = 1,
    val maxAttempts: Int = 3,
    val startTime: Long = System.currentTimeMillis(),
    val message: String? = null,
) {
    /**
     * Integer division truncates, so 2500 ms since startTime gives 2; copy() keeps startTime
     * unless it is passed again.
     */
    val elapsedSeconds: Long get() = (System.currentTimeMillis() - startTime) / 1000

    val displayText: String
        get() = buildString {
            append(step.displayName)
            server?.let {
                append("\n")
                append("${it.flagEmoji} ${it.name}")
            }
            serverIp?.let {
                append(" ($it)")
            }
            // The first attempt shows no counter line.
            if (attemptNumber > 1) {
                append("\nAttempt $attemptNumber of $maxAttempts")
            }
        }
}
