package pro.dradedex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ActivityReflector
import org.robolectric.util.reflector.Reflector.reflector
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.login.LoginState
import pro.dradedex.app.ui.login.LoginViewModel
import stubs.apiserver.ApiServer

/**
 * An entry point of the running app's own Hilt component (the committed
 * DaggerApplication_HiltComponents_SingletonC that the real Application builds), e.g.
 * `appEntryPoint<ServiceEntryPoint>().secureStorage()`, so a test reaches the app's singletons as
 * the program joins them. A test using it runs without `@Config(application = ...)`.
 */
inline fun <reified T : Any> appEntryPoint(): T =
    EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), T::class.java)

/**
 * Starts the activity that [intent] names through create, start and resume and puts its window on
 * screen as ActivityController.visible() does, but without the idle() of setup()/visible() (the
 * screens' endless animations never let it end).
 */
fun open(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        .create().start().postCreate(null).resume().get()
        .also { reflector(ActivityReflector::class.java, it).run { setDecor(it.window.decorView); makeVisible() } }

/** Runs the main looper task by task until [done] holds, for at most [timeoutMs]. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).runOneTask()
        Thread.sleep(1)
    }
}

/** The activity the app started last, once it has started one. */
fun nextStarted(): Intent {
    var next: Intent? = null
    runUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Signs a new email account up on [login]'s screen as a user does, through its LoginViewModel. */
fun signUpOnLoginScreen(login: LoginActivity, server: ApiServer) {
    val vm = ViewModelProvider(login)[LoginViewModel::class.java]
    val email = "start-${System.nanoTime()}@example.com"
    vm.onEmailSubmit(email)
    runUntil { vm.state.value is LoginState.NeedsRegistration }
    vm.onRegisterConfirm("Passw0rdOK", "Passw0rdOK")
    runUntil { vm.state.value is LoginState.NeedsVerification }
    vm.onVerifyCode(server.backend.lastMail(email)!!)
}

/** The texts on [activity]'s screen: of its Compose semantics tree, or of its views. */
fun screenTexts(activity: Activity): List<String> = texts(activity.window.decorView)

private fun texts(view: View): List<String> = when {
    view is ViewRootForTest -> node(view.semanticsOwner.unmergedRootSemanticsNode)
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

private fun node(n: SemanticsNode): List<String> =
    listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] $it" },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[icon] $it" },
    ).filter { it.isNotBlank() } + n.children.flatMap { node(it) }
