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
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.EntryPoints
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import io.nekohasekai.sfa.Application_HiltComponents
import javax.inject.Provider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ActivityReflector
import org.robolectric.util.reflector.Reflector.reflector
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.login.LoginState
import pro.dradedex.app.ui.login.LoginViewModel
import pro.dradedex.app.ui.splash.SplashActivity
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * An entry point of the running app's own Hilt component (the committed
 * DaggerApplication_HiltComponents_SingletonC that the real Application builds), e.g.
 * `appEntryPoint<ServiceEntryPoint>().secureStorage()`, so a test reaches the app's singletons as
 * the program joins them. A test using it runs without `@Config(application = ...)`.
 */
inline fun <reified T : Any> appEntryPoint(): T =
    EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), T::class.java)

/**
 * The running app's component itself, with the accessors of all its entry points (its encrypted
 * preferences in the key store stand-in).
 */
fun appComponent(): Application_HiltComponents.SingletonC = AndroidKeyStoreStandIn.install().let { appEntryPoint() }

/** [VM] as the app's Hilt ViewModel factory makes it for an activity, with [saved] as its SavedStateHandle. */
inline fun <reified VM : ViewModel> appViewModel(saved: SavedStateHandle = SavedStateHandle()): VM =
    appViewModels(saved)[VM::class.java]!!.get() as VM

/**
 * The ViewModel providers of a new ViewModel component under the app's activity component (here
 * the launcher's, not yet created), as HiltViewModelFactory builds it.
 */
fun appViewModels(saved: SavedStateHandle): Map<Class<*>, Provider<ViewModel>> {
    // appComponent() runs first so the key store is installed before anything reaches the app's
    // singletons. The activity is only built, never created, which is enough for its Hilt entry
    // point.
    val host = appComponent().let { Robolectric.buildActivity(SplashActivity::class.java).get() }
    val builder = EntryPoints.get(host, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint::class.java).viewModelComponentBuilder
    // Each call builds its own ViewModel component with its own retained lifecycle, so
    // ViewModel-scoped objects are never shared between calls.
    val component = builder.savedStateHandle(saved).viewModelLifecycle(RetainedLifecycleImpl()).build()
    return EntryPoints.get(component, HiltViewModelFactory.ViewModelFactoriesEntryPoint::class.java).hiltViewModelMap
}

/** The password of the accounts that the tests sign up. */
const val PASSWORD = "Passw0rdOK"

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
    // done is checked before every task, so the loop stops as soon as it holds, even with tasks
    // still queued.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // This runs one task at a time, not idle(): the screens' endless animations keep reposting
        // work, so idle() would never return.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The short pause lets work on other threads post its results back to the main looper.
        Thread.sleep(1)
    }
}

/** The activity the app started last, once it has started one. */
fun nextStarted(): Intent {
    var next: Intent? = null
    // nextStartedActivity removes the intent it returns, so it is kept inside the check. Each call
    // consumes one start, and a second call waits for a later one.
    runUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Signs a new email account up on [login]'s screen as a user does, through its LoginViewModel. */
fun signUpOnLoginScreen(login: LoginActivity, server: ApiServer) {
    val vm = ViewModelProvider(login)[LoginViewModel::class.java]
    // nanoTime makes the address new on every run, so the app always asks to register rather than
    // sign in.
    val email = "start-${System.nanoTime()}@example.com"
    vm.onEmailSubmit(email)
    runUntil { vm.state.value is LoginState.NeedsRegistration }
    vm.onRegisterConfirm(PASSWORD, PASSWORD)
    runUntil { vm.state.value is LoginState.NeedsVerification }
    // lastMail gives what was last mailed to this address; if nothing was sent, !! fails the test
    // here.
    vm.onVerifyCode(server.backend.lastMail(email)!!)
}

/** The texts on [activity]'s screen: of its Compose semantics tree, or of its views. */
fun screenTexts(activity: Activity): List<String> = texts(activity.window.decorView)

private fun texts(view: View): List<String> = when {
    // This case is checked before ViewGroup because a Compose root view is also a ViewGroup. Its
    // texts come from the semantics tree, not from child views.
    view is ViewRootForTest -> node(view.semanticsOwner.unmergedRootSemanticsNode)
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Each node gives up to three entries (its text, "[field] " plus its editable value, "[icon] "
 * plus its content description), with blank ones dropped, parent before children. A button
 * described as "Connect VPN" yields "[icon] Connect VPN".
 */
private fun node(n: SemanticsNode): List<String> =
    listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] $it" },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[icon] $it" },
    ).filter { it.isNotBlank() } + n.children.flatMap { node(it) }
