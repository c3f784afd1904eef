/*
 * Starts the app with its Hilt graph, the backend from BackgroundJobs and a set-up
 * DradeDexFirebaseService, then calls the service's Firebase callbacks directly. One test checks
 * that a token received before login is registered for this device after sign-up and removed on
 * logout. The other checks that a subscription_updated data message makes the app refetch the
 * user, so a fresh payment shows as the BASIC plan.
 */
package pro.dradedex.app.push

import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.dradedex.app.bg.BackgroundJobs
import pro.dradedex.app.bg.BackgroundJobs.await
import pro.dradedex.app.domain.model.Plan

/** Push: Firebase hands its token and messages to DradeDexFirebaseService. */
@RunWith(RobolectricTestRunner::class)
class DradeDexFirebaseServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackgroundJobs.startBackend()
    private val entry = BackgroundJobs.entryPoint(app)
    private val service = Robolectric.setupService(DradeDexFirebaseService::class.java)

    @After
    fun tearDown() = backend.close()

    /** The token that arrives before login is registered once the user logs in, and deleted at logout. */
    @Test
    fun tokenIsRegisteredAfterLoginAndDeletedAtLogout() = runBlocking {
        service.onNewToken("fcm-token-1")
        val user = BackgroundJobs.signUp(entry, backend, "push@mail.test")
        val deviceId = EntryPointAccessors.fromApplication(app, Application.StartupEntryPoint::class.java)
            .deviceIdentity().getDeviceId()
        // tokens is the backend's map for this user keyed by device ID, read again by each check,
        // so it sees later registrations and deletions.
        val tokens = backend.backend.user(user.id).pushTokens

        // Registration happens in the background after sign-in, hence the wait; the removal is
        // expected to be done once logout returns.
        await { tokens[deviceId] == "fcm-token-1" }
        entry.authRepository().logout()
        assertTrue(tokens.isEmpty())
    }

    /** subscription_updated refreshes the subscription and the user, so a payment shows at once. */
    @Test
    fun subscriptionUpdatedRefreshesTheUser() = runBlocking {
        val user = BackgroundJobs.signUp(entry, backend, "paid@mail.test")
        BackgroundJobs.pay(backend, user.id)

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "subscription_updated").build())

        await { entry.secureStorage().getUser()?.plan == Plan.BASIC }
    }
}
