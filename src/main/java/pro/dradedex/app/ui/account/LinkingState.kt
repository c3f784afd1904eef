/*
 * Four linking states; only Error and Success carry a message string.
 */
package pro.dradedex.app.ui.account

sealed class LinkingState {
    data object Idle : LinkingState()
    data object Loading : LinkingState()
    data class Error(val message: String) : LinkingState()
    data class Success(val message: String) : LinkingState()
}
