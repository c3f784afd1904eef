/*
 * Suspends, polling every 50 ms without timeout, until dataExchangeConfirmed is true.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.delay

suspend fun VpnConnectionManager.waitForDataExchangeConfirmed() {
    while (!dataExchangeConfirmed) {
        delay(50)
    }
}
