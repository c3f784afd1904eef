package pro.dradedex.app.ui

import android.os.Looper
import io.nekohasekai.sfa.Application_HiltComponents
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.PASSWORD
import stubs.apiserver.ApiServer

/** Registers [email] through the app's AuthRepository, [plan] paid first when given; returns the user. */
fun signUp(app: Application_HiltComponents.SingletonC, server: ApiServer, email: String, plan: String? = null) = runBlocking {
    val auth = app.authRepository()
    // Registration mails a verification code.
    auth.registerWithEmail(email, PASSWORD).getOrThrow()
    val backend = server.backend
    // Paying before verification means the first login already sees the plan, e.g. "basic".
    plan?.let { backend.markPaid(backend.createInvoice(backend.userByEmail(email)!!, mapOf("plan_code" to it)).getValue("payment_id") as Long) }
    // The last mail holds the code; the !! fails if none was sent.
    auth.verifyEmailCode(email, backend.lastMail(email)!!).getOrThrow()
}

/** The backend stand-in on the loopback port that the surefire settings name (the app's hosts point there). */
fun startStandIn() = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()

/** Runs the main looper (viewModelScope's dispatcher) until [done] holds, for at most [timeoutMs]. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs the queued main-looper work. The sleep lets IO threads progress between
        // rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
