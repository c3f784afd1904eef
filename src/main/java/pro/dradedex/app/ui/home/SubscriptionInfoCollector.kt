/*
 * Copies each non-null subscription into the view model's subscription state. Null emissions are
 * ignored, so the last known value stays.
 */
package pro.dradedex.app.ui.home

import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.Subscription

/**
 * Collects subscription info updates.
 */
internal class SubscriptionInfoCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Subscription?> {
    override suspend fun emit(value: Subscription?) {
        if (value != null) {
            viewModel._subscriptionInfo.value = value
        }
    }
}
