package pro.dradedex.app.ui.support

import pro.dradedex.app.domain.model.User

/**
 * Contact payload for the support chat.
 *
 *   - identifier: the user id.
 *   - email / name: friendly contact details.
 *   - customAttributes: extra key/value hints. Optional.
 */
data class SupportChatUser(
    val identifier: String? = null,
    val email: String? = null,
    val name: String? = null,
    val identifierHash: String? = null,
    val customAttributes: Map<String, String> = emptyMap(),
) {
    companion object {
        /** Derive the payload from a [User]; a missing user or blank id gives an empty payload. */
        fun from(user: User?): SupportChatUser {
            // An empty payload has every field null and no attributes.
            if (user == null || user.id.isBlank()) return SupportChatUser()
            return SupportChatUser(
                identifier = user.id,
                email = user.email?.takeIf { it.isNotBlank() } ?: user.username,
                name = user.displayName,
                customAttributes = mapOf(
                    "platform" to "android",
                    "dradedex_user_id" to user.id,
                    "display_name" to user.displayName,
                ),
            )
        }
    }
}
