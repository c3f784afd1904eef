package pro.dradedex.app.ui.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.data.local.BypassPolicyStore
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class BypassSettingsViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Bypass: opening the section turns bypass on and fetches the user's policy from the backend;
     * a forced refresh sends the stored ETag, the 304 keeps the cached policy.
     */
    @Test
    fun fetchesPolicyThenRevalidatesWithEtag() {
        signUp(appComponent(), server, "bypass@example.com")
        val store = BypassPolicyStore(context) // the stored bypass settings
        // Starting with bypass off lets the enabled check below show that opening the section
        // switched it on.
        store.setEnabled(false)

        val vm = appViewModel<BypassSettingsViewModel>()
        // The collector runs in the ViewModel's own scope, so it is one of that scope's children
        // counted below.
        vm.viewModelScope.launch { vm.uiState.collect {} }
        awaitMain { vm.uiState.value.policy != null }

        val state = vm.uiState.value
        assertTrue(state.enabled && BypassPolicyStore(context).enabled.value)
        assertEquals(3, state.policy!!.presets.count { it.country == "RU" })
        assertNotNull(store.cachedEtag())
        val fetchedAt = store.lastFetchedAtMs()

        val jobs = vm.viewModelScope.coroutineContext[Job]!!
        // running is the child count before the refresh, the collector included; the refresh is
        // taken as finished once the count falls back to it.
        val running = jobs.children.count()
        // The 5 ms pause means a rewritten fetch time would differ from fetchedAt, so the equality
        // below can tell that the 304 left it untouched.
        Thread.sleep(5)
        vm.refresh(force = true)
        awaitMain { jobs.children.count() == running }

        assertEquals(fetchedAt, store.lastFetchedAtMs())
        assertEquals(state.policy, vm.uiState.value.policy)
    }
}
