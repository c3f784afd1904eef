/*
 * Builds the identity handed to the support chat and signals when that identity is final. Init
 * reads the first cached user from AuthRepository. If that user has a non-blank id, init asks the
 * API for the chat identity and stores any usable result in apiIdentity. Init then always sets
 * identityResolved. chatUser prefers the API identity and otherwise falls back to one built from
 * the cached user, while identityReady lets the screen wait until no request is needed or the
 * request has ended.
 */
package pro.dradedex.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.domain.repository.AuthRepository

@HiltViewModel
class SupportChatViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val api: DradeDexApi,
) : ViewModel() {

    /**
     * Stays null until the API returns a non-blank identifier, and also stays null on failure, so
     * chatUser keeps using the cached user.
     */
    private val apiIdentity = MutableStateFlow<SupportChatUser?>(null)
    /**
     * Init sets this true on every path: no usable cached id, success, blank identifier, or
     * exception.
     */
    private val identityResolved = MutableStateFlow(false)

    /**
     * For example, while the request is pending, a cached user yields
     * SupportChatUser.from(cached); once apiIdentity is set, it wins over later cache emissions.
     */
    val chatUser: StateFlow<SupportChatUser> = combine(
        authRepository.currentUser,
        apiIdentity,
    ) { cached, fromApi ->
        fromApi ?: SupportChatUser.from(cached)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SupportChatUser.from(null))

    /** Готово, если в кеше нет user_id или запрос идентичности чата уже завершён. */
    val identityReady: StateFlow<Boolean> = combine(
        authRepository.currentUser,
        identityResolved,
    ) { cachedMe, resolved ->
        cachedMe == null || cachedMe.id.isBlank() || resolved
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        viewModelScope.launch {
            // Only the first emission is used, so identity is resolved for the user cached when
            // the view model is created; a failed cache read counts as no user.
            val cached = runCatching { authRepository.currentUser.first() }.getOrNull()
            if (cached == null || cached.id.isBlank()) {
                identityResolved.value = true
                return@launch
            }
            try {
                val id = api.getSupportChatIdentity()
                // A blank identifier leaves apiIdentity null, which keeps the cached fallback.
                if (id.identifier.isNotBlank()) {
                    apiIdentity.value = SupportChatUser(
                        identifier = id.identifier,
                        email = id.email,
                        name = id.name.ifBlank { null },
                        identifierHash = id.identifierHash,
                        customAttributes = mapOf(
                            "platform" to "android",
                            "dradedex_user_id" to id.identifier,
                            "display_name" to id.name,
                        ),
                    )
                }
            } catch (_: Exception) {
                // Keep the identity built from the cached user.
            } finally {
                // Running this in finally means identityReady cannot stay false once the request
                // has ended.
                identityResolved.value = true
            }
        }
    }
}
