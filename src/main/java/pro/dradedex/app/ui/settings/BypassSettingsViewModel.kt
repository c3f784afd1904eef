/*
 * Merges the store's enabled flag and cached policy into a single UiState stream for the bypass
 * settings screen, while the repository does the fetching. Creating the view model writes enabled
 * = true to the store and then starts a non-forced refresh. Refreshes run on viewModelScope, so
 * they are cancelled when the view model is cleared.
 */
package pro.dradedex.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import pro.dradedex.app.data.local.BypassPolicyStore
import pro.dradedex.app.data.repository.BypassPolicyRepository

@HiltViewModel
class BypassSettingsViewModel @Inject constructor(
    private val repository: BypassPolicyRepository,
    private val store: BypassPolicyStore,
) : ViewModel() {

    data class UiState(
        val enabled: Boolean = true,
        val loading: Boolean = false,
        val policy: BypassPolicyResponse? = null,
        val enabledPresetIds: Set<String> = emptySet(),
        val disabledPresetIds: Set<String> = emptySet(),
        val errorMessage: String? = null,
    )

    /**
     * A null policy or missing userOverrides gives empty preset sets. Upstream collection stops 5
     * seconds after the last subscriber leaves, and UiState() is shown until the first combined
     * value.
     */
    val uiState: StateFlow<UiState> = combine(store.enabled, store.policy) { enabled, policy ->
        UiState(
            enabled = enabled,
            policy = policy,
            enabledPresetIds = policy?.userOverrides?.enabledPresetIds?.toSet() ?: emptySet(),
            disabledPresetIds = policy?.userOverrides?.disabledPresetIds?.toSet() ?: emptySet(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    init {
        store.setEnabled(true)
        refresh()
    }

    fun refresh(force: Boolean = false) {
        viewModelScope.launch {
            repository.refresh(force = force)
        }
    }
}
