/*
 * Maps the error action a user picked on the home screen to a view-model response. Retry toggles
 * the connection, while re-login and device switch log out. Viewing the account and managing
 * devices only log, so the error stays set. The remaining actions log and then clear the error.
 */
package pro.dradedex.app.ui.home

import android.util.Log
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.dradedex.app.domain.model.ErrorAction

/**
 * Handle error action.
 */
internal class ErrorActionHandler(
    private val action: ErrorAction,
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke() {
        when (action) {
            ErrorAction.RETRY -> {
                Log.i("DradeDex.HomeVM", "User requested retry")
                viewModel.toggleConnection()
            }
            ErrorAction.RELOGIN -> {
                // Re-authenticate — perform explicit logout to reset auth state
                Log.i("DradeDex.HomeVM", "User requested re-authentication")
                // NonCancellable lets logout run to completion even if the calling coroutine is
                // cancelled part way, so auth state is not left half reset.
                withContext(NonCancellable) { viewModel.authRepository.logout() }
            }
            // There is no view-model call here, so the current error is left in place.
            ErrorAction.VIEW_ACCOUNT -> {
                Log.i("DradeDex.HomeVM", "User requested to view account")
            }
            ErrorAction.MANAGE_DEVICES -> {
                Log.i("DradeDex.HomeVM", "User requested manage devices")
            }
            ErrorAction.CONTACT_SUPPORT, ErrorAction.REPORT -> {
                Log.i("DradeDex.HomeVM", "User requested contact support")
                viewModel.clearError()
            }
            ErrorAction.NONE -> {
                Log.d("DradeDex.HomeVM", "No action needed")
                viewModel.clearError()
            }
            // These actions only give advice, so nothing is needed beyond dismissing the error.
            ErrorAction.CHECK_CONNECTION,
            ErrorAction.CHECK_DEVICE_TIME,
            ErrorAction.TRY_DIFFERENT_SERVER,
            ErrorAction.TRY_LATER,
            ErrorAction.RESTART_APP,
            -> {
                Log.d("DradeDex.HomeVM", "User acknowledged error: $action")
                viewModel.clearError()
            }
            ErrorAction.SWITCH_DEVICE -> {
                // Full re-auth required — logout
                Log.i("DradeDex.HomeVM", "Switch device requested from home -- full re-login")
                // This uses the same non-cancellable logout as RELOGIN.
                withContext(NonCancellable) { viewModel.authRepository.logout() }
            }
        }
    }
}
