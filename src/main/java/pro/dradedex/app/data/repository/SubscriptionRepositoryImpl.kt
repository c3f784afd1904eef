/*
 * Keeps the user's current subscription in memory and refreshes it from the API, either by a plain
 * fetch or by sending a Google purchase token to be verified. Both network methods convert the
 * returned DTO to the domain model, publish it through a state flow that observers collect, and
 * hand it back wrapped in a Result. A separate boolean flow marks whether an update is pending,
 * and only callers set it through setAwaitingUpdate.
 */
package pro.dradedex.app.data.repository

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.GooglePurchaseRequest
import pro.dradedex.app.data.api.models.SubscriptionDto
import pro.dradedex.app.domain.model.PlanMapper
import pro.dradedex.app.domain.model.Subscription
import pro.dradedex.app.domain.model.SubscriptionStatus
import pro.dradedex.app.domain.repository.SubscriptionRepository

class SubscriptionRepositoryImpl @Inject constructor(
    private val api: DradeDexApi,
) : SubscriptionRepository {

    /**
     * Holds null until the first fetch or verification succeeds; a failed call leaves the last
     * published value in place.
     */
    private val _subscription = MutableStateFlow<Subscription?>(null)
    override val subscription: Flow<Subscription?> = _subscription.asStateFlow()

    private val _awaitingUpdate = MutableStateFlow(false)
    override val awaitingUpdate: StateFlow<Boolean> = _awaitingUpdate.asStateFlow()

    /**
     * Only callers change this flag; neither network method reads or resets it.
     */
    override fun setAwaitingUpdate(awaiting: Boolean) {
        _awaitingUpdate.value = awaiting
    }

    override suspend fun fetchSubscription(): Result<Subscription> {
        return try {
            val response = api.getSubscription()
            val subscription = response.subscription.toDomain()
            _subscription.value = subscription
            Result.success(subscription)
        } catch (e: Throwable) {
            // Rethrowing cancellation lets the calling coroutine stop normally instead of getting
            // a failure Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    override suspend fun verifyGooglePurchase(
        purchaseToken: String,
        productId: String,
    ): Result<Subscription> {
        return try {
            val response = api.verifyGooglePurchase(GooglePurchaseRequest(purchaseToken, productId))
            val subscription = response.subscription.toDomain()
            _subscription.value = subscription
            Result.success(subscription)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * The status string maps case-sensitively, so any other value, such as "Active" or "paused",
     * becomes ACTIVE; the plan is resolved through PlanMapper.fromApiOrDefault.
     */
    private fun SubscriptionDto.toDomain(): Subscription = Subscription(
        plan = PlanMapper.fromApiOrDefault(plan),
        status = when (status) {
            "active" -> SubscriptionStatus.ACTIVE
            "expired" -> SubscriptionStatus.EXPIRED
            "cancelled" -> SubscriptionStatus.CANCELLED
            else -> SubscriptionStatus.ACTIVE
        },
        expiresAt = expiresAt,
        trafficUsed = trafficUsed,
        trafficLimit = trafficLimit,
        autoRenew = autoRenew,
    )
}
