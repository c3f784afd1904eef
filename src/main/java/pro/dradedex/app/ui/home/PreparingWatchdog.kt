package pro.dradedex.app.ui.home

import io.sentry.android.core.SentryLogcatAdapter

internal fun preparingWatchdog(model: HomeViewModel, kernelFootprint: Boolean) {
    // Abort a connect stuck in PREPARING so the user can retry.
    model.vpnConnectionManager.abortStuckPreparingConnect("watchdog/preparing")

    // The abort runs first in every case; the forced disconnect is added only when a tunnel
    // footprint is present.
    if (kernelFootprint) {
        // A tunnel was left behind by the stuck connect: tear it down.
        SentryLogcatAdapter.e("DradeDex.HomeVM", "⚠️ PREPARING watchdog detected orphan tunnel — forcing disconnect")
        model.vpnConnectionManager.forceDisconnectFromPreparingStuck()
    }
}
