package pro.dradedex.app.bg

import android.content.Context
import android.os.Looper
import dagger.hilt.android.EntryPointAccessors
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.User
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * What the background jobs find when their hosts start them: the app's singletons through
 * [ServiceEntryPoint] (the app's own Hilt component, its encrypted preferences in the key store
 * stand-in) and the backend stand-in on the loopback port that the surefire settings name.
 */
object BackgroundJobs {
    const val PASSWORD = "secret-pw-1"

    fun startBackend(): ApiServer = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()

    fun entryPoint(context: Context): ServiceEntryPoint {
        AndroidKeyStoreStandIn.install()
        return EntryPointAccessors.fromApplication(context, ServiceEntryPoint::class.java)
    }

    /** Registers [email] on the backend and signs in through the app with the mailed code. */
    suspend fun signUp(entry: ServiceEntryPoint, backend: ApiServer, email: String): User {
        val auth = entry.authRepository()
        auth.registerWithEmail(email, PASSWORD).getOrThrow()
        return auth.verifyEmailCode(email, backend.backend.lastMail(email)!!).getOrThrow()
    }

    /** The user pays a month of [plan]: an invoice that the payment provider (the test) marks paid. */
    fun pay(backend: ApiServer, userId: String, plan: String = "basic") {
        val user = backend.backend.user(userId)
        val invoice = backend.backend.createInvoice(user, mapOf("plan_code" to plan))
        backend.backend.markPaid(invoice.getValue("payment_id") as Long)
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
