/*
 * Declares subscription loading and Google purchase verification, plus an awaitingUpdate StateFlow
 * that callers change through setAwaitingUpdate, since the exposed StateFlow is read-only.
 */
package pro.dradedex.app.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import pro.dradedex.app.domain.model.Subscription

interface SubscriptionRepository {

    val subscription: Flow<Subscription?>
    val awaitingUpdate: StateFlow<Boolean>

    fun setAwaitingUpdate(awaiting: Boolean)
    suspend fun fetchSubscription(): Result<Subscription>
    suspend fun verifyGooglePurchase(purchaseToken: String, productId: String): Result<Subscription>
}
