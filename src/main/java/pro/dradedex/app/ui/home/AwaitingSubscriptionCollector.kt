package pro.dradedex.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts or stops fast polling while a subscription update is awaited.
 */
internal class AwaitingSubscriptionCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Boolean> {
    /**
     * true starts fast polling and false stops it.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.startFastPolling()
        } else {
            viewModel.stopFastPolling()
        }
    }
}
