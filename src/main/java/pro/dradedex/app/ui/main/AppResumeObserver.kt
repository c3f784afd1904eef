/*
 * Forwards each resume of the lifecycle owner it is added to into the home view model's resume
 * handler.
 */
package pro.dradedex.app.ui.main

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import pro.dradedex.app.ui.home.HomeViewModel

class AppResumeObserver(private val viewModel: HomeViewModel) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        viewModel.onAppResumed()
    }
}
