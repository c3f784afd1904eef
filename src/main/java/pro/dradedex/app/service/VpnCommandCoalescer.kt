package pro.dradedex.app.service

import java.util.concurrent.atomic.AtomicLong

/**
 * Coalesces repeated VPN commands so a later intent can supersede in-flight work.
 *
 * This is not a lock and does not execute any command logic by itself.
 * Callers can capture a token at command entry, then re-check before issuing
 * side effects.
 */
class VpnCommandCoalescer {
    /**
     * Tokens start at 1, so a stored 0 never matches any issued token.
     */
    private val generation = AtomicLong(0L)

    fun nextToken(): Long = generation.incrementAndGet()

    fun latest(): Long = generation.get()

    /**
     * A token stays latest only until the next nextToken call by any caller; it is compared, not
     * consumed.
     */
    fun isLatest(token: Long): Boolean = generation.get() == token

    fun isSuperseded(token: Long): Boolean = generation.get() != token
}
