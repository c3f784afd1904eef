/*
 * Stores each non-null user in the view model. It re-validates the selected server when the plan
 * is first set or changes, and ignores null emissions.
 */
package pro.dradedex.app.ui.home

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.User

/**
 * Collects user info updates.
 */
internal class UserInfoCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        if (value != null) {
            // Validate server against plan only on plan change
            val previousPlan = viewModel._userInfo.value?.plan
            viewModel._userInfo.value = value
            // A repeated emission with the same plan skips validation.
            if (previousPlan == null || previousPlan != value.plan) {
                Log.i("DradeDex.HomeVM", "[INFO] Plan set/changed: $previousPlan -> ${value.plan}, validating selected server")
                viewModel.validateSelectedServerForPlan()
            }
        }
    }
}
