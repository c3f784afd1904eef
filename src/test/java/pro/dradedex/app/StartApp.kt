package pro.dradedex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.ui.splash.SplashActivity
import pro.dradedex.app.ui.startStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's start (no test; the test command skips it): the backend stand-in on the surefire port
 * with the app pointed at it, the real Application, then the launcher, and the screen it reaches
 * printed: the activity and the texts of its Compose semantics tree (or of its views).
 * `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        startStandIn().use {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            repeat(50) { shadowOf(Looper.getMainLooper()).runOneTask() }
            println("== DradeDex started: ${activity.javaClass.name}")
            texts(activity.window.decorView).forEach { println("   $it") }
        }
    }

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
}
